/*
 * Opens the Music section as a returning user and checks the texts of the only album row: title,
 * artist, track summary and the date split into month, day and year. The long-press context menu
 * then adds the album to a newly named playlist. The test reads that playlist's track ids back
 * from the stub server and expects both of the album's tracks in order.
 */
package com.elveto.SermonsNLIM.fragments;

import android.widget.EditText;
import android.widget.ListView;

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

/** The choir albums of the library; the context menu puts one into a new playlist. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenMusicListFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void choirAlbumGoesIntoANewPlaylistFromItsContextMenu() {
        MainActivity main = TestApp.returningUser();
        ListView list = Lists.list(TestApp.openSection(main, "Music"), R.id.home_list_view, 1);
        assertEquals(Arrays.asList("Songs of Grace", "Grace Chapel Choir", "2 tracks, 8 min", "July", "1", "2023"),
                Lists.texts(list.getChildAt(0)));

        // The long click opens the context menu; the two choose calls go through the menu and then
        // its submenu.
        Lists.row(list, "Songs of Grace").performLongClick();
        Lists.choose("Add to Playlist");
        Lists.choose("Create New Playlist");
        ((EditText) Lists.dialog().findViewById(R.id.new_playlist_name)).setText("Choir Songs");
        // The positive button of the name dialog creates the playlist under the name typed just
        // before.
        Lists.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The lookup gives null until the server has the playlist, so the test waits for it before
        // comparing the ids.
        TestApp.waitFor("the new playlist on the server", () -> Lists.serverPlaylists(app.server()).get("Choir Songs") != null);
        assertEquals(Arrays.asList(131L, 132L), Lists.serverPlaylists(app.server()).get("Choir Songs"));
    }
}
