/*
 * Shows a member's car wash code on screen. It fetches the code once from a web service and caches
 * it in shared preferences, so reopening the screen restores the same code instead of requesting a
 * new one. onViewCreated builds the view and takes the selected service id, program id and name
 * from the fragment arguments. Any cached code overrides those values, and getCarWashCode runs
 * only when nothing is cached. The response updates the fields through refreshView and writes them
 * back to preferences, and the Finished button clears that cache before returning to the check-in
 * screen. onStart and onStop raise and then restore window brightness while the screen is visible.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipWashCodeFragment extends Fragment
{
    /**
     * Host context, stored on attach and set to null on detach; dialogs, Picasso loads and
     * animations are built from it.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Window brightness read in onStart and written back in onStop; a window that never overrode
     * brightness holds BRIGHTNESS_OVERRIDE_NONE here, and that value is what gets restored.
     */
    float currentScreenBrightness;
    ImageView barcodeImageView;
    TextView programName;
    TextView washCodeValue;
    Button finishedButton;
    /**
     * Current wash state: the ids and program name come from the arguments or the preference
     * cache, the code and barcode from the service, and refreshView shows the name, code and
     * barcode.
     */
    String sCarWashServiceId;
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Starts as a five-dot placeholder and keeps it until a cached code is restored or the service
     * replies.
     */
    String sWashCode;
    String sBarcodeValue;
    
    public CarWashMembershipWashCodeFragment()
    {
    }

    /**
     * Newer platforms call the Context overload and older ones the Activity overload; both route
     * to onAttachToContext, so the field is set either way, and a second call just stores the same
     * host again.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");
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
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership_wash_code, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onViewCreated...");
        // Any JSONException from the app content ends setup at the failing step; everything after
        // it in this block is skipped, which can include the service request and the button
        // colors.
        try
        {
            //Set Background View Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout; Picasso loads into it only to get a
            // drawable, which then becomes the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String viewBackgroundImageBlurString = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // A missing or empty blur setting counts as a yes, so only a value other than
                    // "Y", such as "N", reaches the plain background in the else branch.
                    if (viewBackgroundImageBlurString.isEmpty() || (!viewBackgroundImageBlurString.isEmpty() && viewBackgroundImageBlurString.equals("Y")))
                    {
                        try
                        {
                            Bitmap originalBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // The blur runs on a quarter-size copy, which has one sixteenth of the
                            // pixels, and the result is scaled back up by four; integer truncation
                            // means a 1081 by 1921 image becomes 270 by 480 and returns as 1080 by
                            // 1920.
                            Bitmap reducedBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)((0.25)*originalBitmap.getWidth()), (int)((0.25)*originalBitmap.getHeight()), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(reducedBitmap);
                            Bitmap enlargedBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(4.0*blurredBitmap.getWidth()), (int)(4.0*blurredBitmap.getHeight()), false);
                            backgroundImage.setImageBitmap(enlargedBitmap);  //OutOfMemoryError could occur in this step...
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e)
                        {
                            //Handle outOfMemoryError exception...
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // Whatever drawable the view still holds when memory runs out is used
                            // as the background, so the screen gets an unblurred image rather than
                            // none.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                
                @Override
                public void onError()
                {
                    // On a failed load no background is set, and the container keeps whatever its
                    // layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            //Set Car Wash Logo Image
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView carWashLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);
            
            //Set Program Name/Type
            programName = (TextView)view.findViewById(R.id.text_car_wash_membership_program_name);
            
            //Set Initial Values
            sWashCode = ".....";
            // An empty barcode value keeps refreshView from requesting a barcode image until the
            // service supplies one.
            sBarcodeValue = "";
            Bundle arguments = getArguments();
            // The fragment must be created with an arguments bundle; when the map under this key
            // is absent, the three selection fields stay null unless the cache below fills them.
            HashMap<String, String> parametersMap = (HashMap<String, String>)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
            if (parametersMap != null)
            {
                sCarWashServiceId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME");
            }
            
            //Restore Saved Wash Code If Present
            SharedPreferences appSharedPrefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Every cached value defaults to an empty string, so a cleared cache and one never
            // written both read as empty.
            String washCode = appSharedPrefs.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE", "");
            String barcodeValue = appSharedPrefs.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE", "");
            String selectedServiceId = appSharedPrefs.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", "");
            String selectedProgramId = appSharedPrefs.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", "");
            String selectedProgramName = appSharedPrefs.getString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", "");
            // A non-empty cached code takes priority over the arguments, and all five values come
            // from the cache together, so a screen reopened mid-wash shows the code it was issued
            // and the program that code belongs to.
            if (!washCode.isEmpty())
            {
                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + selectedProgramId + "], Program Name [" + selectedProgramName + "]");
                sWashCode = washCode;
                sBarcodeValue = barcodeValue;
                sCarWashServiceId = selectedServiceId;
                sCarWashProgramId = selectedProgramId;
                sCarWashProgramName = selectedProgramName;
            }
            
            //Set Object Values
            washCodeValue = (TextView)view.findViewById(R.id.text_car_wash_membership_wash_code);
            barcodeImageView = (ImageView)view.findViewById(R.id.img_car_wash_membership_barcode);
            finishedButton = (Button)view.findViewById(R.id.button_car_wash_membership_finished);

            //Handle User Touch
            finishedButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Pressed FINISHED...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // The vacuum program resets at once, while every other program first asks
                    // whether the code was used; the comparison needs a non-null program id from
                    // the arguments or the cache.
                    if (sCarWashProgramId.equals("vacuum"))  //For the vacuum program, just go back to Check In...
                    {
                        // Clearing the cache before navigating makes the next visit to this screen
                        // request a fresh code instead of restoring this one.
                        resetStoredParameters();
                        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                    }
                    else
                    {
                        // Built from the attached context, so the confirmation expects the
                        // fragment to still be attached when Finished is tapped.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                        AlertDialog alert = alertBuilder.create();
                        alert.setTitle("Finished Your Wash?");
                        alert.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // "No" only closes the dialog; the code stays on screen and in the
                                // cache.
                                dialog.dismiss();
                            }
                        });
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // Same reset and return as the vacuum path, reached only after the
                                // user confirms.
                                resetStoredParameters();
                                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                            }
                        });
                        alert.show();
                    }
                }
            });
            
            //Display View Values And Invoke Web Service If No Stored Wash Code
            refreshView();
            // Tests the local value read from preferences, not sWashCode, so a restored code never
            // triggers a second request; with an empty cache, the dots stay on screen until the
            // response arrives.
            if (washCode.isEmpty())
            {
                // Passes the program id first and the service id second, matching getCarWashCode's
                // parameter order.
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }
            
            //Set Text and Button Colors
            TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_membership_thank_you);
            TextView instructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_membership_instructions);
            String textColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String buttonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Only strings containing "rgb" go to getColorWithRGB; an empty setting or any other
            // format leaves the layout's colors in place.
            if (!textColorString.isEmpty() && textColorString.indexOf("rgb") >= 0)
            {
                int textColor = AppManager.getInstance().getColorWithRGB(textColorString);
                thankYouTextView.setTextColor(textColor);
                programName.setTextColor(textColor);
                instructionsTextView.setTextColor(textColor);
                washCodeValue.setTextColor(textColor);
            }
            if (!buttonColorString.isEmpty() && buttonColorString.indexOf("rgb") >= 0)
            {
                int buttonColor = AppManager.getInstance().getColorWithRGB(buttonColorString);
                GradientDrawable gradientDrawable = new GradientDrawable();
                // Converting 8 dp to pixels keeps the corner radius the same physical size across
                // screen densities.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);
                finishedButton.setBackground(gradientDrawable);
            }

            //Animate Display Contents
            Animation topInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // One left-slide Animation instance is started on three views, so the thank-you text,
            // program name and instructions move in step.
            Animation leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation bottomInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            carWashLogoImageView.startAnimation(topInAnimation);
            thankYouTextView.startAnimation(leftInAnimation);
            programName.startAnimation(leftInAnimation);
            instructionsTextView.startAnimation(leftInAnimation);
            finishedButton.startAnimation(bottomInAnimation);
        }
        catch (JSONException e)
        {
            // Only the exception class and message reach the log; the user sees whatever part of
            // the screen was set up before the failure.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStart...");
        super.onStart();
        // The attributes object is edited and then passed back through setAttributes, which is
        // what makes the window apply the new brightness.
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layout.screenBrightness;  //Save Current Screen Brightness
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Brightness is forced to full only when the barcode display setting is exactly "Y";
        // otherwise the saved value is kept unchanged for onStop.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y"))
        {
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getActivity().getWindow().setAttributes(layout);
        }
    }
    
    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStop...");
        super.onStop();
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // Writes back the value captured in onStart, so the brightness set here lasts only while
        // the fragment is started.
        layout.screenBrightness = currentScreenBrightness;  //Restore Saved Screen Brightness
        getActivity().getWindow().setAttributes(layout);
    }
    
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onDetach...");
        super.onDetach();
        // A response can arrive after detach: displayWashCodeErrorAlert and refreshView then return.
        context = null;
    }
    
    //--------------- METHODS ---------------
    
    private void refreshView()
    {
        // Called once during setup and again from the service response; it copies the current
        // fields into the views, with the barcode shown only under the condition below.
        Log.i("INFO", "Refresh View...");
        // A response that arrives after the user left the screen updates no view.
        if (getActivity() == null)
        {
            return;
        }
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Requires the display setting "Y" and a non-empty barcode value, so the placeholder state
        // and programs without a barcode show no barcode image.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty())
        {
            // The web service renders the barcode value as a horizontal Code 39 image, and Picasso
            // loads that image into barcodeImageView.
            String barcodeUrl = "https://www.appbackend.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
            Picasso.with(context).load(barcodeUrl).into(barcodeImageView);
        }
        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }
    
    //Reset Selected Car Wash Values Stored in Shared Preferences
    private void resetStoredParameters()
    {
        // Writes empty strings rather than removing keys; because every read defaults to empty,
        // onViewCreated treats both the same. commit writes synchronously, so the cache is cleared
        // before the check-in screen appears.
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPreferencesEditor.commit();
    }
    
    //Display Error Message If Something Goes Wrong While Getting Wash Code...
    private void displayWashCodeErrorAlert(String sMessage)
    {
        // Reached from both Volley listeners: when the service sets its error flag, and when the
        // request itself fails.
        Log.i("INFO", "Display Wash Code Error Alert [" + sMessage + "]");
        // A response that arrives after the user left the screen shows no alert.
        if (getActivity() == null)
        {
            return;
        }
        // Falls back from the attached context to the activity, then to the application object.
        Context alertContext = context;
        if (alertContext == null)
        {
            if (getActivity() == null)
            {
                alertContext = AppManager.getInstance();
            }
            else
            {
                alertContext = getActivity();
            }
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(alertContext);
        AlertDialog alert = alertBuilder.create();
        alert.setTitle("Oops!");
        alert.setMessage(sMessage);
        // Cancel returns to check-in without touching the cache; the request only runs when the
        // cache is empty, and the cache is written only on success, so the next visit asks for a
        // code again.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
            }
        });
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                callSupport();
            }
        });
        alert.show();
    }
    
    //Call Car Wash Support...
    private void callSupport()
    {
        Log.i("INFO", "Call Support...");
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is involved.
        Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
        phoneCallIntent.setData(Uri.parse("tel:555-010-0100"));
        startActivity(phoneCallIntent);
    }
    
    //--------------- WEB SERVICE INVOCATIONS ---------------
    
    //Get Car Wash Code
    private void getCarWashCode(String programId, String serviceId)
    {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");
        SharedPreferences appSharedPrefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The user's email and the chosen location come from preferences rather than the
        // arguments; missing values are sent as empty parameters.
        String userEmailAddress = appSharedPrefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String selectedLocationId = appSharedPrefs.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        // SimpleDateFormat uses the device's default time zone, so localtime carries the device's
        // calendar date with no time of day.
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sCurrentDate = shortDateFormat.format(new Date());
        // Uri.encode percent-encodes the email, since addresses can contain characters such as @
        // and + that are reserved in a query string.
        String url = "https://www.appbackend.example/ws/mobile/getcarwashcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + selectedLocationId + "&email=" + Uri.encode(userEmailAddress) + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + sCurrentDate;

        //Handle Web Service Response
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");
                try
                {
                    // The reply is read as a boolean error plus either errorMessage or washCode
                    // and barcodeValue; a missing key throws JSONException, which is only logged
                    // and leaves the placeholder on screen.
                    boolean error = response.getBoolean("error");
                    if (error)
                    {
                        String errorMessage = response.getString("errorMessage");
                        // The service's own message is shown to the user, and nothing is cached.
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else
                    {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        // With an activity attached, the update goes through runOnUiThread, which
                        // runs it at once when already on the main thread; without one, the fields
                        // are still set, and refreshView returns before touching any view.
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    refreshView();
                                }
                            });
                        }
                        else
                        {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            refreshView();
                        }
                        
                        //Cache Wash Code...
                        SharedPreferences appSharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // Caching happens whether or not the fragment is still attached, so a code
                        // issued after the user left is restored on the next visit.
                        SharedPreferences.Editor sharedPreferencesEditor = appSharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE", washCode);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_WASH_BARCODE", barcodeValue);
                        // The ids and name come from the fields, which at this point hold the
                        // argument values, because the request only runs when the cache was empty.
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.ixtaren.IxtaRenCarWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        
                        //Increment Yelp Review Prompt Interaction Count For Non-Vacuum Programs...
                        if (!sCarWashProgramId.equals("vacuum"))
                        {
                            // Read, incremented and stored in the same editor, so a stored 2
                            // becomes 3; a missing key starts from 0, so the first code issued for
                            // a non-vacuum program stores 1.
                            int iCurrentInteractionCount = appSharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            iCurrentInteractionCount ++;
                            sharedPreferencesEditor.putInt("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", iCurrentInteractionCount);
                        }
                        
                        // A single commit writes the code, barcode, selection and count together.
                        sharedPreferencesEditor.commit();
                    }
                }
                catch (JSONException e)
                {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        //Handle Web Service Error Response
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                // Network failures, timeouts and replies Volley cannot parse as JSON all show this
                // same message; the details go only to the log.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        // Turning off Volley's response cache makes each call reach the service instead of being
        // answered from a stored reply.
        jsonRequest.setShouldCache(false);
        // A retry count below zero leaves Volley no retry attempts, so the request is sent only
        // once per call.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley's queue runs the request off the main thread and, by default, delivers both
        // listener callbacks on the main thread.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }
}
