/*
 * Reacts to Wi-Fi network and Wi-Fi state broadcasts by logging the change and refreshing every
 * power-toggle display. It updates the notification when its preference is on and all home-screen
 * widgets, so their Wi-Fi icons follow the device. A network connection also shows a short toast
 * with the Wi-Fi network name. Any other action is ignored.
 */
package com.teldedex.batteryguru.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.Logger;
import com.teldedex.batteryguru.utility.PreferenceHelper;
import com.teldedex.batteryguru.widget.PowerToggleWidget;

/**
 * This class listens to broadcasts when the state of the Network or the
 * state of WiFi connectivity changes.
 */
public class PowerTogglesReceiver extends BroadcastReceiver
{

    /**
     * Passed as the caller tag to each PowerToggles built for a refresh.
     */
    public String TAG = Helper.getTag(getClass());

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        switch (action)
        {
            // Network state changed: wifi connected or disconnected
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Without the network info extra nothing happens, not even a widget refresh.
                if (networkInfo != null)
                {
                    Logger.log("Network state changed: " + networkInfo.getState().name());
                    // Other states, such as connecting, only log their name before the refresh
                    // below.
                    if (networkInfo.isConnected())
                    {
                        Logger.log("Wifi connected");
                        Toast.makeText(context, "WiFi connected to: " + PowerToggles.getWifiName(context), Toast.LENGTH_SHORT).show();
                    }
                    else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) || networkInfo.getState().equals(NetworkInfo.State.DISCONNECTING))
                    {
                        Logger.log("Wifi disconnected");
                    }
                    updatePowerToggleWidgets(context);
                }
                break;

            // Wifi state changed: wifi enabled or disabled
            case WifiManager.WIFI_STATE_CHANGED_ACTION:

                // If the extra is missing it reads as WIFI_STATE_UNKNOWN. Every state, including
                // enabling and disabling, still reaches the refresh.
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED)
                {
                    Logger.log("Wifi enabled");
                }
                else if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED)
                {
                    Logger.log("Wifi disabled");
                }
                updatePowerToggleWidgets(context);
                break;
        }
    }

    /**
     * Builds a separate PowerToggles for the notification and for the widgets, so each one reads
     * the device state on its own.
     */
    private void updatePowerToggleWidgets(Context context)
    {
        // Update the notification widget
        if (PreferenceHelper.getNotificationWidgetOn(context))
            PowerToggleNotificationListener.activatePowerTogglesNotification(context, new PowerToggles(TAG, context));

        // Update all homescreen widgets
        PowerToggleWidget.updateRemoteViews(context, new PowerToggles(TAG, context), TAG);
    }

}
