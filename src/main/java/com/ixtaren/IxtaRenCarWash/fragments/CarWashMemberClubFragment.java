/*
 * Acts as the entry screen of the member club and decides in onViewCreated where the user goes. A
 * signed-out user goes to account overview, a stored wash code leads to the wash-code screen, and
 * content marked purchased leads to the summary. Otherwise it shows the club overview with a
 * disabled continue button and requests a content refresh. A broadcast receiver, registered from
 * onStart to onStop, waits for that refresh's app-content broadcast. It then calls
 * checkPurchasedStatus, which either jumps to the summary or enables continue. Continue routes to
 * the disclaimer, the RFID question or plan selection, depending on style flags.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashMemberClubFragment extends Fragment {

	FrameLayout 				frameLayout;
	Context						context;
	Button						continueButton;

    /**
     * A new receiver is created and registered in each onStart, and that same instance is
     * unregistered in onStop. Broadcasts are only handled while the fragment is started.
     */
    BroadcastReceiver 			broadcastReceiver; 

	// --------------------------------------------------------------------------------------------------------------------
	// Lifecycle functions...
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");
		this.onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");
		this.onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
    @Override
    public void onStart() {
    	super.onStart();
		Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");

		// Register to receive msg... 
		IntentFilter filter = new IntentFilter();
    	filter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // The field is overwritten here so that onStop unregisters exactly the instance registered
        // in this start cycle.
        broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");
        getActivity().unregisterReceiver(broadcastReceiver);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);
    }

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");
		
		// Has the user already signed in?...
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Defaults to false when the flag was never stored, which sends the user to sign in.
		boolean bLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);
		
		// Passed in parameters...
		final String fragmentId = getArguments().getString("FRAGMENT_ID");
		final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		final boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
		
		// Force the user to sign in...
		if(!bLoggedIn) {
			// Show the Account Overview screen and pass in information to know where to go after successful login...
		    final HashMap<String, String> paramsMap = new HashMap<String, String>();
			// Stores this screen's id, title and back-button flag so the sign-in flow can return
			// here after login. The map holds only strings, so the boolean is encoded, for example
			// true becomes "Y".
			paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
			paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
			paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (bIncludeBackButton ? "Y" : "N"));
			paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_YOUR_MEMBERSHIP_AWAITS"));
			paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
			paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_MEMBER_SIGN_UP"));
			paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
			paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
			( (TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome" , bIncludeBackButton, paramsMap);
		}
		else {
			// If there is a Wash Code already associated with this member, go to the Wash Code screen;
			// if a membership was already purchased, go to the summary screen...
			
			continueButton = (Button) view.findViewById(R.id.button_car_wash_member_club_continue);
			
			// An empty default means no code is stored. Any non-empty value sends the user
			// straight to the wash-code screen and skips the purchase check.
			String washCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE", "");
			if(!washCode.isEmpty()) {
				( (TabsActivity)getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);
			}
			else {
				// The value is compared exactly with "Y", so "", "N" or "y" all count as not
				// purchased and show the overview.
				final String purchasedCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
				Log.i("INFO", "Car Wash Membership Purchased ["+purchasedCarWashMembership+"]");
				
				if(purchasedCarWashMembership.equals("Y")) {
					( (TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
				}
				else {
					
					// Disable the button until we have a chance to refresh the data...
					continueButton.setEnabled(false);
					((BaseActivity)getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");
					
					// Show the logo for the car wash (where applicable)...
					String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
					ImageView imgViewPostLogin = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);					
					// The image is loaded only when a URL is configured. Otherwise the layout's
					// image stays.
					if (!carWashLogoImageUrl.isEmpty()) {
						Picasso.with(context).load(carWashLogoImageUrl).into(imgViewPostLogin);
					}
					
					// Club title...
					String title = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubOverviewTitle");
					// If the style gives no title, the fixed default title is shown.
					if(title.isEmpty()) {
						title = "Wash Club Member Program";
					}
					TextView txtViewCarWashName = (TextView)view.findViewById(R.id.text_car_wash_member_club_title);
					txtViewCarWashName.setText(title);
					
					// Club Invitation Text
					String invitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberClubInvitationText");
					TextView txtViewInvitationText = (TextView)view.findViewById(R.id.text_car_wash_member_club_overview);
					// optString yields an empty string when the key is missing, which leaves this
					// view blank.
					txtViewInvitationText.setText(invitationText);
					
					// Set the click event for the CONTINUE button
					continueButton.setOnClickListener(new View.OnClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onClick(View v) {
							Log.i("INFO", "Pressed CONTINUE...");
							v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
							
			
							// This tests the value read when the view was created, not a fresh
							// read of appContent.
							if(purchasedCarWashMembership.equals("Y")) {
								( (TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
							}
							else {
								// Show the disclaimer or the RFID question first where enabled, otherwise go straight to the list of plans... 
								HashMap<String, String> paramsMap = new HashMap<String, String>();
								// The next screen's BACK handler reads this key to return to this
								// fragment.
								paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
								// Discounted plans are always "N" from here
								paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_DISCOUNTED_PLANS", "N");
								paramsMap.put("com.ixtaren.IxtaRenCarWash.KEY_RFID_TAG_NUMBER", "");
								
								String disclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
								String rfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");
								// The disclaimer takes precedence. Both flags "Y" shows the
								// disclaimer, disclaimer "N" with RFID "Y" shows the RFID
								// question, and both empty goes straight to plan selection.
								if(!disclaimerEnabled.isEmpty() && disclaimerEnabled.equals("Y")) {
									((TabsActivity)getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, paramsMap);
								}
								else if (!rfidQuestionEnabled.isEmpty() && rfidQuestionEnabled.equals("Y")) {
									((TabsActivity)getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, paramsMap);
								}
								else {
									((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, paramsMap);
								}
							}
						}
					});
					
					// Set text color from styles elements...
					String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
					TextView txtView = (TextView)view.findViewById(R.id.text_car_wash_member_club_title);
					TextView txtViewOverview = (TextView)view.findViewById(R.id.text_car_wash_member_club_overview);
					// Without a value containing "rgb", the text views keep their layout colors.
					if(textColor.isEmpty() || textColor.indexOf("rgb") < 0) {
					}
					else {
						int color = AppManager.getInstance().getColorWithRGB(textColor);
						txtView.setTextColor(color);
						txtViewOverview.setTextColor(color);
					}
					
					// Set button style from the styles section...
			    	String enabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
			    	String enabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
					String backgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
			    	boolean bUseColorFromStyleSection = true;
					// The gradient is used only when both corner colors contain "rgb". Otherwise
					// the single membership button color is tried, and if that also fails the
					// button keeps its layout background.
					if(enabledBackgroundColorTopLeft == null || "null".equals(enabledBackgroundColorTopLeft) || enabledBackgroundColorTopLeft.isEmpty() || enabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
						bUseColorFromStyleSection = false;
					}
					if(enabledBackgroundColorBottomRight == null || "null".equals(enabledBackgroundColorBottomRight) || enabledBackgroundColorBottomRight.isEmpty() || enabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
						bUseColorFromStyleSection = false;
					}
					if(!bUseColorFromStyleSection) {
						if(backgroundColor.isEmpty() || backgroundColor.indexOf("rgb") < 0) {
						}
						else {
							int color = AppManager.getInstance().getColorWithRGB(backgroundColor);
					
							//Get background for continue button...
							GradientDrawable drawable = new GradientDrawable();
							// The 8 dp radius is converted to pixels so corners match the gradient
							// variant and the disclaimer screen.
							drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
							drawable.setShape(GradientDrawable.RECTANGLE);
							drawable.setColor(color); 
							continueButton.setBackground(drawable);  
						}
					}
					else {
						// Use a GradientDrawable to set its button background color based on gradient settings from the styles section...
						int colors[] = new int[2];
						colors[0] = AppManager.getInstance().getColorWithRGB(enabledBackgroundColorTopLeft);
						colors[1] = AppManager.getInstance().getColorWithRGB(enabledBackgroundColorBottomRight);
						GradientDrawable drawable=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
						drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
						drawable.setShape(GradientDrawable.RECTANGLE);
						continueButton.setBackground(drawable);
					}
				}
			}
		}
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");
	    super.onDetach();
		context = null;
	}
	
	/**
	 * Called only from the receiver after the membership refresh, so it reads appContent as
	 * updated by that refresh. A purchase found now moves the user to the summary instead of
	 * enabling continue.
	 */
	private void checkPurchasedStatus() {
		String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
		Log.i("INFO", "Check Purchased Status... Purchased ["+purchased+"]");
		if (purchased.equals("Y")) {
			( (TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
		}
		else {
			// continueButton is assigned only in the signed-in path of onViewCreated, and that
			// path is the only one that requests this refresh.
			continueButton.setEnabled(true);
		}
	}
	
	// Receives the app content refresh broadcast...
	public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver {
		private CarWashMemberClubFragment fragment = null;
		public CarWashMemberClubFragmentReceiver(CarWashMemberClubFragment fragment) {
			this.fragment = fragment;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-check the purchase status once the membership content has been refreshed...
			Log.i("", "CarWashMemberClubFragmentReceiver Got Intent Action ["+intent.getAction()+"]");
			// The action is checked again even though the filter matches only this action. The
			// source extra is then compared so that content broadcasts from other refresh sources
			// do not re-check the purchase.
			if(intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				String source = intent.getExtras().getString("com.ixtaren.IxtaRenCarWash.SOURCE"); 
				// The intent must carry an extras bundle with a SOURCE string for this comparison.
				if(source.equals("com.ixtaren.IxtaRenCarWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
					fragment.checkPurchasedStatus();
				}
			}
		}
	}
}
