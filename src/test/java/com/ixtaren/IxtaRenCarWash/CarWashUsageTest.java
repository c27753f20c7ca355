/*
 * Checks the car wash usage screen and the RFID instructions screen against the test backend
 * server. Each test launches the tabs and signs up its own email. It then seeds or reroutes the
 * server and shows a screen by its id. History rows are read straight from the list adapter. The
 * failure test swaps the usage endpoint for a throwing one and restores the saved one in a finally
 * block.
 */
package com.ixtaren.IxtaRenCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CarWashUsageTest {

    /**
     * Path of the usage web service, used to fetch and replace its route on the backend server.
     */
    private static final String USAGE = "/ws/mobile/getcarwashusage.php";

    /**
     * Builds one wash record as the server holds it in an account's washes list; the time is
     * stored as a string of epoch milliseconds, and every record gets the same location name.
     */
    private static Map<String, Object> wash(String program, String source, String price, long time) {
        Map<String, Object> wash = new LinkedHashMap<>();
        wash.put("programName", program);
        wash.put("source", source);
        wash.put("locationName", "IxtaRen Car Wash Main Street");
        wash.put("price", price);
        wash.put("createDateTimeUTC", String.valueOf(time));
        return wash;
    }

    /**
     * Casts the view found by id to TextView, so an id of another kind of view throws
     * ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountsWashHistory() {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, "usage.history@example.com");
        long time = 1717243200000L;
        // Washes are added after sign-up and before the screen is shown, so the screen's load
        // returns both.
        AppTestSupport.server().state.account("usage.history@example.com").washes.add(wash("Basic Wash", "MEMBER", "", time));
        AppTestSupport.server().state.account("usage.history@example.com").washes.add(wash("Ultimate Wash", "APP", "18.00", time));
        AppTestSupport.show(activity, "CarWashUsage", null);

        ListView list = activity.findViewById(R.id.listview_car_wash_usage);
        // The adapter is set only after the usage reply is handled, so rows are read after this
        // wait.
        AppTestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for position 0, the MEMBER wash
        // added first.
        View member = list.getAdapter().getView(0, null, list);
        assertEquals("Basic Wash", text(member, R.id.text_car_wash_program_name));
        assertEquals("Membership Use", text(member, R.id.text_car_wash_usage_source));
        assertEquals(View.VISIBLE, member.findViewById(R.id.text_car_wash_location_name).getVisibility());
        // The expected text uses the same pattern in the test's default locale and time zone,
        // including the line break between date and time.
        assertEquals(new SimpleDateFormat("d MMM yyyy\nh:mm a").format(new Date(time)), text(member, R.id.text_car_wash_usage_date_time));
        // The APP wash with price "18.00" shows as a one-time purchase with its price in dollars.
        assertEquals("One-Time Purchase ($18.00)", text(list.getAdapter().getView(1, null, list), R.id.text_car_wash_usage_source));
    }

    @Test
    public void anEmptyHistoryShowsTheServersMessage() {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, "usage.empty@example.com");
        AppTestSupport.show(activity, "CarWashUsage", null);
        TextView info = activity.findViewById(R.id.text_car_wash_usage_info_message);
        AppTestSupport.waitFor(() -> "You have no washes yet.".equals(info.getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.listview_car_wash_usage).getVisibility());
    }

    @Test
    public void aFailedLoadReplacesTheLoadingMessageWithAnError() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, "usage.failed@example.com");
        // The current endpoint is kept so the finally block can put it back.
        BackendServer.Endpoint usageService = AppTestSupport.server().route(USAGE);
        AppTestSupport.server().route(USAGE, r -> {
            throw new IllegalStateException("the server is down");
        });
        try {
            AppTestSupport.show(activity, "CarWashUsage", null);
            TextView info = activity.findViewById(R.id.text_car_wash_usage_info_message);
            AppTestSupport.waitFor(() -> "Error".equals(info.getText().toString()));
        } finally {
            // Restoring in finally means a failed wait still leaves the normal usage route in
            // place.
            AppTestSupport.server().route(USAGE, usageService);
        }
    }

    @Test
    public void rfidInstructionsWelcomeTheMemberAndGoBackToTheClubSummary() {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, "rfid@example.com");
        AppTestSupport.show(activity, "CarWashRfidInstructions", null);
        assertEquals("Welcome, Test!", ((TextView) activity.findViewById(R.id.text_car_wash_rfid_instructions_welcome)).getText().toString());
        assertEquals("Stick the RFID tag on the inside of your windshield.",
                ((TextView) activity.findViewById(R.id.text_car_wash_rfid_instructions_description)).getText().toString());

        // Where the back button leads is checked through the INFO log line the app writes when it
        // displays a fragment.
        activity.findViewById(R.id.img_car_wash_rfid_back_button).performClick();
        assertTrue(ShadowLog.getLogsForTag("INFO").stream().anyMatch(log -> log.msg.equals("Display Fragment [CarWashMemberClubSummary]")));
    }
}
