/*
 * Stand-in for Google Play services' LocationServices entry point (see GoogleApiClient): the
 * geofencing and fused location parts the app calls.
 */
package com.google.android.gms.location;

public class LocationServices {

    /**
     * Names the location API to GoogleApiClient.Builder.addApi.
     */
    public static final Object API = new Object();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
