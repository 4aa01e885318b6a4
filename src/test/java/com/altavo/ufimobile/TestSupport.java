package com.altavo.ufimobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;

import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/** Shared set-up for the tests: the stand-in server and a device as the app expects to find it. */
final class TestSupport {

    static final String IMEI = "356938035643809";
    private static StandInServer server;

    /** The stand-in server, started once per test run on a free loopback port. */
    static StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0, Paths.get("stubs/server/standin/clients.xml"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * A device with the terms agreed, a device id, location on with a fresh fix, and the app
     * pointed at the stand-in server through its BaseURL setting.
     */
    static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("uFollowit", 0).edit().clear().putString("AppVer", "7").putString("tc_agreed", "yes")
                .putString("phoneid", IMEI).putString("BaseURL", server().baseUrl()).commit();
        AppState.wsUrl = server().wsUrl();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(43.6532);
            fix.setLongitude(-79.3832);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
        // Background tasks run at once on the calling thread, so each step finishes before the next.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new AppState(app);
        return app;
    }

    /** Registers the device for a client through the app's own call, as the Registration screen does. */
    static void register(String clientId) {
        Application app = device();
        app.getSharedPreferences("uFollowit", 0).edit().putString("client_id", clientId).putString("phone_number", "4165550123")
                .putString("first_name", "Ann").putString("last_name", "Lee").putString("appfield1", "ORD123").commit();
        if (!new AppState(app).registerDevice())
            throw new IllegalStateException("registration refused");
    }

    /** Starts the main screen and lets its background work finish. */
    static ufimobile startMain() {
        ufimobile main = Robolectric.buildActivity(ufimobile.class).setup().get();
        idle();
        return main;
    }

    /** Taps the main list's row of the first event with this procedure. */
    static void tapRow(ufimobile main, String procedure) {
        ListView list = main.findViewById(R.id.list);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < AppState.eventCount; i++) {
            if (AppState.eventProcedures[i].equals(procedure)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no row for " + procedure);
    }

    /** Runs the main looper, giving the app's own plain threads time to post their results. */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (the app's own threads post their results), at most 5 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 25 && !condition.getAsBoolean(); i++)
            idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not met in time");
    }

    /** Answers the scanner the activity started last with this barcode, as the zxing app would. */
    static void scan(android.app.Activity activity, String barcode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (!"com.google.zxing.client.android.SCAN".equals(started.intent.getAction()))
            throw new AssertionError("no scan started: " + started.intent);
        while (shadowOf(activity).getNextStartedActivity() != null)
            ; // the scanner is an outside app: it is not left among the started activities
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("SCAN_RESULT", barcode));
        idle();
    }

    /** Installs a barcode scanner app, so the zxing IntentIntegrator starts it instead of offering a download. */
    static void installScanner() {
        android.content.ComponentName scanner = new android.content.ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    /** Empties the app's event queue, which outlives a test: its database helper is held in a static. */
    static void emptyQueue() {
        ShipDbHelper db = new ShipDbHelper(RuntimeEnvironment.getApplication());
        for (EventRecord record : db.getAllRecords())
            db.deleteRecord(record);
    }
}
