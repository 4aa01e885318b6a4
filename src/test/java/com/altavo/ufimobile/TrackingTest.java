/*
 * Checks the shift rows that drive automatic location reporting, and the reportEvent call with an
 * empty image path. sendFromRow links a main-list row to SendEvent and waits until the server
 * holds one more event of the expected name, as counted by sent(). The start and stop rows toggle
 * the static ufimobile.serviceRunning flag and start or stop UpdateService. That service's reports
 * are driven here by advancing the paused main looper by REPORT_INTERVAL.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Counts by name across every event since the last clearStored, so callers compare against a
     * count taken first.
     */
    private static long sent(String event) {
        return TestSupport.server().events().stream().filter(e -> event.equals(e.get("Event"))).count();
    }

    /** Taps the row, answers SendEvent with Send, and returns the screen once its event reached the server. */
    private static SendEvent sendFromRow(ufimobile main, String procedure, String wsEvent) {
        TestSupport.tapRow(main, procedure);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SendEvent.class.getName(), next.getComponent().getClassName());
        SendEvent screen = Robolectric.buildActivity(SendEvent.class, next).setup().get();
        // Taken before the click so the wait ends on exactly one new event, whatever earlier tests
        // or reports left behind.
        long before = sent(wsEvent);
        screen.findViewById(R.id.SendButton).performClick();
        TestSupport.idleUntil(() -> sent(wsEvent) == before + 1);
        return screen;
    }

    @Test
    public void startRowStartsAutomaticLocationReportsAndStopRowEndsThem() {
        TestSupport.register("ACME01");
        // The flag is static and outlives tests, so it is reset before checking that the start row
        // sets it.
        ufimobile.serviceRunning = false;
        ufimobile main = TestSupport.startMain();

        SendEvent start = sendFromRow(main, "LocationStart", "ShiftStart");
        assertTrue(ufimobile.serviceRunning);
        Intent service = shadowOf(start).getNextStartedService();
        // Other services may have been started first, so the loop skips ahead to the UpdateService
        // intent.
        while (!service.getComponent().getClassName().equals(UpdateService.class.getName()))
            service = shadowOf(start).getNextStartedService();

        long auto = sent("AutoLocationPushNotification");
        // The started service is not run by itself here, so it is created from the captured intent
        // and given one start command.
        ServiceController<UpdateService> tracker = Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        // The first report follows the start command; advancing the looper clock by one
        // REPORT_INTERVAL then brings exactly one more.
        TestSupport.idleUntil(() -> sent("AutoLocationPushNotification") == auto + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UpdateService.REPORT_INTERVAL));
        TestSupport.idleUntil(() -> sent("AutoLocationPushNotification") == auto + 2);
        List<Map<String, String>> events = TestSupport.server().events();
        Map<String, String> report = events.get(events.size() - 1);
        // The report carries the appfield1 value and the phoneid that TestSupport wrote.
        assertEquals("ORD123", report.get("OrderId"));
        assertEquals(TestSupport.IMEI, report.get("DeviceIMEI"));

        SendEvent stop = sendFromRow(main, "LocationStop", "ShiftEnd");
        assertFalse(ufimobile.serviceRunning);
        assertEquals(UpdateService.class.getName(), shadowOf(stop).getNextStoppedService().getComponent().getClassName());
        // The stop row has asked for the service to stop; after it is destroyed, two more
        // intervals must leave the count at auto + 2.
        tracker.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * UpdateService.REPORT_INTERVAL));
        TestSupport.idle();
        assertEquals(auto + 2, sent("AutoLocationPushNotification"));
    }

    @Test
    public void anEventWithAnEmptyImagePathIsSent() {
        TestSupport.register("ACME01");
        String noImage = new String(""); // as read from a setting or a field, not the "" literal
        // Calls reportEvent directly on an AppState for the application, and the test passes only
        // when it returns true.
        assertTrue(new AppState(org.robolectric.RuntimeEnvironment.getApplication()).reportEvent("AutoLocationPushNotification", "", null, null, noImage,
                0, 0, 0, 0, 0, "", "", "ORD123", "", "", "", "", 0));
    }
}
