/*
 * Checks that the search box in the action bar filters the sermons list by name, and that the
 * filter does not carry over to another section. items reads the items of the shown fragment's
 * adapter, and shown turns them into a count, or -1 while no adapter is set, so a wait on a count
 * cannot pass before the list exists. The search view is found by walking the decor view after the
 * first ActionMenuItemView is clicked.
 */
package com.elveto.SermonsNLIM.fragments.base;

import android.support.v7.widget.SearchView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.HomeScreenSeriesListFragment;
import com.elveto.SermonsNLIM.fragments.MenuSteps;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_guisupport_v3.fragments.base.BaseViewFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The action bar's search box filters the list of the section. */
@RunWith(RobolectricTestRunner.class)
public class ListViewFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    private static List<Itemable> items(MainActivity main) {
        BaseViewFragment list = (BaseViewFragment) MenuSteps.content(main);
        return list.getAdapter() == null ? null : list.getAdapter().getItems();
    }

    private static int shown(MainActivity main) {
        return items(main) == null ? -1 : items(main).size();
    }

    @Test
    public void theSearchBoxFiltersTheListByName() {
        MainActivity main = MenuSteps.mainScreen();
        TestApp.waitFor("the sermons", () -> shown(main) == 2);
        // The action item is matched by its simple class name, so the first ActionMenuItemView in
        // the window must be the one that opens the search.
        TestApp.views(main.getWindow().getDecorView()).stream()
                .filter(v -> v.getClass().getSimpleName().equals("ActionMenuItemView")).findFirst().get()
                .performClick();
        SearchView search = (SearchView) TestApp.views(main.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof SearchView).findFirst().get();

        // Passing false sets the query without submitting it, so the list filters on the text as
        // typed.
        search.setQuery("trials", false);
        TestApp.waitFor("one sermon", () -> shown(main) == 1);
        assertEquals("Faith in Trials", items(main).get(0).getName());
        // "FAITH" in upper case matches both sermons, so the match ignores case; "psalm" then
        // matches neither sermon and the count drops to 0.
        search.setQuery("FAITH", false);
        TestApp.waitFor("both sermons", () -> shown(main) == 2);
        search.setQuery("psalm", false);
        TestApp.waitFor("no sermon", () -> shown(main) == 0);

        MenuSteps.tap(MenuSteps.openMenu(main), "Series");
        // After the switch to Series its single series shows, so the "psalm" query left in the box
        // does not filter the new section.
        TestApp.waitFor("the series, unfiltered", () -> MenuSteps.content(main) instanceof HomeScreenSeriesListFragment
                && shown(main) == 1);
    }
}
