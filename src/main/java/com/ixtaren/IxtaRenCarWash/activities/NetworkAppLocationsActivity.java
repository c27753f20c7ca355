/*
 * Builds a list from the locations array of AppManager.networkAppContent, with one row per JSON
 * object showing its image, name, address and "city, state". A tap writes that row's appId and
 * locationId to the shared preferences. It then starts the summary screen and finishes this
 * activity. The array is copied once in onCreate, so later changes to the content appear only when
 * the activity is created again.
 */
package com.ixtaren.IxtaRenCarWash.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the network app's locations; tapping one selects it and brings the summary back, created
 * anew so that it shows the selection.
 */
public class NetworkAppLocationsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations);

        // Declared final because the adapter and the click listener both read it by position. List
        // positions equal the array's indexes, so row 0 is locations[0].
        final ArrayList<JSONObject> locations = new ArrayList<JSONObject>();
        JSONArray locationsArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");
        for (int i = 0; i < locationsArray.length(); i++) {
            locations.add(locationsArray.optJSONObject(i));
        }

        ListView listView = (ListView) findViewById(R.id.listview_network_app_locations);
        listView.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.list_row_network_app_location, locations) {
            @Override
            public View getView(int position, View reusedView, ViewGroup parent) {
                // The reused view is ignored and a fresh row is inflated on every call. This means
                // no image or text from a recycled row can carry over into another location's row.
                View rowView = getLayoutInflater().inflate(R.layout.list_row_network_app_location, parent, false);
                JSONObject location = locations.get(position);
                // Picasso shows the loading drawable until the image at imageUrl arrives, then
                // puts the image into this row's image view.
                Picasso.with(getContext()).load(location.optString("imageUrl")).placeholder(R.drawable.networkapp_location_loading)
                        .into((ImageView) rowView.findViewById(R.id.img_network_app_location_image));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_name)).setText(location.optString("locationName"));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_address)).setText(location.optString("address"));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_city_state)).setText(location.optString("city") + ", " + location.optString("state"));
                return rowView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject location = locations.get(position);
                // apply() updates the in-memory preferences at once and writes to disk later. The
                // summary screen started just below therefore already reads the new app and
                // location ids.
                AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                        .putString("com.ixtaren.IxtaRenCarWash.KEY_APP_ID_SELECTED", location.optString("appId"))
                        .putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID_SELECTED", location.optString("locationId"))
                        .apply();
                // With CLEAR_TOP, an existing summary screen lower in the stack is brought back
                // and the screens above it are removed. With the default launch mode, that
                // instance is itself replaced by a new one, which reads the new selection.
                startActivity(new Intent(NetworkAppLocationsActivity.this, NetworkAppSummaryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
    }
}
