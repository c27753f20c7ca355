/*
 * Walks through joining the wash club: the entry screen's routing, the overview, the disclaimer,
 * plan selection, and the billing screen's ZIP, sales tax, saved card and codes. It ends with
 * registration, both declined and paid. Most tests sign up and then show a screen with a
 * hand-built map from entryMap or basicPlanMap, so no earlier screens need walking. Card tokens
 * come from Stripe.tokenService, which declines unless a test replaces it. The @After method puts
 * the declining service back after every test. Dialog title, message, text and input helpers come
 * from MemberClubPlanTest.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.AppTestSupport.current;
import static com.ixtaren.IxtaRenCarWash.MemberClubPlanTest.enter;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.lastScreen;
import static com.ixtaren.IxtaRenCarWash.MemberClubPlanTest.message;
import static com.ixtaren.IxtaRenCarWash.MemberClubPlanTest.text;
import static com.ixtaren.IxtaRenCarWash.MemberClubPlanTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubAddBillingStripeFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubDisclaimerFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubSelectPlanFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubSummaryFragment;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import backendstub.BackendState;

/** Joining the wash club: the entry screen, the disclaimer, choosing a plan and paying for it. */
@RunWith(RobolectricTestRunner.class)
public class MemberClubJoinTest {

    /**
     * Prefix shared by every parameter and preference key used here.
     */
    private static final String P = "com.ixtaren.IxtaRenCarWash.";

    @After
    public void billingAnswersUnpaidAgain() {
        // Runs after each test, passed or failed, so a paid token service never carries into the
        // next test.
        Stripe.tokenService = Stripe.DECLINING;
    }

    @Test
    public void entryRoutesBySignInWashCodeAndPurchase() {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.show(tabs, "CarWashMemberClub", null);
        // Before sign-in the club entry goes to AccountOverview and passes CarWashMemberClub as
        // the screen to come back to after login.
        assertEquals("AccountOverview", lastScreen());
        Map preLogin = (Map) current(tabs).getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("CarWashMemberClub", preLogin.get(P + "KEY_PRE_LOGIN_FRAGMENT_ID"));

        AppTestSupport.signUp(tabs, "club-route@example.com");
        // A stored non-empty wash code routes the entry to the wash code screen.
        AppTestSupport.prefs().edit().putString(P + "KEY_WASH_CODE", "48213").commit();
        AppTestSupport.show(tabs, "CarWashMemberClub", null);
        assertEquals("CarWashMemberClubWashCode", lastScreen());

        // With the code cleared and a paid plan on the server, the entry reaches the summary only
        // after the server replies, hence the wait.
        AppTestSupport.prefs().edit().putString(P + "KEY_WASH_CODE", "").commit();
        MemberClubPlanTest.givePaidPlan("club-route@example.com", "PLAN_BASIC");
        AppTestSupport.show(tabs, "CarWashMemberClub", null);
        AppTestSupport.waitFor(() -> current(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void overviewContinueOpensTheDisclaimerOnceTheContentIsRefreshed() throws Exception {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.signUp(tabs, "club-overview@example.com");
        // An empty logo URL leaves the overview with no image to load.
        AppManager.getInstance().appContent.optJSONObject("carwashmembership").put("carWashLogoImageUrl", ""); // no logo
        Fragment club = AppTestSupport.show(tabs, "CarWashMemberClub", null);
        assertTrue(club instanceof CarWashMemberClubFragment);
        assertEquals("Wash Club", text(club.getView(), R.id.text_car_wash_member_club_title));
        assertEquals("Join the Wash Club: unlimited washes for one monthly price.", text(club.getView(), R.id.text_car_wash_member_club_overview));
        Button cont = club.getView().findViewById(R.id.button_car_wash_member_club_continue);
        // Continue is enabled only after the content refresh, so the tap waits for it.
        AppTestSupport.waitFor(cont::isEnabled);
        cont.performClick();
        Fragment disclaimer = current(tabs);
        assertTrue(disclaimer instanceof CarWashMemberClubDisclaimerFragment);
        Map map = (Map) disclaimer.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("CarWashMemberClub", map.get(P + "KEY_PREVIOUS_FRAGMENT_ID"));
        // From the overview the disclaimer gets the overview as previous screen and N for
        // discounted plans.
        assertEquals("N", map.get(P + "KEY_DISCOUNTED_PLANS"));
    }

    @Test
    public void disclaimerContinuesOnlyWhileAcknowledgedAndBackReturns() {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.signUp(tabs, "club-disclaimer@example.com");
        Fragment disclaimer = AppTestSupport.show(tabs, "CarWashMemberClubDisclaimer", entryMap());
        assertEquals("Plans renew monthly until cancelled.", text(disclaimer.getView(), R.id.text_wash_club_disclaimer));
        Switch acknowledge = disclaimer.getView().findViewById(R.id.switch_acknowledge);
        Button cont = disclaimer.getView().findViewById(R.id.button_wash_club_disclaimer_continue);
        // Continue follows the switch both ways: off, on, then off again.
        assertFalse(cont.isEnabled());
        acknowledge.setChecked(true);
        assertTrue(cont.isEnabled());
        acknowledge.setChecked(false);
        assertFalse(cont.isEnabled());
        acknowledge.setChecked(true);
        cont.performClick();
        assertTrue(current(tabs) instanceof CarWashMemberClubSelectPlanFragment);

        // Shown a second time to check that back returns to the screen named in
        // KEY_PREVIOUS_FRAGMENT_ID.
        disclaimer = AppTestSupport.show(tabs, "CarWashMemberClubDisclaimer", entryMap());
        disclaimer.getView().findViewById(R.id.img_car_wash_member_club_disclaimer_back_button).performClick();
        assertTrue(current(tabs) instanceof CarWashMemberClubFragment);
    }

    @Test
    public void selectPlanListsThePlansAndOpensBillingWithTheChosenOne() {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.signUp(tabs, "club-select@example.com");
        Fragment select = AppTestSupport.show(tabs, "CarWashMemberClubSelectPlan", entryMap());
        ListView list = select.getView().findViewById(R.id.listview_select_membership_plans);
        // The list turns visible only once the plans have loaded.
        AppTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ultimate Unlimited", text(list.getAdapter().getView(1, null, list), R.id.text_car_wash_program_name));
        // A null view at position 1 still selects the second plan, Ultimate Unlimited.
        list.performItemClick(null, 1, 1);
        Fragment billing = current(tabs);
        assertTrue(billing instanceof CarWashMemberClubAddBillingStripeFragment);
        Map map = (Map) billing.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        assertEquals("PLAN_ULTIMATE", map.get(P + "KEY_SELECTED_PLAN_ID"));
        // Billing receives the plan's id, monthly price as a string and sales tax flag, with the
        // overview kept as previous screen.
        assertEquals("34.99", map.get(P + "KEY_SELECTED_PLAN_MONTHLY_PRICE"));
        assertEquals("Y", map.get(P + "KEY_SELECTED_PLAN_APPLY_SALES_TAX"));
        assertEquals("CarWashMemberClub", map.get(P + "KEY_PREVIOUS_FRAGMENT_ID"));
        assertEquals("Ultimate Unlimited", text(billing.getView(), R.id.text_car_wash_membership_plan_name));
    }

    @Test
    public void billingAsksForTheZipAndAddsItsSalesTax() {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.signUp(tabs, "club-tax@example.com");
        Fragment billing = AppTestSupport.show(tabs, "CarWashMemberClubAddBillingStripe", basicPlanMap());
        // Before a ZIP is known the amount shows the monthly price alone.
        assertEquals("$19.99 Per Month", text(billing.getView(), R.id.text_car_wash_membership_plan_amount));
        assertEquals("My Member Vehicle", text(billing.getView(), R.id.text_car_wash_membership_vehicle_description));
        assertEquals("Please select a card", text(billing.getView(), R.id.text_car_wash_membership_payment_method));
        // With no billing ZIP stored, the screen opens the ZIP dialog by itself.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog zip = ShadowAlertDialog.getLatestAlertDialog();
        // Four digits fail the five-digit check; the same dialog takes the next attempt.
        enter(zip, R.id.input_zip_code, "6060");
        zip.findViewById(R.id.button_zip_code_done).performClick();
        assertEquals("Please be sure to enter a valid 5 digit ZIP code in order to save it.", message());

        enter(zip, R.id.input_zip_code, "60601");
        zip.findViewById(R.id.button_zip_code_done).performClick();
        AppTestSupport.waitFor(() -> text(billing.getView(), R.id.text_car_wash_membership_plan_amount).contains("Sales Tax"));
        // The tax fits the rate 0.0625 that the paid test records for this ZIP: 19.99 × 0.0625 ≈
        // 1.249, shown as $1.25. The ZIP also lands on the server account, and Register stays
        // disabled with no card.
        assertEquals("$19.99 Per Month (+ $1.25 Sales Tax)", text(billing.getView(), R.id.text_car_wash_membership_plan_amount));
        assertEquals("60601", AppTestSupport.server().state.account("club-tax@example.com").billingZipCode);
        assertFalse(billing.getView().findViewById(R.id.button_car_wash_member_club_register).isEnabled());
    }

    @Test
    public void aSecondCardSavedIsTheOneShownWhenTheScreenComesBack() {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.signUp(tabs, "club-cards@example.com");
        AppTestSupport.prefs().edit().putString(P + "KEY_BILLING_ZIP_CODE", "60601").commit();
        Fragment billing = AppTestSupport.show(tabs, "CarWashMemberClubAddBillingStripe", basicPlanMap());
        enterCard(billing.getView());
        enterZip("60601");
        AppTestSupport.waitFor(() -> text(billing.getView(), R.id.text_car_wash_membership_plan_amount).contains("Sales Tax"));
        // Saves a second card with another number; the newly shown screen must show that one, by
        // brand and last four digits.
        enterCard(billing.getView(), "5555555555554444");
        Fragment again = AppTestSupport.show(tabs, "CarWashMemberClubAddBillingStripe", basicPlanMap());
        assertEquals("MasterCard (**** 4444)", text(again.getView(), R.id.text_car_wash_membership_payment_method));
    }

    @Test
    public void referralAndCouponCodesAreCheckedByTheServer() {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.signUp(tabs, "club-codes@example.com");
        AppTestSupport.prefs().edit().putString(P + "KEY_BILLING_ZIP_CODE", "60601").commit();
        Fragment billing = AppTestSupport.show(tabs, "CarWashMemberClubAddBillingStripe", basicPlanMap());
        // Each row holds kind, code, expected title and expected message. Empty codes are refused
        // in the app with Oops; the others are checked by the server and answered with Error.
        String[][] cases = {
                {"coupon", "", "Oops!", "Please be sure to enter a coupon code in order to save it."},
                {"coupon", "BOGUS", "Error", "The coupon code BOGUS is not valid."},
                {"referral", "", "Oops!", "Please be sure to enter a referral code in order to save it."},
                {"referral", "NOPE", "Error", "The referral code NOPE is not valid."},
                {"referral", "codes-own", "Error", "You cannot use your own referral code."}};
        // The own referral code is known only after sign-up, so the fifth row gets it here.
        cases[4][1] = AppTestSupport.server().state.account("club-codes@example.com").referralCode;
        for (String[] c : cases) {
            enterCode(billing, c[0], c[1]);
            AppTestSupport.waitFor(() -> c[2].equals(title()));
            assertEquals(c[3], message());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // No refused code is saved, so the coupon field still shows its prompt.
        assertEquals("Enter to save", text(billing.getView(), R.id.text_coupon_code_value));
        enterCode(billing, "coupon", "WELCOME5");
        enterCode(billing, "referral", "DANA5");
        // Both valid codes are accepted by the server and then shown in their fields.
        AppTestSupport.waitFor(() -> text(billing.getView(), R.id.text_referral_code_value).equals("DANA5")
                && text(billing.getView(), R.id.text_coupon_code_value).equals("WELCOME5"));
    }

    @Test
    public void registerIsDeclinedByTheBillingStandInAndNothingIsRecorded() {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.signUp(tabs, "club-unpaid@example.com");
        Fragment billing = readyToRegister(tabs);
        // Register opens a terms dialog first; accepting it starts the payment.
        billing.getView().findViewById(R.id.button_car_wash_member_club_register).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your card is charged monthly until you cancel. Cancel any time in the app.", ((android.widget.TextView) terms.findViewById(R.id.wash_club_term_conditions_text)).getText().toString());
        terms.findViewById(R.id.button_wash_club_term_conditions_accept).performClick();
        // With the declining service the payment error is shown, the server holds no plan or
        // subscription for this email, and Register is enabled again.
        AppTestSupport.waitFor(() -> "Error".equals(title()));
        assertEquals("The following error occurred when processing your payment: Your card was declined. Please try again or contact support if the error continues.", message());
        BackendState state = AppTestSupport.server().state;
        assertTrue(state.activePlans("club-unpaid@example.com").isEmpty());
        for (BackendState.Subscription s : state.subscriptions.values()) assertFalse(s.email.equals("club-unpaid@example.com"));
        assertTrue(billing.getView().findViewById(R.id.button_car_wash_member_club_register).isEnabled());
    }

    @Test
    public void registerWithAPaidTokenSavesTheSubscriptionAndShowsTheSummary() {
        TabsActivity tabs = AppTestSupport.launchTabs();
        AppTestSupport.signUp(tabs, "club-paid@example.com");
        // Replaces the token service with one that succeeds at once with a fixed token.
        Stripe.tokenService = (card, callback) -> callback.onSuccess(new Token("tok_paid_by_test"));
        Fragment billing = readyToRegister(tabs);
        enterCode(billing, "coupon", "WELCOME5");
        AppTestSupport.waitFor(() -> text(billing.getView(), R.id.text_coupon_code_value).equals("WELCOME5"));
        billing.getView().findViewById(R.id.button_car_wash_member_club_register).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_wash_club_term_conditions_accept).performClick();
        AppTestSupport.waitFor(() -> "Registration Complete!".equals(title()));
        assertTrue(message().contains("you are now subscribed to Basic Unlimited."));

        BackendState state = AppTestSupport.server().state;
        // The plan, subscription and purchased flag arrive after the completion dialog, so each is
        // waited for.
        AppTestSupport.waitFor(() -> !state.activePlans("club-paid@example.com").isEmpty());
        BackendState.VehiclePlan plan = state.activePlans("club-paid@example.com").get(0);
        assertEquals("PLAN_BASIC", plan.planId);
        BackendState.Subscription subscription = state.subscriptions.get(plan.subscriptionId);
        AppTestSupport.waitFor(() -> "Y".equals(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased")));
        assertEquals("WELCOME5", subscription.couponCode);
        // The subscription records the coupon and the ZIP's tax rate, the coupon is marked used,
        // and a preference flags an active subscription.
        assertEquals("0.0625", subscription.salesTaxRate);
        assertTrue(state.account("club-paid@example.com").usedCoupons.contains("WELCOME5"));
        assertEquals("Y", AppTestSupport.prefs().getString(P + "KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", ""));

        // The completion dialog's neutral button opens the summary, which lists the new plan once
        // loaded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Fragment summary = current(tabs);
        assertTrue(summary instanceof CarWashMemberClubSummaryFragment);
        ListView list = summary.getView().findViewById(R.id.listview_vehicles_plans);
        AppTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Basic Unlimited", text(list.getAdapter().getView(0, null, list), R.id.text_membership_plan));
    }

    // ------------------------------------------------------------------------------------------

    private static HashMap<String, String> entryMap() {
        // Parameters the overview hands on: the previous screen, no discounted plans, an empty
        // RFID tag number.
        HashMap<String, String> map = new HashMap<>();
        map.put(P + "KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
        map.put(P + "KEY_DISCOUNTED_PLANS", "N");
        map.put(P + "KEY_RFID_TAG_NUMBER", "");
        return map;
    }

    /** What the plan screen hands on for the seed's Basic Unlimited plan. */
    private static HashMap<String, String> basicPlanMap() {
        // Builds on entryMap, so billing also gets the previous screen id and the discount flag.
        HashMap<String, String> map = entryMap();
        map.put(P + "KEY_SELECTED_PLAN_ID", "PLAN_BASIC");
        map.put(P + "KEY_SELECTED_PLAN_NAME", "Basic Unlimited");
        map.put(P + "KEY_SELECTED_PLAN_MONTHLY_PRICE", "19.99");
        map.put(P + "KEY_SELECTED_PLAN_APPLY_SALES_TAX", "Y");
        return map;
    }

    /** The billing screen with a card entered and the ZIP's sales tax known, REGISTER enabled. */
    private static Fragment readyToRegister(TabsActivity tabs) {
        AppTestSupport.prefs().edit().putString(P + "KEY_BILLING_ZIP_CODE", "60601").commit();
        Fragment billing = AppTestSupport.show(tabs, "CarWashMemberClubAddBillingStripe", basicPlanMap());
        // Card entry begins only once AppManager holds a customer.
        AppTestSupport.waitFor(() -> AppManager.getInstance().stripeCustomer != null);
        enterCard(billing.getView());
        enterZip("60601");
        // The default card number ends in 4242 and is shown as Visa.
        assertEquals("Visa (**** 4242)", text(billing.getView(), R.id.text_car_wash_membership_payment_method));
        // Register is enabled only once both the card and the tax are known.
        AppTestSupport.waitFor(billing.getView().findViewById(R.id.button_car_wash_member_club_register)::isEnabled);
        return billing;
    }

    /** Types a test card into the card entry view and taps its done text. */
    static void enterCard(View screen) {
        enterCard(screen, "4242424242424242");
    }

    static void enterCard(View screen, String number) {
        // Tapping the payment method image opens the card widget, whose first three children take
        // number, expiry and CVC in that order.
        screen.findViewById(R.id.img_select_payment_method).performClick();
        ViewGroup widget = screen.findViewById(R.id.card_input_widget);
        String[] fields = {number, "12/39", "123"};
        // Fields are filled by child index, so the widget's child order must match the fields
        // array.
        for (int i = 0; i < fields.length; i++) ((EditText) widget.getChildAt(i)).setText(fields[i]);
        assertEquals("Save Card", text(screen, R.id.text_stripe_card_widget_done));
        screen.findViewById(R.id.text_stripe_card_widget_done).performClick();
    }

    /** Fills in and closes the billing ZIP dialog on screen. */
    static void enterZip(String zip) {
        // Uses the AlertDialog shown last, so callers must have the ZIP dialog open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        enter(dialog, R.id.input_zip_code, zip);
        dialog.findViewById(R.id.button_zip_code_done).performClick();
    }

    private static void enterCode(Fragment billing, String kind, String code) {
        // kind picks the coupon ids when it equals "coupon" and the referral ids for any other
        // value.
        billing.getView().findViewById(kind.equals("coupon") ? R.id.img_enter_coupon_code : R.id.img_enter_referral_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        enter(dialog, kind.equals("coupon") ? R.id.input_coupon_code : R.id.input_referral_code, code);
        dialog.findViewById(kind.equals("coupon") ? R.id.button_coupon_code_done : R.id.button_referral_code_done).performClick();
    }
}
