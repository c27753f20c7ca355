/*
 * Shows a sign-up form and registers a new account with a remote web service. onViewCreated styles
 * the screen and fields from AppManager's appContent configuration and reads the last-name and
 * birthday flags that later validation depends on. signUpButtonPressed then checks each field in a
 * fixed order, stopping at the first failure with a shake animation or an alert. When every check
 * passes it calls accountSignUp, which posts the form as JSON through Volley. On success the
 * reply's login state and access token go into shared preferences and TabsActivity shows the
 * screen named in the fragment's arguments; on failure handleAccountSignUpError shows an alert.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.activities.TermsPrivacyActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;
import com.ixtaren.IxtaRenCarWash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the arguments bundle to hold MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and a HashMap under
 * BUNDLE_PARAMETERS_MAP. The host activity must be a TabsActivity, because the back button, e-mail
 * validation and post-sign-up navigation all cast getActivity() to it.
 */
public class AccountSignUpFragment extends Fragment {

    /**
     * Lets the full-name question appear only once per fragment instance. A first press with "Ann
     * Lee" shows the dialog and stops; a second press with the same text passes this check and
     * sends "Ann Lee" as the first name.
     */
    boolean firstNameAlertDisplayed = false;

    /**
     * Set on attach and cleared in onDetach; dialogs, the shake animation and the terms intent are
     * all built from it, so they need the fragment to be attached.
     */
    Context context;
    FrameLayout frameLayout;
    Button signUpButton;

    /**
     * "Y" or "N", read from the app configuration in onViewCreated and reused by
     * signUpButtonPressed, so that method relies on onViewCreated having run first.
     */
    String sLastNameRequired;
    /**
     * Same "Y"/"N" rule as sLastNameRequired, taken from the styles section and deciding whether
     * the birthday is shown, read and checked.
     */
    String sIncludeBirthdayInput;

    EditText firstName;
    EditText lastName;
    EditText emailAddress;
    EditText emailAddressConfirm;
    EditText birthday;
    EditText password;
    EditText passwordConfirm;

    /**
     * Shown while the sign-up request is in flight and hidden again by both response listeners.
     */
    ProgressBar spinner;

    /**
     * Both onAttach overloads send the same context to onAttachToContext. The platform
     * Fragment.onAttach(Context) forwards to onAttach(Activity) when an activity hosts the
     * fragment, so a repeat call just stores the same reference again.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AccountSignUpFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        Log.i("INFO", "Inside AccountSignUpFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_sign_up, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside AccountSignUpFragment onViewCreated...");

        FrameLayout containerLayout = view.findViewById(R.id.fragment_account_sign_up_container);

        // optString returns an empty string for a missing key, and for a JSON null it yields the
        // text "null", which is why both cases are checked below.
        String onboardingViewBackgroundColorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        String onboardingViewBackgroundColorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");

        // A colour counts only when it is non-empty, not the text "null", and contains "rgb"; any
        // other value leaves the flag false.
        boolean displayOnboardingViewBackgroundColorTop = false;
        if ((onboardingViewBackgroundColorTop == null) ||
                ("null".equals(onboardingViewBackgroundColorTop)) ||
                (onboardingViewBackgroundColorTop.isEmpty())) {

        }
        else if (onboardingViewBackgroundColorTop.indexOf("rgb") >= 0) {
            displayOnboardingViewBackgroundColorTop = true;
        }

        boolean displayOnboardingViewBackgroundColorBottom = false;
        if ((onboardingViewBackgroundColorBottom == null) ||
                ("null".equals(onboardingViewBackgroundColorBottom)) ||
                (onboardingViewBackgroundColorBottom.isEmpty())) {

        }
        else if (onboardingViewBackgroundColorBottom.indexOf("rgb") >= 0) {
            displayOnboardingViewBackgroundColorBottom = true;
        }

        // Both the top and bottom colours must be usable for the gradient; if either fails, the
        // container gets the single fallback colour instead.
        if ((displayOnboardingViewBackgroundColorTop) && (displayOnboardingViewBackgroundColorBottom)) {

            // getColorWithRGB turns each configured "rgb..." string into a colour int, and the
            // gradient runs from the top colour down to the bottom colour.
            int[] gradientColorArray = new int[] {AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorTop), AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorBottom)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColorArray);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            containerLayout.setBackground(gradientDrawable);

        } else {
            containerLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        TextView title = view.findViewById(R.id.top_toolbar_account_sign_up_title);
        // Throws if the fragment was created without arguments, as do the other getArguments()
        // reads in this class.
        title.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // The map is the same one passed on to displayFragment when leaving this screen, so the
        // keys for the screen to show after sign-up travel with it.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView signUpDescription = view.findViewById(R.id.text_sign_up_description);
        signUpDescription.setText(parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION"));

        ImageView backButton = view.findViewById(R.id.img_account_sign_up_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Whether the overview screen shows a back button comes from the pre-login flag in
                // the parameters map, not from this fragment's own INCLUDE_BACK_BUTTON argument.
                HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                boolean includeBackButton = false;
                if ("Y".equals(parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"))) {
                    includeBackButton = true;
                }

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);

            }
        });

        // Visibility of this screen's own back button depends only on the INCLUDE_BACK_BUTTON
        // argument.
        if (getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }

        Button termsPrivacyButton = view.findViewById(R.id.button_terms_privacy);
        termsPrivacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Log.i("INFO", "Pressed TERMS & PRIVACY!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Uses the stored context rather than getActivity(), so a tap only works while the
                // fragment is attached.
                Intent intent = new Intent(context, TermsPrivacyActivity.class);
                startActivity(intent);

            }
        });

        firstName = view.findViewById(R.id.account_sign_up_input_first_name);
        lastName = view.findViewById(R.id.account_sign_up_input_last_name);
        emailAddress = view.findViewById(R.id.account_sign_up_input_email_address);
        emailAddressConfirm = view.findViewById(R.id.account_sign_up_input_email_address_confirm);
        birthday = view.findViewById(R.id.account_sign_up_input_birthday);
        password = view.findViewById(R.id.account_sign_up_input_password);
        passwordConfirm = view.findViewById(R.id.account_sign_up_input_password_confirm);

        // Repeats the container's colour rule for the seven inputs, using the flags computed
        // above.
        if ((displayOnboardingViewBackgroundColorTop) && (displayOnboardingViewBackgroundColorBottom)) {

            int[] gradientColorArray = new int[] {AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorTop), AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorBottom)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColorArray);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            // A single GradientDrawable object is set as the background of all seven inputs, so a
            // later change to it would show on every field.
            firstName.setBackground(gradientDrawable);
            lastName.setBackground(gradientDrawable);
            emailAddress.setBackground(gradientDrawable);
            emailAddressConfirm.setBackground(gradientDrawable);
            birthday.setBackground(gradientDrawable);
            password.setBackground(gradientDrawable);
            passwordConfirm.setBackground(gradientDrawable);

        } else {

            ((GradientDrawable) firstName.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable) lastName.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable) emailAddress.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable) emailAddressConfirm.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable) birthday.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable) password.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            ((GradientDrawable) passwordConfirm.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        }

        // Only these five fields get localized hints here; the last name and birthday keep
        // whatever hint the layout gives them.
        firstName.setHint(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_FIRST_NAME"));
        emailAddress.setHint(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_EMAIL_ADDRESS"));
        emailAddressConfirm.setHint(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CONFIRM_EMAIL_ADDRESS"));
        password.setHint(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_PASSWORD"));
        passwordConfirm.setHint(AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_CONFIRM_PASSWORD"));

        // Defaults to "N", so the last-name field stays hidden unless the app section sets
        // lastNameRequired; any value other than "Y" also hides it.
        sLastNameRequired = "N";
        if (!AppManager.getInstance().appContent.optJSONObject("app").optString("lastNameRequired").isEmpty()) {
            sLastNameRequired = AppManager.getInstance().appContent.optJSONObject("app").optString("lastNameRequired");
        }

        int lastNameVisibility = View.GONE;
        if (sLastNameRequired.equals("Y")) {
            lastNameVisibility = View.VISIBLE;
        }

        LinearLayout lastNameContainer = view.findViewById(R.id.container_account_sign_up_input_last_name);
        View lastNameDividerLine = view.findViewById(R.id.horizontal_line_account_sign_up_last_name);

        // The field's container and its divider line are hidden or shown together so that no stray
        // separator is left behind.
        lastNameContainer.setVisibility(lastNameVisibility);
        lastNameDividerLine.setVisibility(lastNameVisibility);

        // Works like sLastNameRequired, but reads from the styles section rather than the app
        // section.
        sIncludeBirthdayInput = "N";
        if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("includeBirthdayInput").isEmpty()) {
            sIncludeBirthdayInput = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeBirthdayInput");
        }

        int includeBirthdayVisibility = View.GONE;
        if (sIncludeBirthdayInput.equals("Y")) {
            includeBirthdayVisibility = View.VISIBLE;
        }

        LinearLayout birthdayContainer = view.findViewById(R.id.container_account_sign_up_input_birthday);
        View birthdayDividerLine = view.findViewById(R.id.horizontal_line_birthday);

        birthdayContainer.setVisibility(includeBirthdayVisibility);
        birthdayDividerLine.setVisibility(includeBirthdayVisibility);

        spinner = view.findViewById(R.id.progress_spinner_sign_up);
        // INVISIBLE rather than GONE, so the spinner keeps its space and the layout does not shift
        // when it appears.
        spinner.setVisibility(View.INVISIBLE);

        signUpButton = view.findViewById(R.id.button_account_sign_up);

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // Same usable-colour rule as the onboarding colours, applied to the two enabled-button
        // colours.
        boolean displayButtonEnabledBackgroundColorTopLeft = false;
        if ((buttonEnabledBackgroundColorTopLeft == null) ||
                ("null".equals(buttonEnabledBackgroundColorTopLeft)) ||
                (buttonEnabledBackgroundColorTopLeft.isEmpty())) {

        }
        else if (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
            displayButtonEnabledBackgroundColorTopLeft = true;
        }

        boolean displayButtonEnabledBackgroundColorBottomRight = false;
        if ((buttonEnabledBackgroundColorBottomRight == null) ||
                ("null".equals(buttonEnabledBackgroundColorBottomRight)) ||
                (buttonEnabledBackgroundColorBottomRight.isEmpty())) {

        }
        else if (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
            displayButtonEnabledBackgroundColorBottomRight = true;
        }

        // In dp; getPixelValueFromDpValue turns it into pixels, so on a screen with a density
        // factor of 2 the corners are 16 pixels.
        int cornerRadius = 8;

        // If either button colour is unusable the button keeps the background from the layout;
        // unlike the container, there is no fallback colour.
        if ((displayButtonEnabledBackgroundColorTopLeft) && (displayButtonEnabledBackgroundColorBottomRight)) {

            int[] gradientColorArray = new int[] {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColorArray);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(cornerRadius));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            signUpButton.setBackground(gradientDrawable);

        }

        // A non-empty accountSignUpButtonTitle in the styles section overrides the localized "sign
        // me up" text.
        String signUpTitle = AppManager.getLocalizedString("com.ixtaren.IxtaRenCarWash.STRING_SIGN_ME_UP");
        String accountSignUpButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("accountSignUpButtonTitle");
        if (!accountSignUpButtonTitle.isEmpty()) {
            signUpTitle = accountSignUpButtonTitle;
        }

        signUpButton.setText(signUpTitle);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Log.i("INFO", "Pressed SIGN UP!");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                signUpButtonPressed();

            }
        });

        // Runs after the text is set, so the configured font is applied to the final title.
        AppManager.getInstance().configureActionButtonFont(context, signUpButton);

    }

    /**
     * Clearing context here means any callback that fires after detach finds null where it would
     * build a dialog or animation.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside AccountSignUpFragment onDetach...");
        super.onDetach();
        context = null;

    }

    /**
     * Checks run in a fixed order, and the first failure ends the method, leaving the button
     * enabled so the user can correct the field and press again. Checks that return a pass-or-fail
     * answer shake the icon next to the field, while mismatches and a malformed birthday show an
     * alert. Only when every check passes does it disable the button and start the request.
     */
    public void signUpButtonPressed() {

        Log.i("INFO", "Sign Up Button Pressed");

        // One Animation is loaded up front and shared by whichever icon fails, since only one
        // check can fail per press.
        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_wiggle);

        String sFirstName = firstName.getText().toString().trim();
        // Length is measured after trimming, so " A " counts as one character and fails, while
        // "Al" passes.
        if (sFirstName.length() < 2) {
            ImageView icon_sign_up_avatar = getView().findViewById(R.id.img_sign_up_avatar);
            icon_sign_up_avatar.startAnimation(shakeAnimation);
            return;
        } else if ((!firstNameAlertDisplayed) && (sFirstName.indexOf(" ") >= 0)) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Quick Question...");
            alertDialog.setMessage("Is \"" + sFirstName + "\" your first name or your full name?  Please just enter your FIRST NAME :)");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            firstNameAlertDisplayed = true;
            return;
        }

        // Stays empty when the last name is not required, and that empty string is what gets sent
        // to the service.
        String sLastName = "";
        if (sLastNameRequired.equals("Y")) {
            sLastName = lastName.getText().toString().trim();
        }
        if ((sLastNameRequired.equals("Y")) && (sLastName.length() < 2)) {
            ImageView icon_sign_up_avatar_last_name = getView().findViewById(R.id.img_sign_up_avatar_last_name);
            icon_sign_up_avatar_last_name.startAnimation(shakeAnimation);
            return;
        }

        String sEmailAddress = emailAddress.getText().toString().trim();
        // Whether an address is valid is decided by TabsActivity.isValidEmail; this fragment only
        // trims the input before asking.
        if (!((TabsActivity) getActivity()).isValidEmail(sEmailAddress)) {
            ImageView icon_sign_up_email = getView().findViewById(R.id.img_sign_up_email);
            icon_sign_up_email.startAnimation(shakeAnimation);
            return;
        }

        String sEmailAddressConfirm = emailAddressConfirm.getText().toString().trim();
        if (!sEmailAddress.equals(sEmailAddressConfirm)) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("The email addresses you entered do not match. Please double check and enter the same email address in both fields.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }

        String sBirthday = "";
        if (sIncludeBirthdayInput.equals("Y")) {
            sBirthday = birthday.getText().toString().trim();
        }
        // The birthday is optional: an empty field passes. A non-empty value must be exactly four
        // digits, so "0512" passes, while "512" fails on length and "05a2" fails the digit
        // pattern.
        if ((sIncludeBirthdayInput.equals("Y")) && (!sBirthday.isEmpty()) && ((sBirthday.length() != 4) || (!sBirthday.matches("[0-9]+")))) {
            ImageView imgBirthday = getView().findViewById(R.id.img_sign_up_birthday);
            imgBirthday.startAnimation(shakeAnimation);
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("Just enter four digits for the month and day of your birthday (MMDD), such as 0512 for May 12 or 0709 for July 9.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }

        // Passwords are trimmed before use, so "  abcd " is sent as "abcd", and a password of
        // spaces only has length 0 and fails.
        String sPassword = password.getText().toString().trim();
        if (sPassword.length() < 4) {
            ImageView icon_sign_up_password = getView().findViewById(R.id.img_sign_up_password);
            icon_sign_up_password.startAnimation(shakeAnimation);
            return;
        }

        // The confirmation gets its own length check, so a too-short confirmation shakes its own
        // icon before any mismatch alert.
        String sPasswordConfirm = passwordConfirm.getText().toString().trim();
        if (sPasswordConfirm.length() < 4) {
            ImageView icon_sign_up_password_confirm = getView().findViewById(R.id.img_sign_up_password_confirm);
            icon_sign_up_password_confirm.startAnimation(shakeAnimation);
            return;
        }

        if (!sPassword.equals(sPasswordConfirm)) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("The passwords you entered do not match. Please double check and enter the same password in both fields.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }

        // Disabling the button blocks a second submission while the request is pending; both
        // response listeners enable it again.
        spinner.setVisibility(View.VISIBLE);
        signUpButton.setEnabled(false);

        accountSignUp(sFirstName, sLastName, sEmailAddress, sBirthday, sPassword);

    }

    /**
     * Builds the request body from the validated values plus stored device, phone and location
     * data, then queues a JSON POST. The outcome arrives later on the response or error listener,
     * which clears the busy state, stores the login on success, and reports any failure through
     * handleAccountSignUpError.
     */
    public void accountSignUp(String firstName, String lastName, String emailAddress, String birthday, String password) {

        Log.i("INFO", "Account Sign Up... First Name [" + firstName + "], Last Name [" + lastName + "], Email Address [" + emailAddress + "], Birthday [" + birthday + "], Password [********]");

        // Final copies of the first name and e-mail are captured by the response listener, which
        // stores them as the logged-in user's details once the account is created.
        final String firstNameBinding = firstName;
        final String emailAddressBinding = emailAddress;

        String webServiceURL = "https://www.signup-service.example/ws/mobile/accountsignup.php";

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String deviceID = AppManager.getInstance().getAppUserDeviceId();

        // Both values default to an empty string when nothing has been saved, and are sent as
        // empty fields in that case.
        String locationID = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_LOCATION_ID", "");
        String phoneNumber = sharedPreferences.getString("com.ixtaren.IxtaRenCarWash.KEY_USER_PHONE_NUMBER", "");

        // Keys are the service's field names. lastname and birthday carry empty strings when those
        // inputs are hidden.
        Map<String, String> jsonMap = new HashMap<String, String>();
        jsonMap.put("appid", AppManager.getInstance().getAppId());
        jsonMap.put("deviceid", deviceID);
        jsonMap.put("firstname", firstName);
        jsonMap.put("lastname", lastName);
        jsonMap.put("email", emailAddress);
        jsonMap.put("birthday", birthday);
        jsonMap.put("phone", phoneNumber);
        jsonMap.put("password", password);
        jsonMap.put("locationid", locationID);

        // The busy state is cleared before the body is parsed, so the button is usable again
        // whether the reply reports success, an error or malformed JSON.
        Response.Listener<JSONObject> httpWebServiceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject webServiceResponse) {

                // The reply carries the access token, so only its error fields are logged
                Log.i("INFO", "Web Service Response (Account Sign Up)... Error [" + webServiceResponse.optString("error") + "], Error Message [" + webServiceResponse.optString("errorMessage") + "]");

                spinner.setVisibility(View.INVISIBLE);
                signUpButton.setEnabled(true);

                try {

                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type. That sends the reply to the catch block and its generic
                    // message.
                    boolean error = webServiceResponse.getBoolean("error");
                    if (error) {
                        String errorMessage = webServiceResponse.getString("errorMessage");
                        handleAccountSignUpError("Oops!", errorMessage);
                    } else {

                        // The e-mail and first name saved here come from the submitted form, not
                        // from the reply; only the access token is read from the server.
                        boolean userLoggedIn = true;
                        String accessToken = webServiceResponse.getString("accessToken");
                        String userEmailAddress = emailAddressBinding;
                        String userFirstName = firstNameBinding;

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_USER_LOGGED_IN", userLoggedIn);
                        editor.putBoolean("com.ixtaren.IxtaRenCarWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_USER_EMAIL_ADDRESS", userEmailAddress);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_USER_FIRST_NAME", userFirstName);
                        editor.putString("com.ixtaren.IxtaRenCarWash.KEY_ACCESS_TOKEN", accessToken);
                        // commit writes synchronously, so the login state is on disk before
                        // navigation continues.
                        editor.commit();

                        // Tags later crash reports with the user's e-mail address.
                        FirebaseCrashlytics.getInstance().setCustomKey("emailAddress", userEmailAddress);

                        // The parameters map says which screen to show after sign-up, with its
                        // menu title and whether it gets a back button.
                        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        String preLoginFragmentId = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_FRAGMENT_ID");
                        String preLoginMenuItemTitle = parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE");

                        boolean includeBackButton = false;
                        if ("Y".equals(parametersMap.get("com.ixtaren.IxtaRenCarWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"))) {
                            includeBackButton = true;
                        }

                        // If the fragment has detached while the request was pending, the login is
                        // still saved but no navigation happens.
                        if (getActivity() == null) {
                            return;
                        }
                        ((TabsActivity) getActivity()).displayFragment(preLoginFragmentId, preLoginMenuItemTitle, includeBackButton, parametersMap);

                    }

                } catch (JSONException e) {

                    // A JSONException here means the reply lacked the expected fields; the user
                    // gets the same generic message as a network failure.
                    Log.i("INFO", "Error Parsing JSON (Account Sign Up)... Message [" + e.getMessage() + "]");
                    String errorMessage = "An error occurred during the signup process, please try again or contact our support team.";
                    handleAccountSignUpError("Oops!", errorMessage);

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Account Sign Up)... Error Message [" + error.getMessage() + "]");

                // Network errors, server error codes and unreadable replies all reach this
                // listener; each restores the button and shows one generic message.
                spinner.setVisibility(View.INVISIBLE);
                signUpButton.setEnabled(true);

                String errorMessage = "An error occurred during the signup process, please try again or contact our support team.";
                handleAccountSignUpError("Oops!", errorMessage);

            }
        };

        // Because a JSON body is given, this Volley constructor sends a POST with the map as a
        // JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, new JSONObject(jsonMap), httpWebServiceResponseListener, errorListener);

        // Caching is turned off so every press reaches the service and no stored reply is reused.
        jsonObjectRequest.setShouldCache(false);
        // With a retry limit of -1, Volley makes no further attempt after the first failure, so
        // the sign-up is never resent automatically.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs on the shared Volley queue, and its listeners are called back on the
        // main thread, so they can update views directly.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        // Mask the password before logging the request parameters
        Map<String, String> loggedMap = new HashMap<String, String>(jsonMap);
        loggedMap.put("password", "********");

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + loggedMap.toString() + "]");

    }

    /**
     * Shared by the server-error, parse-error and network-error paths, each passing a title and a
     * message for a single-button alert.
     */
    public void handleAccountSignUpError(String title, String body) {

        Log.i("INFO", "Handle Account Sign Up Error... Title [" + title + "], Message [" + body + "]");

        // A reply that arrives after the user left the screen has no activity to show the dialog in.
        if (getActivity() == null) {
            return;
        }

        // Relies on the context field, which stays set while getActivity() is non-null, because
        // both are cleared when the fragment detaches.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(body);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();

    }

}
