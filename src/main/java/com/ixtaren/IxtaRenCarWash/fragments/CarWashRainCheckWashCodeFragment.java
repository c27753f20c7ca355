/*
 * Shows a rain check wash code for one wash, with an optional barcode image, the program name,
 * instructions chosen by POS type and the creation time. On view creation it reads defaults, then
 * the argument map, then overrides all of them from SharedPreferences when a wash code was stored
 * earlier; only when nothing was stored does it request a new code over Volley, whose success
 * callback sets the fields, calls refreshView and persists the same keys. refreshView pushes the
 * program name, code, barcode and timestamp into the views and loads the barcode through Picasso.
 * Confirming Finished clears the stored keys and returns to the rain check screen, so the next
 * visit requests a fresh code. onStart raises the window brightness and onStop restores it.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashRainCheckWashCodeFragment extends Fragment {

  // UI
  TextView programName, washCodeValue, thankYou, washCodeTimestamp;
  /**
   * Visible only when the displayWashBarcode style is exactly "Y"; refreshView then loads the
   * remote barcode image into it.
   */
  ImageView barcodeImageViewTopScreen;
  Button finishedButton;

  // Miscellaneous
  String sCarWashProgramName, sWashCode, sBarcodeValue, sRainCheckWashId, sBarcodeType, sBarcodePercentWidth;
  /**
   * Selects the instruction text in onViewCreated; an empty value leaves the layout's instructions
   * untouched.
   */
  String sPosType;
  /**
   * Epoch milliseconds when the code was obtained, taken from the device clock. Zero means unknown
   * and hides the timestamp line.
   */
  long washCodeTimestampUTC;
  /**
   * Set by onAttachToContext and cleared in onDetach; dialogs and Picasso loads use it, so code
   * running after detach must not rely on it.
   */
  Context context;
  /**
   * Brightness saved in onStart and written back in onStop, so this screen's full brightness does
   * not leak to the next one.
   */
  float currentScreenBrightness;


  /**
   * Both onAttach overloads route to onAttachToContext. The framework may call both for one
   * attach, which is harmless because the helper only assigns the field.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Context)...");
    onAttachToContext(context);
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Activity)...");
    onAttachToContext(activity);
  }


  // Called when the fragment is first attached to its context.
  private void onAttachToContext(Context context) {
    this.context = context;
  }


  // Called to do initial creation of the fragment.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreate...");
  }


  // Called to have the fragment instantiate its user interface view.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreateView...");
    // Inflate the Fragment's UI and return it.
    return inflater.inflate(R.layout.fragment_car_wash_rain_check_wash_code, parent, false);
  }


  // This event is triggered soon after onCreateView().
  // Any view setup should occur here.  E.g., view lookups and attaching view listeners.
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onViewCreated...");

    // Set the logo image view.
    String sHomeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
    // The logo URL comes from the app content styles. Picasso loads it asynchronously, so the view
    // may be empty briefly while the animation starts.
    ImageView imgAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_app_logo);
    Picasso.with(context).load(sHomeViewImageUrl).into(imgAppLogo);

    programName = (TextView) view.findViewById(R.id.text_car_wash_rain_check_program_name);

    // Defaults until a wash code is restored or retrieved.
    sWashCode = ".....";
    sBarcodeValue = "";
    washCodeTimestampUTC = 0;
    sPosType = "";
    // "code39" and "0.9" are also the fallbacks for a missing argument and for a missing
    // preference, so all three sources agree on the defaults.
    sBarcodeType = "code39";
    sBarcodePercentWidth = "0.9";


    // Arguments carry a serialized HashMap under BUNDLE_PARAMETERS_MAP. The unchecked cast assumes
    // that type was put there.
    Bundle bundle = getArguments();

    HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

    // With no map, the wash ID and program name stay null and the other fields keep the defaults
    // set just above.
    if (parametersMap != null) {
      sRainCheckWashId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_ID");
      sCarWashProgramName = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME");
      // A missing key falls back to the default. A present value is taken as is, even when empty.
      sPosType = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_POS_TYPE") == null ? "" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_POS_TYPE");
      sBarcodeType = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_TYPE") == null ? "code39" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_TYPE");
      sBarcodePercentWidth = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH");
    }


    // Restore a previously retrieved wash code, if one is stored.
    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    // Each key read here is written by the response listener and cleared by resetStoredParameters.
    // The defaults match the in-memory ones.
    String sStoredWashCode = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_RAIN_CHECK", "");
    String sStoredBarcodeValue = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_RAIN_CHECK", "");
    long washCodeTimestampUTCStored = prefs.getLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0);
    String sStoredRainCheckWashId = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_ID", "");
    String sStoredCarWashProgramName = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
    String sStoredPosType = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_POS_TYPE", "");
    String sStoredBarcodeType = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_TYPE", "code39");
    String sStoredBarcodePercentWidth = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "0.9");


    // If a stored wash code exists, restore the view from it...
    if (!sStoredWashCode.isEmpty()) {
      Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sStoredWashCode + "], Rain Check Wash ID [" + sStoredRainCheckWashId + "], Program Name [" + sStoredCarWashProgramName + "]");

      // A non-empty stored code replaces every argument value, including the wash ID and program
      // name. A screen reopened with different arguments still shows the earlier code until
      // Finished clears it.
      sWashCode = sStoredWashCode;
      sBarcodeValue = sStoredBarcodeValue;
      washCodeTimestampUTC = washCodeTimestampUTCStored;
      sRainCheckWashId = sStoredRainCheckWashId;
      sCarWashProgramName = sStoredCarWashProgramName;
      sPosType = sStoredPosType;
      sBarcodeType = sStoredBarcodeType;
      sBarcodePercentWidth = sStoredBarcodePercentWidth;
    }


    thankYou = (TextView) view.findViewById(R.id.text_car_wash_rain_check_thank_you);
    washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_rain_check_wash_code);
    washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_rain_check_wash_code_timestamp);
    barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_barcode_top_screen);

    String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
    // Only the exact value "Y" shows the barcode. Any other or missing value uses GONE, which
    // removes the view from the layout rather than leaving a blank gap. onStart and refreshView
    // repeat the same test.
    int barcodeVisibility = ((displayWashBarcode.isEmpty() == false && displayWashBarcode.equals("Y")) ? View.VISIBLE : View.GONE);
    barcodeImageViewTopScreen.setVisibility(barcodeVisibility);


    // Instructions depend on the POS type.
    TextView programInstructions = (TextView) view.findViewById(R.id.text_car_wash_rain_check_instructions);

    // Each recognized POS type sets its own instruction text and sets the code's text size from
    // AppManager's conversion of 30 dp. An empty or unrecognized type keeps the text and size from
    // the inflated layout.
    if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
      programInstructions.setText("Scan or enter this wash code");
      washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
    }
    else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
      String sWashCodeInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
      // Only this POS type takes its instructions from the styles, falling back to fixed wording
      // when the style is empty or missing.
      programInstructions.setText(sWashCodeInstructions.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : sWashCodeInstructions);
      washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
    }
    else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
      programInstructions.setText("Scan barcode at top of screen or enter this wash code");
      washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
    }
    else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
      programInstructions.setText("Scan barcode at top of screen");
      washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
    }
    else if (!sPosType.isEmpty() && "hamilton".equals(sPosType)) {
      programInstructions.setText("Please scan or enter code at kiosk");
      washCodeValue.setTextSize(AppManager.getInstance().getPixelValueFromDpValue(30));
    }


    finishedButton = (Button) view.findViewById(R.id.button_car_wash_rain_check_finished);
    finishedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i("INFO", "Pressed FINISHED...");
        v.playSoundEffect(SoundEffectConstants.CLICK);

        // Built on click, not once per view, so each tap shows a new dialog with the current style
        // text.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        String sFinishedAlertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
        String sFinishedAlertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");

        // Empty style strings, including keys missing from the styles object, fall back to the
        // built-in title and message.
        sFinishedAlertTitle = (sFinishedAlertTitle.isEmpty() ? "Finished Your Wash?" : sFinishedAlertTitle);
        sFinishedAlertMessage = (sFinishedAlertMessage.isEmpty() ? "Have you already entered your wash code on the kiosk? Tap \"Yes\" if your wash is complete and you have used your code." : sFinishedAlertMessage);

        alertDialog.setTitle(sFinishedAlertTitle);
        alertDialog.setMessage(sFinishedAlertMessage);

        // No only closes the dialog. The stored code stays, so leaving and returning later
        // restores the same screen.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        // Yes dismisses first, then displayNextView clears the stored values and swaps fragments,
        // so the dialog does not outlive this screen.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            displayNextView();
          }
        });

        alertDialog.show();
      }
    });


    // Runs before any request so that restored values, or the placeholder dots and default name,
    // show at once.
    refreshView();


    // The request is sent only when nothing was restored, so a stored code is reused until
    // Finished clears it. The test uses the local sStoredWashCode, not the field, which the
    // restore may have changed.
    if (sStoredWashCode.isEmpty()) {
      getCarWashCodeRainCheck(sRainCheckWashId);
    }


    // Animate the different screen elements.

    TextView textThankYou = (TextView) view.findViewById(R.id.text_car_wash_rain_check_thank_you);
    TextView textProgramInstructions = (TextView) view.findViewById(R.id.text_car_wash_rain_check_instructions);


    // UI styles define the colors for the button background gradient.
    String sButtonBackgroundColorEnabledTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
    String sButtonBackgroundColorEnabledBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

    // Fallback: a single membership button color, if specified.
    String sMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");


    // A color counts as usable only when it is non-null, not the literal text "null", non-empty
    // and contains "rgb". AppManager.getColorWithRGB then parses it.
    boolean isRgbColorTopLeftValid = (sButtonBackgroundColorEnabledTopLeft != null && !"null".equals(sButtonBackgroundColorEnabledTopLeft) && !sButtonBackgroundColorEnabledTopLeft.isEmpty() && sButtonBackgroundColorEnabledTopLeft.indexOf("rgb") >= 0);
    boolean isRgbColorBottomRightValid = (sButtonBackgroundColorEnabledBottomRight != null && !"null".equals(sButtonBackgroundColorEnabledBottomRight) && !sButtonBackgroundColorEnabledBottomRight.isEmpty() && sButtonBackgroundColorEnabledBottomRight.indexOf("rgb") >= 0);


    // The two-color gradient needs both colors valid. With either one missing it tries the single
    // membership color, and with neither the button keeps its layout background.
    if (isRgbColorTopLeftValid && isRgbColorBottomRightValid) {
      // Apply a gradient to the button.
      int[] colors = {AppManager.getInstance().getColorWithRGB(sButtonBackgroundColorEnabledTopLeft),
              AppManager.getInstance().getColorWithRGB(sButtonBackgroundColorEnabledBottomRight)};

      // The gradient runs top to bottom, first color at the top, with 8 dp rounded corners.
      GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
      backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
      backgroundGradient.setShape(GradientDrawable.RECTANGLE);

      finishedButton.setBackground(backgroundGradient);
    }
    else if (sMembershipButtonColor.isEmpty() == false && sMembershipButtonColor.indexOf("rgb") >= 0) {
      int backgroundColorActive = AppManager.getInstance().getColorWithRGB(sMembershipButtonColor);
      // A GradientDrawable with one solid color is used instead of a plain color so that the same
      // 8 dp rounding applies.
      GradientDrawable backgroundGradient = new GradientDrawable();
      backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
      backgroundGradient.setShape(GradientDrawable.RECTANGLE);
      backgroundGradient.setColor(backgroundColorActive);

      finishedButton.setBackground(backgroundGradient);
    }


    // Each animation is loaded once. The left slide object is shared by three views, so they start
    // together.
    Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
    Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
    Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

    imgAppLogo.startAnimation(slideInTopFadeInAnimation);
    textThankYou.startAnimation(slideInLeftFadeInAnimation);
    programName.startAnimation(slideInLeftFadeInAnimation);
    textProgramInstructions.startAnimation(slideInLeftFadeInAnimation);
    finishedButton.startAnimation(slideInBottomFadeInAnimation);
  }


  @Override
  public void onStart() {
    Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStart...");
    super.onStart();

    // If displaying a barcode, maximize the screen brightness.
    WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
    // Storing existing screen brightness so it can be restored in onStop().
    currentScreenBrightness = layout.screenBrightness;

    // The override happens only under the same "Y" style that makes the barcode visible, so
    // screens without a barcode keep the user's brightness.
    String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
    if (displayWashBarcode.isEmpty() == false && displayWashBarcode.equals("Y")) {
      // Full brightness lets the kiosk scanner read the barcode from the screen.
      layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
      // Changing the LayoutParams copy has no effect until it is set back on the window.
      getActivity().getWindow().setAttributes(layout);
    }
  }


  @Override
  public void onStop() {
    Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onStop...");
    super.onStop();

    // Reset the screen brightness to what it was previously.
    WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
    // The saved value is written back even when onStart did not override it, which simply
    // reapplies the same brightness.
    layout.screenBrightness = currentScreenBrightness;
    getActivity().getWindow().setAttributes(layout);
  }


  // Called immediately prior to the fragment no longer being associated with its activity.
  @Override
  public void onDetach() {
    Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onDetach...");

    super.onDetach();
    // After this point, late callbacks must not use context. displayWashCodeErrorAlert and
    // refreshView return when the fragment is detached.
    context = null;
  }


  // Update the view with the current wash code, barcode and timestamp.
  private void refreshView() {
    Log.i("INFO", "Refresh View...");

    // A response that arrives after the user left the screen updates no view.
    if (getActivity() == null) {
      return;
    }

    programName.setText(sCarWashProgramName);
    washCodeValue.setText(sWashCode);


    // Generate the barcode if needed.

    String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

    if (displayWashBarcode.isEmpty() == false && displayWashBarcode.equals("Y")) {
      // With no barcode value yet, as before the response arrives, no image request is made and
      // the view keeps its layout drawable.
      if (sBarcodeValue.isEmpty() == false) {
        // The image is rendered remotely from the barcode value and type. The "qrcode" type
        // switches to a separate endpoint keyed by the app ID.
        String barcodeImageUrl = "https://www.carwash-api.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";

        if (sBarcodeType.equals("qrcode")) {
          barcodeImageUrl = "https://www.carwash-api.example/lib/qrcode/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&code=" + sBarcodeValue;
        }

        // Picasso shows the loading drawable until the image arrives and then calls back on the
        // main thread.
        Picasso.with(context).load(barcodeImageUrl).placeholder(R.drawable.barcode_image_loading).into(barcodeImageViewTopScreen,
                new Callback() {
                  @Override
                  public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");

                    // An image that arrives after the user left the screen is not resized.
                    if (getActivity() == null) {
                      return;
                    }

                    // A width below 0.9 shrinks the view to that fraction of the display width.
                    // For example, 0.5 on a 1080 px wide display gives 540 px. A width of 0.9 or
                    // more leaves the layout width alone.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                      DisplayMetrics displayMetrics = new DisplayMetrics();
                      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                      int displayWidth = displayMetrics.widthPixels;

                      int updatedBarcodeWidth = (int) (Double.valueOf(sBarcodePercentWidth) * displayWidth);
                      Log.i("INFO", "Barcode Image... Window Width [" + displayWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedBarcodeWidth + "]");

                      barcodeImageViewTopScreen.getLayoutParams().width = updatedBarcodeWidth;

                      // A QR code is square, so its height follows the same computed width. Other
                      // types keep the layout height.
                      if (sBarcodeType.equals("qrcode")) {
                        barcodeImageViewTopScreen.getLayoutParams().height = updatedBarcodeWidth;
                      }

                      // The layout params were changed in place, so a new layout pass is needed
                      // for the size change to show.
                      barcodeImageViewTopScreen.requestLayout();
                    }
                  }

                  @Override
                  public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                  }
                });
      }
    }
    Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");


    // Display and validate wash code timestamp.

    if (washCodeTimestampUTC > 0) {
      washCodeTimestamp.setVisibility(View.VISIBLE);
      // The pattern gives the day, short month, year and 12-hour time with an AM/PM marker, in the
      // device's default time zone and locale.
      SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
      String tsString = sdf.format(new Date(Long.valueOf(washCodeTimestampUTC)));
      washCodeTimestamp.setText("Created on " + tsString);

      double currentTimestamp = System.currentTimeMillis();

      // Show alert if wash code was generated over 6 hours ago.
      if (currentTimestamp > (washCodeTimestampUTC + (6 * 60 * 60 * 1000))) {
        // The age limit is 6 * 60 * 60 * 1000 = 21,600,000 ms. A code created seven hours before
        // this refresh passes it and gets the alert. The alert only informs and changes no state,
        // and it reappears on every refresh, including each restore of the same code.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Old Wash Code Alert");
        alertDialog.setMessage("The wash code displayed on this screen was generated on " + tsString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen to exit this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                });
        alertDialog.show();
      }

      Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestamp + "]");
    }
    else {
      // A timestamp of 0, the default and the value after a reset, hides the line entirely.
      washCodeTimestamp.setVisibility(View.GONE);
    }
  }


  // Called when need to clear Fragment data, such as when user presses FINISHED.
  private void resetStoredParameters() {
    Log.i("INFO", "Reset Stored Parameters");

    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    // Every key restored in onViewCreated is overwritten. The empty wash code is what makes the
    // next onViewCreated skip the restore and request a new code.
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_RAIN_CHECK", "");
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_RAIN_CHECK", "");
    editor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", 0);
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_ID", "");
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", "");
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_POS_TYPE", "");
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_TYPE", "");
    editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "");

    // commit writes synchronously, so the values are cleared before displayNextView switches
    // fragments.
    editor.commit();
  }


  // Display an alert dialog to user when a wash code error occurs.
  private void displayWashCodeErrorAlert(final String sErrorMessage) {
    Log.i("INFO", "Display Wash Code Error Alert [" + sErrorMessage + "]");

    // A response that arrives after the user left the screen shows no alert.
    if (getActivity() == null) {
      return;
    }

    // The fallback tries the activity, then the AppManager instance, when context is null.
    Context dialogContext = (this.context == null ? (getActivity() == null ? AppManager.getInstance() : getActivity()) : this.context);
    AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();

    alertDialog.setTitle("Oops!");
    alertDialog.setMessage(sErrorMessage);

    // Cancel returns to the rain check screen without touching preferences. A request is only sent
    // when no code was stored, so there is nothing to clear here. The cast assumes the host
    // activity is TabsActivity.
    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Return to the CarWashRainCheck screen.
        ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
      }
    });

    // Contact Support keeps this screen in place behind the mail chooser or dialer it launches.
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        contactSupport();
      }
    });

    alertDialog.show();
  }


  // Contact customer support by e-mail or phone, depending on the configured contact method.
  private void contactSupport() {
    // Only the exact value "email" selects mail. Any other or missing value opens the dialer with
    // the configured phone number.
    String contactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

    Log.i("INFO", "Contact Support [" + contactMethod + "]");

    if (contactMethod.isEmpty() == false && contactMethod.equals("email")) {
      String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/email");
      // EXTRA_EMAIL takes a String array of recipients, even for a single address.
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
      // The leading blank lines leave room for the user to type above a footer with the device
      // manufacturer, model and Android release.
      intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" + "-------------------------------------" + "\n" + "To help us debug issues:" + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", " + "Android OS " + Build.VERSION.RELEASE + ", " + "v1.0");
      // The chooser lets the user pick a mail app instead of relying on a default handler.
      startActivity(Intent.createChooser(intent, "Send Email"));
    }
    else {
      String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

      // ACTION_DIAL fills in the number without placing the call, so the user confirms the call in
      // the dialer.
      Intent callIntent = new Intent(Intent.ACTION_DIAL);
      callIntent.setData(Uri.parse("tel:" + phoneNumber));
      startActivity(callIntent);
    }
  }


  // Return to the CarWashRainCheck view and reset stored parameters.
  private void displayNextView() {
    Log.i("INFO", "Display Next View");

    // Stored values are cleared before the switch, so the rain check screen starts from an empty
    // state. The cast assumes the host is TabsActivity.
    resetStoredParameters();

    ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
  }


  // Request a rain check wash code from the web service.
  private void getCarWashCodeRainCheck(final String sRainCheckWashId) {
    Log.i("INFO", "Get Car Wash Code Rain Check... Rain Check Wash ID [" + sRainCheckWashId + "]");

    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    // The user's email and location ID are written to preferences elsewhere; each reads as an
    // empty string when absent.
    String sEmailAddress = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
    String sLocationId = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");


    // Form the URI for invoking the HTTP GET web service.
    final String WEB_SERVICE_URI = "https://www.carwash-api.example/ws/mobile/getcarwashcoderaincheck.php?appid=" + AppManager.getInstance().getAppId();

    // Each query value is URI-encoded, so a wash ID of "ab c" is sent as "ab%20c".
    String requestUrl = WEB_SERVICE_URI + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&raincheckwashid=" + Uri.encode(sRainCheckWashId);


    // GET request callback implementation for the response.
    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        Log.i("INFO", "Web Service Response (Get Car Wash Code Rain Check) = [" + response.toString() + "]");

        try {
          // getBoolean and getString throw JSONException when a field is missing or has the wrong
          // type. The catch below only logs, leaving the screen on its current values with nothing
          // stored.
          boolean hasError = response.getBoolean("error");

          if (hasError) {
            String sErrorMessage = response.getString("errorMessage");
            displayWashCodeErrorAlert(sErrorMessage);
          }
          else {
            final String sWashCode = response.getString("washCode");
            final String sBarcodeValue = response.getString("barcodeValue");

            // If Fragment is attached to an activity...
            if (getActivity() != null) {
              getActivity().runOnUiThread(new Runnable() {
                public void run() {
                  Log.i("INFO", "Main UI Thread... Update Wash Code Value [" + sWashCode + "], Barcode Value [" + sBarcodeValue + "]");

                  CarWashRainCheckWashCodeFragment.this.sWashCode = sWashCode;
                  CarWashRainCheckWashCodeFragment.this.sBarcodeValue = sBarcodeValue;
                  // The creation time is the device clock when the response arrives, not a value
                  // from the server.
                  washCodeTimestampUTC = System.currentTimeMillis();

                  refreshView();
                }
              });
            }
            else {
              Log.i("INFO", "Update Wash Code Value [" + sWashCode + "], Barcode Value [" + sBarcodeValue + "]");

              CarWashRainCheckWashCodeFragment.this.sWashCode = sWashCode;
              CarWashRainCheckWashCodeFragment.this.sBarcodeValue = sBarcodeValue;
              washCodeTimestampUTC = System.currentTimeMillis();

              refreshView();
            }


            // Storing every display field, not only the code, lets a later onViewCreated rebuild
            // the whole screen without the original arguments.
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Store the values so the view can be restored later.
            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_RAIN_CHECK", sWashCode);
            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE_RAIN_CHECK", sBarcodeValue);
            editor.putLong("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_RAIN_CHECK_TIMESTAMP", washCodeTimestampUTC);
            // This is the method parameter, the ID actually sent in the request, not the field.
            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_ID", sRainCheckWashId);
            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", sCarWashProgramName);
            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_POS_TYPE", sPosType);
            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_TYPE", sBarcodeType);
            editor.putString("com.ixtaren.IxtaRenCarWash.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

            editor.commit();
          }
        }
        catch (JSONException e) {
          Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
      }
    };


    // GET request error callback.
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Rain Check)... Error Message [" + error.getMessage() + "]");

        // Any Volley failure, such as no connection, a timeout or an error status, shows this
        // fixed text through the same alert used for server-reported errors.
        displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
      }
    };


    // A null request body makes Volley's JsonObjectRequest issue a GET with the query string built
    // above.
    JsonObjectRequest jsonObjReq = new JsonObjectRequest(requestUrl, null, responseListener, errorListener) {
      /**
       * Passing custom headers with request.
       */
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // getHeaders runs when the request is sent, so the access token is read at send time
        // rather than when the request is built.
        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
        return headers;
      }
    };


    // Disable the cache and apply the request retry policy (with no retries).
    jsonObjReq.setShouldCache(false);
    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


    // Adding request to request queue
    AppManager.getInstance().httpRequestQueue.add(jsonObjReq);

    // The queue sends asynchronously, so this method returns before either listener runs.
    Log.i("INFO", "Invoked Web Service at URL [" + requestUrl + "]");
  }

}
