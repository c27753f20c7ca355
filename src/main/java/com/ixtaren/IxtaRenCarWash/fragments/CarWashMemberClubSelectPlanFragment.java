/*
 * Shows the plans returned by the getcarwashmemberplans web service as a list of coloured rows.
 * onViewCreated first sets up the adapter over membershipPlans, then calls getCarWashMemberPlans.
 * That method hides the list, shows "Loading..." and queues a Volley GET. The success callback
 * refills membershipPlans and notifies the adapter; the error callback only changes the message.
 * The parameter map from the arguments is shared with the click listener, which adds the chosen
 * plan's fields and passes that same map on to the billing screen through
 * TabsActivity.displayFragment.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the wash club plans (as the update-plan screen loads them). A tap on a plan opens the
 * billing screen with the map this screen received plus the selected plan.
 */
public class CarWashMemberClubSelectPlanFragment extends Fragment {

    /**
     * Message shown instead of the list while loading, when the response holds no plans, or after
     * a failed request.
     */
    TextView infoMessage;
    ListView listView;
    /**
     * The adapter is built over this same list object, so the response handler must change it in
     * place with clear and add. Assigning a new list would leave the adapter showing the old one.
     */
    ArrayList<JSONObject> membershipPlans = new ArrayList<JSONObject>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onViewCreated...");

        // The map is changed in place on a tap, so every entry that came in, such as
        // KEY_DISCOUNTED_PLANS, travels on to the billing screen along with the plan fields.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView title = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_select_plan_title);
        title.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE"));

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_plan_info_message);
        listView = (ListView) view.findViewById(R.id.listview_select_membership_plans);
        listView.setAdapter(new ArrayAdapter<JSONObject>(getActivity(), R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored and every row is inflated anew. Colours or a gradient set
                // for one plan therefore never stay on a row that later shows another plan.
                View rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_car_wash_membership_plan_gradient, parent, false);
                JSONObject plan = getItem(position);
                // A non-empty washClubPerMonthText in the content's styles replaces the localized
                // "per month" text on every row.
                String perMonth = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubPerMonthText");
                // The price is the currency symbol plus planMonthlyPrice with every ".00" removed.
                // For example, "29.00" shows as "29", while "29.50" stays "29.50".
                TextView[] texts = {
                        setText(rowView, R.id.text_car_wash_program_name, plan.optString("planName")),
                        setText(rowView, R.id.text_car_wash_member_price, AppManager.getInstance().getCurrencySymbol() + plan.optString("planMonthlyPrice").replace(".00", "")),
                        setText(rowView, R.id.text_car_wash_member_per_month, perMonth.isEmpty() ? AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_PER_MONTH") : perMonth),
                        setText(rowView, R.id.text_car_wash_program_description, plan.optString("planDescription")) };
                String textColor = plan.optString("textColor");
                for (TextView text : texts) {
                    // The colour is set only when textColor contains "rgb"; otherwise the layout's
                    // own text colours stay.
                    if (textColor.indexOf("rgb") >= 0) text.setTextColor(AppManager.getInstance().getColorWithRGB(textColor));
                }
                String top = plan.optString("gradientTopColor");
                String bottom = plan.optString("gradientBottomColor");
                // The gradient is used only when both colours contain "rgb"; if either one lacks
                // it, the row falls back to the fixed background drawable.
                if (top.indexOf("rgb") >= 0 && bottom.indexOf("rgb") >= 0) {
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { AppManager.getInstance().getColorWithRGB(top), AppManager.getInstance().getColorWithRGB(bottom) });
                    // The 8 dp corner radius is converted to pixels because GradientDrawable takes
                    // its radius in pixels.
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    rowView.setBackground(gradient);
                }
                else {
                    rowView.setBackgroundResource(R.drawable.background_car_wash_membership_list_item);
                }
                return rowView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // membershipPlans is the adapter's list, so the tapped position is the plan's
                // index in it.
                JSONObject plan = membershipPlans.get(position);
                Log.i("INFO", "Selected Plan [" + plan.optString("planId") + "]");
                // The plan values are stored as the strings the response gives. For example,
                // applySalesTax and the monthly price are passed on as text for the billing screen
                // to interpret.
                parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID", plan.optString("planId"));
                parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_NAME", plan.optString("planName"));
                parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_MONTHLY_PRICE", plan.optString("planMonthlyPrice"));
                parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_APPLY_SALES_TAX", plan.optString("applySalesTax"));
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubAddBillingStripe", "", false, parametersMap);
            }
        });

        // Reads the discount value from the incoming map and sends it as the request's discount
        // parameter.
        getCarWashMemberPlans((String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_DISCOUNTED_PLANS"));
    }

    /**
     * Sets the text and returns the view, so a row's four text views can be collected in one array
     * and coloured together.
     */
    private static TextView setText(View rowView, int id, String text) {
        TextView textView = (TextView) rowView.findViewById(id);
        textView.setText(text);
        return textView;
    }

    private void getCarWashMemberPlans(String discountedPlans) {
        // The list is hidden until the response arrives, so old rows are not shown under
        // "Loading...".
        listView.setVisibility(View.GONE);
        infoMessage.setText("Loading...");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String email = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String requestUrl = "https://api.carwash.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&discount=" + discountedPlans;

        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Volley calls this on the main thread, so the list and message can be changed
                // here directly.
                Log.i("INFO", "Web Service Response (Get Car Wash Member Plans) = [" + response.toString() + "]");
                // Clearing before refilling makes a repeated call replace the plans rather than
                // add to them.
                membershipPlans.clear();
                for (int i = 0; i < response.length(); i++) {
                    membershipPlans.add(response.optJSONObject(i));
                }
                ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
                // An empty response keeps the list hidden and shows "No Plans Available"; any
                // plans make the list visible and clear the message.
                listView.setVisibility(membershipPlans.isEmpty() ? View.GONE : View.VISIBLE);
                infoMessage.setText(membershipPlans.isEmpty() ? "No Plans Available" : "");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Member Plans)... Error Message [" + error.getMessage() + "]");
                // The list stays hidden from the earlier step, so only the error text is shown.
                infoMessage.setText("Error Retrieving\nMembership Plans");
            }
        };
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, requestUrl, null, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // getHeaders is called when the request is sent, so the access token is read at
                // that moment, not when the request is built.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // With caching off, Volley neither stores nor serves a cached response, so each call
        // fetches the current plans.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);
    }
}
