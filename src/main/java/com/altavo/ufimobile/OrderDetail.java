/*
 * Shows the order-detail screen: up to eight configurable app fields, each shown either as a text
 * box or as a drop-down list, driven by labels, masks and values in the "uFollowit" shared
 * preferences. onCreate loads those preferences into static fields, builds the lists, hides
 * unneeded scan buttons, removes the rows of unused fields and attaches listeners that write each
 * list choice straight back to preferences. A scan button records its field number in scanTarget
 * and starts the scan intent with request code 4; onActivityResult copies the returned text into
 * that field's box. The Done button checks each masked text field against the regex MaskRegex
 * builds, shows one error dialog through onCreateDialog for the first mismatch, and otherwise
 * returns to the ufimobile screen.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most state here is public and static, so it is shared by every instance of this activity and can
 * be read by other classes. Each onCreate reloads it from preferences and overwrites whatever an
 * earlier instance left behind.
 */
public class OrderDetail extends Activity 
{
	
	 /**
	  * Id passed to showDialog and removeDialog. onCreateDialog builds the mask-error dialog only
	  * for this id and returns null for any other.
	  */
	 private static final int DIALOG_ERROR = 12;
	 /**
	  * Log tag. onCreate replaces this initial value with the app-name string resource plus the
	  * same suffix, so only logs written before onCreate use this literal.
	  */
	 private static String logTag = "ufimobile-OrderDetail";
	 /**
	  * Client name and id boxes. onCreate fills them from preferences and disables them, so they
	  * display values but take no input.
	  */
	 private EditText clientNameEdit, clientIdEdit;
     /**
      * Text boxes for app fields 1 to 8. onCreate finds them, and onActivityResult writes scan
      * results into the one chosen by scanTarget.
      */
     private       EditText field1Edit;
     private       EditText field2Edit;
     /**
      * Five fixed header labels. Their only setup is the text colour from ufimobile.textColor.
      */
     private TextView headerLabel1;
     private TextView headerLabel2;
     private TextView headerLabel3;
     private TextView headerLabel4;
     private TextView headerLabel5;
     /**
      * The done button validates the fields and returns to the ufimobile screen. The other button
      * opens Registration.
      */
     private Button doneButton;
     private Button advButton;
     private EditText    field3Edit;
     private EditText  field6Edit;
     private EditText field7Edit;
     private EditText field8Edit;
     private EditText   field4Edit;
     private EditText   field5Edit;
     /**
      * Phone number and e-mail are filled from preferences and then disabled. The e-mail box still
      * carries a watcher that writes its text back to preferences.
      */
     private EditText phoneNumEdit;
     private EditText emailEdit;
     /**
      * Label views for the text-box rows (Tv) and the spinner rows (Sp). Both sets show the same
      * appfieldN_label text, and onCreate removes whichever row a field does not use.
      */
     private TextView field1LabelTv;
     private TextView field2LabelTv;
     private TextView field3LabelTv;
     private TextView field4LabelTv;
     private TextView field5LabelTv;
     private TextView field6LabelTv;
     private TextView field7LabelTv;
     private TextView field8LabelTv;
     private TextView field1LabelSp;
     private TextView field2LabelSp;
     private TextView field3LabelSp;
     private TextView field4LabelSp;
     private TextView field5LabelSp;
     private TextView field6LabelSp;
     private TextView field7LabelSp;
     private TextView field8LabelSp;
     /**
      * Set in onCreate to true when the field's mask starts with "+". That means the field is
      * shown as a spinner and its text-box row is removed.
      */
     public static boolean field1IsList = false;
     public static boolean field2IsList = false;
     public static boolean field3IsList = false;
     public static boolean field4IsList = false;
     public static boolean field5IsList = false;
     public static boolean field6IsList = false;
     public static boolean field7IsList = false;
     public static boolean field8IsList = false;
     /**
      * Spinner and adapter pair for each field. An adapter is created only when the field's mask
      * starts with "+"; otherwise the static keeps whatever an earlier onCreate assigned, or null.
      */
     public static Spinner field1Spinner;
     public static ArrayAdapter<CharSequence> field1Adapter;
     public static Spinner field2Spinner;
     public static ArrayAdapter<CharSequence> field2Adapter;
     public static Spinner field3Spinner;
     public static ArrayAdapter<CharSequence> field3Adapter;
     public static Spinner field4Spinner;
     public static ArrayAdapter<CharSequence> field4Adapter;
     public static Spinner field5Spinner;
     public static ArrayAdapter<CharSequence> field5Adapter;
     public static Spinner field6Spinner;
     public static ArrayAdapter<CharSequence> field6Adapter;
     public static Spinner field7Spinner;
     public static ArrayAdapter<CharSequence> field7Adapter;
     public static Spinner field8Spinner;
     public static ArrayAdapter<CharSequence> field8Adapter;
     private static Context appContext;
     public boolean pending = false;
     /**
      * Masks come from appfieldN_mask and are "" when absent. A leading "+" makes the field a list
      * of "|"-separated items. "*SCAN*" keeps the field's scan button visible. Any "*" exempts the
      * field from validation. Any other non-empty mask is checked against MaskRegex on Done.
      */
     public static String field1Mask;
     public static String field2Mask;
     public static String field3Mask;
     public static String field4Mask;
     public static String field5Mask;
     public static String field6Mask;
     public static String field7Mask;
     public static String field8Mask;
     /**
      * Label and hint of the field that failed validation. Done sets them just before showDialog,
      * and onCreateDialog reads them to fill the message.
      */
     public static String errorLabel;
     public static String      errorHint;
     /**
      * Per-field text loaded from appfieldN_text. It is passed to ViewHelper.setupAppField and
      * used as the hint in the mask-error message.
      */
     public static String field1Text;
     public static String field2Text;
     public static String field3Text;
     public static String field4Text;
     public static String field5Text;
     public static String field6Text;
     public static String field7Text;
     public static String field8Text;
     /**
      * Spinner positions restored in onCreate. field1Choice is also updated on every
      * non-entervalue pick, so field 1's listener can tell a real change from a repeat of the
      * current item.
      */
     public static int field1Choice = 0;
     public static int field2Choice = 0;
     /**
      * Indexed 1 to 8 by field number; slot 0 is left unused here. onCreate loads fieldValues from
      * appfield1..appfield8, and the Done handler validates those entries.
      */
     public static String[] fieldValues = new String[9];
     public static String[] fieldCache = new String[9];
     
     // number ("1".."8") of the app field that receives the next scan result
     public static String scanTarget;
     
	/**
	 * Handles only request code 4, which every scan button uses, and only RESULT_OK. A cancelled
	 * scan or any other request code changes nothing.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == 4) 
    	{
    		if (resultCode == RESULT_OK)
    		{
    	       	// The scanned text is read from the SCAN_RESULT extra. A result equal to the
    	       	// literal "unknown" becomes an empty string, so the box is cleared rather than
    	       	// showing that word.
    	       	String scanResult = data.getStringExtra("SCAN_RESULT");
    	    	if (scanResult.equals("unknown"))
    	    	{
    	    		scanResult="";
    	    	}
    	    	// scanTarget was set by the button that started the scan, and at most one of these
    	    	// eight branches matches it. Only the text box changes here; this method writes
    	    	// nothing to preferences.
    	    	if (scanTarget.equals("1"))
    	    	{
    	    		field1Edit.setText(scanResult);
    	    	}
    	    	if (scanTarget.equals("2"))
    	    	{
    	    		field2Edit.setText(scanResult);
    	    	}
    	    	if (scanTarget.equals("3"))
    	    	{
    	    		field3Edit.setText(scanResult);
    	    	}
    	    	if (scanTarget.equals("4"))
    	    	{
    	    		field4Edit.setText(scanResult);
    	    	}
    	    	if (scanTarget.equals("5"))
    	    	{
    	    		field5Edit.setText(scanResult);
    	    	}
    	    	if (scanTarget.equals("6"))
    	    	{
    	    		field6Edit.setText(scanResult);
    	    	}
    	    	if (scanTarget.equals("7"))
    	    	{
    	    		field7Edit.setText(scanResult);
    	    	}
    	    	if (scanTarget.equals("8"))
    	    	{
    	    		field8Edit.setText(scanResult);
    	    	}
    		}
    	} //if (requestCode == 4)
	} //protected void onActivityResult(
	

	/**
	 * Builds the whole screen in one pass. setContentView must run before any findViewById. The
	 * masks and texts must be loaded into the statics before the spinner blocks, scan-button
	 * checks and row removal read them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Rebuilds the static log tag from the app-name resource, so all later logs, including
		// those from listeners, use it.
		logTag = getResources().getString(R.string.log_app_name) + "-OrderDetail";
		// Locks the screen to portrait, so a rotation does not recreate the activity.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.orderdetail);
		appContext = this;
		Log.d(logTag,"start orderdetail");
		new DeviceOrdersTask(this).execute();
	    View scrollView = findViewById(R.id.RegistrationSV);
	    // Background gradient runs top to bottom from ufimobile.bkgColor1 to ufimobile.bkgColor2,
	    // with square corners.
	    GradientDrawable shape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ ufimobile.bkgColor1, ufimobile.bkgColor2 });
	    shape.setCornerRadius(0f);
	    shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    scrollView.setBackgroundDrawable(shape);
	    // All settings on this screen live in the private "uFollowit" preference file. The
	    // listeners reopen the same file by name when they write.
	    SharedPreferences sharedPref = this.getSharedPreferences("uFollowit",MODE_PRIVATE);
		try 
		{
			// Title becomes the app name followed by " v" and the package's versionName. If the
			// package lookup throws, the stack trace is printed and the default title stays.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			setTitle(getString(R.string.app_name) + " v" + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(logTag,"start inputfilter");
		InputFilter filter = new InputFilter() 
		{
			public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) 
			{		
				for (int i = start; i < end; i++) 
				{
					if (!Character.isLetterOrDigit(s.charAt(i)) && (s.charAt(i) != "-".charAt(0))) 
					{
						return "";
					}
				}
				return null;
			}
		};	  		
		// Client name and id are display-only: filled from preferences, then disabled.
		clientNameEdit = (EditText)findViewById(R.id.ClientNameEditText);
		clientNameEdit.setText(sharedPref.getString("client_name",""));
		clientNameEdit.setEnabled(false);		
		clientIdEdit = (EditText)findViewById(R.id.ClientIDEditText);
		clientIdEdit.setText(sharedPref.getString("client_id",""));
		clientIdEdit.setEnabled(false);		
        // Each text-box label shows its appfieldN_label, or "" when absent. An empty label later
        // causes the field's rows to be removed altogether.
        field1LabelTv = (TextView)findViewById(R.id.AppField1LabelTV);
        field1LabelTv.setText(sharedPref.getString("appfield1_label",""));
        field2LabelTv = (TextView)findViewById(R.id.AppField2LabelTV);
        field2LabelTv.setText(sharedPref.getString("appfield2_label",""));
        field3LabelTv = (TextView)findViewById(R.id.AppField3LabelTV);
        field3LabelTv.setText(sharedPref.getString("appfield3_label",""));
        field4LabelTv = (TextView)findViewById(R.id.AppField4LabelTV);
        field4LabelTv.setText(sharedPref.getString("appfield4_label",""));
        field5LabelTv = (TextView)findViewById(R.id.AppField5LabelTV);
        field5LabelTv.setText(sharedPref.getString("appfield5_label",""));
        field6LabelTv = (TextView)findViewById(R.id.AppField6LabelTV);
        field6LabelTv.setText(sharedPref.getString("appfield6_label", ""));
        field7LabelTv = (TextView)findViewById(R.id.AppField7LabelTV);
        field7LabelTv.setText(sharedPref.getString("appfield7_label",""));
        field8LabelTv = (TextView)findViewById(R.id.AppField8LabelTV);
        field8LabelTv.setText(sharedPref.getString("appfield8_label",""));
        //spinner labels
        field1LabelSp = (TextView)findViewById(R.id.AppField1LabelSP);
        // Spinner rows get the same label text, so whichever row survives for a field shows the
        // same caption.
        field1LabelSp.setText(sharedPref.getString("appfield1_label",""));
        field2LabelSp = (TextView)findViewById(R.id.AppField2LabelSP);
        field2LabelSp.setText(sharedPref.getString("appfield2_label",""));
        field3LabelSp = (TextView)findViewById(R.id.AppField3LabelSP);
        field3LabelSp.setText(sharedPref.getString("appfield3_label",""));
        field4LabelSp = (TextView)findViewById(R.id.AppField4LabelSP);
        field4LabelSp.setText(sharedPref.getString("appfield4_label",""));
        field5LabelSp = (TextView)findViewById(R.id.AppField5LabelSP);
        field5LabelSp.setText(sharedPref.getString("appfield5_label",""));
        field6LabelSp = (TextView)findViewById(R.id.AppField6LabelSP);
        field6LabelSp.setText(sharedPref.getString("appfield6_label",""));
        field7LabelSp = (TextView)findViewById(R.id.AppField7LabelSP);
        field7LabelSp.setText(sharedPref.getString("appfield7_label",""));
        field8LabelSp = (TextView)findViewById(R.id.AppField8LabelSP);
        field8LabelSp.setText(sharedPref.getString("appfield8_label",""));
        // Header labels and spinner labels take the shared text colour here; the text-box labels
        // are coloured after the row removal further down.
        headerLabel1 = (TextView)findViewById(R.id.TextView01);
        headerLabel1.setTextColor(ufimobile.textColor);
        headerLabel2 = (TextView)findViewById(R.id.TextView02);    	        
        headerLabel2.setTextColor(ufimobile.textColor);
        headerLabel3 = (TextView)findViewById(R.id.TextView09);
        headerLabel3.setTextColor(ufimobile.textColor);
        headerLabel4 = (TextView)findViewById(R.id.TextView10);
        headerLabel4.setTextColor(ufimobile.textColor);
        headerLabel5 = (TextView)findViewById(R.id.TextView11);
        headerLabel5.setTextColor(ufimobile.textColor);
        field1LabelSp.setTextColor(ufimobile.textColor);
        field2LabelSp.setTextColor(ufimobile.textColor);
        field3LabelSp.setTextColor(ufimobile.textColor);
        field4LabelSp.setTextColor(ufimobile.textColor);
        field5LabelSp.setTextColor(ufimobile.textColor);
        field6LabelSp.setTextColor(ufimobile.textColor);
        field7LabelSp.setTextColor(ufimobile.textColor);
        field8LabelSp.setTextColor(ufimobile.textColor);
        Log.d(logTag,"label 1" + sharedPref.getString("appfield1_label",""));
        Log.d(logTag,"label 2" + sharedPref.getString("appfield2_label",""));
        Log.d(logTag,"label 3" + sharedPref.getString("appfield3_label",""));
        Log.d(logTag,"label 4" + sharedPref.getString("appfield4_label",""));
        Log.d(logTag,"label 5" + sharedPref.getString("appfield5_label",""));
        Log.d(logTag,"label 6" + sharedPref.getString("appfield6_label",""));
        Log.d(logTag,"label 7" + sharedPref.getString("appfield7_label",""));
        Log.d(logTag,"label 8" + sharedPref.getString("appfield8_label",""));
        Log.d(logTag,"start edittext");
        // Masks and per-field texts are loaded into the statics here. The spinner setup,
        // scan-button visibility and Done validation all read them from these statics, not from
        // preferences.
        field1Mask = sharedPref.getString("appfield1_mask","");
        field2Mask = sharedPref.getString("appfield2_mask","");
        field3Mask = sharedPref.getString("appfield3_mask","");
        field4Mask = sharedPref.getString("appfield4_mask","");
        field5Mask = sharedPref.getString("appfield5_mask","");
        field6Mask = sharedPref.getString("appfield6_mask", "");
        field7Mask = sharedPref.getString("appfield7_mask","");
        field8Mask = sharedPref.getString("appfield8_mask","");
        field1Text = sharedPref.getString("appfield1_text","");
        field2Text = sharedPref.getString("appfield2_text","");
        field3Text = sharedPref.getString("appfield3_text","");
        field4Text = sharedPref.getString("appfield4_text","");
        field5Text = sharedPref.getString("appfield5_text","");
        field6Text = sharedPref.getString("appfield6_text","");
        field7Text = sharedPref.getString("appfield7_text","");
        field8Text = sharedPref.getString("appfield8_text","");
        Log.d(logTag, "set 1edittext value  " + sharedPref.getString("appfield1", ""));
        Log.d(logTag, "set 2edittext value  " + sharedPref.getString("appfield2", ""));
        Log.d(logTag, "set 3edittext value  " + sharedPref.getString("appfield3", ""));
        Log.d(logTag, "set 4edittext value  " + sharedPref.getString("appfield4", ""));
        Log.d(logTag, "set 5edittext value  " + sharedPref.getString("appfield5", ""));
        Log.d(logTag, "set 6edittext value  " + sharedPref.getString("appfield6", ""));
        Log.d(logTag, "set 7edittext value  " + sharedPref.getString("appfield7", ""));
        Log.d(logTag, "set 8edittext value  " + sharedPref.getString("appfield8", ""));

        // Copies appfield1..appfield8 into fieldValues[1..8]. With a bound of 9, index 8 is the
        // last one written, which matches the array size of 9.
        for (int fldnum = 1; fldnum < 9; fldnum++)
        {
            fieldValues[fldnum]=sharedPref.getString("appfield"+fldnum, "");
        }
        for (int fldnum = 1; fldnum < 9; fldnum++)
        {
            Log.d(logTag, fldnum + "edittext value  " + fieldValues[fldnum]);
        }

        InputFilter[] FilterArray = new InputFilter[] { filter };
        FilterArray[0] = new InputFilter.LengthFilter(16);
        // A text box exists for every field even when the field will be shown as a spinner. The
        // unused row is removed further down.
        field1Edit = (EditText)findViewById(R.id.AppField1EditText);
        field2Edit = (EditText)findViewById(R.id.AppField2EditText);
        field3Edit = (EditText)findViewById(R.id.AppField3EditText);
        field4Edit = (EditText)findViewById(R.id.AppField4EditText);
        field5Edit = (EditText)findViewById(R.id.AppField5EditText);
        field6Edit = (EditText)findViewById(R.id.AppField6EditText);
        field7Edit = (EditText)findViewById(R.id.AppField7EditText);
        field8Edit = (EditText)findViewById(R.id.AppField8EditText);
        // Each text box is set up with its stored value, the filter array, its field text and its
        // field number. The same array object is passed to all eight calls.
        ViewHelper.setupAppField(field1Edit, sharedPref.getString("appfield1", ""), FilterArray, field1Text, 1);
        ViewHelper.setupAppField(field2Edit, sharedPref.getString("appfield2", ""), FilterArray, field2Text, 2);
        ViewHelper.setupAppField(field3Edit, sharedPref.getString("appfield3", ""), FilterArray, field3Text, 3);
        ViewHelper.setupAppField(field4Edit, sharedPref.getString("appfield4", ""), FilterArray, field4Text, 4);
        ViewHelper.setupAppField(field5Edit, sharedPref.getString("appfield5", ""), FilterArray, field5Text, 5);
        ViewHelper.setupAppField(field6Edit, sharedPref.getString("appfield6", ""), FilterArray, field6Text, 6);
        ViewHelper.setupAppField(field7Edit, sharedPref.getString("appfield7", ""), FilterArray, field7Text, 7);
        ViewHelper.setupAppField(field8Edit, sharedPref.getString("appfield8", ""), FilterArray, field8Text, 8);

        Log.d(logTag,"spinner start " + field1Mask);
        // The spinner is looked up even when field 1 is not a list. It is configured only when the
        // mask starts with "+".
        field1Spinner = (Spinner)findViewById(R.id.AppField1Spinner);
        Log.d(logTag,"spinner start0 ");
        if (field1Mask.startsWith("+"))
        {
        	Log.d(logTag,"spinner start1 ");
        	field1Adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            field1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Log.d(logTag,"spinner start2 ");
            // List items are the mask's "|"-separated entries followed by the entervalue string.
            // replace strips every "+", not only the leading one, and that includes any "+" in the
            // entervalue text. Example: mask "+Red|Blue" becomes "Red|Blue|" plus entervalue,
            // which splits into 3 items: Red, Blue and entervalue.
            String spMaskString = field1Mask + "|" + getString(R.string.entervalue);
            spMaskString = spMaskString.replace("+", "");
            Log.d(logTag,"spinner start3 ");
            // split takes a regex, so the bar must be escaped. A bare "|" would match the empty
            // string and split between every character.
            String[] cutList = spMaskString.split("\\|");
            Log.d(logTag,"spinner cut ");
            int entryIndex = 0;
        	// Entries are added in order, so adapter positions equal positions in cutList and the
        	// entervalue item is always last.
        	for (String entry : cutList)
            {
        		field1Adapter.add(cutList[entryIndex]);
        		entryIndex = entryIndex + 1;
            }
            Log.d(logTag,"spinner start ");
            field1Spinner.setAdapter(field1Adapter);
            Log.d(logTag,"spinner count " + field1Adapter.getCount() + "   " + sharedPref.getInt("appfield1_choice", 0));
            // A stored choice past the end of the list falls back to position 0, and field1Choice
            // follows it. Example: with 3 items and a stored choice of 3, the test 3 >= 3 holds,
            // so item 0 is selected.
            if (sharedPref.getInt("appfield1_choice", 0) >= field1Adapter.getCount())
            {
            	field1Spinner.setSelection(0);
            	field1Choice=0;
            }
            else
            {
              field1Spinner.setSelection(sharedPref.getInt("appfield1_choice", 0));
              field1Choice=sharedPref.getInt("appfield1_choice", 0);
            }
            // Picking an item does one of two things. If the item's text equals entervalue, it
            // opens a dialog for free text. Otherwise it saves the item's text and position under
            // appfield1 and appfield1_choice.
            field1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
            {
            	@Override
            	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
            	{
            		Log.d(logTag,"spinner value  " + field1Spinner.getSelectedItem() );
            		// The test compares text, so a mask entry spelled exactly like entervalue also
            		// opens the dialog.
            		if (field1Spinner.getSelectedItem().equals(getString(R.string.entervalue)))
            		{
                		Log.d(logTag,"spinner value entered entervalue ");
            			// The dialog holds a single-line box whose keyboard action is Done, for
            			// typing one value.
            			final EditText input = new EditText(OrderDetail.this);
            			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            			input.setSingleLine();
            			new AlertDialog.Builder(OrderDetail.this)
            			.setMessage(R.string.entervalue)
            			.setView(input)
            			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int whichButton) 
            				{
            					Editable value = input.getText();
                        		Log.d(logTag,"text " + value);
            					// Ok appends the typed text as a new item and selects it at index
            					// count - 1. Example: Red, Blue and entervalue plus a typed Green
            					// gives 4 items and selection 3. When that selection change is
            					// reported, this listener takes the else branch and stores Green
            					// with choice 3.
            					field1Adapter.add(value);
            					field1Adapter.notifyDataSetChanged();
            					// Typed items live only in this adapter. On the next onCreate the
            					// list is rebuilt from the mask, so a stored choice that pointed
            					// at a typed item is at or past the end and falls back to 0.
            					field1Spinner.setSelection(field1Adapter.getCount() - 1);
            				}
            			})
            			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            				// Cancel stores nothing, and the spinner stays on the entervalue item.
            				public void onClick(DialogInterface dialog, int id) 
            				{
            				}							
            			}).show();
            		}
            		else
            		{
                		Log.d(logTag,"spinner value not entervalue ");
                        // Each put is committed on its own with commit, which writes
                        // synchronously. The text and the position are therefore both stored
                        // before the total check runs.
                        SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                    	editor.putString("appfield1", field1Spinner.getSelectedItem().toString()).commit();
                    	editor.putInt("appfield1_choice", position).commit();
                        // Only field 1 clears the running total. Choosing an item other than
                        // entervalue and other than the current choice stores doctotal as 0 in
                        // both AppState.docTotal and the preferences. The spinner's report of the
                        // restored item when the screen opens is no new choice.
                        if (position != field1Choice) {
                            AppState.docTotal = 0;
                            editor.remove("doctotal").commit();
                            editor.putInt("doctotal", AppState.docTotal).commit();
                        }
            			// Example: a restored choice of 2 sets field1Choice to 2 at startup. The
            			// opening report of position 2 leaves the total alone. A later pick of 0
            			// clears the total and sets field1Choice to 0.
            			field1Choice=position;
            		}
            	}
            	@Override
            	public void onNothingSelected(AdapterView<?> parent) 
            	{
            		//no implementation required
            	}
            });
        }
        Log.d(logTag,"spinner start2 " + field2Mask);
        field2Spinner = (Spinner)findViewById(R.id.AppField2Spinner);
        // Field 2 follows the same list scheme as field 1 but never touches the running total.
        // field2Choice is set from the restored position, but its listener does not read it.
        if (field2Mask.startsWith("+"))
        {
        	field2Adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            field2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String spMaskString = field2Mask + "|" + getString(R.string.entervalue);
            spMaskString = spMaskString.replace("+", "");
            String[] cutList = spMaskString.split("\\|");
            int entryIndex = 0;
        	for (String entry : cutList)
            {
        		field2Adapter.add(cutList[entryIndex]);
        		entryIndex = entryIndex + 1;
            }
            field2Spinner.setAdapter(field2Adapter);
            Log.d(logTag,"spinner count " + field2Adapter.getCount() + "   " + sharedPref.getInt("appfield2_choice", 0));
            // Same bounds rule as field 1: a stored position at or past the item count selects
            // item 0.
            if (sharedPref.getInt("appfield2_choice", 0) >= field2Adapter.getCount())
            {
            	field2Spinner.setSelection(0);
            	field2Choice=0;
            }
            else
            {
              field2Spinner.setSelection(sharedPref.getInt("appfield2_choice", 0));
              field2Choice = sharedPref.getInt("appfield2_choice", 0);
            }
        	field2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        	{
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        		{
        			// Same entervalue handling as field 1: a text match opens the free-text
        			// dialog, and Ok appends and selects the typed value.
        			if (field2Spinner.getSelectedItem().equals(getString(R.string.entervalue)))
        			{
        				final EditText input = new EditText(OrderDetail.this);
        				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        				input.setSingleLine();
        				new AlertDialog.Builder(OrderDetail.this)
        				.setMessage(R.string.entervalue)
        				.setView(input)
        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) 
        					{
        						Editable value = input.getText();
        						field2Adapter.add(value);
        						field2Adapter.notifyDataSetChanged();
        						field2Spinner.setSelection(field2Adapter.getCount() - 1);
        					}
        				})
        				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
        				{
        					public void onClick(DialogInterface dialog, int id) 
        					{
        					}							
        				}).show();
        			}
        			else
        			{
                        // Stores the picked item's text and position. Items added through the
                        // dialog are Editables, and toString turns them into plain text for
                        // storage.
                        SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                        String[] cutList = field2Mask.split("\\|");
                    	editor.putString("appfield2", field2Spinner.getSelectedItem().toString()).commit();
                    	editor.putInt("appfield2_choice", position).commit();
        			}
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> parent) 
        		{
        			//no implementation required
        		}
        	});
        }
        Log.d(logTag,"spinner start3 " + field3Mask);
        field3Spinner = (Spinner)findViewById(R.id.AppField3Spinner);
        // Fields 3 to 8 repeat the same list setup. They restore the spinner position but keep no
        // fieldNChoice variable.
        if (field3Mask.startsWith("+"))
        {
        	field3Adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            field3Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String spMaskString = field3Mask + "|" + getString(R.string.entervalue);
            spMaskString = spMaskString.replace("+", "");
            String[] cutList = spMaskString.split("\\|");
            int entryIndex = 0;
        	for (String entry : cutList)
            {
        		field3Adapter.add(cutList[entryIndex]);
        		entryIndex = entryIndex + 1;
            }
        	field3Spinner.setAdapter(field3Adapter);
            Log.d(logTag,"spinner count " + field3Adapter.getCount() + "   " + sharedPref.getInt("appfield3_choice", 0));
            // A stored position at or past the item count selects item 0.
            if (sharedPref.getInt("appfield3_choice", 0) >= field3Adapter.getCount())
            {
            	field3Spinner.setSelection(0);
            }
            else
            {
            	field3Spinner.setSelection(sharedPref.getInt("appfield3_choice", 0));
            }
        	field3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        	{
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        		{
        			if (field3Spinner.getSelectedItem().equals(getString(R.string.entervalue)))
        			{
        				final EditText input = new EditText(OrderDetail.this);
        				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        				input.setSingleLine();
        				new AlertDialog.Builder(OrderDetail.this)
        				.setMessage(R.string.entervalue)
        				.setView(input)
        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) 
        					{
        						Editable value = input.getText();
        						field3Adapter.add(value);
        						field3Adapter.notifyDataSetChanged();
        						field3Spinner.setSelection(field3Adapter.getCount() - 1);
        					}
        				})
        				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) 
        					{
        					}							
        				}).show();
        			}
        			else
        			{
                        // Write-back for field 3 under appfield3 and appfield3_choice, each
                        // committed on its own.
                        SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                        String[] cutList = field3Mask.split("\\|");
                    	editor.putString("appfield3", field3Spinner.getSelectedItem().toString()).commit();
                    	editor.putInt("appfield3_choice", position).commit();
        			}
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> parent) 
        		{
        			//no implementation required
        		}
        	});
        }
        Log.d(logTag,"spinner start4 " + field4Mask);
        field4Spinner = (Spinner)findViewById(R.id.AppField4Spinner);
        // Field 4 list follows the same rules: items come from the "+" mask plus entervalue, and
        // picks are written to appfield4 and appfield4_choice.
        if (field4Mask.startsWith("+"))
        {
        	field4Adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            field4Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String spMaskString = field4Mask + "|" + getString(R.string.entervalue);
            spMaskString = spMaskString.replace("+", "");
            String[] cutList = spMaskString.split("\\|");
            int entryIndex = 0;
        	for (String entry : cutList)
            {
        		field4Adapter.add(cutList[entryIndex]);
        		entryIndex = entryIndex + 1;
            }
        	field4Spinner.setAdapter(field4Adapter);
            Log.d(logTag,"spinner count " + field4Adapter.getCount() + "   " + sharedPref.getInt("appfield4_choice", 0));
            if (sharedPref.getInt("appfield4_choice", 0) >= field4Adapter.getCount())
            {
            	field4Spinner.setSelection(0);
            }
            else
            {
            	field4Spinner.setSelection(sharedPref.getInt("appfield4_choice", 0));
            }
        	field4Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        	{
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        		{
        			// An entervalue pick opens the free-text dialog; Ok appends the text to
        			// field4Adapter and selects it.
        			if (field4Spinner.getSelectedItem().equals(getString(R.string.entervalue)))
        			{
        				final EditText input = new EditText(OrderDetail.this);
        				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        				input.setSingleLine();
        				new AlertDialog.Builder(OrderDetail.this)
        				.setMessage(R.string.entervalue)
        				.setView(input)
        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) 
        					{
        						Editable value = input.getText();
        						field4Adapter.add(value);
        						field4Adapter.notifyDataSetChanged();
        						field4Spinner.setSelection(field4Adapter.getCount() - 1);
        					}
        				})
        				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) 
        					{
        					}							
        				}).show();
        			}
        			else
        			{
                        // Write-back for field 4 under appfield4 and appfield4_choice.
                        SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                        String[] cutList = field4Mask.split("\\|");
                    	editor.putString("appfield4", field4Spinner.getSelectedItem().toString()).commit();
                    	editor.putInt("appfield4_choice", position).commit();
        			}
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> parent) 
        		{
        			//no implementation required
        		}
        	});
        }
        Log.d(logTag,"spinner start5 " + field5Mask);
        field5Spinner = (Spinner)findViewById(R.id.AppField5Spinner);
        // Field 5 list follows the same scheme, with picks written to appfield5 and
        // appfield5_choice.
        if (field5Mask.startsWith("+"))
        {
        	field5Adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            field5Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String spMaskString = field5Mask + "|" + getString(R.string.entervalue);
            spMaskString = spMaskString.replace("+", "");
            String[] cutList = spMaskString.split("\\|");
            int entryIndex = 0;
        	for (String entry : cutList)
            {
        		field5Adapter.add(cutList[entryIndex]);
        		entryIndex = entryIndex + 1;
            }
        	field5Spinner.setAdapter(field5Adapter);
            Log.d(logTag,"spinner count " + field5Adapter.getCount() + "   " + sharedPref.getInt("appfield5_choice", 0));
            // A stored position at or past the item count selects item 0.
            if (sharedPref.getInt("appfield5_choice", 0) >= field5Adapter.getCount())
            {
            	field5Spinner.setSelection(0);
            }
            else
            {
            	field5Spinner.setSelection(sharedPref.getInt("appfield5_choice", 0));
            }
        	field5Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        	{
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        		{
        			if (field5Spinner.getSelectedItem().equals(getString(R.string.entervalue)))
        			{
        				final EditText input = new EditText(OrderDetail.this);
        				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        				input.setSingleLine();
        				new AlertDialog.Builder(OrderDetail.this)
        				.setMessage(R.string.entervalue)
        				.setView(input)
        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) 
        					{
        						Editable value = input.getText();
        						field5Adapter.add(value);
        						field5Adapter.notifyDataSetChanged();
        						field5Spinner.setSelection(field5Adapter.getCount() - 1);
        					}
        				})
        				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) 
        					{
        					}							
        				}).show();
        			}
        			else
        			{
                        // Write-back for field 5 under appfield5 and appfield5_choice.
                        SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                        String[] cutList = field5Mask.split("\\|");
                    	editor.putString("appfield5", field5Spinner.getSelectedItem().toString()).commit();
                    	editor.putInt("appfield5_choice", position).commit();
        			}
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> parent) 
        		{
        			//no implementation required
        		}
        	});
        }
        Log.d(logTag,"spinner start6 " + field6Mask);
        field6Spinner = (Spinner)findViewById(R.id.AppField6Spinner);
        // Field 6 list follows the same scheme, with picks written to appfield6 and
        // appfield6_choice.
        if (field6Mask.startsWith("+"))
        {
        	field6Adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            field6Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String spMaskString = field6Mask + "|" + getString(R.string.entervalue);
            spMaskString = spMaskString.replace("+", "");
            String[] cutList = spMaskString.split("\\|");
            int entryIndex = 0;
        	for (String entry : cutList)
            {
        		field6Adapter.add(cutList[entryIndex]);
        		entryIndex = entryIndex + 1;
            }
        	field6Spinner.setAdapter(field6Adapter);
            Log.d(logTag,"spinner count " + field6Adapter.getCount() + "   " + sharedPref.getInt("appfield6_choice", 0));
            field6Spinner.setSelection(sharedPref.getInt("appfield6_choice", 0));
            if (sharedPref.getInt("appfield6_choice", 0) >= field6Adapter.getCount())
            {
            	field6Spinner.setSelection(0);
            }
            else
            {
            	field6Spinner.setSelection(sharedPref.getInt("appfield6_choice", 0));
            }
        	// Field 6's listener also logs the selected item, the branch taken, and the item
        	// counts before and after Ok.
        	field6Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        	{
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        		{
            		Log.d(logTag,"6 onitemselected " + getString(R.string.entervalue)+"      " + field6Spinner.getSelectedItem());
        			if (field6Spinner.getSelectedItem().equals(getString(R.string.entervalue)))
        			{
                		Log.d(logTag,"if ");
        				final EditText input = new EditText(OrderDetail.this);
        				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        				input.setSingleLine();
        				new AlertDialog.Builder(OrderDetail.this)
        				.setMessage(R.string.entervalue)
        				.setView(input)
        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) 
        					{
                        		// Logs the spinner's count before the add and both counts after
                        		// it, which shows the adapter change reaching the spinner once
                        		// notifyDataSetChanged has run.
                        		Log.d(logTag,"on click " + field6Spinner.getCount());
        						Editable value = input.getText();
        						field6Adapter.add(value);
        						field6Adapter.notifyDataSetChanged();
        						Log.d(logTag,"added " + field6Spinner.getCount() +"  " + field6Adapter.getCount());
        						field6Spinner.setSelection(field6Adapter.getCount() - 1);
        					}
        				})
        				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) 
        					{
        					}							
        				}).show();
        			}
        			else
        			{
                		Log.d(logTag,"else " + field6Spinner.getSelectedItem().toString());
                        // Write-back for field 6 under appfield6 and appfield6_choice.
                        SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                        String[] cutList = field6Mask.split("\\|");
                    	editor.putString("appfield6", field6Spinner.getSelectedItem().toString()).commit();
                    	editor.putInt("appfield6_choice", position).commit();
        			}
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> parent) 
        		{
        			//no implementation required
        		}
        	});
        }
        Log.d(logTag,"spinner start7 " + field7Mask);
        field7Spinner = (Spinner)findViewById(R.id.AppField7Spinner);
        // Field 7 list follows the same scheme, with picks written to appfield7 and
        // appfield7_choice.
        if (field7Mask.startsWith("+"))
        {
        	field7Adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            field7Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String spMaskString = field7Mask + "|" + getString(R.string.entervalue);
            spMaskString = spMaskString.replace("+", "");
            String[] cutList = spMaskString.split("\\|");
            int entryIndex = 0;
        	for (String entry : cutList)
            {
        		field7Adapter.add(cutList[entryIndex]);
        		entryIndex = entryIndex + 1;
            }
        	field7Spinner.setAdapter(field7Adapter);
            Log.d(logTag,"spinner count " + field7Adapter.getCount() + "   " + sharedPref.getInt("appfield7_choice", 0));
            if (sharedPref.getInt("appfield7_choice", 0) >= field7Adapter.getCount())
            {
            	field7Spinner.setSelection(0);
            }
            else
            {
            	field7Spinner.setSelection(sharedPref.getInt("appfield7_choice", 0));
            }
        	field7Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        	{
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        		{
        			if (field7Spinner.getSelectedItem().equals(getString(R.string.entervalue)))
        			{
        				final EditText input = new EditText(OrderDetail.this);
        				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        				input.setSingleLine();
        				new AlertDialog.Builder(OrderDetail.this)
        				.setMessage(R.string.entervalue)
        				.setView(input)
        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) 
        					{
        						Editable value = input.getText();
        						field7Adapter.add(value);
        						field7Adapter.notifyDataSetChanged();
        						field7Spinner.setSelection(field7Adapter.getCount() - 1);
        					}
        				})
        				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) 
        					{
        					}							
        				}).show();
        			}
        			else
        			{
                        // Write-back for field 7 under appfield7 and appfield7_choice.
                        SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                        String[] cutList = field7Mask.split("\\|");
                    	editor.putString("appfield7", field7Spinner.getSelectedItem().toString()).commit();
                    	editor.putInt("appfield7_choice", position).commit();
        			}
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> parent) 
        		{
        			//no implementation required
        		}
        	});
        }
        Log.d(logTag,"spinner start8 " + field8Mask);
        field8Spinner = (Spinner)findViewById(R.id.AppField8Spinner);
        // Field 8 list follows the same scheme, with picks written to appfield8 and
        // appfield8_choice.
        if (field8Mask.startsWith("+"))
        {
        	field8Adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            field8Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String spMaskString = field8Mask + "|" + getString(R.string.entervalue);
            spMaskString = spMaskString.replace("+", "");
            String[] cutList = spMaskString.split("\\|");
            int entryIndex = 0;
        	for (String entry : cutList)
            {
        		field8Adapter.add(cutList[entryIndex]);
        		entryIndex = entryIndex + 1;
            }
        	field8Spinner.setAdapter(field8Adapter);
            Log.d(logTag,"spinner count " + field8Adapter.getCount() + "   " + sharedPref.getInt("appfield8_choice", 0));
            if (sharedPref.getInt("appfield8_choice", 0) >= field8Adapter.getCount())
            {
            	field8Spinner.setSelection(0);
            }
            else
            {
            	field8Spinner.setSelection(sharedPref.getInt("appfield8_choice", 0));
            }
        	field8Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        	{
        		@Override
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        		{
        			if (field8Spinner.getSelectedItem().equals(getString(R.string.entervalue)))
        			{
        				final EditText input = new EditText(OrderDetail.this);
        				input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        				input.setSingleLine();
        				new AlertDialog.Builder(OrderDetail.this)
        				.setMessage(R.string.entervalue)
        				.setView(input)
        				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) 
        					{
        						Editable value = input.getText();
        						field8Adapter.add(value);
        						field8Adapter.notifyDataSetChanged();
        						field8Spinner.setSelection(field8Adapter.getCount() - 1);
        					}
        				})
        				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) 
        					{
        					}							
        				}).show();
        			}
        			else
        			{
                        // Write-back for field 8 under appfield8 and appfield8_choice.
                        SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                        String[] cutList = field8Mask.split("\\|");
                    	editor.putString("appfield8", field8Spinner.getSelectedItem().toString()).commit();
                    	editor.putInt("appfield8_choice", position).commit();
        			}
        		}
        		@Override
        		public void onNothingSelected(AdapterView<?> parent) 
        		{
        			//no implementation required
        		}
        	});
        }
        // All eight scan buttons are looked up. A button is then hidden unless its field's mask
        // asks for scanning.
        Button shScan1 = (Button) findViewById(R.id.ScanButton1);
        Button shScan2 = (Button) findViewById(R.id.ScanButton2);
        Button shScan3 = (Button) findViewById(R.id.ScanButton3);
        Button shScan4 = (Button) findViewById(R.id.ScanButton4);
        Button shScan5 = (Button) findViewById(R.id.ScanButton5);
        Button shScan6 = (Button) findViewById(R.id.ScanButton6);
        Button shScan7 = (Button) findViewById(R.id.ScanButton7);
        Button shScan8 = (Button) findViewById(R.id.ScanButton8);

        // A field's scan button stays visible only if its mask contains "*SCAN*". INVISIBLE keeps
        // the button's space in the row, unlike GONE. Such a mask also contains "*", so Done never
        // validates that field.
        if (field1Mask != null) { if(!field1Mask.contains("*SCAN*")) {Log.d(logTag, "appfield1mask not scan"); shScan1.setVisibility(Button.INVISIBLE);  }};
        if (field2Mask != null) { if(!field2Mask.contains("*SCAN*")) {Log.d(logTag, "appfield2mask not scan  "); shScan2.setVisibility(Button.INVISIBLE); Log.d(logTag, "aftersetvis"); }};
        Log.d(logTag, "before3");
        if (field3Mask != null) { Log.d(logTag, "appfield3mask not null"); if(!field3Mask.contains("*SCAN*")) {Log.d(logTag, "appfield3mask not scan");shScan3.setVisibility(Button.INVISIBLE);
        }}
        Log.d(logTag, "before4");
        if (field4Mask != null) { Log.d(logTag, "appfield4mask not null"); if(!field4Mask.contains("*SCAN*")) {Log.d(logTag, "appfield4mask not scan");shScan4.setVisibility(Button.INVISIBLE);
        	}};
        if (field5Mask != null) { Log.d(logTag, "appfield5mask not null"); if(!field5Mask.contains("*SCAN*")) {Log.d(logTag, "appfield5mask not scan");shScan5.setVisibility(Button.INVISIBLE);
        	}};
        if (field6Mask != null) { Log.d(logTag, "appfield6mask not null"); if(!field6Mask.contains("*SCAN*")) {Log.d(logTag, "appfield6mask not scan");shScan6.setVisibility(Button.INVISIBLE);
        	}};
        if (field7Mask != null) { Log.d(logTag, "appfield7mask not null"); if(!field7Mask.contains("*SCAN*")) {Log.d(logTag, "appfield7mask not scan");shScan7.setVisibility(Button.INVISIBLE);
        }};
        if (field8Mask != null) { Log.d(logTag, "appfield8mask not null"); if(!field8Mask.contains("*SCAN*")) {Log.d(logTag, "appfield8mask not scan");shScan8.setVisibility(Button.INVISIBLE);
        }};
        
        // Every scan button writes its own field number to the shared scanTarget before launching.
        // The result therefore goes to the field of the button pressed last.
        shScan1.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
  				// Must be set before startActivityForResult, because onActivityResult reads it
  				// when the scan returns.
  				scanTarget="1";
  				// The intent names only an action string. Whichever installed app handles that
  				// action is started.
  				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
  				// Request code 4 is the only code onActivityResult handles. Every scan button must
  				// use the same code for its result to reach a field.
  				// Without the scanner app there is no activity for the intent: say so instead of
  				// crashing. The other seven buttons do the same.
  				try { startActivityForResult(intent, 4); } catch (ActivityNotFoundException e) { Toast.makeText(OrderDetail.this, "Barcode Scanner Not Found", Toast.LENGTH_LONG).show(); }
  			}
        });
        // Buttons 2 to 8 repeat button 1, each with its own field number and the same request code
        // 4.
        shScan2.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
  				scanTarget="2";
  		        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
  		        try { startActivityForResult(intent, 4); } catch (ActivityNotFoundException e) { Toast.makeText(OrderDetail.this, "Barcode Scanner Not Found", Toast.LENGTH_LONG).show(); }
  		         }
        });
        // Field 3's button sets target "3" and starts the scan.
        shScan3.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
  				scanTarget="3";
  		        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
  		        try { startActivityForResult(intent, 4); } catch (ActivityNotFoundException e) { Toast.makeText(OrderDetail.this, "Barcode Scanner Not Found", Toast.LENGTH_LONG).show(); }
  		         }
        });
        // Field 4's button sets target "4" and starts the scan.
        shScan4.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
  				scanTarget="4";
  		        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
  		        try { startActivityForResult(intent, 4); } catch (ActivityNotFoundException e) { Toast.makeText(OrderDetail.this, "Barcode Scanner Not Found", Toast.LENGTH_LONG).show(); }
  		         }
        });
        // Field 5's button sets target "5" and starts the scan.
        shScan5.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
  				scanTarget="5";
  		        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
  		        try { startActivityForResult(intent, 4); } catch (ActivityNotFoundException e) { Toast.makeText(OrderDetail.this, "Barcode Scanner Not Found", Toast.LENGTH_LONG).show(); }
  		         }
        });
        // Field 6's button sets target "6" and starts the scan.
        shScan6.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
  				scanTarget="6";
  		        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
  		        try { startActivityForResult(intent, 4); } catch (ActivityNotFoundException e) { Toast.makeText(OrderDetail.this, "Barcode Scanner Not Found", Toast.LENGTH_LONG).show(); }
  		         }
        });
        // Field 7's button sets target "7" and starts the scan.
        shScan7.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
  				scanTarget="7";
  		        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
  		        try { startActivityForResult(intent, 4); } catch (ActivityNotFoundException e) { Toast.makeText(OrderDetail.this, "Barcode Scanner Not Found", Toast.LENGTH_LONG).show(); }
  		         }
        });
        // Field 8's button sets target "8" and starts the scan.
        shScan8.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
  				scanTarget="8";
  		        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
  		        try { startActivityForResult(intent, 4); } catch (ActivityNotFoundException e) { Toast.makeText(OrderDetail.this, "Barcode Scanner Not Found", Toast.LENGTH_LONG).show(); }
  		         }
        });

        Log.d(logTag, "start table");
        // The table holding every field row. Rows are removed from it below, to hide unused fields
        // and the unused half of each field in use.
        final TableLayout tableLayout = (TableLayout) findViewById(R.id.TableLayoutOrdDet);
        TableRow AppField2LabelTR = (TableRow) findViewById(R.id.AppField2LabelTR);
        
        // An empty appfieldN_label means the field is not in use. ViewHelper.removeRows receives
        // the field's label, its text box, its text-box row, its spinner row and the table.
        if (sharedPref.getString("appfield1_label","").equals(""))
        {
        	ViewHelper.removeRows(field1LabelTv, field1Edit, (TableRow) findViewById(R.id.AppField1LabelTR), (TableRow) findViewById(R.id.AppField1LabelTRSP), tableLayout);
        }
        if (sharedPref.getString("appfield2_label","").equals(""))
        {
        	ViewHelper.removeRows(field2LabelTv, field2Edit, (TableRow) findViewById(R.id.AppField2LabelTR), (TableRow) findViewById(R.id.AppField2LabelTRSP), tableLayout);
        }
        if (sharedPref.getString("appfield3_label","").equals(""))
        {
        	ViewHelper.removeRows(field3LabelTv, field3Edit, (TableRow) findViewById(R.id.AppField3LabelTR), (TableRow) findViewById(R.id.AppField3LabelTRSP), tableLayout);
        }
        if (sharedPref.getString("appfield4_label","").equals(""))
        {
        	ViewHelper.removeRows(field4LabelTv, field4Edit, (TableRow) findViewById(R.id.AppField4LabelTR), (TableRow) findViewById(R.id.AppField4LabelTRSP), tableLayout);
        }
        if (sharedPref.getString("appfield5_label","").equals(""))
        {
        	ViewHelper.removeRows(field5LabelTv, field5Edit, (TableRow) findViewById(R.id.AppField5LabelTR), (TableRow) findViewById(R.id.AppField5LabelTRSP), tableLayout);
        }
        if (sharedPref.getString("appfield6_label","").equals(""))
        {
        	ViewHelper.removeRows(field6LabelTv, field6Edit, (TableRow) findViewById(R.id.AppField6LabelTR), (TableRow) findViewById(R.id.AppField6LabelTRSP), tableLayout);
        }
        if (sharedPref.getString("appfield7_label","").equals(""))
        {
        	ViewHelper.removeRows(field7LabelTv, field7Edit, (TableRow) findViewById(R.id.AppField7LabelTR), (TableRow) findViewById(R.id.AppField7LabelTRSP), tableLayout);
        }
        if (sharedPref.getString("appfield8_label","").equals(""))
        {
        	ViewHelper.removeRows(field8LabelTv, field8Edit, (TableRow) findViewById(R.id.AppField8LabelTR), (TableRow) findViewById(R.id.AppField8LabelTRSP), tableLayout);
        }
        
        // Text-box labels take the shared text colour, as the header and spinner labels did above.
        field1LabelTv.setTextColor(ufimobile.textColor);
        field2LabelTv.setTextColor(ufimobile.textColor);
        field3LabelTv.setTextColor(ufimobile.textColor);
        field4LabelTv.setTextColor(ufimobile.textColor);
        field5LabelTv.setTextColor(ufimobile.textColor);
        field6LabelTv.setTextColor(ufimobile.textColor);
        field7LabelTv.setTextColor(ufimobile.textColor);
        field8LabelTv.setTextColor(ufimobile.textColor);
        Log.d(logTag, "appfield1mask " + field1Mask);
        Log.d(logTag, "appfield2mask " + field2Mask);
        Log.d(logTag, "appfield3mask " + field3Mask);
        Log.d(logTag, "appfield4mask " + field4Mask);
        Log.d(logTag, "appfield5mask " + field5Mask);
        Log.d(logTag, "appfield6mask " + field6Mask);
        Log.d(logTag, "appfield7mask " + field7Mask);
        Log.d(logTag, "appfield8mask " + field8Mask);
        Log.d(logTag, "appfield1text " + field1Text);
        Log.d(logTag, "appfield2text " + field2Text);
        Log.d(logTag, "appfield3text " + field3Text);
        Log.d(logTag, "appfield4text " + field4Text);
        Log.d(logTag, "appfield5text " + field5Text);
        Log.d(logTag, "appfield6text " + field6Text);
        Log.d(logTag, "appfield7text " + field7Text);
        Log.d(logTag, "appfield8text " + field8Text);
        // Each field keeps exactly one of its two rows. A "+" mask keeps the spinner row (the TRSP
        // id) and removes the text row; any other mask does the reverse. The IsList flags record
        // which row was kept.
        if (field1Mask.startsWith("+"))
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField1LabelTR));
        	field1IsList = true;
        }
        else
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField1LabelTRSP));
        	field1IsList = false;
        }
        if (field2Mask.startsWith("+"))
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField2LabelTR));
        	field2IsList = true;
        }
        else
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField2LabelTRSP));
        	field2IsList = false;
        }
        if (field3Mask.startsWith("+"))
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField3LabelTR));
        	field3IsList = true;
        }
        else
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField3LabelTRSP));
        	field3IsList = false;
        }
        if (field4Mask.startsWith("+"))
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField4LabelTR));
        	field4IsList = true;
        }
        else
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField4LabelTRSP));
        	field4IsList = false;
        }
        if (field5Mask.startsWith("+"))
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField5LabelTR));
        	field5IsList = true;
        }
        else
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField5LabelTRSP));
        	field5IsList = false;
        }
        if (field6Mask.startsWith("+"))
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField6LabelTR));
        	field6IsList = true;
        }
        else
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField6LabelTRSP));
        	field6IsList = false;
        }
        if (field7Mask.startsWith("+"))
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField7LabelTR));
        	field7IsList = true;
        }
        else
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField7LabelTRSP));
        	field7IsList = false;
        }
        if (field8Mask.startsWith("+"))
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField8LabelTR));
        	field8IsList = true;
        }
        else
        {
        	tableLayout.removeView((TableRow) findViewById(R.id.AppField8LabelTRSP));
        	field8IsList = false;
        }
        Log.d(logTag, "start buttons");
        // Phone number is display-only: filled from preferences, then disabled.
        phoneNumEdit = (EditText)findViewById(R.id.PhoneNumEditText);
        phoneNumEdit.setText(sharedPref.getString("phone_number",""));
        phoneNumEdit.setEnabled(false);
        emailEdit = (EditText)findViewById(R.id.EmailEditText);
        emailEdit.setText(sharedPref.getString("email_address",""));
        // The watcher is attached after setText, so loading the stored address does not cause a
        // write. An empty box removes email_address rather than storing an empty string.
        emailEdit.addTextChangedListener(new TextWatcher()  
        {
        	public void afterTextChanged(Editable edt) 
        	{
                SharedPreferences.Editor editor = getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
                if (edt.toString().length() == 0)
                {
                	editor.remove("email_address");
                	editor.commit();
                }
                else
                {
                	editor.putString("email_address",edt.toString());
                	editor.commit();            	                
                }
        	}
        	public void beforeTextChanged(CharSequence s, int start, int count, int after)  
        	{    			  
        	}
        	public void onTextChanged(CharSequence s, int start, int before, int count) 
        	{
        	}
        });
        // Disabling stops typing, but any later setText on this box would still reach the watcher
        // and be saved.
        emailEdit.setEnabled(false);
        advButton = (Button) findViewById(R.id.AdvButton);
        advButton.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
                // With FLAG_ACTIVITY_CLEAR_TOP, if Registration is already in the task, the
                // activities above it, including this one, are finished and Registration comes to
                // the front.
                Intent intent = new Intent(OrderDetail.this, Registration.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent); 
  		    }
        });
        doneButton = (Button) findViewById(R.id.DoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() 
        {
  			public void onClick(View v) 
  			{
                // proceed starts true and turns false at the first field that fails. Every later
                // check also tests proceed, so at most one error dialog is shown per press.
                boolean proceed = true;
                Log.d(logTag, "DoneButton pressed  ");
                SharedPreferences sharedPref = OrderDetail.this.getSharedPreferences("uFollowit", MODE_PRIVATE);
                // showDialog reuses the dialog that onCreateDialog built the first time for an id.
                // Removing it here forces the error message to be rebuilt from the current
                // errorLabel and errorHint.
                removeDialog(DIALOG_ERROR);
                Log.d(logTag, "done 1edittext value  " + fieldValues[1]);
                Log.d(logTag, "done 2edittext value  " + fieldValues[2]);
                Log.d(logTag, "done 3edittext value  " + fieldValues[3]);
                Log.d(logTag, "done 4edittext value  " + fieldValues[4]);
                Log.d(logTag, "done 5edittext value  " + fieldValues[5]);
                // A field is validated only if its mask is non-empty, does not start with "+" (a
                // list) and contains no "*" (for example *SCAN*). The value checked is
                // fieldValues[n], and matches() requires the whole string to fit the regex, not
                // just a part of it.
                if (!field1Mask.startsWith("+") && !field1Mask.equals("") && !field1Mask.contains("*"))
                {
                	// MaskRegex.buildRegex turns the mask into a regex, which is compiled again on
                	// each press.
                	String regex = MaskRegex.buildRegex(field1Mask);
                	Pattern P = Pattern.compile(regex);
                	Matcher M = P.matcher( fieldValues[1] );
                	if(!M.matches() ) 
                	{
                		// The failing field's label and text become the dialog's message
                		// arguments. They must be set before showDialog, because onCreateDialog
                		// reads them.
                		errorLabel = sharedPref.getString("appfield1_label","");
                		errorHint = field1Text;
                		Log.d(logTag, "appfield1mask showdialog  '" + errorLabel + "'  '"+ errorHint +"'   Reg '" + regex + "'  '" + field1Mask +  "'   '" + fieldValues[1] +   "'");
                		showDialog(DIALOG_ERROR);
                		proceed =false;
                	}
                }
                // Same check for field 2; it is skipped once an earlier field has failed.
                if (!field2Mask.startsWith("+") && !field2Mask.equals("") && proceed && !field2Mask.contains("*"))
                {
                	String regex  =MaskRegex.buildRegex(field2Mask);
            		Pattern P = Pattern.compile(regex);
            		Matcher M = P.matcher( fieldValues[2] );
            		if(!M.matches() ) 
            		{
                		errorLabel = sharedPref.getString("appfield2_label","");
            			errorHint = field2Text;
                		Log.d(logTag, "appfield2mask showdialog  '" + errorLabel + "'  '"+ errorHint +"'   Reg '" + regex + "'  '" + field2Mask + "'   '" + fieldValues[2] + "'");
            			showDialog(DIALOG_ERROR);
            			proceed =false;
            		}
            	}
                // Same check for field 3, with an extra log line on a mismatch.
                if (!field3Mask.startsWith("+") && !field3Mask.equals("") && proceed && !field3Mask.contains("*"))
                {
                	String regex = MaskRegex.buildRegex(field3Mask);
             		Pattern P = Pattern.compile( regex );
             		Matcher M = P.matcher( fieldValues[3] );
             		if(!M.matches() ) 
             		{
             			Log.d(logTag, "appfield3mask does not match");
             			errorLabel = sharedPref.getString("appfield3_label","");
             			errorHint = field3Text;
                		Log.d(logTag, "appfield3mask showdialog  '" + errorLabel + "'  '"+ errorHint +"'   Reg '" + regex + "'  '" + field3Mask + "'   '" + fieldValues[3] + "'");
             			showDialog(DIALOG_ERROR);
             			proceed =false;
             		}
             	}
                // Same check for field 4, against fieldValues[4].
                if (!field4Mask.startsWith("+") && !field4Mask.equals("") && proceed && !field4Mask.contains("*"))
                {
                	String regex = MaskRegex.buildRegex(field4Mask);
             		Pattern P = Pattern.compile(regex);
             		Matcher M = P.matcher( fieldValues[4] );
             		if(!M.matches() ) 
             		{
             			errorLabel = sharedPref.getString("appfield4_label","");
             			errorHint = field4Text;
                		Log.d(logTag, "appfield4mask showdialog  '" + errorLabel + "'  '"+ errorHint +"'   Reg '" + regex + "'  '" + field4Mask + "'   '" + fieldValues[4] + "'");
             			showDialog(DIALOG_ERROR);
             			proceed =false;
            		}
            	}
                // Same check for field 5, against fieldValues[5].
                if (!field5Mask.startsWith("+") && !field5Mask.equals("") && proceed && !field5Mask.contains("*"))
                {
            		String regex = MaskRegex.buildRegex(field5Mask);
             		Pattern P = Pattern.compile(  regex );
             		Matcher M = P.matcher( fieldValues[5] );
             		if(!M.matches() ) 
             		{
             			errorLabel = sharedPref.getString("appfield5_label","");
             			errorHint = field5Text;
                		Log.d(logTag, "appfield5mask showdialog  '" + errorLabel + "'  '"+ errorHint +"'   Reg '" + regex + "'  '" + field5Mask + "'   '" + fieldValues[5] + "'");
            			showDialog(DIALOG_ERROR);
             			proceed =false;
             		}
            	}
                // Same check for field 6, against fieldValues[6].
                if (!field6Mask.startsWith("+") && !field6Mask.equals("") && proceed && !field6Mask.contains("*"))
                {
             		String regex = MaskRegex.buildRegex(field6Mask);
             		Pattern P = Pattern.compile( regex );
             		Matcher M = P.matcher( fieldValues[6] );
             		if(!M.matches() ) 
             		{
             			errorLabel = sharedPref.getString("appfield6_label","");
             			errorHint = field6Text;
                		Log.d(logTag, "appfield6mask showdialog  '" + errorLabel + "'  '"+ errorHint +"'   Reg '" + regex + "'  '" + field6Mask + "'   '" + fieldValues[6] + "'");
             			showDialog(DIALOG_ERROR);
             			proceed =false;
             		}
            	}
                // Same check for field 7, against fieldValues[7].
                if (!field7Mask.startsWith("+") && !field7Mask.equals("") && proceed && !field7Mask.contains("*"))
                {
            		String regex = MaskRegex.buildRegex(field7Mask);
            		Pattern P = Pattern.compile( regex );
            		Matcher M = P.matcher( fieldValues[7] );
            		if(!M.matches() ) 
            		{
            			errorLabel = sharedPref.getString("appfield7_label","");
            			errorHint = field7Text;
                		Log.d(logTag, "appfield7mask showdialog  '" + errorLabel + "'  '"+ errorHint +"'   Reg '" + regex + "'  '" + field7Mask + "'   '" + fieldValues[7] + "'");
            			showDialog(DIALOG_ERROR);
            			proceed =false;
            		}
            	}
                // Same check for field 8, the last field, against fieldValues[8].
                if ((!field8Mask.startsWith("+")) && (!field8Mask.equals("")) && (proceed) && (!field8Mask.contains("*")))
                {
            		String regex = MaskRegex.buildRegex(field8Mask);
            		Pattern P = Pattern.compile( regex );
            		Matcher M = P.matcher( fieldValues[8] );

            		if(!M.matches() ) 
            		{
            			errorLabel = sharedPref.getString("appfield8_label","");
            			errorHint = field8Text;
                		Log.d(logTag, "appfield8mask showdialog  '" + errorLabel + "'  '"+ errorHint +"'   Reg '" + regex + "'  '" + field8Mask + "'   '" + fieldValues[8] + "'");
            			showDialog(DIALOG_ERROR);
            			proceed =false;
            		}
            	}
                // Reached with proceed still true only when every checked field matched. The
                // ufimobile screen is opened with CLEAR_TOP, which finishes this screen if
                // ufimobile is below it in the task.
                if (proceed)
                {
                	Intent intent = new Intent(OrderDetail.this, ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	startActivity(intent);
                }
  			}
        });
        // Each time this screen opens, interval_choice is set to 2 and committed.
        SharedPreferences.Editor edit = this.getSharedPreferences("uFollowit", MODE_PRIVATE).edit();
        edit.putInt("interval_choice", 2).commit();
        // The AutoStatusTR row is always removed from this screen's table.
        tableLayout.removeView((TableRow) findViewById(R.id.AutoStatusTR));
        Log.d(logTag, "end buttons");
	}
	
    /**
     * Builds the mask-error dialog from errorLabel and errorHint, which the Done handler fills
     * just before calling showDialog. Any other id gets null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
       if (id == DIALOG_ERROR) 
       {
       	Log.d(logTag, "show dialog" + id + " label:" + errorLabel + "    mask:" + errorHint);
           // The format string receives the label as its first argument and the hint as its
           // second. How they appear is decided by the resource text.
           String message = String.format(getString(R.string.mask_error_msg),errorLabel,errorHint);
           // The Ok handler is empty, so pressing it only dismisses the dialog. The user stays on
           // this screen and can correct the field.
           dialog = new AlertDialog.Builder(this).setTitle("Data Error").setMessage(message).setPositiveButton(R.string.okay,
           	new DialogInterface.OnClickListener() 
           	{
           		public void onClick(DialogInterface dialog, int whichButton) 
           		{
                     }
                 }).create();
        }
        // The result is null for any id except DIALOG_ERROR.
        return dialog;
    }
}
