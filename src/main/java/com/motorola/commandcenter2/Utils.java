package com.motorola.commandcenter2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Debug logging and the widget's saved values: the tooltip state and the widget transits that
 * MetricsIntentService reports.
 */
public class Utils {

    private static final String TAG = "CommandCenter";
    private static final String PREFS_NAME = "commandcenter2";
    private static final String KEY_TOOLTIP_STATE = "tooltip_state";
    private static final String KEY_WIDGET_TRANSITS = "widget_transits";

    public static boolean dLogging() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void dLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the tooltip state, so it is kept across a restart. The tooltip shows while it is 0.
     */
    public static void setTooltipState(Context context, int state) {
        getPrefs(context).edit().putInt(KEY_TOOLTIP_STATE, state).apply();
        Cc2Builder.mTooltipState = state;
    }

    public static int getTooltipState(Context context) {
        return getPrefs(context).getInt(KEY_TOOLTIP_STATE, 0);
    }

    /**
     * Counts one widget transit towards the next metrics report.
     */
    public static synchronized void recordWidgetTransits(Context context) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt(KEY_WIDGET_TRANSITS, prefs.getInt(KEY_WIDGET_TRANSITS, 0) + 1).apply();
    }

    /**
     * Returns the widget transits counted since the last call and starts the count again.
     */
    public static synchronized int takeWidgetTransits(Context context) {
        SharedPreferences prefs = getPrefs(context);
        int transits = prefs.getInt(KEY_WIDGET_TRANSITS, 0);
        prefs.edit().putInt(KEY_WIDGET_TRANSITS, 0).apply();
        return transits;
    }
}
