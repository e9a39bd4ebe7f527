/*
 * Stand-in for Google Play services' fused location provider (see GoogleApiClient). It keeps the
 * location requests made for each PendingIntent; no device is here to deliver locations to them.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<PendingIntent, List<LocationRequest>> requests = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent pendingIntent) {
        GeofencingApi.checkConnected(client);
        List<LocationRequest> made = requests.get(pendingIntent);
        if (made == null) {
            made = new ArrayList<>();
            requests.put(pendingIntent, made);
        }
        made.add(request);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        GeofencingApi.checkConnected(client);
        requests.remove(pendingIntent);
    }

    /**
     * The location requests kept for the PendingIntent.
     */
    public List<LocationRequest> getLocationRequests(PendingIntent pendingIntent) {
        List<LocationRequest> made = requests.get(pendingIntent);
        return made == null ? new ArrayList<LocationRequest>() : made;
    }
}
