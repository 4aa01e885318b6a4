/*
 * Builds list rows for event actions from string maps, setting background and title colours from
 * hex strings and an icon decoded from Base64 text held in AppState.eventIcons. The row's id
 * indexes both AppState.eventProcedures and AppState.eventIcons. The service and queue state in
 * ufimobile can grey out rows whose action would have no effect. A fresh row is inflated on every
 * call, and the item list is static, so it is shared by all instances.
 */
package com.altavo.ufimobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyImageAdapter extends BaseAdapter {
    
    private Activity activity;
    private static ArrayList<HashMap<String, String>> items;
    private static LayoutInflater inflater=null;
    private String logTag = "uFollowit-LA";
    static Context appContext;
    final int placeholderResId = R.drawable.no_image;
    
    
    public LazyImageAdapter(Activity a, ArrayList<HashMap<String, String>> mitem) {

        Log.d(logTag,  "lazyadapter ");
    	activity = a;
        items = mitem;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.appContext = appContext;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
    	Log.d(logTag,  "getitem ");
        return position;
    }

    public long getItemId(int position) {
    	Log.d(logTag,  "getitemid ");
        return position;
    }

    @SuppressLint("ResourceAsColor")
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = inflater.inflate(R.layout.list_row, null);
        try {
        	String s;
        	int i;
        	byte[] bitmapByte;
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
            if(!item.get("txtcolor").equals("TTTTTT")) {
              	 s = "#" + item.get("txtcolor");
              	 i = Color.parseColor(s);
            	title.setTextColor(i);
            } else {
            	title.setTextColor(Color.TRANSPARENT);
            }
            
            // The id must be a valid index into both AppState arrays; a bad or out-of-range id
            // throws and is caught below.
            int id = Integer.parseInt(item.get("id"));

            // grey out rows whose action does not apply in the current state
            if(AppState.eventProcedures[id]!=null ) {
               // These checks run after the bkcolor step, so grey replaces the map's colour. A
               // LocationStart row is grey while the service runs, a LocationStop row while it
               // does not, and a ClearQueue row when dbCount is 0.
               if(AppState.eventProcedures[id].equals("LocationStart") && ufimobile.serviceRunning) {
            	   rl.setBackgroundColor(Color.LTGRAY);
               }
               if(AppState.eventProcedures[id].equals("LocationStop") && !ufimobile.serviceRunning) {
            	   rl.setBackgroundColor(Color.LTGRAY);
               }
               if(AppState.eventProcedures[id].equals("ClearQueue") && ufimobile.dbCount == 0) {
            	   rl.setBackgroundColor(Color.LTGRAY);
               }
            }

        	// A non-empty icon string is decoded from Base64 into image bytes. An empty one gets
        	// the placeholder.
        	if(AppState.eventIcons[id].length()>0) {
                bitmapByte=Base64.decode(AppState.eventIcons[id], Base64.DEFAULT);
				// BitmapFactory returns null for bytes it cannot decode, which leaves the image
				// empty; text that is not valid Base64 throws instead.
				thumb_image.setImageBitmap(BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length));
        	} else {
        		  // Setting the default image in imageview
                thumb_image.setImageResource(R.drawable.no_image);
        	}
            return vi;
        } catch(Exception e){
        	Log.d(logTag,  "lazyexception "+e.toString());
           
        }
        // A row that failed part way is still returned, as far as it was filled in.
        return vi;
    }
}
