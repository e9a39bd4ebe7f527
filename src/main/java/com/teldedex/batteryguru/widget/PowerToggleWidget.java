/*
 * A home screen widget with one-tap switches for mobile data, Wi-Fi, Bluetooth, auto-sync,
 * location services and screen brightness, plus a refresh button. Each button carries a broadcast
 * PendingIntent aimed back at this provider with its own action string. onReceive matches that
 * action, asks PowerToggles to change the setting, then rebuilds the whole RemoteViews from the
 * queried states and pushes it to every instance of the widget. Wi-Fi, Bluetooth and sync redraw
 * at once using the newly requested value, while data and location redraw after a 15 second delay.
 */
package com.teldedex.batteryguru.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.Helper;

/**
 * The Home Screen widget
 */
public class PowerToggleWidget extends AppWidgetProvider {

    /**
     * Log tag, assigned in onEnabled and handed on to PowerToggles and the redraw helpers.
     */
    public String TAG;

    /**
     * Reads and changes the device settings behind the buttons. It is created in onEnabled, or by
     * onReceive when still null.
     */
    private PowerToggles toggles;

    /**
     * Attaches only the click intents, not the state icons. The icons come from updateRemoteViews,
     * which onReceive calls after super.onReceive has dispatched the update broadcast here through
     * onUpdate.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId,
                                PowerToggles powerToggles, String TAG) {

        // Construct the RemoteView using the layout for the widget
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_power_toggles);

        setOnClickPendingIntents(context, remoteViews);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Every push replaces the widget's views as a whole, so each one must carry the buttons'
     * actions.
     */
    private static void setOnClickPendingIntents(Context context, RemoteViews remoteViews) {
        // Create onClick PendingIntent for each of the toggle widget buttons
        remoteViews.setOnClickPendingIntent(R.id.dataWidgetButton,
                getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_DATA));
        remoteViews.setOnClickPendingIntent(R.id.wifiWidgetButton,
                getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_WIFI));
        remoteViews.setOnClickPendingIntent(R.id.bluetoothWidgetButton,
                getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_BLUETOOTH));
        remoteViews.setOnClickPendingIntent(R.id.autoSyncWidgetButton,
                getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_SYNC));
        remoteViews.setOnClickPendingIntent(R.id.locationWidgetButton,
                getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_LOCATION_SERVICES));
        remoteViews.setOnClickPendingIntent(R.id.brightnessModeWidgetButton,
                getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_BRIGHTNESS));

        remoteViews.setOnClickPendingIntent(R.id.widgetRefreshButton,
                getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_REFRESH));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Update the widget views
            updateAppWidget(context, appWidgetManager, appWidgetId, toggles, TAG);
        }
    }

    @Override
    public void onEnabled(Context context) {
        TAG = Helper.getTag(getClass());
        toggles = new PowerToggles(TAG, context);
    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String currentAction = intent.getAction();

        // onEnabled only runs when the first widget is placed, so this instance may not have run
        // it. toggles is therefore created here before any branch uses it.
        if (toggles == null) {
            toggles = new PowerToggles(TAG, context);
        }

        // Matching uses contains rather than equals, so the first constant found anywhere in the
        // action string wins. If one action constant occurs inside another, the order of these
        // branches decides which handler runs.
        if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_DATA)) {
            toggleData(context);
        } else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_WIFI)) {
            toggleWifi(context);
        } else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_BLUETOOTH)) {
            toggleBluetooth(context);
        } else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_SYNC)) {
            toggleAutoSync(context);
        } else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_LOCATION_SERVICES)) {
            toggleLocationServices(context);
        } else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_BRIGHTNESS)) {
            toggleBrightness(context);
        } else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_REFRESH)) {
            refreshWidget(context);
        } else {
            // Other actions, such as the system's widget update broadcasts, are dispatched by
            // AppWidgetProvider to onUpdate, onEnabled and similar methods. The widget is then
            // redrawn with the current states.
            super.onReceive(context,intent);
            updateRemoteViews(context, toggles, TAG);
        }
    }

    public static void updateRemoteViews(Context context, PowerToggles toggles, String TAG) {
        // Passes NONE with false, asking for a redraw that overrides no queried state.
        updateRemoteViews(context, toggles, TAG, Enumeration.PowerToggles.NONE, false);
    }

    public static void updateRemoteViewsAfterDelay(final Context context,
                                                   final PowerToggles toggles, final String TAG) {
        // The Handler uses the thread running onReceive. The redraw runs 15 * 1000 ms (15 seconds)
        // later with whatever PowerToggles reports then, so the icon keeps its previous look until
        // that time.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRemoteViews(context, toggles, TAG);
            }
        }, 15 * 1000);
    }

    /**
     * Redraws the widget; a toggle from DATA to LOCATION_SERVICES overrides the queried state of
     * that toggle with the given value.
     */
    private static void updateRemoteViews(Context context, PowerToggles toggles, String TAG,
                                          int toggle, boolean value) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_power_toggles);

        boolean isDataEnabled = toggles.getDataEnabled();
        boolean isWifiEnabled = toggles.getWifiEnabled();
        boolean isBluetoothEnabled = toggles.getBluetoothEnabled();
        boolean isAutoSyncEnabled = toggles.getAutoSyncEnabled();
        boolean isLocationServicesEnabled = toggles.getLocationServicesEnabled(TAG);

        // The queried states are read first, then replaced for the one toggle just flipped, so
        // that icon shows the requested value whatever its getter returned. For example, if Wi-Fi
        // is off and its button is tapped, toggleWifi passes WIFI and true, and the Wi-Fi icon is
        // drawn active.
        switch (toggle) {
            case Enumeration.PowerToggles.DATA:
                isDataEnabled = value;
                break;
            case Enumeration.PowerToggles.WIFI:
                isWifiEnabled = value;
                break;
            case Enumeration.PowerToggles.BLUETOOTH:
                isBluetoothEnabled = value;
                break;
            case Enumeration.PowerToggles.AUTO_SYNC:
                isAutoSyncEnabled = value;
                break;
            case Enumeration.PowerToggles.LOCATION_SERVICES:
                isLocationServicesEnabled = value;
                break;
        }

        // RemoteViews can only invoke methods on the hosted view by name, so each icon is swapped
        // by calling setBackgroundResource with the chosen drawable id.
        remoteViews.setInt(R.id.dataWidgetButton, "setBackgroundResource",
                isDataEnabled ? R.drawable.ic_data_active : R.drawable.ic_data_inactive);

        remoteViews.setInt(R.id.wifiWidgetButton, "setBackgroundResource",
                isWifiEnabled ? R.drawable.ic_wifi_active : R.drawable.ic_wifi_inactive);

        remoteViews.setInt(R.id.bluetoothWidgetButton, "setBackgroundResource",
                isBluetoothEnabled ? R.drawable.ic_bluetooth_active
                        : R.drawable.ic_bluetooth_inactive);

        remoteViews.setInt(R.id.autoSyncWidgetButton, "setBackgroundResource",
                isAutoSyncEnabled ? R.drawable.ic_sync_active : R.drawable.ic_sync_inactive);

        remoteViews.setInt(R.id.locationWidgetButton, "setBackgroundResource",
                isLocationServicesEnabled ? R.drawable.ic_location_active
                        : R.drawable.ic_location_inactive);

        // Brightness is set as the image rather than the background. Its icon is chosen from the
        // mode and level instead of an on/off flag.
        remoteViews.setImageViewResource(R.id.brightnessModeWidgetButton,
                getImageResourceIdForBrightness(toggles));

        setOnClickPendingIntents(context, remoteViews);

        // Push the updated RemoteViews
        ComponentName thisWidget = new ComponentName(context, PowerToggleWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Pushes the same views to every instance of this provider, not just the one that was
        // tapped.
        manager.updateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    private static PendingIntent getPendingIntentForAction(Context context, String actionName) {
        Intent intent = new Intent(context, PowerToggleWidget.class);
        intent.setAction(actionName);
        // Request code 0 is shared, but each button's Intent has a different action, so the
        // PendingIntents stay separate. FLAG_UPDATE_CURRENT reuses an existing match rather than
        // creating another.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the appropriate drawable resource id to use based on the current brightness.
     */
    private static int getImageResourceIdForBrightness(PowerToggles powerToggles) {
        // Automatic mode always shows the auto icon whatever the level. Otherwise the bounds are
        // inclusive: a level equal to BRIGHTNESS_LOW gets the low icon, a level above it up to and
        // including BRIGHTNESS_MEDIUM gets medium, and anything higher gets high.
        if (powerToggles.getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            return R.drawable.ic_brightness_auto;
        } else {
            int brightness = powerToggles.getBrightness();
            if (brightness <= Enumeration.PowerToggles.BRIGHTNESS_LOW) {
                return R.drawable.ic_brightness_low;
            } else if (brightness <= Enumeration.PowerToggles.BRIGHTNESS_MEDIUM) {
                return R.drawable.ic_brightness_medium;
            } else {
                return R.drawable.ic_brightness_high;
            }
        }
    }

    public void refreshWidget(Context context) {
        updateRemoteViews(context, toggles, TAG);
    }

    public void toggleAutoSync(Context context) {
        // Reads the current state and requests its inverse. The same value overrides the icon, so
        // the redraw does not depend on the change having taken effect yet.
        boolean enable = !toggles.getAutoSyncEnabled();
        toggles.toggleAutoSync(TAG, enable);

        updateRemoteViews(context, toggles, TAG, Enumeration.PowerToggles.AUTO_SYNC, enable);
    }

    public void toggleBluetooth(Context context) {
        boolean enable = !toggles.getBluetoothEnabled();
        toggles.toggleBluetooth(TAG, enable);

        updateRemoteViews(context, toggles, TAG, Enumeration.PowerToggles.BLUETOOTH, enable);
    }

    public void toggleBrightness(Context context) {
        // No override is passed to the redraw, so the icon is recomputed from the mode and level
        // read after toggleBrightness returns.
        toggles.toggleBrightness(toggles.getBrightnessMode(), toggles.getBrightness(),
                true);
        updateRemoteViews(context, toggles, TAG);
    }

    public void toggleData(Context context) {
        // The icon is not redrawn at once. The delayed redraw reads every state afresh with no
        // override value.
        toggles.toggleDataFromOutsideActivity();

        updateRemoteViewsAfterDelay(context, toggles, TAG);
    }

    public void toggleLocationServices(Context context) {
        toggles.toggleLocationServicesOutsideActivity();

        updateRemoteViewsAfterDelay(context, toggles, TAG);
    }

    public void toggleWifi(Context context) {
        boolean enable = !toggles.getWifiEnabled();
        toggles.toggleWiFi(TAG, enable);

        updateRemoteViews(context, toggles, TAG, Enumeration.PowerToggles.WIFI, enable);
    }
}
