/*
 * Covers registration and the authentication that follows it. Registration posts the form to
 * TestSupport's server and hands off to the main screen. That screen then authenticates once and
 * lists the client's events. An unknown client stays on the form with the server's error shown. An
 * unregistered or inactive device gets an "Authentication Failed" dialog that leads back to
 * Registration.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static void type(Registration screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void registersThenIsAuthenticatedAndListsTheClientsEvents() {
        TestSupport.device();
        // Taken before the screen opens, so exactly one authentication from the later main start
        // can be counted.
        int authBefore = TestSupport.server().authentications().size();
        Registration screen = Robolectric.buildActivity(Registration.class).setup().get();
        type(screen, R.id.RegClientIdEditText, "ACME01");
        type(screen, R.id.RegPhoneEditText, "4165550123");
        type(screen, R.id.RegFirstNameEditText, "Ann");
        type(screen, R.id.RegLastNameEditText, "Lee");
        type(screen, R.id.RegMiddleInitialEditText, "B");
        type(screen, R.id.RegEmailEditText, "ann@example.com");
        screen.findViewById(R.id.RegisterButton).performClick();
        TestSupport.idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ufimobile.class.getName(), next.getComponent().getClassName());
        // A successful registration starts the main screen and finishes itself.
        assertTrue(screen.isFinishing());
        List<Map<String, String>> regs = TestSupport.server().registrations();
        Map<String, String> reg = regs.get(regs.size() - 1);
        assertEquals("ACME01", reg.get("ClientId"));
        assertEquals("ann@example.com", reg.get("Email"));

        ufimobile main = TestSupport.startMain();
        List<Map<String, String>> auths = TestSupport.server().authentications();
        assertEquals(authBefore + 1, auths.size());
        // The server answered this authentication with the client's configuration.
        assertEquals("configuration", auths.get(auths.size() - 1).get("Result"));
        ListView list = main.findViewById(R.id.list);
        // The client's configuration supplies 19 event rows, and the second row is "Scan parcel".
        assertEquals(19, list.getAdapter().getCount());
        assertEquals("Scan parcel", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void unknownClientIsRefusedWithTheServersError() {
        TestSupport.device();
        Registration screen = Robolectric.buildActivity(Registration.class).setup().get();
        // Only the client id is filled; the server's refusal alone decides the outcome.
        type(screen, R.id.RegClientIdEditText, "NOSUCH");
        screen.findViewById(R.id.RegisterButton).performClick();
        TestSupport.idle();

        // A refused registration starts nothing and shows the server's error in the form.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        String error = ((TextView) screen.findViewById(R.id.RegErrorTextView)).getText().toString();
        assertTrue(error, error.length() > 0);
    }

    @Test
    public void unknownOrInactiveDeviceIsSentToRegistration() {
        TestSupport.device();
        // A client id paired with a phone id the server does not know.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uFollowit", 0).edit().putString("client_id", "ACME01").putString("phoneid", "000000000000001").commit();
        assertRefused();

        TestSupport.register("ACME01");
        // A registered device that the server marks inactive must be refused the same way.
        TestSupport.server().setActive("ACME01", TestSupport.IMEI, false);
        try {
            assertRefused();
        } finally {
            // The server's state outlives this test, so the device is made active again even if
            // the check fails.
            TestSupport.server().setActive("ACME01", TestSupport.IMEI, true);
        }
    }

    private static void assertRefused() {
        ufimobile main = TestSupport.startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Authentication Failed", shadowOf(dialog).getTitle().toString());
        // Accepting the dialog sends the user to Registration and finishes the main screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Registration.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
