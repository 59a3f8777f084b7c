/*
 * Builds the picker grid in code, not from a layout, filled from
 * Cc2BatteryInitializer.ACCENT_COLORS through GridViewAdapter. The tapped position goes to
 * CmdCenterService unchanged, so a position is only a valid accent while the grid keeps the
 * array's order.
 */
package com.motorola.commandcenter2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * The accent colour picker: a grid of the eight swatches. A pick sends CHANGE_COLOR with its
 * position as the accent and closes the dialog.
 */
public class AccentDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(4);
        // Spacing and padding are raw pixels, not density-independent units.
        grid.setHorizontalSpacing(16);
        grid.setVerticalSpacing(16);
        grid.setPadding(16, 16, 16, 16);
        grid.setAdapter(new GridViewAdapter(this, Cc2BatteryInitializer.ACCENT_COLORS));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AccentDialogActivity.this, CmdCenterService.class);
                intent.setAction("com.motorola.commandcenter2.action.CHANGE_COLOR");
                // The grid holds the eight swatches, so the position sent here runs from 0 to 7.
                intent.putExtra("com.motorola.commandcenter2.extra.ACCENT_COLOR", position);
                startService(intent);
                // Closes right after queuing the start; the colour change and the redraw happen in
                // the service.
                finish();
            }
        });
        setContentView(grid);
    }
}
