/*
 * Adapts a list of string maps to list rows. getView inflates R.layout.rowlayout or reuses a row,
 * colors its four text views with ufimobile.textColor and fills them from the keys eventname,
 * docname, appfield1 and datetime on a gray background. The list is held in a static field, so
 * each new adapter replaces the data every instance reads.
 */
package com.altavo.ufimobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ClearQAdapter extends BaseAdapter {

    private Activity activity;
    private static ArrayList<HashMap<String, String>> data;
    private static LayoutInflater inflater=null;
    static Context context;
    private String logTag="uFollowit-ClearQAdapter";



    final int noImageResId = R.drawable.no_image;

    public ClearQAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = context;
    }

    public int getCount() {

        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the row's map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        try{
            View vi=convertView;
            // Only a null convertView is inflated, but text and colors are set again in both cases
            // because a reused row still shows its previous item.
            if(convertView==null)
                vi = inflater.inflate(R.layout.rowlayout, null);

            TextView eventname = (TextView)vi.findViewById(R.id.eventname);
            TextView docname = (TextView)vi.findViewById(R.id.docname);
            TextView appfield1 = (TextView)vi.findViewById(R.id.appfield1);
            TextView datetime = (TextView)vi.findViewById(R.id.datetime);

            eventname.setTextColor(ufimobile.textColor);
            docname.setTextColor(ufimobile.textColor);
            appfield1.setTextColor(ufimobile.textColor);
            datetime.setTextColor(ufimobile.textColor);



            HashMap<String, String> item = new HashMap<String, String>();
            item = data.get(position);


            // Setting all values in listview
            eventname.setText(item.get("eventname"));
            docname.setText(item.get("docname"));
            appfield1.setText(item.get("appfield1"));
            datetime.setText(item.get("datetime"));
            vi.setBackgroundColor(Color.parseColor("#DCDCDC"));

            return vi;

            }  catch (Exception e) {
            // A failure, such as a position outside the list or a missing view id, is logged and
            // the row comes back as null.
            Log.d(logTag, " " +e.toString());}
        return null;
        }
 }
