/*
 * Reads and changes device power settings (airplane mode, auto sync, Bluetooth, screen brightness,
 * mobile data, location, Wi-Fi) for the app. Each instance keeps a Context plus a Bluetooth
 * adapter and WifiManager, looked up once in the constructor. The instance getters and toggles
 * read those fields, while the static overloads take a Context and fetch what they need on each
 * call. Readers fall back to a fixed answer when a setting or service is missing, and toggles show
 * a Toast before they act. Mobile data and location are not switched here, so their toggles only
 * open the matching system settings screen.
 */
package com.teldedex.batteryguru.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.Logger;
import com.teldedex.batteryguru.utility.PermissionsHelper;

public class PowerToggles {
    private Context context;
    private String TAG;
    /**
     * Null when the device has no Bluetooth adapter or the lookup threw; getBluetoothEnabled then
     * reports false, and toggleBluetooth ends in its error path.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null if the lookup threw; getWifiEnabled treats that as Wi-Fi off.
     */
    private WifiManager wifiManager;

    public PowerToggles(String TAG, Context context) {
        Logger.log("Instantiated Power Toggles");
        this.context = context;
        this.TAG = TAG;

        // The adapter and manager fields are filled here and reused by every instance getter and
        // toggle, so they hold the services found at construction time.
        setUpBluetooth(TAG);
        setUpBrightness();
        setUpData();
        setUpWifi(TAG);
    }

    /**
     * Check whether there is a supporting Bluetooth Adapter in the device
     */
    private void setUpBluetooth(String TAG) {
        try {
            // On a device without Bluetooth this returns null rather than throwing, so the field
            // is simply left null.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void setUpBrightness() {
    }

    private void setUpData() {
    }

    /**
     * Check whether there is a supporting WiFi Adapter in the device
     */
    private void setUpWifi(String TAG) {
        try {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * See if Airplane mode is currently on
     */
    public static boolean getAirplaneModeEnabled(Context context) {
        boolean airplaneModeEnabled;

        try {
            // Before API 17 the airplane flag is read through the System table; from API 17 on it
            // is read from Global.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                airplaneModeEnabled = Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON) == 1;
            } else {
                airplaneModeEnabled = Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON) == 1;
            }
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting is read as airplane mode off.
            Log.e("PowerToggles", "Could not find settings for airplane mode");

            airplaneModeEnabled = false;
        }

        return airplaneModeEnabled;
    }

    /**
     * See if Auto Sync is currently on
     */
    public boolean getAutoSyncEnabled() {
        // Reads the device-wide sync switch, not the state of any single account.
        return ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * See if bluetooth is currently on
     */
    public boolean getBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Get the current screen brightness, or -1 if unknown
     */
    public int getBrightness() {
        // -1 comes back when the setting is absent, so callers can tell an unknown level apart
        // from any real one.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * See if Brightness is on auto mode
     */
    public int getBrightnessMode() {
        // Returns SCREEN_BRIGHTNESS_MODE_AUTOMATIC (1), SCREEN_BRIGHTNESS_MODE_MANUAL (0), or -1
        // if the setting is absent; this is the value toggleBrightness expects as
        // brightnessModeEnabled.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }

    /**
     * See if Data is currently on
     */
    public boolean getDataEnabled() {
        return getDataEnabled(context);
    }

    /**
     * Airplane mode wins: with it on, data is reported off whatever mobile_data says. The flag is
     * read from Secure up to API 16 and from Global after that, and a missing flag defaults to 1,
     * so an unknown state counts as on.
     */
    public static boolean getDataEnabled(Context context) {
        if (getAirplaneModeEnabled(context))
            return false;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            return Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;

        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * See if Location Services are currently on
     */
    public boolean getLocationServicesEnabled(String TAG) {
        return getLocationServicesEnabled(context, TAG);
    }

    public static boolean getLocationServicesEnabled(Context context, String TAG) {
        boolean locationServicesEnabled = true;

        // From API 19 the single LOCATION_MODE value decides; older releases only expose the
        // comma-separated list of allowed providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat and above
            int mode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                mode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }

            if (mode == Settings.Secure.LOCATION_MODE_OFF)
                locationServicesEnabled = false;
        } else {
            // Pre-KitKat
            String allowedLocationProviders =
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            // A null or empty provider list means nothing is allowed: an empty string gives false,
            // while "gps" gives true.
            if (TextUtils.isEmpty(allowedLocationProviders))
                locationServicesEnabled = false;
        }

        return locationServicesEnabled;
    }

    /**
     * See if WiFi is currently on
     */
    public boolean getWifiEnabled() {
        return getWifiEnabled(wifiManager);
    }

    /**
     * Looks the manager up on each call, so no instance is needed.
     */
    public static boolean getWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return getWifiEnabled(wifiManager);
    }

    private static boolean getWifiEnabled(WifiManager wifiManager) {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * See if WiFi is currently connected
     */
    public static boolean getWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the network the system reports as active is checked, so a Wi-Fi link that is up but
        // not active counts as not connected, and no active network gives false.
        return getWifiConnected(connectivityManager.getActiveNetworkInfo());
    }

    private static boolean getWifiConnected(NetworkInfo networkInfo) {
        return networkInfo != null &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Get WiFi SSID name currently connected
     */
    public static String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android wraps a valid UTF-8 SSID in double quotes, so callers may need to strip them.
        return wifiInfo.getSSID();
    }

    /**
     * Turn Auto Sync off/on
     */
    public void toggleAutoSync (String TAG, boolean autoSyncEnabled) {
        try {
            int message =
                    autoSyncEnabled ? R.string.power_toggles_auto_sync_on :
                            R.string.power_toggles_auto_sync_off;

            // The Toast comes before the change, so if setMasterSyncAutomatically throws, the user
            // sees the on/off message and then the error message.
            Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show();
            ContentResolver.setMasterSyncAutomatically(autoSyncEnabled);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.toast_error_autoSyncUnavailable),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Turn Bluetooth off/on
     */
    public void toggleBluetooth (String TAG, boolean bluetoothEnabled) {
        try {
            if (bluetoothEnabled) {
                Toast.makeText(context, context.getString(R.string.power_toggles_bluetooth_on),
                        Toast.LENGTH_SHORT).show();
                // A null adapter throws here and is handled by the catch below, which shows the
                // Bluetooth-unavailable message.
                bluetoothAdapter.enable();
            } else {
                Toast.makeText(context, context.getString(R.string.power_toggles_bluetooth_off),
                        Toast.LENGTH_SHORT).show();
                bluetoothAdapter.disable();
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.toast_error_bluetoothUnavailable),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Apply the brightness, optionally stepping to the next level first
     * (auto -> low -> medium -> high -> auto), and return the matching icon,
     * or -1 if the permission to write settings is missing
     */
    public int toggleBrightness(int brightnessModeEnabled, int brightnessValue,
                                boolean setNewBrightness) {
        // From API 23, writing system settings needs the special write permission; without it
        // nothing is written, and -1 tells the caller there is no icon to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionsHelper.requestPermissionToWriteIfNotAlreadyGranted(context)) {
                Toast.makeText(context, R.string.toast_error_no_permissions_brightness,
                        Toast.LENGTH_LONG).show();
                return -1;
            }
        }

        // With setNewBrightness false, the given mode and value are written back unchanged, which
        // reapplies a stored level.
        int newValue = brightnessValue;
        int newMode = brightnessModeEnabled;

        if (setNewBrightness) {
            Toast.makeText(
                    context,
                    context.getString(R.string.power_toggles_brightness),
                    Toast.LENGTH_SHORT).show();

            // Steps one level per call. Automatic goes to manual at LOW; a manual value at or
            // below LOW goes to MEDIUM; one at or below MEDIUM goes to HIGH; anything higher
            // switches to automatic and keeps the value. For example, manual at exactly MEDIUM
            // becomes HIGH, and the next call returns to automatic.
            if (brightnessModeEnabled == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                newMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
                newValue = Enumeration.PowerToggles.BRIGHTNESS_LOW;
            } else if (brightnessValue <= Enumeration.PowerToggles.BRIGHTNESS_LOW) {
                newValue = Enumeration.PowerToggles.BRIGHTNESS_MEDIUM;
            } else if (brightnessValue <= Enumeration.PowerToggles.BRIGHTNESS_MEDIUM) {
                newValue = Enumeration.PowerToggles.BRIGHTNESS_HIGH;
            } else {
                newMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            }
        }

        // Mode is written before the level, and both writes happen on every call that gets past
        // the permission check.
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, newMode);
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, newValue);

        // The icon follows the result, not the input: automatic mode wins, otherwise the value's
        // band picks low, medium or high. The value kept by the last branch above is above MEDIUM,
        // but automatic mode still gives the auto icon.
        return newMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? R.drawable.ic_brightness_auto :
               newValue <= Enumeration.PowerToggles.BRIGHTNESS_LOW ? R.drawable.ic_brightness_low :
               newValue <= Enumeration.PowerToggles.BRIGHTNESS_MEDIUM ? R.drawable.ic_brightness_medium : R.drawable.ic_brightness_high;
    }

    /**
     * Open the data roaming settings
     */
    public void toggleData() {
        Toast.makeText(context, context.getString(R.string.power_toggles_data),
                Toast.LENGTH_SHORT).show();

        // Opens the roaming settings screen instead of switching data, since nothing here writes
        // the mobile data flag; without FLAG_ACTIVITY_NEW_TASK this start needs an Activity
        // context.
        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        context.startActivity(intent);
    }

    public void toggleDataFromOutsideActivity() {
        Toast.makeText(context, context.getString(R.string.power_toggles_data),
                Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        // The new-task flag lets the screen open from a non-Activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Open the location settings
     */
    public void toggleLocationServices() {
        toggleLocationServices(context);
    }

    public static void toggleLocationServices(Context context) {
        Toast.makeText(context, context.getString(R.string.power_toggles_location_services),
                Toast.LENGTH_SHORT).show();

        // No new-task flag is added, so the Context passed in must be an Activity.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    public void toggleLocationServicesOutsideActivity() {
        toggleLocationServicesOutsideActivity(context);
    }

    public static void toggleLocationServicesOutsideActivity(Context context) {
        Toast.makeText(context, context.getString(R.string.power_toggles_location_services),
                Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Same as the Activity variant, plus the new-task flag needed when starting from a
        // non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void toggleWiFi(String TAG, boolean wifiEnabled) {
        // Uses the manager cached at construction, while the static overload fetches one per call;
        // both share the private implementation below.
        toggleWiFi(context, wifiManager, TAG, wifiEnabled);
    }

    public static void toggleWiFi(Context context, String TAG, boolean wifiEnabled) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        toggleWiFi(context, wifiManager, TAG, wifiEnabled);
    }

    private static void toggleWiFi(Context context,
                                   WifiManager wifiManager,
                                   String TAG,
                                   boolean wifiEnabled) {
        int message =
                wifiEnabled ? R.string.power_toggles_wifi_on : R.string.power_toggles_wifi_off;

        try {
            Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show();
            // A null manager throws here and lands in the catch, so the Wi-Fi-unavailable message
            // follows the on/off message already shown.
            wifiManager.setWifiEnabled(wifiEnabled);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.toast_error_wifiUnavailable),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, e.getMessage());
        }
    }
}
