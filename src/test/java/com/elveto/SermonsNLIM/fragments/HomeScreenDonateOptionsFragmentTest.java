/*
 * Opens the Donate section and checks its two options. The online button must open the donation
 * page from the stub server in a browser. The Text2Give button must replace the content with
 * HomeScreenText2GiveFragment, showing its code layout.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ways to donate. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenDonateOptionsFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void donationGoesOnlineOrByText() {
        MainActivity main = TestApp.returningUser();
        View page = TestApp.openSection(main, "Donate").getView();
        assertTrue(TestApp.content(main) instanceof HomeScreenDonateOptionsFragment);
        assertEquals("Donate", main.getTitle().toString());

        page.findViewById(R.id.butDonateOnline).performClick();
        // The online option leaves the app, so it shows up as a started activity on the shadow.
        Intent online = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, online.getAction());
        assertEquals(Uri.parse(StubServer.BASE + "/media/page.html"), online.getData());

        page.findViewById(R.id.butText2Give).performClick();
        // The wait also needs the new fragment resumed, so that its view exists before the layout
        // is read.
        TestApp.waitFor("Text2Give", () -> TestApp.content(main) instanceof HomeScreenText2GiveFragment
                && TestApp.content(main).isResumed());
        assertEquals(View.VISIBLE, TestApp.content(main).getView().findViewById(R.id.main_code_layout).getVisibility());
    }
}
