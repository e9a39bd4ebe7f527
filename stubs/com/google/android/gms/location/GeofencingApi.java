/*
 * Stand-in for Google Play services' geofencing service (see GoogleApiClient). It keeps the
 * geofences added for each PendingIntent. A request with INITIAL_TRIGGER_ENTER sends the
 * PendingIntent an entry transition for each added geofence whose circle holds the device's last
 * known location, as the framework's LocationManager reports it.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private final Map<PendingIntent, List<Geofence>> geofences = new HashMap<>();

    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        checkConnected(client);
        List<Geofence> added = geofences.get(pendingIntent);
        if (added == null) {
            added = new ArrayList<>();
            geofences.put(pendingIntent, added);
        }
        added.addAll(request.getGeofences());

        if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) == 0) {
            return;
        }
        Context context = client.getContext();
        Location here = getLastKnownLocation(context);
        if (here == null) {
            return;
        }
        for (Geofence geofence : request.getGeofences()) {
            float[] distance = new float[1];
            Location.distanceBetween(geofence.getLatitude(), geofence.getLongitude(), here.getLatitude(), here.getLongitude(), distance);
            if ((geofence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0 && distance[0] <= geofence.getRadius()) {
                try {
                    pendingIntent.send(context, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER));
                } catch (PendingIntent.CanceledException e) {
                    return;
                }
            }
        }
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        checkConnected(client);
        geofences.remove(pendingIntent);
    }

    /**
     * The geofences kept for the PendingIntent, in the order they were added.
     */
    public List<Geofence> getGeofences(PendingIntent pendingIntent) {
        List<Geofence> added = geofences.get(pendingIntent);
        return added == null ? new ArrayList<Geofence>() : added;
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /**
     * The newest last known location of all the device's providers, or null if none has one.
     */
    private static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
