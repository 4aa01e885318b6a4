/*
 * Shows a pre-printed form image fetched over HTTP and lets the user save it locally. onCreate
 * picks the URL from AppState.docPrePrinted, indexed by the saved doc_type_choice, and starts
 * LoadImageTask. The task's background step goes through loadImage and openStream and stores the
 * result in the static loadedBitmap, and its post-execute step puts that bitmap into the static
 * imageView on the UI thread. The Save button writes loadedBitmap as form.jpg into the first
 * camera folder that exists, and both buttons return to ImageDoc, clearing the activities above
 * it.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ViewForm extends Activity
{
	private String logTag = "ufimobile-ViewForm";

	Button doneButton;
	Button saveButton;
	/**
	 * Static so the task can reach them; they hold the latest activity's view and download and are
	 * shared by every instance.
	 */
	static ImageView imageView;
	static Bitmap loadedBitmap;

	/**
	 * Set in onCreate before the task starts, so the background decode always sees it.
	 */
	static BitmapFactory.Options decodeOptions;

	private Bitmap loadImage(String source, BitmapFactory.Options options)
	{
		Bitmap bitmap = null;
		try
		{
			InputStream is = openStream(source);
			// On a non-200 reply or a connection error openStream returns null; decodeStream then
			// yields null and the close throws, which the generic catch logs, so the caller gets
			// null.
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		}
		catch (final IOException e)
		{
			Log.d(logTag, "loadimage   " + e.toString());
		}
		catch (final Exception e)
		{
			Log.d(logTag, "loadimage   " + e.toString());
		}
		return bitmap;
	}

	private InputStream openStream(String source) throws IOException
	{
		// The cast below throws for URLs that do not give an HttpURLConnection; that exception is
		// caught inside this method, which then returns null.
		URL url = new URL(source);
		URLConnection urlConnection = url.openConnection();
		try
		{
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.connect();
			// Any status other than 200 returns null without reading the body.
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				return httpURLConnection.getInputStream();
			}
		}
		catch (final Exception e)
		{
			Log.d(logTag, "http   " + e.toString());
		}
		return null;
	}

	protected class LoadImageTask extends AsyncTask<ufimobile, Void, Void>
	{
		protected Void loadBitmap(ufimobile... params)
		{
			Log.d(logTag, "get bm");

			SharedPreferences prefs = getSharedPreferences("uFollowit", 0);
			// The doc_type_choice preference selects the array entry, with 0 used when it is
			// unset.
			String image_url = AppState.docPrePrinted[prefs.getInt("doc_type_choice", 0)];
			loadedBitmap = loadImage(image_url, decodeOptions);
			Log.d(logTag, "loadedimage   ");

			return null;
		}

		protected void showBitmap(Void nothing)
		{
			// Runs on the UI thread after the download; a failed load passes null to the view.
			imageView.setImageBitmap(loadedBitmap);
		}

		@Override
		protected Void doInBackground(ufimobile... params)
		{
			return loadBitmap(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			showBitmap(result);
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		logTag = getResources().getString(R.string.log_app_name) + "-ViewForm";
		Log.d(logTag, "SelectImage start   ");

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.viewform);
		SharedPreferences prefs = getSharedPreferences("uFollowit", 0);

		imageView = (ImageView) findViewById(R.id.ImageView01);

		decodeOptions = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution; a larger power of two would shrink each
		// side by that factor.
		decodeOptions.inSampleSize = 1;

		Log.d(logTag, "SelectImage start   " + prefs.getInt("doc_type_choice", 0));
		Log.d(logTag, "SelectImage start   " + AppState.docPrePrinted[prefs.getInt("doc_type_choice", 0)]);
		// Started with no parameters; doInBackground receives an empty array that loadBitmap
		// ignores.
		new LoadImageTask().execute();

		Log.d(logTag, "donebutton   "); 
		doneButton = (Button) findViewById(R.id.DoneImageButton);
		doneButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ViewForm.this, ImageDoc.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		Log.d(logTag, "savebutton   "); 
		saveButton = (Button) findViewById(R.id.SaveImageButton);
		saveButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				try {
					Log.d(logTag, "path" + Environment.getExternalStorageDirectory() + "/DCIM/Camera/form.jpg");
					// Folders are tried in the order 100ANDRO, Camera, 100MEDIA; when none exists
					// the toast is shown and form.jpg is written with no folder prefix.
					String path = Environment.getExternalStorageDirectory() + "/DCIM/100ANDRO/";
					String path2 = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
					String path3 = Environment.getExternalStorageDirectory() + "/DCIM/100MEDIA/";
					
					File cap_dir = new File(path);
					File cap_dir2 = new File(path2);
					File cap_dir3 = new File(path3);
					if (!cap_dir.exists()) {
						if (cap_dir2.exists()) {
							path = path2;
						} else if (cap_dir3.exists()) {
							path = path3;
						} else {
							Log.d(logTag, "path not found");
							Toast.makeText(getApplicationContext(), "Camera Images folder not found", Toast.LENGTH_LONG).show();
							path = "";
						}
					}

					// Create an OutputStream to your file
					FileOutputStream out = new FileOutputStream(path + "form.jpg");

					// If the download has not finished or has failed, loadedBitmap is null and the
					// exception is caught and printed; the activity still goes back to ImageDoc
					// below.
					loadedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();

				} catch (Exception e) {
					e.printStackTrace();
				}

				// FLAG_ACTIVITY_CLEAR_TOP reuses an ImageDoc already in the back stack and
				// finishes every activity above it, this one included.
				Intent i = new Intent(ViewForm.this, ImageDoc.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

	}
}
