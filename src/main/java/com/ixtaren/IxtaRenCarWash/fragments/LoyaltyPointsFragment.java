/*
 * Shows a signed-in user's loyalty points balance and the rewards they can buy with points, and
 * lets them redeem a reward through a web service. onViewCreated builds the screen from the shared
 * app content JSON held by AppManager. For a signed-out user it instead hands over to the account
 * overview screen, passing extras that describe how to come back here. refreshView copies the
 * balance and reward list from that JSON into rewardItems and a new adapter, whose rows each
 * decide whether Redeem is usable. A Redeem tap leads to a confirm dialog, a web request, and then
 * an error alert or a success alert plus a content refresh. The refreshed content arrives as a
 * broadcast that the receiver registered between onStart and onStop turns back into a refreshView
 * call.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LoyaltyPointsFragment extends Fragment {

    /**
     * Created anew in each onStart and unregistered in onStop, so the instance unregistered is
     * always the one registered for the current start.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Host context captured on attach and cleared on detach; adapter rows, dialogs and animations
     * read it, so it is null outside the attached period.
     */
    Context context;
    TextView loyaltyPointsBalance;
    /**
     * Backing list shared with the adapter; refreshView clears and refills it in place rather than
     * replacing it.
     */
    ArrayList<LoyaltyPointsRewardItem> rewardItems = new ArrayList<LoyaltyPointsRewardItem>();
    ListView listView;
    LoyaltyRewardItemArrayAdapter loyaltyRewardItemArrayAdapter;
    /**
     * Kept as a field because the Picasso callback sets its background later, after onViewCreated
     * has returned.
     */
    FrameLayout frameLayout;

    public LoyaltyPointsFragment() {
        // Required empty public constructor
    }

    /**
     * On newer platform levels the framework's onAttach(Context) also calls the deprecated
     * onAttach(Activity) when the host is an Activity, so the context may be stored twice with the
     * same object; older levels call only the Activity overload.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place both attach overloads route through, so the field is set whichever overload the
     * platform invokes.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStart...");
        super.onStart();

        // Create intent filter to receive broadcasts
        IntentFilter intentFilter = new IntentFilter();
        // Only app content updates are listened for; the receiver further filters them by their
        // source extra.
        intentFilter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // Instantiate (custom) broadcast receiver and pass it the current context
        broadcastReceiver = new LoyaltyPointsFragmentReceiver(this);

        // Register the broadcast receiver with the intent filter object
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStop...");
        super.onStop();
        // Must pair with the registration in onStart; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside LoyaltyPointsFragment onCreate...");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside LoyaltyPointsFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_loyalty_points, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside LoyaltyPointsFragment onViewCreated...");

        // Check if User is Logged In
        boolean isUserLoggedIn = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);
        // The fragment must be created with an arguments bundle; these three values are only used
        // to build the redirect extras when no user is signed in.
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle  = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Without a signed-in user the whole layout setup is skipped and a different screen is
        // displayed instead.
        if (isUserLoggedIn) {
            // Set Background Image
            final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");

            // A detached ImageView that only serves as a Picasso target; its drawable is copied to
            // the container background rather than the view being shown.
            final ImageView backgroundImageView = new ImageView(v.getContext());

            frameLayout = (FrameLayout) v.findViewById(R.id.fragment_loyalty_points_container);

            Picasso.with(v.getContext()).load(backgroundImageUrl)
                    .into(backgroundImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            String backgroundImageBlurSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Blur is applied when the setting is empty or "Y"; for example ""
                            // blurs, "Y" blurs, "N" skips to the plain image. The middle isEmpty
                            // check adds nothing beyond equals("Y").
                            if (backgroundImageBlurSetting.isEmpty() || ((backgroundImageBlurSetting.isEmpty() == false) && (backgroundImageBlurSetting.equals("Y")))) {
                                try {
                                    // Assumes Picasso delivered a BitmapDrawable, which is what it
                                    // sets on success.
                                    Bitmap myBitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();
                                    // Scale down to 25% then blur, then scale back up to reduce memory usage
                                    double scaleRatio = 0.25;
                                    // Worked example: a 1080x1920 bitmap becomes 270x480 before
                                    // blurring; the int cast truncates, so 1081 wide also gives
                                    // 270.
                                    final int width = (int) (myBitmap.getWidth() * scaleRatio);
                                    final int height = (int) (myBitmap.getHeight() * scaleRatio);
                                    Bitmap scaledImage = Bitmap.createScaledBitmap(myBitmap, width, height, false);
                                    Bitmap blurredImage = AppManager.getInstance().blurImage(scaledImage);

                                    // Scale the image back up to its original size
                                    double rescaleRatio = 1 / scaleRatio;
                                    // Multiplying by 4 restores 270x480 to 1080x1920 if blurImage
                                    // keeps the size; truncation in the first step can leave the
                                    // result up to 3 pixels smaller than the source.
                                    final int blurredWidth = (int) (blurredImage.getWidth() * rescaleRatio);
                                    final int blurredHeight = (int) (blurredImage.getHeight() * rescaleRatio);
                                    Bitmap rescaledImage = Bitmap.createScaledBitmap(blurredImage, blurredWidth, blurredHeight, false);

                                    backgroundImageView.setImageBitmap(rescaledImage);

                                    // The background is taken from the helper view after
                                    // setImageBitmap, so it is the rescaled blurred bitmap.
                                    frameLayout.setBackground(backgroundImageView.getDrawable());
                                } catch (OutOfMemoryError oomError) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oomError.getMessage() + "]");
                                    // Blurring allocates three extra bitmaps; if any allocation
                                    // fails the already loaded, unblurred image is used.
                                    frameLayout.setBackground(backgroundImageView.getDrawable());   // Set non-blurred image
                                }
                            } else {
                                frameLayout.setBackground(backgroundImageView.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            // On load failure the container keeps its layout-defined background.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }

                    });


            // Set Background Color on Header Container
            RelativeLayout headerContainerView = (RelativeLayout) v.findViewById(R.id.loyalty_points_container);

            String virtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
            String virtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");

            // Both gradient colors must be non-empty and contain "rgb" before either is parsed; if
            // only one qualifies the header keeps its layout background.
            if ( (virtualCardGradientTopColor != null) && (virtualCardGradientTopColor.isEmpty() == false) && (virtualCardGradientTopColor.indexOf("rgb") >= 0) ) {
                if ( (virtualCardGradientBottomColor != null) && (virtualCardGradientBottomColor.isEmpty() == false) && (virtualCardGradientBottomColor.indexOf("rgb") >= 0) ) {
                    int startColor = AppManager.getInstance().getColorWithRGB(virtualCardGradientTopColor);
                    int endColor = AppManager.getInstance().getColorWithRGB(virtualCardGradientBottomColor);

                    // Create a GradientDrawable for the header background
                    int[] gradientColors = {startColor, endColor};
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                    // An 8 dp corner radius is converted to pixels so the rounding looks the same
                    // across screen densities.
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    headerContainerView.setBackground(gradient);
                }
            }

            // Create data associated with the ListView
            loyaltyPointsBalance = (TextView) v.findViewById(R.id.text_loyalty_points_balance);
            listView = (ListView) v.findViewById(R.id.listview_loyalty_points_rewards);

            // Populates the balance and list synchronously from the content already held by
            // AppManager; later refreshes come through the receiver.
            refreshView();

            // Uses the attach context, which is non-null here because the view is created only
            // while attached.
            final Animation textViewAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            final Animation listViewAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            final RelativeLayout listViewContainer = (RelativeLayout) v.findViewById(R.id.loyalty_points_reward_chart_container);
            headerContainerView.startAnimation(textViewAnimation);
            listViewContainer.startAnimation(listViewAnimation);

            // Configure Title Text
            TextView titleTextView = (TextView) v.findViewById(R.id.text_loyalty_points_title);
            TextView rewardsChartTitleTextView = (TextView) v.findViewById(R.id.loyalty_points_reward_chart_title);
            titleTextView.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_TITLE"));
            rewardsChartTitleTextView.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE"));
            AppManager.getInstance().configureHeaderFont(context, titleTextView);
            AppManager.getInstance().configureHeaderFont(context, rewardsChartTitleTextView);
        } else {
            // The pre-login values let the account screen return to this fragment with the same
            // title and back-button setting after sign-in; the boolean is encoded as "Y" or "N"
            // because the map holds only strings.
            Map<String,String> extraDataHashMap = new HashMap<String, String>();
            extraDataHashMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            extraDataHashMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            extraDataHashMap.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", ( (includeBackButton == true) ? "Y" : "N" ));

            extraDataHashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_YOUR_POINTS_BALANCE"));
            extraDataHashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS"));

            extraDataHashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP"));
            extraDataHashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE"));

            extraDataHashMap.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS"));

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extraDataHashMap);
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside LoyaltyPointsFragment onDetach...");
        super.onDetach();
        // Cleared so dialogs and adapter rows stop using a stale activity after detach; the
        // adapter and error alert fall back to other contexts when it is null.
        this.context = null;
    }

    /**
     * Rebuilds the balance text and reward rows from AppManager.appContent. It expects a
     * loyaltypoints object holding a balance and a rewards array; if either object is missing, the
     * chained calls throw.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");
        String pointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
        loyaltyPointsBalance.setText(pointsBalance);

        // Cleared first so a repeated refresh replaces the rows rather than appending duplicates.
        rewardItems.clear();

        JSONArray rewardsJsonArray = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optJSONArray("rewards");
        for (int i = 0; i < rewardsJsonArray.length(); i++) {
            // Each reward becomes a LoyaltyPointsRewardItem; optString turns a missing key into an
            // empty string.
            JSONObject rewardJsonObject = rewardsJsonArray.optJSONObject(i);
            rewardItems.add(new LoyaltyPointsRewardItem(rewardJsonObject.optString("rewardId"),
                    rewardJsonObject.optString("pointsRequired"),
                    rewardJsonObject.optString("balanceReward"),
                    rewardJsonObject.optString("balanceCreditAmount"),
                    rewardJsonObject.optString("title"),
                    rewardJsonObject.optString("imageUrl")));
        }

        // We pass the row layout definition file name to the ArrayAdapter class
        loyaltyRewardItemArrayAdapter = new LoyaltyRewardItemArrayAdapter(context, R.layout.list_row_loyalty_points_reward_item, rewardItems);
        listView.setAdapter(loyaltyRewardItemArrayAdapter);

        loyaltyRewardItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Inner, not static, so getView can reach the enclosing fragment's getActivity and
     * displayRedeemConfirmAlert.
     */
    public class LoyaltyRewardItemArrayAdapter extends ArrayAdapter<LoyaltyPointsRewardItem> {

        private final Context context;
        private final int resourceId;
        private final List<LoyaltyPointsRewardItem> values;

        public LoyaltyRewardItemArrayAdapter(Context context, int resourceId, List<LoyaltyPointsRewardItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The adapter keeps the context it was built with; a null one arises when it was built
            // while the fragment's context field was null.
            Context adapterContext = context;
            if (adapterContext == null) {
                // Occasionally, this method gets called when view is not attached to an Activity
                //     In those cases, we e.g., use the Global Scope AppManager
                if (getActivity() == null) {
                    adapterContext = AppManager.getInstance();
                } else {
                    adapterContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // Position indexes the shared rewardItems list that refreshView filled.
            LoyaltyPointsRewardItem loyaltyPointsRewardItem = values.get(position);
            final String sRewardItemId = loyaltyPointsRewardItem.getRewardItemId();
            final String sRewardItemPointsRequired = loyaltyPointsRewardItem.getPointsRequired();
            final String sBalanceReward = loyaltyPointsRewardItem.getBalanceReward();
            final String sBalanceCreditAmount = loyaltyPointsRewardItem.getBalanceCreditAmount();
            final String sRewardItemTitle = loyaltyPointsRewardItem.getTitle();
            final String sImageUrl = loyaltyPointsRewardItem.getImageUrl();

            ImageView iconImageView = (ImageView) rowView.findViewById(R.id.img_loyalty_points_reward_item_icon);
            iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Rounds icon corners by 5 dp without making the image oval.
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();
            Picasso.with(this.context).load(sImageUrl).transform(transformation).into(iconImageView);

            // Configure Title Text
            TextView titleTextView = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_title);
            titleTextView.setText(sRewardItemTitle);

            // Configure Loyalty Points Required (Amount Required to Redeem) Text
            TextView pointsRequiredTextView = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_points_required);
            pointsRequiredTextView.setText(sRewardItemPointsRequired + " " + AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_POINTS"));

            // Get Loyalty Points Balance
            boolean userHasEnoughPoints = false;
            // Balance is read fresh from appContent per row, not from the adapter data, so every
            // row compares against the same current value.
            String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
            // Both values must parse as integers; an empty or non-numeric string throws
            // NumberFormatException. Example: balance "120" and required "100" give true; balance
            // "70" gives false.
            if (Integer.valueOf(sLoyaltyPointsBalance) >= Integer.valueOf(sRewardItemPointsRequired)) {
                userHasEnoughPoints = true;
            }

            // Initialize Disabled Background for Redeem Button
            Drawable background = null;
            // The two-argument getDrawable with a theme exists from Lollipop on; older levels use
            // the one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Version is Below Lollipop
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                // Version is Lollipop or Above
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

            // Check if the User Can Redeem the Reward
            if (userHasEnoughPoints) {
                // Initialize Custom Background for Redeem Button
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Version is Below Lollipop
                    background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes);
                } else {
                    // Version is Lollipop or Above
                    background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes, null);
                }

                // Apply the Given Custom Background Color to Redeem Reward Button
                String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("loyaltyPointsRedeemButtonColor");
                // The configured color, when present and containing "rgb", replaces the drawable
                // chosen just above with a flat 8 dp rounded rectangle; it never applies to the
                // disabled look.
                if ( (buttonColor != null) && (buttonColor.isEmpty() == false) && (buttonColor.indexOf("rgb") >= 0) ) {
                    // Apply the Custom Background Color
                    int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(buttonColor);
                    GradientDrawable gradient = new GradientDrawable();
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradient.setShape(GradientDrawable.RECTANGLE);
                    gradient.setColor(buttonBackgroundColor);
                    background = gradient;
                }
            }

            // Configure "Redeem" Button
            Button redeemButton = (Button) rowView.findViewById(R.id.button_loyalty_points_reward_redeem);
            redeemButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM"));

            // Configure "Redeem" Button Background Color
            redeemButton.setBackground(background);

            // Set Custom Font for "Redeem" Button
            String redeemButtonTitleFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("redeemLoyaltyPointsButtonFont");
            // An empty font setting leaves the button's default typeface; a non-empty one must map
            // to a file name under the assets fonts folder.
            if (redeemButtonTitleFont.isEmpty() == false) {
                String fontFileName = AppManager.getInstance().getFontFileName(redeemButtonTitleFont);
                if (fontFileName != null) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                    redeemButton.setTypeface(typeface);
                }
            }

            // Configure Redeem Button's OnClick Event
            final boolean redeemReady = userHasEnoughPoints;
            redeemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REDEEM for ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

                    // Played explicitly so the tap gives audible feedback in both the enabled and
                    // not-enough-points cases.
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Check if Reward can be Redeemed
                    if (redeemReady == true) {
                        // Display Redeem Confirmation Alert
                        displayRedeemConfirmAlert(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    } else {
                        // Display Error Message
                        Integer iPointsShort = Integer.valueOf(sRewardItemPointsRequired) - Integer.valueOf(sLoyaltyPointsBalance);
                        String ERROR_MESSAGE_PART_1 = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1");
                        String ERROR_MESSAGE_PART_2 = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2");

                        // Uses the captured adapter context; the button stays tappable when points
                        // are short, so the shortfall is reported here rather than by disabling
                        // it.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage(ERROR_MESSAGE_PART_1 + iPointsShort + ERROR_MESSAGE_PART_2);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one reward's values as strings exactly as read from the content JSON; numeric fields
     * are parsed only where compared.
     */
    public class LoyaltyPointsRewardItem {
        private String rewardItemId = "";
        private String pointsRequired = "";
        private String balanceReward = "";
        private String balanceCreditAmount = "";
        private String title = "";
        private String imageUrl = "";

        //Constructor
        public LoyaltyPointsRewardItem(String sRewardItemId, String sPointsRequired, String sBalanceReward, String sBalanceCreditAmount,
                                       String sTitle, String sImageUrl) {
            this.rewardItemId = sRewardItemId;
            this.pointsRequired = sPointsRequired;
            this.balanceReward = sBalanceReward;
            this.balanceCreditAmount = sBalanceCreditAmount;
            this.title = sTitle;
            this.imageUrl = sImageUrl;
        }

        public String getRewardItemId() {
            return this.rewardItemId;
        }

        public String getPointsRequired() {
            return this.pointsRequired;
        }

        public String getBalanceReward() {
            return this.balanceReward;
        }

        public String getBalanceCreditAmount() {
            return this.balanceCreditAmount;
        }

        public String getTitle() {
            return this.title;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }
    }

    /**
     * Confirms a redemption before any web call. The message names the reward by default, but a
     * balance reward ("Y") instead shows the credit amount with the currency symbol, for example
     * the symbol followed by 5.00 between the two localized parts.
     */
    private void displayRedeemConfirmAlert(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount)
    {
        Log.i("INFO", "Display Redeem Confirm Alert... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "], Balance Reward [" + sBalanceReward + "], Credit Amount [" + sBalanceCreditAmount + "]");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String titleText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM");
        String messageTextPart1 = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1");
        String messageTextPart2 = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2");
        String messageText = "Please hand your phone to an employee when you are ready to redeem your \"" + sRewardItemTitle + "\".";
        if (sBalanceReward.equals("Y")) {
            messageText = messageTextPart1 + currencySymbol + sBalanceCreditAmount + messageTextPart2;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(titleText);
        alertDialog.setMessage(messageText);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_NO"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is dismissed before the request is queued; the web call runs only on Yes, and
        // No simply closes.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_YES"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                redeemLoyaltyPointsReward(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
            }
        });

        alertDialog.show();
    }

    /**
     * Sends the redemption request for the signed-in user's email and location and routes the
     * reply to the error or success alert.
     */
    private void redeemLoyaltyPointsReward(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount)
    {
        Log.i("INFO", "Redeem Loyalty Points Reward... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preferences fall back to empty strings, which are still sent as empty query
        // values.
        final String sEmailAddress = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

        // Call Web Service to Redeem Reward
        String url = "https://www.loyalty-service.example/ws/mobile/redeemloyaltypointsreward.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&rewardid=" + Uri.encode(sRewardItemId);

        // Request a JSONObject response from the provided URL
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Redeem Loyalty Points Reward) = [" + response.toString() + "]");
                        // Volley may deliver the reply after the fragment left its activity;
                        // returning avoids building dialogs or casting a null activity.
                        if (getActivity() == null) {
                            return;
                        }

                        try {
                            // getBoolean and getString throw JSONException when the key is missing
                            // or the wrong type, which the catch turns into the generic message.
                            boolean errorOccurred = response.getBoolean("error");
                            if (errorOccurred) {
                                // Parse error message
                                String sErrorMessage = response.getString("errorMessage");
                                // Display error alert
                                displayRedeemRewardErrorAlert(sErrorMessage);
                            } else {
                                // Process successful redemption
                                processSuccessfulRedemption(sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                            }
                        } catch (final JSONException e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                            String errorText = "An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.";
                            displayRedeemRewardErrorAlert(errorText);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, timeouts and HTTP error statuses all land here and get
                        // the same generic message.
                        Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Points Reward)... Error Message [" + error.getMessage() + "]");
                        if (getActivity() == null) {
                            return;
                        }
                        String errorText = "An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.";
                        displayRedeemRewardErrorAlert(errorText);
                    }

                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // The access token goes in a request header on each call rather than in the URL.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }

        };

        // Set so that the request doesn't get cached
        jsonObjectRequest.setShouldCache(false);
        // Add the request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * This is the same context fallback as the adapter's. The redeem listeners return before it
     * once the fragment has detached.
     */
    private void displayRedeemRewardErrorAlert(String errorText)
    {
        // Title and button text here are fixed English strings, not looked up through AppManager.
        Log.i("INFO", "Display Redeem Reward Error Alert [" + errorText + "]");
        Context alertContext = context;
        if (alertContext == null) {
            // Occasionally, this method gets called when view is not attached to an Activity
            //     In those cases, we e.g., use the Global Scope AppManager
            if (getActivity() == null) {
                alertContext = AppManager.getInstance();
            } else {
                alertContext = getActivity();
            }
        }

        // When the application context from AppManager is used, the dialog is built without an
        // activity window.
        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorText);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Starts a content reload so the new balance reaches the screen, then shows a congratulation
     * alert. The alert uses the user's first name when one is stored.
     */
    private void processSuccessfulRedemption(final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount)
    {
        Log.i("INFO", "Process Successful Redemption... Reward Item Title [" + sRewardItemTitle + "]");

        // Force "Get Latest App Content" to be executed (to refresh points balance)
        ((BaseActivity)getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sFirstName         = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");

        String titleText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CONGRATULATIONS");
        // An empty first name keeps the plain congratulations title; otherwise it becomes the
        // comma form followed by the name and "!".
        if (sFirstName.isEmpty() == false) {
            titleText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CONGRATULATIONS_COMMA") + sFirstName + "!";
        }

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Requires appContent to contain an app object.
        String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        String messageText = "You just added " + currencySymbol + sBalanceCreditAmount + " to your account balance (wallet). Enjoy!";
        // Only "it" switches the balance message language; any other code keeps English.
        if (languageCode.equals("it")) {
            messageText = "Hai appena aggiunto " + currencySymbol + sBalanceCreditAmount + " al saldo del tuo account (Prepagato). Divertiti!";
        }
        // Checked last, so a non-balance reward gets the English redeemed-item message regardless
        // of language.
        if (sBalanceReward.equals("Y") == false) {
            // Not a balance reward
            messageText = "You just redeemed your " + sRewardItemTitle + ". Enjoy!";
        }

        // Uses the fragment context, which is set here because the response handler already
        // returned when getActivity was null.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(titleText);
        alertDialog.setMessage(messageText);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Bridges the app content broadcast back to the fragment it was created for, so the list
     * reflects the post-redemption balance.
     */
    public class LoyaltyPointsFragmentReceiver extends BroadcastReceiver {

        /**
         * Set once in the constructor; refreshView is called on this instance.
         */
        private LoyaltyPointsFragment fragment = null;

        public LoyaltyPointsFragmentReceiver(LoyaltyPointsFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "LoyaltyPointsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // The action check repeats the intent filter, so other actions are ignored even if the
            // filter changes.
            if (intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Check Source of Content Request
                Bundle extras = intent.getExtras();
                // The broadcast must carry the source extra; a missing extras bundle or source
                // value makes these calls throw.
                String requestSource = extras.getString("com.ixtaren.IxtaRenCarWash.SOURCE");
                // Content reloads from other sources are ignored here; only the one started by
                // processSuccessfulRedemption refreshes the list.
                if (requestSource.equals("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH")) {
                    if (getActivity() != null) {
                        // Run on Main (UI) Thread
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("INFO", "Execute on Main UI Thread");
                                fragment.refreshView();
                            }
                        });
                    } else {
                        // With no activity the refresh runs on the current thread.
                        fragment.refreshView();
                    }
                }
            }
        }
    }

}
