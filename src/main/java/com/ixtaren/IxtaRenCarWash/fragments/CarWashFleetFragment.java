/*
 * Decides what the fleet tab shows and, when needed, builds a fleet invitation screen. On view
 * creation it reads a logged-in flag from shared preferences. A signed-out user is handed to the
 * AccountSignIn fragment, along with the arguments this screen was opened with. A signed-in user
 * goes to the wash code screen if a fleet wash code is stored. Otherwise, if the cached app
 * content marks the user as an active fleet member, the user goes to a screen chosen by the member
 * activation method. If neither applies, the fragment requests fresh content tagged with a fleet
 * refresh source and builds the invitation screen with a styled Contact Us button. A receiver,
 * registered between onStart and onStop, reruns the active-member check when content with that
 * source arrives.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

/**
 * The attached context is captured in onAttach and cleared in onDetach, so the view setup and
 * click handling that read it depend on running while the fragment is attached.
 */
public class CarWashFleetFragment extends Fragment {

    //--- member variables ------------------------------------

    Context context;
    /**
     * Kept as a field because the Picasso callback sets this container's background after
     * onViewCreated has returned.
     */
    FrameLayout frameLayout;
    /**
     * Field shared by the click listener setup, the background styling, the animation and the font
     * configuration, which all run in onViewCreated.
     */
    Button contactUsButton;

    //---------------------------------------------------------
    // Define BroadcastReceiver to catch app content received
    // broadcasts
    //---------------------------------------------------------
    BroadcastReceiver broadcastReceiver;

    //---------------------------------------------------------
    // Override onAttach(Context) to capture when context
    // for activity is attached
    //---------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");
        // Both attach overrides funnel into onAttachToContext. On platforms that have this
        // overload, the framework's implementation also calls onAttach(Activity), so the context
        // may be stored twice; each time it is the same reference.
        onAttachToContext(context);
    }

    //---------------------------------------------------------
    // Override onAttach(Activity) to capture when context
    // for activity is attached
    //---------------------------------------------------------
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");
        // Needed on older platforms where only this overload is invoked. Without it, context would
        // stay null there.
        onAttachToContext(activity);
    }

    //---------------------------------------------------------
    // onAttachToContext() method
    //---------------------------------------------------------
    private void onAttachToContext(Context context) {
        // Used later by Picasso for the logo, by AnimationUtils, and by the font configuration;
        // onDetach sets it back to null.
        this.context = context;
    }

    //---------------------------------------------------------
    // Override onStart() method
    //---------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashFleetFragment onStart...");
        // The filter matches only the content-received action that the receiver's onReceive checks
        // for.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // A new receiver is created on every start and overwrites the field, so the field always
        // holds the instance that onStop must unregister.
        broadcastReceiver = new CarWashFleetFragmentReceiver(this);
        // Registered on the host activity rather than on the fragment. It must be paired with the
        // unregister in onStop, or the activity keeps a registration for a receiver that is no
        // longer used.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    //---------------------------------------------------------
    // Override onStop() method
    //---------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashFleetFragment onStop...");
        // Unregisters the instance created in the matching onStart. A content broadcast arriving
        // while the fragment is stopped is not seen, so the active-member check will not run for
        // it.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    //---------------------------------------------------------
    // Override onCreate() to complete creation of Fragment
    //---------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
    }

    //---------------------------------------------------------
    // Override onCreateView() to complete creation of View
    //---------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_fleet, container, false);
        return view;
    }

    //---------------------------------------------------------
    // Override onViewCreated() to initialize View
    //---------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");

        // Every getJSONObject and getString call below throws JSONException when its key is
        // missing. The single catch at the end means a failure stops setup at that point, leaving
        // any later views unconfigured.
        try {
            // determine whether a user is logged in
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Defaults to false, so a preferences file without the flag is treated as signed out.
            boolean loggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);
            String preLoginFragmentId = null;
            String preLoginMenuItemTitle = null;
            boolean preLoginIncludeBackButton = false;
            String preLoginIncludeBackButtonFlag = null;

            //---------------------------------------------------------
            // Capture Pre-Login Fragment Id, Menu Item Title,
            // and Include Back Button Flag for Fragment
            // Navigation-by-Title after Login
            //---------------------------------------------------------
            preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            //---------------------------------------------------------
            // If no user is logged in, display Account Sign In Fragment
            //---------------------------------------------------------
            if (! loggedIn) {
                //---------------------------------------------------------
                // Save Pre-Login Fragment Id, Menu Item Title, and Include Back Button
                // Flag
                //---------------------------------------------------------
                HashMap<String, String> preLoginDataMap = new HashMap<String, String>();
                preLoginDataMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                preLoginDataMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                // Converts the boolean into a one-letter flag: for example INCLUDE_BACK_BUTTON
                // true becomes "Y", and false or missing stays "N".
                preLoginIncludeBackButtonFlag = "N";
                if (preLoginIncludeBackButton) {
                    preLoginIncludeBackButtonFlag = "Y";
                }
                preLoginDataMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButtonFlag);
                // Supplies a fleet-specific description for the sign-in screen. The call that
                // follows replaces this screen with AccountSignIn and hands it the whole map, so
                // signing in can lead back to this fragment's id and title.
                preLoginDataMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET"));
                ((TabsActivity) getActivity()).displayFragment("AccountSignIn", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SIGN_IN"), false, preLoginDataMap);
            } else {
                //---------------------------------------------------------
                // If Car Wash Fleet Account Code has been captured,
                // display Car Wash Fleet View Wash Code Fragment
                //---------------------------------------------------------
                String washCodeFleet = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE_FLEET", "");
                if (! washCodeFleet.isEmpty()) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);
                } else {
                    //---------------------------------------------------------
                    // If User has Active Fleet Membership, display the
                    // Fragment for the Member Activation Method
                    //---------------------------------------------------------
                    String activeFleetMember = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("activeMember");
                    Log.i("INFO", "Car Wash Active Fleet Member [" + activeFleetMember + "]");
                    if (activeFleetMember.equals("Y")) {
                        String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
                        // The activation method picks the destination: "attendant" leads to QR
                        // scanning, "lpr" to the LPR instructions, and any other value, including
                        // empty, to fleet check-in. checkActiveFleetMemberStatus uses the same
                        // mapping.
                        if (memberActivationMethod.equals("attendant")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
                        } else if (memberActivationMethod.equals("lpr")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
                        } else {
                            ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                        }
                    } else {
                        //---------------------------------------------------------
                        // Request Carwash Fleet App Content
                        //---------------------------------------------------------
                        String source = "com.ixtaren.IxtaRenCarWash.SOURCE_CAR_WASH_FLEET_REFRESH";
                        ((BaseActivity) getActivity()).getAppContent(source);

                        // get style information
                        final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                        // use Picasso to load image
                        final ImageView backgroundImageView = new ImageView(view.getContext());
                        // Assigned before the load starts because the asynchronous callback reads
                        // this field.
                        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_container);
                        Picasso.with(view.getContext())
                                .load(backgroundImageUrl)
                                .into(backgroundImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                                        //---------------------------------------------------------
                                        // Set Background with Image, blurred unless
                                        // blur is set to something other than "Y"
                                        //---------------------------------------------------------
                                        String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                                        // Blur applies when the key is missing (empty) or exactly
                                        // "Y". Any other value uses the image as loaded.
                                        if (backgroundImageBlur.isEmpty() || backgroundImageBlur.equals("Y")) {
                                            try {
                                                Bitmap bitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();
                                                // The bitmap is shrunk to a quarter, blurred, and
                                                // scaled back up by four, so the blur runs on one
                                                // sixteenth of the pixels. For example, 1080x1920
                                                // goes to 270x480 and back to 1080x1920. An odd size
                                                // such as 1081 truncates to 270 and returns as 1080.
                                                int desiredWidth = (int) (((double) bitmap.getWidth()) * 0.25);
                                                int desiredHeight = (int) (((double) bitmap.getHeight()) * 0.25);
                                                // Passing false for the filter skips bilinear
                                                // filtering on the downscale; the upscale below does
                                                // the same.
                                                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
                                                Bitmap blurredImageBitmap = AppManager.getInstance().blurImage(resizedBitmap);
                                                desiredWidth = (int) (((double) blurredImageBitmap.getWidth()) * 4.0);
                                                desiredHeight = (int) (((double) blurredImageBitmap.getHeight()) * 4.0);
                                                blurredImageBitmap = Bitmap.createScaledBitmap(blurredImageBitmap, desiredWidth, desiredHeight, false);
                                                // After setImageBitmap, getDrawable returns a
                                                // drawable wrapping the blurred bitmap, which then
                                                // becomes the container background.
                                                backgroundImageView.setImageBitmap(blurredImageBitmap);
                                                frameLayout.setBackground(backgroundImageView.getDrawable());
                                            } catch (OutOfMemoryError ex) {
                                                // If memory runs out before setImageBitmap, the
                                                // ImageView still holds the unblurred image, and
                                                // that image is used as the background instead.
                                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
                                                // revert to non-blurred image
                                                frameLayout.setBackground(backgroundImageView.getDrawable());
                                            }
                                        } else {
                                            frameLayout.setBackground(backgroundImageView.getDrawable());
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        // On failure, the container keeps the background defined
                                        // in the layout.
                                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                                    }
                                });
                        //---------------------------------------------------------
                        // Set Carwash Logo Image
                        //---------------------------------------------------------
                        String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
                        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
                        Picasso.with(context)
                                .load(carWashLogoImageUrl)
                                .into(imageView);
                        //---------------------------------------------------------
                        // Set Car Wash Fleet Invitation Text
                        //---------------------------------------------------------
                        String carWashFleetInvitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");
                        // The invitation view is also recolored and animated below, so it is
                        // looked up once here.
                        TextView textViewCarWashFleetInvitation = (TextView) view.findViewById(R.id.text_car_wash_fleet_invitation);
                        textViewCarWashFleetInvitation.setText(carWashFleetInvitationText);
                        //---------------------------------------------------------
                        // Set click handler for Contact Us
                        //---------------------------------------------------------
                        contactUsButton = (Button) view.findViewById(R.id.button_car_wash_fleet_contact_us);
                        contactUsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i("INFO", "Pressed CONTACT US...");
                                contactSupport();
                            }
                        });
                        //---------------------------------------------------------
                        // Set title from Requested Car Wash Membership Text Color
                        // from JSON data
                        //---------------------------------------------------------
                        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                        TextView textViewTitle = (TextView) view.findViewById(R.id.text_car_wash_fleet_title);
                        // getColorWithRGB is called only for values containing "rgb". An empty or
                        // other value leaves the layout's colors on both the title and the
                        // invitation text.
                        if ((! carWashMembershipTextColor.isEmpty()) && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {
                            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                            textViewTitle.setTextColor(textColor);
                            textViewCarWashFleetInvitation.setTextColor(textColor);
                        }

                        //---------------------------------------------------------
                        // Set Enabled Background Gradient for Button
                        //---------------------------------------------------------
                        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
                        String currentCarWashMembershipButtonColorRgb = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                        // optString turns a JSON null into the text "null", which is why that
                        // string is tested alongside empty. The gradient needs both colors to
                        // contain "rgb". For example, a top-left of "rgb(0,0,0)" with an empty
                        // bottom-right sets useDefaultGradient to true.
                        boolean useDefaultGradient = (((buttonEnabledBackgroundColorTopLeft == null) || ("null".equals(buttonEnabledBackgroundColorTopLeft)) || (buttonEnabledBackgroundColorTopLeft.isEmpty()) || (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0)) || ((buttonEnabledBackgroundColorBottomRight == null) || ("null".equals(buttonEnabledBackgroundColorBottomRight)) || (buttonEnabledBackgroundColorBottomRight.isEmpty()) || (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0)));
                        if (! useDefaultGradient) {
                            int colorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                            int colorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                            // The two colors run top to bottom in that order.
                            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {colorTopLeft, colorBottomRight});
                            // An 8dp corner radius is converted to pixels so the rounding looks
                            // the same on any screen density.
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            contactUsButton.setBackground(gradientDrawable);
                        }else if (! currentCarWashMembershipButtonColorRgb.isEmpty() && ((currentCarWashMembershipButtonColorRgb.indexOf("rgb") >= 0))) {
                            int buttonColor = AppManager.getInstance().getColorWithRGB(currentCarWashMembershipButtonColorRgb);
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            gradientDrawable.setColor(buttonColor);
                            contactUsButton.setBackground(gradientDrawable);
                        }

                        //---------------------------------------------------------
                        // Configure Animations
                        //---------------------------------------------------------
                        Animation animationTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                        Animation animationLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                        Animation animationBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
                        imageView.startAnimation(animationTop);
                        // The title and the invitation text share one Animation instance, so they
                        // slide in together.
                        textViewTitle.startAnimation(animationLeft);
                        textViewCarWashFleetInvitation.startAnimation(animationLeft);
                        contactUsButton.startAnimation(animationBottom);

                        //---------------------------------------------------------
                        // Now set localized strings
                        //---------------------------------------------------------
                        textViewTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE"));
                        contactUsButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US"));

                        //---------------------------------------------------------
                        // Configure Font Size and Type Face for Button
                        //---------------------------------------------------------
                        AppManager.getInstance().configureActionButtonFont(context, contactUsButton);
                    }
                }
            }

        } catch (JSONException ex) {
            // Only the exception is logged. The user sees whatever setup had finished before the
            // throw.
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    //---------------------------------------------------------
    // Override onDetach() to release reference to
    // activity when detached
    //---------------------------------------------------------
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetFragment onDetach...");
        super.onDetach();
        // Clearing the reference means the fragment no longer holds the activity's context after
        // detach. Anything that uses context after this point gets null.
        context = null;
    }

    //==================================================================
    // private instance methods
    //==================================================================

    //---------------------------------------------------------
    // contactSupport() method
    //---------------------------------------------------------
    private void contactSupport() {
        //---------------------------------------------------------
        // Perform Contact Us Action
        //---------------------------------------------------------
        String contactMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactMethod + "]");
        // Email is chosen only when contactUsMethod is exactly "email". Any other value, including
        // a missing key, falls through to the dialer.
        boolean useEmail = (! contactMethod.isEmpty() && (contactMethod.equals("email")));
        if (! useEmail) {
            String defaultPhoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL opens the dialer prefilled with the number rather than placing the call.
            // An empty phoneNumber yields just "tel:".
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + defaultPhoneNumber));
            startActivity(intent);
        } else {
            String defaultRecipientAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            String recipientAddress = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountContactEmail");
            // The fleet-specific address from styles is used only if it is non-empty and passes
            // the activity's isValidEmail. Otherwise the general contact address replaces it.
            boolean isValidEmail = ! recipientAddress.isEmpty() && (((TabsActivity)getActivity()).isValidEmail(recipientAddress));
            if (! isValidEmail) {
                recipientAddress = defaultRecipientAddress;
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The recipient goes in as a one-element array because EXTRA_EMAIL expects a String
            // array.
            emailIntent.setType("text/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientAddress});
            // The body opens with a run of blank lines, so the user can type above the footer of
            // device manufacturer, model and OS release.
            String deviceInfo = "\n\n\n\n\n\n\n\n\n\n\n\n" +
                    "-------------------------------------\n" +
                    "To help us debug issues:\n" +
                    Build.MANUFACTURER + " " + Build.MODEL +
                    ", Android OS " + Build.VERSION.RELEASE +
                    ", v1.0";
            emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
            // The chooser lets the user pick which installed app sends the message.
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }

    }

    //---------------------------------------------------------
    // checkActiveFleetMemberStatus() method
    //---------------------------------------------------------
    private void checkActiveFleetMemberStatus() {
        //---------------------------------------------------------
        // If User has Active Fleet Membership, display the
        // Fragment for the Member Activation Method
        //---------------------------------------------------------
        String activeFleetMember = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");
        Log.i("INFO", "Car Wash Active Fleet Member [" + activeFleetMember + "]");
        // Reached only from the receiver after refreshed content arrives, so a newly active member
        // is moved off the invitation screen automatically.
        if (activeFleetMember.equals("Y")) {
            String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
            // The mapping here matches onViewCreated: "attendant" leads to QR scanning, "lpr" to
            // the LPR instructions, and anything else to fleet check-in.
            if (memberActivationMethod.equals("attendant")) {
                ((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
            } else if (memberActivationMethod.equals("lpr")) {
                ((TabsActivity)getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
            } else {
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
            }
        }
    }

    //---------------------------------------------------------
    // inner class CarWashFleetFragmentReceiver class definition
    //---------------------------------------------------------
    public class CarWashFleetFragmentReceiver extends BroadcastReceiver {
        //--- member variables --------------------------
        private CarWashFleetFragment fragment = null;

        //--- constructor ------------------------
        public CarWashFleetFragmentReceiver(CarWashFleetFragment fragment) {
            // onStart passes the enclosing fragment, whose checkActiveFleetMemberStatus is called
            // when matching content arrives.
            this.fragment = fragment;
        }

        //--- override onReceive() method --------
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the content-received action is handled; any other action is ignored.
            if (intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getExtras().getString("com.ixtaren.IxtaRenCarWash.SOURCE");
                // Only responses to the fleet refresh request trigger the check. Content delivered
                // with any other source string is ignored by this screen.
                if (source.equals("com.ixtaren.IxtaRenCarWash.SOURCE_CAR_WASH_FLEET_REFRESH")) {
                    //---------------------------------------------------------
                    // Check for Active Fleet Member Status
                    //---------------------------------------------------------
                    fragment.checkActiveFleetMemberStatus();
                }
            }
        }
    }
}
