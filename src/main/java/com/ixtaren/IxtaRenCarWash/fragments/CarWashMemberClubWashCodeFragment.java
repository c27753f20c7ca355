/*
 * Shows a car wash member club wash code: it either restores a code kept in SharedPreferences or
 * requests a new one from a web service, then shows it with an optional barcode image, the program
 * name and extras, and optional vehicle details. onViewCreated first fills the shared fields from
 * the BUNDLE_PARAMETERS_MAP arguments. A stored code then overrides all of them, and
 * getCarWashCode runs only when no code is stored. refreshView draws the screen from those fields
 * and runs again on each start and after each code response. When a code carries a transaction ID,
 * a Timer polls getTransactionStatus every 1.5 seconds until completion enables the finished
 * button. The finished paths clear the stored record, so the next visit requests a fresh code.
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
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubWashCodeFragment extends Fragment {

    /**
     * Host context, set by either onAttach overload and set to null in onDetach. Network and image
     * callbacks can run after it is cleared, which is why displayWashCodeErrorAlert and the
     * barcode callback fall back to other sources.
     */
    Context context;
    /**
     * Window brightness read in onStart before any override, so that onStop can write back
     * whatever was in effect, including the window's no-override default.
     */
    float currentScreenBrightness;

    ImageView barcodeImageViewTopScreen;
    TextView programName;
    TextView washCodeValue;
    TextView thankYou;
    TextView washCodeTimestamp;
    TextView vehicleMakeModelColor;
    TextView licensePlateNumber;
    TextView vehicleMakeModelColorUnderTopBarcode;
    TextView licensePlateNumberUnderTopBarcode;
    Button finishedButton;
    /**
     * Non-null only while polling. The null check lets setupStatusCheckTimer start at most one
     * timer, and lets stopStatusCheckTimer be called when none is running.
     */
    Timer timer;

    /**
     * Starts as a dotted placeholder and is replaced by a restored code or by the code from the
     * web service response.
     */
    String sWashCode;
    String sBarcodeValue;
    /**
     * Non-empty only for codes that need pre-authorization. Its presence disables the finished
     * button in refreshView and starts status polling.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Epoch milliseconds when the code was received. Zero hides the timestamp label and skips the
     * old code check in refreshView.
     */
    long washCodeTimestampUTC;
    String sVehicleId;
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sPosType;
    String sBarcodeType;
    /**
     * Fraction of the window width, kept as text and parsed with Double.valueOf only inside the
     * barcode image callback.
     */
    String sBarcodePercentWidth;

    /**
     * Extras listed after the program name. They are replaced by the argument extras and, when a
     * stored code is restored, by that code's extras.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<CarWashExtraItem>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this overload. Both overloads pass to onAttachToContext,
     * so the stored context is the same whichever one runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Shared by both onAttach overloads so that context is set no matter which overload the
     * platform calls.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        final View view = rootView;

        // get member club wash program app logo from app configuration and display it at the top of the screen
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        // optString gives an empty string for a missing key, so an absent logo URL leaves the
        // image view as the layout defines it.
        ImageView carWashAppLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        if (!carWashLogoImageUrl.isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashAppLogoImageView);
        }
        programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);

        // default parameters
        sWashCode = ".....";
        // These defaults hold when no arguments map is passed. The service, program and program
        // name fields are not assigned in that case and stay null.
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        sVehicleId = "";

        // read the parameters passed in, if any
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Requires the fragment to have arguments. Only the map stored under BUNDLE_PARAMETERS_MAP
        // is read, and each optional key falls back to the same default that was set above.
        if (parametersMap != null){
            // selected service ID (mandatory)
            sCarWashServiceId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID");
            // selected program ID (mandatory)
            sCarWashProgramId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
            // selected program name (mandatory)
            sCarWashProgramName = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME");
            // pos type (optional, defaults to blank)
            sPosType = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE") == null ? "" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");
            // barcode scanner type: code39 or qrcode (optional, defaults to code39)
            sBarcodeType = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_TYPE") == null ? "code39" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_TYPE");
            // barcode percent width of the screen (optional, defaults to 0.9)
            sBarcodePercentWidth = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_PERCENT_WIDTH");
            // car wash member club vehicle ID  (optional)
            sVehicleId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID") == null ? "" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");
            // selected program extras (optional)
            String sSerializedProgramExtras = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
            if (sSerializedProgramExtras != null) {
                // AppManager decodes the serialized extras text. When the key is absent the list
                // keeps its initial empty value.
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sSerializedProgramExtras);
            }
        }

        // if a wash code has already been generated and stored in the SharedPreferences as user leaves screen, then display it again
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // These keys form one record: the code response listener writes them all in one commit and
        // resetStoredParameters clears them all. Only the wash code decides whether the record is
        // used.
        String savedWashCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE", "");
        String savedBarcodeValue = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE", "");
        long savedWashCodeMemberTimestamp = sharedPreferences.getLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        String savedSelectedServiceId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", "");
        String savedSelectedProgramId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", "");
        String savedSelectedProgramName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        String savedSelectedProgramTransactionId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID", "");
        String savedWashCodeMemberPosType = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        String savedWashCodeMemberBarcodeType = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        // resetStoredParameters writes empty strings for the barcode keys, so a cleared record
        // yields empty text here, not these defaults. The record is read only when the wash code
        // is non-empty.
        String savedWashCodeMemberBarcodePercentWidth = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        String sProgramExtras = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        String savedWashCodeMemberClubVehicleId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        // Restoring replaces every argument value. A code generated earlier therefore keeps its
        // own program, barcode settings and vehicle even if this screen was opened with different
        // arguments.
        if (!savedWashCode.isEmpty()){
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + savedWashCode + "], Program ID [" + savedSelectedProgramId + "], Program Name [" + savedSelectedProgramName + "]");
            sWashCode = savedWashCode;
            sBarcodeValue = savedBarcodeValue;
            washCodeTimestampUTC = savedWashCodeMemberTimestamp;
            sCarWashServiceId = savedSelectedServiceId;
            sCarWashProgramId = savedSelectedProgramId;
            sCarWashProgramName = savedSelectedProgramName;
            sPreAuthorizationTransactionId = savedSelectedProgramTransactionId;
            sPosType = savedWashCodeMemberPosType;
            sBarcodeType = savedWashCodeMemberBarcodeType;
            sBarcodePercentWidth = savedWashCodeMemberBarcodePercentWidth;
            sVehicleId = savedWashCodeMemberClubVehicleId;

            // The restored code's extras replace those of the arguments, none if it had none.
            selectedCarWashExtras.clear();
            if (!sProgramExtras.isEmpty()){
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sProgramExtras);
            }

            // if a valid transaction ID is stored in SharedPreferences, then setup the status check timer
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                // Polling resumes for a restored pre-authorized code. The refreshView call below
                // then keeps the finished button disabled until a poll reports completion.
                setupStatusCheckTimer();
            }
        }

        vehicleMakeModelColor = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        licensePlateNumber = (TextView)view.findViewById(R.id.text_car_wash_member_club_license_plate_number);
        vehicleMakeModelColorUnderTopBarcode = (TextView)view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color_under_top_barcode);
        licensePlateNumberUnderTopBarcode = (TextView)view.findViewById(R.id.text_car_wash_member_club_license_plate_number_under_top_barcode);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_member_club_wash_code);
        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_member_barcode_top_screen);
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Only the exact value Y shows the barcode view. Any other value, including a missing key,
        // sets GONE, which also frees its layout space.
        int barcodeDisplayVisibility = (!displayWashBarcode.isEmpty() && (displayWashBarcode.equals("Y"))) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(barcodeDisplayVisibility);
        washCodeTimestamp = (TextView)view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);

        // instructions
        final TextView instructions = (TextView)view.findViewById(R.id.text_car_wash_member_club_instructions);
        // The time charge flag is read only from the current arguments, never from the stored
        // record. A restored code shows this text only if the present arguments carry the flag.
        if (parametersMap != null && ((parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE") != null) &&
                (parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE").equals("Y")))){
            instructions.setText("Please have the cashier scan this code");
        }
        // The point of sale type chooses the instruction text, and each listed type also enlarges
        // the code text to 30 dp converted to pixels. A matching type overrides the time charge
        // text; an empty or unlisted type keeps the text already set.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            // increase the wash code text size
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)){
            // get the customized ICS instructions
            String washCodeInstructionsIcs = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            // use default text if custom instructions are not specified
            String washCodeInstructionsMessageToDisplay = washCodeInstructionsIcs.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeInstructionsIcs;
            instructions.setText(washCodeInstructionsMessageToDisplay);
            // increase the wash code text size
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)){
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            // increase the wash code text size
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)){
            instructions.setText("Scan barcode at top of screen");
            // increase the wash code text size
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        } else  if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            // increase the wash code text size
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        finishedButton = (Button)view.findViewById(R.id.button_car_wash_member_club_finished);
        // The vacuum program leaves at once. Every other program asks for confirmation first, and
        // only Yes clears the stored record and leaves.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // for the vacuum program, skip the finished alert and go straight to the summary screen
                if (sCarWashProgramId.equals("vacuum")){
                    // Clearing the record before leaving means a return to this screen requests a
                    // new code instead of restoring this one.
                    resetStoredParameters();
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    // display alert with custom parameters
                    AlertDialog alert = new AlertDialog.Builder(context).create();;
                    String washCodeFinishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    String washCodeFinishedAlertTitleToDisplay = washCodeFinishedAlertTitle.isEmpty() ? "Finished Your Wash?" : washCodeFinishedAlertTitle;
                    String washCodeFinishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    String washCodeFinishedAlertMessageToDisplay = washCodeFinishedAlertMessage.isEmpty() ? "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code." : washCodeFinishedAlertMessage;
                    alert.setTitle(washCodeFinishedAlertTitleToDisplay);
                    alert.setMessage(washCodeFinishedAlertMessageToDisplay);
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No only closes the dialog. The code, its stored record and any
                            // polling stay as they are.
                            dialog.dismiss();
                        }
                    });

                    // dismiss alert and move to the next screen
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // displayNextView clears the stored record and then opens the summary
                            // screen.
                            displayNextView();
                        }
                    });
                    alert.show();
                }
            }
        });
        thankYou = (TextView)view.findViewById(R.id.text_car_wash_member_club_thank_you);

        // show the text color, if specified - otherwise just keep the defaults from the main layout
        String carWashMembershipTextColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Only values containing rgb are passed to getColorWithRGB. Any other value keeps the
        // layout colours for all four labels.
        if (!carWashMembershipTextColorRGB.isEmpty() && (carWashMembershipTextColorRGB.indexOf("rgb") >= 0)) {
            int carWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColorRGB);
            thankYou.setTextColor(carWashMembershipTextColor);
            programName.setTextColor(carWashMembershipTextColor);
            instructions.setTextColor(carWashMembershipTextColor);
            washCodeValue.setTextColor(carWashMembershipTextColor);
        }

        // show the gradient button colors, if specified, or the single button color if specified
        String enabledButtonColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String enabledButtonColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // A colour counts only if it is non-empty, is not the literal text null and contains rgb.
        // The gradient is used only when both colours count.
        boolean considerEnabledButtonColorTopLeft = ((enabledButtonColorTopLeft != null) && (!"null".equals(enabledButtonColorTopLeft)) && (!enabledButtonColorTopLeft.isEmpty()) && (enabledButtonColorTopLeft.indexOf("rgb") >= 0));
        boolean considerEnabledButtonColorBottomRight = ((enabledButtonColorBottomRight != null) && (!"null".equals(enabledButtonColorBottomRight)) && (!enabledButtonColorBottomRight.isEmpty()) && (enabledButtonColorBottomRight.indexOf("rgb") >= 0));

        // add gradient background drawable with rounded corners if multiple colors are specified
        if (considerEnabledButtonColorTopLeft && considerEnabledButtonColorBottomRight){
            // add gradient background drawable
            int enabledButtonColorTopLeftInt = AppManager.getInstance().getColorWithRGB(enabledButtonColorTopLeft);
            // With one of the two colours missing or invalid, the code falls through to the single
            // button colour, and with neither, the layout background stays.
            int enabledButtonColorBottomRightInt = AppManager.getInstance().getColorWithRGB(enabledButtonColorBottomRight);
            int[] buttonColor = {enabledButtonColorTopLeftInt, enabledButtonColorBottomRightInt};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColor);
            // TOP_BOTTOM puts the first colour at the top and the second at the bottom. The 8 dp
            // corner radius is converted to pixels, as in the single colour case.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(gradientDrawable);
        } else if (!carWashMembershipButtonColorRGB.isEmpty() && (carWashMembershipButtonColorRGB.indexOf("rgb") >= 0)) {
            // add single background color drawable with rounded corners
            int carWashMembershipButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColorRGB);
            // A GradientDrawable with one solid colour is used so that the button keeps the same
            // rounded rectangle shape as the gradient case.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(carWashMembershipButtonColor);
            finishedButton.setBackground(gradientDrawable);
        }

        // The first draw shows either the placeholder or the restored code. A fetched code is
        // drawn again from the response listener.
        refreshView();

        // only get the code if it hasn't already been saved to SharedPreferences
        if (savedWashCode.isEmpty()){
            // Uses the program and service IDs from the arguments, because no stored record was
            // applied on this path.
            getCarWashCode(sCarWashProgramId, sCarWashServiceId);
        }

        // retrieve the vehicle details to include on the screen
        String displayCarWashMemberClubVehicleInfo = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");
        // All four vehicle labels start hidden. getVehicleDetails shows one pair if details
        // arrive, and otherwise they stay hidden.
        vehicleMakeModelColor.setVisibility(View.GONE);
        licensePlateNumber.setVisibility(View.GONE);
        vehicleMakeModelColorUnderTopBarcode.setVisibility(View.GONE);
        licensePlateNumberUnderTopBarcode.setVisibility(View.GONE);
        // A missing key gives an empty string, so only Y sends the vehicle request.
        if (displayCarWashMemberClubVehicleInfo.equals("Y")) {
            getVehicleDetails();
        }

        // load the animation
        Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        carWashAppLogoImageView.startAnimation(animationSlideInTopFadeIn);
        // The same left slide animation object drives both the program name and the instructions,
        // so the two move in step.
        programName.startAnimation(animationSlideInLeftFadeIn);
        instructions.startAnimation(animationSlideInLeftFadeIn);
        finishedButton.startAnimation(animationSlideInBottomFadeIn);

        // for small screens, hide the "thank you" text after global layout is complete
        final RelativeLayout container = (RelativeLayout)view.findViewById(R.id.container_car_wash_member_club_wash_code);
        // The listener waits for the first full layout, when getTop and getBottom hold real
        // positions, and removes itself so the check runs only once here. getVehicleDetails
        // repeats the check after showing its labels.
        ViewTreeObserver observer = container.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");
        super.onStart();
        // refreshView also runs on every start. The program, code, barcode, button state and
        // timestamp are redrawn each time the screen becomes visible, after the call already made
        // in onViewCreated.
        refreshView();
        Window window = getActivity().getWindow();
        // save the current screen brightness
        WindowManager.LayoutParams layout = window.getAttributes();
        // The value is saved before the override below so that onStop can restore it exactly.
        currentScreenBrightness = layout.screenBrightness;

        // when the wash barcode is displayed, switch screen brightness to full
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (!displayWashBarcode.isEmpty() && (displayWashBarcode.equals("Y"))) {
            // Full brightness for this window only; it helps scanners read the barcode.
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layout);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");
        super.onStop();
        // restore previous screen brightness
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // Runs whether or not brightness was raised and writes back the value saved in onStart.
        layout.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layout);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");
        super.onDetach();
        // Polling stops only on detach, not in onStop, so it keeps running while the fragment is
        // stopped but still attached.
        context = null;
        // if a timer is active, cancel it
        stopStatusCheckTimer();
    }

    /**
     * Redraws everything that depends on the shared fields: the program name with extras, the code
     * text, the barcode image, the finished button state and the timestamp with its age check.
     * Configuration values are read again on each call.
     */
    private void refreshView(){
        Log.i("INFO", "Refresh View...");

        // display additional text under program name indicating selected extras if there are any
        String sSelectedExtras = "";
        if (!selectedCarWashExtras.isEmpty()){
            // read all extra names into a list
            List<String> strings = new ArrayList<String>();
            for (CarWashExtraItem extra : selectedCarWashExtras) {
                strings.add(extra.getExtraName());
            }
            // join the list into a string
            sSelectedExtras = TextUtils.join(", ", strings);
        }
        // For example, extras named Wax and Shine with program Deluxe give "Deluxe (+ Wax,
        // Shine)". With no extras, only the program name is shown.
        String sProgramNameWithExtras = sSelectedExtras.isEmpty() ?
                sCarWashProgramName :
                sCarWashProgramName + " (+ " + sSelectedExtras + ")";
        programName.setText(sProgramNameWithExtras);

        // update the wash code
        washCodeValue.setText(sWashCode);

        // update the barcode image
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The placeholder has an empty barcode value, so no image is requested until a real code
        // is restored or received.
        if (!displayWashBarcode.isEmpty() && (displayWashBarcode.equals("Y")) && (!sBarcodeValue.isEmpty())){
            // load the barcode image generated from the barcode value
            String barcodeImageUrl = "https://www.carwash-portal.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            // qr code if the flag is set to qrcode
            if (sBarcodeType.equals("qrcode")) {
                // The qrcode type switches to a QR endpoint that takes the app ID and the barcode
                // value instead of the size and type parameters.
                barcodeImageUrl = "https://www.carwash-portal.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
            }
            Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");
            // Picasso shows the loading drawable until the image arrives. The success callback
            // then resizes the view, and a failed load is only logged.
            Picasso.with(context).load(barcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");
                    // Only fractions below 0.9 resize the view; 0.9 and above keep the layout
                    // width. For example, 0.5 on a 1080 pixel wide window gives 540 pixels, and a
                    // QR code also gets a height of 540 so it stays square.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        // get the window width to compare with when doing the percentage calculation
                        Activity activity = (context != null && context instanceof Activity) ? (Activity)context : getActivity();
                        // The image may arrive after onDetach has cleared context, so the
                        // fragment's activity is used in that case, and with no activity the
                        // resizing is skipped.
                        if (activity != null) {
                            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            // get the total width of the window to calculate the percentage
                            int windowWidth = metrics.widthPixels;
                            // get the width of the barcode percentage by multiplying the full width of the screen
                            Integer finalBarcodeWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);
                            Log.i("INFO","Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + finalBarcodeWidth + "]");
                            // set the width of the ImageView to match the bounds of the image
                            barcodeImageViewTopScreen.getLayoutParams().width = finalBarcodeWidth;
                            // only change the height for QR code barcodes
                            if (sBarcodeType.equals("qrcode")) {
                                barcodeImageViewTopScreen.getLayoutParams().height = finalBarcodeWidth;
                            }
                            // Changing the layout params fields in place does not start a new
                            // layout, so requestLayout is needed for the new size to take effect.
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                }
            });
        }
        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        boolean savedWashCodeValid = !sPreAuthorizationTransactionId.isEmpty();

        // if a pre auth was required then the finished button is disabled until the status has changed to complete
        // if no pre auth was required, then a timer is not kicked off and the button is immediately enabled
        if (savedWashCodeValid) {
            // toggle the text of finished button if selected program requires a time charge
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // The time charge flag is again read from the current arguments. The button text
            // changes only for pre-authorized codes; other codes keep the layout text.
            String sFinishedButtonText = ((parametersMap != null) && (parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE") != null) && (parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE").equals("Y"))) ? "Show Phone to Cashier" : "Start Cleaning";
            finishedButton.setText(sFinishedButtonText);
        }
        // Disabled exactly while a transaction ID is present. processTransactionStatusUpdate
        // enables the button on completion, but any later refresh disables it again as long as the
        // ID is set.
        finishedButton.setEnabled(!savedWashCodeValid);

        // update wash code timestamp label
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            Long tsLong = washCodeTimestampUTC;
            // The pattern gives the day, abbreviated month, year and 12-hour time, formatted in
            // the device's default time zone and locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String sLocalizedDateTime = simpleDateFormat.format(new Date(tsLong));
            String sTimestamp = "Created on " + sLocalizedDateTime;
            washCodeTimestamp.setText(sTimestamp);
            // check if the wash code was previously generated, and if so then show a popup alert
            double tsCurrent = System.currentTimeMillis();
            // ensure that the current time is AFTER the created wash code time plus # milliseconds for 6 hours
            if ((tsCurrent > (washCodeTimestampUTC + 21600000))) {
                // display alert with custom parameters
                AlertDialog alert = new AlertDialog.Builder(context).create();
                alert.setTitle("Old Wash Code Alert");
                alert.setMessage("The wash code displayed on this screen was generated on " + sLocalizedDateTime + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + tsCurrent + "]");
        } else {
            // A zero timestamp, as with the placeholder before any code arrives, hides the label.
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the vehicle label's top with the code text's bottom; each value is relative to its
     * own parent. If the code text reaches below the label's top and the label is visible, the
     * thank you text is hidden. Nothing here shows the text again.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");
        // hide the "thank you" text if vehicle text is overlapping
        int vehicleMakeModelColorLabelTopY = vehicleMakeModelColor.getTop();
        int washCodeLabelBottomY = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + vehicleMakeModelColorLabelTopY + "], Wash Code Bottom Y [" + washCodeLabelBottomY + "]");

        // if there is an issue with the label overlapped, then hide it
        if (washCodeLabelBottomY > vehicleMakeModelColorLabelTopY) {
            // A hidden vehicle label has no effect, so an overlap measured before the vehicle
            // details arrive changes nothing.
            if (vehicleMakeModelColor.getVisibility() == View.VISIBLE) {
                thankYou.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by the Yes button of the finished dialog and the OK button of the completion dialog,
     * so both clear the stored record before leaving.
     */
    private void displayNextView(){
        Log.i("INFO", "Display Next View...");
        // clean up the stored preferences if completed successfully
        resetStoredParameters();
        // go to the summary screen
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Writes empty or zero values for every key of the record instead of removing the keys. An
     * empty wash code is what onViewCreated treats as no stored code. The user name and review
     * counters are left untouched.
     */
    private void resetStoredParameters(){
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE", "");
        editor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");
        // commit writes synchronously, so the record is already cleared when the next screen is
        // shown.
        editor.commit();
    }

    private void displayWashCodeErrorAlert(String errorMessageToDisplay){
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessageToDisplay + "]");
        // The network callbacks call this only while an activity is attached. The fallback order
        // is context, then the activity, then AppManager.
        Context pageContext = context;
        // if page context does not exist, use this activity instead
        if (pageContext == null) {
            // use app manager if the activity is not available
            if (getActivity() == null) {
                // AppManager.getInstance() is assigned to a Context here, so the dialog can still
                // be built when both the stored context and the activity are gone.
                pageContext = AppManager.getInstance();
            } else {
                pageContext = getActivity();
            }
        }
        // show the alert with the appropriate error message and allow user to close page or contact support
        AlertDialog alert = new AlertDialog.Builder(pageContext).create();

        alert.setTitle("Oops!");
        alert.setMessage(errorMessageToDisplay);
        // Cancel opens the summary screen without clearing the stored record, so a code that was
        // already stored is restored on the next visit.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // take user to wash summary page
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // dismiss alert and go to the contact us section
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // attempt to contact the support
                contactSupport();
            }
        });
        alert.show();
    }

    /**
     * The styles value email opens an email chooser addressed to the configured address. Any other
     * value, including a missing one, opens the dialer with the configured phone number.
     */
    private void contactSupport(){
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");
        if (!contactUsMethod.isEmpty() && (contactUsMethod.equals("email"))) {
            String sContactUsEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            // create the send intent
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/email");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sContactUsEmailAddress});

            // add the message with device details (also adding some spaces at top so user can enter their message before the details)
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" + "-------------------------------------" + "\n" + "To help us debug issues:" + "\n" +
                    Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.0");
            // createChooser makes the user pick an email app each time instead of using a
            // remembered default.
            startActivity(Intent.createChooser(sendIntent, "Send Email"));
        } else {
            String sContactUsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // create the dial intent
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call, so no call permission is needed.
            dialIntent.setData(Uri.parse("tel:" + sContactUsPhoneNumber));
            startActivity(dialIntent);
        }
    }

    /**
     * Both onViewCreated and the code response can call this. The null check keeps a second call
     * during polling from starting a second timer.
     */
    private void setupStatusCheckTimer(){
        Log.i("INFO", "Setup Status Check Timer");
        if (timer == null) {
            // The task runs on the Timer's own background thread. getTransactionStatus only queues
            // a request, and the response is handled on the UI thread in
            // processTransactionStatusUpdate.
            timer = new Timer();
            // setup timer
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // set timer to start after 1.5 seconds, and keep running at an interval of 1.5 seconds
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Safe to call when no timer exists. onDetach and the completion handler both call it.
     */
    private void stopStatusCheckTimer(){
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            // cancel timer
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // setupStatusCheckTimer will create a new one.
            timer = null;
        }
    }

    /**
     * Poll answers that arrive after the fragment has lost its activity are dropped. The dialog,
     * the timer stop and the button change all run on the UI thread because they touch views.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse){
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    String sTransactionComplete = jsonResponse.optString("transactionComplete");

                    // Any transactionComplete value other than Y, including a missing field,
                    // leaves the screen waiting for the next poll. On Y the dialog is shown and
                    // polling stops, so ticks scheduled after this point send no more requests.
                    if (sTransactionComplete.equals("Y")) {

                        // get the user's first name for personalization
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String userFirstName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");
                        String transactionCompleteMessage = userFirstName.isEmpty() ? "Your member wash is now complete. Thank you for your visit!" : "Your member wash is now complete. Thank you for your visit, " + userFirstName + "!";

                        // display alert with custom parameters
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setTitle("Transaction Complete!");
                        alert.setMessage(transactionCompleteMessage);
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alert.show();

                        // stop status check timer
                        stopStatusCheckTimer();

                        // change text from "start cleaning" to "finished"
                        finishedButton.setText("Finished");
                        // Enabling the button lets the user leave through the finished dialog even
                        // if they dismiss the completion dialog without using it.
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Builds a GET request from the stored email and location, today's local date and several
     * argument values. On success it fills the shared fields, redraws the screen, starts polling
     * when needed and stores the record for later restoring. On any failure it shows the error
     * alert while an activity is attached.
     */
    private void getCarWashCode(final String carWashProgramId, String carWashServiceId){
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");

        // get the current email address and location ID from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        // The date is sent as yyyy-MM-dd in the device's time zone, so near midnight it follows
        // the phone's calendar day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = simpleDateFormat.format(new Date());

        // get the plan ID passed from another page
        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // This method reads the arguments map without a null check. String concatenation turns any
        // absent value into the text null in the query.
        String carWashMemberPlanId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");
        String carWashMemberVehiclePlanId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_PLAN_ID");

        // get the vehicle ID passed from another page
        final String carWashMemberVehicleId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");

        // get the pre-authorization amount passed from another page
        String preAuthorizationAmount = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_PRE_AUTHORIZATION_AMOUNT");

        // get the discount club and its order reference ID passed from another page
        String carWashMemberDiscountClub = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String carWashMemberDiscountClubOrderReferenceId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        // Unlike the other optional values, this one defaults to an empty string, so its query
        // parameter is empty rather than the text null when absent.
        String carWashMemberExtrasOrderReferenceId = "";
        // Only the email is URL-encoded in the query. The IDs, the amount and the other values are
        // added as given.
        if (parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) {
            // extras order reference ID to pass to web service (optional)
            carWashMemberExtrasOrderReferenceId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        }

        // invoke web service to get car wash member club wash code
        String url = "https://www.carwash-portal.example/ws/mobile/getcarwashcodemember.php?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&programid=" + carWashProgramId + "&serviceid=" + carWashServiceId +
                "&localtime=" + localTime + "&planid=" + carWashMemberPlanId + "&vehicleid=" + carWashMemberVehicleId +
                "&preauthamount=" + preAuthorizationAmount + "&discountclub=" + carWashMemberDiscountClub +
                "&discountcluborderid=" + carWashMemberDiscountClubOrderReferenceId + "&vehicleplanid=" + carWashMemberVehiclePlanId + "&extrasorderid=" + carWashMemberExtrasOrderReferenceId;

        // A missing "error", "washCode", "barcodeValue" or "transactionId" field throws
        // JSONException. The placeholder stays, nothing is stored and the error alert is shown.
        Listener<JSONObject> jsonObjectListener = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jso) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + jso.toString() + "]");

                try {
                    // check if the response has an error condition
                    boolean error = jso.getBoolean("error");
                    if (error){
                        String errorMessage = jso.getString("errorMessage");
                        // Nothing is shown once the user has left the screen.
                        if (getActivity() == null) {
                            return;
                        }
                        // An error response shows the server's message and stores nothing, so the
                        // placeholder stays and the next visit requests again.
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        // get the new wash code and timestamp fields
                        final String washCode = jso.getString("washCode");
                        final String barcodeValue = jso.getString("barcodeValue");
                        final String transactionId = jso.getString("transactionId");

                        // update the wash code label
                        if (getActivity() != null) {
                            // The record written below reads washCodeTimestampUTC and
                            // sPreAuthorizationTransactionId from the fields, so they must be set
                            // first. Volley delivers responses on the UI thread, where
                            // runOnUiThread runs the runnable at once.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        } else {
                            // Without an activity the fields are still set directly, so the stored
                            // record below gets the new timestamp and transaction ID.
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // if the transaction ID is valid, then setup a status check that will kick in 1.5 seconds from now
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null){
                            // The first poll runs 1.5 seconds after this. After the user has left,
                            // the stored transaction ID starts it when the code is shown again.
                            setupStatusCheckTimer();
                        }

                        // store the wash code details
                        HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        // The extras are stored in their serialized argument form, or as an empty
                        // string when absent, which is the form onViewCreated deserializes when it
                        // restores the code.
                        String sSerializedProgramExtras = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // use editor to store values in device shared preferences
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE", washCode);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE", barcodeValue);
                        editor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS", sSerializedProgramExtras);
                        // The vehicle ID is stored directly from the arguments, not from
                        // sVehicleId, so it keeps whatever the calling screen passed.
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", carWashMemberVehicleId);

                        // increment the review prompt interaction counters for any program other than the vacuum program
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // get the number of interactions, then update the shared preferences
                            int reviewPromptInteractionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            // Both review prompt counters grow by one for each code issued, for
                            // example from 2 to 3. This test uses contains, so any program ID with
                            // vacuum in it is skipped, while the finished button checks for an
                            // exact match.
                            editor.putInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", reviewPromptInteractionCount + 1);
                            int googleReviewPromptInteractionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            editor.putInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewPromptInteractionCount + 1);
                        }
                        // One commit writes the record and the counters together.
                        editor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    // A parse failure shows the generic message only while an activity is
                    // attached, and nothing is stored.
                    if (getActivity() != null) {
                        displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                    }
                }
            }};

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + volleyError.getMessage() + "]");
                // Network failures after the user has left are only logged. Otherwise the generic
                // error alert is shown.
                if (getActivity() == null) {
                    return;
                }
                // display the error to the user
                String errorMessageToDisplay = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";

                displayWashCodeErrorAlert(errorMessageToDisplay);
            }
        };

        // The retry policy set below has a retry count of -1. DefaultRetryPolicy allows no retry
        // after the first failure, so the code request is never sent again on its own.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, jsonObjectListener, errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Every request in this class sends the AppManager access token in this custom
                // header.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // set tag to decline caching
        jsonObjectRequest.setShouldCache(false);

        // set network retry policy
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // add request to queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts the current transaction ID as a JSON body under the key id. The timer thread calls
     * this every 1.5 seconds, and failures are only logged, so the next tick simply asks again.
     */
    private void getTransactionStatus(){
        Log.i("INFO", "Get Transaction Status");

        Map<String, String> jsonParams = new HashMap<String, String>();
        // The field is read at each tick, so polling always asks about the most recently received
        // or restored transaction.
        jsonParams.put("id", sPreAuthorizationTransactionId);

        // This request goes to a different service path from the code and vehicle requests, and
        // sends its parameter in the body rather than the query.
        String url = "https://www.carwash-portal.example/ws/exacta/gettransactionstatus.php";

        Listener<JSONObject> jsonObjectListener = new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jso) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jso.toString() + "]");

                // process the transaction status response
                processTransactionStatusUpdate(jso);
            }};

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // No alert and no timer change here. A failed poll is followed by the next
                // scheduled one.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        // The retry policy below gives up on a poll after Volley's default timeout and disables
        // resending, so polls do not pile up behind a slow response.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams), jsonObjectListener, errorListener) {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }};

        // set tag to decline caching
        jsonObjectRequest.setShouldCache(false);

        // set network retry policy
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // add request to queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + jsonParams.toString() +"]");
    }

    /**
     * Fetches make, model, colour and plate for sVehicleId, then shows them in either the top pair
     * or the bottom pair of labels, chosen by a styles flag. If any of the five fields is missing,
     * getString throws and the labels stay hidden. The ID is added to the query unencoded, and an
     * empty ID still sends the request.
     */
    private void getVehicleDetails(){
        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + sVehicleId + "]");

        String url = "https://www.carwash-portal.example/ws/mobile/getvehicledetails.php?id=" + sVehicleId;

        Listener<JSONObject> jsonObjectListener = new Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject jso) {
                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + jso.toString() + "]");

                try {
                    // get the vehicle field values
                    final String sMake = jso.getString("make");
                    final String sModel = jso.getString("model");
                    final String sColor = jso.getString("color");
                    final String sLicensePlateNumber = jso.getString("licensePlateNumber");
                    final String sLicensePlateStateCode = jso.getString("licensePlateStateCode");
                    Log.i("INFO", "Make [" + sMake + "], Model [" + sModel + "], Color [" + sColor + "], License Plate Number [" + sLicensePlateNumber + "], State Code [" + sLicensePlateStateCode + "]");

                    // update the vehicle labels
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("INFO", "UI Thread Run Method");

                                // update the vehicle details that will display (either at top of screen under barcode or at bottom under other labels, based on setting)
                                String sDisplayVehicleInfoUnderBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfoUnderBarcode");
                                // For example, plate ABC123 with state code TX gives "Plate #
                                // ABC123 (TX)". An empty state code gives "Plate # ABC123".
                                String sFormattedLicensePlateNumber = "Plate # " + (sLicensePlateStateCode.isEmpty() ? sLicensePlateNumber : (sLicensePlateNumber + " (" + sLicensePlateStateCode + ")" ));
                                // The parts are joined with single spaces, so an empty part leaves
                                // a double space in the text.
                                String sFormattedMakeModelColor = sMake + " " + sModel + " " + sColor;

                                // toggle the labels that will be displayed
                                if (sDisplayVehicleInfoUnderBarcode.equals("Y")){
                                    licensePlateNumberUnderTopBarcode.setVisibility(View.VISIBLE);
                                    licensePlateNumberUnderTopBarcode.setText(sFormattedLicensePlateNumber);
                                    vehicleMakeModelColorUnderTopBarcode.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColorUnderTopBarcode.setText(sFormattedMakeModelColor);
                                } else {
                                    // Only this bottom pair takes part in checkSmallScreenLayout.
                                    // That check runs next, so the thank you text can make room
                                    // for the labels just shown.
                                    licensePlateNumber.setVisibility(View.VISIBLE);
                                    licensePlateNumber.setText(sFormattedLicensePlateNumber);
                                    vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                    vehicleMakeModelColor.setText(sFormattedMakeModelColor);
                                }

                                // check if small screen layout needs to be performed
                                checkSmallScreenLayout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }};

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + volleyError.getMessage() + "]");
            }
        };

        // No retry policy is set on this request, so Volley's default policy applies, unlike the
        // two other requests.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, jsonObjectListener, errorListener) {
            @Override
            @SuppressWarnings("unchecked")
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }};

        // set tag to decline caching
        jsonObjectRequest.setShouldCache(false);

        // add request to queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
