/*
 * Drives the power-toggle notification and home-screen widget end to end under Robolectric.
 * Broadcasts such as boot, wifi changes and widget updates draw them, and clicks on their views
 * flip wifi, Bluetooth, sync and brightness or open system settings. Each redrawn view is checked
 * by the drawable resource its button was created from. setUp fixes a known start: wifi off,
 * master sync on and automatic brightness. The press helper runs main-looper time after every
 * click, so the work the click starts, including the redraw, finishes before the next assertion.
 */
package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teldedex.batteryguru.activity.Preferences;
import com.teldedex.batteryguru.receiver.PowerToggleNotificationListener;
import com.teldedex.batteryguru.service.AppMonitor;
import com.teldedex.batteryguru.service.WifiLocationUpdateService;
import com.teldedex.batteryguru.utility.PreferenceHelper;
import com.teldedex.batteryguru.widget.PowerToggleWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PowerTogglesTest {

    private Context context;
    /**
     * The WifiManager whose enabled state the wifi buttons flip, fetched again for each test.
     */
    private WifiManager wifi;

    @Before
    public void setUp() {
        Apps.reset();
        context = Apps.app();
        wifi = Apps.wifiOff();
        // Master sync on and brightness mode 1, the automatic mode, give the starting icons the
        // tests expect: ic_sync_active and ic_brightness_auto.
        ContentResolver.setMasterSyncAutomatically(true);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
    }

    /**
     * Reads the notification posted under id 3. The tests treat null as no notification showing.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
    }

    /**
     * The notification's views as the status bar shows them.
     */
    private View notificationView() {
        // Applies the notification's RemoteViews into a fresh parent so buttons can be clicked and
        // drawables read like a real view tree. Each call gives a new snapshot, so tests call it
        // again to see a redraw.
        return notification().contentView.apply(context, new FrameLayout(context));
    }

    private static int background(View root, int id) {
        // Compares by the resource id the background was inflated from, so assertions can use
        // R.drawable constants instead of Drawable objects.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int image(View root, int id) {
        // Same as background, but reads the ImageView's own drawable, which is where the
        // brightness button shows its level.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void press(View root, int id) {
        root.findViewById(id).performClick();
        // One second of main-looper time lets everything the click sets off, including the redraw,
        // complete before the caller asserts.
        idle(1000);
    }

    private static void idle(long millis) {
        // Advances the main looper clock by the given span and runs every task that falls due
        // within it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theNotificationShowsEachToggleAndItsButtonsToggle() {
        // Boot first posts the notification. Its starting icons mirror setUp: wifi and Bluetooth
        // inactive, sync active, plus location and data active.
        Apps.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        View shown = notificationView();
        assertEquals(R.drawable.ic_wifi_inactive, background(shown, R.id.wifiNotificationButton));
        assertEquals(R.drawable.ic_bluetooth_inactive, background(shown, R.id.bluetoothNotificationButton));
        assertEquals(R.drawable.ic_sync_active, background(shown, R.id.autoSyncNotificationButton));
        assertEquals(R.drawable.ic_location_active, background(shown, R.id.locationNotificationButton));
        assertEquals(R.drawable.ic_data_active, background(shown, R.id.dataNotificationButton));
        assertEquals(R.drawable.ic_brightness_auto, image(shown, R.id.brightnessModeNotificationButton));

        // All three presses act on one snapshot of the views. Their new icons only appear in the
        // snapshot fetched afterwards.
        press(shown, R.id.wifiNotificationButton);
        press(shown, R.id.bluetoothNotificationButton);
        press(shown, R.id.autoSyncNotificationButton);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        shown = notificationView();
        assertEquals(R.drawable.ic_wifi_active, background(shown, R.id.wifiNotificationButton));
        assertEquals(R.drawable.ic_bluetooth_active, background(shown, R.id.bluetoothNotificationButton));
        assertEquals(R.drawable.ic_sync_inactive, background(shown, R.id.autoSyncNotificationButton));
        // Sync is changed without going through the notification, so its icon only catches up
        // after the refresh button forces a redraw.
        ContentResolver.setMasterSyncAutomatically(true);
        press(shown, R.id.refreshNotificationButton);
        assertEquals(R.drawable.ic_sync_active, background(notificationView(), R.id.autoSyncNotificationButton));

        // Data and location are not flipped directly; their buttons start the matching system
        // settings screen. NEW_TASK is required because the start comes from outside an activity.
        press(shown, R.id.dataNotificationButton);
        Intent data = shadowOf(Apps.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, data.getAction());
        assertTrue((data.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        press(shown, R.id.locationNotificationButton);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Apps.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void brightnessStepsFromAutoThroughLowMediumAndHighBackToAuto() {
        Apps.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Each row is {brightness mode, brightness level, expected icon} after one more press.
        // Starting from auto, the cycle goes manual 50, manual 150, manual 255, then back to
        // automatic with the level left at 255.
        int[][] steps = {{0, 50, R.drawable.ic_brightness_low}, {0, 150, R.drawable.ic_brightness_medium},
                {0, 255, R.drawable.ic_brightness_high}, {1, 255, R.drawable.ic_brightness_auto}};
        for (int[] step : steps) {
            press(notificationView(), R.id.brightnessModeNotificationButton);
            // The default of -1 makes a missing setting fail the check instead of reading as 0.
            assertEquals(step[0], Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
            assertEquals(step[1], Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
            assertEquals(step[2], image(notificationView(), R.id.brightnessModeNotificationButton));
        }
    }

    @Test
    public void theNotificationIsRedrawnEveryTwentyMinutesUntilItsSettingIsTurnedOff() {
        // Sending TOGGLE_REFRESH straight to the listener posts the notification without a boot
        // broadcast.
        Apps.broadcast(new Intent(context, PowerToggleNotificationListener.class).setAction("TOGGLE_REFRESH"));
        idle(1000);
        // Wifi is turned on with no broadcast, so only the timed redraw can change the icon. It is
        // still inactive at 19 minutes and active once the 20th minute passes.
        wifi.setWifiEnabled(true);
        idle(19 * 60000L);
        assertEquals(R.drawable.ic_wifi_inactive, background(notificationView(), R.id.wifiNotificationButton));
        idle(1 * 60000L);
        assertEquals(R.drawable.ic_wifi_active, background(notificationView(), R.id.wifiNotificationButton));

        // Builds the settings screen and invokes onClick on the notification preference by
        // reflection, as a tap would. The notification disappears at once, and 40 more minutes,
        // two redraw periods, do not bring it back.
        Preferences preferences = org.robolectric.Robolectric.buildActivity(Preferences.class).setup().get();
        ReflectionHelpers.callInstanceMethod(((PreferenceFragment) preferences.getFragmentManager().findFragmentById(R.id.settings_frame))
                .findPreference(Preferences.KEY_PREF_POWER_TOGGLES_NOTIFICATION), "onClick");
        assertNull(notification());
        idle(40 * 60000L);
        assertNull(notification());
    }

    @Test
    public void theWidgetDrawsTheTogglesAndItsButtonsKeepTheirActionsAfterEachRedraw() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With the views recreated on every update, each press below must use click handlers
        // attached by the latest redraw, not ones left over from the first draw.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(manager).createWidget(PowerToggleWidget.class, R.layout.widget_power_toggles);
        // An explicit update broadcast naming the new widget id draws it for the first time.
        Apps.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, PowerToggleWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertEquals(R.drawable.ic_wifi_inactive, background(shadowOf(manager).getViewFor(id), R.id.wifiWidgetButton));
        assertEquals(R.drawable.ic_sync_active, background(shadowOf(manager).getViewFor(id), R.id.autoSyncWidgetButton));

        // getViewFor is fetched fresh before every press, so the click lands on the tree from the
        // latest redraw.
        press(shadowOf(manager).getViewFor(id), R.id.wifiWidgetButton);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(R.drawable.ic_wifi_active, background(shadowOf(manager).getViewFor(id), R.id.wifiWidgetButton));
        press(shadowOf(manager).getViewFor(id), R.id.wifiWidgetButton);
        assertFalse(wifi.isWifiEnabled());
        press(shadowOf(manager).getViewFor(id), R.id.autoSyncWidgetButton);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        press(shadowOf(manager).getViewFor(id), R.id.bluetoothWidgetButton);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        press(shadowOf(manager).getViewFor(id), R.id.brightnessModeWidgetButton);
        assertEquals(R.drawable.ic_brightness_low, image(shadowOf(manager).getViewFor(id), R.id.brightnessModeWidgetButton));
        press(shadowOf(manager).getViewFor(id), R.id.locationWidgetButton);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Apps.app()).getNextStartedActivity().getAction());
        press(shadowOf(manager).getViewFor(id), R.id.dataWidgetButton);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(Apps.app()).getNextStartedActivity().getAction());

        // As with the notification, a change made outside the widget only shows after its refresh
        // button redraws it.
        wifi.setWifiEnabled(true);
        press(shadowOf(manager).getViewFor(id), R.id.widgetRefreshButton);
        assertEquals(R.drawable.ic_wifi_active, background(shadowOf(manager).getViewFor(id), R.id.wifiWidgetButton));
    }

    @Test
    public void aWifiConnectionToastsTheNetworkAndRedrawsTheNotificationAndWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(PowerToggleWidget.class, R.layout.widget_power_toggles);
        // The connection info carries the SSID Home. The expected toast text wraps that name in
        // double quotes.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);

        // A CONNECTED network-state broadcast must toast the network name and redraw both the
        // notification and the widget with wifi active.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        Apps.broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));

        assertEquals("WiFi connected to: \"Home\"", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_wifi_active, background(notificationView(), R.id.wifiNotificationButton));
        assertEquals(R.drawable.ic_wifi_active, background(shadowOf(manager).getViewFor(id), R.id.wifiWidgetButton));

        // With the notification setting off, the wifi-disabled broadcast redraws only the widget.
        // The notification keeps its earlier active icon.
        wifi.setWifiEnabled(false);
        PreferenceHelper.setNotificationOn(context, false);
        Apps.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(R.drawable.ic_wifi_inactive, background(shadowOf(manager).getViewFor(id), R.id.wifiWidgetButton));
        assertEquals(R.drawable.ic_wifi_active, background(notificationView(), R.id.wifiNotificationButton));
    }

    @Test
    public void bootStartsTheMonitorDelayedTheNotificationAndAutoWifiWhenTheyAreOn() {
        Apps.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // On boot the first started service is AppMonitor with DELAYED_START set. With the default
        // settings nothing else is started, and the notification is posted.
        Intent monitor = shadowOf(Apps.app()).getNextStartedService();
        assertEquals(AppMonitor.class.getName(), monitor.getComponent().getClassName());
        assertTrue(monitor.getBooleanExtra("DELAYED_START", false));
        assertEquals(null, shadowOf(Apps.app()).getNextStartedService());
        assertTrue(notification() != null);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        PreferenceHelper.setNotificationOn(context, false);
        Apps.autoWifi(true);
        Apps.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first service started on the second boot is skipped. The next one must be
        // WifiLocationUpdateService, enabled by Apps.autoWifi(true). With the notification setting
        // off, nothing is posted this time.
        shadowOf(Apps.app()).getNextStartedService();
        assertEquals(WifiLocationUpdateService.class.getName(), shadowOf(Apps.app()).getNextStartedService().getComponent().getClassName());
        assertNull(notification());
    }
}
