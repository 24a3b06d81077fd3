/*
 * Two tests on the Series section, with a 1024dp tall screen. The first plays the only series from
 * its preview button and checks the queue order. It then adds the series to an existing playlist
 * and checks the track ids on the stub server. The second opens the series, saves one of its three
 * tracks over Wi-Fi and goes back. It then expects the series row to show the progress wheel in
 * place of the status icon, because part of the series is saved.
 */
package com.elveto.SermonsNLIM.fragments;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The series of the library, played or added to a playlist from their row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class HomeScreenSeriesListFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void seriesRowPlaysTheSeriesAndAddsItToAPlaylist() {
        MainActivity main = TestApp.returningUser();
        ListView list = Lists.list(TestApp.openSection(main, "Series"), R.id.home_list_view, 1);
        View row = Lists.row(list, "The Book of Psalms");
        // The second text of the row is its count line for sermons and choir songs.
        assertEquals("3 sermons, 0 choir songs", Lists.texts(row).get(1));

        row.findViewById(R.id.preview_button).performClick();
        // The preview button queues the series' sermons in series order.
        assertEquals(Arrays.asList("Psalm 1: Two Paths", "Psalm 23: The Shepherd", "Psalm 121: Help from the Hills"),
                Lists.queue(3));

        row.findViewById(R.id.btn_add_to_playlist).performClick();
        Lists.choose("Sunday Favourites");
        // The playlist already holds three ids (101, 131, 121); the series appends 121, 122 and
        // 123, so the list reaches six and keeps 121 twice.
        TestApp.waitFor("the playlist on the server", () -> Lists.serverPlaylists(app.server()).get("Sunday Favourites").size() == 6);
        assertEquals(Arrays.asList(101L, 131L, 121L, 121L, 122L, 123L), Lists.serverPlaylists(app.server()).get("Sunday Favourites"));
    }

    @Test
    public void seriesRowShowsThatPartOfItIsSaved() {
        MainActivity main = TestApp.returningUser();
        Lists.tap(Lists.list(TestApp.openSection(main, "Series"), R.id.home_list_view, 1), "The Book of Psalms");
        TestApp.waitFor("the series page", () -> TestApp.content(main) instanceof AlbumContentsListViewFragment);
        // The series page lists its three tracks; the test then switches to Wi-Fi before saving.
        ListView tracks = Lists.list(TestApp.content(main), R.id.contents_list_view, 3);
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        // Rows on the series page are found by their numbered titles.
        Lists.row(tracks, "2. Psalm 23: The Shepherd").findViewById(R.id.btn_save).performClick();
        TestApp.waitFor("the track saved", () -> DiskManager.getInstance().isTrackFileExist(122)
                && DownloadServiceTest.status(tracks, "2. Psalm 23: The Shepherd") == R.drawable.saved);

        main.onBackPressed();
        TestApp.waitFor("the series", () -> TestApp.content(main) instanceof HomeScreenSeriesListFragment);
        // After going back, the list is looked up again from the current content fragment.
        View row = Lists.list(TestApp.content(main), R.id.home_list_view, 1).getChildAt(0);
        // With one of three tracks saved, the wheel is shown and the status icon is hidden.
        TestApp.waitFor("the share saved", () -> row.findViewById(R.id.caching_prgrBarWheel).isShown());
        assertFalse(row.findViewById(R.id.track_status_icon).isShown());
    }
}
