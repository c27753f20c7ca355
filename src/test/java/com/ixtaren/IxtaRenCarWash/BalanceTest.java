/*
 * Robolectric tests for the two balance screens. showBalance signs up a fresh account, sets its
 * balance on the test server, opens a screen through the tabs activity and waits until the balance
 * text reads $12.50, so later checks see the server's answer rather than the first drawn view.
 * chooseAndPay then checks the card name, the three reload-amount buttons, the payment label and
 * the pay button before and after an amount is picked. Two tests change the server's seed for the
 * sign-up credit and put it back to "0.00" in a finally block, so tests that run afterwards start
 * from that value.
 */
package com.ixtaren.IxtaRenCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    /**
     * The balance is set after sign-up and before the screen opens, so the screen fetches 12.5 and
     * shows it formatted as "$12.50". Resetting dialogs first means callers see only alerts raised
     * by opening this screen.
     */
    private static TabsActivity showBalance(String screen, String email) {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, email);
        AppTestSupport.server().state.account(email).balance = 12.5;
        ShadowAlertDialog.reset();
        AppTestSupport.show(activity, screen, null);
        AppTestSupport.waitFor(() -> "$12.50".equals(text(activity, R.id.text_virtual_card_balance)));
        return activity;
    }

    private static String text(TabsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Index 1 is the middle of the three reload buttons the tests expect. Its first child holds
     * the amount and its second holds the bonus text.
     */
    private static ViewGroup amount(TabsActivity activity, int index) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.reload_buttons_container)).getChildAt(index);
    }

    /**
     * Matches INFO-tagged log entries exactly. It is the only way these tests confirm which
     * payment screen was displayed, because that screen's views are not inspected.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** Choosing an amount enables the pay button, which opens the payment screen (outside this part). */
    private static void chooseAndPay(TabsActivity activity, int payButton, int label, String bonusWord, String paymentScreen) {
        assertEquals("IxtaRen Wash Card", text(activity, R.id.text_virtual_card_name));
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.reload_buttons_container)).getChildCount());
        assertEquals("Select reload amount above", text(activity, label));
        assertFalse(activity.findViewById(payButton).isEnabled());

        // Until an amount is chosen, the label asks for one and paying is disabled. Clicking the
        // $50 option fills the label with the amount plus its bonus, for example "$50 (+ $10
        // FREE)", and enables the button.
        amount(activity, 1).performClick();
        assertEquals("$50", ((TextView) amount(activity, 1).getChildAt(0)).getText().toString());
        assertEquals("+ $10 " + bonusWord, ((TextView) amount(activity, 1).getChildAt(1)).getText().toString());
        assertEquals("$50 (+ $10 " + bonusWord + ")", text(activity, label));
        assertTrue(activity.findViewById(payButton).isEnabled());

        activity.findViewById(payButton).performClick();
        assertTrue(logged("Display Fragment [" + paymentScreen + "]"));
    }

    @Test
    public void monerisShowsTheBalanceAndAChosenReloadAmountEnablesPaying() {
        TabsActivity activity = showBalance("BalanceMoneris", "balance.moneris@example.com");
        chooseAndPay(activity, R.id.button_balance_moneris_select_payment_method, R.id.text_balance_moneris_payment_amount, "FREE", "BalanceMonerisPayment");
    }

    @Test
    public void realexShowsTheBalanceAndAChosenReloadAmountEnablesPaying() {
        TabsActivity activity = showBalance("BalanceRealex", "balance.realex@example.com");
        chooseAndPay(activity, R.id.button_balance_realex_pay, R.id.text_balance_realex_payment_amount, "BONUS", "BalanceRealexHostedPaymentPage");
    }

    @Test
    public void bothScreensShowTheBalanceWithoutBackgroundImageCardNameOrSignUpCredit() throws Exception {
        Map<String, Object> seed = AppTestSupport.server().state.seed;
        // An empty credit string means no sign-up credit, so no congratulations alert is expected.
        // The background URL and card name are also removed before each screen, to check that both
        // screens still show the balance without them.
        seed.put("downloadCredit", "");
        try {
            TabsActivity activity = AppTestSupport.launchTabs();
            AppTestSupport.signUp(activity, "balance.sparse@example.com");
            ShadowAlertDialog.reset();
            for (String screen : new String[]{"BalanceMoneris", "BalanceRealex"}) {
                AppManager.getInstance().appContent.getJSONObject("styles").remove("viewBackgroundImageUrl");
                AppManager.getInstance().appContent.getJSONObject("balance").remove("virtualCardName");
                AppTestSupport.show(activity, screen, null);
                // The removed background URL comes back only when the content is fetched again.
                // Waiting for it marks the point where the $0.00 balance and the absence of any
                // alert can be checked.
                AppTestSupport.waitFor(() -> AppManager.getInstance().appContent.optJSONObject("styles").has("viewBackgroundImageUrl"));
                AppTestSupport.current(activity);
                assertEquals("$0.00", text(activity, R.id.text_virtual_card_balance));
                assertNull(ShadowAlertDialog.getLatestAlertDialog());
            }
        } finally {
            // Restores the default, because this seed value would otherwise apply to every later
            // sign-up.
            seed.put("downloadCredit", "0.00");
        }
    }

    @Test
    public void theSignUpCreditIsAnnouncedOnce() {
        Map<String, Object> seed = AppTestSupport.server().state.seed;
        // A $2.00 credit raises one congratulations alert on the first balance screen. After
        // dialogs are reset, opening the second screen must raise none, which shows the credit is
        // announced once and not once per screen.
        seed.put("downloadCredit", "2.00");
        try {
            TabsActivity activity = showBalance("BalanceMoneris", "balance.credit@example.com");
            assertEquals("Congratulations, Test!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals("You just earned a FREE $2.00 credit on your IxtaRen Wash Card for signing up and being a valued customer!",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            ShadowAlertDialog.reset();
            AppTestSupport.show(activity, "BalanceRealex", null);
            AppTestSupport.waitFor(() -> "$12.50".equals(text(activity, R.id.text_virtual_card_balance)));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            seed.put("downloadCredit", "0.00");
        }
    }
}
