/*
 * Runs the car wash member check-in screen: it confirms that the user is at a configured wash
 * location before sending them on to service selection. When the view is created, stored local
 * state can route straight to another screen instead: an automatic discount club order is checked
 * first, then a QR code timer, then the "check in after menu" setting combined with the saved
 * location id. Otherwise it binds the views, builds a one-shot location listener and sets the
 * screen to its check-in state. Tapping check in checks permission and location settings, then
 * starts network and GPS updates. The first fix is compared with each configured location's
 * radius: a match shows a confirm prompt and may switch the stored location, and no match shows a
 * dialog and resets the screen. YES forwards the matched location's name and image URL, which are
 * kept in fields, to service selection.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the views, the location service objects and the matched location details as fields,
 * because onViewCreated, the anonymous listener and the helper methods all read and write them.
 */
public class CarWashMemberClubCheckInFragment extends Fragment
{
    // Activity/Fragment...
    Context context;

    // Element(s)...
    FrameLayout frameLayout;
    /**
     * These views are looked up only when onViewCreated does not route away early. refreshView and
     * the location listener switch them between two states: check-in (check in button plus info
     * message) and confirm (location notice, image, question, YES and NO).
     */
    TextView locationNoticeText;
    TextView infoMessageText;
    Button checkInButton;
    TextView userConfirmationText;
    ImageView locationImage;
    Button yesButton;
    Button noButton;

    // Service(s)...
    LocationManager locationManager;
    /**
     * Built in onViewCreated and registered by requestCurrentLocation. It unregisters itself after
     * the first fix it handles, and onDetach unregisters it as well.
     */
    LocationListener locationListener;

    // Location Info...
    String locationName;
    /**
     * Set together with locationName, either by the after-menu lookup in onViewCreated or by the
     * listener when a location is in range. displayNextView then passes both on.
     */
    String locationImageUrl;

    // Override Methods...
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");

        // Both attach overloads call one setter, so the stored context is the same whichever of
        // them the platform invokes.
        onAttachToContext(context);
    }

    /**
     * The Activity variant is for older platform versions, which call only this overload rather
     * than onAttach(Context).
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The only place the context field is set. onDetach sets it back to null.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
        return view;
    }

    /**
     * Decides whether this screen is shown at all. Each stored-state check returns early after
     * asking TabsActivity to show another fragment, so the view binding, the listener and
     * refreshView below run only when no check routes away. The order of the checks sets the
     * priority: automatic discount club order, then QR code timer, then check in after menu.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // Check For a Discount Club QR Code Automatic Status (Stored Locally)...

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing key gives the empty default, and an empty value means no automatic discount
        // club order is pending.
        String discountClubQrCodeAutomaticOrderReferenceId =
            sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

        // Checked before the timer state, so if both are stored, the automatic discount club
        // screen wins.
        if (!discountClubQrCodeAutomaticOrderReferenceId.isEmpty())
        {
            // Screens Needed Info...

            String discountClubQrCodeAutomaticTimerProgramId =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String discountClubQrCodeAutomaticTimerProgramName =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String discountClubQrCodeAutomaticTimerPlanId =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String discountClubQrCodeAutomaticTimerVehicleId =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String discountClubQrCodeAutomaticTimerPOSType =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // Load Next Fragment...

            HashMap<String, Object> bundleParametersMap = new HashMap<>();
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", discountClubQrCodeAutomaticTimerProgramId);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", discountClubQrCodeAutomaticTimerProgramName);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID", discountClubQrCodeAutomaticTimerPlanId);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID", discountClubQrCodeAutomaticTimerVehicleId);
            // Always "Y" on this path, because it is reached only when the order reference id is
            // non-empty.
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubQrCodeAutomaticOrderReferenceId);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE", discountClubQrCodeAutomaticTimerPOSType);

            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, bundleParametersMap);

            // Returning here leaves the view fields unbound and the location manager unset. That
            // is why onDetach checks locationManager for null.
            return;
        }

        // Check For a QR Code Timer Status (Stored Locally)...

        String memberQrCodeTimerProgramId =
            sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        // A non-empty program id is the marker for a timer in progress. The other timer values are
        // read only once that marker is present.
        if (!memberQrCodeTimerProgramId.isEmpty())
        {
            // Screens Needed Info...

            String memberQrCodeTimerProgramName =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
            String memberQrCodeTimerPlanId =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
            String memberQrCodeTimerVehicleId =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
            String memberQrCodeTimerDiscountClubOrderReferenceId =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
            String memberQrCodeTimerTransactionId =
                sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
            // Defaults to false, so a timer state without this flag resumes on the plain timer
            // screen rather than the count-up one.
            boolean memberQrCodeTimerCountUpStarted =
                sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

            // Load Next Fragment...

            HashMap<String, Object> bundleParametersMap = new HashMap<>();
            // The discount club flag is derived here instead of stored. For example, a stored
            // reference id of "" gives "N", and any non-empty id gives "Y".
            String discountClubUsed = (memberQrCodeTimerDiscountClubOrderReferenceId.isEmpty()) ? "N" : "Y";
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", memberQrCodeTimerProgramId);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", memberQrCodeTimerProgramName);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID", memberQrCodeTimerPlanId);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID", memberQrCodeTimerVehicleId);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClubUsed);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", memberQrCodeTimerDiscountClubOrderReferenceId);
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", memberQrCodeTimerTransactionId);

            // The count-up flag is the only thing that chooses between the two timer screens. Both
            // receive the same parameter map.
            if (memberQrCodeTimerCountUpStarted)
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, bundleParametersMap);
            else
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, bundleParametersMap);

            // Stops setup the same way as the discount club branch above.
            return;
        }

        // Check For "Check In After Menu" Status...

        String shouldCheckInAfterMenuSelection = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu");
        // The locations array comes from the in-memory app content. The listener reads the same
        // array again when a fix arrives.
        JSONArray locationsJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");

        // Only the exact value "Y" turns on this shortcut. Any other value, or a missing one,
        // falls through to the normal check-in screen.
        if (!shouldCheckInAfterMenuSelection.isEmpty() &&
            shouldCheckInAfterMenuSelection.equals("Y"))
        {
            // The saved location id is matched against the configured locations by exact string
            // equality.
            String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

            // Loop through all locations defined in app_content for this customer...

            for (int i = 0; i < locationsJsonArray.length(); i++)
            {
                // Scans in array order. The first entry whose locationId equals the saved id
                // supplies the name and image URL.
                JSONObject locationJsonObject = locationsJsonArray.optJSONObject(i);

                String appContentLocationId = locationJsonObject.optString("locationId");
                String appContentLocationName = locationJsonObject.optString("locationName");
                String appContentLocationImageUrl = locationJsonObject.optString("locationImageUrl");

                if (locationId.equals(appContentLocationId))
                {
                    locationName = appContentLocationName;
                    locationImageUrl = appContentLocationImageUrl;

                    // Skips the GPS check completely and goes straight to service selection, using
                    // the configured name and image of the saved location.
                    displayNextView();

                    // If no entry matches, for example when the saved id is "" because no location
                    // was ever stored, the loop ends and execution falls through to the normal
                    // screen below.
                    return;
                }
            }
        }

        // Reached when nothing above routed away. The logo is loaded only when a URL is
        // configured; otherwise the layout's own image stays in place.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView carWashAppLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        if (!carWashLogoImageUrl.isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashAppLogoImageView);
        }

        // Text Views..

        locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        // All of these lookups must succeed before refreshView runs, because refreshView sets
        // visibility on each of these views unconditionally.
        userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

        // Image View...

        locationImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_location);

        // Buttons...

        checkInButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in);
        // YES and NO belong to the confirm state, which the listener shows only after it finds a
        // location in range.
        yesButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = (Button)view.findViewById(R.id.button_car_wash_member_club_check_in_no);

        // Services...

        locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Location Listener...

        locationListener = new LocationListener()
        {
            // The provider and status callbacks are left empty; only onLocationChanged acts on
            // updates.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {

            }

            @Override
            public void onProviderEnabled(String provider)
            {

            }

            @Override
            public void onProviderDisabled(String provider)
            {

            }

            // Makes two passes over the configured locations. The first pass uses the real fix and
            // only decides whether to send a debug report. The second pass may first replace the
            // coordinates with an override, then picks the location to check in to and updates the
            // screen.
            @Override
            public void onLocationChanged(Location location)
            {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                // Send a debug message if this location update is outside the range of all our locations...

                boolean fail = true;

                // Starts at Float.MAX_VALUE and keeps that value if no entry has complete
                // latitude, longitude and radius. In that case the value appears as is in the
                // debug report.
                float closestDistance = Float.MAX_VALUE;

                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++)
                {
                    JSONObject locationJsonObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);

                    String latitude = locationJsonObject.optString("latitude");
                    String longitude = locationJsonObject.optString("longitude");
                    String detectionRadiusMeters = locationJsonObject.optString("detectionRadiusMeters");
                    // Entries missing a latitude, a longitude or a radius are skipped, so they can
                    // never count as in range.
                    if (latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty())
                    {
                        Location carwashLocation = new Location("");
                        // The coordinates and radius are stored as strings and parsed here with
                        // Double.valueOf and Float.valueOf.
                        carwashLocation.setLatitude(Double.valueOf(latitude));
                        carwashLocation.setLongitude(Double.valueOf(longitude));
                        // distanceTo returns the distance in meters, the same unit as
                        // detectionRadiusMeters.
                        float distance = location.distanceTo(carwashLocation);
                        if (distance < closestDistance)
                            closestDistance = distance;
                        // For example, a distance of 85.3 with radius "100" is in range: fail
                        // becomes false and the scan stops. closestDistance therefore covers only
                        // the entries checked up to that point, but it is used only when nothing
                        // is in range.
                        if (distance <= Float.valueOf(detectionRadiusMeters))
                        {
                            fail = false;

                            break;
                        }
                    }
                }

                // Sent only when the real fix was outside every configured radius. The report is
                // built with <br /> tags and includes the stored location id and email.
                if (fail)
                {
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
                    String emailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

                    String errorMessage = "Member Check In Failed:<br /><br />App ID [" + AppManager.getInstance().getAppId() +
                        "]<br /><br />Location ID [" + locationId + "]<br /><br />Email [" + emailAddress +
                        "]<br /><br />Current Latitude [" + location.getLatitude() + "]<br /><br />Current Longitude [" + location.getLongitude() +
                        "]<br /><br />Closest Distance to Car Wash Location [" + closestDistance + " Meters]";

                    AppManager.getInstance().sendDebugMessage(errorMessage);
                }

                // Get a Location Override (If Available) to Test Check In...

                String latitudeMemberOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                // The override applies only when both a latitude and a longitude are configured.
                // It comes after the debug pass, so the report above always uses the device's real
                // coordinates.
                String longitudeMemberOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                if (!latitudeMemberOverride.isEmpty() && !longitudeMemberOverride.isEmpty())
                {
                    Log.i("INFO", "Latitude Override Member [" + latitudeMemberOverride + "], Longitude Override Member [" + longitudeMemberOverride + "]");

                    // Changes the Location object received from the listener, so every distance in
                    // the loop below is measured from the override point.
                    location.setLatitude(Double.valueOf(latitudeMemberOverride));
                    location.setLongitude(Double.valueOf(longitudeMemberOverride));
                }

                // Set any location we are within the detection range to be the current location to get menu items for...

                JSONArray locationsJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");

                // detectedLocationId stays null unless some entry is in range. comingSoon is
                // overwritten for each entry, and the break leaves it holding the matched entry's
                // value.
                String detectedLocationId = null;
                String comingSoon = "N";

                for (int i = 0; i < locationsJsonArray.length(); i++)
                {
                    JSONObject locationJsonObject = locationsJsonArray.optJSONObject(i);

                    String latitude = locationJsonObject.optString("latitude");
                    String longitude = locationJsonObject.optString("longitude");
                    String locationImageUrl = locationJsonObject.optString("locationImageUrl");
                    String locationId = locationJsonObject.optString("locationId");
                    String locationName = locationJsonObject.optString("locationName");
                    // comingSoon is read before the completeness check, so after a scan with no
                    // match it holds the last entry's value. It is only consulted when
                    // detectedLocationId is non-null.
                    comingSoon = locationJsonObject.optString("comingSoon");
                    String detectionRadiusMeters = locationJsonObject.optString("detectionRadiusMeters");
                    if (latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty())
                    {
                        Location carwashLocation = new Location("");
                        carwashLocation.setLatitude(Double.valueOf(latitude));
                        carwashLocation.setLongitude(Double.valueOf(longitude));
                        float distance = location.distanceTo(carwashLocation);

                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude +
                            "], Longitude [" + longitude + "] is [" + distance + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                        // The first in-range entry in array order wins, even if a later one is
                        // nearer. With radii of 200 and 50, a fix 150 m from the first location
                        // and 10 m from the second picks the first.
                        if (distance <= Float.valueOf(detectionRadiusMeters))
                        {
                            detectedLocationId = locationId;

                            // Written through the qualified outer this, because the local
                            // variables of the same name would otherwise shadow the fields that
                            // displayNextView reads.
                            CarWashMemberClubCheckInFragment.this.locationName = locationName;
                            CarWashMemberClubCheckInFragment.this.locationImageUrl = locationImageUrl;

                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                            // Switches to the confirm state, which puts the YES button on screen;
                            // the check in button is hidden until refreshView brings it back.
                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);
                            checkInButton.setVisibility(View.GONE);
                            infoMessageText.setVisibility(View.GONE);

                            // Picasso loads the image asynchronously and shows the loading
                            // drawable until it arrives.
                            Picasso.with(context).load(locationImageUrl)
                                .placeholder(R.drawable.car_wash_location_loading)
                                .into(locationImage);

                            break;
                        }
                    }
                }

                if (detectedLocationId != null)
                {
                    // A coming-soon location shows a notice, and refreshView returns the screen to
                    // its check-in state. The stored location id is left as it was.
                    if (comingSoon.equals("Y"))
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        // Hides the confirm views that were just shown and re-enables the check in
                        // button.
                        refreshView();
                    }
                    else
                    {
                        // Load Location Settings...

                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String currentLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
                        // Nothing below runs when the detected location is already the stored one.
                        // In that case the confirm state shown above simply waits for YES or NO.
                        if (!currentLocationId.equals(detectedLocationId))
                        {
                            // Location ID CHANGED...
                            // Store Location Setting and Get Current Content with this Location Selected...

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", detectedLocationId);
                            // commit writes the new id synchronously and returns before the
                            // Stripe, OneSignal and reload calls below.
                            editor.commit();

                            // Stripe...

                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
                                AppManager.getInstance().createStripeCustomerId();

                            // OneSignal Service...

                            try
                            {
                                // Tags the push notification user with the new location id. A
                                // failure to build the tag object is only logged, and the reload
                                // calls still run.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("locationId", detectedLocationId);
                                OneSignal.sendTags(jsonObject);
                            }
                            catch (JSONException e)
                            {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            // Get Results for New Location...

                            ((BaseActivity)getActivity()).saveLocationId(detectedLocationId);
                            ((BaseActivity)getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity)getActivity()).getMenuItems("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity)getActivity()).getPushNotificationHistory();
                        }
                    }
                }
                else
                {
                    // context is cleared in onDetach, which also removes this listener; the host
                    // activity is the fallback for the dialog.
                    Context context = (CarWashMemberClubCheckInFragment.this.context != null)
                        ? CarWashMemberClubCheckInFragment.this.context
                        : CarWashMemberClubCheckInFragment.this.getActivity();

                    // Uses the fallback context resolved just above, so the dialog still has a
                    // context after onDetach has cleared the field.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    // Returns to the check-in state, restoring the default info message in place
                    // of "Requesting Location...".
                    refreshView();
                }

                // Runs on every path, so a single tap produces a single check. Both the network
                // and GPS registrations share this listener, and one removeUpdates call ends both.
                locationManager.removeUpdates(locationListener);
            }
        };

        // Catch Check In Click...

        checkInButton.setOnClickListener(new View.OnClickListener()
        {
            // Starts the permission and settings checks. The location request happens only if all
            // of them pass.
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CHECK IN...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                requestCurrentLocation();
            }
        });

        // Catch YES Click...

        yesButton.setOnClickListener(new View.OnClickListener()
        {
            // Continues with the locationName and locationImageUrl that the listener set when it
            // showed this button.
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed YES...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                displayNextView();
            }
        });

        // Catch NO Click...

        noButton.setOnClickListener(new View.OnClickListener()
        {
            // Shows the same not-close-enough dialog as a failed match and resets the screen. No
            // stored state is changed.
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed NO...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();

                refreshView();
            }
        });

        // Puts the screen in its initial check-in state before any tap.
        refreshView();

        // Prompt for App Ratings...

        boolean displayGooglePlayRatingsPrompt = (!AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl").isEmpty());
        // The Google reviews prompt is used when a reviews URL is configured; otherwise the Yelp
        // prompt is checked instead.
        if (displayGooglePlayRatingsPrompt)
        {
            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        }
        else
        {
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }
    }

    /**
     * Runs when the fragment leaves its activity, including while a location request may still be
     * pending.
     */
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");

        super.onDetach();

        // A check-in still waiting for a fix ends with the screen.
        if (locationManager != null) {
            // locationManager is null when onViewCreated returned early, and that is the reason
            // for the guard.
            locationManager.removeUpdates(locationListener);
        }

        // After this, the dialog helpers that build from the context field would get null. The
        // listener branch above falls back to the activity for that reason.
        context = null;
    }

    // Utility Methods...

    private void refreshView()
    {
        // Resets the views to the check-in state and applies the style overrides from app content.
        // It is called on first display and after every outcome that does not leave the screen.
        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Check In Button Title...

        String appContentWashClubCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        // Falls back to "Check In" when no title is configured.
        if (appContentWashClubCheckInButtonTitle.isEmpty())
            appContentWashClubCheckInButtonTitle = "Check In";
        // Re-enabled here because requestCurrentLocation disables the button while a fix is
        // pending.
        checkInButton.setEnabled(true);
        checkInButton.setText(appContentWashClubCheckInButtonTitle);

        // Info Message...

        String appContentWashClubCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        // The default message uses explicit line breaks for its three-line layout.
        if (appContentWashClubCheckInMessage.isEmpty())
            appContentWashClubCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        infoMessageText.setText(appContentWashClubCheckInMessage);

        // Text Color...

        String appContentCarWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        if (!appContentCarWashMembershipTextColor.isEmpty())
        {
            // Only values containing "rgb" are converted with getColorWithRGB. Any other non-empty
            // format is ignored, and the layout colors stay.
            if (appContentCarWashMembershipTextColor.indexOf("rgb") >= 0)
            {
                int appContentCarWashMembershipTextColorInt = AppManager.getInstance().getColorWithRGB(appContentCarWashMembershipTextColor);

                locationNoticeText.setTextColor(appContentCarWashMembershipTextColorInt);
                userConfirmationText.setTextColor(appContentCarWashMembershipTextColorInt);
            }
        }

        // Info Message Background Color...

        String appContentWashClubCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if (!appContentWashClubCheckInMessageBackgroundColor.isEmpty())
        {
            if (appContentWashClubCheckInMessageBackgroundColor.indexOf("rgb") >= 0)
            {
                int appContentWashClubCheckInMessageBackgroundColorInt = AppManager.getInstance().getColorWithRGB(appContentWashClubCheckInMessageBackgroundColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                // The same 8 dp rounded rectangle is used for the info message and for each button
                // background below.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(appContentWashClubCheckInMessageBackgroundColorInt);

                infoMessageText.setBackground(gradientDrawable);
            }
        }

        // Button Gradient Background Color...

        String appContentButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String appContentButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String appContentCarWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String appContentCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // Besides null and empty values, this also rejects the literal text "null", which
        // optString can produce for a JSON null.
        boolean hasAppContentButtonEnabledBackgroundColorTopLeft = (appContentButtonEnabledBackgroundColorTopLeft != null) &&
            (!"null".equals(appContentButtonEnabledBackgroundColorTopLeft)) &&
            (!appContentButtonEnabledBackgroundColorTopLeft.isEmpty()) &&
            (appContentButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean hasAppContentButtonEnabledBackgroundColorBottomRight = (appContentButtonEnabledBackgroundColorBottomRight != null) &&
            (!"null".equals(appContentButtonEnabledBackgroundColorBottomRight)) &&
            (!appContentButtonEnabledBackgroundColorBottomRight.isEmpty()) &&
            (appContentButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);
        // Priority order: a two-color gradient when both corners are valid rgb values, else the
        // action button color, else the plain button color. For example, with only
        // buttonEnabledBackgroundColorTopLeft set, the gradient is skipped and the next branch is
        // tried. If none applies, the backgrounds are left unchanged.
        if (hasAppContentButtonEnabledBackgroundColorTopLeft &&
            hasAppContentButtonEnabledBackgroundColorBottomRight)
        {
            int gradientColors[] = {AppManager.getInstance().getColorWithRGB(appContentButtonEnabledBackgroundColorTopLeft),
                AppManager.getInstance().getColorWithRGB(appContentButtonEnabledBackgroundColorBottomRight)};

            // Drawn top to bottom, with the first configured color at the top. One drawable
            // instance is shared by the check in and YES buttons.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
        // Button Background Color for Action Button...
        else if (!appContentCarWashMembershipActionButtonColor.isEmpty() &&
            (appContentCarWashMembershipActionButtonColor.indexOf("rgb") >= 0))
        {
            // Check In...

            int appContentCarWashMembershipActionButtonColorInt = AppManager.getInstance().getColorWithRGB(appContentCarWashMembershipActionButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(appContentCarWashMembershipActionButtonColorInt);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
        // Button Background Color...
        else if (!appContentCarWashMembershipButtonColor.isEmpty() &&
            (appContentCarWashMembershipButtonColor.indexOf("rgb") >= 0))
        {
            // Check In...

            int appContentCarWashMembershipButtonColorInt = AppManager.getInstance().getColorWithRGB(appContentCarWashMembershipButtonColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(appContentCarWashMembershipButtonColorInt);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
    }

    private void requestCurrentLocation()
    {
        // Each precondition failure shows its own prompt instead of requesting location.
        // Permission is checked first, then location services, then high-accuracy mode.
        Log.i("INFO", "Request Current Location...");

        boolean accessFineLocationPermissionGranted = true;

        // Runtime permission checks exist only from Marshmallow on. Below that, the permission is
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                accessFineLocationPermissionGranted = false;
        }

        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted +
            "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        // The request code 10000 passed to requestPermissions below must match the case in
        // onRequestPermissionsResult, which retries this method when the permission is granted.
        if (accessFineLocationPermissionGranted)
        {
            if (locationServicesAvailable)
            {
                if (highAccuracyLocationModeEnabled)
                {
                    // Registers on both providers with a zero minimum time and distance, so the
                    // first fix from either one triggers the check. The listener then removes both
                    // registrations.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    infoMessageText.setText("Requesting Location...");

                    // Disabled so repeated taps cannot register the listener again while a fix is
                    // pending.
                    checkInButton.setEnabled(false);
                }
                else
                    displayLocationModeHighAccuracyAlert();
            }
            else
                displayLocationServicesAvailableAlert();
        }
        else
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
    }

    private boolean isLocationServicesAvailable()
    {
        // Returns whether any location mode or provider is enabled. It reads the mode setting from
        // KitKat on, and the allowed-providers list before that.
        boolean locationServicesAvailable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            ContentResolver contentResolver = AppManager.getInstance().getContentResolver();

            // If the setting cannot be read, the mode stays OFF and services are reported as
            // unavailable.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try
            {
                locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        else
        {
            ContentResolver contentResolver = AppManager.getInstance().getContentResolver();

            String locationProvidersAllowed = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProvidersAllowed + "]");
            // Below KitKat, any non-empty list of allowed providers counts as available.
            locationServicesAvailable = !TextUtils.isEmpty(locationProvidersAllowed);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    private boolean isHighAccuracyLocationModeEnabled()
    {
        // Returns true only when the mode is high accuracy. Before KitKat there is no mode, so the
        // same non-empty provider test as above is used.
        boolean locationModeHighAccuracyEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            ContentResolver contentResolver = AppManager.getInstance().getContentResolver();

            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try
            {
                locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            // For example, the battery saving or sensors-only mode is not OFF, but it still gives
            // false here, which leads to the high-accuracy prompt.
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
                locationModeHighAccuracyEnabled = (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            else
                locationModeHighAccuracyEnabled = false;
        }
        else
        {
            ContentResolver contentResolver = AppManager.getInstance().getContentResolver();

            String locationProvidersAllowed = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProvidersAllowed + "]");
            // Below KitKat this means any enabled provider passes as high accuracy.
            locationModeHighAccuracyEnabled = !TextUtils.isEmpty(locationProvidersAllowed);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + locationModeHighAccuracyEnabled + "]");

        return locationModeHighAccuracyEnabled;
    }

    private void displayLocationServicesAvailableAlert()
    {
        Log.i("INFO", "Display Location Services Available Alert...");

        // Built from the context field, so this helper assumes the fragment is still attached.
        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Opens the system location settings. The user has to come back and tap check in
                // again, because nothing retries on its own.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    private void displayNextView()
    {
        // Precondition: the fragment's arguments must hold a HashMap under
        // "BUNDLE_PARAMETERS_MAP". The location name and image URL are added to that map before it
        // goes to the service selection screen.
        Log.i("INFO", "Display Next View...");

        // Load Next Fragment...

        Bundle bundle = getArguments();
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_NAME", locationName);
        bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, bundleParametersMap);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only request code 10000, the one requestCurrentLocation uses, is handled; any other code
        // is ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode)
        {
            case 10000:

                // An empty results array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Granted: the whole check runs again, so the settings checks still apply
                    // before any location request.
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                    // Now that we have a Location Permission...

                    requestCurrentLocation();
                }
                else
                {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                    // Denied: explains why location is needed and offers the location settings
                    // screen. The check-in state stays unchanged.
                    AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    alertDialog.show();
                }

                break;
        }
    }
}
