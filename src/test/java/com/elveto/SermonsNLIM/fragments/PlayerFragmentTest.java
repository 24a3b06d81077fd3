/*
 * Starts two sermons through PlaybackServiceTest.playTwoSermons and opens the full player by
 * tapping its handle. The first test seeks with the seek bar's listener, skips back, moves between
 * the two sermons, and turns on loop and shuffle. The second test uses the options lists to share
 * the item and to add it to a playlist held on the stub server. The pick helper builds rows from
 * the adapter, so it can reach rows that the list has not laid out.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackServiceTest;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full player in the drawer above the compact player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row of a list that shows the title. */
    static void pick(ListView list, String title) {
        // Each row is built anew with getView(i, null, list), and i is passed as both position and
        // id. If nothing matches, the failure message lists each text seen, separated by "|".
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (View v : TestApp.views(row)) {
                if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
                    list.performItemClick(row, i, i);
                    return;
                }
                shown.append(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
            }
        }
        throw new AssertionError("no " + title + " in " + shown);
    }

    private static MainActivity openPlayer() {
        // The media length is set before playback starts. The seek check reads positions in
        // milliseconds divided by 1000 and expects progress 500 to land at 300 s.
        TestApp.playMedia(600000);
        MainActivity main = PlaybackServiceTest.playTwoSermons();
        main.findViewById(R.id.player_handle).performClick();
        TestApp.waitFor("the player", main::isSlidingDrawerOpened);
        return main;
    }

    @Test
    public void thePlayerSeeksSkipsShufflesAndLoops() {
        MainActivity main = openPlayer();
        PlaybackManager playback = PlaybackManager.getInstance();
        PlayerFragment player = (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.player_fragment);
        View view = player.getView();
        TestApp.waitFor("the sermon", () -> "Faith That Moves".equals(text(view, R.id.music_nowplaying_text_song_name)));
        assertTrue(text(view, R.id.music_nowplaying_text_next_track).contains("Faith in Trials"));

        // The listener of the seek bar gets the drag to the middle.
        SeekBar bar = view.findViewById(R.id.music_nowplaying_playing_progress_progress_seekbar);
        // Calls the fragment's SeekBar listener methods directly, in start, change, stop order,
        // with fromUser true, as a drag would.
        player.onStartTrackingTouch(bar);
        player.onProgressChanged(bar, 500, true);
        player.onStopTrackingTouch(bar);
        TestApp.waitFor("the middle", () -> playback.getCurrentPlayingPosition() / 1000 == 300);
        // From 300 s, the skip-back button is expected to bring the position to 0.
        view.findViewById(R.id.music_nowplaying_playing_controls_skip_five_backward).performClick();
        TestApp.waitFor("the start", () -> playback.getCurrentPlayingPosition() / 1000 == 0);

        view.findViewById(R.id.music_nowplaying_playing_controls_button_forwards).performClick();
        TestApp.waitFor("the next sermon", () -> "Faith in Trials".equals(text(view, R.id.music_nowplaying_text_song_name)));
        // Going back from the second sermon must return to queue index 0 with playback running.
        view.findViewById(R.id.music_nowplaying_playing_controls_button_backwards).performClick();
        TestApp.waitFor("the first again", () -> playback.getCurrentPlayQueueIndex() == 0 && playback.isPlaying());

        view.findViewById(R.id.music_nowplaying_playing_controls_button_loop).performClick();
        TestApp.waitFor("repeat on", () -> main.getString(R.string.toast_message_loop_on).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(playback.isLoop());
        view.findViewById(R.id.music_nowplaying_playing_controls_button_shuffle).performClick();
        // Shuffle is checked through a broadcast whose change key is SHUFFLEMODE_CHANGED. The
        // queue must still hold both tracks afterwards.
        TestApp.waitFor("the shuffle", () -> TestApp.broadcasts().stream()
                .anyMatch(i -> PlaybackManager.PlaybackBundle.SHUFFLEMODE_CHANGED.equals(
                        i.getStringExtra(PlaybackManager.PlaybackBundle.WHAT_CHANGED_KEY))));
        assertEquals(2, playback.getQueueList().size());
    }

    @Test
    public void thePlayerSharesAndAddsToAPlaylist() {
        MainActivity main = openPlayer();
        View view = main.findViewById(R.id.player_fragment);
        view.findViewById(R.id.btn_open_options).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.opened_options_layer).getVisibility());
        pick(view.findViewById(R.id.options_list), main.getString(R.string.butShare));
        TestApp.waitFor("the share dialog", () -> main.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment") != null);

        // The pager's current page has its own options button and list, separate from the
        // fragment's.
        ViewPager pager = main.findViewById(R.id.player_pager);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        page.findViewById(R.id.btn_open_options).performClick();
        pick(page.findViewById(R.id.options_list), main.getString(R.string.butAddToPlaylist));
        ListView playlists = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The playlist dialog waits for more than one entry before picking, so the named playlist
        // can be found.
        TestApp.waitFor("the playlists", () -> playlists.getCount() > 1);
        pick(playlists, "Sunday Favourites");
        // Reads the first playlist of the first consumer in the stub server's live data. Adding
        // the sermon must grow it to four tracks, with 101 last.
        Map favourites = ((List<Map>) ((List<Map>) app.server().data().get("consumers")).get(0).get("playlists")).get(0);
        TestApp.waitFor("the sermon in the playlist", () -> ((List) favourites.get("tracks")).size() == 4);
        assertEquals(101L, ((List) favourites.get("tracks")).get(3));
    }
}
