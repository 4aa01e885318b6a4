package com.altavo.ufimobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads the app version and the stored GCM registration id.
 */
public class GcmHelper {

    static String logTag = "GCMServices";


    // General

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersionCode(Context context) {
        // Throws RuntimeException if the app's own package cannot be found.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // GCM

    /**
     * Gets the current registration ID for application on GCM service, if there is one.

     * @return registration ID, or empty string if there is no stored
     *         registration ID or it was stored for another app version.
     */
    public static String getRegistrationId(Context context) {
        // Same "uFollowit" preferences file the app fields use. The keys here are registration_id
        // and appVersion.
        final SharedPreferences prefs = context.getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i(logTag, "Registration not found.");
            return "";
        }

        // The stored ID only counts for the app version it was saved with.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i(logTag, "App version changed.");
            return "";
        }
        return registrationId;
    }

}
