/*
 * Drives the SendEvent screen end to end under Robolectric. Each test registers the device, opens
 * the main list and taps a row whose procedure leads to SendEvent. It then fills the spinner and
 * text fields, presses Send, and checks what StandInServer received, which dialogs appeared and
 * how many rows ShipDbHelper still holds. The main field is set by open() and reused by the
 * offline test to build a second screen. The app posts results from its own threads, so every
 * network-dependent check waits through TestSupport.idleUntil rather than a single idle.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SendEventTest {

    /**
     * Set by open() and by tests that start the main screen themselves; later intents, such as the
     * second SendEvent in the offline test, are built from it.
     */
    private ufimobile main;

    /** Registers, opens the main list, taps the row and opens the screen the tap started. */
    private SendEvent open(String procedure) {
        TestSupport.register("ACME01");
        main = TestSupport.startMain();
        // Stored server events and queued rows outlive a test, so both are emptied before the row
        // is tapped; counts asserted later then start from zero.
        TestSupport.server().clearStored();
        TestSupport.emptyQueue();
        TestSupport.tapRow(main, procedure);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Fails here when the row's procedure opens some other screen, before SendEvent is built
        // from the intent.
        assertEquals(SendEvent.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the tap
        // produced, so that intent's extras reach SendEvent.
        return Robolectric.buildActivity(SendEvent.class, started).setup().get();
    }

    private static void type(SendEvent screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void send(SendEvent screen) {
        screen.findViewById(R.id.SendButton).performClick();
        // performClick only starts the send; idle() runs the looper so validation dialogs and
        // queued work exist before the caller checks them.
        TestSupport.idle();
    }

    private static String latestTitle() {
        // Casts the newest dialog to AlertDialog, so this throws when the latest dialog is of
        // another kind.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    private static boolean shown(String title) {
        // Searches every dialog shown during the test, not just the latest, so a warning still
        // counts after another dialog appeared; String.valueOf turns a missing title into "null",
        // so an untitled dialog never matches.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return true;
        return false;
    }

    @Test
    public void statusIsSentWithThePickedAndTypedValuesJoined() {
        SendEvent screen = open("LocationStatus");
        Spinner status = screen.findViewById(R.id.EventTypeSpinner1);
        assertEquals(4, status.getAdapter().getCount()); // On time, Delayed, Held, Enter value...
        // Position 1 is the second entry; its text and the typed EventText2 are joined with a
        // pipe, giving Delayed|Traffic.
        status.setSelection(1);
        TestSupport.idle();
        type(screen, R.id.EventText2, "Traffic");
        send(screen);

        // Waits for the confirmation dialog, which appears only after the server call returns on
        // the app's own thread.
        TestSupport.idleUntil(() -> "Event Recorded".equals(latestTitle()));
        List<Map<String, String>> events = TestSupport.server().events();
        assertEquals(1, events.size());
        assertEquals("Status", events.get(0).get("Event"));
        assertEquals("Delayed|Traffic", events.get(0).get("Comments"));
        // OrderId comes from the appfield1 preference that TestSupport.register stores.
        assertEquals("ORD123", events.get(0).get("OrderId"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Pressing the positive button on the confirmation returns to the main screen.
        assertEquals(ufimobile.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void barcodePlusCarriesTheScanAndATypedPickListValue() {
        // open() is not used here because the BarcodePlus row first starts a barcode scan, which
        // TestSupport.scan answers before any SendEvent intent exists.
        TestSupport.register("ACME01");
        main = TestSupport.startMain();
        TestSupport.server().clearStored();
        TestSupport.tapRow(main, "BarcodePlus");
        TestSupport.scan(main, "PCL-0002");
        AlertDialog value = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Barcode Value:", shadowOf(value).getTitle().toString());
        // The neutral button of the value dialog goes on to SendEvent, carrying the scan as the
        // barcode_value extra.
        value.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SendEvent.class.getName(), started.getComponent().getClassName());
        assertEquals("PCL-0002", started.getStringExtra("barcode_value"));
        SendEvent screen = Robolectric.buildActivity(SendEvent.class, started).setup().get();

        Spinner condition = screen.findViewById(R.id.EventTypeSpinner1);
        condition.setSelection(3); // "Enter value..."
        TestSupport.idle();
        // Choosing the last entry opens a text dialog; the typed answer becomes the spinner's
        // selected item, as the next assertion checks.
        TestSupport.answerTextDialog("Crushed");
        assertEquals("Crushed", condition.getSelectedItem().toString());
        type(screen, R.id.EventText2, "3");
        send(screen);

        TestSupport.idleUntil(() -> TestSupport.server().events().size() == 1);
        Map<String, String> event = TestSupport.server().events().get(0);
        assertEquals("ScanPlus", event.get("Event"));
        assertEquals("PCL-0002", event.get("BarcodeValue"));
        // The typed spinner value and the second field are joined as in the status test: Crushed
        // and 3 give Crushed|3.
        assertEquals("Crushed|3", event.get("Comments"));
    }

    @Test
    public void requiredAndMaskedFieldsStopTheSend() {
        SendEvent screen = open("LocationPickUp");
        // Sending with every field empty trips the required Pieces field, and the message quotes
        // the field's hint as the expected value.
        send(screen);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Invalid Value", latestTitle());
        assertEquals("The value for Pieces is not valid. Expected: Number of pieces",
                shadowOf((AlertDialog) error).getMessage().toString());
        error.dismiss();
        // 12a does not match the Pieces mask, so another Invalid Value dialog is expected rather
        // than a send.
        type(screen, R.id.EventText1, "12a");
        send(screen);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A failed validation must leave both the server and the local queue untouched.
        assertEquals(0, TestSupport.server().events().size());
        assertEquals(0, new ShipDbHelper(screen).getRecordCount());
    }

    @Test
    public void eventsThatCannotBeSentStayQueuedWithAWarning() {
        SendEvent screen = open("LocationPickUp");
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the send cannot go out, so the event must be kept as a queued row
        // and a warning shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(screen, R.id.EventText1, "4");
        send(screen);
        TestSupport.idleUntil(() -> shown("FieldTrack MOBILE"));
        assertEquals(1, new ShipDbHelper(screen).getRecordCount());

        // Online, but the server does not answer: the send fails and the row is kept.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // Pointing the web-service URL away from StandInServer makes the send fail while the
        // network reports connected.
        AppState.wsUrl = "http://127.0.0.1:9/ws/";
        ufimobile.alertDialog = null; // no barcode dialog was made in this run
        // The second screen is built straight from the main activity, without tapping a row, to
        // send another pieces value.
        screen = Robolectric.buildActivity(SendEvent.class, new Intent(main, SendEvent.class)).setup().get();
        type(screen, R.id.EventText1, "5");
        send(screen);
        TestSupport.idleUntil(() -> shown("DocTrack MOBILE"));
        // Both rows remain queued, the offline one and the one whose send failed, and the server
        // saw neither.
        assertEquals(2, new ShipDbHelper(screen).getRecordCount());
        assertEquals(0, TestSupport.server().events().size());
    }

    @Test
    public void typedMarkupCharactersReachTheServerAsTyped() {
        SendEvent screen = open("LocationStatus");
        ((Spinner) screen.findViewById(R.id.EventTypeSpinner1)).setSelection(1);
        TestSupport.idle();
        // Angle brackets, an ampersand and double quotes must arrive unchanged, and the empty
        // queue afterwards shows the event was sent rather than stored.
        type(screen, R.id.EventText2, "Gate <B> & \"dock\" 4");
        send(screen);

        TestSupport.idleUntil(() -> TestSupport.server().events().size() == 1);
        assertEquals("Delayed|Gate <B> & \"dock\" 4", TestSupport.server().events().get(0).get("Comments"));
        assertEquals(0, new ShipDbHelper(screen).getRecordCount());
    }

    @Test
    public void sendingAnEmptyQueueShowsNoConnectivityWarning() {
        TestSupport.register("ACME01");
        main = TestSupport.startMain();
        TestSupport.emptyQueue();
        // With the queue emptied, running the queued-send task must finish without raising the
        // connectivity warning.
        new SendQueuedEventsTask(main).execute();
        TestSupport.idle();
        assertFalse(shown("DocTrack MOBILE"));
    }

    @Test
    public void aTypedValuePickedAgainIsTheOneSent() {
        SendEvent screen = open("LocationStatus");
        Spinner status = screen.findViewById(R.id.EventTypeSpinner1);
        // Each typed answer is added after the four fixed entries, so Late lands at position 4 and
        // Very late at 5.
        for (String typed : new String[] { "Late", "Very late" }) {
            status.setSelection(3); // "Enter value..."
            TestSupport.idle();
            TestSupport.answerTextDialog(typed);
        }
        for (int typed = 4; typed <= 5; typed++) { // "Late", then "Very late", the last item
            status.setSelection(typed);
            TestSupport.idle();
        }
        // EventText2 stays empty here, so Comments holds the spinner text alone, with no pipe.
        send(screen);
        TestSupport.idleUntil(() -> TestSupport.server().events().size() == 1);
        assertEquals("Very late", TestSupport.server().events().get(0).get("Comments"));
    }

    @Test
    public void aScanMarkerInAFieldMaskIsNoPartOfItsPattern() {
        // Prepares the device and AppState first, as the other tests do through register.
        TestSupport.device();
        // The *SCAN* marker is dropped from the mask, leaving only the pattern the field text must
        // match.
        assertEquals("[0-9]{4}", MaskRegex.buildRegex("[0-9]{4}*SCAN*"));
    }
}
