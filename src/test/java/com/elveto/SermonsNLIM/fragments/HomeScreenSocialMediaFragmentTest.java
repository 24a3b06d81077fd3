/*
 * Opens About and then Social Media, and checks the title and the three entry names read from the
 * adapter's SocialMediaItem name fields. The test taps the second entry and checks that the web
 * view loads the stub server's media page. It also checks that a visit event carrying that entry's
 * name reaches the server. Back returns to the list with its title restored.
 */
package com.elveto.SermonsNLIM.fragments;

import android.webkit.WebView;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The church's social media pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenSocialMediaFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void socialMediaPageOpensFromTheList() {
        MainActivity main = TestApp.returningUser();
        // Passing two labels opens the About folder and then its Social Media entry.
        ListView list = (ListView) TestApp.openSection(main, "About", "Social Media").getView().findViewById(R.id.list_view);
        assertEquals("Social Media", main.getTitle().toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AppThemeManager.SocialMediaItem) list.getAdapter().getItem(i)).name);
        }
        assertEquals(Arrays.asList("Facebook", "Twitter", "Instagram"), names);

        // The row is chosen by a predicate on its item's name, so the tap follows the entry and
        // not a fixed position.
        TestApp.tapRow(list, item -> "Twitter".equals(((AppThemeManager.SocialMediaItem) item).name));
        // Waiting for isResumed as well lets the title and the web view be read right after.
        TestApp.waitFor("the page", () -> TestApp.content(main) instanceof SocialMediaWebViewFragment
                && TestApp.content(main).isResumed());
        assertEquals("Twitter", main.getTitle().toString());
        WebView page = (WebView) TestApp.content(main).getView().findViewById(R.id.html_box);
        // The shadow WebView records the last URL it was asked to load.
        assertEquals(StubServer.BASE + "/media/page.html", shadowOf(page).getLastLoadedUrl());
        // The request must carry both the socialmedia_item event and the entry name in quotes, as
        // a JSON string value.
        TestApp.waitFor("the visit reported", () -> app.server().received().stream()
                .anyMatch(e -> e.toString().contains("socialmedia_item") && e.toString().contains("\"Twitter\"")));

        // Back has to restore both the list fragment and its title.
        main.onBackPressed();
        TestApp.waitFor("the list again", () -> TestApp.content(main) instanceof HomeScreenSocialMediaFragment
                && TestApp.content(main).isResumed());
        assertEquals("Social Media", main.getTitle().toString());
    }
}
