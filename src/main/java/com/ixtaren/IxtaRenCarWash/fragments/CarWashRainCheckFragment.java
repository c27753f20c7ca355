/*
 * Lists the signed-in user's rain check washes and lets them pick one to redeem. onViewCreated
 * first routes elsewhere: to sign-in when logged out, or straight to the wash-code screen when a
 * rain check code is already stored. Otherwise it fills the header from the shared app content and
 * calls getRainCheckWashes. The GET response is kept in jsonRainCheckWashes and turned by
 * refreshRainCheckWashes into RainCheckWash rows shown through RainCheckWashArrayAdapter. A row's
 * redeem button opens a Yes/No alert, and Yes passes that wash to displayNextView, which opens the
 * wash-code screen only for the "code" activation method.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashRainCheckFragment extends Fragment {

	/**
	 * Set by onAttachToContext and nulled in onDetach. The dialogs, Picasso load, animations and
	 * adapter all read it, so they only work while the fragment is attached.
	 */
	Context context;
    FrameLayout frameLayout;
	ListView listView;
    TextView infoMessage;

	/**
	 * Reused across refreshes: refreshRainCheckWashes clears and refills this same list, and the
	 * adapter it builds is handed this list, not a copy.
	 */
	ArrayList<RainCheckWash> rainCheckWashes = new ArrayList<RainCheckWash>();

    /**
     * Last array returned by the web service; the response listener stores it before posting
     * refreshRainCheckWashes, which is its only reader.
     */
    JSONArray jsonRainCheckWashes;

	public CarWashRainCheckFragment() {
	}

    /**
     * Both onAttach overloads funnel into onAttachToContext so context is set whichever overload
     * the running platform version calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
	public void onStart() {
		super.onStart();
        Log.i("INFO", "Inside CarWashRainCheckFragment onStart...");
	}

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashRainCheckFragment onStop...");
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRainCheckFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckFragment onCreateView...");

		View view = inflater.inflate(R.layout.fragment_car_wash_rain_check, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckFragment onViewCreated...");

        // A missing login flag defaults to false, so a fresh install is treated as logged out.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

        // Requires arguments to have been set on the fragment; a missing INCLUDE_BACK_BUTTON reads
        // as false.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // The map carries this screen's id, title and back-button flag (encoded as "Y"/"N") so the
        // sign-in screen can come back here; returning early means no views are bound and no
        // request is sent.
        if (!userLoggedIn) {
            HashMap map = new HashMap();

            // Save Pre-Login data
            map.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            map.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            map.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton? "Y" : "N"));

            map.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) getActivity()).displayFragment("AccountSignIn", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SIGN_IN"), false, map);
            return;
        }

        // If the user already has a rain check wash code, go directly to the wash code view
        String washCodeRainCheck = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_RAIN_CHECK", "");
        if (!washCodeRainCheck.isEmpty()) {
            ((TabsActivity) getActivity()).displayFragment("CarWashRainCheckWashCode", "", false, null);
            return;
        }

        // These views are kept in fields because refreshRainCheckWashes and the request callbacks
        // use them after this method returns.
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_rain_check_container);
		listView = (ListView) view.findViewById(R.id.listview_rain_check_washes);

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_rain_check_info_message);

        TextView textViewRainCheckTitle = (TextView) view.findViewById(R.id.text_car_wash_rain_check_title);
        TextView textViewRainCheckDescription = (TextView) view.findViewById(R.id.text_car_wash_rain_check_description);
        // optString yields "" for a missing description, but optJSONObject yields null for a
        // missing "raincheckwashes" object, so that object must exist in appContent.
        textViewRainCheckDescription.setText(AppManager.getInstance().appContent.optJSONObject("raincheckwashes").optString("rainCheckDescription"));

        String homeImageURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
        ImageView imageViewCarWash = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_logo);
        // Picasso loads the image asynchronously; the ImageView is shown and animated before the
        // image arrives.
        Picasso.with(context).load(homeImageURL).into(imageViewCarWash);

        // Animate components on the screen
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        imageViewCarWash.startAnimation(slideInTopFadeInAnimation);

        textViewRainCheckTitle.startAnimation(slideInLeftFadeInAnimation);
        textViewRainCheckDescription.startAnimation(slideInLeftFadeInAnimation);

        listView.startAnimation(slideInBottomFadeInAnimation);
        infoMessage.startAnimation(slideInBottomFadeInAnimation);

        // Initialize Content
        getRainCheckWashes();
	}

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRainCheckFragment onDetach...");
        super.onDetach();
        // Clearing context here is why the request callbacks check getActivity() before touching
        // views or opening dialogs.
        this.context = null;
    }

    /**
     * Touches views, so it must run on the UI thread; the response listener reaches it through
     * runOnUiThread. A new adapter is created on every call rather than updating the old one.
     */
    private void refreshRainCheckWashes() {
        Log.i("INFO", "Refresh Rain Check Washes");

        // Clear list of Rain Check Washes
        rainCheckWashes.clear();

        // Populate Rain Check Washes from JSON
        for (int i=0; i<jsonRainCheckWashes.length(); i++) {
            // optJSONObject gives null for an element that is not an object; for each present
            // object, optString turns any missing field into "".
            JSONObject jsonRainCheckWash = jsonRainCheckWashes.optJSONObject(i);

            String rainCheckWashId = jsonRainCheckWash.optString("rainCheckWashId");
            // The service field "programName" is what the rest of this class calls the wash
            // package name.
            String rainCheckWashPackageName = jsonRainCheckWash.optString("programName");
            String orderReferenceId = jsonRainCheckWash.optString("orderReferenceId");
            String expirationDateTimeUTC = jsonRainCheckWash.optString("expirationDateTimeUTC");
            String activationMethod = jsonRainCheckWash.optString("activationMethod");
            String posType = jsonRainCheckWash.optString("posType");
            String barcodeType = jsonRainCheckWash.optString("barcodeType");
            String barcodePercentWidth = jsonRainCheckWash.optString("barcodePercentWidth");

            rainCheckWashes.add(new RainCheckWash(rainCheckWashId, rainCheckWashPackageName, orderReferenceId, expirationDateTimeUTC, activationMethod, posType, barcodeType, barcodePercentWidth));
        }

        // Populate and Display Rain Check Wash List View
        RainCheckWashArrayAdapter adapter = new RainCheckWashArrayAdapter(context, R.layout.list_row_rain_check_wash, rainCheckWashes);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // With no entries the list is hidden and the message shown; otherwise the count text is
        // set but the message is hidden, e.g. 1 entry gives "1 Rain Check Wash Available" and 3
        // give "3 Rain Check Washes Available".
        if (rainCheckWashes.isEmpty()) {
            listView.setVisibility(View.GONE);

            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Rain Check\nWashes Available");

        } else {
            String text = (rainCheckWashes.size() == 1) ? "1 Rain Check Wash Available" : rainCheckWashes.size() + " Rain Check Washes Available";

            infoMessage.setText(text);
            infoMessage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // postInvalidate only requests a redraw; it can be called from any thread.
            infoMessage.postInvalidate();
            frameLayout.postInvalidate();
        }
    }

    /**
     * Reached from a row's REDEEM button; the wash object passed in is the one the Yes button
     * later forwards.
     */
    private void displayRedeemConfirmAlert(RainCheckWash rainCheckWash) {
        Log.i("INFO", "Display Redeem Confirm Alert... Rain Check Wash ID [" + rainCheckWash.getRainCheckWashId() + "], Wash Package Name [" + rainCheckWash.getProgramName() + "]");

        String message = "\nPress the Yes button if you are ready to redeem your rain guarantee \"" + rainCheckWash.getProgramName() + "\".";

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Ready to Redeem?");
        alertDialog.setMessage(message);

        // No only dismisses; Yes dismisses first, then calls displayNextView, which may replace
        // this fragment.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_NO"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_YES"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        displayNextView(rainCheckWash);
                    }
                });

        alertDialog.show();
    }

    /**
     * Generic single-button alert used for both the network failure and an unsupported activation
     * method.
     */
    private void displayError(String title, String message) {
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Only five fields go to the next screen; order reference and expiration are used for display
     * in the list only.
     */
    private void displayNextView(RainCheckWash rainCheckWash) {
        Log.i("INFO", "Display Next View...");

        String rainCheckWashId = rainCheckWash.getRainCheckWashId();
        String rainCheckWashPackageName = rainCheckWash.getProgramName();
        String posType = rainCheckWash.getPosType();
        String barcodeType = rainCheckWash.getBarcodeType();
        String barcodePercentWidth = rainCheckWash.getBarcodePercentWidth();
        String activationMethod = rainCheckWash.getActivationMethod();

        // Prepare parameters for the next view
        HashMap map = new HashMap();
        map.put("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_ID", rainCheckWashId);
        map.put("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", rainCheckWashPackageName);
        map.put("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_POS_TYPE", posType);
        map.put("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_TYPE", barcodeType);
        map.put("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

        // The match is exact and case-sensitive; any other value, including "" from a missing
        // field, shows the error alert and leaves this list on screen.
        if (activationMethod.equals("code")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashRainCheckWashCode", "", false, map);
        } else {
            displayError("Error", "The app does not yet support the method of car wash activation needed for this rain check wash redemption.");
        }
    }

    /**
     * Shows "Loading..." and sends the GET request. A successful response replaces that text with
     * the list; a failed request clears it and shows an error alert.
     */
    private void getRainCheckWashes() {
        Log.i("INFO", "Get Rain Check Washes");

        // Show Loading while waiting for server
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get needed info from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Empty defaults reach the URL as empty parameters; Uri.encode escapes location and email
        // for the query string, while the app id is appended as-is.
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceName = "getraincheckwashes";
        final String url = "https://api.carwash.example/ws/mobile/" + webServiceName + ".php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(email);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Rain Check Washes) = [" + response.toString() + "]");

                // A response that arrives after the user left the screen is dropped.
                if (getActivity() == null) {
                    return;
                }

                // Stored before the refresh is posted so refreshRainCheckWashes reads this
                // response.
                jsonRainCheckWashes = response;

                // The refresh is posted to the activity's UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Main UI Thread... Prepare to Refresh Rain Check Washes");

                            // These visibilities are provisional; refreshRainCheckWashes sets the
                            // final state depending on whether the list is empty.
                            listView.setVisibility(View.VISIBLE);
                            infoMessage.setVisibility(View.GONE);

                            // Refresh Rain Check Washes
                            refreshRainCheckWashes();
                        }
                    });

                } else {
                    Log.i("INFO", "Prepare to Refresh Rain Check Washes");

                    listView.setVisibility(View.VISIBLE);
                    infoMessage.setVisibility(View.GONE);

                    // Refresh Rain Check Washes
                    refreshRainCheckWashes();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Rain Check Washes)... Error Message [" + error.getMessage() + "]");

                if (getActivity() == null) {
                    return;
                }

                // Clears "Loading..." while the list stays hidden, so after an error the screen is
                // blank under the alert until the fragment's view is created again.
                infoMessage.setText("");
                displayError("Error", "An unexpected error occurred when retrieving your rain check washes. Please confirm you have an active Internet connection and try again.");
            }
        };

        // Invoke HTTP Request to Web Services, add headers
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            // The access token header is added each time Volley asks for headers, replacing the
            // base request's header map.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return parameters;
            }
        };

        // Caching is off so each visit fetches the current rain checks rather than a stored
        // response.
        request.setShouldCache(false);
        // The queue is shared through AppManager; the listeners above run later, after this method
        // has returned.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one JSON entry's fields exactly as strings, including the numeric expiration time and
     * barcode width, which are parsed only where used.
     */
    public class RainCheckWash {
		private String rainCheckWashId;
		private String programName;
		private String orderReferenceId;
		private String expirationDateTimeUTC;
        private String activationMethod;
        private String posType;
		private String barcodeType;
		private String barcodePercentWidth;

		public RainCheckWash(String rainCheckWashId, String programName, String orderReferenceId, String expirationDateTimeUTC, String activationMethod, String posType, String barcodeType, String barcodePercentWidth) {
			this.rainCheckWashId = rainCheckWashId;
			this.programName = programName;
			this.orderReferenceId = orderReferenceId;
			this.expirationDateTimeUTC = expirationDateTimeUTC;
            this.activationMethod = activationMethod;
            this.posType = posType;
			this.barcodeType = barcodeType;
			this.barcodePercentWidth = barcodePercentWidth;
		}

        public String getRainCheckWashId() {
            return rainCheckWashId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getOrderReferenceId() {
            return orderReferenceId;
        }

        public String getExpirationDateTimeUTC() {
            return expirationDateTimeUTC;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getPosType() {
            return posType;
        }

        public String getBarcodeType() {
            return barcodeType;
        }

        public String getBarcodePercentWidth() {
            return barcodePercentWidth;
        }
    }

	/**
	 * An inner, non-static class so a row's button can call the enclosing fragment's
	 * displayRedeemConfirmAlert.
	 */
	public class RainCheckWashArrayAdapter extends ArrayAdapter<RainCheckWash> {

		private final Context context;
		private final int resourceId;
		private final List<RainCheckWash> values;

		public RainCheckWashArrayAdapter(Context context, int resourceId, List<RainCheckWash> values) {
			super(context, resourceId, values);

			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated for every position; convertView is not reused.
			View rowView = inflater.inflate(resourceId, parent, false);

			// Declared final so the button's click listener can capture it and pass the same
			// object to the confirm alert.
			final RainCheckWash rainCheckWash = values.get(position);

			final String sRainCheckWashId = rainCheckWash.getRainCheckWashId();
			final String sWashPackageName = rainCheckWash.getProgramName();

			String sOrderRefId = rainCheckWash.getOrderReferenceId();
			String sExpDateTime = rainCheckWash.getExpirationDateTimeUTC();

			TextView textViewRainCheckWashPackageName = (TextView) rowView.findViewById(R.id.text_rain_check_wash_package_name);
			textViewRainCheckWashPackageName.setText(sWashPackageName);

			TextView textViewOrderRefId = (TextView) rowView.findViewById(R.id.text_rain_check_order_id);
			textViewOrderRefId.setText("Rain Check on Order ID " + sOrderRefId);

			TextView textViewExpDateTime = (TextView) rowView.findViewById(R.id.text_rain_check_expiration_date);

			// SimpleDateFormat built from a pattern alone uses the device's default locale and
			// time zone, so the shown time is local, not UTC.
			java.text.DateFormat formatter = new java.text.SimpleDateFormat("d MMM yyyy 'at' h:mm a");
			// The expiration string is read as a decimal count of milliseconds since the epoch;
			// Long.valueOf accepts only an optionally signed run of digits.
			Date expirationDate = new Date(Long.valueOf(sExpDateTime).longValue());

			textViewExpDateTime.setText("Expires on " + formatter.format(expirationDate));

			final Button button = (Button) rowView.findViewById(R.id.button_rain_check_redeem);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("INFO", "Pressed REDEEM for ID [" + sRainCheckWashId + "], Wash Package [" + sWashPackageName + "]");
					// The click sound is played explicitly before the confirmation dialog opens.
					v.playSoundEffect(SoundEffectConstants.CLICK);

					displayRedeemConfirmAlert(rainCheckWash);
				}
			});
			return rowView;
		}
	}
}
