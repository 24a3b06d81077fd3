/*
 * Plays two sermons, then works the queue in the right-hand drawer of MainActivity: picking a row,
 * reordering and trimming in edit mode, turning on repeat, saving the queue as a new playlist on
 * the test server, and clearing it. A single PlaybackManager instance is read throughout. The
 * drawer title, which formats the queue length, is what the test waits on after each change. The
 * steps share one queue and depend on running in this order.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackServiceTest;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The play queue in the right menu. */
@RunWith(RobolectricTestRunner.class)
public class RightMenuFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void theQueueIsReorderedTrimmedSavedAndCleared() {
        TestApp.playMedia(600000);
        MainActivity main = PlaybackServiceTest.playTwoSermons();
        PlaybackManager playback = PlaybackManager.getInstance();
        // A swipe from the right edge.
        main.getSlidingMenu().openDrawer(Gravity.RIGHT, false);
        View menu = main.findViewById(R.id.right_menu);
        TextView title = menu.findViewById(R.id.right_drawer_title);
        // The title formats the queue size, so a title built with 2 confirms that both sermons are
        // queued before the rows are read.
        TestApp.waitFor("the title", () -> main.getString(R.string.now_playing_title_with_number_of_songs, 2).equals(title.getText().toString()));

        DragSortListView list = menu.findViewById(R.id.edit_contents_list_view);
        TestApp.waitFor("the rows", () -> list.getChildCount() == 2);
        // Tapping row 1 switches playback to the second entry; the wait checks both that the index
        // is 1 and that playback carries on.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestApp.waitFor("the second sermon", () -> playback.getCurrentPlayQueueIndex() == 1 && playback.isPlaying());

        // Edit: the list hands a drag of the playing row to the top, then a swipe of the other row, to its listeners.
        menu.findViewById(R.id.edit_button).performClick();
        ReflectionHelpers.<DragSortListView.DropListener>getField(list, "mDropListener").drop(1, 0);
        // Dropping row 1 at position 0 moves the playing entry to the top, so the current index
        // follows it to 0 and the current track stays 102.
        assertEquals(0, playback.getCurrentPlayQueueIndex());
        assertEquals(102L, playback.getCurrentTrack().getPrimaryId());
        // With the playing row now at index 0, removing index 1 drops the other sermon and leaves
        // only the one that is playing.
        ReflectionHelpers.<DragSortListView.RemoveListener>getField(list, "mRemoveListener").remove(1);
        menu.findViewById(R.id.done_button).performClick();
        // The queue has shrunk once done is pressed, and the assertion after the title wait shows
        // that playback went on through the edit.
        assertEquals(1, playback.getQueueList().size());
        TestApp.waitFor("one left", () -> main.getString(R.string.now_playing_title_with_number_of_songs, 1).equals(title.getText().toString()));
        assertTrue(playback.isPlaying());

        menu.findViewById(R.id.btn_loop).performClick();
        // The loop button is checked only through the text of its toast.
        TestApp.waitFor("repeat on", () -> main.getString(R.string.toast_message_loop_on).equals(ShadowToast.getTextOfLatestToast()));

        menu.findViewById(R.id.save_to_playlist_button).performClick();
        // The save dialog offers the create-new entry among its choices; picking it opens a second
        // dialog for the name, which is then fetched as the latest dialog.
        PlayerFragmentTest.pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), main.getString(R.string.create_new_playlist));
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.new_playlist_name)).setText("Evening");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The playlists are read from the first consumer in the server's data; the new playlist
        // must hold track 102 alone, the one sermon left in the queue.
        List<Map> playlists = (List<Map>) ((List<Map>) app.server().data().get("consumers")).get(0).get("playlists");
        TestApp.waitFor("the new playlist", () -> playlists.stream().anyMatch(p -> "Evening".equals(p.get("name"))
                && Arrays.asList(102L).equals(p.get("tracks"))));

        menu.findViewById(R.id.clear_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the confirmation is answered positively, the queue empties and playback stops, and
        // both are polled together.
        TestApp.waitFor("an empty queue", () -> playback.isEmptyQueueList() && !playback.isPlaying());
        assertEquals(main.getString(R.string.queue_is_cleared), ShadowToast.getTextOfLatestToast());

        menu.findViewById(R.id.save_to_playlist_button).performClick();
        // Saving an empty queue gives only the queue-is-empty toast.
        assertEquals(main.getString(R.string.queue_is_empty), ShadowToast.getTextOfLatestToast());
    }
}
