/*
 * Robolectric tests that drive both settings screens, the fragment-based Preferences activity and
 * the view-based SettingsActivity. Each test checks that a control writes the value
 * PreferenceHelper reads back and shows or hides notification 3. They also check that active
 * location scanning is refused until auto wifi is on. Apps.reset runs before every test, so each
 * starts from the state the first assertions expect: temperature entry "1", notification on and
 * swipe off.
 */
package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.teldedex.batteryguru.activity.Preferences;
import com.teldedex.batteryguru.activity.SettingsActivity;
import com.teldedex.batteryguru.service.WifiLocationUpdateService;
import com.teldedex.batteryguru.utility.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Context context;

    @Before
    public void setUp() {
        Apps.reset();
        context = Apps.app();
    }

    /**
     * Looks up notification id 3 in the shadow NotificationManager; the tests treat it as the
     * app's status notification.
     */
    private boolean notificationShown() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3) != null;
    }

    /**
     * Works only after setup() has attached the fragment in R.id.settings_frame; otherwise
     * findFragmentById gives no fragment to search.
     */
    private static Preference preference(Preferences activity, String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_frame)).findPreference(key);
    }

    /**
     * What a tap on a switch or check box does.
     */
    private static void tap(Preference preference) {
        // Preference.onClick is protected, so it is called by reflection; on a TwoStatePreference
        // it flips and persists the checked state through the same path as a real tap, including
        // any change listener.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
    }

    @Test
    public void thePreferencesStoreEachSettingWhereTheAppReadsIt() {
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        assertTrue(notificationShown());

        ListPreference temperature = (ListPreference) preference(activity, Preferences.KEY_PREF_TEMPERATURE);
        assertEquals("1", temperature.getValue());
        // ListPreference applies the entry stored in mClickedDialogEntryIndex only when its dialog
        // closes with a positive result, so index 0 is set first and then the close is simulated;
        // the assertion that follows shows entry 0 means Celsius.
        ReflectionHelpers.setField(temperature, "mClickedDialogEntryIndex", 0);
        ReflectionHelpers.callInstanceMethod(temperature, "onDialogClosed", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertTrue(PreferenceHelper.getTemperatureC(context));

        // Two taps: the first turns the notification off and removes it, the second restores both
        // the flag and the notification.
        tap(preference(activity, Preferences.KEY_PREF_POWER_TOGGLES_NOTIFICATION));
        assertFalse(PreferenceHelper.getNotificationWidgetOn(context));
        assertFalse(notificationShown());
        tap(preference(activity, Preferences.KEY_PREF_POWER_TOGGLES_NOTIFICATION));
        assertTrue(PreferenceHelper.getNotificationWidgetOn(context));
        assertTrue(notificationShown());

        tap(preference(activity, Preferences.KEY_PREF_TAP));
        assertTrue(PreferenceHelper.getSwipeOn(context));
    }

    @Test
    public void activeLocationScanningIsOnlyForAutoWifi() {
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        tap(preference(activity, Preferences.KEY_PREF_ACTIVE_LOCATION_SCANNING));
        assertEquals(context.getString(R.string.toast_error_feature_for_auto_wifi), ShadowToast.getTextOfLatestToast());
        // The key must be absent, not merely false, so a refused tap stores nothing at all.
        assertFalse(PreferenceHelper.getSharedPreferences(context).contains("AUTO_WIFI_ACTIVE_LOCATION_REQUESTS"));
        assertNull(shadowOf(Apps.app()).getNextStartedService());

        Apps.autoWifi(true);
        tap(preference(activity, Preferences.KEY_PREF_ACTIVE_LOCATION_SCANNING));
        assertTrue(PreferenceHelper.getActiveLocationScanningOn(context));
        tap(preference(activity, Preferences.KEY_PREF_ACTIVE_LOCATION_SCANNING));
        assertFalse(PreferenceHelper.getActiveLocationScanningOn(context));
        // getNextStartedService hands back the earliest start not yet read, so this passes if
        // either of the two taps above started the service.
        assertEquals(WifiLocationUpdateService.class.getName(), shadowOf(Apps.app()).getNextStartedService().getComponent().getClassName());

        Apps.autoWifi(false);
        TwoStatePreference scan = (TwoStatePreference) preference(activity, Preferences.KEY_PREF_ACTIVE_LOCATION_SCANNING);
        // With auto wifi off again, the refused tap leaves the box unchecked rather than flipping
        // it.
        tap(scan);
        assertFalse(scan.isChecked());
        Apps.autoWifi(true);
        tap(scan);
        assertTrue(scan.isChecked());
        assertTrue(PreferenceHelper.getActiveLocationScanningOn(context));
    }

    @Test
    public void theSettingsScreenStoresEachSettingThroughItsOwnControls() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(notificationShown());

        Spinner temperature = activity.findViewById(R.id.temperature_spinner);
        assertEquals(1, temperature.getSelectedItemPosition());
        temperature.setSelection(0);
        // setSelection posts the item-selected callback to the main looper, so the looper is idled
        // before the stored value is read.
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceHelper.getTemperatureC(context));

        activity.findViewById(R.id.notificationToggleButton).performClick();
        assertFalse(PreferenceHelper.getNotificationWidgetOn(context));
        assertFalse(notificationShown());

        activity.findViewById(R.id.checkBoxSwipe).performClick();
        assertTrue(PreferenceHelper.getSwipeOn(context));

        CheckBox scan = activity.findViewById(R.id.activeLocationCheckBox);
        // Without auto wifi the click is undone, a toast appears and nothing is stored, matching
        // the Preferences screen.
        scan.performClick();
        assertFalse(scan.isChecked());
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(PreferenceHelper.getSharedPreferences(context).contains("AUTO_WIFI_ACTIVE_LOCATION_REQUESTS"));

        Apps.autoWifi(true);
        scan.performClick();
        assertTrue(PreferenceHelper.getActiveLocationScanningOn(context));
        // Here only the turn-on click can have started the service, unlike the Preferences test,
        // where two taps came first.
        assertEquals(WifiLocationUpdateService.class.getName(), shadowOf(Apps.app()).getNextStartedService().getComponent().getClassName());
    }
}
