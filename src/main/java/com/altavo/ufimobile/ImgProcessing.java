/*
 * Handles the step after a document photo is taken. A background task reads the saved image path
 * and document type from shared preferences and, for events whose procedure is
 * DocumentationBarcode, tries to read a barcode from that image. When the task ends it dismisses
 * its progress dialog and takes one of three paths: it opens a numbered dialog (14 when a barcode
 * was found, 21 and then 20 when none was), it opens AddDocData, or it sends the event at once
 * through ConfirmEventTask and returns to ufimobile. The static processing flag is true from
 * onPreExecute until the end of onTaskResult.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

public class ImgProcessing extends Activity 
{
	public ProgressDialog progressDialog;
	/**
	 * The initial value is replaced in onCreate by the app's log name plus "-CropP". The same
	 * string also serves as a shared preferences file name in onTaskResult.
	 */
	private static String logTag="ufimobile-CropP";
	/**
	 * Set to this activity in onCreate and read by the dialog builders and every ConfirmEventTask
	 * created here, including those started from the task's callbacks.
	 */
	private static Context appContext;
	public static boolean processing=false;
	/**
	 * Set to true only when the user picks Continue in dialog 14, just before SendEventSig is
	 * started, so later screens can tell that path apart from dialog 20's.
	 */
	public static boolean continueChosen;
	/**
	 * Kept so that the negative button of the motion warning, dialog 3, can cancel processing.
	 */
	private AsyncTask<Context, String, Void> task;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logTag=getResources().getString(R.string.log_app_name)+"-CropP";
		appContext=this;
		setContentView(R.layout.cropprocessing);
		this.getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
		// Processing starts as soon as the screen is created. The activity is passed as the task
		// parameter, but processImage reads nothing from it.
		task = new ProcessImageTask().execute(this);
		System.gc();
	}
	
	/**
	 * Dialogs 21, 20, 17 and 14 are built and displayed here with show(), and null is returned for
	 * them. Only dialog 3 is returned to the activity to manage.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	
	{
		// Dialog 21 covers a DocumentationBarcode event where no barcode was read. Start again
		// discards the photo; Continue moves on to manual entry in dialog 20.
		if (id==21)
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
			dialogBuilder.setTitle(getString(R.string.app_name));
			dialogBuilder.setMessage(getString(R.string.barcode_notdetected));
			// Set click handler
			dialogBuilder.setPositiveButton(getString(R.string.barcode_startagain), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					SharedPreferences prefs = ImgProcessing.this.getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
					// The captured image path is stored under lastimgfile. The file is deleted so
					// the retake begins without the rejected image.
					File lastFile = new File(prefs.getString("lastimgfile",null));
					if (lastFile.exists())
					{
						lastFile.delete(); 
					}
					System.gc();
					// With FLAG_ACTIVITY_CLEAR_TOP, if ufimobile is already in the task, the
					// activities above it are finished, so this screen does not stay on the back
					// stack.
					startActivity(new Intent(ImgProcessing.this,ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );

				}
			});
			dialogBuilder.setNegativeButton(getString(R.string.barcode_continue), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
					{
						showDialog(20);
					}
			});			
			dialogBuilder.show();

		}

	// Dialog 20 lets the user type the missing barcode value into a single-line field. The value
	// can be sent at once or carried on to the proof-of-delivery signature screen.
	if (id==20)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.app_name));
		dialogBuilder.setMessage("A barcode value was not detected in the document image you captured.  Please enter a value below and proceed to complete delivery with or without 'Proof of Delivery' details or choose to go back and retake the picture");
		final EditText editText = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.MATCH_PARENT,
			    LinearLayout.LayoutParams.MATCH_PARENT        
			);
		editText.setLayoutParams(lp);
		editText.setSingleLine();
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		dialogBuilder.setView(editText);

		// Set click handler
		dialogBuilder.setPositiveButton("Send Delivery Now", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Log.d(logTag," alertdialog edittext "+editText.getText());
				SharedPreferences prefs = getSharedPreferences("uFollowit", 0);
				int docType=ImageDoc.selectedDocType;
				int eventPosition=ufimobile.selectedPosition;
				// Order matters here: the DocumentationBarcode override runs last, so it wins over
				// the BOL index. Dialog 14 checks in the same order.
				String docString=AppState.docTypes[docType];
				// Worked example: if docTypes[3] is "BOL", docString becomes "3" and the
				// descriptor is "AND+JPG+3+0x0|0|0". Under the DocumentationBarcode procedure it
				// is "AND+JPG+2+0x0|0|0" whatever the type.
				if (AppState.docTypes[docType].equals("BOL"))
				{
					docString=""+docType;
				}
				if (ufimobile.appProcedure.equals("DocumentationBarcode"))
				{
					docString="2";
				}
				ConfirmEventTask event_task = new ConfirmEventTask(appContext);
	
				
				// Arguments, in order: the event's web-service name, the image descriptor, the
				// image path, four empty strings and the typed barcode as the last one.
				event_task.execute(AppState.eventWsNames[eventPosition],
						"AND+JPG+" + docString + "+" + "0x0|0|0",prefs.getString(
								 "lastimgfile", ""),"","","","",editText.getText().toString());
			
				startActivity(new Intent(ImgProcessing.this,ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				
			}
		});
		dialogBuilder.setNegativeButton("Send w/POD Details", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
				{
					// The typed value is handed to SendEventSig through the static
					// CheckBarcode.lastBarcode, the same field that dialog 14 displays.
					CheckBarcode.lastBarcode=editText.getText().toString();
					startActivity(new Intent(ImgProcessing.this,SendEventSig.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
		});
		dialogBuilder.show();
	}
	
	// Dialog 17 tells the user that events will be stored for later sending. OK returns to
	// ufimobile.
	if (id==17)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
		dialogBuilder.setTitle(getString(R.string.app_name));
		dialogBuilder
				.setMessage("Network connectivity could not be established at this time.  Your events will be stored and sent in when network connectivity is available.");
		// Set click handler
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				startActivity(new Intent(ImgProcessing.this,ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );
				}
		});
		dialogBuilder.show();
	}
	
	// Dialog 14 displays the barcode that CheckBarcode stored. Send submits the event with that
	// value; Continue goes to SendEventSig.
	if (id==14)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
		dialogBuilder.setTitle(getString(R.string.barcode_title));
		dialogBuilder.setMessage(CheckBarcode.lastBarcode);
		// Set click handler
		dialogBuilder.setPositiveButton(getString(R.string.barcode_send), new DialogInterface.OnClickListener() 
		{
				public void onClick(DialogInterface dialog, int which) 
					{
						SharedPreferences prefs = getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
						int docType=ImageDoc.selectedDocType;
						int eventPosition=ufimobile.selectedPosition;
						String docString=AppState.docTypes[docType];
						Log.d(logTag,"log " + docType + "  "+ docString+"  ");
						// As in dialog 20: a BOL document sends its index, and the
						// DocumentationBarcode override runs last, so it wins.
						if (AppState.docTypes[docType].equals("BOL"))
						{
							docString=""+docType;
						}
						if (ufimobile.appProcedure.equals("DocumentationBarcode"))
						{
							docString="2";
						}
						Log.d(logTag,"log2 " + docType + "  "+ docString+"  ");
						ConfirmEventTask event_task = new ConfirmEventTask(appContext);
						
						
						event_task.execute(AppState.eventWsNames[eventPosition],
								"AND+JPG+" + docString + "+" + "0x0|0|0",prefs.getString(
										"lastimgfile", null),"","","","",CheckBarcode.lastBarcode);
						startActivity(new Intent(ImgProcessing.this,ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	
					}
		});
		dialogBuilder.setNegativeButton("Continue", new DialogInterface.OnClickListener() 
		{
				public void onClick(DialogInterface dialog, int which) 
				{
					continueChosen=true;
					startActivity(new Intent(ImgProcessing.this,SendEventSig.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
		});
		dialogBuilder.show();
	}
	
	
	// Dialog 3 warns that the phone is moving. It is raised from onStart.
	if (id==3) 
	{
		return new AlertDialog.Builder(this)
			    .setTitle(R.string.phone_moving)
			    .setMessage(R.string.phone_moving_msg)
			    .setPositiveButton(R.string.agree,new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) 
			    	{
			    		// Agreeing sets movingWarningAccepted, so onStart does not ask again while the phone
			    		// keeps moving.
			    		AppState.movingWarningAccepted=true;
			    	}})
			    .setNegativeButton(R.string.motiondisagree,new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		// cancel(false) does not interrupt a running processImage, but AsyncTask
			    		// then skips onPostExecute, so no result dialog or send follows before the
			    		// activity finishes.
			    		task.cancel(false);
			    		finish();	     
		    	}})
		    .create();
		}
	
	return null;
	

	
	}
	
	@Override
	public void onStart(){
		super.onStart();
		AppState.startGpsListener();
		// The warning is shown only while AppState reports motion and the user has not yet agreed
		// to it.
		if (AppState.moving==true && !AppState.movingWarningAccepted)
		{
			Log.d(logTag," do "+ AppState.moving );
			showDialog(3);
		}
	}
	
	
	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		Log.d(logTag," onUserLeaveHint ");
		// Leaving the screen stops GPS updates and dismisses the progress dialog, so it does not
		// stay attached to a window that is no longer in front.
		AppState.stopGpsListener();
		if (progressDialog != null)
			{progressDialog.dismiss();}
	}
	

	/**
	 * Runs processImage off the main thread, then on the main thread applies its outcome through
	 * onTaskResult. The three overridden callbacks only delegate to these methods.
	 */
	protected class ProcessImageTask extends AsyncTask <Context, String, Void> 
	{
		private Boolean barcodeFound=false;
		int docType;
		int eventIndex;
		/**
		 * Starts true, and every branch in onTaskResult that sends or shows a dialog requires it.
		 */
		private Boolean succeeded=true;
	    
		
	    @Override
	    protected void onPreExecute() 
	    {
	    	Log.d(logTag,"onpreexecute ");
	    	processing=true;
			progressDialog = new ProgressDialog(ImgProcessing.this);
			progressDialog.setTitle("");
			progressDialog.setMessage(ufimobile.context.getString(R.string.processing)+"...");
			progressDialog.setIndeterminate(true);
			// The dialog cannot be cancelled, so the user cannot leave it while the image is being
			// processed.
			progressDialog.setCancelable(false);
			progressDialog.show();
	}
	    
	    
	    
	    
	    protected Void processImage(Context ... params) 
	    	{
	    	    Log.d(logTag,"cropprocessing start ");
	    	    SharedPreferences prefs = getSharedPreferences("uFollowit", 0);
	    	    // The document type saved under doc_type_choice is preferred.
	    	    // ImageDoc.selectedDocType is used only when that key is absent.
	    	    docType=prefs.getInt("doc_type_choice",ImageDoc.selectedDocType);
	    	    eventIndex=ufimobile.selectedPosition;
	     	    Log.d(logTag,"cropprocessing position "+ docType+"   "+AppState.docNames[docType]);
	    	    String fileName=prefs.getString("lastimgfile",null);
			
	 			// A barcode scan is attempted only when the selected event's procedure is
	 			// DocumentationBarcode. Otherwise barcodeFound stays false. The dialogs' docString
	 			// override checks ufimobile.appProcedure instead of this per-event value.
	 			if (succeeded && AppState.eventProcedures[eventIndex].equals("DocumentationBarcode"))
						{
	 						Log.d(logTag,"trying barcode ");
	 	
	 						if (CheckBarcode.scanBarcode(fileName))
	 						{barcodeFound=true;}
	 						
						}
	 			else
	 	    	if (succeeded)
	 	    			{
	 	    		
	 	    			}
	 			return null;   	   
	    	}
	    
	    

	
	    
	    protected void onProgress(String... progress) 
	    {
	    }
	    
	    
	    /**
	     * Outcomes when succeeded is true: a barcode found leads to dialog 14; a
	     * DocumentationBarcode event without a barcode leads to dialog 21; any other procedure
	     * leads to the document-prompt branch below.
	     */
	    protected void onTaskResult(Void result) 
	    {
	    	Log.d(logTag,"onpostexecute ");
	    	Log.d(logTag,"fromdoc  "+ufimobile.documentationMode);
	    	
	    	if (!barcodeFound) 
	    	{
	    		Log.d(logTag,"no barcode ");	    		
	    	}
	    	if (!succeeded)
	    	{
	    		Log.d(logTag,"image failed EB test ");
	    	}
	    	SharedPreferences myPrefs = getSharedPreferences(logTag, 0);
    	    SharedPreferences.Editor editor = myPrefs.edit();
	    	SharedPreferences prefs = getSharedPreferences("uFollowit", 0);
	    	Log.d(logTag,"eventappprocedure " + AppState.eventProcedures[eventIndex]);
			// The progress dialog is closed before any result dialog or activity switch.
			if (progressDialog.isShowing())
			{progressDialog.dismiss();}
			if (!succeeded)
			{
				Log.d(logTag,"show dialog 15 ");
				showDialog(15);
			}
			if (barcodeFound && succeeded)
			{
				Log.d(logTag,"launching showdialog found barcode ");
				showDialog(14);
			}
			if (AppState.eventProcedures[eventIndex].equals("DocumentationBarcode") && !barcodeFound && succeeded)
			{
				Log.d(logTag,"show dialog 21 no barcode found");
				showDialog(21);
			}
			if (!AppState.eventProcedures[eventIndex].equals("DocumentationBarcode") && succeeded)
			{
				Log.d(logTag,"leave window "+ " doctype" + AppState.docTypes[docType]);
				String docString=AppState.docTypes[docType];
				// The first prompt of the document type has three cases. Non-empty opens
				// AddDocData to collect more data; empty sends immediately; null also sends
				// immediately, but without the BOL substitution.
				if (AppState.docPrompts[docType][0]!=null){
				if (!AppState.docPrompts[docType][0].equals(""))
		    	{
					Log.d("gallery", "launch intent");
		    		Intent getDoc= new Intent(ImgProcessing.this,AddDocData.class);
		    		startActivity(getDoc); 		    		
		    	}
				else
				{
					if (AppState.docTypes[docType].equals("BOL"))
					{
						docString=""+docType;
					}

					
		    			Log.d(logTag,"run confirmEvent "+ AppState.eventWsNames[eventIndex]);

		    			ConfirmEventTask event_task = new ConfirmEventTask(appContext);
		    			// The event is stored in the background; ufimobile is started without
		    			// waiting for it, as the other sends in this class do.
		    			event_task.execute(AppState.eventWsNames[eventIndex],
		    					"AND+JPG+" + docString + "+" + "0x0|0|0",prefs.getString(
		    							"lastimgfile", null),"","","","","");
				  	Log.d(logTag,"start ufimobile ");

				  	startActivity(new Intent(ImgProcessing.this,ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));					
				} 
				}
				else
				{

					// On this path docString keeps the type name. A "BOL" type is sent as
					// "AND+JPG+BOL+0x0|0|0" rather than as its index.
					Log.d(logTag,"DocPrompt is null "+ AppState.eventWsNames[eventIndex] +"    " + eventIndex);
							
			    			ConfirmEventTask event_task = new ConfirmEventTask(appContext);
			    			event_task.execute(AppState.eventWsNames[eventIndex],
			    					"AND+JPG+" + docString + "+" + "0x0|0|0",prefs.getString(
			    							"lastimgfile", null),"","","","","");
					  	Log.d(logTag,"start ufimobile ");
					  	startActivity(new Intent(ImgProcessing.this,ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						
					}
				
			}
			// The flag is cleared only after every branch has started its dialog, send or
			// activity.
			processing=false;
	    }

		@Override
		protected Void doInBackground(Context... params) {
			return processImage( params);
		}	

		@Override
		protected void onPostExecute(Void result) {
			onTaskResult(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			onProgress(values);
		}
	    
	}	
}
