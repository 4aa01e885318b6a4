package com.altavo.ufimobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * On a broadcast, checks Play Services and starts GCM registration when no registration id is
 * stored.
 */
public class BootReceiver extends BroadcastReceiver {
	
	/**
	 * These are static because the receiver object only lives for one onReceive call.
	 */
	public static GoogleCloudMessaging gcmInstance;
	static String logTag = "GCMBroadcast";
	public static String registrationId;
	 
	/**
	 * Only ConnectionResult.SUCCESS counts. Any other status, including ones the user could
	 * resolve, is treated as unsupported.
	 */
	public boolean isPlayServicesAvailable(Context context){
		//Check that Play Services are available
		boolean supported = false;
		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			supported = true;
		}
		return supported;
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.e(logTag,"Recieved2");
		
		// Can the device support Google Play Services?
		if (isPlayServicesAvailable(context)) {
			// This device supports Google Play Services, so proceed...
			Log.d(logTag, "passed playservices");
			//Initialise Google Play Services
			gcmInstance = GoogleCloudMessaging.getInstance(context);
			Log.d(logTag, "gcm");
			
			//Check if the app registered its id
			registrationId =GcmHelper.getRegistrationId(context);
			
			Log.d(logTag, "regid"+registrationId);
			
			// registrationId must be non-null here. Registration runs only when the stored id is
			// empty.
			if (registrationId.isEmpty()) {
				Log.d(logTag, "register");
				// After a boot no screen has set the contexts that GcmRegisterTask and AppState use.
				if (ufimobile.context == null) ufimobile.context = context.getApplicationContext();
				if (AppState.context == null) new AppState(context.getApplicationContext());
				new GcmRegisterTask().execute();
			}
		}
		else
		{
			Log.d(logTag, "faild playservices");
		}
		Log.e(logTag,"Recieved3");
	}
}
