/*
 * Helpers for the order detail form. setupAppField fills an input field and attaches a watcher. On
 * every edit the watcher saves the text, uppercased, to the uFollowit preferences under appfieldN,
 * removes that key once the field is empty, and puts the raw text into OrderDetail.fieldValues[N].
 * removeRows hides a field pair and takes its two rows out of the table.
 */
package com.altavo.ufimobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ViewHelper {

    private static String logTag = "ufimobile-Functions";

    static Boolean setupAppField(EditText txt, String value, final InputFilter[] filter, String hint, final int fieldNo) {
        // The value is set before the watcher is attached, so filling in the stored value does not
        // write it straight back.
        txt.setText(value);
        txt.setFilters(filter);
        txt.setHint(hint);
        txt.addTextChangedListener(new TextWatcher() {
            String fieldName = "appfield" + Integer.toString(fieldNo );
            int i = fieldNo;

            public void afterTextChanged(Editable s) {
                // ufimobile.context must be set before the user edits the field, since each change
                // reads the preferences through it.
                SharedPreferences sharedPref = ufimobile.context.getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                if (s.toString().length() == 0) {
                    editor.remove(fieldName).commit();
                } else {
                    editor.putString(fieldName, s.toString().toUpperCase()).commit();
                }
                // The array receives the text as typed, while the preference holds it uppercased;
                // fieldNo must be a valid index into fieldValues.
                OrderDetail.fieldValues[i] = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        return true;
    }


    static Boolean removeRows(TextView fieldTitle, EditText fieldValue, TableRow trTitle, TableRow trData, TableLayout tbl ) {
        Log.d(logTag, "remove rows");
        // Hiding the views and removing their rows are separate steps: the views are set to GONE
        // even if a row is not a child of tbl, in which case removeView leaves the table as it is.
        fieldTitle.setVisibility(View.GONE);
        fieldValue.setVisibility(View.GONE);
        tbl.removeView(trTitle);
        tbl.removeView(trData);
        return true;
    }



}
