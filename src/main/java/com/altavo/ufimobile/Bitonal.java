/*
 * Lets the user turn the image whose path is stored under "lastimgfile" into a black-and-white
 * one. onCreate decodes the file and shows it with a threshold colour filter, with a seek bar
 * starting at 64. If the image is wider than tall, onCreate first rotates the file on disk. The
 * seek bar callbacks keep progress current and refresh the preview filter when a drag ends.
 * DoneButton then applies the same threshold to a fresh decode, overwrites the file as PNG and
 * returns to ImgProcessing.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;

public class Bitonal extends Activity implements SeekBar.OnSeekBarChangeListener  {

	private SeekBar seekBar;
	/**
	 * Threshold last chosen on the seek bar; DoneButton reads it, so it has to be set before that
	 * button is pressed.
	 */
	public int progress;
	private TextView progressView;
	private static String logTag = "ufimobile-Bitonal";
	
	ImageView imageView;
	
	/**
	 * Draws src once, through a paint carrying the threshold filter, onto a blank bitmap of the
	 * same size and config, so src itself is left unchanged.
	 */
	private Bitmap filterBitmap(Bitmap src, int value) {
	    // image size
	    int width = src.getWidth();
	    int height = src.getHeight();
	    // create output bitmap
	    Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
	    Canvas c = new Canvas(bmOut);
	    Paint paint = new Paint();
	    ColorMatrixColorFilter cmFilter = new ColorMatrixColorFilter(buildThresholdMatrix(value));
	    paint.setColorFilter(cmFilter);
	    c.drawBitmap(src, 0, 0, paint);
	    // return final image
	    return bmOut;
	}
	
	/**
	 * Each of R, G and B becomes 85*(R+G+B) - 255*threshold, clamped to 0..255, and alpha passes
	 * through. A pixel therefore turns white when its channel sum is above 3*threshold and black
	 * below it. With threshold 64 the cutoff is a sum of 192: mid grey 100,100,100 gives 25500 -
	 * 16320 = 9180, clamped to 255.
	 */
	public static ColorMatrix buildThresholdMatrix(int threshold) {
	    return new ColorMatrix(new float[]{
	        85f,  85f,  85f,  0f,  -255f * threshold,
	        85f,  85f,  85f,  0f,  -255f * threshold,
	        85f,  85f,  85f,  0f,  -255f * threshold,
	        0f,   0f,   0f,   1f,  0f
	    });
	}
	
	/**
	 * Overwrites the file at src with the image turned 90 degrees counter-clockwise, encoded as
	 * JPEG at quality 70 whatever the file's name says.
	 */
	public static void rotateImageFile(String src){
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bmpFactoryOptions.inPurgeable = true;
		bmpFactoryOptions.inTempStorage = new byte[16 * 1024];
		Bitmap rotatedbitmap = BitmapFactory.decodeFile(src, bmpFactoryOptions);
		Matrix matrix = new Matrix();
		matrix.postRotate(-90);
		rotatedbitmap = Bitmap.createBitmap(rotatedbitmap, 0, 0,  
        rotatedbitmap.getWidth(), rotatedbitmap.getHeight(), matrix, true);
		try {
			FileOutputStream fOut = new FileOutputStream(src);
		    rotatedbitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
		    fOut.close();
		} catch (Exception e) {
	       e.printStackTrace();
	    }
		rotatedbitmap.recycle();
	}
	
	 
	/** Called when the user touches the button */
	public void DoneButton(View view) {
		//Get Preferences
		SharedPreferences prefs = getSharedPreferences("uFollowit", MODE_PRIVATE);
		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bmpFactoryOptions.inPurgeable = true;
		bmpFactoryOptions.inTempStorage = new byte[16 * 1024];
		Log.d(logTag, "progress  "+progress);
		Bitmap bitmap = BitmapFactory.decodeFile(prefs.getString("lastimgfile", null), bmpFactoryOptions);
		// The threshold is applied to a full decode of the file, not to the preview, because the
		// ImageView filter only changes how the view draws.
		bitmap = filterBitmap(bitmap,progress);
		try {
			FileOutputStream fOut = new FileOutputStream(prefs.getString("lastimgfile", null));
		    bitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut);
		    fOut.close();
		} catch (Exception e) {
	       e.printStackTrace();
	    }
		
		Intent intent = new Intent(this, ImgProcessing.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings back an ImgProcessing already in the task and closes the
		// activities above it, this one included.
		startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.bitonal);
	        
	        SharedPreferences prefs = getSharedPreferences("uFollowit", MODE_PRIVATE);
			
	        
	        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bmpFactoryOptions.inPurgeable = true;
			bmpFactoryOptions.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(prefs.getString("lastimgfile", null), bmpFactoryOptions);
		    
		    // Landscape images are rotated to portrait on disk before display
		    if(bitmap.getWidth() > bitmap.getHeight()){
		    	Log.e(logTag, "rotating bitmap");
		    	// Freeing the first decode before rotateImageFile decodes the same file again
		    	// avoids holding two full-size bitmaps at once; the file is then read back in its
		    	// rotated form.
		    	bitmap.recycle();
		    	System.gc();
		    	rotateImageFile(prefs.getString("lastimgfile", null));
		    	bitmap = BitmapFactory.decodeFile(prefs.getString("lastimgfile", null), bmpFactoryOptions);
		    }
		    else
		    	Log.e(logTag, "not rotating bitmap");
		    
	        progressView = (TextView)findViewById(R.id.textViewProgress);
	        progressView.setTextColor(ufimobile.textColor);
		    imageView = (ImageView)findViewById(R.id.imageView1);
	        imageView.setImageBitmap(bitmap);
	        // The preview starts at the same threshold of 64 that the seek bar is set to below.
	        imageView.setColorFilter(new ColorMatrixColorFilter(buildThresholdMatrix(64)));
			
	        seekBar = (SeekBar)findViewById(R.id.seekBar1);
	        seekBar.setOnSeekBarChangeListener(this);
	        // This is set after the listener is attached, so when it changes the bar's value,
	        // onProgressChanged stores 64 in progress and updates the label.
	        seekBar.setProgress(64);
	    }
	    
	    /**
	     * The label maps progress p to (int)(p/1.28) - 50: 64 shows 0, 0 shows -50 and 128 shows
	     * 50. progress is updated on every move, although the preview only changes when the drag
	     * ends.
	     */
	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        // Update the textbox with the current progress of the Seek Bar
	        progressView.setText("The value is: " + ((int)(progress/1.28) - 50));

	        this.progress = progress;

	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	        seekBar.setSecondaryProgress(seekBar.getProgress());
	        // The preview filter is rebuilt only when the finger lifts, not on every progress
	        // change.
	        imageView.setColorFilter(new ColorMatrixColorFilter(buildThresholdMatrix(seekBar.getProgress())));
	        
	        progress = seekBar.getProgress();
	    }

	 
}
