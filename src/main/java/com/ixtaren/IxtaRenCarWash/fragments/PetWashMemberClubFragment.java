/*
 * Shows a membership invitation screen to a signed-in user who has not bought the pet wash
 * membership, and sends everyone else to another screen. onViewCreated reads the login flag from
 * shared preferences and the "purchased" flag from AppManager's app content. Unless the user is
 * signed out or has already bought a membership, it disables the continue button and asks the
 * activity to refetch app content under a source tag. The receiver registered between onStart and
 * onStop hears the matching broadcast and calls checkPurchasedStatus. That method either moves to
 * the summary screen or re-enables the button.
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
import android.view.SoundEffectConstants;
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

public class PetWashMemberClubFragment extends Fragment {

    /**
     * Created anew in each onStart and kept only so that onStop can unregister the same instance.
     */
    BroadcastReceiver broadcastReceiver;
    FrameLayout frameLayout;
    Button continueButton;
    /**
     * Set on attach and cleared in onDetach; onViewCreated passes it to Picasso for the logo load.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");
        // Both onAttach overloads send the host to the same helper, so the field is set whichever
        // callback the platform delivers.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Inner receiver that holds the fragment explicitly and calls its private checkPurchasedStatus
     * when the membership refresh finishes.
     */
    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Any caller can broadcast the same content-received action, so the SOURCE extra
                // is checked too. Only a refresh tagged as this screen's membership refresh
                // triggers the status check.
                if (intent.getExtras().getString("com.ixtaren.IxtaRenCarWash.SOURCE").equals("com.ixtaren.IxtaRenCarWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // Registering in onStart and unregistering in onStop keeps the two calls paired, so
        // broadcasts are handled only while the fragment is started.
        this.broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);
        getActivity().registerReceiver(this.broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");
        getActivity().unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);
        // These arguments are required: getArguments() must be non-null and carry the screen's id,
        // title and back-button flag, which are forwarded if a login is needed.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Not logged in: route to the account overview and remember where to return afterwards
        if (isUserLoggedIn == false) {
            HashMap<String, String> argumentsMap = new HashMap<String, String>();
            argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the boolean travels as "Y" or "N" for the login flow
            // to read back.
            argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
            argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
            argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, argumentsMap);
            return;
        }

        continueButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_continue);

        String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");
        // Only the exact string "Y" counts as purchased; an absent key yields "" from optString
        // and takes the else branch.
        if (sPurchasedPetWashMembership.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
            return;
        } else {
            // Keep the button disabled until refreshed content confirms the purchase status
            continueButton.setEnabled(false);
            ((BaseActivity)getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");
        }

        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView imageViewLogo = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        // optString returns "" for a missing URL, so the image view keeps its layout drawable
        // instead of loading an empty path.
        if (!carWashLogoImageUrl.isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(imageViewLogo);
        }

        String petWashMemberClubInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
        TextView mainOverviewText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
        // A missing invitation text is set as "", leaving the overview blank.
        mainOverviewText.setText(petWashMemberClubInvitationText);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The captured value is the flag read when the view was built; a refresh changes
                // only what checkPurchasedStatus reads, not this copy.
                if (sPurchasedPetWashMembership.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                } else {
                    HashMap<String, String> argumentsMap = new HashMap<String, String>();
                    // Tells the plan-selection screen which screen opened it.
                    argumentsMap.put("com.ixtaren.IxtaRenCarWash.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, argumentsMap);
                }
            }
        });

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        TextView titleText = (TextView)view.findViewById(R.id.text_pet_wash_member_club_title);
        TextView overviewText = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);

        // Only values containing "rgb" are handed to getColorWithRGB; anything else, such as a hex
        // string, leaves the layout's colours unchanged.
        if (carWashMembershipTextColor.isEmpty() == false && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            titleText.setTextColor(textColor);
            overviewText.setTextColor(textColor);
        }

        if (carWashMembershipButtonColor.isEmpty() == false && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            // Corner radius is 8dp, converted to pixels for the current screen density.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(buttonColor);
            // Replaces the button's whole background with a rounded rectangle of the configured
            // colour.
            continueButton.setBackground(drawable);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");
        super.onDetach();
        // Dropped on detach so the fragment no longer refers to its former host.
        this.context = null;
    }

    /**
     * Runs after the refreshed content arrives and reads the "purchased" flag again from
     * AppManager. With "Y" it switches to the summary screen; otherwise it re-enables the continue
     * button disabled in onViewCreated. It relies on onViewCreated having already assigned
     * continueButton.
     */
    private void checkPurchasedStatus() {
        String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedPetWashMembership + "]");
        if (sPurchasedPetWashMembership.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        } else {
            continueButton.setEnabled(true);
        }
    }
}
