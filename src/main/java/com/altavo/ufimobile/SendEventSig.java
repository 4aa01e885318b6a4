/*
 * Lets the user fill up to five event fields for the document row in ufimobile.selectedPosition,
 * capture a signature and a name, and send the event. onCreate clears AppState.eventFieldValues,
 * builds the layout and wires the send and capture buttons. It then calls hideUnusedScanButtons
 * and setupEventFields, which read AppState.eventPromptMasks, eventPrompts and eventPromptTexts
 * for that row to decide which rows, spinners and scan buttons remain. Text watchers, spinner
 * listeners and scan results all write into AppState.eventFieldValues; the send listener validates
 * those values against the masks, joins them with "|" and starts ConfirmEventTask from a
 * background thread. The signatureCaptured and nameEntered flags gate the Send button, and
 * sendDoneHandler brings control back to the UI thread to show dialog 0.
 */
package com.altavo.ufimobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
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
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.regex.Pattern;

public class SendEventSig extends android.support.v4.app.FragmentActivity implements
		com.google.android.gms.maps.OnMapReadyCallback {
	/**
	 * Static, so every instance shares it; onCreate overwrites it with the log_app_name resource
	 * plus "-SendEventSig", and this initial value is only used before the first onCreate runs.
	 */
	private static String logTag = "ufimobile-SendEventSig";
	/**
	 * Created only in moveCameraToLocation, once the map is ready, so it is still null if the
	 * screen pauses, stops or is destroyed before that; the lifecycle methods null-check it for
	 * that reason.
	 */
	private LocationTracker locationHelper;

	private Button sendButton;
	private Button captureButton;
	private Button ScanButton1;
	private Button ScanButton2;
	private Button ScanButton3;
	private Button ScanButton4;
	private Button ScanButton5;

	private ProgressDialog progressDialog;
	private ImageView clientLogoView;
	private EditText eventText1;
	private EditText eventText2;
	private EditText eventText3;
	private EditText eventText4;
	private EditText eventText5;
	private TextView eventPromptText1;
	private TextView eventPromptText2;
	private TextView eventPromptText3;
	private TextView eventPromptText4;
	private TextView eventPromptText5;
	private Spinner eventTypeSpinner1;
	private Spinner eventTypeSpinner2;
	private Spinner eventTypeSpinner3;
	private Spinner eventTypeSpinner4;
	private Spinner eventTypeSpinner5;
	private TextView consigneeLabel;
	private EditText consigneeEdit;
	/**
	 * Per-slot choice lists parsed from a "+" mask, with the entervalue string appended as the
	 * last element. Each spinner listener compares the selected position with length - 1 of its
	 * array, so these must stay in step with the adapters built from them.
	 */
	public static String[] spinnerValues1;
	public static String[] spinnerValues2;
	public static String[] spinnerValues3;
	public static String[] spinnerValues4;
	public static String[] spinnerValues5;
	/**
	 * Adapters start with exactly the spinnerValues items in the same order; values typed through
	 * the entervalue dialog are appended after them, so adapter positions past
	 * spinnerValues.length - 1 are user-typed entries.
	 */
	public static ArrayAdapter<CharSequence> spinnerAdapter1;
	public static ArrayAdapter<CharSequence> spinnerAdapter2;
	public static ArrayAdapter<CharSequence> spinnerAdapter3;
	public static ArrayAdapter<CharSequence> spinnerAdapter4;
	public static ArrayAdapter<CharSequence> spinnerAdapter5;
	/**
	 * Filled by the send validation loop just before showDialog(12); onCreateDialog and
	 * onPrepareDialog format them into mask_error_msg, so they must be set before that dialog is
	 * shown.
	 */
	public static String maskErrorPrompt;
	public static String maskErrorHint;
	/**
	 * Set only by gpsReadyHandler; the other places that enable Send check just signatureCaptured
	 * and nameEntered.
	 */
	private Boolean gpsReady = false;
	private Boolean signatureCaptured = false;
	private Boolean nameEntered = false;
	/**
	 * Static and set from the "barcode_value" intent extra in onCreate. A non-empty value selects
	 * the first ConfirmEventTask branch on send, and the background send resets it to "" so a
	 * later launch without the extra does not reuse it.
	 */
	public static String barcodeValue = "";
	public static int barcodeType;
	/**
	 * Upper-cased copy of the name field, written by the name watcher and passed to every
	 * ConfirmEventTask call.
	 */
	private String consigneeName;

	private com.google.android.gms.maps.GoogleMap googleMap;

	/**
	 * Must run only after onMapReady has stored googleMap, since the first line dereferences it.
	 * When the tracker reports no location it shows the settings alert and leaves the camera
	 * alone; otherwise it jumps to the fix instantly and then animates the zoom to level 12.
	 */
	private void moveCameraToLocation() {
		googleMap.setMyLocationEnabled(true);
		locationHelper = new LocationTracker(this);
		if (!locationHelper.isLocationAvailable()) {

			locationHelper.showLocationSettingsAlert();
		} else {
			double lat = locationHelper.getLatitude();
			double lon = locationHelper.getLongitude();

			LatLng latlng = new LatLng(lat, lon);
			googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latlng));
			googleMap
					.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(12.0F));

		}

	}
	/**
	 * Stores slot 1 in the shared ufimobile.scanFieldNumber before launching the scanner, because
	 * the scan result does not carry the slot and onActivityResult reads this value to pick the
	 * EditText. SCAN_FORMATS limits the scanner to the listed symbologies. The public (View)
	 * signature is the form a layout onClick attribute calls.
	 */
	public void ScanButton1(View v){
		ufimobile.scanFieldNumber = 1;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra("SCAN_FORMATS",
				"CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
	}
	/**
	 * Same as ScanButton1, but the result goes to EventText2.
	 */
	public void ScanButton2(View v){
		ufimobile.scanFieldNumber = 2;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra("SCAN_FORMATS",
				"CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
	}
	/**
	 * Same as ScanButton1, but the result goes to EventText3.
	 */
	public void ScanButton3(View v){
		ufimobile.scanFieldNumber = 3;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra("SCAN_FORMATS",
				"CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
	}
	/**
	 * Same as ScanButton1, but the result goes to EventText4.
	 */
	public void ScanButton4(View v){
		ufimobile.scanFieldNumber = 4;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra("SCAN_FORMATS",
				"CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
	}
	/**
	 * Same as ScanButton1, but the result goes to EventText5.
	 */
	public void ScanButton5(View v){
		ufimobile.scanFieldNumber = 5;
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra("SCAN_FORMATS",
				"CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
		scanIntegrator.initiateScan();
	}
	/**
	 * Reached through getMapAsync(this) in onCreate; the map is stored before moveCameraToLocation
	 * runs because that method uses the field rather than a parameter.
	 */
	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
		this.googleMap = googleMap;
		moveCameraToLocation();
	}
	
	/**
	 * A scan button stays visible only when its slot's mask contains "*SCAN*". A null mask or any
	 * other mask hides it. The row in AppState.eventPromptMasks is ufimobile.selectedPosition.
	 */
	public void hideUnusedScanButtons(){
		// Each of the five mask columns of row DN maps to one scan button, in the same order as
		// the EventText fields. For example, masks {"*SCAN*", null, "+A|B", ...} keep button 1 and
		// hide buttons 2 and 3.
		int DN = ufimobile.selectedPosition;
		ScanButton1 = (Button) findViewById(R.id.ScanButton1);
		ScanButton2 = (Button) findViewById(R.id.ScanButton2);
		ScanButton3 = (Button) findViewById(R.id.ScanButton3);
		ScanButton4 = (Button) findViewById(R.id.ScanButton4);
		ScanButton5 = (Button) findViewById(R.id.ScanButton5);
		Log.d(logTag,"docmask");
		// Buttons are only ever hidden here, never made visible, so a button keeps whatever
		// visibility the layout gives it unless its mask rules it out.
		if(AppState.eventPromptMasks[DN][0] != null){
			if(!AppState.eventPromptMasks[DN][0].contains("*SCAN*")){
				ScanButton1.setVisibility(View.GONE);
			}
		}else{
			ScanButton1.setVisibility(View.GONE);
		}
		if(AppState.eventPromptMasks[DN][1] != null){
			if(!AppState.eventPromptMasks[DN][1].contains("*SCAN*")){
				ScanButton2.setVisibility(View.GONE);
			}
		}else{
			ScanButton2.setVisibility(View.GONE);
		}
		if(AppState.eventPromptMasks[DN][2] != null){
			if(!AppState.eventPromptMasks[DN][2].contains("*SCAN*")){
				ScanButton3.setVisibility(View.GONE);
			}
		}else{
			ScanButton3.setVisibility(View.GONE);
		}
		if(AppState.eventPromptMasks[DN][3] != null){
			if(!AppState.eventPromptMasks[DN][3].contains("*SCAN*")){
				ScanButton4.setVisibility(View.GONE);
			}
		}else{
			ScanButton4.setVisibility(View.GONE);
		}
		if(AppState.eventPromptMasks[DN][4] != null){
			if(!AppState.eventPromptMasks[DN][4].contains("*SCAN*")){
				ScanButton5.setVisibility(View.GONE);
			}
		}else{
			ScanButton5.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from onCreate after setContentView and after hideUnusedScanButtons. It configures the
	 * five text fields, builds a spinner for each slot whose mask starts with "+", sets the prompt
	 * labels, and finally removes the table rows the row's masks and prompts do not need.
	 * ufimobile.selectedPosition must be a valid row of all three AppState prompt arrays.
	 */
	public void setupEventFields() {
		getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
		// Returning "" rejects the whole inserted chunk as soon as one character is not a letter,
		// digit or '-', and returning null accepts it unchanged. For example, pasting "AB-12"
		// passes while "AB 12" is dropped entirely.
		InputFilter alphaNumFilter = new InputFilter() {

			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))
							&& !(source.charAt(i) == "-".charAt(0))) {
						return "";
					}
				}
				return null;
			}
		};
		int selectedDocNum = ufimobile.selectedPosition;
		Log.d(logTag, "using docnum  " + selectedDocNum);
		InputFilter[] filterArray = { alphaNumFilter };
		// the length limit replaces the character filter, so only it is applied
		filterArray[0] = new InputFilter.LengthFilter(200);
		// The hint comes from eventPromptTexts, the same text the send validation reports as
		// maskErrorHint, while the visible label comes from eventPrompts further down. All five
		// fields share one filterArray, so each is limited to 200 characters.
		eventText1 = (EditText) findViewById(R.id.EventText1);
		eventText1.setHint(AppState.eventPromptTexts[selectedDocNum][0]);
		eventText1.setFilters(filterArray);
		// Every edit writes the field's current text into eventFieldValues[0]. Validation and sending
		// read that array, not the EditText. The other four fields use slots 1 to 4.
		eventText1.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable input) {
				AppState.eventFieldValues[0] = input.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		eventText2 = (EditText) findViewById(R.id.EventText2);
		eventText2.setHint(AppState.eventPromptTexts[selectedDocNum][1]);
		eventText2.setFilters(filterArray);
		eventText2.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable input) {
				AppState.eventFieldValues[1] = input.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		eventText3 = (EditText) findViewById(R.id.EventText3);
		eventText3.setHint(AppState.eventPromptTexts[selectedDocNum][2]);
		eventText3.setFilters(filterArray);
		eventText3.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable input) {
				AppState.eventFieldValues[2] = input.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		eventText4 = (EditText) findViewById(R.id.EventText4);
		eventText4.setHint(AppState.eventPromptTexts[selectedDocNum][3]);
		eventText4.setFilters(filterArray);
		eventText4.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable input) {
				AppState.eventFieldValues[3] = input.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		eventText5 = (EditText) findViewById(R.id.EventText5);
		eventText5.setHint(AppState.eventPromptTexts[selectedDocNum][4]);
		eventText5.setFilters(filterArray);
		eventText5.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable input) {
				AppState.eventFieldValues[4] = input.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		eventTypeSpinner1 = (Spinner) findViewById(R.id.EventTypeSpinner1);
		eventTypeSpinner2 = (Spinner) findViewById(R.id.EventTypeSpinner2);
		eventTypeSpinner3 = (Spinner) findViewById(R.id.EventTypeSpinner3);
		eventTypeSpinner4 = (Spinner) findViewById(R.id.EventTypeSpinner4);
		eventTypeSpinner5 = (Spinner) findViewById(R.id.EventTypeSpinner5);
		// Index 0 is the first listed choice from the mask, never the appended entervalue item,
		// unless the mask lists no choices.
		int initialSelection = 0;
		Log.d(logTag, "0 docspinner mask " + AppState.eventPromptMasks[selectedDocNum][0]);
		// Each slot has its own try, so an exception while building one spinner is logged and the
		// remaining slots are still set up.
		try {

			// Spinner masks start with "+" and separate choices with "|". replace removes every
			// "+", not only the leading one, and the split pattern escapes "|" because it is regex
			// alternation. For example, "+Damaged|Lost" becomes "Damaged|Lost|" plus the
			// entervalue string, which splits into three items with entervalue last. A trailing
			// "|" in the mask therefore yields an empty choice just before entervalue.
			if (AppState.eventPromptMasks[selectedDocNum][0] != null && AppState.eventPromptMasks[selectedDocNum][0].startsWith("+")) {
				String eventMaskDataString = AppState.eventPromptMasks[selectedDocNum][0]
						.replace("+", "");
				Log.d(logTag, "eventmaskdata1  " + eventMaskDataString);
				String[] spinnerValues = (eventMaskDataString + "|" + getString(R.string.entervalue))
						.split("\\|");
				spinnerValues1 = spinnerValues;
				int spinTo1 = spinnerValues1.length;
				spinnerAdapter1 = new ArrayAdapter<CharSequence>(this,
						android.R.layout.simple_spinner_item);
				spinnerAdapter1
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Items are added in array order, so adapter position i matches spinnerValues1[i]
				// until a typed value is appended.
				for (int i = 0; i < spinTo1; i++) {
					spinnerAdapter1.add(spinnerValues1[i]);
				}
				eventTypeSpinner1.setAdapter(spinnerAdapter1);
				eventTypeSpinner1.setPromptId(R.string.doc_type_prompt);
				eventTypeSpinner1.setSelection(initialSelection);
				eventTypeSpinner1
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								Log.d(logTag,
										"1eventmaskspinner not entervalue "
												+ eventTypeSpinner1
														.getSelectedItem()
												+ "  - "
												+ getString(R.string.entervalue));
								// Choosing the entervalue item opens a dialog with a fresh
								// EditText. OK appends the typed text as a new last item, selects
								// it and stores it in eventFieldValues[0]; Cancel stores nothing
								// and leaves the spinner on entervalue. For example, with three
								// items the typed "X" becomes position 3, and the listener fires
								// again for position 3, which is not 2, so "X" is stored a second
								// time.
								if (eventTypeSpinner1.getSelectedItem()
										.equals(getString(R.string.entervalue))) {
									final EditText input = new EditText(SendEventSig.this);
									new AlertDialog.Builder(SendEventSig.this)
											.setMessage(R.string.entervalue)
											.setView(input)
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															Editable value = input
																	.getText();
															Log.d(logTag, "text "+value);
															spinnerAdapter1
																	.add(value);
															spinnerAdapter1
																	.notifyDataSetChanged();
															eventTypeSpinner1
																	.setSelection(spinnerAdapter1
																			.getCount() - 1);

															AppState.eventFieldValues[0] = value
																	.toString();

														}
													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
								} else {
									// The entervalue entry is handled above. Listed choices and typed
									// values are stored as the adapter holds them.
									if (position != spinnerValues1.length - 1) {
										Log.d(logTag,
												"eventmaskspinner not entervalue "
														+ position);

										AppState.eventFieldValues[0] = spinnerAdapter1.getItem(position).toString();
										Log.d(logTag,
												"eventmaskspinner select "
														+ spinnerAdapter1.getItem(position));
									}
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, e + " ");
		}

		// Slot 2 repeats the slot 1 steps on mask column 1, writing eventFieldValues[1]; appending
		// entervalue before the split rather than inside it gives the same array.
		Log.d(logTag, "EPMask2 " + AppState.eventPromptMasks[selectedDocNum][1]);
		try {
			if (AppState.eventPromptMasks[selectedDocNum][1] != null && AppState.eventPromptMasks[selectedDocNum][1].startsWith("+")) {
				String eventMaskDataString = AppState.eventPromptMasks[selectedDocNum][1]
						.replace("+", "");
				eventMaskDataString += "|"+getString(R.string.entervalue);
				Log.d(logTag, "eventmaskdata2  " + eventMaskDataString);
				spinnerValues2 = eventMaskDataString.split("\\|");
				int spinTo2 = spinnerValues2.length;
				spinnerAdapter2 = new ArrayAdapter<CharSequence>(this,
						android.R.layout.simple_spinner_item);
				spinnerAdapter2
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				for (int i = 0; i < spinTo2; i++) {
					spinnerAdapter2.add(spinnerValues2[i]);
				}
				eventTypeSpinner2.setAdapter(spinnerAdapter2);
				eventTypeSpinner2.setPromptId(R.string.doc_type_prompt);
				eventTypeSpinner2.setSelection(initialSelection);
				eventTypeSpinner2
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								Log.d(logTag,
										"2eventmaskspinner not entervalue "
												+ eventTypeSpinner2
														.getSelectedItem()
												+ "  - "
												+ getString(R.string.entervalue));
								if (eventTypeSpinner2.getSelectedItem()
										.equals(getString(R.string.entervalue))) {
									final EditText input = new EditText(SendEventSig.this);
									new AlertDialog.Builder(SendEventSig.this)
											.setMessage(R.string.entervalue)
											.setView(input)
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															Editable value = input
																	.getText();
															Log.d(logTag, "text "+value);
															spinnerAdapter2
																	.add(value);
															spinnerAdapter2
																	.notifyDataSetChanged();
															eventTypeSpinner2
																	.setSelection(spinnerAdapter2
																			.getCount() - 1);

															AppState.eventFieldValues[1] = value
																	.toString();

														}
													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
								} else {
									if (position != spinnerValues2.length - 1) {
										Log.d(logTag,
												"eventmaskspinner not entervalue "
														+ position);

										AppState.eventFieldValues[1] = spinnerAdapter2.getItem(position).toString();
										Log.d(logTag,
												"eventmaskspinner select "
														+ spinnerAdapter2.getItem(position));
									}
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, e + " ");
		}

		// Slot 3 repeats the slot 1 steps on mask column 2, writing eventFieldValues[2].
		Log.d(logTag, "EPMask3 ");
		try {
			if (AppState.eventPromptMasks[selectedDocNum][2] != null
					&& AppState.eventPromptMasks[selectedDocNum][2].startsWith("+")) {
				String eventMaskDataString = AppState.eventPromptMasks[selectedDocNum][2]
						.replace("+", "");
				eventMaskDataString+="|"+getString(R.string.entervalue);
				Log.d(logTag, "eventmaskdata3  " + eventMaskDataString);
				spinnerValues3 = eventMaskDataString.split("\\|");
				int spinTo3 = spinnerValues3.length;
				spinnerAdapter3 = new ArrayAdapter<CharSequence>(this,
						android.R.layout.simple_spinner_item);
				spinnerAdapter3
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				for (int i = 0; i < spinTo3; i++) {
					spinnerAdapter3.add(spinnerValues3[i]);
				}
				eventTypeSpinner3.setAdapter(spinnerAdapter3);
				eventTypeSpinner3.setPromptId(R.string.doc_type_prompt);
				eventTypeSpinner3.setSelection(initialSelection);
				eventTypeSpinner3
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								Log.d(logTag,
										"3eventmaskspinner not entervalue "
												+ eventTypeSpinner2
														.getSelectedItem()
												+ "  - "
												+ getString(R.string.entervalue));
								if (eventTypeSpinner3.getSelectedItem()
										.equals(getString(R.string.entervalue))) {
									final EditText input = new EditText(SendEventSig.this);
									new AlertDialog.Builder(SendEventSig.this)
											.setMessage(R.string.entervalue)
											.setView(input)
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															Editable value = input
																	.getText();
															Log.d(logTag, "text "+value);
															spinnerAdapter3
																	.add(value);
															spinnerAdapter3
																	.notifyDataSetChanged();
															eventTypeSpinner3
																	.setSelection(spinnerAdapter3
																			.getCount() - 1);

															AppState.eventFieldValues[2] = value
																	.toString();

														}
													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
								} else {
									if (position != spinnerValues3.length - 1) {
										Log.d(logTag,
												"eventmaskspinner not entervalue "
														+ position);

										AppState.eventFieldValues[2] = spinnerAdapter3.getItem(position).toString();
										Log.d(logTag,
												"eventmaskspinner select "
														+ spinnerAdapter3.getItem(position));
									}
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, e + " ");
		}

		// Slot 4 repeats the slot 1 steps on mask column 3, writing eventFieldValues[3].
		Log.d(logTag, "EPMask4 ");
		try {
			if (AppState.eventPromptMasks[selectedDocNum][3] != null
					&& AppState.eventPromptMasks[selectedDocNum][3].startsWith("+")) {
				String eventMaskDataString = AppState.eventPromptMasks[selectedDocNum][3]
						.replace("+", "");
				eventMaskDataString+="|"+getString(R.string.entervalue);
				Log.d(logTag, "eventmaskdata4  " + eventMaskDataString);
				spinnerValues4 = eventMaskDataString.split("\\|");
				int spinTo4 = spinnerValues4.length;
				spinnerAdapter4 = new ArrayAdapter<CharSequence>(this,
						android.R.layout.simple_spinner_item);
				spinnerAdapter4
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				for (int i = 0; i < spinTo4; i++) {
					spinnerAdapter4.add(spinnerValues4[i]);
				}
				eventTypeSpinner4.setAdapter(spinnerAdapter4);
				eventTypeSpinner4.setPromptId(R.string.doc_type_prompt);
				eventTypeSpinner4.setSelection(initialSelection);
				eventTypeSpinner4
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								Log.d(logTag,
										"4eventmaskspinner not entervalue "
												+ eventTypeSpinner4
														.getSelectedItem()
												+ "  - "
												+ getString(R.string.entervalue));
								if (eventTypeSpinner4.getSelectedItem()
										.equals(getString(R.string.entervalue))) {
									final EditText input = new EditText(SendEventSig.this);
									new AlertDialog.Builder(SendEventSig.this)
											.setMessage(R.string.entervalue)
											.setView(input)
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															Editable value = input
																	.getText();
															Log.d(logTag, "text "+value);
															spinnerAdapter4
																	.add(value);
															spinnerAdapter4
																	.notifyDataSetChanged();
															eventTypeSpinner4
																	.setSelection(spinnerAdapter4
																			.getCount() - 1);

															AppState.eventFieldValues[3] = value
																	.toString();

														}
													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
								} else {
									if (position != spinnerValues4.length - 1) {
										Log.d(logTag,
												"eventmaskspinner not entervalue "
														+ position);

										AppState.eventFieldValues[3] = spinnerAdapter4.getItem(position).toString();
										Log.d(logTag,
												"eventmaskspinner select "
														+ spinnerAdapter4.getItem(position));
									}
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, e + " ");
		}

		// Slot 5 repeats the slot 1 steps on mask column 4, writing eventFieldValues[4].
		Log.d(logTag, "EPMask5 ");
		try {
			if (AppState.eventPromptMasks[selectedDocNum][4] != null
					&& AppState.eventPromptMasks[selectedDocNum][4].startsWith("+")) {
				String eventMaskDataString = AppState.eventPromptMasks[selectedDocNum][4]
						.replace("+", "");
				eventMaskDataString+="|"+getString(R.string.entervalue);
				Log.d(logTag, "eventmaskdata5  " + eventMaskDataString);
				spinnerValues5 = eventMaskDataString.split("\\|");
				int spinTo5 = spinnerValues5.length;
				spinnerAdapter5 = new ArrayAdapter<CharSequence>(this,
						android.R.layout.simple_spinner_item);
				spinnerAdapter5
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				for (int i = 0; i < spinTo5; i++) {
					spinnerAdapter5.add(spinnerValues5[i]);
				}
				eventTypeSpinner5.setAdapter(spinnerAdapter5);
				eventTypeSpinner5.setPromptId(R.string.doc_type_prompt);
				eventTypeSpinner5.setSelection(initialSelection);
				eventTypeSpinner5
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								Log.d(logTag,
										"5eventmaskspinner not entervalue "
												+ eventTypeSpinner2
														.getSelectedItem()
												+ "  - "
												+ getString(R.string.entervalue));
								if (eventTypeSpinner5.getSelectedItem()
										.equals(getString(R.string.entervalue))) {
									final EditText input = new EditText(SendEventSig.this);
									new AlertDialog.Builder(SendEventSig.this)
											.setMessage(R.string.entervalue)
											.setView(input)
											.setPositiveButton(
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															Editable value = input
																	.getText();
															Log.d(logTag, "text "+value);
															spinnerAdapter5
																	.add(value);
															spinnerAdapter5
																	.notifyDataSetChanged();
															eventTypeSpinner5
																	.setSelection(spinnerAdapter5
																			.getCount() - 1);

															AppState.eventFieldValues[4] = value
																	.toString();

														}
													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).show();
								} else {
									if (position != spinnerValues5.length - 1) {
										Log.d(logTag,
												"eventmaskspinner not entervalue "
														+ position);

										AppState.eventFieldValues[4] = spinnerAdapter5.getItem(position).toString();
										Log.d(logTag,
												"eventmaskspinner select "
														+ spinnerAdapter5.getItem(position));
									}
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, e + " ");
		}

		// Labels come from eventPrompts for the same row, coloured with ufimobile.textColor; the
		// emptiness of these prompts also decides below which rows are removed.
		eventPromptText1 = (TextView) findViewById(R.id.EventPromptTextView1);

		eventPromptText1.setText(AppState.eventPrompts[selectedDocNum][0]);
		eventPromptText1.setTextColor(ufimobile.textColor);
		eventPromptText2 = (TextView) findViewById(R.id.EventPromptTextView2);

		eventPromptText2.setText(AppState.eventPrompts[selectedDocNum][1]);
		eventPromptText2.setTextColor(ufimobile.textColor);
		eventPromptText3 = (TextView) findViewById(R.id.EventPromptTextView3);

		eventPromptText3.setText(AppState.eventPrompts[selectedDocNum][2]);
		eventPromptText3.setTextColor(ufimobile.textColor);
		eventPromptText4 = (TextView) findViewById(R.id.EventPromptTextView4);

		eventPromptText4.setText(AppState.eventPrompts[selectedDocNum][3]);
		eventPromptText4.setTextColor(ufimobile.textColor);
		eventPromptText5 = (TextView) findViewById(R.id.EventPromptTextView5);

		eventPromptText5.setText(AppState.eventPrompts[selectedDocNum][4]);
		eventPromptText5.setTextColor(ufimobile.textColor);
		// Reads the same ufimobile.selectedPosition as selectedDocNum, so both index the same row.
		int selectedDocumentNumber = ufimobile.selectedPosition;
		if (AppState.eventPrompts[selectedDocumentNumber][0] != null
				&& AppState.eventPrompts[selectedDocumentNumber][0].length() > 0) {
			Log.d(logTag, "0 setting visible ");
		}
		Log.d(logTag, "0 eventprompt " + AppState.eventPrompts[selectedDocumentNumber][0]);
		Log.d(logTag, "1 eventprompt " + AppState.eventPrompts[selectedDocumentNumber][1]);
		Log.d(logTag, "2 eventprompt " + AppState.eventPrompts[selectedDocumentNumber][2]);
		Log.d(logTag, "3 eventprompt " + AppState.eventPrompts[selectedDocumentNumber][3]);
		Log.d(logTag, "4 eventprompt " + AppState.eventPrompts[selectedDocumentNumber][4]);

		// Each slot owns three rows in this table, with ids ending TV, TR (the text entry) and
		// TRSP (the spinner). Mask starting with "+": only TR is removed. Any other non-null mask:
		// TRSP is removed, plus TV and TR when the prompt is "". Null mask: a null or "" prompt
		// removes all three, and a non-empty prompt removes only TRSP. For example, a null mask
		// with prompt "Seal no." keeps a text row that send validation skips because its mask is
		// null.
		TableLayout tl = (TableLayout) findViewById(R.id.TableLayoutOrdDet);

		TableRow tr2 = (TableRow) findViewById(R.id.EventPrompt1TR);

		// A "+" mask shows the spinner row, any other mask the text row;
		// rows without a prompt are removed.
		if (AppState.eventPromptMasks[selectedDocumentNumber][0] != null) {
			Log.d(logTag, "0  " + AppState.eventPromptMasks[selectedDocumentNumber][0]
					+ "   prompt  "
					+ AppState.eventPrompts[selectedDocumentNumber][0]);
			if (AppState.eventPromptMasks[selectedDocumentNumber][0].startsWith("+")) {
				Log.d(logTag, "starts with plus "
						+ AppState.eventPromptMasks[selectedDocumentNumber][0]);

				tl.removeView((TableRow) findViewById(R.id.EventPrompt1TR));
			} else {
				tl.removeView((TableRow) findViewById(R.id.EventPrompt1TRSP));
				if (AppState.eventPrompts[selectedDocumentNumber][0].equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt1TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt1TR));
				}
			}
		} else {
			if (AppState.eventPrompts[selectedDocumentNumber][0]!=null){
				if (AppState.eventPrompts[selectedDocumentNumber][0]
						.equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt1TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt1TR));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt1TRSP));
				}else{
					tl.removeView((TableRow) findViewById(R.id.EventPrompt1TRSP));
				}
			}else{
				tl.removeView((TableRow) findViewById(R.id.EventPrompt1TV));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt1TR));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt1TRSP));				
			}
		}

		// Slot 2 applies the same removal rules to the EventPrompt2 rows using column 1.
		if (AppState.eventPromptMasks[selectedDocumentNumber][1] != null) {
			Log.d(logTag, "1  " + AppState.eventPromptMasks[selectedDocumentNumber][1]
					+ "   prompt  "
					+ AppState.eventPrompts[selectedDocumentNumber][1]);
			if (AppState.eventPromptMasks[selectedDocumentNumber][1].startsWith("+")) {
				Log.d(logTag, "1 starts with plus "
						+ AppState.eventPromptMasks[selectedDocumentNumber][1]);

				tl.removeView((TableRow) findViewById(R.id.EventPrompt2TR));
			} else {
				Log.d(logTag, "1 no plus "
						+ AppState.eventPromptMasks[selectedDocumentNumber][1]);
				tl.removeView((TableRow) findViewById(R.id.EventPrompt2TRSP));
				Log.d(logTag,
						"doc1 "
								+ AppState.eventPrompts[selectedDocumentNumber][1]);
				if (AppState.eventPrompts[selectedDocumentNumber][1].equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt2TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt2TR));
				}
			}
		} else {
			if (AppState.eventPrompts[selectedDocumentNumber][1]!=null){
				if (AppState.eventPrompts[selectedDocumentNumber][1]
						.equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt2TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt2TR));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt2TRSP));
				}else{
					tl.removeView((TableRow) findViewById(R.id.EventPrompt2TRSP));
				}
			}else{
				tl.removeView((TableRow) findViewById(R.id.EventPrompt2TV));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt2TR));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt2TRSP));
			}
		}

		// Slot 3 applies the same removal rules to the EventPrompt3 rows using column 2.
		if (AppState.eventPromptMasks[selectedDocumentNumber][2] != null) {
			Log.d(logTag, "2  " + AppState.eventPromptMasks[selectedDocumentNumber][2]
					+ "   prompt  "
					+ AppState.eventPrompts[selectedDocumentNumber][2]);
			if (AppState.eventPromptMasks[selectedDocumentNumber][2].startsWith("+")) {
				tl.removeView((TableRow) findViewById(R.id.EventPrompt3TR));
			} else {
				tl.removeView((TableRow) findViewById(R.id.EventPrompt3TRSP));
				if (AppState.eventPrompts[selectedDocumentNumber][2].equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt3TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt3TR));
				}
			}
		} else {
			if (AppState.eventPrompts[selectedDocumentNumber][2]!=null){
				if (AppState.eventPrompts[selectedDocumentNumber][2]
						.equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt3TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt3TR));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt3TRSP));
				}else{
					tl.removeView((TableRow) findViewById(R.id.EventPrompt3TRSP));
				}
			}else{
				tl.removeView((TableRow) findViewById(R.id.EventPrompt3TV));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt3TR));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt3TRSP));
			}
		}

		// Slot 4 applies the same removal rules to the EventPrompt4 rows using column 3.
		if (AppState.eventPromptMasks[selectedDocumentNumber][3] != null) {
			Log.d(logTag, "3  " + AppState.eventPromptMasks[selectedDocumentNumber][3]
					+ "   prompt  "
					+ AppState.eventPrompts[selectedDocumentNumber][3]);
			if (AppState.eventPromptMasks[selectedDocumentNumber][3].startsWith("+")) {
				tl.removeView((TableRow) findViewById(R.id.EventPrompt4TR));
			} else {
				tl.removeView((TableRow) findViewById(R.id.EventPrompt4TRSP));
				if (AppState.eventPrompts[selectedDocumentNumber][3].equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt4TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt4TR));
				}
			}
		} else {
			if (AppState.eventPrompts[selectedDocumentNumber][3]!=null){
				if (AppState.eventPrompts[selectedDocumentNumber][3]
						.equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt4TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt4TR));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt4TRSP));
				}else{
					tl.removeView((TableRow) findViewById(R.id.EventPrompt4TRSP));
				}
			}else{
				tl.removeView((TableRow) findViewById(R.id.EventPrompt4TV));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt4TR));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt4TRSP));
			}
		}

		// Slot 5 applies the same removal rules to the EventPrompt5 rows using column 4.
		if (AppState.eventPromptMasks[selectedDocumentNumber][4] != null) {
			Log.d(logTag, "4  " + AppState.eventPromptMasks[selectedDocumentNumber][4]
					+ "   prompt  "
					+ AppState.eventPrompts[selectedDocumentNumber][4]);
			if (AppState.eventPromptMasks[selectedDocumentNumber][4].startsWith("+")) {
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TR));
			} else {
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TRSP));
				if (AppState.eventPrompts[selectedDocumentNumber][4].equals("")) {
					tl.removeView((TableRow) findViewById(R.id.EventPrompt5TV));
					tl.removeView((TableRow) findViewById(R.id.EventPrompt5TR));
				}
			}
		} else {
			if (AppState.eventPrompts[selectedDocumentNumber][4]!=null){
			if (AppState.eventPrompts[selectedDocumentNumber][4]
					.equals("")) {
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TV));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TR));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TRSP));
			}else{
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TRSP));
			}
			}else{
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TV));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TR));
				tl.removeView((TableRow) findViewById(R.id.EventPrompt5TRSP));
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// The three checks below are independent ifs, not else-ifs, so one result can be examined
		// by more than one of them.
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d(logTag, " onActivityResult ");
		// Request 0 is the location settings screen opened from dialog 8, which comes back with
		// RESULT_CANCELED. If there is still no enabled provider on return, the screen closes.
		if (requestCode == 0 && resultCode == RESULT_CANCELED) {
			// LOCATION_PROVIDERS_ALLOWED is the comma-separated list of enabled location
			// providers; null or empty means none is enabled.
			String provider = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			if ((provider != null) && (!provider.equals(""))) {
				Log.v(logTag, " Location providers: " + provider);
			} else {
				Log.e(logTag, "NoGPS Finish");
				finish();
			}
		}

		// Request 1 is the signature capture. Capture returns no result code, so the signature
		// counts as captured only when its saved file exists; a sent event deletes that file.
		if (requestCode == 1) {
			signatureCaptured = Capture.signatureSaved(this);
			sendButton.setEnabled(signatureCaptured && nameEntered);
		}

		// Any RESULT_OK result is handed to IntentIntegrator.parseActivityResult, which decides
		// whether it belongs to a scan; when it returns null, only an error is logged.
		if (resultCode == RESULT_OK) {
			com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);

			if (scanResult != null) {
				// handle scan result
				String scanContent = scanResult.getContents();
				scanResult.getFormatName();
				// The scan result does not say which button started it. The field comes from
				// ufimobile.scanFieldNumber, which is set just before each scan. Values outside 1 to 5
				// fill nothing.
				if (ufimobile.scanFieldNumber == 1){
					Log.d(logTag , " scancode1  ");
					// setText fires the field's TextWatcher, so the scanned content also lands in
					// the matching eventFieldValues slot without a separate assignment.
					eventText1.setText(scanContent);
				}
				if (ufimobile.scanFieldNumber == 2){
					eventText2.setText(scanContent);
				}
				if (ufimobile.scanFieldNumber == 3){
					eventText3.setText(scanContent);
				}
				if (ufimobile.scanFieldNumber == 4){
					eventText4.setText(scanContent);
				}
				if (ufimobile.scanFieldNumber == 5){
					eventText5.setText(scanContent);
				}

			} else {
				Log.e("SEARCH_EAN", "IntentResult is NULL!");
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Clears every slot before anything else, including on recreation, so typed or scanned
		// values never carry over between screens. AppState.eventFieldValues must already hold at
		// least five slots.
		for (int spinLoc = 0; spinLoc < 5; spinLoc++) {
			AppState.eventFieldValues[spinLoc] = "";
		}

		super.onCreate(savedInstanceState);
		// Needs getResources, which is why it follows super.onCreate.
		logTag = getResources().getString(R.string.log_app_name)+"-SendEventSig";
		Log.d(logTag, " SendEventSig onCreate ");

		// Every findViewById below, and in hideUnusedScanButtons and setupEventFields, depends on
		// this layout having been set first.
		setContentView(R.layout.sendeventsig);
		View parentView = findViewById(R.id.StatusLayout);
		// Locked to portrait here; onUserLeaveHint sets the orientation back to unspecified.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Vertical linear gradient from ufimobile.bkgColor1 at the top to bkgColor2 at the bottom,
		// with square corners.
		GradientDrawable gradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						ufimobile.bkgColor1, ufimobile.bkgColor2 });
		gradient.setCornerRadius(0f);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		parentView.setBackgroundDrawable(gradient);

		// getStringExtra is checked before extras is used, so extras is non-null inside the if.
		// Without the extra, the static barcodeValue keeps its previous value, and a missing
		// "type" reads as 0.
		Bundle extras = getIntent().getExtras();
		if (getIntent().getStringExtra("barcode_value") != null) {
			barcodeValue = extras.getString("barcode_value");
			barcodeType = extras.getInt("type");
		}

		sendButton = (Button) findViewById(R.id.SendButton);
		// Send stays disabled until both a signature has been saved by the capture screen and the
		// name field has been edited. The name watcher, the capture button, the capture's return
		// and state restore each re-check both flags.
		sendButton.setEnabled(false);

		// When Play services are unavailable it only shows the error dialog with request code 10;
		// setup continues and getMapAsync is still called.
		int playServicesStatus = com.google.android.gms.common.GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());
		if (playServicesStatus != com.google.android.gms.common.ConnectionResult.SUCCESS) {
			com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(playServicesStatus,
					this, 10).show();
		}

		((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map_view)).getMapAsync(this);

		consigneeLabel = (TextView) findViewById(R.id.textViewConsignee);
		consigneeLabel.setText("Name:");
		consigneeLabel.setTextColor(ufimobile.textColor);

		consigneeEdit = (EditText) findViewById(R.id.editTextConsignee);
		// The first edit of any kind sets nameEntered, and nothing here clears it, so emptying the
		// field again does not disable Send. The upper-cased name is also saved under "Consignee",
		// and the key is removed when the field is empty; commit writes synchronously.
		consigneeEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				nameEntered = true;
				SharedPreferences prefs = getSharedPreferences("uFollowit",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor ordEditor = prefs.edit();
				consigneeName = s.toString().toUpperCase();
				if (s.toString().length() == 0) {
					ordEditor.remove("Consignee").commit();
				} else {
					ordEditor.putString("Consignee",
							s.toString().toUpperCase()).commit();
				}
				// This watcher only ever enables Send; it never disables it.
				if (signatureCaptured && nameEntered) {
					sendButton.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		Log.d(logTag, " confimbutton ");
		// This instance is read later in onCreate for the client logo; the send listener and its
		// thread fetch their own.
		SharedPreferences prefs = getSharedPreferences("uFollowit",
				Context.MODE_PRIVATE);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("uFollowit",
						Context.MODE_PRIVATE);
				prefs.getString("eventprompttext", "");
				int selectedPos = ufimobile.selectedPosition;
				boolean fieldsValid = true;
				// Only slots whose mask is non-null, non-empty, not a "+" spinner mask and free of
				// "*" (such as "*SCAN*") are validated, so spinner, scan and unmasked slots can be
				// sent empty. Every failing slot overwrites maskErrorPrompt and maskErrorHint and
				// calls showDialog(12), so the dialog ends up describing the last failing slot.
				for (int loc = 0; loc < 5; loc++) {
					if (AppState.eventPromptMasks[selectedPos][loc] != null
							&& !AppState.eventPromptMasks[selectedPos][loc]
									.startsWith("+")
							&& !AppState.eventPromptMasks[selectedPos][loc]
									.equals("") && !AppState.eventPromptMasks[selectedPos][loc].contains("*")) {
						// After each send, eventFieldValues is replaced by a fresh String[5], so
						// untouched slots can be null here. Turning them into "" makes them fail
						// as empty rather than throw.
						if (AppState.eventFieldValues[loc] == null) {
							AppState.eventFieldValues[loc] = "";
						}
						if (!AppState.eventFieldValues[loc].equals("")) {

							// buildRegex turns the mask into a pattern, and matches() requires the
							// entire value to match it, not just a substring.
							if (!Pattern.compile(
									MaskRegex.buildRegex(AppState.eventPromptMasks[selectedPos][loc]))
									.matcher(
											AppState.eventFieldValues[loc])
									.matches()) {

								maskErrorPrompt = AppState.eventPrompts[selectedPos][loc];
								maskErrorHint = AppState.eventPromptTexts[selectedPos][loc];
								showDialog(12);
								fieldsValid = false;
							}
						} else {
							maskErrorPrompt = AppState.eventPrompts[selectedPos][loc];
							maskErrorHint = AppState.eventPromptTexts[selectedPos][loc];
							showDialog(12);
							fieldsValid = false;
						}
					}
				}
				if (fieldsValid) {
					// Indeterminate and cancelable; sendDoneHandler dismisses it once the
					// background thread has finished.
					progressDialog = ProgressDialog
							.show(SendEventSig.this,
									getString(R.string.confirm_status),
									getString(R.string.sending_status_data),
									true, true);
					// The send work runs on a separate thread so the UI stays responsive; it
					// reports back only through sendDoneHandler.
					Thread thread = new Thread() {
						@Override
						public void run() {
							SharedPreferences prefs = getSharedPreferences(
									"uFollowit", Context.MODE_PRIVATE);
							int selectedPos = ufimobile.selectedPosition;
							int selectedDocNum = ufimobile.selectedPosition;
							String addEventData="";
							// Slot 0 always starts the string, as "" if null; slots 1 to 4 are
							// appended with "|" only when the value is non-null, row g of
							// eventPrompts is non-null and the slot's prompt in the selected row
							// is non-empty. For example, values {"A", "", null, "D", null} with
							// all prompts set give "A||D".
							for (int g = 0; g < 5; g++) {
								if (g == 0) {
									addEventData = AppState.eventFieldValues[g] == null ? ""
											: AppState.eventFieldValues[g];
								} else {
									if (AppState.eventFieldValues[g] != null) {
										if (AppState.eventPrompts[g] != null) {
											Log.d(logTag,
													" EventPrompt "
															+ AppState.eventPrompts[selectedDocNum][g]);
											if(AppState.eventPrompts[selectedDocNum][g] != null && !AppState.eventPrompts[selectedDocNum][g].equals("")){
												addEventData +=  "|"
														+ AppState.eventFieldValues[g];
											}
										}
									}
								}

							}
							Log.d(logTag, " AddEventData " + addEventData );
							// Later watcher and spinner writes go into this new array, so nothing
							// from the sent event reaches the next one.
							AppState.eventFieldValues = new String[5];

							// Three sends are possible. A non-empty barcodeValue sends "AND+PNG"
							// with that barcode. Otherwise, a procedure other than Documentation
							// or DocumentationBarcode sends "AND+PNG" with an empty barcode. The
							// documentation procedures send "AND+JPG+<type>+0x0|0|0" with the
							// lastimgfile path. Arguments are, in order: the eventWsNames entry,
							// the format string, an image path or "", capture_file_path,
							// consigneeName, "", the joined field data and a barcode.
							if (barcodeValue == null) {
								barcodeValue = "";
							}
							if (!barcodeValue.equals("")) {
								new ConfirmEventTask(
										SendEventSig.this)
										.execute(AppState.eventWsNames[selectedPos],
												"AND+PNG",
												"",
												prefs.getString(
														"capture_file_path", ""),
														consigneeName, "",
														addEventData, barcodeValue);
							} else {
							if (!ufimobile.appProcedure
									.equals("Documentation")&&!ufimobile.appProcedure.equals("DocumentationBarcode")) {
									new ConfirmEventTask(
											SendEventSig.this)
											.execute(AppState.eventWsNames[selectedPos],
													"AND+PNG",
													"",
													prefs.getString(
															"capture_file_path",
															null),
															consigneeName, "", addEventData, "");
								} else {
									// documentType is normally the docTypes name, but "BOL" is
									// replaced by its index and DocumentationBarcode forces "2"
									// and takes CheckBarcode.lastBarcode. For example,
									// selectedDocType 3 naming "BOL" gives the format
									// "AND+JPG+3+0x0|0|0".
									int selectedDocumentType = 
											ImageDoc.selectedDocType;
									String documentType = AppState.docTypes[selectedDocumentType];
									String barcode = "";
									if(AppState.docTypes[selectedDocumentType].equals("BOL")){
										documentType = "" + selectedDocumentType;
									}
									if(ufimobile.appProcedure.equals("DocumentationBarcode")){
										documentType = "2";
										barcode = CheckBarcode.lastBarcode;
										
									}
									// Cleared for both documentation procedures, so a barcode is
									// used for at most one send.
									CheckBarcode.lastBarcode = "";
									new ConfirmEventTask(
											SendEventSig.this)
											.execute(AppState.eventWsNames[selectedPos],
													"AND+JPG+"
															+ documentType
															+ "+0x0|0|0",
															prefs.getString("lastimgfile",
																	null),
																	prefs.getString(
																			"capture_file_path",
																			null), consigneeName, "", addEventData, barcode);
								}
							}
							// Reset after every send so that a later screen opened without the
							// extra takes an empty-barcode branch.
							barcodeValue = "";

							String startString = "Start";
							// Case-sensitive substring tests on the row's procedure text. Both are
							// checked, so a procedure containing "Start" and "Stop" starts
							// UpdateService and then immediately stops it, leaving serviceRunning
							// false.
							if (AppState.eventProcedures[selectedPos]
									.contains(startString)) {
								ufimobile.serviceRunning = true;
								startService(new Intent(SendEventSig.this,
										UpdateService.class));
							}
							String stopString = "Stop";
							if (AppState.eventProcedures[selectedPos]
									.contains(stopString)) {
								ufimobile.serviceRunning = false;

								stopService(new Intent(SendEventSig.this,
										UpdateService.class));
							}
							SharedPreferences prefsE = getSharedPreferences(
									"uFollowit", Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEditorE = prefsE
									.edit();
							prefsEditorE.remove("eventprompttext");
							prefsEditorE.commit();

							// sendDoneHandler is created on the UI thread, so the message is
							// handled there, where dismissing and showing dialogs is allowed.
							sendDoneHandler.sendEmptyMessage(0);
						}
					};
					thread.start();
				}
			}
		});
		// Both run after setContentView and after the send listener is attached; setupEventFields
		// also reads ufimobile.selectedPosition, which must already be set.
		hideUnusedScanButtons();
		setupEventFields();
		captureButton = (Button) findViewById(R.id.CaptureButton);
		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set when the capture screen is opened, and set again from the saved
				// file when it returns (onActivityResult, request 1).
				signatureCaptured = true;
				Log.d(logTag, "haveGPS " + String.valueOf(gpsReady));
				if (signatureCaptured && nameEntered) {
					sendButton.setEnabled(true);
				}
				Intent signatureCaptureIntent = new Intent(
						SendEventSig.this, Capture.class);
				// Request code 1 is the value onActivityResult checks when it re-reads the saved
				// signature file.
				startActivityForResult(signatureCaptureIntent, 1);
			}
		});

		clientLogoView = (ImageView) findViewById(R.id.ImageView01);

		// The logo is stored in preferences as Base64 under "client_logo", and an empty value
		// falls back to R.drawable.logo. Invalid Base64 makes decode throw
		// IllegalArgumentException, which is logged and leaves the layout's image in place; bytes
		// BitmapFactory cannot decode give a null bitmap.
		try {

			String imgstring = prefs.getString("client_logo", "");

			if (imgstring.length() > 0) {

				byte[] logoBytes = Base64.decode(imgstring, Base64.DEFAULT);
				Log.d(logTag, "between");
				Bitmap logoBitmap = BitmapFactory.decodeByteArray(
						logoBytes, 0, logoBytes.length);

				clientLogoView.setImageBitmap(logoBitmap);

			} else {
				clientLogoView.setImageResource(R.drawable.logo);
			}

		} catch (IllegalArgumentException iae) {
			Log.d(logTag, iae + " ");
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, e + " ");
		}
	}

	/**
	 * Managed dialogs by id: 12 is the mask error, 8 asks to enable location, 3 is the motion
	 * warning, and every other id, including 0 from sendDoneHandler, is the completion dialog.
	 * Each is built once per id, which is why onPrepareDialog refreshes the text of dialog 12.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == 12) {

			String message = String.format(
					getString(R.string.mask_error_msg), maskErrorPrompt,
					maskErrorHint);

			dialog = new AlertDialog.Builder(SendEventSig.this)
					.setTitle(R.string.mask_error_title).setMessage(message)
					.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			return dialog;
		}

		if (id == 8) {
			dialog = new AlertDialog.Builder(SendEventSig.this)

			.setTitle(R.string.gps_disabled)
					.setMessage(R.string.gps_disabled_msg)
					.setPositiveButton(R.string.gps_disabled_okay,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// Request code 0 matches the check in onActivityResult, which
									// closes the screen when no provider has been enabled on
									// return.
									startActivityForResult(intent, 0);
								}
							}).create();
			return dialog;
		}
		if (id == 3) {
			dialog = new AlertDialog.Builder(SendEventSig.this)

			.setTitle(R.string.phone_moving)
					.setMessage(R.string.phone_moving_msg)
					.setPositiveButton(R.string.agree,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Once set, onStart no longer shows dialog 3, even on later
									// starts.
									AppState.movingWarningAccepted = true;
								}
							})
					.setNegativeButton(R.string.motiondisagree,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			return dialog;
		} else {
			dialog = new AlertDialog.Builder(SendEventSig.this)
					.setTitle(R.string.confirm_pick_up)
					.setMessage(R.string.pick_up_complete)
					.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
									// existing ufimobile instance in the task, which removes this
									// screen too.
									startActivity(new Intent(
											SendEventSig.this,ufimobile.class)
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								}
							}).create();
			return dialog;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(logTag, " onDestroy ");
		// The tracker exists only after the map became ready, hence the null check; the same holds
		// in onPause, onStop and onUserLeaveHint.
		if (locationHelper != null) {
			locationHelper.stopUpdates();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (locationHelper != null) {
			locationHelper.stopUpdates();
		}
	}

	/**
	 * onCreateDialog runs only the first time id 12 is shown, so this rebuilds the message from
	 * the current maskErrorPrompt and maskErrorHint each time the dialog is shown again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if (id == 12) {
			String message = String.format(
					getString(R.string.mask_error_msg), maskErrorPrompt,
					maskErrorHint);
			Log.d(logTag, " updated message ");
			((AlertDialog) dialog).setMessage(message);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(logTag, "TAG, onRestoreInstanceState");
		// Runs after onCreate, so sendButton already exists; missing keys read as false. It can
		// only enable Send, never disable it.
		signatureCaptured = savedInstanceState.getBoolean("haveSig");
		nameEntered = savedInstanceState.getBoolean("haveName");

		if (signatureCaptured && nameEntered) {
			sendButton.setEnabled(true);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Only the two send flags survive recreation. Typed values live in AppState.eventFieldValues,
	 * which onCreate clears.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		Log.d(logTag, "TAG, onSavedInstanceState");
		outstate.putBoolean("haveSig", signatureCaptured);
		outstate.putBoolean("haveName", nameEntered);
	}

	/**
	 * The motion dialog appears only while AppState.moving is set and the user has not yet agreed.
	 * Agreeing sets movingWarningAccepted, and declining closes the screen.
	 */
	@Override
	public void onStart()

	{
		super.onStart();
		// The GPS listener starts on every start; onUserLeaveHint stops it. The provider check
		// afterwards shows dialog 8 when no location provider is enabled.
		AppState.startGpsListener();
		Log.d(logTag, " SendEventSig onStart ");

		if ((AppState.moving) && !AppState.movingWarningAccepted) {

			Log.d(logTag, " do " + AppState.moving);
			showDialog(3);
		}

		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if ((provider != null) && (!provider.equals(""))) {
			Log.v(logTag, " Location providers: " + provider);
		} else {
			showDialog(8);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(logTag, " onStop ");
		if (locationHelper != null) {
			locationHelper.stopUpdates();
		}
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d(logTag, " onUserLeaveHint ");
		// Stops the shared GPS listener and the map's tracker when the user leaves on purpose, and
		// releases the portrait lock set in onCreate.
		AppState.stopGpsListener();
		if (locationHelper != null) {
			locationHelper.stopUpdates();
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Unlike the other checks, this requires gpsReady as well as both send flags before enabling
	 * Send, and like them it never disables it.
	 */
	private Handler gpsReadyHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Log.d(logTag, " enableHandler ");
			gpsReady = true;
			if (gpsReady && signatureCaptured && nameEntered) {
				sendButton.setEnabled(true);
			}
		}
	};

	/**
	 * progressDialog is assigned before the send thread starts, so it is set by the time this
	 * message arrives; showDialog(0) falls through to the completion dialog in onCreateDialog.
	 */
	private Handler sendDoneHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			progressDialog.dismiss();
			showDialog(0);
		}
	};

}
