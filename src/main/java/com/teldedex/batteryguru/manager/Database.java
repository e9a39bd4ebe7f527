/*
 * Stores saved Wi-Fi places in a single SQLite table and reads, renames and deletes them. A row
 * matches only when both its latitude and its longitude equal the given ones exactly. Rows are
 * listed in insertion order, by rowid.
 */
package com.teldedex.batteryguru.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teldedex.batteryguru.datamodel.Location;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the saved Wi-Fi locations. A location is found by its coordinates. Each caller
 * gets its own connection and closes it after use.
 */
public class Database extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "batteryguru.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_WIFI_LOCATIONS = "wifi_locations";

    /**
     * Builds a new helper on every call, bound to the application context so no Activity is held;
     * the caller closes it when done.
     */
    public static Database getInstance(Context context) {
        return new Database(context.getApplicationContext());
    }

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so the same coordinates can be stored twice,
        // and an update or delete then hits every copy.
        db.execSQL("CREATE TABLE " + TABLE_WIFI_LOCATIONS + " (name TEXT, latitude REAL NOT NULL, longitude REAL NOT NULL, address TEXT)");
    }

    /**
     * Only version 1 exists, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Location> getWifiLocations() {
        List<Location> locations = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_WIFI_LOCATIONS, new String[]{"name", "latitude", "longitude", "address"}, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                // Column indices 0 to 3 follow the projection order above: name, latitude,
                // longitude, address.
                locations.add(new Location(cursor.getString(0), new LatLng(cursor.getDouble(1), cursor.getDouble(2)), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return locations;
    }

    public void editWifiLocationName(LatLng coordinates, String name, String address) {
        getWritableDatabase().execSQL("UPDATE " + TABLE_WIFI_LOCATIONS + " SET name = ?, address = ? WHERE latitude = ? AND longitude = ?",
                new Object[]{name, address, coordinates.latitude, coordinates.longitude});
    }

    public void deleteWifiLocation(LatLng coordinates) {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_WIFI_LOCATIONS + " WHERE latitude = ? AND longitude = ?",
                new Object[]{coordinates.latitude, coordinates.longitude});
    }
}
