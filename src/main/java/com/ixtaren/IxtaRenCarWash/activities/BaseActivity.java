/*
 * Base activity whose lifecycle callbacks log each step and whose onRestart refreshes the app's
 * server data through the Volley queue shared on AppManager. Each web-service method reads its
 * inputs from the private shared preferences and AppManager, then queues a request with caching
 * off. Success handlers mostly store the JSON on an AppManager field and send a broadcast whose
 * action names the data received, so listening screens can redraw. A device ID has to exist before
 * the calls that send one, so the first activation creates it. When the app content lists exactly
 * one location and none is saved, that location is picked and the content is fetched again.
 */
package com.ixtaren.IxtaRenCarWash.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.GeofenceConfigurationManager;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclassing screens get these lifecycle logs and the service methods; only onRestart adds
 * behaviour beyond calling super.
 */
public class BaseActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }

    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside BaseActivity onStart...");
    }

    protected void onPause() {
        super.onPause();
        Log.i("INFO", "Inside BaseActivity onPause...");
    }

    /**
     * Android calls onRestart only when a stopped activity comes back, never on first creation, so
     * this refresh covers returns to the foreground and not the first launch.
     */
    protected void onRestart() {
        super.onRestart();
        Log.i("INFO", "Inside BaseActivity onRestart...");
        applicationDidBecomeActive("com.ixtaren.IxtaRenCarWash.SOURCE_RESTART");
    }

    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside BaseActivity onResume...");
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside BaseActivity onSaveInstanceState...");
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside BaseActivity onRestoreInstanceState...");
    }

    protected void onStop() {
        super.onStop();
        Log.i("INFO", "Inside BaseActivity onStop...");
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.i("INFO", "Inside BaseActivity onDestroy...");
    }

    /**
     * Single entry point for refreshing state when the app becomes active; the source string is
     * passed through to the content and menu broadcasts so receivers can tell a restart refresh
     * from other reloads.
     */
    public void applicationDidBecomeActive(String source) {
        Log.i("INFO", "Application Did Become Active... Source [" + source + "]");
        if (isInternetActive() == true) {
            // Every service call sends the app ID, so all fetches are skipped while it is empty,
            // but the active broadcast below still goes out.
            if (AppManager.getInstance().getAppId().isEmpty() == false) {
                getAppContent(source);
                getMenuItems(source);
                // These three requests are queued without waiting on each other, so their
                // responses and broadcasts can arrive in any order.
                getPushNotificationHistory();

                String deviceId = AppManager.getInstance().getAppUserDeviceId();
                // On first run no device ID is stored yet, so the device is registered instead of
                // logging access; the content and history requests queued just above then carry an
                // empty device ID.
                if (deviceId.isEmpty() == true) {
                    createAppUserDevice();
                } else {
                    Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
                    logAccess();
                }
            }

            // Sent whenever the connection check passes, even with no app ID, so listeners hear
            // about every activation that had a network.
            Intent intent = new Intent();
            intent.setAction("com.ixtaren.IxtaRenCarWash.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(intent);
        } else {
            // With no network nothing is requested, and the dialog's button only dismisses it, so
            // the next refresh happens at the next restart or explicit call.
            AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this).create();
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    return;
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Reports whether the active network claims Internet access; it does not prove the servers are
     * reachable, so requests can still fail through their error listeners.
     */
    public boolean isInternetActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isNetworkConnected;
        // Below Android M the older NetworkInfo API is the only choice; connected-or-connecting
        // counts as active there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isNetworkConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
        } else {
            // From Android M on, the active network's capabilities are checked, and a null result,
            // with no active network, counts as offline.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            isNetworkConnected = (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        }

        Log.i("INFO", "Internet Active [" + isNetworkConnected + "]");
        return isNetworkConnected;
    }

    /**
     * Full-string match against the platform's email pattern; an empty value does not match and
     * returns false.
     */
    public boolean isValidEmail(String value) {
        Log.i("INFO", "Checking for Email Validity [" + value + "]");
        return android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    /**
     * Returns the Base64 HMAC-SHA256 of the blueprint keyed by the given key, both taken as UTF-8
     * bytes, or an empty string if any step throws.
     */
    private String generateHashHMAC(String blueprint, String key) {
        Log.i("INFO", "Generate Hash HMAC... Blueprint [" + blueprint + "]");

        String hash = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(secret_key);
            // NO_WRAP keeps the digest on one line with no trailing newline, so the 32-byte MAC
            // becomes a 44-character string fit for a form field.
            hash = Base64.encodeToString(sha256_HMAC.doFinal(blueprint.getBytes("UTF-8")), Base64.NO_WRAP);

            Log.i("INFO", "Generated Hash HMAC [" + hash + "]");
        } catch (Exception e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Callers get the empty string on failure and are not told of the exception beyond the
        // log.
        return hash;
    }

    //region Web Services

    public void createAppUserDevice() {
        // Registers this install with the server and, on success, stores the returned device ID
        // locally and spreads it to the push and crash-report services.
        Log.i("INFO", "Create App User Device...");

        // A non-null JSON body makes Volley's JsonObjectRequest send a POST; the map becomes a
        // flat JSON object of string values.
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("ostype", "android");
        postParams.put("osversion", Build.VERSION.RELEASE);
        postParams.put("appversion", "1.0");
        postParams.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Create App User Device) = [" + response.toString() + "]");

                try {
                    // A missing error or deviceId key throws JSONException and lands in the catch
                    // below, so nothing is saved and the next activation tries to register again.
                    boolean isError = response.getBoolean("error");
                    if (isError == true) {
                        Log.i("INFO", "Error Creating App User Device...");
                    } else {
                        String deviceId = response.getString("deviceId");
                        Log.i("INFO", "Got Device ID [" + deviceId + "]");

                        Context context = getApplicationContext();
                        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // commit writes synchronously, so the ID is on disk before the tags and
                        // keys below use it.
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_DEVICE_ID", deviceId);
                        editor.commit();

                        JSONObject tagsJsonObject = new JSONObject();
                        tagsJsonObject.put("deviceId", deviceId);

                        OneSignal.sendTags(tagsJsonObject);

                        // Tags crash reports with the device ID so they can be matched to server
                        // records.
                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);

                        // The push token and player ID are written elsewhere; they are forwarded
                        // only when both are already stored, and otherwise this step is skipped
                        // with no retry here.
                        String currentFirebaseMessagingDeviceToken = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String onesignalPlayerId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_PLAYER_ID", "");
                        if ((currentFirebaseMessagingDeviceToken.equals("") == false) && (onesignalPlayerId.equals("") == false)) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(currentFirebaseMessagingDeviceToken, onesignalPlayerId);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Network or HTTP failures are only logged; no state changes and no broadcast is sent.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.carwash-api.example/ws/mobile/createappuserdevice.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener);
        // Caching off makes every call reach the server instead of replaying a stored response.
        jsonObjectRequest.setShouldCache(false);
        // A zero timeout with a retry count of minus one means Volley makes a single attempt:
        // after the first failure no attempt remains and the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Fetches content for a fixed network app ID rather than this app's ID, stores it on
     * AppManager and broadcasts with the caller's source.
     */
    public void getNetworkAppContent(String source) {
        Log.i("INFO", "Get Network App Content... Source [" + source + "]");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Network App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                AppManager.getInstance().networkAppContent = response;

                Intent intent = new Intent();
                intent.setAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.ixtaren.IxtaRenCarWash.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.carwash-api.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx";
        // A null body makes this constructor issue a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Loads this app's content for the saved email, device and location and keeps it as
     * AppManager.appContent. The broadcast, image preload and geofence setup run only on the pass
     * that does not auto-pick a location.
     */
    public void getAppContent(String source) {
        Log.i("INFO", "Get App Content... Source [" + source + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        // These values are read once, when the request is built; the response handler compares
        // against this locationId, not the value stored at response time.
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // Stored before any parsing, so even a response that later throws keeps the new
                // content in place.
                AppManager.getInstance().appContent = response;

                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // A missing locations array, settings object or activeSubscription value throws
                // here and skips the rest, including the broadcast, so listeners never hear about
                // that response.
                try {
                    // With a single location and none saved yet, select it and reload the content for it
                    if ((AppManager.getInstance().appContent.getJSONArray("locations").length() == 1) && ("".equals(locationId))) {
                        // Only the first entry with a non-empty locationId is used; if the single
                        // entry has none, nothing is saved and no broadcast follows.
                        JSONArray locationsJsonArray = AppManager.getInstance().appContent.getJSONArray("locations");
                        for (int i = 0; i < locationsJsonArray.length(); i++) {
                            String locationId = locationsJsonArray.getJSONObject(i).optString("locationId");
                            if (locationId.isEmpty() == false) {
                                editor.putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", locationId);
                                editor.commit();

                                // A customer ID is created only when a publishable key is
                                // configured.
                                if (AppManager.getInstance().getStripePublishableKey().isEmpty() == false) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                try {
                                    JSONObject tagsJsonObject = new JSONObject();
                                    tagsJsonObject.put("locationId", locationId);

                                    OneSignal.sendTags(tagsJsonObject);
                                } catch (JSONException e) {
                                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }

                                // Saves the choice on the server as well as in local preferences
                                // so both sides agree on the device's location.
                                saveLocationId(locationId);

                                // Refetching now reads the just-committed location ID, so the next
                                // response takes the else branch and broadcasts; menu and history
                                // are reloaded because they also depend on the location.
                                getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                getMenuItems("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOCATION_REFRESH");
                                getPushNotificationHistory();

                                break;
                            }
                        }
                    } else {
                        // Normal path: a location was already saved, or there are zero or several
                        // locations, so the user picks one elsewhere.
                        AppManager.getInstance().preloadImages();

                        // The push tag is resent only when it changes. For example, stored ""
                        // sends any value; stored "yes" with new "yes" skips; stored "yes" with
                        // new "no" sends and stores "no".
                        String activeSubscription = AppManager.getInstance().appContent.getJSONObject("settings").getString("activeSubscription");
                        String previousActiveSubscription = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                        if ((previousActiveSubscription.equals("")) || (activeSubscription.equals(previousActiveSubscription) == false)) {
                            try {
                                JSONObject tagsJsonObject = new JSONObject();
                                tagsJsonObject.put("activeSubscription", activeSubscription);

                                OneSignal.sendTags(tagsJsonObject);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            // Stored even if building the tag threw, so a failed tag is not
                            // retried until the value changes again.
                            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                            editor.commit();
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intent.putExtra("com.ixtaren.IxtaRenCarWash.SOURCE", source);
                        sendBroadcast(intent);

                        // Geofence setup runs on AsyncTask's background executor, off the thread
                        // handling this response.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Parsing failures are logged only; the content stored above stays in place.
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Only the email is URL-encoded; the other values are concatenated as they are, and empty
        // ones still appear as empty parameters.
        String url = "https://www.carwash-api.example/ws/mobile/getappcontent.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&deviceid=" + deviceId + "&locationid=" + locationId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Fetches the menu as a JSON array for the saved location and email, stores it on AppManager
     * and broadcasts with the caller's source.
     */
    public void getMenuItems(String source) {
        Log.i("INFO", "Get Menu Items... Source [" + source + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // A top-level JSON object instead of an array fails parsing in JsonArrayRequest and
        // reaches the error listener, not this handler.
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);

                AppManager.getInstance().menuItems = response;

                Intent intent = new Intent();
                intent.setAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.ixtaren.IxtaRenCarWash.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.carwash-api.example/ws/mobile/getmenuitems.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Fetches push notification history as a JSON array and stores it; unlike content and menu,
     * its broadcast carries no source extra.
     */
    public void getPushNotificationHistory() {
        Log.i("INFO", "Get Push Notification History...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Push Notification History) = [" + response.toString() + "]");

                AppManager.getInstance().pushNotificationHistory = response;

                Intent intent = new Intent();
                intent.setAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
            }
        };

        // An empty device ID before registration still sends the request, just with an empty
        // deviceid parameter.
        String url = "https://www.carwash-api.example/ws/mobile/getpushnotificationhistory.php?appid=" + AppManager.getInstance().getAppId() + "&deviceid=" + deviceId + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Records one access for the stored device by POST; the response is only logged and nothing is
     * stored.
     */
    public void logAccess() {
        Log.i("INFO", "Log Access...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        // The app version is sent as the fixed string 1.0, matching the value sent at
        // registration.
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("appversion", "1.0");
        postParams.put("osversion", Build.VERSION.RELEASE);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Log Access) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.carwash-api.example/ws/mobile/logaccess.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Posts the chosen location for this device to the server; it does not write local
     * preferences, which the caller does before calling.
     */
    public void saveLocationId(String locationId) {
        Log.i("INFO", "Save Location ID [" + locationId + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("locationid", locationId);
        postParams.put("deviceid", deviceId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Location ID) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.carwash-api.example/ws/mobile/savelocationid.php";
        // Fire-and-forget: success and failure are logged only, so a failed save is not retried.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Fetches the payment customer record for the saved email and location and stores it as
     * AppManager.stripeCustomer before broadcasting.
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                // Overwrites any earlier record; on error the previous value stays in place.
                AppManager.getInstance().stripeCustomer = response;

                Intent intent = new Intent();
                intent.setAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.carwash-api.example/ws/mobile/stripegetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Same shape as stripeGetCustomer, but stores the result on monerisCustomer and sends its own
     * broadcast action.
     */
    public void monerisGetCustomer() {
        Log.i("INFO", "Moneris Get Customer...");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);

                AppManager.getInstance().monerisCustomer = response;

                Intent intent = new Intent();
                intent.setAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.carwash-api.example/ws/mobile/monerisgetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&locationid=" + locationId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // No retry policy is set here, so this request keeps Volley's default timeout and retry
        // behaviour, unlike the other calls in this class.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts a balance change with an HMAC so the server can check the fields, then refreshes app
     * content on success so screens show the new balance.
     */
    public void updateAccountBalance(String amount) {
        Log.i("INFO", "Update Account Balance [" + amount + "]");

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParams = new HashMap<String, String>();

        String blueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + emailAddress + ".1.0." + amount;
        // Keyed with the app ID; if hashing fails, the empty result is still sent as the hash
        // field.
        String hash = generateHashHMAC(blueprint, AppManager.getInstance().getAppId());

        postParams.put("deviceid", deviceId);
        postParams.put("amount", amount);
        postParams.put("hash", hash);
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", emailAddress);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Account Balance) = [" + response.toString() + "]");

                try {
                    // A response without an error key throws, so no refresh happens and the
                    // failure is only logged.
                    boolean isError = response.getBoolean("error");
                    if (isError == false) {
                        // The refresh uses its own source so receivers of the content broadcast
                        // can tell a balance update from other reloads.
                        getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Account Balance)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.carwash-api.example/ws/mobile/updatebalance.php";
        // POST, since the body is non-null; with the single-attempt policy below, a timed-out
        // update is not resent automatically.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    //endregion
}
