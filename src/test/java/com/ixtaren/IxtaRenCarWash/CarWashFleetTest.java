/*
 * Robolectric tests for the fleet entry screen and the fleet wash code screen. An account becomes
 * a fleet member only through joinFleet, which sets the flag on the test server and reloads the
 * app content, so routing follows the server and not local state. wash builds the arguments the
 * code screen reads: service, program, time charge and an optional pre-authorization amount. Some
 * tests hold the server state's monitor while they open and then leave the code screen, so the
 * reply lands after the user has moved on. They then check that no alert is shown, that a received
 * code is still stored and that no transaction polling happened.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.K;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.current;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.dialogTitle;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.lastScreen;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.logged;
import static com.ixtaren.IxtaRenCarWash.CarWashRainCheckTest.settle;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.tap;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.Button;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashFleetWashCodeFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashRainCheckFragment;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** The fleet entry screen (routing, invitation, Contact Us) and the fleet wash code screen. */
@RunWith(RobolectricTestRunner.class)
public class CarWashFleetTest {

    /**
     * The string passed to getAppContent to ask for a fleet content refresh. The invitation test
     * uses it to make the open fleet screen re-route once the server reports membership.
     */
    private static final String REFRESH = K + "SOURCE_CAR_WASH_FLEET_REFRESH";

    /**
     * When fleetMember is true, membership is granted before any screen is opened, so the first
     * screen already sees it.
     */
    private static TabsActivity signedIn(String email, boolean fleetMember) {
        TabsActivity activity = AppTestSupport.signedIn(email);
        if (fleetMember) joinFleet(activity, email);
        return activity;
    }

    /** Test set-up only: the server makes the account a fleet member, and the content is reloaded. */
    private static void joinFleet(TabsActivity activity, String email) {
        AppTestSupport.server().state.account(email).fleetMember = true;
        AppTestSupport.reloadContent(activity);
    }

    /**
     * An empty preAuthorizationAmount gives a plain wash code, while "20.00" makes the code screen
     * start a pre-authorized transaction and poll it. A program id of "vacuum" changes what the
     * Finished button does.
     */
    private static HashMap<String, String> wash(String programId, String preAuthorizationAmount) {
        HashMap<String, String> map = new HashMap<>();
        map.put(K + "KEY_SELECTED_SERVICE_ID", "S1");
        map.put(K + "KEY_SELECTED_PROGRAM_ID", programId);
        map.put(K + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        map.put(K + "KEY_TIME_CHARGE", "N");
        map.put(K + "KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
        return map;
    }

    @Test
    public void openingRoutesBySignInStoredCodeAndFleetMembership() {
        // Checks the routing order. A signed-out user goes to sign-in; a signed-in member with no
        // stored code goes to check-in; a code stored in preferences takes over and shows the code
        // screen with that code.
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.show(activity, "CarWashFleet", null);
        assertEquals("AccountSignIn", lastScreen());

        AppTestSupport.signUp(activity, "fleetroute@example.com");
        joinFleet(activity, "fleetroute@example.com");
        AppTestSupport.show(activity, "CarWashFleet", null);
        assertEquals("CarWashFleetCheckIn", lastScreen());

        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE_FLEET", "135790").commit();
        AppTestSupport.show(activity, "CarWashFleet", null);
        assertTrue(current(activity) instanceof CarWashFleetWashCodeFragment);
        assertEquals("135790", text(current(activity), R.id.text_car_wash_fleet_wash_code));
    }

    @Test
    public void othersSeeTheInvitationUntilTheRefreshedContentMakesThemFleetMembers() {
        TabsActivity activity = signedIn("fleetinvite@example.com", false);
        JSONObject before = AppManager.getInstance().appContent;
        Fragment fleet = AppTestSupport.show(activity, "CarWashFleet", null);
        // This check compares object identity, so it relies on a reload putting in a new content
        // object. Only after that does the invitation text reflect refreshed data.
        AppTestSupport.waitFor(() -> AppManager.getInstance().appContent != before); // the screen's own refresh has landed
        assertEquals("Ask us about a fleet account for your company's vehicles.", text(fleet, R.id.text_car_wash_fleet_invitation));
        assertFalse(text(fleet, R.id.button_car_wash_fleet_contact_us).isEmpty());

        // Only the server flag changes here, with no reloadContent. The explicit refresh request
        // is what moves the open screen on to check-in.
        AppTestSupport.server().state.account("fleetinvite@example.com").fleetMember = true;
        activity.getAppContent(REFRESH);
        AppTestSupport.waitFor(() -> "CarWashFleetCheckIn".equals(lastScreen()));
    }

    @Test
    public void contactUsWritesToTheFleetAddressIfValidElseSupportOrDials() throws Exception {
        TabsActivity activity = signedIn("fleetcontact@example.com", false);
        JSONObject before = AppManager.getInstance().appContent;
        Button contact = AppTestSupport.show(activity, "CarWashFleet", null).getView().findViewById(R.id.button_car_wash_fleet_contact_us);
        AppTestSupport.waitFor(() -> AppManager.getInstance().appContent != before);
        // This styles object is edited in place after the refresh, so each later click reads the
        // changed contact settings without another reload.
        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");

        // Contact Us starts an intent that carries the email intent in EXTRA_INTENT. With a valid
        // fleet address, that address is the recipient.
        contact.performClick();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("fleet@carwash-api.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // This value has no "@", and the expected recipient falls back to the support address.
        styles.put("fleetAccountContactEmail", "fleet.carwash-api.example");
        contact.performClick();
        email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@carwash-api.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With the contact method set to phone, the same button starts a dial intent instead of an
        // email.
        styles.put("contactUsMethod", "phone");
        contact.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
    }

    @Test
    public void aFleetMemberGetsACodeAndFinishedForgetsItAfterAskingUnlessItIsAVacuum() {
        TabsActivity activity = signedIn("fleetcode@example.com", true);
        // The code must be issued by the server with source FLEET, shown with the company name,
        // and stored, so that reopening the fleet entry screen returns to it.
        Fragment screen = AppTestSupport.show(activity, "CarWashFleetWashCode", wash("BASIC", ""));
        String code = AppTestSupport.waitForCode(screen, R.id.text_car_wash_fleet_wash_code);
        assertEquals("FLEET", AppTestSupport.server().state.washCodes.get(code).get("source"));
        assertEquals("Fleet Account (User)", text(screen, R.id.text_car_wash_fleet_company_name));
        assertEquals(code, AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_FLEET", ""));

        // For a normal program, Finished asks first. Confirming clears the stored code and returns
        // to check-in.
        screen.getView().findViewById(R.id.button_car_wash_fleet_finished).performClick();
        assertEquals("Enjoy Your Wash", dialogTitle());
        tap(AlertDialog.BUTTON_POSITIVE);
        // Reading with the default "x" means the key must still be present with an empty value; a
        // removed key would fail this check.
        assertEquals("", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_FLEET", "x"));
        assertEquals("CarWashFleetCheckIn", lastScreen());

        // With program "vacuum", Finished shows no dialog but still clears the stored code.
        screen = AppTestSupport.show(activity, "CarWashFleetWashCode", wash("vacuum", ""));
        AppTestSupport.waitForCode(screen, R.id.text_car_wash_fleet_wash_code);
        ShadowAlertDialog.reset();
        screen.getView().findViewById(R.id.button_car_wash_fleet_finished).performClick();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_FLEET", "x"));
    }

    @Test
    public void aPreAuthorizedFleetWashIsPolledUntilTheFleetAccountIsCharged() {
        TabsActivity activity = signedIn("fleetpreauth@example.com", true);
        // With an amount of 20.00, the button reads Start Cleaning and a transaction id is saved
        // at once. The button stays disabled until polling sees the charge, here $10.00 for the
        // wash time.
        Fragment screen = AppTestSupport.show(activity, "CarWashFleetWashCode", wash("BASIC", "20.00"));
        AppTestSupport.waitForCode(screen, R.id.text_car_wash_fleet_wash_code);
        Button finished = screen.getView().findViewById(R.id.button_car_wash_fleet_finished);
        assertEquals("Start Cleaning", finished.getText().toString());
        assertFalse(AppTestSupport.prefs().getString(K + "KEY_TRANSACTION_ID", "").isEmpty());

        AppTestSupport.waitFor(finished::isEnabled);
        assertEquals("Your company's fleet account has been charged $10.00 for your total wash time. Thank you for your visit!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissing the charge alert clears the transaction id and returns to check-in.
        tap(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", AppTestSupport.prefs().getString(K + "KEY_TRANSACTION_ID", "x"));
        assertEquals("CarWashFleetCheckIn", lastScreen());
    }

    @Test
    public void anAccountOutsideAFleetGetsTheServersError() {
        // A non-member is refused by the server. The server's own message is shown under "Oops!",
        // and the negative button leads back to check-in.
        TabsActivity activity = signedIn("fleetnone@example.com", false);
        AppTestSupport.show(activity, "CarWashFleetWashCode", wash("BASIC", ""));
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Oops!", dialogTitle());
        assertEquals("This account is not part of a fleet. Please contact us to set one up.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("CarWashFleetCheckIn", lastScreen());
    }

    @Test
    public void aCodeAnsweredAfterLeavingIsKeptWithoutAlertCrashOrPolling() {
        TabsActivity activity = signedIn("fleetlate@example.com", false);
        ShadowAlertDialog.reset();
        synchronized (AppTestSupport.server().state) { // the server answers once the user has left the code screen
            AppTestSupport.show(activity, "CarWashFleetWashCode", wash("BASIC", ""));
            AppTestSupport.show(activity, "CarWashRainCheck", null);
        }
        // Waits for exactly one logged response. It then checks every shown dialog, not only the
        // latest, so the refusal would be caught even if another dialog had been shown after it.
        AppTestSupport.waitFor(() -> logged("Web Service Response (Get Car Wash Code Fleet)") == 1);
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) { // the server's refusal is not shown
            assertFalse(shown instanceof AlertDialog && shadowOf((AlertDialog) shown).getMessage().toString().startsWith("This account is not part of a fleet"));
        }

        // Second round: a member with a pre-authorized wash, again answered after the user has
        // left.
        joinFleet(activity, "fleetlate@example.com");
        HashMap<String, String> preAuthorized = wash("BASIC", "20.00");
        preAuthorized.put(K + "KEY_BARCODE_PERCENT_WIDTH", "0.6");
        synchronized (AppTestSupport.server().state) {
            AppTestSupport.show(activity, "CarWashFleetWashCode", preAuthorized);
            AppTestSupport.show(activity, "CarWashRainCheck", null);
        }
        AppTestSupport.waitFor(() -> !AppTestSupport.prefs().getString(K + "KEY_TRANSACTION_ID", "").isEmpty());
        settle(2500); // past the first poll's 1.5 s, and the barcode image load
        // Zero polls on the stored transaction shows that leaving the screen kept polling from
        // ever starting, even though the wait ran past the first poll's delay.
        assertEquals(0, AppTestSupport.server().state.transactions.get(AppTestSupport.prefs().getString(K + "KEY_TRANSACTION_ID", "")).polls);
        String code = AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_FLEET", "");
        assertEquals("FLEET", AppTestSupport.server().state.washCodes.get(code).get("source"));

        AppTestSupport.show(activity, "CarWashFleetWashCode", null); // the stored code; its barcode loads after the user leaves
        assertEquals(code, text(current(activity), R.id.text_car_wash_fleet_wash_code));
        AppTestSupport.show(activity, "CarWashRainCheck", null);
        settle(2000);
        // After the late barcode load has run, the rain-check screen is still current, so the load
        // neither crashed nor pulled the user back.
        assertTrue(current(activity) instanceof CarWashRainCheckFragment);
    }
}
