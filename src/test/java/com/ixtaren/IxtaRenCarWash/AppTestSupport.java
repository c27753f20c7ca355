package com.ixtaren.IxtaRenCarWash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.LauncherActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;
import backendstub.BackendState;

/** Starts the app the way a user does, against the stub backend, and waits for its replies. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static BackendServer server() {
        return BackendServer.start();
    }

    /** Idles the main looper while the server answers, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher's load, the first location chosen and Start Washing's loads, then the tabs. */
    public static TabsActivity launchTabs() {
        server();
        AppManager app = AppManager.getInstance();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> app.networkAppContent != null);
        JSONObject location = app.networkAppContent.optJSONArray("locations").optJSONObject(0);
        prefs().edit()
                .putString("com.ixtaren.IxtaRenCarWash.KEY_APP_ID", location.optString("appId"))
                .putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", location.optString("locationId"))
                .commit();
        launcher.getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_LOAD_NETWORK_APP");
        launcher.getMenuItems("com.ixtaren.IxtaRenCarWash.SOURCE_LOAD_NETWORK_APP");
        launcher.createAppUserDevice();
        waitFor(() -> app.appContent != null && app.menuItems != null && !app.getAppUserDeviceId().isEmpty());
        return Robolectric.buildActivity(TabsActivity.class).setup().get();
    }

    /** An account made on the server, the login stored as sign-up stores it, the content reloaded. */
    public static void signUp(TabsActivity activity, String email) {
        BackendState.Account account = server().state.newAccount(email);
        account.firstName = "Test";
        account.lastName = "User";
        account.password = "secret";
        String accessToken = account.accessToken;
        prefs().edit()
                .putBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", true)
                .putString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", email)
                .putString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "Test")
                .putString("com.ixtaren.IxtaRenCarWash.KEY_ACCESS_TOKEN", accessToken)
                .commit();
        reloadContent(activity);
    }

    /** The tabs with a new account signed in. */
    public static TabsActivity signedIn(String email) {
        TabsActivity activity = launchTabs();
        signUp(activity, email);
        return activity;
    }

    /** The app content loaded anew from the server, e.g. after test code changed the server's state. */
    public static void reloadContent(TabsActivity activity) {
        AppManager.getInstance().appContent = null;
        activity.getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_TEST");
        waitFor(() -> AppManager.getInstance().appContent != null);
    }

    /** The wash code a code screen shows once the server has issued it. */
    public static String waitForCode(Fragment screen, int codeViewId) {
        TextView code = screen.getView().findViewById(codeViewId);
        waitFor(() -> !code.getText().toString().equals("....."));
        return code.getText().toString();
    }

    /** TabsActivity.displayFragment, then the fragment shown once the main looper is idle. */
    public static Fragment show(TabsActivity activity, String screenId, Map parametersMap) {
        activity.displayFragment(screenId, screenId, false, parametersMap);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
    }

    /** The screen shown now, once the main looper is idle. */
    public static Fragment current(TabsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
    }

    /** The screen id of the app's last displayFragment call (TabsActivity logs each one, ids without a class too). */
    public static String lastScreen() {
        String last = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INFO")) {
            if (item.msg.startsWith("Display Fragment [")) last = item.msg.substring(18, item.msg.length() - 1);
        }
        return last;
    }

    /** How many times the app has logged a line that starts so, e.g. a listener's first line: its reply has landed. */
    public static long logged(String start) {
        return ShadowLog.getLogsForTag("INFO").stream().filter(item -> item.msg.startsWith(start)).count();
    }

    public static android.content.SharedPreferences prefs() {
        return AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }
}
