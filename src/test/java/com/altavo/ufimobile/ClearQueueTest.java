/*
 * Covers the queue screen. While the connectivity service reports no active network, events are
 * stored instead of sent. The queue screen then lists them, plus a trailing Transmit Trigger row
 * for their order. Sending them must post them in order, report the order's document total, empty
 * the table and return to the main screen. The first test also covers the empty case. The second
 * queues 51 rows with accented names to check a long list and how sent names are encoded.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClearQueueTest {

    /**
     * Builds the adapter's view for one row and reads its event name, so rows can be checked
     * without laying out the list.
     */
    private static String rowEvent(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.eventname)).getText().toString();
    }

    /**
     * Send is the last child of the lvalayout layout. Idling lets the send work and any resulting
     * dialog finish.
     */
    private static void send(ClearQueue3 queue) {
        android.view.ViewGroup layout = queue.findViewById(R.id.lvalayout);
        layout.getChildAt(layout.getChildCount() - 1).performClick(); // the Send button
        TestSupport.idle();
    }

    @Test
    public void rowsQueuedOfflineAreSentOnlineWithTheirDocumentTriggerThenTheEmptyQueueSaysSo() throws Exception {
        TestSupport.register("ACME01");
        Application app = RuntimeEnvironment.getApplication();
        // Resets the static document total, so the DocTotal reported later depends on this test's
        // work only.
        AppState.docTotal = 0;
        ufimobile main = TestSupport.startMain();
        ShipDbHelper db = new ShipDbHelper(app);
        // Deletes every stored row one by one through the helper, so the queue starts empty.
        for (EventRecord r : db.getAllRecords())
            db.deleteRecordById(r.getId());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app stores events instead of sending them. The saved online
        // value restores the connection later.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Offline: a scan and a document photo are only stored.
        TestSupport.tapRow(main, "Barcode");
        TestSupport.scan(main, "PARCEL-77");
        // Discards screens started by the scan, so the later getNextStartedActivity returns the
        // queue screen.
        shadowOf(main).clearNextStartedActivities();
        // Offline, the scan ends in the app-titled dialog rather than the Event Complete dialog
        // seen when online.
        assertEquals("FieldTrack MOBILE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        File photo = new File(app.getCacheDir(), "pod.jpg");
        // A 64x48 JPEG written with desktop ImageIO. Its byte length is kept because the server
        // must report exactly that size.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        long photoBytes = photo.length();
        ImageDoc.selectedDocType = 0;
        // Runs the confirm task directly with a Document event, the type tag and the photo path.
        // Ann|2 goes in the seventh position, and the server later reports it as Comments.
        new ConfirmEventTask(main).execute("Document", "AND+JPG+POD+0x0|0|0", photo.getPath(), "", "", "", "Ann|2", "");
        TestSupport.idle();
        // dbCount 2 means both the scan and the document went to the queue.
        assertEquals(2, ufimobile.dbCount);

        // Online again: the queue screen lists both rows and the order's trigger, and sends them.
        shadowOf(cm).setActiveNetworkInfo(online);
        int events = TestSupport.server().events().size(), triggers = TestSupport.server().triggers().size();
        TestSupport.tapRow(main, "ClearQueue");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ClearQueue3.class.getName(), open.getComponent().getClassName());
        ClearQueue3 queue = Robolectric.buildActivity(ClearQueue3.class, open).setup().get();
        ListView list = queue.getListView();
        // Two stored rows plus one trigger row for their order.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Scan", rowEvent(list, 0));
        assertEquals("Document", rowEvent(list, 1));
        assertEquals("Transmit Trigger", rowEvent(list, 2));
        send(queue);

        List<Map<String, String>> sent = TestSupport.server().events();
        assertEquals(events + 2, sent.size());
        assertEquals("PARCEL-77", sent.get(events).get("BarcodeValue"));
        assertEquals("Document", sent.get(events + 1).get("Event"));
        assertEquals("jpeg", sent.get(events + 1).get("DocImageFormat"));
        // The document goes out with format jpeg and a DocImageBytes value equal to the photo
        // file's length.
        assertEquals(Long.toString(photoBytes), sent.get(events + 1).get("DocImageBytes"));
        assertEquals("Ann|2", sent.get(events + 1).get("Comments"));
        List<Map<String, String>> sentTriggers = TestSupport.server().triggers();
        assertEquals(triggers + 1, sentTriggers.size());
        assertEquals("ORD123", sentTriggers.get(triggers).get("OrderId"));
        assertEquals("2", sentTriggers.get(triggers).get("DocTotal"));
        assertEquals(0, db.getRecordCount());
        // After sending, the queue screen starts the main screen.
        assertEquals(ufimobile.class.getName(), shadowOf(queue).getNextStartedActivity().getComponent().getClassName());

        // The main screen, rebuilt by that return, finds the queue empty: its row opens nothing, and
        // the queue screen, when started anyway, says that nothing is left to send.
        main = TestSupport.startMain();
        shadowOf(main).clearNextStartedActivities();
        TestSupport.tapRow(main, "ClearQueue");
        // With the queue empty, the ClearQueue row starts no screen at all.
        assertNull(shadowOf(main).getNextStartedActivity());
        queue = Robolectric.buildActivity(ClearQueue3.class).setup().get();
        assertEquals(0, queue.getListView().getAdapter().getCount());
        send(queue);
        AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing queued, the message shows a count of 0 and an empty order.
        assertEquals("0 document(s) were sent for Order: . Keep the Order for your records.", shadowOf(said).getMessage().toString());
    }

    @Test
    public void aQueueLongerThanTheEventListOpensAndSendsNamesBeyondAscii() {
        TestSupport.register("ACME01");
        ufimobile main = TestSupport.startMain();
        TestSupport.emptyQueue();
        ShipDbHelper db = new ShipDbHelper(main);
        // 51 rows, each with its own barcode from PRO-0 to PRO-50 and a name containing é and ü.
        for (int i = 0; i < 51; i++)
            db.insertRecord(new EventRecord("ACME01", "ORD123", "2024-05-01 10:00:00", "", "", "Delivered", "", "", "", "José Müller", "", "", "",
                    "PRO-" + i, "", "ORD123", "", "", "", "", "", "", "", ""));
        int events = TestSupport.server().events().size();
        ClearQueue3 queue = Robolectric.buildActivity(ClearQueue3.class).setup().get();
        assertEquals(51 + 1, queue.getListView().getAdapter().getCount()); // and the order's trigger
        send(queue);
        assertEquals(events + 51, TestSupport.server().events().size());
        // The first sent row keeps é and ü, so names arrive without losing characters outside
        // ASCII.
        assertEquals("José Müller", TestSupport.server().events().get(events).get("Name"));
        assertEquals(0, db.getRecordCount());
    }
}
