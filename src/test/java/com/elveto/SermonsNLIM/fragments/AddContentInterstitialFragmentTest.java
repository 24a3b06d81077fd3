/*
 * Robolectric test of the Add content start page for a user with both sermon and choir credits.
 * Sermon credits are held at two churches, so the sermon button opens a church list with each
 * church's credit count, and choosing one opens that church's page. Choir credits are held at one
 * church, so the choir button goes straight to Grace Chapel's page.
 */
package com.elveto.SermonsNLIM.fragments;

import android.view.View;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.elveto.SermonsNLIM.fragments.AddContentSteps.open;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.row;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.tap;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.text;
import static org.junit.Assert.assertEquals;

/** Add content offers the credits there are; credits at two churches ask for the church, at one go to it. */
@RunWith(RobolectricTestRunner.class)
public class AddContentInterstitialFragmentTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void twoChurchesAreListedOneIsOpenedStraightAway() {
        MainActivity main = TestApp.returningUser();
        AddContentInterstitialFragment start = open(main);
        // Both buttons are visible because this user holds credits of both kinds.
        assertEquals(View.VISIBLE, start.getView().findViewById(R.id.redeem_sermon).getVisibility());
        assertEquals(View.VISIBLE, start.getView().findViewById(R.id.redeem_choir).getVisibility());

        AddContentChurchSelectionFragment churches = tap(main, start.getView().findViewById(R.id.redeem_sermon),
                AddContentChurchSelectionFragment.class);
        assertEquals("Sermon credits: choose a church", text(churches.getView(), R.id.title));
        ListView list = churches.getView().findViewById(R.id.list_view);
        // Waits until both church rows are laid out before their texts are read.
        TestApp.waitFor("the churches", () -> list.getChildCount() == 2);
        List<String> texts = new ArrayList<>();
        // Collects every TextView under the list in the order TestApp.views yields them.
        for (View view : TestApp.views(list)) {
            if (view instanceof android.widget.TextView) {
                texts.add(((android.widget.TextView) view).getText().toString());
            }
        }
        // Both church names come before the credit values and labels; one credit reads "Sermon
        // credit" and two read "Sermon credits".
        assertEquals(List.of("Grace Chapel (my church)", "New Life Fellowship", "2", "Sermon credits", "1", "Sermon credit"), texts);
        // Picks the row by its adapter item, a LicenseSummary with parent_entity_id 2, which is
        // New Life Fellowship, not by its place on screen.
        TestApp.tapRow(list, item -> ((AddContentManager.LicenseSummary) item).parent_entity_id == 2);
        AddContentPerChurchFragment church = (AddContentPerChurchFragment) AddContentSteps.shown(main, churches,
                AddContentPerChurchFragment.class);
        assertEquals("New Life Fellowship", text(church.getView(), R.id.churchTitle));
        row(church, "The Well");

        // Two backs leave the church page and then the church list, returning to the start page.
        main.onBackPressed();
        main.onBackPressed();
        AddContentSteps.shown(main, church, AddContentInterstitialFragment.class);
        // TestApp.content is used because the start page is a new instance after going back, not
        // the original one.
        church = tap(main, TestApp.content(main).getView().findViewById(R.id.redeem_choir), AddContentPerChurchFragment.class);
        assertEquals("Grace Chapel", text(church.getView(), R.id.churchTitle));
        row(church, "Christmas Carols");
    }
}
