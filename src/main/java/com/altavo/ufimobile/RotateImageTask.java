package com.altavo.ufimobile;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Rebuilds DocReview.currentImage through /scanned.jpeg, replaces its data and list entry, and
 * shows the new bitmap.
 */
public class RotateImageTask extends AsyncTask<String, String, Bitmap> {

    private ProgressDialog progressDialog;

	private final WeakReference<ImageView> imageViewRef;
	private static String logTag="ufimobile-RotateImage";
	
	public RotateImageTask(ImageView imageview) {
	   // Use a WeakReference to ensure the ImageView can be garbage collected
	   imageViewRef = new WeakReference<ImageView>(imageview);
	}

	protected Bitmap decodeRotatedImage(String... parameters) {
		// The old bitmap is recycled before the next decode, so two full-size bitmaps are never
		// held at once.
		if (DocReview.currentBitmap!=null && !DocReview.currentBitmap.isRecycled()) {
			DocReview.currentBitmap.recycle();
		}
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		System.gc();

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		System.gc();
		// *** set up byte array ***
		byte[] decbytearray = Base64.decode(DocReview.currentImage.getDocImage(), Base64.DEFAULT); 
		DocReview.currentBitmap = BitmapFactory.decodeByteArray(decbytearray,  0,  decbytearray.length); 
		System.gc();
		
		// write the bitmap to a file and read it back
		Log.d(logTag,"doinbackground1 ");
		File rotatefile = new File(Environment.getExternalStorageDirectory(), "scanned.jpeg");

		String scannedfilename = Environment.getExternalStorageDirectory() + "/scanned.jpeg";
		// The string read back from this file becomes the new image data for both currentImage and
		// imageList.
		DocReview.saveRotated(DocReview.currentBitmap, scannedfilename);

		// Recycled here and replaced before returning.
		DocReview.currentBitmap.recycle();
		System.gc();
		String sImageReturned = AppState.readAndDeleteFile(scannedfilename);
		
		Log.d(logTag,"doinbackground2 ");
		DocReview.currentImage.setDocImage(sImageReturned);
		System.gc();
		
		Log.d(logTag,"doinbackground3 ");
		DocReview.imageList.updateDocImage(DocReview.currentImage.getId(),sImageReturned);
		
		Log.d(logTag,"doinbackground4 ");
		decbytearray = Base64.decode(sImageReturned, Base64.DEFAULT); 
		System.gc();
		// This decode uses DocReview.decodeOptions, unlike the first one.
		DocReview.currentBitmap = BitmapFactory.decodeByteArray(decbytearray,  0,  decbytearray.length, DocReview.decodeOptions); 
		System.gc();
		Log.d(logTag,"doinbackground5 ");
		System.gc();
		return DocReview.currentBitmap;
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
        //set new rotated bitmap to background ImageView
        progressDialog.dismiss();
		Log.d(logTag,"onpostexecute ");
		// The view may already have been collected, so the weak reference is checked.
		if (imageViewRef != null && bitmap != null) {
			final ImageView imageView = imageViewRef.get();
			if (imageView != null) {
			  imageView.setImageBitmap(bitmap);
			}
		}
		// Shows the position 1-based, for example position 0 of 3 reads "1 of 3".
		DocReview.numberLabel.setText((DocReview.position + 1) + " of " + DocReview.imageCount);
	}
	
	@Override
	protected Bitmap doInBackground(String... parameters) {
		return decodeRotatedImage(parameters);
	}
	
    @Override
    protected void onPreExecute() {       
    	Log.d(logTag,"onpreexecute ");
    	// The dialog cannot be cancelled and is dismissed only in onPostExecute. It therefore
    	// stays up for the whole background run, including both one-second sleeps.
    	// The shown bitmap is recycled in the background, so the view lets go of it here first.
    	if (imageViewRef.get() != null) imageViewRef.get().setImageDrawable(null);
    	progressDialog = new ProgressDialog(DocReview.context);
        progressDialog.setTitle("");
        progressDialog.setMessage(ufimobile.context.getString(R.string.processing) + "...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
