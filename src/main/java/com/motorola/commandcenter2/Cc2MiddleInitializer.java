package com.motorola.commandcenter2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The settings panel in the middle of the widget: a control that hides it and one that opens the
 * accent colour picker.
 */
public class Cc2MiddleInitializer {

    /** True until HIDE_SETTINGS. */
    public static boolean mShowSettings = true;

    static void init(Context context, RemoteViews views) {
        views.setViewVisibility(R.id.settings_panel, mShowSettings ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.hide_settings, Cc2Builder.getServiceIntent(context,
                new Intent("com.motorola.commandcenter2.action.HIDE_SETTINGS")));

        Intent accentDialog = new Intent(context, AccentDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.accent_button, PendingIntent.getActivity(context, 0,
                accentDialog, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
