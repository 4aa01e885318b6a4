/*
 * Saves one event to the local database on a background thread, and for events without a document
 * image it also tries to send the queue at once. doInBackground builds an EventRecord from the
 * order id, the client id, a UTC timestamp, the best known location, the file contents named in
 * its parameters and eight stored app fields, then inserts it through ShipDbHelper. Next it
 * removes the temp image file and either starts SendQueuedEventsTask or marks the event as stored
 * offline. onPostExecute runs on the UI thread, refreshes the shared record count and list, and
 * shows a dialog when that mark is set.
 */
package com.altavo.ufimobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ConfirmEventTask extends AsyncTask<String,Void,Void> {
	 private static String logTag = "ufimobile-confirmEvent";
	 /**
	  * Set in doInBackground when params[3] is non-empty, and read in onPostExecute to decide
	  * whether to delete the capture file.
	  */
	 private boolean hasCaptureFile = false;
	 private boolean ready = true;
	 private String pendingStatus = "";
	 private Context context;
	 ShipDbHelper database;
	 /**
	  * True only when the event is not a document and no network was found after the insert;
	  * onPostExecute shows the offline dialog when it is set.
	  */
	 private boolean storedOffline = false;
	 
	 public ConfirmEventTask(Context sendingContext) {
		  context=sendingContext;  
		    }

	@Override
    protected Void doInBackground(String... params) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		Log.d(logTag, "running async confirmEvent " +   " param0 " + params[0] + "  param1 " + params[1] + "  param2 " + params[2] + "  param3 " + params[3] + "  param4 " + params[4] +  "  param5 " + params[5] + "  param6 " + params[6]);
	    Log.d(logTag, "Test Network connection" + AppState.isNetworkAvailable(context));
	    SharedPreferences sharedPref = context.getSharedPreferences("uFollowit",Context.MODE_PRIVATE);
	    
	   String orderId =sharedPref.getString("appfield1","unknown");
		// an optional 9th parameter overrides the stored order id
		if(params.length == 9){
			orderId = params[8];
		}
		if(params.length == 9)Log.d(logTag, "param7 " + params[8]);
		
		
	    if(params[3] == null || params[3].equals(""))
	    		{}
	    else {
	    	hasCaptureFile = true;
	    }
	    
	    SharedPreferences.Editor editor = context.getSharedPreferences("uFollowit",Context.MODE_PRIVATE).edit();
	    boolean isDoc = true;
	    // A non-empty params[2] marks the event as a document; such events are only stored here,
	    // because both send branches below require a non-document event.
	    if(params[2] == null || params[2].equals("")){
	    	isDoc = false;
	    }
	    
	    
 		Log.d(logTag, "sending to database  " );
 		
 		   String selectedDocType = "";
 			Log.d(logTag, "param2  " );
 		   // The document type comes from ImageDoc.selectedDocType only when a document path was
 		   // given; otherwise the record carries an empty type.
 		   if(params[2] == null){
 			 Log.d(logTag, "param2 null  " );
 			 selectedDocType = "";
 		   }
 		   else{
 			 Log.d(logTag, "param2 notnull  " );
 		   if(!params[2].equals("")){
 			  Log.d(logTag, "param2 get  " );
 			  selectedDocType = ImageDoc.selectedDocType +"";
 			 	  Log.d(logTag, "param2 get  " +  selectedDocType);
 		   }
 		   }
 		   database = new ShipDbHelper(context);
 		
 		
 			Log.d(logTag, "Inserting .." );
 			
 			String client_id = sharedPref.getString("client_id","unknown");
 			
 			// Timestamps use UTC, not local time, so a record saved at 09:30 in a zone two hours
 			// ahead of UTC reads 07:30.
 			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 			   sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
 			   String time = sdf.format(new Date());
 			   
 				String latitude = "";
 				String longitude = "";
 				Location loc= AppState.getBestLocation();
 				Log.d(logTag, "Inserting .. 1 " );
 				// If no location is known, loc is null and the call throws; the record then keeps
 				// empty latitude and longitude strings and the insert still goes ahead.
 				try{
 				 latitude = Double.toString(loc.getLatitude());
 				 longitude = Double.toString(loc.getLongitude());
 				}catch(Exception e){
 					 Log.d(logTag, "exception " + e.toString());
 				}
 				
 				Log.d(logTag, "Inserting .. 2 " );
 			   
 			   String imageScoreIn = CropProcessing.imageScore +"";
 			  // compressUnderLimit runs on the same path before readCompressedFile, so the record
 			  // takes whatever the compression step produced.
 			  AppState.compressUnderLimit(params[2]);
 			   long newRowId = database.insertRecord(new EventRecord(client_id,orderId,time,latitude,longitude,params[0],params[1],AppState.readCompressedFile(params[2]),AppState.readEncodedFile(params[3]),params[4],params[5],imageScoreIn,params[6],params[7],"",sharedPref.getString("appfield1",""),
 		    		  sharedPref.getString("appfield2",""),sharedPref.getString("appfield3",""),sharedPref.getString("appfield4",""),
 		    		  sharedPref.getString("appfield5",""),sharedPref.getString("appfield6",""),sharedPref.getString("appfield7",""),sharedPref.getString("appfield8",""),selectedDocType));
 			
 			   Log.d(logTag, "Inserting .. was createsuccessful  " + newRowId);
 			   // delete the last temp image file
 			   File capImage = new File(sharedPref.getString("lastimgfile", ""));
 		    	if(capImage.exists())capImage.delete();
	    if(AppState.isNetworkAvailable(context) && !isDoc ){
	    	Log.d(logTag, "Not Doc and internet available .." );
	    	SendQueuedEventsTask sqe = new SendQueuedEventsTask(context);
	    	sqe.execute();
	    	
	    }
	    
	   // this if is if the data could not be sent now
	   if(!AppState.isNetworkAvailable(context) && !isDoc ){
		  Log.d(logTag, "Not Doc and internet not available .." );
 			  storedOffline = true;
	   }
	  
         return null;
    }
	
	@Override
	 protected void onPostExecute(Void result) {
		 
		Log.e(logTag, " onPostExecute " );
		
		try { 
			 // database is assigned in doInBackground, which finishes before this runs; if the
			 // count fails, the error is logged and ufimobile.dbCount keeps its old value.
			 ufimobile.dbCount = (int)database.getRecordCount();

			Log.e(logTag, " log database count " + ufimobile.dbCount );
			
		}
		catch(Exception e){
			Log.e(logTag, e.toString() );

		}
		
		ufimobile.adapter.notifyDataSetChanged();
	
		String message;
		Log.d(logTag, " insert done updating page " );
		// The file removed is the one named in the capture_file_path preference, not params[3]
		// itself.
		if( hasCaptureFile){
			SharedPreferences sharedPref = context.getSharedPreferences("uFollowit",Context.MODE_PRIVATE);
			// delete capfile i guess no longer needed
			File fileObj = new File(sharedPref.getString("capture_file_path", null));
			if(fileObj.exists()){
			fileObj.delete();
			}
		}
		   if(storedOffline){
	 		  message =  "Network connectivity could not be established at this time.  Your transactions will be stored and can be sent in when you have a stable network connection by executing the " + ufimobile.getClearQueueName() + " event.";
	
			   AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		       alertDialog.setTitle("FieldTrack MOBILE");
		       alertDialog.setMessage(message);
		       alertDialog.setCancelable(true); 
		       alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
		          new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		        	 
		          	dialog.cancel();
		          }});
		      alertDialog.show();
	 	  }
	        		
	 }
}
