/*
 * Decides which membership screen the user should see and, when none of the redirects apply,
 * builds the membership intro screen itself. When the view is created, it reads the login status
 * and wash code from shared preferences and the purchased flag from AppManager's app content.
 * Depending on these it hands off through TabsActivity.displayFragment to the account overview,
 * wash code, check-in or Stripe payment screens. Otherwise it disables Continue, requests an app
 * content refresh tagged with its own source, and fills in the background, logo, welcome text,
 * price and colors. A receiver registered in onStart and removed in onStop waits for that refresh;
 * checkPurchasedStatus then either redirects to check-in or re-enables Continue, which leads to
 * onboarding through swipeLeft.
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
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach; Picasso uses it for the logo and
     * AnimationUtils uses it for the entrance animations.
     */
    Context context;

    FrameLayout frameLayout;
    Button continueButton;

    /**
     * A new receiver is created in each onStart, so the unregister call in onStop always removes
     * the instance that the matching onStart registered.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Both onAttach overloads forward to onAttachToContext, so context is set whichever overload
     * the platform invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");

        // The filter holds only the app-content-received action, so the receiver is woken only by
        // finished app content fetches.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new CarWashMembershipFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");

        // Undoes the registration from onStart; onStop must follow a matching onStart or
        // unregisterReceiver throws for an unknown receiver.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");

        try {
            // Get Shared Preferences...
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Get User Logged In status...
            boolean userLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

            // Requires arguments carrying these keys; only JSONException is caught below, so
            // missing arguments end the method with an exception.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // A logged-out user is sent to the account overview with the intended destination
            // packed into dataSet; the map holds only strings, so includeBackButton true is stored
            // as "Y" and false as "N".
            if (!userLoggedIn) {
                HashMap<String, String> dataSet = new HashMap<>();
                dataSet.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                dataSet.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                dataSet.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton == true ? "Y" : "N");

                dataSet.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                dataSet.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");

                dataSet.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                dataSet.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                dataSet.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                // Account Overview
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, dataSet);
                return;
            }

            continueButton = (Button)view.findViewById(R.id.button_car_wash_membership_continue);

            // The empty default means a missing key is treated the same as having no wash code.
            String washCode = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_WASH_CODE", "");
            if (!washCode.isEmpty()) {
                // Membership Wash Code...
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipWashCode", "", false, null);
                return;
            }

            // Get purchased status from app content...
            String purchased = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("purchased");
            Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");

            // optString yields "" when the key is absent, so a missing flag counts as not
            // purchased; a missing carwashmembership object throws JSONException and leaves the
            // view unpopulated.
            if (purchased.equals("Y")) {
                // Car Wash Membership Check In...
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                return;
            }

            // Continue stays disabled until the refresh broadcast reaches checkPurchasedStatus, so
            // the user cannot move on before the purchased flag has been rechecked.
            continueButton.setEnabled(false);

            // Refresh app content from server...
            ((BaseActivity)getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

            // Check if user completed onboarding...
            boolean carWashMembershipOnboardingCompleted = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);
            // When onboarding is already done, the user goes straight to payment; the refresh
            // request above has already been sent by that point.
            if (carWashMembershipOnboardingCompleted) {
                // Display payment...
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);
                return;
            }

            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // The ImageView is never added to the layout; it only serves as Picasso's target so
            // that its drawable can become the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Check if we need to make the image blurry...
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // A non-empty value other than "Y" (e.g. "N") gives a clear background; an
                    // empty value or "Y" falls through to the blur path.
                    if (!viewBackgroundImageBlur.isEmpty() && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))) {
                        // Do not make background image blurry...
                        frameLayout.setBackground(backgroundImage.getDrawable());
                        return;
                    }

                    try {
                        // Make background image blurry...
                        Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                        // The image is blurred at a quarter of its size and scaled back up by 4,
                        // e.g. 1080x1920 becomes 270x480 and then 1080x1920 again; the int casts
                        // truncate, so a width of 1081 comes back as 1080.
                        Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);

                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(smallerBitmap);
                        Bitmap largerBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth() * 4.0), (int)(blurredBitmap.getHeight() * 4.0), false);

                        backgroundImage.setImageBitmap(largerBitmap);
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    } catch (OutOfMemoryError error) {
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                        // Make background image clear...
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");
            ImageView appLogo = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(appLogo);

            // Set welcome text line 1...
            String carWashWelcomeText1 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");

            TextView welcomeText1 = (TextView)view.findViewById(R.id.text_car_wash_membership_welcome_1);
            welcomeText1.setText(carWashWelcomeText1);

            // Get primary monthly amount...
            JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");

            // Stays empty if no subscription is marked primary, which leaves the amount blank in
            // the pricing text.
            String primaryMonthlyAmountUSD = "";

            for (int ix = 0; ix < subscriptions .length(); ix++) {
                JSONObject subscription = subscriptions.getJSONObject(ix);

                String primaryPlan = subscription.optString("primaryPlan");
                // The first subscription with primaryPlan "Y" wins, and later ones are ignored.
                if ("Y".equals(primaryPlan)) {
                    primaryMonthlyAmountUSD = subscription.optString("monthlyAmountUSD");
                    break;
                }
            }

            // Removes every ".00", so "9.00" becomes "9" while "12.50" stays unchanged.
            primaryMonthlyAmountUSD = primaryMonthlyAmountUSD.replace(".00", "");

            // Set pricing text...
            TextView pricing = (TextView)view.findViewById(R.id.text_car_wash_membership_pricing);
            pricing.setText("Just " + AppManager.getInstance().getCurrencySymbol() + primaryMonthlyAmountUSD + " Per Month");

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTINUE...");

                    CarWashMembershipFragment.this.swipeLeft();
                }
            });

            // Get styles...
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Set text and button colors...
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                welcomeText1.setTextColor(textColor);
            }
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                // The 8 dp corner radius is converted to pixels for the current screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);

                continueButton.setBackground(gradientDrawable);
            }

            // Start animations...
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            appLogo.startAnimation(slideInTopFadeInAnimation);
            welcomeText1.startAnimation(slideInLeftFadeInAnimation);
            // The welcome text and pricing share one Animation instance, so they slide in
            // together.
            pricing.startAnimation(slideInLeftFadeInAnimation);
            continueButton.startAnimation(slideInBottomFadeInAnimation);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");

        super.onDetach();
        this.context = null;
    }

    /**
     * Called from the Continue button; it needs the fragment's view to play the click sound before
     * it shows onboarding step 2.
     */
    public void swipeLeft() {
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");

        View view = this.getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);

        // Car Wash membership onboarding...
        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipOnboarding2", "", false, null);
    }

    /**
     * Runs when the refresh broadcast arrives and re-reads the purchased flag from AppManager's
     * app content; "Y" goes to check-in, and any other value re-enables the Continue button that
     * onViewCreated disabled.
     */
    private void checkPurchasedStatus() {
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");

        if (purchased.equals("Y")) {
            ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
            return;
        }

        continueButton.setEnabled(true);
    }

    /**
     * Holds the fragment passed in from onStart and forwards matching broadcasts to its private
     * checkPurchasedStatus.
     */
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {
        private CarWashMembershipFragment fragment = null;

        public CarWashMembershipFragmentReceiver(CarWashMembershipFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Received app content from web service...

                // Get extras...
                Bundle extras = intent.getExtras();

                // Get source of intent...
                String source = extras.getString("com.ixtaren.IxtaRenCarWash.SOURCE");
                // Only content fetched with this fragment's refresh source triggers the check; app
                // content fetched for any other source is ignored here.
                if (source.equals("com.ixtaren.IxtaRenCarWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
                    // Check purchased status...
                    fragment.checkPurchasedStatus();

                }
            }
        }
    }
}
