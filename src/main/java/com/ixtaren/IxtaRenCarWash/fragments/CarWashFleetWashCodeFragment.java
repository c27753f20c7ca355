/*
 * Shows a fleet wash code and, where one exists, polls the status of the linked payment
 * transaction. In onViewCreated the screen either restores a code saved in shared preferences or
 * calls getCarWashCodeFleet to request a new one. In both cases refreshView draws the program
 * name, code text, optional barcode image and creation time. A successful fetch stores the code,
 * barcode, transaction id and display settings, so a later view creation restores them instead of
 * fetching again. When a transaction id is present, a Timer calls getTransactionStatus every 1.5 s
 * until processTransactionStatusUpdate sees a completed transaction. Finishing clears the stored
 * keys through resetStoredParameters and asks TabsActivity to show the check-in fragment.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a TabsActivity, because every navigation path casts getActivity() to
 * it. The arguments must contain a bundle, because getArguments() is dereferenced without a null
 * check in onViewCreated, refreshView and getCarWashCodeFleet.
 */
public class CarWashFleetWashCodeFragment extends Fragment {

    /**
     * Holds the window brightness captured in onStart, so onStop can write it back after the
     * full-brightness override.
     */
    float currentScreenBrightness;
    /**
     * Set by both onAttach overloads and cleared in onDetach. It is the context passed to Picasso,
     * AlertDialog builders and animation loading.
     */
    Context context;
    /**
     * Image view at the top of the screen that receives the barcode or QR image. Its visibility is
     * set once in onViewCreated from the displayWashBarcode style.
     */
    ImageView barcodeImageViewTopScreen;
    TextView programName, washCodeValue, washCodeTimestamp, companyNameText, thankYou;
    Button finishedButton;
    /**
     * Display and request state. Arguments fill it first, stored preferences overwrite it when a
     * saved code exists, and the code response overwrites the code, barcode and transaction id
     * again. Everything in it is persisted together after a fetch.
     */
    String sCarWashServiceId, sCarWashProgramId, sCarWashProgramName, sWashCode, sBarcodeValue, sPreAuthorizationTransactionId, sPosType, sBarcodeType, sBarcodePercentWidth;
    /**
     * Creation time of the code in epoch milliseconds. The value 0 means no creation time is
     * known, and refreshView then hides the timestamp row.
     */
    long washCodeTimestampUTC;
    /**
     * Non-null only while polling is active. setupStatusCheckTimer checks it so a second poller is
     * never started, and stopStatusCheckTimer nulls it so polling can start again later.
     */
    Timer timer;

    // Fragment Lifecycle Methods

    public void onAttach(Context context) {
        // Both onAttach overloads forward to onAttachToContext, so the context field is set
        // whichever overload the platform version invokes.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Activity-based overload used by older platform versions. It stores the activity as the
     * context.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is assigned on attach. It is cleared only in onDetach.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    /**
     * attachToRoot is false because the fragment manager inserts the returned view into the
     * container itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
    }

    /**
     * Builds the whole screen in a fixed order: defaults, arguments, stored state, views and
     * instructions, button handling, the first refreshView, then the fetch, so the placeholder is
     * visible while the request is pending. Styling, animations and the one-shot small-screen
     * check follow.
     */
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        // The logo URL comes from the carwashfleet section of the app content, and Picasso loads
        // it asynchronously into the logo view.
        String accountLogo = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        ImageView appLogo = view.findViewById(R.id.img_car_wash_fleet_app_logo);
        Picasso.with(context).load(accountLogo).into(appLogo);

        programName = view.findViewById(R.id.text_car_wash_fleet_program_name);

        // Defaults apply when neither the arguments nor stored preferences supply a value. The
        // "....." placeholder stays on screen until a code arrives, and the barcode defaults are
        // code39 at 0.9 of the screen width.
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        // The arguments carry a serializable string map. Missing POS type, barcode type or width
        // keys fall back to the defaults above, while a missing service id, program id or program
        // name leaves that field null.
        Map<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parameters != null) {
            sCarWashServiceId = parameters.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = parameters.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = parameters.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME");
            sPosType = parameters.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE") == null ? "" : parameters.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");
            sBarcodeType = parameters.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_TYPE") == null ? "code39" : parameters.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parameters.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parameters.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_PERCENT_WIDTH");
        }

        // Check if CarWash Code Already Exists
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // These keys are the ones getCarWashCodeFleet writes after a successful fetch. A non-empty
        // stored code means a code was already issued and has not yet been finished or reset.
        String storedCarWashCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET", "");
        String storedCarWashBarcode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_FLEET", "");
        long storedCarWashCodeTimestampUTC = sharedPreferences.getLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        String storedSelectedServiceId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", "");
        String storedSelectedProgramId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", "");
        String storedSelectedProgramName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        String storedPreAuthorizationTransactionId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID", "");
        String storedPosType = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        String storedBarcodeType = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
        String storedBarcodePercentWidth = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");

        // The restore branch replaces every argument value, including service and program ids, so
        // the screen describes the code that was actually issued rather than the current
        // selection. Only the stored barcode type and width have non-empty defaults here.
        if (!storedCarWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedCarWashCode + "], Program ID [" + storedSelectedProgramId + "], Program Name [" + storedSelectedProgramName + "]");
            sWashCode = storedCarWashCode;
            sBarcodeValue = storedCarWashBarcode;
            washCodeTimestampUTC = storedCarWashCodeTimestampUTC;
            sCarWashServiceId = storedSelectedServiceId;
            sCarWashProgramId = storedSelectedProgramId;
            sCarWashProgramName = storedSelectedProgramName;
            sPreAuthorizationTransactionId = storedPreAuthorizationTransactionId;
            sPosType = storedPosType;
            sBarcodeType = storedBarcodeType;
            sBarcodePercentWidth = storedBarcodePercentWidth;
            // Polling resumes only for a restored code that came with a transaction id. This is
            // how the status check restarts after the fragment was detached and created again.
            if(!sPreAuthorizationTransactionId.isEmpty()){
                setupStatusCheckTimer();
            }
        }

        // Content Views
        thankYou = view.findViewById(R.id.text_car_wash_fleet_thank_you);
        washCodeValue = view.findViewById(R.id.text_car_wash_fleet_wash_code);
        washCodeTimestamp = view.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);
        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);
        // Only the exact value "Y" shows the barcode image. Any other value, including an empty
        // string, uses GONE, so the image takes no layout space.
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        int visibility = (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(visibility);

        final TextView instructionsText = view.findViewById(R.id.text_car_wash_fleet_instructions);
        // A time-charge flag of "Y" sets cashier instructions. The POS-type branches below run
        // afterwards, so a recognised POS type replaces this text.
        if (parameters != null && parameters.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE").equals("Y"))
            instructionsText.setText("Please have the cashier scan this code");

        // The POS type picks the instruction text and enlarges the code text from the result of
        // getPixelValueFromDpValue(30). An empty or unrecognised POS type keeps the layout's text
        // and size.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructionsText.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // For the "ics" POS type, a non-empty washCodeInstructionsIcs style replaces the
            // built-in instruction sentence.
            String instructionOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructionsText.setText(instructionOverride.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : instructionOverride);
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructionsText.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructionsText.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructionsText.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        String groupName = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("companyName");
        companyNameText = view.findViewById(R.id.text_car_wash_fleet_company_name);
        // Example: a companyName of "North" gives "Fleet Account (North)", and an empty name gives
        // just "Fleet Account".
        String companyTextValue = groupName.isEmpty() ? "Fleet Account" : "Fleet Account (" + groupName + ")";
        companyNameText.setText(companyTextValue);

        // Action Buttons
        finishedButton = view.findViewById(R.id.button_car_wash_fleet_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // A program id exactly equal to "vacuum" resets at once without confirmation.
                // Every other program first asks the user to confirm the code was used. The review
                // counters at the end of the fetch use contains instead of equals.
                if (sCarWashProgramId.equals("vacuum")) {
                    // Reset All Stored Parameters
                    resetStoredParameters();
                    // Reset Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                } else {
                    // Title and message come from app content styles, with built-in texts used
                    // when a style is empty.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    String title = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    title = title.isEmpty() ? "Finished Your Wash?" : title;
                    String message = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    message = message.isEmpty() ? "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code." : message;
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    // Tapping No only dismisses the dialog, so the stored code, the screen and any
                    // running poller are left as they were.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Tapping Yes clears the stored code and shows the check-in fragment through
                    // displayNextView. The next wash code screen then fetches a fresh code.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Refresh View
        refreshView();

        // Get CarWash Code
        if (storedCarWashCode.isEmpty()) {
            // A request is sent only when nothing was restored, so reopening the screen shows the
            // same code instead of requesting another. refreshView has already drawn the
            // placeholder or the restored values.
            getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
        }

        // Check if App Content Combined Text Color Is Defined
        TextView carWashThankYou = view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView carWashInstructions = view.findViewById(R.id.text_car_wash_fleet_instructions);
        String appContentCombinedTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        if (!appContentCombinedTextColor.isEmpty() && appContentCombinedTextColor.indexOf("rgb") >= 0) {
            int combinedTextColor = AppManager.getInstance().getColorWithRGB(appContentCombinedTextColor);
            carWashThankYou.setTextColor(combinedTextColor);
            programName.setTextColor(combinedTextColor);
            carWashInstructions.setTextColor(combinedTextColor);
            washCodeValue.setTextColor(combinedTextColor);
        }

        // Check if App Content Button Background Colors Are Defined
        String appContentButtonTopLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String appContentButtonBottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String appContentButtonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // Each gradient end must be non-null, not the literal text "null", non-empty and contain
        // "rgb" to count as defined.
        boolean buttonTopLeftColorDefined = (appContentButtonTopLeftColor != null && !"null".equals(appContentButtonTopLeftColor) && !appContentButtonTopLeftColor.isEmpty() && appContentButtonTopLeftColor.indexOf("rgb") >= 0 ? true : false);
        boolean buttonBottomRightColorDefined = (appContentButtonBottomRightColor != null && !"null".equals(appContentButtonBottomRightColor) && !appContentButtonBottomRightColor.isEmpty() && appContentButtonBottomRightColor.indexOf("rgb") >= 0 ? true : false);

        // Wash Code Button
        if (buttonTopLeftColorDefined && buttonBottomRightColorDefined) {
            int[] buttonBackgroundColors = new int[]{AppManager.getInstance().getColorWithRGB(appContentButtonTopLeftColor), AppManager.getInstance().getColorWithRGB(appContentButtonBottomRightColor)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonBackgroundColors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        } else if (!appContentButtonBackgroundColor.isEmpty() && appContentButtonBackgroundColor.indexOf("rgb") >= 0) {
            int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(appContentButtonBackgroundColor);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(buttonBackgroundColor);
            finishedButton.setBackground(gradientDrawable);
        }

        // Setup Animations
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One slide-in-from-left animation instance is started on three views, so they move in
        // step.
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        appLogo.startAnimation(slideInTopAnimation);
        carWashThankYou.startAnimation(slideInLeftAnimation);
        programName.startAnimation(slideInLeftAnimation);
        carWashInstructions.startAnimation(slideInLeftAnimation);
        finishedButton.startAnimation(slideInBottomAnimation);

        // Configure Action Button Font
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // Check For Small Screen Layout
        final RelativeLayout relativeLayout = view.findViewById(R.id.container_car_wash_fleet_wash_code);
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();

                // Remove Listener
                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * The brightness is captured on every start, before any override, so onStop restores whatever
     * the window had before this screen.
     */
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");
        super.onStart();
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layoutParams.screenBrightness;
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // BRIGHTNESS_OVERRIDE_FULL sets the window to maximum brightness while a barcode may
            // be displayed. Without the barcode style the window is left untouched.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");
        super.onStop();
        // Restore Screen Brightness
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // This runs even when onStart applied no override, in which case it writes back the value
        // the window already had.
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");
        super.onDetach();
        // Stopping the timer here ends polling once the fragment leaves its activity. Responses
        // already in flight can still arrive afterwards; they start no timer, show no alert and
        // update no view.
        context = null;
        // Clearing the context makes displayWashCodeErrorAlert fall back to the activity or the
        // application object when building a dialog.
        stopStatusCheckTimer();
    }

    // Custom Methods

    @SuppressWarnings("unchecked")
    private void refreshView() {
        // Copies the fragment fields into the views. It runs once from onViewCreated with
        // placeholder or restored values and again after each successful fetch, so it must handle
        // both an empty and a filled barcode and transaction id.
        Log.i("INFO", "Refresh View...");
        // A response that arrives after the user left the screen updates no view.
        if (getActivity() == null) {
            return;
        }
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // In the placeholder state the barcode value is empty, so no image request is made until a
        // code arrives.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {

            // The linear barcode image URL is built from the value, barcode type and fixed size
            // parameters. The qrcode type switches to a different endpoint keyed by the app id and
            // the code.
            String barcodeImageUrl = "https://www.washcode-service.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            if (sBarcodeType.equals("qrcode")) {
                barcodeImageUrl = "https://www.washcode-service.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
            }

            // The loading drawable shows until Picasso delivers the image, and the callback then
            // adjusts the image size.
            Picasso.with(context).load(barcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");
                    // An image that arrives after the user left the screen is not resized.
                    if (getActivity() == null) {
                        return;
                    }

                    // Width fractions below 0.9 shrink the image to that share of the screen
                    // width, while 0.9 or more keeps the layout width. Example: 0.5 on a 1080 px
                    // wide screen gives 540 px. A QR code also gets a 540 px height so it stays
                    // square.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int screenWidth = displayMetrics.widthPixels;
                        int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * screenWidth);
                        Log.i("INFO", "Barcode Image... Window Width [" + screenWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
                        barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                        if (sBarcodeType.equals("qrcode")) {
                            barcodeImageViewTopScreen.getLayoutParams().height = updatedWidth;
                        }
                        barcodeImageViewTopScreen.requestLayout();
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                }
            });
        }
        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // While a transaction id exists, the button is relabelled and disabled.
        // processTransactionStatusUpdate re-enables it as "Finished" once the transaction
        // completes.
        boolean preAuthorizationTransactionExists = (!sPreAuthorizationTransactionId.isEmpty() ? true : false);
        if (preAuthorizationTransactionExists) {
            Map<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if (parameters != null && parameters.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE").equals("Y")) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        finishedButton.setEnabled(!preAuthorizationTransactionExists);

        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // The creation time is formatted in the device's default time zone and locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            Date washCodeTimestampDate = new Date(Long.valueOf(washCodeTimestampUTC));
            String washCodeTimestampText = simpleDateFormat.format(washCodeTimestampDate);
            washCodeTimestamp.setText("Created on " + washCodeTimestampText);
            // Alert if Wash Code Was Generated More Than 6 Hours Ago
            double currentTimestampUTC = System.currentTimeMillis();
            // Six hours is 3600 × 1000 × 6 = 21,600,000 ms. A freshly fetched code has a timestamp
            // equal to the current time and never triggers this. A code restored more than six
            // hours after it was created triggers the alert each time refreshView runs.
            if (currentTimestampUTC > (washCodeTimestampUTC + (3600 * 1000 * 6))) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + washCodeTimestampText + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * When the code text's bottom edge lies below the company name's top edge, the layout is too
     * tight. The thank-you and company name views are then hidden to make room.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");
        int groupNameTop = companyNameText.getTop();
        int washCodeBottom = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Company Name Text Top Y [" + groupNameTop + "], Wash Code Bottom Y [" + washCodeBottom + "]");
        // The visibility test makes the hiding happen once. After the company name is GONE, the
        // comparison no longer applies.
        if (washCodeBottom > groupNameTop && companyNameText.getVisibility() == View.VISIBLE) {
            thankYou.setVisibility(View.GONE);
            companyNameText.setVisibility(View.GONE);
        }
    }

    /**
     * Blanks every key the fetch writes. Because the code becomes empty, onViewCreated skips the
     * restore branch, so the empty barcode type and width are never read back. The review-prompt
     * counters are kept.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_FLEET", "");
        sharedPreferencesEditor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0);
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
        // commit writes synchronously, so the cleared values are in place before the check-in
        // fragment is shown.
        sharedPreferencesEditor.commit();
    }

    /**
     * Used for a service reply with an error flag and for a failed request. Cancel returns to
     * check-in, and Contact Support goes to contactSupport.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");
        // A response that arrives after the user left the screen shows no alert.
        if (getActivity() == null) {
            return;
        }
        // When context is null the dialog falls back to the activity, or to the application object.
        Context context = this.context;
        if (context == null) {
            context = (getActivity() == null ? (Context) AppManager.getInstance() : (Context) getActivity());
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reset Fragment
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Contact Support
                contactSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * A contactUsMethod of "email" opens a send chooser addressed to the configured email. Any
     * other value, including empty, opens the dialer with the configured phone number already
     * entered.
     */
    private void contactSupport() {
        String appContentContactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + appContentContactUsMethod + "]");
        if (!appContentContactUsMethod.isEmpty() && appContentContactUsMethod.equals("email")) {
            String appContentContactUsEmail = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{appContentContactUsEmail});
            // The blank lines leave room for the user's message above a footer with device maker,
            // model, OS release and a fixed app version text.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" +
                    "-------------------------------------\n" +
                    "To help us debug issues:\n" +
                    android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android OS " + android.os.Build.VERSION.RELEASE + ", v" + "1.0");
            startActivity(Intent.createChooser(intent, "Send Email"));
        } else {
            String appContentContactUsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + appContentContactUsPhoneNumber));
            startActivity(intent);
        }
    }

    /**
     * Started both from the restore path in onViewCreated and from the fetch response. The null
     * check keeps it to one Timer, which first polls after 1.5 s and then every 1.5 s on its own
     * background thread.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * cancel stops all future polls. Nulling the field lets setupStatusCheckTimer create a new
     * Timer for a later code.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Only a transactionComplete value of "Y" acts. Any other response is ignored and polling
     * continues. The work runs on the UI thread because it shows a dialog and changes the button.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    if (jsonResponse.optString("transactionComplete").equals("Y")) {
                        String totalAmount = jsonResponse.optString("totalAmount");
                        // The charged amount is shown after the currency symbol. For example, a
                        // symbol of "$" and a totalAmount of "12.50" give "$12.50".
                        String alertMessage = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount + " for your total wash time. Thank you for your visit!";
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(alertMessage);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alertDialog.show();
                        // The timer is stopped once completion is seen, so later ticks cannot
                        // repeat the completion alert.
                        stopStatusCheckTimer();
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Shared by the Yes confirmation and the completion alert. It clears stored state before
     * switching, so the next wash code screen does not restore the finished code.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        resetStoredParameters();
        ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
    }

    /**
     * Sends a GET request with app id, location id, URL-encoded email, program id, service id,
     * local date as yyyy-MM-dd and the pre-authorisation amount. A reply with a code, barcode and
     * transaction id updates the screen, starts polling and persists the state.
     */
    @SuppressWarnings("unchecked")
    private void getCarWashCodeFleet(final String programId, final String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        // Get User Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        try {
            // UTF-8 is a charset every Java platform must support, so the email is always encoded
            // before it goes into the query string.
            sUserEmailAddress = URLEncoder.encode(sUserEmailAddress, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            Log.e("ERROR", "Exception Occurred... Message [" + unsupportedEncodingException.getMessage() + "]");
        }
        String sLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        // Get Current Date
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        String sCurrentDateText = simpleDateFormat.format(currentDate);

        // Setup HTTP Request
        Map<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // An absent pre-authorisation amount is sent as an empty parameter.
        String preAuthorizationAmount = "";
        if (parameters != null && parameters.get("com.ixtaren.IxtaRenCarWash.KEY_PRE_AUTHORIZATION_AMOUNT") != null)
            preAuthorizationAmount = parameters.get("com.ixtaren.IxtaRenCarWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        String webServiceUrl = "https://www.washcode-service.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + sUserEmailAddress + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + sCurrentDateText + "&preauthamount=" + preAuthorizationAmount;
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + jsonResponse.toString() + "]");
                try {
                    // getBoolean and getString throw when a key is missing. The catch below only
                    // logs, so an incomplete reply leaves the placeholder on screen and stores
                    // nothing.
                    if (jsonResponse.getBoolean("error")) {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = jsonResponse.getString("washCode");
                        final String barcodeValue = jsonResponse.getString("barcodeValue");
                        final String preAuthorizationTransactionIdValue = jsonResponse.getString("transactionId");
                        // Volley delivers responses on the main thread, where runOnUiThread runs
                        // the Runnable at once. The fields are therefore set before the timer
                        // check and the storing below read them. The detached branch updates only
                        // the fields, because refreshView returns early without an activity.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Transaction ID [" + preAuthorizationTransactionIdValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = preAuthorizationTransactionIdValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    // Refresh View
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = preAuthorizationTransactionIdValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            // Refresh View
                            refreshView();
                        }
                        // Setup Transaction Status Check Timer, unless the user left the screen (the
                        // stored transaction id restarts it when the screen is shown again)
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                        // Store Wash Code Details
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET", washCode);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_FLEET", barcodeValue);
                        sharedPreferencesEditor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                        // Increment Post Wash Review Prompt Values (+1 Interaction)
                        if (!sCarWashProgramId.contains("vacuum")) {
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            yelpReviewPromptInteractionCount = yelpReviewPromptInteractionCount + 1;
                            sharedPreferencesEditor.putInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);
                            int googleReviewsPromptInteractionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            googleReviewsPromptInteractionCount = googleReviewsPromptInteractionCount + 1;
                            sharedPreferencesEditor.putInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewsPromptInteractionCount);
                        }

                        sharedPreferencesEditor.commit();
                    }
                } catch (JSONException jsonException) {
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + volleyError.getMessage() + "]");
                // A network or HTTP failure gets a fixed message, while a service-reported error
                // shows the server's own message.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so every call reaches the server rather than reusing an earlier
        // response.
        jsonObjectRequest.setShouldCache(false);
        // A negative retry count leaves Volley no retry attempts, so a failed request goes
        // straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Called from the Timer thread and only enqueues a request. Each tick enqueues its own
     * request, independent of whether earlier ones have returned.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // Setup Post Parameters
        Map<String, String> postParameters = new HashMap<String, String>();
        // The transaction id is read at each tick and sent as the "id" field of a JSON body.
        postParameters.put("id", sPreAuthorizationTransactionId);

        // Setup HTTP Request
        String webServiceUrl = "https://www.washcode-service.example/ws/exacta/gettransactionstatus.php";
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                processTransactionStatusUpdate(jsonResponse);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed poll is only logged, and the timer keeps running, so the next tick
                // queries again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "]");
            }
        };
        // A non-null JSON body makes this JsonObjectRequest constructor send a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
