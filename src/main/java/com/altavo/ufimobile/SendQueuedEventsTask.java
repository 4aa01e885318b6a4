/*
 * Resends locally queued events through AppState and keeps those that fail for a later run.
 * doInBackground opens ShipDbHelper, asks for the last id, loads that id's records and passes each
 * one's fields to a new AppState's queueEvent, deleting a record whenever that returns true.
 * sendSucceeded and queueEmpty carry the outcome to onPostExecute on the UI thread. onPostExecute
 * may show an alert, then reloads the record count into ufimobile.dbCount and tells
 * ufimobile.adapter to redraw. The Context given to execute is ignored; the one from the
 * constructor is used.
 */
package com.altavo.ufimobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

/**
 * Resends the queued events with the highest id and deletes each one the server accepts. It then
 * warns if sending failed and refreshes the shown count.
 */
public class SendQueuedEventsTask extends AsyncTask<Context, String, Void>{

    /**
     * Used both to open the database in the background and to build the alert on the UI thread.
     */
    private Context context;
 	/**
 	 * Created in doInBackground and read again in onPostExecute for the record count.
 	 */
 	ShipDbHelper database;
 	/**
 	 * Static, so it keeps the size of the last batch found by any instance.
 	 */
 	public static int queuedCount;
 	String message ="";
 	int count=0;
 	private String logTag="ufimobile-SendLast";
 	/**
 	 * Overwritten for each record, so after the loop it holds only the last record's result: if
 	 * the first two of three fail and the third succeeds, it is true and no alert appears.
 	 */
 	boolean sendSucceeded;
 	boolean queueEmpty=false;
 	String pendingText="";
 	
	public SendQueuedEventsTask(Context c) {
	    context=c;
	}
        
     //doInBackground method runs on a worker thread
     @Override
     protected Void doInBackground(Context... args) {
     
    	Log.d(logTag,"SendLast start ");

    	// Reset at the start so a run that sends nothing reads as not succeeded.
    	sendSucceeded=false;

    	// A new helper is opened on every run.
    	database = new ShipDbHelper(context);
     	
    	String lastId = database.getLastId();
    	
    	// With "0" or an empty queue, nothing is sent and queueEmpty keeps the connectivity alert
    	// from appearing.
    	if(!lastId.equals("0")) {
    	    Log.d(logTag,"Getting Load.." );
    		List<EventRecord> lastevents = database.findRecordsById(lastId);
    	    
    		// Set before sending, so it counts the records found, including any that are deleted
    		// below.
    		queuedCount = lastevents.size();
    	    
    	    Log.d(logTag,"Getting Load.." );
    	    if (queuedCount>0) {
    	    	for (EventRecord er : lastevents) {
    	    		String eventDetails  = "Id: " + er.getId() + " ,Clientid: " + er.getClientId() + " ,Orderid: " + er.getOrderId() + " ,TimeStamp: " + er.getTimestamp() + " ,Lat: " + er.getLat() + " ,Long: " + er.getLong()
    	    				 + " ,Event: " + er.getEvent() + " ,dimagetype: " + er.getDeviceImageType() + " ,Name: " + er.getName() + " ,Docdata: " + er.getDocData() + " ,Docrating: " + er.getDocRating()
   	    				 + " ,Comments: " + er.getComments() + " ,BarcodeValue: " + er.getBarcode() + " ,OBD2: " + er.getObd2()  + " ,appfield1: " + er.getAppField1Data()
   	    				 + " ,appfield2: " + er.getAppField2Data() + " ,appfield3: " + er.getAppField3Data() + " ,appfield4: " + er.getAppField4Data()+ " ,appfield5: " + er.getAppField5Data();
    	    		AppState app = new AppState(context);  
    	    		sendSucceeded=app.queueEvent(er.getClientId(),er.getOrderId(),er.getTimestamp(),er.getLat(),er.getLong(),er.getEvent(),er.getDeviceImageType(),er.getDocImage(),er.getSignImage(), er.getName(),
    	    					er.getDocData(),er.getDocRating(),er.getComments(),er.getBarcode(),er.getObd2(),er.getAppField1Data(),er.getAppField2Data(),er.getAppField3Data(),er.getAppField4Data(),
    	    					er.getAppField5Data(),er.getAppField6Data(),er.getAppField7Data(),er.getAppField8Data(),er.getId());
    	    		Log.d(logTag,"reportEventQueue result " + sendSucceeded);
    	    		// A failed record stays in the table, so a later run retries it.
    	    		if (sendSucceeded) {	    			
		        	    // if successful then delete from queue
    	    			database.deleteRecord(er);
		        	   }
    	    	}
    	    }
    	    else 
    	    {
    	    	// Matches an id that exists but returns no records.
    	    	queueEmpty=true;
    	    }
    	}
    	else
    	{
    		queueEmpty=true;
    	}

    	return null;
     }


     //runs on UI thread after finish
     @Override
     protected void onPostExecute(Void result) {
     
 	    Log.d(logTag,"onpostexecute ");
        
 	    // The alert needs both a failed last send and a non-empty queue.
 	    if (!sendSucceeded && !queueEmpty) {
            // The shared barcode dialog, if one was made, is closed first so only the new alert
            // is visible.
            if (ufimobile.alertDialog != null && ufimobile.alertDialog.isShowing()) {
              ufimobile.alertDialog.dismiss();
            }
            // The wording includes the clear-queue event's name from ufimobile, so the user is
            // told which event resends the queue.
            message = "Network connectivity could not be established at this time." 
            			+ "  Your transactions will be stored and can be sent in when you have a stable network connection by executing the "
            			+ ufimobile.getClearQueueName() + " event.";
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("DocTrack MOBILE");
            builder.setMessage(message);
            // Cancelable, so back or the Ok button both just close the alert.
            builder.setCancelable(true);
        	builder.setPositiveButton(
        			"Ok",
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        				}
        			});
            AlertDialog dialogend = builder.create();
            dialogend.show();
        }
        
		try {
	        // The count is reloaded inside try, so a database error is only logged; the adapter
	        // below is notified either way.
	        ufimobile.dbCount = (int) database.getRecordCount();
	        Log.e(logTag, " log database count " + ufimobile.dbCount);
		} catch (Exception e){
			Log.e(logTag, e.toString());
		}
		// Runs on the UI thread, so the list can redraw with the new count.
		ufimobile.adapter.notifyDataSetChanged();
			
     }

     @Override
     protected void onPreExecute() {
    	 // No setup is done before the background work, so no progress is shown.
    	 Log.d(logTag,"onpreexecute ");
     }

     //runs on UI thread
     @Override
     protected void onProgressUpdate(String... values) {
     }
}
