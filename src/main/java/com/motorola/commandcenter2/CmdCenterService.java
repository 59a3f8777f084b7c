/*
 * Keeps the home-screen widget current by turning system events into redraws, each of which goes
 * through Cc2WidgetUpdater. A screen on/off receiver, registered for the service's whole life,
 * adds the other listeners when the screen turns on and removes them when it turns off, so
 * event-driven redraws happen only while the display is on. The listeners cover battery, charging,
 * date/time, calendar, settings, weather and Unity content. Commands from the provider and from
 * widget clicks arrive as intent actions in onStartCommand, and several change static state held
 * in Cc2Builder, Cc2MiddleInitializer and Cc2BatteryInitializer before redrawing. Unregistration
 * tolerates listeners that are already gone, since both screen-off and onDestroy remove them.
 */
package com.motorola.commandcenter2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.motorola.commandcenter2.Cc2Builder.Cc2WidgetState;
import com.motorola.commandcenter2.weather.Weather;

/**
 * The actual BasicAppWidget update code is called from here upon events
 */
public class CmdCenterService extends Service {

    // mScreenOnOffReceiver registers the update triggers while the screen is on
    // and unregisters them while the screen is off.

    private Vibrator mVibrator;
    /**
     * Last charge rate read from battery broadcasts. It starts at 0, so a first broadcast with any
     * other rate counts as a change; a missing extra reads as -1 and also counts.
     */
    private int mChargeRate = 0;

    /**
     * Redraws on screen-on because any changes made while the screen was off were not observed.
     */
    private BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // Broadcasts with a null or empty action are ignored.
            if (action == null || action.isEmpty()) {
                return;
            }

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // screen on, register events to unregister when screen off
                registerTriggers();
                updateWidget();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // screen off, unregister events
                unregisterTriggers();
            }
        }
    };

    private BroadcastReceiver mBatteryStateReceiver = new BroadcastReceiver() {
        // Kept inside the receiver, so the value survives unregistering and re-registering across
        // screen cycles; the initial -1 makes the first broadcast always redraw.
        private int percentage = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            // worth updating
            boolean isUpdateWidgetNeeded = false;

            // Battery Percentage Update
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // For example, level 57 and scale 100 give 0.57 and then 57 percent; the int cast
            // truncates, so 0.579 also becomes 57.
            float batteryLevel = ((float) level) / scale;
            int batteryPercentage = (int) (100 * batteryLevel);

            if (batteryPercentage != percentage) {
                if (Utils.dLogging()) {
                    Utils.dLog("CommandCenterService", "percentage change from " + percentage
                            + " to " + batteryPercentage);
                }
                isUpdateWidgetNeeded = true;
                percentage = batteryPercentage;
            }

            // Battery Charge Rate Update (3 = turbo, 0 = none)
            final int oldChargeRate = mChargeRate;
            mChargeRate = intent.getIntExtra("charge_rate", -1);

            if (mChargeRate != oldChargeRate) {
                if (Utils.dLogging()) {
                    Utils.dLog("CommandCenterService", "mChargeRate = " + mChargeRate
                            + ", oldChargeRate = " + oldChargeRate);
                }

                // A switch to rate 3 moves OPEN or CLOSED into its TURBO counterpart and sets
                // mTurboPlugged; transitional states such as OPENING are left as they are.
                if (mChargeRate == 3) {
                    if (Cc2Builder.mCurrentState == Cc2WidgetState.OPEN) {
                        Cc2Builder.mCurrentState = Cc2WidgetState.OPEN_TURBO;
                    } else if (Cc2Builder.mCurrentState == Cc2WidgetState.CLOSED) {
                        Cc2Builder.mCurrentState = Cc2WidgetState.CLOSED_TURBO;
                    }

                    if (Utils.dLogging()) {
                        Utils.dLog("CommandCenterService", "mChargeRate is turbo, set "
                                + "turboPlugged = true");
                    }
                    Cc2Builder.mTurboPlugged = true;
                } else if (mChargeRate == 0) {
                    // A drop to 0 acts only when the previous rate was 3: it maps OPEN or CLOSED
                    // to the TURBO variant and clears mTurboPlugged.
                    if (oldChargeRate == 3) {
                        if (Cc2Builder.mCurrentState == Cc2WidgetState.OPEN) {
                            Cc2Builder.mCurrentState = Cc2WidgetState.OPEN_TURBO;
                        } else if (Cc2Builder.mCurrentState == Cc2WidgetState.CLOSED) {
                            Cc2Builder.mCurrentState = Cc2WidgetState.CLOSED_TURBO;
                        }

                        if (Utils.dLogging()) {
                            Utils.dLog("CommandCenterService", "chargerate is none, oldrate "
                                    + "is turbo, set turboPlugged = false");
                        }
                        Cc2Builder.mTurboPlugged = false;
                    }
                } else {
                    // Any other rate, including -1 from a missing extra, is only logged, but it
                    // still counts as a change below.
                    if (Utils.dLogging()) {
                        Utils.dLog("CommandCenterService", "mChargeRate = "
                                + mChargeRate);
                    }
                }
                // Any rate change redraws, whichever branch ran.
                isUpdateWidgetNeeded = true;
            }

            // Battery broadcasts arrive often, so the widget is redrawn only when the percentage
            // or the charge rate actually changed.
            if (isUpdateWidgetNeeded) {
                updateWidget();
            }
        }
    };

    /**
     * Power connect and disconnect always redraw, independent of the battery receiver's change
     * checks.
     */
    private BroadcastReceiver mChargeStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWidget();
        }
    };

    private BroadcastReceiver mDateTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWidget();
        }
    };

    /**
     * Registered on Settings.System with descendants, so any system setting change redraws. The
     * Handler created here delivers callbacks on the thread that constructs the service.
     */
    private ContentObserver mAlarmObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateWidget();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
        }
    };

    /**
     * Receives PROVIDER_CHANGED for content URIs of the calendar authority, as filtered in
     * registerProviderChangedReceiver.
     */
    private final BroadcastReceiver mProviderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.dLogging())
                Utils.dLog("CommandCenterService", "provider receiver intent: "
                        + intent.toString());

            updateWidget();
        }
    };

    /**
     * Redraws when data under Weather.Widget.CONTENT_URI or its descendants changes.
     */
    private ContentObserver mWeatherObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateWidget();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
        }
    };

    /**
     * Redraws when data under Constants.UNITY_URI or its descendants changes.
     */
    private ContentObserver mUnityObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateWidget();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        /*
         * Register for screen on/off events. Registration persists until
         * service stops.
         */
        registerScreenOnOffReceiver();

        // May be null; vibrate() checks it before every use.
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The screen may already be on when the service starts, in which case
        // no SCREEN_ON broadcast arrives, so register the triggers right away.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
            registerTriggers();
        }

        // Metrics start here and are stopped by CmdCenterProvider.onDisabled.
        MetricsIntentService.startMetrics(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        super.onStartCommand(i, flags, startId);

        // Because the service returns START_STICKY, the system may restart it with a null intent;
        // in that case nothing is dispatched, and the listeners set up in onCreate keep working.
        if (i != null) {
            String intentAction = i.getAction();

            if (Utils.dLogging()) {
                Utils.dLog("CommandCenterService", "onStartCommand action =" + intentAction);
            }

            // Each known action redraws except ACTION_ON_ENABLED, which only starts weather and
            // records transits; an unknown action does nothing.
            if ("com.motorola.commandcenter2.action.ACTION_ON_UPDATE".equals(intentAction)) {
                // This action is called from CmdCenterProvider#onUpdate()
                Intent weatherIntent = new Intent("com.motorola.commandcenter2.weather.action.START_WEATHER_SERVICE");
                this.sendBroadcast(weatherIntent);
                updateWidget();
                Utils.recordWidgetTransits(this);
            } else if ("com.motorola.commandcenter2.action.ACTION_ON_ENABLED".equals(intentAction)) {
                // This action is called from CmdCenterProvider#onEnabled()
                Intent weatherIntent = new Intent("com.motorola.commandcenter2.weather.action.START_WEATHER_SERVICE");
                this.sendBroadcast(weatherIntent);
                Utils.recordWidgetTransits(this);
            } else if ("com.motorola.commandcenter2.action.WING_CLICKED".equals(intentAction)) {
                // The state machine advances before the redraw so the widget shows the new state.
                doV2WingClick();
                updateWidget();
                Utils.recordWidgetTransits(this);
            } else if ("com.motorola.commandcenter2.action.REFRESH_WIDGET".equals(intentAction)) {
                updateWidget();
            } else if ("com.motorola.commandcenter2.action.UPDATE_TOOLTIP".equals(intentAction)) {
                // With no extra, the current tooltip state is passed back, so the stored value
                // stays the same.
                int newState = i.getIntExtra("com.motorola.commandcenter2.extra.TOOLTIP_STATE",
                        Cc2Builder.mTooltipState);
                Utils.setTooltipState(getApplicationContext(), newState);
                updateWidget();
            } else if ("com.motorola.commandcenter2.action.HIDE_SETTINGS".equals(intentAction)) {
                Cc2MiddleInitializer.mShowSettings = false;
                updateWidget();
            } else if ("com.motorola.commandcenter2.action.CHANGE_COLOR".equals(intentAction)) {
                if (Utils.dLogging()) {
                    Utils.dLog("CommandCenterService", "GOT ACTION CHANGE COLOR");
                }
                int color = i.getIntExtra("com.motorola.commandcenter2.extra.ACCENT_COLOR", 0);
                // Accent indices run from 0 to 7, and anything outside, such as 9 or -1, falls
                // back to 0. 0 is the index Constants gives neutral finishes.
                if (color < 0 || color > 7) {
                    color = 0;
                }

                Cc2BatteryInitializer.mAccentColor = color;
                if (Utils.dLogging()) {
                    Utils.dLog("CommandCenterService", "color is : " + color);
                }
                updateWidget();
            } else if ("com.motorola.commandcenter2.action.CLEAR_TURBO".equals(intentAction)) {
                if (Utils.dLogging()) {
                    Utils.dLog("CommandCenterService", "Clear turbo view");
                }
                // Only the two settled turbo states are cleared; OPENING_TURBO and CLOSING_TURBO
                // keep their turbo variant.
                if (Cc2Builder.mCurrentState == Cc2WidgetState.OPEN_TURBO) {
                    Cc2Builder.mCurrentState = Cc2WidgetState.OPEN;
                } else if (Cc2Builder.mCurrentState == Cc2WidgetState.CLOSED_TURBO) {
                    Cc2Builder.mCurrentState = Cc2WidgetState.CLOSED;
                }
                updateWidget();
            }
        }

        return START_STICKY;
    }

    /**
     * Each click advances the shared widget state. A settled state (CLOSED, OPEN or their turbo
     * variants) vibrates for 110 ms and enters its transitional state, and a transitional state
     * settles without vibrating. For example, one click takes CLOSED to OPENING and the next takes
     * OPENING to OPEN. Any state not listed stays unchanged.
     */
    private void doV2WingClick() {
        switch (Cc2Builder.mCurrentState) {
            case CLOSED:
                vibrate(110L);
                Cc2Builder.mCurrentState = Cc2WidgetState.OPENING;
                break;
            case CLOSED_TURBO:
                vibrate(110L);
                Cc2Builder.mCurrentState = Cc2WidgetState.OPENING_TURBO;
                break;
            case OPENING:
                Cc2Builder.mCurrentState = Cc2WidgetState.OPEN;
                break;
            case OPENING_TURBO:
                Cc2Builder.mCurrentState = Cc2WidgetState.OPEN_TURBO;
                break;
            case OPEN:
                vibrate(110L);
                Cc2Builder.mCurrentState = Cc2WidgetState.CLOSING;
                break;
            case OPEN_TURBO:
                vibrate(110L);
                Cc2Builder.mCurrentState = Cc2WidgetState.CLOSING_TURBO;
                break;
            case CLOSING_TURBO:
                Cc2Builder.mCurrentState = Cc2WidgetState.CLOSED_TURBO;
                break;
            case CLOSING:
                Cc2Builder.mCurrentState = Cc2WidgetState.CLOSED;
                break;
            default:
                break;
        }
    }

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * All event and command paths end here; rendering happens in Cc2WidgetUpdater using the
     * application context.
     */
    private void updateWidget() {
        if (Utils.dLogging()) {
            Utils.dLog("CommandCenterService", "calling update widget intent service");
        }
        Cc2WidgetUpdater.updateWidget(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // The triggers may already be off after a screen-off, which the doUnregister helpers
        // tolerate. The screen receiver is registered in onCreate, so it is always present here.
        unregisterTriggers();
        unregisterScreenOnOffReceiver();
        super.onDestroy();
    }

    private void registerScreenOnOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenOnOffReceiver, filter);
    }

    private void unregisterScreenOnOffReceiver() {
        unregisterReceiver(mScreenOnOffReceiver);
    }

    /**
     * Runs at creation when the screen is already on and on every screen-on. Registering for the
     * sticky ACTION_BATTERY_CHANGED makes the battery receiver run at once with the current state.
     */
    private void registerTriggers() {
        registerAlarmObserver();
        registerProviderChangedReceiver();
        registerBatteryStateReceiver();
        registerChargeStateReceiver();
        registerDateTimeChangeReceiver();
        registerWeatherObserver();
        registerUnityObserver();
    }

    private void unregisterTriggers() {
        unregisterAlarmObserver();
        unregisterProviderChanged();
        unregisterBatteryStateReceiver();
        unregisterChargeStateReceiver();
        unregisterDateTimeChangeReceiver();
        unregisterWeatherObserver();
        unregisterUnityObserver();
    }

    private void registerAlarmObserver() {
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAlarmObserver);
    }

    private void unregisterAlarmObserver() {
        doUnregisterObserver(mAlarmObserver);
    }

    // Weather related functions to handle weather URI observer callbacks
    private void registerWeatherObserver() {
        getContentResolver().registerContentObserver(Weather.Widget.CONTENT_URI, true, mWeatherObserver);
    }

    private void unregisterWeatherObserver() {
        doUnregisterObserver(mWeatherObserver);
    }

    private void registerUnityObserver() {
        getContentResolver().registerContentObserver(Constants.UNITY_URI, true, mUnityObserver);
    }

    private void unregisterUnityObserver() {
        doUnregisterObserver(mUnityObserver);
    }

    private void registerDateTimeChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mDateTimeChangeReceiver, filter);
    }

    private void unregisterDateTimeChangeReceiver() {
        doUnregisterReceiver(mDateTimeChangeReceiver);
    }

    private void registerProviderChangedReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        // PROVIDER_CHANGED carries a content URI as its data, so the filter matches on the content
        // scheme plus the calendar authority; the null port accepts any port.
        filter.addDataScheme(ContentResolver.SCHEME_CONTENT);

        // Register receiver for Calendar provider
        filter.addDataAuthority("com.android.calendar", null);
        registerReceiver(mProviderChangedReceiver, filter);
    }

    private void unregisterProviderChanged() {
        doUnregisterReceiver(mProviderChangedReceiver);
    }

    private void registerBatteryStateReceiver() {
        IntentFilter batteryStateFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryStateReceiver, batteryStateFilter);
    }

    private void unregisterBatteryStateReceiver() {
        doUnregisterReceiver(mBatteryStateReceiver);
    }

    private void registerChargeStateReceiver() {
        IntentFilter chargeStateFilter = new IntentFilter();
        chargeStateFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        chargeStateFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(mChargeStateReceiver, chargeStateFilter);
    }

    private void unregisterChargeStateReceiver() {
        doUnregisterReceiver(mChargeStateReceiver);
    }

    /**
     * An IllegalArgumentException is logged and swallowed so the remaining unregistrations in
     * unregisterTriggers still run.
     */
    private void doUnregisterObserver(ContentObserver co) {
        try {
            getContentResolver().unregisterContentObserver(co);
        } catch (IllegalArgumentException e) {
            if (Utils.dLogging()) {
                Utils.dLog("CommandCenterService", "Exception unregistering observer: "
                        + e);
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example after a screen-off followed by onDestroy; catching it lets the rest of the
     * teardown continue.
     */
    private void doUnregisterReceiver(BroadcastReceiver br) {
        try {
            unregisterReceiver(br);
        } catch (IllegalArgumentException e) {
            if (Utils.dLogging()) {
                Utils.dLog("CommandCenterService", "exception unregistering receiver: "
                        + e);
            }
        }
    }

    /**
     * The pattern {0, duration} means no delay, then vibrate for duration milliseconds; repeat
     * index -1 plays it once.
     */
    private void vibrate(long duration) {
        if (mVibrator != null) {
            mVibrator.vibrate(new long[] {
                0, duration
            }, -1);
        }
    }

}
