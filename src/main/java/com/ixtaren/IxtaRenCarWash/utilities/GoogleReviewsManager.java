package com.ixtaren.IxtaRenCarWash.utilities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * The Google reviews twin of YelpReviewManager: the same prompts, on every fifth counted wash
 * (KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT) until the user has gone to the location's Google
 * reviews page (googlereviews.googleReviewsUrl).
 */
public class GoogleReviewsManager extends YelpReviewManager {

    public GoogleReviewsManager(Fragment fragment, Context context) {
        super(fragment, context);
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int interactionCount = sharedPreferences.getInt("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
        boolean userResponded = sharedPreferences.getBoolean("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", false);
        if (interactionCount > 0 && interactionCount % 5 == 0 && !userResponded) {
            displayYelpRatingsPrompt();
        }
    }

    @Override
    public void displayYelpReviewPage() {
        String webAddress = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        if (!webAddress.isEmpty()) {
            AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                    .putBoolean("com.ixtaren.IxtaRenCarWash.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", true).commit();
            Log.i("INFO", "Open Browser to Web Address [" + webAddress + "]");
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress)));
        }
    }
}
