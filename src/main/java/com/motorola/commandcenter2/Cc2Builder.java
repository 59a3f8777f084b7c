package com.motorola.commandcenter2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Holds the widget's state and builds its RemoteViews: the wing, the turbo mark, the tooltip and
 * the parts of Cc2BatteryInitializer and Cc2MiddleInitializer.
 */
public class Cc2Builder {

    /** Each state has its word in R.array.wing_states and its colour in STATE_COLORS. */
    public enum Cc2WidgetState {
        CLOSED, CLOSED_TURBO, OPENING, OPENING_TURBO, OPEN, OPEN_TURBO, CLOSING, CLOSING_TURBO
    }

    private static final int[] STATE_COLORS = {
        0xFF546E7A, 0xFF1565C0, 0xFF00796B, 0xFF6A1B9A, 0xFF2E7D32, 0xFFC62828, 0xFFE65100, 0xFF4E342E
    };

    public static Cc2WidgetState mCurrentState = Cc2WidgetState.CLOSED;
    public static boolean mTurboPlugged = false;
    /** 0 shows the tooltip; loaded from the saved state on every build. */
    public static int mTooltipState = 0;

    public static RemoteViews build(Context context) {
        mTooltipState = Utils.getTooltipState(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.cmd_center_widget);

        int state = mCurrentState.ordinal();
        views.setTextViewText(R.id.wing, context.getResources().getStringArray(R.array.wing_states)[state]);
        views.setInt(R.id.wing, "setBackgroundColor", STATE_COLORS[state]);
        views.setOnClickPendingIntent(R.id.wing,
                getServiceIntent(context, new Intent("com.motorola.commandcenter2.action.WING_CLICKED")));

        views.setViewVisibility(R.id.turbo,
                mCurrentState.name().endsWith("_TURBO") ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.turbo,
                context.getString(mTurboPlugged ? R.string.turbo_plugged : R.string.turbo_unplugged));
        views.setOnClickPendingIntent(R.id.turbo,
                getServiceIntent(context, new Intent("com.motorola.commandcenter2.action.CLEAR_TURBO")));

        views.setViewVisibility(R.id.tooltip, mTooltipState == 0 ? View.VISIBLE : View.GONE);
        Intent hideTooltip = new Intent("com.motorola.commandcenter2.action.UPDATE_TOOLTIP")
                .putExtra("com.motorola.commandcenter2.extra.TOOLTIP_STATE", 1);
        views.setOnClickPendingIntent(R.id.tooltip, getServiceIntent(context, hideTooltip));

        Cc2BatteryInitializer.init(context, views);
        Cc2MiddleInitializer.init(context, views);
        return views;
    }

    /** A tap that hands the intent's action to CmdCenterService. */
    static PendingIntent getServiceIntent(Context context, Intent intent) {
        intent.setClass(context, CmdCenterService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
