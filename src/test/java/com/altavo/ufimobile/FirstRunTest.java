/*
 * Robolectric tests of the main screen's first start and of re-registration. The Terms and
 * Conditions and Personal Data dialogs come before Registration. A Getting Started dialog blocks
 * every row but AppEdit and the options menu until appfield1 is set. Registering again replaces
 * the prompts and prompt counts kept in AppState and in preferences.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void termsThenPersonalDataLeadToRegistration() {
        SharedPreferences prefs = TestSupport.device().getSharedPreferences("uFollowit", 0);
        // Clearing tc_agreed makes the main screen show the terms again. Clearing the server's
        // stored state lets its recorded authentications be counted from zero.
        prefs.edit().remove("tc_agreed").commit();
        TestSupport.server().clearStored();
        ufimobile main = TestSupport.startMain();

        assertEquals("Terms and Conditions", shadowOf(latest()).getTitle().toString());
        assertEquals(0, TestSupport.server().authentications().size()); // no check before the terms
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Agreeing stores yes under tc_agreed before the personal data dialog appears.
        assertEquals("yes", prefs.getString("tc_agreed", ""));
        assertEquals("Personal Data", shadowOf(latest()).getTitle().toString());
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Registration.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutTheFirstAppFieldOnlyAppSettingsOpen() {
        TestSupport.register("ACME01");
        // appfield1 is removed after registering, so only that field is missing.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uFollowit", 0).edit().remove("appfield1").commit();
        ufimobile main = TestSupport.startMain();

        assertEquals("Getting Started", shadowOf(latest()).getTitle().toString());
        assertEquals("To get started, enter your Order and then tap Order details.", shadowOf(latest()).getMessage().toString());
        latest().dismiss();
        TestSupport.tapRow(main, "Barcode");
        assertEquals("Getting Started", shadowOf(latest()).getTitle().toString());
        // The Barcode row only shows the dialog again and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        TestSupport.tapRow(main, "AppEdit");
        assertEquals(OrderDetail.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A plain menu item also opens OrderDetail.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem());
        assertEquals(OrderDetail.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewConfigurationReplacesThePromptsAndTheirCounts() {
        TestSupport.register("ACME01");
        // Registering twice leaves the counts at 2 rather than adding them up.
        TestSupport.register("ACME01");
        assertEquals(2, AppState.eventPromptCounts[2]); // "Scan with details": Condition, Count
        assertEquals(2, AppState.docPromptCounts[0]); // "Proof of delivery": Receiver, Pieces
        TestSupport.register("BASIC");
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("uFollowit", 0);
        assertEquals(1, AppState.eventPromptCounts[1]); // "Status"
        // BASIC has no prompts for that event, so its count drops to 0 and its first prompt slot
        // is cleared to null.
        assertEquals(0, AppState.eventPromptCounts[2]); // "Send queue" has none
        assertNull(AppState.eventPrompts[2][0]);
        assertEquals(1, AppState.docPromptCounts[0]);
        // The new count is also written to preferences under storeEventPcnt1.
        assertEquals(1, prefs.getInt("storeEventPcnt1", -1));
    }
}
