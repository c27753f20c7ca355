/*
 * Shows a disclaimer step in the member-club flow that the user must acknowledge with a switch
 * before moving on to plan selection. The parameter map passed in through the arguments is
 * captured by both click handlers: BACK returns to the fragment id stored in it, and CONTINUE
 * forwards the whole map unchanged. refreshView ties the switch state to the continue button's
 * enabled state and background. It runs once after the view is built and again on each switch
 * change.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubDisclaimerFragment extends Fragment {

	/**
	 * Set from whichever onAttach overload runs and cleared in onDetach.
	 */
	Context 				context;
	TextView			 	disclaimerText;
	Switch 					switchAcknowledge;
	Button					continueButton;

	// --------------------------------------------------------------------------------------------------------------------
	// Lifecycle functions
	// --------------------------------------------------------------------------------------------------------------------	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Context)...");
		this.onAttachToContext(context);
	}
	
	/**
	 * Older platform versions call only this overload. Both overloads make the same assignment, so
	 * nothing changes if both run for one attach.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Activity)...");
		this.onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_disclaimer, container, false);
    }

    @Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onViewCreated...");

		// Get passed in parameters from bundle...
		@SuppressWarnings("unchecked")
		final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

		// Set the click event for the BACK button...
		ImageView imgViewBack = (ImageView)view.findViewById(R.id.img_car_wash_member_club_disclaimer_back_button);
		// The handlers rely on the arguments holding a map under BUNDLE_PARAMETERS_MAP. BACK goes
		// to the fragment id stored in that map and passes no parameters on to it.
		imgViewBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("INFO", "Pressed BACK");
					v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
					String previousFragmentId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_PREVIOUS_FRAGMENT_ID");
					((TabsActivity)getActivity()).displayFragment(previousFragmentId, "", false, null);
				}
			});
			
		// Set the disclaimer text from the styles section, if present...
		disclaimerText = (TextView)view.findViewById(R.id.text_wash_club_disclaimer);
		// optString returns an empty string for a missing key, so without a configured text the
		// layout's own disclaimer text stays.
		String disclaimerTextStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerText");
		if(!disclaimerTextStyle.isEmpty()) {
			disclaimerText.setText(disclaimerTextStyle);
		}

		// Set up the ON/OFF SWITCH and set its initial state...
		switchAcknowledge = (Switch)view.findViewById(R.id.switch_acknowledge);
		// This is set before the listener is attached, so it does not trigger refreshView. The
		// explicit refreshView call at the end of onViewCreated applies the initial state instead.
		switchAcknowledge.setChecked(false);	// Turn it off
		switchAcknowledge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		Log.i("INFO", "Switch Enabled ["+isChecked+"]");
	    		// Each toggle recomputes the button's enabled state and background from the new
	    		// switch value.
	    		refreshView();
			}
		});
		
		// Set the click event for the CONTINUE button...
		continueButton = (Button)view.findViewById(R.id.button_wash_club_disclaimer_continue);
		// The same parameter map is forwarded, so keys such as the previous fragment id and the
		// discounted-plans flag reach the plan screen unchanged.
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed CONTINUE!");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				// Go to the Select Membership Plan fragment...
				((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
			}
		});
		
		// This is needed because the switch was reset before its listener existed. Without it, the
		// button would keep its layout defaults until the first toggle.
		refreshView();

	}
    
    @Override
    public void onStart() {
    	Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStart...");
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStop...");
    	super.onStop();
    }

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onDetach...");
	    super.onDetach();
	    context = null;
	}
	
	/**
	 * Starts from the disabled drawable and replaces it only when the switch is on. It then uses a
	 * gradient built from the two configured colors, or the enabled drawable if either color fails
	 * validation. Enabled state and background are always applied together at the end.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View");
		boolean bEnable = (switchAcknowledge.isChecked());

		// Set up the CONTINUE button color/style... 
		Drawable buttonBackground = null;
		// The getDrawable overload that takes a Theme exists from Lollipop (API 21) on. Older
		// versions use the one-argument form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
			buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		else
			buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		if(bEnable) {
			// Use the gradient colors from the styles section only if both are well-formed color strings
			String enabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
			String enabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
			boolean bUseColorFromStyleSection = true;
			// Each color must contain "rgb" to be used. For example, "rgb(10,20,30)" passes, while
			// "", "null" (what optString gives for a JSON null) and a hex string without "rgb" all
			// fall back to the drawable resource.
			if(enabledBackgroundColorTopLeft == null || "null".equals(enabledBackgroundColorTopLeft) || enabledBackgroundColorTopLeft.isEmpty() || enabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
				bUseColorFromStyleSection = false;
			}
			if(enabledBackgroundColorBottomRight == null || "null".equals(enabledBackgroundColorBottomRight) || enabledBackgroundColorBottomRight.isEmpty() || enabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
				bUseColorFromStyleSection = false;
			}
			if(bUseColorFromStyleSection) {
				// Use a GradientDrawable to set its button background color based on gradient settings from the styles section...
				int colors[] = new int[2];
				colors[0] = AppManager.getInstance().getColorWithRGB(enabledBackgroundColorTopLeft);
				colors[1] = AppManager.getInstance().getColorWithRGB(enabledBackgroundColorBottomRight);
				// TOP_BOTTOM puts colors[0] at the top edge and colors[1] at the bottom.
				GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				buttonBackground = gradientDrawable;
				// The 8 dp corner radius is converted to pixels for the current screen density.
				gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			}
			else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
					buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
				else
					buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			}
		}
		// While the switch is off the button is disabled, so its click listener cannot fire.
		continueButton.setEnabled(bEnable);
		continueButton.setBackground(buttonBackground);

	}

}
