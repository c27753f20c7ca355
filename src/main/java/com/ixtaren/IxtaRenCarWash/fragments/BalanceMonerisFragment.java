/*
 * Shows the signed-in user's virtual card balance and a row of tappable reload amounts, and passes
 * the chosen amount and its bonus to a payment screen. When the stored login flag is false,
 * onViewCreated asks the hosting TabsActivity to show an account overview screen instead, along
 * with this screen's id, title and back-button flag. onStart registers a receiver for app-content
 * broadcasts, clears the selection, requests fresh content and redraws through refreshView. The
 * receiver redraws again when content tagged with the balance-refresh source arrives, and onStop
 * unregisters it. The selection lives in two fields that the click handlers set and refreshView
 * reads to style the buttons and the payment summary.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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

public class BalanceMonerisFragment extends Fragment {

    /**
     * Bound in the logged-in branch of onViewCreated; refreshView writes to all of these, so that
     * branch must have run before any redraw.
     */
    TextView virtualCardBalance, paymentAmount;
    Button selectPaymentMethodButton;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;

    /**
     * Null means no reload amount is chosen; refreshView then disables the payment button and
     * shows the yellow prompt text.
     */
    String selectedReloadAmount = null;
    /**
     * Bonus that goes with the selected reload amount; empty means no bonus, and the payment
     * button sends "0" in that case.
     */
    String selectedBonusAmount = "";
    /**
     * Root container whose background is replaced once the background image has loaded.
     */
    FrameLayout frameLayout;
    /**
     * Set on attach and cleared on detach; the animations, the dynamically built amount views and
     * the alert dialog are all created with it.
     */
    Context context;

    /**
     * A new instance is created in each onStart, and onStop unregisters this same reference.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Context)...");
        // Both onAttach overloads route here so the host is stored whichever one the platform
        // calls; if both run, the field is simply overwritten.
        this.onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_moneris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside BalanceMonerisFragment onViewCreated...");

        try {

            // Get the SharedPreferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing key reads as false, so the user counts as logged out until the flag has
            // been stored.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

            // The fragment expects arguments carrying these three keys, which are forwarded to the
            // account screens if the user is not logged in.
            final String fragmentId = getArguments().getString("FRAGMENT_ID");
            final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Is this user NOT logged in?
            if (!userLoggedIn) {

                // Display the AccountOverviewFragment instead
                HashMap<String, String> extras = new HashMap<String, String>();
                // The three PRE_LOGIN entries carry this screen's id, title and back-button
                // setting into the account overview, alongside the text that screen displays.
                extras.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                extras.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The extras map holds only strings, so the boolean is encoded as "Y" or "N".
                extras.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

                // Set the Account Overview Title
                extras.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");

                // Set the Account Overview Description
                extras.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");

                // Set the title to display on the Account Sign Up Toolbar
                extras.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");

                // Set the description to display on the Account Sign Up screen
                extras.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                extras.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extras);

            } else {

                // A missing URL reads as null, which Picasso takes as no image.
                String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

                // Final copy so the anonymous Picasso callback can log the URL.
                final String backgroundImageUrl = viewBackgroundImageUrl;
                // Off-screen ImageView that only serves as Picasso's target so the loaded drawable
                // can be read back; it is never added to the layout.
                final ImageView backgroundImage = new ImageView(view.getContext());

                // Get the FrameLayout
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_moneris_container);

                // The load is asynchronous, so the callback runs after onViewCreated returns;
                // frameLayout has already been assigned by then.
                Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Blurs when the style value is empty or exactly "Y"; any other value,
                        // such as "N", uses the image unchanged.
                        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur").isEmpty() || ((!AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur").isEmpty() && AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur").equals("Y")))) {

                            try {

                                Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                // The image is shrunk to a quarter before blurring and scaled back
                                // up by 4 afterwards. For example, 1080x1920 becomes 270x480 and
                                // then 1080x1920 again. Integer truncation can lose a few pixels:
                                // a width of 1081 becomes 270 and returns as 1080.
                                int bitmapWidth = (int) (bitmap.getWidth() * .25);
                                int bitmapHeight = (int) (bitmap.getHeight() * .25);

                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
                                Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                                // The enlarged blurred bitmap replaces the loaded image in the
                                // off-screen view, so the next line reads the blurred version.
                                backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, blurredBitmap.getWidth() * 4, blurredBitmap.getHeight() * 4, false));

                                // Set the Background Image for the FrameLayout
                                frameLayout.setBackground(backgroundImage.getDrawable());

                            } catch (OutOfMemoryError oom) {

                                // Falls back to whatever drawable the image view holds. That is
                                // the unblurred image unless the blurred copy had already been set
                                // before memory ran out.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oom.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());

                            }

                        } else {

                            // Set the Background Image for the FrameLayout
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }

                    @Override
                    public void onError() {
                        // On failure the container keeps the background from its layout.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // getJSONObject throws JSONException when the "balance" section is absent, as it
                // does for "styles" above. The catch at the end of this method then skips all
                // remaining view binding.
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").optString("virtualCardName");

                TextView textView = (TextView) view.findViewById(R.id.text_virtual_card_name);
                textView.setText(virtualCardName);
                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);
                paymentAmount = (TextView) view.findViewById(R.id.text_balance_moneris_payment_amount);
                selectPaymentMethodButton = (Button) view.findViewById(R.id.button_balance_moneris_select_payment_method);

                // The button's enabled state is set by refreshView, which disables it until a
                // reload amount has been chosen.
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        // Play the click sound effect
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Turns "no selection" into "0" strings. A selection of reload "25.00"
                        // with bonus "5" is passed unchanged.
                        String reloadAmount = (selectedReloadAmount != null ? selectedReloadAmount : "0");
                        String bonusAmount = (!selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0");

                        // Setup the Extras
                        HashMap<String, String> extras = new HashMap<String, String>();
                        extras.put("com.ixtaren.IxtaRenCarWash.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                        extras.put("com.ixtaren.IxtaRenCarWash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);
                        ((TabsActivity) getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, extras);
                    }
                });

                // Loaded with the context field stored on attach.
                Animation virtualCardContainerAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation callToActionTextAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation bottomContainerAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
                RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_moneris_bottom_container);
                TextView virtualCardCallToActionText = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

                // Apply the Animation
                virtualCardContainer.startAnimation(virtualCardContainerAnimation);
                virtualCardCallToActionText.startAnimation(callToActionTextAnimation);
                // The same Animation instance drives the call-to-action text and the amount row,
                // so both slide in together.
                reloadButtonScrollview.startAnimation(callToActionTextAnimation);
                bottomContainer.startAnimation(bottomContainerAnimation);

            }

        } catch (JSONException e) {
            // A missing JSON section stops setup at the point it is read, and the views after that
            // point are left unbound.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStart...");
        super.onStart();

        // Set the Filter
        IntentFilter intentFilter = new IntentFilter();
        // Only app-content broadcasts reach the receiver; it filters further by the source tag.
        intentFilter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // Create the BroadcastReceiver
        broadcastReceiver = new BalanceMonerisFragmentReceiver(this);

        // Register the BroadcastReceiver
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Reset the selected amounts
        selectedReloadAmount = null;
        // The selection is cleared every time the screen starts, so returning from the payment
        // screen shows no amount chosen.
        selectedBonusAmount = "";

        // Get the SharedPreferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

        // Do we not yet have the AppManager MonerisCustomer AND is the user already logged in?
        if (AppManager.getInstance().monerisCustomer == null && userLoggedIn) {

            // Perform a call into the BaseActivity to get the MonerisCustomer from the Server
            ((BaseActivity) getActivity()).monerisGetCustomer();

        }

        // Get the AppContent to sync the data on hand with the server
        ((BaseActivity) getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // Draws at once from the cached content; the receiver redraws again when the requested
        // content arrives.
        if (userLoggedIn) {

            // Refresh the balance and reload amounts
            refreshView();

        }

    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStop...");
        super.onStop();

        // Pairs with the registration in onStart, using the instance created there.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceMonerisFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment holds no reference to its former host after detaching.
        context = null;
    }

    /**
     * Rebuilds the whole reload row from the "balance" content and updates the balance text, the
     * payment summary and the payment button. It is called from onStart, from the receiver and
     * from each amount click, so it must rebuild from scratch each time.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Setup the defaults
        Drawable drawable;

        // Do we have a selected reload amount?
        boolean enable = selectedReloadAmount != null;

        // getDrawable(int, Theme) exists from Lollipop onward, so older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            if (enable) {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
        } else {
            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            if (enable) {
                drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // One-time flag that keeps the download credit alert from reappearing on later refreshes
        // or visits.
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        // Is there a download credit balance outstanding?
        if (!downloadCredit.isEmpty() && Double.valueOf(downloadCredit) > 0 && !downloadCreditAlertDisplayed) {

            String firstName = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");
            // Falls back to a localized string when no first name has been stored.
            String alertTitle = (!firstName.isEmpty() ? "Congratulations, " + firstName + "!" : AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CONGRATULATIONS"));
            String alertMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            // Display an Alert Dialog
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            // Remember that the alert has been displayed
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is saved before a quickly following refresh
            // can read it.
            editor.commit();
        }

        final String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance string is shown as received, prefixed by the currency symbol.
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // Get the current x-position of the horizontal scroll of the reload amounts
        final int scrollX = reloadButtonScrollview.getScrollX();

        reloadButtonContainer.removeAllViews();

        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // Collapses runs of commas, for example "10,,,20,,30" becomes "10,20,,30" and then
        // "10,20,30".
        reloadAmounts = reloadAmounts.replace(",,,", ","); // remove incorrect syntax if applied
        reloadAmounts = reloadAmounts.replace(",,", ","); // remove incorrect syntax if applied

        // An empty reloadAmounts string splits into a single empty entry, which still produces one
        // button.
        String[] amountSet = reloadAmounts.split(",");

        // Padding and margins are given in dp and converted to pixels for the current screen
        // density.
        int amountPaddingAndMarginInPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        int amountMarginInPixels = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Each entry is a reload amount, optionally followed by "+" and a bonus amount
        for (final String amountItem : amountSet) {

            String reloadSelected = amountItem;

            // The bonus is the text after the last "+", or empty when there is no "+" or it is the
            // final character. For "25.00+5" the bonus is "5", and for "25.00+" it is empty.
            final String bonusAmount = (amountItem.lastIndexOf("+") >= 0 && amountItem.lastIndexOf("+") + 1 < amountItem.length() ? amountItem.substring(amountItem.lastIndexOf("+") + 1) : "");

            if (amountItem.indexOf("+") >= 0) {
                // The reload part is the text before the first "+", so "25.00+5" gives "25.00"; an
                // entry without "+" is used whole.
                reloadSelected = amountItem.substring(0, amountItem.indexOf("+"));
            }

            LinearLayout amount = new LinearLayout(context);

            // Set the orientation to VERTICAL
            amount.setOrientation(LinearLayout.VERTICAL);

            Drawable background;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
                // The highlight compares only the reload part, so two entries with the same reload
                // but different bonuses would both be highlighted.
                if (selectedReloadAmount != null && reloadSelected.equals(selectedReloadAmount)) {
                    background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                }
            } else {
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
                if (selectedReloadAmount != null && reloadSelected.equals(selectedReloadAmount)) {
                    background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // Create LayoutParams for the LinearLayout
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(AMOUNT_WIDTH_IN_PIXELS, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            linearLayoutParams.setMargins(amountMarginInPixels, 0, amountMarginInPixels, 0);
            amount.setLayoutParams(linearLayoutParams);
            amount.setBackground(background);
            amount.setPadding(amountPaddingAndMarginInPixels, amountPaddingAndMarginInPixels, amountPaddingAndMarginInPixels, amountPaddingAndMarginInPixels);
            amount.setClickable(true);
            amount.setGravity(Gravity.CENTER);

            // Final copy so the click listener captures this entry's reload part.
            final String reloadAmount = reloadSelected;
            amount.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {

                    Log.i("INFO", "Selected Reload Amount [" + reloadAmount + "], Bonus Amount [" + bonusAmount + "]");

                    // Stores both parts and rebuilds the whole row, so the clicked view is itself
                    // replaced by a new highlighted one.
                    selectedReloadAmount = reloadAmount;
                    selectedBonusAmount = bonusAmount;

                    refreshView();
                }
            });

            // Create a new TextView to act as the Button
            TextView amountText = new TextView(context);

            // Set the Text for the TextView
            amountText.setText(currencySymbol + reloadSelected.replace(".00", ""));

            // Set the Padding for the TextView
            amountText.setPadding(0, 0, 0, 0);

            // Accept all CAPS
            amountText.setAllCaps(false);

            // Set the Gravity
            amountText.setGravity(Gravity.CENTER);

            // Set the Typeface
            amountText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            // Set the Text Size
            amountText.setTextSize(18);

            // Set the Text Colour
            amountText.setTextColor(Color.rgb(255, 255, 255));

            // Set the Background Colour
            amountText.setBackgroundColor(Color.TRANSPARENT);

            // Weight 1 on both text views shares the tile's vertical space between the amount and
            // the bonus line.
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            amountText.setLayoutParams(textViewLayoutParams);

            // Add this Button into the LinearLayout
            amount.addView(amountText);

            // The bonus line is added only for entries that carry text after a "+".
            if (!bonusAmount.isEmpty()) {

                // Create a new TextView to act as the Button
                TextView bonus = new TextView(context);

                // Set the Text for the TextView
                bonus.setText("+ " + currencySymbol + bonusAmount + " FREE");

                // Set the Padding for the TextView
                bonus.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);

                // Accept all CAPS
                bonus.setAllCaps(false);

                // Set the Gravity
                bonus.setGravity(Gravity.CENTER);

                // Set the Typeface
                bonus.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

                // Set the Text Size
                bonus.setTextSize(11);

                // Set the Text Colour
                bonus.setTextColor(Color.rgb(255, 255, 255));

                // Set the Background Colour
                bonus.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams bonusTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                bonus.setLayoutParams(bonusTextViewLayoutParams);

                // Add this Button into the LinearLayout
                amount.addView(bonus);

            }

            // Add this LinearLayout into the Container
            reloadButtonContainer.addView(amount);

        }

        // Reset the x-position for the horizontal scroll to its orginal x-position
        reloadButtonScrollview.setScrollX(scrollX);

        String selectedAmount = "Select reload amount above";

        int textColour = Color.rgb(255, 255, 0);

        // Do we have a selected reload amount?
        if (selectedReloadAmount != null) {

            // Add bonus amount?
            if (selectedBonusAmount.isEmpty()) {
                selectedAmount = currencySymbol + selectedReloadAmount.replace(".00", "");
            } else {
                // With a "$" symbol, reload "25.00" and bonus "5" display as "$25 (+ $5 FREE)".
                selectedAmount = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " FREE)";
            }

            textColour = Color.rgb(255, 255, 255);

        }

        paymentAmount.setText(selectedAmount);
        paymentAmount.setTextColor(textColour);
        // Uses the enable flag and drawable computed at the top of this method, so the button
        // matches the selection just drawn.
        selectPaymentMethodButton.setEnabled(enable);
        selectPaymentMethodButton.setBackground(drawable);

    }

    /**
     * Holds the fragment it was created for and redraws that fragment when a matching broadcast
     * arrives.
     */
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {

        private BalanceMonerisFragment fragment = null;

        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Only content fetched with the balance-refresh source tag from onStart causes a
                // redraw; content requested by other screens is ignored.
                if (intent.getExtras().getString("com.ixtaren.IxtaRenCarWash.SOURCE").equals("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {

                    // Refresh the balance and reload amounts
                    fragment.refreshView();

                }
            }
        }
    }

    /**
     * Width of each reload tile in raw pixels, used in refreshView's layout params.
     */
    private static final int AMOUNT_WIDTH_IN_PIXELS = 300;
}
