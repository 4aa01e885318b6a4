/*
 * Keeps six text fields and six preference keys aligned by index, so KEYS[i] is always read into
 * and written from FIELDS[i]. The Register button commits the trimmed values, disables itself and
 * clears the last error. RegisterTask then runs registerDevice on a background thread. The boolean
 * result comes back on the UI thread, which re-enables the button and either returns to the main
 * screen or shows the stored error.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The registration screen: stores the user's client id, phone number, names and email under the
 * preference keys AppState reads, then registers the device with the server off the UI thread.
 * Success returns to ufimobile; failure shows the server's regerror text.
 */
public class Registration extends Activity {

    /**
     * Order matters here. A new key needs a field id at the same index in FIELDS, or both loops go
     * out of step or out of bounds.
     */
    private static final String[] KEYS = { "client_id", "phone_number", "first_name", "last_name",
            "middle_initial", "email_address" };
    private static final int[] FIELDS = { R.id.RegClientIdEditText, R.id.RegPhoneEditText,
            R.id.RegFirstNameEditText, R.id.RegLastNameEditText, R.id.RegMiddleInitialEditText,
            R.id.RegEmailEditText };

    private Button registerButton;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        SharedPreferences prefs = getSharedPreferences("uFollowit", 0);
        // Prefills each field with its saved value, or with empty text on a first registration.
        for (int i = 0; i < KEYS.length; i++)
            ((EditText) findViewById(FIELDS[i])).setText(prefs.getString(KEYS[i], ""));
        errorText = (TextView) findViewById(R.id.RegErrorTextView);
        registerButton = (Button) findViewById(R.id.RegisterButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("uFollowit", 0).edit();
                for (int i = 0; i < KEYS.length; i++)
                    editor.putString(KEYS[i], ((EditText) findViewById(FIELDS[i])).getText().toString().trim());
                // commit writes synchronously, so the values are stored before the background task
                // builds its own AppState and reads them.
                editor.commit();
                // Blocks a second registration from starting while one is running.
                registerButton.setEnabled(false);
                errorText.setText("");
                new RegisterTask().execute();
            }
        });
    }

    private class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return new AppState(Registration.this).registerDevice();
        }

        @Override
        protected void onPostExecute(Boolean registered) {
            registerButton.setEnabled(true);
            if (registered) {
                Intent intent = new Intent(Registration.this, ufimobile.class);
                // Clears any screens above an existing main screen, so going back does not return
                // to the registration form.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                errorText.setText(getSharedPreferences("uFollowit", 0).getString("regerror", ""));
            }
        }
    }
}
