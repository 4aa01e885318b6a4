/*
 * Runs as a single Robolectric test that leaves a registered session to inspect. The client id
 * comes from the client system property, falling back to the sample id. It prints the main title
 * with the server's base URL, the trip number text, each list row's title by position, and the
 * authentications StandInServer recorded.
 */
package com.altavo.ufimobile;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the stand-in server, registers this device for the sample
 * client through the app, launches ufimobile under Robolectric and prints what its main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestSupport.register(System.getProperty("client", "ACME01"));
        ufimobile main = TestSupport.startMain();
        System.out.println("=== " + main.getTitle() + " (server " + TestSupport.server().baseUrl() + ")");
        System.out.println(((TextView) main.findViewById(R.id.TripNumberTextView)).getText());
        ListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  [" + i + "] " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText());
        System.out.println(TestSupport.server().authentications());
    }
}
