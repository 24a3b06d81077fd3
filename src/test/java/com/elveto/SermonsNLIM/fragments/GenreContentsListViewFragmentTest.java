/*
 * Opens the Genres list under My Media, then the Preaching genre's page, and uses its
 * add-to-playlist button to create playlists through a dialog. A name already in use must be
 * refused with a toast. An unused name must reach the stub server as a playlist holding all five
 * of the genre's track ids.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

/** A genre's tracks go into a new playlist, which may not take the name of another. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class GenreContentsListViewFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Runs the whole dialog: the add button, the Create New Playlist choice, the name field and
     * the positive button.
     */
    private static void newPlaylist(Fragment page, String name) {
        page.getView().findViewById(R.id.btn_add_genre_to_playlist).performClick();
        Lists.choose("Create New Playlist");
        ((EditText) Lists.dialog().findViewById(R.id.new_playlist_name)).setText(name);
        Lists.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void genreTracksMakeANewPlaylist() {
        MainActivity main = TestApp.returningUser();
        ListView genres = Lists.list(TestApp.openSection(main, "My Media", "Genres"), R.id.home_list_view, 2);
        // The Gospel row shows its name and its track count as its texts.
        assertEquals(Arrays.asList("Gospel", "2 songs"), Lists.texts(Lists.row(genres, "Gospel")));
        Lists.tap(genres, "Preaching");
        TestApp.waitFor("the genre page", () -> TestApp.content(main) instanceof GenreContentsListViewFragment);
        Fragment page = TestApp.content(main);
        Lists.list(page, R.id.contents_list_view, 5);
        assertEquals(Arrays.asList("Preaching", "5 songs"), Lists.texts(page.getView().findViewById(R.id.top_panel)));

        // This name belongs to an existing playlist, so only the warning should follow.
        newPlaylist(page, "sunday FAVOURITES");
        TestApp.waitFor("the warning", () -> ShadowToast.showedToast("A playlist with this name already exists."));
        newPlaylist(page, "Preaching");
        TestApp.waitFor("the new playlist on the server", () -> Lists.serverPlaylists(app.server()).get("Preaching") != null);
        // Sets make the check ignore the order in which the server stores the ids.
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L, 121L, 122L, 123L)),
                new HashSet<>(Lists.serverPlaylists(app.server()).get("Preaching")));
        // Two playlists in all means the refused name added nothing.
        assertEquals(2, Lists.serverPlaylists(app.server()).size());
    }
}
