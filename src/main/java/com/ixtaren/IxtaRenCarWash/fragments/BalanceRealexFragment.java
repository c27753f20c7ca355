/*
 * Shows the signed-in user's virtual card balance, lets them pick one reload amount from a
 * scrolling row of buttons built from app content, and hands the chosen amount and bonus to a
 * hosted payment page fragment. onViewCreated either sends a logged-out user to the account
 * overview or binds the views, background image, pay button and entry animations. onStart then
 * registers a receiver, clears the selection, asks the activity to fetch fresh app content and
 * redraws through refreshView. The selection lives in two fields that each reload button click
 * sets before calling refreshView again. The inner receiver also calls refreshView once the
 * balance refresh content arrives, until onStop unregisters it.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class BalanceRealexFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; used to build the dialog, the animations and the
     * dynamically created button views, so those steps need the fragment to be attached.
     */
    Context context = null;
    /**
     * Created anew on each onStart and unregistered in onStop, so the two calls must stay paired.
     */
    BroadcastReceiver broadcastReceiver;

    FrameLayout frameLayout;
    /**
     * Both values are strings taken straight from the reloadAmounts text; a null
     * selectedReloadAmount means nothing is chosen, and an empty selectedBonusAmount means the
     * chosen item has no bonus.
     */
    String selectedReloadAmount = null;
    String selectedBonusAmount = "";
    /**
     * The view fields below are assigned in onViewCreated and read by refreshView on every redraw.
     */
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button payButton;

    /***************************************************************************
     Fragment Methods
     ***************************************************************************/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");

        // Call onAttach() that's common to all our Fragments...
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads route to onAttachToContext, so context is set whichever one the
     * platform calls.
     */
    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");

        // Call onAttach() that's common to all our Fragments...
        onAttachToContext(activity);
    }

    /**
     * onAttach Data Common To All Of Our Fragments
     *
     * @param context the context the fragment is attached to
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_balance_realex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        // A JSONException from any appContent lookup below stops the rest of the setup and is only
        // logged, so the views after that point stay unbound.
        try {

            // Check if the user has logged in...
            boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

            // The arguments must have been set by whoever created the fragment; these three values
            // are forwarded unchanged to the account overview when the user is logged out.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // User is not logged in, display login...
            if (!userLoggedIn) {

                HashMap<String, String> intentExtraData = new HashMap<>();

                // Pass this fragment's display data along to the pre-login screen...
                intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The boolean is sent as the string Y or N because the extras map holds only
                // strings.
                intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

                intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");

                intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, intentExtraData);
                // Returning here leaves every view field unassigned, which is why onStart checks
                // the login flag before calling refreshView.
                return;
            }

            // Get background image from appContent (a missing URL reads as null, which Picasso takes as no image)...
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // Load image using picasso...
            final ImageView imageView = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_balance_realex_container);

            // Picasso loads asynchronously; the callback runs later, after the rest of
            // onViewCreated, and writes into frameLayout, which was assigned just above.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageView, new Callback() {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The condition reduces to a non-empty value other than Y. So Y, an empty
                    // value or a missing key (optString returns an empty string) all take the blur
                    // path, and any other value such as N shows the image as loaded.
                    if (!viewBackgroundImageBlur.isEmpty() && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))) {

                        // Image is not to be blurred, just display it...
                        frameLayout.setBackground(imageView.getDrawable());
                    }
                    else {

                        // Blur texture image...
                        try
                        {
                            // Shrink the bitmap to 25% of its original size before blurring...
                            Bitmap originalBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            // The blur runs on a quarter-size copy; for a 1080 by 1920 image the
                            // reduced bitmap is 270 by 480, and the casts truncate, so a width of
                            // 1001 becomes 250.
                            int reducedBitmapWidth = (int) (originalBitmap.getWidth() * 0.25);
                            int reducedBitmapHeight = (int) (originalBitmap.getHeight() * 0.25);

                            // Blur the reduced bitmap, then scale it back up...
                            Bitmap reducedBitmap = Bitmap.createScaledBitmap(originalBitmap, reducedBitmapWidth, reducedBitmapHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(reducedBitmap);
                            // Scaling by 1 / 0.25, which is 4, brings 270 by 480 back to 1080 by
                            // 1920, while a truncated width of 250 returns as 1000 rather than
                            // 1001. Filtering is off in both scalings.
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * (1 / 0.25)), (int) (blurredBitmap.getHeight() * (1 / 0.25)), false);

                            // Set the ImageView to the new bitmap and use it as the background...
                            imageView.setImageBitmap(resizedBitmap);
                            frameLayout.setBackground(imageView.getDrawable());

                        } catch (OutOfMemoryError e) {
                            // OutOfMemoryError is caught only around this bitmap work; the
                            // unblurred drawable still held by imageView is used in its place.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            // Use the unblurred background image when an out of memory error occurs...
                            frameLayout.setBackground(imageView.getDrawable());
                        }
                    }
                }

                // On failure nothing is set on frameLayout, so it keeps its existing background.
                @Override
                public void onError()
                {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set Virtual Card Name...
            String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").optString("virtualCardName");

            TextView textVirtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);
            textVirtualCardName.setText(virtualCardName);

            // Get reference to Virtual Card Balance Text View...
            virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

            // Get reference to Reload Button Scroll View and Container...
            reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
            reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

            // Get reference to Payment Amount Text View...
            paymentAmount = (TextView) view.findViewById(R.id.text_balance_realex_payment_amount);

            // Get reference to Pay Button...
            payButton = (Button) view.findViewById(R.id.button_balance_realex_pay);
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    v.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    // A null reload amount or an empty bonus is sent as the string 0, so both
                    // extras are always present in the map.
                    String reloadAmount = selectedReloadAmount != null ? selectedReloadAmount : "0";
                    String bonusAmount = !selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0";

                    HashMap<String, String> intentExtraData = new HashMap<>();

                    // Set display data for payment fragment here...
                    intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                    intentExtraData.put("com.ixtaren.IxtaRenCarWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                    // Display hosted payment page fragment...
                    ((TabsActivity) getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, intentExtraData);
                }
            });

            // Animate View...
            Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // slideInLeftFadeIn is a single Animation object started on two views, so those two
            // views run it together.
            Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout layoutTop = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
            RelativeLayout layoutBottom = (RelativeLayout) view.findViewById(R.id.balance_realex_bottom_container);

            TextView textTopCallToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

            layoutTop.startAnimation(slideInTopFadeIn);
            textTopCallToAction.startAnimation(slideInLeftFadeIn);
            reloadButtonScrollview.startAnimation(slideInLeftFadeIn);
            layoutBottom.startAnimation(slideInBottomFadeIn);

        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside BalanceRealexFragment onStart...");

        super.onStart();

        IntentFilter filter = new IntentFilter();
        // Only the app content broadcast is listened for; the receiver filters further by the
        // source extra.
        filter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceRealexFragmentReceiver(this);
        // The receiver is registered on the activity, so onStop must unregister it from the same
        // activity.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Initialize reload amounts...
        selectedReloadAmount = null;
        // Clearing the selection on every start means that, once refreshView runs, coming back to
        // this screen shows no amount chosen and a disabled pay button.
        selectedBonusAmount = "";

        // Update app content...
        ((BaseActivity) getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // The fetch above is tagged with the balance refresh source so the receiver can pick out
        // its reply; until that reply arrives, the view is drawn from the cached appContent.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

        // Only refresh view when the user is logged in...
        if (userLoggedIn) {
            // Skipped when logged out, because onViewCreated returned before assigning the views
            // that refreshView uses.
            refreshView();
        }
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside BalanceRealexFragment onStop...");

        super.onStop();

        // Unregisters the receiver created in the matching onStart; later broadcasts no longer
        // reach refreshView.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");

        super.onDetach();

        // Dereference items...
        context = null;
    }

    /***************************************************************************
     Common Methods
     ***************************************************************************/

    private void refreshView() {

        // Rebuilds the balance text, the whole reload button row and the payment summary from
        // appContent and the two selection fields. Every button click calls it again, so it
        // empties the row before adding buttons.
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Display download credit alert...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Once this flag is committed as true it stays true, so the credit alert appears at most
        // once for the stored preferences.
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        // The alert needs a non-empty downloadCredit above zero, such as 5, and the flag still
        // false; a credit of 0 or a missing value skips it.
        if (!downloadCredit.isEmpty() && (Double.valueOf(downloadCredit) > 0.0) && !downloadCreditAlertDisplayed) {

            String alertMessage;

            String firstName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");
            // With a stored first name X the title reads Congratulations, X!; an empty name falls
            // back to the localized string.
            String alertTitle = (firstName.isEmpty()) ? AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!";

            // With a credit of 5 and a $ symbol the message begins You just earned a FREE $5
            // credit on your, followed by the card name.
            alertMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // User clicked OK, dismiss the alert...
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            // Set download credit alert shown flag to true...
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is stored before a button click can run
            // refreshView again.
            editor.commit();
        }

        // Refresh the Virtual Card Balance...
        String virtualCardBalanceText = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance text is shown as given with the symbol in front, so 12.50 with a $ symbol
        // reads $12.50.
        virtualCardBalance.setText(currencySymbol + virtualCardBalanceText);

        // Get current reload button scrollview scroll position an restore after refreshing view...
        int reloadButtonXPosition = reloadButtonScrollview.getScrollX();
        reloadButtonContainer.removeAllViews();

        // Add reload buttons to the Reload Button Container using the reloadAmounts value from the json data...
        int reloadButtonContainerPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        // Both sizes are dp values converted to pixels: 10 for padding and 5 for each side margin.
        int marginSize = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Doubled or tripled commas collapse to one so the split yields no empty items between
        // amounts: 10,,,20,,30 becomes 10,20,30. An empty reloadAmounts still splits into one
        // empty item and so builds one button.
        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",");

        for (String amountItem : reloadAmounts.split(",")) {

            String reloadAmount;
            String bonusAmount = "";

            // Check for bonus amount on this item...
            if ((amountItem.lastIndexOf("+") >= 0) && (amountItem.lastIndexOf("+") + 1 < amountItem.length())) {

                bonusAmount = amountItem.substring(amountItem.lastIndexOf("+") + 1);
            }

            // Remove bonus from reload amount text...
            reloadAmount = (amountItem.indexOf("+") >= 0) ? amountItem.substring(0, amountItem.indexOf("+")) : amountItem;

            LinearLayout reloadButtonLayout = new LinearLayout(context);
            reloadButtonLayout.setOrientation(LinearLayout.VERTICAL);

            // Each drawable lookup picks the getDrawable overload by SDK level, since the overload
            // that takes a theme exists only from Lollipop on.
            Drawable reloadButtonDrawable = null;

            // Check if reload button is selected...
            if ((selectedReloadAmount != null) && reloadAmount.equals(selectedReloadAmount)) {

                // This reload amount button is selected...
                reloadButtonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled)
                        : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
            }
            else {

                // This reload amount button is not selected...
                reloadButtonDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled)
                        : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            // The width of 300 is in raw pixels rather than converted from dp; weight 1 shares any
            // spare row width.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

            layoutParams.setMargins(marginSize, 0, marginSize, 0);

            reloadButtonLayout.setLayoutParams(layoutParams);
            reloadButtonLayout.setBackground(reloadButtonDrawable);
            reloadButtonLayout.setPadding(reloadButtonContainerPadding, reloadButtonContainerPadding, reloadButtonContainerPadding, reloadButtonContainerPadding);
            reloadButtonLayout.setClickable(true);
            reloadButtonLayout.setGravity(Gravity.CENTER);

            // Copied into a final local so the listener can read it; reloadAmount is assigned only
            // once, so it can be captured directly.
            final String finalBonusAmount = bonusAmount;
            reloadButtonLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Log.i("INFO", "Selected Reload Amount [" + reloadAmount + "], Bonus Amount [" + finalBonusAmount + "]");

                    // Setting both fields before refreshView lets the redraw mark this button
                    // selected and enable the pay button; each click rebuilds every button, the
                    // clicked one included.
                    selectedReloadAmount = reloadAmount;
                    selectedBonusAmount = finalBonusAmount;

                    // Refresh UI...
                    refreshView();
                }
            });

            TextView amountTextView = new TextView(context);
            // Only a literal .00 is stripped for display: 20.00 shows as 20, while 20.50 stays
            // 20.50.
            amountTextView.setText(currencySymbol + reloadAmount.replace(".00", ""));
            amountTextView.setPadding(0, 0, 0, 0);
            amountTextView.setAllCaps(false);
            amountTextView.setGravity(Gravity.CENTER);
            amountTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountTextView.setTextSize(18);
            amountTextView.setTextColor(Color.rgb(255, 255, 255));
            amountTextView.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

            amountTextView.setLayoutParams(buttonLayoutParams);

            reloadButtonLayout.addView(amountTextView);

            // The second text line is added only when a bonus was parsed, for example + $5 BONUS
            // under $25.
            if (!bonusAmount.isEmpty()) {

                TextView bonusTextView = new TextView(context);
                bonusTextView.setText("+ " + currencySymbol + bonusAmount + " BONUS");
                bonusTextView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusTextView.setAllCaps(false);
                bonusTextView.setGravity(Gravity.CENTER);
                bonusTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusTextView.setTextSize(11);
                bonusTextView.setTextColor(Color.rgb(255, 255, 255));
                bonusTextView.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams bonusLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

                bonusTextView.setLayoutParams(bonusLayoutParams);

                reloadButtonLayout.addView(bonusTextView);
            }

            reloadButtonContainer.addView(reloadButtonLayout);
        }

        // Restore reload button scrollview scroll position...
        reloadButtonScrollview.setScrollX(reloadButtonXPosition);

        // Update the payment amount and pay button UI...
        int paymentAmountTextColor;
        boolean payButtonEnabled = false;
        Drawable payButtonDrawable;

        // With a selection the summary is white and the pay button enabled; without one it shows a
        // yellow prompt and the button is disabled.
        if (selectedReloadAmount != null) {

            paymentAmountTextColor = Color.rgb(255, 255, 255);
            payButtonEnabled = true;
        }
        else {

            paymentAmountTextColor = Color.rgb(255, 255, 0);
            payButtonEnabled = false;
        }

        String paymentAmountText = "";

        if (selectedReloadAmount != null) {

            if (selectedBonusAmount.isEmpty()) {

                paymentAmountText = currencySymbol + selectedReloadAmount.replace(".00", "");
            }
            else {

                // For reload 25.00 and bonus 5 with a $ symbol this gives $25 (+ $5 BONUS); the
                // bonus text is used unchanged.
                paymentAmountText = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)";
            }
        }
        else {

            paymentAmountText = "Select reload amount above";
        }

        paymentAmount.setText(paymentAmountText);
        paymentAmount.setTextColor(paymentAmountTextColor);

        Drawable payButtonDisabledDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled)
                : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // The nested ternary picks the enabled drawable by SDK level when payButtonEnabled is
        // true, and the disabled drawable built above otherwise.
        payButtonDrawable = (payButtonEnabled)
                ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action)
                : AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null)
                : payButtonDisabledDrawable;

        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonDrawable);
    }

    /***************************************************************************
     Receiver Classes
     ***************************************************************************/

    public class BalanceRealexFragmentReceiver extends BroadcastReceiver {

        /**
         * Set once in the constructor; refreshView is called through this reference.
         */
        private BalanceRealexFragment fragment = null;

        public BalanceRealexFragmentReceiver(BalanceRealexFragment fragment) {

            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the content-received action is handled, matching the single action in the
            // filter registered in onStart.
            if (intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                // Update View...
                String callingActivitySource = intent.getExtras().getString("com.ixtaren.IxtaRenCarWash.SOURCE");

                // Only replies tagged with the balance refresh source trigger a redraw, so content
                // fetched with any other source tag is ignored here.
                if (callingActivitySource.equals("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {

                    // App Content Update Completed, Update UI Which Should Now Show Updated Data...
                    fragment.refreshView();
                }
            }
        }
    }
}
