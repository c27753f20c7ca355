package com.ixtaren.IxtaRenCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void signUpEmailCheckAcceptsAnAddressAndRefusesOneWithoutAt() {
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).get();
        assertTrue(activity.isValidEmail("driver@example.com"));
        assertFalse(activity.isValidEmail("driver.example.com"));
    }

    @Test
    public void appStartStoresThePushIds() {
        android.content.SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String playerId = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_PLAYER_ID", "");
        assertFalse(playerId.isEmpty());
        assertFalse(prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "").isEmpty());
    }

    @Test
    public void deviceRegistrationAndContentLoadAgainstTheBackend() {
        AppTestSupport.server();
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).get();
        java.util.List<String> sources = new java.util.ArrayList<>();
        AppManager.getInstance().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                sources.add(intent.getStringExtra("com.ixtaren.IxtaRenCarWash.SOURCE"));
            }
        }, new android.content.IntentFilter("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED"));
        AppTestSupport.prefs().edit().putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "LOC1").commit();

        activity.createAppUserDevice();
        activity.getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_TEST");
        AppTestSupport.waitFor(() -> !sources.isEmpty() && !AppManager.getInstance().getDeviceId_2().isEmpty());

        assertTrue(AppTestSupport.server().state.devices.containsKey(AppManager.getInstance().getDeviceId_2()));
        assertEquals("com.ixtaren.IxtaRenCarWash.SOURCE_TEST", sources.get(0));
        assertEquals(2, AppManager.getInstance().appContent.optJSONArray("locations").length());
    }
}
