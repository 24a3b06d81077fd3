/*
 * Opens the Bible section and checks that its page loads from the stub server in the app's own
 * WebView, with JavaScript enabled. A load error reported to the WebView's client must show the
 * browser-error toast.
 */
package com.elveto.SermonsNLIM.fragments;

import android.webkit.WebView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bible page of the church's menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenBibleFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void biblePageOpensInTheApp() {
        MainActivity main = TestApp.returningUser();
        assertTrue(TestApp.openSection(main, "Bible") instanceof HomeScreenBibleFragment);
        assertEquals("Bible", main.getTitle().toString());
        // The content fragment's html_box is the WebView the page is loaded into.
        WebView page = (WebView) TestApp.content(main).getView().findViewById(R.id.html_box);
        assertEquals(StubServer.BASE + "/media/page.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // The error is fed straight to the installed client; -2 is
        // WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", StubServer.BASE + "/media/page.html");
        assertEquals(main.getString(R.string.browser_error), ShadowToast.getTextOfLatestToast());
    }
}
