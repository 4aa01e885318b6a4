/*
 * Drives the OrderDetail settings screen, which is opened from the main screen's AppEdit row. It
 * shows the registered profile and builds pick lists from masks. It takes barcode scans into
 * fields, validates each field against its mask on Done, and stores the fields in the "uFollowit"
 * preferences. open() performs the shared setup, and each test then works on the screen it
 * returns.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

    /** Registers, taps the AppEdit row and opens the settings screen it started. */
    private static OrderDetail open() {
        TestSupport.register("ACME01");
        ufimobile main = TestSupport.startMain();
        // Stores an older vehicle pick list; the screen later shows the device orders' values
        // instead, so this stored mask is not what the spinner holds.
        main.getSharedPreferences("uFollowit", 0).edit().putString("appfield2_mask", "+Old van").commit();
        TestSupport.tapRow(main, "AppEdit");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetail.class.getName(), started.getComponent().getClassName());
        OrderDetail screen = Robolectric.buildActivity(OrderDetail.class, started).setup().get();
        // Lets the screen finish the work it posted after setup.
        TestSupport.idle();
        return screen;
    }

    private static String text(OrderDetail screen, int id) {
        // Reads a field's current text by view id.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheProfileTakeAScanAndCheckMasksOnDone() {
        OrderDetail screen = open();
        SharedPreferences prefs = screen.getSharedPreferences("uFollowit", 0);
        assertEquals("Acme Freight (sample)", text(screen, R.id.ClientNameEditText));
        assertEquals("ORD123", text(screen, R.id.AppField1EditText));
        Spinner vehicle = screen.findViewById(R.id.AppField2Spinner);
        assertEquals(4, vehicle.getAdapter().getCount()); // the device orders' Van 1, Van 2, Truck, Enter value...
        assertEquals("Truck", vehicle.getAdapter().getItem(2).toString());
        // Only the third field offers a scan. The first field's button is INVISIBLE, so it still
        // takes up its layout space.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ScanButton3).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ScanButton1).getVisibility());

        screen.findViewById(R.id.ScanButton3).performClick();
        // A scan fills the field and is written to preferences at once, before Done is pressed.
        TestSupport.scan(screen, "TRL42");
        assertEquals("TRL42", text(screen, R.id.AppField3EditText));
        assertEquals("TRL42", prefs.getString("appfield3", ""));

        ((EditText) screen.findViewById(R.id.AppField1EditText)).setText("X");
        // "X" fails the Order mask of 3 to 10 capital letters or digits.
        screen.findViewById(R.id.DoneButton).performClick();
        TestSupport.idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Data Error", shadowOf(error).getTitle().toString());
        assertEquals("The value for Order is not valid. Expected: Order number, 3 to 10 capital letters or digits",
                shadowOf(error).getMessage().toString());
        // A failed check shows the error dialog and starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        error.dismiss();
        ((EditText) screen.findViewById(R.id.AppField1EditText)).setText("ORD456");
        // "ORD456" passes, so Done stores it and returns to the main screen.
        screen.findViewById(R.id.DoneButton).performClick();
        TestSupport.idle();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(ufimobile.class.getName(), back.getComponent().getClassName());
        assertEquals("ORD456", prefs.getString("appfield1", ""));
    }

    @Test
    public void aTypedPickListValueIsSelectedAndStored() {
        OrderDetail screen = open();
        Spinner vehicle = screen.findViewById(R.id.AppField2Spinner);
        // Index 3 is the last item; choosing it opens a text dialog instead of selecting a value.
        vehicle.setSelection(3); // "Enter value..."
        TestSupport.idle();
        TestSupport.answerTextDialog("Van 9");

        // The typed value becomes the spinner's selection and is also saved as appfield2.
        assertEquals("Van 9", vehicle.getSelectedItem().toString());
        assertEquals("Van 9", screen.getSharedPreferences("uFollowit", 0).getString("appfield2", ""));
    }

    @Test
    public void openingTheSettingsWithAnOrderPickListKeepsTheDocumentTotal() {
        TestSupport.register("ACME01");
        // An Order pick list with its second entry chosen, together with a stored document total
        // of 3.
        TestSupport.startMain().getSharedPreferences("uFollowit", 0).edit().putString("appfield1_mask", "+ORD123|ORD456")
                .putInt("appfield1_choice", 1).putInt("doctotal", 3).commit();
        AppState.docTotal = 3;
        AppState.wsUrl = "http://127.0.0.1:9/ws/"; // offline: the stored pick list stays
        Robolectric.buildActivity(OrderDetail.class).setup();
        TestSupport.idle();
        // Opening the screen must leave the total at 3.
        assertEquals(3, AppState.docTotal);
    }

    @Test
    public void aScanWithoutTheScannerAppSaysSo() {
        OrderDetail screen = open();
        // With activity checking on, starting an activity that nothing resolves throws. The screen
        // turns that failure into the toast checked below.
        shadowOf(screen.getApplication()).checkActivities(true); // no app answers the scan intent
        screen.findViewById(R.id.ScanButton3).performClick();
        assertEquals("Barcode Scanner Not Found", ShadowToast.getTextOfLatestToast());
    }
}
