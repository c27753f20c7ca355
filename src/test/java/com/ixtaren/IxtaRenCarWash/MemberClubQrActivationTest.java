/*
 * Drives the member-club QR activation flow under Robolectric. scanScreen fills the parameter map,
 * opens the ready-to-scan screen and taps SCAN QR CODE to reach whatever fragment replaces it.
 * scan then renders a QR image to a temporary PNG and points the "stub.camera.image" system
 * property at it, so that file becomes the camera image. It fires the preview surface's callbacks
 * and waits for the status dialog's Close button. The tests check the wash recorded on the server,
 * a single activation when two frames arrive together, transaction polling for the exacta POS
 * type, the permission and refusal rules, and the saved pending discount-club order.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.KEY;
import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.member;
import static com.ixtaren.IxtaRenCarWash.MemberClubPostCheckInTest.displayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.ixtaren.IxtaRenCarWash.fragments.CarWashMemberClubQrCodeAutomaticScanFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MemberClubQrActivationTest {

    /**
     * Runs after every test so a QR image set by scan cannot reach a later test that opens the
     * scan screen without scanning.
     */
    @After
    public void noCameraFrame() {
        System.clearProperty("stub.camera.image");
    }

    /** The member's wash at the bay's POS: the ready-to-scan screen, SCAN QR CODE tapped. */
    static Fragment scanScreen(TabsActivity activity, HashMap<String, Object> map, String posType) {
        // The program, discount-club flag and POS type must be in the map before show, because the
        // screen reads them when it is created; posType selects which bay path the scan follows
        // (washddi, exacta, iotdevice or unitec in these tests).
        map.put(KEY + "KEY_SELECTED_PROGRAM_ID", "BASIC");
        map.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        map.put(KEY + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        map.put(KEY + "KEY_POS_TYPE", posType);
        View ready = AppTestSupport.show(activity, "CarWashMemberClubQrCodeAutomatic", map).getView();
        // Checking the program name first confirms the map reached the screen before the scan
        // button is tapped.
        assertEquals("Basic Wash", ((TextView) ready.findViewById(R.id.text_car_wash_member_club_program_name)).getText().toString());
        ready.findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        // The click only queues the fragment change; idling the main looper runs it, so the lookup
        // below sees the new fragment and not the ready-to-scan one.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whatever fills the container, which is the scan fragment when the camera is
        // granted; callers assert its type themselves.
        return activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
    }

    /** The camera points at the bay's QR code: its frame is the stand-in camera's image, the preview surface appears. */
    static AlertDialog scan(TabsActivity activity, Fragment scan, String qrCodeText) throws Exception {
        // Each call gets its own PNG, and deleteOnExit keeps these files from piling up across
        // runs.
        File image = File.createTempFile("bay", ".png");
        image.deleteOnExit();
        // The text is encoded as a 300 by 300 QR matrix, so the scan path decodes a real QR code
        // and not a preset value.
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(qrCodeText, BarcodeFormat.QR_CODE, 300, 300), "png", image.toPath());
        System.setProperty("stub.camera.image", image.getPath());
        SurfaceView camera = scan.getView().findViewById(R.id.live_camera_view);
        // The preview starts from the SurfaceHolder callbacks, so surfaceCreated is called on each
        // registered callback by hand to make the fragment open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(camera.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        // Processing ends after the dialog appears, so the test polls until its Close button is
        // visible, which marks a final result.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppTestSupport.waitFor(() -> dialog.findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
        return dialog;
    }

    /**
     * Reads the status text of the dialog returned by scan, where both success and refusal
     * messages appear.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.qr_code_status_description)).getText().toString();
    }

    @Test
    public void scanningTheBayQrCodeStartsTheWashAtOnce() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        // Granting CAMERA first lets the scan screen show the preview without a permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Fragment scan = scanScreen(activity, member(activity, "washddi@example.com"), "washddi");
        assertTrue(scan instanceof CarWashMemberClubQrCodeAutomaticScanFragment);

        // A full URL whose last path segment is the bay code is accepted, while the exacta test
        // uses the bare code.
        AlertDialog dialog = scan(activity, scan, "https://www.carwash-api.example/bay/carwashqrcode_101");
        assertEquals("QR Code Detected", ((TextView) scan.getView().findViewById(R.id.text_qrcodevalue)).getText().toString());
        assertEquals("Your Basic Wash has started. Please pull forward.", message(dialog));
        Map<String, Object> wash = AppTestSupport.server().state.account("washddi@example.com").washes.get(0);
        assertEquals("Basic Wash", wash.get("programName"));
        // A successful activation raises the review-prompt interaction count from its default 0 to
        // 1.
        assertEquals(1, AppTestSupport.prefs().getInt(KEY + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0));

        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(displayed("CarWashMemberClubSummary"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void framesDetectedBeforeTheFirstIsHandledStartOneWash() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Fragment scan = scanScreen(activity, member(activity, "frames@example.com"), "washddi");
        // The detector and its processor are private, so reflection reaches the processor that
        // receives decoded frames; calling it directly skips the camera.
        Field detectorField = CarWashMemberClubQrCodeAutomaticScanFragment.class.getDeclaredField("barcodeDetector");
        detectorField.setAccessible(true);
        Field processorField = Detector.class.getDeclaredField("processor");
        processorField.setAccessible(true);
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) processorField.get(detectorField.get(scan));
        SparseArray<Barcode> codes = new SparseArray<>();
        // One barcode at key 0 whose value is the bare bay code, the same code the URL in the
        // first test ends with.
        codes.put(0, new Barcode("carwashqrcode_101"));

        // As on a phone, the detector's own thread hands over two frames with the code before the main thread runs
        Thread detectorThread = new Thread(() -> {
            processor.receiveDetections(new Detector.Detections<>(codes));
            processor.receiveDetections(new Detector.Detections<>(codes));
        });
        // join makes both deliveries finish before the main looper runs, so work posted by the two
        // frames is queued together and must still yield one activation.
        detectorThread.start();
        detectorThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Each activation writes one log line starting with this text, so a count of 1 shows the
        // second frame started no second request.
        long activations = ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("Process Automatic Wash QR Code Member (Synchronous)")).count();
        assertEquals(1, activations);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppTestSupport.waitFor(() -> dialog.findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE);
        assertEquals(1, AppTestSupport.server().state.account("frames@example.com").washes.size());
    }

    @Test
    public void exactaBayIsTriggeredAndItsTransactionPolled() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Fragment scan = scanScreen(activity, member(activity, "exacta@example.com"), "exacta");

        // For the exacta POS type the scan returns only after the bay's transaction has been
        // polled, so the dialog already carries the final message.
        AlertDialog dialog = scan(activity, scan, "carwashqrcode_202");
        assertEquals("Your wash has started. Enjoy!", message(dialog));
        // polls counts the transaction-status requests the server received for this member's
        // transaction; two are made before the success message.
        assertEquals(2, AppTestSupport.server().state.transactions.values().stream()
                .filter(t -> t.email.equals("exacta@example.com")).findFirst().get().polls);
        dialog.findViewById(R.id.button_qr_code_status_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(displayed("CarWashMemberClubSummary"));
    }

    @Test
    public void activationRules() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        // CAMERA is not granted yet, so the first scan screen must ask for it.
        HashMap<String, Object> map = member(activity, "norules@example.com");

        // The camera is asked for before the preview shows
        Fragment scan = scanScreen(activity, map, "washddi");
        // The permission request goes out as a started activity with ACTION_REQUEST_PERMISSIONS,
        // and CAMERA is the first name it asks for.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Manifest.permission.CAMERA, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The preview stays INVISIBLE until the permission is granted.
        assertEquals(View.INVISIBLE, scan.getView().findViewById(R.id.live_camera_view).getVisibility());

        // A vehicle without a plan: the server's refusal, and Close goes back to the ready-to-scan screen
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The server refuses plan id VP0, so each activation below fails in the same way.
        map.put(KEY + "KEY_VEHICLE_PLAN_ID", "VP0");
        // Both POS types give the same refusal text, and Close on each returns to the
        // ready-to-scan fragment instead of the summary.
        for (String posType : new String[] {"iotdevice", "unitec"}) {
            AlertDialog dialog = scan(activity, scanScreen(activity, map, posType), "carwashqrcode_101");
            assertEquals("This vehicle has no active Wash Club plan.", message(dialog));
            dialog.findViewById(R.id.button_qr_code_status_close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        }
        // The refused scans leave no wash on the account.
        assertTrue(AppTestSupport.server().state.account("norules@example.com").washes.isEmpty());
    }

    @Test
    public void pendingDiscountClubActivationIsSavedAndResumedByCheckIn() {
        TabsActivity activity = AppTestSupport.launchTabs();
        HashMap<String, Object> map = member(activity, "pending@example.com");
        map.put(KEY + "KEY_SELECTED_PROGRAM_ID", "ULTIMATE");
        map.put(KEY + "KEY_SELECTED_PROGRAM_NAME", "Ultimate Wash");
        // With the discount-club flag Y and an order reference, merely showing the screen stores
        // that reference in the preferences.
        map.put(KEY + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
        map.put(KEY + "KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "ORDER7");
        map.put(KEY + "KEY_POS_TYPE", "washddi");
        AppTestSupport.show(activity, "CarWashMemberClubQrCodeAutomatic", map);
        assertEquals("ORDER7", AppTestSupport.prefs().getString(KEY + "KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", ""));

        // The check-in screen, opened with an empty map, finds the stored order and routes back to
        // the automatic QR screen, still showing Ultimate Wash.
        AppTestSupport.show(activity, "CarWashMemberClubCheckIn", new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();
        Fragment resumed = activity.getFragmentManager().findFragmentById(R.id.tabs_fragment_container);
        assertTrue(resumed instanceof CarWashMemberClubQrCodeAutomaticFragment);
        assertEquals("Ultimate Wash", ((TextView) resumed.getView().findViewById(R.id.text_car_wash_member_club_program_name)).getText().toString());
    }
}
