/*
 * Shows the settings screen inside the tabbed host activity. onViewCreated looks up the views,
 * localizes their labels and calls refreshView. refreshView reads the login flag from shared
 * preferences and the server-supplied app content, then decides which rows are visible and
 * attaches their click handlers. Signing out clears the saved login state, refreshes the rows and
 * asks the host activity to reload app content. Toggling the push-notification switch posts the
 * new value to a web service through the shared Volley queue and, on a success response, triggers
 * the same content reload. The view fields are filled only in onViewCreated, so refreshView
 * depends on that having run first.
 */
package com.ixtaren.IxtaRenCarWash.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.BaseActivity;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state lives in the package-private fields at the bottom, which link the lifecycle
 * callbacks, refreshView and the many anonymous listeners created there.
 */
@SuppressWarnings({"serial"})
public class SettingsFragment extends Fragment {

    /******************************************************************************
     * onAttach
     ******************************************************************************/
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context)
    {
        // On platform versions that call this overload, the framework's base implementation also
        // invokes onAttach(Activity) when the host is an activity. onAttachToContext can therefore
        // run twice with the same host, which is harmless because it only assigns a field.
        super.onAttach(context);

        Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressLint("NewApi") @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        // Older platform versions call only this overload, so both entry points funnel into
        // onAttachToContext and the context field is set either way.
        super.onAttach(activity);

        Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        // This context is later used for toolbar and font styling and to build the sign-out
        // dialog; onDetach clears it again.
        this.context = context;
    }

    /******************************************************************************
     * onCreate
     ******************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    /******************************************************************************
     * onCreateView
     ******************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside SettingsFragment onCreateView...");

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /******************************************************************************
     * onViewCreated
     ******************************************************************************/
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside SettingsFragment onViewCreated...");

        TextView titleTextView = (TextView)view.findViewById(R.id.top_toolbar_settings_title);
        // Labels come from AppManager.getLocalizedString with string keys rather than Android
        // string resources, and every static label on this screen follows the same pattern.
        titleTextView.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_MENU_ITEM_SETTINGS"));

        ImageView backButton = (ImageView)view.findViewById(R.id.img_settings_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed BACK");

                // Each click handler in this class plays the standard click sound before acting,
                // because these are plain layouts and image views rather than buttons.
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
            }
        });

        // getBoolean returns false when the argument key is absent, so a fragment opened without
        // it shows no back button.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

        // Styling is applied even when the button is gone, so it is already correct whenever the
        // argument makes it visible.
        AppManager.getInstance().configureBackButtonImage(context, backButton);

        // Configure the appearance of the top toolbar...
        RelativeLayout topToolbarContainer = (RelativeLayout)view.findViewById(R.id.top_toolbar_settings);
        AppManager.getInstance().configureNavigationBarAppearance(context, topToolbarContainer, titleTextView, backButton);

        // Initialize Relative Layout Containers
        accountHeaderContainer              = (RelativeLayout)view.findViewById(R.id.settings_account_header_container);
        firstName                           = (TextView)view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress                        = (TextView)view.findViewById(R.id.text_settings_account_header_email);

        // These row containers are kept as fields because refreshView toggles their visibility and
        // replaces their click listeners each time the account state changes.
        rowSignUpSignIn                     = (RelativeLayout)view.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber                      = (RelativeLayout)view.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard                       = (RelativeLayout)view.findViewById(R.id.settings_row_update_card);
        rowChangePassword                   = (RelativeLayout)view.findViewById(R.id.settings_row_change_password);
        rowManageDevices                    = (RelativeLayout)view.findViewById(R.id.settings_row_manage_devices);
        phoneNumber                         = (TextView)view.findViewById(R.id.text_settings_account_phone_number);

        pushNotificationsSwitch             = (Switch)view.findViewById(R.id.switch_settings_row_push_notifications);

        rowTextMessages                     = (RelativeLayout)view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch                  = (Switch)view.findViewById(R.id.switch_settings_row_text_messages);

        rowContactSupport                   = (RelativeLayout)view.findViewById(R.id.settings_row_contact_support);

        signOutButton                       = (Button)view.findViewById(R.id.button_settings_sign_out);

        // Display the version footer...
        String appVersionText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_VERSION");
        TextView versionTextView = (TextView)view.findViewById(R.id.text_settings_version);
        // The footer joins the localized version label with a fixed "1.0" and adds a credit on a
        // second line. For example, a label of "Version" produces "Version 1.0" followed by a
        // newline.
        versionTextView.setText(appVersionText + " 1.0" + "\n" + "Powered by Northwind Apps");

        // Localize the account section of the fragment...
        TextView accountSectionTitle = (TextView)view.findViewById(R.id.text_settings_account_section_title);
        TextView accountPhoneNumberText = (TextView)view.findViewById(R.id.text_settings_account_phone_number);
        TextView updateYourCardText = (TextView)view.findViewById(R.id.text_settings_update_card);
        TextView changeYourPasswordText = (TextView)view.findViewById(R.id.text_settings_change_password);
        TextView manageDevicesText = (TextView)view.findViewById(R.id.text_settings_manage_devices);

        accountSectionTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
        // This is the same view that the phoneNumber field points to, so this placeholder text is
        // overwritten by refreshView whenever the phone row is shown.
        accountPhoneNumberText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        updateYourCardText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
        changeYourPasswordText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
        manageDevicesText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));

        // Localize the notifications section of the fragment...
        TextView notificationsSectionTitle = (TextView)view.findViewById(R.id.text_settings_notifications_section_title);
        TextView pushNotificationsText = (TextView)view.findViewById(R.id.text_settings_push_notifications);

        notificationsSectionTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
        pushNotificationsText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));

        // Localize the help section of the fragment...
        TextView helpSectionTitle = (TextView)view.findViewById(R.id.text_settings_help_section_title);
        TextView contactSupportText = (TextView)view.findViewById(R.id.text_settings_contact_support);
        TextView accountSignUpSignInText = (TextView)view.findViewById(R.id.text_settings_account_sign_up_sign_in);

        helpSectionTitle.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_HELP"));
        contactSupportText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));
        accountSignUpSignInText.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SIGN_UP_OR_SIGN_IN"));

        // Localize the sign out row of the fragment...
        signOutButton.setText(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));
        // refreshView must come after all field lookups above, because it dereferences every row
        // field without null checks.
        AppManager.getInstance().configureActionButtonFont(context, signOutButton);

        // Show the rows matching the current account state...
        refreshView();
    }

    /******************************************************************************
     * onDetach
     ******************************************************************************/
    @Override
    public void onDetach()
    {
        // The context is dropped on detach; asynchronous callbacks guard with getActivity()
        // instead of relying on this field.
        Log.i("INFO", "Inside SettingsFragment onDetach...");

        super.onDetach();
        context = null;
    }

    /******************************************************************************
     * signOut
     ******************************************************************************/
    private void signOut()
    {
        Log.i("INFO", "Sign Out...");

        // The preference file name and keys must match the ones refreshView reads, or the view
        // will not reflect the sign-out.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);
        // Both the user and device-manager login flags are cleared together, and the stored email
        // and first name are reset to empty strings.
        editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_DEVICE_MANAGER_LOGGED_IN", false);
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");
        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "");
        // commit writes synchronously, so the refreshView call below already reads the cleared
        // values. An asynchronous apply could let it see the old login state.
        editor.commit();

        // The rows switch to the logged-out layout before the host activity starts reloading app
        // content.
        refreshView();

        ((BaseActivity)getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_SIGN_OUT_REFRESH");
    }

    /******************************************************************************
     * refreshView
     ******************************************************************************/
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        try
        {
            // Load values from device...
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag defaults to false, so a fresh install is treated as logged out.
            boolean userLoggedIn = prefs.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", false);
            String userEmailAddress = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", "");

            if(userLoggedIn)
            {
                accountHeaderContainer.setVisibility(View.VISIBLE);

                // The "Welcome" default applies only when the key was never written. After signOut
                // the stored value is an empty string, but the header is hidden then anyway.
                String firstnameText = prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", "Welcome");

                firstName.setText(firstnameText);
                emailAddress.setText(userEmailAddress);
            }
            else
            {
                accountHeaderContainer.setVisibility(View.GONE);
            }

            if(userLoggedIn)
            {
                rowSignUpSignIn.setVisibility(View.GONE);

                // Determine if SMS Verification is enabled...
                String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                String hideSettingsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");

                // optString returns an empty string for a missing key, which fails the "Y" test.
                // The phone row is hidden only when either flag is exactly "Y"; for example, "y"
                // or "Yes" leaves it visible.
                if((includeSmsVerification.isEmpty() == false && includeSmsVerification.equals(("Y")))
                        || ((hideSettingsPhoneNumber.isEmpty() == false && hideSettingsPhoneNumber.equals(("Y")))))
                {
                    rowPhoneNumber.setVisibility(View.GONE);
                }
                else
                {
                    rowPhoneNumber.setVisibility(View.VISIBLE);

                    String phoneNumberText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");

                    // Unlike the opt calls, getJSONObject and getString throw JSONException if
                    // "settings" or "phoneNumber" is missing. The catch at the end then skips
                    // everything after this point, including the device, push, support and
                    // sign-out setup.
                    String phoneNumberFromWebService = (AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber"));
                    // The literal "null" is checked because JSONObject.getString turns a JSON null
                    // into that text. With a value such as "5551234567" the row reads "Phone
                    // 5551234567"; otherwise the localized prompt stays.
                    if((phoneNumberFromWebService.isEmpty() == false) && (("null").equals(phoneNumberFromWebService) == false))
                    {
                        phoneNumberText = "Phone " + phoneNumberFromWebService;
                    }

                    phoneNumber.setText(phoneNumberText);

                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            Log.i("INFO", "Pressed PHONE NUMBER");

                            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                            ((TabsActivity)getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                }

                // The card row is shown only when the compile-time payment processor constant
                // matches that enum value. Its listener is still attached when the row is gone,
                // but a gone view receives no clicks.
                int updateCardRowVisibility = ((Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
                        ? View.VISIBLE
                        : View.GONE);

                rowUpdateCard.setVisibility(updateCardRowVisibility);
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed UPDATE CARD");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        ((TabsActivity)getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);
                    }
                });

                // Logged-in users always get the change-password row, regardless of the app
                // content flags.
                rowChangePassword.setVisibility(View.VISIBLE);
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed CHANGE PASSWORD");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        ((TabsActivity)getActivity()).displayFragment("ChangePassword", "Change Password", true, null);
                    }
                });
            }
            else
            {
                // When logged out, the sign-in row replaces the phone, card and change-password
                // rows. The account header and sign-out button are handled in the separate login
                // checks above and below.
                rowSignUpSignIn.setVisibility(View.VISIBLE);

                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);

                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // Remember where the user came from so the login flow can return here...
                        String loginCallerFragmentId = getArguments().getString("FRAGMENT_ID");
                        // These three values are the same arguments this fragment was opened with,
                        // so the login flow can reopen Settings with the same back-button choice.
                        String loginCallerMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                        // Every value in this map is a string, so the back-button flag travels as
                        // "Y" or "N" rather than a boolean.
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID", loginCallerFragmentId);
                        parameters.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", loginCallerMenuItemTitle);
                        parameters.put("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
                        parameters.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_YOUR_ACCOUNT"));
                        parameters.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));
                        parameters.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SIGN_UP"));
                        parameters.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));
                        parameters.put("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));

                        ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);
                    }
                });
            }

            // Only provide a manage devices option when the app content enables the device manager...
            String useDeviceManager = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");

            // Like the phone flags, only an exact "Y" counts. A missing "includeDeviceManager"
            // yields "" and hides the row. This check does not depend on the login state.
            int rowVisibility = (((useDeviceManager.isEmpty() == false && useDeviceManager.equals(("Y")))) ? View.VISIBLE : View.GONE);

            rowManageDevices.setVisibility(rowVisibility);

            rowManageDevices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed MANAGE DEVICES");

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    ((TabsActivity)getActivity()).displayFragment("Devices", "Manage Devices", true, null);
                }
            });

            // This also throws JSONException when the key is missing, which aborts the remaining
            // setup through the same catch.
            String enablePushNotifications = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            // The switch is checked only for an exact "Y". On the first refresh the state is set
            // before any listener exists, so showing the saved value does not post a request.
            pushNotificationsSwitch.setChecked("Y".equals(enablePushNotifications));

            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");

                    // The boolean is mapped back to the "Y"/"N" form the server uses, matching the
                    // value read above.
                    updatePushNotificationSetting(isChecked ? "Y" : "N");
                }
            });

            // The text messages row is always hidden...
            rowTextMessages.setVisibility(View.GONE);
            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CONTACT SUPPORT");

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Use the URL from the app content, otherwise fall back to a support email...
                    String contactSupportUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");
                    // The value only needs to contain "http" somewhere to be opened as a link. A
                    // non-empty value without it, or a missing key, falls through to the email
                    // path.
                    if((contactSupportUrl.isEmpty() == false) && (contactSupportUrl.indexOf("http") >= 0))
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(contactSupportUrl));
                        startActivity(browserIntent);
                    }
                    else
                    {
                        // The fallback sends an email to a fixed support address with debugging
                        // details in the body.
                        String emailAddress = "support@company.example";

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // Only the MIME type and extras are set, so the chooser below lists the
                        // apps that accept a send intent of this type.
                        intent.setType("text/email");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });

                        // add the debugging information...
                        String emailBody = "" + "\n\n\n\n\n\n\n\n\n\n\n\n" + "-------------------------------------" + "\n";

                        // The body opens with twelve blank lines and a separator, then adds the
                        // device maker, model, OS release and the fixed app version "v1.0".
                        emailBody += "To help us debug issues:" + "\n" +
                                      Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.0";

                        intent.putExtra(Intent.EXTRA_TEXT, emailBody);

                        // The chooser lets the user pick which app sends the email instead of
                        // relying on a default handler.
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                }
            });

            // The sign-out button follows the same login flag as the header, so it appears only
            // when a user is logged in.
            if(userLoggedIn)
            {
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed SIGN OUT");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        String signOutText = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT");

                        // The dialog is built from the context saved at attach time, so it belongs
                        // to the current host activity.
                        AlertDialog queryLogoutDialog = new AlertDialog.Builder(context).create();
                        queryLogoutDialog.setTitle(signOutText + "?");

                        // Cancel only closes the dialog and leaves every stored value unchanged.
                        queryLogoutDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CANCEL"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        // Confirming closes the dialog first and then calls signOut. That re-runs
                        // refreshView, which hides this button and shows the sign-in row.
                        queryLogoutDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_YES"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                signOut();
                            }
                        });

                        queryLogoutDialog.show();
                    }
                });
            }
            else
            {
                signOutButton.setVisibility(View.GONE);
            }
        }
        catch(JSONException e)
        {
            // Only the message is logged. Views configured before the failing call keep their new
            // state, and later ones keep whatever they had before.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    // Posts the push-notification choice for this app and device. Only a success response changes
    // local state, through a content reload.
    private void updatePushNotificationSetting(String enabledValue)
    {
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + enabledValue + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The device id comes from AppManager, so the server change is tied to this device rather
        // than to the signed-in account.
        String deviceID = AppManager.getInstance().getAppUserDeviceId();

        // Post Parameters: appid, deviceid, enabled (Y/N)

        // Build a Map of our Post Parameters...
        Map<String, String> parameters = new HashMap<>();
        // The map becomes the JSON body {"appid", "deviceid", "enabled"}, with enabled set to "Y"
        // or "N".
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("deviceid", deviceID);
        parameters.put("enabled", enabledValue);

        // Call the web service...
        Response.Listener responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");

                // The response may arrive after the fragment has been detached. getActivity() is
                // then null, so the reload is skipped rather than casting null.
                if(getActivity() == null)
                {
                    return;
                }

                try
                {
                    // Parse the data in our response...
                    boolean error = response.getBoolean("error");
                    // Only an explicit false "error" field triggers the reload. If the server
                    // reports true, nothing changes locally; if the field is missing, getBoolean
                    // throws and the exception is logged below.
                    if(error == false)
                    {
                        // Force a reload of the styles and other content...
                        ((TabsActivity)getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                    }
                }
                catch(JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network or HTTP failures are only logged; the switch keeps the position the user
                // chose.
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        String apiPath = "https://api.vendor.example/ws/mobile/updatepushnotificationsetting.php";

        // Build the request...
        JsonObjectRequest request = new JsonObjectRequest(apiPath, new JSONObject(parameters), responseListener, errorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // getHeaders runs when Volley performs the request, so the access token is read at
                // send time rather than when the request is queued.
                Map<String, String> headers = new HashMap<String, String>();

                // Add the access token header...
                String accessToken = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headers;
            }
        };

        // Caching is turned off so each toggle is sent to the server and no stored response is
        // reused.
        request.setShouldCache(false);
        // Adding the request to the shared queue returns immediately, and the listeners above run
        // later on the main thread.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + apiPath + "], Post Parameters [" +  parameters.toString() + "]");
    }

    // Mirrors the push-notification update, but identifies the user by the saved email address
    // instead of a device id. An empty string is sent if no email is stored.
    private void updateTextMessageSetting(String enabledValue)
    {
        Log.i("INFO", "Update Text Message Setting... Enabled [" + enabledValue + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = (prefs.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", ""));

        // Post Parameters: appid, email, enabled (Y/N)

        // Build a Map of our Post Parameters...
        Map<String, String> parameters = new HashMap<>();
        // The JSON body here is {"appid", "email", "enabled"}, with enabled again "Y" or "N".
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("email", emailAddress);
        parameters.put("enabled", enabledValue);

        // Call the web service...
        Response.Listener responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");

                // The same detach guard as the push callback applies, since this response can also
                // outlive the fragment.
                if(getActivity() == null)
                {
                    return;
                }

                try
                {
                    // Parse the data in our response...
                    boolean error = response.getBoolean("error");
                    // A success response reloads app content under its own source key, so the host
                    // activity can tell which update caused the reload.
                    if(error == false)
                    {
                        // Force a reload of the styles and other content...
                        ((TabsActivity)getActivity()).getAppContent("com.ixtaren.IxtaRenCarWash.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                }
                catch(JSONException e)
                {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        String apiPath = "https://api.vendor.example/ws/mobile/updatetextmessagesetting.php";

        // Build the request...
        JsonObjectRequest request = new JsonObjectRequest(apiPath, new JSONObject(parameters), responseListener, errorListener)
        {
            // As in the push request, the access-token header is attached when Volley sends the
            // request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();

                // Add the access token header...
                String accessToken = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headers;
            }
        };

        // This request also bypasses Volley's cache, and its outcome is only logged when it fails.
        request.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + apiPath + "], Post Parameters [" +  parameters.toString() + "]");
    }

    /*************************************************************************************
     **************************** INSTANCE VARIABLES *************************************
     *************************************************************************************/

    Context context;

    // The header container and its two text views are shown only while logged in. They display the
    // saved first name and email address.
    RelativeLayout accountHeaderContainer;
    TextView firstName;
    TextView emailAddress;

    FrameLayout frameLayout;
    // These row fields are assigned in onViewCreated and read by refreshView, so they stay null
    // until the view exists.
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowManageDevices;
    TextView phoneNumber;

    // The switch's initial state comes from the app content on each refresh, and its listener
    // posts every change to the server.
    Switch pushNotificationsSwitch;

    // refreshView hides this row on every pass, whatever the login state or app content.
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;

    // The contact-support row is visible in both login states; only its click handler is set in
    // code.
    RelativeLayout rowContactSupport;

    // The sign-out button's label and font are set once in onViewCreated, while its visibility and
    // listener are set in refreshView.
    Button signOutButton;
}
