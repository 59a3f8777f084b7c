/*
 * Supplies one grid cell per entry of an array of drawable resource IDs and sets each cell's
 * background to the drawable at its position. It reuses recycled views and returns placeholders
 * for item and ID lookups.
 */
package com.motorola.commandcenter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class GridViewAdapter extends BaseAdapter {
    private Context context;
    private final int[] accentColors;

    /**
     * accentColors holds drawable resource IDs, not color values; getView passes them to
     * getDrawable.
     */
    public GridViewAdapter(Context context , int[] accentColors) {
        this.context = context;
        this.accentColors = accentColors;
    }

    @Override
    public int getCount() {
        return accentColors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;  // not used
    }

    @Override
    public long getItemId(int position) {
        return 0;  // not used
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a null convertView is inflated; a recycled cell just gets a new background. The
        // layout is inflated with no parent, so no layout params come from the grid.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.accent_dialog_item, null);
        }

        ImageView btn = convertView.findViewById(R.id.color_item);
        btn.setBackgroundDrawable(context.getResources().getDrawable(accentColors[position]));
        return convertView;
    }
}
