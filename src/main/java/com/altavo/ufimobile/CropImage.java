/*
 * Shows the scanned photo from external storage so the user can adjust a four-corner crop box,
 * then starts the processing activity. onCreate decodes the JPEG downsampled, rotates a portrait
 * file on disk to landscape, calls ImageProcessor.detectCorners on it, and clamps the returned
 * static corner points into the decoded bitmap's bounds. It publishes the bitmap, its size, the
 * screen size and the view through static fields that CropImageView reads while laying out and
 * drawing the box. Pressing the crop button sets cropStarted, which stops the view from writing
 * corners back, frees the bitmap and starts CropProcessing.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
	/**
	 * Default tag; onCreate replaces it with the app's log name from resources plus "-CropImage".
	 */
	private static String logTag = "ufimobile-CropImage";

	/**
	 * Assigned in onCreate right after setContentView; CropImageView.layoutCropBox reaches its own
	 * view through this static, so it is null until the layout is inflated.
	 */
	static CropImageView cropView;

	/**
	 * Downsampled preview shown in cropView; recycled in processAndSaveImage and again in
	 * onDestroy, so nothing may draw it after either.
	 */
	static Bitmap bitmap;
	/**
	 * Size of the last decoded preview, which may come from the second decode at sample size 8;
	 * read by CropImageView.
	 */
	public static int imageWidth;
	public static int imageHeight;
	/**
	 * Display size arranged to match the requested orientation; in landscape the larger side is
	 * always the width.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int screenOrientation;
	/**
	 * Set to this activity first thing in onCreate; getNavigationBarHeight dereferences it, so
	 * calling that earlier throws NullPointerException.
	 */
	static Context appContext;
	/**
	 * True when onCreate rotated the file on disk by -90 degrees, so the stored image no longer
	 * has its camera orientation.
	 */
	public static boolean imageRotated = false;
	/**
	 * Reset in onStart and set by the crop button; while true, CropImageView.onDraw stops copying
	 * screen corners into ImageProcessor.
	 */
	public static boolean cropStarted = false;

	/**
	 * Looks the platform dimen up by name and adds a 12-pixel margin, e.g. a 96-pixel bar gives
	 * 108; returns 0 when the identifier is 0, meaning the platform has no such resource.
	 */
	public static int getNavigationBarHeight() {
		Resources resources = appContext.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (resourceId > 0) {

			return resources
					.getDimensionPixelSize(resourceId) + 12;

		} else {
			return 0;
		}

	}

	/**
	 * The boolean result of delete is ignored, so a missing file or a failed delete passes
	 * silently.
	 */
	public static void removeFile(String pathname){
		File originalFile = new File(pathname);
		originalFile.delete();
	}

	/**
	 * Copies in 1 KB chunks after creating the app image directory under external storage; mkdirs
	 * does nothing when it already exists. Errors are only logged, so callers cannot tell a failed
	 * copy from a good one.
	 */
	public static void copyFile(String input, String output){
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			File originalFile = new File(input);
			File duplicate = new File(output);
			String imagepath = new String(Environment.getExternalStorageDirectory().toString() + AppState.context.getString(R.string.image_directory));
			File dir = new File(imagepath);
			dir.mkdirs();
			inStream = new FileInputStream(originalFile);
			outStream = new FileOutputStream(duplicate);

			// read returns -1 at end of file; writing only len bytes keeps the last partial chunk
			// from carrying stale buffer bytes.
			byte[] buf = new byte[1024];
			int len;
			while ((len = inStream.read(buf)) != -1) {
				outStream.write(buf, 0, len);
			}
			inStream.close();
			outStream.close();
		} catch (FileNotFoundException e) {
			Log.d(logTag, e.getMessage() + " in the specified directory.");
		} catch (IOException e) {
			Log.d(logTag, e.getMessage());
		}
	}

	/**
	 * Decodes the full-size file, rotates it and overwrites the same path as JPEG at quality 70,
	 * so every call rotates and recompresses the stored image once more. RGB_565 uses two bytes
	 * per pixel instead of four. decodeFile returns null on failure, and getWidth then throws.
	 */
	public static void rotateImageFile(String path){
		BitmapFactory.Options options=new BitmapFactory.Options();

		options.inPreferredConfig = Bitmap.Config.RGB_565;

		options.inPurgeable = true;
		options.inTempStorage = new byte[16 * 1024];
		Bitmap tempBitmap = BitmapFactory.decodeFile(path, options);
		Matrix mat = new Matrix();
		// A -90 degree turn swaps the sides, e.g. a 3000x4000 portrait becomes 4000x3000
		// landscape.
		mat.postRotate(-90);
		tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), mat, true);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			tempBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Frees the full-size pixels before onCreate decodes the rotated file again.
		tempBitmap.recycle();

	}

	//===========================================================
	//  Check if Network is Connected
	//===========================================================   
	public boolean isOnline() {
		Log.d(logTag, "Start isOnline CropImage");
		boolean isConnected = false; 
		String connectionStatus = ""; 
		// getActiveNetworkInfo returns null when no network is active; the resulting
		// NullPointerException is caught and the method returns false.
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			isConnected = ni.isConnectedOrConnecting();           
			connectionStatus = "Network " + ni.isConnectedOrConnecting();
			Log.d(logTag, connectionStatus);

		}catch(Exception ex) {
			connectionStatus = ex + " ";
			Log.d(logTag, connectionStatus);
		}
		return isConnected;
	}

	/**
	 * Offline, it shows dialog 2, whose OK button finishes the activity, yet the method still goes
	 * on to start CropProcessing. The two one-second sleeps around the GC request run on the UI
	 * thread, since this is called from the button's click handler.
	 */
	public void processAndSaveImage() {
		Log.d(logTag, "PROCESS & SAVE IMAGE NOW");

		if (!isOnline()) {
			Log.d(logTag, "No network connectivity");
			showDialog(2);
		}

		// The view gets a black drawable before the bitmap is recycled so it never draws recycled
		// pixels.
		cropView.setImageDrawable(getResources().getDrawable(R.drawable.black));	
		bitmap.recycle();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.gc();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// NO_HISTORY keeps CropProcessing off the back stack once the user leaves it.
		Intent cropActivity = new Intent(CropImage.this, CropProcessing.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(cropActivity);

	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede anything that calls getNavigationBarHeight, which reads appContext.
		appContext = this;
		logTag = getResources().getString(R.string.log_app_name) + "-CropImage";
		Log.d(logTag, "Start CropImage");
		System.gc();
		// requestWindowFeature has to run before setContentView further down, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Log.d(logTag, "about to load layout");
		Log.d(logTag, "loaded layout");
		// Always reads scanned.jpeg at the root of external storage; if it is missing decodeFile
		// returns null and the width check below throws.
		File imageFile = new File(Environment.getExternalStorageDirectory(), "scanned.jpeg");
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 4 keeps every fourth pixel each way, e.g. 4000x3000 decodes to 1000x750;
		// ImageProcessor.sampleSize is kept equal so both sides use the same factor.
		options.inSampleSize = 4;
		ImageProcessor.sampleSize = 4;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inTempStorage = new byte[16 * 1024];
		bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
		// Portrait images are rotated on disk and decoded again
		if (bitmap.getWidth() < bitmap.getHeight()) {
			Log.e(logTag, "rotating bitmap");
			// Frees the preview before rotateImageFile decodes the full-size file, then decodes
			// the rotated file with the same options so the preview has the shape detectCorners
			// sees.
			bitmap.recycle();
			System.gc();
			rotateImageFile(imageFile.getPath());
			bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
			imageRotated = true;
		} else {
			Log.e(logTag, "not rotating bitmap");
			imageRotated = false;
		}
		// The corner fields logged and scaled below are read only after this call on the same
		// file, once it is landscape.
		ImageProcessor.detectCorners(Environment.getExternalStorageDirectory() + "/scanned.jpeg", "");
		System.gc();
		Display display = getWindowManager().getDefaultDisplay();
		Log.d(logTag, "after get display");
		Log.i(logTag, "before settings2 " + ImageProcessor.topLeft.x + " " + ImageProcessor.topLeft.y + " " + ImageProcessor.bottomLeft.x + " " + ImageProcessor.bottomLeft.y + " " + ImageProcessor.imageWidth + " " + ImageProcessor.imageHeight);
		Log.i(logTag, "before settings3 " + ImageProcessor.topRight.x + " " + ImageProcessor.topRight.y + " " + ImageProcessor.bottomRight.x + " " + ImageProcessor.bottomRight.y + " " + ImageProcessor.imageWidth + " " + ImageProcessor.imageHeight);
		// Image larger than the screen: decode at half the size and scale the corners with it
		if (bitmap.getWidth() > display.getWidth() || bitmap.getHeight() > display.getHeight()) {
			Log.d(logTag, "reducing sample image size");
			bitmap.recycle();
			// Sample size 8 gives half the width and height of 4, so each corner is halved to stay
			// on the same pixel: x=600 on a 1000-wide bitmap becomes x=300 on the 500-wide one.
			options.inSampleSize = 8;
			ImageProcessor.sampleSize = 8;
			bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
			ImageProcessor.topLeft.x = ImageProcessor.topLeft.x / 2.0;
			ImageProcessor.topLeft.y = ImageProcessor.topLeft.y / 2.0;
			ImageProcessor.bottomLeft.x = ImageProcessor.bottomLeft.x / 2.0;
			ImageProcessor.bottomLeft.y = ImageProcessor.bottomLeft.y / 2.0;
			ImageProcessor.topRight.x = ImageProcessor.topRight.x / 2.0;
			ImageProcessor.topRight.y = ImageProcessor.topRight.y / 2.0;
			ImageProcessor.bottomRight.x = ImageProcessor.bottomRight.x / 2.0;
			ImageProcessor.bottomRight.y = ImageProcessor.bottomRight.y / 2.0;
		}
		// Clamps the corners into the bitmap: right and bottom coordinates past the edge move two
		// pixels inside, negative left and top ones move to 3. Only the outward side of each
		// corner is tested, e.g. bottomLeft.x is never compared with the width.
		if (ImageProcessor.topRight.x > bitmap.getWidth()) {
			ImageProcessor.topRight.x = bitmap.getWidth() - 2;
		}
		if (ImageProcessor.bottomRight.x > bitmap.getWidth()) {
			ImageProcessor.bottomRight.x = bitmap.getWidth() - 2;
		}
		if (ImageProcessor.topLeft.x < 0) {
			ImageProcessor.topLeft.x = 3;
		}
		if (ImageProcessor.bottomLeft.x < 0) {
			ImageProcessor.bottomLeft.x = 3;
		}
		if (ImageProcessor.topLeft.y < 0) {
			ImageProcessor.topLeft.y = 3;
		}
		if (ImageProcessor.topRight.y < 0) {
			ImageProcessor.topRight.y = 3;
		}
		if (ImageProcessor.bottomLeft.y > bitmap.getHeight()) {
			ImageProcessor.bottomLeft.y = bitmap.getHeight() - 2;
		}
		if (ImageProcessor.bottomRight.y > bitmap.getHeight()) {
			ImageProcessor.bottomRight.y = bitmap.getHeight() - 2;
		}
		Log.d(logTag, "screen " + display.getWidth() + " " + display.getHeight() + " bmp " + bitmap.getWidth() + " "
				+ bitmap.getHeight());
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extras.getString("Orientation");
		}
		// After the rotation above the preview is normally landscape, giving "1"; "2" results only
		// when it is still taller than wide.
		String orientation = imageWidth < imageHeight ? "2" : "1";
		if (orientation.equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// The display may still report portrait before the requested orientation applies, so
			// the larger side becomes the width, e.g. 1080x1920 gives screenWidth 1920 and
			// screenHeight 1080.
			if (display.getWidth() > display.getHeight()) {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			} else {
				screenWidth = display.getHeight();
				screenHeight = display.getWidth();
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		screenOrientation = display.getOrientation();
		Log.d(logTag, "screen2 " + display.getWidth() + " " + display.getHeight() + " bmp " + bitmap.getWidth()
				+ " " + bitmap.getHeight());
		// All static fields CropImageView reads are set before the layout is inflated and
		// measured.
		setContentView(R.layout.crop);
		cropView = (CropImageView) findViewById(R.id.crop_image_view);
		cropView.setImageBitmap(bitmap);
		cropView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Log.d(logTag, "cropimage offset  screen " + screenWidth + " " + screenHeight + " bmp " + imageWidth + " " + imageHeight);
		final Button cropButton = (Button) findViewById(R.id.buttonClick);
		cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before processAndSaveImage so later redraws leave ImageProcessor's corners
				// as the user left them; disabling the button blocks a second start.
				cropStarted = true;
				cropButton.setEnabled(false);
				processAndSaveImage();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Returning to the activity re-enables writing corners back in CropImageView.onDraw.
		cropStarted = false;

		AppState.startGpsListener();

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d (logTag, " onStop ");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retVal;
		String message = ""; 
		if (id == 14) {
			// Each pass overwrites message, so it ends as the last of the first resultCount
			// results, or stays empty when resultCount is 0.
			for(int index = 0; index < CheckBarcode.resultCount; index++){	
				message = CheckBarcode.results[index]; 
			}
			retVal = new AlertDialog.Builder(this)
			.setTitle(R.string.barcode_title)
			.setMessage(message)
			.setPositiveButton(R.string.barcode_continue, new DialogInterface.OnClickListener() {
				// These buttons do nothing beyond the default dismissal of an AlertDialog button.
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}
					)
					.setNegativeButton(R.string.barcode_send, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}
							)

							.create();
		} else 
			if (id == 2) {
				retVal = new AlertDialog.Builder(this)
				.setTitle(R.string.network_unavailable2)
				.setMessage(R.string.network_unavailable2_msg)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}	
				})
				.create();
			} else
				if (id == 1) {
					retVal = new AlertDialog.Builder(this)
					.setTitle(R.string.externalstorage_unavailable)
					.setMessage(R.string.externalstorage_unavailable_msg)
					.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}	
					})
					.create();			
				} else {
					SharedPreferences sharedPreferences = getSharedPreferences("uFollowit", 0);	
					message = getString(R.string.getting_started_msg);
					String stringArgument = "";
					// The format gets the saved appfield1 preference, or "ClientID" when it is
					// unset, and stringArgument as its second argument.
					message = String.format(message, sharedPreferences.getString("appfield1", "ClientID"),stringArgument);
					retVal = new AlertDialog.Builder(this)
					.setTitle(message)
					.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}
							)
							.create();
				}
		return retVal;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d (logTag, "Recycle Bitmap "); 
		// Guards the case where onCreate never got as far as decoding.
		if (bitmap!=null){
			bitmap.recycle();
		}
	}
}
