/*
 * Tests the step after a member picks a wash from the menu: check-in compares the device's
 * location fix with the app's location list and either goes on, shows a status dialog, or stays
 * put. It reuses the key prefix and the member, checkIn and fix helpers from
 * MemberClubCheckInTest. checkInAfterMenu sets up one check-in from Main Street, taps YES and
 * waits until the dialog is gone or its Close button shows. Results are read from the fragment in
 * the tab container, from map values the app rewrites, and from "Display Fragment [...]" log
 * lines.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.KEY;
import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.checkIn;
import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.fix;
import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubPostCheckInFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.CarWashExtraItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MemberClubPostCheckInTest {

    /**
     * This searches every log line of the test so far, so it reports whether the screen was shown
     * at any point, not whether it is shown now.
     */
    static boolean displayed(String screenId) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.equals("Display Fragment [" + screenId + "]")) return true;
        return false;
    }

    /** The member chose a wash on the menu at Main Street (LOC1), then checks in at the wash at these coordinates and taps YES. */
    static AlertDialog checkInAfterMenu(TabsActivity activity, HashMap<String, Object> map, String programId, double latitude, double longitude) {
        // The saved location is where the menu choice was made, and the fix is compared against
        // it.
        AppTestSupport.prefs().edit().putString(KEY + "KEY_LOCATION_ID", "LOC1").commit();
        map.put(KEY + "KEY_SELECTED_PROGRAM_ID", programId);
        // These code and exacta values stand for Main Street's settings, which the app replaces
        // when the fix lands elsewhere.
        map.put(KEY + "KEY_ACTIVATION_METHOD", "code");
        map.put(KEY + "KEY_POS_TYPE", "exacta");
        View view = checkIn(activity, "CarWashMemberClubPostCheckIn", map, true, true);
        // The fix is set after the screen is up and before YES, so the check-in reads this
        // position.
        fix(latitude, longitude);
        view.findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // There are two outcomes to wait for: the dialog closes when the app goes straight on, or
        // Close appears when a message is left to read.
        AppTestSupport.waitFor(() -> !dialog.isShowing() || dialog.findViewById(R.id.button_location_change_status_close).getVisibility() == View.VISIBLE);
        return dialog;
    }

    static String message(AlertDialog dialog) {
        // The text comes from the dialog's own layout, not from the AlertDialog message.
        return ((TextView) dialog.findViewById(R.id.location_change_status_description)).getText().toString();
    }

    static void close(AlertDialog dialog) {
        dialog.findViewById(R.id.button_location_change_status_close).performClick();
        // Idling the main looper runs the navigation that Close posts, before the caller asserts
        // on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkInAfterTheMenuGoesOnByTheActivationMethod() {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "aftermenu@example.com");
        map.put(KEY + "KEY_SELECTED_PROGRAM_ID", "BASIC");
        map.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        map.put(KEY + "KEY_ACTIVATION_METHOD", "qrcodeautomatic");
        map.put(KEY + "KEY_POS_TYPE", "washddi");
        map.put(KEY + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        View view = checkIn(activity, "CarWashMemberClubPostCheckIn", map, true, true);
        fix(39.7817, -89.6501); // Main Street, where the member already is
        view.findViewById(R.id.button_car_wash_member_club_check_in_yes).performClick();
        // The looper is idled so the navigation that follows YES has run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        // Going straight on from the menu leaves the extras order reference as an empty string.
        assertEquals("", map.get(KEY + "KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID"));

        // Left before any fix: the check-in waits no more, and a later fix finds no screen to alert on
        checkIn(activity, "CarWashMemberClubPostCheckIn", map, true, true);
        AppTestSupport.show(activity, "CarWashMemberClubSummary", null);
        // Leaving the screen removes the location listener, so the check-in no longer waits for a
        // fix.
        assertTrue(shadowOf(MemberClubCheckInTest.locationManager()).getLocationUpdateListeners().isEmpty());
        // The fix is sent with no listener and no check-in screen; the test passes only if nothing
        // throws.
        fix(40.5, -88.0);
    }

    @Test
    public void locationChangeExtrasCheckOutcomes() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "extras@example.com");
        map.put(KEY + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");

        // Offered at Lake Road, no extras: it goes on at once with Lake Road's activation method and POS type
        AlertDialog dialog = checkInAfterMenu(activity, map, "BASIC", 39.7500, -89.7000);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        // The map now holds Lake Road's activation method and POS type instead of the values
        // checkInAfterMenu put in.
        assertEquals("qrcodeautomatic", map.get(KEY + "KEY_ACTIVATION_METHOD"));
        assertEquals("washddi", map.get(KEY + "KEY_POS_TYPE"));

        // An extra taxed at Main Street's rate is priced again at Lake Road's; Close goes on to the extras
        ArrayList<CarWashExtraItem> extras = new ArrayList<>();
        // The extra keeps the sales tax amount worked out at Main Street's rate, 0.19 on a 3.00
        // price.
        extras.add(new CarWashExtraItem("TIRESHINE", "Tire Shine", "", "3.00", "rgb(0,0,0)", "rgb(255,255,255)", "rgb(200,200,200)", "N", "", "Y", "0.19"));
        map.put(KEY + "KEY_SELECTED_PROGRAM_EXTRAS", AppManager.getInstance().serializeCarWashExtras(extras));
        dialog = checkInAfterMenu(activity, map, "BASIC", 39.7500, -89.7000);
        assertTrue(message(dialog).startsWith("The prices of your extras differ at IxtaRen Car Wash Lake Road"));
        CarWashExtraItem repriced = AppManager.getInstance().deserializeCarWashExtras((String) map.get(KEY + "KEY_SELECTED_PROGRAM_EXTRAS")).get(0);
        // At Lake Road the same extra is taxed 0.22, written back into the map, with its name
        // kept.
        assertEquals("0.22", repriced.getSalesTaxAmount());
        assertEquals("Tire Shine", repriced.getExtraName());
        close(dialog);
        assertTrue(displayed("CarWashMemberClubExtrasStripe"));
        // The extras are removed so the following cases run without any.
        map.remove(KEY + "KEY_SELECTED_PROGRAM_EXTRAS");

        // Not offered at Lake Road: Close goes to the wash menu
        dialog = checkInAfterMenu(activity, map, "ULTIMATE", 39.7500, -89.7000);
        assertTrue(message(dialog).startsWith("Your wash is not offered at IxtaRen Car Wash Lake Road"));
        close(dialog);
        assertTrue(displayed("CarWashServices"));

        // A location the server does not know: its error is shown and Close keeps the member here
        JSONObject unknown = new JSONObject(AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(1).toString());
        unknown.put("locationId", "LOC9").put("latitude", "41.0").put("longitude", "-87.0");
        AppManager.getInstance().appContent.optJSONArray("locations").put(unknown);
        dialog = checkInAfterMenu(activity, map, "BASIC", 41.0, -87.0);
        // The app shows the server's error text as it stands.
        assertEquals("Unknown car wash location.", message(dialog));
        close(dialog);
        // Close leaves the post-check-in screen in place, so the member can try again.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container) instanceof CarWashMemberClubPostCheckInFragment);
    }
}
