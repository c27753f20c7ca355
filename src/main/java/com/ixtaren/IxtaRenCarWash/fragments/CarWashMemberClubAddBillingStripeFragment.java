/*
 * Runs the checkout screen for a membership plan. It shows the chosen plan, vehicle, referral
 * code, coupon code and payment card, gets a billing ZIP for sales tax, and then subscribes the
 * user through Stripe and several web service calls. refreshView is the hub: dialogs, card widget
 * events, broadcasts and web service answers update fields or AppManager state and then call it to
 * redraw the rows and decide whether register is enabled. Registration is a chain of asynchronous
 * steps: reminder and terms dialogs, processRegistration, optional coupon processing,
 * processSubscription, token creation, subscribeCustomer, then processSuccessfulPayment. Plan and
 * vehicle data come from the BUNDLE_PARAMETERS_MAP argument, and user data comes from shared
 * preferences.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubAddBillingStripeFragment extends Fragment {

    /**
     * These views are found in onViewCreated and rewritten by refreshView. They are assigned only
     * on the branch where a vehicle ID is known or vehicle information is skipped. Every later
     * redraw depends on that branch having run.
     */
    TextView vehicleDescription;
    ImageView selectVehicleButton;
    TextView planMonthlyPrice;
    TextView referralCode;
    ImageView enterReferralCodeButton;
    TextView couponCode;
    ImageView enterCouponCodeButton;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    Button registerButton;

    /**
     * A new instance is created and registered in each onStart and unregistered in the matching
     * onStop, so it delivers only while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    FrameLayout frameLayout;
    /**
     * Holds the host context, which is captured at attach and cleared in onDetach. Every
     * AlertDialog builder and the keyboard manager lookup read it, so those paths need the
     * fragment to be attached.
     */
    Context context;

    /**
     * Set only after the referral service accepts a code. Null means no code, and refreshView then
     * shows the yellow prompt. After a successful payment, a non-null value is reported to the
     * referral processing service.
     */
    String referralCodeValue = null;
    /**
     * Set only after the coupon validation service accepts a code, including the auto-applied one.
     * It decides whether the coupon reminder appears and whether processRegistration runs coupon
     * processing. It is also the couponcode saved with the order, which is empty when this is
     * null.
     */
    String couponCodeValue = null;
    /**
     * Becomes true once the coupon processing service answers without error, so later register
     * attempts skip that call. An error answer sets it false, and an unparsable answer leaves it
     * as it was.
     */
    boolean couponCodeSuccessfullyProcessed = false;
    /**
     * Stays true while the startup auto-apply validation is outstanding. The coupon response
     * handler reads it to suppress error alerts for a code the user never typed.
     */
    boolean checkingCouponCodeAutoApply = false;
    /**
     * Regenerated by processRegistration on every register attempt. The coupon, subscription,
     * order and vehicle-plan requests of that attempt all send the same value.
     */
    String sTransactionId = "";
    /**
     * Set as soon as the coupon reminder is shown, so the reminder appears at most once per
     * fragment instance. The reminder's "No" button depends on this flag to get past the reminder
     * when it calls back into registerButtonPressed.
     */
    boolean couponReminderDisplayed = false;
    /**
     * Set only by a successful ZIP and sales tax answer. Until then, refreshView keeps register
     * disabled whenever the plan applies sales tax, and it requests the tax again.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * These hold the rate and amount exactly as the ZIP service returned them, and they are empty
     * until it answers. Both go to the subscription, order and vehicle-plan calls, and the rate
     * also goes to coupon processing. A positive amount adds the tax suffix to the price label.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";
    /**
     * Set when the card editor's Done is pressed. The next refreshView that applies sales tax
     * clears it and reopens the ZIP dialog, so each newly saved card leads to a new ZIP prompt.
     */
    boolean defaultSourceUpdated = false;

    /**
     * Registered in onStart, this receiver redraws the screen when the Stripe customer broadcast
     * arrives. That redraw is how a customer record stored in AppManager after the view was built
     * becomes visible on screen.
     */
    public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubAddBillingStripeFragment fragment = null;

        public CarWashMemberClubAddBillingStripeFragmentReceiver(CarWashMemberClubAddBillingStripeFragment fragment) {

            this.fragment = fragment;

        }

        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter registered in onStart lists only this action, and any other action is
            // ignored.
            if (intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                this.fragment.refreshView();

            }

        }

    }

    /**
     * On newer platforms the framework calls this overload. Its super call also invokes
     * onAttach(Activity) when the host is an Activity, so onAttachToContext can run twice, storing
     * the same object both times.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    /**
     * On older platforms only this Activity overload is called, so the context is still captured
     * there.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    /**
     * This is the only place the context field is written at attach time. onDetach is the only
     * place it is cleared.
     */
    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe, container, false); // false = do not attach the inflated view to the container

    }

    /**
     * Reads the plan name and vehicle ID from the arguments map. If a vehicle ID is present or the
     * skip style is "Y", it wires every row, the card editor and the register button. It then
     * starts the optional coupon auto-apply, sets localized labels and calls refreshView.
     * Otherwise it routes straight to the vehicle picker and leaves the view fields unassigned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");
        // The arguments must carry this map. refreshView, the request builders and the vehicle
        // picker all fetch it again from the same key each time they need it.
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String planName = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_NAME");
        final String vehicleId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");

        // Back Button
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Back returns to the plan selection screen. The same parameters map is passed
                // along, so the earlier choices go back with it.
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);

            }

        });

        // Get Vehicle/License Plate Information Configuration
        String styleValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        // Only the exact value "Y" turns skipping on. A missing style reads as an empty string and
        // gives false.
        boolean skipVehicleInformation = (!styleValue.isEmpty() && styleValue.equals("Y")) ? true : false;

        // With neither a vehicle ID nor the skip flag, the else branch opens the vehicle picker.
        // For example, an empty vehicle ID with the style set to "N" goes there.
        if ((vehicleId != null && !vehicleId.isEmpty()) || skipVehicleInformation) {

            vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // The description text and the arrow image both call the same handler. That
                    // handler does nothing when vehicle information is skipped.
                    selectVehicleButtonPressed();

                }

            });

            // The arrow is tinted white here. refreshView hides it whenever vehicle information is
            // skipped.
            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);

            // Set white color filter on "Select Vehicle" button
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));

            selectVehicleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();

                }

            });

            // Plan Description
            TextView planDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
            // The plan name is set once here. refreshView rewrites the price on every pass but
            // never rewrites this name.
            planDescription.setText(planName);

            // Plan Price
            planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

            // Referral Code
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // The referral text and its arrow both open the same referral entry dialog.
                    enterReferralCodeButtonPressed();

                }

            });

            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);

            // Set white color filter on "Add Referral Code" button
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));

            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();

                }

            });

            // Coupon Code
            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // The coupon text and its arrow both open the same coupon entry dialog.
                    enterCouponCodeButtonPressed();

                }

            });

            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);

            // Set white color filter on "Add Coupon Code" button
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));

            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();

                }

            });

            // Check Coupon Code Auto Apply
            String autoApplyCouponCode = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");

            // If the Member Wash Coupon Code Auto Apply value is available, validate the coupon code in order to automatically apply it
            if (!autoApplyCouponCode.isEmpty()) {

                Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + autoApplyCouponCode + "]");
                // Validates the configured coupon as if the user had entered it. On success it
                // becomes couponCodeValue and shows in the coupon row.
                validateCouponCode(autoApplyCouponCode);
                // The request above is only queued, and its response is delivered later on the
                // main thread, after this method returns. So setting the flag after the call still
                // comes before the handler reads it. A configured code that fails validation is
                // therefore dropped without an alert.
                checkingCouponCodeAutoApply = true;

            }

            // Payment Method
            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            cardName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // Tapping the payment row or its arrow shows or hides the card editor, then
                    // redraws the screen.
                    toggleStripeCardInputContainer();

                }

            });

            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);

            // Set white color filter on "Select Payment Method" button
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));

            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();

                }

            });

            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // The card editor starts hidden and appears only through the payment row toggle.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);

            // Every field event re-evaluates the Done label, so it switches from cancel to save as
            // soon as the widget can produce a complete card.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {

                @Override
                public void onFocusChange(String focusField) {

                    Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                    updateStripeCardInputCompleteButton();

                }

                @Override
                public void onCardComplete() {

                    Log.i("INFO", "Stripe Card Number Complete");
                    updateStripeCardInputCompleteButton();

                }

                @Override
                public void onExpirationComplete() {

                    Log.i("INFO", "Stripe Expiration Date Complete");
                    updateStripeCardInputCompleteButton();

                }

                @Override
                public void onCvcComplete() {

                    Log.i("INFO", "Stripe CVC Complete");
                    updateStripeCardInputCompleteButton();

                }

            });

            // A single control under the card editor acts as both save and cancel. Its label and
            // color come from updateStripeCardInputCompleteButton.
            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);

            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed DONE for Payment Method");
                    // The keyboard is hidden only when the activity and a focused view exist,
                    // because the window token comes from that focused view.
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (getActivity() != null && getActivity().getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // Keep the entered card available for later subscription attempts
                    if (stripeCardInputWidget.getCard() != null)
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();

                    // The card is marked as changed even when the widget produced no card and the
                    // button read cancel. So the following refreshView asks for a billing ZIP
                    // again whenever sales tax applies and a payment method is available.
                    defaultSourceUpdated = true;
                    refreshView();

                }

            });

            // Sets the initial Done label before any widget event, based on whether the widget
            // already holds a complete card.
            updateStripeCardInputCompleteButton();

            // Registration Button
            registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
            registerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed REGISTER");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // Register goes through the reminder and terms checks in registerButtonPressed
                    // before any payment work starts.
                    registerButtonPressed();

                }

            });

            // Localized Strings
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
            TextView paymentOverviewText = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
            TextView paymentCardText = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
            TextView paymentVehicleText = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
            TextView paymentPlanText = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
            TextView paymentPlanTotalText = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
            TextView referralText = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView couponText = (TextView) view.findViewById(R.id.text_coupon_code_title);

            // Retrieve Payment Overview Text Parameter from App Content, set Default value if not present
            String paymentOverviewString = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");
            String paymentOverviewValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubAddBillingOverview");
            // A non-empty washClubAddBillingOverview style replaces the localized overview text.
            // An empty one keeps the localized default.
            paymentOverviewString = (!paymentOverviewValue.isEmpty()) ? paymentOverviewValue : paymentOverviewString;

            // These labels are set once at view creation. refreshView changes only the value rows
            // and the register text.
            toolbarTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
            paymentOverviewText.setText(paymentOverviewString);
            paymentCardText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
            paymentVehicleText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
            paymentPlanText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
            paymentPlanTotalText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
            referralText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
            couponText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

            // Display Referral Code Input Sections
            styleValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWashClubReferralCodeInput");

            // The referral row is hidden only for the exact value "Y". Any other value leaves it
            // visible.
            if (styleValue.equals("Y")) {

                RelativeLayout referralRow = (RelativeLayout) view.findViewById(R.id.referral_code_row);
                referralRow.setVisibility(View.GONE);

            }

            // Refresh View Elements
            refreshView();

        }
        else {

            // A vehicle wasn't selected, send user to select it
            selectVehicleButtonPressed();

        }

    }

    /**
     * Registers the customer receiver before asking the activity for the Stripe customer. Any
     * broadcast that request leads to then finds the receiver already in place.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");
        super.onStart();

        // Register a broadcast receiver to handle web service responses
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver(this);
        // Registered on the activity, so onStop must unregister it to keep each start and stop
        // cycle balanced.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Retrieve Stripe Customer Data
        ((BaseActivity)getActivity()).stripeGetCustomer();

    }

    /**
     * Pairs with onStart, and each stop unregisters the instance that the matching start created.
     */
    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");
        super.onStop();

        // Unregister broadcast receiver
        getActivity().unregisterReceiver(broadcastReceiver);

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");
        super.onDetach();
        // From here on the context is null, so dialogs built from it only work between attach and
        // detach.
        context = null;

    }

    /**
     * Redraws every row and decides the register button's state and background. It uses the
     * current fields, AppManager's card and customer, the arguments map and style settings.
     * Register is enabled only when a card is shown and a vehicle is present or skipped. If the
     * plan applies sales tax, it also needs a saved ZIP, no fresh card change and a finished tax
     * lookup. This method may open the ZIP dialog or request the tax, and both call it again when
     * they finish.
     */
    private void refreshView() {

        Log.i("", "Refresh View...");
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String vehicleId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");
        String vehicleDescriptionNew = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_DESCRIPTION");
        String monthlyPrice = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String applySalesTax = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        final String planId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");

        // Store the color style parameter from App Content
        String buttonColorParameter = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Registration Button
        // The color of the button is controlled via the res/drawable/button_process_payment_enabled.xml and button_process_payment_disabled.xml files
        Drawable buttonBackground;

        // Starts from the disabled drawable, and later branches swap in an enabled or custom
        // background. The version check uses the themed getDrawable from Lollipop on and the
        // one-argument form before that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        else
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // Starts false and becomes true only in a card branch. The vehicle and sales tax checks
        // further down can set it back to false, so they must stay after the card branches.
        boolean registerButtonEnabled = false;

        // Card
        String cardNameNew = "Please select a card";
        // Throughout this screen, yellow marks a row that still needs input and white marks a
        // filled one.
        int cardNameColor = Color.rgb(255, 255, 0);

        // Vehicle/License Plate
        int vehicleDescriptionColor = Color.rgb(255, 255, 255);

        // Plan Price
        String perMonth = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_PER_MONTH");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Example: monthly price "29.00", symbol "$", per-month text "/mo" and tax amount "2.03"
        // give "$29 /mo (+ $2.03 Sales Tax)". With no tax yet, the label is "$29 /mo". The replace
        // call removes every ".00", so "29.50" is shown unchanged.
        String planMonthlyPriceNew = (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0)
                ? currencySymbol + monthlyPrice.replace(".00", "") + " " + perMonth + " (+ " + currencySymbol + sSalesTaxAmount + " Sales Tax)"
                : currencySymbol + monthlyPrice.replace(".00", "") + " " + perMonth;
        planMonthlyPrice.setText(planMonthlyPriceNew);

        // A card from the widget or one kept in AppManager takes priority over the customer's
        // cards on file, and the widget's card beats the saved one. processSubscription uses the
        // same order when it charges.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {

            String last4 = "";

            if (stripeCardInputWidget.getCard() != null)
                last4 = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            else
                last4 = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";

            cardNameNew = last4;
            registerButtonEnabled = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            else
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Check button style parameters to determine how button background color will be set
            boolean buttonStyleGradient = false;
            boolean buttonStyleSolid = false;

            String buttonTopLeftColorParameter = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonBottomRightColorParameter = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A gradient needs both corner colors to be present, to differ from the literal "null"
            // that optString returns for a JSON null, and to contain "rgb". For example,
            // "rgb(0,120,200)" and "rgb(0,60,100)" qualify. A hex value, or only one corner set,
            // falls through to the solid check.
            if (((buttonTopLeftColorParameter != null) && !"null".equals(buttonTopLeftColorParameter) && !buttonTopLeftColorParameter.isEmpty()) && (buttonTopLeftColorParameter.indexOf("rgb") >= 0)
                    && ((buttonBottomRightColorParameter != null) && !"null".equals(buttonBottomRightColorParameter) && !buttonBottomRightColorParameter.isEmpty()) && (buttonBottomRightColorParameter.indexOf("rgb") >= 0))
                buttonStyleGradient = true;

            // The gradient runs top to bottom, from the top-left color to the bottom-right color,
            // with 8 dp corners converted to pixels.
            if (buttonStyleGradient) {

                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonTopLeftColorParameter);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonBottomRightColorParameter);
                int []gradientColors = new int[]{topLeftColor, bottomRightColor};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonBackground = gradientDrawable;

            }
            else if (!buttonColorParameter.isEmpty() && (buttonColorParameter.indexOf("rgb") >= 0))
                buttonStyleSolid = true;

            // A solid fill from carWashMembershipActionButtonColor is used only when no gradient
            // was built. If neither style qualifies, the enabled XML drawable stays.
            if (buttonStyleSolid) {

                // Update color of the button to the style given in the App Content
                int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(buttonColorParameter);

                GradientDrawable gradientDrawable = new GradientDrawable();
                buttonBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonBackgroundColor);

            }

            cardNameColor = Color.rgb(255, 255, 255);

        }
        else if (AppManager.getInstance().stripeCustomer != null) {

            // The customer JSON is read as default_source plus sources.data, where each entry has
            // id, brand and last4.
            String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");

            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                JSONArray customerCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                String brand = null;
                String last4 = null;

                // The loop stops at the entry whose id equals default_source, so that card's brand
                // and last4 remain. With no match, it ends holding the last entry's values. For
                // example, entries A, B and C with default B show B, and an empty default_source
                // shows C.
                for (int i=0; i<customerCards.length(); i++) {

                    JSONObject cardInformation = customerCards.optJSONObject(i);

                    // Default Card
                    brand = cardInformation.optString("brand");
                    last4 = cardInformation.optString("last4");

                    String sourceId = cardInformation.optString("id");

                    if (sourceId != null && sourceId.equals(defaultSourceId))
                        break;

                }

                // brand and last4 stay null only when the data array is empty, because optString
                // never returns null. In that case the "Please select a card" text and the
                // disabled button remain.
                if (brand != null && last4 != null) {

                    cardNameNew = brand + " (**** " + last4 + ")";
                    registerButtonEnabled = true;

                    // Update color of the button via the button_process_payment_enabled.xml drawable
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                        buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);

                    }
                    else {

                        buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                    }

                    // Check button style parameters to determine how button background color will be set
                    boolean buttonStyleGradient = false;
                    boolean buttonStyleSolid = false;

                    String buttonTopLeftColorParameter = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                    String buttonBottomRightColorParameter = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

                    if (((buttonTopLeftColorParameter != null) && !"null".equals(buttonTopLeftColorParameter) && !buttonTopLeftColorParameter.isEmpty()) && (buttonTopLeftColorParameter.indexOf("rgb") >= 0)
                            && ((buttonBottomRightColorParameter != null) && !"null".equals(buttonBottomRightColorParameter) && !buttonBottomRightColorParameter.isEmpty()) && (buttonBottomRightColorParameter.indexOf("rgb") >= 0))
                        buttonStyleGradient = true;

                    if (buttonStyleGradient) {

                        int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonTopLeftColorParameter);
                        int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonBottomRightColorParameter);
                        int []gradientColors = new int[]{topLeftColor, bottomRightColor};
                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        buttonBackground = gradientDrawable;

                    }
                    else if (!buttonColorParameter.isEmpty() && (buttonColorParameter.indexOf("rgb") >= 0))
                        buttonStyleSolid = true;

                    if (buttonStyleSolid) {

                        // Update color of the button to the style given in the App Content
                        int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(buttonColorParameter);

                        GradientDrawable gradientDrawable = new GradientDrawable();
                        buttonBackground = gradientDrawable;
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        gradientDrawable.setColor(buttonBackgroundColor);

                    }

                    cardNameColor = Color.rgb(255, 255, 255);

                }

            }

        }

        // Update textview values
        cardName.setText(cardNameNew);
        cardName.setTextColor(cardNameColor);

        // Get Vehicle/License Plate Information Configuration
        String styleValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        // Uses the same skip rule as onViewCreated, read again from app content on every redraw.
        boolean skipVehicleInformation = (!styleValue.isEmpty() && styleValue.equals("Y")) ? true : false;

        // Vehicle/license plate
        if (skipVehicleInformation) {

            // When skipping, a fixed label replaces any description passed in, and the select
            // arrow is hidden below.
            vehicleDescriptionColor = Color.rgb(255, 255, 255);

            // Generate preferred description...
            vehicleDescriptionNew = "My Member Vehicle";

        }
        else if (vehicleDescriptionNew == null) {

            // Set default description and make yellow
            vehicleDescriptionNew = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
            vehicleDescriptionColor = Color.rgb(255, 255, 0);

        }
        else {

            // Description was passed in from previous view, make white
            vehicleDescriptionColor = Color.rgb(255, 255, 255);

        }

        vehicleDescription.setText(vehicleDescriptionNew);
        vehicleDescription.setTextColor(vehicleDescriptionColor);
        selectVehicleButton.setVisibility(skipVehicleInformation ? View.GONE : View.VISIBLE);

        // Referral Code
        String referralCodeText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        // The referral and coupon rows use the same localized prompt. Each turns white once a
        // validated value is stored.
        String referralCodeNew = (referralCodeValue != null) ? referralCodeValue : referralCodeText;
        int referralCodeColor = (referralCodeValue != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

        referralCode.setText(referralCodeNew);
        referralCode.setTextColor(referralCodeColor);

        // Coupon Code
        String couponCodeText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        String couponCodeNew = (couponCodeValue != null) ? couponCodeValue : couponCodeText;
        int couponCodeColor = (couponCodeValue != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);

        couponCode.setText(couponCodeNew);
        couponCode.setTextColor(couponCodeColor);

        // Disable register button if no vehicle has been provided
        if ((vehicleId == null || vehicleId.isEmpty()) && !skipVehicleInformation) {

            // This check overrides the card branches. Without a vehicle ID, and unless skipping,
            // register stays disabled with the disabled drawable.
            registerButtonEnabled = false;
            // Disable register button via the button_process_payment_disabled.xml drawable
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            else
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        }

        /* A payment method is available if a card was entered in the Stripe card input editor, the app manager credit/debit card is available,
        or a Stripe customer is on file */
        boolean paymentMethodAvailable = (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null || AppManager.getInstance().stripeCustomer != null);

        // Get Sales Tax Amount
        if (applySalesTax.equals("Y") && paymentMethodAvailable) {

            // Read from shared preferences, where processBillingZipCode stores it only after a
            // successful tax lookup.
            String billingZipCode = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", "");

            // A first visit with no saved ZIP, or a card just saved with Done, opens the ZIP
            // dialog. With a saved ZIP but no tax yet, the tax is requested directly. Once the tax
            // arrives, salesTaxCalculationComplete is true and neither branch runs, which ends the
            // redraw cycle.
            if (billingZipCode.isEmpty() || defaultSourceUpdated) {

                registerButtonEnabled = false;
                // Cleared before the dialog opens, so the redraw that follows the tax answer does
                // not open the dialog again.
                defaultSourceUpdated = false;

                // Disable register button via the button_process_payment_disabled.xml drawable
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                else
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

                // The order amount is passed as an empty string, here and in the direct request
                // below.
                displayZipCodeEntryDialog(planId, "");

            }
            else if (!salesTaxCalculationComplete) {

                registerButtonEnabled = false;
                // Disable register button via the button_process_payment_disabled.xml drawable
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                else
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

                // Its success handler sets the tax fields and calls refreshView again. On failure
                // the flag stays false, so the next redraw asks again.
                processBillingZipCode(billingZipCode, planId, "");

            }

        }

        registerButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER"));
        registerButton.setEnabled(registerButtonEnabled);
        // Enabled state and background are applied together at the end, so each branch above only
        // sets the two locals.
        registerButton.setBackground(buttonBackground);

    }

    /**
     * Runs checks before processRegistration: an optional one-time coupon reminder, then optional
     * terms acceptance. Whenever one of these dialogs is shown, this method returns at once, and
     * the dialog's buttons decide whether registration continues.
     */
    private void registerButtonPressed() {

        Log.i("INFO", "Register Button Pressed");

        // Check for a coupon reminder
        boolean couponReminderEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled").equals("Y");

        // The reminder appears only when washClubCouponReminderEnabled is "Y", no coupon is
        // applied and the reminder has not been shown yet. An empty message skips it.
        if (couponReminderEnabled && !couponReminderDisplayed && couponCodeValue == null) {

            String couponReminderMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");

            if (!couponReminderMessage.isEmpty()) {

                Log.i("INFO", "Coupon Reminder Message [" + couponReminderMessage + "]");

                AlertDialog couponReminderDialog = new AlertDialog.Builder(context).create();
                couponReminderDialog.setTitle("Missing Coupon Code");
                couponReminderDialog.setMessage(couponReminderMessage);

                couponReminderDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // Declining calls this method again. couponReminderDisplayed is already
                        // true, because it was set right after show(), which does not wait for a
                        // button. So the second pass moves on to terms or registration.
                        registerButtonPressed();

                        return;

                    }

                });

                // Agreeing only closes the dialog so the user can add a coupon. The next register
                // press skips the reminder.
                couponReminderDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        return;

                    }

                });

                couponReminderDialog.show();
                couponReminderDisplayed = true;
                return;

            }

        }

        // Check for any wash club terms and conditions
        boolean termsConditionsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsEnabled").equals("Y");

        // Terms appear only when washClubTermsConditionsEnabled is "Y" and the text is non-empty.
        // Otherwise registration starts directly.
        if (termsConditionsEnabled) {

            String termsConditionsString = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsText");

            if (!termsConditionsString.isEmpty()) {

                Log.i("INFO", "Wash Club Terms Conditions Text [" + termsConditionsString + "]");
                displayTermsConditionsDialog(termsConditionsString);
                return;

            }

        }

        processRegistration();

    }

    /**
     * Puts the button into its processing state and creates a new transaction ID. It then either
     * processes a pending coupon first or goes straight to the subscription, and processCouponCode
     * continues to processSubscription in every outcome. The button only gets its normal label and
     * state back through a later refreshView, which the failure paths call.
     */
    private void processRegistration() {

        Log.i("INFO", "Process Registration");
        registerButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_PROCESSING"));
        registerButton.setEnabled(false);
        // A fresh ID is created for each attempt, so a retry after a failed payment sends a
        // different transaction ID.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // A coupon the processing service has already accepted is not sent again on a retry after
        // a failed subscription.
        if (couponCodeValue != null && !couponCodeSuccessfullyProcessed) {

            // Invoke a web service to potentially process the coupon code...
            processCouponCode(couponCodeValue, "N");

        }
        else {

            // Coupon code has already been processed, continue on to process the normal subscription
            processSubscription();

        }

    }

    /**
     * Shows the terms text in a custom dialog. Accept starts registration and closes the dialog.
     * The close icon only dismisses it, leaving the button as it was, so register can be pressed
     * again.
     */
    private void displayTermsConditionsDialog(String termsConditionsString) {

        Log.i("INFO", "Display Terms Conditions Dialog");

        final View parentView = getView();

        // Play click sound
        parentView.playSoundEffect(SoundEffectConstants.CLICK);

        // Build customized alert dialog
        final AlertDialog termsConditionsDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, because the dialog takes the view through setView.
        final View dialogLayout = inflater.inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);

        termsConditionsDialog.setView(dialogLayout);

        // Terms Conditions Text
        TextView termsConditionsText = (TextView) dialogLayout.findViewById(R.id.wash_club_term_conditions_text);
        termsConditionsText.setText(termsConditionsString);

        Button acceptButton = (Button) dialogLayout.findViewById(R.id.button_wash_club_term_conditions_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                processRegistration();

                // Dismiss the alert box
                termsConditionsDialog.dismiss();

                return;

            }

        });

        // Close Button
        ImageView closeButton = (ImageView) dialogLayout.findViewById(R.id.button_wash_club_term_conditions_close);

        // Set gray color
        closeButton.setColorFilter(Color.rgb(200, 200, 200));

        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Dismiss the dialog
                termsConditionsDialog.dismiss();

                return;

            }

        });

        termsConditionsDialog.show();

    }

    /**
     * Asks for a billing ZIP and passes valid input to processBillingZipCode, which saves it and
     * fetches the tax. Done dismisses the dialog only on valid input. If the dialog is cancelled,
     * register stays disabled and the next redraw that applies tax opens it again.
     */
    private void displayZipCodeEntryDialog(final String planId, final String orderAmount) {

        Log.i("INFO", "Display ZIP Code Entry Dialog");

        final View parentView = getView();

        // Play click sound
        parentView.playSoundEffect(SoundEffectConstants.CLICK);

        // Build customized alert dialog
        final AlertDialog zipCodeEntryDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_billing_zip_code, null);

        zipCodeEntryDialog.setView(dialogLayout);

        Button doneButton = (Button) dialogLayout.findViewById(R.id.button_zip_code_done);

        // Update text of done button
        doneButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_DONE"));

        doneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                EditText zipCodeInput = (EditText) dialogLayout.findViewById(R.id.input_zip_code);
                String zipCode = zipCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... ZIP Code [" + zipCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the trimmed length is tested. "12345" passes, while "1234" or "123456"
                // shows the alert and leaves this dialog open for another try.
                if (zipCode.isEmpty() || (zipCode.length() != 5))
                    displayZipCodeAlert();
                else {

                    // The dialog closes only after the request is queued, and the response later
                    // redraws the screen.
                    processBillingZipCode(zipCode, planId, orderAmount);
                    zipCodeEntryDialog.dismiss();

                }

                return;

            }

        });

        zipCodeEntryDialog.show();

    }

    /**
     * Alert for a ZIP that failed the length test. The entry dialog stays open underneath it.
     */
    private void displayZipCodeAlert() {

        Log.i("INFO", "Display ZIP Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Chooses what to charge. A card from the widget or from AppManager is turned into a Stripe
     * token, while an existing customer uses its default source ID. Either one becomes the source
     * for subscribeCustomer. Token failures show an error and redraw, which resets the button.
     */
    private void processSubscription() {

        Log.i("INFO", "Process Subscription");

        Bundle bundle = getArguments();
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Subscription Plan ID
        final String planId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");

        // The widget card comes first, then AppManager's saved card. The customer on file is used
        // only when neither exists.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {

            // Create Stripe Token
            try {

                // The publishable key comes from AppManager. The token is created asynchronously,
                // and the callback decides the next step.
                Stripe stripe = new Stripe(this.context, AppManager.getInstance().getStripePublishableKey());
                Card card = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard;

                stripe.createToken(
                        card,
                        new TokenCallback() {
                            // Runs when Stripe returns a token, and the token's ID becomes the
                            // subscription source.
                            public void onSuccess(Token token) {

                                String tokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");
                                subscribeCustomer(tokenId, planId);

                            }

                            public void onError(Exception error) {

                                // Stripe's own message is embedded in the text. The refreshView
                                // that follows restores the register label and re-evaluates its
                                // enabled state.
                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();

                            }

                        });

            }
            catch (Exception e) {

                // Catches exceptions thrown while starting the token request. Failures during the
                // request itself reach onError instead.
                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                refreshView();

            }

        }
        else if (AppManager.getInstance().stripeCustomer != null) {

            // A non-empty default_source is sent as it is. The card loop runs only when it is
            // empty.
            String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");

            if (defaultSourceId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                JSONArray customerCards = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                // The loop has no break, so it ends holding the ID of the last card in the list;
                // for example, cards A, B and C give C. With no cards, or no sources object, the
                // ID stays empty and is sent that way.
                for (int i=0; i<customerCards.length(); i++) {

                    JSONObject cardInformation = customerCards.optJSONObject(i);
                    defaultSourceId = cardInformation.optString("id");

                }

            }

            // We have a registered default card, send the ID to the server for use in the subscription
            subscribeCustomer(defaultSourceId, planId);

        }

    }

    /**
     * Opens the vehicles screen unless vehicle information is skipped, in which case taps do
     * nothing. Two entries tell that screen which fragment to return to and that it belongs to the
     * membership flow.
     */
    private void selectVehicleButtonPressed() {

        Log.i("INFO", "Select Vehicle Pressed");

        // Check for Vehicle/License Plate Information Configuration
        String styleValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        boolean skipVehicleInformation = (!styleValue.isEmpty() && styleValue.equals("Y")) ? true : false;

        if (skipVehicleInformation == false) {

            // Retrieve existing parameters map
            Bundle arguments = getArguments();
            // The retrieved map gets the two extra entries and is handed to the next screen. The
            // plan and vehicle keys travel along with it.
            HashMap<String,Object> parametersMap = (HashMap<String,Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");

            // Add the ID of this fragment for the vehicles view
            parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingStripe");

            // Flag the vehicles view as part of the wash club flow
            parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_WASH_CLUB_VEHICLES", "Y");

            // Continue to add vehicle screen
            ((TabsActivity)getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);

        }

    }

    /**
     * Collects a referral code in a custom dialog. A non-empty trimmed entry goes to the server
     * and is stored only if accepted, while an empty entry shows an alert. Cancel just closes the
     * dialog.
     */
    private void enterReferralCodeButtonPressed() {

        Log.i("INFO", "Enter Referral Code Pressed");

        final View parentView = getView();

        // Play click sound
        parentView.playSoundEffect(SoundEffectConstants.CLICK);

        // Build customized alert dialog
        final AlertDialog referralCodeDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_referral_code, null);

        referralCodeDialog.setView(dialogLayout);

        // Set dialog text
        TextView referralCodeModalTitle = (TextView) dialogLayout.findViewById(R.id.referral_code_title);
        referralCodeModalTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        TextView referralCodeModalMessage = (TextView) dialogLayout.findViewById(R.id.referral_code_message);
        referralCodeModalMessage.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        final EditText referralCodeInput = (EditText) dialogLayout.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE"));

        Button cancelButton = (Button) dialogLayout.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CANCEL"));

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the dialog
                referralCodeDialog.dismiss();

                return;

            }

        });

        Button doneButton = (Button) dialogLayout.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_DONE"));

        doneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Surrounding spaces are removed, so input made only of spaces counts as empty.
                String referralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Dismiss the dialog
                referralCodeDialog.dismiss();

                // The dialog has already been dismissed, so after the alert the user reopens the
                // row to try again.
                if (referralCode.isEmpty())
                    displayMissingReferralCodeAlert();
                else {

                    // Invoke the web service to validate the referral code
                    validateReferralCode(referralCode);

                }

                return;

            }

        });

        referralCodeDialog.show();

    }

    /**
     * Shown when Done is pressed with a blank referral entry. referralCodeValue keeps its previous
     * value.
     */
    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Shows the server's own error text for a rejected code, or the generic text for failures.
     * referralCodeValue keeps its previous value.
     */
    private void displayReferralCodeErrorAlert(String msg) {

        Log.i("INFO", "Display Referral Code Error Alert [" + msg + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ERROR"));
        alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Works like the referral dialog but for coupons. On Done the input is read from the layout,
     * trimmed and passed to validateCouponCode, which sets couponCodeValue only on success.
     */
    private void enterCouponCodeButtonPressed() {

        Log.i("INFO", "Enter Coupon Code Pressed");

        final View parentView = getView();

        // Play click sound
        parentView.playSoundEffect(SoundEffectConstants.CLICK);

        // Build customized alert dialog
        final AlertDialog addCouponCodeDialog = new AlertDialog.Builder(this.context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_coupon_code, null);

        addCouponCodeDialog.setView(dialogLayout);

        // Set dialog text
        TextView couponCodeModalTitle = (TextView) dialogLayout.findViewById(R.id.coupon_code_title);
        couponCodeModalTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        TextView couponCodeModalMessage = (TextView) dialogLayout.findViewById(R.id.coupon_code_message);
        couponCodeModalMessage.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        Button cancelButton = (Button) dialogLayout.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CANCEL"));

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the dialog
                addCouponCodeDialog.dismiss();

                return;

            }

        });

        Button doneButton = (Button) dialogLayout.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_DONE"));

        doneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // The input field is looked up from the dialog layout when Done is pressed, not
                // when the dialog is built.
                EditText couponCodeInput = (EditText) dialogLayout.findViewById(R.id.input_coupon_code);
                String couponCode = couponCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss the dialog
                addCouponCodeDialog.dismiss();

                // Blank input shows an alert without calling the service.
                if (couponCode.isEmpty())
                    displayMissingCouponCodeAlert();
                else {

                    // Invoke the web service to validate the coupon code...
                    validateCouponCode(couponCode);

                }

                return;

            }

        });

        addCouponCodeDialog.show();

    }

    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Shown for rejected coupons and for failed or unreadable validation answers. couponCodeValue
     * keeps its previous value.
     */
    private void displayCouponCodeErrorAlert(String msg) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + msg + "]");
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Flips between GONE and VISIBLE, and any other state, such as INVISIBLE, becomes VISIBLE. The
     * redraw follows, so the card row matches the widget's current card.
     */
    private void toggleStripeCardInputContainer() {

        int visibility = ((stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
        stripeCardInputWidgetContainer.setVisibility(visibility);
        refreshView();

    }

    /**
     * getCard returns a card only when the widget's fields form a complete one, and null
     * otherwise. So the label reads save with a red color when a card exists, and cancel in gray
     * when not.
     */
    private void updateStripeCardInputCompleteButton() {

        String buttonText = (stripeCardInputWidget.getCard() != null) ? AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SAVE_CARD") : AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CANCEL");
        int buttonTextColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(buttonTextColor);
    }

    /**
     * Every payment failure path uses this alert, and its callers redraw afterwards to restore the
     * button.
     */
    private void displayChargeProcessingError(String msg) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + msg + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Runs after the subscription service returns a subscription ID. It creates an order ID and
     * fires the order-details, vehicle-plan and, if set, referral requests without waiting for
     * them. It then tags the user in OneSignal, records the tag in preferences, and shows a
     * confirmation whose OK leads to the summary screen.
     */
    private void processSuccessfulPayment(String stripeSubscriptionId) {

        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + stripeSubscriptionId + "]");

        // The success label replaces the processing text, and the button is not re-enabled here.
        // The order ID built next drops the first hyphen of a random UUID and keeps 10 characters,
        // all hex. For example, "1b4e28ba-2fa1-11d2-883f-0016d3cca427" becomes "1B4E28BA2F".
        registerButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_PAYMENT_SUCCESSFUL"));

        // Generate unique subscription order ID
        String uniqueReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Store the order details on the server
        Bundle bundle = getArguments();
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Subscription Plan ID
        String orderSubscriptionId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");

        // Both requests carry the Stripe subscription ID and this attempt's sTransactionId, sales
        // tax rate and sales tax amount.
        saveSubscriptionOrderDetails(uniqueReferenceId, orderSubscriptionId, stripeSubscriptionId);
        saveVehiclePlan(stripeSubscriptionId);

        // The referral is reported to the server only now, after payment, not when it was
        // validated.
        if (referralCodeValue != null)
            processReferralCode(referralCodeValue);

        // Set the active subscription OneSignal tag and shared preference values once complete
        JSONObject tags = null;

        // A JSON failure only logs. The preference flag below is written either way.
        try {

            tags = new JSONObject();
            tags.put("activeSubscription", "Y");
            OneSignal.sendTags(tags);

        }
        catch (JSONException e) {

            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");

        }

        // Remember that the active subscription tag was set
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the confirmation appears.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();

        String planName = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_NAME");
        // Only the language code "it" gets the translated message, and any other code keeps the
        // English text.
        String appLanguage = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        // Default message, in English
        String message = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + planName + ". Your order ID is " + uniqueReferenceId + ".";

        if (appLanguage.equals("it"))
            message = "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + planName + " e ora attivo, l'ID del tuo ordine e " + uniqueReferenceId + ". Riceverai il ticket del servizio direttamente nella tua casella email.";

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(message);

        // The summary screen is reached only through this button, after the dialog is dismissed.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                displayNextView();

            }

        });

        alertDialog.show();

    }

    /**
     * A general titled alert, which the sales tax lookup uses for its failures.
     */
    private void displayError(String title, String msg) {

        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + msg + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        });

        alertDialog.show();

    }

    /**
     * Passes null parameters, so the summary screen gets no plan data from here.
     */
    public void displayNextView() {

        Log.i("INFO", "Display Next View...");

        // Go to car wash membership summary view
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

    }

    /**
     * Sends a GET request that checks a referral code for the stored email. If the server returns
     * an error, its message is shown. If it accepts the code, the code is stored and the screen
     * redrawn. Network failures and unreadable answers show one generic message.
     */
    private void validateReferralCode(final String referralCode) {

        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        // Email and code are URI-encoded, and an email that was never stored is sent as an empty
        // value.
        String url = "https://www.washservice.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {

                    // getBoolean throws when "error" is missing or not a boolean value, which
                    // leads to the catch and its generic message.
                    boolean isError = response.getBoolean("error");

                    if (isError) {

                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);

                    } else {

                        // Refresh the registration screen in order to display the updated referral code
                        referralCodeValue = referralCode;
                        // The redraw shows the accepted code in white in the referral row.
                        refreshView();

                    }

                } catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            }

        };

        // Passing a null body makes JsonObjectRequest send a GET. The later requests that pass a
        // JSONObject send a POST.
        JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener)
        {
            // Each request adds the app access token header. Volley calls getHeaders when it sends
            // the request, so the token is read at that moment.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        request.setShouldCache(false); // Disable caching for the GET request
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * Checks a coupon with source MEMBER, a zero total, the stored location and email, and the
     * RFID tag from the arguments. On success the code is stored and the screen redrawn. On
     * failure an alert is shown, unless the check is the pending startup auto-apply.
     */
    private void validateCouponCode(final String couponCode) {

        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String rfidTagNumber = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RFID_TAG_NUMBER");

        // A missing tag is sent as an empty rfid value.
        if (rfidTagNumber == null)
            rfidTagNumber = "";

        // Every check from this screen sends the same fixed total of 0.00 and source MEMBER.
        String url = "https://www.washservice.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&total=0.00&source=MEMBER&rfid=" + rfidTagNumber;

        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {

                    boolean isError = response.getBoolean("error");

                    if (isError) {

                        // An error answer during the auto-apply check stays silent and leaves no
                        // coupon. An error for a user-entered code shows the server's text.
                        if (!checkingCouponCodeAutoApply) {

                            String errorMessage = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(errorMessage);

                        }

                    }
                    else {

                        // Refresh the registration screen in order to display the updated coupon code
                        couponCodeValue = couponCode;
                        // With a value stored, the coupon reminder no longer triggers, and
                        // processRegistration will send the code for processing.
                        refreshView();

                    }

                    // The auto-apply flag is cleared by any answer, parsed or not, and by a
                    // failure. Any later validation counts as user-entered.
                    checkingCouponCodeAutoApply = false;

                } catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    checkingCouponCodeAutoApply = false;
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                checkingCouponCodeAutoApply = false;
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");

            }

        };

        JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        request.setShouldCache(false); // Disable caching for the GET request
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * POSTs the subscription with the email, location, plan, this attempt's transaction ID, sales
     * tax rate and saved billing ZIP. The source is either a new Stripe token ID or an existing
     * customer source ID. Success passes the returned subscription ID to processSuccessfulPayment,
     * and every failure shows a payment error and redraws to restore the button.
     */
    private void subscribeCustomer(final String tokenId, final String planId) {

        Log.i("INFO", "Subscribe Customer... Token ID [" + tokenId + "], Subscription Plan ID [" + planId + "]");

        // Subscribe the customer (and token id) to the plan on the server, call the next view (with an indication of the successfully processed charge) if successful
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String billingZipCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", "");
        final String webServiceUrl = "https://www.washservice.example/ws/mobile/stripesubscribecustomer.php";

        // The transaction ID and tax rate match those the order and vehicle-plan calls send after
        // success.
        final Map<String, String> parametersMap = new HashMap<>();
        parametersMap.put("appid", AppManager.getInstance().getAppId());
        parametersMap.put("email", emailAddress);
        // Holds whichever identifier processSubscription chose: a token for a newly entered card,
        // or a source ID for a card on file.
        parametersMap.put("source", tokenId);
        parametersMap.put("planid", planId);
        parametersMap.put("locationid", locationId);
        parametersMap.put("transactionid", sTransactionId);
        parametersMap.put("salestaxrate", sSalesTaxRate);
        parametersMap.put("billingzipcode", billingZipCode);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {

                    // An error answer shows the server's message. A success answer without
                    // stripeSubscriptionId throws and takes the generic error path.
                    boolean isError = response.getBoolean("error");

                    if (isError) {

                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        refreshView();

                    }
                    else {

                        String stripeSubscriptionId = response.getString("stripeSubscriptionId");
                        processSuccessfulPayment(stripeSubscriptionId);

                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();

                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // No network response is available for connection errors and timeouts
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();

            }

        };

        // The map becomes the JSON body, which makes this request a POST.
        JsonObjectRequest request = new JsonObjectRequest(webServiceUrl, new JSONObject(parametersMap), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        request.setShouldCache(false); // Disable caching for the POST request
        // A timeout of 0 and a retry limit of -1 make Volley send the request once with no retry,
        // so the retry policy cannot repeat a subscription request.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + parametersMap.toString() + "]");

    }

    /**
     * Asks the server to apply the coupon to this plan and attempt, passing couponCodeProcessed as
     * the processed flag. Whatever happens (a parsed answer, an unparsable one or a transport
     * failure), it continues to processSubscription, so a coupon problem never stops the payment.
     */
    private void processCouponCode(final String couponCode, final String couponCodeProcessed) {

        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + couponCodeProcessed + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        // Stripe Plan ID
        Bundle bundle = getArguments();
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String planId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");

        // sTransactionId here is the one processRegistration just created, so the coupon call and
        // the subscription call of one attempt share it.
        String url = "https://www.washservice.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&processed=" + couponCodeProcessed + "&source=MEMBER&planid=" + planId + "&transactionid="  + sTransactionId + "&salestaxrate=" + sSalesTaxRate;

        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

                try {

                    boolean isError = response.getBoolean("error");
                    // Only an error-free answer marks the coupon as processed. An error answer
                    // keeps the flag false, so the next attempt sends the coupon again.
                    couponCodeSuccessfullyProcessed = (isError) ? false : true;
                    Log.i("INFO", "Process Coupon Code Complete... Error [" + isError + "]");

                } catch (JSONException e) {

                    // A parse failure redraws the screen but still falls through to
                    // processSubscription below, leaving couponCodeSuccessfullyProcessed
                    // unchanged.
                    Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + e.getMessage() + "]");
                    refreshView();

                }

                // Continue on to process the USER's stripe subscription
                processSubscription();

            }

        };

        // A transport failure also continues to the subscription, with the coupon still marked
        // unprocessed.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");

                // Continue on to process the USER's stripe subscription
                processSubscription();

            }

        };

        JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        request.setShouldCache(false); // Disable caching for the GET request
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * Sends a GET reporting the referral code after payment. No step waits for it, and both
     * outcomes are only logged.
     */
    private void processReferralCode(String referralCodeToSend) {

        Log.i("INFO", "Process Referral Code [" + referralCodeToSend + "]");

        // Notify server of the referral code
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.washservice.example/ws/mobile/processreferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCodeToSend);

        // The confirmation dialog shown by processSuccessfulPayment does not depend on this
        // answer.
        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");

            }

        };

        JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        request.setShouldCache(false); // Disable caching for the GET request
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }

    /**
     * POSTs the order record: the generated order ID, plan, discount, subscription ID, coupon,
     * transaction, tax and billing ZIP. On success it asks the activity to reload app content with
     * the membership-purchased source. Failures are only logged.
     */
    private void saveSubscriptionOrderDetails(String referenceId, String orderSubscriptionId, String stripeSubscriptionId) {

        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + referenceId + "], Subscription Plan ID [" + orderSubscriptionId + "]");

        final String webServiceUrl = "https://www.washservice.example/ws/mobile/savesubscriptiondetails.php";

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String billingZipCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", "");

        // When no coupon was applied, the order stores an empty coupon string.
        String couponCodeSaved = (couponCodeValue != null) ? couponCodeValue : "";

        // Build the POST parameters
        final Map<String, String> parameters = new HashMap<>();

        Bundle bundle = getArguments();
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String discountedPlans = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_DISCOUNTED_PLANS");
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", emailAddress);
        parameters.put("orderid", referenceId);
        parameters.put("planid", orderSubscriptionId);
        parameters.put("locationid", locationId);
        parameters.put("discount", discountedPlans);
        parameters.put("stripesubscriptionid", stripeSubscriptionId);
        parameters.put("couponcode", couponCodeSaved);
        parameters.put("transactionid", sTransactionId);
        parameters.put("salestaxrate", sSalesTaxRate);
        parameters.put("salestaxamount", sSalesTaxAmount);
        parameters.put("billingzipcode", billingZipCode);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                // The activity is read when the answer arrives, so this step depends on the
                // fragment still being attached then.
                BaseActivity baseActivity = (BaseActivity) getActivity();

                baseActivity.getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");

            }

        };

        JsonObjectRequest request = new JsonObjectRequest(webServiceUrl, new JSONObject(parameters), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        request.setShouldCache(false); // Disable caching for the POST request
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + parameters.toString() + "]");

    }

    /**
     * POSTs the link between the vehicle, the plan and the new subscription, with newversion set
     * to "Y" and the attempt's transaction and tax values. A missing vehicle ID or RFID tag is
     * sent as an empty string, and the answer is only logged.
     */
    private void saveVehiclePlan(String stripeSubscriptionId) {

        Log.i("INFO", "Save Vehicle Plan");

        final String webServiceUrl = "https://www.washservice.example/ws/mobile/savevehicleplan.php";

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        // Build the POST parameters
        final Map<String, String> parameters = new HashMap<>();

        Bundle bundle = getArguments();
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String carWashPlanId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");
        String carWashPlanName = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_NAME");
        String discountedPlans = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_DISCOUNTED_PLANS");

        // Vehicle
        String vehicleId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");
        String rfidTagNumber = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RFID_TAG_NUMBER");

        // When vehicle information is skipped there may be no vehicle ID, and the empty value is
        // sent in its place.
        if (vehicleId == null)
            vehicleId = "";

        if (rfidTagNumber == null)
            rfidTagNumber = "";

        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("email", emailAddress);
        parameters.put("planid", carWashPlanId);
        parameters.put("planname", carWashPlanName);
        parameters.put("discount", discountedPlans);
        parameters.put("vehicleid", vehicleId);
        parameters.put("stripesubscriptionid", stripeSubscriptionId);
        parameters.put("newversion", "Y");
        parameters.put("transactionid", sTransactionId);
        parameters.put("salestaxrate", sSalesTaxRate);
        parameters.put("salestaxamount", sSalesTaxAmount);
        parameters.put("rfid", rfidTagNumber);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");

            }

        };

        JsonObjectRequest request = new JsonObjectRequest(webServiceUrl, new JSONObject(parameters), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        request.setShouldCache(false); // Disable caching for the POST request
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + parameters.toString() + "]");

    }

    /**
     * POSTs the ZIP with the plan and amount to get the sales tax. On success it saves the ZIP to
     * preferences, stores the tax rate and amount, sets salesTaxCalculationComplete and redraws,
     * which lets register be enabled. On any failure it shows an error and leaves the flag false,
     * so the next redraw that applies tax requests it again.
     */
    private void processBillingZipCode(final String billingZipCode, String planId, String orderAmount) {

        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + billingZipCode + "], Plan ID [" + planId + "], Order Amount [" + orderAmount + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://www.washservice.example/ws/mobile/processbillingzipcode.php";

        // Build the POST parameters
        final Map<String, String> parametersMap = new HashMap<>();
        parametersMap.put("appid", AppManager.getInstance().getAppId());
        parametersMap.put("locationid", locationId);
        parametersMap.put("email", emailAddress);
        parametersMap.put("zipcode", billingZipCode);
        parametersMap.put("planid", planId);
        // Both callers in this fragment pass an empty order amount.
        parametersMap.put("amount", orderAmount);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {

                    boolean isError = response.getBoolean("error");

                    if (isError) {

                        String errorMessage = response.getString("errorMessage");
                        // The server's message is shown under a fixed "Error" title, and the tax
                        // fields keep their previous values.
                        displayError("Error", errorMessage);

                    }
                    else {

                        // All three fields must be present. If one is missing, the code throws and
                        // takes the generic error path before the ZIP is saved.
                        String salesTaxAmount = response.getString("salesTaxAmount");
                        String stripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String salesTaxRate = response.getString("salesTaxRate");

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The ZIP is saved only after a successful answer, so refreshView stops
                        // opening the ZIP dialog only once the service has accepted a ZIP.
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", billingZipCode);
                        editor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + salesTaxAmount + "], Sales Tax Rate [" + salesTaxRate + "], Sales Tax Plan ID [" + stripeSubscriptionPlanIdSalesTax + "]");
                        sSalesTaxRate = salesTaxRate;
                        sSalesTaxAmount = salesTaxAmount;
                        // Set before the redraw, so refreshView sees the tax as done and does not
                        // request it again.
                        salesTaxCalculationComplete = true;
                        refreshView();

                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

                }

            }

        };

        // A transport failure leaves the ZIP unsaved and the tax incomplete, just like an error
        // answer.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

            }

        };

        JsonObjectRequest request = new JsonObjectRequest(webServiceUrl, new JSONObject(parametersMap), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        request.setShouldCache(false); // Disable caching for the POST request
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + parametersMap.toString() + "]");

    }

}
