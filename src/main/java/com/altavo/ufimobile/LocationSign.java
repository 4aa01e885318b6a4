/*
 * Runs a proof-of-delivery screen. It centres a map on the device's position, saves a box count
 * and a consignee name into the "uFollowit" preferences, and launches the Capture screen for a
 * signature. The confirm button stays disabled until the signature and consignee flags are both
 * set. Pressing it hands the selected event's name and the stored delivery values to
 * ConfirmEventTask, starts or stops UpdateService, then returns to ufimobile. onStart starts the
 * GPS listener and raises the motion or GPS-disabled dialog, while onActivityResult handles the
 * return from the location settings (request 0) and from Capture (request 1).
 */
package com.altavo.ufimobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class LocationSign extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Static, so the reassignment in onCreate changes the tag for every instance and for any later
     * log line in this class.
     */
    private static String TAG = "ufimobile-Delivery";

    private GoogleMap map;

    private boolean locationPending = true;
    
    /**
     * These flags gate the confirm button: captureDone and consigneeDone are checked by every path
     * that enables it, but locationfound only by locationHandler.
     */
    private boolean locationfound=false;
    private boolean captureDone=false;
    private boolean consigneeDone=false;
    
    private TextView consigneeLabel;
    private EditText editText1;
    private EditText editText2;

    private Button confirmButton;
    private Button captureButton;
    private ImageView imageView01;
    // location found
    private Handler locationHandler = new Handler() {
      public void handleMessage(Message msg) {
        locationPending = false;
        locationfound=true;
       if(locationfound && captureDone && consigneeDone)
           confirmButton.setEnabled(true);
      }
    };
  
  /**
   * Needs the map field assigned, so it runs from onMapReady. If LocationTracker reports no
   * location, it shows its settings alert and the camera stays where it was; otherwise the camera
   * jumps to the fix and then animates to zoom level 12.
   */
  private void centerMapOnLocation() {
    map.setMyLocationEnabled(true);

    LocationTracker myTracker = new LocationTracker(this);
    if (!myTracker.isLocationAvailable())
    	myTracker.showLocationSettingsAlert();
    else {	
      double latitude = myTracker.getLatitude();
      double longitude = myTracker.getLongitude();
      
      LatLng coordinate = new LatLng(latitude, longitude);
      
      map.moveCamera(CameraUpdateFactory.newLatLng(coordinate));
      map.animateCamera(CameraUpdateFactory.zoomTo(12));
    }     
  }
 
  // map ready, show current location
  @Override
  public void onMapReady(GoogleMap googleMap) {
    // The field must be stored first because centerMapOnLocation reads it.
    map = googleMap;
    centerMapOnLocation();
  }
  
  private ProgressDialog progressDialog;
  /**
   * Built on the main thread, so its message runs only after the confirm click handler returns. It
   * then closes the progress dialog and brings ufimobile to the top, finishing activities above
   * it, including this one, if ufimobile is already in the task.
   */
  private Handler doneHandler = new Handler() {
    public void handleMessage(Message msg) {
      progressDialog.dismiss();
      Intent intent = new Intent(LocationSign.this, ufimobile.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  };
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case 0:
	    	// Request 0 is the location settings screen opened from dialog 8, which normally
	    	// returns RESULT_CANCELED. If the allowed-provider list is still null or empty,
	    	// nothing was enabled, so the screen closes rather than run without location.
	    	if (resultCode == RESULT_CANCELED) {
	    	    String s = android.provider.Settings.Secure.getString(this.getContentResolver(),
	    		    android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	
	            if (s != null && !s.equals("")) 
	                	Log.v(TAG, " Location providers: " + s);
	            else
	            	finish();
	    	}
	      break;
	    case 1:
	    	// Request 1 is the signature capture, which returns no result code: the signature
	    	// counts only when its saved file exists (a sent event deletes it).
	    	captureDone = Capture.signatureSaved(this);
	    	// Unlike the other paths, this one can also disable the button, for example when
	    	// Capture returns without a saved file.
	    	confirmButton.setEnabled(captureDone && consigneeDone);
	      break;
	    }
	  }
  
  @Override
  // create the activity and display the layout
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	// Builds the tag from a string resource plus "-ProofDelivery", replacing the initial value.
	TAG = getResources().getString(R.string.log_app_name)+"-ProofDelivery";
	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.proofofdelivery);
    Log.d(TAG, " Delivery start ");
    confirmButton = (Button) findViewById(R.id.ConfirmButton);
    confirmButton.setEnabled(false);
    // A missing or outdated Play services only shows its error dialog (request code 10); setup
    // continues regardless.
    int result = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
    if (result != com.google.android.gms.common.ConnectionResult.SUCCESS) {
       Dialog errorDialog = com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(result, this, 10);
       errorDialog.show(); 
    }

    SupportMapFragment mSupportMapFragment = 
    		(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
    mSupportMapFragment.getMapAsync(this);
    
    consigneeLabel = (TextView) findViewById(R.id.textViewConsignee);
    
    // Overrides whatever text the layout gives the label.
    consigneeLabel.setText("Name");
    
    consigneeLabel.setTextColor(ufimobile.textColor);

    editText1 = (EditText) findViewById(R.id.editTextBoxes);  
    editText1.addTextChangedListener(new TextWatcher()
    { 

        public void afterTextChanged(Editable s)
        { 
      	  Editable e=s;
      	  
      	  SharedPreferences prefs=getSharedPreferences("uFollowit", MODE_PRIVATE);
      	  SharedPreferences.Editor editor=prefs.edit();
      	  
      	  // An empty field removes the key instead of storing "", so the confirm click reads null
      	  // for the box count; commit writes synchronously on each change.
      	  if (e.toString().length() == 0) {
      		  editor.remove("NumofBoxes");
      		  editor.commit();
      		  
      	  } else {
      		  editor.putString("NumofBoxes", e.toString());
      		 
      		  editor.commit();
      	  }
      	  
       } 
      
        public void beforeTextChanged(CharSequence s, int start, 
          int count, int after) { 
        } 
        
        public void onTextChanged(CharSequence s, int start, 
          int before, int count) 
        {         
        }
        });
  
    
    editText2 = (EditText) findViewById(R.id.editTextConsignee);  
    editText2.addTextChangedListener(new TextWatcher() 
    { 

        public void afterTextChanged(Editable s)
        { 
      	  Editable e=s;
      	
      	  // Set on any edit, including one that empties the field, so clearing the name does not
      	  // disable confirm.
      	  consigneeDone=true;
      	  
      	  SharedPreferences prefs=getSharedPreferences("uFollowit", MODE_PRIVATE);
      	  SharedPreferences.Editor editor=prefs.edit();  	  
      	  
      	  if (e.toString().length() == 0) {
      		  editor.remove("Consignee");
      		  editor.commit();
      		  
      	  } else {
      		  // Stored upper-cased, so "smith" becomes "SMITH"; the confirm click sends this
      		  // stored value, not the field text.
      		  editor.putString("Consignee", e.toString().toUpperCase());
      		 
      		  editor.commit();
      	  }
      		  if (captureDone && consigneeDone) {
      	    		  confirmButton.setEnabled(true);
      	   } 
       } 
        public void beforeTextChanged(CharSequence s, int start, 
          int count, int after) { 
        } 
        
        public void onTextChanged(CharSequence s, int start, 
          int before, int count) 
        {         
        }
        });

    //~ send the delivery confirmation
    confirmButton.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
    		  
  	  SharedPreferences prefs=getSharedPreferences("uFollowit", MODE_PRIVATE);
  	  progressDialog   = ProgressDialog.show(LocationSign.this,    
  	      getString(R.string.confirm_delivery), getString(R.string.sending_delivery_data), true,true);                     
  	  // The same index selects entries in both AppState.eventWsNames and AppState.eventProcedures,
  	  // so the two arrays must line up with the list ufimobile chose from.
  	  int index=ufimobile.selectedPosition;
  	  // Arguments are the event name, a fixed type string, the last image file, the signature
  	  // path, the consignee, an empty field, the box count and the last scanned barcode; any
  	  // absent preference is passed as null.
  	  new ConfirmEventTask(LocationSign.this).execute(AppState.eventWsNames[index],
  	      		  "AND+PNG",
  	      		prefs.getString("lastimgfile", null),
  	  			prefs.getString("capture_file_path", null),
  				prefs.getString("Consignee", null),
  	     	    "",
  	     	    prefs.getString("NumofBoxes", null),
  				CheckBarcode.lastBarcode); 

  	     //~ start/stop the service according to event procedure
  	      if (AppState.eventProcedures[index].contains("Start")) {
  	      	  ufimobile.serviceRunning = true;
  	          startService(new Intent(LocationSign.this, UpdateService.class));
  	      }	   
  	      if (AppState.eventProcedures[index].contains("Stop")) {
  	      	  ufimobile.serviceRunning = false;
  	          stopService(new Intent(LocationSign.this, UpdateService.class));
  	      }	    	      
  	   // Posted right after execute returns; nothing here waits for the task to finish before
  	   // leaving the screen.
  	   doneHandler.sendEmptyMessage(0);                                                          	            	  
      }
   });
        
    //go to capture activity
    captureButton = (Button) findViewById(R.id.CaptureButton);
    captureButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {  	  
        // Capture counts as done when the button is pressed, and again from the saved file when
        // the Capture screen returns (onActivityResult, request 1).
        captureDone=true;
    	if (captureDone && consigneeDone) {
    		  confirmButton.setEnabled(true);
    	 } 
        // Request code 1 is the one onActivityResult uses to re-check the saved signature file.
        startActivityForResult(new Intent(LocationSign.this, Capture.class), 1);
      }
   });
  
    //display the stored client logo, else the default logo
    SharedPreferences prefs=getSharedPreferences("uFollowit", MODE_PRIVATE);

    imageView01=(ImageView) findViewById(R.id.ImageView01);
 
    try {
  		// The empty default means no stored logo, which selects the bundled drawable.
  		String logoBase64=prefs.getString("client_logo", "");   //base 64 string
  		if (logoBase64.length()>0) {
  			// Malformed Base64 throws IllegalArgumentException, caught below, which leaves the
  			// image view as the layout set it; bytes that decode but are not an image give a null
  			// bitmap.
  			byte[] imageAsBytes = Base64.decode(logoBase64, Base64.DEFAULT);
  			Log.d(TAG, "between");
  		 
  			imageView01.setImageBitmap(
  		    		BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
  		} else {
  			imageView01.setImageResource(R.drawable.logo);
      }
  		
  	} catch (IllegalArgumentException e) {
  		Log.d("Startup iexception", e+" ");
  	} catch (Exception e) {
  		e.printStackTrace();
  		Log.d("Startup exception", e+" ");
  	}
 }

  @Override
  protected Dialog onCreateDialog(int id) {    
    // Id 8 is the GPS-disabled prompt and 3 the motion warning; every other id falls through to
    // the confirm-delivery dialog.
    return  (id==8) ?
  		    new AlertDialog.Builder(this)
  		    .setTitle(R.string.gps_disabled)
  		    .setMessage(R.string.gps_disabled_msg)
  		    .setPositiveButton(R.string.gps_disabled_okay,
  		      new DialogInterface.OnClickListener() {
  		        public void onClick(DialogInterface dialog, int which) {
  		            Intent intent = new Intent(
  		            		Settings.ACTION_LOCATION_SOURCE_SETTINGS);
  		            // Request 0 routes the return from settings to the provider check in
  		            // onActivityResult.
  		            startActivityForResult(intent, 0);            
  		        }
  		    }) .create()
            : (id==3) ? new AlertDialog.Builder(this)
              .setTitle(R.string.phone_moving)
              .setMessage(R.string.phone_moving_msg)
              .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
  			    public void onClick(DialogInterface dialog, int whichButton) {
  			    	// Setting movingWarningAccepted stops onStart from showing the motion dialog again.
  			    	AppState.movingWarningAccepted=true;   //ensure no second popup about motion
  			    }
  			})
              .setNegativeButton(R.string.motiondisagree, new DialogInterface.OnClickListener() {
  			    public void onClick(DialogInterface dialog, int whichButton) {
  					// Declining the motion warning closes this screen.
  					LocationSign.this.finish();
  				}
  		    }) .create()
          : new AlertDialog.Builder(this)
  		    .setTitle(R.string.confirm_delivery)
  		    .setMessage(R.string.confirm_delivery_msg)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
  		    public void onClick(DialogInterface dialog, int whichButton) {
  		    	// Yes clears only the consignee and signature path; NumofBoxes stays stored.
  		    	SharedPreferences prefs=getSharedPreferences("uFollowit", MODE_PRIVATE);
  		    	SharedPreferences.Editor ed=prefs.edit();
  		    	
  		    	//clear stored delivery data
  		    	ed.remove("Consignee");
  		    	ed.remove("capture_file_path"); 
  		    	ed.commit();
  		    	
  		        //go to reentry point in parent
  		    	Intent intent1=new Intent(LocationSign.this, ufimobile.class);
  		    	intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		    	startActivity(intent1);
  			    }
  			})
  		    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
  		    public void onClick(DialogInterface dialog, int whichButton) {
  	    		// Both answers return to ufimobile the same way; they differ only in clearing the
  	    		// stored data.
  	    		Intent intent1 = new Intent(LocationSign.this, ufimobile.class);
  	    		intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  	    		startActivity(intent1);
  		        }
  		    })
  		    .create();
  }
    
  @Override
  protected void onPause() {
	  super.onPause();
 }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
    
  @Override
  public void onStart() {
	  super.onStart();
	  // Started on every onStart and stopped only in onUserLeaveHint.
	  AppState.startGpsListener();
	  
	  if (AppState.moving && (! AppState.movingWarningAccepted)) {  //'movingWarningAccepted' used to prevent doubling up
			Log.d(TAG, " do "+AppState.moving);
		   // Shown on each start while the device is moving, until the user agrees once.
		   showDialog(3);       
		}
	  
	  String s = android.provider.Settings.Secure.getString(this.getContentResolver(),
			  android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

      if (s != null && !s.equals("")) {
          	Log.v(TAG, " Location providers: " + s);
      } else {
		    // showDialog caches dialogs by id, so onCreateDialog builds this one once and later
		    // calls show the same instance again.
		    showDialog(8);   //GPS must be enabled
      }
  }
  
  //release the portrait lock when leaving
  @Override
  public void onUserLeaveHint() {
	  super.onUserLeaveHint();
	  Log.d(TAG, " onUserLeaveHint ");
	  // Pairs with startGpsListener in onStart; the portrait lock set in onCreate is released
	  // here, and onStart does not restore it.
	  AppState.stopGpsListener();     
	  setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);  
  }
  
}
