/*
 * Shows the configured events as a tappable list and starts the screen, external app or background
 * service that each event's procedure string calls for. onCreate prepares preferences, the
 * database, colours, the list and its click dispatcher, and starts the authorization check, ad
 * image and logo loading. Barcode and camera results come back through onActivityResult, which
 * uses the static selectedPosition saved at click time to know which event was chosen. Numbered
 * dialogs built in onCreateDialog chain the first-run flow: terms, personal data, registration,
 * getting started. Many fields are static so other screens and callbacks can read the current
 * selection, colours, queue count and context.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Main screen: shows the configured events as a list and dispatches each
 * event to the screen or action that handles it.
 */
public class ufimobile extends Activity {
    /**
     * Both are set once in the static initializer: the camera folder under external storage, and
     * its case-insensitive hash from hashString.
     */
    public static final String cameraDir, cameraDirHash;

    /**
     * Output file handed to the camera for the DocumentationBarcode procedure: scanned2.jpeg in
     * the external storage root.
     */
    static Uri imageUri;
    private TextView tripNumberView;
    static Context context;
    /**
     * Set true when a procedure containing "Start" completes a scan, and false on "Stop"
     * procedures and on LocationStop. It decides whether LocationStart or LocationStop clicks are
     * highlighted and acted on.
     */
    static Boolean serviceRunning = false;
    /**
     * Set true just before the DocumentationBarcode camera capture is launched.
     */
    static Boolean documentScanPending = false;
    public static String senderId = "YOUR_GCM_SENDER_ID";
    private ImageView adImageView, logoImageView;
    /**
     * Parsed as the URI opened when the ad image is tapped.
     */
    static String adUrl;
    /**
     * Set true when the Documentation procedure opens ImageDoc.
     */
    public static boolean documentationMode = false;
    private String logTag = "-main";
    private ShipDbHelper dbHandler;
    /**
     * Inserted as a count into the docs-pending message of dialog 1.
     */
    public static int docPendingCount;
    /**
     * Parsed from preference hex strings stored without "#". Any parse failure in onCreate resets
     * all three to white, white and black.
     */
    public static int bkgColor1, bkgColor2, textColor;
    /**
     * SCAN_RESULT extra from the scanner. It is static so the dialog button listeners, which run
     * later, can pass it on as "barcode_value".
     */
    public static String scanResult;
    /**
     * Row view highlighted by the last click. onStart resets its background to selectedRowColor
     * once rowSelected is true.
     */
    public static View selectedRow;
    /**
     * Colour the selected row is restored to in onStart. Color.TRANSPARENT is used for the
     * "TTTTTT" event colour.
     */
    public static int selectedRowColor;
    /**
     * Static so onResume and onStart can call notifyDataSetChanged after dbCount changes. It is
     * only assigned in onCreate, so those callbacks depend on onCreate having run first.
     */
    public static LazyImageAdapter adapter;
    private static ListView listView;
    public static GoogleCloudMessaging gcmInstance;
    public static String regId;
    /**
     * Index into the AppState event arrays saved at click time. onActivityResult reads it because
     * scanner and camera results do not carry the event position.
     */
    public static int selectedPosition;
    /**
     * Procedure with every "Start" and "Stop" removed, e.g. "LocationStart" becomes "Location" and
     * "BarcodeStart" becomes "Barcode". The location start/stop branches therefore test the full
     * eventProcedures value instead.
     */
    public static String appProcedure = "";
    /**
     * dbCount holds the record count from ShipDbHelper. It is refreshed in onCreate, onResume and
     * onStart, and gates the ClearQueue action and the queue reminder.
     */
    public static int scanFieldNumber, dbCount;
    /**
     * Set when dialog 2 is created and cleared when its OK button is pressed.
     */
    public static boolean networkDialogShowing = false;
    public static AlertDialog alertDialog;
    /**
     * Stays false until the first list click, so onStart does not touch selectedRow while it is
     * still null.
     */
    public boolean rowSelected = false;
    /**
     * Starts true for each new instance, so onCreate always initializes DatabaseManager. It is
     * cleared only after AuthChecker has been started, so the check runs at most once per
     * instance.
     */
    public boolean authCheckPending = true;

    /**
     * Searches events from index 1 up to eventCount - 1 and returns the name of the first one
     * whose procedure is exactly "ClearQueue", or "" if there is none. For example, procedures [x,
     * "Barcode", "ClearQueue"] with names [a, b, "Send Queue"] give "Send Queue". Used to name
     * that event in the network dialog and the queue reminder toast.
     */
    protected static String getClearQueueName(){
        for(int i=1;i<AppState.eventCount;i++){
            if(AppState.eventProcedures[i].equals("ClearQueue")) {
                return AppState.eventNames[i];
            }
        }
        return "";
    }


    static {
        // Loads the OpenCV native libraries
        if(OpenCVLoader.initDebug()){
        }

        // Absolute path of the camera folder, built from the external storage root at class-load
        // time.
        cameraDir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
        cameraDirHash = hashString(cameraDir);
    }

    /**
     * Lower-cases the string, then returns String.hashCode as decimal text, so paths differing
     * only in case give the same value. For example, "A" and "a" both give "97". The result can be
     * negative.
     */
    public static String hashString(String string) {
        return String.valueOf(string.toLowerCase().hashCode());
    }

    /**
     * Deletes the images left in the directory named by the image_directory resource, then returns
     * null. It runs when the user confirms the docs-pending dialog 1.
     */
    protected Void deleteImages() {
        Log.d(logTag, "transmitdocs start ");


        File directory = new File(Environment.getExternalStorageDirectory()
                + getString(R.string.image_directory));
        /*
         * Filter accepting only files whose names end with "jpg".
         */
        FilenameFilter filter;
        // The match is a case-sensitive suffix test: "a.jpg" is deleted, but "a.JPG" and "a.jpeg"
        // are not.
        filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith("jpg");
            }
        };

        // If the directory is absent, nothing is done.
        if (directory.exists()) {
            File files[] = directory.listFiles(filter);
            int size = files.length;
            if (size > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].exists()) {
                        files[i].delete();

                    }
                    // Logged for every matched file, whether or not delete succeeded.
                    Log.d(logTag, "deleted file " + files[i].toString());
                }

            }
        }
        return null;
    }

    /**
     * Returns true only when Play Services reports SUCCESS. For a user-recoverable error it shows
     * the library's error dialog with request code 9000. Otherwise it finishes the activity.
     * onStart calls it before any GCM work and sets up GCM only on true.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {

                Log.i(logTag, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Request codes: 0 comes from the location settings screen (dialog 8), 1 from the camera
     * capture (DocumentationBarcode), and 4, 5 and 6 from the barcode scanner for Barcode,
     * BarcodePlus and BarcodePlusSign. A cancelled scan or capture falls through without action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        // A canceled return from location settings rechecks the allowed providers. If none are
        // enabled the activity finishes, so the list is not used without location.
        if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED) {
            String provider = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (provider == null || provider.equals("")) {
                // all location providers are disabled
                finish();
            } else {

                Log.v(logTag, " Location providers: " + provider);
            }
        }
        // Request code 0 has no case of its own and ends in the default branch, which only logs.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (requestCode == 1) {
                        Log.v(logTag, " takepicture result ok");
                        // The handler decides from the capture result whether cropping is needed.
                        // Only then is CropImage started, with CLEAR_TOP so an existing CropImage
                        // instance on the stack is reused.
                        boolean cropNeeded = ActivityResultHandler.handleCameraResult(
                                requestCode, resultCode, intent);
                        if (cropNeeded) {
                            Intent intenti = new Intent(this, CropImage.class).setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intenti);
                        }
                    }
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {

                    Log.d(logTag, "case4");
                    // Barcode (code 4) confirms the event at once. ConfirmEventTask gets the
                    // event's web-service name and the scanned value as its last argument, with
                    // the other arguments empty or null.
                    scanResult = intent.getStringExtra("SCAN_RESULT");
                    // Built on the static context, which is the activity instance that last ran
                    // onCreate, onResume or onStart.
                    alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Event Complete");
                    Log.d(logTag, "EventBarcode sub called ");
                    SharedPreferences appPrefs2 = context.getSharedPreferences(
                            "uFollowit", MODE_PRIVATE);
                    int position = selectedPosition;
                    new ConfirmEventTask(context).execute(
                            AppState.eventWsNames[position], "",
                            null, null, "", "",
                            "", scanResult);
                    Log.d(logTag, "appprocedure "
                            + AppState.eventProcedures[position]);
                    // The Start/Stop suffix on the procedure, e.g. "BarcodeStart" or
                    // "BarcodeStop", starts or stops UpdateService as a side effect of a
                    // successful scan.
                    if (AppState.eventProcedures[position].contains("Start")) {
                        Log.d(logTag, " start auto status ");
                        serviceRunning = true;
                        startService(new Intent(this, UpdateService.class));
                    }
                    if (AppState.eventProcedures[position].contains("Stop")) {
                        serviceRunning = false;
                        stopService(new Intent(this, UpdateService.class));
                    }
                    alertDialog.setMessage(scanResult + " detected");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Done",
                            new DialogInterface.OnClickListener() {
                                // "Done" starts a fresh instance of this screen and finishes the
                                // current one, so onCreate rebuilds the list and state.
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent nextScreen = new Intent(ufimobile.this,
                                            ufimobile.class);
                                    startActivity(nextScreen);
                                    ufimobile.this.finish();
                                    return;
                                }
                            });
                    alertDialog.show();
                }
                break;
            case 5:
                // BarcodePlus (code 5) toggles UpdateService first, then shows the value.
                // "Continue" hands the value to SendEvent with type 5 instead of confirming it
                // directly.
                if (resultCode == RESULT_OK) {
                    Log.d(logTag, "case 5");
                    int position = selectedPosition;
                    Log.d(logTag, "appprocedure "
                            + AppState.eventProcedures[position]);
                    if (AppState.eventProcedures[position].contains("Start")) {
                        Log.d(logTag, " start auto status ");
                        serviceRunning = true;
                        startService(new Intent(this, UpdateService.class));
                    }
                    if (AppState.eventProcedures[position].contains("Stop")) {
                        serviceRunning = false;
                        stopService(new Intent(this, UpdateService.class));
                    }
                    // Read after the service toggle but before the dialog, so the listener's later
                    // read of the static scanResult sees this scan.
                    scanResult = intent.getStringExtra("SCAN_RESULT");
                    alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Barcode Value:");
                    alertDialog.setMessage("" + scanResult);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent nextScreen0 = new Intent(
                                            ufimobile.this, SendEvent.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("barcode_value", scanResult);
                                    bundle.putInt("type", 5);
                                    nextScreen0.putExtras(bundle);
                                    startActivity(nextScreen0);
                                }
                            });
                    alertDialog.show();
                }
                break;
            case 6:
                // BarcodePlusSign (code 6) follows the same steps as code 5, but continues to
                // SendEventSig with type 6.
                if (resultCode == RESULT_OK) {
                    Log.d(logTag, "case 6");
                    int position = selectedPosition;
                    Log.d(logTag, "appprocedure "
                            + AppState.eventProcedures[position]);
                    if (AppState.eventProcedures[position].contains("Start")) {
                        Log.d(logTag, " start auto status ");
                        serviceRunning = true;
                        startService(new Intent(this, UpdateService.class));
                    }
                    if (AppState.eventProcedures[position].contains("Stop")) {
                        serviceRunning = false;
                        stopService(new Intent(this, UpdateService.class));
                    }
                    scanResult = intent.getStringExtra("SCAN_RESULT");
                    alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Barcode Value:");
                    alertDialog.setMessage("" + scanResult);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent nextScreen0 = new Intent(
                                            ufimobile.this, SendEventSig.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("barcode_value", scanResult);
                                    bundle.putInt("type", 6);
                                    nextScreen0.putExtras(bundle);
                                    startActivity(nextScreen0);
                                }
                            });
                    alertDialog.show();
                }
                break;
            default:
                Log.d(logTag, "no activity matched " + resultCode);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published first because the database helpers and AppState loaders called below receive
        // ufimobile.context.
        context = this;
        // Prefixes the "-main" suffix with the app's log name resource.
        logTag = getResources().getString(R.string.log_app_name) + logTag;
        Display display = getWindowManager().getDefaultDisplay();
        Log.d(logTag, "rotation 0 1 " + display.getRotation());

        Log.d(logTag, context.getString(R.string.processing));
        Log.d(logTag, "ImageHi Value " + AppState.imageHiQuality);

        SharedPreferences appPrefs = getSharedPreferences("uFollowit",
                MODE_PRIVATE);
        SharedPreferences.Editor editor1 = null;
        // A missing AppVer reads as "1", so a first launch wipes the whole uFollowit preference
        // file and stores "7". Later launches skip this. The wipe also clears tc_agreed, so the
        // terms dialog appears.
        String appVer = appPrefs.getString("AppVer", "1");
        if (appVer.equals("1")) {
            SharedPreferences appPrefs1 = getSharedPreferences(
                    "uFollowit", MODE_PRIVATE);
            editor1 = appPrefs1.edit();
            editor1.clear();
            editor1.commit();
            appVer = "7";
            editor1.putString("AppVer", appVer);
            editor1.commit();

        }

        Log.d(logTag, "Inserting ..");
        // The UTC timestamp is formatted only for the log line below, e.g. "2000-01-01 00:00:00"
        // style.
        SimpleDateFormat targetSdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        TimeZone utcTz = TimeZone.getTimeZone("UTC");
        targetSdf.setTimeZone(utcTz);
        String targetTs = targetSdf.format(new Date());



        Log.d(logTag, "Inserting .. " + targetTs);

        // Always true here, because authCheckPending is only cleared later in this method. So the
        // database manager is initialized on every creation of this screen.
        if (authCheckPending == true) {
            // Prepare database and prepare to handle requests via ContentProvider.
            ShipDbHelper helper = new ShipDbHelper(context);
            DatabaseManager.initialize(helper, context);
        }

        Log.d(logTag, "initialized");

        dbCount = 0;

        dbHandler = new ShipDbHelper(context);

        Log.d(logTag, "db handler  " + GcmHelper.getRegistrationId(context));
        Log.d(logTag, "got all contacts");

        // Number of stored records, treated as queued transactions. A non-zero value enables the
        // ClearQueue event.
        dbCount = (int) dbHandler.getRecordCount();
        Log.d(logTag, "tested empty  count  " + dbCount);

        // Locks portrait and starts the GPS listener. onStop, onDestroy and onUserLeaveHint stop
        // it, and onStart and onResume start it again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        AppState.startGpsListener();
        setContentView(R.layout.main);
        Log.d(logTag, "before demo");

        SharedPreferences appPrefsBrand = getSharedPreferences("uFollowit",
                MODE_PRIVATE);

        Log.e(logTag, "doctotal " + AppState.docTotal
                + "  " + appPrefsBrand.getInt("doctotal", 0));


        // The in-memory total takes the persisted "doctotal" only while it is still 0, so a value
        // already set in this process is kept.
        if (AppState.docTotal == 0) {
            AppState.docTotal = appPrefsBrand.getInt(
                    "doctotal", 0);
        }
        String color1Str = appPrefsBrand.getString(
                "AppBkgrndClr", "FFFFFF");
        String color2Str = appPrefsBrand.getString(
                "AppBkgrndClr2", "FFFFFF");
        Log.d(logTag, "color  " + color1Str + "  color2  " + color2Str);
        // Colours are stored without "#", so "FF0000" is parsed as "#FF0000". Color.parseColor
        // throws IllegalArgumentException on a malformed value, and then all three colours fall
        // back together, even if only one was bad.
        try {
            bkgColor1 = Color.parseColor("#" + color1Str.trim());
            bkgColor2 = Color.parseColor("#" + color2Str.trim());
            textColor = Color.parseColor("#"
                    + appPrefsBrand.getString("AppTxtClr", "000000").trim());
        } catch (IllegalArgumentException e) {
            bkgColor1 = Color.parseColor("#FFFFFF");
            bkgColor2 = Color.parseColor("#FFFFFF");
            textColor = Color.parseColor("#000000");
        }
        Log.d(logTag, "color1  " + bkgColor1 + " color2 " + bkgColor2
                + "  txtcolor " + textColor + "  "
                + appPrefsBrand.getString("AppTxtClr", "FFFFFF"));
        View mainLayout = findViewById(R.id.mainlayout);

        // Vertical linear gradient from bkgColor1 at the top to bkgColor2 at the bottom, with
        // square corners, used as the whole screen background.
        int[] colors = new int[]{
                bkgColor1, bkgColor2,
        };
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(0f);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        mainLayout.setBackgroundDrawable(gd);
        Log.d(logTag, "doccount  ");
        // A count below 2 counts as not loaded, so zero or one entry triggers a reload from
        // ufimobile.context.
        if (AppState.docCount < 2) {
            AppState.loadDocData(ufimobile.context);
        }
        if (AppState.eventCount < 2) {
            AppState.loadEventData(ufimobile.context);
        }

        Log.d(logTag, "list  ");

        listView = (ListView) findViewById(R.id.list);
        ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
        Log.d(logTag, "EventCount " + AppState.eventCount);
        // One map per event with keys id, title, bkcolor and txtcolor, the keys LazyImageAdapter
        // reads. onAuthResult builds the same list again after a profile update.
        for (int i = 0; i < AppState.eventCount; i++) {
            // HashMap<String,String> to bind the list on screen
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("id", "" + i);
            item.put("title", AppState.eventNames[i]);

            item.put("bkcolor", AppState.eventBkgroundClrs[i]);
            item.put("txtcolor", AppState.eventBtnTxtClrs[i]);
            eventList.add(item);
        }

        adapter = new LazyImageAdapter(this, eventList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            // Highlights the tapped row, records the selection, then dispatches on the procedure.
            // Any exception ends the click and is only logged.
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    Log.d(logTag, "List click");
                    SharedPreferences appPrefs = getSharedPreferences(
                            "uFollowit", MODE_PRIVATE);
                    View row = view.findViewById(R.id.listrlayout);

                    // For LocationStart, LocationStop and ClearQueue, the highlight appears only
                    // when the action will actually run: start only when the service is stopped,
                    // stop only when it is running, and ClearQueue only when docTotal or dbCount
                    // is non-zero. Every other procedure is always highlighted.
                    if (AppState.eventProcedures[position]
                            .equals("LocationStart")
                            || AppState.eventProcedures[position]
                            .equals("LocationStop")
                            || AppState.eventProcedures[position]
                            .equals("ClearQueue")) {

                        if (AppState.eventProcedures[position]
                                .equals("LocationStart") && !serviceRunning) {
                            row.setBackgroundColor(Color.parseColor("#18d7e5"));
                        }

                        if (AppState.eventProcedures[position]
                                .equals("LocationStop")
                                && serviceRunning) {
                            row.setBackgroundColor(Color.parseColor("#18d7e5"));
                        }

                        if (AppState.eventProcedures[position]
                                .equals("ClearQueue")) {
                            Log.d(logTag, "ClearQueue click " + AppState.docTotal + "   " + dbCount + " " + appPrefs.getInt(
                                    "doctotal", 0));

                            if (AppState.docTotal != 0 || dbCount != 0) {
                                row.setBackgroundColor(Color.parseColor("#18d7e5"));
                            }
                        }
                    } else {
                        Log.d(logTag, "bg ");
                        row.setBackgroundColor(Color.parseColor("#18d7e5"));
                    }

                    // Colour that onStart restores. "TTTTTT" is not valid hex, so it is mapped to
                    // transparent instead of being parsed. Any other malformed value throws here
                    // and ends the click before dispatch.
                    if (AppState.eventBkgroundClrs[position].equals("TTTTTT")) {
                        selectedRowColor = Color.TRANSPARENT;

                    } else {
                        selectedRowColor = Color.parseColor("#"
                                + AppState.eventBkgroundClrs[position]);

                    }
                    selectedRow = row;
                    rowSelected = true;

                    Log.d(logTag, "List click position " + position);
                    Log.d(logTag, "AppProcedure "
                            + AppState.eventProcedures[position]);

                    // Resets the crop score before every event, so an earlier image does not carry
                    // its score into this one.
                    CropProcessing.imageScore = 0;
                    SharedPreferences appPrefs1 = getSharedPreferences(
                            "uFollowit", MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = appPrefs1.edit();
                    // Persisted as "event_type_choice" for other screens and kept in
                    // selectedPosition for onActivityResult.
                    editor1.putInt("event_type_choice", position);
                    editor1.commit();
                    selectedPosition = position;
                    appProcedure = AppState.eventProcedures[position];
                    // String.replace removes every occurrence anywhere in the name, e.g.
                    // "BarcodePlusStart" becomes "BarcodePlus".
                    appProcedure = appProcedure.replace("Start", "");
                    appProcedure = appProcedure.replace("Stop", "");
                    Log.d(logTag, "EventAppProcedure " + appProcedure);

                    if (appProcedure != null) {
                        // AppEdit opens OrderDetail before the appfield1 check below, so it works
                        // even when appfield1 is unset. In that case dialog 0 also appears.
                        if (appProcedure.equals("AppEdit")) {
                            Intent nextScreen1 = new Intent(
                                    ufimobile.this, OrderDetail.class);
                            startActivity(nextScreen1);
                        }
                        String appfield1 = appPrefs.getString(
                                "appfield1", "unknown");
                        // With no appfield1 value set, no procedure is dispatched. The row colour
                        // is restored and dialog 0, the default getting-started dialog, is shown
                        // instead.
                        if (appfield1.equals("unknown") || appfield1.equals("")) {
                            Log.d(logTag, "EventBtnBkgroundClr  "
                                    + AppState.eventBkgroundClrs[position]);
                            if (AppState.eventBkgroundClrs[position].equals("TTTTTT")) {
                                row.setBackgroundColor(Color.TRANSPARENT);
                            } else {
                                row.setBackgroundColor(Color.parseColor("#"
                                        + AppState.eventBkgroundClrs[position]));
                            }
                            showDialog(0);
                        } else {
                            // These are separate if blocks, not else-if. They test distinct
                            // strings, so one appProcedure matches at most one of them. An unknown
                            // procedure matches none and the click does nothing more.
                            if (appProcedure.equals("WebLink")) {
                                Log.d(logTag,
                                        "WebURL "
                                                + AppState.eventPrompts[position]);
                                Intent nextScreen0 = new Intent(
                                        ufimobile.this, WebLink.class);
                                Bundle bundle = new Bundle();
                                // The first prompt of the event is the URL. WebLink passes
                                // addextra true, and WebLinkNone passes false.
                                bundle.putString("url",
                                        AppState.eventPrompts[position][0]);
                                bundle.putInt("position", position);
                                bundle.putBoolean("addextra", true);
                                nextScreen0.putExtras(bundle);
                                startActivity(nextScreen0);
                            }
                            if (appProcedure.equals("WebLinkNone")) {
                                Log.d(logTag,
                                        "WebURL "
                                                + AppState.eventPrompts[position]);
                                Intent nextScreen0 = new Intent(
                                        ufimobile.this, WebLink.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("url",
                                        AppState.eventPrompts[position][0]);
                                bundle.putInt("position", position);
                                bundle.putBoolean("addextra", false);
                                nextScreen0.putExtras(bundle);
                                startActivity(nextScreen0);
                            }
                            // Same bundle as WebLink, but the WebPrompt screen handles it.
                            if (appProcedure.equals("WebPrompt")) {
                                Log.d(logTag, "WebURL "
                                        + AppState.eventPrompts[position]
                                        + "  "
                                        + AppState.eventNames[position]
                                        + "  "
                                        + AppState.eventWsNames[position]);
                                Intent nextScreen0 = new Intent(
                                        ufimobile.this, WebPrompt.class);

                                Bundle bundle = new Bundle();
                                bundle.putString("url",
                                        AppState.eventPrompts[position][0]);
                                bundle.putInt("position", position);
                                bundle.putBoolean("addextra", true);
                                nextScreen0.putExtras(bundle);
                                startActivity(nextScreen0);
                            }
                            if (appProcedure.equals("SMS")) {
                                Log.d(logTag,
                                        "WebURL "
                                                + AppState.eventPrompts[position][0]);
                                Log.d(logTag, "sms button pressed");
                                // Opens the messaging app with the first prompt pre-filled as the
                                // message body and no recipient set.
                                Intent sendIntent = new Intent(
                                        Intent.ACTION_VIEW);
                                sendIntent.putExtra("sms_body",
                                        AppState.eventPrompts[position][0]);
                                sendIntent.setType("vnd.android-dir/mms-sms");
                                startActivity(sendIntent);
                            }
                            if (appProcedure.equals("Phone")) {
                                Log.d(logTag,
                                        "WebURL "
                                                + AppState.eventPrompts[position][0]);
                                Log.d(logTag, "phone button pressed");
                                // ACTION_DIAL only fills the dialer with the number from the first
                                // prompt. The user still has to place the call.
                                Intent i = new Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse("tel:"
                                                + AppState.eventPrompts[position][0]));
                                startActivity(i);
                            }
                            if (appProcedure.equals("Barcode")) {
                                // Scanner intent limited to the listed formats. Request code 4, 5
                                // or 6 selects the matching branch in onActivityResult. With no
                                // app to handle it, startActivityForResult throws and the outer
                                // catch logs it.
                                Intent nextScreen4 = new Intent(
                                        "com.google.zxing.client.android.SCAN");
                                nextScreen4
                                        .putExtra(
                                                "SCAN_FORMATS",
                                                "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,"
                                                        + "CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");

                                startActivityForResult(nextScreen4, 4);
                            }
                            if (appProcedure.equals("BarcodePlus")) {
                                Log.d(logTag, "BarcodePlus");
                                Intent nextScreen5 = new Intent(
                                        "com.google.zxing.client.android.SCAN");
                                nextScreen5
                                        .putExtra(
                                                "SCAN_FORMATS",
                                                "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,"
                                                        + "CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");

                                startActivityForResult(nextScreen5, 5);
                            }

                            if (appProcedure.equals("BarcodePlusSign")) {
                                Log.d(logTag, "BarcodePlusSign");
                                Intent nextScreen6 = new Intent(
                                        "com.google.zxing.client.android.SCAN");
                                nextScreen6
                                        .putExtra(
                                                "SCAN_FORMATS",
                                                "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,"
                                                        + "CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
                                startActivityForResult(nextScreen6, 6);
                            }

                            if (appProcedure.equals("DocumentationBarcode")) {
                                // The flag is raised before the camera starts. The capture is
                                // written to imageUri and returns under request code 1.
                                documentScanPending = true;
                                String fileName = "scanned2.jpeg";
                                Intent intent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                imageUri = Uri.fromFile(new File(Environment
                                        .getExternalStorageDirectory(), fileName));
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                                startActivityForResult(intent, 1);

                            }
                            // Uses the same rule as the highlight above: the queue screen opens
                            // only when docTotal or dbCount is non-zero, so an empty queue tap
                            // does nothing.
                            if (appProcedure.equals("ClearQueue")
                                    && (
                                    (AppState.docTotal != 0 || dbCount != 0)

                            )
                                    ) {
                                Intent nextScreen2 = new Intent(
                                        ufimobile.this, ClearQueue3.class);

                                startActivity(nextScreen2);


                            }
                            if (appProcedure.equals("DocRev")) {
                                Intent nextScreen3 = new Intent(
                                        ufimobile.this,
                                        DocReview.class);

                                startActivity(nextScreen3);

                            }
                            // LocationDelivery and LocationSign open the signature variant
                            // SendEventSig. LocationPickUp and LocationStatus open SendEvent.
                            if (appProcedure.equals("LocationDelivery")) {
                                Intent nextScreen2 = new Intent(
                                        ufimobile.this,
                                        SendEventSig.class);

                                startActivity(nextScreen2);

                            }
                            if (appProcedure.equals("LocationPickUp")) {
                                Intent nextScreen2 = new Intent(
                                        ufimobile.this,
                                        SendEvent.class);

                                startActivity(nextScreen2);

                            }
                            if (appProcedure.equals("LocationStatus")) {
                                Intent nextScreen2 = new Intent(
                                        ufimobile.this,
                                        SendEvent.class);

                                startActivity(nextScreen2);

                            }
                            if (appProcedure.equals("LocationSign")) {
                                Intent nextScreen2 = new Intent(
                                        ufimobile.this,
                                        SendEventSig.class);

                                startActivity(nextScreen2);

                            }
                            if (appProcedure.equals("Documentation")) {
                                Log.d(logTag,
                                        "DocumentationAppProcedure  wsEvent="
                                                + AppState.eventWsNames[position]);
                                // The flag is set before ImageDoc opens.
                                documentationMode = true;
                                Intent nextScreen0 = new Intent(
                                        ufimobile.this, ImageDoc.class);
                                startActivity(nextScreen0);
                            }
                            // Starting location tracking: an interval_choice of 0 is replaced with
                            // 1 so SendEvent gets a non-zero interval, then SendEvent opens.
                            if (AppState.eventProcedures[position]
                                    .equals("LocationStart") && !serviceRunning) {
                                int locationChoice = appPrefs.getInt(
                                        "interval_choice", 0);
                                if (locationChoice == 0) {
                                    editor1.putInt("interval_choice", 1);
                                    editor1.commit();
                                }

                                Intent nextScreen2s = new Intent(
                                        ufimobile.this, SendEvent.class);
                                startActivity(nextScreen2s);
                            }
                            // Stopping location tracking: resets interval_choice to 0 and clears
                            // serviceRunning before SendEvent opens, so a second tap is neither
                            // highlighted nor dispatched.
                            if (AppState.eventProcedures[position]
                                    .equals("LocationStop") && serviceRunning) {
                                editor1.putInt("interval_choice", 0);
                                editor1.commit();
                                serviceRunning = false;
                                Intent nextScreen2s = new Intent(
                                        ufimobile.this, SendEvent.class);
                                startActivity(nextScreen2s);
                            }
                        }

                    }

                } catch (Exception e) {
                    // Catches everything from the click, such as an unhandled intent or a
                    // malformed colour, so a bad event entry cannot crash the list.
                    Log.d(logTag, " " + e.toString());
                }
            }
        });

        Log.d(logTag, "after demo");
        // Connectivity here only logs the state and gates the authorization check below.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr
                .getActiveNetworkInfo();
        Log.d(logTag, " get network state");
        if (activeNetwork != null
                && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            // notify user you are online
            Log.d(logTag, "INTERNET ACCESSIBLE");

        } else {
            // notify user you are not online

            Log.d(logTag, "INTERNET NOT ACCESSIBLE");

        }
        // Until the terms are agreed, dialog 9 is shown and the authorization check is not started
        // in this onCreate.
        if (!appPrefs.getString("tc_agreed", "").equals("yes")) {
            Log.d(logTag, "tc_agreed blank "
                    + appPrefs.getString("tc_agreed", ""));
            Log.d(logTag, "onresume tc going to show dialog");
            showDialog(9);

        } else {
            if (activeNetwork != null
                    && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {


                if (authCheckPending) {
                    // Runs the device check off the UI thread. The flag is cleared right after
                    // execute, so the check is not repeated for this instance even if it fails.
                    new AuthChecker(this)
                            .execute(new ufimobile[0]);
                    authCheckPending = false;
                }

            }

        }
        Log.d(logTag, "isMoving");
        // Warns while the phone is moving, until the user agrees once in dialog 3, which sets
        // movingWarningAccepted.
        if (AppState.moving && AppState.movingWarningAccepted == false) {
            // Dialog 3's agree button sets movingWarningAccepted, so the warning is shown once per
            // process while the phone is moving.
            Log.d(logTag, " do " + AppState.moving);
            showDialog(3);
        }
        Log.d(logTag, "after ismoving");

        Log.d(logTag, "before orientation");

        Log.d(logTag, " after else ");

        tripNumberView = (TextView) findViewById(R.id.TripNumberTextView);
        // Shows "label: value" from appfield1_label and appfield1, e.g. "Trip: 42", with the
        // unknown string resource as the value when appfield1 is missing.
        tripNumberView
                .setText(appPrefs.getString("appfield1_label",
                        "") + ": " + appPrefs
                        .getString("appfield1",
                                this.getString(R.string.unknown)));
        tripNumberView.setTextColor(textColor);

			Log.d(logTag, " after trip , client_id = "+appPrefs.getString("client_id",""));

			
			adImageView = (ImageView) findViewById(R.id.ImageView02);
			// Clients whose client_id is exactly "BASIC" get no ad image.
			if (!appPrefs.getString("client_id","").equals("BASIC")) {
				new AdImageLoader().execute(new ufimobile[0]);
			}
			// A tap opens adUrl and then Help, so Help ends up on top of the viewer.
			adImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(logTag, "adImageView Click");
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(adUrl));
					startActivity(intent);
					startActivity(new Intent(ufimobile.this,Help.class));
				}
	    		
			});
			logoImageView = (ImageView) findViewById(R.id.ImageView01);
			// The client logo is Base64 image data in preferences, with the bundled logo used when
			// the value is empty. Bad Base64 throws IllegalArgumentException, which is logged, and
			// the view keeps its layout image.
			try {
				// The client logo is stored as a Base64 string in the preferences
				String my_encoded_string = appPrefs
						.getString("client_logo", "");
				if (my_encoded_string.length() > 0) {
					byte[] my_decoded_bytes = Base64.decode(
							my_encoded_string, Base64.DEFAULT);
					Log.d(logTag, "between");

					// BitmapFactory returns null for bytes that are not an image, which leaves the
					// view with no bitmap.
					Bitmap bMap = BitmapFactory.decodeByteArray(
							my_decoded_bytes, 0, my_decoded_bytes.length);

					logoImageView.setImageBitmap(bMap);
				} else {
					logoImageView.setImageResource(R.drawable.logo);

				}
			} catch (IllegalArgumentException e) {
				Log.d(logTag, e + " ");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(logTag, e + " ");
			}
			Log.d(logTag, " after orientation check docs ");

			Log.d(logTag, "DocCount " + AppState.docCount);
			// LocationService is started on every creation of this screen.
			context.startService(new Intent(context, LocationService.class));

	}

    /**
     * Dialog ids: 0 (the default case) getting started, 1 pending documents, 2 network
     * unavailable, 3 phone moving, 8 location disabled, 9 terms, 10 personal data, 11 registration
     * info. Through the legacy showDialog API the framework calls this once per id and reuses the
     * dialog, so messages are fixed when the dialog is first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 11:
                return new AlertDialog.Builder(this)

                        .setCancelable(false).setTitle(R.string.registration_info)
                        .setMessage(R.string.registration_info_msg)
                        .setPositiveButton(R.string.okay,
                                new DialogInterface.OnClickListener() {
                                    // Registration info leads on to the getting-started dialog 0.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showDialog(0);
                                    }
                                })

                        .create();
            case 10:
                return new AlertDialog.Builder(this)

                        .setCancelable(false).setTitle(R.string.personaldata_title)
                        .setMessage(R.string.personaldata_msg)
                        .setPositiveButton(R.string.agree,
                                new DialogInterface.OnClickListener() {
                                    // Agreeing to the personal-data notice opens Registration.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startActivity(new Intent(ufimobile.this, Registration.class));
                                    }
                                })

                        .create();
            case 9:
                // Agree stores tc_agreed "yes", which onCreate and onResume check, then chains to
                // dialog 10. The other button opens the agreement text in a browser and records
                // nothing.
                return new AlertDialog.Builder(this).setTitle(R.string.terms_and_conditions).setMessage(R.string.terms_and_conditions_msg).setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences appPrefs = getSharedPreferences("uFollowit", MODE_PRIVATE);
                        SharedPreferences.Editor editor1 = appPrefs.edit();


                        editor1.putString("tc_agreed", "yes");
                        editor1.commit();
                        showDialog(10);

                    }
                }).setNegativeButton(R.string.read, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/corp/mobileEULA.html"));
                        startActivity(intent);
                    }
                }).create();
            case 8:
                // Opens the system location settings with request code 0. onActivityResult
                // finishes the activity if providers are still off when it returns canceled.
                return new AlertDialog.Builder(this).setTitle(R.string.gps_disabled).setMessage(R.string.gps_disabled_msg).setPositiveButton(R.string.gps_disabled_okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(gpsOptionsIntent, 0);
                    }
                })

                        .create();
            case 3:
                return new AlertDialog.Builder(this).setTitle(R.string.phone_moving).setMessage(R.string.phone_moving_msg).setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppState.movingWarningAccepted = true;
                    }
                }).setNegativeButton(R.string.motiondisagree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Refusing the moving warning closes the screen.
                        ufimobile.this.finish();
                    }
                }).create();
            case 2:
                networkDialogShowing = true;
                // Names the ClearQueue event found by getClearQueueName. If there is none, the
                // name is empty and the sentence ends with "the  event".
                String msgText = "Network connectivity could not be established at this time.  Your transactions will be stored and can be sent in when you have a stable network connection by executing the " + getClearQueueName() + " event.";
                return new AlertDialog.Builder(this).setTitle(R.string.network_unavailable).setMessage(msgText).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        networkDialogShowing = false;
                    }
                }).create();

            case 1:

                SharedPreferences appPrefs = getSharedPreferences("uFollowit", MODE_PRIVATE);
                String formatString = getString(R.string.docs_pending_warning_msg);
                // The format receives appfield1 twice and the pending count as text, with
                // "(unknown)" used when appfield1 is missing.
                msgText = String.format(formatString, appPrefs.getString("appfield1", "(unknown)"), Integer.valueOf(docPendingCount).toString(), appPrefs.getString("appfield1", "(unknown)"));
                return new AlertDialog.Builder(this).setTitle(R.string.docs_pending_warning).setMessage(msgText).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK deletes the stored jpg images and keeps the screen open. Cancel
                        // finishes it.
                        deleteImages();


                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ufimobile.this.finish();
                    }
                }).create();


            default:

                SharedPreferences appPrefset = getSharedPreferences("uFollowit", MODE_PRIVATE);
                formatString = getString(R.string.getting_started_msg);
                // Getting started is filled with the appfield1 label (default "ClientID") and the
                // name of event 0. It needs at least one event loaded.
                msgText = String.format(formatString,
                        appPrefset.getString("appfield1_label", "ClientID"),
                        AppState.eventNames[0]
                );
                Log.d(logTag, "test msg " + msgText);
                return new AlertDialog.Builder(this).setTitle(R.string.getting_started).setMessage(msgText).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One menu entry, and any selection opens OrderDetail.
        menu.add("Edit App Settings");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d(logTag, " onDestroy ");
        // Stops the GPS listener here as well as in onStop.
        AppState.stopGpsListener();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Log.d(logTag, "option menu item selected " + item.toString());
        startActivity(new Intent(this, OrderDetail.class));
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, " onPause ");


    }

    /**
     * Runs on every return to the foreground. It refreshes the static context, the terms prompt,
     * the queue count and the list. It re-reads only the two background colour fields. The
     * gradient drawn in onCreate is left as it is.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ufimobile.context = this;
        AppState.startGpsListener();
        SharedPreferences appPrefs = getSharedPreferences("uFollowit", MODE_PRIVATE);
        Log.d(logTag, "onresume tc " + appPrefs.getString("tc_agreed", ""));
        if (!appPrefs.getString("tc_agreed", "").equals("yes")) {
            Log.d(logTag, "tc_agreed " + appPrefs.getString("tc_agreed", ""));
            Log.d(logTag, "onresume tc going to show dialog");
            showDialog(9);
        }
        // The count is refreshed because other screens may have queued or sent records, and the
        // list's ClearQueue state depends on it.
        dbHandler = new ShipDbHelper(context);
        dbCount = (int) dbHandler.getRecordCount();
        Log.d(logTag, "onresume dbcount " + dbCount);
        adapter.notifyDataSetChanged();
        try {
            bkgColor1 = Color.parseColor("#"
                    + appPrefs
                    .getString("AppBkgrndClr", "FFFFFF"));
            bkgColor2 = Color.parseColor("#"
                    + appPrefs
                    .getString("AppBkgrndClr2", "FFFFFF"));
        } catch (IllegalArgumentException e) {
            Log.v(logTag,"Could not use C1 or C2 " + appPrefs
                    .getString("AppBkgrndClr", "FFFFFF") + "   " + appPrefs
                    .getString("AppBkgrndClr2", "FFFFFF"));
            bkgColor1 = Color.parseColor("#" + "FFFFFF");
            bkgColor2 = Color.parseColor("#" + "FFFFFF");
        }
    }

    /**
     * Runs before onResume each time the screen becomes visible. It registers for push messages,
     * checks location providers, restores the clicked row, normalizes the server URLs and reminds
     * about queued transactions.
     */
    @Override
    public void onStart() {
        super.onStart();
        try{
            ufimobile.context = this;
        } catch(android.content.ActivityNotFoundException ex){
            Log.d(logTag, ex.toString());
        }

        // Re-counts the queued records before notifying the list.
        dbCount = (int) new ShipDbHelper(this).getRecordCount();

        adapter.notifyDataSetChanged();

        System.gc();
        Log.d(logTag, "onStart");
        AppState.startGpsListener();

        if (checkPlayServices()) {
            Log.d(logTag, "passed playservices");
            gcmInstance = GoogleCloudMessaging.getInstance(this);
            Log.d(logTag, "gcm");
            regId = GcmHelper.getRegistrationId(context);
            Log.d(logTag, "regid" + regId);
            // An empty stored registration id starts GcmRegisterTask in the background. A stored
            // id is reused without registering again.
            if (regId.isEmpty()) {
                Log.d(logTag, "register");
                new GcmRegisterTask().execute(new String[0]);
            }
        } else {
            Log.d(logTag, "faild playservices");
        }

        String provider = Settings.Secure.getString(getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // With no allowed location provider, dialog 8 offers the settings screen.
        if (provider == null || provider.equals("")) {
            // all location providers are disabled
            showDialog(8);
        } else {

            Log.v(logTag, " Location providers: " + provider);
        }

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr
                .getActiveNetworkInfo();
        if (activeNetwork != null
                && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            // notify user you are online
            Log.d(logTag, "INTERNET ACCESSIBLE");
        }
        // Undoes the click highlight once the launched screen returns, using the colour saved at
        // click time.
        if(rowSelected){
            // restore the background of the last selected row
            selectedRow.setBackgroundColor(selectedRowColor);

        }

        SharedPreferences appPrefs = getSharedPreferences("uFollowit", MODE_PRIVATE);
        try {
            bkgColor1 = Color.parseColor("#"
                    + appPrefs
                    .getString("AppBkgrndClr", "FFFFFF"));
            bkgColor2 = Color.parseColor("#"
                    + appPrefs
                    .getString("AppBkgrndClr2", "FFFFFF"));

        } catch (IllegalArgumentException e) {
            Log.v(logTag,"Could not use C1 or C2 " + appPrefs
                    .getString("AppBkgrndClr", "FFFFFF") + "   " + appPrefs
                    .getString("AppBkgrndClr2", "FFFFFF"));
            bkgColor1 = Color.parseColor("#" + "FFFFFF");
            bkgColor2 = Color.parseColor("#" + "FFFFFF");
        }


        AppState.baseUrl = appPrefs.getString("BaseURL",
                AppState.baseUrl);

        AppState.wsUrl = appPrefs.getString("BaseURL",
                AppState.baseUrl) + "/ws/";
        if (!(AppState.baseUrl.contains("http://")
                || AppState.baseUrl.contains("https://"))) {
            AppState.baseUrl = "https://" + AppState.baseUrl;
            AppState.wsUrl = "https://" + AppState.wsUrl;
        }

        // Reminds only at every tenth queued record: 10, 20 or 30 show the toast, 15 does not. The
        // timer calls show about once a second for 6 s, keeping the long toast visible.
        if(dbCount > 0 && dbCount%10 == 0){
            Toast toast = Toast.makeText(context, "You have pending transactions in the application queue.  Execute the "+getClearQueueName()+" event to try and send the pending transactions.",
                    Toast.LENGTH_LONG);
            new CountDownTimer(6000, 1000) {
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                public void onFinish() {
                    toast.show();
                }
            }.start();
        }
        // Refreshed because appfield1 can change in other screens while this one is stopped.
        tripNumberView
                .setText(appPrefs.getString("appfield1_label",
                        "") + ": " + appPrefs
                        .getString("appfield1",
                                this.getString(R.string.unknown)));

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(logTag, " onStop ");
        // Stopped whenever the screen is no longer visible and restarted in onStart.
        AppState.stopGpsListener();

    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        Log.d(logTag, " onUserLeaveHint ");
        // Also stops GPS when the user leaves by choice, e.g. with the home key, before onStop.
        AppState.stopGpsListener();
    }





    /**
     * Raw AsyncTask. doInBackground runs checkAuthorization on a worker thread and stores the
     * outcome in authorized. onPostExecute then runs onAuthResult on the UI thread, which reads
     * it. The context passed in must be an Activity, since onAuthResult casts it.
     */
    protected class AuthChecker extends AsyncTask {

        private Context context;
        boolean authorized;
        public AuthChecker(Context context){
            this.context = context;
        }
        protected Void checkAuthorization(ufimobile... mainActivity) {
            // Raises only this worker thread's priority, to finish the check sooner.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            Log.d(logTag,"check_authorized");
            authorized = new AppState(ufimobile.this).authenticateDevice();
            if(authorized){
                Log.d(logTag,"DEVICE AUTHORIZED");
            } else {
                Log.d(logTag,"DEVICE NOT AUTHORIZED");
            }
            return null;
        }
 /**
  * A failed check shows AppState.lastError. Its OK button brings Registration to the front and
  * finishes this screen. When the check succeeds but appfield1 is still unset, the getting-started
  * dialog 0 appears. Afterwards, if AppState.eventsLoaded is set, the list is rebuilt.
  */
 protected void onAuthResult(Void nothing)  {
     SharedPreferences appPrefs = getSharedPreferences("uFollowit", MODE_PRIVATE);
     Log.d(logTag, "authorize postexecute");
     if(authorized==false){
         Log.d(logTag, "show dialog is not authorized");
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setTitle("Authentication Failed");
         builder.setMessage("" + AppState.lastError);

         builder.setPositiveButton("Ok",
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         startActivity(new Intent(ufimobile.this, Registration.class)
                                 .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                         finish();
                         return;
                     }
                 });
         builder.show();
     }else {
         if(appPrefs.getString("appfield1", "unknown").equals("unknown")){
             showDialog(0);
         }

     }
     Log.d(logTag, "EventDetUpdated " + AppState.eventsLoaded);
     // The flag is cleared before the rebuild, so a later run only rebuilds again if eventsLoaded
     // is set anew. The finishing check avoids touching a closing screen.
     if (AppState.eventsLoaded && !((Activity) context).isFinishing()) {
         AppState.eventsLoaded = false;
         Log.e(logTag, "Start Event update ");

         ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
         Log.d(logTag, "EventCount " + AppState.eventCount);
         for (int i = 0; i < AppState.eventCount; i++) {
             // HashMap<String,String> to bind the list on screen
             HashMap<String, String> item = new HashMap<String, String>();
             item.put("id", "" + i);
             item.put("title", AppState.eventNames[i]);

             item.put("bkcolor", AppState.eventBkgroundClrs[i]);
             item.put("txtcolor", AppState.eventBtnTxtClrs[i]);
             eventList.add(item);
         }
         // A new adapter replaces the list's adapter. The static adapter field keeps the one from
         // onCreate.
         LazyImageAdapter adapter1 = new LazyImageAdapter((Activity) context, eventList);
         if (!((Activity) context).isFinishing()) {
             listView.setAdapter(adapter1);
             adapter1.notifyDataSetChanged();
         }
         final Toast toast = Toast.makeText(context, "Your application profile has been successfully updated", Toast.LENGTH_LONG);
         // Shows the long toast about once a second over 2 s to confirm the profile update.
         new CountDownTimer(2000, 1000) {
             public void onTick(long millisUntilFinished) {
                 toast.show();
             }

             public void onFinish() {
                 toast.show();
             }
         }.start();
     }

    }

        @Override
        protected Object doInBackground(Object[] params) {
            // The untyped params array is cast to ufimobile[], which matches the empty array
            // passed from onCreate.
            return checkAuthorization((ufimobile[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAuthResult((Void)result);
        }
    }


    /**
     * Fetches a string from AppState on a worker thread and Base64-decodes it into image bytes. On
     * the UI thread it sets them as the ad bitmap.
     */
    protected class AdImageLoader extends AsyncTask {
        byte[] adImageBytes = null;

        protected Void loadAdImage(ufimobile... params) {
        	Log.d(logTag, "after imageview");
        	// The fetched text is decoded as Base64 image bytes, not opened as a URL.
        	adImageBytes = Base64.decode(new AppState(ufimobile.this).fetchAdImageUrl().getBytes(), Base64.DEFAULT);
        	  return null;
        }

        protected void showAdImage(Void nothing) {
            // Null or empty bytes leave the ad view's current image in place.
            if(adImageBytes !=null && adImageBytes.length > 0) {
            	adImageView.setImageBitmap(BitmapFactory.decodeByteArray(adImageBytes, 0, adImageBytes.length));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAdImage((ufimobile[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showAdImage((Void)result);
        }
    }

}
