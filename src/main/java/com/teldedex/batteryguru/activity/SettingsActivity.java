/*
 * Shows and stores user settings: the temperature unit, whether the power-toggle notification is
 * shown, the swipe option and active location scanning. On create, setUpSettings reads each flag
 * from its preference store into a field and reapplies the notification state. setUpUI then copies
 * those fields onto the widgets. Each toggle handler flips its field and writes it back with
 * commit, so the field, not the widget, is the value that gets stored. The temperature unit has no
 * field and is written straight from the spinner selection. The static helpers turn the
 * notification on or off without needing an instance.
 */
package com.teldedex.batteryguru.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.manager.ServiceManager;
import com.teldedex.batteryguru.receiver.PowerToggleNotificationListener;
import com.teldedex.batteryguru.utility.Enumeration;
import com.teldedex.batteryguru.utility.PreferenceHelper;
import com.teldedex.batteryguru.utility.ViewHelper;

public class SettingsActivity extends AppCompatActivity {

    public String TAG;
    /**
     * These fields mirror the stored flags. They are loaded in setUpSettings and flipped by the
     * toggle handlers, and each must be loaded before setUpUI reads it.
     */
    private boolean shouldShowNotificationWidget;
    private boolean shouldShowIgnoreSubdueButton;
    private boolean shouldUseActiveLocationScanning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The action bar is set up first, then settings. setUpSettings ends in setUpUI, which
        // looks up views from the layout set just above.
        setUpActionBar();
        setUpSettings();
    }

    private void setUpActionBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar may return no bar, hence the check before enabling the up arrow.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private SharedPreferences getNotificationWidgetPreference() {
        return PreferenceHelper.getNotificationWidgetPreference(this);
    }

    private SharedPreferences getSwipePreference() {
        return PreferenceHelper.getSwipePreference(this);
    }

    private SharedPreferences getTemperaturePreference() {
        return PreferenceHelper.getTemperaturePreference(this);
    }

    private void setUpSettings() {
        // Defaults to true, so with nothing stored the notification is on.
        shouldShowNotificationWidget = getNotificationWidgetPreference().getBoolean(Enumeration.Preferences.NOTIFICATION_WIDGET, true);
        // Reapplies the stored state each time this screen is created, so the notification is
        // brought in line with the preference.
        SettingsActivity.setNotificationWidget(shouldShowNotificationWidget, this, TAG);

        shouldShowIgnoreSubdueButton = getSwipePreference().getBoolean(Enumeration.Preferences.SWIPE_APP, false);

        // Unlike the other flags, this one is read from the general shared preferences rather than
        // a dedicated store.
        shouldUseActiveLocationScanning = PreferenceHelper.getSharedPreferences(this).getBoolean(Enumeration.Preferences.AUTO_WIFI_ACTIVE_LOCATION_REQUESTS, false);

        setUpUI();
    }

    private void setUpUI() {
        setUpTemperatureSpinner();
        ToggleButton btnWidget = (ToggleButton) findViewById(R.id.notificationToggleButton);
        btnWidget.setChecked(shouldShowNotificationWidget);

        CheckBox btnSwipe = (CheckBox) findViewById(R.id.checkBoxSwipe);
        btnSwipe.setChecked(shouldShowIgnoreSubdueButton);

        CheckBox btnScan = (CheckBox) findViewById(R.id.activeLocationCheckBox);
        btnScan.setChecked(shouldUseActiveLocationScanning);
    }

    private void setUpTemperatureSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.temperature_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.temperature_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        // Position 0 is Celsius, position 1 is Fahrenheit
        int selection = getTemperaturePreference().getBoolean(Enumeration.Preferences.TEMPERATURE_UNIT, false) ? 0 : 1;
        spinner.setSelection(selection);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 stores false, so extra entries in the array would also
                // count as Fahrenheit.
                switch (position) {
                    case 0:
                        setTemperaturePreference(true);
                        break;
                    default:
                        setTemperaturePreference(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setTemperaturePreference(boolean celsius) {
        // commit writes synchronously, so the value is saved before the next read.
        getTemperaturePreference().edit().putBoolean(Enumeration.Preferences.TEMPERATURE_UNIT, celsius).commit();
    }

    private void setSwipePreference() {
        getSwipePreference().edit().putBoolean(Enumeration.Preferences.SWIPE_APP, shouldShowIgnoreSubdueButton).commit();
    }

    private void setActiveLocationPreference() {
        PreferenceHelper.getSharedPreferences(this).edit().putBoolean(Enumeration.Preferences.AUTO_WIFI_ACTIVE_LOCATION_REQUESTS, shouldUseActiveLocationScanning).commit();
    }

    private void setNotificationPreference() {
        getNotificationWidgetPreference().edit().putBoolean(Enumeration.Preferences.NOTIFICATION_WIDGET, shouldShowNotificationWidget).commit();
    }

    public static void activatePowerTogglesNotification(Context context, String TAG) {
        PowerToggleNotificationListener.activatePowerTogglesNotification(context, new PowerToggles(TAG, context));
    }

    public static void deactivatePowerTogglesNotification(Context context) {
        PowerToggleNotificationListener.deactivatePowerTogglesNotification(context);
    }

    /**
     * The same switch serves both onCreate and the toggle button. Passing true builds a new
     * PowerToggles for the listener.
     */
    public static void setNotificationWidget(boolean shouldActivate, Context context, String TAG) {
        if (shouldActivate) {
            activatePowerTogglesNotification(context, TAG);
        } else {
            deactivatePowerTogglesNotification(context);
        }
    }

    public void toggleNotificationWidget(View view) {
        // Flips the field instead of reading the widget, so field and button stay in step only
        // while every change goes through here.
        shouldShowNotificationWidget = !shouldShowNotificationWidget;
        // The preference is stored before the notification is updated.
        setNotificationPreference();
        setNotificationWidget(shouldShowNotificationWidget, this, TAG);
    }

    public void toggleAppSwipe(View view) {
        shouldShowIgnoreSubdueButton = !shouldShowIgnoreSubdueButton;
        setSwipePreference();
    }

    public void toggleActiveLocationScan(View view) {
        // Without auto Wi-Fi, the box is forced back to unchecked and the field is cleared.
        // Nothing is written, so any stored value is left as is.
        if (!PreferenceHelper.getAutoWifiOn(this)) {
            CheckBox btnScan = (CheckBox) findViewById(R.id.activeLocationCheckBox);
            btnScan.setChecked(false);
            ViewHelper.showToast(this, R.string.toast_error_only_on_premium, Toast.LENGTH_LONG);
            shouldUseActiveLocationScanning = false;
        } else {
            shouldUseActiveLocationScanning = !shouldUseActiveLocationScanning;
            setActiveLocationPreference();
            // The auto Wi-Fi services are started only after the new flag has been committed.
            ServiceManager.startAutoWifiServices(this);
        }
    }
}
