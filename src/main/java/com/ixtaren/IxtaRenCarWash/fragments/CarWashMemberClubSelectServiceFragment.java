/*
 * Reads the selected plan id from the argument map and keeps the programs that pass both the plan
 * test and the location test, in content order. checkedInLocation finds the stored location id in
 * appContent's locations. It is called once to filter the programs and again on a tap to read
 * activationMethod and posType. displayNextView writes the choice into the argument map and picks
 * the next screen from styles.memberWashCheckInAfterMenu and the activation method.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Member wash selection after check-in: lists the wash club programs from the app content
 * (carwashmembership.programs) that the member's plan covers (planIds) and the checked-in location
 * offers (programIds), and hands the chosen one, with that location's activation method and POS
 * type, to the next screen.
 */
public class CarWashMemberClubSelectServiceFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");

        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedPlanId = (String)bundleParametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");
        JSONArray locationProgramIds = checkedInLocation().optJSONArray("programIds");
        JSONArray programsJsonArray = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optJSONArray("programs");
        // programs and programNames are filled together, so a name's list position is also its
        // program's index in programs.
        final ArrayList<JSONObject> programs = new ArrayList<>();
        ArrayList<String> programNames = new ArrayList<>();
        // A missing programs array leaves both lists empty instead of failing the loop.
        for (int i = 0; programsJsonArray != null && i < programsJsonArray.length(); i++)
        {
            JSONObject program = programsJsonArray.optJSONObject(i);
            // Both tests must pass. For example, with plan "P1", a program with planIds
            // ["P1","P2"] and programId "W3" is listed only if the location's programIds contains
            // "W3". A location with no programIds lists nothing.
            if (contains(program.optJSONArray("planIds"), selectedPlanId) && contains(locationProgramIds, program.optString("programId")))
            {
                programs.add(program);
                programNames.add(program.optString("programName"));
            }
        }

        ListView programsListView = (ListView)view.findViewById(R.id.list_car_wash_member_club_programs);
        // An ArrayAdapter given only a layout id puts each name's text into that layout, which
        // must therefore be a TextView.
        programsListView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_row_car_wash_member_club_program, programNames));
        programsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The click sound is played explicitly when a program is chosen.
                v.playSoundEffect(SoundEffectConstants.CLICK);

                displayNextView(programs.get(position));
            }
        });
    }

    /** The location that the member checked in at (KEY_LOCATION_ID), or an empty object. */
    private static JSONObject checkedInLocation()
    {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Returns the first location whose locationId equals the stored id. With no match, the
        // empty object makes optString give "" and optJSONArray give null to callers.
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        JSONArray locationsJsonArray = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int i = 0; i < locationsJsonArray.length(); i++)
        {
            if (locationsJsonArray.optJSONObject(i).optString("locationId").equals(locationId))
                return locationsJsonArray.optJSONObject(i);
        }
        return new JSONObject();
    }

    private static boolean contains(JSONArray array, String value)
    {
        // A null array counts as not containing the value. Items are compared through optString,
        // so a numeric id 5 matches "5".
        for (int i = 0; array != null && i < array.length(); i++)
        {
            if (array.optString(i).equals(value))
                return true;
        }
        return false;
    }

    private void displayNextView(JSONObject program)
    {
        Log.i("INFO", "Selected Program [" + program.optString("programId") + "]");

        // The checked-in location decides how the wash is activated.
        JSONObject location = checkedInLocation();
        // An empty activationMethod, for example when the location is not found, falls through to
        // the last branch below.
        String activationMethod = location.optString("activationMethod");
        String posType = location.optString("posType");

        // Anything added to this map goes on to whichever screen is shown next.
        HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", program.optString("programId"));
        bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", program.optString("programName"));
        bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACTIVATION_METHOD", activationMethod);
        bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE", posType);
        // A plan wash, not a discount club order: the QR code screens read this flag.
        bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");

        TabsActivity tabsActivity = (TabsActivity)getActivity();
        // Only the exact value "Y" sends the member to the post-check-in screen; any other value,
        // or none, goes straight to activation.
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu").equals("Y"))
            tabsActivity.displayFragment("CarWashMemberClubPostCheckIn", "", false, bundleParametersMap);
        else
        {
            // The same choice as CarWashMemberClubPostCheckInFragment.displayNextView (no extras here).
            bundleParametersMap.put("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
            // For example, "qrcodetimer" opens CarWashMemberClubQrCodeTimer, and any method not
            // named here ends at CarWashMemberClubWashCode.
            if (activationMethod.equals("qrcodeautomatic"))
                tabsActivity.displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, bundleParametersMap);
            else if (activationMethod.equals("qrcodetimer"))
                tabsActivity.displayFragment("CarWashMemberClubQrCodeTimer", "", false, bundleParametersMap);
            else if (activationMethod.equals("attendant"))
                tabsActivity.displayFragment("CarWashScanQrCode", "", false, bundleParametersMap);
            else
                tabsActivity.displayFragment("CarWashMemberClubWashCode", "", false, bundleParametersMap);
        }
    }
}
