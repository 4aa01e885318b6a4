/*
 * Holds the app's shared state in static fields and talks to the tracking web service over SOAP.
 * Building an AppState sets the static context and creates the HTTP client, so one must exist
 * before any static helper that reads context runs, such as getBestLocation, getPhoneNumber or
 * getDeviceImei. registerDevice and authenticateDevice fetch a configuration document, parse it
 * into the document and event template arrays and into preference keys, and persist the arrays
 * with storeDocData and storeEventData; loadDocData and loadEventData read the same keys back. The
 * event, location and document requests build envelopes by string concatenation, escape free text
 * through xmlText and read the reply's return element. The image helpers recompress JPEG files in
 * place and Base64-encode them for upload, while SpeedListener keeps the shared speed and moving
 * flags current from GPS fixes.
 */
package com.altavo.ufimobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every template array and counter is static, so all instances and all callers share one copy.
 * Only httpContext and httpClient belong to an instance, which is why the request methods are
 * instance methods while the file and preference helpers are static.
 */
@SuppressLint("SimpleDateFormat") public class AppState {

    static String baseUrl = "https://www.tracker.example";
    /**
     * Computed once, when the class is initialised, from the initial baseUrl. Every request URL in
     * this class is this value with a service script name appended.
     */
    static String wsUrl = baseUrl + "/ws/";
    /**
     * The constructor replaces this with the app's log name resource plus -conduit. Static helpers
     * that run before any instance exists log under the initial tag.
     */
    private static String logTag = "ufimobile-conduit";

    /**
     * Set by the constructor and read by the static helpers. getBestLocation, getPhoneNumber and
     * getDeviceImei throw NullPointerException when no AppState has been built yet;
     * stopGpsListener only logs that exception.
     */
    static Context context;
    /**
     * Every request method of an instance uses this one context and client, so requests made
     * through the same AppState all go through the same connection handling.
     */
    HttpContext httpContext;
    HttpClient httpClient;

    public static int capturedImageWidth = 0;
    public static int capturedImageHeight = 0;
    static double spareSpeed = 0.00;

    /**
     * Written only by SpeedListener. It is true while the last GPS fix that carried a speed was
     * above 2.2, and false otherwise.
     */
    static boolean moving = false;
    static boolean movingWarningAccepted = false;

    /**
     * authenticateDevice sets this to true each time an EventDetails element closes. Nothing in
     * this class resets it.
     */
    public static boolean eventsLoaded = false;
    /**
     * The last speed reported by a GPS fix, in metres per second, as Location.getSpeed returns it.
     * It keeps its value while fixes arrive without a speed.
     */
    static double currentSpeed = 0.00;
    static double spareDouble = 0.00;
    /**
     * startGpsListener and stopGpsListener share this single listener object, so removeUpdates
     * unregisters exactly the object that was registered.
     */
    static LocationListener speedListener = new SpeedListener();
    public static int docTotal = 0;

    /**
     * Set to the number of EventDetails elements parsed. The load and store loops run from 0
     * through this value inclusive, so they also write and read the slot just after the last
     * event.
     */
    public static int eventCount = 0;
    public static int docCount = 0;
    /**
     * Holds the text of the last error element seen by authenticateDevice. It keeps that text
     * until a later error overwrites it.
     */
    public static String lastError = "";
    /**
     * Holds the text of the last active element seen by authenticateDevice. The value 0 makes that
     * call return false; any other value lets parsing go on.
     */
    public static String activeCode = "";
    /**
     * compressUnderLimit starts from this JPEG quality. The default is 70, and it is replaced by
     * the configuration's ImageHi value and by loadDocData's storeDocImgHi key.
     */
    public static int imageHiQuality = 70;


    /**
     * Holds the text of the AppImgConvert configuration element. It is persisted and reloaded
     * under the AppImgConvert preference key.
     */
    public static String imgConvertSetting = "";


    /**
     * These are parallel arrays indexed by document-template position. They are filled in element
     * order by registerDevice or authenticateDevice, and their length of 50 caps the number of
     * templates.
     */
    public static String[] docNames = new String[50];
    public static String[] docTypes = new String[50];
    /**
     * The second index is the prompt position within a template. Parsing and persistence use
     * positions 0 to 4 of the six allocated.
     */
    public static String[][] docPrompts = new String[50][6];
    public static String[][] docPromptTexts= new String[50][6];
    public static String[][] docPromptMasks= new String[50][6];
    /**
     * Holds each template's JPEG quality, taken from an ImageLo value inside DocDetails.
     * loadDocData uses 40 when an entry is missing.
     */
    public static int[] docImgLo= new int[50];
    /**
     * Counts, per template, the prompts whose PromptMask has been parsed. clearDocData resets
     * every count to 0.
     */
    public static int[] docPromptCounts= new int[50];
    public static String[] docPrePrinted = new String[50];
    public static String[] docFieldValues = new String[6];
    public static String[] eventFieldValues = new String[6];
    /**
     * The event template arrays are parallel and indexed like the document ones. They are filled
     * from EventDetails elements in the configuration reply.
     */
    public static String[] eventNames = new String[50];
    public static String[][] eventPrompts = new String[50][6];
    public static String[][] eventPromptTexts = new String[50][6];
    public static String[][] eventPromptMasks = new String[50][6];
    public static int[] eventPromptCounts = new int[50];
    public static String[] eventWsNames = new String[50];
    /**
     * Holds each event's AppProcedure text. reportEvent reads the entry at
     * ufimobile.selectedPosition to decide whether to search the document names for POD.
     */
    public static String[] eventProcedures = new String[50];
    public static String[] eventIcons = new String[50];
    public static String[] eventBkgroundClrs = new String[50];
    public static String[] eventBtnTxtClrs = new String[50];
    /**
     * Holds each event template's BarcodeType. storeEventData does not write it, so the values
     * exist only after a configuration has been parsed in the current process.
     */
    public static String[] barcodeTypes = new String[50];

    /**
     * Besides creating the HTTP objects, the constructor overwrites the static context and logTag.
     * The most recently constructed instance therefore decides which Context every static helper
     * uses.
     */
    public AppState(Context c)
    {
        context = c;
        logTag = (context.getString(R.string.log_app_name)) + "-conduit";
        httpContext = new BasicHttpContext();
        httpClient = new DefaultHttpClient();

    }


    /**
     * Rewrites the image at imageFilePath in place as a full-resolution JPEG of quality cFactor,
     * which Bitmap.compress takes as 0 to 100. It returns false only when the file exists but
     * cannot be decoded. A null path or a missing file still returns true, and compressUnderLimit
     * relies on false to end its loop.
     */
    public static Boolean compressImage(String imageFilePath, int cFactor)
    {
        if (imageFilePath != null) {
            File file = new File(imageFilePath);
            if (file.exists()) {
                long length = file.length();
                long kbSize = (length / 1024);
                Log.d(logTag, "FileSize  " +  kbSize);

                Log.d(logTag, "image location " +  imageFilePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, which
                // halves the decode memory. The JPEG written afterwards has no alpha channel
                // anyway.
                options.inPreferredConfig =  Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                // Gives the decoder a 16 KB scratch buffer to use while it reads the file.
                options.inTempStorage = new byte[16 * 1024];
                Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath,options);
                // A file that is not a decodable image is kept as it is
                if (bitmap == null) return false;

                // The file is rewritten in place with the recompressed image
                file.delete();
                try {
                    Log.d(logTag, "Compression Quality " +  cFactor);
                    FileOutputStream fOut = new FileOutputStream(imageFilePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, cFactor, fOut);
                    fOut.close();
                }
                catch (Exception e)
                {
                    Log.d(logTag, "Compression  " + e.toString());
                }
                // recycle frees the pixel memory immediately instead of waiting for garbage
                // collection, so the bitmap must not be touched after this line.
                bitmap.recycle();
                File file2 = new File(imageFilePath);
                long length2 = file2.length();
                long kbSize2 = (length2 / 1024);
                Log.d(logTag, "FileSize  " +  kbSize2);
            }
        }
        return true;
    }


    /**
     * Builds an identifier from three device values and does not store it. The high 64 bits are
     * the ANDROID_ID hash; the low 64 bits combine the device id hash, shifted into the top half,
     * with the SIM serial hash. The same inputs always produce the same UUID text.
     */
    public static String getDeviceUuid(Context context) {

        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with an empty string turns a null id into the text null, so hashCode below
        // never runs on a null reference.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = ""
                + android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(
                androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    /**
     * Performs the same in-place JPEG rewrite as compressImage, but decodes with inSampleSize 2.
     * For example, a 4000 by 3000 photo is written back as 2000 by 1500, a quarter of the pixels,
     * before the quality setting is applied.
     */
    public static Boolean compressImageHalfSize(String imageFilePath, int cFactor)
    {
        if (imageFilePath != null) {
            File file = new File(imageFilePath);
            if (file.exists()) {
                long length = file.length();
                long kbSize = (length / 1024);
                Log.d(logTag, "FileSize  " +  kbSize);

                Log.d(logTag, "image location " +  imageFilePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig =  Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inTempStorage = new byte[16 * 1024];
                // Decode at half width and height
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath,options);
                // A file that is not a decodable image is kept as it is
                if (bitmap == null) return false;

                file.delete();
                try {
                    Log.d(logTag, "Compression Quality " +  cFactor);
                    FileOutputStream fOut = new FileOutputStream(imageFilePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, cFactor, fOut);
                    fOut.close();
                }
                catch (Exception e)
                {
                    Log.d(logTag, "Compression  " + e.toString());
                }
                bitmap.recycle();
                File file2 = new File(imageFilePath);
                long length2 = file2.length();
                long kbSize2 = (length2 / 1024);
                Log.d(logTag, "FileSize  " +  kbSize2);
            }
        }
        return true;
    }


    /**
     * Restores the document templates that storeDocData wrote to the shared preference file. It
     * uses the same key names, so the two methods must change together. Missing keys fall back to
     * empty strings, 0 prompts, quality 40 per template and quality 70 overall.
     */
    public static void loadDocData(Context taskContext)
    {
        Log.d(logTag, "test  getdoc");
        SharedPreferences prefs;
        prefs= taskContext.getSharedPreferences("uFollowit", 0);

        imgConvertSetting= prefs.getString("AppImgConvert","");
        docCount = prefs.getInt("storeDocCount",0);
        imageHiQuality = prefs.getInt("storeDocImgHi",70);

        // The loop runs through docCount inclusive and reads docCount + 1 slots, the same range
        // storeDocData writes.
        for (int i=0;i<=docCount;i++)
        {
            docNames[i] = prefs.getString("storeDocName"+i,"");
            docTypes[i] = prefs.getString("storeDocType"+i,"");
            docImgLo[i] = prefs.getInt("storeDocImgLo"+i,40);
            docPrePrinted[i] = prefs.getString("storePrePrinted"+i,"");
            for (int j=0;j<=4;j++)
            {

                // Each key appends i and then j. Because j is always a single digit, the last
                // character of the key is j, so no two (i, j) pairs share a key; for example,
                // template 12, prompt 3 gives storeDocPrompt123.
                docPrompts[i][j] = prefs.getString("storeDocPrompt"+i+j,"");
                docPromptMasks[i][j] = prefs.getString("storeDocMask"+i+j,"");
                docPromptTexts[i][j] = prefs.getString("storeDocText"+i+j,"");
            }
            docPromptCounts[i] = prefs.getInt("storeDocPcnt"+i,0);
        }

    }


    /**
     * Chooses between the last known network fix and the last known GPS fix without requesting new
     * ones, so the result can be stale, or null when neither provider has a fix. A fix counts as
     * fresh when it is under three minutes old. A fresh GPS fix wins, then a fresh network fix,
     * then whichever of the two is newer.
     */
    static Location getBestLocation()
    {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location locationCell = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location location;
        long NewGPSGoodFor = 3 * 60 * 1000;	//3 minutes;

        if ( locationGps != null &&  locationCell != null)
        {

            // Fixes stamped after FIXAGE count as fresh. For example, at a current time of
            // 1,000,000 ms FIXAGE is 820,000, so a GPS fix stamped 900,000 is fresh and is
            // returned, while one stamped 800,000 falls through to the network check.
            long FIXAGE = new Date().getTime() - NewGPSGoodFor;


            if(FIXAGE<locationGps.getTime())
            {
                Log.d(logTag, "gps loc" );
                location = locationGps;
            }
            else if(FIXAGE<locationCell.getTime())
            {
                Log.d(logTag, "cell tower" );
                location = locationCell;
            }
            else if(locationGps.getTime() < locationCell.getTime())
            {
                // Both fixes are stale at this point. The network fix is chosen only when its time
                // is strictly later, so equal times go to GPS.
                Log.d(logTag, "return best available1" );
                location = locationCell;
            }
            else
            {
                Log.d(logTag, "worst case" );
                location = locationGps;
            }


        }
        else if(locationGps != null)
        {
            // Only the GPS provider has a fix, so it is returned whatever its age.
            Log.d(logTag, "worst case" );
            location = locationGps;
        }
        else
        {
            // This branch covers both the network-only case and the case with no fix at all; in
            // the latter the method returns null, and callers check for null before use.
            Log.d(logTag, "return best available2" );
            location = locationCell;
        }
        return location;
    }

    /**
     * Returns the file's bytes as Base64 text. A null path, a missing file or a read failure gives
     * an empty string. The file is left in place, unlike with readAndDeleteFile and
     * readCompressedFile.
     */
    public static String readEncodedFile(String imageFilePath)
    {
        Log.d(logTag, "imageFilePath " + imageFilePath);
        String encodedString = "";
        if(imageFilePath!=null)
        {
            File destFile = new File(imageFilePath);

            if (destFile.exists())
            {
                byte[] buffer = null;
                FileInputStream fileIn = null;
                try {
                    // The whole file is held in one array sized from its length, so it must fit
                    // both in memory and in an int. The Base64 text then needs roughly another
                    // third on top of that.
                    buffer = new byte[(int)destFile.length()];
                    fileIn = new FileInputStream(imageFilePath);
                    int read = 0;
                    // read may return fewer bytes than requested, so it is called repeatedly until
                    // the buffer is full or the stream ends.
                    while (read < buffer.length) {
                        int count = fileIn.read(buffer, read, buffer.length - read);
                        if (count < 0) {
                            break;
                        }
                        read+=count;
                    }
                    fileIn.close();
                    // Base64.DEFAULT inserts a line break after every 76 output characters, so the
                    // encoded text carries newlines when it is placed inside DocImage or
                    // SignImage.
                    encodedString = new String( Base64.encode(buffer, Base64.DEFAULT));

                    buffer = null;
                    System.gc();
                } catch (IOException ex) {
                    Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                }
                finally {
                    try {
                        fileIn.close();
                    } catch (IOException ex) {
                        Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            else
            {
                encodedString = "";
            }
        }
        else {
            encodedString = "";
        }
        return encodedString;
    }


    /**
     * Restores the event templates written by storeEventData, using the same keys. barcodeTypes is
     * not restored because storeEventData never writes it.
     */
    public static void loadEventData(Context context)
    {

        Log.d(logTag, "getting EventData for offline use  ");
        SharedPreferences prefs;
        prefs= context.getSharedPreferences("uFollowit", 0);
        // When storeEventCount is missing, the current eventCount serves as the default, so a
        // count already held in memory survives instead of dropping to 0.
        eventCount = prefs.getInt("storeEventCount",eventCount);
        for (int i=0;i<=eventCount;i++)
        {
            eventNames[i] = prefs.getString("storeEventName"+i,"");
            for (int j=0;j<=4;j++)
            {
                eventPrompts[i][j] = prefs.getString("storeEventPrompt"+i+j,"");
                eventPromptTexts[i][j] = prefs.getString("storeEventPromptText"+i+j,"");
                eventPromptMasks[i][j] = prefs.getString("storeEventPromptMask"+i+j,"");

            }
            eventWsNames[i] = prefs.getString("storeEventwsEvent"+i,"");
            eventProcedures[i] = prefs.getString("storeEventAppProcedure"+i,"");
            eventIcons[i] = prefs.getString("storeEventIcon"+i,"");
            eventBkgroundClrs[i] = prefs.getString("storeEventBtnBkgroundClr"+i,"");
            eventBtnTxtClrs[i] = prefs.getString("storeEventBtnTxtClr"+i,"");
            eventPromptCounts[i] = prefs.getInt("storeEventPcnt"+i,0);
        }

    }

    /**
     * Shrinks the file until it is at most 1500 KB. It starts at imageHiQuality and lowers the
     * quality by 10 on each pass. Passes on files above 2600 KB, and all passes once the quality
     * is below 11, also halve the dimensions. The method always returns true, and a missing file
     * reads as length 0, so the loop is skipped.
     */
    public static Boolean compressUnderLimit(String imageFilePath)
    {
        if (imageFilePath != null) {
            File file = new File(imageFilePath);
            long length = file.length();
            // Sizes are whole kilobytes rounded down. A file of 1,537,023 bytes counts as 1500 KB
            // and already meets the limit.
            long kbSize = (length / 1024);
            Log.d(logTag, "FileSize  " +  kbSize);

            Log.d(logTag, "Compression Quality " +  imageHiQuality);
            // Example with imageHiQuality 70 and a 3000 KB file: the first pass halves the image
            // at quality 70 because 3000 is above 2600. If the result is 1800 KB, later passes run
            // at full size with quality 60, then 50, until the file is 1500 KB or less.
            int cFactor = imageHiQuality;
            // Recompress with decreasing quality until the file is at most 1500 KB
            while (kbSize>1500)
            {
                Log.d(logTag, "compressing  " );
                // Stops when the file cannot be recompressed, which leaves it unchanged
                if(kbSize>2600 || cFactor<11) {
                    if (!compressImageHalfSize(imageFilePath,cFactor)) break;
                }
                else if (!compressImage(imageFilePath,cFactor)) break;

                length = file.length();
                kbSize = (length / 1024);
                Log.d(logTag, "FileSize  " +  kbSize);
                // After a pass at quality 10 the next value would be 0, which is replaced by 5.
                // Every pass after that uses 5 and halves the dimensions, until the limit is met
                // or compressImageHalfSize returns false.
                cFactor = cFactor - 10;
                if (cFactor<1) cFactor=5;
            }
        }
        return true;
    }

    /**
     * Unregisters speedListener from the location service. Any failure, including a null static
     * context, is logged and not rethrown.
     */
    public static void stopGpsListener()
    {
        try {
            LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            mlocManager.removeUpdates(speedListener);
        }
        catch (Exception e )
        {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. Any exception,
     * such as a missing network-state permission, yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch(Exception e) { return false; }
    }



    /**
     * Works like readEncodedFile, but deletes the file once its Base64 text exists, so a second
     * call for the same path returns an empty string. A read failure skips the delete, keeps the
     * file and returns the empty string.
     */
    public static String readAndDeleteFile(String imageFilePath)
    {
        String encodedString = "";
        if (imageFilePath != null)     {
            File destFile = new File(imageFilePath);

            // File.length returns 0 for a missing file, so this size log runs even before the
            // existence check below.
            long length = destFile.length();
            long kbSize = (length / 1024);
            Log.d(logTag, "FileSize  " +  kbSize);


            if (destFile.exists())    {
                byte[] buffer = null;
                FileInputStream fileIn = null;
                try {
                    buffer = new byte[(int) destFile.length()];
                    fileIn = new FileInputStream(imageFilePath);
                    int read = 0;
                    while (read < buffer.length) {
                        int count = fileIn.read(buffer, read, buffer.length - read);
                        if (count < 0) {
                            break;
                        }
                        read += count;
                    }
                    fileIn.close();
                    encodedString = new String(Base64.encode(buffer, Base64.DEFAULT));

                    // Deleting after encoding means the file is removed only when its contents are
                    // already held in encodedString.
                    if (destFile.exists()) destFile.delete();

                    buffer = null;
                    System.gc();
                } catch (IOException ex) {
                    Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    try {
                        fileIn.close();
                    } catch (IOException ex) {
                        Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        return encodedString;
    }


    /**
     * Registers speedListener for every GPS fix, with zero minimum time and zero minimum distance.
     * It goes through ufimobile.context rather than the static context. A missing location
     * permission or an unknown provider raises an exception that is only logged, and the listener
     * then stays unregistered.
     */
    public static void startGpsListener()
    {
        try {
            Log.d(logTag,  "  StartGPSListener ");
            // This null check only logs. The next line still dereferences ufimobile.context, and
            // the resulting exception lands in the generic catch.
            if (ufimobile.context == null) Log.d(logTag,  "  context null ");
            LocationManager mlocManager = (LocationManager) ufimobile.context.getSystemService(Context.LOCATION_SERVICE);
            Criteria c = new Criteria();
            c.setSpeedRequired(true);
            mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, speedListener);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(logTag, " location manager error2 " + e);

        }
        catch (Exception e)
        {
            Log.e(logTag, " location manager error " + e);
        }
    }

    /**
     * Chooses the caller number sent with requests. The SIM line number is used when it is
     * non-empty and differs from the two literal numbers below. When it equals one of them, a
     * non-empty stored phone_number takes over, or else that number itself is returned. With no
     * telephony service, a null or empty line number, or any exception, the stored phone_number is
     * returned, with the literal default.
     */
    static String getPhoneNumber()
    {

        String phoneNumberResult= "";
        TelephonyManager tm = null;

        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        SharedPreferences prefs;
        prefs= context.getSharedPreferences("uFollowit", 0);

        try
        {
            if (tm != null) {
                if (tm.getLine1Number() != null) {
                    if (tm.getLine1Number().length() > 0) {
                        if ((!tm.getLine1Number().equals("15555215554"))&&(!tm.getLine1Number().equals("5555215554"))) //skip the emulator's number
                        {
                            phoneNumberResult=tm.getLine1Number();
                        }
                        else
                        {
                            // The stored value is first checked with an empty default, so when the
                            // next line runs the stored value is non-empty and the literal default
                            // there is never returned.
                            if (!prefs.getString("phone_number","").equals(""))
                            {
                                phoneNumberResult=prefs.getString("phone_number","15555215554");
                            }
                            else
                            {
                                phoneNumberResult=tm.getLine1Number();
                            }
                        }
                    }
                    else {
                        phoneNumberResult=prefs.getString("phone_number","15555215554");
                    }
                } else {
                    phoneNumberResult=prefs.getString("phone_number","15555215554");
                }
            } else {
                phoneNumberResult=prefs.getString("phone_number","15555215554");
            }
        }
        catch (Exception e)
        {
            Log.d(logTag, " getPhoneNumber error " + e);
            phoneNumberResult=prefs.getString("phone_number","15555215554");
        }

        return phoneNumberResult;

    }

    /**
     * Prepares an image for upload and removes it from disk. While the file is above 1800 KB it is
     * re-encoded at half size and quality 10; then it is returned as Base64 and deleted. An image
     * that cannot be decoded stops the shrinking and is sent at its current size, and a missing
     * file yields an empty string.
     */
    public static String readCompressedFile(String imageFilePath)
    {
        String encodedString = "";
        if(imageFilePath!=null)
        {
            File destFile = new File(imageFilePath);

            long length = destFile.length();
            long kbSize = (length / 1024);
            Log.d(logTag, "FileSize  " +  kbSize);

            // Every pass uses quality 10 and halves the dimensions, however far over the limit the
            // file is. A 4000 KB photo is re-decoded at half width and height on each pass until
            // it is 1800 KB or less.
            while (kbSize>1800)
            {
                Log.d(logTag, "compressing  " );
                if (!compressImageHalfSize(imageFilePath,10)) break;
                length = destFile.length();
                kbSize = (length / 1024);
                Log.d(logTag, "FileSize  " +  kbSize);
            }

            if (destFile.exists())
            {
                byte[] buffer = null;
                FileInputStream fileIn = null;
                try {
                    buffer = new byte[(int)destFile.length()];
                    fileIn = new FileInputStream(imageFilePath);
                    int read = 0;
                    while (read < buffer.length) {
                        int count = fileIn.read(buffer, read, buffer.length - read);
                        if (count < 0) {
                            break;
                        }
                        read+=count;
                    }

                    fileIn.close();
                    encodedString = new String( Base64.encode(buffer, Base64.DEFAULT));

                    if (destFile.exists()) destFile.delete();


                    buffer = null;
                    System.gc();
                } catch (IOException ex) {
                    Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                }
                finally {
                    try {
                        fileIn.close();
                    } catch (IOException ex) {
                        Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            else
            {
                encodedString = "";
            }
        }
        else {
            encodedString = "";
        }
        return encodedString;
    }

    /**
     * Returns the device id cached under the phoneid preference, looking it up only while the
     * cache holds the sentinel text null. The lookup tries the telephony device id first, then a
     * device_id entry in a second preference file, and then ANDROID_ID when the telephony id is
     * null. It caches whichever value it obtains.
     */
    public static String getDeviceImei() {

        Log.d(logTag, "start getimei");
        SharedPreferences prefs;
        prefs= AppState.context.getSharedPreferences("uFollowit", 0);

        String storedImei;
        // The text null, which is also the default for a missing key, marks the id as not cached
        // yet.
        storedImei = prefs.getString("phoneid","null");
        String imeiResult;

        if (storedImei.equals("null"))        {
            Log.d(logTag, "getimei is null");
            SharedPreferences.Editor prefEditor;
            prefEditor = AppState.context.getSharedPreferences("uFollowit", 0).edit();
            // The telephony service is taken from ufimobile.context, while the preferences above
            // come from AppState.context, so both contexts must be set.
            TelephonyManager telephonyManager = (TelephonyManager)ufimobile.context.getSystemService(Context.TELEPHONY_SERVICE);
            imeiResult = telephonyManager.getDeviceId();
            Log.d(logTag, "test device results");
            try {
                // getDeviceId() may return null, which lands in the catch below
                if (!(imeiResult.equals("")) && (imeiResult.length() >= 2))
                {
                    Log.d(logTag, "storing imei from phone");
                    // Only a telephony id of at least two characters is cached directly.
                    prefEditor.putString("phoneid", imeiResult);
                    prefEditor.commit();
                }
                else
                {
                    Log.d(logTag, "after if");
                    // This branch handles an empty or one-character id. getString can return null
                    // here, and putting null through the editor acts like remove, so the next call
                    // repeats the whole lookup.
                    SharedPreferences prefs2 = context.getSharedPreferences("device_id.xml", 0);
                    imeiResult= prefs2.getString("device_id", null);
                    Log.e(logTag, "Going to return device_id rather than IMEI since we where not able to get IMEI");
                    prefEditor.putString("phoneid", imeiResult);
                    prefEditor.commit();
                }
            }
            catch (NullPointerException nPException){
                Log.e(logTag, nPException.toString());
                // Only this catch path, reached when the telephony id is null, returns ANDROID_ID.
                // The other paths fall through to the return below the try.
                imeiResult = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
                Log.i(logTag, "imei is null setting deviceid to " + imeiResult );
                prefEditor.putString("phoneid",imeiResult);
                prefEditor.commit();
                return imeiResult;
            }
            Log.e(logTag, "return last " + imeiResult );
            return imeiResult;
        } else {
            Log.d(logTag, "getimei is not null returning " + storedImei);
            return storedImei;
        }
    }


    /**
     * Formats the current time in UTC as year-month-day and 24-hour hours:minutes:seconds. A new
     * SimpleDateFormat is built on each call because that class is not thread-safe.
     */
    public static String currentUtcTimestamp()
    {
        SimpleDateFormat utcTimeStampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcTimeStampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date currentDateTime = new Date();
        return utcTimeStampFormatter.format(currentDateTime);
    }

    /**
     * Tells the server how many documents to expect for the order held in the appfield
     * preferences, and returns the count the server says it is transmitting. A non-200 status, a
     * transport error or a reply without the expected return element all give 0, so 0 does not
     * distinguish failure from an actual zero.
     */
    public int transmitDocuments(int totalExpected)
    {
        Log.d(logTag, "serverShouldTransmitDocuments" );
        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);

        // client_id falls back to the text unknown when no value has been stored.
        String clientId = prefs2.getString("client_id", "unknown");
        // Java evaluates arguments first, so getPhoneNumber runs on every call, even when
        // phone_number is already stored.
        String pn = prefs2.getString("phone_number", getPhoneNumber());
        if (pn != null && pn.startsWith("1") ) pn = pn.substring(1);	//drop a leading '1'


        String xml = "";

        xml =  xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml =  xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        xml =  xml + "<soap:Body>";
        xml =  xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";

        xml =  xml + "<ClientId>";
        // client_id is inserted without xmlText, unlike the appfield values, so it goes out
        // exactly as stored.
        xml =  xml + clientId;
        xml =  xml + "</ClientId>";

        xml =  xml + "<DeviceIMEI>";
        // When getDeviceImei throws NullPointerException, for example with no static context, the
        // id built by getDeviceUuid from the same context is sent in its place.
        try { xml =  xml + getDeviceImei(); }
        catch(NullPointerException e)
        {
            Log.e(logTag, e.toString()	);
            xml =  xml + getDeviceUuid(context);
        }
        xml =  xml + "</DeviceIMEI>";

        xml =  xml + "<OrderId>";
        // OrderId and AppField1 both carry the appfield1 preference.
        xml =  xml + xmlText(prefs2.getString("appfield1",""));
        xml =  xml + "</OrderId>";

        xml =  xml + "<BarcodeValue>";
        xml =  xml + "";
        xml =  xml + "</BarcodeValue>";

        xml =  xml + "<AppField1>";
        xml =  xml + xmlText(prefs2.getString("appfield1",""));
        xml =  xml + "</AppField1>";

        xml =  xml + "<AppField2>";
        xml =  xml + xmlText(prefs2.getString("appfield2",""));
        xml =  xml + "</AppField2>";

        xml =  xml + "<AppField3>";
        xml =  xml + xmlText(prefs2.getString("appfield3",""));
        xml =  xml + "</AppField3>";

        xml =  xml + "<AppField4>";
        xml =  xml + xmlText(prefs2.getString("appfield4",""));
        xml =  xml + "</AppField4>";

        xml =  xml + "<AppField5>";
        xml =  xml + xmlText(prefs2.getString("appfield5",""));
        xml =  xml + "</AppField5>";

        xml =  xml + "<AppField6>";
        xml =  xml + xmlText(prefs2.getString("appfield6",""));
        xml =  xml + "</AppField6>";

        xml =  xml + "<AppField7>";
        xml =  xml + xmlText(prefs2.getString("appfield7",""));
        xml =  xml + "</AppField7>";

        xml =  xml + "<AppField8>";
        xml =  xml + xmlText(prefs2.getString("appfield8",""));
        xml =  xml + "</AppField8>";

        xml =  xml + "<DocTotal>";
        xml =  xml + totalExpected;
        xml =  xml + "</DocTotal>";

        xml =  xml + "</insert_query>";
        xml =  xml + "</soap:Body>";
        xml =  xml + "</soap:Envelope>";

        HttpPost httpPost = new HttpPost(wsUrl + "oTransmitTriggerWS.php");
        httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");

        HttpResponse response=null;
        HttpEntity rep=null;
        try {
            httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));
            // execute blocks until the server answers, so these request methods must run off the
            // main thread; Android raises NetworkOnMainThreadException for network calls made on
            // it.
            response = httpClient.execute(httpPost,httpContext);
            int status = response.getStatusLine().getStatusCode();
            if(status==200)
            {
                rep = response.getEntity();
                InputStream inputStream = rep.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder str = new StringBuilder();
                String line = null;
                while((line = in.readLine()) != null)
                {
                    str.append(line);
                }
                inputStream.close();
                // The return value is an XML document escaped as text, so the pattern matches the
                // &lt; and &gt; entities literally and captures the digits. For example, a return
                // of
                // &lt;documentSend&gt;&lt;transmitting&gt;3&lt;/transmitting&gt;&lt;/documentSend&gt;
                // yields 3.
                Pattern p1 = Pattern.compile("<return xsi:type=\"xsd:string\">&lt;documentSend&gt;&lt;transmitting&gt;(\\d+)&lt;/transmitting&gt;&lt;/documentSend&gt;</return>");
                Matcher m = p1.matcher(str);
                // The result of find is not checked. Without a match, group throws
                // IllegalStateException, which the last catch logs before the method returns 0.
                m.find();
                return Integer.parseInt(m.group(1).trim());
            }
            else
            {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                // Reading the error body to its end lets the client release the connection before
                // the next request on the same httpClient.
                response.getEntity().writeTo(ostream);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        catch (Exception e3) {
            Log.e(logTag, e3.toString());
            e3.printStackTrace();
        }
        return 0;
    }


    /**
     * Uses the same request and reply handling as transmitDocuments, but every value comes from
     * the arguments instead of the preferences, so a caller can send values other than the current
     * ones. totalExpectedStr is inserted as given, with no escaping or number parsing, and
     * clientId is not escaped either.
     */
    public int transmitDocumentRecord(String totalExpectedStr, String clientId,
                                      String orderId, String appField1, String appField2,
                                      String appField3, String appField4, String appField5,
                                      String appField6, String appField7, String appField8)
    {
        Log.d(logTag, "serverShouldTransmitDocuments" );
        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);

        String xml = "";

        xml =  xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml =  xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        xml =  xml + "<soap:Body>";
        xml =  xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";

        xml =  xml + "<ClientId>";
        xml =  xml + clientId;
        xml =  xml + "</ClientId>";

        xml =  xml + "<DeviceIMEI>";
        try { xml =  xml + getDeviceImei(); }
        catch(NullPointerException e)
        {
            Log.e(logTag, e.toString()	);
            xml =  xml + getDeviceUuid(context);
        }
        xml =  xml + "</DeviceIMEI>";

        xml =  xml + "<OrderId>";
        xml =  xml + xmlText(orderId);
        xml =  xml + "</OrderId>";

        xml =  xml + "<BarcodeValue>";
        xml =  xml + "";
        xml =  xml + "</BarcodeValue>";

        xml =  xml + "<AppField1>";
        xml =  xml + xmlText(appField1);
        xml =  xml + "</AppField1>";

        xml =  xml + "<AppField2>";
        xml =  xml + xmlText(appField2);
        xml =  xml + "</AppField2>";

        xml =  xml + "<AppField3>";
        xml =  xml + xmlText(appField3);
        xml =  xml + "</AppField3>";

        xml =  xml + "<AppField4>";
        xml =  xml + xmlText(appField4);
        xml =  xml + "</AppField4>";

        xml =  xml + "<AppField5>";
        xml =  xml + xmlText(appField5);
        xml =  xml + "</AppField5>";

        xml =  xml + "<AppField6>";
        xml =  xml + xmlText(appField6);
        xml =  xml + "</AppField6>";

        xml =  xml + "<AppField7>";
        xml =  xml + xmlText(appField7);
        xml =  xml + "</AppField7>";

        xml =  xml + "<AppField8>";
        xml =  xml + xmlText(appField8);
        xml =  xml + "</AppField8>";

        //Count of documents generated for this event
        xml =  xml + "<DocTotal>";
        xml =  xml + totalExpectedStr;
        xml =  xml + "</DocTotal>";

        xml =  xml + "</insert_query>";
        xml =  xml + "</soap:Body>";
        xml =  xml + "</soap:Envelope>";

        HttpPost httpPost = new HttpPost(wsUrl + "oTransmitTriggerWS.php");
        httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");

        HttpResponse response=null;
        HttpEntity rep=null;
        try {
            httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));
            response = httpClient.execute(httpPost,httpContext);
            int status = response.getStatusLine().getStatusCode();
            if(status==200)
            {
                rep = response.getEntity();
                InputStream inputStream = rep.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder str = new StringBuilder();
                String line = null;
                while((line = in.readLine()) != null)
                {
                    str.append(line);
                }
                inputStream.close();
                Pattern p1 = Pattern.compile("<return xsi:type=\"xsd:string\">&lt;documentSend&gt;&lt;transmitting&gt;(\\d+)&lt;/transmitting&gt;&lt;/documentSend&gt;</return>");
                Matcher m = p1.matcher(str);
                m.find();
                return Integer.parseInt(m.group(1).trim());
            }
            else
            {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo(ostream);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        catch (Exception e3) {
            Log.e(logTag, e3.toString());
            e3.printStackTrace();
        }

        return 0;

    }



    /**
     * Empties the document templates. Names, types, pre-printed values and prompt slots 0 to 4
     * become null, and prompt counts become 0. docImgLo and docCount are not changed here.
     */
    public void clearDocData(){
        for (int i=0;i<50;i++)
        {	//For 50 available doc types

            docNames[i] = null;
            docPrePrinted[i] = null;
            docTypes[i] = null;
            docPromptCounts[i] = 0;
            for (int j=0;j<5;j++)
            {
                docPrompts[i][j] = null;
                docPromptTexts[i][j] = null;
                docPromptMasks[i][j] = null;
            }
        }
    }

    /**
     * Writes one string preference and commits synchronously, so the value is on disk before the
     * call returns. The parsers call it once for each matching element.
     */
    public void putStringPref(String prefKey, String newVal)
    {

        SharedPreferences.Editor prefEditor;
        prefEditor = context.getSharedPreferences("uFollowit", 0).edit();

        prefEditor.putString(prefKey, newVal).commit();
    }



    /**
     * Sends the best last-known fix through sendLocation with the stored client_id. When
     * getBestLocation returns null, no request is made and the result is false.
     */
    public boolean reportLocation(String c)
    {
        Log.d(logTag, "updateLocation called ");
        boolean wasSuccessful = false;
        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);

        String clientId = prefs2.getString("client_id", "unknown");
        String orderId = prefs2.getString("appfield1", "unknown");

        Location location = getBestLocation();
        Log.d(logTag, "location " + location);
        if (!(location==null)){
            // The coordinates go out as Double.toString text, for example 40.5 and -73.25.
            wasSuccessful = sendLocation(clientId,Double.toString(location.getLatitude()),Double.toString(location.getLongitude()));
        }

        return wasSuccessful;
    }


    /**
     * Posts the coordinates, caller number and device id to the location script. Any 200 reply
     * gives true without its content being examined; other statuses and caught exceptions give
     * false.
     */
    public boolean sendLocation(String clientId,String latitude, String longitude)
    {
        Log.d(logTag, "reportEventQueue called ");
        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);

        String pn = prefs2.getString("phone_number", getPhoneNumber());
        String xml = "";

        Log.d(logTag, "preping xml request");

        xml =  xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml =  xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        xml =  xml + "<soap:Body>";

        xml =  xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";

        xml =  xml + "<ClientId>";
        xml =  xml + clientId;
        xml =  xml + "</ClientId>";

        xml =  xml + "<CallerId>";
        // pn is sent as stored here, without the leading-1 removal the other requests apply.
        xml =  xml + pn;
        xml =  xml + "</CallerId>";

        xml =  xml + "<DeviceIMEI>";
        xml =  xml + getDeviceImei();
        xml =  xml + "</DeviceIMEI>";

        xml =  xml + "<Lat>";
        xml =  xml + latitude;
        xml =  xml + "</Lat>";

        xml =  xml + "<Long>";
        xml =  xml + longitude;
        xml =  xml + "</Long>";

        xml = xml + "</insert_query>";

        xml = xml + "</soap:Body>";
        xml = xml + "</soap:Envelope>";


        HttpPost httpPost = new HttpPost(wsUrl + "MyLocationWS.php");
        httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");

        HttpResponse response=null;
        HttpEntity rep=null;
        try {
            httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));
            response = httpClient.execute(httpPost,httpContext);
            int status = response.getStatusLine().getStatusCode();
            if(status==200)
            {
                rep = response.getEntity();
                InputStream inputStream = rep.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder str = new StringBuilder();
                String line = null;
                while((line = in.readLine()) != null)
                {
                    str.append(line);
                }
                inputStream.close();

                Log.d(logTag, str.toString());
                str.setLength(0);
                return true;

            }
            else
            {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo(ostream);
                Log.e(logTag, ostream.toString());
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        catch (Exception e3) {
            Log.e(logTag, e3.toString());
            e3.printStackTrace();
        }

        System.gc();
        return false;
    }

    // htmlEncode escapes markup characters so a typed value cannot close or open elements.
    // A null value is sent as the text "null", as plain concatenation did.
    static String xmlText(String value) {
        // For example, the value A<B & C is sent as A&lt;B &amp; C.
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    /**
     * Sends one event with its images and fields to the control script and returns the server's
     * verdict. When there is no last-known fix, nothing is sent and the method returns false, even
     * if the caller supplied coordinates. A non-empty image path that yields no Base64 text also
     * returns false before sending; a null or empty path sends an empty DocImage.
     */
    public boolean reportEvent(String xmlv2EventCode, String xmlv1EventCode,
                               String name, String signatureImagePath, String imageFilePath,
                               float overallDistance, int docType, int spareA, int spareB,
                               int scanResult, String disclamerData, String comment,
                               String orderId, String latitude, String longitude, String imageType, String barcodeVal, int readyStatus)
    {


        Log.d(logTag, "reportEvent called ");
        Log.d(logTag, "xml event1    " + xmlv2EventCode );

        boolean wasSuccessful = false;
        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);

        // getBestLocation relies on the static context, which the constructor of this or another
        // instance has set.
        Location location = getBestLocation();

        Log.d(logTag, "location " + location);

        if (!(location == null))     {
            SimpleDateFormat df3;
            df3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df3.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDateTimeString = df3.format(new Date());
            Log.d(logTag, "xml event2" + xmlv2EventCode + "    " + xmlv2EventCode);

            String clientId = prefs2.getString("client_id", "unknown");

            String rating = "";

            // A positive score left by CropProcessing becomes DocRating. A score of zero or below
            // leaves the element empty.
            if (CropProcessing.imageScore > 0) {
                rating = "" + CropProcessing.imageScore;
            }

            String pn = prefs2.getString("phone_number", getPhoneNumber());
            String eventLat=latitude;
            String eventLong=longitude;
            // An empty latitude or longitude is filled from the fix, each on its own, so callers
            // pass empty strings to mean the current position.
            if (eventLat.equals(""))
            {
                eventLat=Double.toString(location.getLatitude());
            }
            if (eventLong.equals(""))
            {
                eventLong=Double.toString(location.getLongitude());
            }
            // Example: code X with xmlv1EventCode exception_traffic is sent as X+2. Any other
            // xmlv1EventCode leaves the code unchanged.
            String xmlv2Event = xmlv2EventCode;

            // Exception events carry their reason as a numeric suffix
            if ("exception_mechanical".equals(xmlv1EventCode)) {
                xmlv2Event += "+1";
            }
            else if ("exception_traffic".equals(xmlv1EventCode)) {
                xmlv2Event += "+2";
            }
            else if ("exception_load".equals(xmlv1EventCode)) {
                xmlv2Event += "+3";
            }
            else if ("exception_weather".equals(xmlv1EventCode)) {
                xmlv2Event += "+4";
            }
            else if ("exception_other".equals(xmlv1EventCode)) {
                xmlv2Event += "+0";
            }

            if (pn != null && pn.startsWith("1") ) pn = pn.substring(1);	//drop a leading '1'
            String str = "";

            // This is the index of the event chosen in ufimobile. It is used below to read
            // eventProcedures, so it must lie within the loaded event templates.
            int choice = ufimobile.selectedPosition;
            //read the signature image
            if((!(signatureImagePath==null)))
            {
                // A missing signature file, like a null path, just leaves SignImage empty and does
                // not fail the call.
                File destFile = new File(signatureImagePath);
                if (destFile.exists()) {
                    FileInputStream fileIn = null;
                    try {
                        byte[] buffer = new byte[(int)destFile.length()];
                        fileIn = new FileInputStream(signatureImagePath);
                        //Must use loop in order to read entire image
                        int read = 0;
                        while (read < buffer.length) {
                            int count = fileIn.read(buffer, read, buffer.length - read);
                            if (count < 0) {
                                break;
                            }
                            read+=count;
                        }
                        fileIn.close();
                        str = new String( Base64.encode(buffer, Base64.DEFAULT));
                        buffer = null;
                        System.gc();
                    } catch (IOException ex) {
                        Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    finally {
                        try {
                            fileIn.close();
                        } catch (IOException ex) {
                            Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }

            Log.d(logTag, "imageFilePath " + imageFilePath);
            String base64image="";
            if(imageFilePath!=null)
            {
                File destFile = new File(imageFilePath);

                if (destFile.exists())
                {
                    byte[] buffer = null;
                    FileInputStream fileIn = null;
                    try {
                        buffer = new byte[(int)destFile.length()];
                        fileIn = new FileInputStream(imageFilePath);
                        int read = 0;
                        while (read < buffer.length)
                        {
                            int count = fileIn.read(buffer, read, buffer.length - read);
                            if (count < 0)  {  break; }
                            read+=count;
                        }
                        fileIn.close();
                        base64image= new String( Base64.encode(buffer, Base64.DEFAULT));

                        buffer = null;
                        System.gc();

                        Log.d(logTag, "fromdoc " + ufimobile.documentationMode);
                        Log.d(logTag, "eventchoice " + choice + "     " + eventProcedures[choice]);
                        int docTypeChoice;
                        // The POD search runs only outside documentation mode and only when the
                        // chosen event's procedure is DocumentationBarcode. Otherwise the stored
                        // doc_type_choice preference is read, with 0 as its default.
                        if (!ufimobile.documentationMode && eventProcedures[choice].equals("DocumentationBarcode"))
                        {
                            // pick the last document type whose name contains "POD"
                            Log.d(logTag, "start for loop ");
                            docTypeChoice = 0;
                            // Only indices 0 to docCount - 1 are scanned, and docTypeChoice stays
                            // 0 when no name matches.
                            for (int i = 0; i < docCount; i++)
                            {
                                if (docNames[i].contains("POD"))
                                {
                                    Log.d(logTag, "found doc_type name " + i);
                                    docTypeChoice = i;
                                }
                            }
                        }
                        else
                        {
                            docTypeChoice = prefs2.getInt("doc_type_choice", 0);
                        }
                        Log.d(logTag, "doc_type " + docTypeChoice);
                    } catch (IOException ex) {
                        Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    finally {
                        try {
                            fileIn.close();
                        } catch (IOException ex) {
                            Logger.getLogger(AppState.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }

                // A non-empty path whose Base64 text is shorter than two characters, as with a
                // missing or empty file, aborts the event and returns false.
                if (!imageFilePath.equals("") && base64image.length() < 2) {
                    return false;
                }
            }


            Log.d(logTag, "preping xml request");

            String xml = "";
            xml = xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
            xml = xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
            xml = xml + "<soap:Body>";
            xml = xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";

            xml = xml + "<ClientId>";
            xml = xml + clientId;
            xml = xml + "</ClientId>";

            xml = xml + "<OrderId>";
            xml = xml + xmlText(orderId);
            xml = xml + "</OrderId>";

            xml = xml + "<CallerId>";
            xml = xml + pn;
            xml = xml + "</CallerId>";

            xml = xml + "<DeviceIMEI>";
            xml = xml + getDeviceImei();
            xml = xml + "</DeviceIMEI>";


            xml = xml + "<TimeStamp>";
            // TimeStamp carries the UTC time followed by a space and readyStatus. For example, a
            // readyStatus of 1 appends a space and 1.
            xml = xml + currentDateTimeString + " " + readyStatus;
            xml = xml + "</TimeStamp>";

            xml = xml + "<Lat>";
            xml = xml + eventLat;
            xml = xml + "</Lat>";

            xml = xml + "<Long>";
            xml = xml + eventLong;
            xml = xml + "</Long>";

            xml = xml + "<Event>";
            xml = xml + xmlv2Event;
            xml = xml + "</Event>";

            xml = xml + "<DeviceImageType>";
            xml = xml + imageType;
            xml = xml + "</DeviceImageType>";

            xml = xml +  "<DocImage>";
            xml = xml + base64image;
            xml = xml + "</DocImage>";

            xml = xml + "<SignImage>";
            xml = xml + str;
            xml = xml + "</SignImage>";

            xml = xml + "<Name>";
            // A null name leaves the element empty instead of sending the text null that xmlText
            // would produce.
            if (!(name==null)) xml =  xml + xmlText(name);
            xml = xml + "</Name>";

            xml = xml + "<DocData>";
            xml = xml + xmlText(disclamerData);
            xml = xml + "</DocData>";

            xml = xml + "<DocRating>";
            xml = xml +	rating;
            xml = xml + "</DocRating>";

            xml = xml + "<Comments>";
            // Comments is also left empty when the caller passes the literal text null.
            if (comment != null && !(comment.equals("null")))
            {xml = xml + xmlText(comment);
            }
            xml = xml + "</Comments>";


            xml = xml + "<BarcodeValue>";
            xml = xml +	xmlText(barcodeVal);
            xml = xml + "</BarcodeValue>";


            xml = xml +  "<OBD2>"+ ""+ "</OBD2>";

            xml = xml +  "<AppField1Data>"+ xmlText(prefs2.getString("appfield1",""))+ "</AppField1Data>";
            xml = xml +  "<AppField2Data>"+ xmlText(prefs2.getString("appfield2",""))+ "</AppField2Data>";
            xml = xml +  "<AppField3Data>"+ xmlText(prefs2.getString("appfield3",""))+ "</AppField3Data>";
            xml = xml +  "<AppField4Data>"+ xmlText(prefs2.getString("appfield4",""))+ "</AppField4Data>";
            xml = xml +  "<AppField5Data>"+ xmlText(prefs2.getString("appfield5",""))+ "</AppField5Data>";

            xml = xml +  "<AppField6Data>"+ xmlText(prefs2.getString("appfield6",""))+ "</AppField6Data>";
            xml = xml +  "<AppField7Data>"+ xmlText(prefs2.getString("appfield7",""))+ "</AppField7Data>";
            xml = xml +  "<AppField8Data>"+ xmlText(prefs2.getString("appfield8",""))+ "</AppField8Data>";


            xml = xml + "</insert_query>";

            xml = xml + "</soap:Body>";
            xml = xml + "</soap:Envelope>";


            Log.d(logTag, "xml event " + xmlv2Event + "    " + xmlv2EventCode);

            HttpPost httpPost = new HttpPost(wsUrl + "oControlWS.php");
            httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
            httpPost.setHeader("SOAPAction", "insert_query");


            //Perform the upload and obtain response
            HttpResponse response=null;
            HttpEntity rep=null;
            try {
                httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));

                response = httpClient.execute(httpPost,httpContext);

                int status = response.getStatusLine().getStatusCode();
                if(status==200)
                {
                    rep = response.getEntity();
                    InputStream inputStream = rep.getContent();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder str2 = new StringBuilder();
                    String line = null;
                    while((line = in.readLine()) != null)
                    {
                        str2.append(line);
                    }
                    inputStream.close();

                    Log.e(logTag, str2.toString());

                    // \S+ captures the return text only when it contains no whitespace, so single
                    // tokens such as 0 or 1 match.
                    Pattern p1 = Pattern.compile("<return xsi:type=\"xsd:string\">(\\S+)</return>");
                    Matcher m = p1.matcher(str2.toString());
                    if (m.find()) {
                        Log.d(logTag, "Courier - recieved" + m.group(1));
                    }

                    str2.setLength(0);

                    // "0" means accepted, "1" means rejected
                    if(m.group(1).equals("1")) return false;
                    // Any token other than 0 also yields false. When the pattern found no match,
                    // m.group throws IllegalStateException, the catch below handles it, and the
                    // method returns false.
                    return  (m.group(1).equals("0"))?true:false;
                }
                else
                {
                    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                    response.getEntity().writeTo(ostream);
                    Log.e(logTag, ostream.toString());
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            catch (Exception e3) {
                Log.e(logTag, e3.toString());
                e3.printStackTrace();
            }

            System.gc();
            return false;
        }
        return wasSuccessful;
    }

    /**
     * Sends an event whose values were captured earlier. It does not read the location service,
     * any files or the appfield preferences; it fetches only the caller number and the device id.
     * Any 200 reply gives true without its return value being examined, unlike reportEvent, which
     * requires 0.
     */
    public boolean queueEvent(String appCode, String orderid,String currentDateTimeString,String latitude,String longitude, String xmlv2Event, String imgType, String base64image,
                              String str,String name, String disclamer, String rating, String comment, String barcodeVal, String obd2data,
                              String appfield1data,String appfield2data,String appfield3data,String appfield4data,String appfield5data,String appfield6data,String appfield7data,String appfield8data, int readyStatus)
    {

        Log.d(logTag, "reportEventQueue called ");

        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);
        String pn = prefs2.getString("phone_number", getPhoneNumber());

        Log.d(logTag, "preping xml request");

        String xml = "";
        xml = xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml = xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        xml = xml + "<soap:Body>";
        xml = xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";

        xml = xml + "<ClientId>";
        xml = xml + appCode;
        xml = xml + "</ClientId>";

        xml = xml + "<OrderId>";
        xml = xml + xmlText(orderid);
        xml = xml + "</OrderId>";

        xml = xml + "<CallerId>";
        xml = xml + pn;
        xml = xml + "</CallerId>";

        xml = xml + "<DeviceIMEI>";
        xml = xml + getDeviceImei();
        xml = xml + "</DeviceIMEI>";


        xml = xml + "<TimeStamp>";
        // readyStatus is appended to the time text exactly as reportEvent does, so queued events
        // keep the same TimeStamp layout.
        xml = xml + currentDateTimeString + " " + readyStatus;
        xml = xml + "</TimeStamp>";

        xml = xml + "<Lat>";
        xml = xml + latitude;
        xml = xml + "</Lat>";

        xml = xml + "<Long>";
        xml = xml + longitude;
        xml = xml + "</Long>";

        xml = xml + "<Event>";
        xml = xml + xmlv2Event;
        xml = xml + "</Event>";

        xml = xml + "<DeviceImageType>";
        xml = xml + imgType;
        xml = xml + "</DeviceImageType>";

        xml = xml +  "<DocImage>";
        xml = xml + base64image;
        xml = xml + "</DocImage>";

        xml = xml + "<SignImage>";
        xml = xml + str;
        xml = xml + "</SignImage>";

        xml = xml + "<Name>";
        if (!(name==null)) xml =  xml + xmlText(name);
        xml = xml + "</Name>";

        xml = xml + "<DocData>";
        xml = xml + xmlText(disclamer);
        xml = xml + "</DocData>";

        xml = xml + "<DocRating>";
        xml = xml +	rating;
        xml = xml + "</DocRating>";

        xml = xml + "<Comments>";
        // A null comment becomes the text null through xmlText, because this path has no null
        // check like the one in reportEvent.
        xml = xml + xmlText(comment);
        xml = xml + "</Comments>";


        xml = xml + "<BarcodeValue>";
        xml = xml +	xmlText(barcodeVal);
        xml = xml + "</BarcodeValue>";


        // obd2data is inserted without escaping, so it must already be valid element content.
        xml = xml +  "<OBD2>"+ obd2data+ "</OBD2>";

        xml = xml +  "<AppField1Data>"+ xmlText(appfield1data)+ "</AppField1Data>";
        xml = xml +  "<AppField2Data>"+ xmlText(appfield2data)+ "</AppField2Data>";
        xml = xml +  "<AppField3Data>"+ xmlText(appfield3data)+ "</AppField3Data>";
        xml = xml +  "<AppField4Data>"+ xmlText(appfield4data)+ "</AppField4Data>";
        xml = xml +  "<AppField5Data>"+ xmlText(appfield5data)+ "</AppField5Data>";

        xml = xml +  "<AppField6Data>"+ xmlText(appfield6data)+ "</AppField6Data>";
        xml = xml +  "<AppField7Data>"+ xmlText(appfield7data)+ "</AppField7Data>";
        xml = xml +  "<AppField8Data>"+ xmlText(appfield8data)+ "</AppField8Data>";

        xml = xml + "</insert_query>";

        xml = xml + "</soap:Body>";
        xml = xml + "</soap:Envelope>";


        Log.d(logTag, "xml event" + xmlv2Event);

        HttpPost httpPost = new HttpPost(wsUrl + "oControlWS.php");
        httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");


        //Perform the upload and obtain response
        HttpResponse response=null;
        HttpEntity rep=null;
        try {
            httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));

            response = httpClient.execute(httpPost,httpContext);

            int status = response.getStatusLine().getStatusCode();
            if(status==200)
            {
                rep = response.getEntity();
                InputStream inputStream = rep.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder str2 = new StringBuilder();
                String line = null;
                while((line = in.readLine()) != null)
                {
                    str2.append(line);
                }
                inputStream.close();

                Log.d(logTag, str2.toString());
                str2.setLength(0);
                return true;
            }
            else
            {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo(ostream);
                Log.e(logTag, ostream.toString());
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        catch (Exception e3) {
            Log.e(logTag, e3.toString());
            e3.printStackTrace();
        }

        System.gc();
        return false;
    }


    /**
     * Clears the names, ws names, procedures, prompt slots 0 to 4 and prompt counts of all 50
     * event templates. eventIcons, the two colour arrays, barcodeTypes and eventCount keep their
     * values.
     */
    public void clearEventData(){
        for (int i=0;i<50;i++){
            eventNames[i] = null;
            eventWsNames[i] = null;
            eventProcedures[i] = null;
            eventPromptCounts[i] = 0;
            for (int j=0;j<5;j++){
                eventPrompts[i][j] =null;
                eventPromptTexts[i][j] =null;
                eventPromptMasks[i][j] =null;

            }
        }

    }


    /**
     * Parses newVal as a decimal int before storing it. Non-numeric text, such as an empty
     * element, throws NumberFormatException to the caller; in the parsers that exception ends the
     * parse through the outer generic catch.
     */
    public void putIntPref(String prefKey, String newVal)
    {

        SharedPreferences.Editor prefEditor;
        prefEditor = context.getSharedPreferences("uFollowit", 0).edit();

        prefEditor.putInt(prefKey, Integer.parseInt(newVal)).commit();
    }



    /**
     * Sends a location event through reportEvent with the fixed code AutoLocationPushNotification
     * and no images or text, so the coordinates come from the best last-known fix.
     */
    public boolean reportLocationAuto(String c)
    {
        Log.d(logTag, "updateLocation called ");
        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);

        String orderId = prefs2.getString("appfield1", "unknown");

        // c is passed as xmlv1EventCode, so a value such as exception_load turns the code into
        // AutoLocationPushNotification+3.
        return reportEvent("AutoLocationPushNotification",c,null,null,null,0,0,0,0,0,"","",orderId,"","","","",0);
    }




    /**
     * Refreshes this device's appfield labels, masks and texts from the device-orders script.
     * Masks are cleared before parsing, so a mask missing from the reply ends up empty, while
     * labels and texts not in the reply keep their old values. Any 200 reply returns true, even
     * when the inner document fails to parse; everything else returns false.
     */
    public boolean fetchDeviceOrders() {
        boolean wasSuccessful = true;
        Log.d(logTag, "GetDeviceOrders");
        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);

        String clientId = prefs2.getString("client_id", "unknown");
        String xml = "";
        xml = xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml = xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        xml = xml + "<soap:Body>";

        xml = xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";

        xml = xml + "<ClientId>";
        xml = xml + clientId;
        xml = xml + "</ClientId>";


        xml = xml + "<DeviceIMEI>";
        xml = xml + getDeviceImei();
        xml = xml + "</DeviceIMEI>";

        xml = xml + "</insert_query>";

        xml = xml + "</soap:Body>";
        xml = xml + "</soap:Envelope>";


        HttpPost httpPost = new HttpPost(wsUrl + "oGetDeviceOrdersWS.php");
        httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");

        HttpResponse response=null;
        HttpEntity rep=null;
        try {
            httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));
            Log.d(logTag, "GetDeviceOrders " + xml);
            response = httpClient.execute(httpPost,httpContext);
            Log.d(logTag, "got response ");
            int status = response.getStatusLine().getStatusCode();
            Log.d(logTag, "about to check stats ");
            if(status==200)
            {
                Log.d(logTag, "HttpStatus OK");
                rep = response.getEntity();
                InputStream inputStream = rep.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                StringBuilder string = new StringBuilder();
                String line = null;
                while ((line = in.readLine()) != null) {
                    string.append(line);
                }


                inputStream.close();

                putStringPref("appfield1_mask","");
                putStringPref("appfield2_mask","");
                putStringPref("appfield3_mask","");
                putStringPref("appfield4_mask","");
                putStringPref("appfield5_mask","");

                putStringPref("appfield6_mask","");
                putStringPref("appfield7_mask","");
                putStringPref("appfield8_mask","");



                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);

                    XmlPullParser xpp = factory.newPullParser();
                    String xmlReturn= "";


                    xpp.setInput(new StringReader(string.toString()));

                    int eventType = xpp.getEventType();

                    //The SOAP return value is itself an XML document; keep its text
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // Each TEXT event overwrites xmlReturn, so the last text node in the
                        // envelope is the one parsed in the second pass.
                        if(eventType == XmlPullParser.TEXT) {
                            xmlReturn = xpp.getText();
                        }
                        eventType = xpp.next();
                    }

                    // The parser decoded the entities while reading the envelope, so this second
                    // input is plain XML.
                    xpp.setInput(new StringReader(xmlReturn));


                    eventType = xpp.getEventType();

                    String currentTag2="";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_TAG) {
                            // currentTag2 keeps the name of the most recent start tag, so each
                            // text node is credited to the element opened last.
                            currentTag2= xpp.getName();

                        } else if(eventType == XmlPullParser.TEXT) {

                            if (currentTag2.equals("AppField1")) {
                                putStringPref("appfield1_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2")) {
                                putStringPref("appfield2_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3")) {
                                putStringPref("appfield3_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4")) {
                                putStringPref("appfield4_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField5")) {
                                putStringPref("appfield5_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6")) {
                                putStringPref("appfield6_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7")) {
                                putStringPref("appfield7_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8")) {
                                putStringPref("appfield8_label",xpp.getText());
                            }

                            if (currentTag2.equals("AppField1mask")) {
                                putStringPref("appfield1_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2mask")) {
                                putStringPref("appfield2_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3mask")) {
                                putStringPref("appfield3_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4mask")) {
                                putStringPref("appfield4_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField5mask")) {
                                putStringPref("appfield5_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6mask")) {
                                putStringPref("appfield6_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7mask")) {
                                putStringPref("appfield7_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8mask")) {
                                putStringPref("appfield8_mask",xpp.getText());
                            }

                            if (currentTag2.equals("AppField1Text")) {
                                putStringPref("appfield1_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2Text")) {
                                putStringPref("appfield2_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3Text")) {
                                putStringPref("appfield3_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4Text")) {
                                putStringPref("appfield4_text",xpp.getText());

                            }
                            if (currentTag2.equals("AppField5Text")) {
                                putStringPref("appfield5_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6Text")) {
                                putStringPref("appfield6_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7Text")) {
                                putStringPref("appfield7_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8Text")) {
                                putStringPref("appfield8_text",xpp.getText());
                            }
                        }
                        eventType = xpp.next();
                    }

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                int docTemp = 0;
                Log.d(logTag, "getdeviceorders " + docTemp);
                return wasSuccessful;
            }
            else
            {

                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo(ostream);
                Log.e(logTag, ostream.toString());
            }
        } catch (UnsupportedEncodingException e1) {
            Log.d(logTag, e1.toString());
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.d(logTag, e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(logTag, e.toString());
            e.printStackTrace();
        }
        catch (Exception e2)
        {
            Log.d(logTag, e2.toString());
        }
        Log.d(logTag, "return false ");
        return false;
    }

    /**
     * Registers the device with the user's stored details and replaces the cached configuration
     * with the reply. On a 200 reply it clears both template sets and parses the inner document.
     * It then sets docCount and eventCount to the numbers of DocDetails and EventDetails closed,
     * and stores both sets. An error element writes regerror and returns false before storing;
     * other statuses and exceptions also return false.
     */
    public boolean registerDevice() {
        int docIndex = 0;
        int eventIndex = 0;

        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);



        String clientId = prefs2.getString("client_id", "unknown");
        String pn = prefs2.getString("phone_number", getPhoneNumber());

        String firstName = prefs2.getString("first_name", "");
        String lastName = prefs2.getString("last_name", "");
        String mi = prefs2.getString("middle_initial", "");
        String email = prefs2.getString("email_address", "");

        String appVersVal = "";

        try {
            // The package's versionName becomes AppVer. A failed lookup leaves AppVer empty.
            appVersVal = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        Log.d(logTag, "app version "  + appVersVal);



        if (pn != null && pn.startsWith("1") ) pn = pn.substring(1);	//drop a leading '1'


        String xml = "";
        xml = xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml = xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        xml = xml + "<soap:Body>";

        xml = xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";


        xml = xml + "<ClientId>";
        xml = xml + clientId;
        xml = xml + "</ClientId>";

        xml = xml + "<CallerId>";
        xml = xml + pn;
        xml = xml + "</CallerId>";


        xml = xml + "<DeviceIMEI>";
        xml = xml + getDeviceImei();
        xml = xml + "</DeviceIMEI>";

        xml = xml + "<FirstName>";
        xml = xml + xmlText(firstName);
        xml = xml + "</FirstName>";

        xml = xml + "<LastName>";
        xml = xml + xmlText(lastName);
        xml = xml + "</LastName>";

        xml = xml + "<MI>";
        xml = xml + xmlText(mi);
        xml = xml + "</MI>";

        xml = xml + "<Email>";
        xml = xml + xmlText(email);
        xml = xml + "</Email>";


        xml = xml + "<DeviceType>";
        xml = xml + "AND";
        xml = xml + "</DeviceType>";


        xml = xml + "<AppType>";
        xml = xml + "UFI";
        xml = xml + "</AppType>";


        xml = xml + "<AppVer>";
        xml = xml + appVersVal;
        xml = xml + "</AppVer>";


        xml = xml + "<Resolution>";
        xml = xml + "Hi";
        xml = xml + "</Resolution>";

        xml = xml + "<Language>";
        // getDisplayLanguage returns the language name in the default locale, for example English,
        // not an ISO code.
        xml = xml + Locale.getDefault().getDisplayLanguage();
        xml = xml + "</Language>";

        xml = xml + "<TrustToken>";
        xml = xml + GcmHelper.getRegistrationId(context);
        xml = xml + "</TrustToken>";


        xml = xml + "</insert_query>";

        xml = xml + "</soap:Body>";
        xml = xml + "</soap:Envelope>";

        HttpPost httpPost = new HttpPost(wsUrl + "oRegistrationWS.php");

        Log.d(logTag, wsUrl + "oRegistrationWS.php");
        httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");

        HttpResponse response=null;
        HttpEntity rep=null;
        try {
            httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));

            response = httpClient.execute(httpPost,httpContext);
            int status = response.getStatusLine().getStatusCode();
            if(status==200)
            {
                Log.d(logTag, "HttpStatus OK");
                rep = response.getEntity();
                InputStream inputStream = rep.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                StringBuilder string = new StringBuilder();
                String line = null;
                while ((line = in.readLine()) != null) {
                    string.append(line);
                }


                inputStream.close();

                // Both sets are cleared before parsing starts, so the arrays are rebuilt from
                // nothing, and they stay cleared even when the reply turns out to carry an error.
                clearEventData();
                clearDocData();



                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);

                    XmlPullParser xpp = factory.newPullParser();
                    String xmlReturn= "";


                    xpp.setInput(new StringReader(string.toString()));

                    int eventType = xpp.getEventType();

                    //The SOAP return value is itself an XML document; keep its text
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.TEXT) {
                            xmlReturn = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                    Log.d(logTag, "Start2");

                    xpp.setInput(new StringReader(xmlReturn));

                    String currentTag2="";

                    boolean isDocumentDetails =false;
                    boolean isEventDetails =false;

                    eventType = xpp.getEventType();

                    //index of the current prompt within a document / an event
                    int currDocPrompt=0;
                    // The event index is advanced when a Prompt arrives, while the document index
                    // is advanced when a PromptMask arrives, so each group must list Prompt,
                    // PromptText and PromptMask in that order. An event with two such groups fills
                    // slots 0 and 1 and ends with eventPromptCounts at 2.
                    int currEventPrompt=-1;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_TAG) {
                            currentTag2= xpp.getName();


                            // These flags are set when a details element opens and cleared when it
                            // closes, so each Prompt element is routed to documents or events by
                            // whichever details element encloses it.
                            if(xpp.getName().equals("EventDetails"))isEventDetails =true;
                            if(xpp.getName().equals("DocDetails"))isDocumentDetails =true;

                        } else if(eventType == XmlPullParser.END_TAG) {
                            // Closing a DocDetails moves later document fields to the next slot
                            // and restarts the prompt index at 0. After three closes, docIndex is
                            // 3 and the next DocName goes into docNames[3].
                            if(xpp.getName().equals("DocDetails"))
                            {
                                docIndex++;
                                currDocPrompt=0;
                                isDocumentDetails =false;
                            }
                            // Closing an EventDetails advances to the next event slot and resets
                            // the event prompt index to -1.
                            if(xpp.getName().equals("EventDetails"))
                            {
                                eventIndex++;
                                isEventDetails =false;
                                currEventPrompt=-1;
                            }


                        } else if(eventType == XmlPullParser.TEXT) {
                            if (currentTag2.equals("AppImgConvert")) {
                                imgConvertSetting =xpp.getText();
                            }

                            // DocName, DocType and PrePrinted are not restricted to DocDetails, so
                            // such an element anywhere else writes into the slot at the current
                            // docIndex.
                            if (currentTag2.equals("DocName")) {
                                docNames[docIndex] =xpp.getText();
                            }

                            if (currentTag2.equals("DocType")) {
                                docTypes[docIndex] =xpp.getText();
                            }

                            // Inside DocDetails, ImageLo sets that template's quality. Outside it,
                            // ImageLo becomes the ImageLo preference further down. Non-numeric
                            // text throws here and ends the call with false.
                            if (currentTag2.equals("ImageLo") && isDocumentDetails) {
                                docImgLo[docIndex] =Integer.valueOf(xpp.getText());
                            }




                            if (currentTag2.equals("ImageLo") && isDocumentDetails) Log.e(logTag, "imageloc docdetail  " + xpp.getText());


                            if (currentTag2.equals("PrePrinted")) {
                                docPrePrinted[docIndex] = xpp.getText();
                            }

                            if(isDocumentDetails) {
                                if (currentTag2.equals("Prompt")) {
                                    docPrompts[docIndex][currDocPrompt] = xpp.getText();
                                }

                                if (currentTag2.equals("PromptText")) {
                                    docPromptTexts[docIndex][currDocPrompt] = xpp.getText();
                                }

                                if (currentTag2.equals("PromptMask")) {
                                    docPromptMasks[docIndex][currDocPrompt] = xpp.getText();
                                    currDocPrompt++;
                                    docPromptCounts[docIndex]++;

                                }
                            }



                            if (isEventDetails) {
                                if (currentTag2.equals("Prompt")) {
                                    currEventPrompt++;
                                    eventPromptCounts[eventIndex]++;
                                    eventPrompts[eventIndex][currEventPrompt] =xpp.getText();
                                }
                                if (currentTag2.equals("PromptText")) {
                                    eventPromptTexts[eventIndex][currEventPrompt]=xpp.getText();
                                }
                                if (currentTag2.equals("PromptMask")) {
                                    eventPromptMasks[eventIndex][currEventPrompt]=xpp.getText();
                                }

                                Log.d(logTag, "Event " + currentTag2 + " " +
                                        eventIndex + " " + currEventPrompt + "  " + xpp.getText());
                            }


                            // ImageHi is stored as an int preference and also becomes
                            // imageHiQuality for the current process.
                            if (currentTag2.equals("ImageHi")) {
                                putIntPref("ImageHi",xpp.getText());
                            }

                            if (currentTag2.equals("ImageHi")) {
                                imageHiQuality =Integer.valueOf(xpp.getText());
                            }


                            if (currentTag2.equals("ImageHi")) Log.e(logTag, "ImageHi  " + xpp.getText());
                            if (currentTag2.equals("ImageLo") && !isDocumentDetails) {
                                putIntPref("ImageLo",xpp.getText());
                            }

                            if (currentTag2.equals("EventName")) {
                                eventNames[eventIndex]= xpp.getText();
                            }

                            if (currentTag2.equals("wsEvent")) {
                                eventWsNames[eventIndex]=xpp.getText();
                            }

                            if (currentTag2.equals("AppProcedure")) {
                                eventProcedures[eventIndex]=xpp.getText();
                            }

                            if (currentTag2.equals("EventIcon")) {
                                eventIcons[eventIndex]=xpp.getText();
                            }

                            if (currentTag2.equals("EventBtnBkgroundClr")) {
                                eventBkgroundClrs[eventIndex]=xpp.getText();
                            }

                            if (currentTag2.equals("EventBtnTxtClr")) {
                                eventBtnTxtClrs[eventIndex]=xpp.getText();
                            }

                            // BarcodeType is kept per event and also written to a single
                            // preference, so the preference ends up holding the last value parsed.
                            if (currentTag2.equals("BarcodeType")) {
                                barcodeTypes[eventIndex]=xpp.getText();
                            }

                            if (currentTag2.equals("clientLogo")) {
                                putStringPref("client_logo",xpp.getText());
                            }

                            // Both the ClientName and the clientName spellings land in the
                            // client_name preference.
                            if (currentTag2.equals("ClientName")) {
                                putStringPref("client_name",xpp.getText());
                            }
                            if (currentTag2.equals("clientName")) {
                                putStringPref("client_name",xpp.getText());
                            }
                            if (currentTag2.equals("AppField1")) {
                                putStringPref("appfield1_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2")) {
                                putStringPref("appfield2_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3")) {
                                putStringPref("appfield3_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4")) {
                                putStringPref("appfield4_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField5")) {
                                putStringPref("appfield5_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6")) {
                                putStringPref("appfield6_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7")) {
                                putStringPref("appfield7_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8")) {
                                putStringPref("appfield8_label",xpp.getText());
                            }

                            if (currentTag2.equals("AppField1mask")) {
                                putStringPref("appfield1_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2mask")) {
                                putStringPref("appfield2_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3mask")) {
                                putStringPref("appfield3_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4mask")) {
                                putStringPref("appfield4_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField5mask")) {
                                putStringPref("appfield5_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6mask")) {
                                putStringPref("appfield6_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7mask")) {
                                putStringPref("appfield7_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8mask")) {
                                putStringPref("appfield8_mask",xpp.getText());
                            }

                            if (currentTag2.equals("AppField1Text")) {
                                putStringPref("appfield1_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2Text")) {
                                putStringPref("appfield2_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3Text")) {
                                putStringPref("appfield3_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4Text")) {
                                putStringPref("appfield4_text",xpp.getText());

                            }
                            if (currentTag2.equals("AppField5Text")) {
                                putStringPref("appfield5_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6Text")) {
                                putStringPref("appfield6_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7Text")) {
                                putStringPref("appfield7_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8Text")) {
                                putStringPref("appfield8_text",xpp.getText());
                            }

                            if (currentTag2.equals("AppConfigVer")) {
                                putStringPref("AppConfigVer",xpp.getText());
                            }
                            if (currentTag2.equals("BaseURL")) {
                                putStringPref("BaseURL",xpp.getText());
                            }


                            if (currentTag2.equals("BaseURL")) baseUrl = "https://" + xpp.getText() + "/";

                            if (currentTag2.equals("AppBkgrndClr")) {
                                putStringPref("AppBkgrndClr",xpp.getText());
                            }
                            if (currentTag2.equals("AppBkgrndClr2")) {
                                putStringPref("AppBkgrndClr2",xpp.getText());
                            }
                            if (currentTag2.equals("AppBkgrndClrMix")) {
                                putStringPref("AppBkgrndClrMix",xpp.getText());
                            }
                            if (currentTag2.equals("Gradient")) {
                                putStringPref("Gradient",xpp.getText());
                            }

                            if (currentTag2.equals("AppTxtClr")) {
                                putStringPref("AppTxtClr",xpp.getText());
                            }

                            if (currentTag2.equals("AutoStatus")) {
                                putStringPref("AutoStatus",xpp.getText());
                            }

                            if (currentTag2.equals("BarcodeType")) {
                                putStringPref("BarcodeType",xpp.getText());
                            }


                            // An error element ends registration immediately. The reader is
                            // closed, neither store method runs, and docCount and eventCount keep
                            // their previous values.
                            if (currentTag2.equals("error")) {
                                putStringPref("regerror",xpp.getText());
                                in.close();
                                return false;
                            }
                        }
                        eventType = xpp.next();
                    }

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }


                Log.d(logTag, "registerdevice " + docIndex+"  " + eventIndex);
                // The counts are set from the close-tag tallies before storing, because
                // storeDocData and storeEventData loop up to these counts.
                docCount = docIndex;
                eventCount = eventIndex;
                // Events are stored before documents. Both go into the same preference file under
                // separate key prefixes.
                storeEventData();
                storeDocData();
                return true;
            }
            else
            {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo(ostream);
                Log.e(logTag, ostream.toString()	);
            }
        } catch (UnsupportedEncodingException e1) {
            Log.e(logTag, e1.toString()	);
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.e(logTag, e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(logTag, e.toString());
            e.printStackTrace();
        }
        catch (Exception e2)
        {
            Log.e(logTag, e2.toString()	);
            e2.printStackTrace();

        }
        return false;
    }




    /**
     * Checks the device in with its stored config version and applies whatever configuration the
     * reply contains. Template sets are cleared and replaced only when the reply has an
     * EventSummary or DocumentSummary element, so a reply without them leaves the cached templates
     * alone. It returns false only for an error element or an active value of 0; a non-200 status
     * or a caught exception still ends in true.
     */
    public boolean authenticateDevice() {

        Log.d(logTag, "AuthenticationWS()");
        int docIndex = 0;
        int eventIndex = 0;

        SharedPreferences prefs;
        prefs= context.getSharedPreferences("uFollowit", 0);

        String clientId = prefs.getString("client_id", "unknown");
        String pn = prefs.getString("phone_number", getPhoneNumber());



        //Sent so the server can decide whether to resend the configuration
        String appConfigVer = prefs.getString("AppConfigVer", "unknown");


        String appVersVal = "";

        try {
            // AppVer carries the package's versionName; a lookup failure only prints the stack
            // trace and sends an empty value.
            appVersVal = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        if (pn != null && pn.startsWith("1") ) pn = pn.substring(1);	//drop a leading '1'


        String xml = "";
        xml = xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml = xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        xml = xml + "<soap:Body>";

        xml = xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";


        xml = xml + "<ClientId>";
        xml = xml + clientId;
        xml = xml + "</ClientId>";


        xml = xml + "<DeviceIMEI>";
        xml = xml + getDeviceImei();
        xml = xml + "</DeviceIMEI>";


        xml = xml + "<AppConfigVer>";
        xml = xml + appConfigVer;
        xml = xml + "</AppConfigVer>";



        xml = xml + "<AppType>";
        xml = xml + "UFI";
        xml = xml + "</AppType>";


        xml = xml + "<AppVer>";
        xml = xml + appVersVal;
        xml = xml + "</AppVer>";


        xml = xml + "<Resolution>";
        xml = xml + "Hi";
        xml = xml + "</Resolution>";


        xml = xml + "<Language>";
        xml = xml + Locale.getDefault().getDisplayLanguage();
        xml = xml + "</Language>";


        xml = xml + "<TrustToken>";
        xml = xml + GcmHelper.getRegistrationId(context);
        xml = xml + "</TrustToken>";


        xml = xml + "</insert_query>";

        xml = xml + "</soap:Body>";
        xml = xml + "</soap:Envelope>";


        HttpPost httpPost = new HttpPost(wsUrl + "oAuthenticationWS.php");


        httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");

        HttpResponse response=null;
        HttpEntity rep=null;
        try {
            httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));

            response = httpClient.execute(httpPost,httpContext);
            int status = response.getStatusLine().getStatusCode();
            if(status==200)
            {
                Log.d(logTag, "HttpStatus OK");
                rep = response.getEntity();
                InputStream inputStream = rep.getContent();
                // The reply is read as UTF-8 through an 8192-character buffer, and its lines are
                // joined without their line breaks.
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf8"), 8192);
                StringBuilder string = new StringBuilder();
                String line = null;
                while ((line = in.readLine()) != null) {
                    string.append(line);
                }
                Log.d(logTag, "After SOAP line");
                inputStream.close();

                int currMask=0;
                boolean isEventSummary =false;
                boolean isDocSummary =false;

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);

                    XmlPullParser xpp = factory.newPullParser();
                    String xmlReturn= "";

                    xpp.setInput(new StringReader(string.toString()));

                    int eventType = xpp.getEventType();

                    //The SOAP return value is itself an XML document; keep its text
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.TEXT) {
                            xmlReturn = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                    Log.d(logTag, "Start of oAuthenticationWS1  " + appConfigVer);

                    xpp.setInput(new StringReader(xmlReturn));

                    String currentTag2="";

                    boolean isDocumentDetails =false;
                    boolean isEventDetails =false;

                    int currEventMask=0;

                    eventType = xpp.getEventType();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_TAG) {
                            currentTag2= xpp.getName();
                            // A summary element clears its set when it opens, so the details that
                            // follow fill freshly emptied arrays.
                            if(xpp.getName().equals("EventSummary"))
                            {
                                clearEventData();
                                isEventSummary =true;
                            }
                            if(xpp.getName().equals("DocumentSummary"))
                            {
                                clearDocData();
                                isDocSummary =true;
                            }
                            if(xpp.getName().equals("EventDetails"))isEventDetails =true;
                            if(xpp.getName().equals("DocDetails"))isDocumentDetails =true;


                        } else if(eventType == XmlPullParser.END_TAG) {
                            if(xpp.getName().equals("DocDetails"))
                            {
                                docIndex++;
                                currMask=0;
                                isDocumentDetails =false;
                            }
                            if(xpp.getName().equals("EventDetails"))
                            {
                                // eventsLoaded becomes true once at least one event template has
                                // been fully parsed.
                                eventsLoaded = true;
                                eventIndex++;
                                isEventDetails =false;
                                currEventMask=0;
                            }
                        } else if(eventType == XmlPullParser.TEXT) {
                            if (currentTag2.equals("AppImgConvert")) {
                                imgConvertSetting =xpp.getText();
                            }

                            if (currentTag2.equals("DocName")) {
                                docNames[docIndex] =xpp.getText();
                            }

                            if (currentTag2.equals("DocType")) {
                                docTypes[docIndex] =xpp.getText();
                            }

                            // Unlike in registerDevice, ImageLo here writes docImgLo at the
                            // current docIndex wherever it appears. Outside DocDetails it also
                            // sets the ImageLo preference further down.
                            if (currentTag2.equals("ImageLo")) {
                                docImgLo[docIndex] =Integer.valueOf(xpp.getText());
                            }



                            if (currentTag2.equals("ImageLo") && isDocumentDetails) Log.e(logTag, "imageloc docdetail  " + xpp.getName());


                            if (currentTag2.equals("PrePrinted")) {
                                docPrePrinted[docIndex] = xpp.getText();
                            }

                            if(isDocumentDetails) {
                                if (currentTag2.equals("Prompt")) {
                                    docPrompts[docIndex][currMask] = xpp.getText();

                                }

                                if (currentTag2.equals("PromptText")) {
                                    docPromptTexts[docIndex][currMask] = xpp.getText();
                                }

                                // Each PromptMask closes one prompt group, and the count is set to
                                // the advanced index, so two groups give docPromptCounts of 2. A
                                // group's Prompt and PromptText must come before its PromptMask to
                                // land in the same slot.
                                if (currentTag2.equals("PromptMask")) {
                                    docPromptMasks[docIndex][currMask] = xpp.getText();
                                    currMask++;
                                    docPromptCounts[docIndex]= currMask;

                                }
                                if (docIndex == 7)                                 Log.d(logTag, "testdoc " + xpp.getText()+ "   " +currMask+ "   " + docPromptCounts[docIndex]);

                            }


                            // Event prompts follow the same rule as documents here: PromptMask
                            // advances the index, unlike in registerDevice, where Prompt advances
                            // it.
                            if (isEventDetails) {
                                if (currentTag2.equals("Prompt")) {
                                    eventPrompts[eventIndex][currEventMask] =xpp.getText();
                                }
                                if (currentTag2.equals("PromptText")) {
                                    eventPromptTexts[eventIndex][currEventMask]=xpp.getText();
                                }
                                if (currentTag2.equals("PromptMask")) {
                                    eventPromptMasks[eventIndex][currEventMask]=xpp.getText();
                                    currEventMask++;
                                    eventPromptCounts[eventIndex]= currEventMask;
                                }
                            }


                            if (currentTag2.equals("ImageHi")) {
                                putIntPref("ImageHi",xpp.getText());
                            }

                            if (currentTag2.equals("ImageHi")) {
                                // parseInt and putIntPref both need numeric text. Otherwise
                                // NumberFormatException leaves the parse through the outer catch,
                                // and the method returns true without storing anything.
                                imageHiQuality =Integer.parseInt(xpp.getText());
                            }

                            if (currentTag2.equals("ImageLo") && !isDocumentDetails) {
                                putIntPref("ImageLo",xpp.getText());
                            }


                            if (currentTag2.equals("EventName")) {
                                eventNames[eventIndex]= xpp.getText();
                            }



                            if (currentTag2.equals("wsEvent")) {
                                eventWsNames[eventIndex]=xpp.getText();
                            }

                            if (currentTag2.equals("AppProcedure")) {
                                eventProcedures[eventIndex]=xpp.getText();
                            }

                            if (currentTag2.equals("EventIcon")) {
                                eventIcons[eventIndex]=xpp.getText();
                            }
                            if (currentTag2.equals("EventBtnBkgroundClr")) {
                                eventBkgroundClrs[eventIndex]=xpp.getText();
                            }
                            if (currentTag2.equals("EventBtnTxtClr")) {
                                eventBtnTxtClrs[eventIndex]=xpp.getText();
                            }
                            if (currentTag2.equals("BarcodeType")) {
                                barcodeTypes[eventIndex]=xpp.getText();
                            }
                            if (currentTag2.equals("clientLogo"))  {
                            putStringPref("client_logo",xpp.getText());
                            }
                            if (currentTag2.equals("ClientName")) {
                                putStringPref("client_name",xpp.getText());
                            }
                            if (currentTag2.equals("clientName")) {
                                putStringPref("client_name",xpp.getText());
                            }

                            if (currentTag2.equals("AppField1")) {
                                putStringPref("appfield1_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2")) {
                                putStringPref("appfield2_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3")) {
                                putStringPref("appfield3_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4")) {
                                putStringPref("appfield4_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField5")) {
                                putStringPref("appfield5_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6")) {
                                putStringPref("appfield6_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7")) {
                                putStringPref("appfield7_label",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8")) {
                                putStringPref("appfield8_label",xpp.getText());
                            }

                            if (currentTag2.equals("AppField1mask")) {
                                putStringPref("appfield1_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2mask")) {
                                putStringPref("appfield2_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3mask")) {
                                putStringPref("appfield3_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4mask")) {
                                putStringPref("appfield4_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField5mask")) {
                                putStringPref("appfield5_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6mask")) {
                                putStringPref("appfield6_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7mask")) {
                                putStringPref("appfield7_mask",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8mask")) {
                                putStringPref("appfield8_mask",xpp.getText());
                            }


                            if (currentTag2.equals("AppField1Text")) {
                                putStringPref("appfield1_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField2Text")) {
                                putStringPref("appfield2_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField3Text")) {
                                putStringPref("appfield3_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField4Text")) {

                                putStringPref("appfield4_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField5Text")) {
                                putStringPref("appfield5_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField6Text")) {
                                putStringPref("appfield6_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField7Text")) {
                                putStringPref("appfield7_text",xpp.getText());
                            }
                            if (currentTag2.equals("AppField8Text")) {
                                putStringPref("appfield8_text",xpp.getText());
                            }

                            if (currentTag2.equals("AppConfigVer")) {
                                putStringPref("AppConfigVer",xpp.getText());
                            }

                            if (currentTag2.equals("AppBkgrndClr")) {
                                putStringPref("AppBkgrndClr",xpp.getText());
                            }
                            if (currentTag2.equals("AppBkgrndClr2")) {
                                putStringPref("AppBkgrndClr2",xpp.getText());
                            }
                            if (currentTag2.equals("AppBkgrndClrMix")) {
                                putStringPref("AppBkgrndClrMix",xpp.getText());
                            }
                            if (currentTag2.equals("Gradient")) {
                                putStringPref("Gradient",xpp.getText());
                            }
                            if (currentTag2.equals("AppTxtClr")) {
                                putStringPref("AppTxtClr",xpp.getText());
                            }

                            if (currentTag2.equals("AutoStatus")) {
                                putStringPref("AutoStatus",xpp.getText());
                            }
                            if (currentTag2.equals("BarcodeType")) {
                                putStringPref("BarcodeType",xpp.getText());
                            }

                            if (currentTag2.equals("BaseURL")) {
                                putStringPref("BaseURL",xpp.getText());
                            }
                            if (currentTag2.equals("BaseURL")) baseUrl = "https://" + xpp.getText() + "/";


                            if (currentTag2.equals("BaseURL")) Log.e(logTag, " updated base url  " + baseUrl);



                            if (currentTag2.equals("AppBkgrndClr")) Log.d(logTag, "AppBkgrndClr set to  " + xpp.getText());
                            if (currentTag2.equals("AppBkgrndClr2")) Log.d(logTag, "AppBkgrndClr2 set to  " + xpp.getText());


                            // An error element stops the method at once: lastError is set and
                            // nothing is stored, even when a summary element has already cleared
                            // its arrays.
                            if (currentTag2.equals("error")) {
                                lastError = xpp.getText();
                                Log.d(logTag, "authenticatedevice  ERROR ");
                                in.close();
                                return false;
                            }

                            // An active value of 0 returns false. Any other value lets parsing
                            // continue after the reader is closed, which changes nothing because
                            // the whole reply is already in string.
                            if (currentTag2.equals("active")) {
                                activeCode = xpp.getText();
                                Log.d(logTag, "authenticatedevice  active return code " + activeCode);
                                in.close();
                                if (activeCode.equals("0")) return false;
                            }

                        }
                        eventType = xpp.next();
                    }

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }

                Log.d(logTag, "authenticatedevice " + docIndex);


                Log.d(logTag, "docpcnt7 " + docPromptCounts[7] + "   " + currMask  );
                // docCount and eventCount are replaced and stored only when the matching summary
                // element arrived; otherwise they keep their previous values.
                if (isDocSummary)
                {
                    docCount = docIndex;
                    storeDocData();
                }
                if (isEventSummary)
                {
                    eventCount = eventIndex;
                    storeEventData();
                }



                Log.e(logTag, baseUrl	);
                Log.d(logTag, "docpcnt7 " + docPromptCounts[7] + "   " + currMask  );

                return true;
            }
            else
            {

                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo(ostream);
                Log.e(logTag, "http status not ok"	);
                Log.e(logTag, ostream.toString()	);
            }
        } catch (UnsupportedEncodingException e1) {
            Log.e(logTag, e1.toString()	);
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.e(logTag, e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(logTag, e.toString());
            e.printStackTrace();
        }
        catch (Exception e2)
        {
            Log.e(logTag, "Exception"	);
            Log.e(logTag, e2.toString()	);
            e2.printStackTrace();

        }
        return true;
    }


    /**
     * Asks the client-link script for an ad image near the best last-known fix. It returns the
     * first comma-separated part of the reply and stores the second part, if present, in
     * ufimobile.adUrl. Any failure returns an empty string, and adUrl changes only when a 200
     * reply matched.
     */
    public String fetchAdImageUrl() {

        Log.d(logTag, "getadImage");
        SharedPreferences prefs2;
        prefs2 = context.getSharedPreferences("uFollowit", 0);

        Location location = getBestLocation();

        String clientId = prefs2.getString("client_id", "unknown");
        String xml = "";

        xml =  xml + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml =  xml + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
        xml =  xml + "<soap:Body>";
        xml =  xml + "<insert_query xmlns=\"http://www.tracker.example/ws/\">";

        xml =  xml + "<IdShipper>";
        xml =  xml + clientId;
        xml =  xml + "</IdShipper>";

        if (!(location == null)) Log.d(logTag, "getadImage2" + location.hasAccuracy() );

        xml = xml + "<Resolution>";
        xml = xml + "Hi";
        xml = xml + "</Resolution>";

        xml =  xml + "<lat>";
        // Without a fix, lat and lon are sent as empty elements.
        if (!(location == null)) xml =  xml + location.getLatitude();
        xml =  xml + "</lat>";

        xml =  xml + "<lon>";
        if (!(location == null)) xml =  xml + location.getLongitude();
        xml =  xml + "</lon>";

        xml = xml + "<Language>";
        xml = xml + Locale.getDefault().getDisplayLanguage();
        xml = xml + "</Language>";


        xml =  xml + "</insert_query>";
        xml =  xml + "</soap:Body>";
        xml =  xml + "</soap:Envelope>";
        HttpPost httpPost = new HttpPost(wsUrl + "oGetClientLinkWS.php");

        httpPost.setHeader("Content-Type","text/xml; charset:UTF-8");
        httpPost.setHeader("SOAPAction", "insert_query");

        HttpResponse response=null;
        HttpEntity rep=null;

        try {
            httpPost.setEntity(new StringEntity(xml,HTTP.UTF_8));
            response = httpClient.execute(httpPost,httpContext);
            int status = response.getStatusLine().getStatusCode();
            Log.d(logTag, "status " + status);
            if(status==200)
            {
                rep = response.getEntity();
                InputStream inputStream = rep.getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder str = new StringBuilder();
                String line = null;
                while((line = in.readLine()) != null)
                {
                    str.append(line);
                }
                inputStream.close();

                Pattern p1 = Pattern.compile("<return xsi:type=\"xsd:string\">(\\S+)</return>");
                Matcher m = p1.matcher(str);
                // When find matches nothing, m.group throws IllegalStateException, which the last
                // catch logs before the empty result is returned.
                m.find();

                //reply is "<Base64 ad image>[,adUrl]"
                String[] imageUrl=m.group(1).trim().split(",");

                if (!(location == null)) {
                byte[] arry2= String.valueOf(location.getLatitude()).getBytes();
                byte[] arry3= String.valueOf(location.getLongitude()).getBytes();

                String encodedString1 = new String( Base64.encode(arry2, Base64.DEFAULT) );
                String encodedString2 = new String( Base64.encode(arry3, Base64.DEFAULT) );
                }

                // Example: a return text of P,Q returns P and sets adUrl to Q. A text without a
                // comma is returned whole and adUrl is cleared.
                if (imageUrl.length>1)
                {
                    ufimobile.adUrl=imageUrl[1];
                }
                else
                {
                    Log.d(logTag, "no ad image url sent 2");
                    ufimobile.adUrl ="";
                    Log.d(logTag, "after adURL ");
                }

                Log.d(logTag, "image length " + imageUrl.length  );
                // split drops trailing empty strings, so a return made only of commas produces a
                // zero-length array and an empty result.
                if (imageUrl.length==0){ return "";}
                else{ return imageUrl[0];}
            }
            else
            {
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                response.getEntity().writeTo(ostream);
                Log.e(logTag, ostream.toString()	);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        catch (Exception e3)
        {
            Log.d(logTag, e3 + " "  );
        }
        Log.d(logTag, " ad image finished ");
        return "";

    }

    /**
     * Persists the document templates under the keys loadDocData reads. Every put is committed on
     * its own, so an interruption leaves the earlier keys written. A null array entry passed to
     * putString removes its key, which loadDocData then reads back as its empty default.
     */
    public void storeDocData()
    {	//Write the templates into the local preference
        Log.d(logTag, "Storing DocData for offline use  ");
        SharedPreferences.Editor prefEditor;
        prefEditor = context.getSharedPreferences("uFollowit", 0).edit();

        prefEditor.putString("AppImgConvert", imgConvertSetting);
        prefEditor.putInt("storeDocCount",docCount);
        prefEditor.putInt("storeDocImgHi",imageHiQuality);
        prefEditor.commit();



        // Writes slots 0 through docCount inclusive, the same range that loadDocData reads.
        for (int i=0;i<=docCount;i++){
            prefEditor.putString("storeDocName"+i,docNames[i]).commit();
            prefEditor.putString("storeDocType"+i,docTypes[i]).commit();
            prefEditor.putInt("storeDocImgLo"+i,docImgLo[i]).commit();
            prefEditor.putString("storePrePrinted"+i,docPrePrinted[i]).commit();

            for (int j=0;j<=4;j++){
                prefEditor.putString("storeDocPrompt"+i+j,docPrompts[i][j]).commit();
                prefEditor.putString("storeDocMask"+i+j,docPromptMasks[i][j]).commit();
                prefEditor.putString("storeDocText"+i+j,docPromptTexts[i][j]).commit();
            }
            prefEditor.putInt("storeDocPcnt"+i,docPromptCounts[i]).commit();

        }
        Log.d(logTag, "Stored DocData");
    }


    /**
     * Persists the event templates under the keys loadEventData reads. Like storeDocData, it
     * commits every put separately, and null entries remove their keys. barcodeTypes is not
     * written.
     */
    public void storeEventData()
    {	//Write the templates into the local preference
        Log.d(logTag, "Storing EventData for offline use  ");
        SharedPreferences.Editor prefEditor;
        prefEditor = context.getSharedPreferences("uFollowit", 0).edit();

        // The count is written first, so loadEventData knows how many slots to read back.
        prefEditor.putInt("storeEventCount",eventCount).commit();

        for (int i=0;i<=eventCount;i++){
            prefEditor.putString("storeEventName"+i,eventNames[i]).commit();

            for (int j=0;j<=4;j++){
                prefEditor.putString("storeEventPrompt"+i+j,eventPrompts[i][j]).commit();
                prefEditor.putString("storeEventPromptText"+i+j,eventPromptTexts[i][j]).commit();
                prefEditor.putString("storeEventPromptMask"+i+j,eventPromptMasks[i][j]).commit();
            }

            prefEditor.putString("storeEventwsEvent"+i,eventWsNames[i]).commit();
            prefEditor.putString("storeEventAppProcedure"+i,eventProcedures[i]).commit();
            prefEditor.putString("storeEventIcon"+i,eventIcons[i]).commit();

            prefEditor.putString("storeEventBtnBkgroundClr"+i,eventBkgroundClrs[i]).commit();
            prefEditor.putString("storeEventBtnTxtClr"+i,eventBtnTxtClrs[i]).commit();
            prefEditor.putInt("storeEventPcnt"+i,eventPromptCounts[i]).commit();

        }
        Log.d(logTag, "Stored EventData " + eventCount);
    }

    // Tracks the current GPS speed and whether the device is moving
    private static class SpeedListener implements LocationListener {

        /**
         * Only fixes that carry a speed change the state, so a fix without one keeps the previous
         * moving value. For example, 3.0 sets moving to true, while exactly 2.2 sets it false
         * because the test is strictly greater.
         */
        @Override
        public void onLocationChanged(Location currloc) {

            if (currloc != null && currloc.hasSpeed())
            {
                currentSpeed = currloc.getSpeed();
                if( currentSpeed > 2.2)
                {
                    moving = true;
                } else {
                    moving = false;
                }

            }
        }
        /**
         * Provider and status changes are ignored. With GPS disabled no fixes arrive, so moving
         * keeps its last value.
         */
        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

}
