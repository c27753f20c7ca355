/*
 * Shows RFID instructions to a signed-in member, or sends a logged-out user to the account
 * overview. When logged out it packs this screen's return info plus the texts for the overview,
 * sign-up and sign-in screens into one map, opens "AccountOverview" and returns. Otherwise it
 * wires the back button to the member club summary, greets the user by stored first name and shows
 * instructions taken from the shared app content.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import java.util.HashMap;

public class CarWashRfidInstructionsFragment extends Fragment {

    /**
     * Set in onAttachToContext and nulled in onDetach; only the back-button image setup reads it.
     */
    Context context;

    public CarWashRfidInstructionsFragment() {
    }

    /**
     * Both onAttach overloads funnel into onAttachToContext so context is set whichever overload
     * the platform version calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_rfid_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

        // Arguments must have been set; a missing INCLUDE_BACK_BUTTON reads as false.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // The pre-login keys let the account flow return here; the other entries supply text for
        // the overview, sign-up and sign-in screens it may open. includeBackButton is passed
        // through to AccountOverview as well.
        if (!userLoggedIn) {
            HashMap map = new HashMap();

            map.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            map.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            map.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton? "Y" : "N"));

            map.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            map.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            map.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            map.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            map.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, map);
            return;
        }

        // The back button always goes to the member club summary with no parameters, regardless of
        // how this screen was reached.
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_rfid_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        // An empty or missing first name gives "Welcome!"; a stored name such as "Sam" gives
        // "Welcome, Sam!".
        String userFirstName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");
        String welcomeMessage = userFirstName.isEmpty() ? "Welcome!" : "Welcome, " + userFirstName + "!";

        TextView textViewCarWashRFID = (TextView) view.findViewById(R.id.text_car_wash_rfid_instructions_welcome);
        textViewCarWashRFID.setText(welcomeMessage);

        // optString yields "" for missing text, but the "carwashmembership" object itself must be
        // present, since optJSONObject returns null for a missing key.
        String carWashRfidInstructions = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashRfidInstructions");

        TextView textViewCarWashRfidInstructions = (TextView) view.findViewById(R.id.text_car_wash_rfid_instructions_description);
        textViewCarWashRfidInstructions.setText(carWashRfidInstructions);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so the fragment does not keep its host context once
        // detached.
        this.context = null;
    }
}
