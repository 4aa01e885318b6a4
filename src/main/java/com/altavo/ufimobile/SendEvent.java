/*
 * Builds the screen for sending one tracking event: up to five prompt rows for the entry chosen by
 * ufimobile.selectedPosition, a map centred on the device, optional barcode scan buttons, and a
 * send button. The prompt rows are driven by AppState.eventPrompts, eventPromptTexts and
 * eventPromptMasks for that entry. Text watchers, spinner listeners and scan results all write
 * into the shared AppState.eventFieldValues array, one slot per row. The send button checks
 * plain-mask fields against MaskRegex, then a worker thread joins the values with "|" and hands
 * them to ConfirmEventTask. It also starts or stops UpdateService as the entry's procedure demands
 * and reports completion through dismissHandler on the UI thread. Dialogs are managed by numeric
 * id: 12 mask error, 8 location off, 3 moving warning, and any other id for the completion notice.
 */
package com.altavo.ufimobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts the map fragment, so it implements OnMapReadyCallback; the map is usable only after
 * onMapReady hands it over.
 */
public class SendEvent extends android.support.v4.app.FragmentActivity implements com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Barcode type from the launching intent's "type" extra; stored only when a "barcode_value"
     * extra is present.
     */
    public static int barcodeType;
    /**
     * Static, so a value set by one launch stays until the worker thread resets it to "" after a
     * send. An empty value selects the plain ConfirmEventTask call without image data.
     */
    public static String barcodeValue = "";
    /**
     * One adapter per mask-driven spinner row, rebuilt by setupEventFields for the current entry.
     * The "enter value" dialog appends typed text to these.
     */
    public static ArrayAdapter<CharSequence> spinnerAdapter1;
    public static ArrayAdapter<CharSequence> spinnerAdapter2;
    public static ArrayAdapter<CharSequence> spinnerAdapter3;
    public static ArrayAdapter<CharSequence> spinnerAdapter4;
    public static ArrayAdapter<CharSequence> spinnerAdapter5;
    /**
     * Set by the send check just before showDialog(12). onCreateDialog and onPrepareDialog format
     * them into the mask error message.
     */
    public static String errorPrompt;
    public static String errorHint;

    private ImageView clientLogoView;
    private ProgressDialog progressDialog;
    private Button sendButton;
    private Button scanButton1;
    private Button scanButton2;
    private Button scanButton3;
    private Button scanButton4;
    private Button scanButton5;
    private EditText eventText1;
    private EditText eventText2;
    private EditText eventText3;
    private EditText eventText4;
    private EditText eventText5;
    private Spinner eventTypeSpinner1;
    private Spinner eventTypeSpinner2;
    private Spinner eventTypeSpinner3;
    private Spinner eventTypeSpinner4;
    private Spinner eventTypeSpinner5;
    private TextView eventPromptText1;
    private TextView eventPromptText2;
    private TextView eventPromptText3;
    private TextView eventPromptText4;
    private TextView eventPromptText5;

    /**
     * Created in initLocation once the map is ready, so it stays null until then; every lifecycle
     * stop path checks for null first.
     */
    private LocationTracker locationTracker;

    /**
     * Null until onMapReady runs; initLocation must not be called before that.
     */
    private com.google.android.gms.maps.GoogleMap googleMap;

    /**
     * Replaced in onCreate with the app-name resource plus "-SendEvent"; the literal here only
     * covers logging before that.
     */
    private static String logTag = "ufimobile-SendEvent";

    /**
     * The choices parsed from each "+" mask, with the enter-value string appended last. The
     * spinner listeners compare against length - 1 to tell that trailing entry apart from real
     * choices.
     */
    public static String[] spinnerOptions1;
    public static String[] spinnerOptions2;
    public static String[] spinnerOptions3;
    public static String[] spinnerOptions4;
    public static String[] spinnerOptions5;

    /**
     * Runs only from onMapReady, because it needs googleMap. It shows the device location layer,
     * then either asks the user to enable location or moves the camera to the tracker's current
     * fix.
     */
    private void initLocation() {
        googleMap.setMyLocationEnabled(true);

        locationTracker = new LocationTracker(this);
        // When no location is available the camera is left where it is, and only the settings
        // alert is shown.
        if (!locationTracker.isLocationAvailable())
            locationTracker.showLocationSettingsAlert();
        else {
            double latitude = locationTracker.getLatitude();
            double longitude = locationTracker.getLongitude();

            LatLng latLng = new LatLng(latitude, longitude);
            // moveCamera jumps to the fix at once; the following animateCamera then zooms in
            // smoothly to level 12 around it.
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(12.0F));
        }
    }

    /**
     * Android calls this once the map behind getMapAsync in onCreate is ready. Storing the map
     * before initLocation is required because initLocation dereferences the field.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        this.googleMap = googleMap;
        initLocation();
    }

    /**
     * Hides each scan button whose row mask is null or lacks the "*SCAN*" marker. A button stays
     * visible only when its mask carries the marker. The send check skips masks containing "*", so
     * scan-marked fields are never regex-checked.
     */
    public void setupScanButtons() {

        Log.e(logTag, "scansetup");

        // The row index into the AppState prompt tables; it must already be set by the caller that
        // chose the entry.
        int r = ufimobile.selectedPosition;

        scanButton1 = (Button) findViewById(R.id.ScanButton1);
        scanButton2 = (Button) findViewById(R.id.ScanButton2);
        scanButton3 = (Button) findViewById(R.id.ScanButton3);
        scanButton4 = (Button) findViewById(R.id.ScanButton4);
        scanButton5 = (Button) findViewById(R.id.ScanButton5);


        Log.d(logTag, "docmask");

        // Slot 0 pairs with ScanButton1 and, through ScanButton1's handler, with eventText1; the
        // four blocks below repeat this for slots 1 to 4.
        if (AppState.eventPromptMasks[r][0] != null) {
            if (!AppState.eventPromptMasks[r][0].contains("*SCAN*")) {
                scanButton1.setVisibility(View.GONE);
            }

        } else {
            scanButton1.setVisibility(View.GONE);
        }

        if (AppState.eventPromptMasks[r][1] != null) {
            if (!AppState.eventPromptMasks[r][1].contains("*SCAN*")) {
                Log.e(logTag, "2set not visible");
                scanButton2.setVisibility(View.GONE);
            }
        } else {
            Log.e(logTag, "2set not visible");
            scanButton2.setVisibility(View.GONE);
        }
        if (AppState.eventPromptMasks[r][2] != null) {
            if (!AppState.eventPromptMasks[r][2].contains("*SCAN*")) {
                scanButton3.setVisibility(View.GONE);
            }
        } else {
            scanButton3.setVisibility(View.GONE);
        }
        if (AppState.eventPromptMasks[r][3] != null) {
            if (!AppState.eventPromptMasks[r][3].contains("*SCAN*")) {
                scanButton4.setVisibility(View.GONE);
            }
        } else {
            scanButton4.setVisibility(View.GONE);
        }
        if (AppState.eventPromptMasks[r][4] != null) {
            if (!AppState.eventPromptMasks[r][4].contains("*SCAN*")) {
                scanButton5.setVisibility(View.GONE);
            }
        } else {
            scanButton5.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the five text fields and five spinners to the current entry's prompts, then strips the
     * table rows that entry does not use. Every text or spinner change is mirrored into
     * AppState.eventFieldValues at the same index. The send button later reads only that array,
     * never the widgets.
     */
    public void setupEventFields() {
        SharedPreferences settings = getSharedPreferences("uFollowit", 0);

        // An insertion made entirely of letters, digits and hyphens passes through unchanged
        // (null). Any other character makes the whole inserted span be replaced by "", so pasting
        // "AB 12" inserts nothing at all.
        final InputFilter filter = new InputFilter() {

            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != "-".charAt(0)) {
                        return "";
                    }

                }

                return null;

            }

        };
        // Same row index as setupScanButtons; the [i][0..4] columns map to rows 1 to 5.
        int i = ufimobile.selectedPosition;
        Log.d(logTag, "using docnum  " + i);

        InputFilter[] filters = new InputFilter[1];
        filters[0] = filter;
        // The single slot ends up holding the 200-character length filter, and this same array is
        // installed on all five fields.
        filters[0] = new InputFilter.LengthFilter(200);

        eventText1 = (EditText) findViewById(R.id.EventText1);
        eventText1.setHint(AppState.eventPromptTexts[i][0]);
        eventText1.setFilters(filters);
        // afterTextChanged copies the full current text into slot 0 on every edit. Scanned text
        // set by onActivityResult therefore reaches the array through this same watcher.
        eventText1.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                AppState.eventFieldValues[0] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        eventText2 = (EditText) findViewById(R.id.EventText2);
        eventText2.setHint(AppState.eventPromptTexts[i][1]);
        eventText2.setFilters(filters);
        eventText2.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                AppState.eventFieldValues[1] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        eventText3 = (EditText) findViewById(R.id.EventText3);
        eventText3.setHint(AppState.eventPromptTexts[i][2]);
        eventText3.setFilters(filters);
        eventText3.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                AppState.eventFieldValues[2] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        eventText4 = (EditText) findViewById(R.id.EventText4);
        eventText4.setHint(AppState.eventPromptTexts[i][3]);
        eventText4.setFilters(filters);
        eventText4.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                AppState.eventFieldValues[3] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        eventText5 = (EditText) findViewById(R.id.EventText5);
        eventText5.setHint(AppState.eventPromptTexts[i][4]);
        eventText5.setFilters(filters);
        eventText5.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                AppState.eventFieldValues[4] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        // The spinners are looked up for every row. Only rows whose mask starts with "+" get an
        // adapter and listener below.
        eventTypeSpinner1 = (Spinner) findViewById(R.id.EventTypeSpinner1);
        eventTypeSpinner2 = (Spinner) findViewById(R.id.EventTypeSpinner2);
        eventTypeSpinner3 = (Spinner) findViewById(R.id.EventTypeSpinner3);
        eventTypeSpinner4 = (Spinner) findViewById(R.id.EventTypeSpinner4);
        eventTypeSpinner5 = (Spinner) findViewById(R.id.EventTypeSpinner5);

        Log.d(logTag, "docspinner mask0 " + AppState.eventPromptMasks[i][0] + "   docnum" + i);

        // A mask starting with "+" holds a "|"-separated list of choices for a spinner
        try {
            // A mask such as "+Yes|No" has every "+" removed, giving "Yes|No". The enter-value
            // string is then appended, so the split yields ["Yes", "No", <enter value>]. A "+"
            // inside a choice is removed too, so "A+B" shows as "AB". Any exception while building
            // the row is only logged, and the row is left without an adapter.
            if (AppState.eventPromptMasks[i][0] != null) {
                if (AppState.eventPromptMasks[i][0].startsWith("+")) {
                    String eventMaskData1 = AppState.eventPromptMasks[i][0].replace("+", "").toString();

                    Log.d(logTag, "eventmaskdata1  " + eventMaskData1);

                    eventMaskData1 += ("|" + getString(R.string.entervalue));

                    // The bar is escaped because split takes a regex. An empty choice such as in
                    // "+|X" stays as an empty first element, since only trailing empties are
                    // dropped and the appended string is never empty.
                    spinnerOptions1 = eventMaskData1.split("\\|");

                    int listLength = spinnerOptions1.length;

                    // The adapter is created empty and filled item by item instead of from the
                    // array. That keeps it growable, so the enter-value dialog can add() to it
                    // later.
                    spinnerAdapter1 = new ArrayAdapter<CharSequence>(this,
                            android.R.layout.simple_spinner_item);
                    spinnerAdapter1.setDropDownViewResource
                            (android.R.layout.simple_spinner_dropdown_item);
                    int c;

                    for (c = 0; c < listLength; c++) {
                        spinnerAdapter1.add(spinnerOptions1[c]);
                    }

                    eventTypeSpinner1.setAdapter(spinnerAdapter1);
                    eventTypeSpinner1.setPromptId(R.string.doc_type_prompt);

                    // Spinners normally report this initial selection through onItemSelected once
                    // laid out. Through that report, field 0 starts out holding the first choice
                    // rather than "".
                    eventTypeSpinner1.setSelection(0);

                    eventTypeSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                            Log.d(logTag, "eventmaskspinner not entervalue " + eventTypeSpinner1.getSelectedItem() + "  - " + getString(R.string.entervalue));

                            // Choosing the trailing enter-value item opens a dialog with a
                            // free-text box. With choices ["Yes", "No", <enter value>], position 2
                            // triggers it, and positions 0 and 1 store "Yes" or "No" directly.
                            if (eventTypeSpinner1.getSelectedItem().equals(getString(R.string.entervalue))) {
                                final EditText input = new EditText(SendEvent.this);
                                new AlertDialog.Builder(SendEvent.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The EditText is captured as final so this click
                                                // callback can read it after the dialog closes.
                                                Editable value = input.getText();

                                                Log.d(logTag, "text " + value);
                                                // The typed text becomes a new item after the
                                                // enter-value entry. With three parsed options it
                                                // lands at position 3, which is not length - 1, so
                                                // re-selecting it later records it through the else
                                                // branch.
                                                spinnerAdapter1.add(value);

                                                spinnerAdapter1.notifyDataSetChanged();

                                                // Selecting the new last item fires onItemSelected
                                                // again; because its position differs from length -
                                                // 1, that call stores the same text once more.
                                                eventTypeSpinner1.setSelection(spinnerAdapter1.getCount() - 1);
                                                AppState.eventFieldValues[0] = value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            // Cancel leaves the spinner on the enter-value item
                                            // and keeps whatever value slot 0 already held.
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();


                            } else if (position != spinnerOptions1.length - 1) {
                                // Reached for any real choice or previously typed item; the
                                // adapter item, not spinnerOptions1, is read, so typed items
                                // beyond the parsed array also work.
                                Log.d(logTag, "eventmaskspinner not entervalue " + position);
                                AppState.eventFieldValues[0] = spinnerAdapter1.getItem(position).toString();
                                Log.d(logTag, "eventmaskspinner select " + spinnerAdapter1.getItem(position));
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
                }
            }
        } catch (final Exception p) {
            // A failure here leaves spinner 1 without an adapter but lets setup of the remaining
            // rows continue.
            p.printStackTrace();
            Log.d(logTag, p + " ");
        }

        Log.d(logTag, "EPMask2 " + AppState.eventPromptMasks[i][1]);
        // Row 2 repeats the row-1 spinner scheme on spinnerOptions2 and spinnerAdapter2, writing
        // into slot 1.
        try {
            if (AppState.eventPromptMasks[i][1] != null) {
                if (AppState.eventPromptMasks[i][1].startsWith("+")) {
                    // The enter-value string is appended in the same expression here, giving the
                    // same list shape as row 1.
                    String eventMaskData2 = AppState.eventPromptMasks[i][1].replace("+", "").toString() + "|" + getString(R.string.entervalue);

                    Log.d(logTag, "eventmaskdata2  " + eventMaskData2);

                    spinnerOptions2 = eventMaskData2.split("\\|");
                    int listLength = spinnerOptions2.length;

                    spinnerAdapter2 = new ArrayAdapter<CharSequence>(this,
                            android.R.layout.simple_spinner_item);
                    spinnerAdapter2.setDropDownViewResource
                            (android.R.layout.simple_spinner_dropdown_item);
                    int c;

                    for (c = 0; c < listLength; c++) {
                        spinnerAdapter2.add(spinnerOptions2[c]);
                    }

                    eventTypeSpinner2.setAdapter(spinnerAdapter2);
                    eventTypeSpinner2.setPromptId(R.string.doc_type_prompt);
                    eventTypeSpinner2.setSelection(0);

                    eventTypeSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                            Log.d(logTag, "eventmaskspinner not entervalue " + eventTypeSpinner2.getSelectedItem() + "  - " + getString(R.string.entervalue));


                            // Same trailing-item test as row 1: the enter-value entry opens the
                            // free-text dialog, and its result is appended and stored in slot 1.
                            if (eventTypeSpinner2.getSelectedItem().equals(getString(R.string.entervalue))) {
                                final EditText input = new EditText(SendEvent.this);
                                new AlertDialog.Builder(SendEvent.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Editable value = input.getText();

                                                Log.d(logTag, "text " + value);
                                                spinnerAdapter2.add(value);

                                                spinnerAdapter2.notifyDataSetChanged();

                                                eventTypeSpinner2.setSelection(spinnerAdapter2.getCount() - 1);
                                                AppState.eventFieldValues[1] = value.toString();

                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();


                            } else if (position != spinnerOptions2.length - 1) {
                                // Any choice other than the enter-value item is copied into slot
                                // 1.
                                Log.d(logTag, "eventmaskspinner not entervalue " + position);
                                AppState.eventFieldValues[1] = spinnerAdapter2.getItem(position).toString();
                                Log.d(logTag, "eventmaskspinner select " + spinnerAdapter2.getItem(position));
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
                }
            }
        } catch (final Exception p) {
            p.printStackTrace();
            Log.d(logTag, p + " ");
        }

        Log.d(logTag, "EPMask3 ");

        try {

            // Row 3 follows the same pattern, storing into slot 2 from spinnerAdapter3.
            if (AppState.eventPromptMasks[i][2] != null) {
                if (AppState.eventPromptMasks[i][2].startsWith("+")) {
                    String eventMaskData3 = AppState.eventPromptMasks[i][2].replace("+", "").toString() + "|" + getString(R.string.entervalue);

                    Log.d(logTag, "eventmaskdata3  " + eventMaskData3);

                    spinnerOptions3 = eventMaskData3.split("\\|");

                    int listLength = spinnerOptions3.length;

                    spinnerAdapter3 = new ArrayAdapter<CharSequence>(this,
                            android.R.layout.simple_spinner_item);
                    spinnerAdapter3.setDropDownViewResource
                            (android.R.layout.simple_spinner_dropdown_item);
                    int c;

                    for (c = 0; c < listLength; c++) {
                        spinnerAdapter3.add(spinnerOptions3[c]);
                    }

                    eventTypeSpinner3.setAdapter(spinnerAdapter3);
                    eventTypeSpinner3.setPromptId(R.string.doc_type_prompt);

                    eventTypeSpinner3.setSelection(0);

                    eventTypeSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                            Log.d(logTag, "eventmaskspinner not entervalue " + eventTypeSpinner2.getSelectedItem() + "  - " + getString(R.string.entervalue));

                      
                            // The enter-value test reads eventTypeSpinner3's own selection, so
                            // only row 3's value is affected.
                            if (eventTypeSpinner3.getSelectedItem().equals(getString(R.string.entervalue))) {
                                final EditText input = new EditText(SendEvent.this);
                                new AlertDialog.Builder(SendEvent.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Editable value = input.getText();

                                                Log.d(logTag, "text " + value);
                                                spinnerAdapter3.add(value);

                                                spinnerAdapter3.notifyDataSetChanged();

                                                eventTypeSpinner3.setSelection(spinnerAdapter3.getCount() - 1);
                                                AppState.eventFieldValues[2] = value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();


                            } else if (position != spinnerOptions3.length - 1) {
                                Log.d(logTag, "eventmaskspinner not entervalue " + position);
                                AppState.eventFieldValues[2] = spinnerAdapter3.getItem(position).toString();
                                Log.d(logTag, "eventmaskspinner select " + spinnerAdapter3.getItem(position));
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
                }
            }
        } catch (final Exception p) {
            p.printStackTrace();
            Log.d(logTag, p + " ");
        }

        Log.d(logTag, "EPMask4 ");
        try {
            // Row 4 uses spinnerOptions4 and spinnerAdapter4 and writes slot 3.
            if (AppState.eventPromptMasks[i][3] != null) {
                if (AppState.eventPromptMasks[i][3].startsWith("+")) {
                    String eventMaskData4 = AppState.eventPromptMasks[i][3].replace("+", "").toString() + "|" + getString(R.string.entervalue);

                    Log.d(logTag, "eventmaskdata4  " + eventMaskData4);

                    spinnerOptions4 = eventMaskData4.split("\\|");
                    int listLength = spinnerOptions4.length;

                    spinnerAdapter4 = new ArrayAdapter<CharSequence>(this,
                            android.R.layout.simple_spinner_item);
                    spinnerAdapter4.setDropDownViewResource
                            (android.R.layout.simple_spinner_dropdown_item);
                    int c;

                    for (c = 0; c < listLength; c++) {
                        spinnerAdapter4.add(spinnerOptions4[c]);
                    }

                    eventTypeSpinner4.setAdapter(spinnerAdapter4);
                    eventTypeSpinner4.setPromptId(R.string.doc_type_prompt);
                    eventTypeSpinner4.setSelection(0);

                    eventTypeSpinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                            Log.d(logTag, "eventmaskspinner not entervalue " + eventTypeSpinner4.getSelectedItem() + "  - " + getString(R.string.entervalue));


                            // A typed value is appended to spinnerAdapter4 and selected; slot 3
                            // receives the text.
                            if (eventTypeSpinner4.getSelectedItem().equals(getString(R.string.entervalue))) {
                                final EditText input = new EditText(SendEvent.this);
                                new AlertDialog.Builder(SendEvent.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Editable value = input.getText();

                                                Log.d(logTag, "text " + value);
                                                spinnerAdapter4.add(value);

                                                spinnerAdapter4.notifyDataSetChanged();

                                                eventTypeSpinner4.setSelection(spinnerAdapter4.getCount() - 1);
                                                AppState.eventFieldValues[3] = value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();


                            } else if (position != spinnerOptions4.length - 1) {
                                Log.d(logTag, "eventmaskspinner not entervalue " + position);
                                AppState.eventFieldValues[3] = spinnerAdapter4.getItem(position).toString();
                                Log.d(logTag, "eventmaskspinner select " + spinnerAdapter4.getItem(position));
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
                }
            }
        } catch (final Exception p) {
            p.printStackTrace();
            Log.d(logTag, p + " ");
        }
        Log.d(logTag, "EPMask5 ");
        try {
            // Row 5 uses spinnerOptions5 and spinnerAdapter5 and writes slot 4.
            if (AppState.eventPromptMasks[i][4] != null) {
                if (AppState.eventPromptMasks[i][4].startsWith("+")) {
                    String eventMaskData5 = AppState.eventPromptMasks[i][4].replace("+", "").toString() + "|" + getString(R.string.entervalue);

                    Log.d(logTag, "eventmaskdata5  " + eventMaskData5);

                    spinnerOptions5 = eventMaskData5.split("\\|");

                    int listLength = spinnerOptions5.length;

                    spinnerAdapter5 = new ArrayAdapter<CharSequence>(this,
                            android.R.layout.simple_spinner_item);
                    spinnerAdapter5.setDropDownViewResource
                            (android.R.layout.simple_spinner_dropdown_item);
                    int c;

                    for (c = 0; c < listLength; c++) {
                        spinnerAdapter5.add(spinnerOptions5[c]);
                    }

                    eventTypeSpinner5.setAdapter(spinnerAdapter5);
                    eventTypeSpinner5.setPromptId(R.string.doc_type_prompt);
                    eventTypeSpinner5.setSelection(0);

                    eventTypeSpinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                            
                            Log.d(logTag, "eventmaskspinner not entervalue " + eventTypeSpinner2.getSelectedItem() + "  - " + getString(R.string.entervalue));
                    
                            // Slot 4 gets either the typed text from the dialog or the chosen
                            // adapter item.
                            if (eventTypeSpinner5.getSelectedItem().equals(getString(R.string.entervalue))) {
                                final EditText input = new EditText(SendEvent.this);
                                new AlertDialog.Builder(SendEvent.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                Editable value = input.getText();

                                                Log.d(logTag, "text " + value);
                                                spinnerAdapter5.add(value);

                                                spinnerAdapter5.notifyDataSetChanged();

                                                eventTypeSpinner5.setSelection(spinnerAdapter5.getCount() - 1);
                                                AppState.eventFieldValues[4] = value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).show();


                            } else if (position != spinnerOptions5.length - 1) {
                                Log.d(logTag, "eventmaskspinner not entervalue " + position);
                                AppState.eventFieldValues[4] = spinnerAdapter5.getItem(position).toString();
                                Log.d(logTag, "eventmaskspinner select " + spinnerAdapter5.getItem(position));
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
                }
            }
        } catch (final Exception p) {
            p.printStackTrace();
            Log.d(logTag, p + " ");
        }
        Log.d(logTag, "TextView");


        // Each label shows the prompt for its row and takes its colour from ufimobile.textColor.
        // Labels for unused rows are removed from the table below.
        eventPromptText1 =
                (TextView) findViewById(R.id.EventPromptTextView1);
        eventPromptText1.setText(AppState.eventPrompts[i][0]);
        eventPromptText1.setTextColor(ufimobile.textColor);


        eventPromptText2 =
                (TextView) findViewById(R.id.EventPromptTextView2);
        eventPromptText2.setText(AppState.eventPrompts[i][1]);
        eventPromptText2.setTextColor(ufimobile.textColor);

        eventPromptText3 =
                (TextView) findViewById(R.id.EventPromptTextView3);
        eventPromptText3.setText(AppState.eventPrompts[i][2]);
        eventPromptText3.setTextColor(ufimobile.textColor);

        eventPromptText4 =
                (TextView) findViewById(R.id.EventPromptTextView4);
        eventPromptText4.setText(AppState.eventPrompts[i][3]);
        eventPromptText4.setTextColor(ufimobile.textColor);

        eventPromptText5 =
                (TextView) findViewById(R.id.EventPromptTextView5);
        eventPromptText5.setText(AppState.eventPrompts[i][4]);
        eventPromptText5.setTextColor(ufimobile.textColor);


        // Remove the rows that the configured masks and prompts leave unused
        TableLayout tl = (TableLayout) findViewById(R.id.TableLayoutOrdDet);
        // Each row comes as three table rows: TV holds the label, TR the text entry and TRSP the
        // spinner. The branches below keep at most the label plus one of the two inputs.
        TableRow tr1 = (TableRow) findViewById(R.id.EventPrompt1TR);

        // A "+" mask keeps the spinner and drops the text row. Any other non-null mask keeps the
        // text row, and drops label and text row as well when the prompt is "". The spinner row is
        // dropped in every non-"+" case.
        if (AppState.eventPromptMasks[i][0] != null) {
            Log.d(logTag, "0  " + AppState.eventPromptMasks[i][0] + "   prompt  " + AppState.eventPrompts[i][0]);
            if (AppState.eventPromptMasks[i][0].startsWith("+")) {
                Log.d(logTag, "starts with plus " + AppState.eventPromptMasks[i][0]);

                tl.removeView((TableRow) findViewById(R.id.EventPrompt1TR));
            } else {

                tl.removeView((TableRow) findViewById(R.id.EventPrompt1TRSP));
                // An empty prompt means the row is not used, so only the spinner row's earlier
                // removal and these two leave nothing for this slot.
                if (AppState.eventPrompts[i][0].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt1TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt1TR));

                }
            }

        } else {

            // With no mask, a non-empty prompt gives a plain text row. A null or empty prompt
            // removes all three rows.
            if (AppState.eventPrompts[i][0] != null) {

                if (AppState.eventPrompts[i][0].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt1TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt1TR));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt1TRSP));

                } else {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt1TRSP));


                }


            } else {
                // Null prompt and null mask: the slot is unused and all three rows go.
                tl.removeView((TableRow) findViewById(R.id.EventPrompt1TV));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt1TR));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt1TRSP));

            }
        }

        // Row 2 applies the same keep/remove table to the EventPrompt2 rows.
        if (AppState.eventPromptMasks[i][1] != null) {
            Log.d(logTag, "1  " + AppState.eventPromptMasks[i][1] + "   prompt  " + AppState.eventPrompts[i][1]);

            if (AppState.eventPromptMasks[i][1].startsWith("+")) {
                Log.d(logTag, "1 starts with plus " + AppState.eventPromptMasks[i][1]);
                tl.removeView((TableRow) findViewById(R.id.EventPrompt2TR));
            } else {
                Log.d(logTag, "1 no plus " + AppState.eventPromptMasks[i][1]);
                tl.removeView((TableRow) findViewById(R.id.EventPrompt2TRSP));
                Log.d(logTag, "doc1 " + AppState.eventPrompts[i][1]);
                if (AppState.eventPrompts[i][1].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt2TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt2TR));

                }
            }
        } else {
            if (AppState.eventPrompts[i][1] != null) {

                if (AppState.eventPrompts[i][1].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt2TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt2TR));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt2TRSP));

                } else {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt2TRSP));


                }


            } else {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt2TV));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt2TR));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt2TRSP));

            }
        }

        // Row 3 applies the same table to the EventPrompt3 rows.
        if (AppState.eventPromptMasks[i][2] != null) {
            Log.d(logTag, "2  " + AppState.eventPromptMasks[i][2] + "   prompt  " + AppState.eventPrompts[i][2]);
            if (AppState.eventPromptMasks[i][2].startsWith("+")) {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt3TR));
            } else {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt3TRSP));
                if (AppState.eventPrompts[i][2].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt3TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt3TR));
                }
            }
        } else {
            if (AppState.eventPrompts[i][2] != null) {

                if (AppState.eventPrompts[i][2].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt3TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt3TR));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt3TRSP));

                } else {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt3TRSP));


                }


            } else {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt3TV));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt3TR));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt3TRSP));

            }
        }
        // Row 4 applies the same table to the EventPrompt4 rows.
        if (AppState.eventPromptMasks[i][3] != null) {
            Log.d(logTag, "3  " + AppState.eventPromptMasks[i][3] + "   prompt  " + AppState.eventPrompts[i][3]);

            if (AppState.eventPromptMasks[i][3].startsWith("+")) {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt4TR));
            } else {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt4TRSP));
                if (AppState.eventPrompts[i][3].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt4TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt4TR));
                }
            }
        } else {
            if (AppState.eventPrompts[i][3] != null) {

                if (AppState.eventPrompts[i][3].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt4TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt4TR));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt4TRSP));

                } else {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt4TRSP));


                }


            } else {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt4TV));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt4TR));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt4TRSP));

            }
        }
        // Row 5 applies the same table to the EventPrompt5 rows.
        if (AppState.eventPromptMasks[i][4] != null) {
            Log.d(logTag, "4  " + AppState.eventPromptMasks[i][4] + "   prompt  " + AppState.eventPrompts[i][4]);

            if (AppState.eventPromptMasks[i][4].startsWith("+")) {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt5TR));
            } else {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt5TRSP));
                if (AppState.eventPrompts[i][4].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt5TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt5TR));
                }
            }
        } else {
            if (AppState.eventPrompts[i][4] != null) {

                if (AppState.eventPrompts[i][4].equals("")) {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt5TV));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt5TR));
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt5TRSP));

                } else {
                    tl.removeView((TableRow) findViewById(R.id.EventPrompt5TRSP));


                }


            } else {
                tl.removeView((TableRow) findViewById(R.id.EventPrompt5TV));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt5TR));
                tl.removeView((TableRow) findViewById(R.id.EventPrompt5TRSP));

            }
        }
    }

    /**
     * Location updates from the tracker are stopped whenever the screen leaves the foreground; the
     * tracker is null if the map never became ready.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }

    }

    /**
     * Stops the tracker again on destroy; stopUpdates may thus run several times across onPause,
     * onStop and here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, " onDestroy ");


        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }

    }

    /**
     * Restarts the app-wide GPS listener each time the screen becomes visible. It then shows
     * dialog 3 if the device is flagged as moving and the user has not yet agreed, and dialog 8 if
     * no location provider is enabled.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppState.startGpsListener();
        // movingWarningAccepted is set only by dialog 3's agree button, so once accepted the
        // warning does not show again while that flag holds.
        if (AppState.moving && !AppState.movingWarningAccepted) {
            Log.d(logTag, " do " + AppState.moving);
            showDialog(3);
        }
        // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers; null or empty
        // means all are off. Dialog 8 then offers the location settings screen.
        String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (locationProviders == null || locationProviders.equals("")) {
            // GPS is off
            showDialog(8);
        } else {
            Log.v(logTag, " Location providers: " + locationProviders);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(logTag, " onStop ");


        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }

    }

    /**
     * Nothing restarts the tracker here; location is re-centred only when onMapReady runs again.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Called when the user navigates away, for example with Home. Both the app-wide GPS listener
     * and this screen's tracker are stopped, and the portrait lock set in onCreate is released.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(logTag, " onUserLeaveHint ");
        AppState.stopGpsListener();
        if (locationTracker != null) {
            locationTracker.stopUpdates();
        }
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }


    /**
     * The order matters: the field values are cleared and the layout inflated before any view
     * lookup, the map fragment is requested, and the send handler is attached. Only then do
     * setupScanButtons and setupEventFields read the selected entry, and the logo is loaded last.
     */
    @Override
    public void onCreate(final Bundle icicle)
    {
        super.onCreate(icicle);
        // Derives the log tag from a resource, which is only possible once the activity has
        // resources after super.onCreate.
        logTag = getResources().getString(R.string.log_app_name) +"-SendEvent";
        Log.d(logTag, " SendEvent start ");
        int i = 0;
        // Resets all five shared slots to "" so that values from a previous event are not sent
        // with this one.
        while(i<5){
            AppState.eventFieldValues[i]="";
            i++;
        }
        setContentView(R.layout.statusv2);
        View statusLayout = (View) findViewById(R.id.StatusLayout);
        // Locks the screen to portrait while this form is used; onUserLeaveHint later reverts to
        // unspecified.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Paints the layout with a top-to-bottom linear gradient between ufimobile.bkgColor1 and
        // bkgColor2, with square corners.
        GradientDrawable gd =
        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {
        ufimobile.bkgColor1,ufimobile.bkgColor2
        });
        gd.setCornerRadius(0f);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        statusLayout.setBackgroundDrawable(gd);

        Bundle extras = getIntent().getExtras();

        // The barcode extras are read only when a "barcode_value" string is present. Otherwise the
        // static barcodeValue keeps whatever it held, normally "" after the last send.
        if (getIntent().getStringExtra("barcode_value") != null) {
            barcodeValue = extras.getString("barcode_value");
            barcodeType = extras.getInt("type");
        }


        Log.d(logTag, " bundle ");


        Log.d(logTag, " confimbutton1 ");

        sendButton = (Button) findViewById(R.id.SendButton);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // When Play services are missing or outdated, the services error dialog is shown (request
        // code 10). The map is still requested below.
        int resp = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

        if(resp != com.google.android.gms.common.ConnectionResult.SUCCESS){
            com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resp, this, 10).show();
        }
        // getMapAsync delivers the map later to onMapReady on this activity, which then runs
        // initLocation.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
        supportMapFragment.getMapAsync(this);

        Log.d(logTag, " confimbutton ");
        // Shared preferences under "uFollowit", mode 0, are read here for the client logo at the
        // end of onCreate.
        final SharedPreferences settings = getSharedPreferences("uFollowit", 0);

        // Clicking validates every plain-mask field first. Only if all pass does it show a
        // progress dialog and send on a background thread. A failing field shows dialog 12 and
        // nothing is sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String eventprompttext = getSharedPreferences("uFollowit", 0).getString("eventprompttext", "");
                boolean okaytosend = true;

                // Read at click time, so the entry selected when the button is pressed decides
                // which masks and web service name are used.
                int i = ufimobile.selectedPosition;

                // Check every plain-mask field against its mask before sending
                for (int r = 0; r < 5; r++) {

                    // Only masks that are non-null, non-empty, without a leading "+" and without
                    // any "*" are checked. Spinner rows and scan-marked rows are thus always
                    // accepted as they stand.
                    if (AppState.eventPromptMasks[i][r] != null) {

                        if (!AppState.eventPromptMasks[i][r].startsWith("+") && !AppState.eventPromptMasks[i][r].equals("") && !AppState.eventPromptMasks[i][r].contains("*")) {


                            Log.d(logTag, " EventData " + r + "   " + AppState.eventFieldValues[r]);

                            // The worker thread replaces the array with a fresh new String[5], so
                            // slots may be null on a later click; null is treated as "".
                            if (AppState.eventFieldValues[r] == null) {
                                AppState.eventFieldValues[r] = "";
                            }

                            // A checked field must be non-empty and must match the whole regex
                            // built by MaskRegex from its mask. Both failures set the same error
                            // details and block the send.
                            if (!AppState.eventFieldValues[r].equals("")) {

                                String check = AppState.eventFieldValues[r];
                                // matches() requires the entire value to fit the pattern, not just
                                // a part of it.
                                Pattern p = Pattern.compile(MaskRegex.buildRegex(AppState.eventPromptMasks[i][r]));
                                Matcher m = p.matcher(check);
                                if (!(m.matches())) {
                                    // Each failing row overwrites errorPrompt and errorHint, so
                                    // after the loop they describe the last failing row.
                                    errorPrompt = AppState.eventPrompts[i][r];
                                    errorHint = AppState.eventPromptTexts[i][r];
                                    showDialog(12);
                                    okaytosend = false;
                                }

                            } else {
                                // An empty required field is reported with the same dialog as a
                                // mismatch.
                                errorPrompt = AppState.eventPrompts[i][r];
                                errorHint = AppState.eventPromptTexts[i][r];
                                showDialog(12);
                                okaytosend = false;
                            }
                        }
                    }
                }

                // The progress dialog is cancelable (the last argument) and is dismissed by
                // dismissHandler once the worker thread has handed off the event.
                if (okaytosend == true) {
                    progressDialog = ProgressDialog.show(SendEvent.this,
                            getString(R.string.confirm_status), getString(R.string.sending_status_data), true, true);

                    // Runs off the UI thread. It must not touch views directly, so completion is
                    // signalled through dismissHandler.
                    new Thread() {
                        public void run() {
                            String eventdatas = "";

                            SharedPreferences settings = getSharedPreferences("uFollowit", 0);

                            // The entry index is read again here, so a change between click and
                            // thread start would pick the newer entry.
                            int i = ufimobile.selectedPosition;

                            // Join the entered values with "|" separators
                            for(int r=0;r<5;r++){
                                    // Slot 0 always starts the string, even when empty. A later
                                    // slot is appended with "|" only if both its prompt and its
                                    // value are non-empty. Values "A", "", "C" with non-empty
                                    // prompts give "A|C", and an empty slot 0 with "B" gives "|B".
                                    if(r==0)
                                    {
                                        eventdatas = AppState.eventFieldValues[r] == null ? "" : AppState.eventFieldValues[r];
                                    }
                                    else {
                                        if (AppState.eventFieldValues[r] != null && AppState.eventPrompts[i][r] != null && !AppState.eventPrompts[i][r].equals("") && !AppState.eventFieldValues[r].equals("")) {
                                            eventdatas += ("|" + AppState.eventFieldValues[r]);
                                        }
                                    }
                            }

                            // Clears the shared values after they are joined; later reads must
                            // treat every slot as possibly null.
                            AppState.eventFieldValues = new String[5];

                           Log.d(logTag, " addeventpcnt " + AppState.eventPromptCounts[i]);
                           Log.d(logTag, " addeventdata " + eventdatas);

                            if (barcodeValue == null) {
                                barcodeValue = "";
                            }

                            // Without a barcode, the event goes out with the web service name,
                            // empty image fields and the joined values.
                            if (barcodeValue.equals("")) {
                                new ConfirmEventTask(SendEvent.this).execute(AppState.eventWsNames[i], "", "", "", "", "", eventdatas, barcodeValue);
                            } else {

                                // For the two documentation procedures, the last captured image
                                // file from preferences is attached with a device image type
                                // string.
                                if (ufimobile.appProcedure.equals("Documentation") || ufimobile.appProcedure.equals("DocumentationBarcode")) {
                                    int intDocId = ImageDoc.selectedDocType;

                                    // The doc type normally comes from AppState.docTypes at
                                    // ImageDoc.selectedDocType. For "BOL" the index itself is
                                    // used, so index 3 gives "3" and a type string of
                                    // "AND+JPG+3+0x0|0|0". DocumentationBarcode always forces "2".
                                    String parDocType = AppState.docTypes[intDocId];
                                    if (AppState.docTypes[intDocId].equals("BOL")) {
                                        parDocType = "" + intDocId;
                                    }
                                    if(ufimobile.appProcedure.equals("DocumentationBarcode")){
                                        parDocType = "2";
                                    }

                                    String deviceImageType = "AND+JPG+" + parDocType + "+0x0|0|0";
                                    new ConfirmEventTask(SendEvent.this).execute(AppState.eventWsNames[i], deviceImageType, settings.getString("lastimgfile", null), "", "", "", eventdatas, barcodeValue);
                                } else {
                                    new ConfirmEventTask(SendEvent.this).execute(AppState.eventWsNames[i], "", "", "", "", "", eventdatas, barcodeValue);
                                }
                            }

                            // Cleared after the send is queued, so the next event starts without
                            // this barcode unless a new intent supplies one.
                            barcodeValue = "";
                            Log.d(logTag, "appprocedure " + AppState.eventProcedures[i]);


                            // The procedure text decides the background service: containing
                            // "Start" launches UpdateService and marks it running. Containing
                            // "Stop" stops it, and a text containing both starts then stops it.
                            if (AppState.eventProcedures[i].contains("Start")) {
                                Log.d(logTag, " start auto status ");
                                ufimobile.serviceRunning = true;
                                Intent backgroundService = new Intent(com.altavo.ufimobile.SendEvent.this, UpdateService.class);

                                startService(backgroundService);
                            }
                            if (AppState.eventProcedures[i].contains("Stop")) {

                                ufimobile.serviceRunning = false;
                                stopService(new Intent(com.altavo.ufimobile.SendEvent.this, UpdateService.class));
                            }


                            // commit() writes synchronously, which is acceptable here since this
                            // code runs on the worker thread.
                            SharedPreferences.Editor editor2 = getSharedPreferences("uFollowit", 0).edit();
                            editor2.remove("eventprompttext");
                            editor2.commit();

                            // Posts to dismissHandler, which runs on the UI thread, because
                            // progressDialog.dismiss and showDialog must not run on this worker
                            // thread.
                            dismissHandler.sendEmptyMessage(0);

                        }
                    }.start();
                }
            }
            });

        // Both setup calls need the layout from setContentView and the selected entry; they run
        // after the send listener since that listener reads state only when clicked.
        setupScanButtons();

        setupEventFields();



        clientLogoView = (ImageView) findViewById(R.id.ImageView01);
        try {
            // The logo is stored in preferences as Base64. An empty value falls back to the
            // bundled logo, and a malformed string throws IllegalArgumentException, which is
            // logged while the view keeps its layout image.
            String encimage = settings.getString("client_logo", "");
            if (encimage.length() > 0) {

                byte[] logoBytes = Base64.decode(encimage, Base64.DEFAULT);
                Log.d(logTag, "between");
                clientLogoView.setImageBitmap(BitmapFactory.decodeByteArray(logoBytes, 0,
                        logoBytes.length));
            } else {
                clientLogoView.setImageResource(R.drawable.logo);
            }
        } catch (final IllegalArgumentException ex) {

            Log.d(logTag, ex + " ");
        } catch (final Exception p) {
            p.printStackTrace();
            Log.d(logTag, p + " ");
        }
    }
    
    /**
     * Click handler for the first scan button, reached by name from the layout. It records field 1
     * in ufimobile.scanFieldNumber so onActivityResult knows which text box receives the result,
     * then launches the scanner.
     */
    public void ScanButton1(View view)
    {
    	ufimobile.scanFieldNumber=1;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		// Restricts the scanner to the listed linear and 2D formats; the same list is used by all
		// five buttons.
		scanIntegrator.addExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
	}
    
    /**
     * Same as ScanButton1 but routes the scan result to eventText2.
     */
    public void ScanButton2(View view)
    {
    	ufimobile.scanFieldNumber=2;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
    }
    
    /**
     * Same as ScanButton1 but routes the scan result to eventText3.
     */
    public void ScanButton3(View view)
    {
    	ufimobile.scanFieldNumber=3;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
    }
    
    /**
     * Same as ScanButton1 but routes the scan result to eventText4.
     */
    public void ScanButton4(View view)
    {
    	ufimobile.scanFieldNumber=4;
	    com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
	    scanIntegrator.addExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
	    scanIntegrator.initiateScan();
    }
    
    /**
     * Same as ScanButton1 but routes the scan result to eventText5.
     */
    public void ScanButton5(View view)
    {
		ufimobile.scanFieldNumber=5;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
    }
    /**
     * Handles two kinds of result. Request code 0 is the location settings screen opened by dialog
     * 8. Any RESULT_OK is then offered to the zxing parser as a possible scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	if (requestCode == 0) {
            switch (resultCode) {
                case RESULT_CANCELED :
                  // After returning from settings cancelled, providers are checked again. If
                  // location is still completely off the screen closes, because it cannot work
                  // without a fix.
                  String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                  if (locationProviders == null || locationProviders.equals("")) {
                  // GPS is off
                	  finish();
                    
                  } else {
                    Log.v(logTag, " Location providers: " + locationProviders); }
                    break;
                    
                case RESULT_OK :
                    break;
            }
       }
    	 Log.d(logTag, " result " + resultCode + "     " + requestCode);
        if (resultCode == RESULT_OK) {
            // The parser returns null for results that do not come from its own scan request,
            // which lands in the error log branch below.
            com.google.zxing.integration.android.IntentResult scanningResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {
                String scanContent = scanningResult.getContents();
                String scanFormat = scanningResult.getFormatName();
               
                Log.d(logTag, " resultinintent " + scanContent + "  " + scanFormat + "  r " + ufimobile.scanFieldNumber);
                Log.d(logTag, " scancode " + ufimobile.scanFieldNumber);
                
                // The target field comes from the static scanFieldNumber set by the button.
                // Setting the text fires that field's watcher, which stores the scanned content in
                // AppState.eventFieldValues.
                if(ufimobile.scanFieldNumber == 1)
                {
                	Log.d(logTag, " scancode1  ");
                	eventText1.setText(scanContent);
                }
                if(ufimobile.scanFieldNumber == 2)
                {
                	eventText2.setText(scanContent);
                }
                if(ufimobile.scanFieldNumber == 3)
                {
                	eventText3.setText(scanContent);
                }
                if(ufimobile.scanFieldNumber == 4)
                {
                	eventText4.setText(scanContent);
                }
                if(ufimobile.scanFieldNumber == 5)
                {
                	eventText5.setText(scanContent);
                }
            } else{
                Log.e(logTag, "IntentResult is NULL!");

            }
        }
    }
    /**
     * Managed dialogs are built once per id and then reused. Dialog 12's message is reformatted on
     * every show so it names the currently failing field, not the first one ever reported.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 12) {
            String updateMsg = String.format(getString(R.string.mask_error_msg),
                                             errorPrompt, errorHint);
            Log.d(logTag, " updated message ");
            AlertDialog alert = (AlertDialog) dialog;
            alert.setMessage(updateMsg);
        }

    }
    /**
     * Builds each managed dialog by id: 12 mask error, 8 location disabled, 3 moving warning, and
     * anything else (dismissHandler uses 0) the completion notice.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
      // The mask error formats the prompt and its hint text into the mask_error_msg resource; its
      // okay button only closes the dialog.
      if (id == 12) {
            String updateMsg = String.format(getString(R.string.mask_error_msg),
                                             errorPrompt, errorHint);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.mask_error_title)
                .setMessage(updateMsg)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        } else if(id==8) {
            // Offers the system location settings. Starting it with request code 0 lets
            // onActivityResult close the screen if the user returns with location still off.
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.gps_disabled)
                .setMessage(R.string.gps_disabled_msg)
                .setPositiveButton(R.string.gps_disabled_okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(gpsOptionsIntent, 0);
                	
                   }
                })
                .create();
          } else if(id==3) {
              // Agreeing records acceptance so onStart does not warn again; disagreeing closes the
              // screen.
              dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.phone_moving)
                  .setMessage(R.string.phone_moving_msg)
                  .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                     	  AppState.movingWarningAccepted=true;
                     }
                  })
               .setNegativeButton(R.string.motiondisagree,new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                  finish();


             }
          })  .create();
          }else{
              // Shown after a send finishes. Okay returns to the ufimobile activity with
              // CLEAR_TOP, removing this screen from the back stack above it.
              dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.confirm_pick_up)
                  .setMessage(R.string.pick_up_complete)
                  .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          startActivity(new Intent(SendEvent.this, ufimobile.class)
                              .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                      }
                  })
                  .create();
          }
        
        return dialog;
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run on the UI
     * thread and may re-enable the send button.
     */
    private Handler enableHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(logTag, " enableHandler ");
            sendButton.setEnabled(true);
        }
    };

    /**
     * Bound to the main thread like enableHandler. The worker thread's empty message closes the
     * progress dialog and shows dialog 0, the completion notice.
     */
    private Handler dismissHandler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            showDialog(0);
        }
    };

    }
