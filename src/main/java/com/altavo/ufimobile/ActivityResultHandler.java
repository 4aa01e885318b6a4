/*
 * Processes the camera's result. When request 1 returns OK and scanned2.jpeg exists in the
 * external storage root, handleCameraResult decodes it, downsampling on small heaps, and re-saves
 * it as scanned.jpeg at JPEG quality 60. It then deletes the source, increments the "imgcount"
 * preference and calls deleteRecentFiles. deleteRecentFiles gets paths from listCameraImages,
 * which queries the media store for the bucket whose id is hashName(cameraDir), and removes those
 * modified in the last 30 seconds. appContext is only assigned inside handleCameraResult, so
 * deleteRecentFiles relies on that call having happened first.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityResultHandler {

	private static String logTag = "ufimobile-ActivityResult";

	static Context appContext;
	/**
	 * Holds the full decode made in handleCameraResult; after a successful write it is recycled,
	 * so its pixels are gone once that method returns true.
	 */
	static Bitmap bitmap = null;

	static int pendingCount = 0;

	/**
	 * Lower-cases the path before hashing and returns the hash as a decimal string, the form
	 * compared with the BUCKET_ID column in listCameraImages.
	 */
	public static String hashName(String name) {
		return String.valueOf(name.toLowerCase().hashCode());
	}

	public static List<String> listCameraImages(Context context) {
		final String[] imageColumns = { MediaStore.Images.Media.DATA };
		final String imageOrderBy = null;

		// bucketId and cameraDir are static fields declared further down, but both are set during
		// class initialisation, before any method here can run.
		final String[] imageBuckets = { bucketId };

		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// A null sort order leaves ordering to the provider; each row carries only the DATA
		// column, the image's file path.
		Cursor imageCursor = context.getContentResolver().query(imageUri, imageColumns,
				MediaStore.Images.ImageColumns.BUCKET_ID + " = ?", imageBuckets, imageOrderBy);

		List<String> result = new ArrayList<String>(imageCursor.getCount());
		// An empty result returns an empty list; the cursor is closed in both cases.
		if (imageCursor.moveToFirst()) {
			int dataColumn = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			do {
				String data = imageCursor.getString(dataColumn);
				result.add(data);
			} while (imageCursor.moveToNext());
		}
		imageCursor.close();
		return result;
	}

	public static final String cameraDir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";

	public static final String bucketId = ActivityResultHandler.hashName(cameraDir);

	// deletes camera images written in the last 30 seconds and tells the media scanner
	public static void deleteRecentFiles() {
		List<String> list = listCameraImages(ufimobile.context);
		for (int i = 0; i < list.size(); i++) {
			File file = new File(list.get(i));
			// Keeps only files modified within the last 30,000 ms: a file written 10 s ago
			// qualifies, one written 45 s ago does not.
			if (file.lastModified() > System.currentTimeMillis() - 30000) {
				Log.d(logTag, "deleting  " + file.lastModified() + "   " + System.currentTimeMillis());
				file.delete();
				// The scan broadcast on the now-missing path asks the media scanner to update its
				// entry for that file.
				appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			}
		}
	}

	public static boolean handleCameraResult(int requestCode, int resultCode, Intent data) {

		// Only request code 1 with RESULT_OK is processed; any other combination logs "not ok" and
		// returns false.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {

			appContext = ufimobile.context;
			Log.d(logTag, "in take picture  ok is -1");

			File scannedFile = new File(Environment.getExternalStorageDirectory(), "scanned2.jpeg");

			if (scannedFile.exists()) {
				Log.d(logTag, "take picture returned file scanned2.jpeg");
			}

			// The file on disk decides the outcome: a null intent is accepted when scanned2.jpeg
			// exists, and a missing file fails even with a non-null intent.
			if (data == null && !scannedFile.exists()) {
				Log.d(logTag, "Null data, but RESULT_OK, from take picture!");
				return false;
			}

			if (!scannedFile.exists()) {
				Log.d(logTag, "file not written from take picture function");
				return false;
			}

			// ufimobile.imageUri only gates this branch; the image itself is always read from the
			// fixed scanned2.jpeg path.
			if (ufimobile.imageUri != null) {

				System.gc();

				Log.d(logTag, "got image " + ufimobile.imageUri);

				SharedPreferences prefs = appContext.getSharedPreferences("uFollowit", 0);
				SharedPreferences.Editor PrefsEdit = appContext.getSharedPreferences("uFollowit", 0).edit();

				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds the decode allocates no pixels and only fills outWidth
				// and outHeight for the size checks below.
				options.inJustDecodeBounds = true;

				// load scanned2 so we can test the dimensions before converting to a bitmap
				Bitmap bitmap2 = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/scanned2.jpeg", options);

				long maxmem = Runtime.getRuntime().maxMemory();
				long freemem = Runtime.getRuntime().freeMemory();
				long totalmem = Runtime.getRuntime().totalMemory();

				Log.d(logTag, "max mem " + maxmem + "  freemem " + freemem + "  totalmem " + totalmem);

				BitmapFactory.Options options2 = new BitmapFactory.Options();

				Log.d(logTag, "before test width height " + options.outHeight);

				// Both rules choose the same factor, 2, which halves each side: a 4000 by 3000
				// photo on a 48,000,000 byte heap decodes at 2000 by 1500, about 6,000,000 bytes
				// in RGB_565 at 2 bytes per pixel.
				if (maxmem < 60000000 && (options.outWidth > 3000 || options.outHeight > 3000)) {
					// reduce by 2 !
					Log.d(logTag, "reducing resolution inSampleSize 2 because of resolution");
					options2.inSampleSize = 2;
				}

				if (maxmem < 32000000) {
					// reduce by 2
					Log.d(logTag, "reducing resolution inSampleSize 2 because of memory");
					options2.inSampleSize = 2;
				}

				Log.d(logTag, "before recycle");
				System.gc();

				Log.d(logTag, "after recycle");
				// RGB_565 uses half the memory per pixel of ARGB_8888 and has no alpha channel.
				options2.inPreferredConfig = Bitmap.Config.RGB_565;

				// reduce memory usage
				options2.inPurgeable = true;
				options2.inTempStorage = new byte[16 * 1024];

				Log.d(logTag, "going to load bitmap");
				// rebuild bitmap from scanned2.jpeg
				bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/scanned2.jpeg", options2);
				if (bitmap == null) {
					return false;
				}

				// These record the decoded size, which is already halved when inSampleSize is 2.
				AppState.capturedImageWidth = bitmap.getWidth();
				AppState.capturedImageHeight = bitmap.getHeight();

				File outdata = new File(Environment.getExternalStorageDirectory(), "scanned.jpeg");

				try {
					FileOutputStream out = new FileOutputStream(outdata);
					Log.d(logTag, "going to write out file");
					bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);

					// The bitmap is recycled as soon as compress returns; the static field still
					// refers to it afterwards.
					bitmap.recycle();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				System.gc();

				// scanned2.jpeg is removed only after scanned.jpeg was written; the earlier false
				// returns leave it in place.
				scannedFile.delete();

				// increase image count
				Log.d(logTag, "increase filecount");
				// The counter reads 0 when unset, so the first capture stores 1.
				int count = prefs.getInt("imgcount", 0);
				count += 1;

				PrefsEdit.putInt("imgcount", count);
				PrefsEdit.commit();

				Log.d(logTag, "delete lastimage");
				// scanned.jpeg sits in the storage root, outside the camera bucket, so the
				// recent-file sweep does not remove it.
				ActivityResultHandler.deleteRecentFiles();

				Log.d(logTag, "going to rescan files");

				return true;

			} else {
				Log.d(logTag, "outputFileUri is null  " + ufimobile.imageUri);
			}
		} else {
			Log.d(logTag, "not ok");
		}
		return false;

	}

}
