/*
 * Covers push messaging. Starting the main screen registers an id, prefixed with
 * ufimobile.senderId, and stores it with the app version. Later authentications send that id as
 * TrustToken. A stored version that no longer matches forces a new registration, and a boot
 * broadcast registers even with no screen open. A received message is passed to GcmIntentService
 * under a wake lock; the service shows a notification and then releases the lock.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static SharedPreferences prefs() {
        // The same "uFollowit" preferences file the app writes the registration id into.
        return RuntimeEnvironment.getApplication().getSharedPreferences("uFollowit", 0);
    }

    @Test
    public void startRegistersForPushAndTheNextAuthenticationSendsTheId() {
        TestSupport.register("ACME01");
        TestSupport.startMain();
        String id = prefs().getString("registration_id", "");
        assertTrue(id, id.startsWith(ufimobile.senderId + ":"));
        // The id is stored with app version 1, which later starts compare against.
        assertEquals(1, prefs().getInt("appVersion", 0));

        // A second start reuses the stored id, and its authentication carries that id.
        TestSupport.startMain();
        List<Map<String, String>> auths = TestSupport.server().authentications();
        assertEquals(id, auths.get(auths.size() - 1).get("TrustToken"));
        assertEquals(id, prefs().getString("registration_id", ""));

        // An id stored by another app version no longer counts: the next start registers anew.
        prefs().edit().putInt("appVersion", 0).commit();
        TestSupport.startMain();
        assertNotEquals(id, prefs().getString("registration_id", ""));
        assertEquals(1, prefs().getInt("appVersion", 0));
    }

    @Test
    public void bootWithNoScreenOpenRegistersForPush() {
        TestSupport.register("ACME01");
        // Clears the statics an open screen would have set, so registration must work from the
        // boot broadcast alone.
        ufimobile.context = null;
        AppState.context = null;
        ufimobile.gcmInstance = null;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        assertTrue(prefs().getString("registration_id", "").startsWith(ufimobile.senderId + ":"));
    }

    @Test
    public void pushedMessageShowsANotificationThatOpensTheMainScreen() {
        // Only the device is set up; handling a message needs no registered client.
        TestSupport.device();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Pick up at dock 4")
                .putExtra("title", "Dispatch"));
        TestSupport.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver takes a wake lock before handing the intent to the service, and the lock is
        // held until the service is done.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // The service handles the intent on its own worker thread: wait for that thread's queue.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread "IntentService[" plus the service name.
            // isAlive skips worker threads that have already finished.
            if (looper.getThread().isAlive() && looper.getThread().getName().equals("IntentService[GcmIntentService]"))
                shadowOf(looper).idle();
        }
        // Handling the message releases the receiver's wake lock.
        assertFalse(lock.isHeld());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Dispatch", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pick up at dock 4", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ufimobile.class.getName(), open.getComponent().getClassName());
        // The main screen gets the message prefixed with "This is data : ".
        assertEquals("This is data : Pick up at dock 4", open.getStringExtra("NOTIFICATION_DATA"));
    }
}
