/*
 * Lets a member switch a vehicle to another wash plan and pay for it. The screen shows the
 * vehicle, plan, monthly price and payment method, then subscribes with either a card token or a
 * saved customer source. onViewCreated reads the argument map, wires the controls and calls
 * refreshView; onStart registers a receiver and asks the host activity for the customer, and that
 * customer broadcast calls refreshView again. refreshView sets the card caption and the REGISTER
 * state, and for taxed plans it opens the ZIP dialog or requests the tax, whose success calls
 * refreshView once more. A REGISTER tap leads through subscribeCustomerUpdate to
 * processSuccessfulPayment, which posts two follow-up updates and then shows the summary screen.
 * The registering, tax and source-updated fields, plus the app-wide card and customer in
 * AppManager, carry state between these steps.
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
import com.android.volley.Request;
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

/**
 * Must be created with arguments holding a serializable HashMap under "BUNDLE_PARAMETERS_MAP", and
 * hosted by a TabsActivity that is also a BaseActivity, because both casts are made without
 * checks.
 */
public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {

    TextView stripeCardInputCompleteButton;
    /**
     * The code treats a null getCard() as no usable card in the widget; the widget and the
     * app-wide creditDebitCard are checked in that order throughout.
     */
    CardInputWidget stripeCardInputWidget;
    /**
     * Holds the card widget and its DONE/Cancel caption; it starts hidden and toggles open when
     * the card caption or arrow is tapped.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    Button registerButton;
    BroadcastReceiver broadcastReceiver;
    /**
     * Set on attach and cleared in onDetach; every AlertDialog here is built from it, and so is
     * the input method manager.
     */
    Context context;
    FrameLayout frameLayout;
    TextView planMonthlyPrice;
    /**
     * Becomes true only when the ZIP service returns tax figures. While it is false on a taxed
     * plan with a stored ZIP, each refreshView asks for the tax again and keeps REGISTER disabled.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Tax rate text from the ZIP service, empty until that call succeeds, and posted as-is with
     * the order details.
     */
    String sSalesTaxRate = "";
    /**
     * Tax amount text from the ZIP service; refreshView parses it with Double.valueOf once it is
     * non-empty, so it must then be numeric.
     */
    String sSalesTaxAmount = "";
    /**
     * Raised by the card DONE button and cleared by the next refreshView that reaches the tax
     * branch, which then reopens the ZIP dialog.
     */
    boolean defaultSourceUpdated = false;
    /**
     * Set by a REGISTER tap and cleared by each failure path, so a refreshView during the charge
     * leaves the button disabled.
     */
    boolean registering = false;
    /**
     * Filled from the subscribe response just before processSuccessfulPayment, which posts it with
     * the order details; that order of steps is why it is stored in a field.
     */
    String stripeSubscriptionId = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        // Each value below is cast to String and later used with isEmpty or equals, so the map
        // must hold these keys with non-null String values.
        Bundle bundle = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sVehicleMake = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MAKE");
        final String sVehicleModel = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MODEL");
        final String sVehicleColor = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_COLOR");
        final String sLicensePlateNumber = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_LICENSE_PLATE_NUMBER");
        final String sPlanName = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_NAME");
        final String sPlanId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_ID");

        ImageView backButton = (ImageView)view.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
        // Returns to the plan picker, handing back the same parameter map the screen received.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        TextView vehicleDescription = (TextView)view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        // Builds "make model color", adding the plate in parentheses only when it is non-empty,
        // e.g. make "Make", model "Model", color "Silver", plate "ABC123" gives "Make Model Silver
        // (ABC123)"; an empty plate gives "Make Model Silver".
        StringBuilder summary = new StringBuilder();
        summary.append(sVehicleMake);
        summary.append(" ");
        summary.append(sVehicleModel);
        summary.append(" ");
        summary.append(sVehicleColor);
        if (!sLicensePlateNumber.isEmpty()) {
            summary.append(" (");
            summary.append(sLicensePlateNumber);
            summary.append(")");
        }
        vehicleDescription.setText(summary.toString());

        TextView planName = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_name);
        planName.setText(sPlanName);

        // Kept in a field because refreshView rewrites the price text each time tax figures
        // change.
        planMonthlyPrice = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_amount);

        cardName = (TextView)view.findViewById(R.id.text_car_wash_membership_payment_method);
        // The card caption and the arrow icon both toggle the card entry container, so either tap
        // shows or hides it.
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = (ImageView)view.findViewById(R.id.img_select_payment_method);
        // The arrow icon is tinted white.
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        stripeCardInputWidgetContainer = (RelativeLayout)view.findViewById(R.id.stripe_card_input_widget_container);
        // Hidden until the user opens it, so the saved card caption is what shows first.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget)view.findViewById(R.id.card_input_widget);
        // Every focus change and completion event recomputes the DONE caption, so it reads "Save
        // Card" as soon as the widget yields a complete card.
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

        stripeCardInputCompleteButton = (TextView)view.findViewById(R.id.text_stripe_card_widget_done);
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed DONE for Payment Method");

                // The keyboard is hidden only when a view has focus, because its window token is
                // needed for the call.
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if ( (getActivity() != null) && (getActivity().getCurrentFocus() != null) ) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // A widget card is cached app-wide, replacing any card cached before. At register
                // time, a card in the widget still takes precedence over the cached one.
                if (stripeCardInputWidget.getCard() != null) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Set even when the widget has no card, so pressing Cancel also makes the
                // refreshView below reprompt for a ZIP when the plan is taxed and a payment source
                // exists.
                defaultSourceUpdated = true;
                refreshView();
            }
        });
        // Sets the first caption, which is "Cancel" while the widget is still empty.
        updateStripeCardInputCompleteButton();

        registerButton = (Button)view.findViewById(R.id.button_car_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed REGISTER");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The button is disabled at once so a second tap cannot start another charge.
                // Every failure path clears registering and calls refreshView, which restores the
                // caption and the enabled state.
                registerButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_PROCESSING"));
                registerButton.setEnabled(false);
                registering = true;

                // A card from the widget or the app-wide cache is turned into a one-time token;
                // otherwise a saved source of the loaded customer is used directly.
                if ( (stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null) ) {
                    try {
                        // A new client is built on each tap with the app's publishable key;
                        // construction or token creation failing synchronously lands in the catch
                        // below.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        // Widget card first, cached card second, matching the order refreshView
                        // uses for the caption.
                        final Card card = stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard;
                        // Token creation is asynchronous; exactly one of the two callbacks
                        // continues the flow, either by posting the token or by showing an error
                        // and restoring the button.
                        stripe.createToken(
                            card,
                            new TokenCallback() {
                                public void onSuccess(Token token) {
                                    String tokenId = token.getId();
                                    Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");
                                    // The token id is posted in the same "source" field that a
                                    // saved source id uses in the other branch.
                                    subscribeCustomerUpdate(tokenId, sPlanId);
                                }

                                public void onError(Exception error) {
                                    String exceptionMessage = error.getLocalizedMessage();
                                    String errorMessage = "The following error occurred when processing your payment: " + exceptionMessage + ". Please try again or contact support if the error continues.";
                                    displayChargeProcessingError(errorMessage);
                                    registering = false;
                                    refreshView();
                                }
                            }
                        );
                    }
                    catch (Exception ex) {
                        String errorMessage = "An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.";
                        displayChargeProcessingError(errorMessage);
                        registering = false;
                        refreshView();
                    }
                }
                else if (AppManager.getInstance().stripeCustomer != null) {
                    // Uses the customer's default source when set. When it is empty, the loop
                    // leaves the id of the last source in the list, e.g. sources with ids "a" and
                    // "b" give "b"; with no sources the id stays empty and is still posted.
                    String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                    if (defaultSourceId.isEmpty()) {
                        if ( (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) ) {
                            JSONArray sourceArrayData = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            for (int i = 0; i < sourceArrayData.length(); i++) {
                                JSONObject source = sourceArrayData.optJSONObject(i);
                                defaultSourceId = source.optString("id");
                            }
                        }
                    }

                    subscribeCustomerUpdate(defaultSourceId, sPlanId);
                }
            }
        });

        // The toolbar and section titles are filled from localized strings rather than layout
        // text.
        TextView titleText = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_update_billing_title);
        TextView paymentOverviewTitle = (TextView)view.findViewById(R.id.text_car_wash_member_club_payment_overview);
        TextView cardTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_card_title);
        TextView vehicleTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_title);
        TextView planTotalTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_total_title);

        titleText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING"));
        paymentOverviewTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW"));
        cardTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD"));
        vehicleTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE"));
        planTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN"));
        planTotalTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL"));

        // First paint uses whatever customer AppManager already holds; the broadcast handled after
        // onStart refreshes again once the customer is fetched.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");
        super.onStart();

        // The receiver is registered before stripeGetCustomer is requested, so a customer
        // broadcast that arrives quickly still triggers refreshView.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        // A new receiver is made on each start and is the one onStop unregisters, so the two calls
        // stay paired.
        broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);

        ((BaseActivity)getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");
        super.onStop();

        // Unregisters the receiver made in onStart; after this, customer broadcasts no longer
        // refresh the screen.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment stops holding the activity; displayChargeProcessingError and
        // processSuccessfulPayment check getActivity before using it.
        context = null;
    }

    /**
     * Recomputes price text, card caption, caption color and REGISTER background/enabled state
     * from the widget card, cached card, loaded customer and tax fields. It is called on setup, on
     * each customer broadcast, after card DONE or toggle, after tax arrives and on charge
     * failures. For taxed plans it may also start the ZIP dialog or the tax request, whose success
     * calls it again.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        Bundle bundle = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String applySalesTax = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX");
        String stripeSubscriptionPlanId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_ID");
        String planMonthPrice = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_MONTHLY_PRICE");
        String cardDescription;
        boolean validPaymentMethod;
        // Yellow marks the "Please select a card" caption; it becomes white once a payment method
        // is found.
        int textColor = Color.rgb(255, 255, 0);
        Drawable buttonBackground;

        // appContent must contain a "styles" object, since optJSONObject's result is used without
        // a null check here and below.
        String actionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // The two-argument getDrawable with a theme exists from Lollipop on; older versions use
        // the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        String sButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A color string counts only if it is non-empty, is not the text "null" that optString can
        // return for a JSON null, and contains "rgb", which getColorWithRGB is handed to parse.
        boolean validTopLeftColor = (sButtonEnabledBackgroundColorTopLeft != null) && (!"null".equals(sButtonEnabledBackgroundColorTopLeft)) && (!sButtonEnabledBackgroundColorTopLeft.isEmpty()) && (sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean validBottomRightColor = (sButtonEnabledBackgroundColorBottomRight != null) && (!"null".equals(sButtonEnabledBackgroundColorBottomRight)) && (!sButtonEnabledBackgroundColorBottomRight.isEmpty()) && (sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        String strPerMonth = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_PER_MONTH");
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

        // With no tax amount, or one that parses to zero or less, only the base price shows. E.g.
        // price "25.00", symbol "$", tax "1.75" gives "$25 <per month> (+ $1.75 Sales Tax)"; a
        // price of "24.99" keeps its cents because only ".00" is removed.
        if (sSalesTaxAmount.isEmpty() || !(Double.valueOf(sSalesTaxAmount) > 0)) {
            planMonthPrice = sCurrencySymbol + planMonthPrice.replace(".00", "") + " " + strPerMonth;
        }
        else {
            planMonthPrice = sCurrencySymbol + planMonthPrice.replace(".00", "") + " " + strPerMonth + " (+ " + sCurrencySymbol + sSalesTaxAmount + " Sales Tax)";
        }
        planMonthlyPrice.setText(planMonthPrice);

        // With no widget or cached card, the caption comes from the loaded customer's saved
        // sources, or asks the user to select a card when no customer is loaded.
        if ( (stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null) ) {
            if (AppManager.getInstance().stripeCustomer != null) {
                String defaultSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                String sourceBrand = null;
                String sourceLast4 = null;

                if ( (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) ) {
                    JSONArray sourceArrayData = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    // Each source overwrites brand and last4, and the loop stops at the default
                    // source. E.g. ids "a" and "b" with default "b" show b's card; with no match
                    // the last source is shown; with no sources both stay null.
                    for (int i = 0; i < sourceArrayData.length(); i++) {
                        JSONObject source = sourceArrayData.optJSONObject(i);
                        sourceBrand = source.optString("brand");
                        sourceLast4 = source.optString("last4");

                        // optString returns an empty string for a missing key rather than null, so
                        // this test comes down to the equals comparison.
                        if ( (source.optString("id") != null) && (source.optString("id").equals(defaultSourceId)) ) {
                            // this card is the customer's default source, so show it
                            break;
                        }
                    }
                }

                // Both values are null only when the loop did not run, because optString does not
                // return null.
                if ( (sourceBrand == null) || (sourceLast4 == null) ) {
                    cardDescription = "Please select a card";
                    validPaymentMethod = false;
                }
                else {
                    cardDescription = sourceBrand + " (**** " + sourceLast4 + ")";
                    validPaymentMethod = true;

                    // A shown card switches to the enabled drawable, which the custom colors below
                    // may replace.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                    }
                    else {
                        buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                    }

                    // Style order: a top-to-bottom gradient when both configured colors are valid,
                    // else a solid action color, else the enabled drawable; both custom shapes use
                    // 8 dp rounded corners.
                    if (validTopLeftColor && validBottomRightColor) {
                        int[] colors = new int[] {AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight)};
                        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradient.setShape(GradientDrawable.RECTANGLE);
                        buttonBackground = gradient;
                    }
                    else if ( (!actionButtonColor.isEmpty()) && (actionButtonColor.indexOf("rgb") >= 0) ) {
                        int color = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                        GradientDrawable gradient = new GradientDrawable();
                        gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradient.setShape(GradientDrawable.RECTANGLE);
                        gradient.setColor(color);
                        buttonBackground = gradient;
                    }

                    textColor = Color.rgb(255, 255, 255);
                }
            }
            else {
                cardDescription = "Please select a card";
                validPaymentMethod = false;
            }
        }
        else {
            // The widget card wins over the cached card for the caption, e.g. a widget card ending
            // 4242 shows "<brand> (**** 4242)" even if another card is cached.
            cardDescription = stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            validPaymentMethod = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            if (validTopLeftColor && validBottomRightColor) {
                int[] colors = new int[] {AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight)};
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                buttonBackground = gradient;
            }
            else if ( (!actionButtonColor.isEmpty()) && (actionButtonColor.indexOf("rgb") >= 0) ) {
                int color = AppManager.getInstance().getColorWithRGB(actionButtonColor);
                GradientDrawable gradient = new GradientDrawable();
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                gradient.setColor(color);
                buttonBackground = gradient;
            }

            textColor = Color.rgb(255, 255, 255);
        }
        cardName.setText(cardDescription);
        cardName.setTextColor(textColor);

        // A loaded customer counts as a source even with no saved cards, so the tax step can run
        // before any card is shown.
        boolean hasPaymentSource = (stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null) || (AppManager.getInstance().stripeCustomer != null);

        // The tax flag must be the exact text "Y" and must not be null.
        if (applySalesTax.equals("Y") && hasPaymentSource) {
            String billingZipCode = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", "");
            // With no stored ZIP, or right after the card DONE button, the flag is cleared,
            // REGISTER is disabled and the ZIP dialog opens; the order amount is passed as empty.
            if ( billingZipCode.isEmpty() || defaultSourceUpdated ) {
                defaultSourceUpdated = false;
                validPaymentMethod = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                }
                else {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                displayZipCodeEntryDialog(stripeSubscriptionPlanId, "");
            }
            else if (!salesTaxCalculationComplete) {
                validPaymentMethod = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                }
                else {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                processBillingZipCode(billingZipCode, stripeSubscriptionPlanId, "");
            }
        }

        // Enabled only when a payment method is shown and no tax step is still pending. A charge
        // in progress keeps its caption and the button disabled.
        if (!registering) {
            registerButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER"));
            registerButton.setEnabled(validPaymentMethod);
        }
        // The background is applied even during a charge, so it follows the current payment method
        // while the caption stays unchanged.
        registerButton.setBackground(buttonBackground);
    }

    /**
     * Flips the container between GONE and VISIBLE, then refreshes so the caption and button match
     * the current card.
     */
    private void toggleStripeCardInputContainer() {
        int visibility = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // A complete card gives a red "Save Card" caption; otherwise a gray "Cancel" caption,
        // though both run the same DONE handler.
        String buttonCaption = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int color = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(buttonCaption);
        stripeCardInputCompleteButton.setTextColor(color);
    }

    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        // Needs context, so nothing is shown when the charge callbacks arrive after the user has
        // left the screen.
        if (getActivity() == null) {
            return;
        }
        // Only reached while an activity is attached, so context has not yet been cleared by
        // onDetach.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        alertDialog.show();
    }

    /**
     * sOrderAmount is forwarded unchanged to processBillingZipCode; the callers shown here pass an
     * empty string.
     */
    private void displayZipCodeEntryDialog(final String planId, final String sOrderAmount) {

        Log.i("INFO", "Display ZIP Code Entry Dialog");
        // Plays a click sound on the fragment's root view, so the view must already exist.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // The dialog stays open until a ZIP passes the length check, because only that path
        // dismisses it.
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        Button dialogDoneButton = (Button)dialogView.findViewById(R.id.button_zip_code_done);
        dialogDoneButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_DONE"));
        dialogDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText zipCodeInput = (EditText)dialogView.findViewById(R.id.input_zip_code);
                String sZipCode = zipCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Only the trimmed length is checked here: "1234" or "123456" brings up the alert
                // and leaves the entry dialog open.
                if ( sZipCode.isEmpty() || (sZipCode.length() != 5) ) {
                    displayZipCodeAlert();
                }
                else {
                    // The ZIP is sent for tax calculation before the dialog closes; it is stored
                    // in preferences only when the service answers without an error.
                    processBillingZipCode(sZipCode, planId, sOrderAmount);
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown on top of the still-open ZIP dialog so the user can correct the entry.
     */
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        alertDialog.show();
    }

    /**
     * Runs only after a successful subscribe response. registering stays true here, so later
     * refreshView calls keep the success caption and leave the button disabled.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        registerButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_PAYMENT_SUCCESSFUL"));

        UUID id = UUID.randomUUID();
        // Removes the first hyphen of a random UUID and keeps 10 uppercase characters, e.g.
        // "1a2b3c4d-5e6f-..." becomes "1A2B3C4D5E"; all of them are hex digits because the first
        // hyphen sits after character 8.
        String sOrderId = id.toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        Bundle bundle = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPlanId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_ID");
        final String sPlanName = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_NAME");

        // Both posts are fire-and-forget: their responses are only logged and the confirmation
        // below does not wait for them.
        saveSubscriptionOrderDetailsUpdate(sOrderId, sPlanId);
        updateVehiclePlan();

        try {
            // JSONObject.put can declare a JSONException, which is only logged here so the rest of
            // the success path still runs.
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");
            OneSignal.sendTags(tags);
        }
        catch (JSONException ex) {
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }

        // Records the same active-subscription tag locally; commit writes it synchronously before
        // the dialog is built.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();

        // After the user has left the screen the payment is still recorded above, with no dialog.
        if (getActivity() == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Update Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". Your order ID is " + sOrderId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Leaves for the summary screen only after the user acknowledges the
                    // confirmation.
                    displayNextView();
                }
            }
        );

        alertDialog.show();
    }

    /**
     * Used by the ZIP/tax flow; unlike displayChargeProcessingError it does not check for an
     * attached activity before using context.
     */
    private void displayError(String title, String errorMessage) {
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        );
        alertDialog.show();
    }

    public void displayNextView() {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * sTokenId is either a fresh token id or a saved source id, depending on which branch of the
     * REGISTER handler called this. The response decides between the error path, which resets
     * registering and refreshes, and processSuccessfulPayment.
     */
    private void subscribeCustomerUpdate(String sTokenId, String stripeSubscriptionPlanId) {

        Log.i("INFO", "Subscribe Customer Update... Token ID [" + sTokenId + "], Subscription Plan ID [" + stripeSubscriptionPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are posted as they are.
        String sEmail = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        Bundle bundle = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The vehicle plan id comes from the arguments, so the server knows which vehicle's plan
        // is being replaced.
        String sVehiclePlanId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_PLAN_ID");

        final String WEB_SERVICE_URL = "https://www.service-host.example/ws/mobile/stripesubscribecustomerupdate.php";

        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", sEmail);
        postParameters.put("source", sTokenId);
        postParameters.put("planid", stripeSubscriptionPlanId);
        postParameters.put("locationid", sLocationId);
        postParameters.put("vehicleplanid", sVehiclePlanId);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when "error" is missing or not a boolean, which routes the
                    // response to the catch below.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        registering = false;
                        refreshView();
                    }
                    else {
                        // Stored on the fragment before processSuccessfulPayment, because the
                        // order details post reads this field.
                        String stripeSubscriptionId = response.getString("stripeSubscriptionId");
                        CarWashMemberClubUpdateBillingStripeFragment.this.stripeSubscriptionId = stripeSubscriptionId;
                        processSuccessfulPayment();
                    }
                }
                catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + ex.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                    displayChargeProcessingError(errorMessage);
                    registering = false;
                    refreshView();
                }
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // no network response when the request fails before reaching the server
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // The raw body is decoded with the platform default charset and is used only for
                // the log line.
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                String errorMessage = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                displayChargeProcessingError(errorMessage);
                registering = false;
                refreshView();
            }
        };

        // The string map becomes the JSON request body; getHeaders is overridden to send the app's
        // access token with each request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.POST,
            WEB_SERVICE_URL,
            new JSONObject(postParameters),
            webServiceResponseListener,
            webServiceErrorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off, and a retry count of -1 leaves Volley no retry attempt, so the payment
        // POST is sent at most once.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue; the listeners above run when the response or error
        // comes back.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + WEB_SERVICE_URL + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Posts the order id, plan, discount, tax figures, stored billing ZIP and subscription id. Tax
     * fields are empty strings when no tax was calculated, and the response is only logged.
     */
    private void saveSubscriptionOrderDetailsUpdate(String sOrderId, String sPlanId) {
        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + sOrderId + "], Subscription Plan ID [" + sPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", "");

        final String WEB_SERVICE_URL = "https://www.service-host.example/ws/mobile/savesubscriptiondetailsupdate.php";

        Map<String, String> postParameters = new HashMap<>();
        Bundle bundle = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The discount value is read from the arguments as a String and posted as-is.
        String discountedPlans = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_DISCOUNTED_PLANS");

        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", sEmail);
        postParameters.put("orderid", sOrderId);
        postParameters.put("planid", sPlanId);
        postParameters.put("locationid", sLocationId);
        postParameters.put("discount", discountedPlans);
        postParameters.put("salestaxrate", sSalesTaxRate);
        postParameters.put("salestaxamount", sSalesTaxAmount);
        postParameters.put("billingzipcode", sBillingZipCode);
        postParameters.put("stripesubscriptionid", stripeSubscriptionId);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.POST,
            WEB_SERVICE_URL,
            new JSONObject(postParameters),
            webServiceResponseListener,
            webServiceErrorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + WEB_SERVICE_URL + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Posts the new plan id and name against the vehicle and its vehicle plan id from the
     * arguments; the outcome is only logged and does not affect the screen.
     */
    private void updateVehiclePlan() {
        Log.i("INFO", "Update Vehicle Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        final String WEB_SERVICE_URL = "https://www.service-host.example/ws/mobile/updatevehicleplan.php";

        Map<String, String> postParameters = new HashMap<>();
        Bundle bundle = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehiclePlanId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_PLAN_ID");
        String sPlanId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_ID");
        String sPlanName = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_NAME");
        String sVehicleId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");

        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", sEmail);
        postParameters.put("vehicleid", sVehicleId);
        postParameters.put("planid", sPlanId);
        postParameters.put("planname", sPlanName);
        postParameters.put("vehicleplanid", sVehiclePlanId);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Vehicle Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.POST,
            WEB_SERVICE_URL,
            new JSONObject(postParameters),
            webServiceResponseListener,
            webServiceErrorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + WEB_SERVICE_URL + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Sends the ZIP and plan id to the tax service. On success it stores the ZIP, saves the tax
     * rate and amount, sets salesTaxCalculationComplete and calls refreshView; on any error it
     * only shows a dialog, so the flag stays false and REGISTER stays disabled.
     */
    private void processBillingZipCode(final String sZipCode, String planId, String sOrderAmount) {
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sZipCode + "], Plan ID [" + planId + "], Order Amount [" + sOrderAmount + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String sEmail = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        final String WEB_SERVICE_URL = "https://www.service-host.example/ws/mobile/processbillingzipcode.php";

        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", sLocationId);
        postParameters.put("email", sEmail);
        postParameters.put("zipcode", sZipCode);
        postParameters.put("planid", planId);
        postParameters.put("amount", sOrderAmount);

        Response.Listener<JSONObject> webServiceResponseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");
                    // A service error leaves the stored ZIP and the tax fields unchanged.
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayError("Error", errorMessage);
                    }
                    else {
                        // Each getString throws when the key is missing, which sends the whole
                        // response to the catch and skips every update below.
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        String sSalesTaxPlanId = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        // The ZIP is persisted only after the service accepts it, so later
                        // refreshView calls find it and skip the dialog.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", sZipCode);
                        editor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sSalesTaxPlanId + "]");
                        // The tax fields are set before refreshView so the price text shows the
                        // new amount and the tax branch is skipped.
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;
                        salesTaxCalculationComplete = true;
                        refreshView();
                    }
                }
                catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + ex.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
            // A network or HTTP failure leaves salesTaxCalculationComplete false, so the next
            // refreshView requests the tax again.
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
            Request.Method.POST,
            WEB_SERVICE_URL,
            new JSONObject(postParameters),
            webServiceResponseListener,
            webServiceErrorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + WEB_SERVICE_URL + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Holds an explicit fragment reference given by onStart and calls its private refreshView when
     * the customer-received broadcast arrives.
     */
    public class CarWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubUpdateBillingStripeFragment fragment = null;

        public CarWashMemberClubUpdateBillingStripeFragmentReceiver(CarWashMemberClubUpdateBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only this action is registered in onStart; the check keeps any other intent from
            // triggering a refresh.
            if ( intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED") ) {
                fragment.refreshView();
            }
        }
    }
}
