/*
 * Reads and writes user settings in SharedPreferences. Auto Wi-Fi settings live in a main file
 * named after the package. The notification widget, swipe and temperature settings each have their
 * own file, named by the same string as their key. Setters use commit, so each write is finished
 * when the method returns.
 */
package com.teldedex.batteryguru.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    public static SharedPreferences getSharedPreferences(Context context)
    {
        // Built from the package name at run time rather than from PREFERENCE_FILE_NAME;
        // BillingHelper's premium flag is stored in this file too.
        String prefFileName = context.getPackageName() + ".PREFERENCES";

        return context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    public static boolean getAutoWifiOn(Context context)
    {
        // Auto Wi-Fi defaults to off.
        return getSharedPreferences(context).getBoolean(Enumeration.Preferences.AUTO_WIFI_ON, false);
    }

    public static int getAutoWifiTimeout(Context context)
    {
        // Falls back to AutoWifiDefaults.TIMEOUT (5) when unset.
        return getSharedPreferences(context).getInt(Enumeration.Preferences.AUTO_WIFI_TIMEOUT, Enumeration.AutoWifiDefaults.TIMEOUT);
    }

    public static boolean getActiveLocationScanningOn(Context context)
    {
        // Active location scanning defaults to on.
        return getSharedPreferences(context).getBoolean(Enumeration.Preferences.AUTO_WIFI_ACTIVE_LOCATION_REQUESTS, true);
    }

    public static SharedPreferences getNotificationWidgetPreference(Context context)
    {
        return context.getSharedPreferences(Enumeration.Preferences.NOTIFICATION_WIDGET, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSwipePreference(Context context)
    {
        return context.getSharedPreferences(Enumeration.Preferences.SWIPE_APP, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getTemperaturePreference(Context context)
    {
        return context.getSharedPreferences(Enumeration.Preferences.TEMPERATURE_UNIT, Context.MODE_PRIVATE);
    }

    public static boolean getNotificationWidgetOn(Context context)
    {
        // Defaults to true, so only an explicit false hides the widget.
        return getNotificationWidgetPreference(context).getBoolean(
                Enumeration.Preferences.NOTIFICATION_WIDGET,
                true);
    }

    public static boolean getSwipeOn(Context context)
    {
        return getSwipePreference(context).getBoolean(Enumeration.Preferences.SWIPE_APP, false);
    }

    public static boolean getTemperatureC(Context context)
    {
        // True means Celsius, as setTemperatureC's parameter shows; an unset value gives false.
        return getTemperaturePreference(context).getBoolean(Enumeration.Preferences.TEMPERATURE_UNIT, false);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setTemperatureC(Context context, boolean celsius)
    {
        getTemperaturePreference(context).edit().putBoolean(Enumeration.Preferences.TEMPERATURE_UNIT, celsius).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setSwipeOn(Context context, boolean shouldShowIgnoreSubdueButton)
    {
        // Writes to the swipe file under the key of the same name, so getSwipeOn reads it back.
        getSwipePreference(context)
                .edit()
                .putBoolean(Enumeration.Preferences.SWIPE_APP, shouldShowIgnoreSubdueButton)
                .commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setActiveLocationOn(Context context, boolean shouldUseActiveLocationScanning)
    {
        getSharedPreferences(context)
                .edit()
                .putBoolean(Enumeration.Preferences.AUTO_WIFI_ACTIVE_LOCATION_REQUESTS, shouldUseActiveLocationScanning)
                .commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setNotificationOn(Context context, boolean shouldShowNotificationWidget)
    {
        getNotificationWidgetPreference(context)
                .edit()
                .putBoolean(Enumeration.Preferences.NOTIFICATION_WIDGET, shouldShowNotificationWidget).commit();
    }
}
