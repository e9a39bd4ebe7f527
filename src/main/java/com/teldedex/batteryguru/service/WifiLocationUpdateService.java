package com.teldedex.batteryguru.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.teldedex.batteryguru.datamodel.Location;
import com.teldedex.batteryguru.manager.Database;
import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.utility.Logger;
import com.teldedex.batteryguru.utility.PreferenceHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Short-lived service. It connects, replaces the geofences for saved Wi-Fi locations, and may
 * request location updates. It then disconnects and stops itself.
 */
public class WifiLocationUpdateService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient mLocationClient;

    /**
     * A list of geofences to add.
     */
    private List<Geofence> mGeofenceList;

    /**
     * The PendingIntent used to make request to Location Services.
     */
    private PendingIntent mGeofencePendingIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The client is built once per connection cycle. Starts that arrive while it is connecting
        // do nothing more.
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mLocationClient.connect();
        }

        // If the service is killed, it is not restarted; the next start command runs the whole
        // cycle again.
        return START_NOT_STICKY;
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        // Reloads from the database on every call, so addNewGeofences reads the locations twice.
        refreshGeofenceList();

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    private void refreshGeofenceList() {
        if (mGeofenceList == null) {
            mGeofenceList = new ArrayList<>();
        }
        // Cleared first, so locations deleted from the database drop out of the next request.
        mGeofenceList.clear();

        Database database = Database.getInstance(this);
        List<Location> locations = database.getWifiLocations();
        database.close();

        for (Location location : locations) {
            mGeofenceList.add(new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this geofence.
                    .setRequestId(location.coordinates.latitude + "@" + location.coordinates.longitude)

                    // Set the circular region of this geofence.
                    .setCircularRegion(
                            location.coordinates.latitude,
                            location.coordinates.longitude,
                            200.0f
                    )

                    // These geofences never expire.
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)

                    // Set the transition types of interest. Alerts are only generated for these
                    // transitions. Only entry transitions are tracked.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)

                    // Create the geofence.
                    .build());
            Logger.log(String.format(Locale.US, "Adding geofence (%f, %f) to list", location.coordinates.latitude, location.coordinates.longitude));
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent == null) {
            Intent intent = new Intent(this, GeoFenceIntentService.class);
            // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
            // calling addgeofences() and removegeofences().
            mGeofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }

    private void removePreviousGeofences() {
        // Removes all geofences and location updates tied to this PendingIntent before new ones
        // are added.
        LocationServices.GeofencingApi.removeGeofences(
                mLocationClient,
                // This is the same pending intent that was used in addgeofences().
                getGeofencePendingIntent()
        );

        LocationServices.FusedLocationApi.removeLocationUpdates(
                mLocationClient,
                // This is the same pending intent that was used in addgeofences().
                getGeofencePendingIntent()
        );
    }

    private void addNewGeofences() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Load the geofences before checking whether there are any.
            refreshGeofenceList();
            // The builder rejects a request with no geofences, so an empty location list skips
            // adding entirely.
            if (mGeofenceList != null && mGeofenceList.size() > 0) {
                LocationServices.GeofencingApi.addGeofences(
                        mLocationClient,
                        // The GeofenceRequest object.
                        getGeofencingRequest(),
                        // A pending intent that that is reused when calling removegeofences(). This
                        // pending intent is used to generate an intent when a matched geofence
                        // transition is observed.
                        getGeofencePendingIntent()
                );
                Logger.log("Added geofences");
            }
        }
    }

    private void requestLocationUpdates(LocationRequest locationRequest) {
        // Location updates accept fine or coarse permission; geofences above require fine.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, locationRequest, getGeofencePendingIntent());
            Logger.log("Requested location updates");
        }
    }

    private void setActiveLocationScanning() {

        try {
            // Active scanning only happens with the preference on and Wi-Fi off.
            if (PreferenceHelper.getActiveLocationScanningOn(this) && !PowerToggles.getWifiEnabled(this)) {
                Logger.log("Turning on Active location scanning");

                /*
                * Create the LocationRequest object
                */
                LocationRequest locationRequest = new LocationRequest();
                /*
                 * Set the update interval to 15 minutes
                 */
                locationRequest.setInterval(900000L);
                /*
                 * Set the fastest update interval to 5 seconds
                 */
                locationRequest.setFastestInterval(5000L);
                /*
                 * Set the smallest displacement to 25 meters, as we only need to know if we're nearby, not exactly where the user is.
                 */
                locationRequest.setSmallestDisplacement(25.0f);
                /*
                 * Use balanced power mode as we don't require high accuracy
                 */
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                requestLocationUpdates(locationRequest);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private void refreshGeofences() {
        Logger.log("Refreshing Geofences");
        // Remove runs before add so stale fences never sit beside new ones. None of these calls
        // waits for its result.
        removePreviousGeofences();
        addNewGeofences();
        setActiveLocationScanning();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mLocationClient != null) {
            refreshGeofences();
            // The client is released right after the requests are issued.
            disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        disconnect();
    }

    private void disconnect() {
        Logger.log("WifiLocationUpdateService disconnected");

        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        // Reset to null so the next onStartCommand builds and connects a new client.
        mLocationClient = null;

        // Every outcome of the connection ends the service: connected, suspended or failed.
        stopSelf();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnect();
    }
}
