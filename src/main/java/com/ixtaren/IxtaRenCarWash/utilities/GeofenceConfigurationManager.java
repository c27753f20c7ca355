/*
 * Holds one shared instance whose configureGeofence returns early without fine location
 * permission. Otherwise it adds, for each location in appContent, a proximity alert at that
 * location's latitude and longitude with its detectionRadiusMeters. Each alert fires a broadcast
 * carrying that location's id.
 */
package com.ixtaren.IxtaRenCarWash.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the loaded locations' areas with the platform's LocationManager, once location
 * permission is granted. Runs off the main thread after the app content loads.
 */
public class GeofenceConfigurationManager {

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final GeofenceConfigurationManager instance = new GeofenceConfigurationManager();

    public static GeofenceConfigurationManager getInstance() {
        return instance;
    }

    public void configureGeofence() {
        AppManager appManager = AppManager.getInstance();
        // The permission is checked on every call, so calling again after it is granted registers
        // the alerts.
        if (appManager.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("INFO", "Geofences not configured: no location permission");
            return;
        }
        LocationManager locationManager = (LocationManager) appManager.getSystemService(Context.LOCATION_SERVICE);
        JSONArray locations = appManager.appContent.optJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            Intent intent = new Intent("com.ixtaren.IxtaRenCarWash.GEOFENCE_TRANSITION").putExtra("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", location.optString("locationId"));
            // Using the loop index as the request code gives each location its own PendingIntent;
            // intents that differ only in extras would otherwise share one. FLAG_UPDATE_CURRENT
            // replaces the extras when the same index is registered again. FLAG_MUTABLE lets
            // LocationManager add its entering/exiting extra when the alert fires.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appManager, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Expiration -1 keeps the alert until it is removed, and the radius is given in metres
            // as a float.
            locationManager.addProximityAlert(location.optDouble("latitude"), location.optDouble("longitude"),
                    (float) location.optDouble("detectionRadiusMeters"), -1, pendingIntent);
            Log.i("INFO", "Geofence configured for location [" + location.optString("locationId") + "]");
        }
    }
}
