package com.teldedex.batteryguru.service;

import android.app.IntentService;
import android.content.Intent;

import com.teldedex.batteryguru.receiver.AutoWifiReceiver;
import com.teldedex.batteryguru.utility.Logger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives what Location Services send to WifiLocationUpdateService's PendingIntent: geofence
 * transitions and location updates. Entering a saved place is passed on to AutoWifiReceiver;
 * anything else is dropped.
 */
public class GeoFenceIntentService extends IntentService {

    public GeoFenceIntentService() {
        super("GeoFenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event != null && event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Logger.log("Geofence entered");
            sendBroadcast(new Intent(this, AutoWifiReceiver.class).setAction("LOCATION_ENTERED"));
        }
    }
}
