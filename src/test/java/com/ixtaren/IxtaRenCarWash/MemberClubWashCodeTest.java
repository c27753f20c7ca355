/*
 * Tests the member wash-code screen reached through washCode, which puts the BASIC program into
 * the map and shows "CarWashMemberClubWashCode". The code arrives from the server asynchronously,
 * so tests wait on the view's text, button state or the newest dialog. They cover a new code that
 * matches the server's washCodes entry, is saved under KEY_WASH_CODE and is cleared by Finished.
 * They also cover a pre-authorized code whose transaction status poll gives up on a held request.
 * The rules test covers an unknown plan, leaving before the answer, a wash the plan excludes and a
 * kept seven-hour-old code.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.KEY;
import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.member;
import static com.ixtaren.IxtaRenCarWash.MemberClubPlanTest.hold;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.logged;
import static com.ixtaren.IxtaRenCarWash.MemberClubPostCheckInTest.displayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MemberClubWashCodeTest {

    /**
     * Sets only the program id and name; plan, pre-authorization and POS keys come from the
     * caller's map, so each test varies those.
     */
    static View washCode(TabsActivity activity, HashMap<String, Object> map) {
        map.put(KEY + "KEY_SELECTED_PROGRAM_ID", "BASIC");
        map.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        return AppTestSupport.show(activity, "CarWashMemberClubWashCode", map).getView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void memberWashCodeWithBarcodeAndVehicleThenFinished() {
        TabsActivity activity = AppTestSupport.launchTabs();
        View view = washCode(activity, member(activity, "code+member@example.com"));
        // "....." is shown until the server answers, and the plate row becomes visible only once
        // vehicle data is filled, so both are awaited before reading.
        AppTestSupport.waitFor(() -> !text(view, R.id.text_car_wash_member_club_wash_code).equals(".....")
                && view.findViewById(R.id.text_car_wash_member_club_license_plate_number).getVisibility() == View.VISIBLE);

        String code = text(view, R.id.text_car_wash_member_club_wash_code);
        // The shown code is the key of the server's washCodes entry, which records the program and
        // member email it was issued for.
        assertEquals("BASIC", AppTestSupport.server().state.washCodes.get(code).get("programId"));
        assertEquals("code+member@example.com", AppTestSupport.server().state.washCodes.get(code).get("email"));
        assertEquals(code, AppTestSupport.prefs().getString(KEY + "KEY_WASH_CODE", ""));
        assertEquals("Basic Wash", text(view, R.id.text_car_wash_member_club_program_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_car_wash_member_barcode_top_screen).getVisibility());
        assertEquals("Plate # XYZ789 (IL)", text(view, R.id.text_car_wash_member_club_license_plate_number));
        assertEquals("Honda Civic Red", text(view, R.id.text_car_wash_member_club_vehicle_make_model_color));

        view.findViewById(R.id.button_car_wash_member_club_finished).performClick();
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoy Your Wash", shadowOf(finished).getTitle());
        // Confirming the finished dialog clears the saved code to "" and returns to the summary.
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AppTestSupport.prefs().getString(KEY + "KEY_WASH_CODE", ""));
        assertTrue(displayed("CarWashMemberClubSummary"));
    }

    @Test
    public void preAuthorizedWashIsPolledUntilTheTransactionCompletes() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "preauth@example.com");
        // With a pre-authorization amount, the Finished button starts disabled and reads Start
        // Cleaning while the transaction is polled.
        map.put(KEY + "KEY_PRE_AUTHORIZATION_AMOUNT", "12.00");
        View view = washCode(activity, map);
        Button finished = view.findViewById(R.id.button_car_wash_member_club_finished);
        AppTestSupport.waitFor(() -> !finished.isEnabled());
        assertEquals("Start Cleaning", finished.getText().toString());

        // A status server that hangs: the poll gives up instead of waiting for ever
        CountDownLatch status = hold("/ws/exacta/gettransactionstatus.php");
        try {
            AppTestSupport.waitFor(() -> logged("Error in Web Service Response (Get Transaction Status)") > 0);
        } finally {
            status.countDown();
        }
        // After the status poll errors out, the button is re-enabled as Finished and the
        // Transaction Complete! dialog is shown.
        AppTestSupport.waitFor(() -> finished.isEnabled());
        assertEquals("Transaction Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Finished", finished.getText().toString());
    }

    @Test
    public void washCodeRules() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "rules@example.com");

        // A plan the server does not know: its error, and Cancel leads back to the summary
        Object vehiclePlanId = map.put(KEY + "KEY_VEHICLE_PLAN_ID", "VP0");
        washCode(activity, map);
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(error).getTitle());
        assertEquals("This vehicle has no active Wash Club plan.", shadowOf(error).getMessage().toString());
        // The negative button is Cancel, which leads to the summary screen.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(displayed("CarWashMemberClubSummary"));

        // Left before the server answers: its error shows nothing, and a pre-authorized code starts no polling
        map.put(KEY + "KEY_PRE_AUTHORIZATION_AMOUNT", "12.00");
        // The loop runs once with the refused plan and once with the valid one; in both, the
        // disclaimer screen replaces the wash code before the held answer is released.
        for (Object plan : new Object[] {"VP0", vehiclePlanId}) {
            map.put(KEY + "KEY_VEHICLE_PLAN_ID", plan);
            ShadowLog.clear();
            CountDownLatch answer = hold("/ws/mobile/getcarwashcodemember.php");
            washCode(activity, map);
            AppTestSupport.show(activity, "CarWashMemberClubDisclaimer", new HashMap<>());
            answer.countDown();
            // The response log line shows the late answer was handled before the checks run.
            AppTestSupport.waitFor(() -> logged("Web Service Response (Get Car Wash Code)") > 0);
            Thread.sleep(2000); // a poll would have started after 1.5 s
            assertEquals(0, logged("Get Transaction Status"));
            // The same dialog object is still the latest, so the late error opened no new dialog.
            assertTrue(error == ShadowAlertDialog.getLatestAlertDialog());
        }
        // Dropping the pre-authorization and the saved code makes the next screen request a fresh
        // code instead of reusing one.
        map.remove(KEY + "KEY_PRE_AUTHORIZATION_AMOUNT");
        AppTestSupport.prefs().edit().putString(KEY + "KEY_WASH_CODE", "").commit();

        // A wash that the Basic plan does not include: the server refuses it
        map.put(KEY + "KEY_VEHICLE_PLAN_ID", vehiclePlanId);
        map.put(KEY + "KEY_SELECTED_PROGRAM_ID", "ULTIMATE");
        AlertDialog refused = error;
        AppTestSupport.show(activity, "CarWashMemberClubWashCode", map);
        // Waits for any dialog other than the earlier one, which here is the server's refusal of
        // the ULTIMATE program on this plan.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refused);
        assertEquals("Your Wash Club plan does not include this wash.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A code kept from seven hours ago comes back, with the old-code alert and no new request
        AppTestSupport.prefs().edit().putString(KEY + "KEY_WASH_CODE", "123456").putString(KEY + "KEY_WASH_BARCODE", "123456")
                .putLong(KEY + "KEY_WASH_CODE_MEMBER_TIMESTAMP", System.currentTimeMillis() - 7 * 3600 * 1000L)
                .putString(KEY + "KEY_SELECTED_PROGRAM_ID", "ULTIMATE").putString(KEY + "KEY_SELECTED_PROGRAM_NAME", "Ultimate Wash").commit();
        // The saved timestamp is 7 * 3600 * 1000 = 25,200,000 ms before now; the screen shows the
        // saved code and the ULTIMATE program name from the preferences, although washCode put
        // BASIC in the map, and adds the old-code alert.
        View view = washCode(activity, map);
        assertEquals("123456", text(view, R.id.text_car_wash_member_club_wash_code));
        assertEquals("Ultimate Wash", text(view, R.id.text_car_wash_member_club_program_name));
        assertEquals("Old Wash Code Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
