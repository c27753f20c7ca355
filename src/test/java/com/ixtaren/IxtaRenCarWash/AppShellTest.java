package com.ixtaren.IxtaRenCarWash;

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
}
