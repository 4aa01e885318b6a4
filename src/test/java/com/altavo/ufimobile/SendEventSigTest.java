/*
 * Drives SendEventSig, the screen for the Delivered row and for the scan-then-sign event. It
 * covers masked text fields, barcode scans, pick lists with typed values, the signature captured
 * on Capture, and the event the server receives. Send stays disabled until a consignee is typed
 * and a signature file has actually been saved, whatever result code Capture returns. After a
 * successful send, the signature file is deleted.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SendEventSigTest {

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String latestTitle() {
        // String.valueOf turns a missing title into "null", so the polling checks compare instead
        // of throwing.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** Opens Capture the way the screen does, signs with one stroke when asked, and saves. */
    private static void sign(SendEventSig screen, boolean draw) {
        screen.findViewById(R.id.CaptureButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Capture.class.getName(), started.intent.getComponent().getClassName());
        Capture capture = Robolectric.buildActivity(Capture.class, started.intent).setup().get();
        // The signature pad is the first child of the capture layout.
        View pad = ((LinearLayout) capture.findViewById(R.id.capture_layout)).getChildAt(0);
        if (draw) {
            // A stroke from (20,20) to (200,120); its midpoint, (110,70), is the pixel later
            // checked for black ink.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 120, 0));
        }
        capture.findViewById(R.id.capture_button).performClick();
        assertTrue(capture.isFinishing());
        // Capture's result is returned as cancelled even after a save, which shows the screen
        // looks at the saved file, not the result code.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
    }

    @Test
    public void deliveryIsSentWithNameScanAndDrawnSignature() throws Exception {
        TestSupport.register("ACME01");
        // Installs a scanner so the scan intent resolves.
        TestSupport.installScanner();
        ufimobile main = TestSupport.startMain();
        // Empties the server's stored events, so index 0 is this test's event.
        TestSupport.server().clearStored();
        TestSupport.tapRow(main, "LocationDelivery");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SendEventSig.class.getName(), started.getComponent().getClassName());
        SendEventSig screen = Robolectric.buildActivity(SendEventSig.class, started).setup().get();

        type(screen, R.id.EventText1, "A1");
        screen.findViewById(R.id.ScanButton2).performClick();
        TestSupport.scan(screen, "SEAL77");
        assertEquals("SEAL77", ((EditText) screen.findViewById(R.id.EventText2)).getText().toString());
        // Send stays off while the consignee and the signature are missing.
        assertFalse(screen.findViewById(R.id.SendButton).isEnabled());
        type(screen, R.id.editTextConsignee, "ann lee");
        sign(screen, true);
        String signature = main.getSharedPreferences("uFollowit", 0).getString("capture_file_path", "");
        assertTrue(new File(signature).exists());
        assertTrue(screen.findViewById(R.id.SendButton).isEnabled());

        screen.findViewById(R.id.SendButton).performClick();
        TestSupport.idle();
        assertEquals("Invalid Value", latestTitle()); // "A1" is no name
        ShadowDialog.getLatestDialog().dismiss();
        type(screen, R.id.EventText1, "Ann Lee");
        screen.findViewById(R.id.SendButton).performClick();
        // The send runs asynchronously, so the test idles until the confirmation dialog appears.
        TestSupport.idleUntil(() -> "Event Recorded".equals(latestTitle()));

        Map<String, String> event = TestSupport.server().events().get(0);
        assertEquals("Delivered", event.get("Event"));
        assertEquals("ANN LEE", event.get("Name"));
        // Comments joins the field values with "|": the typed name first, then the scanned seal.
        assertEquals("Ann Lee|SEAL77", event.get("Comments"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(TestSupport.server().signImage(0)));
        assertEquals(0xFF000000, image.getRGB(110, 70)); // on the stroke
        assertEquals(0xFFFFFFFF, image.getRGB(300, 20)); // off it
        // A successful send deletes the signature file.
        assertFalse(new File(signature).exists());
    }

    @Test
    public void barcodePlusSignCarriesTheScanIntoTheSignedEvent() {
        TestSupport.register("ACME01");
        ufimobile main = TestSupport.startMain();
        TestSupport.server().clearStored();
        TestSupport.tapRow(main, "BarcodePlusSign");
        TestSupport.scan(main, "PCL-0003");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SendEventSig.class.getName(), started.getComponent().getClassName());
        // The intent carries type 6 for this scan-then-sign path.
        assertEquals(6, started.getIntExtra("type", 0));
        SendEventSig screen = Robolectric.buildActivity(SendEventSig.class, started).setup().get();

        type(screen, R.id.EventText1, "Bo Chan");
        type(screen, R.id.editTextConsignee, "Bo Chan");
        // No stroke is drawn; a blank saved signature still enables Send.
        sign(screen, false);
        screen.findViewById(R.id.SendButton).performClick();
        TestSupport.idleUntil(() -> TestSupport.server().events().size() == 1);

        Map<String, String> event = TestSupport.server().events().get(0);
        assertEquals("ScanSign", event.get("Event"));
        // The scan from the main screen travels with the signed event.
        assertEquals("PCL-0003", event.get("BarcodeValue"));
        assertEquals("BO CHAN", event.get("Name"));
    }

    /** Opens the Delivered row's screen; a mask given replaces the server's Receiver mask. */
    private static SendEventSig openDelivery(String receiverMask) {
        TestSupport.register("ACME01");
        ufimobile main = TestSupport.startMain();
        TestSupport.server().clearStored();
        TestSupport.tapRow(main, "LocationDelivery");
        // The mask is replaced after the tap sets selectedPosition and before the screen is built,
        // so the screen reads the new mask when it is created.
        if (receiverMask != null)
            AppState.eventPromptMasks[ufimobile.selectedPosition][0] = receiverMask;
        return Robolectric.buildActivity(SendEventSig.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aTypedReceiverPickedAgainIsTheOneSent() {
        // The pick list starts as Ann Lee (0), Bo Chan (1) and "Enter value..." (2).
        SendEventSig screen = openDelivery("+Ann Lee|Bo Chan");
        Spinner receiver = screen.findViewById(R.id.EventTypeSpinner1);
        for (String typed : new String[] { "Cy Li", "Di Ng" }) {
            // "Enter value..." stays at index 2, and each typed name is added after it.
            receiver.setSelection(2); // "Enter value..."
            TestSupport.idle();
            TestSupport.answerTextDialog(typed);
        }
        for (int typed = 3; typed <= 4; typed++) { // "Cy Li", then "Di Ng", the last item
            receiver.setSelection(typed);
            TestSupport.idle();
        }
        type(screen, R.id.editTextConsignee, "di ng");
        sign(screen, false);
        screen.findViewById(R.id.SendButton).performClick();
        TestSupport.idleUntil(() -> TestSupport.server().events().size() == 1);
        // Only the last selection is sent, and the unscanned seal leaves an empty value after the
        // "|".
        assertEquals("Di Ng|", TestSupport.server().events().get(0).get("Comments")); // the seal left unscanned
    }

    @Test
    public void sendWaitsForASignatureThatWasSaved() throws Exception {
        SendEventSig screen = openDelivery(null);
        type(screen, R.id.editTextConsignee, "ann lee");
        screen.findViewById(R.id.CaptureButton).performClick(); // then Back on the capture screen
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Leaving Capture without saving keeps Send disabled.
        assertFalse(screen.findViewById(R.id.SendButton).isEnabled());

        File folder = new File(Environment.getExternalStorageDirectory(), screen.getString(R.string.image_directory));
        // The folder's files are removed first, because File.delete does not remove a non-empty
        // directory.
        if (folder.isDirectory())
            for (File f : folder.listFiles())
                f.delete();
        folder.delete();
        assertTrue(folder.createNewFile()); // a file where the signature folder should be: the save fails
        sign(screen, true);
        // Drawing and saving again cannot enable Send while the signature fails to save.
        assertFalse(screen.findViewById(R.id.SendButton).isEnabled());
    }
}
