/*
 * Reads the "app" object of AppManager.appContent once in onCreate and puts its termsOfUse and
 * privacyPolicy text into the two text views. optString shows an empty text for a missing key.
 */
package com.ixtaren.IxtaRenCarWash.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.R;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.json.JSONObject;

/**
 * Shows the terms of use and the privacy policy that the app content carries.
 */
public class TermsPrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_privacy);

        JSONObject app = AppManager.getInstance().appContent.optJSONObject("app");
        ((TextView) findViewById(R.id.text_terms_privacy_terms)).setText(app.optString("termsOfUse"));
        ((TextView) findViewById(R.id.text_terms_privacy_privacy)).setText(app.optString("privacyPolicy"));
    }
}
