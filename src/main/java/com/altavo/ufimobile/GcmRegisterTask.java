/*
 * Registers the device with Google Cloud Messaging on a background thread and shares the result
 * through static fields on ufimobile. doInBackground gets or reuses the GoogleCloudMessaging
 * instance and stores the registration id in ufimobile.regId. It then posts that id with the
 * device IMEI to the server, and finally saves the id with the app version code in the "uFollowit"
 * preferences. The post reads ufimobile.regId rather than taking a parameter, so it only works
 * after registration has set it.
 */
package com.altavo.ufimobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * AsyncTask for GCM registration.
 * The device is registered with GCM, the registration-id is sent to the server
 * and stored together with the app version.
 * 
 */
class GcmRegisterTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
        String msg = "";
        try {
			// The instance lives in a static field, so later runs reuse the one made here.
			if (ufimobile.gcmInstance == null) {
				ufimobile.gcmInstance = GoogleCloudMessaging.getInstance(ufimobile.context);
			}
			// Blocking network call: an IOException jumps to the catch, so neither the post nor
			// the local store happens, and the returned message starts with "Error :".
			ufimobile.regId = ufimobile.gcmInstance.register(ufimobile.senderId);
			msg = "Device registered, registration ID=" + ufimobile.regId;
		    Log.d("111",msg);
    	    // sendRegIdToServer catches its own encoding and transport exceptions, so a failed
    	    // upload still lets the id be stored locally.
    	    sendRegIdToServer();
    	    storeRegistrationId(ufimobile.context, ufimobile.regId);
  
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        return msg;
    }

    /**
     * Stores the registration id in the application's {@code SharedPreferences}.
     * 
     * @param context application's context.
     * @param regId registration id
     */
    private void storeRegistrationId(Context context, String regId) {
    	// Mode 0 is Context.MODE_PRIVATE.
    	SharedPreferences prefs = context.getSharedPreferences("uFollowit", 0);
    	int appVersion = GcmHelper.getAppVersionCode(context);
        Log.i("RegisterBackground", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // commit blocks until the values are written, which happens here on the background thread.
        editor.commit();
    }
    
    private void sendRegIdToServer() {
	    
    	String DEVICE_URL = "https://www.doctrack.example/gcm/getdevice.php";

	    List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
	    nameValuePairs1.add(new BasicNameValuePair("regid", ufimobile.regId));
	    nameValuePairs1.add(new BasicNameValuePair("imei", AppState.getDeviceImei()));
	    
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpPost httpPost = new HttpPost(DEVICE_URL);
	    try {
			// If encoding fails, the error is only printed and the request below is still
			// executed, without a body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    try {
			// The response is neither read nor checked; only transport errors are caught and
			// printed.
			httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }	

    /**
     * The message from doInBackground is dropped here, so it only reaches the debug log.
     */
    @Override
    protected void onPostExecute(String msg) {
    }
}
