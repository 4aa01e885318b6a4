/*
 * Holds the fixtures every test shares: a lazily started StandInServer, a device prepared through
 * shared preferences, location and settings, and helpers that tap rows, answer scans and dialogs,
 * and drain the looper. Tests call device() or register() first, since both reset the uFollowit
 * preferences and AppState.wsUrl, then startMain(), tapRow() and the idle helpers. The server, the
 * database helper behind emptyQueue and AppState's static fields outlive a single test, so the
 * helpers clear what they depend on. photo() and storage() build images and external storage for
 * the screens that read them.
 */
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

    /**
     * Written as the phoneid preference by device(); tests compare it with the DeviceIMEI and id
     * values the app sends.
     */
    static final String IMEI = "356938035643809";
    /**
     * Static, so one server serves every test in the JVM and keeps its recorded events until
     * clearStored is called.
     */
    private static StandInServer server;

    /** The stand-in server, started once per test run on a free loopback port. */
    static StandInServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port, which baseUrl() and wsUrl() then
                // report; the client list path is relative, so it resolves against the working
                // directory.
                server = StandInServer.start(0, Paths.get("stubs/server/standin/clients.xml"));
            } catch (java.io.IOException e) {
                // A start failure becomes unchecked so callers need no throws clause, and it
                // repeats on each later call because server stays null.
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
        // clear() first drops anything an earlier test wrote, such as client_id, so register()
        // adds its fields only after this reset.
        app.getSharedPreferences("uFollowit", 0).edit().clear().putString("AppVer", "7").putString("tc_agreed", "yes")
                .putString("phoneid", IMEI).putString("BaseURL", server().baseUrl()).commit();
        // Set directly as well as through BaseURL, since the app sends events to the address in
        // this static field.
        AppState.wsUrl = server().wsUrl();
        // Both providers are marked allowed in secure settings and enabled in LocationManager, so
        // either check the app makes finds location on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(43.6532);
            fix.setLongitude(-79.3832);
            // Stamped with the current time so the location's age is near zero when the app reads
            // it.
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
        // Background tasks run at once on the calling thread, so each step finishes before the next.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Constructed only after the preferences and wsUrl are in place; the instance itself is
        // discarded.
        new AppState(app);
        return app;
    }

    /** Registers the device for a client through the app's own call, as the Registration screen does. */
    static void register(String clientId) {
        Application app = device();
        // Written after device() has cleared the preferences; appfield1 is the value tests later
        // expect as OrderId and app1.
        app.getSharedPreferences("uFollowit", 0).edit().putString("client_id", clientId).putString("phone_number", "4165550123")
                .putString("first_name", "Ann").putString("last_name", "Lee").putString("appfield1", "ORD123").commit();
        // registerDevice makes the app's own registration call, and a false result stops the test
        // here rather than letting later steps fail.
        if (!new AppState(app).registerDevice())
            throw new IllegalStateException("registration refused");
    }

    /** Starts the main screen and lets its background work finish. */
    static ufimobile startMain() {
        // setup() drives create, start, resume and visible; idle() then lets the screen's
        // background loading post its list.
        ufimobile main = Robolectric.buildActivity(ufimobile.class).setup().get();
        idle();
        return main;
    }

    /** Taps the main list's row of the first event with this procedure. */
    static void tapRow(ufimobile main, String procedure) {
        ListView list = main.findViewById(R.id.list);
        // A ListView that is not attached to a window has no size, so laying it out gives the row
        // views and the click a real frame.
        list.layout(0, 0, 480, 4000);
        // Row i matches AppState.eventProcedures[i], so only the first row with that procedure is
        // tapped, searching the first AppState.eventCount entries.
        for (int i = 0; i < AppState.eventCount; i++) {
            if (AppState.eventProcedures[i].equals(procedure)) {
                // Position and id are both i, and the row view is built fresh with no recycled
                // view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no row for " + procedure);
    }

    /** Runs the main looper, giving the app's own plain threads time to post their results. */
    static void idle() {
        // Ten rounds of draining with a 20 ms pause give other threads about 200 ms to post their
        // messages; the final drain runs what arrived during the last pause.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so a caller can still see it, while the remaining
                // rounds continue.
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (the app's own threads post their results), at most 10 s. */
    static void idleUntil(java.util.function.BooleanSupplier condition) {
        // At most 50 idle() calls of about 200 ms each, hence the 10 s limit; the condition is
        // tested before each call, so one already true costs nothing.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            idle();
        // Tested once more after the loop, because the last idle() may have made it true.
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out waiting");
        // One more idle() runs work posted with the result, such as a dialog shown after the event
        // is recorded.
        idle();
    }

    /** Answers the scanner the activity started last with this barcode, as the zxing app would. */
    static void scan(android.app.Activity activity, String barcode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only a zxing SCAN intent counts; any other pending result request fails with its intent
        // in the message.
        if (!"com.google.zxing.client.android.SCAN".equals(started.intent.getAction()))
            throw new AssertionError("no scan started: " + started.intent);
        while (shadowOf(activity).getNextStartedActivity() != null)
            ; // the scanner is an outside app: it is not left among the started activities
        // RESULT_OK with SCAN_RESULT is handed back for the scan intent, and idle() then lets the
        // activity respond, for example with the Barcode Value dialog.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("SCAN_RESULT", barcode));
        idle();
    }

    /** Installs an app that answers the zxing SCAN intent, so IntentIntegrator starts it instead of offering a download. */
    static void installScanner() {
        android.content.ComponentName scanner = new android.content.ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter("com.google.zxing.client.android.SCAN");
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter needs it
        // to match.
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addActivityIfNotPresent keeps a second call from registering the activity twice, though
        // the filter is added again each time.
        pm.addActivityIfNotPresent(scanner);
        pm.addIntentFilterForActivity(scanner, filter);
    }
    /** External storage as on a device: the root and camera folder exist, and the media store answers with no rows. */
    static java.io.File storage() {
        java.io.File ext = android.os.Environment.getExternalStorageDirectory();
        // mkdirs also creates the parent folders and returns false when the folder already exists,
        // which is ignored.
        new java.io.File(ext, "DCIM/Camera").mkdirs();
        Robolectric.buildContentProvider(EmptyMediaStore.class).create("media");
        return ext;
    }

    /** Stand-in for the media store: every query finds no rows. */
    public static class EmptyMediaStore extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            // Returns the requested columns, or a single _data column when none are named, always
            // with zero rows.
            return new android.database.MatrixCursor(p == null ? new String[] { "_data" } : p);
        }
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle(); // the scan of a file handed to the camera
            out.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * Writes are ignored: nothing is stored, deleted or updated.
         */
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Starts the activity that {@code from} started last, as Android would, and lets it settle. */
    @SuppressWarnings("unchecked")
    static <T extends android.app.Activity> T startNext(android.app.Activity from) {
        // Consumes the next started intent, so a second call reads the one after it.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The unchecked cast trusts the caller's T, so a mismatch surfaces only where the
            // result is used as T.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T next = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return next;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A camera photo of a page: a white sheet with the corners {x0,y0, x1,y1, x2,y2, x3,y3} (top left,
     * top right, bottom right, bottom left) printed with small black blocks, on a dark table, saved as
     * a JPEG. With a qr text the page carries that QR code in its middle; blurred takes it out of focus.
     */
    static java.io.File photo(java.io.File file, int w, int h, float[] c, String qr, boolean blurred) {
        // When blurred, everything is drawn into a bitmap 16 times smaller and scaled back with
        // filtering; for w=1500, h=1100 that bitmap is 93 by 68 pixels.
        int s = blurred ? 16 : 1;
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(w / s, h / s, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(b);
        // Scaling the canvas by 1/s keeps drawing coordinates in full-size pixels, so c and the
        // block sizes mean the same in both modes.
        canvas.scale(1f / s, 1f / s);
        canvas.drawColor(0xFF303030);
        android.graphics.Path page = new android.graphics.Path();
        page.moveTo(c[0], c[1]);
        for (int i = 2; i < 8; i += 2)
            page.lineTo(c[i], c[i + 1]);
        page.close();
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(page, paint);
        android.graphics.RectF box = new android.graphics.RectF();
        // The page's bounding box places both the block grid and the QR code; true asks for exact
        // bounds.
        page.computeBounds(box, true);
        // Clipping to the page keeps the blocks and the QR code inside the sheet when its corners
        // are skewed.
        canvas.clipPath(page);
        paint.setColor(0xFF000000);
        // Blocks of 9 by 12 pixels on a 16 by 24 grid, inset 60 pixels from the box; with PAGE,
        // rows start at y=210 and stop before 940, and columns start at x=260 and stop before
        // 1240.
        for (float y = box.top + 60; y < box.bottom - 60; y += 24)
            for (float x = box.left + 60; x < box.right - 60; x += 16)
                canvas.drawRect(x, y, x + 9, y + 12, paint);
        if (qr != null) {
            try {
                // A width and height of 0 ask QRCodeWriter for its smallest matrix, one cell per
                // module, so unit alone sets the printed size.
                com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(qr, com.google.zxing.BarcodeFormat.QR_CODE, 0, 0);
                // Each module is 12 pixels, with a 4-module margin on every side; with PAGE and a
                // 21-module code, left = 750 - 126 - 48 = 576 and top = 575 - 126 - 48 = 401.
                float unit = 12, left = box.centerX() - m.getWidth() * unit / 2 - 4 * unit, top = box.centerY() - m.getHeight() * unit / 2 - 4 * unit;
                paint.setColor(0xFFFFFFFF);
                // The white square spans the matrix plus 8 modules, 348 pixels for 21 modules, so
                // the code sits on white within the dark blocks.
                canvas.drawRect(left, top, left + (m.getWidth() + 8) * unit, top + (m.getHeight() + 8) * unit, paint);
                paint.setColor(0xFF000000);
                for (int y = 0; y < m.getHeight(); y++)
                    for (int x = 0; x < m.getWidth(); x++)
                        if (m.get(x, y))
                            canvas.drawRect(left + (x + 4) * unit, top + (y + 4) * unit, left + (x + 5) * unit, top + (y + 5) * unit, paint);
            } catch (com.google.zxing.WriterException e) {
                throw new IllegalStateException(e);
            }
        }
        if (blurred)
            b = android.graphics.Bitmap.createScaledBitmap(b, w, h, true);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // Saved as a JPEG at quality 90; the result of compress is not checked.
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** The page corners photo() draws when a test does not care: a sheet square to the camera. */
    static final float[] PAGE = { 200, 150, 1300, 150, 1300, 1000, 200, 1000 };

    /** Empties the app's event queue, which outlives a test: its database helper is held in a static. */
    static void emptyQueue() {
        ShipDbHelper db = new ShipDbHelper(RuntimeEnvironment.getApplication());
        // Deletes the records one by one from the list read up front.
        for (EventRecord record : db.getAllRecords())
            db.deleteRecord(record);
    }

    /** Types into the text dialog shown last (the "Enter value..." or manual-entry dialog) and presses OK. */
    static void answerTextDialog(String text) {
        // Works only when the latest dialog is an AlertDialog whose custom view is the EditText
        // itself.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText(text);
        // OK is the positive button, and idle() lets the app apply the text, for example by adding
        // it to a spinner.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
