/*
 * Shows a logged-in user's referral code and lets them copy it or share invite text by email, SMS,
 * Facebook, Twitter or WhatsApp. A user who is not logged in is sent to the "AccountOverview"
 * fragment, along with this fragment's id, title and back-button flag under pre-login keys.
 * onViewCreated reads the fragment arguments and the shared AppManager appContent JSON, wires up
 * the toolbar and buttons, and ends by calling refreshView. refreshView builds the invite message
 * fields that the click handlers read later. A receiver registered in onStart and unregistered in
 * onStop calls refreshView again when app content arrives tagged with the referral-code refresh
 * source.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCodeFragment extends Fragment {

    /**
     * Host context stored by onAttachToContext and cleared in onDetach; Picasso, the copy toast
     * and the AppManager toolbar calls use it.
     */
    Context context;

    FrameLayout frameLayout;
    /**
     * Assigned only in the logged-in branch of onViewCreated; refreshView writes the code into it,
     * so refreshView must not run before that assignment.
     */
    TextView referralCode;

    /**
     * Read from appContent "app.appName" before refreshView runs, because the clipboard label, the
     * email subject and every invite message include it.
     */
    String sAppName;

    /**
     * The invite texts are rebuilt on each refreshView and are null until the first one; click
     * handlers read these fields at click time, so a later refresh changes what is shared.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;

    /**
     * Both onAttach overloads store the context the same way, so whichever one the platform calls,
     * and even if it calls both, the same host ends up in the context field.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the attach overloads save the context.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Created anew in each onStart, and that same instance is unregistered in onStop; the two
     * calls must stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onStart() {

        super.onStart();

        Log.i("INFO", "Inside ReferralCodeFragment onStart...");

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////

        //Set up the callback for receiving refreshed app content
        IntentFilter intentFilter = new IntentFilter();

        // This action string must match the one the content broadcast is sent with; the receiver
        // also checks it, and then filters on the source extra.
        intentFilter.addAction("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        //Register for app content updates
        broadcastReceiver = new ReferralCodeFragment.ReferralCodeFragmentReceiver(this);
        // Registered on the host activity, so updates are received only between onStart and
        // onStop.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    public void onStop() {

        super.onStop();

        Log.i("INFO", "Inside ReferralCodeFragment onStop...");

        // Removes the receiver that onStart registered, so no refreshView runs while the fragment
        // is stopped.
        getActivity().unregisterReceiver(broadcastReceiver);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");

        View returnView;

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        returnView = inflater.inflate(R.layout.fragment_referral_code, container, false);

        return returnView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");

        // Catches the JSONException thrown by getJSONObject/getString when appContent lacks
        // "referralcode", "app" or one of their fields; such a failure stops setup part way, so
        // buttons after that point stay unwired.
        try {

            AppManager appManager = AppManager.getInstance();

            // Same preferences file and key that the SMS-independent handlers and refreshView read
            // for location id and first name.
            SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);

            // Defaults to false, so a missing key is treated as logged out.
            boolean isUserLoggedIn = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);

            ///////////////////////////////////////////////////////////////////////////////////////////////////////////

            String fragmentID = getArguments().getString("FRAGMENT_ID");
            // Missing string arguments come back as null and a missing INCLUDE_BACK_BUTTON as
            // false; these values are forwarded unchanged in the logged-out branch.
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Logged-out users never see the referral UI; only the redirect below runs and
            // refreshView is not called.
            if (!isUserLoggedIn) {

                HashMap<String, String> initializationsForNextFragment = new HashMap<>();

                // The map holds only strings, so the back-button flag is stored as "Y" or "N"
                // rather than as a boolean.
                initializationsForNextFragment.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentID);
                initializationsForNextFragment.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                initializationsForNextFragment.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

                // Titles and descriptions for the overview, sign-up and sign-in screens come from
                // localized string keys, so this entry point shows referral-specific wording on
                // them.
                initializationsForNextFragment.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_YOUR_BONUS_AWAITS"));
                initializationsForNextFragment.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));

                initializationsForNextFragment.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_MEMBER_SIGN_UP"));
                initializationsForNextFragment.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));

                initializationsForNextFragment.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, initializationsForNextFragment);

            } else {

                // Container is painted white before the toolbar and content are configured.
                FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.fragment_referral_code_container);

                frameLayout.setBackgroundColor(Constants.COLOR_WHITE);

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                //Configure the top toolbar...

                RelativeLayout relativeLayout = null;
                TextView textViewTitle = null;
                ImageView imageViewBack = null;

                textViewTitle = (TextView) view.findViewById(R.id.top_toolbar_referral_code_title);
                // The toolbar title is the menu item title passed in the arguments.
                textViewTitle.setText(menuItemTitle);

                imageViewBack = (ImageView) view.findViewById(R.id.img_referral_code_back_button);

                // Back always goes to the "More" fragment with no back button, wherever this
                // fragment was opened from.
                imageViewBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed BACK");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);

                    }
                });

                // Reads the same INCLUDE_BACK_BUTTON argument as includeBackButton; GONE removes
                // the icon from layout instead of leaving a blank space.
                imageViewBack.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

                // Image and navigation bar styling are applied after visibility is set, using the
                // host context.
                AppManager.getInstance().configureBackButtonImage(context, imageViewBack);

                relativeLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_referral_code);

                AppManager.getInstance().configureNavigationBarAppearance(context, relativeLayout, textViewTitle, imageViewBack);

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                ImageView imageViewReferralBonusImage = (ImageView) view.findViewById(R.id.img_referral_code_gift_box);

                // optString returns "" when the key is absent, which the check below treats as no
                // image.
                String sImagePath = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");

                if (!sImagePath.isEmpty() && sImagePath.indexOf("http") >= 0) {

                    // Picasso loads asynchronously and shows referral_bonus_loading until the
                    // image arrives.
                    Picasso
                        .with(context)
                        .load(sImagePath)
                        .placeholder(R.drawable.referral_bonus_loading)
                        .into(imageViewReferralBonusImage);

                }

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                String sReferralIncentiveDescription = AppManager.getInstance().appContent.getJSONObject("referralcode").getString("referralIncentiveDescription");

                // Incentive text is shown exactly as served in
                // "referralcode.referralIncentiveDescription".
                TextView textViewReferralIncentiveDescription = (TextView) view.findViewById(R.id.text_referral_incentive_description);

                textViewReferralIncentiveDescription.setText(sReferralIncentiveDescription);

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                TextView textViewViewReferralHistory = (TextView) view.findViewById(R.id.text_referral_history);

                // Opens "ReferralHistory" with no back button.
                textViewViewReferralHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);

                    }
                });

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");

                // Kept in a field so that refreshView can rewrite the code later when new content
                // arrives.
                referralCode = (TextView) view.findViewById(R.id.text_referral_code);

                // Tapping the code copies it to the clipboard.
                referralCode.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Touched Referral Code...");

                        // Reads the code from appContent at tap time, not from the TextView, so it
                        // matches the latest content even if the view has not yet been refreshed.
                        String sReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");

                        // The five-dot value, which refreshView also uses to trigger a content
                        // request, is never copied; the tap is silently ignored.
                        if (sReferralCode.equals("....."))
                            return;

                        // The clipboard service is obtained through the AppManager instance rather
                        // than through the fragment's context.
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);

                        // Clip label is the app name plus " Referral Code"; the clip text is the
                        // bare code.
                        ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", sReferralCode);

                        clipboard.setPrimaryClip(clip);

                        Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);

                        // Centers the toast on screen instead of the default bottom position.
                        toast.setGravity(Gravity.CENTER, 0, 0);

                        toast.show();

                    }

                });

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                ImageButton buttonEmailInvite = (ImageButton) view.findViewById(R.id.button_referral_email_invite);

                // Email invite with the HTML message built by refreshView.
                buttonEmailInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed EMAIL INVITE");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // "text/email" narrows the chooser toward apps that accept this MIME type.
                        emailIntent.setType("text/email");
                        // Subject is the localized prefix followed directly by the app name and
                        // "!", so any spacing must come from the localized string.
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                        // Html.fromHtml turns the message's strong and br tags into styled text
                        // and line breaks.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));

                        startActivity(Intent.createChooser(emailIntent, "Send Email"));

                    }
                });

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                ImageButton buttonFaceBookInvite = (ImageButton) view.findViewById(R.id.button_referral_facebook_invite);

                // Facebook share: it links to the saved location's web address when one is found,
                // and otherwise to the Facebook home page.
                buttonFaceBookInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed FACEBOOK INVITE");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        String sURL = "https://www.facebook.com";

                        // "" when no location has been saved, and no entry in "locations" is
                        // likely to have an empty id.
                        String sLocationID = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");

                        JSONArray jsonArrayLocations = AppManager.getInstance().appContent.optJSONArray("locations");

                        String sLocationWebAddress = null;

                        for (int i = 0; i < jsonArrayLocations.length(); ++i) {

                            JSONObject jsonObjectWorkingLocation = jsonArrayLocations.optJSONObject(i);

                            if (sLocationID.equals(jsonObjectWorkingLocation.optString("locationId"))) {

                                // optString gives "" if the matching entry has no address, which
                                // still counts as found and produces an empty u parameter.
                                sLocationWebAddress = jsonObjectWorkingLocation.optString("locationWebAddress");

                                break;
                            }
                        }

                        if (sLocationWebAddress != null) {

                            // sURL is replaced only after encoding succeeds, so any exception
                            // leaves the home page URL.
                            try {

                                sURL = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(sLocationWebAddress, "UTF-8");

                            } catch (Exception e) {

                                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                            }

                        }

                        Log.i("INFO", "Facebook URL for Sharing [" + sURL + "]");

                        // ACTION_VIEW hands the URL to whatever app is registered for it, such as
                        // a browser or the Facebook app.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sURL));
                        startActivity(intent);

                    }
                });

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                ImageButton buttonTwitterInvite = (ImageButton) view.findViewById(R.id.button_referral_twitter_invite);

                buttonTwitterInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed TWITTER INVITE");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Twitter share sends the short twitterInviteMessage as prefilled text.
                        String sURL = "https://www.twitter.com";

                        try {

                            // URLEncoder uses form encoding, so spaces become '+': "Here is"
                            // becomes "Here+is". A null message throws inside the try, which
                            // leaves the home page URL.
                            sURL = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterInviteMessage, "UTF-8");

                        } catch (Exception e) {

                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                        }

                        Log.i("INFO", "Twitter URL for Sharing [" + sURL + "]");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sURL));
                        startActivity(intent);

                    }
                });

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                ImageButton buttonWhatsAppInvite = (ImageButton) view.findViewById(R.id.button_referral_whatsapp_invite);

                buttonWhatsAppInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed WHATSAPP INVITE");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // WhatsApp share uses whatsAppInviteMessage, which is the Italian text
                        // when the language code is "it".
                        String sURL = "https://www.whatsapp.com/";

                        try {

                            // No phone number follows wa.me/, only the text parameter, so the
                            // recipient is chosen in WhatsApp.
                            sURL = "https://wa.me/?text=" + URLEncoder.encode(whatsAppInviteMessage, "UTF-8");

                        } catch (Exception e) {

                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                        }

                        Log.i("INFO", "WhatsApp URL for Sharing [" + sURL + "]");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sURL));
                        startActivity(intent);

                    }
                });

                // SMS invite goes through a runtime permission request instead of starting the
                // intent directly.
                ImageButton buttonSmsInvite = (ImageButton) view.findViewById(R.id.button_referral_sms_invite);

                // The SMS invite is sent from onRequestPermissionsResult once request 40000 is granted.
                buttonSmsInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SMS INVITE");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // The result always comes back through onRequestPermissionsResult, even
                        // when the permission was already granted, and 40000 must match the code
                        // checked there.
                        requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, 40000);

                    }
                });

                ///////////////////////////////////////////////////////////////////////////////////////////////////

                TextView textViewCode = (TextView) view.findViewById(R.id.text_referral_code_title);
                // The history link's label is set here, so the layout text is overridden by the
                // localized string.
                TextView textViewHistory = (TextView) view.findViewById(R.id.text_referral_history);
                TextView textViewShare = (TextView) view.findViewById(R.id.text_referral_share_title);

                // A server-provided title in styles wins; an absent or empty value falls back to
                // the localized title.
                String sReferralCodeTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");
                if (sReferralCodeTitle.isEmpty()) sReferralCodeTitle = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE");
                textViewCode.setText(sReferralCodeTitle);

                textViewHistory.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));

                textViewShare.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));

                // Called last because refreshView relies on referralCode and sAppName being set
                // above.
                refreshView();

            }

        } catch (JSONException e) {

            // Only logged, so a partly configured screen stays visible.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");

        }

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");

        super.onDetach();

        // Drops the host reference after detaching; code that uses context after this point sees
        // null.
        context = null;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only the SMS request code is handled; other request codes just reach the superclass.
        if (requestCode == 40000) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for SEND SMS Granted");

                // Sends smsInviteMessage as it stood after the latest refreshView.
                sendSmsButtonPressed();

            } else {

                Log.i("INFO", "Permission for SEND SMS Denied");

            }

        }

    }

    /**
     * Holds the fragment explicitly, as onStart passes this, and forwards matching broadcasts to
     * refreshView.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver {

        private ReferralCodeFragment fragment = null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {

            super();

            this.fragment = fragment;

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the app-content action is acted on, and then only when its source is the
            // referral-code refresh.
            if (intent.getAction().equals("com.ixtaren.IxtaRenCarWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                //Get the extras
                Bundle bundle = intent.getExtras();

                // The source extra tells which request the content answers; refreshView itself
                // requests with the referral-code source.
                String source = bundle.getString("com.ixtaren.IxtaRenCarWash.SOURCE");

                // Content fetched for other screens is ignored here, so the messages are rebuilt
                // only for this fragment's own requests.
                if (source.equals("com.ixtaren.IxtaRenCarWash.SOURCE_REFERRAL_CODE_REFRESH"))
                    fragment.refreshView();

            }

        }

    }

    /**
     * Puts the current code in the view and rebuilds all invite messages from appContent,
     * preferences and the currency symbol; it runs from onViewCreated and from the receiver.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View");

        String sReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");

        referralCode.setText(sReferralCode);

        // For the five-dot code it asks the host for app content tagged with the referral-code
        // source, the same source the receiver matches, so a broadcast with that source runs
        // refreshView again. The messages below are still built with the five-dot value.
        if (sReferralCode.equals("....."))
            ((BaseActivity) getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_REFERRAL_CODE_REFRESH");

        ///////////////////////////////////////////////////////////////////////////////////////////////

        String sBonusUSD = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");

        // optString yields "" for missing store URLs, and that empty text then appears in every
        // message.
        String sAppStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
        String sPlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        // Empty when no first name is stored, which selects the nameless email opening.
        String sFirstName = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");

        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

        // HTML, because the email handler passes it through Html.fromHtml. With name "Ana", symbol
        // "$" and bonus "5" it starts "Ana just gave you a FREE $5 credit"; with no name, "Just
        // gave you a FREE $5 credit".
        emailInviteMessage = (sFirstName.isEmpty() ? "Just" : sFirstName + " just") + " gave you a FREE " + sCurrencySymbol + sBonusUSD + " credit on " + sAppName + "! To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + sReferralCode + "'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + sAppStoreUrl + "<br />Android Download: " + sPlayStoreUrl;

        // Plain text with no tags, because the SMS body is sent unformatted.
        smsInviteMessage = "Here is a FREE " + sCurrencySymbol + sBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award. The iOS download link is: " + sAppStoreUrl + " and the Android download link is: " + sPlayStoreUrl;

        // Facebook text shares the SMS wording.
        facebookInviteMessage = smsInviteMessage;

        // Shorter wording; WhatsApp reuses it unless the Italian override below applies.
        twitterInviteMessage = "Here is a FREE " + sCurrencySymbol + sBonusUSD + " credit on " + sAppName + "! Just enter '" + sReferralCode + "' as your referral code in iOS " + sAppStoreUrl + " or Android " + sPlayStoreUrl;

        whatsAppInviteMessage = twitterInviteMessage;

        // For "it", only the email and WhatsApp texts are replaced, and they use a fixed euro sign
        // instead of sCurrencySymbol; the SMS, Facebook and Twitter texts stay in English.
        if ("it".equals(sLanguageCode)) {

            emailInviteMessage = (sFirstName.isEmpty() ? "Ti ha appena" : sFirstName + " ti ha appena") + " donato \u20ac" + sBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" + sReferralCode + "'</strong> in fase di pagamento all'interno dell'APP.<br /><br />iOS APP: " + sAppStoreUrl + "<br />Android APP: " + sPlayStoreUrl;

            whatsAppInviteMessage = "Hai appena ricevuto \u20ac" + sBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP e assicurati di inserire il codice passaparola '" + sReferralCode + "' in fase di pagamento all'interno dell'APP iOS " + sAppStoreUrl + " o Android " + sPlayStoreUrl;

        }

    }

    /**
     * Opens a messaging app with the SMS invite prefilled; it is reached only after SEND_SMS is
     * granted.
     */
    private void sendSmsButtonPressed() {

        Log.i("INFO", "Send SMS Button Pressed");

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // "smsto:" with no number, so the user picks the recipient in the messaging app.
        intent.setData(Uri.parse("smsto:"));
        // "sms_body" is the extra that messaging apps read for the prefilled text.
        intent.putExtra("sms_body", smsInviteMessage);

        // If no app can handle SENDTO, nothing happens, instead of startActivity throwing
        // ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }

    }

}
