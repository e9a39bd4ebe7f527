/*
 * Lists the saved Wi-Fi locations from the database and lets the user rename, delete or open each
 * one on a map. onCreate loads the list into the locations field, then builds a RecyclerView whose
 * adapter reads that field by position. Each row's name and delete views carry their position as a
 * tag. One click handler dispatches on view id to a rename dialog or a delete confirmation.
 * Renaming reloads the whole list from the database, while deleting removes the entry from memory
 * and the database separately. Both then call notifyDataSetChanged.
 */
package com.teldedex.batteryguru.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldedex.batteryguru.R;
import com.teldedex.batteryguru.datamodel.Location;
import com.teldedex.batteryguru.manager.Database;
import com.teldedex.batteryguru.manager.PowerToggles;
import com.teldedex.batteryguru.utility.Helper;
import com.teldedex.batteryguru.utility.Logger;
import com.teldedex.batteryguru.utility.ViewHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class WifiLocationsActivity extends AppCompatActivity {

    /**
     * This list is shared by the activity and the adapter and is reassigned by refreshLocations,
     * so the adapter must read the field rather than hold its own copy.
     */
    private List<Location> locations;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    String TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_locations);
        TAG = Helper.getTag(this.getClass());
        ViewHelper.setUpToolbar(this);
        // The list must be loaded before the adapter is set, since getItemCount reads its size.
        refreshLocations();
        setUpRecyclerView();
    }

    private void refreshLocations() {
        Database database = Database.getInstance(this);
        locations = database.getWifiLocations();
        // The database is closed right after the read, while the returned list is kept in the
        // field and used afterwards.
        database.close();
    }

    private void setUpRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.wifi_locations_recycler_view);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // can skip resizing itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new LocationsAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the prompt appears again when the user returns with location
        // services still off.
        checkShowLocationServicesSnackbar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void checkShowLocationServicesSnackbar() {
        final boolean locationServicesAreEnabled = PowerToggles.getLocationServicesEnabled(this, TAG);
        if (!locationServicesAreEnabled) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    PowerToggles.toggleLocationServicesOutsideActivity(WifiLocationsActivity.this);
                }
            };
            View coordinatorLayoutView = findViewById(R.id.mainCoordinatorLayout);
            // LENGTH_INDEFINITE keeps the bar on screen until its action is tapped or it is
            // dismissed. The action hands off to PowerToggles to toggle location services.
            Snackbar.make(coordinatorLayoutView, getString(R.string.wifi_location_services_not_enabled), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.snackbar_enable), clickListener).show();
        }
    }

    /**
     * One listener instance serves every row. It tells delete from rename by view id and finds the
     * row through the position tag.
     */
    private class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.LocationHolder> implements View.OnClickListener {

        public class LocationHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView subtext;
            final View delete;

            public LocationHolder(View v) {
                super(v);
                name = (TextView) v.findViewById(R.id.location_name);
                subtext = (TextView) v.findViewById(R.id.location_subtext);
                delete = v.findViewById(R.id.delete);
            }
        }

        @Override
        public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_location, parent, false);
            LocationHolder h = new LocationHolder(v);
            // Listeners are attached once per created holder, and the position reaches them later
            // through tags set in onBindViewHolder.
            v.findViewById(R.id.delete).setOnClickListener(this);
            v.findViewById(R.id.location_name).setOnClickListener(this);
            return h;
        }

        @Override
        public void onBindViewHolder(LocationHolder h, int position) {
            // A stored name of "UNKNOWN" is shown as the localized unknown-location text; any
            // other name is shown unchanged.
            h.name.setText(locations.get(position).name.equals("UNKNOWN") ? getString(R.string.wifi_unknown_location) : locations.get(position).name);
            h.subtext.setText(locations.get(position).address);
            // Tags are reset on every bind because holders are recycled across positions.
            h.name.setTag(position);
            h.delete.setTag(position);
        }

        @Override
        public int getItemCount() {
            return locations.size();
        }

        @Override
        public void onClick(View v) {
            int index;
            if (v.getId() == R.id.delete) {
                index = (Integer) v.getTag();
                // Guards against a tag from a row bound before the list shrank. With three items,
                // deleting index 2 leaves size 2, so a stale tag of 2 is ignored.
                if (locations.size() > index) {
                    Logger.log("Deleting");
                    deleteLocation(index);
                }
            } else if (v.getId() == R.id.location_name) {
                index = (Integer) v.getTag();
                if (locations.size() > index) {
                    showLocationOptions(locations.get(index));
                }
            }
        }

        private void showLocationOptions(final Location location) {
            // Builds a rename dialog prefilled with the current name. It has save and cancel
            // buttons plus a neutral button that opens the location on a map.
            AlertDialog.Builder builder = new AlertDialog.Builder(WifiLocationsActivity.this).setTitle(getString(R.string.wifi_location_options));
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            final EditText editText = new EditText(WifiLocationsActivity.this);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setText(location.name);
            editText.setPadding(30, 30, 30, 30);
            builder.setView(editText);
            // This empty listener only makes the button exist; its real handler is attached after
            // show.
            builder.setPositiveButton(getString(R.string.wifi_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            builder.setNeutralButton(getString(R.string.wifi_view_location_in_maps), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    viewLocationOnMap(location.coordinates);
                }
            });

            final AlertDialog dialog = builder.create();
            // AlertDialog creates its buttons when shown, so the getButton calls below only work
            // after this call.
            dialog.show();
            // Replace the default handler so the dialog stays open when the name is empty
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean wantToCloseDialog = false;
                    // Only an empty string is rejected; a name made of spaces passes and is saved.
                    String userInput = editText.getText().toString();
                    if (userInput.isEmpty()) {
                        Toast.makeText(WifiLocationsActivity.this, getString(R.string.wifi_please_enter_name), Toast.LENGTH_SHORT).show();
                    } else {
                        editLocationName(location, userInput);
                        // Hides the keyboard before the dialog closes.
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        wantToCloseDialog = true;
                    }
                    if (wantToCloseDialog)
                        dialog.dismiss();
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
        }

        private void editLocationName(final Location location, String name) {
            Database database = Database.getInstance(WifiLocationsActivity.this);
            // The row is matched by coordinates, and the address is passed back unchanged
            // alongside the new name.
            database.editWifiLocationName(location.coordinates, name, location.address);
            database.close();
            // Instead of patching the in-memory entry, the whole list is reloaded from the
            // database before the adapter is told to redraw.
            refreshLocations();
            notifyDataSetChanged();
        }

        private void deleteLocation(final int index) {
            // The index is captured now but used only when OK is tapped.
            AlertDialog.Builder builder = new AlertDialog.Builder(WifiLocationsActivity.this).setTitle(getString(R.string.wifi_confirm_delete));
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The entry is removed from the in-memory list first, then deleted in the
                    // database by its coordinates, so no reload is needed.
                    Location location = locations.remove(index);
                    Database database = Database.getInstance(WifiLocationsActivity.this);
                    database.deleteWifiLocation(location.coordinates);
                    database.close();
                    notifyDataSetChanged();
                    Logger.log("Location \"" + location.name + "\" deleted");
                }
            });

            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        private void viewLocationOnMap(LatLng loc) {
            try {
                // %s formats each double with Double.toString, independent of locale. For example,
                // 51.5 and -0.12 give q=loc:51.5,-0.12.
                String uri = String.format("http://maps.google.com/maps?q=loc:%s,%s", loc.latitude, loc.longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // NEW_TASK starts the map viewer in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Google Maps not found: " + e.getMessage());
                Toast.makeText(WifiLocationsActivity.this, getString(R.string.wifi_google_maps_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }
}
