/*
 * Lets the user review and edit up to five extra data fields for one stored document record, then
 * saves them back as one pipe-separated string. onCreate reads the document type index, record key
 * and current data from the launching intent, seeds AppState.docFieldValues with the parts and
 * calls setupForm. setupForm gives each slot a text row or a choice spinner, depending on its
 * entry in AppState.docPromptMasks, and removes the rows that do not apply. Text watchers, spinner
 * listeners and barcode scan results all write into the same AppState.docFieldValues slots; the
 * confirm button validates those slots against the masks, joins them, saves them through
 * ShipDbHelper and returns to ufimobile. onStart and onUserLeaveHint start and stop the shared GPS
 * listener, and managed dialogs raise the location, motion and mask warnings.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Every slot access runs up to index 4, and several of them are outside any try block. The
 * AppState rows in docPromptMasks, docPrompts and docPromptTexts for the current docNumber must
 * each have at least five entries, or setup throws.
 */
public class AddDocDataRev extends Activity {
    private Button confirmButton, scanButton1,scanButton2,scanButton3,scanButton4,scanButton5;
    private EditText editText1,editText2,editText3,editText4,editText5;
    private TextView headerText,titleText,promptText1,promptText2,promptText3,promptText4,promptText5;
    private ImageView logoView;
    private Spinner spinner1,spinner2,spinner3,spinner4,spinner5;
    /**
     * These are static, so every instance of this activity shares them. onCreate replaces
     * docDataParts on each launch. setupForm replaces a slot's options and adapter only when that
     * slot's mask starts with "+", and the spinner listeners read the adapters back later.
     */
    public static String[] docDataParts,spinnerOptions1,spinnerOptions2,spinnerOptions3,spinnerOptions4,spinnerOptions5;
    public static ArrayAdapter<CharSequence> adapter1,adapter2,adapter3,adapter4,adapter5;
    /**
     * This is the record key taken from the launching intent. The confirm button passes it to
     * ShipDbHelper.updateDocData to pick which record gets the new data.
     */
    public static int keyId;
    /**
     * Set to this activity in onCreate and used to build the ShipDbHelper when the confirm button
     * saves.
     */
    static Context appContext;
    private static String logTag;
    /**
     * invalidFieldIndex holds the slot that failed the most recent validation, and dialog 12 reads
     * it both when it is built and in onPrepareDialog. docNumber is the document type index from
     * the intent and selects the row in every AppState prompt array.
     */
    public int invalidFieldIndex=0,docNumber=0;

    /**
     * Must run after onCreate has set docNumber and docDataParts, since it reads both. It sets up
     * the five text fields, then a spinner for each slot whose mask starts with "+", then the
     * prompt labels, and finally removes table rows slot by slot so that only the rows that fit
     * each mask remain.
     */
    public void setupForm()
    {
        getSharedPreferences("uFollowit",Context.MODE_PRIVATE);

        // Checks each character of an inserted chunk. If any character is not a letter, digit or
        // hyphen, it returns an empty string, which drops the whole chunk. Returning null keeps
        // the input unchanged.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && (source.charAt(i))!= "-".charAt(0)) {
                        return "";
                    }
                }
                return null;
            }
        };
        // One array is shared by all five fields and holds only a 16-character length limit.
        // TextView applies its filters in setText too, so a stored or scanned value longer than 16
        // characters is displayed cut to its first 16.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(16);

        editText1=(EditText)findViewById(R.id.adddocText1);
        // Hints come from AppState.docPromptTexts, while the labels set further down come from
        // docPrompts. The mask error dialog quotes both.
        editText1.setHint(AppState.docPromptTexts[docNumber][0]);
        editText1.setFilters(filterArray);
        // setText runs before the watcher is attached, so loading the stored value does not fire
        // it. Slot 0 keeps exactly what onCreate seeded, even if the field shows a shorter,
        // length-filtered text.
        editText1.setText(docDataParts[0]);
        editText1.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Each field writes straight into its slot in AppState.docFieldValues, which is what
                // validation and saving read. There is no separate copy in this activity.
                AppState.docFieldValues[0]=s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        editText2=(EditText)findViewById(R.id.adddocText2);
        editText2.setHint(AppState.docPromptTexts[docNumber][1]);
        editText2.setFilters(filterArray);
        // String.split drops trailing empty strings, so docdata "A|B||" gives only two parts.
        // Fields 3 to 5 then start empty, showing just their hint, and the length check keeps this
        // line from reading past the end of docDataParts.
        if (docDataParts.length>=2) editText2.setText(docDataParts[1]);
        editText2.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // afterTextChanged runs after every edit to field 2, so slot 1 follows the field's
                // full current text.
                AppState.docFieldValues[1]=s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        editText3=(EditText)findViewById(R.id.adddocText3);
        editText3.setHint(AppState.docPromptTexts[docNumber][2]);
        editText3.setFilters(filterArray);
        // Needs at least three parts; with fewer, slot 2 keeps whatever onCreate left in it, and
        // the field stays empty.
        if (docDataParts.length>=3) editText3.setText(docDataParts[2]);
        editText3.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                AppState.docFieldValues[2]=s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        editText4=(EditText)findViewById(R.id.adddocText4);
        editText4.setHint(AppState.docPromptTexts[docNumber][3]);
        editText4.setFilters(filterArray);
        // Same pattern as the earlier fields, with slot 3 and a check for at least four parts.
        if (docDataParts.length>=4) editText4.setText(docDataParts[3]);
        editText4.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                AppState.docFieldValues[3]=s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        editText5=(EditText)findViewById(R.id.adddocText5);
        editText5.setHint(AppState.docPromptTexts[docNumber][4]);
        editText5.setFilters(filterArray);
        // Same pattern again, with slot 4 and a check for at least five parts.
        if (docDataParts.length>=5) editText5.setText(docDataParts[4]);
        editText5.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                AppState.docFieldValues[4]=s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // All five spinners are looked up, but only slots whose mask starts with "+" get an
        // adapter and a listener below. The others keep whatever the layout defines, and their
        // rows are removed later.
        spinner1=(Spinner)findViewById(R.id.adddocTypeSpinner1);
        spinner2=(Spinner)findViewById(R.id.adddocTypeSpinner2);
        spinner3=(Spinner)findViewById(R.id.adddocTypeSpinner3);
        spinner4=(Spinner)findViewById(R.id.adddocTypeSpinner4);
        spinner5=(Spinner)findViewById(R.id.adddocTypeSpinner5);

        Log.d(logTag,"docspinner mask"+AppState.docPromptMasks[docNumber][0]);
        try
        {
            // A mask starting with "+" turns the slot into a choice list. Example: "+Red|Blue"
            // loses every "+", gains the entervalue string as a last choice and is split on the
            // escaped pipe into Red, Blue and the entervalue text.
            if (AppState.docPromptMasks[docNumber][0] != null)
                if (AppState.docPromptMasks[docNumber][0].startsWith("+"))
                {
                    String docmaskdata = AppState.docPromptMasks[docNumber][0].replace("+","");
                    Log.d(logTag,"docmaskdata  " + docmaskdata);
                    spinnerOptions1 = (docmaskdata + "|" + getString(R.string.entervalue)).split("\\|");
                    int max = spinnerOptions1.length;

                    // The adapter starts empty and is attached to the spinner before it is filled.
                    // Items are added one at a time, so setSelection(i) only ever names an item
                    // already present.
                    adapter1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner1.setAdapter(adapter1);
                    // Example: with choices Red, Blue and the entervalue text, a stored "Blue"
                    // matches at i = 1 and is selected. A stored "Green" matches nothing, so the
                    // line after the loop appends it at index 3 and selects that.
                    for(int i = 0;i < max; i++)
                    {
                        adapter1.add(spinnerOptions1[i]);
                        if (spinnerOptions1[i].equals(docDataParts[0])) spinner1.setSelection(i);
                    }
                    // A stored value that is none of the choices was typed in: it is listed after
                    // them, as a typed value is, and pre-selected too.
                    if (!Arrays.asList(spinnerOptions1).contains(docDataParts[0])) { adapter1.add(docDataParts[0]); spinner1.setSelection(adapter1.getCount() - 1); }

                    // The prompt resource is the title that the spinner's dialog-style picker
                    // shows.
                    spinner1.setPromptId(R.string.doc_type_prompt);

                    // Registered after the initial selection is made. Picking the entervalue item
                    // opens a text entry dialog instead of storing that label; picking any other
                    // item stores its text in slot 0.
                    spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

                            Log.d(logTag, "adddocTypeSpinner1 not entervalue "+spinner1.getSelectedItem()+"  - "+getString(R.string.entervalue));
                            // The check compares the selected item with the localized entervalue
                            // string. Any choice whose text equals that string therefore opens the
                            // entry dialog as well.
                            if(spinner1.getSelectedItem().equals(getString(R.string.entervalue)))
                            {
                                Log.d(logTag, "is entervalue");

                                // The input view belongs to this one dialog; its text is read only
                                // when Ok is pressed.
                                final EditText input = new EditText(AddDocDataRev.this);
                                new AlertDialog.Builder(AddDocDataRev.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Editable value = input.getText();
                                                Log.d(logTag, "text " + value);
                                                // The typed text is appended after the entervalue
                                                // item, so it can be picked later without retyping.
                                                // Typing the same text twice adds it twice.
                                                adapter1.add(value);
                                                adapter1.notifyDataSetChanged();

                                                // Selecting the new item calls onItemSelected again,
                                                // which stores the same value from the adapter.
                                                spinner1.setSelection(adapter1.getCount() - 1);
                                                AppState.docFieldValues[0]=value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                        {
                                            // Cancel does nothing. The spinner stays on the
                                            // entervalue item, and slot 0 keeps its previous
                                            // value.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {}
                                        }).show();
                            }
                            else {
                                Log.d(logTag, "not entervalue "+position+"   "+adapter1.getCount());
                                // Read from the adapter, not spinnerOptions1, so a value typed
                                // earlier is stored again when it is picked again.
                                AppState.docFieldValues[0]=adapter1.getItem(position).toString();
                                Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[0]);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do nothing.
                        }

                    });
                }
        }
        catch(Exception ex)
        {
            // An exception while building this spinner is logged, and setup continues with slot 1.
            // The later row removal still runs for this slot.
            ex.printStackTrace();
            Log.d(logTag, ex+" ");
        }

        Log.d(logTag,"spinner2");
        try
        {
            // Builds the same choice list as slot 0 but writes to slot 1. Every read of
            // docDataParts[1] is guarded, so stored data with one part preselects nothing and
            // appends nothing.
            if (AppState.docPromptMasks[docNumber][1] != null)
                if (AppState.docPromptMasks[docNumber][1].startsWith("+"))
                {
                    String docmaskdata = AppState.docPromptMasks[docNumber][1].replace("+","");
                    // Appending the entervalue string before the split makes it the last choice.
                    // Example: "A|B" becomes "A|B|" followed by the entervalue text.
                    docmaskdata=docmaskdata+"|"+getString(R.string.entervalue);
                    Log.d(logTag,"docmaskdata  " + docmaskdata);
                    spinnerOptions2 = docmaskdata.split("\\|");
                    int max = spinnerOptions2.length;

                    adapter2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner2.setAdapter(adapter2);
                    for(int i = 0;i < max; i++)
                    {
                        adapter2.add(spinnerOptions2[i]);
                        if (docDataParts.length >= 2 && spinnerOptions2[i].equals(docDataParts[1])) spinner2.setSelection(i);
                    }
                    // A stored value that is none of the choices is appended and selected, as for
                    // slot 0.
                    if (docDataParts.length >= 2 && !Arrays.asList(spinnerOptions2).contains(docDataParts[1])) { adapter2.add(docDataParts[1]); spinner2.setSelection(adapter2.getCount() - 1); }

                    spinner2.setPromptId(R.string.doc_type_prompt);

                    spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

                            Log.d(logTag, "adddocTypeSpinner2 not entervalue "+spinner2.getSelectedItem()+"  - "+getString(R.string.entervalue));
                            // As in slot 0, the entervalue choice opens a dialog whose Ok button
                            // appends the typed text, selects it and stores it in slot 1.
                            if(spinner2.getSelectedItem().equals(getString(R.string.entervalue)))
                            {

                                final EditText input = new EditText(AddDocDataRev.this);
                                new AlertDialog.Builder(AddDocDataRev.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Editable value = input.getText();
                                                Log.d(logTag, "text " + value);
                                                adapter2.add(value);
                                                adapter2.notifyDataSetChanged();

                                                spinner2.setSelection(adapter2.getCount() - 1);
                                                AppState.docFieldValues[1]=value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {}
                                        }).show();
                            }
                            else
                            {
                                // Reads from adapter2, which can hold stored or typed values
                                // beyond spinnerOptions2, so every listed item maps to a real
                                // value.
                                AppState.docFieldValues[1]=adapter2.getItem(position).toString();
                                Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[1]);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do nothing.
                        }

                    });
                }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.d(logTag, ex+" ");
        }

        Log.d(logTag,"spinner3");
        try
        {
            // Slot 2 uses the same construction, guarded for fewer than three stored parts.
            if (AppState.docPromptMasks[docNumber][2] != null)
                if (AppState.docPromptMasks[docNumber][2].startsWith("+"))
                {
                    String docmaskdata = AppState.docPromptMasks[docNumber][2].replace("+","");
                    docmaskdata=docmaskdata+"|"+getString(R.string.entervalue);
                    Log.d(logTag,"docmaskdata  " + docmaskdata);
                    spinnerOptions3 = docmaskdata.split("\\|");
                    int max = spinnerOptions3.length;

                    adapter3 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                    adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner3.setAdapter(adapter3);
                    for(int i = 0;i < max; i++)
                    {
                        adapter3.add(spinnerOptions3[i]);
                        if (docDataParts.length >= 3 && spinnerOptions3[i].equals(docDataParts[2])) spinner3.setSelection(i);
                    }
                    // Appends and selects a stored value that is none of the listed choices.
                    if (docDataParts.length >= 3 && !Arrays.asList(spinnerOptions3).contains(docDataParts[2])) { adapter3.add(docDataParts[2]); spinner3.setSelection(adapter3.getCount() - 1); }

                    spinner3.setPromptId(R.string.doc_type_prompt);

                    spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

                            Log.d(logTag, "adddocTypeSpinner3 not entervalue "+spinner3.getSelectedItem()+"  - "+getString(R.string.entervalue));
                            if(spinner3.getSelectedItem().equals(getString(R.string.entervalue)))
                            {

                                final EditText input = new EditText(AddDocDataRev.this);
                                new AlertDialog.Builder(AddDocDataRev.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Editable value = input.getText();
                                                Log.d(logTag, "text " + value);
                                                adapter3.add(value);
                                                adapter3.notifyDataSetChanged();

                                                spinner3.setSelection(adapter3.getCount() - 1);
                                                AppState.docFieldValues[2]=value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {}
                                        }).show();
                            }
                            else
                            {
                                // Stores the picked adapter item, typed entries included, in slot
                                // 2.
                                AppState.docFieldValues[2]=adapter3.getItem(position).toString();
                                Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[2]);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do nothing.
                        }

                    });
                }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.d(logTag, ex+" ");
        }

        Log.d(logTag,"spinner4");
        try
        {
            // Slot 3 uses the same construction, guarded for fewer than four stored parts.
            if (AppState.docPromptMasks[docNumber][3] != null)
                if (AppState.docPromptMasks[docNumber][3].startsWith("+"))
                {
                    String docmaskdata = AppState.docPromptMasks[docNumber][3].replace("+","");
                    docmaskdata=docmaskdata+"|"+getString(R.string.entervalue);
                    Log.d(logTag,"docmaskdata  " + docmaskdata);
                    spinnerOptions4 = docmaskdata.split("\\|");
                    int max = spinnerOptions4.length;

                    adapter4 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                    adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner4.setAdapter(adapter4);
                    for(int i = 0;i < max; i++)
                    {
                        adapter4.add(spinnerOptions4[i]);
                        if (docDataParts.length >= 4 && spinnerOptions4[i].equals(docDataParts[3])) spinner4.setSelection(i);
                    }
                    // Appends and selects a stored value that is none of the listed choices.
                    if (docDataParts.length >= 4 && !Arrays.asList(spinnerOptions4).contains(docDataParts[3])) { adapter4.add(docDataParts[3]); spinner4.setSelection(adapter4.getCount() - 1); }

                    spinner4.setPromptId(R.string.doc_type_prompt);

                    spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

                            Log.d(logTag, "adddocTypeSpinner4 not entervalue "+spinner4.getSelectedItem()+"  - "+getString(R.string.entervalue));
                            if(spinner4.getSelectedItem().equals(getString(R.string.entervalue)))
                            {

                                final EditText input = new EditText(AddDocDataRev.this);
                                new AlertDialog.Builder(AddDocDataRev.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Editable value = input.getText();
                                                Log.d(logTag, "text " + value);
                                                adapter4.add(value);
                                                adapter4.notifyDataSetChanged();

                                                spinner4.setSelection(adapter4.getCount() - 1);
                                                AppState.docFieldValues[3]=value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {}
                                        }).show();
                            }
                            else
                            {
                                // Stores the picked adapter item, typed entries included, in slot
                                // 3.
                                AppState.docFieldValues[3]=adapter4.getItem(position).toString();
                                Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[3]);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do nothing.
                        }

                    });
                }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.d(logTag, ex+" ");
        }

        Log.d(logTag,"spinner5");
        try
        {
            // Slot 4 uses the same construction, guarded for fewer than five stored parts.
            if (AppState.docPromptMasks[docNumber][4] != null)
                if (AppState.docPromptMasks[docNumber][4].startsWith("+"))
                {
                    String docmaskdata = AppState.docPromptMasks[docNumber][4].replace("+","");
                    docmaskdata=docmaskdata+"|"+getString(R.string.entervalue);
                    Log.d(logTag,"docmaskdata  " + docmaskdata);
                    spinnerOptions5 = docmaskdata.split("\\|");
                    int max = spinnerOptions5.length;

                    adapter5 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                    adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner5.setAdapter(adapter5);
                    for(int i = 0;i < max; i++)
                    {
                        adapter5.add(spinnerOptions5[i]);
                        if (docDataParts.length >= 5 && spinnerOptions5[i].equals(docDataParts[4])) spinner5.setSelection(i);
                    }
                    // Appends and selects a stored value that is none of the listed choices.
                    if (docDataParts.length >= 5 && !Arrays.asList(spinnerOptions5).contains(docDataParts[4])) { adapter5.add(docDataParts[4]); spinner5.setSelection(adapter5.getCount() - 1); }

                    spinner5.setPromptId(R.string.doc_type_prompt);

                    spinner5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

                            Log.d(logTag, "adddocTypeSpinner5 not entervalue "+spinner5.getSelectedItem()+"  - "+getString(R.string.entervalue));
                            if(spinner5.getSelectedItem().equals(getString(R.string.entervalue)))
                            {

                                final EditText input = new EditText(AddDocDataRev.this);
                                new AlertDialog.Builder(AddDocDataRev.this)
                                        .setMessage(R.string.entervalue)
                                        .setView(input)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                Editable value = input.getText();
                                                Log.d(logTag, "text " + value);
                                                adapter5.add(value);
                                                adapter5.notifyDataSetChanged();

                                                spinner5.setSelection(adapter5.getCount() - 1);
                                                AppState.docFieldValues[4]=value.toString();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {}
                                        }).show();
                            }
                            else
                            {
                                // Stores the picked adapter item, typed entries included, in slot
                                // 4.
                                AppState.docFieldValues[4]=adapter5.getItem(position).toString();
                                Log.d(logTag, "docmaskspinner select "+AppState.docFieldValues[4]);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do nothing.
                        }

                    });
                }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.d(logTag, ex+" ");
        }

        Log.d(logTag,"textview start");
        // Labels are set for all five slots before any rows are removed. The TextViews are found
        // and filled even for slots whose rows are dropped below.
        promptText1=(TextView)findViewById(R.id.docpromptTextView1) ;
        promptText1.setText(AppState.docPrompts[docNumber][0]);
        promptText1.setTextColor(ufimobile.textColor);
        promptText2=(TextView)findViewById(R.id.docpromptTextView2) ;
        promptText2.setText(AppState.docPrompts[docNumber][1]);
        promptText2.setTextColor(ufimobile.textColor);
        promptText3=(TextView)findViewById(R.id.docpromptTextView3) ;
        promptText3.setText(AppState.docPrompts[docNumber][2]);
        promptText3.setTextColor(ufimobile.textColor);
        promptText4=(TextView)findViewById(R.id.docpromptTextView4) ;
        promptText4.setText(AppState.docPrompts[docNumber][3]);
        promptText4.setTextColor(ufimobile.textColor);
        promptText5=(TextView)findViewById(R.id.docpromptTextView5) ;
        promptText5.setText(AppState.docPrompts[docNumber][4]);
        promptText5.setTextColor(ufimobile.textColor);

        // For each slot, TV is the label row, TR the text entry row and TRSP the spinner row. A
        // null mask removes all three rows; a "+" mask removes only TR; any other mask removes
        // TRSP, and also TV and TR when the label is empty.
        TableLayout table = (TableLayout) findViewById(R.id.TableLayoutOrdDet);
        TableRow docPrompt1TR=(TableRow)findViewById(R.id.DocPrompt1TR);
        // Example: mask "+A|B" removes DocPrompt1TR and keeps the label and spinner rows. Mask
        // "*SCAN*" with label "Serial" removes only DocPrompt1TRSP, leaving the label and a text
        // row whose scan button stays visible.
        if (AppState.docPromptMasks[docNumber][0]!=null)
        {
            Log.d(logTag,"-"+AppState.docPromptMasks[docNumber][0]);
            if (AppState.docPromptMasks[docNumber][0].startsWith("+"))
            {
                Log.d(logTag,"starts with plus "+AppState.docPromptMasks[docNumber][0]);
                table.removeView((TableRow)findViewById(R.id.DocPrompt1TR));
            }
            else
            {
                table.removeView((TableRow)findViewById(R.id.DocPrompt1TRSP));

                if (AppState.docPrompts[docNumber][0].equals(""))
                {
                    table.removeView((TableRow)findViewById(R.id.DocPrompt1TV));
                    table.removeView((TableRow)findViewById(R.id.DocPrompt1TR));
                }
            }
        }
        else
        {
            table.removeView((TableRow)findViewById(R.id.DocPrompt1TV));
            table.removeView((TableRow)findViewById(R.id.DocPrompt1TR));
            table.removeView((TableRow)findViewById(R.id.DocPrompt1TRSP));
        }
        // Slot 2 follows the same row rules as slot 1.
        if (AppState.docPromptMasks[docNumber][1]!=null)
        {
            if (AppState.docPromptMasks[docNumber][1].startsWith("+"))
            {
                table.removeView((TableRow)findViewById(R.id.DocPrompt2TR));
            }
            else
            {
                table.removeView((TableRow) findViewById(R.id.DocPrompt2TRSP));
                Log.d(logTag,"doc1 "+AppState.docPrompts[docNumber][1]);

                if (AppState.docPrompts[docNumber][1].equals(""))
                {
                    table.removeView((TableRow) findViewById(R.id.DocPrompt2TV));
                    table.removeView((TableRow) findViewById(R.id.DocPrompt2TR));
                }
            }
        }
        else
        {
            table.removeView((TableRow)findViewById(R.id.DocPrompt2TV));
            table.removeView((TableRow) findViewById(R.id.DocPrompt2TR));
            table.removeView((TableRow)findViewById(R.id.DocPrompt2TRSP));
        }
        // Slot 3 follows the same row rules.
        if (AppState.docPromptMasks[docNumber][2]!=null)
        {
            if (AppState.docPromptMasks[docNumber][2].startsWith("+"))
            {
                table.removeView((TableRow)findViewById(R.id.DocPrompt3TR));
            }
            else
            {
                table.removeView((TableRow)findViewById(R.id.DocPrompt3TRSP));

                if (AppState.docPrompts[docNumber][2].equals(""))
                {
                    table.removeView((TableRow)findViewById(R.id.DocPrompt3TV));
                    table.removeView((TableRow) findViewById(R.id.DocPrompt3TR));
                }
            }
        }
        else
        {
            table.removeView((TableRow)findViewById(R.id.DocPrompt3TV));
            table.removeView((TableRow)findViewById(R.id.DocPrompt3TR));
            table.removeView((TableRow)findViewById(R.id.DocPrompt3TRSP));
        }
        // Slot 4 follows the same row rules.
        if (AppState.docPromptMasks[docNumber][3]!=null)
        {
            if (AppState.docPromptMasks[docNumber][3].startsWith("+"))
            {
                table.removeView((TableRow)findViewById(R.id.DocPrompt4TR));
            }
            else
            {
                table.removeView((TableRow)findViewById(R.id.DocPrompt4TRSP));

                if (AppState.docPrompts[docNumber][3].equals(""))
                {
                    table.removeView((TableRow)findViewById(R.id.DocPrompt4TV));
                    table.removeView((TableRow) findViewById(R.id.DocPrompt4TR));
                }
            }
        }
        else
        {
            table.removeView((TableRow)findViewById(R.id.DocPrompt4TV));
            table.removeView((TableRow)findViewById(R.id.DocPrompt4TR));
            table.removeView((TableRow)findViewById(R.id.DocPrompt4TRSP));
        }
        // Slot 5 follows the same row rules. The five slots are handled one after another, so one
        // slot's outcome never affects another's rows.
        if (AppState.docPromptMasks[docNumber][4]!=null)
        {
            if (AppState.docPromptMasks[docNumber][4].startsWith("+"))
            {
                table.removeView((TableRow)findViewById(R.id.DocPrompt5TR));
            }
            else
            {
                table.removeView((TableRow)findViewById(R.id.DocPrompt5TRSP));

                if (AppState.docPrompts[docNumber][4].equals(""))
                {
                    table.removeView((TableRow)findViewById(R.id.DocPrompt5TV));
                    table.removeView((TableRow)findViewById(R.id.DocPrompt5TR));
                }
            }
        }
        else
        {
            table.removeView((TableRow)findViewById(R.id.DocPrompt5TV));
            table.removeView((TableRow)findViewById(R.id.DocPrompt5TR));
            table.removeView((TableRow)findViewById(R.id.DocPrompt5TRSP));
        }
    }

    /**
     * Request codes 1 to 5 map to fields 1 to 5. Setting the text fires that field's watcher, so
     * the scanned value also reaches docFieldValues. Request code 0 from the location settings
     * screen is ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // SCAN_RESULT holds the text the scanner app decoded from the barcode.
                String contents = intent.getStringExtra("SCAN_RESULT");

                // The 16-character length filter runs inside setText, so a longer barcode is cut
                // to its first 16 characters before the watcher stores it.
                editText1.setText(contents);
            }
        }
        // Slots 2 to 5 test the request code first and the result second. A cancelled or failed
        // scan leaves the field and its slot as they were.
        if (requestCode==2)
        {
            if (resultCode == RESULT_OK)
            {
                String contents = intent.getStringExtra("SCAN_RESULT");
                editText2.setText(contents);
            }
        }
        if (requestCode==3)
        {
            if (resultCode == RESULT_OK)
            {
                String contents = intent.getStringExtra("SCAN_RESULT");
                editText3.setText(contents);
            }
        }
        if (requestCode==4)
        {
            if (resultCode == RESULT_OK)
            {
                String contents = intent.getStringExtra("SCAN_RESULT");
                editText4.setText(contents);
            }
        }
        if (requestCode==5)
        {
            if (resultCode == RESULT_OK)
            {
                String contents = intent.getStringExtra("SCAN_RESULT");
                editText5.setText(contents);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag combines the app-name string resource with this class name and is shared by all
        // logging in this class.
        logTag=getResources().getString(R.string.log_app_name)+"-AddDocDataRev";
        Log.d(logTag, " AddDocDataRev start ");
        appContext=this;
        // The layout must be in place before any findViewById below, and setupForm depends on it
        // as well.
        setContentView(R.layout.adddocdata);
        confirmButton=(Button)findViewById(R.id.ConfirmButton);
        scanButton1=(Button)findViewById(R.id.ScanButton1);
        scanButton2=(Button)findViewById(R.id.ScanButton2);
        scanButton3=(Button)findViewById(R.id.ScanButton3);
        scanButton4=(Button)findViewById(R.id.ScanButton4);
        scanButton5=(Button)findViewById(R.id.ScanButton5);

        // The launching intent must carry docnum, keyid and docdata. docdata is the record's
        // current pipe-separated value, for example "A1|B2", which splits into two parts.
        Bundle extras = getIntent().getExtras();
        docNumber=extras.getInt("docnum");
        keyId=extras.getInt("keyid");
        String docData=extras.getString("docdata");
        // The pipe is escaped because split takes a regular expression. A bare "|" would match the
        // empty string and split between every character.
        docDataParts=docData.split("\\|");
        // This seeds the shared store that the confirm button reads. Every later edit, spinner
        // pick or scan writes into the same slots. docdata must not have more parts than
        // docFieldValues has slots.
        for(int q=0;q<docDataParts.length;q++) AppState.docFieldValues[q]=docDataParts[q];
        Log.d(logTag, "docdata "+docData+"   "+docDataParts.length+"    "+AppState.docPromptCounts[docNumber]+"  docnum  "+docNumber);

        View view_layout = findViewById(R.id.adddocLayout);
        // A vertical gradient built from ufimobile's two background colors, with square corners.
        GradientDrawable grad1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM , new int[] {ufimobile.bkgColor1,ufimobile.bkgColor2});
        grad1.setCornerRadius(0f);
        grad1.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        view_layout.setBackgroundDrawable(grad1);

        // Kept in a local variable for the logo lookup near the end of onCreate.
        SharedPreferences sharedPrefs = getSharedPreferences("uFollowit",Context.MODE_PRIVATE);

        Log.d(logTag, "confirmbutton");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                getSharedPreferences("uFollowit",Context.MODE_PRIVATE);
                // Starts true, and only a failed check below clears it. A false value skips the
                // save entirely, so the screen stays open for correction.
                boolean valid=true;

                Log.d(logTag," "+AppState.docPromptMasks[docNumber][0]+"   "+AppState.docPromptCounts[docNumber]);
                // All five slots are checked. Null masks, "+" spinner masks, empty masks and
                // "*SCAN*" masks are not validated, as in AddDocData. Validation stops at the
                // first field that is empty or fails its mask regex, so only one error is
                // reported per press.
                for(int j=0;j<5;j++)
                {
                    Log.d(logTag," "+AppState.docPromptMasks[docNumber][j]+"   "+j+"    "+AppState.docFieldValues[j]);
                    // Example: if slot 3 has an ordinary mask and holds null, it becomes "", fails
                    // the empty check, sets invalidFieldIndex to 3 and shows dialog 12. Slot 4 is
                    // not checked on that press.
                    if (AppState.docPromptMasks[docNumber][j]!=null)
                    {
                        if ((AppState.docPromptMasks[docNumber][j].startsWith("+"))||(AppState.docPromptMasks[docNumber][j].equals(""))||(AppState.docPromptMasks[docNumber][j].startsWith("*SCAN*")))
                            continue;
                        else
                        {
                            // A slot that was never written is still null. Turning it into "" lets
                            // the empty check report it rather than throw on equals.
                            if (AppState.docFieldValues[j]==null) AppState.docFieldValues[j]="";
                            if (AppState.docFieldValues[j].equals(""))
                            {
                                invalidFieldIndex=j;
                                // showDialog builds dialog 12 once and reuses it. onPrepareDialog
                                // refreshes its message so it names the slot that failed this
                                // time.
                                showDialog(12);
                                valid=false;
                                break;
                            }
                            else if (!Pattern.compile(MaskRegex.buildRegex(AppState.docPromptMasks[docNumber][j])).matcher(AppState.docFieldValues[j]).matches())
                            {
                                invalidFieldIndex=j;
                                showDialog(12);
                                valid=false;
                                break;
                            }
                        }
                    }
                }

                if (valid)
                {
                    Log.d(logTag, " adddocdata  pass  "+docDataParts.length);
                    String newDocData="";

                    // Joins only the first docDataParts.length slots, so the saved string has as
                    // many parts as the loaded one. Example: slots A, B and C with three loaded
                    // parts give "A|B|C".
                    for(int n=0;n<docDataParts.length;n++)
                    {
                        if (n==0) {newDocData=AppState.docFieldValues[n]; Log.d(logTag, " adddocdata "+newDocData); }
                        else
                        {
                            Log.d(logTag, " adddocdata "+AppState.docFieldValues[n]);
                            newDocData=newDocData+"|"+AppState.docFieldValues[n];
                        }
                    }

                    // Replaces the shared slots with five nulls so the next document screen starts
                    // without these values. Nothing in this instance reads them again after the
                    // save.
                    AppState.docFieldValues=new String[5];
                    Log.d(logTag, " adddocpcnt "+AppState.docPromptCounts[docNumber]);
                    Log.d(logTag, " adddocdata end "+newDocData);

                    ShipDbHelper util = new ShipDbHelper(appContext);
                    // Writes the joined string to the record whose key is keyId.
                    util.updateDocData(keyId, newDocData);

                    // CLEAR_TOP goes back to an ufimobile activity already in the task and closes
                    // the activities above it, this one included.
                    startActivity(new Intent(AddDocDataRev.this, ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        });

        int selpos=ufimobile.selectedPosition;

        Log.d(logTag, "titletextview");
        // This instruction text is fixed in code rather than taken from a string resource.
        titleText=(TextView)findViewById(R.id.titleTextView) ;
        titleText.setText("This Document requires additional data; Please type in the data or select the appropriate entry from the list provided.");
        titleText.setTextColor(ufimobile.textColor);

        Log.d(logTag, "docmask");
        // A scan button is hidden, though it keeps its space, when its mask is non-null and not
        // exactly "*SCAN*". A null mask leaves the button as the layout defines it. Validation
        // skips any mask that starts with "*SCAN*", so scanned fields are not checked against a
        // regex.
        if (AppState.docPromptMasks[docNumber][0]!=null)
        {
            if (!AppState.docPromptMasks[docNumber][0].equals("*SCAN*"))
            {
                scanButton1.setVisibility(View.INVISIBLE);
            }
        }
        if (AppState.docPromptMasks[docNumber][1]!=null)
        {
            if (!AppState.docPromptMasks[docNumber][1].equals("*SCAN*"))
            {
                scanButton2.setVisibility(View.INVISIBLE);
            }
        }
        if (AppState.docPromptMasks[docNumber][2]!=null)
        {
            if (!AppState.docPromptMasks[docNumber][2].equals("*SCAN*"))
            {
                scanButton3.setVisibility(View.INVISIBLE);
            }
        }
        if (AppState.docPromptMasks[docNumber][3]!=null)
        {
            if (!AppState.docPromptMasks[docNumber][3].equals("*SCAN*"))
            {
                scanButton4.setVisibility(View.INVISIBLE);
            }
        }
        if (AppState.docPromptMasks[docNumber][4]!=null)
        {
            if (!AppState.docPromptMasks[docNumber][4].equals("*SCAN*"))
            {
                scanButton5.setVisibility(View.INVISIBLE);
            }
        }

        Log.d(logTag, "scanbutton");
        // Each button starts the barcode scanner intent action with its own request code, 1 to 5,
        // which onActivityResult maps back to the matching field.
        scanButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                startActivityForResult(intent, 1);
            }
        });
        scanButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                startActivityForResult(intent, 2);
            }
        });
        scanButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                startActivityForResult(intent, 3);
            }
        });
        scanButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                startActivityForResult(intent, 4);
            }
        });
        scanButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                startActivityForResult(intent, 5);
            }
        });

        Log.d(logTag, "docprompttextview");
        // The header shows the document type name for docNumber from AppState.docNames.
        headerText=(TextView)findViewById(R.id.HeaderTextView) ;
        headerText.setTextColor(ufimobile.textColor);
        headerText.setText("DOC TYPE: "+AppState.docNames[docNumber]);
        Log.d(logTag, "doctype "+docNumber);
        Log.d(logTag, "docprompt "+AppState.docPrompts[docNumber][0]);
        // Runs only after docNumber, docDataParts and the seeded slots are set. Called earlier, it
        // would read unset values or a previous launch's static docDataParts.
        setupForm();

        // selpos is ufimobile's selected position, used here as an index into AppState.eventNames.
        Log.d(logTag, "event name "+AppState.eventNames[selpos]);


        logoView=(ImageView)findViewById(R.id.ImageView01);
        try
        {
            // The client logo is stored as a Base64 string in the uFollowit preferences. An empty
            // or missing entry falls back to the bundled logo.
            String logo64=sharedPrefs.getString("client_logo","");
            if (logo64.length()>0)
            {
                // Base64.decode throws IllegalArgumentException on malformed input. The first
                // catch logs it, and the view keeps the image the layout gives it.
                byte[] logoBytes = Base64.decode(logo64, Base64.DEFAULT);
                Log.d(logTag,"between");
                // decodeByteArray returns null for bytes that are not a decodable image, and
                // setting a null bitmap leaves the view empty.
                logoView.setImageBitmap(BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length));
            }
            else
            {
                logoView.setImageResource(R.drawable.logo);
            }
        } catch (IllegalArgumentException e) {
            Log.d(logTag, e+" ");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(logTag, ex+" ");
        }

    }

    /**
     * These are managed dialogs: Android calls this once per id and caches the result. Id 12 is
     * the mask error, 8 is location disabled, 3 is the moving warning, and any other id gets the
     * pick-up confirmation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        getSharedPreferences("uFollowit",Context.MODE_PRIVATE);

        switch(id)
        {
            case 12:
                // The format string receives the failing slot's label from docPrompts first, then
                // its hint from docPromptTexts.
                String message = String.format(getString(R.string.mask_error_msg),
                        AppState.docPrompts[docNumber][invalidFieldIndex],
                        AppState.docPromptTexts[docNumber][invalidFieldIndex]);
                Log.d(logTag, "msg " + AppState.docPromptTexts[docNumber][invalidFieldIndex]+"  "+invalidFieldIndex);
                dialog = new AlertDialog.Builder(AddDocDataRev.this)
                        .setTitle(R.string.mask_error_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d(logTag, " dialogcancel ");
                            }
                        })
                        .create();
                break;
            case 8:
                {
                dialog = new AlertDialog.Builder(AddDocDataRev.this)
                        .setTitle(R.string.gps_disabled)
                        .setMessage(R.string.gps_disabled_msg)
                        .setPositiveButton(R.string.gps_disabled_okay, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Opens the system location settings. onActivityResult ignores
                                // request code 0, and onStart checks the providers again when this
                                // activity becomes visible.
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 0);
                            }
                        })
                        .create();
            }
                break;
            case 3:
                {
                dialog = new AlertDialog.Builder(AddDocDataRev.this)
                        .setTitle(R.string.phone_moving)
                        .setMessage(R.string.phone_moving_msg)
                        .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Once set, it suppresses the moving warning in onStart for as
                                // long as AppState keeps it true.
                                AppState.movingWarningAccepted=true;
                            }
                        })
                        .setNegativeButton(R.string.motiondisagree, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Disagreeing closes this screen without saving anything.
                                AddDocDataRev.this.finish();
                            }
                        })
                        .create();
                }
                break;
            default:
                dialog = new AlertDialog.Builder(AddDocDataRev.this)
                        .setTitle(R.string.confirm_pick_up)
                        .setMessage(R.string.pick_up_complete)
                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Returns to ufimobile with CLEAR_TOP, the same way a successful
                                // save does.
                                startActivity(new Intent(AddDocDataRev.this, ufimobile.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                        })
                        .create();
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing of a managed dialog. Without it, the cached dialog 12 would
        // keep naming the slot that failed the first time it was shown.
        if (id==12)
        {
            String message = String.format(getString(R.string.mask_error_msg),
                    AppState.docPrompts[docNumber][invalidFieldIndex],
                    AppState.docPromptTexts[docNumber][invalidFieldIndex]);
            Log.d(logTag, " updated message ");
            ((AlertDialog) dialog).setMessage(message);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, including returns from the scanner or the settings screen, and is
        // paired with the stop in onUserLeaveHint.
        AppState.startGpsListener();
        // movingWarningAccepted is set once the user agrees in dialog 3, so the moving warning is not repeated
        // on later starts.
        if (AppState.moving&&!AppState.movingWarningAccepted)
        {
            Log.d(logTag, " do "+AppState.moving);
            showDialog(3);
        }

        // LOCATION_PROVIDERS_ALLOWED lists the enabled location providers separated by commas. A
        // null or empty value means none are enabled, so dialog 8 is shown.
        String enabledGPS = Settings.Secure.getString(getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if((enabledGPS == null) || (enabledGPS.equals("")))
        {
            showDialog(8);
        }
        else
        {
            Log.v(logTag, " Location providers: "+enabledGPS);
        }
    }

    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        Log.d(logTag, " onUserLeaveHint ");
        // Stops the GPS listener that onStart started when the user moves away, for example by
        // pressing Home; onStart starts it again on return.
        AppState.stopGpsListener();
        // Sets the requested orientation back to unspecified, so the system picks the orientation
        // again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
