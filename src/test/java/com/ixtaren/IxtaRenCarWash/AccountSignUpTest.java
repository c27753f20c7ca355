/*
 * Drives the sign-up screen end to end under Robolectric against the stub backend. Each test
 * launches the tabs through AppTestSupport, types into the form and presses the sign-up button. It
 * then checks what landed in shared preferences, in the stub server's state, which fragment is
 * current, which dialog appeared and which input's image was shaken. ShadowAlertDialog is shared
 * state, so tests reset it before pressing, and newDialog resets it after each read. Server
 * replies come back asynchronously, so results are awaited with AppTestSupport.waitFor, which
 * idles the main looper until its condition holds.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.AppTestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.activities.TermsPrivacyActivity;
import com.ixtaren.IxtaRenCarWash.fragments.AccountSignUpFragment;
import com.ixtaren.IxtaRenCarWash.fragments.LoyaltyPointsFragment;
import com.ixtaren.IxtaRenCarWash.fragments.SettingsFragment;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import backendstub.BackendState;

@RunWith(RobolectricTestRunner.class)
public class AccountSignUpTest {

    /**
     * Prefix shared by the preference keys, argument-map keys and localized-string keys the tests
     * read, e.g. P + "KEY_USER_LOGGED_IN".
     */
    private static final String P = "com.ixtaren.IxtaRenCarWash.";

    /**
     * Sets the text directly with no key events, so only the values the sign-up press reads are
     * changed.
     */
    static void type(TabsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Writes the same email and password into both each field and its confirmation field, so a
     * test that wants a mismatch must overwrite one of them afterwards with type.
     */
    static void fillForm(TabsActivity activity, String first, String email, String birthday, String password) {
        type(activity, R.id.account_sign_up_input_first_name, first);
        type(activity, R.id.account_sign_up_input_email_address, email);
        type(activity, R.id.account_sign_up_input_email_address_confirm, email);
        type(activity, R.id.account_sign_up_input_birthday, birthday);
        type(activity, R.id.account_sign_up_input_password, password);
        type(activity, R.id.account_sign_up_input_password_confirm, password);
    }

    /**
     * The click starts the input checks at once, but a server reply only shows up after the main
     * looper is idled.
     */
    static void press(TabsActivity activity) {
        activity.findViewById(R.id.button_account_sign_up).performClick();
    }

    /** True when the press shook the view (checked before the next frame ends the shake); clears it. */
    private static boolean shook(TabsActivity activity, int id) {
        View view = activity.findViewById(id);
        // A press that rejects a field leaves an animation set on that field's image; clearing it
        // below lets the next check see only a shake from the next press.
        boolean shaken = view.getAnimation() != null;
        view.clearAnimation();
        return shaken;
    }

    /** The message of a dialog shown since the last call, or null. */
    static String newDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        // Null when no dialog was shown, so callers that use startsWith expect a dialog to be
        // there.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void signUpStoresTheLoginAndReturnsToTheScreenThatAsked() {
        // Opening LoyaltyPoints while logged out lands on the sign-up screen with the
        // balance-specific description; after signing up, the app is expected to return to
        // LoyaltyPoints.
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.show(activity, "LoyaltyPoints", null);
        assertTrue(current(activity) instanceof AccountSignUpFragment);
        assertEquals(AppManager.getLocalizedString(P + "STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"),
                ((TextView) activity.findViewById(R.id.text_sign_up_description)).getText().toString());

        fillForm(activity, "Sam", "sam.signup@example.com", "0512", "secret1");
        press(activity);
        AppTestSupport.waitFor(() -> current(activity) instanceof LoyaltyPointsFragment);

        BackendState.Account account = AppTestSupport.server().state.account("sam.signup@example.com");
        assertEquals("Sam", account.firstName);
        assertEquals("0512", account.birthday);
        // The account carries the location id that launchTabs stored from the first location,
        // which is LOC1 here.
        assertEquals("LOC1", account.locationId);
        assertTrue(AppTestSupport.prefs().getBoolean(P + "KEY_USER_LOGGED_IN", false));
        assertEquals("Sam", AppTestSupport.prefs().getString(P + "KEY_USER_FIRST_NAME", ""));
        assertEquals(account.accessToken, AppTestSupport.prefs().getString(P + "KEY_ACCESS_TOKEN", ""));
        // The access token must not appear in any captured log message.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(account.accessToken)));
    }

    /** The user goes to Settings at once, before the main looper delivers a reply. */
    static void leave(TabsActivity activity) {
        activity.displayFragment("Settings", "Settings", false, null);
        // Applies the fragment change synchronously, so the sign-up screen is gone before the main
        // looper delivers the server's reply.
        activity.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void aReplyAfterLeavingTheScreenShowsNothingAndASignUpIsStillStored() {
        TabsActivity activity = AppTestSupport.launchTabs();
        // The first sign-up uses an address the server already holds, so its reply is a refusal
        // that arrives after the screen has gone.
        AppTestSupport.server().state.newAccount("left.taken@example.com");
        AppTestSupport.show(activity, "LoyaltyPoints", null);
        ShadowAlertDialog.reset();
        fillForm(activity, "Lee", "left.taken@example.com", "", "secret1");
        press(activity);
        leave(activity);
        // No dialog is expected, so the error handler's log line is the only sign that the reply
        // has landed.
        AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.startsWith("Handle Account Sign Up Error")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppTestSupport.show(activity, "LoyaltyPoints", null);
        fillForm(activity, "Lee", "left.new@example.com", "", "secret1");
        press(activity);
        leave(activity);
        // The second sign-up, with a new address, still stores the login although Settings stays
        // the current screen.
        AppTestSupport.waitFor(() -> AppTestSupport.prefs().getBoolean(P + "KEY_USER_LOGGED_IN", false));
        assertEquals(AppTestSupport.server().state.account("left.new@example.com").accessToken, AppTestSupport.prefs().getString(P + "KEY_ACCESS_TOKEN", ""));
        assertTrue(current(activity) instanceof SettingsFragment);
    }

    @Test
    public void inputChecksStopTheSignUpBeforeTheServer() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        // Turns on the last-name requirement in the loaded content, so an empty last name becomes
        // a rejected field.
        AppManager.getInstance().appContent.getJSONObject("app").put("lastNameRequired", "Y");
        AppTestSupport.show(activity, "AccountSignUp", new java.util.HashMap<String, String>());
        ShadowAlertDialog.reset();

        // A one-letter first name, "S", is rejected by shaking the first-name image.
        fillForm(activity, "S", "pat.check@example.com", "0512", "abcd");
        press(activity);
        assertTrue(shook(activity, R.id.img_sign_up_avatar));

        // A first name with a space raises the full-name question, but only on the first press.
        type(activity, R.id.account_sign_up_input_first_name, "Pat Smith");
        press(activity);
        assertEquals("Is \"Pat Smith\" your first name or your full name?  Please just enter your FIRST NAME :)", newDialog());
        press(activity); // asked once: the next press goes on, to the required last name
        assertTrue(shook(activity, R.id.img_sign_up_avatar_last_name));

        type(activity, R.id.account_sign_up_input_last_name, "Smith");
        // An address without @ shakes the email image.
        type(activity, R.id.account_sign_up_input_email_address, "pat.example.com");
        press(activity);
        assertTrue(shook(activity, R.id.img_sign_up_email));

        // This differs from the confirmation only in the case of its first letter, yet it gets the
        // mismatch dialog: the two addresses are compared case-sensitively.
        type(activity, R.id.account_sign_up_input_email_address, "Pat.check@example.com");
        press(activity);
        assertTrue(newDialog().startsWith("The email addresses you entered do not match."));

        type(activity, R.id.account_sign_up_input_email_address, "pat.check@example.com");
        // Three digits fail the four-digit birthday rule with both a shake and a message.
        type(activity, R.id.account_sign_up_input_birthday, "512");
        press(activity);
        assertTrue(shook(activity, R.id.img_sign_up_birthday));
        assertTrue(newDialog().startsWith("Just enter four digits"));

        // An empty birthday passes, since the next press fails on the password instead.
        type(activity, R.id.account_sign_up_input_birthday, "");
        // A three-character password, "abc", is refused, while four characters, "abcd", get past
        // this check.
        type(activity, R.id.account_sign_up_input_password, "abc");
        press(activity);
        assertTrue(shook(activity, R.id.img_sign_up_password));

        type(activity, R.id.account_sign_up_input_password, "abcd");
        // The confirmation " abc " is refused on its own image before the two passwords are
        // compared.
        type(activity, R.id.account_sign_up_input_password_confirm, " abc ");
        press(activity);
        assertTrue(shook(activity, R.id.img_sign_up_password_confirm));

        // Same length as "abcd" but different, so the passwords-mismatch dialog appears.
        type(activity, R.id.account_sign_up_input_password_confirm, "abce");
        press(activity);
        assertTrue(newDialog().startsWith("The passwords you entered do not match."));

        // None of the rejected presses created an account on the server or stored a login.
        assertNull(AppTestSupport.server().state.account("pat.check@example.com"));
        assertFalse(AppTestSupport.prefs().getBoolean(P + "KEY_USER_LOGGED_IN", false));
    }

    @Test
    public void theServersRefusalIsShownAndNothingIsStored() {
        TabsActivity activity = AppTestSupport.launchTabs();
        // Pre-creating the address makes the server refuse the sign-up.
        AppTestSupport.server().state.newAccount("taken@example.com");
        AppTestSupport.show(activity, "AccountSignUp", new java.util.HashMap<String, String>());
        ShadowAlertDialog.reset();

        fillForm(activity, "Kim", "taken@example.com", "", "secret1");
        press(activity);
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("An account already exists for taken@example.com. Please sign in.", newDialog());
        // After a refusal the button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.button_account_sign_up).isEnabled());
        assertFalse(AppTestSupport.prefs().getBoolean(P + "KEY_USER_LOGGED_IN", false));
    }

    @Test
    public void termsAndPrivacyOpensItsScreen() {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.show(activity, "AccountSignIn", new java.util.HashMap<String, String>());
        // The button is looked up on the sign-in screen, and its result is read as the next
        // started activity.
        activity.findViewById(R.id.button_terms_privacy).performClick();
        assertEquals(TermsPrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenOfThisPartSendsALoggedOutUserToSignUpAndBack() {
        TabsActivity activity = AppTestSupport.launchTabs();
        // Each listed screen, opened with no parameters while logged out, is replaced by the
        // sign-up screen.
        for (String screen : new String[]{"LoyaltyPoints", "ReferralCode", "BalanceMoneris", "BalanceRealex", "CarWashUsage", "CarWashRfidInstructions"}) {
            AppTestSupport.show(activity, screen, null);
            Fragment fragment = current(activity);
            assertTrue(screen, fragment instanceof AccountSignUpFragment);
            // The replacement's arguments hold the map that records which screen to return to and
            // which description to show.
            Map<?, ?> map = (Map<?, ?>) fragment.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            assertEquals(screen, map.get(P + "KEY_PRE_LOGIN_FRAGMENT_ID"));
            assertNotNull(map.get(P + "KEY_ACCOUNT_SIGN_UP_DESCRIPTION"));
        }
    }
}
