/*
 * Opens the pastors list and checks both names in order. The test taps the second name, checks the
 * message, title and church name on that pastor's page, and then goes back to the list. The text
 * helper reads a TextView from the current content fragment's view, so it is only used after the
 * page is resumed.
 */
package com.elveto.SermonsNLIM.fragments;

import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The church's active pastors; each one's message opens from the list. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenPastorsListFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Reads the displayed text of the view with this id inside the current content fragment.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) TestApp.content(main).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void pastorsMessageOpensFromTheList() {
        MainActivity main = TestApp.returningUser();
        ListView list = Lists.list(TestApp.openSection(main, "From the Pastor"), R.id.pastors_list_view, 2);
        assertEquals(Arrays.asList("Senior Pastor John Miller", "Associate Pastor Ruth Adams"), Lists.texts(list));
        Lists.tap(list, "Associate Pastor Ruth Adams");
        // Waiting for isResumed as well as the fragment type means the view exists before text
        // reads from it.
        TestApp.waitFor("the pastor's page", () -> TestApp.content(main) instanceof HomeScreenFromPastorFragment
                && TestApp.content(main).isResumed());
        assertEquals("Join us for Bible study on Wednesdays.", text(main, R.id.frompastor_text));
        assertEquals("Associate Pastor Ruth Adams", text(main, R.id.frompastor_title));
        assertEquals("Grace Chapel", text(main, R.id.frompastor_churchname));

        // Back pops the pastor page and returns the pastors list as the content.
        main.onBackPressed();
        TestApp.waitFor("the pastors again", () -> TestApp.content(main) instanceof HomeScreenPastorsListFragment);
    }
}
