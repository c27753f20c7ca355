/*
 * Robolectric tests drive TabsActivity through AppTestSupport. Each test shows a screen by name,
 * then checks the fragment shown, its views, the shared preferences, the alert dialogs and the
 * intents the activity started. Which screen the entry screen sends the user to is set by the
 * stored keys that hold values. GPS check-in is steered by granting the fine-location permission,
 * writing the secure location-mode setting and feeding fixes through the shadow LocationManager,
 * then idling the main looper so the callbacks run. Review-prompt tests seed a stored count before
 * each visit and spot a prompt by a change in the latest dialog object. The QR tests pass an order
 * map as screen arguments and read back what the screen saved.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.AppTestSupport.current;
import static com.ixtaren.IxtaRenCarWash.AppTestSupport.lastScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashServicesQrCodeAutomaticFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashServicesQrCodeTimerFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashServicesWashCodeFragment;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;

/** The single-wash entry screen (routing, GPS check-in, review prompt) and the two QR order screens. */
@RunWith(RobolectricTestRunner.class)
public class CarWashServicesTest {

    /**
     * Prefix of every preference and argument key used here; CarWashServicesWashCodeTest imports
     * it, so a change here changes both files.
     */
    static final String K = "com.ixtaren.IxtaRenCarWash.";

    /**
     * Reads the newest alert dialog Robolectric has recorded, whether or not it is still showing,
     * so call it only after some dialog was created.
     */
    static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * The fragment must already have an inflated view, so use this only after the screen has been
     * shown.
     */
    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Location permission granted, and the device's location mode. */
    private ShadowLocationManager location(int mode) {
        // With the permission granted up front, check-in goes past the permission request, and the
        // mode written next decides which alert, if any, it shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Tests pass LOCATION_MODE_OFF, LOCATION_MODE_BATTERY_SAVING or
        // LOCATION_MODE_HIGH_ACCURACY; the alerts test shows only high accuracy reaching the
        // distance check.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
        // Tests use the returned shadow to set last-known positions and push fixes.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Takes an AlertDialog.BUTTON_* constant; idling the main looper afterwards runs whatever the
     * click posted, such as a follow-up dialog or a screen change, before the next assertion.
     */
    static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Without this the fix would carry a time of 0, the epoch, instead of the current moment.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Taps Check In, then the device reports this position. */
    private Fragment checkInAt(TabsActivity activity, ShadowLocationManager locationManager, Location position) {
        Fragment services = AppTestSupport.show(activity, "CarWashServices", null);
        // The tap must come first, so the screen has started asking for a fix before one is
        // supplied.
        services.getView().findViewById(R.id.button_car_wash_services_check_in).performClick();
        // The position is given both as last-known GPS location and as a live fix, and idling then
        // delivers it on the main thread.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
        locationManager.simulateLocation(position);
        shadowOf(Looper.getMainLooper()).idle();
        return services;
    }

    @Test
    public void openingRoutesLoggedOutUsersToSignUpAndAStoredCodeOrQrTimerToItsScreen() {
        TabsActivity activity = AppTestSupport.launchTabs();
        // With nobody signed in, the tabs open on the account screen.
        assertEquals("AccountOverview", lastScreen());

        AppTestSupport.signUp(activity, "routing@example.com");
        // A non-empty stored wash code sends the entry screen on to the wash-code screen, which
        // shows that same stored code.
        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE_PURCHASE", "424242").commit();
        AppTestSupport.show(activity, "CarWashServices", null);
        Fragment shown = current(activity);
        assertTrue(shown instanceof CarWashServicesWashCodeFragment);
        assertEquals("424242", text(shown, R.id.text_car_wash_services_wash_code));

        // Storing an empty string, not removing the key, is enough to skip the wash-code branch,
        // and the stored QR timer program then leads to the timer screen.
        AppTestSupport.prefs().edit().putString(K + "KEY_WASH_CODE_PURCHASE", "")
                .putString(K + "KEY_QR_CODE_TIMER_PROGRAM_ID", "BASIC").putString(K + "KEY_QR_CODE_TIMER_PROGRAM_NAME", "Basic Wash").commit();
        AppTestSupport.show(activity, "CarWashServices", null);
        shown = current(activity);
        assertTrue(shown instanceof CarWashServicesQrCodeTimerFragment);
        assertEquals("Basic Wash", text(shown, R.id.text_car_wash_services_program_name));
    }

    @Test
    public void gpsCheckInAtAWashSavesItsLocationAndYesGoesOnToServiceSelection() {
        TabsActivity activity = AppTestSupport.signedIn("checkin@example.com");
        ShadowLocationManager locationManager = location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        // Checking in at this position matches LOC2, which the later asserts confirm.
        Fragment services = checkInAt(activity, locationManager, at(39.7501, -89.7001));

        View view = services.getView();
        // A match swaps Check In for the Yes/No confirmation.
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.button_car_wash_services_check_in).getVisibility());
        // The local preference is written at once, but the server's device record is updated
        // asynchronously, hence the waitFor below.
        assertEquals("LOC2", AppTestSupport.prefs().getString(K + "KEY_LOCATION_ID", ""));
        String deviceId = AppManager.getInstance().getAppUserDeviceId();
        AppTestSupport.waitFor(() -> "LOC2".equals(AppTestSupport.server().state.devices.get(deviceId).locationId));

        // Yes continues the flow to service selection.
        view.findViewById(R.id.button_car_wash_services_check_in_yes).performClick();
        assertEquals("CarWashServicesSelectService", lastScreen());
    }

    @Test
    public void gpsCheckInAlertsForPermissionLocationModeDistanceComingSoonAndNo() {
        TabsActivity activity = AppTestSupport.signedIn("alerts@example.com");
        Fragment services = AppTestSupport.show(activity, "CarWashServices", null);
        Button checkIn = services.getView().findViewById(R.id.button_car_wash_services_check_in);

        // No permission is granted yet, so the tap starts the system permission request.
        checkIn.performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // The denial is handed straight to the fragment's callback, as the system would after the
        // request.
        services.onRequestPermissionsResult(10000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot Access Your Location", dialogTitle());
        // The denial alert's neutral button opens the system location-source settings.
        tap(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Permission is now granted; with mode OFF and then battery saving, each tap stops at its
        // own alert.
        ShadowLocationManager locationManager = location(Settings.Secure.LOCATION_MODE_OFF);
        checkIn.performClick();
        assertEquals("Turn on Location Services", dialogTitle());
        location(Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        checkIn.performClick();
        assertEquals("Set Location Mode to High Accuracy", dialogTitle());

        location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A fix far from every location keeps the stored LOC1 and leaves Check In enabled for
        // another try.
        services = checkInAt(activity, locationManager, at(40.5, -88.0));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not close enough"));
        assertEquals("LOC1", AppTestSupport.prefs().getString(K + "KEY_LOCATION_ID", ""));
        assertTrue(services.getView().findViewById(R.id.button_car_wash_services_check_in).isEnabled());

        // This fix is close enough for Yes/No to appear; No then gives the same not-close-enough
        // alert and brings Check In back.
        services = checkInAt(activity, locationManager, at(39.7817, -89.6501));
        services.getView().findViewById(R.id.button_car_wash_services_check_in_no).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not close enough"));
        assertEquals(View.VISIBLE, services.getView().findViewById(R.id.button_car_wash_services_check_in).getVisibility());

        // Replacing the flag with "Y" on the second location makes a nearby fix raise the
        // not-yet-available alert instead of checking in, so LOC1 stays stored.
        AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(1).remove("comingSoon");
        try {
            AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(1).put("comingSoon", "Y");
        } catch (org.json.JSONException e) {
            // JSONObject.put declares a checked JSONException and this test method declares none,
            // so it is rethrown as a test failure.
            throw new AssertionError(e);
        }
        checkInAt(activity, locationManager, at(39.75, -89.70));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not yet available"));
        assertEquals("LOC1", AppTestSupport.prefs().getString(K + "KEY_LOCATION_ID", ""));
    }

    @Test
    public void checkInSkipsALocationWithoutCoordinatesOrDetectionRadius() throws Exception {
        TabsActivity activity = AppTestSupport.signedIn("nocoords@example.com");
        ShadowLocationManager locationManager = location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

        // Without a detection radius, the second location can't match even a fix right beside it.
        locations.optJSONObject(1).remove("detectionRadiusMeters");
        checkInAt(activity, locationManager, at(39.7501, -89.7001));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not close enough"));

        // The radius comes back as the string "200"; removing the first location's latitude then
        // makes check-in pass over it rather than fail, and the same fix matches LOC2.
        locations.optJSONObject(1).put("detectionRadiusMeters", "200");
        locations.optJSONObject(0).remove("latitude");
        Fragment services = checkInAt(activity, locationManager, at(39.7501, -89.7001));
        assertEquals(View.VISIBLE, services.getView().findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility());
        assertEquals("LOC2", AppTestSupport.prefs().getString(K + "KEY_LOCATION_ID", ""));
    }

    @Test
    public void leavingBeforeTheFixStopsListeningAndAFixAlreadyOnItsWayShowsAndSavesNothing() {
        TabsActivity activity = AppTestSupport.signedIn("leaving@example.com");
        ShadowLocationManager locationManager = location(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Fragment services = AppTestSupport.show(activity, "CarWashServices", null);
        services.getView().findViewById(R.id.button_car_wash_services_check_in).performClick();
        // The registered listener is kept so fixes can be pushed to it after the screen has gone.
        LocationListener listener = locationManager.getLocationUpdateListeners().get(0);

        // Switching to another screen must unregister the check-in listener.
        AppTestSupport.show(activity, "Settings", null);
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());

        // A late far-away fix must not open an alert from the detached screen, so the latest
        // dialog must stay the same object.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        listener.onLocationChanged(at(40.5, -88.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        // A late fix that would match must not overwrite the stored LOC1 either.
        listener.onLocationChanged(at(39.7501, -89.7001));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LOC1", AppTestSupport.prefs().getString(K + "KEY_LOCATION_ID", ""));
    }

    /** Visits Buy a Wash with this Google count; true when the review prompt showed. */
    private static boolean promptOnVisit(TabsActivity activity, int googleCount) {
        // The count is written before the visit, and the screen checks it while being shown.
        AppTestSupport.prefs().edit().putInt(K + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleCount).commit();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppTestSupport.show(activity, "CarWashServices", null);
        // An identity check: any newly created dialog, even one with the same title, counts as a
        // prompt.
        return ShadowAlertDialog.getLatestAlertDialog() != before;
    }

    @Test
    public void googleReviewPromptKeepsItsOwnCountStopsAfterFeedbackAndOpensTheGooglePage() {
        TabsActivity activity = AppTestSupport.signedIn("review@example.com");
        assertTrue(promptOnVisit(activity, 5));
        assertEquals("How has your experience been so far, Test?", dialogTitle());
        // Two negatives, on the prompt and then on its follow-up, count as feedback.
        tap(AlertDialog.BUTTON_NEGATIVE);
        tap(AlertDialog.BUTTON_NEGATIVE);
        // The test passes back whatever count the app has now stored, so it does not assume how
        // the app changed it, and still no prompt may appear.
        assertFalse(promptOnVisit(activity, AppTestSupport.prefs().getInt(K + "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0)));

        // At 10, negative then positive starts a chooser, after which a count of 15 brings no
        // prompt.
        assertTrue(promptOnVisit(activity, 10));
        tap(AlertDialog.BUTTON_NEGATIVE);
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(promptOnVisit(activity, 15));

        // Only after the responded flag is removed does the prompt come back; positive on it and
        // on the rate-us follow-up opens the review page with ACTION_VIEW.
        AppTestSupport.prefs().edit().remove(K + "KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED").commit();
        assertTrue(promptOnVisit(activity, 20));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("rate us on Google?"));
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.carwash-api.example/google-reviews", opened.getDataString());
    }

    @Test
    public void qrAutomaticOrderIsKeptAndItsScanButtonWaitsForThePosTypeOnReturn() {
        TabsActivity activity = AppTestSupport.signedIn("qrauto@example.com");
        HashMap<String, String> order = new HashMap<>();
        order.put(K + "KEY_ORDER_REFERENCE_ID", "ORD-7");
        order.put(K + "KEY_SELECTED_PROGRAM_ID", "BASIC");
        order.put(K + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        // The POS type is left empty here; the second visit below is where the scan button must
        // wait for it.
        order.put(K + "KEY_POS_TYPE", "");

        Fragment first = AppTestSupport.show(activity, "CarWashServicesQrCodeAutomatic", order);
        assertTrue(first instanceof CarWashServicesQrCodeAutomaticFragment);
        assertEquals("Basic Wash", text(first, R.id.text_car_wash_services_program_name));
        // The order reference is saved under the QR-automatic key, so the order outlives this
        // screen.
        assertEquals("ORD-7", AppTestSupport.prefs().getString(K + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        assertTrue(first.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).isEnabled());

        // Showed again with the same order, the scan button may not be enabled at once, so the
        // test polls until it is before tapping.
        Fragment again = AppTestSupport.show(activity, "CarWashServicesQrCodeAutomatic", order);
        Button scan = again.getView().findViewById(R.id.button_car_wash_services_scan_qr_code);
        AppTestSupport.waitFor(scan::isEnabled);
        scan.performClick();
        assertEquals("CarWashServicesQrCodeAutomaticScan", lastScreen());
    }

    @Test
    public void qrTimerOrderIsKeptAndScanGoesOnToTheScanner() {
        TabsActivity activity = AppTestSupport.signedIn("qrtimer@example.com");
        HashMap<String, String> order = new HashMap<>();
        order.put(K + "KEY_ORDER_REFERENCE_ID", "ORD-8");
        order.put(K + "KEY_SELECTED_PROGRAM_ID", "ULTIMATE");
        order.put(K + "KEY_SELECTED_PROGRAM_NAME", "Ultimate Wash");
        order.put(K + "KEY_TRANSACTION_ID", "T1");
        order.put(K + "KEY_POS_TYPE", "washddi");

        Fragment timer = AppTestSupport.show(activity, "CarWashServicesQrCodeTimer", order);
        assertEquals("Ultimate Wash", text(timer, R.id.text_car_wash_services_program_name));
        // The transaction id is kept under the QR-timer pre-authorization key.
        assertEquals("T1", AppTestSupport.prefs().getString(K + "KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", ""));
        timer.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        assertEquals("CarWashServicesQrCodeTimerScan", lastScreen());
    }
}
