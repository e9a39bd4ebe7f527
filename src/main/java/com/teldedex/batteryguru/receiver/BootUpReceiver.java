/*
 * Starts the app's background work when this receiver fires. It starts the AppMonitor service,
 * then shows the power-toggle notification again if its preference is on, and starts the auto
 * Wi-Fi services if auto Wi-Fi is on.
 */
package com.teldedex.batteryguru.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.manager.ServiceManager;
import com.teldedex.batteryguru.service.AppMonitor;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.PreferenceHelper;

public class BootUpReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent appMonitorIntent = new Intent(context, AppMonitor.class);
        // Only a boot-completed broadcast adds the DELAYED_START extra; any other action that
        // reaches this receiver starts AppMonitor without it.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
            appMonitorIntent.putExtra(Enumeration.IntentParameters.DELAYED_START, true);
        context.startService(appMonitorIntent);

        // Launch the notification widget, if it is set to visible
        if (PreferenceHelper.getNotificationWidgetOn(context))
            PowerToggleNotificationListener.activatePowerTogglesNotification(context, new PowerToggles(getClass().getSimpleName(), context));

        if (PreferenceHelper.getAutoWifiOn(context))
            ServiceManager.startAutoWifiServices(context);
    }
}
