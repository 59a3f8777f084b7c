/*
 * Forwards app-widget lifecycle callbacks to CmdCenterService. Enabling and updates start the
 * service with distinct action strings that its onStartCommand dispatches on. Disabling stops
 * metrics, stops the service and broadcasts a request to stop the weather service.
 */
package com.motorola.commandcenter2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Provider for BasicAppWidget. Routes widget events to CmdCenterService.
 */
public class CmdCenterProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        if (Utils.dLogging()) {
            Utils.dLog("WidgetProvider", "onEnabled()");
        }

        // The intent is built from the application context rather than the context passed to the
        // callback.
        context = context.getApplicationContext();
        Intent updateIntent = new Intent(context, CmdCenterService.class);
        updateIntent.setAction("com.motorola.commandcenter2.action.ACTION_ON_ENABLED");
        context.startService(updateIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if (Utils.dLogging()) {
            Utils.dLog("WidgetProvider", "onUpdate()");
        }

        // Updates carry their own action: on it the service starts weather and redraws, whereas
        // the enable action starts weather without redrawing.
        context = context.getApplicationContext();
        Intent updateIntent = new Intent(context, CmdCenterService.class);
        updateIntent.setAction("com.motorola.commandcenter2.action.ACTION_ON_UPDATE");
        context.startService(updateIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        // AppWidgetProvider calls onDisabled when the last widget instance is removed, so
        // everything the widgets kept running is shut down here before the base call.
        context = context.getApplicationContext();

        // Stop metrics being generated
        MetricsIntentService.stopMetrics(context);

        // Stop the widget service
        context.stopService(new Intent(context, CmdCenterService.class));

        // Stop the weather service once the last widget is disabled
        Intent weatherIntent = new Intent("com.motorola.commandcenter2.weather.action.STOP_WEATHER_SERVICE");
        context.sendBroadcast(weatherIntent);

        super.onDisabled(context);

        if (Utils.dLogging()) {
            Utils.dLog("WidgetProvider", "onDisabled()");
        }
    }

}
