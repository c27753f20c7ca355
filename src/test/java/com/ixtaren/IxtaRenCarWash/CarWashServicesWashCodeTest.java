/*
 * Robolectric tests run the wash-code screen against the in-process BackendServer stub exposed by
 * AppTestSupport. Tests seed the stub's state (paid orders, pre-authorized transactions) or swap
 * its route handlers, show the screen with an argument map from order(), and wait for the async
 * replies. They then check the displayed code, the stored preferences, the codes the server
 * recorded and the alert dialogs. Several tests rely on the code stored under
 * KEY_WASH_CODE_PURCHASE being reused when the screen is shown again and cleared on finishing.
 * Late-reply tests switch to Settings right after opening the screen to check that replies
 * arriving afterwards neither alert nor start polling.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.AppTestSupport.logged;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.K;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.dialogTitle;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.lastScreen;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.tap;
import static com.ixtaren.IxtaRenCarWash.CarWashServicesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.Button;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import backendstub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The bought wash's code screen: the code for a paid order or pre-authorization, Finished, and the error alert. */
@RunWith(RobolectricTestRunner.class)
public class CarWashServicesWashCodeTest {

    /**
     * In these tests, a non-empty order id with an empty transaction id takes the paid-order path,
     * and an empty order id with a transaction id takes the pre-authorization path; time charge is
     * N unless a test overrides it.
     */
    private static HashMap<String, String> order(String programId, String orderId, String transactionId) {
        HashMap<String, String> map = new HashMap<>();
        map.put(K + "KEY_SELECTED_SERVICE_ID", "S1");
        map.put(K + "KEY_SELECTED_PROGRAM_ID", programId);
        map.put(K + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        map.put(K + "KEY_ORDER_REFERENCE_ID", orderId);
        map.put(K + "KEY_TRANSACTION_ID", transactionId);
        map.put(K + "KEY_TIME_CHARGE", "N");
        return map;
    }

    @Test
    public void aPaidOrderGetsItsWashCodeAndFreeVacuumCodeWhichAreKept() {
        // The e-mail's "+" must reach the server as it is.
        TabsActivity activity = AppTestSupport.signedIn("dana+paid@example.com");
        // Marking the order paid on the stub lets the purchase request succeed; the last assert
        // checks that the request used up this entry.
        AppTestSupport.server().state.paidOrders.put("ORD-1", "BASIC");

        Fragment screen = AppTestSupport.show(activity, "CarWashServicesWashCode", order("BASIC", "ORD-1", ""));
        String code = AppTestSupport.waitForCode(screen, R.id.text_car_wash_services_wash_code);

        // The stub keys issued codes by value, so the shown code finds the record of who it was
        // issued to and for which program.
        Map<String, Object> issued = AppTestSupport.server().state.washCodes.get(code);
        assertEquals("dana+paid@example.com", issued.get("email"));
        assertEquals("BASIC", issued.get("programId"));
        assertTrue(text(screen, R.id.text_car_wash_services_free_vacuum_code).startsWith("Free Vacuum "));
        assertTrue(text(screen, R.id.text_car_wash_services_wash_code_timestamp).startsWith("Created on "));
        assertEquals(code, AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_PURCHASE", ""));
        assertFalse(AppTestSupport.server().state.paidOrders.containsKey("ORD-1"));
    }

    @Test
    public void aPreAuthorizedWashIsPolledUntilItsTransactionCompletes() {
        TabsActivity activity = AppTestSupport.signedIn("preauth@example.com");
        // Returns the id of a pending transaction for 10.0, which the completion alert later shows
        // as $10.00.
        String transactionId = AppTestSupport.server().state.preauthorize("preauth@example.com", "BASIC", "LOC1", 10.0);

        Fragment screen = AppTestSupport.show(activity, "CarWashServicesWashCode", order("BASIC", "", transactionId));
        Button finished = screen.getView().findViewById(R.id.button_car_wash_services_finished);
        // While the transaction is pending, the button reads Start Cleaning and stays disabled.
        assertEquals("Start Cleaning", finished.getText().toString());
        assertFalse(finished.isEnabled());
        String code = AppTestSupport.waitForCode(screen, R.id.text_car_wash_services_wash_code);

        // Made anew with the same arguments, the screen shows the stored code and polls on.
        screen = AppTestSupport.show(activity, "CarWashServicesWashCode", order("BASIC", "", transactionId));
        assertEquals(code, text(screen, R.id.text_car_wash_services_wash_code));
        finished = screen.getView().findViewById(R.id.button_car_wash_services_finished);
        // The button enables only once polling sees the transaction complete.
        AppTestSupport.waitFor(finished::isEnabled);
        assertEquals("Transaction Complete!", dialogTitle());
        assertEquals("Thank you for your purchase! Total amount charged is $10.00.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(AlertDialog.BUTTON_NEUTRAL);
        // The default "x" means a removed key would fail here; the key must be present and hold
        // the empty string.
        assertEquals("", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_PURCHASE", "x"));
        assertEquals("CarWashServices", lastScreen());
    }

    @Test
    public void finishedAsksFirstThenForgetsTheCodeAndGoesBackToServices() {
        TabsActivity activity = AppTestSupport.signedIn("finish@example.com");
        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE_PURCHASE", "777111")
                .putLong(K + "KEY_WASH_CODE_PURCHASE_TIMESTAMP", System.currentTimeMillis())
                .putString(K + "KEY_SELECTED_PROGRAM_ID", "BASIC").commit();

        // With null arguments the screen shows the stored code instead of requesting one.
        Fragment screen = AppTestSupport.show(activity, "CarWashServicesWashCode", null);
        assertEquals("777111", text(screen, R.id.text_car_wash_services_wash_code));
        screen.getView().findViewById(R.id.button_car_wash_services_finished).performClick();
        assertEquals("Enjoy Your Wash", dialogTitle());
        // Negative dismisses the confirmation and keeps the code.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("777111", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_PURCHASE", ""));

        screen.getView().findViewById(R.id.button_car_wash_services_finished).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_PURCHASE", "x"));
        assertEquals("CarWashServices", lastScreen());
    }

    @Test
    public void finishedTitleFollowsTimeChargeThenVacuumUnlessTheStylesGiveOne() {
        TabsActivity activity = AppTestSupport.signedIn("titles@example.com");
        // Removing the styles' override lets the title follow the time-charge flag and the
        // program.
        AppManager.getInstance().appContent.optJSONObject("styles").remove("washCodeFinishedAlertTitle");
        // The stored program id "vacuum" picks the vacuum title, even though the arguments name
        // BASIC.
        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE_PURCHASE", "555000").putString(K + "KEY_SELECTED_PROGRAM_ID", "vacuum").commit();

        HashMap<String, String> vacuum = order("BASIC", "", "");
        Fragment screen = AppTestSupport.show(activity, "CarWashServicesWashCode", vacuum);
        screen.getView().findViewById(R.id.button_car_wash_services_finished).performClick();
        assertEquals("Finished Your Vacuum?", dialogTitle());

        HashMap<String, String> timeCharge = order("BASIC", "", "");
        // Time charge Y wins over the vacuum program, changing both the instructions and the
        // title.
        timeCharge.put(K + "KEY_TIME_CHARGE", "Y");
        screen = AppTestSupport.show(activity, "CarWashServicesWashCode", timeCharge);
        assertEquals("Please have the cashier scan this code", text(screen, R.id.text_car_wash_services_instructions));
        screen.getView().findViewById(R.id.button_car_wash_services_finished).performClick();
        assertEquals("Cashier Finished?", dialogTitle());
    }

    @Test
    public void aCodeOlderThanSixHoursIsFlaggedOnce() {
        TabsActivity activity = AppTestSupport.signedIn("oldcode@example.com");
        // 7 * 3600 * 1000 = 25,200,000 ms, so the code is seven hours old, past the six-hour mark.
        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE_PURCHASE", "123123")
                .putLong(K + "KEY_WASH_CODE_PURCHASE_TIMESTAMP", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();

        AppTestSupport.show(activity, "CarWashServicesWashCode", null);
        int alerts = 0;
        // Counting every shown dialog by title, rather than reading only the latest, would catch a
        // second copy of the alert.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if ("Old Wash Code Alert".equals(shadowOf((AlertDialog) dialog).getTitle().toString())) alerts++;
        }
        assertEquals(1, alerts);
    }

    /** Opens the code screen and leaves it for Settings before the server's reply can land. */
    private static void openAndLeave(TabsActivity activity, HashMap<String, String> order) {
        // Each executePendingTransactions makes its switch happen at once, so the request leaves
        // from the first screen and the screen is detached before the reply lands.
        activity.displayFragment("CarWashServicesWashCode", "", false, order);
        activity.getFragmentManager().executePendingTransactions();
        activity.displayFragment("Settings", "", false, null);
        activity.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void aReplyAfterLeavingTheScreenShowsNoAlertAndStartsNoPolling() throws Exception {
        TabsActivity activity = AppTestSupport.signedIn("late@example.com");

        openAndLeave(activity, order("BASIC", "ORD-LATE-UNPAID", ""));
        // The log entry proves the error reply arrived even though no dialog was created.
        AppTestSupport.waitFor(() -> logged("Display Wash Code Error Alert [No paid order ORD-LATE-UNPAID") > 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String transactionId = AppTestSupport.server().state.preauthorize("late@example.com", "BASIC", "LOC1", 10.0);
        openAndLeave(activity, order("BASIC", "", transactionId));
        // Waiting for the stored code proves the reply was handled; the three-second sleep gives
        // any scheduled poll time to reach the stub, and the transaction must still record zero
        // polls.
        AppTestSupport.waitFor(() -> !AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_PURCHASE", "").isEmpty());
        Thread.sleep(3000);
        AppTestSupport.waitFor(() -> true);
        assertEquals(0, AppTestSupport.server().state.transactions.get(transactionId).polls);
    }

    @Test
    public void aCodeReplyLackingAFieldAlertsAndOneForAScreenWithoutParametersIsKept() throws Exception {
        TabsActivity activity = AppTestSupport.signedIn("fields@example.com");
        BackendServer server = AppTestSupport.server();
        String purchase = "/ws/mobile/getcarwashcodepurchase.php";
        String preauthorize = "/ws/mobile/getcarwashcodepurchasepreauthorize.php";
        // The stock handlers are saved so the finally block can restore them for other tests.
        BackendServer.Endpoint purchaseService = server.route(purchase);
        BackendServer.Endpoint preauthorizeService = server.route(preauthorize);
        try {
            // A full reply while the screen has no arguments is kept: the code is shown and
            // stored.
            server.route(purchase, r -> BackendServer.ok("washCode", "246810", "freeVacuumCode", "", "barcodeValue", "246810"));
            Fragment screen = AppTestSupport.show(activity, "CarWashServicesWashCode", null);
            assertEquals("246810", AppTestSupport.waitForCode(screen, R.id.text_car_wash_services_wash_code));
            assertEquals("246810", AppTestSupport.prefs().getString(K + "KEY_WASH_CODE_PURCHASE", ""));
            screen.getView().findViewById(R.id.button_car_wash_services_finished).performClick();
            assertEquals("Enjoy Your Wash", dialogTitle());
            // Confirming Finished clears the stored code before the next case.
            tap(AlertDialog.BUTTON_POSITIVE);

            // Leaving out washCode makes the same request end in the Oops alert.
            server.route(purchase, r -> BackendServer.ok("freeVacuumCode", "", "barcodeValue", "246810"));
            AppTestSupport.show(activity, "CarWashServicesWashCode", order("BASIC", "ORD-1", ""));
            AppTestSupport.waitFor(() -> "Oops!".equals(dialogTitle()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("An unexpected error occurred"));
            tap(AlertDialog.BUTTON_NEGATIVE);

            // A pre-authorization reply carrying only washCode also ends in the alert.
            server.route(preauthorize, r -> BackendServer.ok("washCode", "135790"));
            AppTestSupport.show(activity, "CarWashServicesWashCode", order("BASIC", "", "T-1"));
            AppTestSupport.waitFor(() -> "Oops!".equals(dialogTitle()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            server.route(purchase, purchaseService);
            server.route(preauthorize, preauthorizeService);
        }
    }

    @Test
    public void anUnpaidOrderGetsTheServersErrorWithCancelAndContactSupport() {
        TabsActivity activity = AppTestSupport.signedIn("unpaid@example.com");

        AppTestSupport.show(activity, "CarWashServicesWashCode", order("BASIC", "ORD-UNPAID", ""));
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Oops!", dialogTitle());
        // The stub's error message is shown word for word, and no code is recorded for this
        // e-mail.
        assertEquals("No paid order ORD-UNPAID for this wash.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(AppTestSupport.server().state.washCodes.values().stream().noneMatch(c -> "unpaid@example.com".equals(c.get("email"))));

        // Positive is contact support: a chooser wrapping an e-mail intent to the support address.
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@carwash-api.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        AppTestSupport.show(activity, "CarWashServicesWashCode", order("BASIC", "ORD-UNPAID", ""));
        AppTestSupport.waitFor(() -> "Oops!".equals(dialogTitle()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Negative cancels and goes back to the services screen.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("CarWashServices", lastScreen());
    }
}
