/*
 * Schedules itself with an inexact daily elapsed-realtime alarm, and on each delivery logs and
 * resets the transit count that Utils keeps. startMetrics and stopMetrics build equal
 * PendingIntents, with the same request code and the same explicit intent, which is what lets
 * cancel match the alarm that startMetrics set.
 */
package com.motorola.commandcenter2;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Runs once a day and reports the widget transits counted since its last run. The platform's
 * metrics collection is outside this project, so the report goes to the log.
 */
public class MetricsIntentService extends IntentService {

    private static final String TAG = "CommandCenterMetrics";

    public MetricsIntentService() {
        super("MetricsIntentService");
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, MetricsIntentService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void startMetrics(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so a run that falls due during sleep waits
        // for the next wake. The first run comes one day after this call.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, getPendingIntent(context));
    }

    public static void stopMetrics(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // takeWidgetTransits reads and zeroes the count under the Utils class lock, so each
        // transit recorded between runs is reported once.
        Log.i(TAG, "widget transits: " + Utils.takeWidgetTransits(this));
    }
}
