/*
 * Fetches device orders on a background thread, then on the UI thread rebuilds the choice lists of
 * the two order-detail fields from masks kept in the uFollowit preferences. A list-type field has
 * its mask split on |, with one entry per part plus a final enter-value entry. The remembered
 * choice is checked against the mask parts, saved back with its value, and selected in the
 * spinner. State is shared through static OrderDetail fields, which must already hold the
 * adapters, spinners and choices when the task finishes.
 */
package com.altavo.ufimobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

public class DeviceOrdersTask extends AsyncTask<ufimobile, Void, Void> {
	
	private static String logTag = "ufimobile-GetDeviceOrders";
	private Context context;

	public DeviceOrdersTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(ufimobile... arg0) {
		// Raises the priority of the pool thread that runs this task.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY); 
		Log.d(logTag,  "checking GetDeviceOrders");
		AppState fetchdevorders = new AppState(context);
		fetchdevorders.fetchDeviceOrders();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
			SharedPreferences pref = context.getSharedPreferences("uFollowit", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = context.getSharedPreferences("uFollowit", Context.MODE_PRIVATE).edit();
			String[] mstr;
			String field1mask;
			String field2mask;
			// save to pref the mask conditions of the fields
			if(OrderDetail.field1IsList) {
				field1mask = pref.getString("appfield1_mask", "");
				Log.d(logTag,  "appfield1mask  "+field1mask);
				// For mask +A|B|C the parts are +A, B and C, and the first loses its plus, so the
				// adapter holds A, B, C and the enter-value entry; an empty mask still yields one
				// empty part.
				mstr = field1mask.split("\\|");
		        mstr[0] = mstr[0].replace("+", "");		   
		        OrderDetail.field1Adapter.clear();
		        for (int ik = 0; ik < mstr.length; ik++) {
		        	OrderDetail.field1Adapter.add(mstr[ik]);
		        }
		        OrderDetail.field1Adapter.add(context.getString(R.string.entervalue));
		        OrderDetail.field1Adapter.notifyDataSetChanged();
		    	int field1choice = OrderDetail.field1Choice;
		    	// The enter-value entry sits at index mstr.length, so choosing it, or any index
		    	// past the parts, falls back to part 0: with three parts, choice 3 stores A and
		    	// index 0.
		    	if(field1choice<mstr.length) {
			    	editor.putString("appfield1", mstr[field1choice].replace("+", "")).commit();
			    	editor.putInt("appfield1_choice", field1choice).commit();	
			    	OrderDetail.field1Spinner.setSelection(field1choice);
		    	} else {	
			    	editor.putString("appfield1", mstr[0].replace("+", "")).commit();
			    	editor.putInt("appfield1_choice", 0).commit();	
			    	OrderDetail.field1Spinner.setSelection(0);
		    	}
			}
			Log.d(logTag,  "updating adapter");
			if(OrderDetail.field2IsList) {
				field2mask = pref.getString("appfield2_mask", "");		
				Log.d(logTag,  "appfield2mask  "+field2mask);
				mstr = field2mask.split("\\|");
		        mstr[0] = mstr[0].replace("+", "");	  
		        OrderDetail.field2Adapter.clear();
		        for (int ik = 0; ik < mstr.length; ik++) {
		        	OrderDetail.field2Adapter.add(mstr[ik]);
		        }
		        OrderDetail.field2Adapter.add(context.getString(R.string.entervalue));
		        OrderDetail.field2Adapter.notifyDataSetChanged();
		        int field2choice = OrderDetail.field2Choice;
		    	// Same bounds rule as field 1, with the test written the other way round; false
		    	// selects without animation.
		    	if(field2choice>=mstr.length) {
			    	editor.putString("appfield2", mstr[0].replace("+", "")).commit();
			    	editor.putInt("appfield2_choice", 0).commit();	
			    	OrderDetail.field2Spinner.setSelection(0, false);
		    	} else {	
			    	editor.putString("appfield2", mstr[field2choice].replace("+", "")).commit();
			    	editor.putInt("appfield2_choice", field2choice).commit();	
			    	OrderDetail.field2Spinner.setSelection(field2choice, false);
		    	}
		        Log.d(logTag,  "updated adapter");
			}
	 }
}
