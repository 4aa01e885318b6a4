/*
 * Robolectric tests for the WebPrompt screen, which requests a form from the server, shows its
 * prompts and posts the answers back as an event. Each test opens the screen from the main list
 * through open(). It then fills fields by typing, picking spinner items and feeding a scan, sends
 * through sendAndGetEvent, and reads what TestSupport's server recorded. The server's form
 * requests and events are read as growing lists, so a count is taken before an action and compared
 * after it. Idling after each click or selection lets queued main-looper work finish before
 * anything is asserted.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPromptTest {

    /**
     * Registers with code ACME01, starts the main screen and taps its WebPrompt row. It then
     * builds WebPrompt from the very intent the main screen started, so whatever extras that
     * intent carries reach the form as they would in the app.
     */
    private static WebPrompt open() {
        TestSupport.register("ACME01");
        TestSupport.installScanner();
        ufimobile main = TestSupport.startMain();
        TestSupport.tapRow(main, "WebPrompt");
        WebPrompt form = Robolectric.buildActivity(WebPrompt.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        return form;
    }

    /**
     * Sends the form and waits for exactly one new server event. Taking the count first means the
     * returned event is the one this click produced, even when events were recorded earlier, for
     * example by a screen opened before this one.
     */
    private static Map<String, String> sendAndGetEvent(WebPrompt form) {
        int before = TestSupport.server().events().size();
        form.findViewById(R.id.SendButton).performClick();
        TestSupport.idleUntil(() -> TestSupport.server().events().size() == before + 1);
        return TestSupport.server().events().get(before);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        TestSupport.idle();
    }

    @Test
    public void serverFormIsFilledTypedPickedAndScannedThenSent() {
        WebPrompt form = open();
        // The last recorded form request is the one made when this screen opened. It must carry
        // the form name, the event name and the ORD123 field data.
        List<Map<String, String>> requests = TestSupport.server().formRequests();
        Map<String, String> request = requests.get(requests.size() - 1);
        assertEquals("inspection", request.get("Form"));
        assertEquals("Inspection", request.get("Event"));
        assertEquals("ORD123", request.get("AppField1Data"));
        assertEquals("Seal number", ((TextView) form.findViewById(R.id.EventPromptTextView2)).getText().toString());

        // Position 1 of the condition spinner is the choice that later heads Comments as Damaged.
        select(form.findViewById(R.id.EventTypeSpinner1), 1);
        ((EditText) form.findViewById(R.id.EventText2)).setText("SEAL42");
        // The scan is fed after pressing the fourth field's scan button, so the tag is expected in
        // EventText4.
        form.findViewById(R.id.ScanButton4).performClick();
        TestSupport.scan(form, "TAG-9");
        assertEquals("TAG-9", ((EditText) form.findViewById(R.id.EventText4)).getText().toString());

        Map<String, String> event = sendAndGetEvent(form);
        assertEquals("Inspection", event.get("Event"));
        // Comments joins the answers with '|' in field order: condition, seal, then scanned tag.
        assertEquals("Damaged|SEAL42|TAG-9", event.get("Comments"));
        assertEquals("ORD123", event.get("OrderId"));
        // After a successful send the screen starts the main ufimobile activity.
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(ufimobile.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void maskErrorsAreShownAndEnterValueAddsItsOwnChoice() {
        WebPrompt form = open();
        EditText seal = form.findViewById(R.id.EventText2);
        int before = TestSupport.server().events().size();
        // Both an empty seal and "ab" fail the seal field's mask. Each attempt must show the
        // Invalid Value dialog naming the prompt text and its expected hint, and the dialog is
        // dismissed before the next try.
        for (String wrong : new String[] { "", "ab" }) {
            seal.setText(wrong);
            form.findViewById(R.id.SendButton).performClick();
            TestSupport.idle();
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(wrong, error.isShowing());
            assertEquals("Invalid Value", shadowOf(error).getTitle().toString());
            assertEquals("The value for Seal number is not valid. Expected: Seal on the trailer door",
                    shadowOf(error).getMessage().toString());
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
        }
        // No event may have reached the server from the rejected attempts.
        assertEquals(before, TestSupport.server().events().size());

        Spinner condition = form.findViewById(R.id.EventTypeSpinner1);
        // Position 3 is the "Enter value..." item. Answering its text dialog adds the typed value
        // to the list and selects it.
        select(condition, 3);
        TestSupport.answerTextDialog("Scratched");
        assertEquals("Scratched", condition.getSelectedItem().toString());

        seal.setText("SEAL42");
        assertEquals("Scratched|SEAL42", sendAndGetEvent(form).get("Comments"));
    }

    @Test
    public void aFieldLeftOnAnAbandonedScreenIsNotSent() {
        // A scan is started on one screen, which is then left by opening another. The tag must not
        // land in the new screen's field.
        WebPrompt abandoned = open();
        abandoned.findViewById(R.id.ScanButton4).performClick();
        TestSupport.scan(abandoned, "TAG-9");
        WebPrompt form = open();
        ((EditText) form.findViewById(R.id.EventText2)).setText("SEAL42");
        // Only the default condition OK and the typed seal are sent, so the expected value has no
        // third part for a tag.
        assertEquals("OK|SEAL42", sendAndGetEvent(form).get("Comments"));
    }

    @Test
    public void aTypedChoicePickedAgainIsTheOneSent() {
        WebPrompt form = open();
        Spinner condition = form.findViewById(R.id.EventTypeSpinner1);
        // Each typed value is appended after the fixed items, so Scratched ends at position 4 and
        // Dented at position 5.
        for (String typed : new String[] { "Scratched", "Dented" }) {
            select(condition, 3); // "Enter value..."
            TestSupport.answerTextDialog(typed);
        }
        select(condition, 4); // "Scratched"
        // Moving from one typed item to the other checks that the value sent follows the current
        // selection, here Dented, rather than an earlier pick.
        select(condition, 5); // "Dented", the last item
        ((EditText) form.findViewById(R.id.EventText2)).setText("SEAL42");
        assertEquals("Dented|SEAL42", sendAndGetEvent(form).get("Comments"));
    }

    @Test
    public void aFailedReplyShowsNoFieldsAndAnIndentedReplyKeepsItsValues() {
        TestSupport.register("ACME01");
        TestSupport.startMain();
        // The screen is built from a hand-made intent instead of through the main list, so the
        // static selected position is set to the same 16 as the position extra.
        ufimobile.selectedPosition = 16;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPrompt.class)
                .putExtra("url", TestSupport.server().baseUrl() + "/forms/none").putExtra("position", 16);
        ActivityController<WebPrompt> screen = Robolectric.buildActivity(WebPrompt.class, intent).setup();
        TestSupport.idle();
        assertNull(screen.get().findViewById(R.id.EventPrompt1TV));

        // While the screen is alive it must be registered with LocationManager as a location
        // listener. Tearing it down through pause, stop and destroy must unregister it.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(screen.get()));
        screen.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(screen.get()));

        // Parses an indented, multi-line reply: AppProcedure becomes entry 0 and the first Prompt
        // becomes entry 1, with its PromptText attached. The surrounding whitespace is not kept in
        // the values.
        Map<Integer, WebPromptFunctions.PromptEntry> reply = WebPromptFunctions.parsePrompts("<Root>\n  <AppProcedure>LocationStatus"
                + "</AppProcedure>\n  <Prompt>Seal</Prompt>\n  <PromptText>Seal number</PromptText>\n  <PromptMask>[0-9]+</PromptMask>\n</Root>");
        assertEquals("LocationStatus", reply.get(0).prompt);
        assertEquals("Seal", reply.get(1).prompt);
        assertEquals("Seal number", reply.get(1).promptText);
    }
}
