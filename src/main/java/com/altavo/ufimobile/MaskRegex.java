/*
 * Turns a field mask into its pattern by trimming it and deleting every *MASK* and *SCAN* marker,
 * so " *MASK*[0-9]{4} " gives [0-9]{4}.
 */
package com.altavo.ufimobile;

import android.util.Log;

public class MaskRegex {	
    /**
     * Read when the class loads, so AppState.context must be set before buildRegex is first
     * called.
     */
    static String maskLogTag = AppState.context.getString(R.string.log_app_name)+"-mask";
  	
	public static String buildRegex(String appfieldmask) {
		Log.d(maskLogTag, "buildregex "+appfieldmask);
		String returnmask = appfieldmask.trim();
		if(returnmask.contains("*MASK*"))
			returnmask = returnmask.replace("*MASK*", "");
		if(returnmask.contains("*SCAN*"))
			returnmask = returnmask.replace("*SCAN*", "");
		Log.d(maskLogTag, "buildregex return "+returnmask);
		return returnmask;
	} 
}
