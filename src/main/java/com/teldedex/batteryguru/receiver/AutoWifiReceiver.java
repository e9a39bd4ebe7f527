package com.teldedex.batteryguru.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.apiwrapper.APILevel19Wrapper;
import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.manager.ServiceManager;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.Logger;
import com.teldedex.batteryguru.utility.PreferenceHelper;

/**
 * Drives automatic Wi-Fi. It turns Wi-Fi on when a location is entered, and off once Wi-Fi has
 * stayed unconnected for the configured timeout. Every broadcast is ignored while auto Wi-Fi is
 * off.
 */
public class AutoWifiReceiver extends BroadcastReceiver
{
    /**
     * Request code of the no-network alarm. startNetworkTimer and stopTimer must use the same
     * value to find the same PendingIntent.
     */
    private final static int TIMER_NO_NETWORK = 2;
    private final static String TAG = "AutoWifiReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // This returns before the toggle extra is examined, so an alarm that fires after auto
        // Wi-Fi was switched off leaves Wi-Fi as it is. The fired alarm is still cancelled, so
        // that a timer can be set once auto Wi-Fi is back on.
        if (!PreferenceHelper.getAutoWifiOn(context))
        {
            if (intent.hasExtra("timer"))
                stopTimer(context, intent.getIntExtra("timer", 0));
            return;
        }

        String action = intent.getAction();

        Logger.log("received: " + action);
        int actionNumber;
        // Extras are checked before the action. The alarm broadcast carries action
        // NO_NETWORK_TIMER plus the "timer" extra, so it is handled as case 5.
        if (intent.hasExtra("timer"))
            actionNumber = 5;
        else if (intent.hasExtra("toggleWiFi"))
            actionNumber = 6;
        else
        {
            switch (action)
            {
                case "LOCATION_ENTERED":
                    actionNumber = 0;
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    actionNumber = 1;
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    actionNumber = 2;
                    break;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    actionNumber = 3;
                    break;
                case "NO_NETWORK_TIMER":
                    actionNumber = 4;
                    break;
                default:
                    actionNumber = -1;
            }
        }
        switch (actionNumber)
        {
            // Location was entered, check if wifi is on, if not, turn it on
            case 0:
                Logger.log("Entered location");
                if (!PowerToggles.getWifiEnabled(context))
                    toggleWiFi(context, true);
                break;

            // Network state changed -> set timer or clear timer
            case 1:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A connection cancels the countdown. A drop starts one unless one is already
                // pending, so repeated drops do not push the deadline back.
                if (networkInfo != null)
                {
                    Logger.log("network state changed: " + networkInfo.getState().name());
                    if (networkInfo.isConnected())  // if a network was reconnected
                    {
                        stopTimer(context, TIMER_NO_NETWORK);
                    }
                    // network was dropped but autowifi is still active => set a (new) timer
                    else if ((networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) || networkInfo.getState().equals(NetworkInfo.State.DISCONNECTING)) && PreferenceHelper.getAutoWifiOn(context))
                    {
                        int time = PreferenceHelper.getAutoWifiTimeout(context);
                        startNetworkTimer(context, TIMER_NO_NETWORK, time);
                    }
                }
                break;

            // Wifi state changed -> set timer if wifi was turned on or clear it if it was turned off
            case 2:
                Log.d("debugging wifi:", "" + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                // Only ENABLED and DISABLED reach the service start below; ENABLING, DISABLING and
                // UNKNOWN leave the timer untouched.
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED)
                {
                    Logger.log("wifi state changed: wifi enabled");
                    if (PreferenceHelper.getAutoWifiOn(context))        // if autowifi is enabled -> start timer
                    {
                        // Enabling Wi-Fi starts the countdown at once, and a connection reported
                        // in case 1 cancels it.
                        int time = PreferenceHelper.getAutoWifiTimeout(context);
                        startNetworkTimer(context, TIMER_NO_NETWORK, time);
                    }
                }
                else if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED)// disable timer
                {
                    Logger.log("wifi state changed: wifi disabled -> clear timer");
                    stopTimer(context, TIMER_NO_NETWORK);
                }
                else
                    break;
                // Start monitoring the location for entry & exit events
                if (PreferenceHelper.getActiveLocationScanningOn(context)) // only start the services if active location scanning is enabled
                    ServiceManager.startAutoWifiServices(context);
                break;

            // P2P Wifi state changed -> set timer if wifi was disconnected or clear it if it was connected
            case 3:
                NetworkInfo p2pNetworkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                Logger.log("new P2P network state: " + p2pNetworkInfo.getState());
                // A formed P2P group or a connected Wi-Fi network counts as connected even when
                // p2pNetworkInfo reports otherwise.
                if (!(p2pNetworkInfo.isConnected() || p2pInfo.groupFormed || PowerToggles.getWifiConnected(context))) // wifi disconnected
                {
                    if (PreferenceHelper.getAutoWifiOn(context))        // if autowifi is enabled -> start timer
                        startNetworkTimer(context, TIMER_NO_NETWORK, PreferenceHelper.getAutoWifiTimeout(context));
                }
                else // wifi connected
                    stopTimer(context, TIMER_NO_NETWORK);
                // Start monitoring the location for entry & exit events
                if (PreferenceHelper.getActiveLocationScanningOn(context)) // only start the services if active location scanning is enabled
                    ServiceManager.startAutoWifiServices(context);
                break;

            // Turn wifi off because timer went off
            case 5:
                toggleWiFi(context, false);
                // Cancels the fired PendingIntent. Without this, FLAG_NO_CREATE in
                // startNetworkTimer would still find it and no new timer could be set.
                stopTimer(context, intent.getIntExtra("timer", 0));
                break;

            // Switch wifi as requested by the extra
            case 6:
                toggleWiFi(context, intent.getBooleanExtra("toggleWiFi", false));
                break;
        }
    }

    /**
     * Schedules a one-shot wake-up alarm time minutes from now, unless one for timerId is already
     * pending. For example, time 5 gives 5 * 1000 * 60 = 300000 ms.
     */
    private void startNetworkTimer(Context context, int timerId, int time)
    {
        Intent timerIntent = new Intent(context, AutoWifiReceiver.class).putExtra("timer", timerId).setAction("NO_NETWORK_TIMER");
        // FLAG_NO_CREATE only looks up a matching PendingIntent (same request code, component and
        // action; extras are not compared) and returns null if none exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, timerId, timerIntent, PendingIntent.FLAG_NO_CREATE);
        if (null == pendingIntent) // not yet set
        {
            // From API 19 AlarmManager.set() may be deferred, so the wrapper is used there.
            // Earlier releases deliver set() alarms at the given time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                APILevel19Wrapper.setExactTimer(context, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (time * 1000 * 60), PendingIntent.getBroadcast(context, timerId, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            else
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (time * 1000 * 60), PendingIntent.getBroadcast(context, timerId, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            Logger.log("Network timer set (" + time + " minutes)");
        }
        else
            Logger.log("Network timer already set");
    }

    /**
     * Cancels both the alarm and its PendingIntent, and returns true only if a timer was pending.
     * The PendingIntent must be cancelled too, or startNetworkTimer would keep treating the timer
     * as set.
     */
    public static boolean stopTimer(Context context, int timerId)
    {
        Intent timerIntent = new Intent(context, AutoWifiReceiver.class).putExtra("timer", timerId).setAction("NO_NETWORK_TIMER");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, timerId, timerIntent,  PendingIntent.FLAG_NO_CREATE);
        if (null != pendingIntent)
        {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
            Logger.log("timer for action NO_NETWORK_TIMER canceled");
        }
        return null != pendingIntent;
    }

    private static void toggleWiFi(Context context, boolean turnOnWifi)
    {
        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);
        // A missing AIRPLANE_MODE preference counts as true, so the airplane check is on by
        // default.
        if (turnOnWifi && preferences.getBoolean(Enumeration.Preferences.AUTO_WIFI_AIRPLANE_MODE, true)) // airplane mode only matters when turning wifi on
        {
            Logger.log("checking for airplane mode");
            if (PowerToggles.getAirplaneModeEnabled(context))
            {
                Logger.log("not turning wifi on because device is in airplane mode");
                return;
            }
        }
        Logger.log((turnOnWifi ? "enabling" : "disabling") + " wifi");
        // The toast shows only when the state will actually change; the toggle call below runs
        // either way.
        if (PowerToggles.getWifiEnabled(context) != turnOnWifi)
            Toast.makeText(context, turnOnWifi ? context.getString(R.string.wifi_entered_location) : context.getString(R.string.wifi_left_location), Toast.LENGTH_LONG).show();
        PowerToggles.toggleWiFi(context, TAG, turnOnWifi);
    }
}
