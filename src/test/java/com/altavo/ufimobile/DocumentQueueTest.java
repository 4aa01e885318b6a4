/*
 * Drives the queued-document features against a real database with native graphics. Documents are
 * queued through ConfirmEventTask from synthetic photos whose four corner points sit inside the
 * edges. They are then browsed, rotated, edited, deleted and sent through the review, Add Info and
 * queue screens. Each test starts from an empty queueship table, and the helpers record row ids
 * with getLastId so assertions can read each document's row back. Static fields on DocReview,
 * ImageDoc and AppState are set or read directly, because those screens keep their state there.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentQueueTest {

    /**
     * Both fields are set by startWithEmptyQueue, so every helper below needs it to run first.
     */
    private ufimobile main;
    private ShipDbHelper db;

    /** A registered device on its main screen with an empty queue; returns external storage. */
    private File startWithEmptyQueue() {
        TestSupport.register("ACME01");
        File ext = TestSupport.storage();
        main = TestSupport.startMain();
        db = new ShipDbHelper(main);
        // Empties queueship directly through the shared database manager, pairing the open with a
        // close.
        DatabaseManager.getInstance().openDatabase().delete("queueship", null, null);
        DatabaseManager.getInstance().closeDatabase();
        return ext;
    }

    /** Two documents queued as AddDocData queues them, with a scan between. */
    private long[] queueTwoDocuments() {
        File ext = startWithEmptyQueue();
        long[] ids = new long[2];
        // Document one is a 640x480 POD with docType 0 and document two a 480x320 DMG with docType
        // 2. The scan row between them is not a document.
        ids[0] = queueDocument(ext, 0, "POD", 640, 480, "Ann Lee|3");
        db.insertRecord(new EventRecord("ACME01", "ORD123", "2024-05-01 10:00:00", "", "", "Scan", "", "", "", "", "", "", "", "PRO-1", "",
                "ORD123", "", "", "", "", "", "", "", ""));
        ids[1] = queueDocument(ext, 2, "DMG", 480, 320, "Dented|X1");
        return ids;
    }

    private long queueDocument(File ext, int docType, String type, int w, int h, String data) {
        // Corner points sit 20 pixels inside each edge, clockwise from top-left: (20,20),
        // (w-20,20), (w-20,h-20), (20,h-20).
        File photo = TestSupport.photo(new File(ext, "doc.jpg"), w, h, new float[] { 20, 20, w - 20, 20, w - 20, h - 20, 20, h - 20 }, null, false);
        // The selection is static, so it is set before every call or the previous document's type
        // would carry over.
        ImageDoc.selectedDocType = docType;
        new ConfirmEventTask(main).execute("Document", "AND+JPG+" + type + "+0x0|0|0", photo.getPath(), "", "", data, "", "");
        TestSupport.idle();
        // The newest row id after the task has finished, parsed from the helper's string.
        return Long.parseLong(db.getLastId());
    }

    private static String text(DocReview review, int id) {
        return ((TextView) review.findViewById(id)).getText().toString();
    }

    private Bitmap storedImage(long id) {
        // Stored images are Base64 text of JPEG bytes, so decoding both layers gives the stored
        // width and height.
        byte[] jpeg = Base64.decode(db.findRecordsById("" + id).get(0).getDocImage(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void reviewBrowsesRotatesEditsAndDeletesTheQueuedDocuments() {
        long[] ids = queueTwoDocuments();
        // Resets the static position so the review opens on the first document.
        DocReview.position = 0;
        TestSupport.tapRow(main, "DocRev");
        DocReview review = TestSupport.startNext(main);
        // The count is 2 because the scan row between the documents is not listed.
        assertEquals("1 of 2", text(review, R.id.NumTextView));
        assertEquals("Document: Proof of delivery", text(review, R.id.DocTypeTextView));

        review.findViewById(R.id.RightArrowButton).performClick();
        review.findViewById(R.id.RightArrowButton).performClick();
        assertEquals("2 of 2", text(review, R.id.NumTextView));
        assertEquals("Document: Damage report", text(review, R.id.DocTypeTextView));

        review.findViewById(R.id.RotateImageButton).performClick();
        TestSupport.idle();
        // A quarter turn stores the 480x320 document as 320x480.
        assertEquals(320, storedImage(ids[1]).getWidth());
        assertEquals(480, storedImage(ids[1]).getHeight());

        review.findViewById(R.id.AddInfoButton).performClick();
        Intent edit = shadowOf(review).peekNextStartedActivity();
        // The edit screen receives docnum 2 and the stored fields exactly as they are.
        assertEquals(2, edit.getIntExtra("docnum", -1));
        assertEquals("Dented|X1", edit.getStringExtra("docdata"));
        AddDocDataRev rev = TestSupport.startNext(review);
        ((Spinner) rev.findViewById(R.id.adddocTypeSpinner1)).setSelection(1);
        TestSupport.idle();
        rev.findViewById(R.id.ConfirmButton).performClick();
        TestSupport.idle();
        assertEquals(ufimobile.class.getName(), shadowOf(rev).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Torn|X1", db.findRecordsById("" + ids[1]).get(0).getDocData());

        // Back on the review, the document shown is the one its label and Delete act on.
        review = Robolectric.buildActivity(DocReview.class).setup().get();
        assertEquals("2 of 2", text(review, R.id.NumTextView));
        assertEquals("Document: Damage report", text(review, R.id.DocTypeTextView));
        // 160 is half of the rotated document's stored width of 320.
        assertEquals(160, DocReview.currentBitmap.getWidth());
        review.findViewById(R.id.DeleteImageButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Only the document on screen is deleted; the first document remains.
        assertEquals(0, db.findRecordsById("" + ids[1]).size());
        assertEquals(1, db.findRecordsById("" + ids[0]).size());
        // Deleting reopens the review.
        assertEquals(DocReview.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addInfoKeepsTheStoredPickOfAFieldLeftAlone() {
        // A docType 3 document with three fields. Only the second field is edited.
        long id = queueDocument(startWithEmptyQueue(), 3, "SRV", 640, 480, "Maria Okafor|12|South");
        AddDocDataRev rev = openAddInfo();
        ((EditText) rev.findViewById(R.id.adddocText2)).setText("14");
        rev.findViewById(R.id.ConfirmButton).performClick();
        TestSupport.idle();
        // The untouched third field keeps South rather than being reset from its pick list.
        assertEquals("Maria Okafor|14|South", db.findRecordsById("" + id).get(0).getDocData());
    }

    @Test
    public void clearQueueSendsTheDocumentsAndTheirTransmitTrigger() {
        queueTwoDocuments();
        int events = TestSupport.server().events().size();
        int triggers = TestSupport.server().triggers().size();
        TestSupport.tapRow(main, "ClearQueue");
        ClearQueue3 clearQueue = TestSupport.startNext(main);

        // Clicks every Button in the layout, which sends the queue.
        android.view.ViewGroup screen = clearQueue.findViewById(R.id.lvalayout);
        for (int i = 0; i < screen.getChildCount(); i++)
            if (screen.getChildAt(i) instanceof android.widget.Button)
                screen.getChildAt(i).performClick(); // Send
        TestSupport.idle();

        List<Map<String, String>> sent = TestSupport.server().events();
        // Three events in queue order: POD, scan, DMG. Index events+2 is therefore the damage
        // document.
        assertEquals(events + 3, sent.size());
        assertEquals("Ann Lee|3", sent.get(events).get("DocData"));
        assertEquals("AND+JPG+DMG+0x0|0|0", sent.get(events + 2).get("DeviceImageType"));
        byte[] jpeg = TestSupport.server().docImage(events + 2);
        // The sent image is 480 wide, the DMG document's original width, because this test does
        // not rotate it.
        assertEquals(480, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        List<Map<String, String>> trigger = TestSupport.server().triggers();
        assertEquals(triggers + 1, trigger.size());
        assertEquals("ORD123", trigger.get(triggers).get("OrderId"));
        assertEquals("3", trigger.get(triggers).get("DocTotal"));
        assertEquals(0, db.getRecordCount());
        assertEquals(ufimobile.class.getName(), shadowOf(clearQueue).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first queued document's Add Info screen, reached from the main screen through the review. */
    private AddDocDataRev openAddInfo() {
        // Resets the static position so the review starts on the first document.
        DocReview.position = 0;
        TestSupport.tapRow(main, "DocRev");
        DocReview review = TestSupport.startNext(main);
        review.findViewById(R.id.AddInfoButton).performClick();
        return TestSupport.startNext(review);
    }

    @Test
    public void addInfoPickListTakesATypedValueEachTimeItIsPickedAndKeepsIt() {
        long id = queueDocument(startWithEmptyQueue(), 3, "SRV", 640, 480, "Maria Okafor|12|South");
        AddDocDataRev rev = openAddInfo();
        Spinner zone = rev.findViewById(R.id.adddocTypeSpinner3); // North, South, East, Enter value...
        // Each pick of Enter value... at index 3 opens a text dialog, and the typed value joins
        // the list. Harbour lands at 4, then Airport at 5.
        for (String typed : new String[] { "Harbour", "Airport" }) {
            zone.setSelection(3);
            TestSupport.idle();
            TestSupport.answerTextDialog(typed);
        }
        for (int pick : new int[] { 0, 5 }) { // North, then Airport again
            zone.setSelection(pick);
            TestSupport.idle();
        }
        // The field's current value is kept in the shared AppState.docFieldValues, at index 2 for
        // the third field, and follows the latest pick.
        assertEquals("Airport", AppState.docFieldValues[2]);
        zone.setSelection(4); // Harbour, typed before Airport
        TestSupport.idle();
        rev.findViewById(R.id.ConfirmButton).performClick();
        TestSupport.idle();
        // Picking Harbour at index 4 puts it in the third field, while the first two fields stay
        // as stored.
        assertEquals("Maria Okafor|12|Harbour", db.findRecordsById("" + id).get(0).getDocData());

        rev = openAddInfo(); // the typed pick stays when another field is edited
        ((EditText) rev.findViewById(R.id.adddocText2)).setText("14");
        rev.findViewById(R.id.ConfirmButton).performClick();
        TestSupport.idle();
        assertEquals("Maria Okafor|14|Harbour", db.findRecordsById("" + id).get(0).getDocData());
    }

    @Test
    public void reviewKeepsItsFitWhenRecreatedAndDrawsWhileRotating() {
        // A 1000x800 document that the preview must scale to fit.
        queueDocument(startWithEmptyQueue(), 0, "POD", 1000, 800, "Ann Lee|3");
        DocReview.position = 0;
        float[] fit = new float[9], again = new float[9];
        // Keeps the controller so the same screen can be recreated below.
        org.robolectric.android.controller.ActivityController<DocReview> screen = Robolectric.buildActivity(DocReview.class).setup();
        // The fit is read from the static previewView before and after recreation. The horizontal
        // scale must match to within 1e-6.
        DocReview.previewView.getImageMatrix().getValues(fit);
        screen.recreate(); // e.g. the phone turned
        DocReview.previewView.getImageMatrix().getValues(again);
        assertEquals(fit[android.graphics.Matrix.MSCALE_X], again[android.graphics.Matrix.MSCALE_X], 1e-6);

        screen.get().findViewById(R.id.RotateImageButton).performClick(); // its work is done, the result not yet shown
        // Drawing into a 320x470 canvas while the rotation is still pending must not fail.
        DocReview.previewView.draw(new android.graphics.Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        TestSupport.idle();
        // 400 is half of 800, the rotated document's width, the same halving seen with 160 for 320
        // above.
        assertEquals(400, DocReview.currentBitmap.getWidth());
    }
}
