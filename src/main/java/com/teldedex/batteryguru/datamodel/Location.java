/*
 * Value holder that pairs a place name and an address string with map coordinates; all three
 * fields are final and set only by the constructor.
 */
package com.teldedex.batteryguru.datamodel;

import com.google.android.gms.maps.model.LatLng;

public class Location
{
    public final String name;
    public final LatLng coordinates;
    public final String address;

    public Location(String name, LatLng coordinates, String address)
    {
        this.name = name;

        this.coordinates = coordinates;

        this.address = address;
    }
}
