/*
 * Keeps an ongoing notification of power toggles (data, Wi-Fi, Bluetooth, auto sync, location,
 * brightness) in step with the device and acts on taps on its buttons. Each button holds a
 * broadcast PendingIntent back to this receiver, and its action names the toggle. onReceive
 * matches that action, switches the setting through PowerToggles, rebuilds the RemoteViews and
 * issues the notification again after a short or longer delay. Each broadcast also restarts one
 * shared refresh loop on the main looper, which keeps issuing the notification until the widget
 * preference is false. Other classes show or remove the notification through the static activate
 * and deactivate methods.
 */
package com.teldedex.batteryguru.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.PreferenceHelper;

/**
 * Handles taps on the power-toggle notification and keeps it refreshed. The notification uses
 * NOTIFICATION_ID_POWER_TOGGLES, which notify and cancel must share.
 */
public class PowerToggleNotificationListener extends BroadcastReceiver
{

    /**
     * Static and set on every onReceive, so it stays null until this receiver first runs. Static
     * callers such as activatePowerTogglesNotification then pass null to
     * getLocationServicesEnabled.
     */
    public static String TAG = null;

    /**
     * Created on the first broadcast this instance receives, with that broadcast's context. The
     * toggle methods and the refresh loop started here share it.
     */
    private PowerToggles toggles;

    /**
     * Runs the refresh loop. It is shared by every broadcast, so a new loop replaces the old one.
     */
    private static final Handler notificationTimerHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Assigning the static TAG here also changes the tag that the static view-building methods
        // use for every later caller.
        TAG = getClass().getSimpleName();
        final String currentAction = intent.getAction();
        Log.d(TAG, "Current action: " + currentAction);

        // The toggle methods below dereference toggles, so it must exist before the dispatch.
        if (toggles == null)
            toggles = new PowerToggles(TAG, context);

        // Each received broadcast restarts the refresh loop, which repeats every 20 minutes until
        // the widget preference turns false.
        runNotificationTimer(context);

        // The match uses contains, not equals, so the first branch whose constant appears inside
        // the action wins. An action that matches none of them still restarts the refresh loop
        // above.
        if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_DATA))
            toggleData(context);
        else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_WIFI))
            toggleWifi(context);
        else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_BLUETOOTH))
            toggleBluetooth(context);
        else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_SYNC))
            toggleAutoSync(context);
        else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_LOCATION_SERVICES))
            toggleLocationServices(context);
        else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_BRIGHTNESS))
            toggleBrightness(context);
        else if (currentAction.contains(Enumeration.PowerToggles.TOGGLE_REFRESH))
            refreshNotification(context);
    }

    /**
     * Rebuilds the views only when the delay ends, with no override, so each state is read fresh
     * 15 s after the request. The data and location toggles use it because they don't know the
     * resulting state when they return.
     */
    private void updateNotificationAfterDelay(final Context context, final PowerToggles toggles)
    {
        //Enable a delay for data to take effect.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Update the widget based on the current state of the phone
                activatePowerTogglesNotification(context, updateRemoteViews(context, toggles));
            }
        }, 15000);
    }

    /**
     * The views are built by the caller before the delay and only posted after 500 ms. This issue
     * lands after the refresh loop's first run, which is posted with no delay from the same
     * onReceive, so the overridden state is what stays visible.
     */
    private void updateNotification(final Context context, final RemoteViews remoteViews)
    {
        //Enable a delay for data to take effect.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                activatePowerTogglesNotification(context, remoteViews);
            }
        }, 500);
    }

    /**
     * NONE matches no case in the switch below, so every icon shows the state as read.
     */
    private static RemoteViews updateRemoteViews(Context context, PowerToggles toggles)
    {
        return updateRemoteViews(context, Enumeration.PowerToggles.NONE, false, toggles);
    }

    // overriddenToggle: the toggle, DATA to LOCATION_SERVICES, whose state is taken from requestedState
    private static RemoteViews updateRemoteViews(final Context context, int overriddenToggle, boolean requestedState, final PowerToggles toggles)
    {
        // Update the widget based on the current state of the phone
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_power_toggles);

        // All five states are read even when one is then overridden, so each rebuild queries the
        // device once per toggle.
        boolean dataState = toggles.getDataEnabled();
        boolean wifiState = toggles.getWifiEnabled();
        boolean bluetoothState = toggles.getBluetoothEnabled();
        boolean autoSyncState = toggles.getAutoSyncEnabled();
        boolean locationServicesState = toggles.getLocationServicesEnabled(TAG);

        // The system may still report the old value right after a toggle, so the requested state
        // replaces the read one for that single toggle. NONE keeps every read value.
        switch (overriddenToggle)
        {
            case Enumeration.PowerToggles.DATA:
                dataState = requestedState;
                break;
            case Enumeration.PowerToggles.WIFI:
                wifiState = requestedState;
                break;
            case Enumeration.PowerToggles.BLUETOOTH:
                bluetoothState = requestedState;
                break;
            case Enumeration.PowerToggles.AUTO_SYNC:
                autoSyncState = requestedState;
                break;
            case Enumeration.PowerToggles.LOCATION_SERVICES:
                locationServicesState = requestedState;
                break;
        }

        // Background resources are swapped as whole drawables: an active and an inactive icon for
        // each toggle, chosen by the final state.
        remoteViews.setInt(R.id.dataNotificationButton, "setBackgroundResource", dataState ? R.drawable.ic_data_active : R.drawable.ic_data_inactive);
        remoteViews.setInt(R.id.wifiNotificationButton, "setBackgroundResource", wifiState ? R.drawable.ic_wifi_active : R.drawable.ic_wifi_inactive);
        remoteViews.setInt(R.id.bluetoothNotificationButton, "setBackgroundResource", bluetoothState ? R.drawable.ic_bluetooth_active : R.drawable.ic_bluetooth_inactive);
        remoteViews.setInt(R.id.autoSyncNotificationButton, "setBackgroundResource", autoSyncState ? R.drawable.ic_sync_active : R.drawable.ic_sync_inactive);
        remoteViews.setInt(R.id.locationNotificationButton, "setBackgroundResource", locationServicesState ? R.drawable.ic_location_active : R.drawable.ic_location_inactive);
        // Brightness sets the image, not the background, and has no override path. Its icon always
        // comes from a fresh read.
        remoteViews.setImageViewResource(R.id.brightnessModeNotificationButton, getImageResourceIdForBrightness(toggles));
        return remoteViews;
    }

    private static int getImageResourceIdForBrightness(PowerToggles powerToggles)
    {
        // Automatic mode wins whatever the level. Otherwise the level is compared with the
        // thresholds in order: a manual level equal to BRIGHTNESS_LOW gives the low icon, one
        // above it but at most BRIGHTNESS_MEDIUM gives medium, and anything higher gives high.
        return powerToggles.getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? R.drawable.ic_brightness_auto : powerToggles.getBrightness() <= Enumeration.PowerToggles.BRIGHTNESS_LOW ? R.drawable.ic_brightness_low : powerToggles.getBrightness() <= Enumeration.PowerToggles.BRIGHTNESS_MEDIUM ? R.drawable.ic_brightness_medium : R.drawable.ic_brightness_high;
    }

    public void toggleAutoSync(Context context)
    {
        // The new state is the negation of the one read now and is passed as the override, so the
        // icon shows the requested state even if the system still reports the old one.
        boolean autoSyncState = !toggles.getAutoSyncEnabled();
        toggles.toggleAutoSync(TAG, autoSyncState);
        updateNotification(context, updateRemoteViews(context, Enumeration.PowerToggles.AUTO_SYNC, autoSyncState, toggles));
    }

    public void toggleBluetooth(Context context)
    {
        boolean bluetoothState = !toggles.getBluetoothEnabled();
        toggles.toggleBluetooth(TAG, bluetoothState);
        updateNotification(context, updateRemoteViews(context, Enumeration.PowerToggles.BLUETOOTH, bluetoothState, toggles));
    }

    public void toggleBrightness(Context context)
    {
        // PowerToggles picks the next brightness setting from the current mode and level. The
        // views are then rebuilt from fresh reads, with no override.
        toggles.toggleBrightness(toggles.getBrightnessMode(), toggles.getBrightness(), true);
        updateNotification(context, updateRemoteViews(context, toggles));
    }

    public void toggleData(Context context)
    {
        toggles.toggleDataFromOutsideActivity();
        // ACTION_CLOSE_SYSTEM_DIALOGS closes system windows such as the notification shade. Here
        // it is sent after the toggle call, while the location toggle sends it first.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        updateNotificationAfterDelay(context, toggles);
    }

    public void toggleLocationServices(Context context)
    {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        toggles.toggleLocationServicesOutsideActivity();
        updateNotificationAfterDelay(context, toggles);
    }

    public void toggleWifi(Context context)
    {
        boolean wifiState = !toggles.getWifiEnabled();
        toggles.toggleWiFi(TAG, wifiState);
        updateNotification(context, updateRemoteViews(context, Enumeration.PowerToggles.WIFI, wifiState, toggles));
    }

    public void refreshNotification(Context context)
    {
        updateNotification(context, updateRemoteViews(context, toggles));
    }

    /**
     * The refresh loop keeps issuing the notification under the same ID unless the
     * NOTIFICATION_WIDGET preference is also false.
     */
    public static void deactivatePowerTogglesNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Enumeration.Notifications.NOTIFICATION_ID_POWER_TOGGLES);
    }

    public static void activatePowerTogglesNotification(Context context, final PowerToggles toggles)
    {
        // Builds the views from fresh reads of every toggle, with no override.
        activatePowerTogglesNotification(context, updateRemoteViews(context, toggles));
    }

    /**
     * Ongoing and not auto-cancelled, so the user can't swipe it away and a tap on a button leaves
     * it in place.
     */
    public static void activatePowerTogglesNotification(Context context, RemoteViews remoteViews)
    {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setAutoCancel(false)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContent(remoteViews);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The click intents are added to the same RemoteViews object already given to setContent.
        // They take effect because builder.build() runs only at notify, after they are set.
        remoteViews.setOnClickPendingIntent(R.id.dataNotificationButton, getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_DATA));
        remoteViews.setOnClickPendingIntent(R.id.wifiNotificationButton, getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_WIFI));
        remoteViews.setOnClickPendingIntent(R.id.bluetoothNotificationButton, getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_BLUETOOTH));
        remoteViews.setOnClickPendingIntent(R.id.autoSyncNotificationButton, getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_SYNC));
        remoteViews.setOnClickPendingIntent(R.id.locationNotificationButton, getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_LOCATION_SERVICES));
        remoteViews.setOnClickPendingIntent(R.id.brightnessModeNotificationButton, getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_BRIGHTNESS));
        remoteViews.setOnClickPendingIntent(R.id.refreshNotificationButton , getPendingIntentForAction(context, Enumeration.PowerToggles.TOGGLE_REFRESH));

        // Builds the notification and issues it.
        notificationManager.notify(Enumeration.Notifications.NOTIFICATION_ID_POWER_TOGGLES, builder.build());
    }

    /**
     * Every button uses request code 0, but the intents differ by action, so each button gets its
     * own PendingIntent. FLAG_UPDATE_CURRENT reuses a matching one instead of adding another.
     */
    private static PendingIntent getPendingIntentForAction(Context context, String action)
    {
        Intent i = new Intent(context, PowerToggleNotificationListener.class);
        i.setAction(action);
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private SharedPreferences getNotificationWidgetPreference(Context context)
    {
        return PreferenceHelper.getNotificationWidgetPreference(context);
    }

    /**
     * The handler serves only this loop, so clearing all its callbacks drops any loop started by
     * an earlier broadcast. The new runnable holds this broadcast's context and toggles.
     */
    private void runNotificationTimer(Context context)
    {
        // The loop runs on the main thread, as onReceive does. A running loop is dropped first.
        notificationTimerHandler.removeCallbacksAndMessages(null);
        Runnable runnable = new Runnable()
        {
            // Kept per runnable. Once it turns false the runnable stops posting itself, and only a
            // new broadcast starts another loop.
            boolean keepRunningNotificationTimer = true;
            @Override
            public void run()
            {
                // Any exception is caught and logged, and the finally block still reposts, so one
                // failed refresh doesn't end the loop.
                try
                {
                    // If the notification is deleted, then stop scheduling the timing. (i.e. Don't call postDelayed)
                    if (!getNotificationWidgetPreference(context).getBoolean(Enumeration.Preferences.NOTIFICATION_WIDGET, true))
                        keepRunningNotificationTimer = false;
                    else
                        activatePowerTogglesNotification(context, toggles);
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.getMessage());
                }
                finally
                {
                    //register again to start after the refresh interval
                    if (keepRunningNotificationTimer)
                        notificationTimerHandler.postDelayed(this, Enumeration.PowerToggles.NOTIFICATION_TIMER_INTERVAL_IN_MS);
                }
            }
        };
        // A zero delay still runs after onReceive returns, because the post goes to the main
        // looper's queue.
        notificationTimerHandler.postDelayed(runnable, 0);
    }

}
