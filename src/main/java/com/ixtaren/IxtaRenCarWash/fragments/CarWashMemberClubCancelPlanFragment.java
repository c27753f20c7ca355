/*
 * Lets a member cancel a car wash membership plan for one vehicle, but only after proving the
 * account email. The screen is filled from a serializable parameters map passed in the fragment
 * arguments. The cancel button stays disabled until the user enters an email in a dialog and
 * confirms it; the email must match, ignoring case, the one stored in shared preferences. The
 * confirmed value lives in verifiedAccountEmail, and refreshView redraws the email row and the
 * button from it. Pressing cancel posts a Volley JSON request; success marks the subscription
 * inactive and returns to the summary, while failure shows an error and calls refreshView to
 * re-enable the button.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubCancelPlanFragment extends Fragment {
    /**
     * Set by both onAttach overloads and cleared in onDetach; the dialogs and the entry animations
     * are built from it, so it must be non-null while they are created.
     */
    Context context;
    TextView accountEmail;
    ImageView accountEmailButton;
    Button cancelPlanButton;

    /**
     * Null until the user confirms an email in the confirmation dialog; refreshView uses it as the
     * only switch for enabling the cancel button and for the email row's text and color.
     */
    String verifiedAccountEmail = null;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMemberClubCancelPlanFragment onAttach(Context)...");
        // Both overloads only store the context, so the framework calling both on some API levels
        // simply writes the same field twice.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMemberClubCancelPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMemberClubCancelPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashMemberClubCancelPlanFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_cancel_plan, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside CarWashMemberClubCancelPlanFragment onViewCreated...");

        // The arguments must hold this map under BUNDLE_PARAMETERS_MAP, or the cast and the
        // lookups below fail; it is final so the back-button listener can hand the same map back.
        final HashMap parametersMap = (HashMap)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sMake = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MAKE");
        String sModel = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MODEL");
        String sColor = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_COLOR");
        String sLicensePlate = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_LICENSE_PLATE_NUMBER");
        String selectedPlanName = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_NAME");

        ImageView backButton = (ImageView)view.findViewById(R.id.img_car_wash_member_club_cancel_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO","Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan","",false,parametersMap);

            }
        });

        TextView descriptionText = (TextView)view.findViewById(R.id.text_car_wash_membership_vehicle_description);

        String sVehicle = "";
        // The plate is optional. With make Ford, model Focus, color Blue and plate AB123 this
        // gives "Ford Focus Blue (AB123)", and with an empty plate just "Ford Focus Blue". The
        // plate value must be non-null because isEmpty is called on it.
        if (sLicensePlate.isEmpty())
        {
            sVehicle = sMake + " " + sModel + " " + sColor;
        }
        else
        {
            sVehicle = sMake + " " + sModel + " " + sColor + " (" + sLicensePlate + ")";
        }
        descriptionText.setText(sVehicle);

        TextView planText = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_name);
        planText.setText(selectedPlanName);

        accountEmail = (TextView)view.findViewById(R.id.text_car_wash_membership_email);
        // The email text and its chevron share one handler, so a tap on either opens the same
        // email-entry dialog.
        accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        accountEmailButton = (ImageView)view.findViewById(R.id.img_chevron_car_wash_membership_email);
        accountEmailButton.setColorFilter(Color.rgb(255,255,255));  //Chevron is white
        accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();
            }
        });

        cancelPlanButton = (Button)view.findViewById(R.id.button_car_wash_member_club_cancel_plan);
        // This label is replaced almost at once by refreshView, which sets the button text again
        // from a different localized key.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CANCEL PLAN");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Disabling the button before the request goes out stops repeated taps from
                // sending more than one cancellation while the reply is pending. refreshView
                // restores the text and the enabled state if the request fails.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);
                cancelVehiclePlan();
            }
        });

        // Runs before any email is confirmed, so the first render shows the localized prompt in
        // yellow and a disabled button with the disabled drawable.
        refreshView();

        //Animate Views
        Animation animSlideLeft = AnimationUtils.loadAnimation(context,R.anim.slide_in_left_fade_in);
        Animation animSlideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        RelativeLayout bottomContainer = (RelativeLayout)view.findViewById(R.id.car_wash_member_club_cancel_plan_bottom_container);
        TextView overviewText = (TextView)view.findViewById(R.id.text_car_wash_member_club_cancel_plan_overview);

        // The overview slides in from the left while the bottom container rises from below; both
        // animations load from the attached context.
        overviewText.startAnimation(animSlideLeft);
        bottomContainer.startAnimation(animSlideUp);

        //Titles
        TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_cancel_plan_title);
        TextView emailTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_email_title);
        TextView vehicleTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_title);

        toolbarTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        overviewText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW"));
        emailTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL"));
        vehicleTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE"));
        planTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN"));
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubCancelPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside CarWashMemberClubCancelPlanFragment onDetach...");
        // Clearing context after the framework detach means later dialog building relies on a
        // fresh attach.
        super.onDetach();
        context = null;
    }

    /**
     * Rebuilds the email row and the cancel button from verifiedAccountEmail alone. It is called
     * on first display, after an email is confirmed, and after any failed request, so a retry is
     * always possible once an email has been confirmed.
     */
    private void refreshView()
    {
        Log.i("","Refresh View...");

        String sAccountEmail;
        // Null means no email has been confirmed yet, so the localized prompt is shown instead of
        // an address.
        if(verifiedAccountEmail == null)
            sAccountEmail = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL");
        else
            sAccountEmail = verifiedAccountEmail;

        int textColor;
        // White marks a confirmed email; yellow marks the prompt that still needs action.
        if(verifiedAccountEmail != null)
            textColor = Color.rgb(255,255,255);
        else
            textColor = Color.rgb(255,255,0);

        accountEmail.setText(sAccountEmail);
        accountEmail.setTextColor(textColor);

        Drawable drawable;
        boolean isEnabled = ((verifiedAccountEmail != null) ? true : false);

        // The one-argument getDrawable is deprecated from Lollipop on, so newer devices use the
        // overload that takes a theme, passing null here.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        else
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // The button gets the enabled drawable, or a custom gradient, only when an email is
        // confirmed; otherwise the disabled drawable chosen above stays.
        if(isEnabled == true)
        {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            else
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            //Check if there is a custom gradient

            JSONObject stylesContent = AppManager.getInstance().appContent.optJSONObject("styles");
            String topLeftRGBColor = stylesContent.optString("buttonEnabledBackgroundColorTopLeft");
            String bottomRightRGBColor = stylesContent.optString("buttonEnabledBackgroundColorBottomRight");

            boolean bTopLeftColorFound = true;
            boolean bBottomRightColorFound = true;
            // A style color counts only if it is present, is not the literal text "null", is not
            // empty and contains "rgb". For example, "rgb(10,20,30)" passes, while "#0A141E" fails
            // and leaves the plain enabled drawable in place.
            if (topLeftRGBColor == null || ("null".equals(topLeftRGBColor)) || topLeftRGBColor.isEmpty() || (topLeftRGBColor.indexOf("rgb") < 0))
            {
                bTopLeftColorFound = false;
            }
            if (bottomRightRGBColor == null || ("null".equals(bottomRightRGBColor)) || bottomRightRGBColor.isEmpty() || (bottomRightRGBColor.indexOf("rgb") < 0))
            {
                bBottomRightColorFound = false;
            }

            // Both colors must pass the check; if only one is valid, no gradient is built.
            if (bTopLeftColorFound == true && bBottomRightColorFound == true)
            {
                int[] colors = {AppManager.getInstance().getColorWithRGB(topLeftRGBColor), AppManager.getInstance().getColorWithRGB(bottomRightRGBColor)};

                // The gradient runs top to bottom between the two configured colors, and its
                // corners are rounded by 8 dp converted to pixels.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                drawable = gradient;
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));  //Corner Radius
                gradient.setShape(GradientDrawable.RECTANGLE);
            }
        }

        // Setting the text here also replaces the processing label after a failed request.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON"));
        cancelPlanButton.setEnabled(isEnabled);
        cancelPlanButton.setBackground(drawable);
    }

    private void enterAccountEmailButtonPressed()
    {
        Log.i("INFO", "Enter Account Email Button Pressed");
        // The dialog is built fresh on each tap and discarded on dismiss, so it keeps no state
        // between openings except for the prefill below.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = dlgAlert.create();
        View alertDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cancel_plan_member_email, null);
        alertDialog.setView(alertDialogView);

        final EditText accountEmailInput = (EditText)alertDialogView.findViewById(R.id.input_cancel_plan_member_email);
        // Prefilling with the confirmed email lets the user edit it instead of typing it again.
        if(verifiedAccountEmail != null)
            accountEmailInput.setText(verifiedAccountEmail);

        Button cancel = (Button)alertDialogView.findViewById(R.id.button_cancel_plan_member_cancel);
        Button done = (Button)alertDialogView.findViewById(R.id.button_cancel_plan_member_done);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO","Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Cancel only closes the entry dialog; any email confirmed earlier stays in place.
                alertDialog.dismiss();

            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Trimming first means stray spaces around a correct address do not cause a
                // mismatch.
                final String sAccountEmail = accountEmailInput.getText().toString().trim();
                Log.i("INFO","Pressed Done... Account Email ["+sAccountEmail+"]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The stored email defaults to an empty string when it is absent, so nothing typed
                // can match it once the format check requires a valid address.
                String sUserEmail = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

                //VALIDATE EMAIL
                boolean bInvalidEmail = false;
                if(sAccountEmail.isEmpty() || ((BaseActivity)getActivity()).isValidEmail(sAccountEmail)==false)
                {
                    bInvalidEmail = true;
                }

                if(bInvalidEmail == true || (!sAccountEmail.toLowerCase().equals(sUserEmail.toLowerCase())))
                {
                    displayInvalidAccountEmailAlert();
                }
                else
                {
                    //Ask the user to confirm the email before accepting it
                    String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
                    String sEn = "Please confirm that\n\n\"" + sAccountEmail + "\"\n\nis the correct email address under which this membership account is registered.";
                    String sIt = "Conferma che\n\n\"" + sAccountEmail + "\"\n\nsia l'indirizzo email corretto con il quale e registrato questo account.";

                    String sMessage = sEn;
                    // Only the language code "it" switches to the Italian text; every other code,
                    // including an empty one, gets the English message.
                    if(languageCode.equals("it"))
                    {
                        sMessage = sIt;
                    }

                    AlertDialog confirmDialog = new AlertDialog.Builder(context).create();
                    confirmDialog.setTitle(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_IS_THIS_EMAIL_CORRECT"));
                    confirmDialog.setMessage(sMessage);
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_NO"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // No closes only the confirmation and leaves the entry dialog
                                    // open, so the user can correct the address.
                                    dialog.dismiss();
                                }
                            });
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_YES"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Yes closes both dialogs before storing the email and
                                    // redrawing, and redrawing is what enables the cancel button.
                                    dialog.dismiss();
                                    alertDialog.dismiss();
                                    verifiedAccountEmail = sAccountEmail;
                                    refreshView();
                                }
                            });
                    confirmDialog.show();
                }

            }
        });

        alertDialog.show();
    }

    private void displayInvalidAccountEmailAlert()
    {
        Log.i("INFO", "Display Invalid Account Email Alert");

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = dlgAlert.create();
        // The title, message and button text here are fixed English strings and are not looked up
        // through the localized string table.
        String title = "Oops!";
        String message = "Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.";

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    private void displayCancelPlanSuccessAlert()
    {
        Log.i("INFO", "Display Cancel Plan Success Alert");

        String sMessage = "";

        // The button is left disabled from the tap, so this label stays in place until the user
        // leaves through the success dialog.
        cancelPlanButton.setText("Cancellation Successful");

        String tagName = "activeSubscription";
        String tagContent = "N";
        //Save Tag (as activeSubscription="N")
        try
        {
            // Sends the tag activeSubscription with the value "N" to OneSignal. A JSON failure is
            // only logged, so the preference below is still saved and the success dialog still
            // appears.
            JSONObject oneSignalTags =  new JSONObject();
            oneSignalTags.put(tagName, tagContent);
            OneSignal.sendTags(oneSignalTags);
        }
        catch(JSONException e)
        {
            Log.e("ERROR", "Exception ["+e.getClass().getSimpleName()+"] Occurred... Message ["+e.getMessage()+"]");
        }

        //Store in SHARED_PREFERENCES
        SharedPreferences sharedPreferences =
                AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", tagContent);
        // commit writes synchronously, so the stored flag matches the tag before the dialog is
        // shown.
        editor.commit();


        // The vehicle text is rebuilt here from the arguments, with the same plate rule as
        // onViewCreated, so the message names the same vehicle shown on screen.
        HashMap parametersMap = (HashMap)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sMake = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MAKE");
        String sModel = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_MODEL");
        String sColor = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_COLOR");
        String sLicensePlate = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_LICENSE_PLATE_NUMBER");

        String sVehicle = "";
        if (sLicensePlate.isEmpty())
            sVehicle = sMake + " " + sModel + " " + sColor;
        else
            sVehicle = sMake + " " + sModel + " " + sColor + " ("+sLicensePlate+")";

        String sPlanName = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_NAME");


        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String sEn = "Your " +sPlanName+ " plan for your " +sVehicle+ " is now cancelled and billing has stopped.";
        String sIt = "Il piano " +sPlanName+ " per la tua " +sVehicle+ " e ora cancellato e la fatturazione e terminata.";

        sMessage = sEn;

        // Only the language code "it" selects the Italian message, as in the email confirmation
        // text.
        if(languageCode.equals("it"))
        {
            sMessage = sIt;
        }

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = dlgAlert.create();

        String title =  AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CANCELLATION_COMPLETE") + "!";
        String message = sMessage;

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Navigation waits for OK, so the user reads the confirmation before the
                        // screen changes.
                        displayNextView();

                    }
                });

        alertDialog.show();

    }

    /**
     * Shows either the server's errorMessage or the generic failure text; it does not redraw
     * anything itself, so callers follow it with refreshView.
     */
    private void displayErrorAlert(String message)
    {
        Log.i("INFO", "Display Error Alert... Message ["+message+"]");

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = dlgAlert.create();
        String title = "Error";

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    public void displayNextView()
    {
        Log.i("INFO","Display Next View...");

        //Return to Membership Club
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    //Volley Request
    private void cancelVehiclePlan()
    {
        Log.i("INFO", "Cancel Vehicle Plan");

        //Create Post Parameters
        String sEmail = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParameters = new HashMap<String, String>();
        // The ids are read from the same argument map as the display fields, so that map must also
        // carry the plan, vehicle and vehicle-plan ids.
        HashMap parametersMap = (HashMap)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PLAN_ID");
        String sVehicleId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_ID");
        String sVehiclePlanId = (String)parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_VEHICLE_PLAN_ID");

        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("email", sEmail);
        postParameters.put("planid", sPlanId);
        postParameters.put("vehicleid", sVehicleId);
        postParameters.put("vehicleplanid", sVehiclePlanId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Cancel Vehicle Plan) = [" + response.toString() + "]");

                boolean bError = true;
                String sErrorMessage = "";
                try
                {
                    // The reply must hold a boolean "error"; if it is true, it must also hold
                    // "errorMessage". A missing key or a wrong type raises JSONException and falls
                    // through to the generic message.
                    bError = response.getBoolean("error");
                    if(bError == true)
                    {
                        sErrorMessage = response.getString("errorMessage");
                        displayErrorAlert(sErrorMessage);
                        // refreshView re-enables the button because verifiedAccountEmail is still
                        // set, so the user can try again without entering the email again.
                        refreshView();
                    }
                    else
                    {
                        displayCancelPlanSuccessAlert();
                    }
                }
                catch(JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Cancel Vehicle Plan)... Message ["+e.getMessage()+"]");
                    sErrorMessage = "An unexpected error occurred when processing your request. Please contact us at support@carwash-portal.example to resolve this issue.";
                    displayErrorAlert(sErrorMessage);
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Cancel Vehicle Plan)... Error Message ["+error.getMessage()+"]");
                // Only the alert is skipped when the fragment is no longer attached to an
                // activity; refreshView still runs afterwards.
                if (getActivity() != null) {
                    displayErrorAlert("An unexpected error occurred when processing your request. Please contact us at support@carwash-portal.example to resolve this issue.");
                }
                refreshView();
            }
        };

        //FORM THE JSON OBJECT REQUEST
        JsonObjectRequest webServiceRequest = new JsonObjectRequest("https://www.carwash-portal.example/ws/mobile/cancelvehicleplan.php", new JSONObject(postParameters), responseListener, errorResponseListener)
        {
            //Send Auth Token as Header for Web Service
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request sends the current access token from AppManager as a header, read
                // when Volley builds the request rather than when this method runs.
                Map<String, String> p = new HashMap<String, String>();
                p.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return p;
            }
        };

        // Caching is turned off so that a stored reply is never served for a cancellation.
        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is added to the shared queue in AppManager. Volley calls the listeners later
        // on the main thread, which is why they can touch views directly.
        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.carwash-portal.example/ws/mobile/cancelvehicleplan.php], Post Parameters ["+postParameters.toString()+"]");
    }

}
