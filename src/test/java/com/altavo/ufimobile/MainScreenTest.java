/*
 * Checks that the main screen builds its list from event rows stored by AppState.storeEventData
 * when authentication cannot reach a server. It also checks that a base URL stored without a
 * scheme is reached over https. The first test fills AppState's static event tables and stores
 * them. It then empties the in-memory count, so that only stored data can fill the list.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenListsTheStoredEvents() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        SharedPreferences.Editor prefs = app.getSharedPreferences("uFollowit", 0).edit();
        // The registration values the main screen reads; BaseURL points at port 9 on the loopback
        // address.
        prefs.putString("AppVer", "7").putString("tc_agreed", "yes").putString("phoneid", "356938035643809")
                .putString("client_id", "BASIC").putString("BaseURL", "http://127.0.0.1:9").commit();
        // Nothing listens there: authentication fails open, as it does offline.
        AppState.wsUrl = "http://127.0.0.1:9/ws/";

        AppState state = new AppState(app);
        AppState.eventCount = 2;
        String[][] rows = { { "Scan Parcel", "Barcode" }, { "Pick Up", "LocationPickUp" } };
        // Each of the two rows needs every table entry, including all six prompt slots, filled
        // before storeEventData runs.
        for (int i = 0; i < 2; i++) {
            AppState.eventNames[i] = rows[i][0];
            AppState.eventProcedures[i] = rows[i][1];
            AppState.eventWsNames[i] = rows[i][1];
            AppState.eventIcons[i] = "";
            AppState.eventBkgroundClrs[i] = "FFFFFF";
            AppState.eventBtnTxtClrs[i] = "000000";
            for (int j = 0; j < 6; j++) {
                AppState.eventPrompts[i][j] = "";
                AppState.eventPromptTexts[i][j] = "";
                AppState.eventPromptMasks[i][j] = "";
            }
        }
        state.storeEventData();
        // Zeroing the count after storing means the list can only come from the stored copy.
        AppState.eventCount = 0;

        ufimobile main = Robolectric.buildActivity(ufimobile.class).setup().get();
        // Runs work the activity posted to the main looper during setup.
        ShadowLooper.idleMainLooper();

        ListView list = main.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Gives the list a size before its rows are built.
        list.layout(0, 0, 480, 800);
        assertEquals("Scan Parcel", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
        assertEquals("Pick Up", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aBaseUrlWithoutSchemeIsReachedOverHttps() {
        TestSupport.device().getSharedPreferences("uFollowit", 0).edit().putString("BaseURL", "127.0.0.1:9").commit();
        Robolectric.buildActivity(ufimobile.class).setup();
        assertEquals("https://127.0.0.1:9/ws/", AppState.wsUrl);
    }
}
