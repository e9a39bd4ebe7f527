/*
 * Shows the app's settings screen by placing a PreferenceFragment, built from the preferences XML,
 * into the activity layout. When the fragment is created it reads each stored setting through
 * PreferenceHelper and turns the power-toggles notification on or off to match. It then sets each
 * control to its stored value and attaches listeners that flip an in-memory flag, save it and
 * trigger the matching side effect. The static TAG is assigned in the activity's onCreate and read
 * by the fragment when it activates the notification.
 */
package com.teldedex.batteryguru.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.manager.ServiceManager;
import com.teldedex.batteryguru.receiver.PowerToggleNotificationListener;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.PreferenceHelper;
import com.teldedex.batteryguru.utility.ViewHelper;

public class Preferences extends AppCompatActivity{

    /**
     * Static so the nested static fragment can read it; it stays null until an activity instance
     * has run onCreate.
     */
    public static String TAG;
    public static final String KEY_PREF_TEMPERATURE = "pref_temperature";
    public static final String KEY_PREF_POWER_TOGGLES_NOTIFICATION = "pref_power_toggles_notification";
    public static final String KEY_PREF_TAP = "pref_tap";
    public static final String KEY_PREF_ACTIVE_LOCATION_SCANNING = "pref_active_location_scanning";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        ViewHelper.setUpToolbar(this);
        TAG = Helper.getTag(this.getClass());

        // The commit runs asynchronously, so the fragment's onCreate, which reads TAG, runs after
        // TAG has been assigned above.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_frame, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * These flags mirror the stored settings; the toggle methods invert them rather than
         * reading the listener's new value, so each must start equal to its control's checked
         * state.
         */
        private boolean shouldShowNotificationWidget;
        private boolean shouldShowIgnoreSubdueButton;
        private boolean shouldUseActiveLocationScanning;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            setUpSettings();
        }

        @Override
        public void onResume(){
            super.onResume();
        }

        private void setUpSettings() {
            shouldShowNotificationWidget = PreferenceHelper.getNotificationWidgetOn(getActivity());
            // Applied on every fragment creation, so the notification is re-posted or removed to
            // match the stored setting each time the screen opens.
            setNotificationWidget(shouldShowNotificationWidget, getActivity(), TAG);
            shouldShowIgnoreSubdueButton = PreferenceHelper.getSwipeOn(getActivity());
            shouldUseActiveLocationScanning = PreferenceHelper.getActiveLocationScanningOn(getActivity());
            setUpUI();
        }

        private void setUpUI() {
            ListPreference temperaturePreference = (ListPreference) findPreference(KEY_PREF_TEMPERATURE);
            // Index 0 is selected when Celsius is stored; toggleTemperatureUnit treats a new value
            // that parses to 0 as Celsius, so the entry value at index 0 must be "0" for the two
            // to agree.
            temperaturePreference.setValueIndex(PreferenceHelper.getTemperatureC(getActivity()) ? 0: 1);
            temperaturePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // A ListPreference reports its new value as a String; a value that isn't an
                    // integer makes parseInt throw.
                    toggleTemperatureUnit((String) o);
                    return true;
                }
            });

            SwitchPreference notificationToggleSwitch = (SwitchPreference) findPreference(KEY_PREF_POWER_TOGGLES_NOTIFICATION);
            notificationToggleSwitch.setChecked(shouldShowNotificationWidget);
            notificationToggleSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    toggleNotificationWidget();
                    return true;
                }
            });

            CheckBoxPreference tapCheckBox = (CheckBoxPreference) findPreference(KEY_PREF_TAP);
            tapCheckBox.setChecked(shouldShowIgnoreSubdueButton);
            tapCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    toggleAppSwipe();
                    return true;
                }
            });

            SwitchPreference activeLocationSwitch = (SwitchPreference) findPreference(KEY_PREF_ACTIVE_LOCATION_SCANNING);
            activeLocationSwitch.setChecked(shouldUseActiveLocationScanning);
            activeLocationSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    toggleActiveLocationScan();
                    // A refused change leaves the flag false, so the switch only moves to match it.
                    return shouldUseActiveLocationScanning == (Boolean) o;
                }
            });
        }

        /**
         * A new PowerToggles is built for every activation.
         */
        public static void activatePowerTogglesNotification(Context context, String TAG) {
            PowerToggleNotificationListener.activatePowerTogglesNotification(context, new PowerToggles(TAG, context));
        }

        public static void deactivatePowerTogglesNotification(Context context) {
            PowerToggleNotificationListener.deactivatePowerTogglesNotification(context);
        }

        public static void setNotificationWidget(boolean shouldActivate, Context context, String TAG) {
            if (shouldActivate) {
                activatePowerTogglesNotification(context, TAG);
            } else {
                deactivatePowerTogglesNotification(context);
            }
        }

        public void toggleTemperatureUnit(String newValue) {
            // Example: selecting the entry whose value is "1" stores Celsius as false.
            boolean isCelsius = Integer.parseInt(newValue) == 0;
            PreferenceHelper.setTemperatureC(getActivity(), isCelsius);
        }

        public void toggleNotificationWidget() {
            // The flag is inverted, saved, then applied, so the notification always follows the
            // saved value.
            shouldShowNotificationWidget = !shouldShowNotificationWidget;
            PreferenceHelper.setNotificationOn(getActivity(), shouldShowNotificationWidget);
            setNotificationWidget(shouldShowNotificationWidget, getActivity(), TAG);
        }

        public void toggleAppSwipe() {
            shouldShowIgnoreSubdueButton = !shouldShowIgnoreSubdueButton;
            PreferenceHelper.setSwipeOn(getActivity(), shouldShowIgnoreSubdueButton);
        }

        public void toggleActiveLocationScan() {
            // Example: with auto Wi-Fi off, turning the switch on shows the toast, sets the flag
            // false, and the listener returns false because the flag differs from true, so the
            // switch stays off. Turning it off in that state is accepted, but nothing is saved.
            if (!PreferenceHelper.getAutoWifiOn(getActivity())) {
                ViewHelper.showToast(getActivity(), R.string.toast_error_feature_for_auto_wifi, Toast.LENGTH_LONG);
                shouldUseActiveLocationScanning = false;
            } else {
                shouldUseActiveLocationScanning = !shouldUseActiveLocationScanning;
                PreferenceHelper.setActiveLocationOn(getActivity(), shouldUseActiveLocationScanning);
                // The auto Wi-Fi services are started after both turning the setting on and
                // turning it off.
                ServiceManager.startAutoWifiServices(getActivity());
            }
        }
    }
}
