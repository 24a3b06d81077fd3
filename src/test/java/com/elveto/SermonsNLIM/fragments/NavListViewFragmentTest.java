/*
 * Checks the left menu's web links and the rules that decide which nav items show. The first test
 * taps the "Visit Us" entry offline and then online, expecting a toast and then a browser intent.
 * It then reaches "Our Website" through the "More" folder, which must open the same page in the
 * in-app BrowserDialog, and the stub server must log both taps. The second test builds
 * StateItemBeans from hand-made theme NavItems, feeds inventory counts to
 * NavListViewFragment.updateVisibility and checks the resulting state, icon and subtitle.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.widgets.BrowserDialog;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web links of the menu; the visibility rules of the menu's items. */
@RunWith(RobolectricTestRunner.class)
public class NavListViewFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The page the theme's links are expected to open, whether in the browser intent or in the
     * in-app web view. It is built on StubServer.BASE.
     */
    private static final String PAGE = StubServer.BASE + "/media/page.html";

    @Test
    public void linksOpenTheBrowserOrTheInAppWebView() {
        MainActivity main = MenuSteps.mainScreen();
        ListView list = MenuSteps.openMenu(main);
        // The entry is found among the tagged views under locked_items by the text of its
        // mediumText child; get() fails the test if no view matches.
        View visitUs = TestApp.views(main.findViewById(R.id.locked_items)).stream()
                .filter(v -> v.getTag() != null
                        && ((TextView) v.findViewById(R.id.mediumText)).getText().toString().equals("Visit Us"))
                .findFirst().get();

        // With no active network, the tap must only toast. Asserting no started activity here also
        // proves the intent taken after the online tap comes from that tap.
        MenuSteps.online(false);
        visitUs.performClick();
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        MenuSteps.online(true);
        visitUs.performClick();
        Intent browser = MenuSteps.started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());
        // MenuSteps.started takes the next started activity, so this check reads a second,
        // separate intent from the nav button, not the one already checked.
        main.findViewById(R.id.navbutton).performClick();
        assertEquals(PAGE, MenuSteps.started().getDataString());

        MenuSteps.tap(list, "More");
        TestApp.waitFor("the folder", () -> MenuSteps.content(main) instanceof HomeScreenNavFolderFragment);
        ListView folder = MenuSteps.content(main).getView().findViewById(R.id.left_drawer);
        // MenuSteps.tap reads titles from the adapter, so the folder's list must have one before
        // the tap.
        TestApp.waitFor("the folder's items", () -> folder.getAdapter() != null);
        MenuSteps.tap(folder, "Our Website");
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web instanceof BrowserDialog && web.isShowing());
        assertEquals(PAGE, shadowOf((WebView) web.findViewById(R.id.wb_webview)).getLastLoadedUrl());
        // The regex over the joined event list requires a "Visit Us" event before an "Our Website"
        // one. It checks their order, not how many arrived.
        TestApp.waitFor("the link events", () -> String.valueOf(MenuSteps.events(app.server().received(), "nav_link"))
                .matches(".*Visit Us.*Our Website.*"));
    }

    /**
     * Builds a theme item labelled "item <type>" with the three show flags, attaching children as
     * its subsection only when some are passed. It then converts the item with
     * StateItemBean.copyFromNavItem.
     */
    private static StateItemBean bean(int type, boolean onContent, boolean onNoContent, boolean ifEmpty,
                                      AppThemeManager.NavItem... children) {
        AppThemeManager.NavItem item = new AppThemeManager.NavItem();
        item.typeId = type;
        item.text_default = "item " + type;
        item.show_on_content = onContent;
        item.show_on_no_content = onNoContent;
        item.show_if_empty = ifEmpty;
        if (children.length > 0) {
            item.subSection = new ArrayList<>();
            for (AppThemeManager.NavItem child : children) {
                item.subSection.add(child);
            }
        }
        return new StateItemBean().copyFromNavItem(item);
    }

    @Test
    public void itemsShowByInventoryCountsAndTheirThemeFlags() {
        // Type 13 with show_on_content: a count of 3 in the first position gives state 3 and the
        // off icon. A count only in the second position gives 0, or -1 once show_if_empty is set.
        StateItemBean music = bean(13, true, false, false);
        NavListViewFragment.updateVisibility(music, 3, 0, 0, 0, 0, 0);
        assertEquals(3, music.getState());
        assertEquals(R.drawable.nav_icon_music_off, music.getImage());
        NavListViewFragment.updateVisibility(music, 0, 2, 0, 0, 0, 0);
        assertEquals(0, music.getState());
        StateItemBean musicIfEmpty = bean(13, true, false, true);
        NavListViewFragment.updateVisibility(musicIfEmpty, 0, 2, 0, 0, 0, 0);
        assertEquals(-1, musicIfEmpty.getState());

        // Type 14, shown only without content: a 1 in the third count gives 0, while 4 and 2 in
        // the fourth and fifth give -1.
        StateItemBean onlyWithoutContent = bean(14, false, true, false);
        NavListViewFragment.updateVisibility(onlyWithoutContent, 0, 0, 1, 0, 0, 0);
        assertEquals(0, onlyWithoutContent.getState());
        NavListViewFragment.updateVisibility(onlyWithoutContent, 0, 0, 0, 4, 2, 0);
        assertEquals(-1, onlyWithoutContent.getState());

        // A type 35 folder with children of types 11 and 12: a 2 in the third count gives -1 and
        // takes the first child's label as subtitle. A 1 in the first count gives 0, and so does a
        // folder with no children.
        StateItemBean folder = bean(35, true, true, false, bean(11, true, true, false).getNavItem(),
                bean(12, true, true, false).getNavItem());
        NavListViewFragment.updateVisibility(folder, 0, 0, 2, 0, 0, 0);
        assertEquals(-1, folder.getState());
        assertEquals("item 11", folder.getSubtitle());
        NavListViewFragment.updateVisibility(folder, 1, 0, 0, 0, 0, 0);
        assertEquals(0, folder.getState());
        StateItemBean emptyFolder = bean(35, true, true, false);
        NavListViewFragment.updateVisibility(emptyFolder, 1, 0, 0, 0, 0, 0);
        assertEquals(0, emptyFolder.getState());
    }
}
