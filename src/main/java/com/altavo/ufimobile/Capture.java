/*
 * Shows a signature drawing pad in landscape, sized from the screen, and preloads any signature
 * saved earlier at the path stored under "capture_file_path". The capture button writes the
 * drawing as captured_signature.png into the app's image directory on external storage. It records
 * that path only if saving succeeded, then closes the screen. The clear button wipes the pad and
 * forgets the path, and signatureSaved lets other code check that a stored path still points at an
 * existing file.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

public class Capture extends Activity {

	/**
	 * Holds this activity once onCreate has run, for use from static code.
	 */
	static Context appContext;
	public static int screenWidth, screenHeight;
	private static String logTag = "ufimobile-CaptureView";
	  
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	        
	    appContext = this;
	
	    // The size is read before landscape is requested, so it reflects the orientation the
	    // screen had at creation.
	    Display display = getWindowManager().getDefaultDisplay(); 
	    this.screenHeight = display.getHeight();
	    this.screenWidth = display.getWidth();
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    
	    setContentView(R.layout.capture);
	
	    final CaptureView captureView = new CaptureView(this);
	    LinearLayout capture_layout = (LinearLayout)findViewById(R.id.capture_layout);
	    
	    
	    // Screens wider than 799 and taller than 470 get a pad at 70% of each dimension, for
	    // example 1280x720 gives 896x504; smaller screens get a fixed 480x200.
	    if(screenWidth > 799 && screenHeight > 470)
	    	capture_layout.addView(captureView, 0, new ViewGroup.LayoutParams(
	    			(int)(screenWidth*0.7), (int)(screenHeight*0.7) ) );
	    else
	    	capture_layout.addView(captureView, 0, new ViewGroup.LayoutParams(
	    			480,200) );
	    
	    //Get Preferences
		SharedPreferences prefs = getSharedPreferences("uFollowit", MODE_PRIVATE);
		
		String captured_signature_path = prefs.getString("capture_file_path", null);
      
        // Without a stored path the pad starts empty.
        if(captured_signature_path != null)
        	captureView.loadFromFile(captured_signature_path);
        
	    final Button captureButton = (Button) findViewById(R.id.capture_button);
	    captureButton.setOnClickListener(new View.OnClickListener() {
	
	        public void onClick(View v) {
	        	
		        String imageFileName = "captured_signature.png";
		        String savedImagePath = Environment.getExternalStorageDirectory().toString() + 
		        				getString(R.string.image_directory) + imageFileName;
		        
		        //Create the directory if it doesnt exist
			    String fullPath = Environment.getExternalStorageDirectory() + getString(R.string.image_directory);
			    File myDir = new File(fullPath);
			    // mkdirs also returns false when the directory already exists, so this message
			    // alone does not mean the save below will fail.
			    if(!myDir.mkdirs())
			    	Log.e(logTag, "directory create failed ");
				
	            // Save the Capture to the SD Card
	            boolean saved = captureView.saveToFile(savedImagePath);
	            
	            // Remember the saved file path in sharedPreferences, once the file was written
	            SharedPreferences.Editor prefsEditor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
	            // Removing the key on failure keeps signatureSaved and the next onCreate from
	            // using a stale path.
	            if (saved) prefsEditor.putString("capture_file_path", savedImagePath);
	            else prefsEditor.remove("capture_file_path");
	            prefsEditor.commit();
	            // Close Capture
	            Capture.this.finish();
	        }
	    });
	    
	    final Button clearButton = (Button) findViewById(R.id.clear_button);
	    clearButton.setOnClickListener(new View.OnClickListener() {
		
	    	public void onClick(View v) {
			   captureView.clearCanvas();
			   SharedPreferences.Editor prefsEditor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
			   // Forgetting the path means the next onCreate starts with an empty pad instead of
			   // reloading the old signature.
			   prefsEditor.remove("capture_file_path");
			   prefsEditor.commit();
		   }
	    });
	}

	/** Whether the signature file stored under "capture_file_path" exists. */
	static boolean signatureSaved(Context context) {
		String path = context.getSharedPreferences("uFollowit", MODE_PRIVATE).getString("capture_file_path", null);
		// Checking the file as well as the key catches a path whose file was deleted after it was
		// stored.
		return path != null && new File(path).exists();
	}
}
