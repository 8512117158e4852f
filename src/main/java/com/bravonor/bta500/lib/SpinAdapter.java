/*
 * Spinner adapter over a fixed array of SpinObject items. Each row and each drop-down row shows
 * the item's name in black, positions map straight to array indexes, and findItem looks an item up
 * by id.
 */
package com.bravonor.bta500.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinAdapter extends ArrayAdapter<SpinObject> {
    private Context context;
    private SpinObject [] values;

    /**
     * The array is kept, and the overrides below read it directly for the count and the items.
     */
    public SpinAdapter(Context context, int textViewResourceId, SpinObject[] values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
    }

    public int getCount(){
        return values.length;
    }

    public SpinObject getItem(int position){
        return values[position];
    }

    public long getItemId(int position){
        return position;
    }

    /**
     * Linear search comparing ids with equals; returns the first match, or null when no item has
     * that id.
     */
    public SpinObject findItem(String uid) {
        for (int i=0; i<values.length;i++) {
            if (values[i].getId().equals(uid))
                 return values[i];
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the layout given to the constructor to be a TextView; only its color
        // and text are replaced.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getName());
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getName());
        return label;
    }
}
