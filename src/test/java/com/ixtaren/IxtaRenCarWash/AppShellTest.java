/*
 * Covers the app shell outside the sign-up form: the email check, the age text built from
 * timestamps, push ids stored at start, device registration and content load, the path from the
 * launcher to the tabs, and the reload on return from the background. All tests share the
 * AppManager singleton and the stub backend started by AppTestSupport.server. Requests complete
 * asynchronously, so tests wait with AppTestSupport.waitFor. The launcher-to-tabs path is followed
 * with next, which builds each started activity from its intent as the system would.
 */
package com.ixtaren.IxtaRenCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.LauncherActivity;
import com.ixtaren.IxtaRenCarWash.fragments.AccountSignUpFragment;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import backendstub.BackendState;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void signUpEmailCheckAcceptsAnAddressAndRefusesOneWithoutAt() {
        // get() without setup gives an activity that has not been started; isValidEmail needs
        // nothing more.
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).get();
        assertTrue(activity.isValidEmail("driver@example.com"));
        assertFalse(activity.isValidEmail("driver.example.com"));
    }

    @Test
    public void aTimestampWithEnglishNamesReadsAsAnAgeOnAnItalianPhone() {
        // The default locale is JVM-wide, so it is saved and restored in finally to keep Italian
        // from leaking into later tests.
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.ITALIAN);
        try {
            // English day and month names with 600000 ms subtracted, i.e. 10 minutes, so the text
            // must be parsed with English names even while the default locale is Italian.
            String tenMinutesAgo = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.ENGLISH)
                    .format(new java.util.Date(System.currentTimeMillis() - 600000));
            assertEquals("10 minutes ago", AppManager.getInstance().getTwitterDisplayDate(tenMinutesAgo));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void appStartStoresThePushIds() {
        // No server or activity is started here; the ids are expected to exist from application
        // start alone.
        android.content.SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String playerId = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_PLAYER_ID", "");
        assertFalse(playerId.isEmpty());
        assertFalse(prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "").isEmpty());
    }

    @Test
    public void deviceRegistrationAndContentLoadAgainstTheBackend() {
        AppTestSupport.server();
        // The server is started before the activity is built, so its requests are answered.
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).get();
        java.util.List<String> sources = new java.util.ArrayList<>();
        AppManager.getInstance().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                // Records the source extra of each content broadcast; the first one must be the
                // source passed to getAppContent.
                sources.add(intent.getStringExtra("com.ixtaren.IxtaRenCarWash.SOURCE"));
            }
        }, new android.content.IntentFilter("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED"));
        // The location id is stored before either request is made.
        AppTestSupport.prefs().edit().putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "LOC1").commit();

        activity.createAppUserDevice();
        activity.getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_TEST");
        // Waits for both replies: the content broadcast and a device id set by the registration.
        AppTestSupport.waitFor(() -> !sources.isEmpty() && !AppManager.getInstance().getAppUserDeviceId().isEmpty());

        assertTrue(AppTestSupport.server().state.devices.containsKey(AppManager.getInstance().getAppUserDeviceId()));
        assertEquals("com.ixtaren.IxtaRenCarWash.SOURCE_TEST", sources.get(0));
        // The stub backend's content lists two locations.
        assertEquals(2, AppManager.getInstance().appContent.optJSONArray("locations").length());
    }

    @Test
    public void choosingACarWashAndStartingWashingOpensTheTabs() {
        AppTestSupport.server();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Activity summary = next(launcher);
        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        Activity locations = next(summary);
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        // The second row of the location list, which the summary then shows as Lake Road with id
        // LOC2.
        shadowOf(list).performItemClick(1);
        summary = next(locations);
        assertEquals("IxtaRen Car Wash Lake Road", ((TextView) summary.findViewById(R.id.text_network_app_location_name)).getText().toString());

        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        TabsActivity tabs = (TabsActivity) next(summary);
        assertEquals("LOC2", AppTestSupport.prefs().getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", ""));
        LinearLayout tabBar = tabs.findViewById(R.id.tabs_bar);
        // One tab button per loaded menu item, labelled with the first item's title.
        assertEquals(AppManager.getInstance().menuItems.length(), tabBar.getChildCount());
        assertEquals(AppManager.getInstance().menuItems.optJSONObject(0).optString("menuItemTitle"), ((Button) tabBar.getChildAt(0)).getText().toString());
        // the first tab, Buy a Wash, sends a logged-out user to sign up
        AppTestSupport.waitFor(() -> tabs.getFragmentManager().findFragmentById(R.id.tabs_fragment_container) instanceof AccountSignUpFragment);
    }

    @Test
    public void returningToTheForegroundReloadsAndRegistersOrLogsTheDeviceAndOfflineOnlyAlerts() {
        AppTestSupport.server();
        AppManager app = AppManager.getInstance();
        app.menuItems = new JSONArray(); // none loaded yet: the return loads them
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class).setup();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network the internet capability, so the app treats the device as
        // online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));

        // The first return from the background loads content and menu items and registers the
        // device.
        tabs.pause().stop().restart().resume();
        AppTestSupport.waitFor(() -> app.appContent != null && app.menuItems.length() > 0 && !app.getAppUserDeviceId().isEmpty());
        BackendState.Device device = AppTestSupport.server().state.devices.get(app.getAppUserDeviceId());
        // The second return finds the device already registered, so the server counts one access
        // to it.
        tabs.pause().stop().restart().resume();
        AppTestSupport.waitFor(() -> device.accessCount == 1);

        // With no networks left, the next return must show the offline alert and send nothing.
        shadowOf(connectivity).clearAllNetworks();
        long sent = requestsSent();
        tabs.pause().stop().restart().resume();
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(sent, requestsSent());
    }

    private static long requestsSent() {
        // Counts INFO log lines that start with "Invoked Web Service", each taken as one request
        // sent.
        return ShadowLog.getLogsForTag("INFO").stream().filter(item -> item.msg.startsWith("Invoked Web Service")).count();
    }

    /** The activity that the given one starts, once the server has answered, created as the system would. */
    private static Activity next(Activity activity) {
        // A one-element array lets the lambda hand the intent out of waitFor.
        Intent[] started = new Intent[1];
        AppTestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        try {
            // Builds the class named by the intent's component and passes the intent so its extras
            // reach the new activity; setup runs it to resumed.
            return Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
