/*
 * Checks, for a returning logged-in user, which fragment fills the main content frame: first the
 * sermons list titled Sermons, then the calendar once its entry in the left menu is clicked.
 * Sections are swapped in after start, so each test polls the content helper rather than checking
 * at once.
 */
package com.elveto.SermonsNLIM.activities;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.fragments.HomeScreenCalendarFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenSermonsListFragment;
import com.elveto.SermonsNLIM.fragments.LeftMainMenuFragment;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen opens on the theme's landing section; the left menu switches sections. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Returns the fragment the main screen currently hosts in its content frame, or null before
     * one is added; tests compare only its type.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void loggedInConsumerLandsOnTheLandingSection() {
        MainActivity main = TestApp.returningUser();
        TestApp.waitFor("the landing section", () -> content(main) instanceof HomeScreenSermonsListFragment);
        assertEquals("Sermons", main.getTitle().toString());
    }

    @Test
    public void leftMenuItemShowsItsSection() {
        MainActivity main = TestApp.returningUser();
        TestApp.waitFor("the landing section", () -> content(main) instanceof HomeScreenSermonsListFragment);
        LeftMainMenuFragment menu = (LeftMainMenuFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.left_menu_content);
        ListView list = menu.getNavListViewFragment().getListView();
        // Stays -1 if no ItemBean titled Calendar is found, which the assert below reports. Rows
        // that are not ItemBean are passed over, and with duplicate titles the last match wins.
        int calendar = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ItemBean && "Calendar".equals(((ItemBean) item).getTitle())) {
                calendar = i;
            }
        }
        assertTrue("Calendar is in the menu", calendar >= 0);
        // The row index serves as both position and id, and the child view at that same index is
        // passed as the clicked view.
        list.performItemClick(list.getChildAt(calendar), calendar, calendar);
        TestApp.waitFor("the calendar section", () -> content(main) instanceof HomeScreenCalendarFragment);
        assertEquals("Calendar", main.getTitle().toString());
    }
}
