/*
 * Passes a received broadcast on to GcmIntentService, keeping a wake lock while the service
 * starts, then sets the broadcast result to OK.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    static String 		logTag = "GCMBroadcast";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(logTag,"Recieved "+GcmIntentService.class.getName()+"  "+context.getPackageName().toString());

        // The component name comes from this app's package, so the intent goes to the service
        // class in this app.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        Log.e(logTag,"Recieved2");
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
        Log.e(logTag,"Recieved3");
   }
}
