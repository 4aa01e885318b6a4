/*
 * Checks the URLs that WebLink loads for the two web rows. A tapped row starts WebLink, and its
 * static webView records the last URL loaded. The test splits that URL into its path and query,
 * and decodes the Base64 query values for the client, device, location, speed, field values and
 * language before comparing them.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebLinkTest {

    private static String open(ufimobile main, String procedure) {
        TestSupport.tapRow(main, procedure);
        Robolectric.buildActivity(WebLink.class, shadowOf(main).getNextStartedActivity()).setup();
        // Reads the static WebLink.webView, so it reflects the screen built just above.
        return shadowOf(WebLink.webView).getLastLoadedUrl();
    }

    @Test
    public void webLinkSendsTheDeviceAndFieldValuesAndWebLinkNoneTheBareAddress() {
        TestSupport.register("ACME01");
        ufimobile main = TestSupport.startMain();
        // A GPS fix with a walking speed, below the app's "moving" threshold.
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.6532);
        fix.setLongitude(-79.3832);
        fix.setSpeed(2.0f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The location is given to the app and idled through before the row is tapped, so the link
        // is built from it.
        TestSupport.idle();

        String url = open(main, "WebLink");
        String base = TestSupport.server().baseUrl();
        // Everything before the first ? must be the server base followed by the link path.
        assertEquals(base + "/web/news", url.substring(0, url.indexOf('?')));
        Map<String, String> values = new HashMap<>();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            // The limit of 2 keeps any = from Base64 padding inside the value: a=MQ== splits into
            // a and MQ==.
            String[] kv = pair.split("=", 2);
            values.put(kv[0], new String(Base64.getDecoder().decode(kv[1]), StandardCharsets.UTF_8));
        }
        assertEquals("ACME01", values.get("client"));
        assertEquals(TestSupport.IMEI, values.get("id"));
        assertEquals("43.6532", values.get("lat"));
        assertEquals("-79.3832", values.get("lng"));
        assertEquals("ORD123", values.get("app1"));
        // app8 was never stored, yet its key is present with an empty value.
        assertEquals("", values.get("app8"));
        // spd is the location's speed of 2.0f, printed as a float.
        assertEquals("2.0", values.get("spd"));
        assertEquals("en", values.get("Language"));

        // The WebLinkNone row loads its address with no query at all.
        assertEquals(base + "/web/help", open(main, "WebLinkNone"));
    }
}
