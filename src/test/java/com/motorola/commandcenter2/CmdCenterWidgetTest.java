/*
 * Drives the widget end to end under Robolectric. Each test places one widget through the shadow
 * AppWidgetManager and feeds the service starts that this queues into a single CmdCenterService
 * controller. It then fires commands, taps, broadcasts or content changes and reads the result off
 * the drawn view. redraws() detects an update by view identity, which works only because views are
 * recreated on every update. The static widget state is reset before each test.
 */
package com.motorola.commandcenter2;

import static com.motorola.commandcenter2.Cc2Builder.Cc2WidgetState.CLOSED;
import static com.motorola.commandcenter2.Cc2Builder.Cc2WidgetState.CLOSED_TURBO;
import static com.motorola.commandcenter2.Cc2Builder.Cc2WidgetState.OPEN;
import static com.motorola.commandcenter2.Cc2Builder.Cc2WidgetState.OPENING_TURBO;
import static com.motorola.commandcenter2.Cc2Builder.Cc2WidgetState.OPEN_TURBO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.commandcenter2.Cc2Builder.Cc2WidgetState;
import com.motorola.commandcenter2.weather.Weather;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication.Wrapper;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

/** Each job run the way the widget host starts it, read off the drawn widget. */
@RunWith(RobolectricTestRunner.class)
public class CmdCenterWidgetTest {

    /**
     * Prefix of every action and extra name, so start("REFRESH_WIDGET") becomes the full action.
     */
    private static final String PKG = "com.motorola.commandcenter2.";

    private Application app;
    private AppWidgetManager appWidgetManager;
    private int widgetId;
    /**
     * Built lazily by start(Intent) and reused, so one service instance sees every command of a
     * test. Setting it to null makes the next start build a fresh instance, as a restart would.
     */
    private ServiceController<CmdCenterService> service;

    @Before
    public void placeWidget() {
        // The widget's state is static and outlives a test in the same class loader.
        Cc2Builder.mCurrentState = CLOSED;
        Cc2Builder.mTurboPlugged = false;
        Cc2Builder.mTooltipState = 0;
        Cc2MiddleInitializer.mShowSettings = true;
        Cc2BatteryInitializer.mAccentColor = 0;

        app = RuntimeEnvironment.getApplication();
        appWidgetManager = AppWidgetManager.getInstance(app);
        // Without a new view tree on each update, drawn() could return the same object after a
        // redraw, and redraws() would report false.
        shadowOf(appWidgetManager).setAlwaysRecreateViewsDuringUpdate(true);
        widgetId = shadowOf(appWidgetManager).createWidget(CmdCenterProvider.class, R.layout.cmd_center_widget);
        Intent started;
        // Placing the widget queues the provider's service starts. Feeding each one to the service
        // means every test begins with the service created and the widget drawn.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            start(started);
        }
    }

    private void start(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(CmdCenterService.class).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private void start(String action) {
        start(new Intent(PKG + "action." + action));
    }

    private View drawn() {
        return shadowOf(appWidgetManager).getViewFor(widgetId);
    }

    private String text(int id) {
        return ((TextView) drawn().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return drawn().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a drawn view and hands the service intent of its PendingIntent to the service. */
    private void tap(int id) {
        drawn().findViewById(id).performClick();
        // performClick fires the PendingIntent, which Robolectric only records as a started
        // service. Handing it on is what runs the command.
        start(shadowOf(app).getNextStartedService());
    }

    private boolean redraws(Runnable trigger) {
        View before = drawn();
        trigger.run();
        // Receivers and content observers are delivered on the main looper, so idling it lets the
        // trigger take effect before the views are compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Compares identity, not content, so a redraw that yields equal content still counts.
        return drawn() != before;
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private void battery(int level, int scale, int chargeRate) {
        // Sticky, so the null-receiver registration in Cc2BatteryInitializer.init reads these
        // values back when the widget is built.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra("charge_rate", chargeRate));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
    }

    private void contentChange(Uri uri) {
        app.getContentResolver().notifyChange(uri, null);
    }

    @Test
    public void placingTheFirstWidgetStartsWeatherMetricsAndTriggersWithoutRedraw() {
        // Undoes what placeWidget already did: it stops the service, cancels the alarm and zeroes
        // the count, so each effect of onEnabled is seen from scratch.
        service.destroy();
        service = null;
        MetricsIntentService.stopMetrics(app);
        Utils.takeWidgetTransits(app);
        View before = drawn();

        new CmdCenterProvider().onEnabled(app);
        Intent enabled = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "action.ACTION_ON_ENABLED", enabled.getAction());
        start(enabled);

        // ACTION_ON_ENABLED must not redraw, so the same view object is still drawn.
        assertSame(before, drawn());
        assertEquals(PKG + "weather.action.START_WEATHER_SERVICE", lastBroadcast());
        assertEquals(1, Utils.takeWidgetTransits(app));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
        assertTrue(redraws(() -> broadcast(Intent.ACTION_POWER_CONNECTED)));
    }

    @Test
    public void updateRedrawsEveryPlacedWidgetAndStartsWeather() {
        int second = shadowOf(appWidgetManager).createWidget(CmdCenterProvider.class, R.layout.cmd_center_widget);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "action.ACTION_ON_UPDATE", update.getAction());
        // Zeroes the transits from placement, so the count checked below covers only this update.
        Utils.takeWidgetTransits(app);

        assertTrue(redraws(() -> start(update)));
        // The second widget is drawn from the same static state, so its wing also reads Closed.
        TextView secondWing = shadowOf(appWidgetManager).getViewFor(second).findViewById(R.id.wing);
        assertEquals("Closed", secondWing.getText().toString());
        assertEquals(PKG + "weather.action.START_WEATHER_SERVICE", lastBroadcast());
        assertEquals(1, Utils.takeWidgetTransits(app));
    }

    @Test
    public void removingTheLastWidgetStopsMetricsTheServiceAndWeather() {
        shadowOf(appWidgetManager).getAppWidgetProviderFor(widgetId).onDisabled(app);

        assertEquals(CmdCenterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms().isEmpty());
        assertEquals(PKG + "weather.action.STOP_WEATHER_SERVICE", lastBroadcast());

        // After destroy, no receiver of CmdCenterService or of a nested class named
        // CmdCenterService$... may stay registered, and none of the three URIs may keep an
        // observer.
        service.destroy();
        for (Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = registered.getBroadcastReceiver();
            assertFalse(receiver.getClass().getName().startsWith(CmdCenterService.class.getName()));
        }
        for (Uri uri : new Uri[] {Settings.System.CONTENT_URI, Weather.Widget.CONTENT_URI, Constants.UNITY_URI}) {
            assertTrue(shadowOf(app.getContentResolver()).getContentObservers(uri).isEmpty());
        }
    }

    @Test
    public void wingTapsWalkTheStatesKeepTurboAndVibrateOnlyFromRest() {
        // Taps from CLOSED walk through Opening, Open, Closing and Closed. Only the taps that
        // leave a resting state vibrate: Closed to Opening and Open to Closing.
        String[] words = {"Opening", "Open", "Closing", "Closed"};
        boolean[] vibrates = {true, false, true, false};
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        Set<Integer> colors = new HashSet<>();
        // The same walk from CLOSED_TURBO must keep the turbo variant at every step.
        for (Cc2WidgetState from : new Cc2WidgetState[] {CLOSED, CLOSED_TURBO}) {
            Cc2Builder.mCurrentState = from;
            for (int i = 0; i < words.length; i++) {
                ShadowVibrator.reset();
                tap(R.id.wing);
                assertEquals(from == CLOSED ? words[i] : words[i] + ", turbo", text(R.id.wing));
                long[] pattern = shadowOf(vibrator).getPattern();
                // Index 1 is the first on-duration, because a vibration pattern starts with an off
                // delay.
                assertEquals(vibrates[i], pattern != null && pattern[1] > 0);
                colors.add(((ColorDrawable) drawn().findViewById(R.id.wing).getBackground()).getColor());
            }
        }
        // Four steps from each of two starting states visit all eight states, and each state must
        // have its own background colour.
        assertEquals(8, colors.size());
    }

    @Test
    public void refreshRedrawsWhileNullAndUnknownCommandsDoNot() {
        Cc2Builder.mCurrentState = OPEN;
        assertTrue(redraws(() -> start("REFRESH_WIDGET")));
        assertEquals("Open", text(R.id.wing));

        assertFalse(redraws(() -> start("NO_SUCH_ACTION")));
        // A null intent, which the platform passes when it restarts a sticky service, must not
        // fail and must keep the service sticky.
        assertEquals(android.app.Service.START_STICKY, service.get().onStartCommand(null, 0, 2));
    }

    @Test
    public void tooltipTapHidesItForGoodAndAMissingExtraKeepsIt() {
        assertTrue(shown(R.id.tooltip));
        // The tap sends UPDATE_TOOLTIP with TOOLTIP_STATE set to 1.
        tap(R.id.tooltip);
        assertFalse(shown(R.id.tooltip));

        // A restart loses the static state; the saved state is read back.
        Cc2Builder.mTooltipState = 0;
        // The next start builds a fresh service instance. Cc2Builder.build reloads mTooltipState
        // from the preferences, so the tooltip stays hidden.
        service = null;
        start("REFRESH_WIDGET");
        assertFalse(shown(R.id.tooltip));

        // Without the extra, the hidden tooltip must not come back.
        start("UPDATE_TOOLTIP");
        assertFalse(shown(R.id.tooltip));
    }

    @Test
    public void hideControlRemovesTheSettingsPanel() {
        assertTrue(shown(R.id.settings_panel));
        tap(R.id.hide_settings);
        assertFalse(shown(R.id.settings_panel));
    }

    @Test
    public void accentPickerShowsTheSwatchesAndThePickColoursTheBattery() {
        // The accent control opens the picker through an activity PendingIntent, which Robolectric
        // records instead of running.
        drawn().findViewById(R.id.accent_button).performClick();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        ActivityController<AccentDialogActivity> picker =
                Robolectric.buildActivity(AccentDialogActivity.class, dialog).setup();
        // The grid is the only view passed to setContentView, so it is the first child of the
        // content frame.
        GridView grid = (GridView) ((ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(8, grid.getChildCount());
        for (int i = 0; i < 8; i++) {
            View swatch = grid.getChildAt(i).findViewById(R.id.color_item);
            assertEquals(app.getColor(Cc2BatteryInitializer.ACCENT_COLORS[i]),
                    ((ColorDrawable) swatch.getBackground()).getColor());
        }
        // Rebinding position 1 into the view of position 0 must recolour it, so a recycled view
        // never keeps its old swatch.
        View recycled = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals(app.getColor(Cc2BatteryInitializer.ACCENT_COLORS[1]),
                ((ColorDrawable) recycled.findViewById(R.id.color_item).getBackground()).getColor());

        // Position 5 is ACCENT_COLORS[5], accent_royal_blue, which the battery text must then
        // take.
        grid.performItemClick(grid.getChildAt(5), 5, 0);
        assertTrue(picker.get().isFinishing());
        start(shadowOf(app).getNextStartedService());
        TextView battery = drawn().findViewById(R.id.battery);
        assertEquals(app.getColor(R.color.accent_royal_blue), battery.getCurrentTextColor());

        // Accents outside 0..7 must fall back to accent 0, the neutral colour, instead of failing
        // at the array lookup.
        for (int outside : new int[] {8, -1}) {
            start(new Intent(PKG + "action.CHANGE_COLOR").putExtra(PKG + "extra.ACCENT_COLOR", outside));
            battery = drawn().findViewById(R.id.battery);
            assertEquals(app.getColor(R.color.accent_neutral), battery.getCurrentTextColor());
        }
    }

    @Test
    public void clearTurboClearsOnlyRestingTurboStates() {
        Cc2Builder.mCurrentState = OPEN_TURBO;
        // Draws OPEN_TURBO first, so the turbo mark is there to tap.
        start("REFRESH_WIDGET");
        assertTrue(shown(R.id.turbo));
        tap(R.id.turbo);
        assertEquals("Open", text(R.id.wing));
        assertFalse(shown(R.id.turbo));

        // CLEAR_TURBO removes the turbo variant only from the resting states; a moving state such
        // as OPENING_TURBO is left as it is.
        Cc2Builder.mCurrentState = CLOSED_TURBO;
        start("CLEAR_TURBO");
        assertEquals(CLOSED, Cc2Builder.mCurrentState);

        Cc2Builder.mCurrentState = OPENING_TURBO;
        start("CLEAR_TURBO");
        assertEquals(OPENING_TURBO, Cc2Builder.mCurrentState);
    }

    @Test
    public void batteryRedrawsOnAWholePercentOrRateChangeAndMovesRestingStatesToTurbo() {
        // 57 of 100 gives 57%. 575 of 1000 gives 57.5, which the int cast in init cuts to 57, so
        // the second broadcast brings no whole-percent change and no redraw.
        assertTrue(redraws(() -> battery(57, 100, 0)));
        assertEquals("57%", text(R.id.battery));
        assertFalse(redraws(() -> battery(575, 1000, 0)));

        Cc2Builder.mCurrentState = OPEN;
        // A rate change from 0 to 3 turns the resting OPEN into OPEN_TURBO and marks the charger
        // as plugged.
        assertTrue(redraws(() -> battery(57, 100, 3)));
        assertEquals("Open, turbo", text(R.id.wing));
        assertEquals("Turbo charger plugged", text(R.id.turbo));

        Cc2Builder.mCurrentState = CLOSED;
        // A drop from 3 to 0 turns the resting CLOSED into CLOSED_TURBO, now marked as unplugged.
        assertTrue(redraws(() -> battery(57, 100, 0)));
        assertEquals("Closed, turbo", text(R.id.wing));
        assertEquals("Turbo charger unplugged", text(R.id.turbo));

        // A drop to 0 from another rate only redraws.
        Cc2Builder.mCurrentState = OPEN;
        // Sets the previous rate to 1, so the next broadcast is a drop from 1.
        battery(57, 100, 1);
        assertTrue(redraws(() -> battery(57, 100, 0)));
        assertEquals("Open", text(R.id.wing));
    }

    @Test
    public void otherTriggersRedraw() {
        for (String action : new String[] {Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_DATE_CHANGED, Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED}) {
            assertTrue(action, redraws(() -> broadcast(action)));
        }
        // Provider changes redraw only for the calendar events URI; the contacts URI is ignored.
        assertTrue(redraws(() -> app.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED,
                Uri.parse("content://com.android.calendar/events")))));
        assertFalse(redraws(() -> app.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED,
                Uri.parse("content://contacts/people")))));
        // Changes to screen brightness, the weather widget URI and Constants.UNITY_URI each redraw
        // through a content observer.
        for (Uri uri : new Uri[] {Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                Weather.Widget.CONTENT_URI, Constants.UNITY_URI}) {
            assertTrue(uri.toString(), redraws(() -> contentChange(uri)));
        }
    }

    @Test
    public void screenOffStopsTheTriggersAndScreenOnRedrawsAndRestoresThem() {
        // Screen off removes the receivers and observers without redrawing, so the triggers that
        // follow are ignored.
        assertFalse(redraws(() -> broadcast(Intent.ACTION_SCREEN_OFF)));
        assertFalse(redraws(() -> broadcast(Intent.ACTION_POWER_CONNECTED)));
        assertFalse(redraws(() -> contentChange(Weather.Widget.CONTENT_URI)));

        // Screen on redraws at once and registers the triggers again.
        assertTrue(redraws(() -> broadcast(Intent.ACTION_SCREEN_ON)));
        assertTrue(redraws(() -> broadcast(Intent.ACTION_POWER_CONNECTED)));
        assertTrue(redraws(() -> contentChange(Weather.Widget.CONTENT_URI)));

        // Destroying after a screen-off removes the triggers a second time without failing.
        broadcast(Intent.ACTION_SCREEN_OFF);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    @Test
    public void metricsRunReportsTheTransitsSinceTheLastRun() {
        // The daily alarm that placing the widget scheduled.
        ScheduledAlarm alarm = alarms().get(0);
        Intent run = shadowOf(alarm.operation).getSavedIntent();
        MetricsIntentService metrics = Robolectric.buildService(MetricsIntentService.class, run).create().get();
        // Called directly, so the report runs on the test thread. This first run clears the
        // transits counted during placement.
        metrics.onHandleIntent(run);

        tap(R.id.wing);
        tap(R.id.wing);
        // The two taps give a report of 2, and the run right after finds 0 because each run resets
        // the count.
        metrics.onHandleIntent(run);
        metrics.onHandleIntent(run);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CommandCenterMetrics");
        assertEquals("widget transits: 2", logs.get(logs.size() - 2).msg);
        assertEquals("widget transits: 0", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void everyWeatherStyleLoadsItsStillFrame() {
        for (Constants.WidgetWeatherStyle style : Constants.CC2_WEATHER_STYLES_ARRAY) {
            // Each animation layout must inflate to an ImageView whose drawable is the style's
            // still frame; the style's text name labels a failure.
            ImageView view = (ImageView) LayoutInflater.from(app).inflate(style.animation_resource_id, null);
            assertEquals(style.text_name, style.still_frame_resource_id,
                    shadowOf(view.getDrawable()).getCreatedFromResId());
        }
        // Every accent index in the map must fall within ACCENT_COLORS and name a colour that
        // loads.
        for (int accent : Constants.PHYSICAL_ACCENT_COLOR_MAP.values()) {
            assertNotNull(app.getDrawable(Cc2BatteryInitializer.ACCENT_COLORS[accent]));
        }
    }
}
