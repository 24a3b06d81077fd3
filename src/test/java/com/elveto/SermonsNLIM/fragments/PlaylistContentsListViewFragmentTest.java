/*
 * Drives the playlist screens of MainActivity as a returning user and checks each change against
 * the playlists that the test server holds. playlists opens the Playlists section and checks its
 * single row. open taps that row, waits for the contents page and returns it. rename presses the
 * page's rename button, types the name into the dialog and confirms. The tests poll the server
 * with TestApp.waitFor rather than asserting at once, so their checks do not depend on when the
 * app's requests finish.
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
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The playlists of the library, edited, renamed and deleted, each change kept by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class PlaylistContentsListViewFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    private static ListView playlists(MainActivity main) {
        ListView list = Lists.list(TestApp.openSection(main, "My Media", "Playlists"), R.id.home_list_view, 1);
        // The first row is checked before the list is returned, so every test starts from one
        // playlist with three songs, and a changed fixture fails here rather than midway through a
        // test.
        assertEquals(Arrays.asList("Sunday Favourites", "3 songs"), Lists.texts(list.getChildAt(0)));
        return list;
    }

    private static Fragment open(MainActivity main) {
        Lists.tap(playlists(main), "Sunday Favourites");
        // The test waits on the type of the content fragment because the page switch need not be
        // done when the tap returns; the Lists.list call after it asks for the three tracks before
        // any test touches them.
        TestApp.waitFor("the playlist page", () -> TestApp.content(main) instanceof PlaylistContentsListViewFragment);
        Lists.list(TestApp.content(main), R.id.contents_list_view, 3);
        // The page is read again from TestApp.content rather than kept from an earlier step, so
        // the caller gets the fragment now shown.
        return TestApp.content(main);
    }

    private static void rename(Fragment page, String name) {
        // Lists.dialog is called once for the name field and again for the button; both calls
        // reach the dialog that this click opens, and the name is set before the positive button
        // is pressed.
        page.getView().findViewById(R.id.btn_rename_playlist).performClick();
        ((EditText) Lists.dialog().findViewById(R.id.new_playlist_name)).setText(name);
        Lists.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void playlistIsReorderedAndTrimmedInEditMode() {
        MainActivity main = TestApp.returningUser();
        Fragment page = open(main);
        // Edit mode shows the drag-sort list; both it and the apply button must be shown before
        // rows are moved, or the moves act on a list the page has not yet switched to.
        page.getView().findViewById(R.id.btn_edit_playlist).performClick();
        DragSortListView edit = page.getView().findViewById(R.id.edit_contents_list_view);
        TestApp.waitFor("the edit list", () -> edit.isShown() && page.getView().findViewById(R.id.btn_apply_playlist).isShown());
        // Moving row 2 to the top turns rows a, b, c into c, a, b; removing index 2 then drops b,
        // so the server should keep c then a, which the assertion below reads as track ids 121 and
        // 101.
        edit.moveItem(2, 0);
        edit.removeItem(2);
        TestApp.waitFor("the removal", () -> edit.getAdapter().getCount() == 2);
        page.getView().findViewById(R.id.btn_apply_playlist).performClick();

        // The wait is for the count to drop to two before the ids are compared, so the comparison
        // never runs against the old three-track list.
        TestApp.waitFor("the playlist on the server", () -> Lists.serverPlaylists(app.server()).get("Sunday Favourites").size() == 2);
        assertEquals(Arrays.asList(121L, 101L), Lists.serverPlaylists(app.server()).get("Sunday Favourites"));
        ListView tracks = Lists.list(page, R.id.contents_list_view, 2);
        // Position 0 shows that the moved track also leads the page's refreshed list, not only the
        // server's copy.
        assertEquals(0, tracks.getPositionForView(Lists.row(tracks, "Psalm 1: Two Paths")));
    }

    @Test
    public void playlistIsRenamedButNotToNothing() {
        MainActivity main = TestApp.returningUser();
        Fragment page = open(main);
        // A name made only of spaces is refused with a toast; the single-key assertion below shows
        // that it never became a playlist on the server.
        rename(page, "  ");
        TestApp.waitFor("the warning", () -> ShadowToast.showedToast("Please enter a playlist name."));
        rename(page, "Sunday Best");
        TestApp.waitFor("the new name on the server", () -> Lists.serverPlaylists(app.server()).containsKey("Sunday Best"));
        // A rename replaces the key and does not add one: the server holds the new name only, and
        // the old name is gone.
        assertEquals(Collections.singleton("Sunday Best"), Lists.serverPlaylists(app.server()).keySet());
        TestApp.waitFor("the new title", () -> "Sunday Best".equals(main.getTitle().toString()));
        // Share is pressed after the rename, so the shared text must use the new name and not the
        // one the page opened with.
        page.getView().findViewById(R.id.btn_share_playlist).performClick();
        assertEquals("Sunday Best", Lists.shared(main));
        // A name with an apostrophe must reach the server exactly as typed.
        rename(page, "Sunday's Best");
        TestApp.waitFor("the name with its apostrophe on the server", () -> Lists.serverPlaylists(app.server()).containsKey("Sunday's Best"));
    }

    @Test
    public void playlistIsDeletedFromTheList() {
        MainActivity main = TestApp.returningUser();
        ListView list = playlists(main);
        // A long press opens the row's menu, and Lists.choose picks Delete from it.
        Lists.row(list, "Sunday Favourites").performLongClick();
        Lists.choose("Delete");
        TestApp.waitFor("the playlist gone from the server", () -> Lists.serverPlaylists(app.server()).isEmpty());
        // The server's copy and the list adapter are polled separately, and each must end up
        // empty.
        TestApp.waitFor("the playlist gone from the list", () -> list.getAdapter().getCount() == 0);
    }
}
