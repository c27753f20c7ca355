package com.ixtaren.IxtaRenCarWash.utilities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * The Google reviews twin of YelpReviewManager: the same prompts and counters, opening the
 * location's Google reviews page (googlereviews.googleReviewsUrl) instead of Yelp.
 */
public class GoogleReviewsManager extends YelpReviewManager {

    public GoogleReviewsManager(Fragment fragment, Context context) {
        super(fragment, context);
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        checkDisplayYelpRatingsPrompt();
    }

    @Override
    public void displayYelpReviewPage() {
        String webAddress = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        if (!webAddress.isEmpty()) {
            AppManager.getInstance().getSharedPreferences("com.ixtaren.IxtaRenCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                    .putBoolean("com.ixtaren.IxtaRenCarWash.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true).commit();
            Log.i("INFO", "Open Browser to Web Address [" + webAddress + "]");
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress)));
        }
    }
}
