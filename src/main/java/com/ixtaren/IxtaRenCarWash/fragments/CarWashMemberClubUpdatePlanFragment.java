/*
 * Shows the car wash membership plans a member can switch to, loaded from a web service, and
 * passes the chosen plan on to the billing screen. onViewCreated reads the vehicle data and the
 * current plan id from the argument map, wires the back, continue and cancel buttons, and starts
 * getCarWashMemberPlans. The Volley success callback stores the JSON array and calls
 * loadMembershipPlans, which rebuilds the MembershipPlan list and the adapter and then calls
 * refreshMembershipPlans. Tapping a row in MembershipPlanArrayAdapter stores that plan in the
 * selectedPlan fields and calls refreshMembershipPlans, which enables Continue only when the
 * choice differs from the current plan. Colors, labels and the cancel behaviour come from the
 * styles object in AppManager's app content.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requires a serializable HashMap argument under BUNDLE_PARAMETERS_MAP before onViewCreated; the
 * button handlers, the request builder and each adapter row read it again through getArguments.
 */
public class CarWashMemberClubUpdatePlanFragment extends Fragment {
    /**
     * Host context, set on attach and cleared on detach; loadMembershipPlans hands it to each new
     * adapter.
     */
    Context context = null;

    TextView infoMessage = null;
    ListView listView;
    Button continueButton;

    /**
     * The same list object is given to every adapter, so loadMembershipPlans clears and refills it
     * in place rather than replacing it.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;

    /**
     * Last plan array from the web service; loadMembershipPlans iterates it, so it must be set
     * before that method runs.
     */
    JSONArray jsonCarWashMembershipPlans; // Updated Server Response

    /**
     * Plan the user tapped, null until the first tap. While it is null, KEY_SELECTED_PLAN_ID from
     * the arguments decides which row is outlined. The next three fields are set in the same tap
     * handler and are copied into the bundle on Continue.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanApplySalesTax = null;

    /**
     * Both attach overloads only store the context, so the result is the same whichever one the
     * platform calls, and also if both run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        // Declared final because the cancel button's listener reads it later; without the argument
        // map the cast and the lookups below would fail.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Extract Vehicle Information from BUNDLE PARAMETERS MAP
        String strVehicleMake = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MAKE");
        String strVehicleModel = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MODEL");
        String strVehicleColor = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_COLOR");
        String strLicensePlateNumber = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_LICENSE_PLATE_NUMBER");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        // Back returns to the member club summary screen and passes no parameters.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        TextView vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        String strVehicleDescription;

        // Builds "make model color" and appends the plate in parentheses only when one is stored,
        // e.g. Make Model Blue (ABC123).
        if (strLicensePlateNumber.isEmpty()) {
            strVehicleDescription = strVehicleMake + " " + strVehicleModel + " " + strVehicleColor;
        } else {
            strVehicleDescription = strVehicleMake + " " + strVehicleModel + " " + strVehicleColor + " (" + strLicensePlateNumber + ")";
        }

        vehicleDescription.setText(strVehicleDescription);

        // Both views must be found before getCarWashMemberPlans runs, since it switches their
        // visibility and sets the loading text.
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // Get Membership Plans
        getCarWashMemberPlans();

        // Continue Button is disabled until selected plan has changed
        continueButton = (Button) view.findViewById(R.id.button_update_plan_continue);
        // The button is looked up after the request is queued; this works because Volley delivers
        // the response later on the main thread, after onViewCreated has returned, so
        // refreshMembershipPlans finds continueButton already set.
        continueButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CONTINUE!");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Adds the four updated-plan keys to the argument map and hands that map to the
                // billing screen. The button is enabled only after a tap has set selectedPlanId,
                // so these values come from one tapped row.
                HashMap updateBundle = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                updateBundle.put("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_ID", selectedPlanId);
                updateBundle.put("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                updateBundle.put("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                updateBundle.put("com.ixtaren.IxtaRenCarWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, updateBundle);
            }
        });

        // Cancel Plan Button
        String enableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");

        // A missing or empty flag is treated as "N", which hides the button.
        if (enableCancelMembership == null || enableCancelMembership.isEmpty())
            enableCancelMembership = "N";

        // Only the exact text "Y" shows the cancel button; any other value removes it from the
        // layout.
        int buttonVisibility = enableCancelMembership.equals("Y") ? View.VISIBLE : View.GONE;

        String buttonText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");

        Button cancelPlanButton = (Button) view.findViewById(R.id.button_cancel_plan);
        cancelPlanButton.setVisibility(buttonVisibility);
        cancelPlanButton.setText(buttonText);

        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN!");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Check Cancel Membership Method from Backend
                String cancelMembershipMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");

                Log.i("INFO", "Cancel Membership Method [" + cancelMembershipMethod + "]");

                // Any value other than "email", including an empty one, opens the in-app cancel
                // screen with the unchanged argument map.
                if (cancelMembershipMethod.isEmpty() || !cancelMembershipMethod.equals("email")) {
                    // Default Cancel Membership Method is Cancel Membership Screen
                    HashMap cancelPlanParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCancelPlan", "", true, cancelPlanParametersMap);
                }
                else {
                    // Email Cancel Membership Request
                    String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

                    // The user's email, phone and first name come from shared preferences; missing
                    // keys give empty strings, except the first name, which falls back to "App
                    // User".
                    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    final String strEmailAddress = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
                    final String strPhoneNumber = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_PHONE_NUMBER", "");
                    final String strFirstName = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "App User");

                    String strVehicleDescription;

                    // Same description rule as the vehicle line shown on screen, so the email
                    // names the vehicle the way the user sees it.
                    if (strLicensePlateNumber.isEmpty())
                        strVehicleDescription = strVehicleMake + " " + strVehicleModel + " " + strVehicleColor;
                    else
                        strVehicleDescription = strVehicleMake + " " + strVehicleModel + " " + strVehicleColor + " (" + strLicensePlateNumber + ")";

                    // Uses the plan the member currently has, from the arguments, not a plan
                    // tapped on this screen.
                    String strPlanName = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_NAME");

                    String subject = "Cancellation Request from " + strFirstName;
                    String text = "Please cancel my wash club membership which has the following information:<br /><br />"
                            + "<strong>Plan Name</strong>: " + strPlanName + "<br /><br />"
                            + "<strong>Vehicle</strong>: " + strVehicleDescription + "<br /><br />"
                            + "<strong>Email</strong>: " + strEmailAddress + "<br /><br />"
                            + "<strong>Phone Number</strong>: " + strPhoneNumber + "<br /><br />"
                            + "Thank you,<br />"
                            + strFirstName;

                    // When no phone number is stored the message is rebuilt without the phone row.
                    if (strPhoneNumber.isEmpty()) {
                        text = "Please cancel my wash club membership which has the following information:<br /><br />"
                                + "<strong>Plan Name</strong>: " + strPlanName + "<br /><br />"
                                + "<strong>Vehicle</strong>: " + strVehicleDescription + "<br /><br />"
                                + "<strong>Email</strong>: " + strEmailAddress + "<br /><br />"
                                + "Thank you,<br />"
                                + strFirstName;
                    }

                    // ACTION_SEND shown through a chooser lets the user pick the mail app;
                    // Html.fromHtml turns the markup into styled text, so the br tags become line
                    // breaks and strong becomes bold.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

                    startActivity(Intent.createChooser(intent, "Send Email"));
                }
            }
        });

        // Top Toolbar
        TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);

        String defaultToolbarTitle = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
        String strWashClubUpdatePlanToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");

        // A non-empty toolbar title from the styles overrides the localized default.
        topToolbarTitle.setText(strWashClubUpdatePlanToolbarTitle.isEmpty() ? defaultToolbarTitle : strWashClubUpdatePlanToolbarTitle);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");

        super.onDetach();

        // After this, a later loadMembershipPlans would pass a null context to the adapter, which
        // is why getView falls back to the activity or AppManager.
        context = null;
    }

    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Clearing first keeps a second load from appending duplicate rows to the shared list.
        membershipPlans.clear(); // Empty Membership Plans First before Reloading

        // Each array element is read as an object; optString gives an empty string for a missing
        // key, so each plan field is set to some string.
        for (int i = 0; i < jsonCarWashMembershipPlans.length(); i++) {
            JSONObject carWashMembershipPlan = jsonCarWashMembershipPlans.optJSONObject(i);

            String planId = carWashMembershipPlan.optString("planId");
            String planName = carWashMembershipPlan.optString("planName");
            String planMonthlyPrice = carWashMembershipPlan.optString("planMonthlyPrice");
            String planDescription = carWashMembershipPlan.optString("planDescription");
            String gradientTopColor = carWashMembershipPlan.optString("gradientTopColor");
            String gradientBottomColor = carWashMembershipPlan.optString("gradientBottomColor");
            String textColor = carWashMembershipPlan.optString("textColor");
            String applySalesTax = carWashMembershipPlan.optString("applySalesTax");

            membershipPlans.add(new MembershipPlan(planId, planName, planMonthlyPrice, planDescription, gradientTopColor, gradientBottomColor, textColor, applySalesTax));
        }

        // Save current scroll position when we add the adapter and call notifyDataSetChanged to refresh the data
        int index = listView.getFirstVisiblePosition();

        View v = listView.getChildAt(0);
        // Offset of the first visible row below the list's top padding, or 0 when the list has no
        // children yet, as on the first load. Example: first row top at 40 px with 10 px padding
        // gives 30, which setSelectionFromTop restores after the adapter swap.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // A new adapter is built on each load, using the fragment context, which is only done
        // while the fragment is attached.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        // The new adapter wraps the same membershipPlans list; setting it resets the list's scroll
        // position, hence the save and restore around it.
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restore scroll position after we have added the content and refreshed the list
        listView.setSelectionFromTop(index, top);

        // An empty response hides the list again and shows the message, undoing the visibility the
        // success callback just set.
        if (membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE); // Display No Records message
            infoMessage.setText("No Plans Available");
        }

        // Now Refresh and display Membership Plans
        refreshMembershipPlans();
    }

    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        // Redraws every row so the outline moves to the plan in selectedPlanId.
        membershipPlanArrayAdapter.notifyDataSetChanged();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedPlanIdParam = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");

        boolean isPlanSelected = false;

        // Continue needs a tapped plan that is not the current one. Example: current plan id "3";
        // tapping "3" sets selectedPlanId to "3", which equals the argument, so the button stays
        // disabled; tapping "5" enables it.
        if (selectedPlanId != null && !selectedPlanId.equals(selectedPlanIdParam))
            isPlanSelected = true;

        Drawable buttonBackgroundDrawable = null;

        // The two-argument getDrawable taking a theme exists only from Lollipop, so older versions
        // use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        else
            buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (isPlanSelected) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            else
                buttonBackgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            String buttonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean isGradientTopColorValid = false, isGradientBottomColorValid = false;

            // A color string counts only when it is non-null, not the text "null", not empty and
            // contains "rgb"; only such strings are passed to getColorWithRGB.
            if (buttonBackgroundColorTopLeft != null && !"null".equals(buttonBackgroundColorTopLeft) && !buttonBackgroundColorTopLeft.isEmpty() && buttonBackgroundColorTopLeft.indexOf("rgb") >= 0)
                isGradientTopColorValid = true;

            if (buttonBackgroundColorBottomRight != null && !"null".equals(buttonBackgroundColorBottomRight) && !buttonBackgroundColorBottomRight.isEmpty() && buttonBackgroundColorBottomRight.indexOf("rgb") >= 0)
                isGradientBottomColorValid = true;

            // The gradient from the styles replaces the enabled drawable only when both colors
            // pass the check; otherwise the enabled drawable resource is kept.
            if (isGradientTopColorValid && isGradientBottomColorValid) {
                int backgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorTopLeft);
                int backgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorBottomRight);

                int[] backgroundButtonColor = new int[] { backgroundColorTopLeft, backgroundColorBottomRight };

                GradientDrawable buttonGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backgroundButtonColor);
                buttonBackgroundDrawable = buttonGradient;
                buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonGradient.setShape(GradientDrawable.RECTANGLE);
            }
        }

        // Enabled state and background are set together so the button looks disabled whenever it
        // is.
        continueButton.setEnabled(isPlanSelected);
        continueButton.setBackground(buttonBackgroundDrawable);
    }

    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        // Loading state: list hidden and the message shown until a callback changes them.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Location id and email come from shared preferences, with empty strings when absent.
        final String locationId = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        final String email = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String discountedPlans = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_DISCOUNTED_PLANS");

        final String appId = AppManager.getInstance().getAppId();

        // Only the email is URI-encoded; the app id, location id and discount value are appended
        // as they are.
        String requestUrl = "https://api.carwash.example/ws/mobile/getcarwashmemberplans.php?appid=" + appId + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&discount=" + discountedPlans;

        // Web Service: Get List of Car Wash Membership Plans
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Volley calls this on the main thread, so views can be updated here directly.
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");
                // The screen was left before the answer came: there is no list to fill.
                if (getActivity() == null) {
                    return;
                }

                // Display Car Wash Membership Plans
                jsonCarWashMembershipPlans = response;

                // Shows the list before filling it; loadMembershipPlans hides it again if the
                // array is empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                loadMembershipPlans();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                // The list stays hidden from the loading state, and this text replaces
                // "Loading...".
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // Anonymous subclass whose only change is getHeaders, which Volley calls when sending the
        // request to add the access-token header from AppManager.
        JsonArrayRequest getCarWashMemberPlansRequest = new JsonArrayRequest(Request.Method.GET, requestUrl, null, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // With caching off, each screen visit fetches the plans from the server instead of reusing
        // a stored response.
        getCarWashMemberPlansRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(getCarWashMemberPlansRequest);

        Log.i("INFO","Invoked Web Service at URL [" + requestUrl + "]");
    }

    /**
     * Row adapter for membershipPlans; as an inner class it reads and writes the fragment's
     * selection fields and calls refreshMembershipPlans when a row is tapped.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        private final Context context;
        private final List<MembershipPlan> values;
        private final int resourceId;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the context given at construction, then the activity, then AppManager, which is
            // cast to a Context below, so the inflater can be obtained even after detach.
            Context adapterContext = this.context;

            if (adapterContext == null) {
                if (getActivity() == null) {
                    adapterContext = AppManager.getInstance();
                } else {
                    adapterContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each call builds its row from scratch and sets every label, color, background and
            // click handler below from the plan at this position.
            View rowView = inflater.inflate(resourceId, parent, false);

            MembershipPlan membershipPlan = values.get(position);

            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            String sPlanDescription = membershipPlan.getPlanDescription();
            String sGradientTopColor = membershipPlan.getGradientTopColor();
            String sGradientBottomColor = membershipPlan.getGradientBottomColor();
            String sTextColor = membershipPlan.getTextColor();
            final String sApplySalesTax = membershipPlan.getApplySalesTax();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            int textColor;

            // Text color follows the same validity check as the gradient colors, and defaults to
            // white.
            if (sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty() && sTextColor.indexOf("rgb") >= 0) {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            } else {
                textColor = Color.rgb(255, 255, 255);
            }

            TextView planName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            planName.setText(sPlanName);
            planName.setTextColor(textColor);

            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            TextView monthlyPrice = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            // Drops a ".00" so whole prices read short: "29.00" becomes "29", while "29.50" stays
            // as it is.
            monthlyPrice.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));
            monthlyPrice.setTextColor(textColor);

            String defaultPerMonthText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH");
            String strWashClubPerMonthText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubPerMonthText");

            // A non-empty per-month label from the styles overrides the localized default.
            String strPerMonthText = strWashClubPerMonthText.isEmpty() ? defaultPerMonthText : strWashClubPerMonthText;

            TextView perMonthText = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            perMonthText.setTextColor(textColor);
            perMonthText.setText(strPerMonthText);

            TextView planDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            planDescription.setText(sPlanDescription);
            planDescription.setTextColor(textColor);

            HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            String selectedPlanIdParam = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");

            boolean isPlanSelected = false;

            // Before any tap, the row whose id equals the argument's current plan id is outlined;
            // after a tap, only the row matching selectedPlanId is.
            if ((selectedPlanId == null && selectedPlanIdParam.equals(sPlanId)) || (selectedPlanId != null && sPlanId.equals(selectedPlanId))) {
                isPlanSelected = true;
            } else {
                isPlanSelected = false;
            }

            // Fallback row color from the styles, used only when the plan's own gradient colors
            // fail the check.
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            Drawable backgroundDrawable;

            boolean isGradientTopColorValid = false, isGradientBottomColorValid = false;

            if (sGradientTopColor != null && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty() && sGradientTopColor.indexOf("rgb") >= 0)
                isGradientTopColorValid = true;

            if (sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty() && sGradientBottomColor.indexOf("rgb") >= 0)
                isGradientBottomColorValid = true;

            // The first branch that applies wins: the plan's gradient, then the style color, then
            // the drawable resource.
            if (isGradientTopColorValid && isGradientBottomColorValid) {
                int gradientTopColor = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                int gradientBottomColor = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);

                int[] buttonColor = new int[] { gradientTopColor, gradientBottomColor };

                GradientDrawable buttonGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColor);
                backgroundDrawable = buttonGradient;
                buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonGradient.setShape(GradientDrawable.RECTANGLE);

                // A 5 dp black stroke marks the selected row; only the gradient branch draws this
                // outline.
                if (isPlanSelected) {
                    buttonGradient.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0, 0, 0));
                }
            } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                // Solid fill in the style color with the same 8 dp rounded rectangle shape.
                int carWashMembershipButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable buttonGradient = new GradientDrawable();

                buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonGradient.setShape(GradientDrawable.RECTANGLE);
                buttonGradient.setColor(carWashMembershipButtonColorInt);
                backgroundDrawable = buttonGradient;
            } else {
                // Last resort: the drawable resource, loaded with the fragment's context.
                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(backgroundDrawable);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");

                    // The tap stores this plan's values; the row views are rebuilt, and the new
                    // outline drawn, when refreshMembershipPlans notifies the adapter.
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax = sApplySalesTax;

                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one plan's strings as read from the server; every field is set once in the constructor
     * and only read through the getters.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax) {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
            this.applySalesTax = applySalesTax;
        }

        public String getPlanId() {
            return this.planId;
        }

        public String getPlanName() {
            return this.planName;
        }

        public String getPlanMonthlyPrice() {
            return this.planMonthlyPrice;
        }

        public String getPlanDescription() {
            return this.planDescription;
        }

        public String getGradientTopColor() {
            return this.gradientTopColor;
        }

        public String getGradientBottomColor() {
            return this.gradientBottomColor;
        }

        public String getTextColor() {
            return this.textColor;
        }

        public String getApplySalesTax() {
            return this.applySalesTax;
        }
    }
}
