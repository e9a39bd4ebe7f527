/*
 * Drives the automatic Wi-Fi feature end to end in Robolectric. Network, Wi-Fi state, peer-to-peer
 * and place-entered broadcasts reach the app's receivers, and the tests read back Wi-Fi state,
 * scheduled alarms, geofences and location requests. Saved places are written straight into the
 * wifi_locations table, and WifiLocationUpdateService turns them into geofences. A geofence hit
 * then travels through GeoFenceIntentService until Wi-Fi is switched on. The last tests open
 * WifiLocationsActivity and work its list, dialogs and snackbar.
 */
package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.teldedex.batteryguru.activity.WifiLocationsActivity;
import com.teldedex.batteryguru.manager.Database;
import com.teldedex.batteryguru.service.GeoFenceIntentService;
import com.teldedex.batteryguru.service.WifiLocationUpdateService;
import com.teldedex.batteryguru.utility.PreferenceHelper;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoWifiTest {

    private Context context;
    private WifiManager wifi;
    /**
     * Shadow of the AlarmManager, which lists pending alarms and fires one on demand; the auto
     * Wi-Fi timer is the only alarm these tests expect.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Apps.reset();
        context = Apps.app();
        wifi = Apps.wifiOff();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Apps.autoWifi(true);
        // Fine location is granted so location and geofence calls are not refused for lack of
        // permission.
        shadowOf(Apps.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void networkState(NetworkInfo.State state) {
        // Type 1 is ConnectivityManager.TYPE_WIFI, with subtype 0, marked available, in the given
        // state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, 1, 0, true, state);
        Apps.broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    private void wifiState(int state) {
        Apps.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private static void save(String name, double latitude, double longitude, String address) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("address", address);
        Database database = Database.getInstance(Apps.app());
        // Inserts straight through SQLite, since Database offers no insert; closing releases the
        // connection this helper opened.
        database.getWritableDatabase().insert("wifi_locations", null, values);
        database.close();
    }

    private static PendingIntent geofencePendingIntent() {
        // Two PendingIntents for the same service with request code 0 are equal, so this one finds
        // the geofences and location requests registered for GeoFenceIntentService.
        return PendingIntent.getService(Apps.app(), 0, new Intent(Apps.app(), GeoFenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static ServiceController<WifiLocationUpdateService> runLocationUpdates() {
        ServiceController<WifiLocationUpdateService> service = Robolectric.buildService(WifiLocationUpdateService.class).create().startCommand(0, 1);
        // The idle runs what the service posted to the main looper before the test looks at its
        // registrations.
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void enteringASavedPlaceTurnsWifiOnExceptInAirplaneMode() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Apps.broadcast(new Intent("LOCATION_ENTERED"));
        assertFalse(wifi.isWifiEnabled());

        // The system setting is still 1, so storing AIRPLANE_MODE as false is what lets the next
        // entry turn Wi-Fi on.
        PreferenceHelper.getSharedPreferences(context).edit().putBoolean("AIRPLANE_MODE", false).commit();
        Apps.broadcast(new Intent("LOCATION_ENTERED"));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(ShadowToast.showedToast(context.getString(R.string.wifi_entered_location)));
    }

    @Test
    public void wifiWithoutANetworkIsTurnedOffWhenTheTimerFires() {
        // With a three-minute timeout, the alarm is due 3 × 60000 = 180000 ms after the
        // Wi-Fi-enabled broadcast, within a second.
        PreferenceHelper.getSharedPreferences(context).edit().putInt("AUTO_WIFI_TIMEOUT", 3).commit();
        wifi.setWifiEnabled(true);
        long before = System.currentTimeMillis();
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(before + 3 * 60000, alarm.getTriggerAtMs(), 1000);

        // A disconnect while the timer runs keeps the one alarm at its first trigger time rather
        // than starting it again.
        networkState(NetworkInfo.State.DISCONNECTED);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, alarms.getScheduledAlarms().size());

        networkState(NetworkInfo.State.DISCONNECTED);
        // Once the timer has fired, a disconnect arms a new one. The clock has moved less than a
        // second, so the new alarm is again due about 180000 ms after before.
        assertEquals(before + 3 * 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void aConnectionCancelsTheTimer() {
        networkState(NetworkInfo.State.DISCONNECTED);
        // No timeout is stored here, so the timer runs for five minutes: 5 × 60000 = 300000 ms.
        assertEquals(System.currentTimeMillis() + 5 * 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        networkState(NetworkInfo.State.CONNECTED);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void withAutoWifiOffEveryBroadcastIsIgnored() {
        Apps.autoWifi(false);
        Apps.broadcast(new Intent("LOCATION_ENTERED"));
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        networkState(NetworkInfo.State.DISCONNECTED);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aTimerThatFiresWhileAutoWifiIsOffLeavesWifiOnAndANewTimerCanStartLater() {
        wifi.setWifiEnabled(true);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        Apps.autoWifi(false);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertTrue(wifi.isWifiEnabled());

        Apps.autoWifi(true);
        networkState(NetworkInfo.State.DISCONNECTED);
        // Exactly one alarm here shows the fired timer is gone and the disconnect armed a fresh
        // one.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aPeerToPeerDisconnectStartsTheTimerOnlyWhileWifiHasNoNetwork() {
        // Type 13 is ConnectivityManager.TYPE_WIFI_P2P. The same disconnect intent is sent twice:
        // first while Wi-Fi holds the active network, then with no active network.
        NetworkInfo p2p = ShadowNetworkInfo.newInstance(null, 13, 0, false, NetworkInfo.State.DISCONNECTED);
        Intent disconnect = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, p2p)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Apps.broadcast(disconnect);
        assertEquals(0, alarms.getScheduledAlarms().size());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        Apps.broadcast(disconnect);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theLocationServiceAddsAGeofencePerSavedPlaceAndAsksForUpdatesWhileWifiIsOff() {
        // Two places give two geofences, in the order they were saved.
        save("Home", 51.5, -0.12, "1 Main Street");
        save("Work", 48.85, 2.35, "2 Side Street");

        ServiceController<WifiLocationUpdateService> service = runLocationUpdates();

        List<Geofence> geofences = LocationServices.GeofencingApi.getGeofences(geofencePendingIntent());
        assertEquals(2, geofences.size());
        // The request id joins latitude and longitude with @, as Java prints the doubles.
        assertEquals("51.5@-0.12", geofences.get(0).getRequestId());
        assertEquals("48.85@2.35", geofences.get(1).getRequestId());
        // The radius is in metres, as Geofence defines it.
        assertEquals(200f, geofences.get(1).getRadius(), 0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, geofences.get(0).getTransitionTypes());
        // While Wi-Fi is off, the service also asks for one location request on the same
        // PendingIntent, and then stops itself.
        assertEquals(1, LocationServices.FusedLocationApi.getLocationRequests(geofencePendingIntent()).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        wifi.setWifiEnabled(true);
        runLocationUpdates();
        // A second run with Wi-Fi on still leaves two geofences, not four, and no location
        // request.
        assertEquals(2, LocationServices.GeofencingApi.getGeofences(geofencePendingIntent()).size());
        assertEquals(0, LocationServices.FusedLocationApi.getLocationRequests(geofencePendingIntent()).size());
    }

    @Test
    public void withoutASavedPlaceNoGeofenceIsAdded() {
        save("Home", 51.5, -0.12, "1 Main Street");
        runLocationUpdates();
        Database database = Database.getInstance(context);
        // Deleting the last saved place before the rerun shows that the service clears geofences
        // left from the earlier run.
        database.deleteWifiLocation(new com.google.android.gms.maps.model.LatLng(51.5, -0.12));
        database.close();

        runLocationUpdates();
        assertEquals(0, LocationServices.GeofencingApi.getGeofences(geofencePendingIntent()).size());
    }

    @Test
    public void enteringASavedPlaceRunsFromTheGeofenceToWifiOn() {
        save("Home", 51.5, -0.12, "1 Main Street");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 51.5005 lies 0.0005° north of Home, about 0.0005 × 111 km ≈ 56 m, inside the 200 m
        // geofence radius.
        here.setLatitude(51.5005);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        runLocationUpdates();
        // The geofence hit starts GeoFenceIntentService, and the test runs it by hand with the
        // intent that was sent.
        Intent transition = shadowOf(Apps.app()).getNextStartedService();
        assertEquals(GeoFenceIntentService.class.getName(), transition.getComponent().getClassName());
        Robolectric.buildService(GeoFenceIntentService.class, transition).create().startCommand(0, 1);

        // onHandleIntent runs on the IntentService's worker thread, so Wi-Fi turns on only after
        // some waiting.
        Apps.idleUntil(() -> wifi.isWifiEnabled());
        assertTrue(wifi.isWifiEnabled());
    }

    private WifiLocationsActivity openLocations() {
        WifiLocationsActivity activity = Robolectric.buildActivity(WifiLocationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.wifi_locations_recycler_view);
        // Measuring and laying out at 480 × 800 makes the RecyclerView create row views.
        // getChildAt matches adapter position only while every row fits on screen.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return activity;
    }

    private static TextView name(WifiLocationsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.wifi_locations_recycler_view);
        // Laying out again picks up adapter changes, such as a rename, before the row is read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position).findViewById(R.id.location_name);
    }

    @Test
    public void theLocationsScreenListsRenamesAndDeletesSavedPlaces() {
        save("UNKNOWN", 51.5, -0.12, "1 Main Street");
        save("Work", 48.85, 2.35, "2 Side Street");
        WifiLocationsActivity activity = openLocations();
        RecyclerView list = activity.findViewById(R.id.wifi_locations_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Unknown location", name(activity, 0).getText().toString());
        assertEquals("1 Main Street", ((TextView) list.getChildAt(0).findViewById(R.id.location_subtext)).getText().toString());

        // Tapping a name opens the place's dialog, whose first EditText is the name field.
        name(activity, 0).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = Apps.find(options.getWindow().getDecorView(), EditText.class);
        // An empty name is refused with a toast, and the dialog stays open for another try.
        field.setText("");
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isShowing());
        field.setText("Home");
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(options.isShowing());
        assertEquals("Home", name(activity, 0).getText().toString());
        Database database = Database.getInstance(context);
        // The rename also reaches the database, not just the row on screen.
        assertEquals("Home", database.getWifiLocations().get(0).name);
        database.close();

        // Delete asks for confirmation; only the positive button removes the row, from both the
        // list and the database, leaving Home.
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        database = Database.getInstance(context);
        assertEquals(1, database.getWifiLocations().size());
        assertEquals("Home", database.getWifiLocations().get(0).name);
        database.close();
    }

    @Test
    public void aSavedPlaceOpensOnAMap() {
        save("Home", 51.5, -0.12, "1 Main Street");
        WifiLocationsActivity activity = openLocations();

        name(activity, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().endsWith("q=loc:51.5,-0.12"));
    }

    @Test
    public void withLocationOffTheLocationsScreenOffersToTurnItOn() {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        WifiLocationsActivity activity = openLocations();
        ShadowLooper.idleMainLooper();

        Snackbar.SnackbarLayout bar = Apps.find(activity.findViewById(R.id.mainCoordinatorLayout), Snackbar.SnackbarLayout.class);
        assertEquals(context.getString(R.string.wifi_location_services_not_enabled),
                ((TextView) bar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        bar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertNull(Apps.find(openLocations().findViewById(R.id.mainCoordinatorLayout), Snackbar.SnackbarLayout.class));
    }
}
