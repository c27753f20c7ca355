/*
 * Shows the signed-in member's vehicle plans, lets the user pick one active plan, and starts a
 * wash by the activation route set in the app content. onViewCreated fills texts from localized
 * strings and "styles" overrides, wires the buttons, and then calls getVehiclesPlans. Its GET
 * response is stored in jsonVehiclesPlans, and refreshView rebuilds the VehiclePlan list, selects
 * the plan when exactly one is uncancelled, rebinds the adapter and enables or disables Start. The
 * three selected* fields are shared by row clicks, refreshView and startButtonPressed. Start can
 * first open a ZIP entry dialog whose successful POST stores the ZIP and calls startButtonPressed
 * again.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the wash club summary screen. Row views of the inner adapter read and write this
 * fragment's selection fields directly, so each tap on a row changes the state that Start later
 * uses.
 */
public class CarWashMemberClubSummaryFragment extends Fragment {

    /**
     * Host context, set by whichever onAttach overload runs and cleared in onDetach. refreshView
     * and the adapter fall back to the activity or the AppManager instance when it is null.
     */
    Context context;
    /**
     * Starts disabled in getVehiclesPlans and is enabled only by refreshView, so it stays disabled
     * while loading and after a failed load.
     */
    Button startWashingButton;
    ExpandableHeightListView listView;
    /**
     * Single text view used for both "Loading..." and "No Plans"; it is shown in place of the list
     * and hidden when a response arrives.
     */
    TextView infoMessage;

    /**
     * Raw array from the last successful GET, or null until one arrives. refreshView rebuilds the
     * list from this array on every call, including calls from row taps.
     */
    JSONArray jsonVehiclesPlans = null;
    /**
     * Rows shown by the adapter. The same list object is passed to each new adapter and is cleared
     * and refilled in refreshView.
     */
    ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<VehiclePlan>();

    /**
     * The three selected ids are always set together, by a row tap or by the single-active-plan
     * selection in refreshView, so checking two of them for null also covers the third.
     */
    String selectedVehicleId = null;
    String selectedPlanId = null;
    String selectedVehiclePlanId = null;

    /**
     * Set to true when the ZIP POST gets either a response or an error, so Start does not open the
     * ZIP dialog twice in one fragment instance.
     */
    boolean captureMissingBillingZipCodeAttempted = false;


    /**
     * Both overloads pass their argument to onAttachToContext, so context is set whichever
     * overload the platform calls, and it is the same field when both are called.
     */
    @Override
    public void onAttach(Context contextParam) {

        super.onAttach(contextParam);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Context)...");

        onAttachToContext(contextParam);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context c) {

        context = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
    }

    /**
     * Runs after the layout is inflated. All views that getVehiclesPlans and refreshView use are
     * looked up here before the load starts at the end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

        // A missing first name reads as "", so the greeting falls back to the plain form.
        String userFirstName =
                AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                        .getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");

        String sWelcome = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME");

        // Example: with no stored name the text becomes the localized welcome plus "!"; with a
        // name it becomes welcome + ", " + name + "!".
        if (userFirstName.isEmpty()) {
            sWelcome += "!";
        }
        else {
            sWelcome += ", " + userFirstName + "!";
        }

        TextView welcome = view.findViewById(R.id.text_car_wash_member_club_summary_welcome);
        welcome.setText(sWelcome);

        listView = (ExpandableHeightListView)view.findViewById(R.id.listview_vehicles_plans);

        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_no_plans);

        // Declared final because the listener code below and the later styling both use it.
        final Button addVehiclePlanButton = (Button)view.findViewById(R.id.button_add_vehicle_plan);
        addVehiclePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed ADD VEHICLE PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Counts plans that are both flagged "N" and have no cancellation timestamp. This
                // is stricter than the count in refreshView, which looks only at the flag.
                int iActivePlanCount = 0;
                for (VehiclePlan vehiclePlan: vehiclesPlans) {

                    String sCancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();

                    // optString returns the text "null" for a JSON null value on Android and ""
                    // for a missing key, so the literal "null" is treated as no cancellation time.
                    boolean bCancelled = ((sCancelledDateTimeUTC != null) && !("null".equals(sCancelledDateTimeUTC)));

                    if (vehiclePlan.getCancelled().equals("N") && !bCancelled) {

                        iActivePlanCount++;
                    }
                }

                // Example: one plan with "N" and no cancellation time plus one plan with "Y" gives
                // a count of 1, so "Y" is passed on as KEY_DISCOUNTED_PLANS. With no active plans
                // it is "N".
                String sDiscountedPlans = ((iActivePlanCount > 0) ? "Y" : "N");

                Log.i("INFO", "Active Plan Count [" + iActivePlanCount + "]");

                // Extras for the next screen, with the RFID tag number starting empty. The same
                // map is passed to whichever of the three screens is chosen.
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClubSummary");
                hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_DISCOUNTED_PLANS", sDiscountedPlans);
                hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_RFID_TAG_NUMBER", "");

                // Both flags are read from the "styles" object. A missing key yields "", which
                // counts as disabled.
                String sDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                String sRFIDQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");

                // Disclaimer takes priority. The RFID question is checked only when the disclaimer
                // is off, and the plan picker is the final fallback. Only an exact "Y" turns a
                // step on.
                if (!sDisclaimerEnabled.isEmpty() && sDisclaimerEnabled.equals("Y")) {

                    // Display the Disclaimer Fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, hashMap);
                }
                else {

                    if (!sRFIDQuestionEnabled.isEmpty() && sRFIDQuestionEnabled.equals("Y")) {

                        // Display the RFID Question Fragment
                        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, hashMap);
                    }
                    else {

                        // Display the Select Plan Fragment
                        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, hashMap);
                    }
                }
            }
        });

        // Controls whether members may add more vehicles. An empty value is normalized to "N", so
        // the button is hidden unless the value is exactly "Y".
        String sMultipleVehiclesEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles");

        if (sMultipleVehiclesEnabled.isEmpty()) sMultipleVehiclesEnabled = "N";

        addVehiclePlanButton.setVisibility(sMultipleVehiclesEnabled.equals("Y") ? View.VISIBLE : View.GONE);

        String sAddPlanButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonColor");

        // A custom background is built only when the configured value contains "rgb". Any other
        // value keeps the layout's own button background.
        if (!sAddPlanButtonColor.isEmpty() && (sAddPlanButtonColor.indexOf("rgb") >= 0)) {

            int colorAddPlanButton = AppManager.getInstance().getColorWithRGB(sAddPlanButtonColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // An 8 dp corner radius is converted to pixels for the current screen density.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(colorAddPlanButton);
            addVehiclePlanButton.setBackground(gradientDrawable);
        }

        // Start's label always comes from localized text; unlike the other texts here it has no
        // "styles" override.
        String sStartWashing =
                AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING");

        startWashingButton = (Button)view.findViewById(R.id.button_car_wash_member_club_start_washing);
        startWashingButton.setText(sStartWashing);
        startWashingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed START WASHING");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                startButtonPressed();
            }
        });

        // Both title views are filled below. Each uses a non-empty "styles" text when one is
        // configured and the localized default when it is not.
        TextView topToolBarTitle = view.findViewById(R.id.top_toolbar_car_wash_member_club_summary_title);
        TextView textSummaryTitle = view.findViewById(R.id.text_car_wash_member_club_summary_title);

        // DEFAULT TEXT for the Summary Toolbar Title
        String sTitle =
             AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE");

        // CUSTOM TEXT for the Summary Toolbar Title
        String sToolbarTitle =
              AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryToolbarTitle");

        // Show the Custom Text on the Summary Screen Toolbar, instead of the Default Text (should one exist)
        sTitle = (!sToolbarTitle.isEmpty() ? sToolbarTitle : sTitle);

        // DEFAULT TEXT for the Summary Overview
        String sOverview =
             AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW");

        // CUSTOM TEXT for the Summary Overview
        String sSummaryOverview =
              AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryOverview");
        // Same fallback rule as the title: an empty custom overview keeps the localized one.
        sSummaryOverview = !sSummaryOverview.isEmpty() ? sSummaryOverview : sOverview;

        // Set the Summary Screen Toolbar Text and Summary Overview Text using Custom Text (should they exist) for each
        topToolBarTitle.setText(sTitle);
        textSummaryTitle.setText(sSummaryOverview);

        // DEFAULT TEXT for the ADD VEHICLE PLAN Button Title
        String sAddVehiclePlanText =
              AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE");

        // CUSTOM TEXT for the ADD VEHICLE PLAN Button Title
        final String sAddVehiclePlanButtonTitle =
               AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonTitle");

        // Display the Custom Text for the ADD VEHICLE PLAN Button Title on the Summary Screen, instead of the Default Text
        addVehiclePlanButton.setText(!sAddVehiclePlanButtonTitle.isEmpty() ? sAddVehiclePlanButtonTitle : sAddVehiclePlanText);

        // Must run last: it uses startWashingButton, listView and infoMessage, which are assigned
        // above.
        getVehiclesPlans();
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStop...");

        super.onStop();
    }

    /**
     * Clearing context here is why the code that builds adapters and rows checks for null and
     * falls back to another Context.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onDetach...");

        super.onDetach();

        context = null;
    }

    /**
     * Decides whether Start first needs a billing ZIP, then routes by the configured activation
     * method. It also runs again from the ZIP POST response after a ZIP is saved.
     */
    private void startButtonPressed() {

        Log.i("INFO", "Start Button Pressed");

        // Like the other style flags, only an exact "Y" enables ZIP capture; a missing key reads
        // as "".
        String sCaptureMissingBillingZipCodeEnabled =
           AppManager.getInstance().appContent.optJSONObject("styles").optString("captureMissingBillingZipCodeEnabled");

        boolean bCaptureMissingBillingZipCodeEnabled =
           !sCaptureMissingBillingZipCodeEnabled.isEmpty() && sCaptureMissingBillingZipCodeEnabled.equals("Y");

        // Retrieve the Billing ZIP Code from the Shared Preferences
        SharedPreferences sharedPreferences =
           AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing key reads as "", which sends control into the capture branch below.
        String sBillingZipCode =
           sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", "");

        // Is the Billing ZIP Code there?
        if (!sBillingZipCode.isEmpty()) {

            // Yes, we have the ZIP Code... Proceed with activating the Wash Club Member
        }
        else {

            // We do not have the Billing ZIP Code...
            //
            // Have we attempted to capture one yet?
            if (captureMissingBillingZipCodeAttempted) {

                // Yes, we have attempted to capture one... Proceed with activating the Wash Club Member
            }
            else {

                // No, we have not attempted to capture one yet... Are we capturing one?
                if (bCaptureMissingBillingZipCodeEnabled) {

                    // Yes, we are capturing a Billing ZIP Code...
                    //
                    // Have we selected a Vehicle Plan yet?
                    if (selectedPlanId != null) {

                        // Yes, we have selected a Vehicle Plan...
                        //
                        // Display an Enter Your ZIP Dialog...
                        displayMissingZipCodeEntryDialog();

                        // Stops here while the dialog is open. The flow resumes only when
                        // processMissingBillingZipCode gets a non-error response and calls this
                        // method again, which then finds the stored ZIP.
                        return;
                    }
                    else {

                        // No, we have not selected a Vehicle Plan yet... Proceed with activating the Wash Club Member
                    }
                }
                else {

                    // No, we are not capturing a Billing ZIP Code... Proceed with activating the Wash Club Member
                }
            }
        }

        // Read from the "carwashmembership" object. An empty or unknown value falls through to the
        // final branch, which needs a selected vehicle and plan.
        String sMemberActivationMethod =
           AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        // The attendant, lpr and rfid routes ignore the selection and pass no extras, so they work
        // even when no plan is selected.
        if (sMemberActivationMethod.equals("attendant")) {

            // Activate by Attendant
            ((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
        }
        else {

            if (sMemberActivationMethod.equals("lpr")) {

                // Activate by LPR
                ((TabsActivity)getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
            }
            else {

                if (sMemberActivationMethod.equals("rfid")) {

                    // Activate by RFID
                    ((TabsActivity)getActivity()).displayFragment("CarWashRfidInstructions", "", false, null);
                }
                else {

                    // Any other activation method requires a selected Vehicle and Plan

                    if ((selectedVehicleId != null) && (selectedPlanId != null)) {

                        // Carries the current selection to the check-in screen.
                        // selectedVehiclePlanId is non-null here because it is set together with
                        // the two ids checked above.
                        HashMap<String,String> hashMap = new HashMap<>();
                        hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_PLAN_ID", selectedVehiclePlanId);
                        hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID", selectedVehicleId);
                        hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID", selectedPlanId);

                        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubCheckIn", "", false, hashMap);
                    }
                    else {

                        // Uses the attached context; Start can only be pressed while the view
                        // exists, which is after onAttach.
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle("Oops!");
                        alert.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");

                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alert.show();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the rows from jsonVehiclesPlans, selects the plan when only one is uncancelled,
     * redraws the list while keeping its scroll offset, and sets Start's enabled state and
     * background. It is called from the GET response and from every row tap.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View");

        // The list is cleared first, so repeated calls such as row taps rebuild it rather than
        // append duplicates.
        vehiclesPlans.clear();

        int iActivePlanCount = 0;

        // Before the first response the array is null and the list stays empty, which leads to the
        // "No Plans" branch below.
        if (jsonVehiclesPlans != null) {

            for (int i = 0; i < jsonVehiclesPlans.length(); i++) {

                JSONObject jsonObject = jsonVehiclesPlans.optJSONObject(i);

                // optString never returns Java null here: missing keys give "" and JSON nulls give
                // "null". The adapter's empty and "null" checks rely on this.
                String sVehiclePlanId = jsonObject.optString("vehiclePlanId");
                String sVehicleId = jsonObject.optString("vehicleId");
                String sMake = jsonObject.optString("make");
                String sModel = jsonObject.optString("model");
                String sColor = jsonObject.optString("color");
                String sLicensePlateNumber = jsonObject.optString("licensePlateNumber");
                String sLicensePlateStateCode = jsonObject.optString("licensePlateStateCode");
                String sPlanId = jsonObject.optString("planId");
                String sPlanName = jsonObject.optString("planName");
                String sDiscountPlan = jsonObject.optString("discountPlan");
                String sCancelled = jsonObject.optString("cancelled");
                String sCancelledDateTimeUTC = jsonObject.optString("cancelledDateTimeUTC");
                String sNextBillingDateTimeUTC = jsonObject.optString("nextBillingDateTimeUTC");
                String sNextMemberWashDateTime = jsonObject.optString("nextMemberWashDateTime");

                vehiclesPlans.add(new VehiclePlan(sVehiclePlanId, sVehicleId, sMake, sModel, sColor, sLicensePlateNumber, sLicensePlateStateCode, sPlanId, sPlanName, sDiscountPlan, sCancelled, sCancelledDateTimeUTC, sNextBillingDateTimeUTC, sNextMemberWashDateTime));

                // Only the "cancelled" flag is checked here; a cancellation timestamp does not
                // affect this count.
                if (sCancelled.equals("N")) iActivePlanCount++;
            }
        }

        // Auto-selection happens only when exactly one plan has "N". Example: flags N, Y, Y select
        // the first plan. With zero or two or more active plans the current selection is left
        // unchanged, and it can still point at a row the user tapped earlier.
        if (iActivePlanCount == 1) {

            // The loop visits every plan, but only one matches, so the last assignment is the only
            // active plan.
            for (VehiclePlan vehiclePlan: vehiclesPlans) {

                if (vehiclePlan.getCancelled().equals("N")) {

                    selectedVehicleId = vehiclePlan.getVehicleId();
                    selectedPlanId = vehiclePlan.getPlanId();
                    selectedVehiclePlanId = vehiclePlan.getVehiclePlanId();
                }
            }
        }

        /*
         * Get the Position of the Vehicle ListView
         */

        int index = listView.getFirstVisiblePosition();

        // Reads the scroll position before the new adapter replaces the rows, because setting an
        // adapter resets the list's scroll.
        View v = listView.getChildAt(0);

        // Pixel offset of the first visible row from the padded top. Example: first visible index
        // 2, child top -30, paddingTop 10 gives top -40, which setSelectionFromTop(2, -40)
        // restores.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // This local shadows the field so the fallback below does not write to the field.
        Context context = this.context;

        if (context == null) {

            // After onDetach a late response can still reach here, so the activity, or failing
            // that the AppManager instance, supplies a Context for inflation.
            context = (getActivity() == null) ? AppManager.getInstance() : getActivity();
        }

        // A new adapter is built on each refresh, so every row is redrawn with the current
        // selection highlight.
        VehiclePlanArrayAdapter adapter = new VehiclePlanArrayAdapter(context, R.layout.list_row_vehicle_plan, vehiclesPlans);

        /*
         * Set the ListView Adapter with the Vehicle Plan Information
         */

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        /*
         * Expand the List View and Restore the Vehicles List View Position.
         */

        listView.setExpanded(true);
        // Restores the offset captured above once the new rows are in place.
        listView.setSelectionFromTop(index, top);

        /*
         * Hide the Vehicles List View and Display an Info Message if No Vehicles Plans Exist.
         */

        if (vehiclesPlans.isEmpty()) {

            // Only hides. The response listener makes the list visible again before each refresh,
            // so a later non-empty result is shown.
            listView.setVisibility(View.GONE);

            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        // Starts from the disabled look. Below API 21 the theme-less getDrawable overload is used;
        // newer levels pass a null theme.
        Drawable drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                             AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                             AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        boolean bEnabled = false;

        String sActivationMethod =
                AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        // attendant, lpr and rfid enable Start even with no plans. code, qrcodeautomatic and nayax
        // need at least one plan in the list, cancelled plans included. Any other method leaves
        // Start disabled.
        if (sActivationMethod.equals("attendant") || sActivationMethod.equals("lpr") || sActivationMethod.equals("rfid") ||
            (sActivationMethod.equals("code") && !vehiclesPlans.isEmpty()) ||
            (sActivationMethod.equals("qrcodeautomatic") && !vehiclesPlans.isEmpty()) ||
            (sActivationMethod.equals("nayax") && !vehiclesPlans.isEmpty())) {

            drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Optional two-colour gradient for the enabled button. It is used only when both ends
            // are configured.
            String sButtonEnabledBackgroundColorTopLeft =
                       AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");

            String sButtonEnabledBackgroundColorBottomRight =
                       AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // A colour counts only when it is not null, not the text "null", not empty, and
            // contains "rgb".
            boolean bTopLeftColor =
                    ((sButtonEnabledBackgroundColorTopLeft != null) && !("null".equals(sButtonEnabledBackgroundColorTopLeft)) &&
                             !sButtonEnabledBackgroundColorTopLeft.isEmpty() && (sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0));

            boolean bBottomRightColor =
                    ((sButtonEnabledBackgroundColorBottomRight != null) && !("null".equals(sButtonEnabledBackgroundColorBottomRight)) &&
                             !sButtonEnabledBackgroundColorBottomRight.isEmpty() && (sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0));

            // If only one colour is valid, the enabled drawable resource chosen above is kept.
            if (bTopLeftColor && bBottomRightColor) {

                int[] colors = { AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft),
                                 AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight) };

                // TOP_BOTTOM orientation: the colour named TopLeft is drawn at the top edge and
                // BottomRight at the bottom edge.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                drawable = gradientDrawable;
            }

            bEnabled = true;
        }

        // Enabled state and background are always set together, so the look matches whether Start
        // responds to taps.
        startWashingButton.setEnabled(bEnabled);
        startWashingButton.setBackground(drawable);
    }

    /**
     * Opens a dialog asking for the missing billing ZIP. It is shown only from startButtonPressed
     * after a plan is selected, so processMissingBillingZipCode always receives a non-null
     * selectedPlanId.
     */
    private void displayMissingZipCodeEntryDialog() {

        Log.i("INFO", "Display Missing ZIP Code Entry Dialog");

        // getView() is non-null here because this runs from a Start tap while the view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog =
                new AlertDialog.Builder(context).create();
        // Inflated with a null parent because the dialog provides the container through setView.
        View dialogView =
                getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code_missing, null);

        alertDialog.setView(dialogView);

        // Only a Done button is wired. The dialog is closed by a valid entry or by the platform's
        // normal dialog dismissal.
        Button done = (Button)dialogView.findViewById(R.id.button_zip_code_done);
        done.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_DONE"));
        done.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is read at tap time, so the text the user typed last is used.
                EditText zipCodeInput = (EditText)dialogView.findViewById(R.id.input_zip_code);
                String sZipCode = zipCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the trimmed length is checked. Example: " 12345 " passes as "12345", and
                // "1234" shows the alert while the entry dialog stays open under it.
                if (sZipCode.isEmpty() || (sZipCode.length() != 5)) {

                    displayZipCodeAlert();
                }
                else {

                    processMissingBillingZipCode(sZipCode);

                    // Closed right after the POST is queued, before any reply. A failed POST
                    // therefore returns the user to the summary without a retry prompt.
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Alert stacked over the entry dialog. Dismissing it returns the user to the entry dialog with
     * the typed text still there.
     */
    private void displayZipCodeAlert() {

        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setTitle("Oops!");
        alert.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");

        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Puts the screen into a loading state and queues a GET for the member's vehicle plans.
     * Success hands the array to refreshView. On an error the loading state remains, with Start
     * disabled and "Loading..." shown.
     */
    private void getVehiclesPlans() {

        Log.i("INFO", "Get Vehicles Plans...");

        /*
         * Disable the Process Payment Button, Hide the Vehicles Plans List and Show a Loading Message
         */

        Drawable drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                             AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                             AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // Start is disabled before the request, so it cannot be used with an older list while the
        // new one loads.
        startWashingButton.setEnabled(false);
        startWashingButton.setBackground(drawable);

        // The list stays hidden until the response listener shows it.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences =
                 AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", getActivity().MODE_PRIVATE);

        String sEmailAddress =
                 sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String sUrl = "https://www.carwash-service.example/ws/mobile/getvehiclesplans.php?appid=" +
                       AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmailAddress);

        // Volley calls this on the main thread, so it can change views directly.
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray jsonServerResponse) {

                Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + jsonServerResponse.toString() + "]");

                // Stored before refreshView, which reads the field instead of taking a parameter.
                jsonVehiclesPlans = jsonServerResponse;

                // Visibility is switched before the refresh; refreshView hides the list again if
                // the array is empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshView();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + volleyError.getMessage() + "]");

                /*
                 * No Error Message is shown to the User.
                 */
            }
        };

        // Anonymous subclass that only adds the access-token header to each request.
        JsonArrayRequest jsonArrayRequest =
                new JsonArrayRequest(Request.Method.GET, sUrl, null, responseListener, errorListener)
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String>  params = new HashMap<>();
                        params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                        return params;
                    }
                };

        // Caching is turned off, so each load returns current plan data instead of a cached reply.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
    }

    /**
     * POSTs the entered ZIP with the app, location, email and selected plan. On a non-error reply
     * it stores the ZIP and runs startButtonPressed again. Every reply or error sets the attempted
     * flag.
     */
    private void processMissingBillingZipCode(String sBillingZipCode) {

        Log.i("INFO", "Process Missing Billing ZIP Code... ZIP Code [" + sBillingZipCode + "]");

        SharedPreferences sharedPreferences =
                 AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // A missing location id or email is sent as "".
        String sLocationId =
                 sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String sEmailAddress =
                 sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String,String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("zipcode", sBillingZipCode);
        // Non-null: the dialog that leads here opens only when a plan is selected.
        params.put("planid", selectedPlanId);

        String sUrl = "https://www.carwash-service.example/ws/mobile/processbillingzipcodemissing.php";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonServerResponse) {

                Log.i("INFO", "Web Service Response (Process Missing Billing ZIP Code) = [" + jsonServerResponse.toString() + "]");

                // Set before parsing, so even an unparseable reply counts as an attempt and the
                // next Start skips the dialog.
                captureMissingBillingZipCodeAttempted = true;

                try {

                    // getBoolean throws when "error" is missing or not a boolean, which goes to
                    // the catch; in that case the ZIP is not stored.
                    boolean bError = jsonServerResponse.getBoolean("error");

                    if (bError) {

                        // The value is read but not kept. A missing "errorMessage" throws into the
                        // catch, and either way the ZIP is not stored.
                        jsonServerResponse.getString("errorMessage");
                    }
                    else {

                        // Store the Billing ZIP Code
                        SharedPreferences.Editor sharedPreferencesEditor =
                            sharedPreferences.edit();
                        // Once saved, the re-run startButtonPressed finds a non-empty ZIP and goes
                        // straight to the activation routing.
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        sharedPreferencesEditor.commit();

                        Log.i("INFO", "ZIP Code Received... ZIP [" + sBillingZipCode + "]");

                        // Continues the Start flow that returned early to show the dialog, using
                        // the current selection fields.
                        startButtonPressed();
                    }
                }
                catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Missing Billing ZIP Code)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO", "Error in Web Service Response (Process Missing Billing ZIP Code)... Error Message [" + volleyError.getMessage() + "]");

                // A network failure also counts as an attempt, so the user is not asked again in
                // this fragment instance.
                captureMissingBillingZipCodeAttempted = true;
            }
        };

        // The params map is turned into a JSON body. Its five fields go in the body, and the token
        // goes in a header.
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, sUrl, new JSONObject(params), responseListener, errorListener)
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String>  params = new HashMap<>();
                        params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                        return params;
                    }
                };

        jsonObjectRequest.setShouldCache(false);
        // Zero initial timeout and a negative retry count: the POST is sent once and is not resent
        // after a timeout or error.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Inner (non-static) adapter so that rows can read and change the fragment's selection fields
     * and call refreshView and getActivity.
     */
    public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan> {

        /**
         * Kept separately from ArrayAdapter's own context so getView can fall back when it is
         * null.
         */
        private final Context context;
        private final int resourceId;
        /**
         * The fragment's vehiclesPlans list itself, so positions match the list refreshView just
         * filled.
         */
        private final List<VehiclePlan> values;

        public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Builds one row: it inflates a new view, sets the background and marks for cancelled or
         * selected plans, and fills vehicle, plate, plan and date texts. It also wires the
         * change-plan link and the row tap that changes the selection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = this.context;

            // Same fallback chain as refreshView, for a row built after onDetach.
            if (context == null) {

                context = (getActivity() == null) ? AppManager.getInstance() : getActivity();
            }

            LayoutInflater layoutInflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call inflates a fresh row, so no state from an earlier row can carry over.
            View rowView =
                    layoutInflater.inflate(resourceId, parent, false);

            VehiclePlan vehiclePlan = values.get(position);

            // Copied into final locals so the click listeners below keep this row's values after
            // getView returns.
            final String sVehiclePlanId = vehiclePlan.getVehiclePlanId();
            final String sVehicleId = vehiclePlan.getVehicleId();
            final String sMake = vehiclePlan.getMake();
            final String sModel = vehiclePlan.getModel();
            final String sColor = vehiclePlan.getColor();
            final String sLicensePlateNumber = vehiclePlan.getLicensePlateNumber();
            final String sLicensePlateStateCode = vehiclePlan.getLicensePlateStateCode();
            final String sPlanId = vehiclePlan.getPlanId();
            final String sPlanName = vehiclePlan.getPlanName();
            final String sDiscountPlan = vehiclePlan.getDiscountPlan();
            final String sCancelled = vehiclePlan.getCancelled();
            final String sCancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();
            final String sNextBillingDateTimeUTC = vehiclePlan.getNextBillingDateTimeUTC();
            final String sNextMemberWashDateTime = vehiclePlan.getNextMemberWashDateTime();

            String sVehiclePlanTitle =
                AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE");

            TextView tvVehiclePlanTitle = (TextView)rowView.findViewById(R.id.text_vehicle_plan_title);
            tvVehiclePlanTitle.setText(sVehiclePlanTitle);

            // Default background. Below API 21 the theme-less getDrawable overload is used.
            Drawable drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                    getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan) :
                    getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);

            // Cancelled takes priority: a cancelled row never shows the selected background, even
            // when its id matches the selection.
            if (sCancelled.equals("Y")) {

                drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                        getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled) :
                        getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
            }
            else {

                if ((selectedVehiclePlanId != null) && selectedVehiclePlanId.equals(sVehiclePlanId)) {

                    drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
                            getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected) :
                            getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
                }
            }

            rowView.setBackground(drawable);

            ImageView imageSelectedCheckMark = (ImageView)rowView.findViewById(R.id.image_selected_checkmark);
            // The check mark needs both a match with the selection and a flag of exactly "N".
            imageSelectedCheckMark.setVisibility(((selectedVehiclePlanId != null) &&
                                                  selectedVehiclePlanId.equals(sVehiclePlanId) && sCancelled.equals("N"))
                                                      ? View.VISIBLE : View.GONE);

            ImageView imageCancelledX = (ImageView)rowView.findViewById(R.id.image_cancelled_x);
            // Only an exact "Y" shows the cancelled mark.
            imageCancelledX.setVisibility(sCancelled.equals("Y") ? View.VISIBLE : View.GONE);

            TextView vehicleDescription = (TextView)rowView.findViewById(R.id.text_vehicle_description);

            // Parts are joined with spaces, so an empty part leaves an extra space.
            vehicleDescription.setText(sMake + " " + sModel + " " + sColor);

            String sPlate =
                AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE");

            TextView licensePlateNumber = (TextView)rowView.findViewById(R.id.text_license_plate_number);
            // An empty plate hides the line, although its text is still set below.
            licensePlateNumber.setVisibility(sLicensePlateNumber.isEmpty() ? View.GONE : View.VISIBLE);

            String sLicensePlateText = sLicensePlateNumber;

            // Example: plate "ABC123" with state "TX" becomes "ABC123 (TX)", giving "<plate label>
            // # ABC123 (TX)". With no state code it is just "ABC123".
            if (!sLicensePlateStateCode.isEmpty()) {

                sLicensePlateText = sLicensePlateNumber + " (" + sLicensePlateStateCode + ")";
            }

            licensePlateNumber.setText(sPlate + " # " + sLicensePlateText);

            TextView membershipPlanName = (TextView)rowView.findViewById(R.id.text_membership_plan);
            membershipPlanName.setText(sPlanName);

            /*
             * Membership Plan Next Billing Date
             */

            String sMemberPlanNextBillingDateTitle =
                AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE");

            TextView tvNextBillingDate = (TextView)rowView.findViewById(R.id.text_member_plan_next_billing_date);

            // A row counts as cancelled if its flag is "Y" or it has a cancellation timestamp,
            // either one.
            boolean bCancelled =
                sCancelled.equals("Y") ||
                ((sCancelledDateTimeUTC != null) && !("null".equals(sCancelledDateTimeUTC)));

            // The next billing date is shown only for active plans that have a billing timestamp
            // and no cancellation.
            if (sCancelled.equals("N") &&
                ((sNextBillingDateTimeUTC != null) && !("null".equals(sNextBillingDateTimeUTC))) && !bCancelled) {

                // The stored text is parsed as milliseconds since the epoch, which is what
                // Date(long) expects.
                long lBillingDateTime = Long.valueOf(sNextBillingDateTimeUTC).longValue();
                Date dateBillingDate = new Date(lBillingDateTime);
                // Formatted with the device's default locale and time zone, with the day shown
                // without a leading zero and the full month name.
                SimpleDateFormat simpleDateFormatBillingDate = new SimpleDateFormat("d MMMM yyyy");
                String sNextBillingDate = simpleDateFormatBillingDate.format(dateBillingDate);

                tvNextBillingDate.setText(sMemberPlanNextBillingDateTitle + " - " + sNextBillingDate);
                tvNextBillingDate.setVisibility(View.VISIBLE);
            }
            else {

                tvNextBillingDate.setVisibility(View.GONE);
            }

            /*
             * Membership Plan Cancellation Date
             */

            String sMemberPlanCancellationDateTitle =
                AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE");

            TextView tvCancellationDate = (TextView)rowView.findViewById(R.id.text_member_plan_cancellation_date);

            // The cancellation date depends only on the timestamp, so a plan with a timestamp
            // shows it even if its flag is "N".
            if ((sCancelledDateTimeUTC != null) && !("null".equals(sCancelledDateTimeUTC))) {

                long lCancellationDateTime = Long.valueOf(sCancelledDateTimeUTC).longValue();
                Date dateCancellationDate = new Date(lCancellationDateTime);
                SimpleDateFormat simpleDateFormatCancellationDate = new SimpleDateFormat("d MMMM yyyy");
                String sCancellationDate = simpleDateFormatCancellationDate.format(dateCancellationDate);

                tvCancellationDate.setText(sMemberPlanCancellationDateTitle + " - " + sCancellationDate);
                tvCancellationDate.setVisibility(View.VISIBLE);
            }
            else {

                tvCancellationDate.setVisibility(View.GONE);
            }

            /*
             * Member Next Wash Date
             */

            TextView tvNextMemberWashDate = (TextView)rowView.findViewById(R.id.text_member_plan_next_available_wash_date);

            // Optional next-wash line, controlled by a "styles" flag; only an exact "Y" shows it.
            String sDisplayNextMemberWashDateTime =
                   AppManager.getInstance().appContent.optJSONObject("styles").optString("displayNextMemberWashDateTime");

            if (!sDisplayNextMemberWashDateTime.isEmpty() && sDisplayNextMemberWashDateTime.equals("Y")) {

                // The server text is shown unchanged. An empty or missing value shows "Anytime".
                tvNextMemberWashDate.setText("Next Available Wash - " + (sNextMemberWashDateTime.isEmpty() ? "Anytime" : sNextMemberWashDateTime));
                tvNextMemberWashDate.setVisibility(View.VISIBLE);
            }
            else {

                tvNextMemberWashDate.setVisibility(View.GONE);
            }

            /*
             * Membership Change Plan Link
             */

            String sChangePlan =
                AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN");

            // The link opens the update-plan screen with this row's vehicle and plan details.
            TextView membershipChangePlan = (TextView)rowView.findViewById(R.id.text_membership_change_plan);
            membershipChangePlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed CHANGE PLAN");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String,String> hashMap = new HashMap<>();
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_PLAN_ID", sVehiclePlanId);
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID", sVehicleId);
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MAKE", sMake);
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MODEL", sModel);
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_COLOR", sColor);
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID", sPlanId);
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_NAME", sPlanName);
                    hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_DISCOUNTED_PLANS", sDiscountPlan);

                    // Display the Update Plan Fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", true, hashMap);
                }
            });

            // Hidden once a plan has a cancellation timestamp, matching the rule for the
            // cancellation-date line.
            membershipChangePlan.setVisibility(sCancelledDateTimeUTC != null && !"null".equals(sCancelledDateTimeUTC) ? View.GONE : View.VISIBLE);
            membershipChangePlan.setText(sChangePlan);

            // Tapping a row selects it only when its flag is exactly "N"; taps on cancelled rows
            // are ignored.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Vehicle ID [" + sVehicleId + "], Plan ID [" + sPlanId + "]");

                    if (sCancelled.equals("N")) {

                        selectedVehicleId = sVehicleId;
                        selectedPlanId = sPlanId;
                        selectedVehiclePlanId = sVehiclePlanId;

                        // Rebuilds the whole list so the highlight and check mark move to the new
                        // row and the scroll position is kept.
                        refreshView();
                    }
                }
            });

            return rowView;
        }

    }

    /**
     * Holds one row of the plans array as strings, exactly as optString returned them. Its fields
     * are private with no setters, so they do not change after construction.
     */
    public class VehiclePlan {

        /**
         * vehiclePlanId identifies the row for selection and highlighting; vehicleId and planId
         * are what Start and the change-plan link pass on.
         */
        private String vehiclePlanId;
        private String vehicleId;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String planId;
        private String planName;
        private String discountPlan;
        /**
         * Compared with exact "Y" or "N"; any other value counts as neither active nor cancelled
         * in the checks that use it.
         */
        private String cancelled;
        /**
         * This and the next-billing value are millisecond timestamps as text. "" means a missing
         * key and "null" means a JSON null.
         */
        private String cancelledDateTimeUTC;
        private String nextBillingDateTimeUTC;
        private String nextMemberWashDateTime;

        /**
         * Called only from refreshView, with the arguments in the same order as the fields.
         */
        public VehiclePlan(String vehiclePlanId, String vehicleId, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String planId, String planName, String discountPlan, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC, String nextMemberWashDateTime) {

            this.vehiclePlanId = vehiclePlanId;
            this.vehicleId = vehicleId;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;
            this.planId = planId;
            this.planName = planName;
            this.discountPlan = discountPlan;
            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;
            this.nextMemberWashDateTime = nextMemberWashDateTime;
        }

        /**
         * All getters return the stored strings directly and never return null for objects built
         * in refreshView.
         */
        public String getVehiclePlanId() {

            return vehiclePlanId;
        }

        public String getVehicleId() {

            return vehicleId;
        }

        public String getMake() {

            return make;
        }

        public String getModel() {

            return model;
        }

        public String getColor() {

            return color;
        }

        public String getLicensePlateNumber() {

            return licensePlateNumber;
        }

        public String getLicensePlateStateCode() {

            return licensePlateStateCode;
        }

        public String getPlanId() {

            return planId;
        }

        public String getPlanName() {

            return planName;
        }

        public String getDiscountPlan() {

            return discountPlan;
        }

        public String getCancelled() {

            return cancelled;
        }

        public String getCancelledDateTimeUTC() {

            return cancelledDateTimeUTC;
        }

        public String getNextBillingDateTimeUTC() {

            return nextBillingDateTimeUTC;
        }

        public String getNextMemberWashDateTime() {

            return nextMemberWashDateTime;
        }

    }

}
