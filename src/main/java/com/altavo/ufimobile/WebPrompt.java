/*
 * Runs a form screen that asks a web service which of up to five event fields to show, lets the
 * user fill them by typing, by picking from a list or by scanning a barcode, checks them and sends
 * them as one event. On start, PromptLoadTask posts a SOAP request in the background and fills
 * promptResults, then on the main thread sets up the scan buttons, fields, spinners and row
 * layout. Entry 0 of the reply picks the procedure, and "LocationSign" adds a name field and a
 * capture step that must both be done before Send is enabled. Field values pass through the shared
 * static AppState.eventFieldValues array, written by text watchers, spinner listeners and scan
 * results and read by the Send handler. Send validates masked fields, then on a worker thread
 * joins the values with "|", starts a ConfirmEventTask whose arguments depend on pendingData and
 * the procedure, starts or stops UpdateService and opens ufimobile.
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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The public static fields can be read and set from outside the class and keep their values from
 * one instance of this screen to the next. LocationListener is implemented so the screen can
 * receive the location updates it requests in onCreate.
 */
public class WebPrompt extends FragmentActivity implements LocationListener {
	
	/**
	 * Replaced in onCreate by the app name from resources plus "-WebPrompt"; this value is used
	 * only until then.
	 */
	private static String logTag = "ufimobile-WebPrompt";
	private ProgressDialog progressDialog;
    /**
     * A non-empty value is sent with the event and picks the pending-data branches of the send
     * thread, which resets it to "" after every send.
     */
    public static String pendingData = "";
	/**
	 * Static, so it keeps the last URL given; onCreate overwrites it only when the starting intent
	 * carries a "url" extra. It is passed to both buildSoapRequest and postSoap.
	 */
	private static String url = "";
	/**
	 * Passed as the first argument of every ConfirmEventTask that Send starts.
	 */
	public static String wsEvent = "";
	/**
	 * Set from entry 0 of the reply in PromptLoadTask.onPostExecute to choose which rows show,
	 * then set to defaultProcedure by the send thread before it routes the event.
	 */
	private String procedure = "";
	public static String defaultProcedure = "";
	public static String eventStatus = "";
	public static String eventNote = "";
	/**
	 * Title and message for dialog 12, set by Send for a slot that failed validation and read by
	 * onCreateDialog and onPrepareDialog.
	 */
	public static String promptTitle;
	public static String promptMessage;
	private EditText eventText1, eventText2, eventText3, eventText4, eventText5;
	private Spinner eventTypeSpinner1, eventTypeSpinner2, eventTypeSpinner3, eventTypeSpinner4, eventTypeSpinner5;
	private TextView eventPromptText1, eventPromptText2, eventPromptText3, eventPromptText4, eventPromptText5;
	private Button sendButton, scanButton1, scanButton2, scanButton3, scanButton4, scanButton5;
	/**
	 * New empty adapters are made on each setupEventViews call; only slots whose mask starts with
	 * "+" get items.
	 */
	public static ArrayAdapter<CharSequence> adapter1, adapter2, adapter3, adapter4, adapter5;
	private ImageView logoView;
	/**
	 * Keys 1 to 5 hold the prompts for field slots 0 to 4, and key 0 holds the procedure name. The
	 * map is replaced by PromptLoadTask in the background and read after the task finishes.
	 */
	private HashMap<Integer, WebPromptFunctions.PromptEntry> promptResults = new HashMap<>();
	/**
	 * Sent with the SOAP request; onCreate sets it only together with url.
	 */
	public static int position;
	/**
	 * Set to the current instance in onCreate.
	 */
	static Context activeContext;
	private TextView consigneeLabel;
	private EditText consigneeEdit;
	private Boolean haveGps = false;
	/**
	 * captured and nameEntered together enable Send on the LocationSign screen.
	 */
	private Boolean captured = false;
	private Boolean nameEntered = false;
	/**
	 * Upper-cased text of the name field, sent with a LocationSign event.
	 */
	private String consigneeName = "";
	private Button captureButton;
	private com.google.android.gms.maps.GoogleMap map;


	/**
	 * INVISIBLE keeps the rows' space in the table; showPromptRow later makes the rows visible
	 * again or removes them.
	 */
	private void hideRows(int id1, int id2, int id3) {
		TableRow tablerow = (TableRow) findViewById(id1);
		tablerow.setVisibility(View.INVISIBLE);
		TableRow tablerow2 = (TableRow) findViewById(id2);
		tablerow2.setVisibility(View.INVISIBLE);
		TableRow tablerow3 = (TableRow) findViewById(id3);
		tablerow3.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Rows are first made visible, then removed from TableLayoutOrdDet for good, depending on mask
	 * and prompt. A mask starting with "+" keeps the spinner row (id2) and drops the text row (id1).
	 * Any other mask drops the spinner row, and also drops id3 and id1 when the prompt is empty. A
	 * null mask with empty or null prompt removes all three rows; a null mask with non-empty prompt
	 * removes only id2. Removed rows are no longer found by findViewById, so this must run only
	 * once per set of rows.
	 */
	private void showPromptRow(int docInt, int index, int id1, int id2, int id3, String mask, String prompt){
		Log.d(logTag, Integer.toString(index) + " Mask " + mask + "   prompt  " + prompt);
		TableLayout t1 = (TableLayout) findViewById(R.id.TableLayoutOrdDet);
		TableRow tablerow = (TableRow)findViewById(R.id.EventPrompt1TR);
		// Making all three rows visible first undoes hideRows, so each row not removed below ends
		// up shown. For example, mask "+A|B" keeps the spinner and label rows, while mask "9" with
		// prompt "Qty" keeps the text and label rows.
		TableRow tr1 = (TableRow)findViewById(id1);
		tr1.setVisibility(View.VISIBLE);
		TableRow tr2 = (TableRow)findViewById(id2);
		tr2.setVisibility(View.VISIBLE);
		TableRow tr3 = (TableRow)findViewById(id3);
		tr3.setVisibility(View.VISIBLE);
		if (mask != null){
			Log.d(logTag, Integer.toString(index) + "  " + mask+ "   prompt  " + prompt);
			if (mask.startsWith("+")){
				Log.d(logTag, "starts with plus " + mask);
				tablerow = (TableRow)findViewById(id1);
				t1.removeView(tablerow);
			} else {
				tablerow = (TableRow)findViewById(id2);		
				t1.removeView(tablerow);
				if (prompt.equals("")) {
					tablerow = (TableRow)findViewById(id3);		
					t1.removeView(tablerow);
					tablerow = (TableRow)findViewById(id1);		
					t1.removeView(tablerow);
				}
			}
		}else{
			if (prompt != null) {
				if (prompt.equals("")){
					tablerow = (TableRow)findViewById(id3);		
					t1.removeView(tablerow);
					tablerow = (TableRow)findViewById(id1);		
					t1.removeView(tablerow);
					tablerow = (TableRow)findViewById(id2);		
					t1.removeView(tablerow);
				} else {
					tablerow = (TableRow)findViewById(id2);		
					t1.removeView(tablerow);
				}
			} else {
				tablerow = (TableRow)findViewById(id3);		
				t1.removeView(tablerow);
				tablerow = (TableRow)findViewById(id1);		
				t1.removeView(tablerow);
				tablerow = (TableRow)findViewById(id2);		
				t1.removeView(tablerow);
			}
		}
	}
	
    /**
     * Each scan button records its 1-based field number before the scan starts. This is one more
     * than the eventFieldValues index of that field.
     */
    public void ScanButton1(View view) {
    	ufimobile.scanFieldNumber = 1;
    	startScan();
    }
    
    public void ScanButton2(View view) {
    	ufimobile.scanFieldNumber = 2;
    	startScan();
    }
    
    public void ScanButton3(View view) {
    	ufimobile.scanFieldNumber = 3;
    	startScan();
    }
    
    public void ScanButton4(View view) {
    	ufimobile.scanFieldNumber = 4;
    	startScan();
    }
    
    public void ScanButton5(View view) {
    	ufimobile.scanFieldNumber = 5;
    	startScan();
    }
    
    /**
     * Hides the button with GONE, freeing its space, unless the mask for this document and slot
     * contains "*SCAN*". It never makes a button visible, so a kept button keeps its layout
     * visibility. Masks come from AppState, not from promptResults.
     */
    public void updateScanButton(int docInt, int index, Button scanButton){
	    if (AppState.eventPromptMasks[docInt][index] != null) {
	    	if (!AppState.eventPromptMasks[docInt][index].contains("*SCAN*")) {
	    		scanButton.setVisibility(View.GONE);
	    	}
	    } else {
	    	scanButton.setVisibility(View.GONE);
	    }
    }
    
    /**
     * Fills the spinner only when the mask starts with "+"; for other masks the spinner stays
     * empty and showPromptRow removes its row. Any exception while building it is caught and
     * logged.
     */
    public void setupEventSpinner(int docInt, final Spinner spinner, final int maskIndex, final ArrayAdapter<CharSequence> adapter, String mask){
    	
		Log.d(logTag, "docspinner mask" + maskIndex + " " + AppState.eventPromptMasks[docInt][maskIndex] +"   docnum" + docInt);
		if (mask != null) {
			try {
				if (mask.startsWith("+")){			
					// replace drops every "+", not only the leading one. The localized enter-value
					// label is then added as the last choice, so "+RED|BLUE" gives the choices
					// RED, BLUE and that label.
					String eventmaskdata = mask.replace("+","");
					Log.d(logTag, "eventmaskdata1  " + eventmaskdata);
					eventmaskdata += "|" + getString(R.string.entervalue);
					// split takes a regex, so the bar is escaped. A mask of "+" alone gives an
					// empty first choice followed by the label.
					final String[] choice = eventmaskdata.split("\\|");
					int noOfChoices = choice.length;
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					for (int j=0; j<noOfChoices; j++){
						adapter.add(choice[j]);
					}
					// The first choice is stored at once, so the slot has a value even if the user
					// never changes the spinner.
					AppState.eventFieldValues[maskIndex] = choice[0];
					spinner.setAdapter(adapter);
					spinner.setPromptId(R.string.doc_type_prompt);
					
					spinner.setSelection(0);
					spinner.setOnItemSelectedListener(new OnItemSelectedListener() { 
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			      			Log.d(logTag, "eventmaskspinner not entervalue " + spinner.getSelectedItem() + "  - " + getString(R.string.entervalue));
			      			// Picking the label asks for free text instead of storing the label
			      			// itself.
			      			if (spinner.getSelectedItem().equals(getString(R.string.entervalue))) {
			      				final EditText text = new EditText(WebPrompt.this);
			      				new AlertDialog.Builder(WebPrompt.this)
			      				.setMessage(R.string.entervalue)
			      				.setView(text)
			      				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			      					public void onClick(DialogInterface dialog, int which) {
			      						// Ok adds the typed text as a new last item, selects it
			      						// and stores it. The selection calls this listener again
			      						// with that item's position, which stores the same value.
			      						// Cancel leaves the label selected and keeps the stored
			      						// value unchanged.
			      						Editable value = text.getText();
			      						Log.d(logTag, "text " + value);
			      						adapter.add(value);
			      						adapter.notifyDataSetChanged();
			      						spinner.setSelection(adapter.getCount()-1);   
			      						AppState.eventFieldValues[maskIndex] = value.toString();
			      					}
			      				})
			      				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			      					public void onClick(DialogInterface dialog, int whichButton) {
			      					} 
			      				})
			      				.show();					
			      			} else {
			      				// The "enter value" item is handled above. Listed choices and typed
			      				// values are stored as the adapter holds them.
			      				if (position != (choice.length-1)){
			      					Log.d(logTag, "eventmaskspinner not entervalue " + position);			      					
			      					AppState.eventFieldValues[maskIndex] = adapter.getItem(position).toString();
			      					Log.d(logTag, "eventmaskspinner select " + adapter.getItem(position));
			      				}		      			
							}
					    }					  
						public void onNothingSelected(AdapterView<?> arg0) {
						}		    	
			        });
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(logTag,e + " ");
			}		
		}
    }
    
    /**
     * Each edit copies the whole field text into eventFieldValues[maskIndex], so that array always
     * mirrors the visible fields.
     */
    public void bindEventField(final EditText eventEditText, InputFilter[] myFilters, int docInt, final int maskIndex, String prompt) {
    	// The prompt becomes the hint that is shown while the field is empty.
    	eventEditText.setHint(prompt);
        eventEditText.setFilters(myFilters);
		eventEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Log.d(logTag, "EventFieldEditText  " + maskIndex );
				AppState.eventFieldValues[maskIndex] = s.toString();	
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { 	
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) { 
			}
		});
		
    }
    
    /**
     * Uses the selected document's masks in AppState, so it needs ufimobile.selectedPosition to be
     * set and the layout to be loaded.
     */
    public void setupScanButtons() {
        Log.e(logTag, "scansetup");
        int docInt = ufimobile.selectedPosition;
        scanButton1 = (Button) findViewById(R.id.ScanButton1);
        scanButton2 = (Button) findViewById(R.id.ScanButton2);
        scanButton3 = (Button) findViewById(R.id.ScanButton3);
        scanButton4 = (Button) findViewById(R.id.ScanButton4);
        scanButton5 = (Button) findViewById(R.id.ScanButton5);
        
	    Log.d(logTag, "docmask");
		updateScanButton(docInt, 0, scanButton1);
		updateScanButton(docInt, 1, scanButton2);
		updateScanButton(docInt, 2, scanButton3);
		updateScanButton(docInt, 3, scanButton4);	
		updateScanButton(docInt, 4, scanButton5);	
		    
    }
    
	/**
	 * Starts the zxing scanner limited to the listed formats. The result arrives in
	 * onActivityResult, which puts it into the field chosen by ufimobile.scanFieldNumber.
	 */
	public void startScan() {
		com.google.zxing.integration.android.IntentIntegrator scanIntegrator = new com.google.zxing.integration.android.IntentIntegrator(this);
		scanIntegrator.addExtra(
			         "SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE"
			     );
		scanIntegrator.initiateScan();
	}

    /**
     * Called from PromptLoadTask.onPostExecute once promptResults is loaded. Each slot is handled
     * the same way: key n of promptResults configures slot n-1, and a missing key gives an empty
     * hint, no spinner items and a removed set of rows.
     */
    public void setupEventViews() { 
    	
        eventText1 = (EditText) findViewById(R.id.EventText1);
        eventText2 = (EditText) findViewById(R.id.EventText2);
        eventText3 = (EditText) findViewById(R.id.EventText3);
        eventText4 = (EditText) findViewById(R.id.EventText4);
        eventText5 = (EditText) findViewById(R.id.EventText5);
        eventTypeSpinner1 = (Spinner) findViewById(R.id.EventTypeSpinner1);
        eventTypeSpinner2 = (Spinner) findViewById(R.id.EventTypeSpinner2);
        eventTypeSpinner3 = (Spinner) findViewById(R.id.EventTypeSpinner3);
        eventTypeSpinner4 = (Spinner) findViewById(R.id.EventTypeSpinner4);
        eventTypeSpinner5 = (Spinner) findViewById(R.id.EventTypeSpinner5);
                
        getSharedPreferences("uFollowit",
                0);
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            	for (int i = start; i < end; i++) {
            		if (!Character.isLetterOrDigit(source.charAt(i)) && (source.charAt(i) != "-".charAt(0))) {
	            		return "";
	            	}
	            }
            	return null;
            	
            }
        };
       
	    // The document chosen on the main screen; it indexes the AppState arrays.
	    int docInt = ufimobile.selectedPosition;
	    Log.d(logTag, "using docnum  " + docInt);
	    if (promptResults != null && promptResults.containsKey(1)) {
	    	Log.d(logTag, "PromptResults  " + promptResults.size() + "  " + promptResults.keySet().toString() + "   " + promptResults.containsKey(1) + "  " + promptResults.get(1).getPrompt() );
	    }
	    if (promptResults.containsKey(1)) {
	    	Log.d(logTag, "Result1  " + promptResults.get(1).prompt + " , " + promptResults.get(1).promptText + " ,  " + promptResults.get(1).promptMask );
	    }
	    if (promptResults.containsKey(2)) {
	    	Log.d(logTag, "Result2  " + promptResults.get(2).prompt + " , " + promptResults.get(2).promptText + " ,  " + promptResults.get(2).promptMask );
	    }
	    if (promptResults.containsKey(3)) {
	    	Log.d(logTag, "Result3  " + promptResults.get(3).prompt + " , " + promptResults.get(3).promptText + " ,  " + promptResults.get(3).promptMask );
	    }
	    if (promptResults.containsKey(4)) {
	    	Log.d(logTag, "Result4  " + promptResults.get(4).prompt + " , " + promptResults.get(4).promptText + " ,  " + promptResults.get(4).promptMask );
	    }
        InputFilter[] MyFilters = {filter};
        MyFilters[0] = new InputFilter.LengthFilter(200);
		// The slot index passed is one less than the key, so key 1 writes eventFieldValues[0].
		// Binding only adds a watcher, so no value is written until the user edits.
		if (promptResults.containsKey(1)) {
			bindEventField(eventText1, MyFilters, docInt, 0, promptResults.get(1).prompt);	
	    } else {
			bindEventField(eventText1, MyFilters, docInt, 0, "");				
	    }
		if (promptResults.containsKey(2)) {
			bindEventField(eventText2, MyFilters, docInt, 1, promptResults.get(2).prompt);
	    } else {
			bindEventField(eventText2, MyFilters, docInt, 1, "");			
	    }
		if (promptResults.containsKey(3)) {
			bindEventField(eventText3, MyFilters, docInt, 2, promptResults.get(3).prompt);	
	    } else {
			bindEventField(eventText3, MyFilters, docInt, 2, "");				
	    }
		if (promptResults.containsKey(4)) {
			bindEventField(eventText4, MyFilters, docInt, 3, promptResults.get(4).prompt);	
	    } else {
			bindEventField(eventText4, MyFilters, docInt, 3, "");				
	    }
		if (promptResults.containsKey(5)) {
			bindEventField(eventText5, MyFilters, docInt, 4, promptResults.get(5).prompt);	
	    } else {
			bindEventField(eventText5, MyFilters, docInt, 4, "");				
	    }
					
		// setupEventSpinner appends to the adapter it receives, so each call starts with these
		// empty ones.
		adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		adapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		adapter4 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		adapter5 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		
		if (promptResults.containsKey(1)) {
			setupEventSpinner(docInt, eventTypeSpinner1, 0, adapter1, promptResults.get(1).promptMask);
		}
		if (promptResults.containsKey(2)) {
			setupEventSpinner(docInt, eventTypeSpinner2, 1, adapter2, promptResults.get(2).promptMask);
		}
		if (promptResults.containsKey(3)) {
			setupEventSpinner(docInt, eventTypeSpinner3, 2, adapter3, promptResults.get(3).promptMask);
		}
		if (promptResults.containsKey(4)) {
			setupEventSpinner(docInt, eventTypeSpinner4, 3, adapter4, promptResults.get(4).promptMask);
		}
		if (promptResults.containsKey(5)) {
			setupEventSpinner(docInt, eventTypeSpinner5, 4, adapter5, promptResults.get(5).promptMask);
		}

        Log.d(logTag, "TextView");

        eventPromptText1 = (TextView) findViewById(R.id.EventPromptTextView1);
        if (promptResults.containsKey(1)) {
        	eventPromptText1.setText(promptResults.get(1).prompt);
	    }
        // Prompt labels take the app's text colour even when their slot has no prompt.
        eventPromptText1.setTextColor(ufimobile.textColor);        
        eventPromptText2 = (TextView) findViewById(R.id.EventPromptTextView2);
        if (promptResults.containsKey(2)) {
        	eventPromptText2.setText(promptResults.get(2).prompt);
	    }
        eventPromptText2.setTextColor(ufimobile.textColor);        
        eventPromptText3 = (TextView) findViewById(R.id.EventPromptTextView3);
        if (promptResults.containsKey(3)) {
        	eventPromptText3.setText(promptResults.get(3).prompt);
	    }
        eventPromptText3.setTextColor(ufimobile.textColor);        
        eventPromptText4 = (TextView) findViewById(R.id.EventPromptTextView4);
        if (promptResults.containsKey(4)) {
        	eventPromptText4.setText(promptResults.get(4).prompt);
	    }
        eventPromptText4.setTextColor(ufimobile.textColor);        
        eventPromptText5 = (TextView) findViewById(R.id.EventPromptTextView5);
        if (promptResults.containsKey(5)) {
        	eventPromptText5.setText(promptResults.get(5).prompt);
	    }
        eventPromptText5.setTextColor(ufimobile.textColor);
        
		if (promptResults.containsKey(1)) {
	    	// A missing key passes "" and "". That takes the non-"+" branch with empty prompt, so
	    	// all three rows of that slot are removed.
	    	this.showPromptRow(docInt, 0, R.id.EventPrompt1TR, R.id.EventPrompt1TRSP, R.id.EventPrompt1TV, promptResults.get(1).promptMask, promptResults.get(1).prompt);
	    } else {
	    	this.showPromptRow(docInt, 0, R.id.EventPrompt1TR, R.id.EventPrompt1TRSP, R.id.EventPrompt1TV, "", "");
	    }
		if (promptResults.containsKey(2)) {
	    	this.showPromptRow(docInt, 1, R.id.EventPrompt2TR, R.id.EventPrompt2TRSP, R.id.EventPrompt2TV, promptResults.get(2).promptMask, promptResults.get(2).prompt);
	    } else {
	    	this.showPromptRow(docInt, 1, R.id.EventPrompt2TR, R.id.EventPrompt2TRSP, R.id.EventPrompt2TV, "", "");
	    }
		if (promptResults.containsKey(3)) {
	    	this.showPromptRow(docInt, 2, R.id.EventPrompt3TR, R.id.EventPrompt3TRSP, R.id.EventPrompt3TV, promptResults.get(3).promptMask, promptResults.get(3).prompt);
	    } else {
	    	this.showPromptRow(docInt, 2, R.id.EventPrompt3TR, R.id.EventPrompt3TRSP, R.id.EventPrompt3TV, "", "");
	    }
		if (promptResults.containsKey(4)) {
	    	this.showPromptRow(docInt, 3, R.id.EventPrompt4TR, R.id.EventPrompt4TRSP, R.id.EventPrompt4TV, promptResults.get(4).promptMask, promptResults.get(4).prompt);
	    } else {
	    	this.showPromptRow(docInt, 3, R.id.EventPrompt4TR, R.id.EventPrompt4TRSP, R.id.EventPrompt4TV, "", "");
	    }
		if (promptResults.containsKey(5)) {
	    	this.showPromptRow(docInt, 4, R.id.EventPrompt5TR, R.id.EventPrompt5TRSP, R.id.EventPrompt5TV, promptResults.get(5).promptMask, promptResults.get(5).prompt);
	    } else {
	    	this.showPromptRow(docInt, 4, R.id.EventPrompt5TR, R.id.EventPrompt5TRSP, R.id.EventPrompt5TV, "", "");
	    }
        
        Log.d(logTag, "EventData   " + AppState.eventFieldValues[0] + "   " + AppState.eventFieldValues[1] + "   " + AppState.eventFieldValues[2] );

    }
  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = getResources().getString(R.string.log_app_name) + "-WebPrompt";
        Log.d(logTag, " WebPrompt start ");
        // Clears the shared values left by an earlier form before any watcher, spinner or scan
        // writes to them.
        for (int i = 0; i < 5; i++) {
            AppState.eventFieldValues[i] = "";
        }
        activeContext = this;
        setContentView(R.layout.statusv3);
        final View statusLayout = findViewById(R.id.StatusLayout);
        Bundle extras = getIntent().getExtras();
        // Only an intent with a "url" extra changes url and position; otherwise both keep their
        // static values from earlier.
        if (getIntent().getStringExtra("url") != null) {
        	url = extras.getString("url");
            WebPrompt.position = extras.getInt("position");
        }
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The background is a top-to-bottom linear gradient between the two colours held in
		// ufimobile.
		final GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				  new int[]  {ufimobile.bkgColor1,ufimobile.bkgColor2});
		gd.setCornerRadius(0f);
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		statusLayout.setBackgroundDrawable(gd);	
		
		// Make sure we have the correct version of Google Play Services
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		// Without usable Google Play services, the platform's error dialog is shown with request
		// code 10 and no location updates are requested.
		if (status != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 10);
			dialog.show();
		} else {
			
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);
	        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        // true limits the choice to enabled providers. The last known fix, if there is one, is
	        // applied at once instead of waiting for the first update.
	        String provider = locationManager.getBestProvider(new Criteria(), true);
	        Location location = locationManager.getLastKnownLocation(provider);
	        if (location != null) {
	            onLocationChanged(location);
	        }
	        // Updates come at most every 20,000 ms with no minimum distance; onDestroy removes
	        // them.
	        locationManager.requestLocationUpdates(provider, 20000L, 0.0F, this);
		}
		Log.d(logTag, " confimbutton ");

        SharedPreferences sharedPrefs = getSharedPreferences("uFollowit",
                0);
		sendButton = (Button) findViewById(R.id.SendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getSharedPreferences("uFollowit", 0).getString("eventprompttext","");
			    int docInt = ufimobile.selectedPosition;
			    Boolean readyToSend = true;
			    // A slot is validated when its mask is set, does not start with "+", is not empty
			    // and has no "*" marker. Such a slot fails when its value is empty, or when the
			    // whole value does not match the regex MaskRegex builds from the mask. Masks come
			    // from AppState for the selected document.
			    for (int i=0; i<5; i++) {
				    if (AppState.eventPromptMasks[docInt][i] != null){
				    	if (!(AppState.eventPromptMasks[docInt][i].startsWith("+") || AppState.eventPromptMasks[docInt][i].equals("") ||
				    			AppState.eventPromptMasks[docInt][i].contains("*"))){
							Log.d(logTag, " EventData " + i + "   " + AppState.eventFieldValues[i] );
				    		// The send thread replaces the array with one full of nulls, so a null
				    		// counts as empty.
				    		if (AppState.eventFieldValues[i] == null){
				    			AppState.eventFieldValues[i] = "";
				    		}
							if (!(AppState.eventFieldValues[i].equals(""))) {
								// matches() needs the whole value to fit the pattern; a matching
								// part alone is not enough.
								Pattern pattern = Pattern.compile(MaskRegex.buildRegex(AppState.eventPromptMasks[docInt][i]));
								Matcher matcher = pattern.matcher(AppState.eventFieldValues[i]);
								if (!matcher.matches()) {
									promptTitle = AppState.eventPrompts[docInt][i];
									promptMessage = AppState.eventPromptTexts[docInt][i];
									readyToSend = false;
									// Each failure overwrites promptTitle and promptMessage and
									// calls showDialog again, so the dialog ends up naming the
									// last failing slot. The loop still checks the remaining
									// slots.
									showDialog(12);
								}
							} else {
								promptTitle = AppState.eventPrompts[docInt][i];
								promptMessage = AppState.eventPromptTexts[docInt][i];
								readyToSend = false;
								showDialog(12);										
							}
				    	}
				    }
			    }
			    if (readyToSend){
					// An indeterminate, cancelable progress dialog; handler dismisses it once the
					// thread has started the send.
					progressDialog = ProgressDialog.show(WebPrompt.this,
				        	getString(R.string.confirm_status),
				            getString(R.string.sending_status_data), true, true);             
					// The send runs off the main thread, and its one UI step goes back through
					// handler.
					new Thread() {
					       public void run() {
		
							SharedPreferences lastImgPrefs = getSharedPreferences("uFollowit",
					                0);
							procedure = defaultProcedure;
						    int docInt = ufimobile.selectedPosition;
						    String eventData = "";
						    // Slot 0 starts the string. Later slots are appended after "|" only
						    // when their value is non-empty and the event row has a prompt for
						    // them. For example, the values "A", "", "C" give "A|C".
						    for (int i=0; i<5; i++) {
						    	if (i == 0){
						    		eventData = AppState.eventFieldValues[i] == null ? "" : AppState.eventFieldValues[i];
						    	} else {
						    		if ((AppState.eventFieldValues[i] != null) && (AppState.eventPrompts[docInt][i] != null)
						    				&& !(AppState.eventPrompts[docInt][i].equals(""))){
						    			if (!(AppState.eventFieldValues[i].equals(""))){
						    				eventData += "|" + AppState.eventFieldValues[i]; 
						    			}
						    		}
						    	}
						    }
					       	// Values are cleared only after eventData is built. The new array
					       	// holds nulls, not "", until the next onCreate fills it.
					       	AppState.eventFieldValues = new String[5];
							Log.d(logTag, " addeventpcnt " + AppState.eventPromptCounts[docInt]);
							Log.d(logTag, " addeventdata " + eventData);
							Log.d(logTag, " wsEvent " + wsEvent);
							if (pendingData == null) {
								pendingData = "";
							}								
							// There are four routes. With no pending data, LocationSign sends a
							// PNG tag with the saved capture file path and the consignee name, and
							// other procedures send only the event data. With pending data, the
							// two Documentation procedures send a JPG tag with the last image
							// file, and the others send the data alone.
							if (pendingData.equals("")) {
								if (procedure.equals("LocationSign")) {
				    				new ConfirmEventTask(WebPrompt.this).execute(
				    						wsEvent, "AND+PNG", "", 
				    						lastImgPrefs.getString("capture_file_path", null), consigneeName, "" ,eventData,pendingData);																							
								} else {
				    				new ConfirmEventTask(WebPrompt.this).execute(wsEvent, "", "", "", "", "" ,eventData,pendingData);
								}								
							} else {
								if ((procedure.equals("Documentation")) || (procedure.equals("DocumentationBarcode"))) {
									// The type name goes into the tag, except that a "BOL" type is
									// sent as its index and DocumentationBarcode always sends "2".
									// For selectedDocType 3 named "BOL", the tag is
									// "AND+JPG+3+0x0|0|0".
									int docType = ImageDoc.selectedDocType;
									String docTypeName = AppState.docTypes[docType];
									if (AppState.docTypes[docType].equals("BOL")){
										docTypeName = "" + docType; 
									}
									if (procedure.equals("DocumentationBarcode")){
										docTypeName = "2";
									}
				    				new ConfirmEventTask(WebPrompt.this).execute(
				    						wsEvent, "AND+JPG+" + docTypeName + "+0x0|0|0", lastImgPrefs.getString("lastimgfile", null)
				    						, "", "", "", eventData,pendingData);		
								} else {
				    				new ConfirmEventTask(WebPrompt.this).execute(wsEvent, "", "", "", "", ""
				    						,eventData,pendingData);
								}
							}		    					
						    pendingData = "";
							Log.d(logTag, "appprocedure " + procedure + "  " + lastImgPrefs.getString("capture_file_path", null));
							// A procedure name containing "Start" or "Stop" turns UpdateService on
							// or off and records that in ufimobile.serviceRunning; a name
							// containing both starts the service and then stops it.
							if (procedure.contains("Start")) {
								Log.d(logTag, " start auto status ");
								ufimobile.serviceRunning = true;									
								startService(new Intent(WebPrompt.this,
					                UpdateService.class));
							}			    		
							if (procedure.contains("Stop")) {
								ufimobile.serviceRunning = false;									
								stopService(new Intent(WebPrompt.this,
					                UpdateService.class));
							}
							// The saved "eventprompttext" entry is dropped once the event has been
							// handed to ConfirmEventTask.
							SharedPreferences.Editor editor = lastImgPrefs.edit();
							editor.remove("eventprompttext");
							editor.commit();
							// The progress dialog has to be dismissed on the main thread, so the
							// thread sends a message to handler instead of touching the dialog
							// itself.
							handler.sendEmptyMessage(0);
							// If ufimobile is already in the task, CLEAR_TOP closes every activity
							// above it, this screen included.
							Intent intent = new Intent(WebPrompt.this,
									ufimobile.class).setFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);		    					
					       };
					}.start();
			    }
				
			}
		});
		// onPreExecute runs at once on this thread and hides the prompt rows; the rest waits for
		// the reply. sendButton is already found at this point, and onPostExecute may disable it.
		new PromptLoadTask().execute(1); 
		consigneeLabel = (TextView) findViewById(R.id.textViewConsignee);
		consigneeLabel.setText("Name:");
		consigneeLabel.setTextColor(ufimobile.textColor);
        consigneeEdit = (EditText) findViewById(R.id.editTextConsignee);	
		consigneeEdit.addTextChangedListener(new TextWatcher() {
		// Each edit stores the upper-cased name under "Consignee", or removes that key when the
		// field is empty. Send is enabled once a capture has also been made.
		public void afterTextChanged(Editable s) {
			nameEntered = true;
			SharedPreferences myprefs = getSharedPreferences("uFollowit", 0);
			SharedPreferences.Editor editor = myprefs.edit();
			consigneeName = s.toString().toUpperCase();
			if  (s.toString().length() == 0) {
                editor.remove("Consignee").commit();        		
			} else {
                editor.putString("Consignee", s.toString().toUpperCase()).commit();				
			}
			Log.d(logTag, "nameET " + consigneeName);	
			if (captured && nameEntered) {
				sendButton.setEnabled(true);
			}
		}	
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) { 
		}
		});
		captureButton = (Button) findViewById(R.id.CaptureButton);
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// captured becomes true when the button is pressed, and is set again from the saved
				// file when Capture returns (onActivityResult, request 1).
				captured = true;
				Log.d(logTag, "haveGPS " + String.valueOf(haveGps));
				if (captured && nameEntered) {
					sendButton.setEnabled(true);
				}
				Intent intent = new Intent(WebPrompt.this, Capture.class);
				// Request code 1 is how onActivityResult recognises the return from Capture.
				startActivityForResult(intent, 1);
			}
		});     	
		
        logoView = (ImageView)findViewById(R.id.ImageView01);
	            
        try {
            // The logo is a Base64 string in preferences. Bad Base64 throws
            // IllegalArgumentException, which is logged and leaves the layout's image. If the
            // decoded bytes are not an image, decodeByteArray returns null and the view shows
            // nothing.
            String clientLogo = sharedPrefs.getString("client_logo", "");
            if (clientLogo.length() > 0) {// Client logo is set
            	byte[] decodedBytes = Base64.decode(clientLogo, Base64.DEFAULT);
            	Log.d(logTag, "between");
				final Bitmap decodedBMP = BitmapFactory.decodeByteArray(decodedBytes,
						0, decodedBytes.length);
	             logoView.setImageBitmap(decodedBMP);
            } else {
                logoView.setImageResource(R.drawable.logo);
            }        	
        } catch (IllegalArgumentException e) {
    		Log.d(logTag,e + " ");
        } catch (Exception e) {
        	e.printStackTrace();
    		Log.d(logTag,e + " ");
        }
        Log.d(logTag, "EventData2   " + AppState.eventFieldValues[0] + "   " + AppState.eventFieldValues[1] + "   " + AppState.eventFieldValues[2] );

    }

	/**
	 * Created with the activity on the main thread, so handleMessage runs there even when the send
	 * thread posts the message.
	 */
	private Handler handler = new Handler()
    {
	 @Override
	public void handleMessage(Message msg)
	    {
			progressDialog.dismiss();
	    }
     };
     
	/**
	 * A scan result goes into the field whose scan button started it (ufimobile.scanFieldNumber).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 1 is the signature capture, which returns no result code: the signature counts
		// only when its saved file exists (a sent event deletes it).
		if (requestCode == 1) {
			captured = Capture.signatureSaved(this);
			sendButton.setEnabled(captured && nameEntered);
		}
		// Any OK result is offered to zxing, which returns null for requests it did not start.
		if (resultCode == RESULT_OK) {
			com.google.zxing.integration.android.IntentResult scanningResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanningResult != null) {
				String scanContent = scanningResult.getContents();
				// setText fires the field's TextWatcher, which copies the scanned text into
				// eventFieldValues.
				if (ufimobile.scanFieldNumber == 1) {
					eventText1.setText(scanContent);
				}
				if (ufimobile.scanFieldNumber == 2) {
					eventText2.setText(scanContent);
				}
				if (ufimobile.scanFieldNumber == 3) {
					eventText3.setText(scanContent);
				}
				if (ufimobile.scanFieldNumber == 4) {
					eventText4.setText(scanContent);
				}
				if (ufimobile.scanFieldNumber == 5) {
					eventText5.setText(scanContent);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are built once and reused, so the message is refreshed here on every
		// showDialog(12) with the current promptTitle and promptMessage.
		if (id == 12) {
			((AlertDialog) dialog).setMessage(String.format(getString(R.string.mask_error_msg), promptTitle, promptMessage));
		}
	}

	/**
	 * Dialog 12 is the mask error shown by Send, naming the prompt and its hint.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 12) {
			// The Ok button has no action of its own; pressing it only closes the dialog.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.mask_error_title)
				.setMessage(String.format(getString(R.string.mask_error_msg), promptTitle, promptMessage))
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The location updates requested in onCreate end with the screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public void onLocationChanged(Location newLocation) {
		// The map is never attached here, so skip the camera update without it
		if (map == null) {
			return;
		}
		// The camera moves straight to the fix, then animates to zoom level 12.
		double lat = newLocation.getLatitude();
		double lng = newLocation.getLongitude();

		LatLng ll = new LatLng(lat, lng);
	    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(ll));
	    map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(12.0F));
	}

	/**
	 * These three callbacks are required by LocationListener; provider changes are ignored.
	 */
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
     	
	/**
	 * Loads the prompts in three steps: it hides the rows first, fetches and parses the reply in
	 * the background, then builds the form on the main thread.
	 */
	protected class PromptLoadTask extends AsyncTask<Integer, Integer, Void> {
    	@Override
    	protected Void doInBackground(Integer ... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
    		Log.d(logTag, "check_webprompt");
		    Log.d(logTag, "URL " + url);
			// The request carries the url and the position given to the screen; postSoap sends it
			// to the same url.
			String xmlRequest = WebPromptFunctions.buildSoapRequest(url, position);
			Log.d(logTag, "XML " + xmlRequest);
			String result = WebPromptFunctions.postSoap(url, xmlRequest);
			Log.d(logTag, "Result " + result);
			HashMap<Integer, WebPromptFunctions.PromptEntry> parsed = WebPromptFunctions.parsePrompts(result);
			// A reply that does not parse leaves no prompts, as an empty reply does.
			promptResults = parsed != null ? parsed : new HashMap<Integer, WebPromptFunctions.PromptEntry>();
			Log.d(logTag, "check_webprompt" + promptResults.size() + "  " + url);
	       	return null;
    	}
    	
    	@Override
    	protected void onPreExecute() {
      		Log.d(logTag, "onpreexecute ");
    		
    		// Every prompt row, the name row and the capture button row stay hidden until the
    		// reply is handled.
    		hideRows(R.id.EventPrompt1TR, R.id.EventPrompt1TRSP, R.id.EventPrompt1TV);
    		hideRows(R.id.EventPrompt2TR, R.id.EventPrompt2TRSP, R.id.EventPrompt2TV);
    		hideRows(R.id.EventPrompt3TR, R.id.EventPrompt3TRSP, R.id.EventPrompt3TV);
    		hideRows(R.id.EventPrompt4TR, R.id.EventPrompt4TRSP, R.id.EventPrompt4TV);
    		hideRows(R.id.EventPrompt5TR, R.id.EventPrompt5TRSP, R.id.EventPrompt5TV);
    		TableRow tablerow = (TableRow) findViewById(R.id.ConsigneeTRSP);
    		tablerow.setVisibility(View.INVISIBLE);
    		TableRow tablerow2 = (TableRow) findViewById(R.id.ButtonTR1);
    		tablerow2.setVisibility(View.INVISIBLE);

    	}    	
    	
    	@Override
    	protected void onPostExecute(Void result){
            // Runs on the main thread after doInBackground has replaced promptResults, so the form
            // is built from the loaded prompts. Scan buttons and fields are set up before the
            // procedure is read.
            setupScanButtons();
            setupEventViews();
            Log.d(logTag, "promptresultsize " + promptResults.size() 
            		+ "  " + promptResults.keySet().toString()
            		+ "  " + (promptResults.containsKey(1) ? promptResults.get(1).getPrompt() : ""));
            Log.d(logTag, "appprocedure " + (promptResults.containsKey(0) ? promptResults.get(0).getPrompt() : defaultProcedure));
    		// Entry 0 of the reply carries the procedure name rather than a field prompt. A reply
    		// without it (an empty or failed one) keeps defaultProcedure, which the send routes on.
    		procedure = promptResults.containsKey(0) ? promptResults.get(0).prompt : defaultProcedure;
    		TableRow tablerow;
    		// LocationSign shows the name and capture rows and disables Send until both are done;
    		// other procedures remove those two rows from the table.
    		if (procedure.equals("LocationSign")) {
        		tablerow = (TableRow) findViewById(R.id.ConsigneeTRSP);
        		tablerow.setVisibility(View.VISIBLE);
        		tablerow = (TableRow) findViewById(R.id.ButtonTR1);
        		tablerow.setVisibility(View.VISIBLE);
    			sendButton.setEnabled(false);
    		} else {
        		TableLayout t1 = (TableLayout) findViewById(R.id.TableLayoutOrdDet);
        		tablerow = (TableRow)findViewById(R.id.ConsigneeTRSP);		
        		t1.removeView(tablerow);
        		tablerow = (TableRow)findViewById(R.id.ButtonTR1);		
        		t1.removeView(tablerow);
    		}
    	}
   
 	}
	
}
