/*
 * Shows the signed-in user's car wash usage history, or sends a signed-out user to the account
 * sign-up and sign-in flow. onViewCreated reads a login flag from shared preferences. Signed out,
 * it asks TabsActivity to show the AccountOverview screen with prompt texts. Signed in, it sets up
 * the toolbar and back button, then getCarWashUsage sends a Volley GET request. On success the
 * JSON array is stored and refreshUsage rebuilds carWashUsageList, which the inner adapter renders
 * row by row, or shows an empty-history message instead.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashUsageFragment extends Fragment {

    /**
     * Host context, set while attached and cleared in onDetach. Network callbacks can arrive after
     * detach, so code that needs a Context falls back when this is null.
     */
    Context context;

    ListView listView;
    TextView infoMessage;
    FrameLayout frameLayout;

    /**
     * Last successful response; refreshUsage reads it, so it must be assigned before refreshUsage
     * runs.
     */
    JSONArray jsonCarWashUsage;

    /**
     * Backing list handed to each new adapter; it is cleared and refilled on every refresh, so
     * repeated responses replace rows instead of adding to them.
     */
    ArrayList<CarWashUsageItem> carWashUsageList = new ArrayList<CarWashUsageItem>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this overload, so it also records the context.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where both attach paths store the host context.
     */
    private void onAttachToContext (Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    /**
     * Only inflates the layout; views are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");
        View rootView = inflater.inflate(R.layout.fragment_car_wash_usage, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");

        // Defaults to false when the flag was never stored, so a fresh install takes the
        // signed-out branch.
        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

        // The fragment must be created with an arguments Bundle, or getArguments() returns null
        // here; a missing boolean key reads as false.
        String preLoginFragmentToDisplay = getArguments().getString("FRAGMENT_ID");
        String preLoginFragmentToolbarTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean showBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // The map holds only Strings, so the back-button flag is encoded as "Y" or "N" alongside
        // the requested fragment id and title and the texts for the account screens.
        if (!userLoggedIn) {

            HashMap<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentToDisplay);
            hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginFragmentToolbarTitle);
            hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (showBackButton ? "Y" : "N"));

            hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Usage History");
            hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\nhistory of all your usage\nin the app.");
            hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            hashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", showBackButton, hashMap);

        } else {

            // The back button is wired only when signed in; it always returns to the "More"
            // fragment without a back button and with no extra data.
            ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_usage_back_button);
            backButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }});
            AppManager.getInstance().configureBackButtonImage(context, backButton);

            // listView and infoMessage must be assigned before getCarWashUsage, which changes
            // their visibility at once and again in its callbacks.
            listView = (ListView) view.findViewById(R.id.listview_car_wash_usage);

            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_usage_info_message);

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_usage_title);
            toolbarTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_MENU_ITEM_USAGE_HISTORY"));

            RelativeLayout topToolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_car_wash_usage);
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbar, toolbarTitle, backButton);

            // Starts an asynchronous request; the list is filled later by the response listener.
            getCarWashUsage();

        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashUsageFragment onDetach...");
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the host after detach;
        // refreshUsage and the adapter then use getActivity() or the AppManager instance.
        context = null;
    }

    /**
     * Converts each JSON object into a CarWashUsageItem. For example, a response of three objects
     * yields three rows. Because of the clear() first, a second response of two objects leaves two
     * rows, not five.
     */
    private void refreshUsage () {

        Log.i("INFO", "Refresh Usage");

        carWashUsageList.clear();

        for (int u = 0; u < jsonCarWashUsage.length(); u++) {

            JSONObject jsonCarWashUsageItem = jsonCarWashUsage.optJSONObject(u);
            // optString returns "" for a missing key, so absent fields reach the adapter as empty
            // strings.
            String name = jsonCarWashUsageItem.optString("programName");
            String source = jsonCarWashUsageItem.optString("source");
            String locationName = jsonCarWashUsageItem.optString("locationName");
            String price = jsonCarWashUsageItem.optString("price");
            String createDateTimeUTC = jsonCarWashUsageItem.optString("createDateTimeUTC");

            carWashUsageList.add(new CarWashUsageItem(name, source, locationName, price, createDateTimeUTC));

        }

        // Fallback order: stored context, then the current activity, then the AppManager instance,
        // which is used as a Context here.
        Context tempContext = context;
        if (tempContext == null) {
            if (getActivity() == null)
                tempContext = AppManager.getInstance();
            else
                tempContext = getActivity();
        }

        // A new adapter is built on each refresh over the same list object.
        CarWashUsageItemArrayAdapter carWashUsageItemArrayAdapter = new CarWashUsageItemArrayAdapter(tempContext, R.layout.list_row_car_wash_usage_item, carWashUsageList);
        listView.setAdapter(carWashUsageItemArrayAdapter);
        carWashUsageItemArrayAdapter.notifyDataSetChanged();

        // The success listener has already shown the list; an empty result reverses that and shows
        // a message instead.
        if (carWashUsageList.isEmpty()) {

            String emptyMessage = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_NO_USAGE_YET");
            // optString gives "" for a missing key and the text "null" for a JSON null, so both
            // mean no configured message and the localized default is kept. appContent must
            // contain a "carwashservices" object.
            String configuredEmptyMessage = (AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashUsageHistoryEmptyMessage"));
            if ((!configuredEmptyMessage.isEmpty()) && (!configuredEmptyMessage.equals("null"))) {
                emptyMessage = configuredEmptyMessage;
            }

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(emptyMessage);

        }

    }

    /**
     * Builds and queues the usage request for the stored email address, showing a loading message
     * until a callback replaces it.
     */
    private void getCarWashUsage() {

        Log.i("INFO", "Get Car Wash Usage");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        final String urlString = "https://api.carwash-backend.example/ws/mobile/getcarwashusage.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress);

        // Volley delivers this callback on the main thread, so views can be updated directly.
        Response.Listener<JSONArray> myWebServiceCallSuccessListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + response.toString() + "]");
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                jsonCarWashUsage = response;
                refreshUsage();
            }
        };

        // An error replaces the "Loading..." message with the error text.
        Response.ErrorListener myWebServiceCallErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ERROR"));
            }
        };

        // getHeaders is overridden to send the access token header; the token is read from
        // AppManager when the request is executed.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest (Request.Method.GET, urlString, null, myWebServiceCallSuccessListener, myWebServiceCallErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> webServiceCallHeaderParameters = new HashMap<String, String>();
                webServiceCallHeaderParameters.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return webServiceCallHeaderParameters;
            }
        };
        // Caching is turned off, so each visit fetches current history.
        jsonArrayRequest.setShouldCache(false);
        // A zero initial timeout and a negative retry count, so one failed attempt goes straight
        // to the error listener without retrying.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "]");

    }

    /**
     * Holds one usage record's fields as the strings received from the server, with no parsing or
     * checks.
     */
    public class CarWashUsageItem {

        private String programName;
        private String source;
        private String locationName;
        private String price;
        private String createDateTimeUTC;

        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC) {
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getProgramName() {
            return this.programName;
        }

        public String getSource() {
            return this.source;
        }

        public String getLocationName() {
            return this.locationName;
        }

        public String getPrice() {
            return this.price;
        }

        public String getCreateDateTimeUTC() {
            return this.createDateTimeUTC;
        }

    }

    /**
     * Builds one list row per usage record from values, using app-wide settings for the location
     * rule and currency symbol.
     */
    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashUsageItem> values;

        public CarWashUsageItemArrayAdapter(Context context, int resourceId, List<CarWashUsageItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Same fallback order as in refreshUsage, using the enclosing fragment's activity.
            Context tempContext = context;
            if (tempContext == null) {
                if (getActivity() == null)
                    tempContext = AppManager.getInstance();
                else
                    tempContext = getActivity();
            }

            // A new row view is inflated for every position; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) tempContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            CarWashUsageItem carWashUsageItem = values.get(position);

            TextView textProgramName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            String programName = carWashUsageItem.getProgramName();
            textProgramName.setText(programName);

            // Location names appear only when app content lists more than one location. One
            // location hides them; three show them. appContent must contain a "locations" array.
            int locationNameVisibility = View.GONE;
            if (AppManager.getInstance().appContent.optJSONArray("locations").length() > 1) {
                locationNameVisibility = View.VISIBLE;
            }

            TextView textLocationName = (TextView) rowView.findViewById(R.id.text_car_wash_location_name);
            String locationName = carWashUsageItem.getLocationName();
            textLocationName.setText(locationName);
            textLocationName.setVisibility(locationNameVisibility);

            // Label rules in order: "One-Time Purchase", with the price appended when non-empty,
            // e.g. "$" and "8.00" give "One-Time Purchase ($8.00)". A source of MEMBER or FLEET
            // then replaces the whole label, whatever the price.
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            String priceString = "One-Time Purchase";
            if (!carWashUsageItem.getPrice().equals("")) {
                priceString = priceString + " (" + currencySymbol + carWashUsageItem.getPrice() + ")";
            }
            if (carWashUsageItem.getSource().equals("MEMBER")) {
                priceString = "Membership Use";
            }
            if (carWashUsageItem.getSource().equals("FLEET")) {
                priceString = "Fleet Account Use";
            }

            TextView textPriceString = (TextView) rowView.findViewById(R.id.text_car_wash_usage_source);
            textPriceString.setText(priceString);

            TextView textCreateDateTimeUTC = (TextView) rowView.findViewById(R.id.text_car_wash_usage_date_time);
            // Formats with the device's default locale and time zone: day, short month and year, a
            // line break, then 12-hour time with AM or PM.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy\nh:mm a");
            // The stored value is read as epoch milliseconds, so "0" shows "1 Jan 1970" and "12:00
            // AM" on a UTC device. A value that is not a whole number makes Long.valueOf throw
            // NumberFormatException.
            String createDateTimeUTC = simpleDateFormat.format(new Date(Long.valueOf(carWashUsageItem.getCreateDateTimeUTC())));
            textCreateDateTimeUTC.setText(createDateTimeUTC);

            return rowView;

        }

    }

}
