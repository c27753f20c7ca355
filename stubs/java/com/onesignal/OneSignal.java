// Stand-in for the OneSignal push SDK: no push service can be reached here, so this keeps the
// handlers the app registers, answers idsAvailable with a player id and push token made once for
// this install, and keeps the tags sent to it. Both live in a preferences file of its own.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

public class OneSignal {

    private static final String PREFERENCES = "com.onesignal.stub";

    private static Context appContext;
    private static NotificationReceivedHandler notificationReceivedHandler;
    private static NotificationOpenedHandler notificationOpenedHandler;

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String playerId, String registrationId);
    }

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            notificationReceivedHandler = receivedHandler;
            notificationOpenedHandler = openedHandler;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Answers at once with this install's ids, making them on the first call. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        SharedPreferences preferences = preferences();
        String playerId = preferences.getString("playerId", null);
        String pushToken = preferences.getString("pushToken", null);
        if (playerId == null || pushToken == null) {
            playerId = UUID.randomUUID().toString();
            pushToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("playerId", playerId).putString("pushToken", pushToken).commit();
        }
        handler.idsAvailable(playerId, pushToken);
    }

    /** Merges the given tags into the ones this install holds. */
    public static void sendTags(JSONObject tags) {
        SharedPreferences preferences = preferences();
        try {
            JSONObject held = new JSONObject(preferences.getString("tags", "{}"));
            for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                held.put(key, tags.get(key));
            }
            preferences.edit().putString("tags", held.toString()).commit();
            Log.i("OneSignal", "Tags [" + held + "]");
        }
        catch (JSONException e) {
            Log.e("OneSignal", "Tags not kept", e);
        }
    }

    private static SharedPreferences preferences() {
        if (appContext == null)
            throw new IllegalStateException("OneSignal.startInit(context).init() has not been called");
        return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
