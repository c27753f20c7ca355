/*
 * Shows the confirmation screen for an automatic QR-code wash purchase and controls when its scan
 * button can be used. When the view is created, it reads the order and program values passed in
 * the arguments map, saves them to shared preferences, shows the wash logo and program name, and
 * plays entrance animations. If no order is already stored in preferences, the scan button is
 * enabled at once. Otherwise it stays disabled until a Volley POST returns the point-of-sale type,
 * which is written into the arguments map before refreshView restyles the button. Pressing the
 * enabled button asks the hosting TabsActivity to show the scan fragment with that map.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesQrCodeAutomaticFragment extends Fragment
{
    /**
     * Shared by onViewCreated, the web service callback and refreshView; it starts false, so the
     * button is drawn disabled unless one of the two enabling paths sets it.
     */
    private boolean scanQrCodeButtonEnabled = false;

    /**
     * Kept as a field so refreshView can restyle the button when the asynchronous response arrives
     * after onViewCreated has returned.
     */
    private Button scanQrCodeButton;

    /**
     * Set during attach and cleared in onDetach; used as the context for Picasso and for loading
     * the animations.
     */
    Context context;

    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");

        // Both attach overloads call onAttachToContext, so the context is stored whichever of them
        // the platform invokes.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");

        return layoutInflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, viewGroup, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        final HashMap<String,String> parametersMap;
        final String orderReferenceId;
        final String selectedProgramId;
        final String selectedProgramName;
        String posType;

        // The cast relies on the arguments bundle holding a HashMap of strings under this key; any
        // of the four looked-up values is null if its key is absent.
        parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        orderReferenceId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_ORDER_REFERENCE_ID");
        selectedProgramId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
        selectedProgramName = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME");
        posType = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");

        Log.i("INFO", "Order ID [" + orderReferenceId + "], POS Type [" + posType + "]");

        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // An empty string, which is the default when nothing is stored, marks the first purchase
        // in this session.
        String sessionOrderReferenceId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

        if (sessionOrderReferenceId.isEmpty())
        {
            // The check-in timestamp is only recorded on a first purchase, so a later purchase
            // keeps the earlier time.
            editor.putLong("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());

            // A first purchase needs no server lookup, so the button is usable right away.
            scanQrCodeButtonEnabled = true;

            Log.i("INFO", "First Time Purchase");
        }

        // These four values are written on every call, so preferences always hold the most recent
        // order and program, even when an order was already stored.
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderReferenceId);
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", selectedProgramId);
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", selectedProgramName);
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posType);

        // commit writes synchronously, so the values are on disk before the view setup continues.
        editor.commit();

        String carWashLogoImageUrl;
        ImageView appLogoImageView;

        // optString yields an empty string when the logo URL key is absent.
        carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);

        Picasso.with(context)
                .load(carWashLogoImageUrl)
                .into(appLogoImageView);

        TextView selectedProgramNameTextView;

        selectedProgramNameTextView = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        selectedProgramNameTextView.setText(selectedProgramName);

        scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed SCAN QR CODE...");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        Animation slideInTopFadeInAnimation;
        Animation slideInLeftFadeInAnimation;
        Animation slideInBottomFadeInAnimation;

        slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYouTextView;
        TextView instructionsTextView;

        thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
        instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        appLogoImageView.startAnimation(slideInTopFadeInAnimation);
        thankYouTextView.startAnimation(slideInLeftFadeInAnimation);
        // One left-slide Animation instance is started on the three text views, while the logo and
        // button each get their own direction.
        selectedProgramNameTextView.startAnimation(slideInLeftFadeInAnimation);
        instructionsTextView.startAnimation(slideInLeftFadeInAnimation);
        scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);

        // If an order was already stored, the flag is still false here, so the POS type must be
        // fetched before the button is enabled.
        if (!scanQrCodeButtonEnabled)
        {
            getCarWashPosType();
        }

        // Runs before any response can arrive, so on the non-first path the button first appears
        // disabled and greyed.
        refreshView();
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Drops the reference so the fragment no longer holds the host once detached.
        context = null;
    }

    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        Drawable scanQrCodeButtonDrawable = null;

        // getDrawable(int, Theme) exists only from API 21, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Starts from the disabled look and only switches to the enabled one below when the
            // flag is true, so the background and setEnabled always agree.
            scanQrCodeButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            scanQrCodeButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (scanQrCodeButtonEnabled == true)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                scanQrCodeButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                scanQrCodeButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
        scanQrCodeButton.setBackground(scanQrCodeButtonDrawable);
    }

    @SuppressWarnings("unchecked")
    private void getCarWashPosType()
    {
        Log.i("INFO", "Get Car Wash POS Type");

        String locationIdString;
        SharedPreferences sharedPreferences;

        // An empty location id is sent if none has been stored.
        sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        locationIdString = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        final HashMap<String,String> parametersMap;
        String selectedProgramIdString;

        // Reads the map from the arguments again; the posType from the response is written into
        // this map.
        parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        selectedProgramIdString = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");

        String urlString;
        Map<String,String> postParametersMap;

        urlString = "https://www.carwash-service.example/ws/mobile/getcarwashpostype.php";
        postParametersMap = new HashMap<String,String>();

        // These three values become the JSON body, and a JsonObjectRequest with a non-null body is
        // sent as a POST.
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", locationIdString);
        postParametersMap.put("programid", selectedProgramIdString);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = [" + response.toString() + "]");

                try
                {
                    String posTypeString;

                    // getString throws JSONException when posType is missing, which skips enabling
                    // the button and leaves it disabled.
                    posTypeString = response.getString("posType");

                    parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE", posTypeString);

                    // Only a parsed posType enables scanning; refreshView then swaps in the
                    // enabled background and makes the button clickable.
                    scanQrCodeButtonEnabled = true;

                    refreshView();
                }
                catch (JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                // Network failures are only logged, so the button stays disabled and there is no
                // further attempt from this screen.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(urlString, new JSONObject(postParametersMap), responseListener, errorListener);
        // Caching is turned off so each call reaches the server rather than reusing an earlier POS
        // type.
        jsonRequest.setShouldCache(false);
        // With a retry count below zero, Volley's retry check fails after the first attempt, so
        // the request is sent only once.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
