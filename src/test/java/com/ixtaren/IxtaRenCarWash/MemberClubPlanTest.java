/*
 * Drives the member club screens under Robolectric against a stub backend whose state the tests
 * edit directly. Each test seeds a paid plan on the server, signs the member up, shows the summary
 * through the tab activity, then taps views and checks fragments, dialogs, preferences and server
 * records. The helpers build on each other: member seeds and signs up, showSummary waits for the
 * plan list, changePlan opens the update screen from row 0, openCancel goes on to the cancel
 * screen, and openEmailForm and confirmEmail fill its email dialog. hold swaps a server route for
 * one that blocks on a latch, so a test can leave a screen before the answer arrives. title and
 * message read the most recently created AlertDialog, so their result depends on the order in
 * which dialogs were opened.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.AppTestSupport.logged;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.current;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.lastScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubCancelPlanFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubSummaryFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubUpdateBillingStripeFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubUpdatePlanFragment;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backendstub.BackendServer;
import backendstub.BackendState;

/** The member's plans: the summary, START WASHING, changing the plan and its billing, cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class MemberClubPlanTest {

    /**
     * Preference and bundle-map keys are this package name followed by the key name, for example P
     * + "KEY_BILLING_ZIP_CODE".
     */
    private static final String P = "com.ixtaren.IxtaRenCarWash.";
    /**
     * Path of the cancel endpoint; the failure test replaces its route and then puts the saved one
     * back.
     */
    private static final String CANCEL = "/ws/mobile/cancelvehicleplan.php";

    @Test
    public void summaryListsTheAccountsPlansAndOneSelectsItself() {
        TabsActivity tabs = member("club-summary@example.com", "PLAN_BASIC");
        Fragment summary = showSummary(tabs);
        ListView list = summary.getView().findViewById(R.id.listview_vehicles_plans);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The row is built fresh from the adapter with no recycled view, so the test reads what
        // the adapter renders for position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Toyota Corolla Blue", text(row, R.id.text_vehicle_description));
        assertEquals("Basic Unlimited", text(row, R.id.text_membership_plan));
        // With only one plan on the account, that row is selected without a tap, as the checkmark
        // shows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_selected_checkmark).getVisibility());
        assertEquals("Welcome, Test!", text(summary.getView(), R.id.text_car_wash_member_club_summary_welcome));
    }

    @Test
    public void startWashingCapturesTheMissingZipOnceThenChecksIn() {
        TabsActivity tabs = member("club-start@example.com", "PLAN_BASIC");
        Fragment summary = showSummary(tabs);
        summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing).performClick();
        AlertDialog zipDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Three digits fail the five-digit check, so the dialog stays open and shows the message
        // instead of saving.
        enter(zipDialog, R.id.input_zip_code, "606");
        zipDialog.findViewById(R.id.button_zip_code_done).performClick();
        assertEquals("Please be sure to enter a valid 5 digit ZIP code in order to save it.", message());
        assertTrue(zipDialog.isShowing());

        enter(zipDialog, R.id.input_zip_code, "60601");
        zipDialog.findViewById(R.id.button_zip_code_done).performClick();
        // Saving the valid ZIP and opening check-in happen asynchronously, so the test polls the
        // last logged screen rather than asserting at once.
        AppTestSupport.waitFor(() -> "CarWashMemberClubCheckIn".equals(lastScreen()));
        // The accepted ZIP ends up both on the server account and in local preferences.
        assertEquals("60601", AppTestSupport.server().state.account("club-start@example.com").billingZipCode);
        assertEquals("60601", AppTestSupport.prefs().getString(P + "KEY_BILLING_ZIP_CODE", ""));
    }

    @Test
    public void startWashingWithTwoPlansAsksForASelection() {
        TabsActivity tabs = member("club-two@example.com", "PLAN_BASIC");
        // A second paid plan on the same seeded vehicle gives the summary two rows and leaves
        // neither selected.
        givePaidPlan("club-two@example.com", "PLAN_BASIC_2ND");
        // With a ZIP already saved, START WASHING goes past the ZIP prompt and reaches the
        // plan-selection check.
        AppTestSupport.prefs().edit().putString(P + "KEY_BILLING_ZIP_CODE", "60601").commit();
        Fragment summary = showSummary(tabs);
        ListView list = summary.getView().findViewById(R.id.listview_vehicles_plans);
        assertEquals(2, list.getAdapter().getCount());
        View start = summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing);
        start.performClick();
        // With two plans and no row chosen, START WASHING only shows this message and stays on the
        // summary.
        assertEquals("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.", message());

        // Tapping row 1 selects it; the second START WASHING then opens check-in without any wait.
        list.getAdapter().getView(1, null, list).performClick();
        start.performClick();
        assertEquals("CarWashMemberClubCheckIn", lastScreen());
    }

    @Test
    public void addVehiclePlanOffersTheDiscountedPlansToAMember() {
        TabsActivity tabs = member("club-add@example.com", "PLAN_BASIC");
        Fragment summary = showSummary(tabs);
        summary.getView().findViewById(R.id.button_add_vehicle_plan).performClick();
        Fragment disclaimer = current(tabs);
        // The next screen gets its parameters as a serializable map stored under
        // BUNDLE_PARAMETERS_MAP in its arguments.
        Map map = (Map) disclaimer.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The member already holds a plan, so the discounted plans are requested with "Y".
        assertEquals("Y", map.get(P + "KEY_DISCOUNTED_PLANS"));
        // The previous-screen id tells the disclaimer where the flow came from.
        assertEquals("CarWashMemberClubSummary", map.get(P + "KEY_PREVIOUS_FRAGMENT_ID"));
    }

    @Test
    public void changingThePlanIsBilledToTheSavedCardAndUpdatesTheVehiclePlan() throws Exception {
        TabsActivity tabs = member("club-change@example.com", "PLAN_BASIC");
        BackendState.Account account = AppTestSupport.server().state.account("club-change@example.com");
        // A customer id and one saved card let the billing screen show that card instead of asking
        // for card entry.
        account.stripeCustomerId = "cus_change";
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("id", "card_saved");
        card.put("brand", "Visa");
        card.put("last4", "1881");
        account.cards.add(card);
        AppTestSupport.prefs().edit().putString(P + "KEY_BILLING_ZIP_CODE", "60601").commit();

        Fragment updatePlan = changePlan(tabs);
        Button cont = updatePlan.getView().findViewById(R.id.button_update_plan_continue);
        ListView plans = updatePlan.getView().findViewById(R.id.listview_membership_plans);
        // Continue stays disabled until a plan row is tapped.
        assertEquals(2, plans.getAdapter().getCount());
        assertFalse(cont.isEnabled());
        // Row 1 is the plan the member moves to; the server later reports it as Ultimate
        // Unlimited.
        plans.getAdapter().getView(1, null, plans).performClick();
        assertTrue(cont.isEnabled());
        cont.performClick();

        Fragment billing = current(tabs);
        assertTrue(billing instanceof CarWashMemberClubUpdateBillingStripeFragment);
        Button register = billing.getView().findViewById(R.id.button_car_wash_member_club_register);
        // REGISTER is enabled only once the billing screen has loaded the card and the price, so
        // the test waits for it.
        AppTestSupport.waitFor(register::isEnabled);
        assertEquals("Visa (**** 1881)", text(billing.getView(), R.id.text_car_wash_membership_payment_method));
        assertEquals("$34.99 Per Month (+ $2.19 Sales Tax)", text(billing.getView(), R.id.text_car_wash_membership_plan_amount));
        register.performClick();
        // The card line tapped while the charge is under way: REGISTER stays disabled
        billing.getView().findViewById(R.id.text_car_wash_membership_payment_method).performClick();
        assertFalse(register.isEnabled());
        // The success dialog appears only after the charge and the plan update answer.
        AppTestSupport.waitFor(() -> "Update Complete!".equals(title()));
        // The test keeps this server object and polls its planName, because the server updates the
        // same record in place.
        BackendState.VehiclePlan plan = AppTestSupport.server().state.activePlans("club-change@example.com").get(0);
        AppTestSupport.waitFor(() -> plan.planName.equals("Ultimate Unlimited"));
        // The neutral button on the success dialog takes the member back to the summary.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(current(tabs) instanceof CarWashMemberClubSummaryFragment);

        // Back to Basic, the screen left before the charge answers: the plan is still updated, nothing is shown
        updatePlan = changePlan(tabs);
        plans = updatePlan.getView().findViewById(R.id.listview_membership_plans);
        // Row 0 is Basic, the plan the member started on.
        plans.getAdapter().getView(0, null, plans).performClick();
        updatePlan.getView().findViewById(R.id.button_update_plan_continue).performClick();
        Button registerAgain = current(tabs).getView().findViewById(R.id.button_car_wash_member_club_register);
        AppTestSupport.waitFor(registerAgain::isEnabled);
        // The latest dialog is captured before the charge, so the test can later check that no new
        // dialog was created.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The subscription-update answer is held until the test has left the billing screen.
        CountDownLatch charge = hold("/ws/mobile/stripesubscribecustomerupdate.php");
        registerAgain.performClick();
        // The screen is replaced before the latch opens, so the answer arrives after the billing
        // fragment is gone.
        AppTestSupport.show(tabs, "CarWashMemberClubSummary", null);
        charge.countDown();
        AppTestSupport.waitFor(() -> plan.planName.equals("Basic Unlimited"));
        // Identity comparison: the dialog captured before the charge is still the latest, so no
        // dialog was created after the screen was left.
        assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void changingThePlanWithANewCardIsDeclinedAndChangesNothing() {
        TabsActivity tabs = member("club-declined@example.com", "PLAN_BASIC");
        AppTestSupport.prefs().edit().putString(P + "KEY_BILLING_ZIP_CODE", "60601").commit();
        Fragment updatePlan = changePlan(tabs);
        ListView plans = updatePlan.getView().findViewById(R.id.listview_membership_plans);
        plans.getAdapter().getView(1, null, plans).performClick();
        updatePlan.getView().findViewById(R.id.button_update_plan_continue).performClick();
        Fragment billing = current(tabs);
        // No card is saved, so a card and ZIP are typed in with the join test's helpers, and the
        // stub declines that card.
        MemberClubJoinTest.enterCard(billing.getView());
        MemberClubJoinTest.enterZip("60601");
        Button register = billing.getView().findViewById(R.id.button_car_wash_member_club_register);
        AppTestSupport.waitFor(register::isEnabled);
        register.performClick();
        AppTestSupport.waitFor(() -> "Error".equals(title()));
        assertEquals("The following error occurred when processing your payment: Your card was declined. Please try again or contact support if the error continues.", message());
        // After the decline the server still holds the original plan id.
        assertEquals("PLAN_BASIC", AppTestSupport.server().state.activePlans("club-declined@example.com").get(0).planId);
    }

    @Test
    public void cancelPlanChoosesTheScreenOrAnEmailAsTheStylesSay() throws Exception {
        TabsActivity tabs = member("club-method@example.com", "PLAN_BASIC");
        Fragment updatePlan = changePlan(tabs);
        // Under the default styles, Cancel opens the in-app cancel screen.
        updatePlan.getView().findViewById(R.id.button_cancel_plan).performClick();
        assertTrue(current(tabs) instanceof CarWashMemberClubCancelPlanFragment);

        updatePlan = changePlan(tabs);
        // The loaded app content is changed in place, so the next tap reads the email method
        // without a reload.
        AppManager.getInstance().appContent.getJSONObject("styles").put("cancelMembershipMethod", "email");
        updatePlan.getView().findViewById(R.id.button_cancel_plan).performClick();
        // The app starts a chooser, and the email intent itself is carried inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject carries the member's first name, which is the same "Test" shown in the
        // summary's welcome text.
        assertEquals("Cancellation Request from Test", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@carwash-api.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void cancelFormAcceptsOnlyTheAccountsConfirmedEmailThenCancels() {
        TabsActivity tabs = member("club-cancel@example.com", "PLAN_BASIC");
        Fragment cancel = openCancel(tabs);
        Button cancelButton = cancel.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan);
        // The cancel button stays disabled until an email has been confirmed.
        assertFalse(cancelButton.isEnabled());
        // An empty address, one without @, and another account's address each get the same
        // message; the form is dismissed each time so the next pass opens a new dialog.
        for (String wrong : new String[] {"", "cancel.example.com", "club-other@example.com"}) {
            AlertDialog form = openEmailForm(cancel, wrong);
            form.findViewById(R.id.button_cancel_plan_member_done).performClick();
            assertEquals("Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.", message());
            form.dismiss();
        }
        assertFalse(cancelButton.isEnabled());

        // Different letter case is accepted, so the match ignores case, and the address is shown
        // exactly as typed.
        confirmEmail(cancel, "Club-Cancel@Example.com");
        assertEquals("Club-Cancel@Example.com", text(cancel.getView(), R.id.text_car_wash_membership_email));
        assertTrue(cancelButton.isEnabled());
        cancelButton.performClick();
        AppTestSupport.waitFor(() -> "Cancellation Complete!".equals(title()));
        // The message is built from the plan name, the vehicle description and its plate.
        assertEquals("Your Basic Unlimited plan for your Toyota Corolla Blue (ABC123) is now cancelled and billing has stopped.", message());
        assertTrue(AppTestSupport.server().state.activePlans("club-cancel@example.com").isEmpty());
        // Cancelling the only plan sets the active-subscription tag preference to "N".
        assertEquals("N", AppTestSupport.prefs().getString(P + "KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(current(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelFailuresShowTheReasonAndGiveTheButtonBack() throws Exception {
        TabsActivity tabs = member("club-refused@example.com", "PLAN_BASIC");
        Fragment cancel = openCancel(tabs);
        confirmEmail(cancel, "club-refused@example.com");
        // The plan is marked cancelled directly on the server, so the cancel request is refused
        // with a reason.
        AppTestSupport.server().state.activePlans("club-refused@example.com").get(0).cancelled = true;
        Button cancelButton = cancel.getView().findViewById(R.id.button_car_wash_member_club_cancel_plan);
        cancelButton.performClick();
        AppTestSupport.waitFor(() -> "Error".equals(title()));
        assertEquals("This plan is already cancelled.", message());
        // After the refusal the button is enabled again, so the member can retry.
        assertTrue(cancelButton.isEnabled());

        // The current endpoint is saved so the finally block can restore it even if an assertion
        // fails.
        BackendServer.Endpoint cancelService = AppTestSupport.server().route(CANCEL);
        // This route throws instead of answering, which reaches the app as a server failure.
        AppTestSupport.server().route(CANCEL, r -> {
            throw new IllegalStateException("the server is down");
        });
        try {
            cancelButton.performClick();
            // Right after the click the button is disabled while the request is in flight.
            assertFalse(cancelButton.isEnabled());
            // The button comes back only after the failure has been handled, so the test waits for
            // it before reading the message.
            AppTestSupport.waitFor(cancelButton::isEnabled);
            assertEquals("An unexpected error occurred when processing your request. Please contact us at support@carwash-portal.example to resolve this issue.", message());
        } finally {
            AppTestSupport.server().route(CANCEL, cancelService);
        }
    }

    @Test
    public void plansThatAnswerAfterTheScreenWasLeftAreDropped() throws Exception {
        TabsActivity tabs = member("club-left@example.com", "PLAN_BASIC");
        ListView list = showSummary(tabs).getView().findViewById(R.id.listview_vehicles_plans);
        // The plans request is held so its answer arrives after the update screen has been
        // replaced.
        CountDownLatch plans = hold("/ws/mobile/getcarwashmemberplans.php");
        list.getAdapter().getView(0, null, list).findViewById(R.id.text_membership_change_plan).performClick();
        assertTrue(current(tabs) instanceof CarWashMemberClubUpdatePlanFragment);
        // Returning to the summary before the latch opens leaves no update screen to receive the
        // plans.
        AppTestSupport.show(tabs, "CarWashMemberClubSummary", null);
        plans.countDown();
        // The test passes once the response is logged; handling it after the screen has gone must
        // not throw.
        AppTestSupport.waitFor(() -> logged("Web Service Response (Get Car Wash Membership Plans)") > 0);
    }

    // ------------------------------------------------------------------------------------------

    /** Test-only: the server's answers at this path wait until the returned latch is opened. */
    static CountDownLatch hold(String path) {
        // The existing endpoint is read before it is replaced, so the wrapper can still delegate
        // to it.
        BackendServer.Endpoint endpoint = AppTestSupport.server().route(path);
        CountDownLatch latch = new CountDownLatch(1);
        AppTestSupport.server().route(path, r -> {
            // The wait is bounded at 20 seconds, so a latch that is never opened delays the answer
            // rather than blocking forever; the await result is ignored either way.
            latch.await(20, TimeUnit.SECONDS);
            return endpoint.answer(r);
        });
        return latch;
    }

    // ------------------------------------------------------------------------------------------

    /** Tabs with a signed-in member holding a plan that test code marks paid on the server. */
    static TabsActivity member(String email, String planId) {
        TabsActivity tabs = AppTestSupport.launchTabs();
        // The plan is seeded before sign-up, so it is already on the server when sign-up runs.
        givePaidPlan(email, planId);
        AppTestSupport.signUp(tabs, email);
        return tabs;
    }

    /** Test set-up only: what a paid subscription leaves on the server, for the seed's vehicle V1. */
    static BackendState.VehiclePlan givePaidPlan(String email, String planId) {
        BackendState state = AppTestSupport.server().state;
        BackendState.Subscription subscription = new BackendState.Subscription();
        // Ids come from the state's counter with a prefix, so each call gets a new subscription
        // and vehicle-plan id.
        subscription.subscriptionId = state.nextId("sub_");
        subscription.email = email;
        subscription.planId = planId;
        BackendState.VehiclePlan plan = new BackendState.VehiclePlan();
        plan.vehiclePlanId = state.nextId("VP");
        plan.email = email;
        // Every seeded plan goes on vehicle V1, so a second call adds another plan for the same
        // vehicle.
        plan.vehicleId = "V1";
        plan.planId = planId;
        // Name and discount flag are copied from the seeded plans table entry with this planId.
        plan.planName = (String) state.find("plans", "planId", planId).get("planName");
        plan.discountPlan = (String) state.find("plans", "planId", planId).get("discountPlan");
        plan.subscriptionId = subscription.subscriptionId;
        // The next billing date is set one day (86,400,000 ms) after the current time.
        plan.nextBillingDateTimeUTC = System.currentTimeMillis() + 86400000L;
        // Subscription and vehicle plan point at each other by id before both are stored.
        subscription.vehiclePlanId = plan.vehiclePlanId;
        state.subscriptions.put(subscription.subscriptionId, subscription);
        state.vehiclePlans.put(plan.vehiclePlanId, plan);
        return plan;
    }

    static Fragment showSummary(TabsActivity tabs) {
        Fragment summary = AppTestSupport.show(tabs, "CarWashMemberClubSummary", null);
        // The plan list becomes visible only after the plans load from the server, so callers get
        // a filled list.
        AppTestSupport.waitFor(() -> summary.getView().findViewById(R.id.listview_vehicles_plans).getVisibility() == View.VISIBLE);
        return summary;
    }

    private static Fragment changePlan(TabsActivity tabs) {
        ListView list = showSummary(tabs).getView().findViewById(R.id.listview_vehicles_plans);
        // The change-plan link in row 0 opens the update screen for the first plan.
        list.getAdapter().getView(0, null, list).findViewById(R.id.text_membership_change_plan).performClick();
        Fragment updatePlan = current(tabs);
        assertTrue(updatePlan instanceof CarWashMemberClubUpdatePlanFragment);
        // The update screen shows its plan list only after the plans arrive, so the wait makes the
        // rows ready for tapping.
        AppTestSupport.waitFor(() -> updatePlan.getView().findViewById(R.id.listview_membership_plans).getVisibility() == View.VISIBLE);
        return updatePlan;
    }

    private static Fragment openCancel(TabsActivity tabs) {
        // This reaches the in-app cancel screen only while the styles keep the default cancel
        // method.
        changePlan(tabs).getView().findViewById(R.id.button_cancel_plan).performClick();
        return current(tabs);
    }

    private static AlertDialog openEmailForm(Fragment cancel, String email) {
        // The chevron beside the email line opens the email dialog; the text is entered but not
        // submitted.
        cancel.getView().findViewById(R.id.img_chevron_car_wash_membership_email).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        enter(form, R.id.input_cancel_plan_member_email, email);
        return form;
    }

    private static void confirmEmail(Fragment cancel, String email) {
        openEmailForm(cancel, email).findViewById(R.id.button_cancel_plan_member_done).performClick();
        // Done opens a confirmation dialog, whose positive button accepts the address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted to the main looper runs here, so the screen shows the confirmed email before
        // the caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }


    static void enter(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This returns null when there is no dialog or the latest one has been dismissed, so
        // polling for a title waits for a dialog that is showing.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message() {
        // This reads the latest dialog even if it is dismissed; String.valueOf turns a missing
        // message into "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
