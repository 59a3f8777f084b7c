package com.motorola.commandcenter2.weather;

import android.net.Uri;

/**
 * Contract of the weather provider, which lives outside this project: only the URI whose changes
 * the widget observes.
 */
public final class Weather {

    public static final class Widget {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.motorola.commandcenter2.weather/widget");
    }
}
