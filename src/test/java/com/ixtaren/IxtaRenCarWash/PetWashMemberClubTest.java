/*
 * Tests the Pet Wash Club screen: a signed-up member without a plan sees the overview and moves on
 * to plan selection, while a logged-out user is sent to the account screen and a member whose plan
 * was paid after the content loaded is routed to the summary.
 */
package com.ixtaren.IxtaRenCarWash;

import static com.ixtaren.IxtaRenCarWash.MemberClubCheckInTest.member;
import static com.ixtaren.IxtaRenCarWash.MemberClubPostCheckInTest.displayed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixtaren.IxtaRenCarWash.activities.TabsActivity;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PetWashMemberClubTest {

    @Test
    public void petWashClubOverviewThenContinueToThePlans() throws Exception {
        TabsActivity activity = AppTestSupport.launchTabs();
        AppTestSupport.signUp(activity, "pets@example.com");
        // An empty logo URL keeps the screen from loading an image, so only the overview text and
        // the refreshed content decide what shows.
        AppManager.getInstance().appContent.optJSONObject("carwashmembership").put("carWashLogoImageUrl", ""); // no logo
        View view = AppTestSupport.show(activity, "PetWashMemberClub", null).getView();
        Button continueButton = view.findViewById(R.id.button_pet_wash_member_club_continue);
        assertEquals("Join the Pet Wash Club.", ((TextView) view.findViewById(R.id.text_pet_wash_member_club_overview)).getText().toString());

        // The button stays disabled until the content refresh reports no plan.
        AppTestSupport.waitFor(continueButton::isEnabled); // enabled once the refreshed content says: no plan yet
        continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(displayed("PetWashMemberClubSelectPlan"));
    }

    @Test
    public void petWashClubRoutes() {
        TabsActivity activity = AppTestSupport.launchTabs();

        // Logged out: to the account screen, which comes back here afterwards
        AppTestSupport.show(activity, "PetWashMemberClub", null);
        assertTrue(displayed("AccountOverview"));

        // A plan paid for since the content was loaded: the refresh leads to the summary
        member(activity, "petmember@example.com");
        AppTestSupport.show(activity, "PetWashMemberClub", null);
        AppTestSupport.waitFor(() -> displayed("PetWashMemberClubSummary"));
    }
}
