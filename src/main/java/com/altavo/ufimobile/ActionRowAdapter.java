/*
 * Binds a list of string maps to list_row views for an action menu, where each map supplies the
 * row's background colour, title and numeric id. The list is held in a static field, so every
 * instance reads the list given to the latest constructor. replaceItems swaps the list's contents
 * in place, then tells the list view to redraw. Title colour comes from the shared
 * ufimobile.textColor, not from the map.
 */
package com.altavo.ufimobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionRowAdapter extends BaseAdapter {
    
    private Activity activity;
    private static ArrayList<HashMap<String, String>> items;
    private static LayoutInflater inflater=null;
    private String logTag = "uFollowit-LA2";
    static Context appContext;
    final int placeholderResId = R.drawable.no_image;
    
    
    public ActionRowAdapter(Activity a, ArrayList<HashMap<String, String>> mitem) {

    	activity = a;
        items = mitem;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.appContext = appContext;
    }

    /**
     * Copies into the existing list instead of replacing the reference, so the list the
     * constructor received changes too; notifyDataSetChanged makes the attached view call getView
     * again.
     */
    public void replaceItems(final ArrayList<HashMap<String, String>> items2) {
        items.clear();
        items.addAll(items2);
        notifyDataSetChanged();
    }
    
    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the row's map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor")
	public View getView(int position, View convertView, ViewGroup parent) {
        try {
        	String s;
        	int i;
            View vi;
            // Reuses a recycled row when the list view offers one; otherwise it inflates list_row
            // without a parent.
            if(convertView==null)
                vi = inflater.inflate(R.layout.list_row, null);
            else
            	vi = convertView;
           TextView title = (TextView)vi.findViewById(R.id.title);
           ImageView thumb_image=(ImageView)vi.findViewById(R.id.list_image);
            HashMap<String, String> item = new HashMap<String, String>();
            item = items.get(position);
            View rl = vi.findViewById(R.id.listrlayout);
            //set background color to the item row
            if(!item.get("bkcolor").equals("TTTTTT")) {
	        	 s = "#" + item.get("bkcolor");
	         	i = Color.parseColor(s);
            	rl.setBackgroundColor(i);
            } else {
            	rl.setBackgroundColor(Color.TRANSPARENT);	
            }
              	
          // Setting all values in listview
            title.setText(item.get("title"));
           // set text color
            title.setTextColor(ufimobile.textColor);
 
            // Each map needs an id that parses as an integer. Ids 0, 1 and 2 pick the camera,
            // gallery and form icons; other ids leave whatever icon a recycled row already had.
            int id = Integer.parseInt(item.get("id"));
            // for menu action options
			if(id==0) thumb_image.setImageResource(R.drawable.cameraicon);
			if(id==1)thumb_image.setImageResource(R.drawable.gallery);
			if(id==2) {
				// Keeps the form row's layout in ImageDoc.formRowView.
				ImageDoc.formRowView = rl;
				thumb_image.setImageResource(R.drawable.form);
			}
			// Hidden for every row, but INVISIBLE still keeps the icon's space in the layout.
			thumb_image.setVisibility(View.INVISIBLE);
            return vi;
        } catch(Exception e){
        	Log.d(logTag,  " "+e.toString());
           
        }
        return null;
    }
}
