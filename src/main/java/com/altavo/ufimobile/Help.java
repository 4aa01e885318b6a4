/*
 * Only inflates the help layout; the text it shows comes from that layout, with no logic here.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.os.Bundle;

/** The help screen: a text about using the app, opened after the advert. */
public class Help extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
