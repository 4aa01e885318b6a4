/*
 * Runs one barcode event end to end while online. Tapping the Barcode row and scanning PCL-0001
 * must send a single Scan event carrying that barcode and order ORD123, and leave the local queue
 * empty. It must also show an Event Complete dialog whose button opens a new main screen and
 * finishes this one.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BarcodeEventTest {

    @Test
    public void scannedBarcodeIsQueuedSentAndConfirmed() {
        TestSupport.register("ACME01");
        ufimobile main = TestSupport.startMain();
        // Clearing the server's record and the local queue first means the later size and count
        // checks see only this event.
        TestSupport.server().clearStored();
        TestSupport.emptyQueue();

        TestSupport.tapRow(main, "Barcode");
        TestSupport.scan(main, "PCL-0001");

        List<Map<String, String>> events = TestSupport.server().events();
        assertEquals(1, events.size());
        assertEquals("Scan", events.get(0).get("Event"));
        assertEquals("PCL-0001", events.get(0).get("BarcodeValue"));
        assertEquals("ORD123", events.get(0).get("OrderId"));
        // Zero rows means the event was sent directly rather than left in the queue.
        assertEquals(0, new ShipDbHelper(main).getRecordCount());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Event Complete", shadowOf(done).getTitle().toString());
        assertEquals("PCL-0001 detected", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertEquals(ufimobile.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
