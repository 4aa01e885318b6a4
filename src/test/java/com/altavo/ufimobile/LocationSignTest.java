/*
 * Walks the LocationSign proof-of-delivery flow end to end: type a box count and consignee,
 * capture a signature on Capture, confirm, and check the event the server receives. The Confirm
 * button stays disabled until a capture is started. Once the event is sent, the screen returns to
 * the main screen with the activity stack cleared above it.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationSignTest {

    @Test
    public void proofOfDeliverySendsBoxesConsigneeAndSignature() {
        TestSupport.register("ACME01");
        TestSupport.startMain();
        ufimobile.selectedPosition = 11; // the client's LocationSign row
        // Clears any scan left in this static by earlier code, so none carries into the event.
        CheckBarcode.lastBarcode = "";
        LocationSign screen = Robolectric.buildActivity(LocationSign.class).setup().get();
        int before = TestSupport.server().events().size();

        ((EditText) screen.findViewById(R.id.editTextBoxes)).setText("3");
        ((EditText) screen.findViewById(R.id.editTextConsignee)).setText("jane doe");
        // Confirm starts disabled and is enabled as soon as Capture is launched, before the pad
        // has saved.
        assertFalse(screen.findViewById(R.id.ConfirmButton).isEnabled());
        screen.findViewById(R.id.CaptureButton).performClick();
        assertTrue(screen.findViewById(R.id.ConfirmButton).isEnabled());
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(Capture.class.getName(), capture.getComponent().getClassName());
        Capture pad = Robolectric.buildActivity(Capture.class, capture).setup().get();
        pad.findViewById(R.id.capture_button).performClick();
        // Saving on the pad finishes it.
        assertTrue(pad.isFinishing());

        screen.findViewById(R.id.ConfirmButton).performClick();
        // The send finishes asynchronously, so the test idles until exactly one new event is
        // stored.
        TestSupport.idleUntil(() -> TestSupport.server().events().size() == before + 1);

        Map<String, String> event = TestSupport.server().events().get(before);
        assertEquals("Signed", event.get("Event"));
        assertEquals("AND+PNG", event.get("DeviceImageType"));
        // The consignee is sent upper-cased ("jane doe" becomes "JANE DOE"), and the box count
        // goes in Comments.
        assertEquals("JANE DOE", event.get("Name"));
        assertEquals("3", event.get("Comments"));
        assertEquals("png", event.get("SignImageFormat"));
        assertEquals("ORD123", event.get("OrderId"));
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(ufimobile.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP returns to the existing main screen instead of stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
