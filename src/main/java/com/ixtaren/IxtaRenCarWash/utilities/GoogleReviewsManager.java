package com.ixtaren.IxtaRenCarWash.utilities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * The Google reviews twin of YelpReviewManager: the same prompts, with its own count and answered
 * keys and the site's name, on every fifth counted wash until the user has given feedback or gone
 * to the Google reviews page (googlereviews.googleReviewsUrl).
 */
public class GoogleReviewsManager extends YelpReviewManager {

    public GoogleReviewsManager(Fragment fragment, Context context) {
        super(fragment, context);
        interactionCountKey = "com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT";
        userRespondedKey = "com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED";
        reviewSiteName = "Google";
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPreferences.getInt(interactionCountKey, 0);
        boolean userResponded = sharedPreferences.getBoolean(userRespondedKey, false);
        if (interactionCount > 0 && interactionCount % 5 == 0 && !userResponded) {
            displayYelpRatingsPrompt();
        }
    }

    @Override
    public void displayYelpReviewPage() {
        String webAddress = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        if (!webAddress.isEmpty()) {
            AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                    .putBoolean(userRespondedKey, true).commit();
            Log.i("INFO", "Open Browser to Web Address [" + webAddress + "]");
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress)));
        }
    }
}
