/*
 * Turns a pushed message's extras into a notification on the IntentService worker thread. The app
 * name is used as the title when the push carried none.
 */
package com.altavo.ufimobile;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles a pushed message that GcmBroadcastReceiver hands on: shows it as a notification, then
 * releases the receiver's wake lock.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getString("message") != null) {
            String title = extras.getString("title");
            // The message text is passed twice, and the current time goes first.
            NotificationHelper.showNotification(this, System.currentTimeMillis(), extras.getString("message"),
                    title == null ? getString(R.string.app_name) : title, extras.getString("message"));
        }
        // Runs even when nothing was shown, so every delivered intent releases its wake lock.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
