/*
 * Shows the wash code the user has bought, with an optional barcode image, and guides them until
 * they confirm they are finished. onViewCreated takes its values from the fragment arguments, then
 * lets any purchase stored in SharedPreferences override them. When nothing is stored, it asks the
 * web service for a new code, through either the plain path or the transaction-id
 * pre-authorization path. Each success handler fills the shared fields, calls refreshView and
 * writes the same values to SharedPreferences so the screen can be restored later. The
 * pre-authorization path also starts a Timer that polls the transaction status until
 * processTransactionStatusUpdate sees completion. Confirming "Finished" clears the stored values
 * and returns to the services fragment.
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
import com.ixtaren.IxtaRenCarWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold the state shared between onViewCreated, the network callbacks, the Timer
 * thread and refreshView. refreshView only renders what these fields already hold, so they must be
 * set before it runs.
 */
public class CarWashServicesWashCodeFragment extends Fragment {

    /**
     * Set when the fragment is attached and cleared to null in onDetach. It is the context used to
     * build dialogs and Picasso requests, so work that runs after detach must not rely on it.
     */
    Context context;

    /**
     * The window brightness saved in onStart before any override, so that onStop can put it back.
     */
    float currentScreenBrightness;

    /**
     * Its visibility comes from the "displayWashBarcode" style setting, except that the "sonnys"
     * POS type always makes it visible.
     */
    ImageView barcodeImageViewTopScreen;

    /**
     * Disabled while a transaction id is waiting for completion. processTransactionStatusUpdate
     * enables it again and relabels it "Finished".
     */
    Button finishedButton;

    TextView programName;
    TextView thankYou;
    TextView washCodeValue;
    TextView freeVacuumCodeValue;
    TextView washCodeTimestamp;

    /**
     * Service, program and display values. Defaults are set first, then argument values, then
     * stored values when a stored wash code exists; the success handlers persist these same
     * fields.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Holds "....." until a code arrives from the web service or is restored from storage.
     */
    String sWashCode;
    String sFreeVacuumCode;
    String sBarcodeValue;
    /**
     * Defaults to "code39". The value "qrcode" makes refreshView use a different image endpoint
     * and keep the image square.
     */
    String sBarcodeType;
    /**
     * Kept as text and parsed with Double.valueOf in the image callback, so it must hold a number.
     * Values below 0.9 shrink the barcode image.
     */
    String sBarcodePercentWidth;
    String sPosType;
    /**
     * Milliseconds since the epoch when the code was obtained. Zero means no code yet and hides
     * the timestamp label.
     */
    long washCodeTimestampUTC;

    /**
     * Not null only while status polling is active. setupStatusCheckTimer uses that to refuse a
     * second timer.
     */
    Timer timer;

    /**
     * Starts empty, so refreshView can iterate it before any extras are known. It is replaced from
     * the arguments or from the stored JSON.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();

    /**
     * Either overload may be the one the platform calls, depending on its level. Both route to
     * onAttachToContext, so whichever runs sets the context field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * The Activity overload used by older platforms. It stores the activity as the context in the
     * same way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
    }

    /**
     * Inflates with attachToRoot false, because the framework adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");
        View rootView = inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
        return rootView;
    }

    /**
     * Does all setup, in order: read arguments, override with stored state, set instructions and
     * the button, request or resume a code, apply style colours, animate, then check for overlap
     * once layout is done.
     */
    @SuppressWarnings({"unchecked", "unused"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

        // The arguments bundle must exist, because getArguments is called without a check. The map
        // itself may be missing, and every later use tests it for null.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String carWashLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");

        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso loads the logo asynchronously, so the view may be empty at first.
        Picasso.with(context).load(carWashLogoUrl).into(logoImageView);

        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_services_barcode_top_screen);

        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // Only the exact value "Y" shows the image; an empty value or any other text hides it. The
        // POS type branch below can still force it visible.
        int barcodeImageViewTopScreenVisibility = (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(barcodeImageViewTopScreenVisibility);

        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code);

        // Defaults for when the arguments carry no map or lack a key. The program id starts as ""
        // rather than null because the Finished dialog calls equals on it.
        sWashCode = ".....";
        sCarWashProgramId = "";
        sFreeVacuumCode = "";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        String sOrderReferenceId = "";
        String sTransactionId = "";
        // When the map is present its values replace the defaults. POS type, barcode type and
        // width fall back to the same defaults as above if their keys are missing, so they are
        // never null afterwards.
        if(null != parametersMap) {
            sCarWashServiceId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME");
            sOrderReferenceId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_ORDER_REFERENCE_ID");

            sTransactionId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID");

            sPosType = (null == parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE")) ? "" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_POS_TYPE");
            sBarcodeType = (null == parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_TYPE")) ? "code39" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = (null == parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_PERCENT_WIDTH")) ? "0.9" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_BARCODE_PERCENT_WIDTH");

            String programExtrasJSONString = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS");
            // Extras are deserialized only when the key is present; otherwise the list stays
            // empty.
            if(null != programExtrasJSONString) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(programExtrasJSONString);
            }
        }

        // Reads the purchase the success handlers stored. resetStoredParameters clears it when the
        // user finishes.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String currentlyStoredWashCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE", "");
        String currentlyStoredFreeVacuumCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String currentlyStoredBarcodeValue = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_PURCHASE", "");
        long currentlyStoredTimestamp = sharedPreferences.getLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        String currentlySelectedCarWashServiceId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", "");
        String currentlySelectedCarWashProgramId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", "");
        String currentlySelectedCarWashProgramName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        String currentlyStoredPosType = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        String currentlyStoredBarcodeType = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39");
        String currentlyStoredBarcodePercentWidth = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9");
        String currentlySelectedCarWashProgramExtras = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // A non-empty stored code means an earlier purchase was never finished. Every stored value
        // then replaces the argument values, and no new code is requested, so reopening this
        // screen shows the same code. Stored extras replace the argument extras only when they are
        // non-empty.
        if(!currentlyStoredWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + currentlyStoredWashCode + "], Barcode Value [" + currentlyStoredBarcodeValue + "], Program ID [" + currentlySelectedCarWashProgramId + "], Program Name [" + currentlySelectedCarWashProgramName + "]");
            sWashCode = currentlyStoredWashCode;
            sFreeVacuumCode = currentlyStoredFreeVacuumCode;
            sBarcodeValue = currentlyStoredBarcodeValue;
            washCodeTimestampUTC = currentlyStoredTimestamp;
            sCarWashServiceId = currentlySelectedCarWashServiceId;
            sCarWashProgramId = currentlySelectedCarWashProgramId;
            sCarWashProgramName = currentlySelectedCarWashProgramName;
            sPosType = currentlyStoredPosType;
            sBarcodeType = currentlyStoredBarcodeType;
            sBarcodePercentWidth = currentlyStoredBarcodePercentWidth;

            if(!currentlySelectedCarWashProgramExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(currentlySelectedCarWashProgramExtras);
            }
        }

        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        // When the map exists, the time-charge key must be present, because equals is called on it
        // directly. The POS type branches below run afterwards and can replace this text.
        if(parametersMap != null) {
            String timeCharge = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE");
            if(timeCharge.equals("Y")) {
                instructions.setText("Please have the cashier scan this code");
            }
        }

        // The POS type decides the instructions text. Every listed type except "sonnys" enlarges
        // the code text to 30 dp converted to pixels, while "sonnys" instead forces the barcode
        // image visible. An unknown or empty type keeps the layout's text and size.
        if(!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }else if(!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // A non-empty "washCodeInstructionsIcs" style value replaces the built-in ics text.
            String icsInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText((icsInstructions.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : icsInstructions));
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }else if(!sPosType.isEmpty() && "sonnys".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        }else if(!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }else if(!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }else if(!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
            instructions.setText("Please scan or enter code at kiosk");
            washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
        }

        thankYou = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
        programName = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);

        freeVacuumCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code_timestamp);

        finishedButton = (Button) view.findViewById(R.id.button_car_wash_services_finished);
        // Asks for confirmation before clearing the purchase, because leaving the screen after
        // "Yes" throws the stored code away.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog confirmationDialog = new AlertDialog.Builder(context).create();

                String alertTitle;
                String alertMessage;

                // The title and message are chosen in this order: time charge "Y" first, then
                // program id "vacuum", then a plain wash. For example, time charge "N" with
                // program id "vacuum" gives "Finished Your Vacuum?". Without a map, only the
                // program id is checked.
                if(null != parametersMap) {
                    String timeCharge = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE");
                    alertTitle = ((timeCharge.equals("Y")) ? "Cashier Finished?" : (sCarWashProgramId.equals("vacuum")) ? "Finished Your Vacuum?" : "Finished Your Wash?");
                    alertMessage = ((timeCharge.equals("Y")) ? "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen." : (sCarWashProgramId.equals("vacuum")) ? "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code." : "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.");

                }else {
                    alertTitle = (sCarWashProgramId.equals("vacuum") ? "Finished Your Vacuum?" : "Finished Your Wash?");
                    alertMessage = (sCarWashProgramId.equals("vacuum") ? "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code." : "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.");
                }

                // Each style value replaces its own default only when non-empty, so a custom title
                // can appear with the built-in message.
                String programStyleTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                String programStyleMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");

                confirmationDialog.setTitle(programStyleTitle.isEmpty() ? alertTitle : programStyleTitle);
                confirmationDialog.setMessage(programStyleMessage.isEmpty() ? alertMessage : programStyleMessage);
                confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                // "Yes" calls displayNextView, which clears the stored purchase before changing
                // screens, so the next visit requests a fresh code.
                confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
                confirmationDialog.show();
            }
        });

        // A transaction id means payment completes elsewhere. The button text changes here and the
        // button stays disabled until the status poll reports completion.
        boolean hasTransactionId = (sTransactionId != null && !sTransactionId.isEmpty());
        if(hasTransactionId) {
            if(null != parametersMap) {
                String timeCharge = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TIME_CHARGE");
                finishedButton.setText(timeCharge.equals("Y") ? "Show Phone to Cashier" : "Start Cleaning");
            }else {
                finishedButton.setText("Start Cleaning");
            }
        }

        finishedButton.setEnabled(!hasTransactionId);

        // A code is requested only when nothing was restored. If a transaction id is present, the
        // pre-authorization path is used, which also starts status polling. Otherwise the order
        // reference id is sent as the order id. A restored code with a transaction id resumes the
        // status polling.
        if(currentlyStoredWashCode.isEmpty()) {
            if(sTransactionId != null && !sTransactionId.isEmpty()) {
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, sTransactionId);
            }else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, sOrderReferenceId);
            }
        }else if(hasTransactionId) {
            setupStatusCheckTimer();
        }

        // Looks up the same view id as the instructions view above, so both references point to
        // one TextView.
        TextView carWashInstructions = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);
        String programStyleTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // The colour is applied only when the style value contains "rgb", and
        // AppManager.getColorWithRGB parses it. Otherwise the layout colours stay as they are.
        if(!(programStyleTextColor.isEmpty()) && programStyleTextColor.indexOf("rgb") >= 0) {
            int labelTextColor = AppManager.getInstance().getColorWithRGB(programStyleTextColor);
            thankYou.setTextColor(labelTextColor);
            carWashInstructions.setTextColor(labelTextColor);
            programName.setTextColor(labelTextColor);
            washCodeValue.setTextColor(labelTextColor);
        }

        String buttonBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String programStyleButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // Each gradient end must be non-null, not the literal text "null", non-empty and contain
        // "rgb". A gradient is used only when both ends pass.
        boolean includesTopLeftRgbColorValue = (buttonBackgroundColorTopLeft != null && !("null".equals(buttonBackgroundColorTopLeft)) && !(buttonBackgroundColorTopLeft.isEmpty()) && buttonBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean includesBottomRightRgbColorValue = (buttonBackgroundColorBottomRight != null && !("null".equals(buttonBackgroundColorBottomRight)) && !(buttonBackgroundColorBottomRight.isEmpty()) && buttonBackgroundColorBottomRight.indexOf("rgb") >= 0);

        // The two-colour top-to-bottom gradient takes priority, then the single
        // "carWashMembershipButtonColor" fill. If neither is usable, the button keeps its layout
        // background. Both drawables use an 8 dp corner radius.
        if(includesTopLeftRgbColorValue && includesBottomRightRgbColorValue) {
            int[] colors = new int[2];
            colors[0] = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorTopLeft);
            colors[1] = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorBottomRight);
            GradientDrawable shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            shapeDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shapeDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(shapeDrawable);
        }else if(!(programStyleButtonColor.isEmpty()) && programStyleButtonColor.indexOf("rgb") >= 0) {
            int labelButtonColor = AppManager.getInstance().getColorWithRGB(programStyleButtonColor);
            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            shapeDrawable.setShape(GradientDrawable.RECTANGLE);
            shapeDrawable.setColor(labelButtonColor);
            finishedButton.setBackground(shapeDrawable);
        }

        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // One slide-in-left Animation instance is shared by three views, so they move together.
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        logoImageView.startAnimation(slideInTopFadeInAnimation);
        thankYou.startAnimation(slideInLeftFadeInAnimation);
        programName.startAnimation(slideInLeftFadeInAnimation);
        carWashInstructions.startAnimation(slideInLeftFadeInAnimation);
        finishedButton.startAnimation(slideInBottomFadeInAnimation);

        final RelativeLayout contentContainer = (RelativeLayout) view.findViewById(R.id.container_car_wash_services_wash_code);
        // View positions are known only after layout, so the overlap check waits for the first
        // global layout. It then removes the listener so the check runs once.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSmallScreenLayout();
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * refreshView runs on every start, so the screen shows the current fields and the old-code
     * check is repeated each time.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
        super.onStart();

        refreshView();

        WindowManager.LayoutParams windowLayoutParameters = getActivity().getWindow().getAttributes();
        // The current brightness is saved before any change, so onStop restores the value the
        // window had before this screen.
        currentScreenBrightness = windowLayoutParameters.screenBrightness;

        String displayBarcodeStyleSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // Full brightness is set only when barcodes are displayed. The saved value is restored in
        // onStop either way.
        if((displayBarcodeStyleSetting.isEmpty() || !(displayBarcodeStyleSetting.equals("Y")))) { return; }

        windowLayoutParameters.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getActivity().getWindow().setAttributes(windowLayoutParameters);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
        super.onStop();

        WindowManager.LayoutParams windowLayoutParameters = getActivity().getWindow().getAttributes();
        windowLayoutParameters.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(windowLayoutParameters);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
        super.onDetach();
        // The context is cleared on detach. displayWashCodeErrorAlert then returns without showing
        // anything.
        context = null;
        // Stops polling so the Timer thread stops sending status requests once the fragment has no
        // host.
        stopStatusCheckTimer();
    }

    /**
     * Copies the fields into the views. It is called from onStart and after each code response,
     * and it loads the barcode image and checks the code's age.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String selectedProgramExtras = "";
        // Extra names are joined after the program name. For example, program "Deluxe" with extras
        // "Wax" and "Tire Shine" shows "Deluxe (+ Wax, Tire Shine)", and no extras shows just
        // "Deluxe".
        if(!selectedCarWashExtras.isEmpty()) {
            ArrayList<String> carWashExtraNames = new ArrayList<>();
            for(CarWashExtraItem itemObject : selectedCarWashExtras) {
                carWashExtraNames.add(itemObject.getExtraName());
            }
            selectedProgramExtras = TextUtils.join(", ", carWashExtraNames);
        }

        String programNameText = (selectedProgramExtras.isEmpty()) ? sCarWashProgramName : sCarWashProgramName + " (+ " + selectedProgramExtras + ")";
        programName.setText(programNameText);

        washCodeValue.setText(sWashCode);

        // The free vacuum label is hidden when the code is empty. The pre-authorization path never
        // sets this field, so there it stays at its default or restored value.
        if(sFreeVacuumCode.isEmpty()) {
            freeVacuumCodeValue.setVisibility(View.GONE);
        }else {
            String freeVacuumCodeText = "Free Vacuum " + sFreeVacuumCode;
            freeVacuumCodeValue.setText(freeVacuumCodeText);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
        }

        String displayBarcodeStyleSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // The image is requested only when the style setting is "Y" and a barcode value exists, so
        // a forced-visible view with no value keeps whatever it already shows.
        if(!(displayBarcodeStyleSetting.isEmpty()) && displayBarcodeStyleSetting.equals("Y") && !(sBarcodeValue.isEmpty())) {
            // The barcode value and type are appended to the query as they are. The qrcode branch
            // instead uses the app id and the value.
            String sBarcodeImageUrl = "https://www.carwash-portal.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            if(sBarcodeType.equals("qrcode")) {
                sBarcodeImageUrl = "https://www.carwash-portal.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
            }

            Log.i("INFO", "Barcode Image URL [" + sBarcodeImageUrl + "]");

            // The placeholder shows while the image loads. The callback resizes the view only
            // after a successful load.
            Picasso.with(context).load(sBarcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");
                    // Widths below 0.9 shrink the view to that fraction of the window width. For
                    // example, 0.5 on a 1080-pixel window gives 540 pixels, and a qrcode also gets
                    // a height of 540 to stay square. A width of 0.9 or more keeps the layout
                    // size.
                    if(Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int windowWidth = displayMetrics.widthPixels;

                        int updatedImageWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);

                        Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedImageWidth + "]");
                        barcodeImageViewTopScreen.getLayoutParams().width = updatedImageWidth;

                        if(sBarcodeType.equals("qrcode")) {
                            barcodeImageViewTopScreen.getLayoutParams().height = updatedImageWidth;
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

        Log.i("INFO", "Display Barcode [" + displayBarcodeStyleSetting + "], Barcode Value [" + sBarcodeValue + "]");

        if(washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);

            // The time is formatted with the device's default locale and time zone in "d MMM yyyy
            // 'at' h:mm a" form, and the same text is reused in the old-code alert.
            String timestampDisplayText = new SimpleDateFormat("d MMM yyyy 'at' h:mm a").format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + timestampDisplayText);

            // Current time in milliseconds, compared with the stored creation time below.
            double currentTimestampUTC = System.currentTimeMillis();
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours. refreshView runs from
            // onStart, so this alert appears each time an older code's screen starts.
            if(currentTimestampUTC > (washCodeTimestampUTC + (6 * 60 * 60 * 1000))) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + timestampDisplayText + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        }else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the thank-you text when the code's bottom edge falls below the timestamp's top edge
     * while the timestamp is visible. For example, a code bottom of 820 and a timestamp top of 790
     * overlap, so the text is hidden. It runs once, after the first layout.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");
        int timestampTopYValue = washCodeTimestamp.getTop();
        int washCodeBottomYValue = washCodeValue.getBottom();

        Log.i("INFO", "Global Layout Complete... Wash Code Timestamp Label Top Y [" + timestampTopYValue + "], Wash Code Bottom Y [" + washCodeBottomYValue + "]");

        if(washCodeBottomYValue > timestampTopYValue && washCodeTimestamp.getVisibility() == View.VISIBLE) {
            thankYou.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the stored purchase before navigating, so the services screen and later visits start
     * without a restorable code. The host must be a TabsActivity because of the cast.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        resetStoredParameters();
        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    /**
     * Writes empty values for every key the plain-path success handler writes. Restore happens
     * only when the stored code is non-empty, and both success handlers rewrite barcode type and
     * width along with the code, so these empty values are never read back as barcode settings.
     * The review counters are left untouched. commit writes at once, before navigation.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_PURCHASE", "");
        sharedPreferencesEditor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0);
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        sharedPreferencesEditor.commit();
    }

    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");
        // An error that arrives after the screen left has no window to show it on.
        if(getActivity() == null) { return; }
        // Prefers the attached context and otherwise uses the activity.
        Context dialogContext = ((this.context != null) ? this.context : ((getActivity() == null) ? AppManager.getInstance() : getActivity()));

        AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        // "Cancel" returns to the services fragment without calling resetStoredParameters; a
        // failed request stores nothing in the first place.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * Only the exact method "email" opens the email chooser; an empty value or anything else opens
     * the dialer. ACTION_DIAL fills in the support number but lets the user place the call.
     */
    private void contactSupport() {
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if(contactUsMethod.isEmpty() || !(contactUsMethod.equals("email"))) {
            String phoneNumberString = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            Intent callSupportIntent = new Intent(Intent.ACTION_DIAL);
            callSupportIntent.setData(Uri.parse("tel:" + phoneNumberString));
            startActivity(callSupportIntent);
        }else {
            String emailAddressString = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent emailSupportIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailSupportIntent.setType("text/email");
            emailSupportIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddressString});
            // The body starts with blank lines for the user's message, then device maker, model,
            // Android release and the fixed version text "1.0".
            emailSupportIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v" + "1.0");
            startActivity(Intent.createChooser(emailSupportIntent, "Send Email"));
        }
    }

    /**
     * Only one timer may exist; a second call, or a call after the fragment was detached, returns
     * without scheduling. The first status request runs 1500 ms after setup, then one runs every
     * 1500 ms until stopStatusCheckTimer.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if(timer != null || getActivity() == null) { return; }

        timer = new Timer();

        // TimerTask.run executes on the Timer's own background thread, not the UI thread.
        // getTransactionStatus only queues a request, and any UI work happens later in
        // processTransactionStatusUpdate on the UI thread.
        TimerTask timerTask = new TimerTask() {
            public void run() {
                getTransactionStatus();
            }
        };

        timer.schedule(timerTask, 1500, 1500);
    }

    /**
     * cancel stops future runs. A request already queued can still answer, which is why
     * processTransactionStatusUpdate checks getActivity. Setting the field to null lets
     * setupStatusCheckTimer create a timer again.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns when the fragment is detached. Otherwise it moves to the UI thread and acts only
     * when "transactionComplete" is "Y". Any other value or a missing key does nothing, so polling
     * continues.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        if(getActivity() == null) { return; }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.i("INFO", "UI Thread Run Method");
                if(jsonResponse.optString("transactionComplete").equals("Y")) {
                    // The amounts are read as text and parsed later with Double.valueOf, so a
                    // completed response must carry numeric values for all five fields.
                    String totalAmount = jsonResponse.optString("totalAmount");
                    String chargeAmount = jsonResponse.optString("chargeAmount");
                    String accountBalance = jsonResponse.optString("accountBalance");
                    String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                    String couponAmount = jsonResponse.optString("couponAmount");

                    String alertDescription = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated, couponAmount);

                    // The dialog's OK button calls displayNextView, so the stored purchase is
                    // cleared only after the user acknowledges the result.
                    AlertDialog confirmationDialog = new AlertDialog.Builder(context).create();
                    confirmationDialog.setTitle("Transaction Complete!");
                    confirmationDialog.setMessage(alertDescription);
                    confirmationDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    confirmationDialog.show();

                    ((TabsActivity) getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                    // The timer is stopped after the dialog is shown, so later poll responses no
                    // longer arrive to open a second one.
                    stopStatusCheckTimer();

                    // The button becomes the way to leave the screen once payment is confirmed.
                    finishedButton.setText("Finished");
                    finishedButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Builds the completion message from three flags: balance used, coupon used and a charge still
     * due. Each amount is shown with the currency symbol and two decimals in US format. If no
     * charge is due and neither balance nor coupon was used, it returns an empty string.
     */
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated, String couponAmount) {
        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");
        String alertDescription = "";
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Balance counts as used when the before and after values differ, a coupon when its amount
        // is above zero, and a remaining charge when the charge is above zero.
        boolean accountBalanceUsed = (Double.valueOf(accountBalance).doubleValue() != Double.valueOf(accountBalanceUpdated).doubleValue());
        boolean couponUsed = (Double.valueOf(couponAmount) > 0D);
        boolean remainingBalanceToPay = (Double.valueOf(chargeAmount) > 0D);

        if(remainingBalanceToPay) {

            if(accountBalanceUsed && couponUsed) {
                double accountBalanceBeforePurchase = Double.valueOf(accountBalance);
                double accountBalanceAfterPurchase = Double.valueOf(accountBalanceUpdated);
                // The amount taken from the balance is before minus after. For example, 20.00
                // before and 12.50 after gives 7.50, shown with the remaining charge and the new
                // balance 12.50.
                double numberOfUnitsConsumed = accountBalanceBeforePurchase - accountBalanceAfterPurchase;

                alertDescription = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", numberOfUnitsConsumed) + " from your account balance to this order plus " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }else if(accountBalanceUsed) {
                double accountBalanceBeforePurchase = Double.valueOf(accountBalance);
                double accountBalanceAfterPurchase = Double.valueOf(accountBalanceUpdated);
                double numberOfUnitsConsumed = accountBalanceBeforePurchase - accountBalanceAfterPurchase;

                alertDescription = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", numberOfUnitsConsumed) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }else{
                if(couponUsed) {
                    alertDescription = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
                }else {
                    alertDescription = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
                }
            }

        }else {

            // No charge is due here, so the message says the order was fully covered. It shows the
            // starting balance and the order total rather than a computed difference.
            if(accountBalanceUsed && couponUsed) {
                alertDescription = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " plus the coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            }else if(accountBalanceUsed) {
                // The used amount shown is the order total, not the balance difference. The two
                // agree when the balance alone covered the order.
                alertDescription = "Starting Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + "\nBalance Used Today: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + "\nCurrent Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated));
            }else if(couponUsed) {
                // With neither balance nor coupon used and nothing charged, no branch matches and
                // the description stays empty.
                alertDescription = "Your coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed.";
            }

        }

        return alertDescription;
    }

    /**
     * Requests a new code for an order reference. The email is URL-encoded, while the location,
     * program and order values go into the query as they are. A success response updates the
     * fields, renders them and persists them; any failure shows the error alert.
     */
    private void getCarWashCode(String programId, String carWashServiceId, String orderReferenceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + carWashServiceId + "], Order Reference ID [" + orderReferenceId + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        // Only the device-local calendar date in yyyy-MM-dd form is sent, using the default time
        // zone.
        String localTimestamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        String url = "https://www.carwash-portal.example/ws/mobile/getcarwashcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmail) + "&programid=" + programId + "&orderid=" + orderReferenceId + "&localtime=" + localTimestamp;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");
                try {
                    // getBoolean and the getString calls throw JSONException when a key is
                    // missing, which sends the flow to the generic error alert. A successful
                    // response therefore needs error, washCode, freeVacuumCode and barcodeValue.
                    boolean responseContainsError = response.getBoolean("error");

                    if(responseContainsError) {
                        String errorMessage = response.getString("errorMessage");

                        displayWashCodeErrorAlert(errorMessage);

                    }else {
                        final String washCode = response.getString("washCode");
                        final String freeVacuumCode = response.getString("freeVacuumCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // Volley delivers responses on the main thread, and runOnUiThread runs its
                        // action at once when called from that thread. washCodeTimestampUTC
                        // therefore already holds the new time when it is stored below.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");
                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        }else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // The extras are stored as the raw JSON string from the arguments, so the
                        // restore path can deserialize them again. A missing map or key is stored
                        // as "", which the restore path skips.
                        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        String selectedProgramExtras = (null == parametersMap || null == parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS")) ? "" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS");

                        // Stores everything the restore path in onViewCreated reads, so reopening
                        // the screen shows this code without a new request.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE", washCode);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        sharedPreferencesEditor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_EXTRAS", selectedProgramExtras);

                        // The two review-prompt interaction counters each go up by one per
                        // purchased code. Program ids containing "vacuum" anywhere are skipped,
                        // which is a looser test than the equals check in the Finished dialog.
                        if(!(sCarWashProgramId.contains("vacuum"))) {
                            int yelpReviewInteractionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            yelpReviewInteractionCount++;
                            sharedPreferencesEditor.putInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewInteractionCount);

                            int googleReviewInteractionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            googleReviewInteractionCount++;
                            sharedPreferencesEditor.putInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewInteractionCount);
                        }

                        // commit writes synchronously, so the stored code exists before the user
                        // can leave the screen.
                        sharedPreferencesEditor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayWashCodeErrorAlert(errorMessage);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // With a null body this request is sent as GET. getHeaders adds the current access token
        // from AppManager each time the request is sent.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return parameters;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        // Caching is off so every call reaches the server. A maximum retry count of -1 leaves no
        // retry attempts, so a failure goes straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Works like getCarWashCode but sends the transaction id. It reads no free vacuum code and, on
     * success, starts status polling. Only one review counter goes up here, whatever the program.
     */
    private void getCarWashCodePreAuthorization(String programId, String carWashServiceId, String transactionId) {
        Log.i("INFO", "Get Car Wash Code Pre Authorization... Program ID [" + programId + "], Service ID [" + carWashServiceId + "], Transaction ID [" + transactionId + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        String localTimestamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        String url = "https://www.carwash-portal.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmail) + "&programid=" + programId + "&transactionid=" + transactionId + "&localtime=" + localTimestamp;

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + response.toString() + "]");
                try {
                    boolean responseContainsError = response.getBoolean("error");

                    if(responseContainsError) {
                        String errorMessage = response.getString("errorMessage");

                        displayWashCodeErrorAlert(errorMessage);

                    }else {
                        // Only washCode and barcodeValue are required here. A missing key throws
                        // JSONException and leads to the generic error alert.
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        }else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Polling starts only after the pre-authorization request returns a code.
                        // setupStatusCheckTimer ignores repeat calls while a timer exists, and
                        // calls after detach.
                        setupStatusCheckTimer();

                        // Persists the restore values. The free vacuum and extras keys are not
                        // written, so they keep their previous contents, which are empty after
                        // resetStoredParameters.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        int yelpReviewInteractionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                        yelpReviewInteractionCount++;

                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE", washCode);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        sharedPreferencesEditor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        sharedPreferencesEditor.putInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewInteractionCount);
                        sharedPreferencesEditor.commit();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayWashCodeErrorAlert(errorMessage);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return parameters;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Runs on the Timer thread every 1500 ms. The timer starts only when a transaction id came
     * from the arguments map, so the map is present here. The id is sent as the "id" field of a
     * JSON body.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String transactionId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_TRANSACTION_ID");

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("id", transactionId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                // The response goes straight to processTransactionStatusUpdate, which checks the
                // host and switches to the UI thread itself.
                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged and the timer keeps running, so a failed poll is followed
                // by the next one 1500 ms later.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        String transactionStatusApiUrlString = "https://www.carwash-portal.example/ws/exacta/gettransactionstatus.php";

        // A non-null JSON body makes this constructor send a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(transactionStatusApiUrlString, new JSONObject(postParametersMap), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return parameters;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        // No retries, as in the code requests. The 1500 ms polling acts as the retry, since each
        // tick sends a new request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + transactionStatusApiUrlString + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

}
