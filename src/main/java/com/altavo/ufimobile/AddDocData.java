/*
 * Collects up to five extra values for a document of the chosen type, checks them, and sends them
 * with the last captured image through ConfirmEventTask. onCreate builds the screen and calls
 * setupDocFields, which turns each field's mask into a text row, a list spinner or a scan button
 * and removes the rows a type does not use. Every input path writes into the shared static
 * AppState.docFieldValues: text watchers, spinner listeners, the typed-value dialogs and the scan
 * results in onActivityResult. The confirm listener reads that array, and it relies on
 * docFieldValues having five slots with indexes matching the five fields. Managed dialogs report
 * mask errors, a disabled location setting and motion, and onStart and onUserLeaveHint start and
 * stop the GPS listener.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects up to five extra values for a document of the type stored under "doc_type_choice" and
 * sends them with the last captured image file through ConfirmEventTask. Each field is driven by
 * its entry in AppState.docPromptMasks: a null mask means the field is not used, a mask starting
 * with "+" is a "|" separated choice list shown in a spinner, a mask equal to "*SCAN*" shows a
 * barcode scan button, and any other non-empty mask is a pattern the typed value must fully match.
 */
public class AddDocData extends Activity {
	
    private Button confirmButton;
    private Button scanButton1;
    private Button scanButton2;
    private Button scanButton3;
    private Button scanButton4;
    private Button scanButton5;
    private TextView titleView;
    private TextView headerView;
    private TextView promptView1;
    private TextView promptView2;
    private TextView promptView3;
    private TextView promptView4;
    private TextView promptView5;
    private EditText inputField1;
    private EditText inputField2;
    private EditText inputField3;
    private EditText inputField4;
    private EditText inputField5;
    private ImageView logoImageView;
    /**
     * Index 0 to 4 of the first field that failed its mask. The confirm listener sets it just
     * before showDialog(12), and both onCreateDialog and onPrepareDialog read it to name the
     * failing field.
     */
    private int errorFieldIndex = 0;
    /**
     * Set from the "doc_type_choice" preference on each confirm click. The dialog code indexes the
     * AppState tables with this field, not with the locals of the same name in onCreate and
     * setupDocFields, so it holds the right type only once confirm has run.
     */
    private int docTypeChoice = 0;    
    /**
     * Static, built in onCreate from the log_app_name resource plus "-AddDocData". The listeners
     * and dialogs read it for every log line.
     */
    private static String logTag; 
	/**
	 * Set to this activity in onCreate so the confirm listener, an anonymous class, can hand a
	 * Context to ConfirmEventTask.
	 */
	static Context appContext;
	/**
	 * Used only for list masks; the spinner and its adapter with the same number serve field N,
	 * and the listener writes slot N-1 of docFieldValues.
	 */
	private Spinner docTypeSpinner1;
	private Spinner docTypeSpinner2;
	private Spinner docTypeSpinner3;
	private Spinner docTypeSpinner4;
	private Spinner docTypeSpinner5;
    /**
     * Static and rebuilt by every setupDocFields call; the adapter of the same number lists these
     * choices first and then any typed values, and the spinner listeners read the adapter.
     */
    public static String[] spinnerValues1;
    public static ArrayAdapter<CharSequence> spinnerAdapter1;
    public static String[] spinnerValues2;
    public static ArrayAdapter<CharSequence> spinnerAdapter2;
    public static String[] spinnerValues3;
    public static ArrayAdapter<CharSequence> spinnerAdapter3;
    public static String[] spinnerValues4;
    public static ArrayAdapter<CharSequence> spinnerAdapter4;
    public static String[] spinnerValues5;
    public static ArrayAdapter<CharSequence> spinnerAdapter5;
	
	/**
	 * Callback for the results from barcode reader app 
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed scan returns another result code and leaves the field unchanged.
        // Request code 0, from the location settings dialog, matches none of the branches and is
        // ignored.
        if (resultCode == RESULT_OK) {
            // Request codes 1 to 5 match the scan buttons set up in onCreate, so code N fills
            // input field N.
            if (requestCode == 1) {
                // Handle successful scan
	            String contents = data.getStringExtra("SCAN_RESULT");
	            // setText fires the field's TextWatcher, which copies the scanned value into
	            // AppState.docFieldValues, so confirm sees scanned and typed values the same way. The
	            // 16 character length filter also applies here, so a longer scan is cut to 16
	            // characters.
	            inputField1.setText(contents);		              
            }
            // Same as field 1: the scan text goes through field 2's TextWatcher into slot 1, cut
            // by the same length filter.
            if (requestCode == 2) {
                // Handle successful scan
	            String contents = data.getStringExtra("SCAN_RESULT");
	            inputField2.setText(contents);		              
            }
            if (requestCode == 3) {
                // Handle successful scan
	            String contents = data.getStringExtra("SCAN_RESULT");
	            inputField3.setText(contents);		              
            }
            if (requestCode == 4) {
                // Handle successful scan
	            String contents = data.getStringExtra("SCAN_RESULT");
	            inputField4.setText(contents);		              
            }
            if (requestCode == 5) {
                // Handle successful scan
	            String contents = data.getStringExtra("SCAN_RESULT");
	            inputField5.setText(contents);		              
            }
        }
    }
    
    /**
     * onCreate Method that sets up the initial screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base call must run first so the activity is set up before setContentView and the
        // view lookups.
        super.onCreate(savedInstanceState);
        // Built per instance, but stored in a static field that all the anonymous listeners share.
        logTag=this.getResources().getString(R.string.log_app_name) + "-AddDocData";
        Log.d(logTag," AddDocData start ");
        appContext = this;
        // Must come before every findViewById call here and before setupDocFields, which looks up
        // rows and fields in this layout.
        setContentView(R.layout.adddocdata);
        
        confirmButton= (Button) findViewById(R.id.ConfirmButton);
        scanButton1= (Button) findViewById(R.id.ScanButton1);
        scanButton2= (Button) findViewById(R.id.ScanButton2);
        scanButton3= (Button) findViewById(R.id.ScanButton3);
        scanButton4= (Button) findViewById(R.id.ScanButton4);
        scanButton5= (Button) findViewById(R.id.ScanButton5);
        final View adddocLayout = findViewById(R.id.adddocLayout);
	    // Background gradient runs from ufimobile.bkgColor1 at the top to bkgColor2 at the bottom,
	    // with square corners.
	    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {ufimobile.bkgColor1, ufimobile.bkgColor2});
	    gd.setCornerRadius(0f);
	    gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    adddocLayout.setBackgroundDrawable(gd);
	    
        // The "uFollowit" private preferences hold doc_type_choice, lastimgfile and client_logo,
        // all read on this screen.
        SharedPreferences settings = getSharedPreferences("uFollowit", 0);
        
        Log.d(logTag,"confirmbutton");
        // Confirm Button Listener validates the entered data against the masks and submits it.
        confirmButton.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Read again on every click instead of reusing the value from onCreate, so the
        		// check uses whatever type is stored when the user confirms.
        		SharedPreferences settings = getSharedPreferences("uFollowit", 0);
                docTypeChoice = settings.getInt("doc_type_choice", 0);
                Log.d(logTag," "+AppState.docPromptMasks[docTypeChoice][0] + "   "+AppState.docPromptCounts[docTypeChoice]);
                // Stays true only if no checked field fails. A failure breaks out of the loop, so
                // only the first bad field is reported.
                boolean isAllMasksOK = true; 
                // For example, with masks {null, "+A|B", pattern, "*SCAN*", ""} only slot 2 is
                // checked; the list, scan, empty and null masks pass without any value test.
                for (int i = 0; i < 5; i++) {
	                 Log.d(logTag," "+AppState.docPromptMasks[docTypeChoice][i] + "   "+i + "    "+AppState.docFieldValues[i]);
	                 // A null mask marks an unused field, so it is skipped.
	                 if (AppState.docPromptMasks[docTypeChoice][i] != null) {
		                 // Only pattern masks are checked: list masks ("+"), empty masks and
		                 // "*SCAN*" masks accept any value, including an empty one.
		                 if (!AppState.docPromptMasks[docTypeChoice][i].startsWith("+") 
		                		 && !AppState.docPromptMasks[docTypeChoice][i].equals("") 
		                		 && !AppState.docPromptMasks[docTypeChoice][i].startsWith("*SCAN*")) {
			                 // A slot that no watcher or listener has written yet is null. It is
			                 // set to "" so it fails the empty check below.
			                 if (AppState.docFieldValues[i] == null) {
			                     AppState.docFieldValues[i] = "";
			                 } 
			                 // An empty value fails without running the pattern, records the index
			                 // for the dialog and stops the loop, so nothing is sent.
			                 if (AppState.docFieldValues[i].equals("")) { 
			                     errorFieldIndex = i;
			                     isAllMasksOK = false;
			                     showDialog(12);
			                     break;
			                 } else {
			                	 // The mask is turned into a regular expression by
			                	 // MaskRegex.buildRegex and compiled again on each click.
			                	 String mask = AppState.docPromptMasks[docTypeChoice][i];
			                	 Pattern pExp = Pattern.compile(MaskRegex.buildRegex(mask));
			                	 Matcher mExp = pExp.matcher(AppState.docFieldValues[i]);
			                	 // matches() needs the whole value to fit the pattern, not just a
			                	 // part of it, so extra leading or trailing characters fail.
			                	 if (!mExp.matches()) {
			                		 errorFieldIndex = i;
			                		 isAllMasksOK = false;
			                		 showDialog(12);
			                		 break;
			                	 }
			                 }
		                 }
	                 }
                 }
                 // Reached only when every checked slot passed; the data is then joined, the slots
                 // reset and the event sent.
                 if (isAllMasksOK) {
                     Log.d(logTag," adddocdata  pass");
	                 // The event that was selected on the main screen gives the web service name
	                 // sent below.
	                 int posForDetail = ufimobile.selectedPosition;
	                 // Path of the last captured image; "" if the preference was never written.
	                 String file = settings.getString("lastimgfile", "");
	                 Log.d(logTag," file "+file);
	                 String docData ="";
	                 // Joins the slots into one "|" separated string in field order.
	                 for (int i = 0; i<5; i++) {
		                 // Slot 0 always starts the string, even when its prompt is empty.
		                 if (i == 0) { 
		                	 docData = AppState.docFieldValues[i];
		                	 Log.d(logTag," adddocdata "+docData);
		                 } else {
		                	 // A later slot is added only when its prompt text is non-empty. For
		                	 // example, values "A1", "B2", "C3" with prompts "X", "Y", "" give
		                	 // "A1|B2".
		                	 if ((AppState.docPrompts[docTypeChoice][i] != null)&&!AppState.docPrompts[docTypeChoice][i].equals("")) {
		                         docData += "|" + AppState.docFieldValues[i];		                		 
		                	 }
		                 }
	                 }
	                 // A fresh array clears every slot, so the next document does not start with
	                 // these values. The TextWatchers write into whatever array AppState holds at
	                 // that moment.
	                 AppState.docFieldValues = new String[5];
	                 Log.d(logTag," adddocpcnt "+AppState.docPromptCounts[docTypeChoice]);
	                 Log.d(logTag," adddocdata end "+docData);
	                 // Arguments in order: event web service name, a type string built from
	                 // "AND+JPG+", the document type and the fixed tail "+0x0|0|0", the image
	                 // file, two empty strings, the joined values, and two more empty strings.
	                 new ConfirmEventTask(appContext).execute(
	                		 AppState.eventWsNames[posForDetail], 
	            			 "AND+JPG+"
	            			 +AppState.docTypes[docTypeChoice]
	            			 +"+0x0|0|0", 
	            			 file, 
	            			 "", 
	            			 "", 
	            			 docData, "", ""); 	            				
	    			// CLEAR_TOP returns to an ufimobile instance already on the stack and finishes
	    			// the activities above it, this one included.
	    			Intent i = new Intent(AddDocData.this, ufimobile.class);
	    			startActivity(i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
	        }
        });
        
        // Locals for the initial layout; the confirm listener reads these values again on its own.
        int posForDetail = ufimobile.selectedPosition;
        // The document type used to decide which scan buttons show.
        int docTypeChoice1 = settings.getInt("doc_type_choice", 0);
               
        Log.d(logTag,"titletextview");
        // Title Text View Prompt
        titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText("This Document requires additional data; Please type in the data or select the appropriate entry from the list provided.");
        titleView.setTextColor(ufimobile.textColor);
        
        Log.d(logTag,"docmask");
        // A scan button is hidden unless its mask is exactly "*SCAN*". A null mask leaves the
        // button as the layout sets it.
        if (AppState.docPromptMasks[docTypeChoice1][0] != null) { 
			if (!AppState.docPromptMasks[docTypeChoice1][0].equals("*SCAN*")) {
				scanButton1.setVisibility(View.GONE);
			}		        
        }
        if (AppState.docPromptMasks[docTypeChoice1][1] != null) { 
			if (!AppState.docPromptMasks[docTypeChoice1][1].equals("*SCAN*")) {
				scanButton2.setVisibility(View.GONE);
			}		        
        }
        if (AppState.docPromptMasks[docTypeChoice1][2] != null) { 
			if (!AppState.docPromptMasks[docTypeChoice1][2].equals("*SCAN*")) {
				scanButton3.setVisibility(View.GONE);
			}		        
        }
        if (AppState.docPromptMasks[docTypeChoice1][3] != null) { 
			if (!AppState.docPromptMasks[docTypeChoice1][3].equals("*SCAN*")) {
				scanButton4.setVisibility(View.GONE);
			}		        
        }
        if (AppState.docPromptMasks[docTypeChoice1][4] != null) { 
			if (!AppState.docPromptMasks[docTypeChoice1][4].equals("*SCAN*")) {
				scanButton5.setVisibility(View.GONE);
			}		        
        }
        Log.d(logTag,"scanbutton");
        // Each button starts the barcode scanner's SCAN action with its own request code, 1 to 5,
        // which onActivityResult uses to pick the field.
        scanButton1.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        		startActivityForResult(intent, 1);
        	}
        });  
        scanButton2.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        		startActivityForResult(intent, 2);
        	}
        });  
        scanButton3.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        		startActivityForResult(intent, 3);
        	}
        });  
        scanButton4.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        		startActivityForResult(intent, 4);
        	}
        });  
        scanButton5.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        		startActivityForResult(intent, 5);
        	}
        });  
        
        Log.d(logTag,"docprompttextview");
        // Header Text View
        headerView = (TextView) findViewById(R.id.HeaderTextView);
        headerView.setTextColor(ufimobile.textColor);
        // This local hides the field docTypeChoice for the rest of onCreate; the field stays 0
        // until confirm is clicked.
        int docTypeChoice = settings.getInt("doc_type_choice", 0);
        // The header names the type through AppState.docNames, indexed by the stored choice.
        String headerTitle = "DOC TYPE: "+AppState.docNames[docTypeChoice];
        headerView.setText(headerTitle);
        
        Log.d(logTag,"doctype "+docTypeChoice1);
        Log.d(logTag,"docprompt "+AppState.docPrompts[docTypeChoice1][0]);    

        // Builds the fields, spinners, prompts and row removals; it needs the views from
        // setContentView.
        setupDocFields();

        Log.d(logTag,"event name "+AppState.eventNames[posForDetail]);
        // Logo Image View
        logoImageView = (ImageView) findViewById(R.id.ImageView01);
        // The logo comes from a Base64 string in preferences, or from the built-in drawable when
        // none is stored.
        try {
	        String tempLogo = settings.getString("client_logo", "");
	        if (tempLogo.length() > 0) {
		        // Base64.decode throws IllegalArgumentException on malformed input, which is
		        // caught below.
		        byte[] imgLogoBytes = Base64.decode(tempLogo, Base64.DEFAULT);
		        Log.d(logTag,"between");
	  	        logoImageView.setImageBitmap(BitmapFactory.decodeByteArray(imgLogoBytes,0,imgLogoBytes.length));
	        } else {
	        	logoImageView.setImageResource(R.drawable.logo);
	        }
        } catch (IllegalArgumentException e) {
        	// On bad Base64 the image view keeps whatever the layout set, and the screen still
        	// opens.
        	Log.d(logTag,e+" ");
        } catch (Exception e) {
            // Any other failure, such as an error while decoding the bitmap, is logged and does
            // not stop onCreate.
            e.printStackTrace();
            Log.d(logTag,e+" ");	        	
        } 
    }
    
    
    /**
     * Builds the dialogs requested through showDialog.
     */
	@Override
	protected Dialog onCreateDialog(int id) {
        SharedPreferences settings=getSharedPreferences("uFollowit", 0);
        // Id 12 is the mask error shown by the confirm listener.
        if (id == 12) {
            // Prompt and prompt text of the failing field, read with the docTypeChoice field set
            // by confirm.
            String[] errorText = {AppState.docPrompts[docTypeChoice][errorFieldIndex], AppState.docPromptTexts[docTypeChoice][errorFieldIndex]}; 
        	// The String[] is passed as the varargs array, so its two entries fill the format's
        	// first and second arguments.
        	String inputErrorMsg = String.format(getString(R.string.mask_error_msg), errorText);
        	Log.d(logTag,"msg "+AppState.docPromptTexts[docTypeChoice][errorFieldIndex]+"  "+errorFieldIndex);
	        // OK only closes the dialog; the entered values stay so the user can correct the field
	        // and confirm again.
	        return new AlertDialog.Builder(this) 
	        		.setTitle(R.string.mask_error_title) 
	        		.setMessage(inputErrorMsg)
	        		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() { 
			            @Override
			            public void onClick(DialogInterface dialog, int whichButton) { 
			            	Log.d(logTag," dialogcancel ");
			            
			            } 
			        })
			        .create();
	    } else if (id == 8) { 
	        // Id 8 is shown by onStart when no location provider is enabled.
	        return new AlertDialog.Builder(this) 
	            .setTitle(R.string.gps_disabled) 
	                .setMessage(R.string.gps_disabled_msg) 
	                .setPositiveButton(R.string.gps_disabled_okay, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) { 
	                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
	                        // Request code 0 is not handled in onActivityResult, so returning from
	                        // the settings screen changes no field.
	                        startActivityForResult(myIntent, 0);
	                    } 
	                })
	                .create(); 
	    } else if (id == 3) { 
	        // Id 3 is shown by onStart while AppState.moving is set and the warning has not been
	        // accepted.
	        return new AlertDialog.Builder(this) 
	            .setTitle(R.string.phone_moving) 
	                .setMessage(R.string.phone_moving_msg) 
	                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() { 
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) { 
	            			// After this flag is set, later onStart calls no longer show the
	            			// warning.
	            			AppState.movingWarningAccepted = true;
	                    } 
	                })
	                .setNegativeButton(R.string.motiondisagree, new DialogInterface.OnClickListener() { 
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) { 
	                    	// Declining closes this screen without sending anything.
	                    	AddDocData.this.finish();
	                    } 
	                })
	                .create(); 
	    } else { 
	        // Any other id gets the pick-up confirmation, whose OK returns to the main screen.
	        return new AlertDialog.Builder(this) 
	            .setTitle(R.string.confirm_pick_up) 
	                .setMessage(R.string.pick_up_complete) 
	                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() { 
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) { 
			    			// Same return as after a send: CLEAR_TOP brings back the existing main
			    			// screen.
			    			Intent i = new Intent(AddDocData.this, ufimobile.class);
			    			startActivity(i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	                    } 
	                })
	                .create();
		} 
	}    

	/**
	 * Managed dialogs are built once per id and then reused, so the error text is rebuilt here
	 * each time the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { 
        // Without this update, a second mask error would show the first failing field's text
        // again.
        if (id == 12) {
            String[] errorText = {AppState.docPrompts[docTypeChoice][errorFieldIndex], AppState.docPromptTexts[docTypeChoice][errorFieldIndex]}; 
        	String inputErrorMsg = String.format(getString(R.string.mask_error_msg), errorText);
        	Log.d(logTag," updated message ");
           ((AlertDialog)dialog).setMessage(inputErrorMsg); 
		} 
	} 
    
	/**
	 * Sets up the five fields for the stored document type: hints, filters and watchers for text
	 * input, spinners for list masks, prompt labels, and removal of the rows a field does not use.
	 */
	public void setupDocFields() {
        // Read again here so the fields follow the stored type, not a value passed in.
        SharedPreferences settings=getSharedPreferences("uFollowit", 0);

		// Limit Input to alphanumeric
		InputFilter filter = new InputFilter() { 
			// Rejects the whole inserted chunk if any of its characters is not a letter, digit or
			// hyphen. Returning null keeps the input as typed.
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
			// Checks only the inserted range start..end of source, not the text already in the
			// field.
			for (int i = start; i < end; i++) { 
				if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != "-".charAt(0)) { 
					return ""; 
				} 
			} 
			return null; 
		}};

		// Same preference as in onCreate, so the fields and the header show the same type.
		int docTypeChoice = settings.getInt("doc_type_choice", 0);
		InputFilter[] filterArray = new InputFilter[1]; 
		filterArray[0] = filter;
		filterArray[0] = new InputFilter.LengthFilter(16); 
		
        // Input Fields
        inputField1 = (EditText) findViewById(R.id.adddocText1);
        // The hint shows the prompt text that the mask error dialog also quotes for this field.
        inputField1.setHint(AppState.docPromptTexts[docTypeChoice][0]);
		// Set the length filter.
        inputField1.setFilters(filterArray);
        // The watcher fires on typing and on setText, so scan results also reach slot 0.
        inputField1.addTextChangedListener(new TextWatcher() { 
			   	@Override
			   	public void afterTextChanged(Editable s) { 
					// The static AppState.docFieldValues array is what confirm validates and sends,
					// so every input path for field 1 must write slot 0.
					AppState.docFieldValues[0] = s.toString();
			   	} 
			   	@Override
			   	public void beforeTextChanged(CharSequence s, int start, 
			     	int count, int after) { 
			   	} 
			   	@Override
			   	public void onTextChanged(CharSequence s, int start, 
			     	int before, int count) { 
			   	} 
			 	}); 
        // Fields 2 to 5 repeat field 1's setup, each writing its own slot 1 to 4.
        inputField2 = (EditText) findViewById(R.id.adddocText2);
        inputField2.setHint(AppState.docPromptTexts[docTypeChoice][1]);
        inputField2.setFilters(filterArray);
        inputField2.addTextChangedListener(new TextWatcher() { 
			   	@Override
			   	public void afterTextChanged(Editable s) { 
					AppState.docFieldValues[1] = s.toString();
			   	} 
			   	@Override
			   	public void beforeTextChanged(CharSequence s, int start, 
			     	int count, int after) { 
			   	} 
			   	@Override
			   	public void onTextChanged(CharSequence s, int start, 
			     	int before, int count) { 
			   	} 
			 	}); 
        inputField3  = (EditText) findViewById(R.id.adddocText3);
        inputField3.setHint(AppState.docPromptTexts[docTypeChoice][2]);
        inputField3.setFilters(filterArray);
        inputField3.addTextChangedListener(new TextWatcher() { 
			   	@Override
			   	public void afterTextChanged(Editable s) { 
					AppState.docFieldValues[2] = s.toString();
			   	} 
			   	@Override
			   	public void beforeTextChanged(CharSequence s, int start, 
			     	int count, int after) { 
			   	} 
			   	@Override
			   	public void onTextChanged(CharSequence s, int start, 
			     	int before, int count) { 
			   	} 
			 	}); 
        inputField4  = (EditText) findViewById(R.id.adddocText4);
        inputField4.setHint(AppState.docPromptTexts[docTypeChoice][3]);
        inputField4.setFilters(filterArray);
        inputField4.addTextChangedListener(new TextWatcher() { 
			   	@Override
			   	public void afterTextChanged(Editable s) { 
					AppState.docFieldValues[3] = s.toString();
			   	} 
			   	@Override
			   	public void beforeTextChanged(CharSequence s, int start, 
			     	int count, int after) { 
			   	} 
			   	@Override
			   	public void onTextChanged(CharSequence s, int start, 
			     	int before, int count) { 
			   	} 
			 	}); 
        inputField5  = (EditText) findViewById(R.id.adddocText5);
        inputField5.setHint(AppState.docPromptTexts[docTypeChoice][4]);
        inputField5.setFilters(filterArray);
        inputField5.addTextChangedListener(new TextWatcher() { 
			   	@Override
			   	public void afterTextChanged(Editable s) { 
					AppState.docFieldValues[4] = s.toString();
			   	} 
			   	@Override
			   	public void beforeTextChanged(CharSequence s, int start, 
			     	int count, int after) { 
			   	} 
			   	@Override
			   	public void onTextChanged(CharSequence s, int start, 
			     	int before, int count) { 
			   	} 
			 	}); 
        
        // Spinners are looked up for all five fields, but only those with a "+" mask get an
        // adapter and a listener.
        docTypeSpinner1 = (Spinner) findViewById(R.id.adddocTypeSpinner1);
        docTypeSpinner2 = (Spinner) findViewById(R.id.adddocTypeSpinner2);
        docTypeSpinner3 = (Spinner) findViewById(R.id.adddocTypeSpinner3);
        docTypeSpinner4 = (Spinner) findViewById(R.id.adddocTypeSpinner4);
        docTypeSpinner5 = (Spinner) findViewById(R.id.adddocTypeSpinner5);
        
        Log.d(logTag, "docspinner mask"+AppState.docPromptMasks[docTypeChoice][0]);
        
        // Each field's spinner setup has its own try, so a failure in one is logged and the other
        // fields are still set up.
        try {

        // Only list masks reach this block; a null mask is checked first so startsWith is never
        // called on null.
        if ((AppState.docPromptMasks[docTypeChoice][0] != null)&&AppState.docPromptMasks[docTypeChoice][0].startsWith("+")) {
	        // replace removes every "+", not just the leading one, so a "+" inside a choice is
	        // removed too.
	        String tempSpinner = AppState.docPromptMasks[docTypeChoice][0].replace("+", "");
	        Log.d(logTag, "docmaskdata  "+tempSpinner);
	        // The entervalue string is added as the last choice; picking it opens the typed-value
	        // dialog.
	        tempSpinner = tempSpinner+"|"+getString(R.string.entervalue);
	        // split takes a regular expression, so the pipe is escaped. For example, "+A|B"
	        // becomes "A|B|<entervalue>" and then three entries.
	        spinnerValues1 = tempSpinner.split("\\|");
	        int totalEntries = spinnerValues1.length;
	        // Adapter that holds the list entries of the spinner.
	        spinnerAdapter1= new ArrayAdapter(this, android.R.layout.simple_spinner_item);
	        spinnerAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // The adapter is attached while empty; each add below updates the attached spinner.
	        docTypeSpinner1.setAdapter(spinnerAdapter1);
	        
	        // Loop through all of the strings that were put in the string variable.
	        for(int i=0; i < totalEntries; i++)
	        {
	           // Add the entry to the adapter.
	           spinnerAdapter1.add(spinnerValues1[i]);
	        }  
	        
	        // Set the prompt for the action.  This is what is displayed
	        // when the dialog box appears.
	        docTypeSpinner1.setPromptId(R.string.doc_type_prompt);
	        // Starts on the first real choice. The listener is attached after this call, and once
	        // the spinner reports its selection, slot 0 receives that choice without a tap.
	        docTypeSpinner1.setSelection(0);
                 
	        // Every selection, including the initial one and the one made after a typed value is
	        // added, goes through this listener.
	        docTypeSpinner1.setOnItemSelectedListener(new OnItemSelectedListener() { 
	
			     @Override
			     public void onItemSelected(AdapterView<?> parent, View view,  
		                 int position, long id) { 
			         Log.d(logTag, "adddocTypeSpinner1 not entervalue "+docTypeSpinner1.getSelectedItem()+"  - "+getString(R.string.entervalue));
			         // Compares the shown text, so any entry whose text equals the entervalue
			         // string opens the dialog.
			         if (docTypeSpinner1.getSelectedItem().equals(getString(R.string.entervalue))) {
			        	 
			        	 Log.d(logTag, "is entervalue");
				         // A new EditText per dialog, not limited by the field filters, so typed
				         // list values can hold any characters and any length.
				         final EditText input = new EditText(AddDocData.this);
				         new AlertDialog.Builder(AddDocData.this) 
				         	.setMessage(R.string.entervalue)  
				         	.setView(input)   
				          	.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
				          		@Override
				          		public void onClick(DialogInterface dialog, int whichButton) { 
				          			Editable tempVal = input.getText();
				          			Log.d(logTag, "text "+tempVal);
				          			// The typed value is added to the end of the adapter but not
				          			// to spinnerValues1. Selecting it calls this listener again,
				          			// which stores the same value from the adapter.
				          			spinnerAdapter1.add(tempVal);
				          			spinnerAdapter1.notifyDataSetChanged();
				          			// Selects the newly added last entry, which runs this listener
				          			// again through the else branch.
				          			docTypeSpinner1.setSelection(spinnerAdapter1.getCount()-1);
				          			// Stored directly as well, as that call comes only later.
				          			AppState.docFieldValues[0] = tempVal.toString();
				          		} 
				          	}) 
				          	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				          	  	@Override
				          	  	public void onClick(DialogInterface dialog, int whichButton) {}
				          	}).show(); 
			         } else {
			        	 // position indexes the adapter, which can be longer than spinnerValues1
			        	 // once values have been typed.
			        	 Log.d(logTag, "not entervalue "+position+"   "+spinnerAdapter1.getCount());
			        	 // Read from the adapter, not spinnerValues1, so a value typed earlier is
			        	 // stored again when it is picked again.
			        	 AppState.docFieldValues[0] = spinnerAdapter1.getItem(position).toString();
			        	 Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[0]);
			         }
			     } 
			
			     @Override
			     public void onNothingSelected(AdapterView<?> parent) { 
			         // Do nothing. 
			    }  
	        });
        }
           
        } catch (Exception e) {
            // The exception is printed and logged, and setup continues with the next field.
            e.printStackTrace();
            Log.d(logTag, e+" ");
        } 
        Log.d(logTag, "spinner2");
        
        try {
        // Field 2 repeats field 1's spinner setup and writes slot 1; fields 3 to 5 do the same for
        // slots 2 to 4.
        if ((AppState.docPromptMasks[docTypeChoice][1] != null)&&AppState.docPromptMasks[docTypeChoice][1].startsWith("+")) {
	        String tempSpinner = AppState.docPromptMasks[docTypeChoice][1].replace("+", "")+"|"+getString(R.string.entervalue);
	        Log.d(logTag, "docmaskdata  "+tempSpinner);
	        spinnerValues2 = tempSpinner.split("\\|");
	        int totalEntries = spinnerValues2.length;
	        // Adapter that holds the list entries of the spinner.
	        spinnerAdapter2= new ArrayAdapter(this, android.R.layout.simple_spinner_item);
	        spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        docTypeSpinner2.setAdapter(spinnerAdapter2);
	        
	        // Loop through all of the strings that were put in the string variable.
	        for(int i=0; i < totalEntries; i++)
	        {
	           // Add the entry to the adapter.
	           spinnerAdapter2.add(spinnerValues2[i]);
	            
	        }  
	        
	        // Set the prompt for the action.  This is what is displayed
	        // when the dialog box appears.
	        docTypeSpinner2.setPromptId(R.string.doc_type_prompt);
	        docTypeSpinner2.setSelection(0);
                 
	        docTypeSpinner2.setOnItemSelectedListener(new OnItemSelectedListener() { 
	
			     @Override
			     public void onItemSelected(AdapterView<?> parent, View view,  
		                 int position, long id) { 
			         Log.d(logTag, "adddocTypeSpinner2 not entervalue "+docTypeSpinner2.getSelectedItem()+"  - "+getString(R.string.entervalue));
			         if (docTypeSpinner2.getSelectedItem().equals(getString(R.string.entervalue))) {
				         final EditText input = new EditText(AddDocData.this);
				         new AlertDialog.Builder(AddDocData.this) 
				         	.setMessage(R.string.entervalue)  
				         	.setView(input)   
				          	.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
				          		@Override
				          		public void onClick(DialogInterface dialog, int whichButton) { 
				          			Editable tempVal = input.getText();
				          			Log.d(logTag, "text "+tempVal);
				          			spinnerAdapter2.add(tempVal);
				          			spinnerAdapter2.notifyDataSetChanged();
				          			docTypeSpinner2.setSelection(spinnerAdapter2.getCount()-1);
				          			AppState.docFieldValues[1] = tempVal.toString();
				          		} 
				          	}) 
				          	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				          	  	@Override
				          	  	public void onClick(DialogInterface dialog, int whichButton) {}
				          	}).show(); 
			         } else {
			        	 AppState.docFieldValues[1] = spinnerAdapter2.getItem(position).toString();
			        	 Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[1]);
			         }
			     } 
			
			     @Override
			     public void onNothingSelected(AdapterView<?> parent) { 
			         // Do nothing. 
			    }  
	        });
        }
           
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, e+" ");
        } 
        Log.d(logTag, "spinner3");
        
        try {

        if ((AppState.docPromptMasks[docTypeChoice][2] != null)&&AppState.docPromptMasks[docTypeChoice][2].startsWith("+")) {
	        String tempSpinner = AppState.docPromptMasks[docTypeChoice][2].replace("+", "")+"|"+getString(R.string.entervalue);
	        Log.d(logTag, "docmaskdata  "+tempSpinner);
	        spinnerValues3 = tempSpinner.split("\\|");
	        int totalEntries = spinnerValues3.length;
	        // Adapter that holds the list entries of the spinner.
	        spinnerAdapter3= new ArrayAdapter(this, android.R.layout.simple_spinner_item);
	        spinnerAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        docTypeSpinner3.setAdapter(spinnerAdapter3);
	        
	        // Loop through all of the strings that were put in the string variable.
	        for(int i=0; i < totalEntries; i++)
	        {
	           // Add the entry to the adapter.
	           spinnerAdapter3.add(spinnerValues3[i]);
	        }  
	        
	        // Set the prompt for the action.  This is what is displayed
	        // when the dialog box appears.
	        docTypeSpinner3.setPromptId(R.string.doc_type_prompt);
	        docTypeSpinner3.setSelection(0);
                 
	        docTypeSpinner3.setOnItemSelectedListener(new OnItemSelectedListener() { 
	
			     @Override
			     public void onItemSelected(AdapterView<?> parent, View view,  
		                 int position, long id) { 
			         Log.d(logTag, "adddocTypeSpinner3 not entervalue "+docTypeSpinner3.getSelectedItem()+"  - "+getString(R.string.entervalue));
			         if (docTypeSpinner3.getSelectedItem().equals(getString(R.string.entervalue))) {
				         final EditText input = new EditText(AddDocData.this);
				         new AlertDialog.Builder(AddDocData.this) 
				         	.setMessage(R.string.entervalue)  
				         	.setView(input)   
				          	.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
				          		@Override
				          		public void onClick(DialogInterface dialog, int whichButton) { 
				          			Editable tempVal = input.getText();
				          			Log.d(logTag, "text "+tempVal);
				          			spinnerAdapter3.add(tempVal);
				          			spinnerAdapter3.notifyDataSetChanged();
				          			docTypeSpinner3.setSelection(spinnerAdapter3.getCount()-1);
				          			AppState.docFieldValues[2] = tempVal.toString();
				          		} 
				          	}) 
				          	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				          	  	@Override
				          	  	public void onClick(DialogInterface dialog, int whichButton) {}
				          	}).show(); 
			         } else {
			        	 AppState.docFieldValues[2] = spinnerAdapter3.getItem(position).toString();
			        	 Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[2]);
			         }
			     } 
			
			     @Override
			     public void onNothingSelected(AdapterView<?> parent) { 
			         // Do nothing. 
			    }  
	        });
        }
           
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, e+" ");
        } 
        Log.d(logTag, "spinner4");
        
        try {

        if ((AppState.docPromptMasks[docTypeChoice][3] != null)&&AppState.docPromptMasks[docTypeChoice][3].startsWith("+")) {
	        String tempSpinner = AppState.docPromptMasks[docTypeChoice][3].replace("+", "")+"|"+getString(R.string.entervalue);
	        Log.d(logTag, "docmaskdata  "+tempSpinner);
	        spinnerValues4 = tempSpinner.split("\\|");
	        int totalEntries = spinnerValues4.length;
	        // Adapter that holds the list entries of the spinner.
	        spinnerAdapter4= new ArrayAdapter(this, android.R.layout.simple_spinner_item);
	        spinnerAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        docTypeSpinner4.setAdapter(spinnerAdapter4);
	        
	        // Loop through all of the strings that were put in the string variable.
	        for(int i=0; i < totalEntries; i++)
	        {
	           // Add the entry to the adapter.
	           spinnerAdapter4.add(spinnerValues4[i]);
	        }  
	        
	        // Set the prompt for the action.  This is what is displayed
	        // when the dialog box appears.
	        docTypeSpinner4.setPromptId(R.string.doc_type_prompt);
	        docTypeSpinner4.setSelection(0);
                 
	        docTypeSpinner4.setOnItemSelectedListener(new OnItemSelectedListener() { 
	
			     @Override
			     public void onItemSelected(AdapterView<?> parent, View view,  
		                 int position, long id) { 
			         Log.d(logTag, "adddocTypeSpinner4 not entervalue "+docTypeSpinner4.getSelectedItem()+"  - "+getString(R.string.entervalue));
			         if (docTypeSpinner4.getSelectedItem().equals(getString(R.string.entervalue))) {
				         final EditText input = new EditText(AddDocData.this);
				         new AlertDialog.Builder(AddDocData.this) 
				         	.setMessage(R.string.entervalue)  
				         	.setView(input)   
				          	.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
				          		@Override
				          		public void onClick(DialogInterface dialog, int whichButton) { 
				          			Editable tempVal = input.getText();
				          			Log.d(logTag, "text "+tempVal);
				          			spinnerAdapter4.add(tempVal);
				          			spinnerAdapter4.notifyDataSetChanged();
				          			docTypeSpinner4.setSelection(spinnerAdapter4.getCount()-1);
				          			AppState.docFieldValues[3] = tempVal.toString();
				          		} 
				          	}) 
				          	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				          	  	@Override
				          	  	public void onClick(DialogInterface dialog, int whichButton) {}
				          	}).show(); 
			         } else {
			        	 AppState.docFieldValues[3] = spinnerAdapter4.getItem(position).toString();
			        	 Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[3]);
			         }
			     } 
			
			     @Override
			     public void onNothingSelected(AdapterView<?> parent) { 
			         // Do nothing. 
			    }  
	        });
        }
           
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, e+" ");
        } 
        Log.d(logTag, "spinner5");
        
        try {

        if ((AppState.docPromptMasks[docTypeChoice][4] != null)&&AppState.docPromptMasks[docTypeChoice][4].startsWith("+")) {
	        String tempSpinner = AppState.docPromptMasks[docTypeChoice][4].replace("+", "")+"|"+getString(R.string.entervalue);
	        Log.d(logTag, "docmaskdata  "+tempSpinner);
	        spinnerValues5 = tempSpinner.split("\\|");
	        int totalEntries = spinnerValues5.length;
	        // Adapter that holds the list entries of the spinner.
	        spinnerAdapter5= new ArrayAdapter(this, android.R.layout.simple_spinner_item);
	        spinnerAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        docTypeSpinner5.setAdapter(spinnerAdapter5);
	        
	        // Loop through all of the strings that were put in the string variable.
	        for(int i=0; i < totalEntries; i++)
	        {
	           // Add the entry to the adapter.
	           spinnerAdapter5.add(spinnerValues5[i]);
	        }  
	        
	        // Set the prompt for the action.  This is what is displayed
	        // when the dialog box appears.
	        docTypeSpinner5.setPromptId(R.string.doc_type_prompt);
	        docTypeSpinner5.setSelection(0);
                 
	        docTypeSpinner5.setOnItemSelectedListener(new OnItemSelectedListener() { 
	
			     @Override
			     public void onItemSelected(AdapterView<?> parent, View view,  
		                 int position, long id) { 
			         Log.d(logTag, "adddocTypeSpinner5 not entervalue "+docTypeSpinner5.getSelectedItem()+"  - "+getString(R.string.entervalue));
			         if (docTypeSpinner5.getSelectedItem().equals(getString(R.string.entervalue))) {
				         final EditText input = new EditText(AddDocData.this);
				         new AlertDialog.Builder(AddDocData.this) 
				         	.setMessage(R.string.entervalue)  
				         	.setView(input)   
				          	.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
				          		@Override
				          		public void onClick(DialogInterface dialog, int whichButton) { 
				          			Editable tempVal = input.getText();
				          			Log.d(logTag, "text "+tempVal);
				          			spinnerAdapter5.add(tempVal);
				          			spinnerAdapter5.notifyDataSetChanged();
				          			docTypeSpinner5.setSelection(spinnerAdapter5.getCount()-1);
				          			AppState.docFieldValues[4] = tempVal.toString();
				          		} 
				          	}) 
				          	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				          	  	@Override
				          	  	public void onClick(DialogInterface dialog, int whichButton) {}
				          	}).show(); 
			         } else {
			        	 AppState.docFieldValues[4] = spinnerAdapter5.getItem(position).toString();
			        	 Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[4]);
			         }
			     } 
			
			     @Override
			     public void onNothingSelected(AdapterView<?> parent) { 
			         // Do nothing. 
			    }  
	        });
        }
           
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, e+" ");
        } 

		// Prompt Fields
        Log.d(logTag,"textview start");
        // Prompt labels come from AppState.docPrompts. Rows removed below keep their label text
        // but are no longer shown.
        promptView1 = (TextView) findViewById(R.id.docpromptTextView1);
        promptView1.setText(AppState.docPrompts[docTypeChoice][0]);
        promptView1.setTextColor(ufimobile.textColor);
        promptView2 = (TextView) findViewById(R.id.docpromptTextView2);
        promptView2.setText(AppState.docPrompts[docTypeChoice][1]);
        promptView2.setTextColor(ufimobile.textColor);
        promptView3 = (TextView) findViewById(R.id.docpromptTextView3);
        promptView3.setText(AppState.docPrompts[docTypeChoice][2]);
        promptView3.setTextColor(ufimobile.textColor);
        promptView4 = (TextView) findViewById(R.id.docpromptTextView4);
        promptView4.setText(AppState.docPrompts[docTypeChoice][3]);
        promptView4.setTextColor(ufimobile.textColor);
        promptView5 = (TextView) findViewById(R.id.docpromptTextView5);
        promptView5.setText(AppState.docPrompts[docTypeChoice][4]);
        promptView5.setTextColor(ufimobile.textColor);
        
        // Remove the table rows that the document type does not use.
        TableLayout Tablelayout = (TableLayout) findViewById(R.id.TableLayoutOrdDet);
        // Looked up early; the field 1 branches below may look it up again before removing it.
        TableRow promptTRemp1 = (TableRow) findViewById(R.id.DocPrompt1TR);
        
        // Each field has a label row (TV), a text input row (TR) and a spinner row (TRSP). A list
        // mask drops TR, any other non-null mask drops TRSP, and also TV and TR when the prompt is
        // empty, and a null mask drops all three.
        if (AppState.docPromptMasks[docTypeChoice][0] != null) {
        	Log.d(logTag,"-"+AppState.docPromptMasks[docTypeChoice][0]);
        	// For a list mask the label row and spinner row stay.
        	if (AppState.docPromptMasks[docTypeChoice][0].startsWith("+")) {
        		Log.d(logTag,"starts with plus "+AppState.docPromptMasks[docTypeChoice][0]);
                // A list mask uses the spinner row, so drop the text input row.
                TableRow promptTr1 = (TableRow) findViewById(R.id.DocPrompt1TR);
                Tablelayout.removeView(promptTr1);
        	} else {
                // A free text mask uses the text input row, so drop the spinner row.
                TableRow spinnerRow1 = (TableRow) findViewById(R.id.DocPrompt1TRSP);
                Tablelayout.removeView(spinnerRow1);
        		// An empty prompt hides the field, but a pattern mask would still be checked on
        		// confirm.
        		if (AppState.docPrompts[docTypeChoice][0].equals("")) {
                   TableRow promptTr1 = (TableRow) findViewById(R.id.DocPrompt1TV);
                   Tablelayout.removeView(promptTr1); 
                   promptTRemp1 = (TableRow) findViewById(R.id.DocPrompt1TR);
                   Tablelayout.removeView(promptTRemp1);        			
        		}
        	}
        } else {
        	// A null mask means the field is unused, so all three rows go.
        	TableRow promptTr1 = (TableRow) findViewById(R.id.DocPrompt1TV);
        	Tablelayout.removeView(promptTr1);        	
        	promptTr1 = (TableRow) findViewById(R.id.DocPrompt1TR);
        	Tablelayout.removeView(promptTr1); 
        	promptTr1 = (TableRow) findViewById(R.id.DocPrompt1TRSP);
        	Tablelayout.removeView(promptTr1); 
        }
        
        // Fields 2 to 5 follow the same removal rules as field 1.
        if (AppState.docPromptMasks[docTypeChoice][1] != null) {
        	if (AppState.docPromptMasks[docTypeChoice][1].startsWith("+")) {
                TableRow promptTr2 = (TableRow) findViewById(R.id.DocPrompt2TR);
                Tablelayout.removeView(promptTr2);
        	} else {
                TableRow spinnerRow2 = (TableRow) findViewById(R.id.DocPrompt2TRSP);
                Tablelayout.removeView(spinnerRow2);
                Log.d(logTag,"doc1 "+AppState.docPrompts[docTypeChoice][1]);
        		if (AppState.docPrompts[docTypeChoice][1].equals("")) {
                   TableRow promptTr2 = (TableRow) findViewById(R.id.DocPrompt2TV);
                   Tablelayout.removeView(promptTr2);   
                   promptTr2 = (TableRow) findViewById(R.id.DocPrompt2TR);
                   Tablelayout.removeView(promptTr2);   
        		}
        	}
        } else {
            TableRow promptTr2 = (TableRow) findViewById(R.id.DocPrompt2TV);
            Tablelayout.removeView(promptTr2);  
            promptTr2 = (TableRow) findViewById(R.id.DocPrompt2TR);
            Tablelayout.removeView(promptTr2);    
            promptTr2 = (TableRow) findViewById(R.id.DocPrompt2TRSP);
            Tablelayout.removeView(promptTr2);    
        }
        
        if (AppState.docPromptMasks[docTypeChoice][2] != null) {
        	if (AppState.docPromptMasks[docTypeChoice][2].startsWith("+")) {
                TableRow promptTr3 = (TableRow) findViewById(R.id.DocPrompt3TR);
                Tablelayout.removeView(promptTr3);
        	} else {
                TableRow promptTr3 = (TableRow) findViewById(R.id.DocPrompt3TRSP);
                Tablelayout.removeView(promptTr3);
        		if (AppState.docPrompts[docTypeChoice][2].equals("")) {
                   TableRow promptTr2 = (TableRow) findViewById(R.id.DocPrompt3TV);
                   Tablelayout.removeView(promptTr2);   
                   promptTr2 = (TableRow) findViewById(R.id.DocPrompt3TR);
                   Tablelayout.removeView(promptTr2);   
        		}
        	}
        } else {
            TableRow promptTr3 = (TableRow) findViewById(R.id.DocPrompt3TV);
            Tablelayout.removeView(promptTr3);  
            
            promptTr3 = (TableRow) findViewById(R.id.DocPrompt3TR);
            Tablelayout.removeView(promptTr3);   
            
            promptTr3 = (TableRow) findViewById(R.id.DocPrompt3TRSP);
            Tablelayout.removeView(promptTr3);    
        }
        
        if (AppState.docPromptMasks[docTypeChoice][3] != null) {
        	if (AppState.docPromptMasks[docTypeChoice][3].startsWith("+")) {
	            TableRow promptTr4 = (TableRow) findViewById(R.id.DocPrompt4TR);
	            Tablelayout.removeView(promptTr4);
        	} else {
	            TableRow promptTr4 = (TableRow) findViewById(R.id.DocPrompt4TRSP);
	            Tablelayout.removeView(promptTr4);
        		if (AppState.docPrompts[docTypeChoice][3].equals("")) {
                   TableRow promptTr2 = (TableRow) findViewById(R.id.DocPrompt4TV);
                   Tablelayout.removeView(promptTr2);   
                   promptTr2 = (TableRow) findViewById(R.id.DocPrompt4TR);
                   Tablelayout.removeView(promptTr2);   
        		}
        	}
        } else {
            TableRow promptTr4 = (TableRow) findViewById(R.id.DocPrompt4TV);
            Tablelayout.removeView(promptTr4);  
            promptTr4 = (TableRow) findViewById(R.id.DocPrompt4TR);
            Tablelayout.removeView(promptTr4);    
            promptTr4 = (TableRow) findViewById(R.id.DocPrompt4TRSP);
            Tablelayout.removeView(promptTr4);    
        }
        
        if (AppState.docPromptMasks[docTypeChoice][4] != null) {
        	if (AppState.docPromptMasks[docTypeChoice][4].startsWith("+")) {
	            TableRow promptTr5 = (TableRow) findViewById(R.id.DocPrompt5TR);
	            Tablelayout.removeView(promptTr5);
        	} else {
	            TableRow promptTr5 = (TableRow) findViewById(R.id.DocPrompt5TRSP);
	            Tablelayout.removeView(promptTr5);
        		if (AppState.docPrompts[docTypeChoice][4].equals("")) {
                   TableRow promptTr2 = (TableRow) findViewById(R.id.DocPrompt5TV);
                   Tablelayout.removeView(promptTr2);   
                   promptTr2 = (TableRow) findViewById(R.id.DocPrompt5TR);
                   Tablelayout.removeView(promptTr2);   
        		}
        	}
        } else {
            TableRow promptTr5 = (TableRow) findViewById(R.id.DocPrompt5TV);
            Tablelayout.removeView(promptTr5);  
            promptTr5 = (TableRow) findViewById(R.id.DocPrompt5TR);
            Tablelayout.removeView(promptTr5);  
            promptTr5 = (TableRow) findViewById(R.id.DocPrompt5TRSP);
            Tablelayout.removeView(promptTr5);    
        }
        
	}
	
    /**
     * Runs each time the screen becomes visible, so the GPS, motion and location checks repeat
     * after returning from another app or screen.
     */
    @Override
    public void onStart() {
        // The base call is made before the GPS listener and dialogs are started.
        super.onStart();
        
        // Start the GPS Listener.
        AppState.startGpsListener();

        // The motion warning is shown only while moving and only until it has been accepted once.
        if (AppState.moving) {    
            if(!AppState.movingWarningAccepted) {
	            Log.d(logTag," do "+AppState.moving);
	            showDialog(3);
	        }
        }
        
    	// LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers; null or empty
    	// means none.
    	String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

    	// Any enabled provider passes; otherwise dialog 8 offers the location settings.
    	if (provider != null && !provider.equals("")) {
    	         Log.v(logTag, " Location providers: "+provider);
    	 } else {
    	     showDialog(8);
    	 }
        
    }
            
    /**
     * Called when the user leaves by their own action, such as the home key, but not when this
     * activity opens the scanner or settings itself.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        
        Log.d(logTag," onUserLeaveHint ");
        
        // Stops the GPS listener that onStart started; the next onStart starts it again.
        AppState.stopGpsListener();
        
        // Lets the system choose the screen orientation again while the user is away from this
        // screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        	
    }
    
}
