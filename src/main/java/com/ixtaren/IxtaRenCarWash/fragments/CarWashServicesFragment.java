/*
 * Picks which car-wash screen to show when the services tab opens and, if no shortcut applies,
 * runs a location-based check-in. onViewCreated reads shared preferences and the app content JSON
 * held by AppManager. It hands off through TabsActivity.displayFragment when the user is logged
 * out, holds a wash code, has a saved QR timer, or can be matched to a location without a fix.
 * Otherwise it builds the check-in view, where Check In leads to requestCurrentLocation, which
 * checks permission and location settings and registers one listener with both the network and GPS
 * providers. The first fix is tested against each configured location's radius: a match switches
 * to a Yes/No confirmation, and a miss shows an alert and resets through refreshView. The
 * locationName and locationImageUrl fields carry the chosen location to
 * displayCarWashServicesView, and onDetach clears context and stops pending updates.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.GoogleReviewsManager;
import com.ixtaren.IxtaRenCarWash.utilities.YelpReviewManager;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesFragment extends Fragment {

    /**
     * Host context stored on attach and set to null in onDetach. Dialogs, Picasso loads and button
     * font setup read it, so it is only non-null while the fragment is attached.
     */
    Context context;
    /**
     * Assigned only on the check-in path of onViewCreated. The background image callback sets its
     * background once Picasso finishes.
     */
    FrameLayout frameLayout;
    /**
     * These views are looked up only on the check-in path of onViewCreated. refreshView and
     * displayLocationDetails switch them between the Check In state and the Yes/No confirmation
     * state, so both methods need that lookup to have run first.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;
    /**
     * Stays null on every path that hands off to another screen before the check-in view is built,
     * which is why onDetach checks it before removing updates.
     */
    LocationManager locationManager;
    /**
     * One listener instance is registered with both providers, so a single removeUpdates call
     * stops the network and the GPS requests together.
     */
    LocationListener locationListener;
    /**
     * Filled either by a no-fix shortcut in onViewCreated or by the location matched in
     * onLocationChanged, then read by displayCarWashServicesView to build the next screen's
     * arguments.
     */
    String locationName;
    String locationImageUrl;

    /**
     * On newer platform levels the framework calls the Context overload, and older levels call
     * only the Activity overload. Both route to onAttachToContext, so context is set on any level.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    /**
     * Deprecated Activity overload, kept for platform levels that never call onAttach(Context).
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    /**
     * Single place where the shared context field is written on attach.
     */
    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");

        View carWashServicesView = inflater.inflate(R.layout.fragment_car_wash_services, container, false);

        return carWashServicesView;

    }

    /**
     * Routes in a fixed order, and each step that hands off returns at once: logged out, then wash
     * code, then saved QR timer, then the single-location shortcuts, and only then the check-in
     * UI. Reordering these would change which screen wins when several conditions hold, for
     * example a logged-in user with both a wash code and a QR timer sees the wash code screen.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");

        try {

            // The same preferences file and key names are read again in the listener and the Yes
            // handler, so all three see one shared store.
            SharedPreferences keyValueStore = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = keyValueStore.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

            // Relies on the arguments bundle set by the caller of displayFragment. FRAGMENT_ID,
            // MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON are only used to remember where to come back
            // to after login.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // The pre-login keys let the account screen reopen this tab after sign-in. The boolean
            // is stored as "Y" or "N" because the map holds only strings.
            if (!userLoggedIn) {

                HashMap<String, String> arguments = new HashMap<String, String>();

                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

                // Titles and descriptions are resolved through AppManager's localized strings, so
                // the account screen shows single-wash wording when reached from here.
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_START_WASHING_NOW"));
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));

                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SIGN_UP_NOW"));
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, arguments);

                // Returning here skips the view lookups, so the UI fields and locationManager stay
                // null for this instance.
                return;

            }

            // An empty default means "no purchase". Any non-empty code sends the user straight to
            // the wash code screen before any QR or location logic runs.
            String washCode = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE", "");

            if (!washCode.isEmpty()) {

                // Display the Screen for Viewing Wash Code

                ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);

                return;

            }

            // Check if there is a Saved QR Code

            String programId = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_PROGRAM_ID", "");

            // A non-empty saved program id marks an active QR timer. All the timer fields are read
            // back from preferences and passed on unchanged so that screen can resume.
            if (!programId.isEmpty()) {

                // Display the Screen for Viewing QR Code

                String programName = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
                String savedOrderReferenceId = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
                String transactionId = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
                boolean countUpStarted = keyValueStore.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                String posType = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_TIMER_POS_TYPE", "");

                HashMap<String, String> arguments = new HashMap<String, String>();

                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_ORDER_REFERENCE_ID", savedOrderReferenceId);
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", programId);
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", programName);
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID", transactionId);
                arguments.put("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE", posType);

                // The saved count-up flag decides which of the two timer screens resumes. Both
                // receive the same argument map.
                if (countUpStarted) {

                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, arguments);

                }
                else {

                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, arguments);

                }

                return;

            }

            // This assumes the app content has a styles object. Any value other than "Y",
            // including a missing key, allows the shortcuts below, while "Y" forces the GPS
            // check-in every time.
            String enforceSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");

            // The test reduces to "not equal to Y". For example, "" and "N" both enter the
            // shortcut block.
            if (enforceSingleWashLocationCheck.isEmpty() || (!enforceSingleWashLocationCheck.equals("Y"))) {

                // Check if There is a Single Wash Location

                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

                // With exactly one configured location, no fix is needed and that location is used
                // directly. With zero or several, control falls through to the saved-id checks and
                // then to the check-in view.
                if (locationsArray.length() == 1) {

                    JSONObject location = locationsArray.optJSONObject(0);

                    String locationName = location.optString("locationName");
                    String locationImageUrl = location.optString("locationImageUrl");

                    CarWashServicesFragment.this.locationName = locationName;
                    CarWashServicesFragment.this.locationImageUrl = locationImageUrl;

                    displayCarWashServicesView();

                    return;

                }

                // When this flag is "Y", the location id saved by an earlier successful check-in
                // is matched against the configured list so the user can skip GPS.
                String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");

                if ((!skipSingleWashLocationCheck.isEmpty()) && (skipSingleWashLocationCheck.equals("Y"))) {

                    // Check the Saved Location ID with the Locations in the Array

                    String savedLocationId = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

                    // This is a linear scan where the first location whose id equals the saved id
                    // wins. If nothing matches, control continues to the next flag check.
                    for (int i = 0 ; i < locationsArray.length() ; i++) {

                        JSONObject location = locationsArray.optJSONObject(i);

                        String locationId = location.optString("locationId");
                        String locationName = location.optString("locationName");
                        String locationImageUrl = location.optString("locationImageUrl");

                        if (savedLocationId.equals(locationId)) {

                            CarWashServicesFragment.this.locationName = locationName;
                            CarWashServicesFragment.this.locationImageUrl = locationImageUrl;

                            displayCarWashServicesView();

                            return;

                        }

                    }

                }

                // Performs the same saved-id lookup under a second flag. If the first flag was "Y"
                // and found nothing, the scan repeats with the same result and falls through.
                String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");

                if ((!singleWashCheckInAfterMenu.isEmpty()) && (singleWashCheckInAfterMenu.equals("Y"))) {

                    // Check the Saved Location ID with the Locations in the Array

                    String savedLocationId = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

                    for (int i = 0 ; i < locationsArray.length() ; i++) {

                        JSONObject location = locationsArray.optJSONObject(i);

                        String locationId = location.optString("locationId");
                        String locationName = location.optString("locationName");
                        String locationImageUrl = location.optString("locationImageUrl");

                        if (savedLocationId.equals(locationId)) {

                            CarWashServicesFragment.this.locationName = locationName;
                            CarWashServicesFragment.this.locationImageUrl = locationImageUrl;

                            displayCarWashServicesView();

                            return;

                        }

                    }

                }

            }

            // getJSONObject and getString throw JSONException when the key is missing. The catch
            // at the end then ends onViewCreated before any button listeners are wired.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout. It only serves as a Picasso target, and
            // its drawable is then copied into the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_container);

            // The load is asynchronous, so the background appears after the views below are
            // already configured.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Read inside the callback, so the current app content at load time decides
                    // whether to blur.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The condition reduces to "empty or Y", so blurring is on by default. For
                    // example, "N" skips it and uses the image as loaded.
                    if ((viewBackgroundImageBlur.isEmpty()) || ((!viewBackgroundImageBlur.isEmpty()) && (viewBackgroundImageBlur.equals("Y")))) {

                        try {

                            // The cast relies on the target's drawable being a BitmapDrawable
                            // after a successful load.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Blurring a quarter-size copy costs far less work. For example, a
                            // 1000x800 image becomes 250x200 before blurImage runs.
                            int width = (int) (0.25 * bitmap.getWidth());
                            int height = (int) (0.25 * bitmap.getHeight());

                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Scaling back up by 4 gives roughly the original size. Truncation can
                            // lose a few pixels, for example 1001 wide becomes 250 and then 1000.
                            width = (int) (4.0 * bitmap.getWidth());
                            height = (int) (4.0 * bitmap.getHeight());

                            // Filtering is off, so the upscale uses nearest-neighbour sampling of
                            // the already blurred pixels.
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                            backgroundImage.setImageBitmap(bitmap);

                            // The blurred bitmap is set on the helper view first, so its drawable
                            // now holds the processed image that becomes the background.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }
                        catch (OutOfMemoryError outOfMemoryError) {

                            // If memory runs out before setImageBitmap, the helper view still
                            // holds the unblurred image, so the background falls back to that.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }
                    else {

                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }

                }

                // On failure the frame keeps whatever background the layout gave it.
                public void onError() {

                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }

            });

            // A missing carwashservices object or logo key throws and also lands in the final
            // catch.
            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");

            ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);

            Picasso.with(context).load(logoImageUrl).into(logoImage);

            locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
            locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
            userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
            checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);
            yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);
            noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);
            infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);

            // Acquire a Reference to the System Location Manager

            locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

            // Define a Listener that Responds to Location Updates

            locationListener = new LocationListener() {

                // This can be called by either registered provider. Whichever fix is handled first
                // decides the outcome, because the updates are removed at the end of this method.
                public void onLocationChanged(Location location) {

                    // A fix that arrives after the screen left has no activity or views to show
                    // it on.
                    if (getActivity() == null) { return; }

                    // Called When a New Location is Found by the Location Provider

                    double currentLatitude = location.getLatitude();
                    double currentLongitude = location.getLongitude();

                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLatitude + "], Current Longitude [" + currentLongitude + "]");

                    // Each configured location is tested against this one fix. allowedLocationId
                    // stays null when nothing is in range.
                    JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

                    String allowedLocationId = null;
                    // Defaults to "N" so a missing or blank comingSoon value counts as available,
                    // because only the exact string "Y" blocks check-in.
                    String comingSoonStatus = "N";

                    for (int i = 0 ; i < locationsArray.length() ; i++) {

                        JSONObject locationObject = locationsArray.optJSONObject(i);

                        String locationLatitude = locationObject.optString("latitude");
                        String locationLongitude = locationObject.optString("longitude");

                        String locationId = locationObject.optString("locationId");
                        String locationName = locationObject.optString("locationName");
                        String locationComingSoonStatus = locationObject.optString("comingSoon");
                        String locationDetectionRadius = locationObject.optString("detectionRadiusMeters");
                        String locationImageUrl = locationObject.optString("locationImageUrl");

                        // Entries without a latitude, longitude or detection radius cannot be
                        // measured and are skipped.
                        if ((locationLatitude != null) && (locationLongitude != null) && (!locationLatitude.isEmpty()) && (!locationLongitude.isEmpty()) && (!locationDetectionRadius.isEmpty())) {

                            // A Location with an empty provider name is used purely as a
                            // coordinate holder for distanceTo.
                            Location selectedLocation = new Location("");

                            selectedLocation.setLatitude(Double.valueOf(locationLatitude));
                            selectedLocation.setLongitude(Double.valueOf(locationLongitude));

                            // distanceTo returns the distance in meters between the fix and the
                            // configured point.
                            float locationDistance = location.distanceTo(selectedLocation);

                            Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + locationDistance + "] Meters, Detection Radius Meters [" + locationDetectionRadius + "]");

                            // The radius test includes the boundary. For example, a fix 120.5 m
                            // away passes with a radius of "150" or "120.5" and fails with "100".
                            if (locationDistance <= Float.valueOf(locationDetectionRadius)) {

                                // We are within a certain distance of the location...

                                allowedLocationId = locationId;
                                // The coming-soon flag, name and image are taken from the same
                                // matched entry, so they always describe the location that passed.
                                comingSoonStatus = locationComingSoonStatus;

                                CarWashServicesFragment.this.locationName = locationName;
                                CarWashServicesFragment.this.locationImageUrl = locationImageUrl;

                                Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                                // Posts the UI change to the main thread while attached. A fix
                                // after detach has already returned at the top of the listener.
                                if (getActivity() != null) {

                                    // The view changes go through runOnUiThread so they run on the
                                    // main thread whatever thread delivered the fix.
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            Log.i("INFO", "Inside Run Method...");

                                            displayLocationDetails(locationImageUrl);

                                        }

                                    });

                                }
                                else {

                                    displayLocationDetails(locationImageUrl);

                                }

                                // The first entry in array order that is in range wins, even if a
                                // later entry is closer. For example, with A at 140 m (radius 150)
                                // listed before B at 20 m (radius 50), A is chosen.
                                break;

                            }

                        }

                    }

                    // After whichever branch runs, removeUpdates stops both providers, so one fix
                    // ends the request whether it matched or not.
                    if (allowedLocationId != null) {

                        // A coming-soon location shows an alert and returns to the Check In state.
                        // Its id is not saved and no content is reloaded.
                        if (comingSoonStatus.equals("Y")) {

                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();

                                        }

                                    });

                            alertDialog.show();

                            refreshView();

                        }
                        else {

                            // The saved id is read back here to decide whether the matched
                            // location is new for this device.
                            SharedPreferences keyValueStore = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                            String savedLocationId = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

                            // Work happens only when the matched id differs from the saved one. It
                            // stores the id, optionally creates a payment customer, tags the
                            // device, then asks the host activity to save the id and reload app
                            // content, menu items and push history. Re-checking in at the same
                            // location changes nothing here, and the Yes/No confirmation stays on
                            // screen.
                            if (!savedLocationId.equals(allowedLocationId)) {

                                SharedPreferences.Editor keyValueStoreEditor = keyValueStore.edit();

                                keyValueStoreEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", allowedLocationId);

                                // commit writes synchronously, so the new id is already stored
                                // when the activity calls that follow read preferences.
                                keyValueStoreEditor.commit();

                                // A payment customer is created only when a publishable key is
                                // configured. An empty key skips it.
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {

                                    AppManager.getInstance().createStripeCustomerId();

                                }

                                try {

                                    // Tags this device with the location id in OneSignal. A JSON
                                    // failure is only logged and does not stop the activity calls
                                    // that follow.
                                    JSONObject oneSignalTags = new JSONObject();

                                    oneSignalTags.put("locationId", allowedLocationId);

                                    OneSignal.sendTags(oneSignalTags);

                                }
                                catch (JSONException exception) {

                                    Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

                                }

                                ((BaseActivity) getActivity()).saveLocationId(allowedLocationId);

                                ((BaseActivity) getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                ((BaseActivity) getActivity()).getMenuItems("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                ((BaseActivity) getActivity()).getPushNotificationHistory();

                            }

                        }

                    }
                    else {

                        // context is cleared in onDetach, and a fix after detach has already
                        // returned at the top of the listener. Without a context the dialog falls
                        // back to the activity, and then to the application instance.
                        Context currentContext;

                        if (CarWashServicesFragment.this.context == null) {

                            if (getActivity() == null) {

                                currentContext = AppManager.getInstance();

                            }
                            else {

                                currentContext = getActivity();

                            }

                        }
                        else {

                            currentContext = CarWashServicesFragment.this.context;

                        }

                        // currentContext resolves in order to the fragment context, the activity,
                        // and then the application instance.
                        final AlertDialog alertDialog = new AlertDialog.Builder(currentContext).create();

                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();

                                    }

                                });

                        alertDialog.show();

                        // Resets to the Check In state and re-enables the button that
                        // requestCurrentLocation disabled.
                        refreshView();

                    }

                    // Stop Receiving Location Updates

                    locationManager.removeUpdates(locationListener);

                }

                // Provider status changes are not acted on. The settings checks in
                // requestCurrentLocation run before registering instead, and a provider that stays
                // silent simply delivers no fix.
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {

                }

                public void onProviderDisabled(String provider) {

                }

            };

            // Each press starts a new location request through requestCurrentLocation. The button
            // is disabled while a request is pending, so presses do not stack registrations.
            checkInButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    Log.i("INFO", "Pressed CHECK IN...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    requestCurrentLocation();

                }

            });

            // Yes confirms the location matched by the last fix. A pending automatic QR order
            // takes priority over the normal service selection.
            yesButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    Log.i("INFO", "Pressed YES...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    SharedPreferences keyValueStore = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    // Check for QR Code Automatic

                    String orderReferenceId = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                    // A non-empty automatic order reference means a purchase is waiting for
                    // check-in. The time of confirmation is stamped before moving on so the QR
                    // screen can read it.
                    if (!orderReferenceId.isEmpty()){

                        SharedPreferences.Editor keyValueStoreEditor = keyValueStore.edit();

                        // Stored in epoch milliseconds from the wall clock.
                        long purchaseCheckinTimestamp = System.currentTimeMillis();

                        keyValueStoreEditor.putLong("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", purchaseCheckinTimestamp);

                        keyValueStoreEditor.commit();

                        String programId = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                        String programName = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                        String posType = keyValueStore.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                        HashMap<String, String> arguments = new HashMap<String, String>();

                        arguments.put("com.ixtaren.IxtaRenCarWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);
                        arguments.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", programId);
                        arguments.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", programName);
                        arguments.put("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE", posType);

                        // Display the QR Code Automatic Screen

                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, arguments);

                    }
                    else {

                        // With no pending automatic order, the user goes to service selection
                        // using the locationName and locationImageUrl set by the matched fix.
                        displayCarWashServicesView();

                    }

                }

            });

            // No means the user rejects the matched location. It shows the same "not close enough"
            // message as a miss and returns to the Check In state without saving anything.
            noButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    Log.i("INFO", "Pressed NO...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }

                            });

                    alertDialog.show();

                    refreshView();

                }

            });

            // Fonts are applied once here. refreshView later changes only the text, colours,
            // visibility and enabled state.
            AppManager.getInstance().configureActionButtonFont(context, checkInButton);
            AppManager.getInstance().configureActionButtonFont(context, yesButton);
            AppManager.getInstance().configureActionButtonFont(context, noButton);

            // Sets the initial Check In state. Without this, both button sets would show with
            // whatever visibility the layout declares.
            refreshView();

            // A non-empty Google reviews URL selects the Google prompt; otherwise the Yelp manager
            // decides whether to prompt. Only one of the two runs per view creation.
            JSONObject googleReviewsContent = AppManager.getInstance().appContent.optJSONObject("googlereviews");

            String googleReviewsUrl = googleReviewsContent.optString("googleReviewsUrl");

            if (!googleReviewsUrl.isEmpty()) {

                GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(CarWashServicesFragment.this, context);

                googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();

            }
            else {

                YelpReviewManager yelpReviewManager = new YelpReviewManager(CarWashServicesFragment.this, context);

                yelpReviewManager.checkDisplayYelpRatingsPrompt();

            }

        }
        catch (JSONException exception) {

            // Reached when a required key read with getJSONObject or getString is missing. The
            // screen then keeps whatever state it had when the exception was thrown.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");

        }

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");

        super.onDetach();

        // Cleared so callbacks that arrive later do not build dialogs on a detached context. The
        // location listener returns when no activity is attached.
        context = null;

        // A check-in still waiting for its fix stops listening when the screen goes.
        if (locationManager != null) { locationManager.removeUpdates(locationListener); }

    }

    /**
     * Returns the screen to the Check In state: confirmation views hidden, Check In button visible
     * and enabled, and texts and colours re-read from styles. It runs at startup, after a miss or
     * a coming-soon match, and after No.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // A missing or empty title falls back to "Check In". optString returns an empty string for
        // absent keys, so the isEmpty test covers both cases.
        String singleWashCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");

        if (singleWashCheckInButtonTitle.isEmpty()) {

            singleWashCheckInButtonTitle = "Check In";

        }

        checkInButton.setEnabled(true);
        checkInButton.setText(singleWashCheckInButtonTitle);

        // Also restores the message that requestCurrentLocation replaced with "Requesting
        // Location...".
        String infoMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");

        if (infoMessage.isEmpty()) {

            infoMessage = "Tap below when\nyou are ready\nto start your wash!";

        }

        infoMessageText.setText(infoMessage);

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Only strings containing "rgb" are passed to getColorWithRGB. Any other colour format is
        // ignored, and the layout colour stays.
        if ((!carWashMembershipTextColor.isEmpty()) && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {

            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

            locationNoticeText.setTextColor(textColor);
            userConfirmationText.setTextColor(textColor);

        }

        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");

        if ((!singleWashCheckInMessageBackgroundColor.isEmpty()) && (singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0)) {

            int messageBackgroundColor = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);

            GradientDrawable gradientDrawable = new GradientDrawable();

            // Every rounded background in this method uses an 8 dp corner radius converted to
            // pixels.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            gradientDrawable.setColor(messageBackgroundColor);

            infoMessageText.setBackground(gradientDrawable);

        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Also rejects the literal "null", which optString yields when the JSON value is null.
        // Both gradient ends must be valid before the gradient is used.
        boolean hasButtonTopLeftBackgroundColor = (buttonEnabledBackgroundColorTopLeft != null) && (!"null".equals(buttonEnabledBackgroundColorTopLeft)) && (!buttonEnabledBackgroundColorTopLeft.isEmpty()) && (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean hasButtonBottomRightBackgroundColor = (buttonEnabledBackgroundColorBottomRight != null) && (!"null".equals(buttonEnabledBackgroundColorBottomRight)) && (!buttonEnabledBackgroundColorBottomRight.isEmpty()) && (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        // The precedence is: a two-colour gradient, then the action button colour, then the plain
        // button colour. If none applies, the layout background stays. Only Check In and Yes are
        // styled; No keeps its layout look.
        if ((hasButtonTopLeftBackgroundColor) && (hasButtonBottomRightBackgroundColor)) {

            int colorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int colorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            int[] gradientColors = new int[] {colorTopLeft, colorBottomRight};

            // The two colours run top to bottom in the order top-left, then bottom-right.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);

        }
        else if ((!carWashMembershipActionButtonColor.isEmpty()) && (carWashMembershipActionButtonColor.indexOf("rgb") >= 0)) {

            int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();

            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            gradientDrawable.setColor(backgroundColor);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);

        }
        else if ((!carWashMembershipButtonColor.isEmpty()) && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {

            int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();

            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            gradientDrawable.setColor(backgroundColor);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);

        }

    }

    /**
     * Passes the current location fields to the service selection screen. They come from a
     * shortcut in onViewCreated or from the fix matched before Yes was pressed.
     */
    private void displayCarWashServicesView() {

        Log.i("INFO", "Display Car Wash Services View...");

        HashMap<String, String> arguments = new HashMap<String, String>();

        arguments.put("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_NAME", CarWashServicesFragment.this.locationName);
        arguments.put("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_IMAGE_URL", CarWashServicesFragment.this.locationImageUrl);

        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectService", "", false, arguments);

    }

    /**
     * Switches to the confirmation state: the location notice, image and Yes/No buttons show, and
     * Check In and the info message hide. The placeholder shows until Picasso finishes loading the
     * image.
     */
    private void displayLocationDetails(String locationImageUrl) {

        Log.i("INFO", "Display Location Details...");

        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);

    }

    /**
     * Checks run in order: fine-location permission, then location services on, then high-accuracy
     * mode. Only when all pass are updates requested, and each failure shows its own prompt or
     * permission request.
     */
    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");

        boolean accessFineLocationPermissionAvailable = true;

        // Below API 23 the permission is granted at install, so the flag stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check for Access Location Permission from User

            int accessFineLocationPermission = ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION);

            if (accessFineLocationPermission != PackageManager.PERMISSION_GRANTED) {

                accessFineLocationPermissionAvailable = false;

            }

        }

        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionAvailable + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        if (accessFineLocationPermissionAvailable) {

            if (locationServicesAvailable) {

                // Registering with both providers, with zero minimum time and distance, means the
                // first fix from either one is used. The button is disabled until refreshView
                // runs, so repeated presses cannot register again while waiting.
                if (highAccuracyLocationModeEnabled) {

                    // Register the Listener with the Location Manager to Receive Location Updates

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");

                    checkInButton.setEnabled(false);

                }
                else {

                    displayLocationModeHighAccuracyAlert();

                }

            }
            else {

                displayLocationServicesAvailableAlert();

            }

        }
        else {

            // The request code 10000 must match the one checked in onRequestPermissionsResult.
            // Requesting from the fragment routes the result back to this fragment.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10000);

        }

    }

    /**
     * From KitKat on, any location mode other than off counts as available. Earlier levels count
     * services as available when the list of allowed providers is non-empty.
     */
    @SuppressWarnings("deprecation")
    private boolean isLocationServicesAvailable() {

        boolean locationServicesAvailable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            }
            catch (Settings.SettingNotFoundException settingNotFoundException) {

                // If the setting is missing, locationMode stays LOCATION_MODE_OFF, so services
                // count as unavailable.
                Log.e("ERROR", "Error Getting Location Mode [" + settingNotFoundException.getMessage() + "]");

            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {

                locationServicesAvailable = true;

            }

        }
        else {

            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);

        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;

    }

    /**
     * From KitKat on, only LOCATION_MODE_HIGH_ACCURACY passes. For example, battery-saving or
     * sensors-only mode returns false and leads to the high-accuracy alert. Earlier levels accept
     * any allowed provider.
     */
    @SuppressWarnings("deprecation")
    private boolean isHighAccuracyLocationModeEnabled() {

        boolean highAccuracyLocationModeEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {

                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");

            }
            catch (Settings.SettingNotFoundException settingNotFoundException) {

                // A missing setting leaves locationMode off, so high accuracy counts as disabled.
                Log.e("ERROR", "Error Getting Location Mode [" + settingNotFoundException.getMessage() + "]");

            }

            if ((locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)) {

                highAccuracyLocationModeEnabled = true;

            }

        }
        else {

            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Uses the same test as isLocationServicesAvailable on these levels, so the two checks
            // agree there.
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);

        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;

    }

    /**
     * Explains that services are off. Pressing OK dismisses the dialog and opens the system
     * location settings; the user must press Check In again afterwards.
     */
    private void displayLocationServicesAvailableAlert() {

        Log.i("INFO", "Display Location Services Available Alert...");

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Turn on Location Services");

        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                startActivity(intent);

            }

        });

        alertDialog.show();

    }

    /**
     * Shown when services are on but not in high-accuracy mode. OK opens the same system location
     * settings screen.
     */
    private void displayLocationModeHighAccuracyAlert() {

        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Set Location Mode to High Accuracy");

        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                startActivity(intent);

            }

        });

        alertDialog.show();

    }

    /**
     * Handles only request code 10000. An empty result array, as when the request is interrupted,
     * is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                // Re-runs the full check chain, so after a grant the settings checks still apply
                // before any updates are registered.
                requestCurrentLocation();

            }
            else {

                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // On denial, the dialog's OK opens the system location settings rather than the
                // app permission screen.
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Cannot Access Your Location");

                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        startActivity(intent);

                    }

                });

                alertDialog.show();

            }

        }

    }

}
