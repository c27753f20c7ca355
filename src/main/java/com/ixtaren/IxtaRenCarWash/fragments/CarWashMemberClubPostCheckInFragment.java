package com.ixtaren.IxtaRenCarWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.CarWashExtraItem;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is cast to TabsActivity for navigation and to BaseActivity for reloading
 * location data, so it must be castable to both. Arguments must carry a serialized HashMap under
 * BUNDLE_PARAMETERS_MAP, which displayNextView and processCarWashMenuLocationChangeExtras both
 * read.
 */
public class CarWashMemberClubPostCheckInFragment extends Fragment {

	/**
	 * Set by whichever onAttach overload runs and cleared in onDetach. Dialogs and Picasso loads
	 * use it, so it is null for any callback that arrives after detach.
	 */
	Context context;

	FrameLayout frameLayout;

	/**
	 * Set by the location listener from the matched location entry, together with locationImageUrl
	 * below.
	 */
	String locationName;
	String locationImageUrl;

	/**
	 * Becomes true only when a matched location differs from the stored location id. YES reads it
	 * to decide whether the web-service menu check must run before moving on.
	 */
	boolean locationChanged = false;
	/**
	 * Both flags are written by the web-service callbacks and read by the status dialog's close
	 * button. An error makes close only dismiss the dialog; otherwise canProceed chooses between
	 * displayNextView and the services screen.
	 */
	boolean menuCheckError = false;
	boolean menuCheckCanProceed = false;

	/**
	 * Both attach overloads funnel into onAttachToContext, so the field is filled whichever
	 * overload the platform version calls.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
        this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");

		// Uses the same preferences file that the check-in flow reads and writes elsewhere in this
		// class. A missing key yields the "" default, which the isEmpty tests treat as no pending
		// session.
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
				"com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY",	Context.MODE_PRIVATE);

		// QR Code (Automatic) or (Timer) check
		String checkInFromQrCodeScanDiscountClubOrderReferenceId = sharedPreferences.
				getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
		// A non-empty automatic order reference means a QR automatic session is still open. Its
		// stored program, plan, vehicle and POS values are forwarded, and any of them that is
		// missing arrives as "".
		if (!checkInFromQrCodeScanDiscountClubOrderReferenceId.isEmpty()) {
			String checkInFromQrCodeScanDiscountClubProgramId = sharedPreferences.getString(
					"com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
			String checkInFromQrCodeScanDiscountClubProgramName = sharedPreferences.getString(
					"com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
			String checkInFromQrCodeScanDiscountClubPlanId = sharedPreferences.getString(
					"com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
			String checkInFromQrCodeScanDiscountClubVehicleId = sharedPreferences.getString(
					"com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
			String checkInFromQrCodeScanPosType = sharedPreferences.getString(
					"com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

			// These keys form the parameter contract read by the next fragment. The discount-club
			// flag is fixed to "Y" here because this branch runs only when an order reference
			// exists.
			HashMap<String, String> parametersMap = new HashMap<>();
			parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", checkInFromQrCodeScanDiscountClubProgramId);
			parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", checkInFromQrCodeScanDiscountClubProgramName);
			parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID", checkInFromQrCodeScanDiscountClubPlanId);
			parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID", checkInFromQrCodeScanDiscountClubVehicleId);
			parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
			parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID",
					checkInFromQrCodeScanDiscountClubOrderReferenceId);
			parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE", checkInFromQrCodeScanPosType);

			// Display next fragment for QR Code (Automatic)
			((TabsActivity)getActivity()).displayFragment(
					"CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
			// Returning here skips all view binding and the listeners below. The view fields stay
			// null and refreshView never runs for this instance.
			return;
		} else {
			// A timer session is recognised by its stored program id alone. The other timer values
			// are read only once that id is present.
			String carWashMemberClubQrCodeTimerProgramId =
					sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
			if (!carWashMemberClubQrCodeTimerProgramId.isEmpty()) {

				String carWashMemberClubQrCodeTimerProgramName = sharedPreferences.getString(
						"com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
				String carWashMemberClubQrCodeTimerPlanId = sharedPreferences.getString(
						"com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
				String carWashMemberClubQrCodeTimerVehicleId = sharedPreferences.getString(
						"com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
				String carWashMemberClubQrCodeTimerDiscountClubOrderReferenceId = sharedPreferences.getString(
						"com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
				String carWashMemberClubQrCodeTimerTransactionId = sharedPreferences.getString(
						"com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
				boolean carWashMemberClubQrCodeTimerCountUpStarted = sharedPreferences.getBoolean(
						"com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

				HashMap<String, String> parametersMap = new HashMap<>();

				// The flag follows whether an order reference was stored: "" gives "N", and any
				// other value gives "Y".
				String washMembershipTimerDiscountClub;
				if (carWashMemberClubQrCodeTimerDiscountClubOrderReferenceId.isEmpty()) {
					washMembershipTimerDiscountClub = "N";
				} else {
					washMembershipTimerDiscountClub = "Y";
				}
				parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", carWashMemberClubQrCodeTimerProgramId);
				parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", carWashMemberClubQrCodeTimerProgramName);
				parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID", carWashMemberClubQrCodeTimerPlanId);
				parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID", carWashMemberClubQrCodeTimerVehicleId);
				parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", washMembershipTimerDiscountClub);
				parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID",
						carWashMemberClubQrCodeTimerDiscountClubOrderReferenceId);
				parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID",
						carWashMemberClubQrCodeTimerTransactionId);
				// The stored count-up flag picks between the two timer screens. Both screens
				// receive the same parameter map, including the timer transaction id.
				if (carWashMemberClubQrCodeTimerCountUpStarted) {
					// Display next fragment for QR Code (Timer Count Up)
					((TabsActivity)getActivity()).displayFragment(
							"CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
				} else {
					// Display next fragment for QR Code (Timer)
					((TabsActivity)getActivity()).displayFragment(
							"CarWashMemberClubQrCodeTimer", "", false, parametersMap);
				}
				// As with the automatic branch, returning skips view setup, so only the redirect
				// happens.
				return;
			}
		}

		// Car Wash Logo Image Url
		String carWashMembershipLogoUrlString = AppManager.getInstance().appContent.optJSONObject(
				"carwashmembership").optString("carWashLogoImageUrl");

		// App Logo
		ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
		if (!carWashMembershipLogoUrlString.isEmpty()) {
			Picasso.with(context).load(carWashMembershipLogoUrlString).into(logoImageView);
		}

		// "Location is Nearby" notice
		locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);

		// Car Wash Location Image
		locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);

		// User confirmation text
		userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);

		// Check In button
		checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);

		// User confirmation YES button
		yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);

		// User confirmation NO button
		noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);

		// Info message text
		infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

		// Location Manager
		locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

		// Interface for location manager callbacks
		locationListener = new LocationListener() {

			// Runs for each fix either provider delivers while registered. It ends by
			// unregistering, so an attempt stops listening after the first fix it handles.
			@Override
			public void onLocationChanged(Location location) {
				Log.i("INFO", "Location Manager New Location Received... Current Latitude [" +
						location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

				// See if we are about to show this location based on detection radius
				boolean showCarWashLocation = false;
				// Starting at Float.MAX_VALUE lets any measured distance replace it. If no
				// location entry has coordinates and a radius, the failure report states
				// 3.4028235E38 meters.
				float closestDistanceFromCurrentLocationToWashingLocations = Float.MAX_VALUE;
				// This first pass exists only to decide whether to send a failure report and to
				// find the closest distance for it. It stops at the first location whose radius
				// contains the fix, so the closest distance is accurate only when nothing matches.
				for (int i=0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
					JSONObject item = AppManager.getInstance().appContent.optJSONArray(
							"locations").optJSONObject(i);
					String latitudeString = item.optString("latitude");
					String longitudeString = item.optString("longitude");
					String detectionRadiusMeters = item.optString("detectionRadiusMeters");
					// optString returns "" for a missing key, so the isEmpty tests are what skip
					// entries lacking latitude, longitude or radius. Skipped entries never match
					// and never count toward the closest distance.
					if ((latitudeString != null) && (longitudeString != null) && !latitudeString.isEmpty() && !longitudeString.isEmpty() && !detectionRadiusMeters.isEmpty()) {
						// A bare Location holding only coordinates serves as the target point for
						// distanceTo.
						Location startLocation = new Location("");
						startLocation.setLatitude(Double.valueOf(latitudeString));
						startLocation.setLongitude(Double.valueOf(longitudeString));
						float distanceInMeters = location.distanceTo(startLocation);
						if (distanceInMeters < closestDistanceFromCurrentLocationToWashingLocations) {
							closestDistanceFromCurrentLocationToWashingLocations = distanceInMeters;
						}
						// The radius is parsed from each entry's string and the test is inclusive.
						// For example, a fix 120.5 m away from an entry with radius "150" matches,
						// while 150.1 m does not.
						if (distanceInMeters <= Float.valueOf(detectionRadiusMeters)) {
							showCarWashLocation = true;
							break;
						}
					}
				}
				// Report the failed check in
				if (!showCarWashLocation) {
					// The report is an HTML-formatted body using <br /> breaks. It carries the app
					// id, stored location id, stored user email, raw fix coordinates and closest
					// distance, and is handed to AppManager.sendDebugMessage.
					SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
							"com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
					String currentLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
					String userEmailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
					String messageBody = "Member Check In Failed:" + "<br />" + "<br />" +
							"App ID [" + AppManager.getInstance().getAppId() + "]" + "<br />" + "<br />" +
							"Location ID [" + currentLocationId + "]" + "<br />" + "<br />" +
							"Email [" + userEmailAddress + "]" + "<br />" + "<br />" +
							"Current Latitude [" + location.getLatitude() + "]" + "<br />" + "<br />" +
							"Current Longitude [" + location.getLongitude() + "]" + "<br />" + "<br />" +
							"Closest Distance to Car Wash Location [" + closestDistanceFromCurrentLocationToWashingLocations + " Meters]";
					AppManager.getInstance().sendDebugMessage(messageBody);
				}

				// Apply location override from styles, if set
				String latitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").
						optString("latitudeOverrideMember");
				String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").
						optString("longitudeOverrideMember");
				if (!latitudeOverrideMember.isEmpty() && !longitudeOverrideMember.isEmpty()) {
					Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember +
							"], Longitude Override Member [" + longitudeOverrideMember + "]");
					location.setLatitude(Double.valueOf(latitudeOverrideMember));
					location.setLongitude(Double.valueOf(longitudeOverrideMember));
				}

				// Car Wash Location Id
				String carWashLocationId = null;

				// For Coming Soon apps
				String carWashLocationComingSoon = "N";

				// See if we are close enough to the given latitude and longitude of the locations
				JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
				// The matching pass applies the same skip rules and inclusive radius test as the
				// first pass, but the first match wins. A match records the entry's id,
				// coming-soon flag, name and image URL and switches the screen into the
				// confirmation state.
				for (int i=0; i < locationsArray.length(); i++) {
					JSONObject item = locationsArray.optJSONObject(i);
					String latitude = item.optString("latitude");
					String longitude = item.optString("longitude");
					String locationImageUrl = item.optString("locationImageUrl");
					String locationId = item.optString("locationId");
					String locationName = item.optString("locationName");
					String comingSoon = item.optString("comingSoon");
					String detectionRadiusMeters = item.optString("detectionRadiusMeters");
					if ((latitude != null) && (longitude != null) && !latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
						Location startLocation = new Location("");
						startLocation.setLatitude(Double.valueOf(latitude));
						startLocation.setLongitude(Double.valueOf(longitude));
						float distanceInMeters = location.distanceTo(startLocation);
						// Logged per eligible entry, which helps when checking why a fix fell
						// outside a radius.
						Log.i("INFO", "Distance from Current Location to Location [" + locationName +
								"] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" +
								distanceInMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");
						if (distanceInMeters <= Float.valueOf(detectionRadiusMeters)) {
							carWashLocationId = locationId;
							carWashLocationComingSoon = comingSoon;
							// The qualified this reaches the fragment's fields, because locals
							// with the same names shadow them inside this loop.
							CarWashMemberClubPostCheckInFragment.this.locationName = locationName;
							CarWashMemberClubPostCheckInFragment.this.locationImageUrl = locationImageUrl;
							Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

							// Show "Location is Nearby" notice and Car Wash image
							locationNoticeText.setVisibility(View.VISIBLE);
							// These visibility changes are undone by refreshView whenever a path
							// below calls it, so the confirmation survives only the plain
							// successful match.
							locationImage.setVisibility(View.VISIBLE);

							// Show user confirmation text, YES and NO buttons
							userConfirmationText.setVisibility(View.VISIBLE);
							yesButton.setVisibility(View.VISIBLE);
							noButton.setVisibility(View.VISIBLE);

							// Hide Check In button
							checkInButton.setVisibility(View.GONE);

							// Hide info message text view
							infoMessageText.setVisibility(View.GONE);

							// Use Picasso to download and show image in background
							Picasso.with(context).
									load(locationImageUrl).
									placeholder(R.drawable.car_wash_location_loading).
									into(locationImage);

							// Stops at the first location in range, so when radii overlap, array
							// order decides which location is used.
							break;
						}
					}
				}

				// Display messages
				if (carWashLocationId != null) {
					// A coming-soon location is reported and then refreshView puts back the Check
					// In state, hiding the confirmation that the matching pass just showed.
					if (carWashLocationComingSoon.equals("Y")) {
						AlertDialog alert = new AlertDialog.Builder(context).create();
						alert.setTitle("Sorry!");
						alert.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
						alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						alert.show();
						refreshView();
					} else {
						// If user has checked-in at a different location, change shared preferences,
						// get content for that location and refresh view

						AppManager app = AppManager.getInstance();
						// The host is cast to BaseActivity to save the location and fetch data for
						// it.
						BaseActivity baseActivity = (BaseActivity)getActivity();

						SharedPreferences sharedPreferences = app.getSharedPreferences(
								"com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						String currentLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
						// Only a different location triggers the switch. When the matched id
						// equals the stored one, nothing is saved and locationChanged keeps its
						// current value.
						if (!currentLocationId.equals(carWashLocationId)) {
							// Save Location Id to change in shared preferences
							locationChanged = true;
							// commit writes synchronously, so the new id is stored before any of
							// the calls below run.
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", carWashLocationId);
							editor.commit();

							// Create Stripe customer id
							if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
								AppManager.getInstance().createStripeCustomerId();
							}

							// Set device tag
							try {
								// Tags the device with the new locationId through OneSignal. If
								// building the JSON throws, the failure is only logged and the
								// remaining steps still run.
								JSONObject tags = new JSONObject();
								tags.put("locationId", carWashLocationId);
								OneSignal.sendTags(tags);
							} catch (JSONException ex) {
								Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() +
										"] Occurred... Message [" + ex.getMessage() + "]");
							}

							// Save the location id to device
							baseActivity.saveLocationId(carWashLocationId);

							// Get content
							baseActivity.getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

							// Get the menu items for the new location
							baseActivity.getMenuItems("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

							// Get push notification history for the new location
							baseActivity.getPushNotificationHistory();
						}
					}
				} else {
					// Not close enough to any location
					Context appContext = context;
					if (appContext == null) {
						appContext = getActivity();
					}
					AlertDialog alert = new AlertDialog.Builder(appContext).create();
					alert.setTitle("Sorry!");
					alert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" " +
							"again when you are at the wash location or check the accuracy of your GPS by viewing your " +
							"current location in the Maps app.");
					alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					alert.show();
					// refreshView re-enables the Check In button that requestCurrentLocation
					// disabled, so the user can try again.
					refreshView();
				}

				// Unregisters from both providers registered in requestCurrentLocation. Without
				// this, later fixes would repeat the matching, the dialogs and the location
				// switch.
				locationManager.removeUpdates(locationListener);
			}

			// The provider status callbacks are no-ops; enabling or disabling a provider does not
			// change a check-in already waiting for a fix.
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}
		};

		// See if user has clicked CHECK IN
		checkInButton.setOnClickListener(new View.OnClickListener() {
			// Only starts the location request; all results arrive later in the listener.
			public void onClick(View view) {
				Log.i("INFO", "Pressed CHECK IN...");

				// Required for sound effects
				view.playSoundEffect(SoundEffectConstants.CLICK);

				// Request current device location
				requestCurrentLocation();
			}
		});

		// User clicked YES
		yesButton.setOnClickListener(new View.OnClickListener() {
			// Reachable only after a match made the confirmation buttons visible.
			public void onClick(View view) {
				Log.i("INFO", "Pressed YES...");

				// Required for sound effects
				view.playSoundEffect(SoundEffectConstants.CLICK);

				// A location switch runs a server check for menu differences; that request's
				// callbacks and the dialog's close button navigate onward. Without a switch, the
				// flow goes straight to the next screen.
				if (locationChanged) {
					// Call web service to see if any car wash menu differences exist from
					// the member's info and the new location
					processCarWashMenuLocationChangeExtras();
					// Response from web service will display next view
				} else {
					// Display next view
					displayNextView();
				}
			}
		});

		// User clicked NO
		noButton.setOnClickListener(new View.OnClickListener() {
			// NO treats the match as unusable: it shows the same message as an out-of-range fix
			// and resets to the Check In state.
			public void onClick(View view) {
				Log.i("INFO", "Pressed NO...");

				// Required for sound effects
				view.playSoundEffect(SoundEffectConstants.CLICK);

				// Display alert
				AlertDialog alert = new AlertDialog.Builder(context).create();
				alert.setTitle("Sorry!");
				alert.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" " +
						"again when you are at the wash location or check the accuracy of your GPS by viewing your " +
						"current location in the Maps app.");
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alert.show();

				// Refresh view
				refreshView();
			}
		});

		// Refresh view
		refreshView();
	}
	/**
	 * These view and location fields are assigned in onViewCreated and shared by the listener, the
	 * click handlers and refreshView. They stay null when a QR redirect returned early.
	 */
	TextView locationNoticeText;
	ImageView locationImage;
	TextView userConfirmationText;
	Button checkInButton;
	Button yesButton;
	Button noButton;
	TextView infoMessageText;
	/**
	 * Obtained from AppManager's system service, not from the fragment's context.
	 */
	LocationManager locationManager;
	LocationListener locationListener;

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDetach...");
		super.onDetach();
		// A check-in still waiting for a fix ends with the screen.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		// Later code that builds dialogs from context, such as the not-close-enough path, has to
		// cope with null after this point.
		context = null;
	}

	/**
	 * Puts the screen back into the Check In state and restyles it from the "styles" object of the
	 * app content each time it runs. Colours are applied only when a value contains "rgb", and
	 * they are converted by getColorWithRGB.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View...");

		// Hide "Location is Nearby" notice and Car Wash image
		locationNoticeText.setVisibility(View.GONE);
		locationImage.setVisibility(View.GONE);

		// Hide user confirmation text, YES and NO buttons
		userConfirmationText.setVisibility(View.GONE);
		yesButton.setVisibility(View.GONE);
		noButton.setVisibility(View.GONE);

		// Show Check In button
		checkInButton.setVisibility(View.VISIBLE);

		// Display "Check In" as button text
		String carWashMembershipCheckInButtonTitleString = AppManager.getInstance().
				appContent.optJSONObject("styles").
				optString("washClubCheckInButtonTitle");
		// An empty configured title falls back to "Check In". The button is re-enabled here
		// because requestCurrentLocation disables it while waiting for a fix.
		if (carWashMembershipCheckInButtonTitleString.isEmpty()) {
			carWashMembershipCheckInButtonTitleString =
					"Check In";
		}
		checkInButton.setEnabled(true);
		checkInButton.setText(carWashMembershipCheckInButtonTitleString);

		// Show info message text view
		infoMessageText.setVisibility(View.VISIBLE);

		// Display message text
		String carWashMembershipCheckInMessageString = AppManager.getInstance().
				appContent.optJSONObject("styles").
				optString("washClubCheckInMessage");
		// An empty configured message falls back to the three-line default.
		if (carWashMembershipCheckInMessageString.isEmpty()) {
			carWashMembershipCheckInMessageString =
					"Tap below when\nyou are ready\nto start your wash!";
		}
		infoMessageText.setText(carWashMembershipCheckInMessageString);

		// Get colors
		String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject(
				"styles").optString("carWashMembershipTextColor");
		String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject(
				"styles").optString("carWashMembershipButtonColor");
		String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject(
				"styles").optString("carWashMembershipActionButtonColor");
		String carWashMembershipCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject(
				"styles").optString("washClubCheckInMessageBackgroundColor");

		// Apply Car Wash membership styles
		if (!carWashMembershipTextColor.isEmpty() && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {
			int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
			locationNoticeText.setTextColor(color);
			userConfirmationText.setTextColor(color);
		}
		if (!carWashMembershipCheckInMessageBackgroundColor.isEmpty() &&
				(carWashMembershipCheckInMessageBackgroundColor.indexOf("rgb") >= 0)) {
			int color = AppManager.getInstance().getColorWithRGB(carWashMembershipCheckInMessageBackgroundColor);
			GradientDrawable gradientDrawable = new GradientDrawable();
			// Rounded corners of 8 dp, converted to pixels for the drawable.
			gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			gradientDrawable.setColor(color);
			infoMessageText.setBackground(gradientDrawable);
		}

		// Get colors
		String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject(
				"styles").optString("buttonEnabledBackgroundColorTopLeft");
		String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject(
				"styles").optString("buttonEnabledBackgroundColorBottomRight");

		// A gradient is used only when both colours pass. Besides empty and non-rgb values, the
		// literal text "null" is rejected, which is how optString can render a JSON null.
		boolean gradientColorsFound = true;
		if ((buttonEnabledBackgroundColorTopLeft == null) ||
				buttonEnabledBackgroundColorTopLeft.equals("null") ||
				buttonEnabledBackgroundColorTopLeft.isEmpty() ||
				(buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0)) {
			gradientColorsFound = false;
		}
		if ((buttonEnabledBackgroundColorBottomRight == null) ||
				buttonEnabledBackgroundColorBottomRight.equals("null") ||
				buttonEnabledBackgroundColorBottomRight.isEmpty() ||
				(buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0)) {
			gradientColorsFound = false;
		}

		// Background precedence is gradient, then carWashMembershipActionButtonColor, then
		// carWashMembershipButtonColor. If none qualifies, the buttons keep the layout's
		// background. The NO button is never restyled here.
		if (gradientColorsFound) {
			int[] gradientColors = new int[2];
			gradientColors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
			gradientColors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

			// TOP_BOTTOM places the first colour at the top and the second at the bottom.
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
			gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			checkInButton.setBackground(gradientDrawable);
			yesButton.setBackground(gradientDrawable);
		} else {
			// Check for "carWashMembershipActionButtonColor" option
			if (!carWashMembershipActionButtonColor.isEmpty() &&
					(carWashMembershipActionButtonColor.indexOf("rgb") >= 0)) {
				int color = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
				GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setColor(color);
				checkInButton.setBackground(gradientDrawable);
				yesButton.setBackground(gradientDrawable);
			} else {
				// Check for "carWashMembershipButtonColor" option
				if (!carWashMembershipButtonColor.isEmpty() &&
						(carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
					int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
					GradientDrawable gradientDrawable = new GradientDrawable();
					gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					gradientDrawable.setShape(GradientDrawable.RECTANGLE);
					gradientDrawable.setColor(color);
					checkInButton.setBackground(gradientDrawable);
					yesButton.setBackground(gradientDrawable);
				}
			}
		}
	}

	/**
	 * Checks run in a fixed order: permission (only on Android M and later), then location
	 * services, then high-accuracy mode. Only when all pass are both providers registered. A zero
	 * interval and zero distance mean any fix triggers the listener.
	 */
	private void requestCurrentLocation() {
		Log.i("INFO", "Request Current Location...");

		// Check for and request permission to access current location
		boolean accessFineLocationPermissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// See if this app has ACCESS_FINE_LOCATION permission
			if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				accessFineLocationPermissionGranted = false;
			}
		}
		boolean locationServicesAreAvailable = isLocationServicesAvailable();
		boolean highAccuracyLocationModeIsEnabled = isHighAccuracyLocationModeEnabled();
		Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted +
				"], Location Services Available [" + locationServicesAreAvailable +
				"], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeIsEnabled + "]");
		if (accessFineLocationPermissionGranted) {
			if (locationServicesAreAvailable) {
				if (highAccuracyLocationModeIsEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							0,
							0,
							locationListener);
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							0,
							0,
							locationListener);
					// The button is disabled so a second tap cannot register the listener again
					// while the first request is still waiting.
					infoMessageText.setText("Requesting Location...");
					checkInButton.setEnabled(false);
				} else {
					displayLocationModeHighAccuracyAlert();
				}
			} else {
				displayLocationServicesAvailableAlert();
			}
		} else {
			// The result arrives in onRequestPermissionsResult, matched by this request code. A
			// grant there runs this method again.
			requestPermissions(new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION
			}, 10000);
		}
	}

	/**
	 * From KitKat on, location counts as available for any mode except LOCATION_MODE_OFF. Earlier
	 * versions count it as available when the allowed-providers list is non-empty.
	 */
	@SuppressWarnings("deprecation")
	private boolean isLocationServicesAvailable() {
		boolean locationServicesAreAvailable = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = Settings.Secure.getInt(AppManager.getInstance().
						getContentResolver(), Settings.Secure.LOCATION_MODE);
				Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
			} catch (Settings.SettingNotFoundException ex) {
				Log.e("ERROR", "Error Getting Location Mode [" + ex.getMessage() + "]");
			}
			// If the setting is missing, locationMode stays LOCATION_MODE_OFF and location services are
			// treated as off.
			if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
				locationServicesAreAvailable = true;
			}
		} else {
			String locationProviders = Settings.Secure.getString(AppManager.getInstance().
					getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
			// An empty or missing provider list means location is treated as off.
			locationServicesAreAvailable = !TextUtils.isEmpty(locationProviders);
		}
		Log.i("INFO", "Location Services Available [" + locationServicesAreAvailable + "]");
		return locationServicesAreAvailable;
	}

	/**
	 * From KitKat on, only LOCATION_MODE_HIGH_ACCURACY passes; a missing setting leaves the mode
	 * at OFF and fails. Before KitKat no mode setting is read, so any allowed provider passes, the
	 * same test as isLocationServicesAvailable.
	 */
	@SuppressWarnings("deprecation")
	private boolean isHighAccuracyLocationModeEnabled() {
		boolean highAccuracyLocationEnabled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = Settings.Secure.getInt(AppManager.getInstance().
						getContentResolver(), Settings.Secure.LOCATION_MODE);
				Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
			} catch (Settings.SettingNotFoundException ex) {
				Log.e("ERROR", "Error Getting Location Mode [" + ex.getMessage() + "]");
			}
			// Only LOCATION_MODE_HIGH_ACCURACY counts, so a battery-saving or device-only mode sends
			// the user to Settings.
			if ((locationMode != Settings.Secure.LOCATION_MODE_OFF) && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)) {
				highAccuracyLocationEnabled = true;
			}
		} else {
			String locationProviders = Settings.Secure.getString(AppManager.getInstance().
					getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
			highAccuracyLocationEnabled = !TextUtils.isEmpty(locationProviders);
		}
		Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationEnabled + "]");
		return highAccuracyLocationEnabled;
	}

	/**
	 * OK both dismisses and opens the system location settings. The user has to tap Check In again
	 * after returning.
	 */
	private void displayLocationServicesAvailableAlert() {
		Log.i("INFO", "Display Location Services Available Alert...");

		// Alert dialog
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle("Turn on Location Services");
		alert.setMessage("In order to use our services with this app, please turn on Location Services and " +
				"change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

		// OK
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismiss alert
				dialog.dismiss();

				// Go to Settings
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		// Show alert
		alert.show();
	}

	/**
	 * Shown when location is on but not in high-accuracy mode. Like the services alert, it sends
	 * the user to the location settings screen.
	 */
	private void displayLocationModeHighAccuracyAlert() {
		Log.i("INFO", "Display Location Mode High Accuracy Alert...");

		// Alert dialog
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle("Set Location Mode to High Accuracy");
		alert.setMessage("In order to use our services with this app, please change your " +
				"Location Mode to \"High accuracy\" in Settings and return back to this screen.");

		// OK
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismiss alert
				dialog.dismiss();

				// Go to Settings
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		// Show alert
		alert.show();
	}
	/**
	 * The status dialog and its views are kept as fields because the web-service callbacks update
	 * them after processCarWashMenuLocationChangeExtras returns.
	 */
	AlertDialog locationChangeStatusDialog;
	TextView responseMessage;
	ProgressBar progressBar;
	Button closeDialogButton;

	/**
	 * The dialog cannot be cancelled by back or by an outside tap. The close button starts hidden
	 * and is revealed only by a callback, so the user stays on the spinner until the request
	 * finishes or goes straight on.
	 */
	private void displayLocationChangeStatusDialog() {
		Log.i("INFO", "Display Location Change Status Dialog");

		// Required for sound effects
		getView().playSoundEffect(SoundEffectConstants.CLICK);

		// Alert dialog builder
		locationChangeStatusDialog = new AlertDialog.Builder(context).create();

		// Inflate custom layout for the dialog and set in dialog
		@SuppressWarnings("ConstantConditions")
		View dialogView = getActivity().getLayoutInflater().
				inflate(R.layout.dialog_location_change_status, null);
		locationChangeStatusDialog.setView(dialogView);

		// Make dialog sticky
		locationChangeStatusDialog.setCancelable(false);
		locationChangeStatusDialog.setCanceledOnTouchOutside(false);

		// Get response message
		responseMessage = (TextView) dialogView.findViewById(R.id.location_change_status_description);

		// Display progress bar
		progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_location_change_status);
		progressBar.setVisibility(View.VISIBLE);

		// Hide "close" button
		closeDialogButton = (Button) dialogView.findViewById(R.id.button_location_change_status_close);
		closeDialogButton.setVisibility(View.GONE);

		// Set up close button listener
		closeDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed CLOSE");

				// Required for sound effects
				view.playSoundEffect(SoundEffectConstants.CLICK);

				// Close dialog
				locationChangeStatusDialog.dismiss();

				// Display next view or "CarWashServices"
				if (!menuCheckError) {
					if (menuCheckCanProceed) {
						displayNextView();
					} else {
						((TabsActivity) getActivity()).displayFragment(
								"CarWashServices", "", false, null);
					}
				}
			}
		});

		// Show dialog
		locationChangeStatusDialog.show();
	}

	/**
	 * Routes from the arguments map. A non-empty extras list goes to the extras screen. Otherwise
	 * the extras order reference is set to "" and the activation method picks the screen:
	 * "qrcodeautomatic", "qrcodetimer" and "attendant" have their own screens, and any other value
	 * goes to the wash code screen.
	 */
	private void displayNextView() {
		Log.i("INFO", "Display Next View");

		// Retrieve Program and Extras information
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable(
				"BUNDLE_PARAMETERS_MAP");
		String selectedProgramExtrasString = parametersMap.
				get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS");

		// Display next fragment based on whether or not extras were created
        boolean extrasCreated = false;
		// A null extras string or one that deserializes to an empty list both count as no extras.
		if ((selectedProgramExtrasString != null) &&
				!AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtrasString).isEmpty()) {
			extrasCreated = true;
		}
		if (extrasCreated) {
			// Display extras fragment
			((TabsActivity)getActivity()).displayFragment(
					"CarWashMemberClubExtrasStripe", "", false, parametersMap);
		} else {
			// Set order reference id to empty string
			String carWashMemberClubExtrasOrderReferenceId = "";
			// Set only on the no-extras path and added to the map before it is passed on, so the
			// next screens receive an empty reference.
			parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID",
					carWashMemberClubExtrasOrderReferenceId);

			// Display next fragment based on selected method
			String activationMethodString = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_ACTIVATION_METHOD");
			// The method string may have been replaced by the server's activationMethod when the
			// menu check allowed proceeding.
			if (activationMethodString.equals("qrcodeautomatic")) {
				// Display next fragment
				((TabsActivity) getActivity()).displayFragment(
						"CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
			} else if (activationMethodString.equals("qrcodetimer")) {
				// Display next fragment
				((TabsActivity)getActivity()).displayFragment(
						"CarWashMemberClubQrCodeTimer", "", false, parametersMap);
			} else if (activationMethodString.equals("attendant")) {
				// Display next fragment
				((TabsActivity)getActivity()).displayFragment(
						"CarWashScanQrCode", "", false, parametersMap);
			} else {
				// Display next fragment
				((TabsActivity)getActivity()).displayFragment(
						"CarWashMemberClubWashCode", "", false, parametersMap);
			}
		}
	}

	/**
	 * Handles only the request code used by requestCurrentLocation. An empty result array, which a
	 * cancelled request gives, is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("INFO", "Got Request Permission Result");
		if (requestCode == 10000) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
				// Running requestCurrentLocation again re-checks the location services and
				// accuracy settings before registering.
				requestCurrentLocation();
			} else {
				Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
				// Permission was denied
				AlertDialog alert = new AlertDialog.Builder(context).create();
				alert.setTitle("Cannot Access Your Location");
				alert.setMessage("We need to access your current location in order to verify you are at the wash. " +
						"Please turn on Location Services for this app under Settings and retry.");
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						});
				alert.show();
			}
		}
	}

	/**
	 * Opens the status dialog first, then posts the app id, the newly stored location, the
	 * selected program, the extras, the activation method and the POS type. The server's reply
	 * then decides how to continue.
	 */
	private void processCarWashMenuLocationChangeExtras() {
		Log.i("INFO", "Process Car Wash Menu Location Change Extras");

		// Display location change status dialog
		displayLocationChangeStatusDialog();

		// Retrieve selected program, extras, activation method and pos type
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable(
				"BUNDLE_PARAMETERS_MAP");
		String selectedProgramId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
		String selectedProgramExtras = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
		String activationMethodString = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_ACTIVATION_METHOD");
		String posTypeString = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");

		// Retrieve selected location
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
				"com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// When locationChanged is true, this is the id the listener just committed.
		String selectedLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

		// Build extras information string for web service
		String carWashExtrasForWebServiceString = "";
		// Each extra is encoded as id|price|salesTax and the extras are joined with commas. For
		// example, A1 at 3.00 with tax 0.21 and B2 at 5.00 with tax 0.00 give
		// "A1|3.00|0.21,B2|5.00|0.00". No extras give "".
		if (selectedProgramExtras != null) {
			ArrayList<CarWashExtraItem> carWashExtrasArrayList =
					AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
			ArrayList<String> carWashExtrasForWebServiceArrayList = new ArrayList<String>();
			for (CarWashExtraItem carWashExtrasItem : carWashExtrasArrayList) {
				carWashExtrasForWebServiceArrayList.add(carWashExtrasItem.getExtraId() + "|"
						+ carWashExtrasItem.getPrice() + "|"
						+ carWashExtrasItem.getSalesTaxAmount());
			}
			carWashExtrasForWebServiceString =
					TextUtils.join(",", carWashExtrasForWebServiceArrayList);
		}
		// The map becomes the JSON request body; a null map value such as a missing POS type goes
		// into that body as given.
		Map<String, String> postParams = new HashMap<>();

		// Required parameters
		postParams.put("appid", AppManager.getInstance().getAppId());
		postParams.put("locationid", selectedLocationId);
		postParams.put("programid", selectedProgramId);
		postParams.put("extras", carWashExtrasForWebServiceString);
		postParams.put("method", activationMethodString);
		postParams.put("postype", posTypeString);

		// Make call to web service
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");

				// Process response
				try {
					// getBoolean and getString throw JSONException for any missing field, which
					// sends the whole reply to the catch block below.
					boolean error = response.getBoolean("error");
					boolean canProceed = response.getBoolean("canProceed");
					boolean priceAdjustment = response.getBoolean("priceAdjustment");
					String carWashExtras = response.getString("extras");
					String responseMessageString = response.getString("responseMessage");
					String activationMethod = response.getString("activationMethod");
					String posType = response.getString("posType");

					// Store values in instance variable and display appropriate messages based on responses
					menuCheckError = error;
					menuCheckCanProceed = canProceed;
					responseMessage.setText(responseMessageString);
					// On a server error only the close button is shown; since menuCheckError is
					// true, tapping it just dismisses the dialog.
					if (error) {
						// Hide progress spinner and show close button
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
					}	else {
						// When the server allows proceeding, its activation method and POS type
						// replace the ones in the map, and displayNextView routes with them.
						if (canProceed) {
							// Store selected activation method, pos type
							parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACTIVATION_METHOD", activationMethod);
							parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE", posType);
							// After a price change the user must read the message and tap close,
							// which continues to displayNextView because canProceed is true.
							if (priceAdjustment) {
								// Had to adjust a price by matching by Extra Id, update Extras string if not empty
								if (!carWashExtras.isEmpty()) {
									ArrayList<CarWashExtraItem> updatedCarWashExtrasArrayList =
											new ArrayList<CarWashExtraItem>();
									// Parses the server's "id|price[|tax]" list, with tax
									// defaulting to "0.00". For example, "A1|3.50" gives id A1,
									// price 3.50 and tax 0.00. A string with fewer than two parts
									// throws an unchecked exception that the JSONException catch
									// does not handle.
									String[] strArrayCarWashExtras = carWashExtras.split(",");
									for (String strCarWashExtra : strArrayCarWashExtras) {
										String[] strArrayCarWashExtraComponents = strCarWashExtra.split("\\|");
										String extraId = strArrayCarWashExtraComponents[0];
										String extraPrice = strArrayCarWashExtraComponents[1];
										String extraSalesTaxAmount = "0.00";
										if (strArrayCarWashExtraComponents.length > 2) {
											extraSalesTaxAmount = strArrayCarWashExtraComponents[2];
										}
										// For each server entry, every selected extra with the
										// same id is copied with the server's price and tax and
										// its other attributes kept. Selected extras the server
										// omits are dropped, and server ids with no selected match
										// add nothing.
										String carWashExtrasString = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
										if (carWashExtrasString != null) {
											ArrayList<CarWashExtraItem> carWashExtrasArrayList =
													AppManager.getInstance().deserializeCarWashExtras(carWashExtrasString);
											for (int i = 0; i < carWashExtrasArrayList.size(); i++) {
												CarWashExtraItem carWashExtrasItem = carWashExtrasArrayList.get(i);
												if (carWashExtrasItem.getExtraId().equals(extraId)) {
													updatedCarWashExtrasArrayList.add(new CarWashExtraItem(extraId,
															carWashExtrasItem.getExtraName(),
															carWashExtrasItem.getExtraDescription(),
															extraPrice,
															carWashExtrasItem.getTextColor(),
															carWashExtrasItem.getGradientTopColor(),
															carWashExtrasItem.getGradientBottomColor(),
															carWashExtrasItem.getDowngrade(),
															carWashExtrasItem.getTagIds(),
															carWashExtrasItem.getApplySalesTax(),
															extraSalesTaxAmount));
												}
											}
										}
									}
									// If nothing matched, the original extras string stays in the
									// map unchanged.
									if (!updatedCarWashExtrasArrayList.isEmpty()) {
										carWashExtras = AppManager.getInstance().serializeCarWashExtras(updatedCarWashExtrasArrayList);
										parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS", carWashExtras);
									}
								}

								// Hide progress spinner and show close button
								progressBar.setVisibility(View.GONE);
								closeDialogButton.setVisibility(View.VISIBLE);
							} else {
								// Without a price change the dialog closes and the flow moves on
								// at once, without waiting for the close button.
								locationChangeStatusDialog.dismiss();

								// Display next view
								displayNextView();
							}
						} else {
							// Hide progress spinner and show close button
							progressBar.setVisibility(View.GONE);
							closeDialogButton.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException ex) {
					Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message [" + ex.getMessage() + "]");

					// Show error message
					menuCheckError = true;
					responseMessage.setText("An unexpected error occurred when attempting to check for menu differences " +
							"at your current location. Please try again or contact support if the error continues.");

					// Hide progress spinner and show close button
					progressBar.setVisibility(View.GONE);
					closeDialogButton.setVisibility(View.VISIBLE);
				}
			}
		};
		// Network and HTTP failures set the same error state as a malformed reply.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response " +
						"(Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");

				// Show error message
				menuCheckError = true;
				responseMessage.setText("An unexpected error occurred when attempting to check for menu differences " +
						"at your current location. Please try again or contact support if the error continues.");

				// Hide progress spinner and show close button
				progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
			}
		};
		// With a non-null JSON body, Volley's JsonObjectRequest sends a POST.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				"https://www.mobile-services.example/ws/mobile/processcarwashmenulocationchangeextras.php",
				new JSONObject(postParams), responseListener, errorListener);
		// Caching is off so every check reaches the server.
		jsonObjectRequest.setShouldCache(false);
		// A negative retry count makes Volley's retry check fail on the first failure, so any
		// failure goes straight to errorListener.
		jsonObjectRequest.setRetryPolicy(
				new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The request is queued on AppManager's shared queue; the log below records the post
		// parameters.
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [" +
				"https://www.mobile-services.example/ws/mobile/processcarwashmenulocationchangeextras.php" +
				"], Post Parameters [" + postParams.toString() + "]");
	}
}
