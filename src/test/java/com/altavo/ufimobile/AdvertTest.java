/*
 * Checks the main screen's advert. After registration as ACME01, the server provides a banner that
 * must appear as a bitmap image, and tapping it must open the advert's web link and then the help
 * screen. The second test removes every last-known location and still expects the banner, so
 * showing the advert must not depend on a known position.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

    /** The 64x16 banner the stand-in serves as this client's advert. */
    private static void assertBannerShown(ufimobile main) {
        ImageView ad = main.findViewById(R.id.ImageView02);
        assertTrue(ad.getDrawable() instanceof BitmapDrawable);
        // A width of 64 ties the shown image to the banner the server returns.
        assertEquals(64, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void advertShowsAndATapOpensItsLinkThenHelp() {
        TestSupport.register("ACME01");
        // Resets the static advert address, which would otherwise carry over from an earlier test
        // in the same process.
        ufimobile.adUrl = null;
        ufimobile main = TestSupport.startMain();
        assertBannerShown(main);

        main.findViewById(R.id.ImageView02).performClick();
        // The latest started comes first: Help, above the advert's link.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The expected link is built from the test server's base address plus the offer path.
        assertEquals(TestSupport.server().baseUrl() + "/web/offer", link.getDataString());
        // Starting Help from the recorded intent shows that its layout inflates with non-empty
        // text.
        Help screen = Robolectric.buildActivity(Help.class, help).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.HelpTextView)).getText().length() > 0);
    }

    @Test
    public void advertShowsWithoutALocationFix() {
        TestSupport.register("ACME01");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        assertBannerShown(TestSupport.startMain());
    }
}
