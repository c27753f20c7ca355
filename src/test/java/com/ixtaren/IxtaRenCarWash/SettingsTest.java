/*
 * Tests the Settings screen. A signed-up account's header appears and sign-out clears the login
 * and triggers a content reload. The push switch is saved on the server, even if the screen is
 * left before the reply. Some rows leave SettingsFragment current, and style flags hide rows.
 * Contact support opens a page or, with no URL, an email chooser. Sign up or sign in opens the
 * sign-up screen with Settings as the screen to return to. Preference keys and map keys all carry
 * the prefix held in P.
 */
package com.ixtaren.IxtaRenCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.AccountSignUpFragment;
import com.ixtaren.IxtaRenCarWash.fragments.SettingsFragment;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Prefix joined to every preference and map key the assertions read.
     */
    private static final String P = "com.ixtaren.IxtaRenCarWash.";

    private static String text(TabsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(TabsActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheAccountAndSignOutClearsTheLoginAndReloadsTheContent() {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, "settings.out@example.com");
        AppTestSupport.show(activity, "Settings", null);
        assertEquals("Test", text(activity, R.id.text_settings_account_header_firstname));
        assertEquals("settings.out@example.com", text(activity, R.id.text_settings_account_header_email));
        assertFalse(shown(activity, R.id.settings_row_account_sign_up_sign_in));

        activity.findViewById(R.id.button_settings_sign_out).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign Out?", shadowOf(dialog).getTitle().toString());
        // The content object is kept so a reload can be detected by identity, since a reload puts
        // a new object in appContent.
        JSONObject contentBefore = AppManager.getInstance().appContent;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The defaults true and "x" differ from the expected values, so these checks pass only
        // when sign-out stored false and an empty email.
        assertFalse(AppTestSupport.prefs().getBoolean(P + "KEY_USER_LOGGED_IN", true));
        assertEquals("", AppTestSupport.prefs().getString(P + "KEY_USER_EMAIL_ADDRESS", "x"));
        assertFalse(shown(activity, R.id.settings_account_header_container));
        assertFalse(shown(activity, R.id.button_settings_sign_out));
        assertTrue(shown(activity, R.id.settings_row_account_sign_up_sign_in));
        AppTestSupport.waitFor(() -> AppManager.getInstance().appContent != contentBefore);
        // The reloaded content is for a signed-out user, whose settings report no active
        // subscription.
        assertEquals("N", AppManager.getInstance().appContent.optJSONObject("settings").optString("activeSubscription"));
    }

    @Test
    public void thePushSwitchIsSavedOnTheServerAndTheContentReloaded() {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, "settings.push@example.com");
        AppTestSupport.show(activity, "Settings", null);
        Switch push = activity.findViewById(R.id.switch_settings_row_push_notifications);
        assertTrue(push.isChecked());

        push.performClick();
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        // The switch only sends a request, so the test waits until the server's device record
        // shows push turned off and the reloaded content reports "N".
        AppTestSupport.waitFor(() -> !AppTestSupport.server().state.devices.get(deviceId).pushNotifications);
        AppTestSupport.waitFor(() -> "N".equals(AppManager.getInstance().appContent.optJSONObject("settings").optString("enablePushNotifications")));

        // toggled back, then the screen left before the reply arrives: the setting is still saved
        AppTestSupport.show(activity, "Settings", null);
        ((Switch) activity.findViewById(R.id.switch_settings_row_push_notifications)).performClick();
        // Switching to LoyaltyPoints and running the transaction at once leaves the Settings
        // screen before the second reply arrives.
        activity.displayFragment("LoyaltyPoints", "Rewards", false, null);
        activity.getFragmentManager().executePendingTransactions();
        // Two response log lines are awaited, one for each toggle, so the second reply was handled
        // after leaving.
        AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("INFO").stream().filter(log -> log.msg.startsWith("Web Service Response (Update Push Notification Setting)")).count() == 2);
        assertTrue(AppTestSupport.server().state.devices.get(deviceId).pushNotifications);
    }

    @Test
    public void thePhoneRowShowsTheNumberAndRowsOfOtherScreensStay() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, "settings.phone@example.com");
        // The phone number is taken from the settings content, and the row label adds "Phone"
        // before it.
        AppManager.getInstance().appContent.getJSONObject("settings").put("phoneNumber", "5550123");
        AppTestSupport.show(activity, "Settings", null);
        assertEquals("Phone 5550123", text(activity, R.id.text_settings_account_phone_number));

        // A tap on any of these three rows keeps SettingsFragment as the current fragment.
        for (int row : new int[]{R.id.settings_row_account_phone_number, R.id.settings_row_update_card, R.id.settings_row_change_password}) {
            activity.findViewById(row).performClick();
            assertTrue(AppTestSupport.current(activity) instanceof SettingsFragment);
        }

        // hideSettingsPhoneNumber set to Y hides both the phone row and the manage-devices row.
        AppManager.getInstance().appContent.getJSONObject("styles").put("hideSettingsPhoneNumber", "Y");
        AppTestSupport.show(activity, "Settings", null);
        assertFalse(shown(activity, R.id.settings_row_account_phone_number));
        assertFalse(shown(activity, R.id.settings_row_manage_devices));
    }

    @Test
    public void contactSupportOpensTheSupportPageOrAnEmail() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        // No sign-up here; contact support works without an account.
        AppTestSupport.show(activity, "Settings", null);
        activity.findViewById(R.id.settings_row_contact_support).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.carwash-api.example/support", page.getDataString());

        // With an empty support URL the row falls back to an email chooser whose EXTRA_INTENT
        // carries the support address and debug text.
        AppManager.getInstance().appContent.getJSONObject("styles").put("settingsContactSupportUrl", "");
        activity.findViewById(R.id.settings_row_contact_support).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@company.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("To help us debug issues:"));
    }

    @Test
    public void signUpOrSignInOpensSignUpForThisScreen() {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.show(activity, "Settings", null);
        assertFalse(shown(activity, R.id.settings_account_header_container));
        activity.findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();

        AccountSignUpFragment signUp = (AccountSignUpFragment) AppTestSupport.current(activity);
        // The sign-up fragment receives its parameter map under BUNDLE_PARAMETERS_MAP, and
        // KEY_PRE_LOGIN_FRAGMENT_ID names Settings as the screen to come back to.
        Map<?, ?> map = (Map<?, ?>) signUp.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("Settings", map.get(P + "KEY_PRE_LOGIN_FRAGMENT_ID"));
        // The description text is the localized string for signing in from Settings, so the
        // sign-up screen knows where it was opened from.
        assertEquals(AppManager.getLocalizedString(P + "STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"), text(activity, R.id.text_sign_up_description));
    }
}
