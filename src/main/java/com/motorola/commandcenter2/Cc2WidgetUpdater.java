/*
 * Builds one RemoteViews from the shared static state and pushes it to every CmdCenterProvider
 * widget id in a single call, so all placed widgets show the same content.
 */
package com.motorola.commandcenter2;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Redraws every placed widget.
 */
public class Cc2WidgetUpdater {

    public static void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, CmdCenterProvider.class));
        appWidgetManager.updateAppWidget(ids, Cc2Builder.build(context));
    }
}
