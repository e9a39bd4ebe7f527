/*
 * Starts the Wi-Fi location update service only when the auto Wi-Fi preference is on, and logs the
 * start both to Logcat and through Logger.
 */
package com.teldedex.batteryguru.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teldedex.batteryguru.service.WifiLocationUpdateService;
import com.teldedex.batteryguru.utility.Logger;
import com.teldedex.batteryguru.utility.PreferenceHelper;

public class ServiceManager {

	public static void startAutoWifiServices(Context context)
	{
		if(PreferenceHelper.getAutoWifiOn(context))
		{
			context.startService(new Intent(context, WifiLocationUpdateService.class));
			Log.d("ServiceManager", "WifiLocationUpdateService started");
			Logger.log("WifiLocationUpdateService started");
		}
	}
}
