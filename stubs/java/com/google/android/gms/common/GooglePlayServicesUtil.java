// Stand-in for Google Play services' GooglePlayServicesUtil: a plain stand-in (not the real library).
// It reports the services as available; the error helpers exist only so the app's fallback paths compile
// and, if ever reached, show a plain platform dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** The stand-in services are always present: returns {@link ConnectionResult#SUCCESS}. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Any status other than SUCCESS is treated as one the user can act on (through the dialog below). */
    public static boolean isUserRecoverableError(int errorCode) {
        // In the real library only some codes count as recoverable, such as services missing, out
        // of date, disabled or invalid. Here every code other than SUCCESS does.
        return errorCode != ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog naming the status code. The request code is not used: the dialog starts no
     * activity, it only closes.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (status " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
