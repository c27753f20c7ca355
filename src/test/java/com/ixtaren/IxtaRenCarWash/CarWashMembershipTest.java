/*
 * Robolectric tests for the membership entry screen, its welcome step and the member wash code
 * screen. becomeMember stores a paid plan for the account on the test server and reloads content,
 * which is how the app learns of membership; wash builds the code screen's arguments. The entry
 * screen routes by sign-in, then by a stored code, then by whether a plan exists. The code screen
 * asks the server for a code, stores it in preferences and clears it on Finished, and a server
 * error that arrives after the user has left must raise no alert.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.K;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.current;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.dialogTitle;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.lastScreen;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.logged;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.tap;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.Button;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMembershipWashCodeFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashRainCheckFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import backendstub.BackendState;

/** The membership entry and welcome screen, and the member wash code screen. */
@RunWith(RobolectricTestRunner.class)
public class CarWashMembershipTest {

    private static TabsActivity signedIn(String email, boolean member) {
        TabsActivity activity = AppTestSupport.signedIn(email);
        if (member) becomeMember(activity, email);
        return activity;
    }

    /** Test set-up only: the server holds a paid plan for the account, and the content is reloaded. */
    private static void becomeMember(TabsActivity activity, String email) {
        BackendState.VehiclePlan plan = new BackendState.VehiclePlan();
        // The plan id is built from the email, so each test's plan has its own key in the server's
        // plan map and one test cannot overwrite another's.
        plan.vehiclePlanId = "VP-" + email;
        plan.email = email;
        plan.planId = "PLAN_BASIC";
        AppTestSupport.server().state.vehiclePlans.put(plan.vehiclePlanId, plan);
        AppTestSupport.reloadContent(activity);
    }

    private static HashMap<String, String> wash(String programId) {
        HashMap<String, String> map = new HashMap<>();
        map.put(K + "KEY_SELECTED_SERVICE_ID", "S1");
        map.put(K + "KEY_SELECTED_PROGRAM_ID", programId);
        map.put(K + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        return map;
    }

    @Test
    public void openingRoutesBySignInStoredCodeAndPurchase() {
        // Signed-out users land on the account overview here, unlike the fleet and rain-check
        // entry screens, which send them to sign-in.
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.show(activity, "CarWashMembership", null);
        assertEquals("AccountOverview", lastScreen());

        AppTestSupport.signUp(activity, "mbroute@example.com");
        // A stored code takes precedence even before any plan exists. Once the code is cleared,
        // the plan routes the member to check-in.
        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE", "864200").commit();
        AppTestSupport.show(activity, "CarWashMembership", null);
        assertTrue(current(activity) instanceof CarWashMembershipWashCodeFragment);
        assertEquals("864200", text(current(activity), R.id.text_car_wash_membership_wash_code));

        becomeMember(activity, "mbroute@example.com");
        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE", "").commit();
        AppTestSupport.show(activity, "CarWashMembership", null);
        assertEquals("CarWashMembershipCheckIn", lastScreen());
    }

    @Test
    public void welcomeShowsThePrimaryPlansPriceAndContinueOnceRefreshedUnlessOnboardingIsDone() {
        TabsActivity activity = signedIn("mbwelcome@example.com", false);
        // The welcome text and the primary plan's price show at once, but Continue is enabled only
        // after the refresh, so the test waits for it before clicking.
        Fragment welcome = AppTestSupport.show(activity, "CarWashMembership", null);
        assertEquals("Wash as often as you like.", text(welcome, R.id.text_car_wash_membership_welcome_1));
        assertEquals("Just $19.99 Per Month", text(welcome, R.id.text_car_wash_membership_pricing));
        Button next = welcome.getView().findViewById(R.id.button_car_wash_membership_continue);
        AppTestSupport.waitFor(next::isEnabled);
        next.performClick();
        assertEquals("CarWashMembershipOnboarding2", lastScreen());

        // With onboarding marked complete in preferences, the entry screen skips the welcome and
        // opens the payment screen directly.
        AppTestSupport.prefs().edit().putBoolean(K + "KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", true).commit();
        AppTestSupport.show(activity, "CarWashMembership", null);
        assertEquals("CarWashMembershipPaymentStripe", lastScreen());
    }

    @Test
    public void aMemberGetsACodeAndFinishedForgetsItAfterAskingUnlessItIsAVacuum() {
        TabsActivity activity = signedIn("mbcode@example.com", true);
        Fragment screen = AppTestSupport.show(activity, "CarWashMembershipWashCode", wash("BASIC"));
        String code = AppTestSupport.waitForCode(screen, R.id.text_car_wash_membership_wash_code);
        // The server records the code with source MEMBER, the screen shows the program name from
        // the arguments, and the code is stored under the membership key.
        assertEquals("MEMBER", AppTestSupport.server().state.washCodes.get(code).get("source"));
        assertEquals("Basic Wash", text(screen, R.id.text_car_wash_membership_program_name));
        assertEquals(code, AppTestSupport.prefs().getString(K + "KEY_WASH_CODE", ""));

        screen.getView().findViewById(R.id.button_car_wash_membership_finished).performClick();
        assertEquals("Finished Your Wash?", dialogTitle());
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE", "x"));
        assertEquals("CarWashMembershipCheckIn", lastScreen());

        // A vacuum program skips the confirmation. The "x" default makes the check require the key
        // to be present with an empty value.
        screen = AppTestSupport.show(activity, "CarWashMembershipWashCode", wash("vacuum"));
        AppTestSupport.waitForCode(screen, R.id.text_car_wash_membership_wash_code);
        ShadowAlertDialog.reset();
        screen.getView().findViewById(R.id.button_car_wash_membership_finished).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE", "x"));
    }

    @Test
    public void anAccountWithoutMembershipGetsTheServersErrorWithCallSupport() {
        TabsActivity activity = signedIn("mbnone@example.com", false);
        AppTestSupport.show(activity, "CarWashMembershipWashCode", wash("BASIC"));
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Oops!", dialogTitle());
        assertEquals("You have no active membership.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The positive button on this error offers support by phone and starts a dial intent. No
        // code is stored.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(AppTestSupport.prefs().getString(K + "KEY_WASH_CODE", "").isEmpty());
    }

    @Test
    public void anErrorAnsweredAfterLeavingShowsNoAlert() {
        TabsActivity activity = signedIn("mblate@example.com", false);
        ShadowAlertDialog.reset();
        synchronized (AppTestSupport.server().state) { // the server answers once the user has left the code screen
            AppTestSupport.show(activity, "CarWashMembershipWashCode", wash("BASIC"));
            AppTestSupport.show(activity, "CarWashRainCheck", null);
        }
        // Exactly one logged response shows the reply arrived. With no alert and the rain-check
        // screen still current, that reply was ignored because the user had already left.
        AppTestSupport.waitFor(() -> logged("Web Service Response (Get Car Wash Code)") == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(current(activity) instanceof CarWashRainCheckFragment);
    }
}
