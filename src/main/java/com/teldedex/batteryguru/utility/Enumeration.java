/*
 * Groups the app's shared constants into nested holder classes: preference files and keys, names
 * of saved process-list files, timer intervals, notification ids, power toggle codes and actions,
 * tab and list indices, and battery icon drawables. Other classes read these values directly, so
 * renaming a key or file name leaves data stored under the old name unread.
 */
package com.teldedex.batteryguru.utility;

import com.teldedex.batteryguru.R;

public class Enumeration {
    public static class AutoWifiDefaults{
        /**
         * Returned by PreferenceHelper.getAutoWifiTimeout when no timeout is stored.
         */
        public static final int TIMEOUT = 5;
    }

    public static class TeldedexMobile{
        public static String WEBSITE = "http://vendor.example/";
        public static String FEEDBACK_EMAIL = "feedback@vendor.example";
    }

    public static class AppMonitorService{
        public static final int TIMER_INTERVAL_IN_MS = 600000; // 10 minutes
        public static final int INSTRUCTIONS_TIMER_INTERVAL_IN_MS = 3600000; // 1 hour
        /**
         * Private files written by Helper.saveStringList and read by Helper.getStringList;
         * Helper.getRogueApps subtracts the kill, ignore and permanent ignore lists from running
         * processes.
         */
        public static final String KILL_LIST_FILE_NAME = "Subdued_Processes";
        public static final String STOP_LIST_FILE_NAME = "Stopped_Processes";
        public static final String IGNORE_LIST_FILE_NAME = "Ignored_Processes";
        public static final String PERMANENT_IGNORE_LIST_FILE_NAME = "Permanently_Ignored_Processes";
        public static final int MaxAllowedRogueApps = 10;
    }

    public static class Billing
    {
        /**
         * Product id requested when starting a purchase and matched against owned items and
         * returned purchase data in BillingHelper.
         */
        public static final String BILLING_SKU = "com.teldedex.batteryguru.billing.premium";
    }

    public static class IntentParameters
    {
        /**
         * Extra key under which Helper.startNewIntentWithIntParameter passes its int.
         */
        public static final String INITIAL_TAB_RUNNING_APPS = "INITIAL_TAB_RUNNING_APPS";
        public static final String DELAYED_START = "DELAYED_START";
    }

    public static class Notifications
    {
        /**
         * Kept distinct because Android replaces a posted notification that has the same id, so
         * each kind would otherwise overwrite another.
         */
        public static final int NOTIFICATION_ID_ROGUE_APPS = 1;
        public static final int NOTIFICATION_ID_NEW_INSTRUCTIONS = 2;
        public static final int NOTIFICATION_ID_POWER_TOGGLES = 3;
        public static final int NOTIFICATION_ID_NEW_UPDATE = 4;
    }

    public static class PowerToggles
    {
        /**
         * Codes 0 to 6 name a toggle kind, while the three BRIGHTNESS_ levels are brightness
         * values, with 255 the highest.
         */
        public static final int NONE = 0;
        public static final int DATA = 1;
        public static final int WIFI = 2;
        public static final int BLUETOOTH = 3;
        public static final int AUTO_SYNC = 4;
        public static final int LOCATION_SERVICES = 5;
        public static final int BRIGHTNESS = 6;
        public static final int BRIGHTNESS_LOW = 50;
        public static final int BRIGHTNESS_MEDIUM = 150;
        public static final int BRIGHTNESS_HIGH = 255;

        public static final String TOGGLE_WIFI = "TOGGLE_WIFI";
        public static final String TOGGLE_REFRESH = "TOGGLE_REFRESH";
        public static final String TOGGLE_DATA = "TOGGLE_DATA";
        public static final String TOGGLE_SYNC = "TOGGLE_SYNC";
        public static final String TOGGLE_BLUETOOTH = "TOGGLE_BLUETOOTH";
        public static final String TOGGLE_LOCATION_SERVICES = "TOGGLE_LOCATION_SERVICES";
        public static final String TOGGLE_BRIGHTNESS = "TOGGLE_BRIGHTNESS";
        public static final int NOTIFICATION_TIMER_INTERVAL_IN_MS = 1200000; // 20 minutes
    }

    public static class RunningAppsActivity
    {
        /**
         * List kinds and tab positions share the values 0 to 3 in the same order: rogue, subdued
         * (kill), ignored, stopped.
         */
        public static final int RogueApps = 0;
        public static final int AppsToKill = 1;
        public static final int AppsToIgnore = 2;
        public static final int AppsToStop = 3;

        public static final int ROGUE_APPS_TAB = 0;
        public static final int SUBDUED_APPS_TAB = 1;
        public static final int IGNORED_APPS_TAB = 2;
        public static final int STOPPED_APPS_TAB = 3;

        /**
         * Helper.convertRunningAppProcessToSetOfNames keeps processes at or above this. In
         * ActivityManager a larger importance means less important, and 300 is IMPORTANCE_SERVICE,
         * so 400 is kept and 100 is dropped.
         */
        public static final int MIN_IMPORTANCE_LEVEL = 300; // importance of 300 and above counts as a background process
    }

    public static class Images
    {
        /**
         * Column indices into each row of BATTERY_IMAGES_ARRAY, in the order the drawables are
         * listed there.
         */
        public static final int BATTERY_10 = 0;
        public static final int BATTERY_15 = 1;
        public static final int BATTERY_20 = 2;
        public static final int BATTERY_30 = 3;
        public static final int BATTERY_40 = 4;
        public static final int BATTERY_50 = 5;
        public static final int BATTERY_60 = 6;
        public static final int BATTERY_70 = 7;
        public static final int BATTERY_80 = 8;
        public static final int BATTERY_90 = 9;
        public static final int BATTERY_FULL = 10;
        public static final int BATTERY_ALERT = 11;
        public static final int BATTERY_UNKNOWN = 12;

        /**
         * Row 0 holds the plain icons and row 1 the charging icons, so
         * BATTERY_IMAGES_ARRAY[1][BATTERY_50] is battery_charging_50. The full, alert and unknown
         * columns use the same drawables in both rows.
         */
        public static final int BATTERY_IMAGES_ARRAY[][] = {
                {
                        R.drawable.battery_10,
                        R.drawable.battery_15,
                        R.drawable.battery_20,
                        R.drawable.battery_30,
                        R.drawable.battery_40,
                        R.drawable.battery_50,
                        R.drawable.battery_60,
                        R.drawable.battery_70,
                        R.drawable.battery_80,
                        R.drawable.battery_90,
                        R.drawable.battery_full,
                        R.drawable.battery_alert,
                        R.drawable.battery_unknown
                },
                {
                        R.drawable.battery_charging_10,
                        R.drawable.battery_charging_15,
                        R.drawable.battery_charging_20,
                        R.drawable.battery_charging_30,
                        R.drawable.battery_charging_40,
                        R.drawable.battery_charging_50,
                        R.drawable.battery_charging_60,
                        R.drawable.battery_charging_70,
                        R.drawable.battery_charging_80,
                        R.drawable.battery_charging_90,
                        R.drawable.battery_full,
                        R.drawable.battery_alert,
                        R.drawable.battery_unknown
                }
        };
    }

    public static class Preferences
    {
        /**
         * PreferenceHelper.getSharedPreferences does not read this; it builds its file name from
         * the package name at run time.
         */
        public static final String PREFERENCE_FILE_NAME = "com.teldedex.batteryguru.PREFERENCES";
        /**
         * NOTIFICATION_WIDGET, SWIPE_APP and TEMPERATURE_UNIT each act in PreferenceHelper as both
         * a preference file name and the one key stored in that file.
         */
        public static final String NOTIFICATION_WIDGET = "com.teldedex.batteryguru.NOTIFICATION_WIDGET";
        /**
         * Keys carrying a suffix become new keys when the suffix changes, so a flag stored under
         * the old key is no longer read.
         */
        public static final String WHATS_NEW = "WHATS_NEW_3.0.8";
        public static final String NEW_UPDATE = "NEW_UPDATE_3.0.2";
        public static final String SWIPE_APP = "com.teldedex.batteryguru.SWIPE_APP";
        public static final String VIEWED_INSTRUCTIONS = "com.teldedex.batteryguru.VIEWED_INSTRUCTIONS_2.0.0";
        public static final String TEMPERATURE_UNIT = "com.teldedex.batteryguru.TEMPERATURE_UNIT";
        public static final String AUTO_WIFI_AIRPLANE_MODE = "AIRPLANE_MODE";
        public static final String SEEN_STOP_API_18_NOTICE = "SEEN_STOP_API_18_NOTICE";
        public static final String AUTO_WIFI_ON = "AUTO_WIFI_ON";
        public static final String AUTO_WIFI_TIMEOUT = "AUTO_WIFI_TIMEOUT";
        public static final String AUTO_WIFI_ACTIVE_LOCATION_REQUESTS = "AUTO_WIFI_ACTIVE_LOCATION_REQUESTS";
        /**
         * Key of the premium flag that BillingHelper writes to and reads from the package-named
         * preference file.
         */
        public static final String PREMIUM_UPGRADE = "PREMIUM_UPGRADE";
    }
}
