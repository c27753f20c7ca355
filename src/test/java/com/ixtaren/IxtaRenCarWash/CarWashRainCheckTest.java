/*
 * Robolectric tests for the rain-check list, redeeming an entry and the rain-check code screen.
 * signedInWithRainCheck adds one rain check to a new account on the test server, with an
 * activation method that the tests vary. firstRow waits for the list adapter and builds its first
 * row view. settle advances the main looper in 250 ms steps until enough wall-clock time has
 * passed, and the fleet tests reuse it. Tests that hold the server state's monitor while switching
 * screens check that replies landing after the user has left cause no alert or crash, while a
 * received code is still stored.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.AppTestSupport.logged;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.K;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.current;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.dialogTitle;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.lastScreen;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.tap;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMembershipFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashRainCheckFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashRainCheckWashCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import backendstub.BackendServer;

/** The account's rain-check washes, redeeming one, and the rain-check code screen. */
@RunWith(RobolectricTestRunner.class)
public class CarWashRainCheckTest {

    /**
     * Activation method "code" can be redeemed, and the refusal test passes "qrcode" to get an
     * error instead. The rain-check id includes the email, so a later test can name this entry in
     * screen arguments.
     */
    private static TabsActivity signedInWithRainCheck(String email, String activationMethod) {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, email);
        Map<String, Object> rainCheck = new LinkedHashMap<>();
        rainCheck.put("rainCheckWashId", "RC-" + email);
        rainCheck.put("programId", "ULTIMATE");
        rainCheck.put("programName", "Ultimate Wash");
        rainCheck.put("orderReferenceId", "ORD-42");
        rainCheck.put("expirationDateTimeUTC", "1893499200000");
        rainCheck.put("activationMethod", activationMethod);
        rainCheck.put("posType", "drb");
        rainCheck.put("barcodeType", "code39");
        rainCheck.put("barcodePercentWidth", "0.9");
        AppTestSupport.server().state.account(email).rainChecks.add(rainCheck);
        return activity;
    }

    /** The list's first row, once the server's answer is shown. */
    private static View firstRow(Fragment list) {
        ListView listView = list.getView().findViewById(R.id.listview_rain_check_washes);
        AppTestSupport.waitFor(() -> listView.getAdapter() != null);
        // Calls the adapter directly with no view to recycle, which gives the first entry's row
        // without any scrolling or layout pass.
        return listView.getAdapter().getView(0, null, listView);
    }

    /** Idles the main looper for this long, moving its clock on, so that image loads (Picasso delivers in delayed batches) land. */
    static void settle(long millis) {
        // Each step idles the looper for 250 ms of its own clock, but the loop ends on real
        // elapsed time. The number of steps therefore depends on how quickly each one runs.
        long until = System.currentTimeMillis() + millis;
        AppTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return System.currentTimeMillis() > until;
        });
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openingSendsLoggedOutUsersToSignInAndAStoredCodeToItsScreen() {
        // Signed out goes to sign-in. With a stored rain-check code and package name, the entry
        // screen shows the code screen with both instead of the list.
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.show(activity, "CarWashRainCheck", null);
        assertEquals("AccountSignIn", lastScreen());

        AppTestSupport.signUp(activity, "rcstored@example.com");
        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE_RAIN_CHECK", "246810")
                .putString(K + "KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "Basic Wash").commit();
        AppTestSupport.show(activity, "CarWashRainCheck", null);
        Fragment shown = current(activity);
        assertTrue(shown instanceof CarWashRainCheckWashCodeFragment);
        assertEquals("246810", text(shown, R.id.text_car_wash_rain_check_wash_code));
        assertEquals("Basic Wash", text(shown, R.id.text_car_wash_rain_check_program_name));
    }

    @Test
    public void theAccountsRainChecksAreListedOrItSaysThereAreNone() {
        TabsActivity activity = signedInWithRainCheck("rclist@example.com", "code");
        View row = firstRow(AppTestSupport.show(activity, "CarWashRainCheck", null));
        assertEquals("Ultimate Wash", rowText(row, R.id.text_rain_check_wash_package_name));
        assertEquals("Rain Check on Order ID ORD-42", rowText(row, R.id.text_rain_check_order_id));
        // Only the start of the text is compared, so anything after the date does not affect the
        // test.
        assertTrue(rowText(row, R.id.text_rain_check_expiration_date).startsWith("Expires on 1 Jan 2030"));

        // After the server's list is cleared and the screen reopened, the empty message appears
        // once "Loading..." has been replaced.
        AppTestSupport.server().state.account("rclist@example.com").rainChecks.clear();
        Fragment list = AppTestSupport.show(activity, "CarWashRainCheck", null);
        TextView info = list.getView().findViewById(R.id.text_car_wash_rain_check_info_message);
        AppTestSupport.waitFor(() -> !info.getText().toString().equals("Loading..."));
        assertEquals("No Rain Check\nWashes Available", info.getText().toString());
    }

    @Test
    public void redeemingConfirmsThenShowsTheRainChecksCodeAndFinishedForgetsIt() {
        TabsActivity activity = signedInWithRainCheck("rcredeem@example.com", "code");
        firstRow(AppTestSupport.show(activity, "CarWashRainCheck", null)).findViewById(R.id.button_rain_check_redeem).performClick();
        assertEquals("Ready to Redeem?", dialogTitle());
        // Confirming the redeem consumes the rain check on the server, shows the code screen with
        // the program name, and stores the code once it replaces the placeholder.
        tap(AlertDialog.BUTTON_POSITIVE);

        Fragment code = current(activity);
        assertTrue(code instanceof CarWashRainCheckWashCodeFragment);
        assertEquals("Ultimate Wash", text(code, R.id.text_car_wash_rain_check_program_name));
        assertEquals("Scan or enter this wash code", text(code, R.id.text_car_wash_rain_check_instructions));
        TextView washCode = code.getView().findViewById(R.id.text_car_wash_rain_check_wash_code);
        // Five dots stay in place until the server's code arrives.
        AppTestSupport.waitFor(() -> !washCode.getText().toString().equals("....."));
        assertEquals("RAINCHECK", AppTestSupport.server().state.washCodes.get(washCode.getText().toString()).get("source"));
        assertTrue(AppTestSupport.server().state.account("rcredeem@example.com").rainChecks.isEmpty());
        assertEquals(washCode.getText().toString(), AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_RAIN_CHECK", ""));

        // Finished asks for confirmation. Accepting clears the stored code, keeping the key with
        // an empty value, and returns to the list.
        code.getView().findViewById(R.id.button_car_wash_rain_check_finished).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_RAIN_CHECK", "x"));
        assertTrue(current(activity) instanceof CarWashRainCheckFragment);
    }

    @Test
    public void anUnsupportedActivationOrAUsedRainCheckIsRefused() {
        // An entry with a "qrcode" activation is refused with an Error alert, and the user stays
        // on the list.
        TabsActivity activity = signedInWithRainCheck("rcrefused@example.com", "qrcode");
        firstRow(AppTestSupport.show(activity, "CarWashRainCheck", null)).findViewById(R.id.button_rain_check_redeem).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error", dialogTitle());
        assertTrue(current(activity) instanceof CarWashRainCheckFragment);

        // Opening the code screen directly with an unknown rain-check id gets the server's
        // used-or-expired message. The negative button then returns to the list.
        Map<String, String> used = new java.util.HashMap<>();
        used.put(K + "KEY_RAIN_CHECK_WASH_ID", "RC-USED");
        used.put(K + "KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "Basic Wash");
        AppTestSupport.show(activity, "CarWashRainCheckWashCode", used);
        AppTestSupport.waitFor(() -> "Oops!".equals(dialogTitle()));
        assertEquals("This rain check has already been used or has expired.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(current(activity) instanceof CarWashRainCheckFragment);
    }

    @Test
    public void aFailedListAlertsAndAListAnsweredAfterLeavingIsDropped() throws Exception {
        TabsActivity activity = signedInWithRainCheck("rclistlate@example.com", "code");
        String path = "/ws/mobile/getraincheckwashes.php";
        // The original handler is saved so that the finally block can restore it even if the wait
        // fails, which keeps later requests in this test working.
        BackendServer.Endpoint listService = AppTestSupport.server().route(path);
        AppTestSupport.server().route(path, r -> {
            throw new IllegalStateException("the server is down");
        });
        Fragment list;
        try {
            list = AppTestSupport.show(activity, "CarWashRainCheck", null);
            AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            AppTestSupport.server().route(path, listService);
        }
        assertEquals("Error", dialogTitle());
        // After the failure, the info message is empty rather than left at loading.
        assertEquals("", text(list, R.id.text_car_wash_rain_check_info_message));
        tap(AlertDialog.BUTTON_NEUTRAL);

        // Counts the responses logged so far, so the wait below needs a new response rather than
        // matching an earlier one.
        long answers = logged("Web Service Response (Get Rain Check Washes)");
        synchronized (AppTestSupport.server().state) { // the server answers once the user has left the list
            AppTestSupport.show(activity, "CarWashRainCheck", null);
            AppTestSupport.show(activity, "CarWashMembership", null);
        }
        AppTestSupport.waitFor(() -> logged("Web Service Response (Get Rain Check Washes)") > answers);
        // The late list answer leaves the membership screen current.
        assertTrue(current(activity) instanceof CarWashMembershipFragment);
    }

    @Test
    public void aCodeAnsweredAfterLeavingIsKeptWithoutAlertOrCrash() {
        TabsActivity activity = signedInWithRainCheck("rccodelate@example.com", "code");
        Map<String, String> used = new java.util.HashMap<>();
        used.put(K + "KEY_RAIN_CHECK_WASH_ID", "RC-USED");
        used.put(K + "KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "Basic Wash");
        ShadowAlertDialog.reset();
        synchronized (AppTestSupport.server().state) { // the server answers once the user has left the code screen
            AppTestSupport.show(activity, "CarWashRainCheckWashCode", used);
            AppTestSupport.show(activity, "CarWashMembership", null);
        }
        AppTestSupport.waitFor(() -> logged("Web Service Response (Get Car Wash Code Rain Check)") == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Second round: the account's real rain-check id plus a barcode width, so the late reply
        // yields a code that is stored even though the screen was left.
        Map<String, String> rainCheck = new java.util.HashMap<>(used);
        rainCheck.put(K + "KEY_RAIN_CHECK_WASH_ID", "RC-rccodelate@example.com");
        rainCheck.put(K + "KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.6");
        synchronized (AppTestSupport.server().state) {
            AppTestSupport.show(activity, "CarWashRainCheckWashCode", rainCheck);
            AppTestSupport.show(activity, "CarWashMembership", null);
        }
        AppTestSupport.waitFor(() -> !AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_RAIN_CHECK", "").isEmpty());
        settle(2000);
        String code = AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_RAIN_CHECK", "");
        assertEquals("RAINCHECK", AppTestSupport.server().state.washCodes.get(code).get("source"));

        AppTestSupport.show(activity, "CarWashRainCheckWashCode", null); // the stored code; its barcode loads after the user leaves
        assertEquals(code, text(current(activity), R.id.text_car_wash_rain_check_wash_code));
        AppTestSupport.show(activity, "CarWashMembership", null);
        settle(2000);
        // After the late barcode load has settled, the membership screen is still current.
        assertTrue(current(activity) instanceof CarWashMembershipFragment);
    }
}
