/*
 * Tests the member club check-in: location permission and providers, matching the device position
 * to the washes in the app content, and the screens that follow. member gives a signed-up account
 * a vehicle and a Basic plan directly in the server state and returns the parameter map the
 * screens read. checkIn grants permission, sets the location providers, shows a screen and taps
 * Check In. fix then hands a GPS position to the listener that check-in registered. Several tests
 * edit AppManager's app content in place, such as coming soon flags or a style flag, to steer the
 * screens.
 */
package com.ixtaren.IxtaRenCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubPostCheckInFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubSelectServiceFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubWashCodeFragment;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import backendstub.BackendState;

@RunWith(RobolectricTestRunner.class)
public class MemberClubCheckInTest {

    /**
     * Prefix of every parameter and preference key here; each key is this prefix plus a KEY_ name.
     */
    static final String KEY = "com.ixtaren.IxtaRenCarWash.";

    /** Test-only: the signed-up account gets a vehicle and a plan, as a paid subscription would give; the screens' map. */
    static HashMap<String, Object> member(TabsActivity activity, String email) {
        AppTestSupport.signUp(activity, email);
        BackendState state = AppTestSupport.server().state;
        Map<String, Object> vehicle = new LinkedHashMap<>();
        // Ids come from the server state's nextId with a prefix, so each call makes a new vehicle
        // id and a new plan id.
        vehicle.put("vehicleId", state.nextId("V"));
        vehicle.put("make", "Honda");
        vehicle.put("model", "Civic");
        vehicle.put("color", "Red");
        vehicle.put("licensePlateNumber", "XYZ789");
        vehicle.put("licensePlateStateCode", "IL");
        vehicle.put("email", email);
        state.vehicles.put((String) vehicle.get("vehicleId"), vehicle);
        BackendState.VehiclePlan plan = new BackendState.VehiclePlan();
        plan.vehiclePlanId = state.nextId("VP");
        plan.email = email;
        plan.vehicleId = (String) vehicle.get("vehicleId");
        // The plan is always Basic, so the select-service screen later lists only the program that
        // plan covers.
        plan.planId = "PLAN_BASIC";
        plan.planName = "Basic Unlimited";
        state.vehiclePlans.put(plan.vehiclePlanId, plan);
        // The map mirrors what earlier screens would pass. The screens write results into it too,
        // such as the location name and chosen program, which tests then read back.
        HashMap<String, Object> map = new HashMap<>();
        map.put(KEY + "KEY_VEHICLE_PLAN_ID", plan.vehiclePlanId);
        map.put(KEY + "KEY_VEHICLE_ID", plan.vehicleId);
        map.put(KEY + "KEY_SELECTED_PLAN_ID", plan.planId);
        return map;
    }

    /** Location permission granted, GPS and network location on or off; the check-in screen's Check In tapped. */
    static View checkIn(TabsActivity activity, String screenId, HashMap<String, Object> map, boolean gps, boolean network) {
        // Granting fine location first makes Check In go straight to location instead of a
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location counts as on if either provider is on; gps and network both false model
        // location services turned off.
        shadowOf(locationManager()).setLocationEnabled(gps || network);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        // The fragment's view is returned so callers can check it after fix.
        View view = AppTestSupport.show(activity, screenId, map).getView();
        view.findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        // Runs posted work so the location request is registered before fix delivers a position.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    static LocationManager locationManager() {
        // Both checkIn and fix act on the shadow of this LocationManager, reached through the
        // AppManager instance.
        return (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device reports this position (to the listener the check-in registered), as its GPS would. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the location to the registered listeners; idling the main looper
        // then runs what they post.
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void gpsCheckInAtTheWashThenTheChosenWashGivesAMemberWashCode() {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "checkin@example.com");
        View view = checkIn(activity, "CarWashMemberClubCheckIn", map, true, true);
        fix(39.7817, -89.6501); // Main Street (LOC1, the stored location)

        assertEquals(View.VISIBLE, view.findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility());
        // Within range, Check In is hidden and the Yes button is offered to confirm the wash.
        assertEquals(View.GONE, view.findViewById(R.id.button_car_wash_member_club_check_in).getVisibility());
        // Yes confirms the wash, writes its name into the shared map and opens service selection.
        view.findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment selectService = activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
        assertTrue(selectService instanceof CarWashMemberClubSelectServiceFragment);
        assertEquals("IxtaRen Car Wash Main Street", map.get(KEY + "KEY_LOCATION_NAME"));
        ListView programs = selectService.getView().findViewById(R.id.list_car_wash_member_club_programs);
        assertEquals(1, programs.getAdapter().getCount()); // Main Street offers Ultimate too, but the plan is Basic
        // Taps the only program, position 0, using a freshly inflated row.
        programs.performItemClick(programs.getAdapter().getView(0, null, programs), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Main Street activates by wash code: the member's code for the plan's Basic Wash from the server
        Fragment washCode = activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
        assertTrue(washCode instanceof CarWashMemberClubWashCodeFragment);
        // The code shown on screen is the key into the server's issued wash codes, so the checks
        // below prove it was issued for Basic and this account.
        Map<String, Object> issued = AppTestSupport.server().state.washCodes.get(AppTestSupport.waitForCode(washCode, R.id.text_car_wash_member_club_wash_code));
        assertEquals("BASIC", issued.get("programId"));
        assertEquals("checkin@example.com", issued.get("email"));
    }

    @Test
    public void checkInAtAnotherWashSavesTheLocationAndReloadsTheContent() {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "moved@example.com");
        checkIn(activity, "CarWashMemberClubCheckIn", map, true, true);
        // The content object is kept by reference so the wait can tell when a reload has replaced
        // it.
        JSONObject content = AppManager.getInstance().appContent;
        fix(39.7500, -89.7000); // Lake Road (LOC2)

        // A match at another wash stores its id in preferences at once; the content reload and the
        // server's device record follow later, hence the wait.
        assertEquals("LOC2", AppTestSupport.prefs().getString(KEY + "KEY_LOCATION_ID", ""));
        AppTestSupport.waitFor(() -> AppManager.getInstance().appContent != content
                && "LOC2".equals(AppTestSupport.server().state.devices.get(AppManager.getInstance().getAppUserDeviceId()).locationId));
    }

    @Test
    public void checkInAlerts() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "alerts@example.com");

        // No location permission yet: it is asked for, and a refusal is explained
        View view = AppTestSupport.show(activity, "CarWashMemberClubCheckIn", map).getView();
        view.findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        // Without permission, Check In starts the platform permission request, seen as the next
        // started intent.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The denial goes straight into the fragment's callback with request code 10000.
        activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container)
                .onRequestPermissionsResult(10000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot Access Your Location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Permission granted but both providers off brings up the dialog asking to turn location
        // on.
        checkIn(activity, "CarWashMemberClubCheckIn", map, false, false);
        assertEquals("Turn on Location Services", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Far from every wash (one of them without coordinates or radius): not close enough, and the screen is ready to check in again
        AppManager.getInstance().appContent.optJSONArray("locations").put(new JSONObject().put("locationId", "LOC9"));
        view = checkIn(activity, "CarWashMemberClubCheckIn", map, true, true);
        fix(40.5, -88.0);
        assertTrue(alertMessage().startsWith("It looks like you are not close enough to the wash."));
        assertTrue(view.findViewById(R.id.button_car_wash_member_club_check_in).isEnabled());

        // A wash that is coming soon cannot be confirmed
        AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(0).put("comingSoon", "Y");
        view = checkIn(activity, "CarWashMemberClubCheckIn", map, true, true);
        fix(39.7817, -89.6501);
        assertTrue(alertMessage().startsWith("This location is not yet available in the app"));
        assertEquals(View.GONE, view.findViewById(R.id.button_car_wash_member_club_check_in_yes).getVisibility());

        // NO: not at this wash
        AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(0).put("comingSoon", "N");
        view = checkIn(activity, "CarWashMemberClubCheckIn", map, true, true);
        fix(39.7817, -89.6501);
        // Tapping No after a match gives the not close enough message and brings Check In back.
        view.findViewById(R.id.button_car_wash_member_club_check_in_no).performClick();
        assertTrue(alertMessage().startsWith("It looks like you are not close enough to the wash."));
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_car_wash_member_club_check_in).getVisibility());

        // Left before any fix: the check-in waits no more, and a later fix finds no screen to alert on
        checkIn(activity, "CarWashMemberClubCheckIn", map, true, true);
        // Leaving before any fix must remove the location listener; the last fix then reaches no
        // listener and no screen, and the test only needs it not to fail.
        AppTestSupport.show(activity, "CarWashMemberClubSummary", null);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        fix(40.5, -88.0);
    }

    @Test
    public void checkInAfterTheMenuSkipsTheGpsAndTheChosenWashGoesOnByTheLocation() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "menufirst@example.com");
        // LOC2 is stored as the location before the screen shows, as if an earlier check-in had
        // saved it.
        AppTestSupport.prefs().edit().putString(KEY + "KEY_LOCATION_ID", "LOC2").commit();

        // Check-in after the menu: the stored location stands, the wash is chosen, then the check-in comes
        AppManager.getInstance().appContent.optJSONObject("styles").put("memberWashCheckInAfterMenu", "Y");
        // A copy is passed so this pass leaves the map for the second pass unchanged.
        AppTestSupport.show(activity, "CarWashMemberClubCheckIn", new HashMap<>(map));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment selectService = activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
        ListView programs = selectService.getView().findViewById(R.id.list_car_wash_member_club_programs);
        programs.performItemClick(programs.getAdapter().getView(0, null, programs), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container) instanceof CarWashMemberClubPostCheckInFragment);

        // Otherwise the wash goes on as Lake Road activates it: its bays' QR codes
        AppManager.getInstance().appContent.optJSONObject("styles").put("memberWashCheckInAfterMenu", "N");
        selectService = AppTestSupport.show(activity, "CarWashMemberClubSelectService", map);
        programs = selectService.getView().findViewById(R.id.list_car_wash_member_club_programs);
        assertEquals(1, programs.getAdapter().getCount());
        // Adapter items are program names; the Basic plan allows only Basic Wash.
        assertEquals("Basic Wash", programs.getAdapter().getItem(0));
        programs.performItemClick(programs.getAdapter().getView(0, null, programs), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Lake Road goes on to the automatic QR code screen, and the map now holds the chosen
        // program id and the POS type.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        assertEquals("BASIC", map.get(KEY + "KEY_SELECTED_PROGRAM_ID"));
        assertEquals("washddi", map.get(KEY + "KEY_POS_TYPE"));
    }

    @Test
    public void checkInAsksForAGoogleReviewEveryFifthWash() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "review@example.com");
        // With the stored interaction count at 5, just showing the check-in screen raises the
        // review prompt.
        AppTestSupport.prefs().edit().putInt(KEY + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 5).commit();
        AppTestSupport.show(activity, "CarWashMemberClubCheckIn", map);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How has your experience been so far, Test?", shadowOf(prompt).getTitle());
        // A positive answer leads to a second dialog, whose positive button starts an activity on
        // the application with the review page URL.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Excellent!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.carwash-api.example/google-reviews", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }
}
