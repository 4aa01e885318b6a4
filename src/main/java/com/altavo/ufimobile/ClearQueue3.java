/*
 * Lists queued delivery events and pending order summaries from the local database and, on
 * request, sends them to a SOAP web service, deleting each one that goes through. onCreate fills
 * queueRows from loadQueue and then loadPendingEvents, and binds the rows to the list through a
 * static adapter and list view. Send starts SendQueueTask, which walks the same rows by position
 * in the background. Record rows are posted as SOAP requests through postXml, and trigger rows are
 * handed to AppState; upload progress reaches each row's bar through the static updateProgress.
 * When the task ends, showSendResult resets the stored document total and either returns to the
 * main screen or shows a dialog first; on start the activity also runs the GPS listener and may
 * show the moving-phone warning.
 */
package com.altavo.ufimobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Several members are static so that updateProgress and the nested task can reach the list view
 * and context; each onCreate overwrites them with the current activity's objects.
 */
public class ClearQueue3  extends ListActivity {

	/**
	 * Replaced in onCreate by a name built from the app-name string resource, so the value here
	 * only appears in logs written before onCreate runs.
	 */
	private static String logTag = "ufimobile-ClearQueue3" ;
	
	private int itemCounter=0;


	private Handler uiHandler = new Handler();


    /**
     * One map per list row, in list order, so a row's index here is the same position that
     * updateProgress and the send loop use; record rows come first, then trigger rows.
     */
    ArrayList<HashMap<String, String>> queueRows = new ArrayList<HashMap<String, String>>();

    public static ClearQAdapter  queueAdapter;
    public static ListView queueListView;

    /**
     * Set from the database record count when a send starts, not from the number of rows in
     * queueRows.
     */
    public static int    queueTotal;
    public static void updateProgress(int position,int newProgress){
	      // Only rows on screen have child views, so the list position is shifted by the first
	      // visible one: with first visible 5, position 7 maps to child 2; off-screen rows give
	      // null and are only logged.
	      View view = queueListView.getChildAt(position-queueListView.getFirstVisiblePosition());
	      if(view==null){
	    	  	Log.d(logTag," updateView  view NULL");
	      }else{
		        ProgressBar progessBar = (ProgressBar)view.findViewById(R.id.progressBar);
		        progessBar.setProgress(newProgress);
	      }

     }

    
	/**
	 * Set to the activity in onCreate; the database helpers, the shared preferences and the
	 * connectivity dialog all use it, so loadQueue must not run before it is assigned.
	 */
	private static Context  appContext; 

    /**
     * A new task is built on every call because an AsyncTask instance can be executed only once;
     * the context passed in is ignored by the task, which uses appContext.
     */
    public void Send(View view) {
 	    Log.d(logTag," Img Button " + queueListView.getCount() +"  ");
	    new SendQueueTask().execute(this);
	}	
	
    
    /**
     * Adds one row per stored event record, giving each a display id from 0 upward and keeping the
     * database id under "dbid" so the send loop can reload and delete it.
     */
    public void loadQueue() {
    	
        ShipDbHelper db = new ShipDbHelper(appContext); 
     
        List<EventRecord> records = db.getAllRecords();  
    	ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
         int eventType;
         int counter = 0;
        
         for (EventRecord record : records) {
             HashMap<String, String> map = new HashMap<String, String>();
             map.put("id", counter  + "");
             // The title is the record's own event name.
             map.put("title",record.getEvent() );

             try{
            		// Whitespace is trimmed before parsing, so "3 " gives 3; a non-numeric type
            		// falls back to 0 and the row shows docNames[0].
            		eventType= Integer.valueOf(record.getDocType().trim());
              }catch(NumberFormatException  ex){
                   Log.e(logTag,  " NumFormatException " + ex.toString());
            	   eventType = 0 ;
             }
            
         

             map.put("appfield1", record.getAppField1Data() );
             map.put("datetime", record.getTimestamp() );
             map.put("docname", "(" + AppState.docNames[eventType] + ")" );
             map.put("eventname", record.getEvent() );
             map.put("dbid", record.getId() + "" );
             
             queueRows.add(map);
             counter++;
           }

         
         
    }
        
    /**
     * Appends one "Transmit Trigger" row per order summary, carrying the fields that
     * AppState.transmitDocumentRecord needs, since these rows are not reloaded from the database
     * when sent.
     */
    public void loadPendingEvents(){
        
    	// ==============   GEt Scored Records   ================
        
        ShipDbHelper db = new ShipDbHelper(appContext);          
    	
        // Numbering resumes at size + 1, so after four record rows (ids 0 to 3) the first summary
        // row gets id 5.
        int counter = queueRows.size() + 1; 
        Log.d(logTag," CQList " + queueRows.size());
           
        List<EventRecord> summaries = db.getOrderSummaries();
        for (EventRecord summary : summaries) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", counter  + "");
			map.put("appfield1", summary.getAppField1Data() );
            // Uses the current UTC time at load, not a time stored with the summary.
            map.put("datetime", AppState.currentUtcTimestamp() );
            map.put("docname", "" );
            // The send loop picks its branch by comparing with this exact string, so both places
            // must change together.
            map.put("eventname", "Transmit Trigger" );
            map.put("dbid", "" + summary.getId() );
            // These keys exist only on trigger rows; record rows read the same data from the
            // database instead.
            map.put("doctype", summary.getDocType() );
            map.put("clientid", summary.getClientId());
            map.put("orderid", summary.getOrderId());
            map.put("appdata1", summary.getAppField1Data());
            map.put("appdata2", summary.getAppField2Data());
            map.put("appdata3", summary.getAppField3Data());
            map.put("appdata4", summary.getAppField4Data());
            map.put("appdata5", summary.getAppField5Data());
            map.put("appdata6", summary.getAppField6Data());
            map.put("appdata7", summary.getAppField7Data());
            map.put("appdata8", summary.getAppField8Data());

            queueRows.add(map);
            counter++;
          }

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Depends on the resources being available, which is why it is rebuilt here rather than in
		// the field initializer.
		logTag = getResources().getString(R.string.log_app_name) + "-" + "ClearQueue3"  ;
		appContext = this;
		Log.d(logTag," onCreate ");
        setContentView(R.layout.listviewactivity);


		// =====================  Main Layout ...
		// =====================  Create Color Background
		View lvalayout = findViewById(R.id.lvalayout);  

	    TextView htext = (TextView)findViewById(R.id.HTextView);  
	    htext.setTextColor(ufimobile.textColor);
	                
	    GradientDrawable gradient = new GradientDrawable(
	    			GradientDrawable.Orientation.TOP_BOTTOM  ,
	    			new int[] {ufimobile.bkgColor1, ufimobile.bkgColor2});
	    gradient.setCornerRadius(0f);
	    gradient.setGradientType(android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT);
	    lvalayout.setBackgroundDrawable(gradient);

		
        // Must be assigned before the task runs, because updateProgress reads this static field.
        queueListView = (ListView) findViewById(android.R.id.list);

        // Records are loaded before summaries because loadPendingEvents numbers its rows from the
        // current size of queueRows.
        loadQueue();
        loadPendingEvents();

        Log.d(logTag, "EventCount " + AppState.eventCount );
        
        // The adapter is built only after both loads so it wraps the complete row list.
        queueAdapter = new ClearQAdapter(this, queueRows );
        queueListView.setAdapter(queueAdapter);
        
        queueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position,
                    long id) {

	            Log.d(logTag, "OnCLick " );
            }
        });
        System.gc();
        Log.d(logTag," onCreate  Finish");	


    }
	
	   @Override  
	   protected Dialog onCreateDialog(int id) {  
		    Dialog retval = null;	// make sure return value models converntions	


			switch(id) {
			// Id 3 is the moving-phone warning requested from onStart; any other id yields no
			// dialog.
			case 3:
			      retval = new AlertDialog.Builder(this)  
		           .setTitle(R.string.phone_moving)  
		           .setMessage(R.string.phone_moving_msg)  
		           .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener(){  
		               public void onClick(DialogInterface dialog, int whichButton) {  
		            	   // Accepting is remembered so onStart does not show the warning again.
		            	   AppState.movingWarningAccepted = true;
		               }  
		           })  
		           .setNegativeButton(R.string.motiondisagree, new DialogInterface.OnClickListener(){  
		               public void onClick(DialogInterface dialog, int whichButton) {  
		            	   // Declining closes this screen.
		            	   finish();  
		               }  
		           })  
		           .create(); 
			
	            break;
			default:
	            retval = null;
	            break;
			}

			return retval;
	   }
	      
		@Override
		public void onStart() {
			super.onStart();
			Log.d(logTag," onStart ");
			
		    // Paired with stopGpsListener in onUserLeaveHint, so the listener runs only while the
		    // user stays on this screen.
		    AppState.startGpsListener();

		    // The warning appears only when the phone is reported moving and the user has not yet
		    // accepted it.
		    if ( AppState.moving && ! AppState.movingWarningAccepted ) {
		    	Log.d(logTag," do " + AppState.moving);
		    	showDialog(3);
		    }
		}	
		

		@Override
		public void onUserLeaveHint(){
			super.onUserLeaveHint();	
			Log.d(logTag," onUserLeaveHint ");
		    AppState.stopGpsListener();

		}  		
	
		
	   // The definition of our task class
		
		
		
    protected class SendQueueTask extends AsyncTask<Context, String, Void> {

		/**
		 * Built in showSendResult for the empty-queue message.
		 */
		AlertDialog.Builder dialogBuilder;

		ShipDbHelper database;		

		/**
		 * Filled only when some row failed, then shown in the connectivity dialog.
		 */
		String statusMessage = "";

		/**
		 * Holds the value returned by the most recent transmitDocumentRecord call.
		 */
		int counter = 0;

		/**
		 * Set when the record count is zero at send time; it selects the message branch in
		 * showSendResult.
		 */
		boolean queueEmpty;

		String failureDetail = "";

		/**
		 * Starts true and is cleared by any row that fails, so one failure is enough to show the
		 * connectivity dialog.
		 */
		boolean allSent;
		
		boolean transmitted;


		protected SendQueueTask() {
			queueEmpty = false;
			allSent = true;
		}

		/**
		 * A null value is sent as the literal text "null"; other values have markup characters
		 * escaped so they cannot break the XML.
		 */
		private String xmlText(String value) {
			return value == null ? "null" : TextUtils.htmlEncode(value);
		}

		/**
		 * Opens the envelope up to and including an open DocImage element; postXml writes the
		 * image bytes next and buildSoapBody's output closes that element, so the three parts are
		 * valid only when sent in that order.
		 */
		private String buildSoapHeader(String clientid, String orderid,
				String timestamp, String lat, String longi, String event,
				String devIMage, int id) {
			
		// insert_query ( $ClientId,  $UserId , $OrderId , $DeviceIMEI  )
    		
    	
    	SharedPreferences sharedPreferences = appContext.getSharedPreferences("uFollowit", android.content.Context.MODE_PRIVATE) ;
    	    	
    	// A stored "phone_number" preference wins over the number reported by AppState.
    	String caller = sharedPreferences.getString("phone_number", AppState.getPhoneNumber() );
    	// A leading "1" is dropped, so an 11-digit number starting with 1 is sent as its last ten
    	// digits.
    	if(caller != null) { if(caller.startsWith("1")) caller = caller.substring(1); }
    	

    	String soapData = "<?xml version=".concat("\"1.0\"" + " encoding=" + "\"utf-8\"" + "?>");
		soapData = soapData.concat("<soap:Envelope xmlns:xsi=" + "\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		
		soapData = soapData.concat("<soap:Body>");
		
        soapData = soapData.concat("<insert_query xmlns=\"http://www.courier.example/ws/\">");		
        soapData = soapData.concat("<ClientId>");	
        soapData = soapData + xmlText(clientid);
	    soapData = soapData.concat("</ClientId>");

        soapData = soapData.concat("<OrderId>");	
        soapData = soapData + xmlText(orderid);
	    soapData = soapData.concat("</OrderId>");

        soapData = soapData.concat("<CallerId>");	
        soapData = soapData + xmlText(caller);
	    soapData = soapData.concat("</CallerId>");
	    
	    soapData = soapData.concat("<DeviceIMEI>");	
        soapData = soapData + xmlText(AppState.getDeviceImei());
	    soapData = soapData.concat("</DeviceIMEI>");
	    
	    soapData = soapData.concat("<TimeStamp>");	
        // The database id is appended after a space, so record 42 sends its timestamp followed by
        // " 42".
        soapData = soapData.concat(xmlText(timestamp + " " + id));
	    soapData = soapData.concat("</TimeStamp>");

	    soapData = soapData.concat("<Lat>");	
        soapData = soapData + xmlText(lat);
	    soapData = soapData.concat("</Lat>");
	    
	    soapData = soapData.concat("<Long>");	
        soapData = soapData + xmlText(longi);
	    soapData = soapData.concat("</Long>");

	    soapData = soapData.concat("<Event>");	
        soapData = soapData + xmlText(event);
	    soapData = soapData.concat("</Event>");

	    soapData = soapData.concat("<DeviceImageType>");	
        soapData = soapData + xmlText(devIMage);
	    soapData = soapData.concat("</DeviceImageType>");

	    // the document image itself is streamed separately, after this header
	    soapData = soapData.concat("<DocImage>");	
	   return soapData;

		}

		private String buildSoapBody(String signImage,String docname,String docData,String docRating,String comments,String barcodeValue,
		String OBD2,
		String appField1Data,
		String appField2Data,
		String appField3Data,
		String appField4Data,
		String appField5Data,
		String appField6Data,
		String appField7Data,
		String appField8Data
		
		) {
			
    	String soapData = "";

 	    // Starts by closing the DocImage element left open by buildSoapHeader.
 	    soapData = soapData.concat("</DocImage>");
	    
	    soapData = soapData.concat("<SignImage>");	
        soapData = soapData + xmlText(signImage);
	    soapData = soapData.concat("</SignImage>");

	    soapData = soapData.concat("<Name>");	
        soapData = soapData + xmlText(docname);
	    soapData = soapData.concat("</Name>");

	    soapData = soapData.concat("<DocData>");	
        soapData = soapData + xmlText(docData);
	    soapData = soapData.concat("</DocData>");
	        

	    soapData = soapData.concat("<DocRating>");	
        soapData = soapData + xmlText(docRating);
	    soapData = soapData.concat("</DocRating>");

	    soapData = soapData.concat("<Comments>");	
        soapData = soapData + xmlText(comments);
	    soapData = soapData.concat("</Comments>");

	    soapData = soapData.concat("<BarcodeValue>");	
        soapData = soapData + xmlText(barcodeValue);
	    soapData = soapData.concat("</BarcodeValue>");

	    soapData = soapData.concat("<OBD2>");	
        soapData = soapData + xmlText(OBD2);
	    soapData = soapData.concat("</OBD2>");
	        
	    soapData = soapData.concat("<AppField1Data>");	
        soapData = soapData + xmlText(appField1Data);
	    soapData = soapData.concat("</AppField1Data>");

	    soapData = soapData.concat("<AppField2Data>");	
        soapData = soapData + xmlText(appField2Data);
	    soapData = soapData.concat("</AppField2Data>");

	    soapData = soapData.concat("<AppField3Data>");	
        soapData = soapData + xmlText(appField3Data);
	    soapData = soapData.concat("</AppField3Data>");

	    soapData = soapData.concat("<AppField4Data>");	
        soapData = soapData + xmlText(appField4Data);
	    soapData = soapData.concat("</AppField4Data>");
	        
	    soapData = soapData.concat("<AppField5Data>");	
        soapData = soapData + xmlText(appField5Data);
	    soapData = soapData.concat("</AppField5Data>");

	    soapData = soapData.concat("<AppField6Data>");	
        soapData = soapData + xmlText(appField6Data);
	    soapData = soapData.concat("</AppField6Data>");

	    soapData = soapData.concat("<AppField7Data>");	
        soapData = soapData + xmlText(appField7Data);
	    soapData = soapData.concat("</AppField7Data>");

	    soapData = soapData.concat("<AppField8Data>");	
        soapData = soapData + xmlText(appField8Data);
	    soapData = soapData.concat("</AppField8Data>");
	    
	    // Closes the query, body and envelope in reverse order of opening.
	    soapData = soapData.concat("</insert_query>");		
		soapData = soapData.concat("</soap:Body>");
		soapData = soapData.concat("</soap:Envelope>");
	    

	   return soapData;

	 }

	/**
	 * Sends every queued row to the web service off the UI thread and
	 * deletes each record that was transmitted.
	 */
	    
	 
		protected Void sendQueuedTransactions(Context... context) {

			// Walks queueRows by position so progress reaches the matching list row; each row is
			// deleted from the database only when its transmission counts as successful.
			Log.d(logTag,"clearqueue start " );

			
			transmitted = false;
          
            database = new ShipDbHelper(appContext); 
     
            Log.d(logTag, "Reading all contacts..");           
           	EventRecord workRecord;
        	// The whole loop is skipped when the record count is zero, even if queueRows holds
        	// trigger rows.
        	queueTotal = (int)database.getRecordCount();
        	int pendingTotal = queueTotal + AppState.docTotal;

        	Log.d(logTag, "Reading all contacts.." + queueTotal);

    		if( queueTotal > 0 ){ 
				   // send them to the web service...

		            for (int position = 0; position < queueRows.size(); position++) {
		            	HashMap<String, String> map = queueRows.get(position);
			        	Log.d(logTag,"CQList Orderid  " + map.get("dbid") + "   " +  map.get("eventname"));

	                     // Trigger rows are handed to AppState; all other rows are rebuilt from
	                     // their stored record and posted here.
	                     if(map.get("eventname").equals("Transmit Trigger") ){
			        		AppState appState = new AppState(appContext);
						       counter = appState.transmitDocumentRecord(map.get("doctype"),map.get("clientid"),map.get("orderid")
				        																	,map.get("appdata1"),map.get("appdata2"),map.get("appdata3")
				        																	,map.get("appdata4"),map.get("appdata5"),map.get("appdata6")
				        																	,map.get("appdata7"),map.get("appdata8"));
						       // Trigger rows get no partial progress; the bar jumps straight to
						       // 100.
						       updateProgress(position, 100 );
						       // Trigger rows are always treated as sent, so the database row with
						       // their summary id is deleted next.
						       transmitted = true;
					       
					   }else{	
						   	// The record is reloaded by its database id rather than taken from the
						   	// row map, because the map holds only display fields.
						   	workRecord = database.loadRecord(Integer.parseInt( map.get("dbid") )); 
											
						    String clientid = workRecord.getClientId();
						    String orderid = workRecord.getOrderId();
						    String timestamp = workRecord.getTimestamp();
						    String lat = workRecord.getLat();
						    String longi = workRecord.getLong();
						    String event = workRecord.getEvent();
						    String devIMage = workRecord.getDeviceImageType() ;
						    int dbid = workRecord.getId();
						    
						    String header = buildSoapHeader(clientid, orderid, timestamp, lat, longi, event ,devIMage, dbid );
						
       
						    
						    String signImage = workRecord.getSignImage();
						    String docname = workRecord.getName();
						    String docData = workRecord.getDocData();
						    String docRating = workRecord.getDocRating();
						    String comments = workRecord.getComments();
						    String barcodeValue = workRecord.getBarcode();
						    String OBD2 = workRecord.getObd2();
							String appField1Data = workRecord.getAppField1Data();
							String appField2Data = workRecord.getAppField2Data();
							String appField3Data = workRecord.getAppField3Data();
							String appField4Data = workRecord.getAppField4Data();
							String appField5Data = workRecord.getAppField5Data();
							String appField6Data = workRecord.getAppField6Data();
							String appField7Data = workRecord.getAppField7Data();
							String appField8Data = workRecord.getAppField8Data();
						    
						    String body = buildSoapBody(signImage, docname,  docData, docRating,  comments,  barcodeValue,
						    												OBD2, appField1Data, appField2Data, appField3Data,
						    												appField4Data, appField5Data, appField6Data, appField7Data,
						    												appField8Data
						    																			);
							// String concatenation turns a null image into the text "null", so
							// postXml always receives a string.
							String docImage = "" + workRecord.getDocImage();
							
							// The result decides whether this record is deleted below.
							transmitted = postXml(AppState.wsUrl + "oControlWS.php", docImage ,header, body,position);

						
					}
					// The flag is set in both branches for each row, so it never carries over from
					// the previous row.
					if( transmitted ){
						database.deleteRecordById(Integer.parseInt( map.get("dbid") ));		// Delete after success...
					}else{
		            	// A failed record stays in the database to be sent next time.
		            	allSent = false;
		            }
					
		           }

		       }else{
			       	// An empty queue sends nothing; showSendResult then shows the empty-queue
			       	// message.
			       	queueEmpty = true;
		       }   
			
            return null;
		}

		/**
		 * Runs on the UI thread after the send loop; in both branches it resets the document total
		 * to 0 and saves it, then returns to the main screen, with or without a dialog first.
		 */
		protected void showSendResult(Void result) {
			Log.d(logTag,"onpostexecute "  );
			
			if (queueEmpty) {
		    	SharedPreferences sharedPreferences = appContext.getSharedPreferences("uFollowit", android.content.Context.MODE_PRIVATE) ;

				
				// The user-set label for the first app field is placed in the message around the
				// document count.
				String appfield1Name = sharedPreferences.getString("appfield1_label",  "")  ;
				
				String msg = AppState.docTotal + " " + appContext.getString(R.string.clearqmsg1)
							+ " " + appfield1Name + ": " + this.failureDetail + ". "
							+ appContext.getString(R.string.clearqmsg2)
							+ " " + appfield1Name + " "
							+ appContext.getString(R.string.clearqmsg3);

		    	dialogBuilder = new AlertDialog.Builder(ClearQueue3.this);
		    	
		    	dialogBuilder.setTitle( "" );
		    	dialogBuilder.setMessage( msg );    
		    	dialogBuilder.setCancelable(true); 
		    	
		    	dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
		    	public void onClick(DialogInterface dialog, int id) {  
		    		// Cleared before leaving so the main screen knows no network dialog is showing
		    		// any more.
		    		ufimobile.networkDialogShowing = false;
		    		ClearQueue3.this.startActivity(new Intent(ClearQueue3.this, ufimobile.class)
		    									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		    		dialog.cancel();  
		    	}  
		    	}); 
		    	// Marked before the dialog appears, so the flag is already set while the dialog is
		    	// on screen.
		    	ufimobile.networkDialogShowing = true;
		    	dialogBuilder.create().show();						
		    
		    	AppState.docTotal = 0;
				SharedPreferences sharedPreferences1 = appContext.getSharedPreferences("uFollowit", android.content.Context.MODE_PRIVATE) ;
				// commit writes the preference synchronously, so the saved total is 0 before the
				// next screen reads it.
				sharedPreferences1.edit().putInt("doctotal", AppState.docTotal ).commit();
			}else{
		    	AppState.docTotal = 0;
				SharedPreferences sharedPreferences1 = appContext.getSharedPreferences("uFollowit", android.content.Context.MODE_PRIVATE) ;
				sharedPreferences1.edit().putInt("doctotal", AppState.docTotal ).commit();
				
				Log.d(logTag,"allsent " + allSent);
			
				// Any failed row leads to the dialog; when every row went through, the main screen
				// opens at once.
				if (!allSent) {
					statusMessage = "Network connectivity could not be established at this time."
							+ "  Your transactions will be stored and can be sent in "
							+ "when you have a stable network connection by "
							+ "executing the " + ufimobile.getClearQueueName()
							+ " event.";
					// Built with appContext, which is this activity, since an alert dialog needs
					// an activity context to show.
					AlertDialog d = new AlertDialog.Builder(appContext).create();
					d.setTitle("Courier MOBILE");
					d.setMessage(statusMessage);
					d.setCancelable(true);
					
					d.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ClearQueue3.this
											.startActivity(new Intent(
													ClearQueue3.this,
													ufimobile.class)
													.setFlags(
															Intent.FLAG_ACTIVITY_CLEAR_TOP));
									dialog.cancel();
								}								
							});
					d.show();
					
				} else {
					// FLAG_ACTIVITY_CLEAR_TOP brings back an existing main activity and removes
					// the activities above it, this one included.
					ClearQueue3.this.startActivity(new Intent(
							ClearQueue3.this, ufimobile.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		}


		/**
		 * Receives whatever onProgressUpdate forwards; it has no body, so nothing is shown for
		 * those updates.
		 */
		protected void reportProgress(String... args) {
		}
    	
		/**
		 * Called with the document image as docImage, the SOAP header as soapHeader and the
		 * SOAP body as soapBody. position receives the list row position, not a database id, and is
		 * passed on to updateProgress.
		 */
		protected boolean postXml( String postURL, String docImage,String soapHeader,String soapBody,int position ){

		    // This setting is static and applies to every HttpURLConnection in the process, not
		    // just this one.
		    HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection uc = null ;
    		
			try {
		        	URL requestURL = new URL(postURL);
		            uc = (HttpURLConnection)requestURL.openConnection();

		            
		            uc.setRequestMethod("POST");  
		            uc.setRequestProperty("Content-Type", "text/xml; charset:UTF-8");
		              
		            uc.setRequestProperty("SOAPAction", "insert_query" );
		            uc.setRequestProperty("Accept-Encoding", "identity");

		            uc.setDoOutput(true);

		        	long reqSize;				
		        	// Each part is encoded once, and these same arrays are both measured and
		        	// written, so the declared length matches the bytes sent.
		        	byte[] headerBytes = soapHeader.getBytes("UTF-8"), bodyBytes = soapBody.getBytes("UTF-8"), imageBytes = docImage.getBytes("UTF-8");
		        	reqSize =  headerBytes.length + bodyBytes.length + imageBytes.length;
		        	
  		        	uc.setRequestProperty( "Content-length", reqSize + "" );
		        	// In fixed-length mode the connection fails if the bytes written differ from
		        	// reqSize. reqSize counts the UTF-8 bytes of the header, image and body, and
		        	// those same bytes are written.
		        	uc.setFixedLengthStreamingMode((int)reqSize);

		            // Headers and streaming mode must be set before connecting; they cannot be
		            // changed afterwards.
		            uc.connect();
		        	 
				    DataOutputStream request = new DataOutputStream(uc.getOutputStream() );



		            // The header goes first, ending with the open DocImage tag that the image
		            // bytes fill.
		            request.write(headerBytes); // SOAP Data
		            request.flush();
		        	
		        	byte[] buffer = new byte[1024];
		        	int totalRead = 0;
		        	int read = 0;
		        	

		        	ByteArrayInputStream imageStreamA = new ByteArrayInputStream( imageBytes );
		        	BufferedInputStream imageStreamB = new BufferedInputStream(imageStreamA);

		        	// bytes per percent of progress; payloads under 100 chars have none
		        	int progressStep = docImage.length() / 100;
		        	
		        	// The image is written in 1 KB chunks so progress can be reported while it
		        	// uploads.
		        	while((read = imageStreamB.read(buffer)) != -1) {
		        			request.write(buffer, 0, read);
		        			request.flush();
		        			totalRead += read ;

		        			// Progress is bytes written divided by the step: a 250,000-character
		        			// image gives a step of 2500, so after three chunks (3072 bytes) the
		        			// bar shows 1 and it reaches 100 at the end.
		        			updateProgress( position,  progressStep > 0 ? totalRead / progressStep : 100  );
				  }	

		        	
		        	
		            // The body closes DocImage and the rest of the envelope.
		            request.write(bodyBytes); // SOAP Data     
					request.flush();
					request.close();
				    Log.d(logTag,"Sent going to get Response from server");
				    
		            
		        // For an HTTP error status, getInputStream throws, so an error response takes the
		        // catch path and the record is kept.
		        BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		        	sb.append(line);
		        }

		        // Lines are joined without separators; the reply is only logged, and its content
		        // does not affect the result.
		        line = sb.toString();

		        Log.d(logTag,line);
		          		    
		  
				} catch (Exception sendException) {
				    // Any failure while connecting, writing or reading counts as not transmitted.
				    Log.d(logTag," send " + sendException.toString());
					return false;
				}finally{
					// Runs on both success and failure so the connection is always released.
					if (uc != null) uc.disconnect();
				}
			// Reached only when the whole request was written and the response read without an
			// exception.
			return true;				

			}
  

		/**
		 * Runs off the UI thread, so the database work and network I/O do not block the screen.
		 */
		@Override
		protected Void doInBackground(Context... context) {
			// parameters come from task execution call
			return sendQueuedTransactions(context);
		}
		
		
		/**
		 * Runs on the UI thread after doInBackground returns, which is why the dialogs and
		 * activity starts happen here.
		 */
		@Override
		protected void onPostExecute( Void result) {
				showSendResult(result);
	    }
		

		protected void onPreExecute() {
			Log.d(logTag,"onpreexecute "  );
		}


		/**
		 * Forwards progress values published by the task to reportProgress.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			reportProgress(values);
			
		}
	
    }

}
