/*
 * Robolectric test of a church's credits page. The page shows a tile per credit kind, the
 * catalogue for the chosen kind, and redeem or an owned badge on each row. graceChapel takes the
 * sermon route through the church list to Grace Chapel, and the redeem dialog test reuses it. The
 * second test plays an owned album into the main queue and a catalogue preview through
 * SamplePlaybackManager, leaving the queue untouched. It then checks that a preview from a church
 * offering this consumer nothing ends in the sample error broadcast and is not played.
 */
package com.elveto.SermonsNLIM.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.SampleTrack;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.elveto.SermonsNLIM.fragments.AddContentSteps.open;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.row;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.tap;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A church's credits, its catalogue with previews, and the albums already owned, which play. */
@RunWith(RobolectricTestRunner.class)
public class AddContentPerChurchFragmentTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public AppRule app = new AppRule();

    /** Grace Chapel's sermon credits, reached through the church list. */
    static AddContentPerChurchFragment graceChapel(MainActivity main) {
        // With sermon credits at two churches, the sermon button shows the church list first.
        AddContentChurchSelectionFragment churches = tap(main, open(main).getView().findViewById(R.id.redeem_sermon),
                AddContentChurchSelectionFragment.class);
        ListView list = churches.getView().findViewById(R.id.list_view);
        TestApp.waitFor("the churches", () -> list.getChildCount() == 2);
        // Chooses Grace Chapel by its LicenseSummary parent_entity_id of 1, not by row order.
        TestApp.tapRow(list, item -> ((AddContentManager.LicenseSummary) item).parent_entity_id == 1);
        return (AddContentPerChurchFragment) AddContentSteps.shown(main, churches, AddContentPerChurchFragment.class);
    }

    /**
     * Returns the credit tile at child index i as its value and name joined by a space; for
     * example, index 0 gives "2 Sermon credits".
     */
    private static String tile(AddContentPerChurchFragment page, int i) {
        View tile = ((ViewGroup) page.getView().findViewById(R.id.creditsValues)).getChildAt(i);
        return text(tile, R.id.value) + " " + text(tile, R.id.name);
    }

    @Test
    public void churchShowsItsCreditsAndCatalogue() {
        AddContentPerChurchFragment church = graceChapel(TestApp.returningUser());
        assertEquals("Grace Chapel", text(church.getView(), R.id.churchTitle));
        // Sermon credits come first, at child 0, and choir credits second, at child 1.
        assertEquals("2 Sermon credits", tile(church, 0));
        assertEquals("1 Choir credit", tile(church, 1));
        // An unowned sermon shows redeem and hides the owned badge; an owned one does the reverse.
        View hope = row(church, "Hope That Does Not Fade");
        assertEquals(View.VISIBLE, hope.findViewById(R.id.redeem_button).getVisibility());
        assertEquals(View.GONE, hope.findViewById(R.id.owned_content).getVisibility());
        View owned = row(church, "Faith That Moves");
        assertEquals(View.GONE, owned.findViewById(R.id.redeem_button).getVisibility());
        assertEquals(View.VISIBLE, owned.findViewById(R.id.owned_content).getVisibility());

        ((ViewGroup) church.getView().findViewById(R.id.creditsValues)).getChildAt(1).performClick();
        // After the choir tile is tapped, the list shows choir albums, so the choir album rows can
        // be found in it.
        assertEquals(View.VISIBLE, row(church, "Christmas Carols").findViewById(R.id.rl_front).getVisibility());
        assertEquals(View.VISIBLE, row(church, "Songs of Grace").findViewById(R.id.owned_content).getVisibility());
    }

    @Test
    public void ownedAlbumPlaysACatalogueTrackPlaysAPreviewAnotherIsRefused() {
        // The returned list is searched below for the URL the preview reads from.
        List<String> read = TestApp.playMedia(60000);
        MainActivity main = TestApp.returningUser();
        AddContentPerChurchFragment church = graceChapel(main);
        // Tapping the play frame of an owned album plays it through PlaybackManager.
        row(church, "Faith That Moves").findViewById(R.id.play_frame).performClick();
        TestApp.waitFor("the owned album playing", () -> PlaybackManager.getInstance().isPlaying()
                && "Faith That Moves".equals(PlaybackManager.getInstance().getCurrentTrack().getName()));
        // The owned album fills the main queue with two entries.
        assertEquals(2, PlaybackManager.getInstance().getQueueList().size());

        // The owned album streams through the app's loopback proxy; the preview is read from the server.
        row(church, "Hope That Does Not Fade").findViewById(R.id.play_frame).performClick();
        // The preview is confirmed once its sample player is playing and a source under the stub
        // server's /media/h/ path has been read.
        TestApp.waitFor("the preview playing", () -> SamplePlaybackManager.getInstance().isPlaying()
                && read.stream().anyMatch(source -> source.startsWith(StubServer.BASE + "/media/h/")));
        // The preview is playable 151 in the sample player.
        assertEquals(151, SamplePlaybackManager.getInstance().getCurrentPlayable().getId());
        // The main queue keeps its two entries, so a preview does not change it.
        assertEquals(2, PlaybackManager.getInstance().getQueueList().size());

        // Hope Community Church offers this consumer nothing.
        SamplePlaybackManager.getInstance().setPlayable(new SampleTrack(301, "Foundations", "Ann Lee", "Foundations", 6, 1800));
        // A sample this consumer may not hear must end in the sample player's error broadcast.
        TestApp.waitForBroadcast(SamplePlaybackManager.SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR_SAMPLE.second);
        // Waits for loading to stop so that isPlaying below is read after the failure has settled.
        TestApp.waitFor("the preview given up", () -> !SamplePlaybackManager.getInstance().isLoading());
        assertFalse(SamplePlaybackManager.getInstance().isPlaying());
    }
}
