/*
 * Stand-in for Google Play services' GeofencingEvent (see GoogleApiClient): reads the transition
 * that GeofencingApi put into the intent it sent.
 */
package com.google.android.gms.location;

import android.content.Intent;

public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";

    private final int geofenceTransition;

    private GeofencingEvent(int geofenceTransition) {
        this.geofenceTransition = geofenceTransition;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1));
    }

    /**
     * The transition that triggered the event, or -1 if the intent carries none, as a location
     * update does.
     */
    public int getGeofenceTransition() {
        return geofenceTransition;
    }
}
