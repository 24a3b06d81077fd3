/*
 * Robolectric test that takes a returning user from Add content into a church's choir credits and
 * opens two choir albums. Carols is not yet owned, so its page shows the redeem button and its
 * tracks. Songs of Grace is owned, so its page shows the owned badge, and tapping a track plays
 * it. The static helpers choirs and album are also used by the redeem dialog test, so the route
 * they take must stay the one that test expects.
 */
package com.elveto.SermonsNLIM.fragments;

import android.view.View;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elveto.SermonsNLIM.fragments.AddContentSteps.open;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.row;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.tap;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.text;
import static org.junit.Assert.assertEquals;

/** A choir album opened before redeeming shows its tracks, and redeem or the owned badge. */
@RunWith(RobolectricTestRunner.class)
public class AddContentChoirContentsFragmentTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public AppRule app = new AppRule();

    /** The choir album with this name, opened from Grace Chapel's choir credits. */
    public static AddContentChoirContentsFragment album(MainActivity main, AddContentPerChurchFragment church, String name) {
        // AddContentSteps.row scrolls the church list until a row with this title is laid out,
        // then returns that row.
        View row = row(church, name);
        ListView list = church.getView().findViewById(R.id.list_view);
        // performItemClick needs the adapter position and id, not the child index, because the
        // list may have scrolled to reach the row.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Waits until a resumed choir album page has replaced the church page as the main content.
        return (AddContentChoirContentsFragment) AddContentSteps.shown(main, church, AddContentChoirContentsFragment.class);
    }

    /**
     * Returns the page of the one church holding choir credits; the interstitial test checks that
     * the choir button skips the church list.
     */
    public static AddContentPerChurchFragment choirs(MainActivity main) {
        return tap(main, open(main).getView().findViewById(R.id.redeem_choir), AddContentPerChurchFragment.class);
    }

    @Test
    public void albumShowsItsTracksAndRedeemUnlessOwned() {
        MainActivity main = TestApp.returningUser();
        AddContentPerChurchFragment church = choirs(main);
        AddContentChoirContentsFragment carols = album(main, church, "Christmas Carols");
        View page = carols.getView();
        assertEquals("Christmas Carols", text(page, R.id.albumName));
        assertEquals("Grace Chapel Choir", text(page, R.id.choirName));
        // The value and name are separate views, so "1" and "Choir credit" are joined with a
        // space, as the tile shows them.
        assertEquals("1 Choir credit", text(page, R.id.value) + " " + text(page, R.id.name));
        assertEquals(View.VISIBLE, page.findViewById(R.id.redeem_button).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.owned_content).getVisibility());
        // Each row call waits for the track title to appear in the album's list, scrolling when
        // needed.
        row(carols, "O Holy Night");
        row(carols, "Silent Night");

        main.onBackPressed();
        // Going back must land on a new resumed church page, not on the carols album still
        // showing.
        church = (AddContentPerChurchFragment) AddContentSteps.shown(main, carols, AddContentPerChurchFragment.class);
        page = album(main, church, "Songs of Grace").getView();
        assertEquals(View.GONE, page.findViewById(R.id.redeem_button).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.owned_content).getVisibility());
        // The content is now the Songs of Grace album page, so its track row is searched there.
        row(TestApp.content(main), "How Great Thou Art").findViewById(R.id.progress_wheel_play_button).performClick();
        TestApp.waitFor("the owned track playing", () -> PlaybackManager.getInstance().isPlaying()
                && "How Great Thou Art".equals(PlaybackManager.getInstance().getCurrentTrack().getName()));
    }
}
