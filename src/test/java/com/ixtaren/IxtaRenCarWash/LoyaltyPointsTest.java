/*
 * Tests the loyalty points screen: its balance, its reward list, and redeeming with the confirm
 * and result dialogs, including a server refusal and a reply after leaving. showWithPoints sets
 * points on the server account, reloads the app content so the screen sees them, then shows the
 * screen and clears recorded dialogs. dialog() and message() read Robolectric's latest
 * AlertDialog. replies() counts the INFO log lines for redeem responses, so a test can wait for a
 * reply that raises no dialog.
 */
package com.ixtaren.IxtaRenCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import backendstub.BackendState;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyPointsTest {

    /** Signed up with these points on the server, the content reloaded, the screen shown. */
    private static BackendState.Account showWithPoints(TabsActivity activity, String email, int points) {
        AppTestSupport.signUp(activity, email);
        BackendState.Account account = AppTestSupport.server().state.account(email);
        // Points are set on the server, not in the app, so the reload below is needed before the
        // screen can show them.
        account.loyaltyPoints = points;
        reload(activity);
        AppTestSupport.show(activity, "LoyaltyPoints", null);
        // Clears dialogs raised during sign-up and loading, so dialog() later returns only those
        // from the test's taps.
        ShadowAlertDialog.reset();
        return account;
    }

    /**
     * Requests fresh app content and waits until AppManager holds a different object; the check is
     * by reference, so only a reply that replaces appContent ends the wait.
     */
    static void reload(TabsActivity activity) {
        JSONObject before = AppManager.getInstance().appContent;
        activity.getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_TEST_RELOAD");
        AppTestSupport.waitFor(() -> AppManager.getInstance().appContent != before);
    }

    /**
     * Inflates a new row for the position from the rewards list adapter rather than reading the
     * row on screen.
     */
    private static View row(TabsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listview_loyalty_points_rewards);
        return list.getAdapter().getView(position, null, list);
    }

    private static void redeem(TabsActivity activity, int position) {
        row(activity, position).findViewById(R.id.button_loyalty_points_reward_redeem).performClick();
    }

    private static String balance(TabsActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_loyalty_points_balance)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void showsThePointsBalanceAndTheRewards() {
        TabsActivity activity = AppTestSupport.launchTabs();
        showWithPoints(activity, "points.view@example.com", 120);
        assertEquals("120", balance(activity));
        ListView list = activity.findViewById(R.id.listview_loyalty_points_rewards);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(activity, 0);
        assertEquals("$5 on your balance", ((TextView) first.findViewById(R.id.text_loyalty_points_reward_item_title)).getText().toString());
        // Only the start is checked: the points figure followed by a space.
        assertTrue(((TextView) first.findViewById(R.id.text_loyalty_points_reward_item_points_required)).getText().toString().startsWith("100 "));
    }

    @Test
    public void aRewardBeyondTheBalanceSaysHowManyPointsAreMissing() {
        TabsActivity activity = AppTestSupport.launchTabs();
        showWithPoints(activity, "points.short@example.com", 120);
        redeem(activity, 1);
        assertEquals("Oops!", shadowOf(dialog()).getTitle().toString());
        // The row at position 1 costs more than 120 points; its message is only checked to contain
        // 130.
        assertTrue(message(), message().contains("130"));
    }

    @Test
    public void redeemingSpendsThePointsRefreshesTheBalanceAndCongratulates() {
        TabsActivity activity = AppTestSupport.launchTabs();
        BackendState.Account account = showWithPoints(activity, "points.redeem@example.com", 120);
        redeem(activity, 0);
        assertTrue(message().contains("$5.00"));
        // The first dialog is the confirmation; its positive button sends the redeem request.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs posted main-looper work so the request goes out and its reply can be handled.
        shadowOf(Looper.getMainLooper()).idle();

        // 120 minus the 100 points of reward 0 leaves 20, which the screen shows once refreshed;
        // the server adds 5.0 to the account balance.
        AppTestSupport.waitFor(() -> "20".equals(balance(activity)));
        assertEquals(5.0, account.balance, 0.001);
        assertEquals("Congratulations, Test!", shadowOf(dialog()).getTitle().toString());
        assertEquals("You just added $5.00 to your account balance (wallet). Enjoy!", message());
    }

    @Test
    public void theServersRefusalIsShownAsAnError() {
        TabsActivity activity = AppTestSupport.launchTabs();
        BackendState.Account account = showWithPoints(activity, "points.refused@example.com", 120);
        account.loyaltyPoints = 50; // spent elsewhere since the screen was loaded
        redeem(activity, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AppTestSupport.waitFor(() -> "Error".equals(shadowOf(dialog()).getTitle().toString()));
        // The dialog shows the server's refusal text, and the server leaves the 50 points as they
        // were.
        assertEquals("You need 100 points for this reward; you have 50.", message());
        assertEquals(50, account.loyaltyPoints);
    }

    @Test
    public void aRedeemReplyAfterLeavingTheScreenShowsNothing() {
        TabsActivity activity = AppTestSupport.launchTabs();
        BackendState.Account account = showWithPoints(activity, "points.left@example.com", 120);
        account.loyaltyPoints = 50; // refused
        redeem(activity, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving right after confirming means the reply finds no screen; the reset drops the
        // confirm dialog so the null check only sees dialogs raised by the reply.
        AccountSignUpTest.leave(activity);
        ShadowAlertDialog.reset();
        // The reply shows no dialog, so its log line is what the test waits on.
        AppTestSupport.waitFor(() -> replies() == 1);
        assertNull(dialog());

        // Second round, where the server accepts: nothing is shown after leaving, yet 100 of the
        // 120 points are spent, leaving 20.
        account.loyaltyPoints = 120; // redeemed
        AppTestSupport.show(activity, "LoyaltyPoints", null);
        redeem(activity, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountSignUpTest.leave(activity);
        ShadowAlertDialog.reset();
        AppTestSupport.waitFor(() -> replies() == 2);
        assertNull(dialog());
        assertEquals(20, account.loyaltyPoints);
    }

    /**
     * The log is not cleared between rounds, so the count reaches 2 after the second reply.
     */
    private static long replies() {
        return ShadowLog.getLogsForTag("INFO").stream().filter(log -> log.msg.startsWith("Web Service Response (Redeem Loyalty Points Reward)")).count();
    }
}
