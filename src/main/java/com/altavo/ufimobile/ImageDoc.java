/*
 * Lets the user choose a document type and then photograph a document or pick one from the
 * gallery, turning either into a fixed file before opening the crop screen. onCreate builds the
 * action list and a document-type spinner whose choice swaps the list between two item sets. A
 * list click starts the camera (request 1), the gallery chooser (request 0) or the form viewer.
 * onActivityResult decodes the returned image at reduced size, rewrites it as scanned.jpeg,
 * increments an image counter in shared preferences and starts CropImage. Static fields carry the
 * selected row, document type, adapter and bitmap between callbacks, and onCreateDialog builds the
 * numbered alerts used throughout.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageDoc extends Activity {

	/**
	 * Colour of the last clicked row, parsed from AppState.eventBkgroundClrs; set to 0 when that
	 * entry is TTTTTT.
	 */
	public static int selectedBackgroundColor;
	/**
	 * Spinner position, used as an index into AppState.docTypes; while that entry equals XXX, list
	 * positions 0 and 1 launch nothing.
	 */
	static int selectedDocType = 0;
	/**
	 * Static so the spinner listener can call replaceItems on the adapter the list view is using.
	 */
	public static ActionRowAdapter imageAdapter;

	/**
	 * Three row sets that share the same HashMap instances: mainItems and cameraItems hold the
	 * capture and gallery rows, and allItems also holds the view-form row.
	 */
	static ArrayList<HashMap<String,String>> mainItems;
	static ArrayList<HashMap<String,String>> allItems;
	static ArrayList<HashMap<String,String>> cameraItems;
	/**
	 * Row layout highlighted by the last click; onStart sets it back to transparent once
	 * itemClicked is true.
	 */
	public static View selectedRowView;
	public static View formRowView;
	/**
	 * Set to true just before the spinner listener is attached and cleared at the end of every
	 * onItemSelected call.
	 */
	static Boolean suppressDocTypeSelection;

	private static ListView imageListView;
	private ImageView logoImageView;
	/**
	 * File Uri handed to the camera as EXTRA_OUTPUT; the request-1 result is processed only while
	 * this is non-null, and being static it outlives a recreated activity in the same process.
	 */
	static Uri captureUri;
	private Spinner docTypeSpinner;

	/**
	 * Replaced in onCreate by a tag prefixed with the app name from resources.
	 */
	private static String logTag = "ufimobile-imagedoc";

	/**
	 * Decoded image shared by the result handler and the lifecycle methods; it is recycled right
	 * after being written out and again in onStop and onDestroy when non-null.
	 */
	static Bitmap capturedBitmap = null;
	public ProgressDialog progressDialog = null;
	protected boolean enabled = true;
	public boolean itemClicked = false;
	/**
	 * Assigned in onCreate; deleteRecentCaptures reads it, so it can only run after an ImageDoc
	 * has been created.
	 */
	static Context appContext;

	/**
	 * Lower-cases the input and returns its Java String hashCode in decimal, so paths that differ
	 * only in case give the same value, and the result can start with a minus sign.
	 */
	public static String hashString(String input) {
		return String.valueOf(input.toLowerCase().hashCode());
	}

	/**
	 * Computed once when the class loads, from the external storage root at that moment.
	 */
	public static final String cameraFolderPath = Environment.getExternalStorageDirectory().toString()+"/DCIM/Camera";

	// media store bucket id of the camera folder
	public static final String cameraFolderHash = hashString(cameraFolderPath);

	/**
	 * Maintain a List<String> rather than a simple cursor, so that it can be
	 * closed here.
	 */
	public static List<String> getCameraImagePaths(Context appContext) {
	    // Only the file-path column is requested, filtered to rows whose bucket id equals
	    // cameraFolderHash.
	    String[] columns = new String[]{MediaStore.Images.Media.DATA};
	    String whereClause = MediaStore.Images.Media.BUCKET_ID + " = ?";
	    String[] whereArgs = new String[]{cameraFolderHash};
	    Cursor cursor = appContext.getContentResolver().query(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, whereClause, whereArgs,
	            null);
	    // The cursor's row count presizes the list; an empty result skips the loop and returns an
	    // empty list.
	    List<String> result = new ArrayList<String>(cursor.getCount());
	    if (cursor.moveToFirst()) {
	       final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	       do {
	          final String data = cursor.getString(dataColumn);
	          result.add(data);
	       } while (cursor.moveToNext());
	    }
	    cursor.close();
	    return result;
	}

	/**
	 * Deletes every camera-folder image modified within the last 30 seconds. For example, with a
	 * clock of 1,000,000 ms, any file whose lastModified is above 970,000 is removed and a
	 * media-scanner broadcast is sent for its path.
	 */
	public static void deleteRecentCaptures() {
		List<String> cameraFiles = getCameraImagePaths(appContext);

		for (int x = 0; x < cameraFiles.size(); x++) {
			File file = new File(cameraFiles.get(x)); 
			if (file.lastModified() > (System.currentTimeMillis() - 30000)) {
				Log.d(logTag,"deleting  "+file.lastModified()+"   "+System.currentTimeMillis());

				// we use an absolute filename
				file.delete();
				// rescan the file so the media store drops it
				appContext.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			} 
		}
	}

	/**
	 * Request 0 is the gallery chooser and request 1 is the camera writing scanned2.jpeg. Both
	 * paths end by writing scanned.jpeg and starting CropImage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		Log.d(logTag, "onActivityResult " + requestCode + " result " + resultCode+" ok is -1");
		switch (requestCode) {
		case 0:
			// Only RESULT_OK is acted on; a cancelled pick falls through to the break with nothing
			// shown.
			if (resultCode == RESULT_OK && requestCode == 0) {
				Log.d(logTag, "photo picked ");
				if (imageReturnedIntent == null) {
					Log.w(logTag, "Null data, but RESULT_OK, from image picker!");
			        // Dialog 12 is the generic no-image alert used for every decode or write
			        // failure below.
			        showDialog(12);
				} else {
					Log.d(logTag, "photo picked1");

					Log.d(logTag, "photo picked2");
					Log.d(logTag, "photo picked3");
					Uri selectedImage = imageReturnedIntent.getData();
					getContentResolver().notifyChange(selectedImage, null);
					ContentResolver cr = getContentResolver();
					Log.d(logTag, "photo picked4");
					try {
						// Any exception here is only logged; the image is decoded again below from
						// fresh streams.
						android.provider.MediaStore.Images.Media.getBitmap(cr, selectedImage);
					}
					catch (Exception e) {
						Log.d(logTag,  " "+e.toString());	
					}
					Log.d(logTag, "photo picked " + cr.toString());
					Log.d(logTag, "photo picked " + selectedImage);
					if (selectedImage != null) {
						System.gc();
						SharedPreferences appPrefs = getSharedPreferences(
								"uFollowit", 0);
						Editor appPrefsEditor = getSharedPreferences(
								"uFollowit", 0).edit();

						Log.d(logTag,  "going to load bitmap");
						BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

						long maxMem = Runtime.getRuntime().maxMemory();
						long freeMem = Runtime.getRuntime().freeMemory();
						long totalMem = Runtime.getRuntime().totalMemory();

						Log.d(logTag,  "max mem "+maxMem+"  freemem "+freeMem+"  totalmem "+totalMem);

						//if memory is too low then reduce the resolution
						BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels. The stream is closed afterwards because the full decode needs a
						// new one.
						checkSizeOptions.inJustDecodeBounds = true;
						try {
							InputStream inputa1 = cr.openInputStream(selectedImage);
							BitmapFactory.decodeStream(inputa1,null,checkSizeOptions);
							inputa1.close();
							// Worked case: a 4000x3000 picture with maxMem 48,000,000 gets
							// inSampleSize 2 and decodes to 2000x1500. Below 32,000,000 of max
							// heap the image is always halved, whatever its size.
							if (maxMem < 60000000 && (checkSizeOptions.outWidth  > 3000 || checkSizeOptions.outHeight > 3000)) {
								Log.d(logTag, "reducing resolution inSampleSize 2 because of resolution");
								bitmapOptions.inSampleSize = 2;
							}
							if (maxMem < 32000000) {
								Log.d(logTag, "reducing resolution inSampleSize 2 because of memory");
								bitmapOptions.inSampleSize = 2;
							}

							Log.d(logTag, "image "+checkSizeOptions.outWidth +"  "+checkSizeOptions.outHeight);
							if (checkSizeOptions.outWidth  > 4000 || checkSizeOptions.outHeight > 4000) {
								Log.d(logTag, "reducing resolution inSampleSize 2 because of resolution");
							}
							// RGB_565 uses 2 bytes per pixel, so a 2000x1500 decode takes about
							// 6,000,000 bytes instead of 12,000,000 at ARGB_8888.
							bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
							bitmapOptions.inPurgeable = true;
							// 16 KB scratch buffer the decoder uses in place of allocating its
							// own.
							byte[] byteArray = new byte[16 * 1024];
							bitmapOptions.inTempStorage = byteArray;
							InputStream inputa = cr.openInputStream(selectedImage);
							capturedBitmap = BitmapFactory.decodeStream(inputa,null,bitmapOptions);
							inputa.close();

							// Records the decoded size, after any halving, in AppState for later
							// screens.
							AppState.capturedImageWidth = capturedBitmap.getWidth();
							AppState.capturedImageHeight = capturedBitmap.getHeight();

							// let's use a fixed filename for the moment
							File file = new File(Environment
									.getExternalStorageDirectory(), "scanned.jpeg");
							// Recompresses at JPEG quality 60 into scanned.jpeg at the storage
							// root, overwriting any earlier result. The bitmap is recycled as soon
							// as the bytes are written.
							try {
								FileOutputStream out = new FileOutputStream(file);
								Log.d(logTag,  "going to write out file");
								capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
								capturedBitmap.recycle();
								out.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								// On a write failure the method returns early, so the counter is
								// not incremented and CropImage is not started.
								showDialog(12);
								return;
							} catch (IOException e) {
								e.printStackTrace();
								showDialog(12);
								return;
							}
							System.gc();

							// The counter defaults to 0, so the first successful image stores 1;
							// commit writes it synchronously before the crop screen starts.
							int tempImgcount = appPrefs.getInt("imgcount", 0);
							appPrefsEditor.putInt("imgcount", ++tempImgcount);
							// you have to commit to keep changes
							appPrefsEditor.commit();
							Intent CropIntent = new Intent(this, CropImage.class);
							// CLEAR_TOP removes any activities above an existing CropImage instead
							// of stacking a new one on top.
							CropIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(CropIntent);
						} catch (Exception e) {
							Log.e(logTag, "exception " + e.toString());
							showDialog(12);
						}
					} else {
						Log.d(logTag, "outputfileuri null");
					}
				}
			}
			break;
		case 1:
			if (resultCode == RESULT_OK && requestCode == 1) {
				Log.d(logTag, "in take picture  ok is -1");
				// The same path that the capture click placed in EXTRA_OUTPUT.
				File file = new File(Environment.getExternalStorageDirectory(), "scanned2.jpeg");
				if (file.exists()) {
					Log.d(logTag, "take picture returned file scanned2.jpeg");

				}
				// With no intent and no file the result is dialog 12; with an intent but no file
				// it is dialog 13; only an existing file moves on to decoding.
				if (imageReturnedIntent == null  && file.exists() == false) {
					Log.d(logTag, "Null data, but RESULT_OK, from take picture!");
			        showDialog(12);
				} else if (file.exists() == false) {
					Log.d(logTag, "file not written from take picture function");
			        showDialog(13);
				} else {
					if (captureUri != null) {
						System.gc();
						Log.d(logTag, "got image "+captureUri);
						SharedPreferences appPrefs = getSharedPreferences(
								"uFollowit", 0);
						Editor appPrefsEditor = getSharedPreferences(
								"uFollowit", 0).edit();
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;						
						// A bounds-only decode of the camera output to read its size before the
						// real decode.
						BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+ "/scanned2.jpeg", options);		

						long maxMem = Runtime.getRuntime().maxMemory();
						long freeMem = Runtime.getRuntime().freeMemory();
						long totalMem = Runtime.getRuntime().totalMemory();

						Log.d(logTag,  "max mem "+maxMem+"  freemem "+freeMem+"  totalmem "+totalMem);
						//if memory is too low then reduce the resolution
						BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
						Log.d(logTag,  "before test width height "+options.outHeight);
						if (maxMem < 60000000 && (options.outWidth  > 3000 || options.outHeight > 3000)) {
							Log.d(logTag, "reducing resolution inSampleSize 2 because of resolution");
							bitmapOptions.inSampleSize = 2;
						}
						if (maxMem < 32000000) {
							Log.d(logTag, "reducing resolution inSampleSize 2 because of memory");
							bitmapOptions.inSampleSize = 2;
						}
						// Pictures over 4000 px on either side are always halved, for example
						// 4160x3120 to 2080x1560. All three checks set the same value, so the
						// factor is never more than 2.
						if (options.outWidth  > 4000 || options.outHeight > 4000) {
							Log.d(logTag, "reducing resolution inSampleSize 2 because of resolution");
							bitmapOptions.inSampleSize = 2;
						}
						Log.d(logTag,  "before recycle");
						System.gc();
						Log.d(logTag,  "after recycle");

						bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
						bitmapOptions.inPurgeable = true;
						byte[] byteArray = new byte[16 * 1024];
						bitmapOptions.inTempStorage = byteArray;
						Log.d(logTag,  "going to load bitmap");
						capturedBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+ "/scanned2.jpeg",bitmapOptions);
						// An unreadable file stops here with dialog 12, and scanned2.jpeg is left
						// in place.
						if (capturedBitmap == null) {
							showDialog(12);
							return;
						}
						AppState.capturedImageWidth = capturedBitmap.getWidth();
						AppState.capturedImageHeight = capturedBitmap.getHeight();

						// let's use a fixed filename for the moment
						File file2 = new File(Environment
								.getExternalStorageDirectory(), "scanned.jpeg");
						// Writes scanned.jpeg exactly as the gallery path does, so CropImage sees
						// the same file whatever the source.
						try {
							FileOutputStream out = new FileOutputStream(file2);
							Log.d(logTag,  "going to write out file");
							capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
							capturedBitmap.recycle();
							out.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							showDialog(12);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							showDialog(12);
							return;
						}

						// Deleting scanned2.jpeg below means the next camera result's exists()
						// check reflects only that capture.
						System.gc();

						// delete the prior image
						file.delete();

						// The counter is committed before deleteRecentCaptures, which removes any
						// camera-folder file from the last 30 seconds, not only this capture.
						int tempImgcount = appPrefs.getInt("imgcount", 0);
						appPrefsEditor.putInt("imgcount", ++tempImgcount);
						// you have to commit to keep changes
						appPrefsEditor.commit();

						// look for images in Camera folder remove recently added ones from listing
						deleteRecentCaptures();
						Intent CropIntent = new Intent(this, CropImage.class);
						CropIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(CropIntent);												
					} else {
						Log.d(logTag, "outputfileuri null");
					}
				}
			} else {
				// A non-OK camera result is only logged.
				Log.d(logTag, "not ok");
			}
			break;
		default:
			Log.d(logTag, "no activity matched");
			break;
		}
	}

	/**
	 * Builds the screen in a fixed order: the log tag and layout, the background, a basic-user
	 * check, the action list, the document-type spinner, then the logo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs resources, so it can only be set once the activity exists.
		logTag = getResources().getString(R.string.log_app_name)+"-imagedoc";

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.imagedoc);
		// Stored statically for deleteRecentCaptures.
		appContext = this;

		View beneathView = findViewById(R.id.LLimagedoc);
		// Vertical gradient between the two colours held in ufimobile, with square corners.
		GradientDrawable gradDraw = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ufimobile.bkgColor1, ufimobile.bkgColor2});
		gradDraw.setCornerRadius(0f);
		gradDraw.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		beneathView.setBackgroundDrawable(gradDraw);

		SharedPreferences appPrefs = getSharedPreferences(
				"uFollowit", 0);

		String clientID = appPrefs.getString("client_id", "");
		// A basic-user client id opens dialog 11, which cannot be cancelled and leads back to the
		// main screen.
		if (clientID.equals(getString(R.string.basicuser))) {
			showDialog(11);
		} 

		imageListView = (ListView) findViewById(R.id.ImageDoclist);
		mainItems = new ArrayList<HashMap<String, String>>();
		allItems = new ArrayList<HashMap<String, String>>();
		cameraItems = new ArrayList<HashMap<String, String>>();

		Log.d(logTag,  "EventCount "+AppState.eventCount);

		// Each row map holds an id, a title and a bkcolor of TTTTTT.
		HashMap<String, String> imageMap = new HashMap<String, String>();

		imageMap.put("id", "0");
		imageMap.put("title", getResources().getString(R.string.camera_capture_btn));
		imageMap.put("bkcolor", "TTTTTT");
		mainItems.add(imageMap);
		allItems.add(imageMap);
		cameraItems.add(imageMap);

		HashMap<String, String> photoPicMap = new HashMap<String, String>();
		photoPicMap.put("id", "1");
		photoPicMap.put("title", getResources().getString(R.string.load_from_gallery));
		photoPicMap.put("bkcolor", "TTTTTT");
		mainItems.add(photoPicMap);
		allItems.add(photoPicMap);
		cameraItems.add(photoPicMap);

		HashMap<String, String> viewFormMap = new HashMap<String, String>();
		viewFormMap.put("id", "2");
		viewFormMap.put("title", getResources().getString(R.string.view_form));
		viewFormMap.put("bkcolor", "TTTTTT");
		allItems.add(viewFormMap);

		// The list starts with the two mainItems rows until the spinner picks a set.
		ActionRowAdapter adapter = new ActionRowAdapter(this, mainItems); 
		imageAdapter = adapter;
		imageListView.setAdapter(adapter);

		imageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView< ? > parentView, View childView, int position, long id) { 

				Log.d(logTag, "List click");
				// Position indexes AppState.eventProcedures and eventBkgroundClrs, not the row's
				// id field.
				View LLroot = childView.findViewById(R.id.listrlayout);

				// LocationStart rows light up only while the service is stopped and LocationStop
				// rows only while it runs; every other row always lights up.
				if (AppState.eventProcedures[position].equals("LocationStart") || AppState.eventProcedures[position].equals("LocationStop")) {
					if (AppState.eventProcedures[position].equals("LocationStart") && !ufimobile.serviceRunning) {							
						LLroot.setBackgroundColor(Color.parseColor("#18d7e5"));
					}
					if (AppState.eventProcedures[position].equals("LocationStop") && ufimobile.serviceRunning) {							
						LLroot.setBackgroundColor(Color.parseColor("#18d7e5"));
					}
				} else {
					LLroot.setBackgroundColor(Color.parseColor("#18d7e5"));
				}

				// For example, an entry of FF0000 is parsed as #FF0000.
				if (AppState.eventBkgroundClrs[position].equals("TTTTTT")) {
					selectedBackgroundColor = 0;
				} else {
					selectedBackgroundColor = Color.parseColor("#"+AppState.eventBkgroundClrs[position]);	
				}
				selectedRowView = LLroot;
				itemClicked = true;

				Log.d(logTag,  "List click position "+position);
				Log.d(logTag,  "AppProcedure "+AppState.eventProcedures[position]);
				// Clears CropProcessing.imageScore before any new image is taken.
				CropProcessing.imageScore = 0;

				Editor appPrefsEditor = getSharedPreferences(
						"uFollowit", 0).edit();
				// The clicked position is saved as event_type_choice.
				appPrefsEditor.putInt("event_type_choice", position);
				// you have to commit to keep changes
				appPrefsEditor.commit();

				SharedPreferences systemPrefs = getSharedPreferences("uFollowit", 0);


				// Capture writes into scanned2.jpeg via captureUri, and its result comes back with
				// request code 1.
				if (position == 0 && !AppState.docTypes[selectedDocType].equals("XXX")) {
					Intent intnt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					captureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "scanned2.jpeg"));
					intnt.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
					startActivityForResult(intnt, 1);
				}

				// The gallery chooser reports back with request code 0; if no picker exists, a
				// toast is shown instead.
				if (position == 1 && !AppState.docTypes[selectedDocType].equals("XXX")) {
					try {
						// Start the Android provided Image Picker
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(ImageDoc.this, "Photo Picker Not Found", Toast.LENGTH_LONG).show();
					}
				}

				// Opens the form viewer without checking the document type.
				if (position == 2) {
					Intent ViewIntent = new Intent(ImageDoc.this, ViewForm.class);
					startActivity(ViewIntent);
				}

				// For an XXX document type the highlight set above is removed at once; only
				// position 2 has launched anything.
				if (AppState.docTypes[selectedDocType].equals("XXX")) {
					LLroot.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}); //end of listview on item click listener

		Log.d(logTag,  "DocCount "+AppState.docCount);
		// The spinner is filled from AppState.docNames, up to docCount entries.
		int listCount = AppState.docCount;

		docTypeSpinner = (Spinner) findViewById(R.id.DocumentTypeSpinner);
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		docTypeSpinner.setAdapter(spinnerAdapter);
		for (int counter = 0; counter < listCount; counter++) {
			spinnerAdapter.add(AppState.docNames[counter]);
		}  
		suppressDocTypeSelection = true;
		docTypeSpinner.setPromptId(R.string.doc_type_prompt);
		docTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				Log.d(logTag, "Doctypespinner ");

				Editor appPrefsEditor = getSharedPreferences(
						"uFollowit",0).edit();
				// The choice is saved as doc_type_choice, and selectedDocType is updated for later
				// list clicks.
				appPrefsEditor.putInt("doc_type_choice", pos);
				// you have to commit to keep changes
				appPrefsEditor.commit();
				selectedDocType = pos;

				Log.d(logTag, "Doctypechoice "+pos+"   "+AppState.docPrePrinted.length);

				try {
					// An empty docPrePrinted entry shows the two camera rows; any other string
					// shows all three rows including view form. A null entry leaves the list as it
					// is, and a NullPointerException is only logged.
					if (AppState.docPrePrinted[pos] != null) { //catch nullpointerexception
						if (AppState.docPrePrinted[pos].equals("")) {
							Log.d(logTag, "adapter2 count "+imageAdapter.getCount());
							Log.d(logTag, "v2 bkg ");

							imageAdapter.replaceItems(cameraItems);
						} else {
							Log.d(logTag, "in else ");
							imageAdapter.replaceItems(allItems);
						}
					}
				}
				catch (NullPointerException npex) {
					Log.d(logTag, "in exception ");
				}
				suppressDocTypeSelection = false;
		    }
			public void onNothingSelected(AdapterView<?> parent) {
		      // Do nothing.
		    }
		});

		// first check if there's a suppression (moving) and skip loading the logo if this is present
		Bundle extras = this.getIntent().getExtras();
		// The logo is skipped when the intent carries a suppress_confirmation extra.
		boolean moving_image = false;
		if (extras != null) {
			if (extras.getString("suppress_confirmation") != null) {
				moving_image = true;
			}
		}

		if (moving_image == false) {
			logoImageView = (ImageView) findViewById(R.id.ImageView01);

			try {
				String logoBase64Value = appPrefs.getString("client_logo", "");
				// The client logo is stored as Base64 in preferences; an empty value shows the
				// built-in logo, and malformed Base64 throws IllegalArgumentException, which is
				// logged and leaves the view unchanged.
				if (logoBase64Value.length() > 0) {
					byte[] decodeByte = Base64.decode(logoBase64Value, Base64.DEFAULT);
					Log.d(logTag,  "between");
					logoImageView.setImageBitmap(BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length));
				} else {
					logoImageView.setImageResource(R.drawable.logo);
				}
			} catch (IllegalArgumentException iae) {
				Log.d(logTag, iae+" ");
			} catch(Exception ex) {
				ex.printStackTrace();
				Log.d(logTag, ex+" ");
			}
		}
	}

	/**
	 * Dialogs 11, 12 and 13 are simple alerts, 2 sends documents, 3 is the moving warning and 8 is
	 * the location prompt; any other id asks the user to confirm the trip number.
	 * Activity.showDialog caches a dialog per id, so each is built only once per activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (id == 13) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder		.setTitle(R.string.noimage_title2)
			.setMessage(R.string.noimage_msg)
			.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
				}
			});
			dialog = builder.create(); 
		} else if (id == 12) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder		.setTitle(R.string.noimage_title)
			.setMessage(R.string.noimage_msg)
			.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
				}
			});
			dialog = builder.create(); 
		} else if (id == 11) {
			// Cannot be cancelled, so the only way out is the button that returns to the main
			// screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder		
			.setCancelable(false)
			.setTitle(R.string.basicuser_title)
			.setMessage(R.string.basicuser_msg)
			.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					Intent ufiIntent = new Intent(ImageDoc.this, ufimobile.class);
					ufiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(ufiIntent);
				}
			});
			dialog = builder.create(); 
		} else {
			Log.d(logTag, "onCreateDialog");
			SharedPreferences systemPrefs = getSharedPreferences("uFollowit", 0);

			if (id == 2) {
				AppState actionEngine = new AppState(this);
				int transmittedCount;
				// The documents are sent when the dialog is built, not when it is shown; because
				// of the per-id cache this happens only the first time dialog 2 is shown.
				transmittedCount = actionEngine.transmitDocuments(AppState.docTotal);
				// Fills the message with the number of documents sent and AppState.docTotal.
				String msg = String.format(getString(R.string.confirm_trip_sent_msg), new Integer(transmittedCount).toString(), AppState.docTotal);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder		.setTitle(R.string.confirm_trip_sent)
				.setMessage(msg)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						Intent ufiIntent = new Intent(ImageDoc.this, ufimobile.class);
						ufiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(ufiIntent);
					}
				});
				dialog = builder.create(); 
			}
			else if (id == 3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder		.setTitle(R.string.phone_moving)
				.setMessage(R.string.phone_moving_msg)
				.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						// Setting movingWarningAccepted stops onStart from showing dialog 3 again.
						AppState.movingWarningAccepted = true;
					}
				})
				.setNegativeButton("Exit", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog,int whichButton) { 
						ImageDoc.this.finish();
					}
				});
				dialog = builder.create(); 
			}
			else if (id == 8) {	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder		.setTitle(R.string.gps_disabled)
				.setMessage(R.string.gps_disabled_msg)
				.setPositiveButton(R.string.gps_disabled_okay, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						// Opens the location settings with request code 0, so its result also
						// reaches the gallery branch, which acts only on RESULT_OK.
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(myIntent, 0);
					}
				});
				dialog = builder.create(); 
			}
			else {	

				// appfield1 defaults to the text (unknown) when it is not stored.
				String prefs_login = systemPrefs.getString("appfield1", "(unknown)");
				String msg = String.format(getString(R.string.confirm_trip_number_msg), prefs_login);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder		.setTitle(R.string.confirm_trip_number)
				.setMessage(msg)
				.setPositiveButton(R.string.continue_on, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						// just continue on

					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog,int whichButton) { 
						Intent ufiIntent = new Intent(ImageDoc.this, ufimobile.class);
						ufiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(ufiIntent);
					}
				});
				dialog = builder.create(); 
			}
		}
		return(dialog);
	}

	/**
	 * Frees the shared bitmap's pixels when the activity is destroyed.
	 */
	@Override
	public void onDestroy()  {
		super.onDestroy();
		Log.d(logTag, " onDestroy ");
		if (capturedBitmap != null) {
			capturedBitmap.recycle();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only logs; nothing is written into outState.
		Log.d(logTag, " onSaveInstanceState ");
	}

	@Override
	public void onStart()  {
		super.onStart();

		// The GPS listener is restarted every time the activity becomes visible.
		AppState.startGpsListener();

		// The moving warning is shown again on each start until its agree button sets
		// movingWarningAccepted.
		if (AppState.moving && !AppState.movingWarningAccepted) {
			Log.d(logTag, " do "+AppState.moving);
			showDialog(3);
		} 

		// clear background when we return from another activity
		if (itemClicked) {	
			// selectedRowView is assigned in the same click that sets itemClicked, so it is
			// non-null here.
			selectedRowView.setBackgroundColor(Color.TRANSPARENT);
		}

		/* Make sure one or more location providers is up and running */
		String provider_str = 
		    Settings.Secure.getString(getContentResolver(),
		    Settings.Secure.LOCATION_PROVIDERS_ALLOWED); 
		// A null or empty provider list opens dialog 8.
		if (provider_str != null && !provider_str.equals("")) {
			Log.v(logTag, " Location providers: "+
                            provider_str);		
		} else {
			showDialog(8);
		}
	}

	@Override
	public void onStop()  {
		super.onStop();
		Log.d(logTag, " onStop ");
		// Frees the pixels on stop; the bitmap is static and onStart does not decode it again, so
		// it is only rebuilt by a new result.
		if (capturedBitmap != null) {
			capturedBitmap.recycle();
		}
	}
}
