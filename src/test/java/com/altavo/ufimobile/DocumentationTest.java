/*
 * Robolectric tests walk the Documentation flow and check what it shows and what it queues.
 * ImageDoc picks a document type and a source, a camera or gallery result leads to CropImage,
 * CropProcessing scores the crop, ImgProcessing handles barcodes, and AddDocData or SendEventSig
 * collects data before a row lands in ShipDbHelper. Each test first calls start, then either walks
 * the screens with choose and crop or builds a later screen directly. When it builds one directly,
 * it first writes the shared preferences and static fields that screen reads: lastimgfile,
 * doc_type_choice, ImageDoc.selectedDocType and the AppState arrays. Results are read from
 * dialogs, the next started activity and the last queued EventRecord.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Native graphics let the tests decode JPEGs and read real pixel values. The landscape qualifier
 * fixes the orientation the crop screens start in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class DocumentationTest {

    /**
     * External storage root from TestSupport.storage. The camera result is read from scanned2.jpeg
     * here and the working scan from scanned.jpeg.
     */
    private File ext;
    /**
     * Main screen, kept so tests can tap its rows, read the activities it started and reach the
     * uFollowit preferences.
     */
    private ufimobile main;

    /** A device registered for the client, its storage ready, on the main screen. */
    private void start(String client) {
        // Registration comes before the main screen starts, so the main screen opens with that
        // client's configuration in place.
        TestSupport.register(client);
        ext = TestSupport.storage();
        main = TestSupport.startMain();
    }

    /** Taps the main screen's Documentation row. */
    private ImageDoc openDocumentation() {
        TestSupport.tapRow(main, "Documentation");
        // The activity the tap started is built and returned as the Documentation screen.
        return TestSupport.startNext(main);
    }

    /** Picks the document type on ImageDoc's spinner and taps one of its action rows. */
    static void choose(ImageDoc screen, int docType, int row) {
        Spinner types = screen.findViewById(R.id.DocumentTypeSpinner);
        types.setSelection(docType);
        // Lets the spinner's selection callback run before the row is tapped, so the action
        // applies to the chosen type.
        TestSupport.idle();
        ListView list = screen.findViewById(R.id.ImageDoclist);
        // The list is given a fixed size by hand so the adapter can build the row view and the
        // click reaches a real position.
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestSupport.idle();
    }

    /** CropImage as the user sees it: the screen draws the crop box, then Crop is tapped. */
    static Activity crop(CropImage screen) {
        // The crop view is drawn onto an off-screen bitmap the size of the screen. Whatever it
        // sets up while drawing is then in place when Crop reads the box.
        CropImage.cropView.draw(new Canvas(Bitmap.createBitmap(CropImage.screenWidth, CropImage.screenHeight, Bitmap.Config.ARGB_8888)));
        screen.findViewById(R.id.buttonClick).performClick();
        TestSupport.idle();
        // Returns whatever activity the Crop tap started. In one flow that is CropProcessing; in
        // another it is only passed on to startNext.
        return TestSupport.startNext(screen);
    }

    @Test
    public void photographedDocumentIsCroppedCheckedAndQueuedWithItsData() {
        start("ACME01");
        ImageDoc imageDoc = openDocumentation();

        // Document type 0, row 0 is the take-a-photo action; the started intent must be the image
        // capture action.
        choose(imageDoc, 0, 0);
        Intent camera = shadowOf(imageDoc).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is written after the camera intent is started, because the screen reads
        // scanned2.jpeg only when the result arrives.
        TestSupport.photo(new File(ext, "scanned2.jpeg"), 1600, 1200, TestSupport.PAGE, null, false);
        // Null data, as a camera app returns when it writes to a file it was given.
        shadowOf(imageDoc).receiveResult(camera, Activity.RESULT_OK, null);
        TestSupport.idle();

        CropImage cropImage = TestSupport.startNext(imageDoc);
        CropProcessing checking = (CropProcessing) crop(cropImage);
        ImgProcessing processing = TestSupport.startNext(checking);
        AddDocData addData = TestSupport.startNext(processing);
        ((EditText) addData.findViewById(R.id.adddocText1)).setText("Ann Lee");
        ((EditText) addData.findViewById(R.id.adddocText2)).setText("3");
        addData.findViewById(R.id.ConfirmButton).performClick();
        TestSupport.idle();

        // Confirming the data sends the user back to the main screen.
        assertEquals(ufimobile.class.getName(), shadowOf(addData).getNextStartedActivity().getComponent().getClassName());
        ShipDbHelper db = new ShipDbHelper(main);
        EventRecord row = db.findRecordsById(db.getLastId()).get(0);
        assertEquals("Document", row.getEvent());
        // Device image type recorded for a proof-of-delivery document.
        assertEquals("AND+JPG+POD+0x0|0|0", row.getDeviceImageType());
        assertEquals("Ann Lee|3", row.getDocData());
        // The stored image is Base64-encoded JPEG bytes.
        byte[] jpeg = Base64.decode(row.getDocImage(), Base64.DEFAULT);
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The sheet (1100 x 850, square to the camera) fills the stored image, turned upright.
        assertEquals(850.0 / 1100, (double) page.getWidth() / page.getHeight(), 0.03);
        // Samples points three pixels in from each corner. The low byte of an ARGB pixel is blue,
        // and a value above 200 means near white, so no background border survived the crop.
        for (int[] p : new int[][] { { 3, 3 }, { page.getWidth() - 4, 3 }, { 3, page.getHeight() - 4 }, { page.getWidth() - 4, page.getHeight() - 4 } })
            assertTrue("page corner is white", (page.getPixel(p[0], p[1]) & 0xFF) > 200);
    }

    @Test
    public void galleryPictureGoesToTheCropScreen() throws Exception {
        start("ACME01");
        ImageDoc imageDoc = openDocumentation();

        // Row 1 is the gallery action, which starts a chooser rather than the camera.
        choose(imageDoc, 0, 1);
        Intent chooser = shadowOf(imageDoc).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = TestSupport.photo(new File(ext, "picked.jpg"), 1600, 1200, TestSupport.PAGE, null, false);
        Uri picked = Uri.parse("content://gallery.example/images/7");
        // The shadow content resolver serves the picture file's bytes for the picked URI. The
        // checked exception is wrapped because the supplier cannot throw it.
        shadowOf(imageDoc.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(picture);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // The chosen URI comes back as the result intent's data.
        shadowOf(imageDoc).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        TestSupport.idle();

        assertEquals(CropImage.class.getName(), shadowOf(imageDoc).getNextStartedActivity().getComponent().getClassName());
        // The picked image is copied to scanned.jpeg at its full 1600 px width before cropping.
        assertEquals(1600, BitmapFactory.decodeFile(new File(ext, "scanned.jpeg").getPath()).getWidth());
    }

    @Test
    public void basicClientIsStoppedWithItsDialog() {
        start("BASIC");
        // Built directly, since for this client the screen stops as soon as it starts.
        ImageDoc imageDoc = Robolectric.buildActivity(ImageDoc.class).setup().get();

        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not Available", shadowOf(stop).getTitle().toString());
        // Not cancelable, so the only way out is the positive button.
        assertTrue(!shadowOf(stop).isCancelable());
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The positive button returns to the main screen.
        assertEquals(ufimobile.class.getName(), shadowOf(imageDoc).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void documentBarcodeFoundInThePhotoGoesOnToTheSignedDelivery() {
        start("ACME01");
        // The DocumentationBarcode row starts the camera from the main screen itself, with no
        // ImageDoc in between.
        TestSupport.tapRow(main, "DocumentationBarcode");
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The same page photo, this time carrying a barcode with value PRO-778.
        TestSupport.photo(new File(ext, "scanned2.jpeg"), 1600, 1200, TestSupport.PAGE, "PRO-778", false);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        TestSupport.idle();

        // Main starts the crop screen, cropping starts ImgProcessing, and that screen reports the
        // barcode it read.
        ImgProcessing processing = TestSupport.startNext(crop(TestSupport.startNext(main)));
        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("PRO-778", shadowOf(found).getMessage().toString());
        // The negative button goes on to the signed delivery instead of storing the document at
        // once.
        found.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        // The signed delivery sends the document with that barcode.
        SendEventSig delivery = TestSupport.startNext(processing);
        ((EditText) delivery.findViewById(R.id.editTextConsignee)).setText("Ann Lee");
        // The capture button opens the signature pad; tapping its button and handing its result
        // back to the delivery screen stands in for signing.
        delivery.findViewById(R.id.CaptureButton).performClick();
        Capture pad = TestSupport.startNext(delivery);
        pad.findViewById(R.id.capture_button).performClick();
        shadowOf(delivery).receiveResult(shadowOf(delivery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShipDbHelper db = new ShipDbHelper(main);
        // The last id is kept so the loop below can wait until a new row is queued.
        String lastQueued = db.getLastId();
        delivery.findViewById(R.id.SendButton).performClick();
        // Sending finishes in the background; up to 50 idle rounds are allowed for a new id to
        // appear.
        for (int i = 0; i < 50 && db.getLastId().equals(lastQueued); i++)
            TestSupport.idle();
        EventRecord row = db.findRecordsById(db.getLastId()).get(0);
        assertEquals("PRO-778", row.getBarcode());
        // Documents sent through the barcode route carry type 2 rather than a document-type code
        // such as POD.
        assertEquals("AND+JPG+2+0x0|0|0", row.getDeviceImageType());
        // Both the page and the signature are stored as non-trivial encoded images.
        assertTrue(row.getDocImage().length() > 1000 && row.getSignImage().length() > 100);
    }

    @Test
    public void documentWithoutBarcodeIsSentWithTheTypedValue() {
        start("ACME01");
        TestSupport.tapRow(main, "DocumentationBarcode");
        // A barcode-free scan is written straight to scanned.jpeg. lastimgfile points
        // ImgProcessing at it, skipping camera and crop.
        File scan = TestSupport.photo(new File(ext, "scanned.jpeg"), 1200, 900, TestSupport.PAGE, null, false);
        main.getSharedPreferences("uFollowit", 0).edit().putString("lastimgfile", scan.getPath()).commit();
        ImgProcessing processing = Robolectric.buildActivity(ImgProcessing.class).setup().get();
        TestSupport.idle();

        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No barcode was found in the image.", shadowOf(none).getMessage().toString());
        // Declining to rescan leads to a text prompt, answered below with a typed barcode.
        none.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        TestSupport.answerTextDialog("PRO-779");

        assertEquals(ufimobile.class.getName(), shadowOf(processing).getNextStartedActivity().getComponent().getClassName());
        ShipDbHelper db = new ShipDbHelper(main);
        EventRecord row = db.findRecordsById(db.getLastId()).get(0);
        // The typed value is stored as the document's barcode.
        assertEquals("PRO-779", row.getBarcode());
        assertEquals("AND+JPG+2+0x0|0|0", row.getDeviceImageType());
        assertTrue(row.getDocImage().length() > 1000);
    }

    @Test
    public void blurredPhotoScoresBelowTheDocumentsLimitAndIsRetaken() {
        start("ACME01");
        TestSupport.tapRow(main, "Documentation");
        // Document type 0 is the type whose quality limit the message names.
        main.getSharedPreferences("uFollowit", 0).edit().putInt("doc_type_choice", 0).commit();
        TestSupport.photo(new File(ext, "scanned.jpeg"), 1600, 1200, TestSupport.PAGE, null, true);

        // CropImage is built directly and reads scanned.jpeg; cropping leads to the quality check.
        Activity checking = crop(Robolectric.buildActivity(CropImage.class).setup().get());
        AlertDialog retake = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(retake).getMessage().toString();
        // The score kept in CropProcessing.imageScore must fall under 40, and the message must
        // state that limit.
        assertTrue(message, CropProcessing.imageScore < 40 && message.contains("at least 40"));
        // The positive button sends the user back to take the photo again.
        retake.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ImageDoc.class.getName(), shadowOf(checking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void portraitPhotoIsTurnedWithItsCropBox() {
        start("ACME01");
        // A portrait 1200 x 1600 photo with the sheet's corners at x 150..1050 and y 250..1350.
        File scan = TestSupport.photo(new File(ext, "scanned.jpeg"), 1200, 1600, new float[] { 150, 250, 1050, 250, 1050, 1350, 150, 1350 }, null, false);

        Robolectric.buildActivity(CropImage.class).setup();

        // The stored scan is turned to landscape, so its width becomes 1600.
        assertEquals(1600, BitmapFactory.decodeFile(scan.getPath()).getWidth());
        // Turned a quarter left, the sheet spans x 250..1350 and y 150..1050 (a quarter of that in the preview).
        assertEquals(62, ImageProcessor.topLeft.x, 3);
        assertEquals(37, ImageProcessor.topLeft.y, 3);
        assertEquals(337, ImageProcessor.bottomRight.x, 3);
        assertEquals(262, ImageProcessor.bottomRight.y, 3);
    }

    @Test
    public void viewFormDownloadsThePrePrintedFormAndSavesIt() {
        start("ACME01");
        ImageDoc imageDoc = openDocumentation();

        // Document type 1, row 2 opens the pre-printed form viewer.
        choose(imageDoc, 1, 2);
        ViewForm form = TestSupport.startNext(imageDoc);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) form.findViewById(R.id.ImageView01)).getDrawable()).getBitmap();
        // Saving writes the shown bitmap to DCIM/Camera/form.jpg.
        form.findViewById(R.id.SaveImageButton).performClick();

        Bitmap saved = BitmapFactory.decodeFile(new File(ext, "DCIM/Camera/form.jpg").getPath());
        // The saved file has the same size as the shown bitmap, and that bitmap is more than 100
        // px wide.
        assertTrue(shown.getWidth() > 100 && saved.getWidth() == shown.getWidth() && saved.getHeight() == shown.getHeight());
        // After saving, the viewer returns to ImageDoc.
        assertEquals(ImageDoc.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void documentDataIsCheckedByEachFieldsMask() {
        start("ACME01");
        TestSupport.tapRow(main, "Documentation");
        File scan = TestSupport.photo(new File(ext, "scanned.jpeg"), 400, 300, new float[] { 20, 20, 380, 20, 380, 280, 20, 280 }, null, false);
        // The scan and document type are set the way earlier screens would leave them, so
        // AddDocData can be built directly.
        main.getSharedPreferences("uFollowit", 0).edit().putString("lastimgfile", scan.getPath()).putInt("doc_type_choice", 0).commit();
        ShipDbHelper db = new ShipDbHelper(main);
        String lastQueued = db.getLastId();

        // Proof of delivery: Receiver [A-Za-z .'-]{2,40} and Pieces [0-9]{1,3} are both required.
        AddDocData pod = Robolectric.buildActivity(AddDocData.class).setup().get();
        ((EditText) pod.findViewById(R.id.adddocText1)).setText("Ann Lee");
        // Pieces is left empty, so its mask fails and names the field with its prompt text.
        pod.findViewById(R.id.ConfirmButton).performClick();
        assertEquals("The value for Pieces is not valid. Expected: Number of pieces", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        pod = Robolectric.buildActivity(AddDocData.class).setup().get(); // a new screen: Robolectric prepares a dialog once
        ((EditText) pod.findViewById(R.id.adddocText1)).setText("A");
        ((EditText) pod.findViewById(R.id.adddocText2)).setText("3");
        pod.findViewById(R.id.ConfirmButton).performClick();
        assertEquals("The value for Receiver is not valid. Expected: Name of the person who signed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Neither failed confirm queued a row.
        assertEquals(lastQueued, db.getLastId());

        // Damage report: a pick list with a typed-in value, and a scanned field that no mask checks.
        main.getSharedPreferences("uFollowit", 0).edit().putInt("doc_type_choice", 2).commit();
        // The static type is set as well as the preference, because a screen built directly has
        // not come through ImageDoc.
        ImageDoc.selectedDocType = 2;
        AddDocData damage = Robolectric.buildActivity(AddDocData.class).setup().get();
        ((Spinner) damage.findViewById(R.id.adddocTypeSpinner1)).setSelection(3); // "Enter value..."
        TestSupport.idle();
        // The typed value becomes the first field's value.
        TestSupport.answerTextDialog("Crushed");
        damage.findViewById(R.id.ScanButton2).performClick();
        // TestSupport.scan delivers PRO-9 as the result of the scan started from ScanButton2.
        TestSupport.scan(damage, "PRO-9");
        damage.findViewById(R.id.ConfirmButton).performClick();
        TestSupport.idle();

        EventRecord row = db.findRecordsById(db.getLastId()).get(0);
        // Field values are joined with | in prompt order.
        assertEquals("Crushed|PRO-9", row.getDocData());
        assertEquals("AND+JPG+DMG+0x0|0|0", row.getDeviceImageType());
        // The type is stored as its index in text form.
        assertEquals("2", row.getDocType());
    }

    @Test
    public void cameraReturningNoPictureSaysSo() {
        start("ACME01");
        ImageDoc imageDoc = openDocumentation();
        choose(imageDoc, 0, 0);
        Intent camera = shadowOf(imageDoc).getNextStartedActivityForResult().intent;
        // The camera leaves no file, so the result has no picture to read.
        new File(ext, "scanned2.jpeg").delete();

        shadowOf(imageDoc).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals("No Image", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // The camera is started again straight away.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(imageDoc).getNextStartedActivity().getAction());
    }

    @Test
    public void pickListTakesATypedValueEachTimeItIsPicked() {
        start("ACME01");
        TestSupport.tapRow(main, "Documentation");
        File scan = TestSupport.photo(new File(ext, "scanned.jpeg"), 400, 300, new float[] { 20, 20, 380, 20, 380, 280, 20, 280 }, null, false);
        main.getSharedPreferences("uFollowit", 0).edit().putString("lastimgfile", scan.getPath()).putInt("doc_type_choice", 2).commit();
        ImageDoc.selectedDocType = 2;
        AddDocData damage = Robolectric.buildActivity(AddDocData.class).setup().get();
        Spinner kind = damage.findViewById(R.id.adddocTypeSpinner1); // Dented, Torn, Wet, Enter value...
        // Each typed value is added to the list after Enter value..., which stays at index 3.
        // Crushed ends up at 4 and Bent at 5.
        for (String typed : new String[] { "Crushed", "Bent" }) {
            kind.setSelection(3);
            TestSupport.idle();
            TestSupport.answerTextDialog(typed);
        }
        for (int pick : new int[] { 1, 5 }) { // Torn, then Bent again
            kind.setSelection(pick);
            TestSupport.idle();
        }
        // Picking the typed Bent at index 5 sets the field without prompting again; picking Torn
        // in between did not stick.
        assertEquals("Bent", AppState.docFieldValues[0]);
        kind.setSelection(4); // Crushed, typed before Bent
        TestSupport.idle();
        ((EditText) damage.findViewById(R.id.adddocText2)).setText("PRO-9");
        damage.findViewById(R.id.ConfirmButton).performClick();
        TestSupport.idle();
        ShipDbHelper db = new ShipDbHelper(main);
        // The last pick, index 4, is what is stored.
        assertEquals("Crushed|PRO-9", db.findRecordsById(db.getLastId()).get(0).getDocData());
    }

    @Test
    public void cameraPictureThatCannotBeTakenOnIsNotCropped() throws Exception {
        start("ACME01");
        ImageDoc imageDoc = openDocumentation();
        choose(imageDoc, 0, 0);
        Intent camera = shadowOf(imageDoc).getNextStartedActivityForResult().intent;
        File capture = new File(ext, "scanned2.jpeg");
        // A zero-length file counts as no picture.
        new FileOutputStream(capture).close(); // the camera app left an empty file

        shadowOf(imageDoc).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("No Image", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // The same from the DocumentationBarcode row; then a good picture whose scan cannot be written.
        TestSupport.tapRow(main, "DocumentationBarcode");
        camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The empty capture is handed to the main screen's barcode route first.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        TestSupport.photo(capture, 1600, 1200, TestSupport.PAGE, null, false);
        // A folder named scanned.jpeg means the good capture cannot be written out as the scan.
        new File(ext, "scanned.jpeg").mkdir(); // a folder holds the scan's name
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The capture itself is left in place.
        assertTrue(capture.length() > 1000);
        // Every activity started from main must be the camera again; none may be the crop screen.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.getAction()); // no crop screen
    }

    /** A GPS fix at this speed in m/s: above 2.2 the app takes the phone to be moving. */
    private void drive(float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(speed);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestSupport.idle();
    }

    @Test
    public void decliningTheMotionWarningStopsTheRunningChecks() {
        start("ACME01");
        TestSupport.tapRow(main, "Documentation");
        shadowOf(main).getNextStartedActivity(); // ImageDoc: the test goes straight to the crop screen
        main.getSharedPreferences("uFollowit", 0).edit().putInt("doc_type_choice", 0).commit();
        TestSupport.photo(new File(ext, "scanned.jpeg"), 1600, 1200, TestSupport.PAGE, null, false);
        CropImage cropImage = Robolectric.buildActivity(CropImage.class).setup().get();
        // Ten m/s is above the 2.2 limit, so the phone is taken to be moving when the checks
        // start.
        drive(10);
        List<Runnable> running = new ArrayList<>(); // background work still running when the warning shows
        // Background tasks are collected instead of run, so they are still pending while the
        // motion warning is answered.
        ShadowPausedAsyncTask.overrideExecutor(running::add);

        Activity checking = crop(cropImage);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running the held tasks after the decline must start no further screen.
        running.forEach(Runnable::run);
        TestSupport.idle();
        assertNull(shadowOf(checking).getNextStartedActivity());

        running.clear();
        // The same decline on ImgProcessing must also stop its pending work.
        ImgProcessing processing = Robolectric.buildActivity(ImgProcessing.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        running.forEach(Runnable::run);
        TestSupport.idle();
        assertNull(shadowOf(processing).getNextStartedActivity());
        // The phone is reported stationary again.
        drive(0);
    }

    @Test
    public void documentWithoutDataIsStoredWithoutHoldingTheScreen() {
        start("ACME01");
        TestSupport.tapRow(main, "Documentation");
        // An empty first prompt makes document type 0 ask for no data.
        AppState.docPrompts[0][0] = ""; // a document type that asks for no data
        File scan = TestSupport.photo(new File(ext, "scanned.jpeg"), 400, 300, new float[] { 20, 20, 380, 20, 380, 280, 20, 280 }, null, false);
        main.getSharedPreferences("uFollowit", 0).edit().putString("lastimgfile", scan.getPath()).putInt("doc_type_choice", 0).commit();
        ShipDbHelper db = new ShipDbHelper(main);
        String lastQueued = db.getLastId();
        // Only create runs here, so the executor override below is in place before the following
        // idle runs any queued work.
        ImgProcessing processing = Robolectric.buildActivity(ImgProcessing.class).create().get();
        // From here background work waits for a slow network: it starts when let go, or after 5 s.
        CountDownLatch network = new CountDownLatch(1);
        // Set when a task gave up waiting for the latch after five seconds.
        boolean[] heldUp = { false };
        ShadowPausedAsyncTask.overrideExecutor(work -> new Thread(() -> {
            try {
                heldUp[0] = !network.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            work.run();
        }).start());

        TestSupport.idle();
        // No task had timed out yet, so the screen moved on without waiting out the five seconds.
        assertFalse("the screen waited for the send", heldUp[0]);
        assertEquals(ufimobile.class.getName(), shadowOf(processing).getNextStartedActivity().getComponent().getClassName());
        // Releasing the latch lets the held send go through; the row must still be queued.
        network.countDown();
        TestSupport.idleUntil(() -> !db.getLastId().equals(lastQueued)); // stored all the same
    }

    @Test
    public void barcodeOnABillOfLadingIsSentAsTheBarcodeDocument() {
        start("ACME01");
        TestSupport.tapRow(main, "DocumentationBarcode");
        // With the last chosen type set to BOL, a barcode found in the photo is handled as the
        // barcode document.
        AppState.docTypes[0] = "BOL"; // the document type chosen last is a bill of lading
        ImageDoc.selectedDocType = 0;
        File scan = TestSupport.photo(new File(ext, "scanned.jpeg"), 1200, 900, TestSupport.PAGE, "PRO-780", false);
        main.getSharedPreferences("uFollowit", 0).edit().putString("lastimgfile", scan.getPath()).commit();
        Robolectric.buildActivity(ImgProcessing.class).setup();
        TestSupport.idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        ShipDbHelper db = new ShipDbHelper(main);
        EventRecord row = db.findRecordsById(db.getLastId()).get(0);
        assertEquals("PRO-780", row.getBarcode());
        // Stored with the same type 2 as documents from the barcode row.
        assertEquals("AND+JPG+2+0x0|0|0", row.getDeviceImageType());
    }
}
