/*
 * Drives the app interactively for manual runs, keeping the current activity in controller. settle
 * advances controller whenever an activity is started. root, find, tap and printScreen then work
 * on whatever is showing, a dialog first. Views that are not shown are skipped when searching and
 * collecting texts. The surfaces set persists across settle calls, so a callback hears
 * surfaceCreated only once. The stub server, network, permissions and location must be set before
 * the launcher is built.
 */
package com.ixtaren.IxtaRenCarWash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's start under Robolectric, the host here (README "Start"): launches the launcher with the
 * stub backend running, then taps the views whose texts -Dtaps gives ("A|B|C"), one after another
 * ("Hint=text" types the text into the empty field showing that hint, "@background" sends the app to
 * the background and back), printing the texts on screen after each tap, and saves the final screen
 * as a PNG (-Dscreenshot). It plays the phone: online, the manifest's permissions allowed, its
 * position from -Dstub.location=latitude,longitude, preview surfaces created, a screen left stopped.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Replaced by settle each time an activity starts another; every reader goes through it to
     * reach the current screen.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Callbacks already told that their surface exists, kept for the whole run so a preview still
     * on screen is not created twice.
     */
    private final Set<SurfaceHolder.Callback> surfaces = new HashSet<SurfaceHolder.Callback>();

    @Test
    public void start() throws Exception {
        // Started first so the launcher's first requests are answered.
        AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(),
                shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        // Grants every permission the package info lists as requested by the manifest.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Location position = null;
        // Without this property no location mode is set and no position fixes are simulated.
        if (System.getProperty("stub.location") != null) {
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            // "latitude,longitude" split on the comma; e.g. "43.6, -79.4" gives 43.6 and -79.4
            // after trimming.
            String[] at = System.getProperty("stub.location").split(",");
            position = new Location(LocationManager.GPS_PROVIDER);
            position.setLatitude(Double.parseDouble(at[0].trim()));
            position.setLongitude(Double.parseDouble(at[1].trim()));
        }
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        settle();
        printScreen("start");
        String taps = System.getProperty("taps", "");
        // An empty taps property runs no steps; the bar is escaped because split takes a regular
        // expression.
        for (String text : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
            if (text.trim().equals("@background")) {
                controller.pause().stop().restart().resume();
                settle();
                printScreen("back from the background");
                continue;
            }
            if (text.contains("=")) {
                String hint = text.substring(0, text.indexOf('=')).trim();
                View field = find(root(), hint);
                // find returns null, or a TextView whose own text matches rather than an empty
                // field's hint; either way the run stops.
                if (!(field instanceof EditText)) {
                    System.out.println("== no field hints [" + hint + "]; stopping");
                    break;
                }
                ((EditText) field).setText(text.substring(text.indexOf('=') + 1));
                continue;
            }
            View view = find(root(), text.trim());
            if (view == null) {
                System.out.println("== no view shows [" + text + "]; stopping");
                break;
            }
            tap(view);
            if (position != null) {
                // A fresh fix stamped with the current time after each tap, so the app sees a
                // recent position.
                position.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
            }
            settle();
            printScreen("after tapping [" + text + "]");
        }
        View root = root();
        // At least 1×1, since a bitmap cannot be created with a zero width or height before
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + file);
    }

    /** Lets the server answer, creates shown preview surfaces and follows every activity the app starts, leaving the last. */
    private void settle() throws Exception {
        // 60 passes of 50 ms, about three seconds without a new activity; i is reset to 0 after
        // each switch, so waiting starts over.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            createSurfaces(controller.get().getWindow().getDecorView());
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            // An intent without a component is addressed to another app, so it is only printed and
            // not followed.
            if (next != null && next.getComponent() == null) {
                System.out.println("== the app asked another app for " + next);
            } else if (next != null) {
                // The old activity is paused before the new one is set up and stopped after it, as
                // the system orders them, and destroyed only if it asked to finish.
                ActivityController<? extends Activity> left = controller.pause();
                controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                left.stop();
                if (left.get().isFinishing()) {
                    left.destroy();
                }
                i = 0;
            }
            Thread.sleep(50);
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is still showing covers the activity, so searches, taps, prints and the
        // screenshot go to its window.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return controller.get().getWindow().getDecorView();
    }

    /** Each shown preview surface's callbacks hear once that it was created. */
    private void createSurfaces(View view) {
        // Only a shown SurfaceView gets its callbacks told, and each callback only once.
        if (view instanceof SurfaceView && view.isShown()) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                if (surfaces.add(callback)) {
                    callback.surfaceCreated(((SurfaceView) view).getHolder());
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // Matches the trimmed text ignoring case, or the hint of an empty EditText; the first
        // match in depth-first order wins.
        if (view instanceof TextView && (text.equalsIgnoreCase(((TextView) view).getText().toString().trim())
                || (view instanceof EditText && ((TextView) view).getText().length() == 0 && ((TextView) view).getHint() != null
                        && text.equalsIgnoreCase(((TextView) view).getHint().toString().trim())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view is tapped through its clickable self or parent, unless that is disabled; a row of a list with none, as the list's item. */
    private static void tap(View view) {
        // Walks up while the parent is a View, stopping at the top of the window's hierarchy.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            // A disabled clickable view on the way up ends the tap, so a parent above it is not
            // clicked instead.
            if (v.isClickable() && !v.isEnabled()) {
                System.out.println("== the view is disabled; the tap is ignored");
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            // A row with no clickable view in it becomes the list's item click, with its position
            // and item id.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Nothing on the way up was clickable or a list row, so the view itself gets the click.
        view.performClick();
    }

    private void printScreen(String when) {
        System.out.println("== " + controller.get().getClass().getSimpleName() + ", " + when + ":");
        List<String> texts = new ArrayList<String>();
        collect(root(), texts);
        for (String text : texts) {
            // Multi-line texts are printed on one line, with " / " in place of each newline.
            System.out.println("   " + text.replace("\n", " / "));
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // An EditText is also a TextView, so its typed text is taken first; only an empty one
        // falls through to its hint, printed in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
