/*
 * onCreate builds one Button for each menuItems entry; each button calls displayFragment with that
 * entry's fragmentId and title. On a fresh start it also shows the first entry. displayFragment
 * turns an id into a fragment class by reflection, packs the id, title, back-button flag and
 * parameter map into the fragment's arguments, and replaces the container's fragment. Fragments
 * call displayFragment again through getActivity() to move from one screen to the next, handing
 * the parameter map along.
 */
package com.ixtaren.IxtaRenCarWash.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * The app's main screen: a fragment container above a tab bar made from AppManager.menuItems.
 * A screen id is its fragment's class name less "Fragment"; the account ids all show the sign-up
 * screen.
 */
public class TabsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        LinearLayout tabBar = (LinearLayout) findViewById(R.id.tabs_bar);
        JSONArray menuItems = AppManager.getInstance().menuItems;
        for (int i = 0; i < menuItems.length(); i++) {
            final JSONObject menuItem = menuItems.optJSONObject(i);
            Button tab = new Button(this);
            tab.setText(menuItem.optString("menuItemTitle"));
            tab.setAllCaps(false);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tab passes no back button and no parameter map, so each tab starts its
                    // screen's flow with no carried state.
                    displayFragment(menuItem.optString("fragmentId"), menuItem.optString("menuItemTitle"), false, null);
                }
            });
            tabBar.addView(tab);
        }

        // Runs only on a fresh start. After the activity is recreated, the FragmentManager
        // restores the fragment that was showing, and showing the first tab here would replace it.
        if (savedInstanceState == null && menuItems.length() > 0) {
            JSONObject firstItem = menuItems.optJSONObject(0);
            displayFragment(firstItem.optString("fragmentId"), firstItem.optString("menuItemTitle"), false, null);
        }
    }

    public void displayFragment(String fragmentId, String menuItemTitle, boolean includeBackButton, Map parametersMap) {
        Log.i("INFO", "Display Fragment [" + fragmentId + "]");

        String screenId = fragmentId;
        // For example, "AccountSignIn" loads AccountSignUpFragment, while FRAGMENT_ID in the
        // arguments stays "AccountSignIn". The fragment can therefore still see which screen was
        // asked for.
        if (fragmentId.equals("AccountOverview") || fragmentId.equals("AccountSignIn")) {
            screenId = "AccountSignUp";
        }

        Fragment fragment;
        try {
            // For example, "CarWashScanQrCode" becomes
            // com.ixtaren.IxtaRenCarWash.fragments.CarWashScanQrCodeFragment. newInstance needs a
            // public no-argument constructor on that class.
            fragment = (Fragment) Class.forName("com.ixtaren.IxtaRenCarWash.fragments." + screenId + "Fragment").newInstance();
        } catch (Exception e) {
            Log.w("WARN", "No screen for [" + fragmentId + "] in this app; staying on the current screen");
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putString("FRAGMENT_ID", fragmentId);
        arguments.putString("MENU_ITEM_TITLE", menuItemTitle);
        arguments.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
        // The cast needs a Serializable map, such as a HashMap; a null map is stored as null.
        arguments.putSerializable("BUNDLE_PARAMETERS_MAP", (Serializable) parametersMap);
        fragment.setArguments(arguments);

        // commitAllowingStateLoss lets the switch go through even after the activity has saved its
        // state, for example from a late callback. A switch made then can be lost if the activity
        // is recreated.
        getFragmentManager().beginTransaction().replace(R.id.tabs_fragment_container, fragment).commitAllowingStateLoss();
    }
}
