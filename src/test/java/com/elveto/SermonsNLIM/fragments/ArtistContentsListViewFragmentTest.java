/*
 * Robolectric test of an artist's page, on a screen 1024dp tall. It checks an artist's song count
 * on the Artists list, then opens Pastor John Miller's page, which lists five tracks. The gallery
 * holds three tiles: tile 0 shows every track and tiles 1 and 2 each filter to one album. Sharing
 * passes the album title shown in the info panel.
 */
package com.elveto.SermonsNLIM.fragments;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** An artist's page lists all the artist's tracks, or those of the album chosen in its gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class ArtistContentsListViewFragmentTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void artistTracksAreFilteredByTheAlbumChosen() {
        MainActivity main = TestApp.returningUser();
        ListView artists = Lists.list(TestApp.openSection(main, "My Media", "Artists"), R.id.home_list_view, 2);
        assertEquals(Arrays.asList("Grace Chapel Choir", "2 songs"), Lists.texts(Lists.row(artists, "Grace Chapel Choir")));
        Lists.tap(artists, "Pastor John Miller");
        TestApp.waitFor("the artist page", () -> TestApp.content(main) instanceof ArtistContentsListViewFragment);
        Fragment page = TestApp.content(main);
        Lists.list(page, R.id.contents_list_view, 5);

        // The album tiles are nested two levels inside the gallery view.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.gallery)).getChildAt(0)).getChildAt(0);
        // Three tiles, one for all tracks and one for each of the artist's two albums.
        TestApp.waitFor("the albums of the artist", () -> tiles.getChildCount() == 3);
        Set<String> albums = new HashSet<>();
        for (int tile = 1; tile <= 2; tile++) {
            tiles.getChildAt(tile).performClick();
            String album = ((TextView) page.getView().findViewById(R.id.info_panel_title)).getText().toString();
            albums.add(album);
            // The Book of Psalms lists 3 tracks and Walking in Faith 2; together they make the 5
            // the whole list shows.
            Lists.list(page, R.id.contents_list_view, "The Book of Psalms".equals(album) ? 3 : 2);
        }
        // A set is used because the order of tiles 1 and 2 is not fixed here.
        assertEquals(new HashSet<>(Arrays.asList("Walking in Faith", "The Book of Psalms")), albums);

        page.getView().findViewById(R.id.btn_share_contents).performClick();
        // Share passes the title of the album chosen last.
        assertEquals(((TextView) page.getView().findViewById(R.id.info_panel_title)).getText().toString(), Lists.shared(main));

        // Tile 0 clears the filter, so all five tracks come back.
        tiles.getChildAt(0).performClick();
        Lists.list(page, R.id.contents_list_view, 5);
    }
}
