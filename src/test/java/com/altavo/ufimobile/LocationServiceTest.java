/*
 * Feeds simulated GPS fixes to LocationService through Robolectric's LocationManager shadow and
 * counts the location reports that reach TestSupport's server. A fix is reported only when it is
 * far enough from the last reported fix and comes at least 15 minutes after it. Once the service
 * is destroyed, fixes add no further reports.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /** A fresh GPS fix, taken the given number of minutes into the run. */
    private static void fix(double lat, double lon, int minutes) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Every fix gets the same wall-clock time, so the gap between fixes comes only from the
        // elapsed-realtime value below.
        fix.setTime(System.currentTimeMillis());
        // Minutes become nanoseconds: minute 10 is 600,000,000,000 ns.
        fix.setElapsedRealtimeNanos(minutes * 60_000_000_000L);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        // Lets the service handle this fix before the next one arrives.
        TestSupport.idle();
    }

    @Test
    public void fixesFromTheStartedServiceAreReportedOncePerMove() {
        TestSupport.register("ACME01");
        ufimobile main = TestSupport.startMain();
        // Starting the main screen only records the service start, so the test builds the service
        // itself from that intent.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        // Counts reports from earlier in the run, so only this test's fixes are compared.
        int before = TestSupport.server().locations().size();

        fix(43.70, -79.40, 1);
        fix(43.75, -79.40, 10); // far enough, but sooner than 15 minutes after the last report
        fix(43.701, -79.40, 30); // about 110 m from the last report: not a move
        fix(43.80, -79.40, 40);

        List<Map<String, String>> locations = TestSupport.server().locations();
        // Minute 1 (43.70) is reported. Minute 10 comes only 9 minutes later and is skipped.
        // Minute 30 is only about 110 m away and is skipped. Minute 40 (43.80) is about 11 km and
        // 39 minutes on, so it is reported: two reports in all.
        assertEquals(before + 2, locations.size());
        assertEquals("43.7", locations.get(before).get("Lat"));
        assertEquals("43.8", locations.get(before + 1).get("Lat"));
        assertEquals("ACME01", locations.get(before + 1).get("ClientId"));
        assertEquals(TestSupport.IMEI, locations.get(before + 1).get("DeviceIMEI"));
    }

    @Test
    public void aDestroyedServiceReportsNoMoreFixes() {
        TestSupport.register("ACME01");
        // The service is created, started and destroyed before any fix arrives.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1).destroy();
        int before = TestSupport.server().locations().size();
        fix(43.70, -79.40, 1);
        // After destroy, a fix must add no report.
        assertEquals(before, TestSupport.server().locations().size());
    }
}
