package com.motorola.commandcenter2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.RemoteViews;

/**
 * The battery part: the percentage of the sticky ACTION_BATTERY_CHANGED, in the accent colour.
 */
public class Cc2BatteryInitializer {

    /** Accent colour resources by index, the values of Constants.PHYSICAL_ACCENT_COLOR_MAP. */
    static final int[] ACCENT_COLORS = {
        R.color.accent_neutral, R.color.accent_champagne, R.color.accent_lemon_lime,
        R.color.accent_pink, R.color.accent_red, R.color.accent_royal_blue,
        R.color.accent_orange, R.color.accent_violet
    };

    /** 0..7, set by CHANGE_COLOR; 0 is the default. */
    public static int mAccentColor = 0;

    static void init(Context context, RemoteViews views) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            views.setTextViewText(R.id.battery, context.getString(R.string.battery_percent,
                    (int) (100 * ((float) level / scale))));
        }
        views.setTextColor(R.id.battery, context.getResources().getColor(ACCENT_COLORS[mAccentColor]));
    }
}
