/*
 * Tests the referral-code screen: showReferralCode signs up an account and shows the screen,
 * returning the code the server assigned so assertions can compare the text, clipboard and share
 * messages against it. Tapping the code copies it and toasts. The email, Facebook, Twitter and
 * WhatsApp buttons start intents carrying the invitation. The SMS button first requests SEND_SMS
 * and, once granted, opens the messaging app.
 */
package com.ixtaren.IxtaRenCarWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class ReferralCodeTest {

    /**
     * The code is read from the server's account after the screen is shown, so it is the one the
     * screen displays.
     */
    private static String showReferralCode(TabsActivity activity, String email) {
        AppTestSupport.signUp(activity, email);
        AppTestSupport.show(activity, "ReferralCode", null);
        return AppTestSupport.server().state.account(email).referralCode;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each tap reads only the intent its
     * own click started.
     */
    private static Intent tap(TabsActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheAccountsCodeAndCopiesIt() {
        TabsActivity activity = AppTestSupport.launchTabs();
        String code = showReferralCode(activity, "referral.copy@example.com");
        TextView codeView = activity.findViewById(R.id.text_referral_code);
        assertEquals(code, codeView.getText().toString());

        codeView.performClick();
        ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied Referral Code to Clipboard!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachShareButtonOpensItsIntentWithTheInvitation() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        String code = showReferralCode(activity, "referral.share@example.com");

        // The email share is wrapped in a chooser, so the ACTION_SEND intent is read from
        // EXTRA_INTENT.
        Intent email = tap(activity, R.id.button_referral_email_invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("IxtaRen Car Wash!"));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'" + code + "'"));

        // The shared link is the app page, percent-encoded as the u parameter; this share carries
        // no referral code.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.carwash-api.example%2Fmain",
                tap(activity, R.id.button_referral_facebook_invite).getDataString());

        String tweet = tap(activity, R.id.button_referral_twitter_invite).getDataString();
        assertTrue(tweet.startsWith("https://twitter.com/intent/tweet?text="));
        // The tweet text is URL-encoded in the data string, so it is decoded before looking for
        // the quoted code.
        assertTrue(URLDecoder.decode(tweet, "UTF-8").contains("'" + code + "' as your referral code"));

        String whatsApp = tap(activity, R.id.button_referral_whatsapp_invite).getDataString();
        assertTrue(whatsApp.startsWith("https://wa.me/?text="));
        assertTrue(URLDecoder.decode(whatsApp, "UTF-8").contains(code));

        // SMS: the button asks for the permission; once granted, the messaging app opens with the invitation.
        ResolveInfo messaging = new ResolveInfo();
        messaging.activityInfo = new ActivityInfo();
        messaging.activityInfo.packageName = "com.example.messaging";
        messaging.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), messaging);
        activity.findViewById(R.id.button_referral_sms_invite).performClick();
        // The permission request is started for a result; replying with SEND_SMS granted in the
        // request's name and result extras drives the app's permission callback.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{android.Manifest.permission.SEND_SMS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the granted permission has opened the SENDTO intent with the invitation in
        // sms_body.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("'" + code + "'"));
    }
}
