/*
 * Spinner adapter over a fixed array of SpinObject_UserLogin items. Each row and each drop-down
 * row shows ws_desc in black, positions map straight to array indexes, and findItem looks an item
 * up by ws_no.
 */
package com.bravonor.bta500.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinAdapter_UserLogin extends ArrayAdapter<SpinObject_UserLogin> {
    private Context context;
    private SpinObject_UserLogin [] values;

    /**
     * The array is kept, and the overrides below read it directly for the count and the items.
     */
    public SpinAdapter_UserLogin(Context context, int textViewResourceId, SpinObject_UserLogin[] values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
    }

    public int getCount(){
        return values.length;
    }

    public SpinObject_UserLogin getItem(int position){
        return values[position];
    }

    public long getItemId(int position){
        return position;
    }

    /**
     * Returns the first item whose ws_no equals the argument, or null when none does.
     */
    public SpinObject_UserLogin findItem(String wsNo) {
        for (int i=0; i<values.length;i++) {
            if (values[i].getWs_no().equals(wsNo))
                return values[i];
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the layout given to the constructor to be a TextView.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getWs_desc());
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getWs_desc());
        return label;
    }
}
