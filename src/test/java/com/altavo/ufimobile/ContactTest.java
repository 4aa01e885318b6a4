/*
 * Checks two contact rows on the main screen after registering ACME01. SMS must open messaging
 * with the prompt text as sms_body. Phone must open the dialer on tel:5550100.
 */
package com.altavo.ufimobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void smsAndPhoneRowsOpenMessagingAndDialerWithThePromptText() {
        TestSupport.register("ACME01");
        ufimobile main = TestSupport.startMain();

        TestSupport.tapRow(main, "SMS");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Running late, will call", sms.getStringExtra("sms_body"));

        TestSupport.tapRow(main, "Phone");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only fills in the dialer; it places no call.
        assertEquals("tel:5550100", dial.getDataString());
    }
}
