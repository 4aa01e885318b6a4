package com.altavo.ufimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

/**
 * The background processing task of performing a crop and showing the progress.
 *
 */
public class CropProcessing extends Activity {

	/**
	 * Static so other classes can read it. It is true from onPreExecute until finishCheck ends.
	 */
	public static boolean	processing = false;
	public ProgressDialog 	progressDialog;		//progress dialog

	private static Context	appContext;

	private static String 	logTag = "ufimobile-CropProcessing";
	/**
	 * Static fields so dialog 15 can format both values after the background task has set them.
	 */
	public static int 		imageLowLimit;		//contains the EBLO score threshold for this scan image
	public static int 		imageScore;			//contains the EB LO score for this scan image 
	private CropCheckTask	task;				//the crop check, cancelled when the user declines the motion warning

	/**
	 *  start the crop check task
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the builder of dialog 15.
		appContext = this;
		setContentView(R.layout.cropprocessing);
		final SharedPreferences settings = getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
		// checkImage runs on a worker thread, and finishCheck then runs on the UI thread with its
		// result.
		task = new CropCheckTask(this);
		task.execute(this);
		System.gc();
	}
  
	/**
	 *  Return an alert dialog depending on line passed
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == 15) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);		//eagle brains failure, set up message
			builder.setTitle(getString(R.string.unacceptable_image));												
			// eb_msg receives the score first and the threshold second, so its format arguments
			// must keep that order.
			builder.setMessage(String.format(getString(R.string.eb_msg), imageScore, imageLowLimit));
	       	builder.setPositiveButton(getString(R.string.retake), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {					//go back to retake the image
					// CLEAR_TOP returns to the ImageDoc already in the stack and drops the
					// activities above it.
					startActivity(new Intent(CropProcessing.this,ImageDoc.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			});
			builder.show();																	//display failure message
		}
		//moving
		if (id == 3) {
			return new AlertDialog.Builder(this)
				.setTitle(R.string.phone_moving)
				.setMessage(R.string.phone_moving_msg)
				.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Keeps onStart from raising the motion warning again once the user has
						// agreed.
						AppState.movingWarningAccepted = true;	// will not have more that one alert here
					}

				})
				.setNegativeButton(R.string.motiondisagree, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						task.cancel(false);
						finish();
					}

				})
				.create();
		}
		return null;
	}  
	
	/**
	 *  start motion monitoring and warn if the phone is moving
	 */
	public void onStart() {
		super.onStart();

		AppState.startGpsListener();
		
		if (AppState.moving && !AppState.movingWarningAccepted) {
			Log.d(logTag," do "+ AppState.moving);
			showDialog(3);  
		}
	}
	
	/**
	 *  home or back button pushed 
	 */
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
    	Log.d(logTag," onUserLeaveHint ");
		AppState.stopGpsListener();
		// Null if the user leaves before onPreExecute has created the dialog.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
    }
	
/**
 *  Perform the actual crop check, update the progress dialog while processing. 
 * 
 */	
	protected class CropCheckTask extends AsyncTask<Context, String, Void> {

		private Context 	context;
		private Boolean 	ready = false;
		private Boolean 	passed = true;
		int 				eventIndex;
		int 				docTypeIndex;


		protected CropCheckTask(Context context){
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
	    	Log.d(logTag,"onpreexecute ");
			processing = true;
			progressDialog = new ProgressDialog(CropProcessing.this);
			progressDialog.setTitle("");
			progressDialog.setMessage(context.getString(R.string.processing)+ "..."); 
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);	// prevent back button from cancelling this dialog
			progressDialog.show();
		}

		protected Void checkImage(Context... params) {

	    	Log.d(logTag,"cropprocessing start ");
			final SharedPreferences settings = getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
			// Falls back to ImageDoc.selectedDocType when the key is absent. The index must be
			// valid for both docNames and docImgLo.
			docTypeIndex = settings.getInt("doc_type_choice", ImageDoc.selectedDocType);
			eventIndex = ufimobile.selectedPosition;
	    	Log.d(logTag,"cropprocessing position "+docTypeIndex+"   "+AppState.docNames[docTypeIndex]);
			boolean eagleBrainsSkip = false;
			// A document name containing "*" skips the sharpness check, so passed keeps its
			// initial true.
			if (AppState.docNames[docTypeIndex].contains("*")) {
				eagleBrainsSkip = true;
		    	Log.d(logTag,"docname contains * ");
			}
			else {
		    	Log.d(logTag,"docname does not contain * ");				
			}
			ImageProcessor.processImageFile();
	    	Log.d(logTag,"cropprocessing "+eagleBrainsSkip+"   "+ ufimobile.documentationMode);
	    	
			if (eagleBrainsSkip == false) {
		    	Log.d(logTag,"start eaglebrains ");
				imageLowLimit = AppState.docImgLo[docTypeIndex];
		    	Log.d(logTag,"imagelo "+imageLowLimit);
				imageScore = FocusScorer.computeSharpness();
		    	Log.d(logTag,"imageeb "+imageScore);
				// Only a score strictly below the threshold fails. A score of 40 against a limit
				// of 40 passes.
				if (imageScore < imageLowLimit) {
					passed = false;
				}
		    	Log.d(logTag,"imagepass "+passed);				
			}
			else {
		    	Log.d(logTag,"skipped eaglebrains ");				
			}
			return null;
		}

		/* 
		 * finish operations
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		protected void finishCheck(Void result) {
	    	Log.d(logTag,"onpostexecute ");
	    	Log.d(logTag,"fromdoc  "+ufimobile.documentationMode);
			if (!passed) {
				Log.d(logTag,"image failed EB test ");				
			}
			
			final SharedPreferences settings2 = getSharedPreferences(logTag, Context.MODE_PRIVATE);
			final Editor ed = settings2.edit();
			final SharedPreferences settings = getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
	    	Log.d(logTag,"eventappprocedure "+AppState.eventProcedures[eventIndex]);
			// Dismissed before either the failure dialog or the next activity takes over the
			// screen.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			if (!passed) {		//image failed test
				Log.d(logTag,"show dialog 15 ");				
				showDialog(15);
			}
			else {
				startActivity(new Intent(CropProcessing.this, ImgProcessing.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));	//continue with image processing			
			}
			

			processing = false;
		}

		protected void updateProgress(String... message) {
		}

		@Override
		protected Void doInBackground(Context... arg0) {
			return checkImage(arg0);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			finishCheck(aVoid);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			updateProgress(values);
		}

	}
}
