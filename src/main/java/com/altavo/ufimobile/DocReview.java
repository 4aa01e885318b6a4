/*
 * Shows the stored document images one at a time, full screen, and lets the user step through
 * them, zoom and drag, rotate, delete, or open their extra data. onCreate reads the record at the
 * static position from ShipDbHelper, decodes its Base64 image into a bitmap and scales it to fit
 * through imageMatrix. The arrow buttons and horizontal flings repeat that load-and-fit step for
 * the next or previous index, clamped to 0..imageCount-1. Touch events copy imageMatrix into
 * savedMatrix when a gesture starts and apply translation or scale on each move. Position and the
 * matrices are static, so they outlive a single instance of the activity.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Allows review of the gallery images
 * 
 */
public class DocReview extends Activity implements OnGestureListener {

	/**
	 * Uses ScaleType.MATRIX, so imageMatrix alone decides where the bitmap is drawn and how large
	 * it is.
	 */
	public static ImageView				previewView;
	public String 						directory;
	static Display 						display;							//metrics of the display
	/**
	 * Shared by every decode in this class; onCreate sets sample size 2 and RGB_565 before the
	 * first decode.
	 */
	static BitmapFactory.Options		decodeOptions = new BitmapFactory.Options();
	public static Bitmap 				currentBitmap;
	private float 						fitScale;						//scale to make image fit initally in the display
	private GestureDetector 			gestureDetector;
	public static ShipDbHelper 			imageList;
	public static EventRecord 			currentImage;
	/**
	 * Zero-based index of the shown record, kept across activity re-creations; onCreate resets it
	 * to 0 when it is past the end of the list.
	 */
	public static Integer 				position = 0;
	/**
	 * Snapshot of imageMatrix taken at the start of a drag or pinch; each move rebuilds the
	 * transform from it instead of adding to the previous move.
	 */
	static Matrix 						savedMatrix = new Matrix();
	/**
	 * Static and shared across instances. onCreate, back, done and leave-hint reset it so a later
	 * view does not inherit the zoom.
	 */
	static Matrix 						imageMatrix = new Matrix();		//image matrix records zoom scroll
	/**
	 * Read once in onCreate; after a delete the activity is restarted so that the count is read
	 * again.
	 */
	public static int					imageCount;
	public static int					unusedCount = 0;
	public static int					unusedIndex = 0;

	public static TextView				numberLabel;
	public static TextView				docTypeLabel;
	
	private Button 						addInfoButton;

	private Button 						deleteButton;

	private Button 						rotateButton;

	private Button 						doneButton;

	private Button 						rightArrowButton;
	private Button 						leftArrowButton;
	public static Context 				context;

	/**
	 * Finger spacing when the pinch began; it is the denominator of the zoom ratio in
	 * onTouchEvent.
	 */
	float 								oldDist = 1.f;					//distance between points original two point gesture
	PointF 								startPoint = new PointF();
	PointF 								midPoint = new PointF();
	/**
	 * 0 = no gesture, 1 = one-finger drag, 2 = two-finger zoom, as set by onTouchEvent.
	 */
	int 								mode = 0;						//Drag, Zoom
	
	private static String logTag = "ufimobile-DocReview";		//appname-classname for logging

	

	/**
	 * Euclidean distance between the first two pointers, e.g. (0,0) and (30,40) give 50; the event
	 * must carry at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * overwrite the image file with rotated version
	 * @param source		source bitmap
	 * @param filename		file name string
	 */
	public static void saveRotated(Bitmap source, String filename) {

		// Positive degrees in Android screen coordinates, so the image turns a quarter clockwise
		// and its width and height swap.
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap img = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
		System.gc();
		try {
			OutputStream outStream = null;
			File file = new File(filename);

			outStream = new FileOutputStream(file);
			// Replaces the file's contents with a JPEG at quality 70; any I/O failure is only
			// printed, and the source bitmap is left as it was.
			img.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the rotated copy is recycled here; the caller still owns source.
		if (!img.isRecycled()) {
			img.recycle();
		}
		System.gc();
	}

	/**
	 * compute the pivot point
	 * @param point		pivot 
	 * @param event		event
	 */
	private void computeMidPoint(PointF point, MotionEvent event) {
		// Averages the two pointer positions to get the pivot for the pinch zoom, e.g. (100,200)
		// and (300,400) give (200,300).
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * compute a scale factor for this image
	 */
	private void computeFitScale(){
		// Uses the smaller of the two display-to-bitmap ratios, so the whole image fits without
		// cropping.
		float x, y;

		// Example: display 480x800 and bitmap 1296x968 give x=0.370 and y=0.826, so fitScale=0.370
		// and the image is drawn at about 480x358.
		x = (float)display.getWidth()/(float)currentBitmap.getWidth();
		y = (float)display.getHeight()/(float)currentBitmap.getHeight();
		if (x < y) {
			fitScale = x;
		}
		else {
			fitScale = y;
		}
	}
	
	/**
	 *  back button pushed to destroy 
	 */
	@Override
	public void onBackPressed() {
		Log.d(logTag,"onBackPressed");

		imageMatrix.reset();
		finish();
		
	}


	/** 
	 * draw screen
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default tag with one built from the app-name resource.
		logTag = this.getResources().getString(R.string.log_app_name)+"-DocReview";
		Log.d(logTag,"SelectImage create   ");
		context = this;
		display = getWindowManager().getDefaultDisplay();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.docreview);		

		// Halves each dimension, decoding a quarter of the pixels, and uses 2 bytes per pixel to
		// keep bitmap memory low.
		decodeOptions.inSampleSize = 2;
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

    	// Memory figures are only logged; nothing below depends on them.
    	ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    	am.getMemoryInfo(mi);
    	Log.i(logTag," memoryInfo.availMem " + mi.availMem+"\n" );
    	Log.i(logTag," memoryInfo.lowMemory " + mi.lowMemory+"\n" );
    	Log.i(logTag," memoryInfo.threshold " + mi.threshold+"\n" );

		Log.d(logTag,"Dir   "+directory);
		Log.d(logTag,"Test external storage");

		previewView = (ImageView) findViewById(R.id.ImageView01);
		previewView.setScaleType(ScaleType.MATRIX);
		
		imageList = new ShipDbHelper(this);
		imageCount = (int)imageList.getImageRecordCount();
   		Log.d(logTag," jpglist length1 "+(imageCount)+" curpos "+ position);
   		// A position left over from a longer list, for example after a delete, falls back to the
   		// first image.
   		if (position >= imageCount) {
   			position = 0;
   		}
	    // With no records, dialog 3 tells the user and closes the activity; the labels are still
	    // set up below.
	    if (imageCount > 0) {
	   		currentImage = imageList.getImageRecordAt(position);
	   		Log.d(logTag," jpg "+currentImage);
	   		Log.d(logTag," jpglist length " + imageCount+" curpos "+position +"  "+ currentImage.getName());
			Log.d(logTag,currentImage.getName());
			
			byte[] imageBytes = Base64.decode(currentImage.getDocImage(), Base64.DEFAULT);
			currentBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,decodeOptions);
   		
	   		Log.d(logTag,"Bitmap  "+currentBitmap.getWidth()+" * "+currentBitmap.getHeight()+"    display  "+display.getWidth()+"  "+display.getHeight());
			System.gc();
		
		//scale bitmap to fit the screen
			previewView.setImageBitmap(currentBitmap);
			// The reset must come before postScale; otherwise the fit scale would multiply onto
			// the previous image's zoom.
			imageMatrix.reset();
			computeFitScale();
			imageMatrix.postScale(fitScale, fitScale);
			previewView.setImageMatrix(imageMatrix);				//scale the display now.. need to be re-computed if image rotated
	   		Log.d(logTag," imgview  "+previewView.getLeft());		
	    } else {
			showDialog(3);
	    }
		gestureDetector = new GestureDetector(this);
		numberLabel = (TextView)findViewById(R.id.NumTextView);
		// Shown as a one-based count, e.g. position 0 of 3 reads "1 of 3".
		numberLabel.setText((position+1)+" "+getString(R.string.of)+" "+imageCount);
		docTypeLabel = (TextView)findViewById(R.id.DocTypeTextView);

 		if (imageCount > 0) {
			Log.d(logTag," devtype  "+currentImage.getDeviceImageType());
			Log.d(logTag," devtype  "+currentImage.getDocType());
			// The record stores its document type as a string holding an index into
			// AppState.docNames.
			int doctype = Integer.valueOf(currentImage.getDocType());			
			docTypeLabel.setText(currentImage.getEvent()+": "+AppState.docNames[doctype]);
		}		
 		
        addInfoButton = (Button) findViewById(R.id.AddInfoButton);
        addInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the edit screen only when the record has doc data, passing its type index,
                // data and database id.
                if (!currentImage.getDocData().equals("")) {
                    Log.d(logTag," docdata  "+currentImage.getDocData()+" docnum "+currentImage.getDocType());
                    Intent intent = new Intent(DocReview.this, AddDocDataRev.class);
                    Bundle b = new Bundle();
                    b.putInt("docnum", Integer.valueOf(currentImage.getDocType()));
                    b.putString("docdata", currentImage.getDocData());
                    b.putInt("keyid", currentImage.getId());
                    intent.putExtras(b);
                    startActivity(intent);
                }
            }
         });
		deleteButton = (Button) findViewById(R.id.DeleteImageButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(4);
            }
         });
		doneButton = (Button) findViewById(R.id.DoneImageButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(logTag,"done pushed");
	    		// Clears zoom and pan before returning to the main screen with CLEAR_TOP.
	    		imageMatrix.reset();									//no more scaling
            	startActivity(new Intent(DocReview.this, ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
         });
		rotateButton = (Button) findViewById(R.id.RotateImageButton);
		rotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Rotation runs in a background task on the current view.
            	RotateImageTask task = new RotateImageTask(previewView);
                task.execute();
            }
         });
		rightArrowButton = (Button) findViewById(R.id.RightArrowButton);
		rightArrowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
		   	    		// Moves one image forward; at the last index the position is put back and
		   	    		// nothing is reloaded.
		   	    		position = position + 1;
			   	    	if (position > (imageCount - 1)) {
			   	    		position = imageCount - 1;
			   	    	}
			   	    	else {
			   	    		// The old bitmap is recycled before the next decode, so the two full
			   	    		// bitmaps are never held at once.
			   	    		if (!currentBitmap.isRecycled())
			   	    			currentBitmap.recycle();

						   	currentImage = imageList.getImageRecordAt(position);
							byte[] imageBytes = Base64.decode(currentImage.getDocImage(), Base64.DEFAULT);
							currentBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,decodeOptions);
					    	System.gc();

							previewView.setImageBitmap(currentBitmap);
							imageMatrix.reset();
							computeFitScale();
							imageMatrix.postScale(fitScale, fitScale);
							previewView.setImageMatrix(imageMatrix);

							numberLabel.setText((position+1)+" of "+imageCount);
							numberLabel.setText((position+1)+" of "+imageCount);
								int doctype = Integer.valueOf(currentImage.getDocType());			
								docTypeLabel.setText(currentImage.getEvent()+": "+AppState.docNames[doctype]);
	                		System.gc();
			   	    	}
            }
         });
		// Mirror of the right arrow: it moves back one image and stops at index 0 without
		// reloading.
		leftArrowButton = (Button) findViewById(R.id.LeftArrowButton);
		leftArrowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
		   	    		position = position - 1;
			   	    	if (position < 0) {
			   	    		position = 0;
			   	    	}
			   	    	else {
			   	    		if (!currentBitmap.isRecycled())
			   	    			currentBitmap.recycle();
						   	currentImage = imageList.getImageRecordAt(position);

							byte[] imageBytes = Base64.decode(currentImage.getDocImage(), Base64.DEFAULT);
							currentBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,decodeOptions);
					    	System.gc();
							previewView.setImageBitmap(currentBitmap);
							imageMatrix.reset();
							computeFitScale();
							imageMatrix.postScale(fitScale, fitScale);
							previewView.setImageMatrix(imageMatrix);

							numberLabel.setText((position+1)+" of "+imageCount);
							int doctype = Integer.valueOf(currentImage.getDocType());			
							docTypeLabel.setText(currentImage.getEvent()+": "+AppState.docNames[doctype]);
	                		System.gc();
			   	    	}
            }
         });

	}

	/**
	 *  Return an alert dialog depending on line passed
	 */
	protected Dialog onCreateDialog(int id) {
		//delete dialog
		if (id == 4) {
			// Delete confirmation, raised by the delete button.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.delete_warning)
				.setMessage(R.string.delete_warning_msg)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				   	      Log.d("gallery", "position ["+position+"]");
				   	      // Normally deletes the record at position; a position at or past the
				   	      // count falls back to the previous index.
				   	      if (position >= imageCount)
				   	         imageList.deleteRecord(imageList.getImageRecordAt(position-1));
				   	      else
				   	         imageList.deleteRecord(imageList.getImageRecordAt(position));                                                  
						// The activity restarts itself so the count is read again and the position
						// clamped; e.g. deleting index 2 of 3 leaves 2 records, so position 2
						// becomes 0. When the last image is deleted the user goes back to
						// ImageDoc.
						if (imageCount > 1) {
							finish();
							startActivity(new Intent(DocReview.this,DocReview.class));
						}
						else {
							finish();
							startActivity(new Intent(DocReview.this,ImageDoc.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
		}
		
		// Shown by onCreate when the list is empty.
		if (id == 3) {
			return new AlertDialog.Builder(DocReview.this)
				.setTitle("Image Select")
				.setMessage("No images found")
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.create();
		}
		
		if (id == 2) {
			return new AlertDialog.Builder(DocReview.this)
				.setTitle(R.string.network_unavailable2)
				.setMessage(R.string.network_unavailable2_msg)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.create();
		}

		if (id == 1) {
			return new AlertDialog.Builder(DocReview.this)
				.setTitle(R.string.externalstorage_unavailable)
				.setMessage(R.string.externalstorage_unavailable_msg)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.create();
		}

		else {
			// Any id other than 1 to 4 reaches this branch and gets the same storage message as id
			// 1.
			final SharedPreferences settings = getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
			return new AlertDialog.Builder(DocReview.this)
				.setTitle(R.string.externalstorage_unavailable)
				.setMessage(R.string.externalstorage_unavailable_msg)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.create();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
	    super.onTouchEvent(event);

	    // Masking strips the pointer index, so a second finger arrives as ACTION_POINTER_DOWN
	    // instead of a different value.
	    switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    
	    //single point down gesture is drag  
	    case MotionEvent.ACTION_DOWN:
			savedMatrix.set(imageMatrix);
			startPoint.set(event.getX(), event.getY());
			Log.d("touch", "mode=DRAG");
			mode = 1;
			break;
			
		//two point down gesture is zoom
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			Log.d("touch", "oldDist=" + oldDist);
			// Zoom starts only when the fingers are more than 5 px apart, which keeps oldDist from
			// being a tiny divisor.
			if (oldDist > 5f) {
				savedMatrix.set(imageMatrix);
				computeMidPoint(midPoint, event);
				mode = 2;
				Log.d("touch", "mode=ZOOM");
			}
			break;
		// Lifting either finger ends the gesture; dragging resumes only after a new first touch.
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 2) {
				float newDist = spacing(event);
				Log.d("touch", "newDist=" + newDist);
				if (newDist > 5f) {
					imageMatrix.set(savedMatrix);
					// The ratio applies to the matrix saved at the pinch start, e.g. spacing going
					// from 100 to 250 gives 2.5x, and from 100 to 400 is capped at 3.5x. Later
					// pinches start from the zoomed matrix, so the zoom can build up over several
					// gestures.
					float scale = (newDist / oldDist); // setting the scaling of the
														// matrix...if scale > 1 means
														// zoom in if scale < 1 means
														// zoom out
					if (scale < 0.5f)
						scale = 0.5f;
					if (scale > 3.5f)
						scale = 3.5f;
					imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}

				// Translation is measured from the touch-down point and applied to the saved
				// matrix, so it does not build up over move events.
				if (mode == 1) { // dragging
					imageMatrix.set(savedMatrix);
					if (previewView.getLeft() >= -392)
					imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY()
							- startPoint.y); // create the transformation in the matrix
											 // of points
				}
			
			break;
		}

		// The matrix is pushed to the view after every event, including those that did not change
		// it.
		DocReview.previewView.setImageMatrix(imageMatrix);

	    // Passing the event on lets the detector call onFling for swipe navigation.
	    return gestureDetector.onTouchEvent(event);
	}

    @Override
	public void onShowPress(MotionEvent event) {
	
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	
	}
	
	@Override
    public void onUserLeaveHint() {			 // home or back button
        super.onUserLeaveHint();
    	Log.e(logTag,"onUserLeaveHint");
    	imageMatrix.reset();
    }
	

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
            // A swipe with more than 250 px of vertical travel is not treated as horizontal
            // navigation.
            if (Math.abs(e1.getY() - e2.getY()) > 250)
                return false;
            // A leftward swipe of over 120 px at over 200 px/s advances, and a rightward one goes
            // back, with the same clamping as the arrow buttons.
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
      	    		position = position + 1;
		   	    	if (position > (imageCount - 1)) {
		   	    		position = imageCount - 1;
		   	    	}
		   	    	else {
				   	    	currentBitmap.recycle();
				   	    	currentImage = imageList.getImageRecordAt(position);
							byte[] imageBytes = Base64.decode(currentImage.getDocImage(), Base64.DEFAULT);
							currentBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,decodeOptions);
					    	System.gc();
		
							previewView.setImageBitmap(currentBitmap);
							imageMatrix.reset();
							computeFitScale();
							imageMatrix.postScale(fitScale, fitScale);
							previewView.setImageMatrix(imageMatrix);
		
							numberLabel.setText((position+1)+" of "+imageCount);
							System.gc();
							int doctype = Integer.valueOf(currentImage.getDocType());			
							docTypeLabel.setText(currentImage.getEvent()+": "+AppState.docNames[doctype]);
		   	    	}
            } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
      	    		position = position - 1;
		   	    	if (position < 0) {
		   	    		position = 0;
		   	    	}
		   	    	else {
				   	    	currentBitmap.recycle();
				   	    	currentImage = imageList.getImageRecordAt(position);
		
							byte[] imageBytes = Base64.decode(currentImage.getDocImage(), Base64.DEFAULT);
							currentBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,decodeOptions);
					    	System.gc();
		
							previewView.setImageBitmap(currentBitmap);
							imageMatrix.reset();
							computeFitScale();
							imageMatrix.postScale(fitScale, fitScale);
							previewView.setImageMatrix(imageMatrix);
		
							numberLabel.setText((position+1)+" of "+imageCount);
							System.gc();
							int doctype = Integer.valueOf(currentImage.getDocType());			
							docTypeLabel.setText(currentImage.getEvent()+": "+AppState.docNames[doctype]);
		   	    	}
            } else if (e1.getY() - e2.getY() > 120 && Math.abs(velocityX) > 200) {

            } else if (e2.getY() - e1.getY() > 120 && Math.abs(velocityX) > 200) {
            }
        } catch (Exception e) {
        	//errors are ignored
        }
		// The fling is always reported as consumed, whether or not the image changed.
		return true;
	}
    
	@Override
	public boolean onScroll(MotionEvent event, MotionEvent event2, float arg2, float arg3) {
		return true;
	}

	public void onStart()
	{
		super.onStart();
		Log.d("gallery", "onStart");
		if (currentImage != null) {
	   		Log.d("gallery", "onStart jpg not null");
			if (imageCount > 0) {
				int doctype = Integer.valueOf(currentImage.getDocType()).intValue();			
			}
			else		//no images left, clear the document type label
				docTypeLabel.setText(" ");
		}
	}

}
