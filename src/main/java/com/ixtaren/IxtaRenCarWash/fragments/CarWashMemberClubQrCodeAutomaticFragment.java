/*
 * Shows a member club program's logo and name with entry animations, then sends the user on to a
 * QR code scan screen. The attach callbacks keep the host context, which Picasso and the animation
 * loader use, and onDetach clears it. onViewCreated reads the argument map stored under
 * "BUNDLE_PARAMETERS_MAP" and saves the discount club selection and any extras order reference to
 * the app's private shared preferences. It then writes the saved extras reference back into that
 * same map. When the scan button is pressed, it hands the map to TabsActivity.displayFragment.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {
	// Attached Context
	Context context;

	// Widgets
	FrameLayout frameLayout;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");

		// The framework's own onAttach(Context) calls the deprecated onAttach(Activity) when the
		// host is an activity, so onAttachToContext may run twice; both calls store the same
		// object.
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		// Holds the context from attach until onDetach, so it is only non-null while the fragment
		// is attached.
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, viewGroup, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

		// Retrieve Parameters
		final HashMap parametersMap = (HashMap) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
		// Get Shared Preferences For App Package
		final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

		// Retrieve Program ID, Program Name, Plan ID, Vehicle ID, Order Reference ID, Discount Club, POS Type
		final String programId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
		// Each value is cast to String, and a key absent from the map gives null.
		final String programName = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME");
		final String planId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");
		final String vehicleId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");
		final String orderReferenceId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
		final String discountClub = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
		final String posType = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");

		// Starts as an empty string, so when the arguments have no extras reference the isEmpty
		// check below skips the write.
		String extrasOrderReferenceId = "";
		
		if (parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) {
			extrasOrderReferenceId = (String) parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
		}

		// Store Discount Club Selection
		if (discountClub.equals("Y")) {
			// Runs only when discountClub is exactly "Y". commit writes synchronously, so the six
			// values are saved before the view finishes setting up. For any other flag the values
			// saved on an earlier visit stay as they were.
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", programId);
			sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", programName);
			sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", planId);
			sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", vehicleId);
			sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
			sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);
			sharedPreferencesEditor.commit();
		}
		
		// Only a non-empty reference overwrites the stored one, so an empty or missing argument
		// leaves the last saved reference in place.
		if (!extrasOrderReferenceId.isEmpty()) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", extrasOrderReferenceId);
			// The map entry put next is read from preferences after this commit. A reference saved
			// on an earlier visit is therefore still passed on when this visit's arguments carry
			// none, and an empty string is passed when none was ever saved.
			sharedPreferencesEditor.commit();
		}
		
		// Pass Extras Order Reference Id
		parametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));

		// Get Car Wash Club Program Logo
		String carWashClubProgramLogoImagePath = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

		// Set Car Wash Club Program Logo
		ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
		// An empty URL skips loading and leaves the image the layout defines. Otherwise Picasso
		// loads the image asynchronously into the view, using the attached context.
		if (!carWashClubProgramLogoImagePath.isEmpty()) {
			Picasso.with(context).load(carWashClubProgramLogoImagePath).into(logoImageView);
		}
		
		// Set Car Wash Club Program Name
		final TextView programNameLabel = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
		// programName is shown as given, including null when the argument is missing.
		programNameLabel.setText(programName);

		// Configure Scan QR Code Button Touch Listener
		final Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
		// The listener captures parametersMap, the same map updated above, so the scan screen
		// receives the extras reference put into it.
		scanQrCodeButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Casting getActivity() to TabsActivity requires that activity to host this
				// fragment, and the fragment must still be attached when the click happens.
				Log.i("INFO", "Pressed SCAN QR CODE...");
				
				view.playSoundEffect(SoundEffectConstants.CLICK);
				
				// Go To QR Code Scan Fragment
				((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);
			}
		});

		// Initialize Animations
		Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		// Each loaded Animation is a separate object, while the left slide-in below is one
		// instance shared by three views.
		Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

		// Initialize Text Fields
		TextView thankYouLabel = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
		TextView instructionsLabel = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);
		
		// Start Animations
		logoImageView.startAnimation(slideInTopFadeInAnimation);
		// The thank-you, name and instruction labels share one Animation object, so they run on
		// the same timing.
		thankYouLabel.startAnimation(slideInLeftFadeInAnimation);
		programNameLabel.startAnimation(slideInLeftFadeInAnimation);
		instructionsLabel.startAnimation(slideInLeftFadeInAnimation);
		// The scan button slides in from the bottom, after the logo from the top and the labels
		// from the left have started in that order.
		scanQrCodeButton.startAnimation(slideInBottomFadeInAnimation);
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");

		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");

		super.onStop();
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");
		
		// Once detached the context is null, so any later use of it, such as loading animations or
		// images, would get null.
		super.onDetach();
		
		// Clear Attached Context
		context = null;
	}
}
