/*
 * Robolectric test of a series page, on a screen 1024dp tall. The series is opened from the Series
 * list, then the test checks the panel title and sermon count. Replacing the queue from the top
 * panel must queue its three sermons in order. Sharing passes the series name, and saving over
 * Wi-Fi stores each track file and marks each row saved. Going back returns to the series list
 * without finishing the activity.
 */
package com.elveto.SermonsNLIM.fragments;

import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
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
import java.util.stream.LongStream;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A series opened from its row is played, shared and saved from its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class AlbumContentsListViewFragmentTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void seriesPageIsPlayedSharedAndSaved() {
        MainActivity main = TestApp.returningUser();
        Lists.tap(Lists.list(TestApp.openSection(main, "Series"), R.id.home_list_view, 1), "The Book of Psalms");
        // Waits until the series page replaces the Series list as the main content.
        TestApp.waitFor("the series page", () -> TestApp.content(main) instanceof AlbumContentsListViewFragment);
        Fragment page = TestApp.content(main);
        ListView tracks = Lists.list(page, R.id.contents_list_view, 3);
        // The top panel shows the series name and its sermon count.
        assertEquals(Arrays.asList("The Book of Psalms", "3 sermons"), Lists.texts(page.getView().findViewById(R.id.top_panel)));

        page.getView().findViewById(R.id.top_panel).performClick();
        // Chooses "Replace queue" from the menu the panel opens, so the queue holds exactly these
        // three tracks.
        Lists.choose("Replace queue");
        assertEquals(Arrays.asList("Psalm 1: Two Paths", "Psalm 23: The Shepherd", "Psalm 121: Help from the Hills"),
                Lists.queue(3));

        page.getView().findViewById(R.id.btn_share_album).performClick();
        assertEquals("The Book of Psalms", Lists.shared(main));
        // Closes the share dialog so later taps reach the page.
        Lists.dialog().dismiss();

        // Saving starts only after the network is set to Wi-Fi.
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        page.getView().findViewById(R.id.btn_save_album).performClick();
        // Waits until track files 121, 122 and 123 exist on disk and each numbered row shows the
        // saved icon.
        TestApp.waitFor("the tracks saved", () -> LongStream.of(121, 122, 123).allMatch(DiskManager.getInstance()::isTrackFileExist)
                && Stream.of("1. Psalm 1: Two Paths", "2. Psalm 23: The Shepherd", "3. Psalm 121: Help from the Hills")
                .allMatch(track -> DownloadServiceTest.status(tracks, track) == R.drawable.saved));

        main.onBackPressed();
        TestApp.waitFor("the series again", () -> TestApp.content(main) instanceof HomeScreenSeriesListFragment);
        // Back must go to the series list, not close the activity.
        assertFalse(main.isFinishing());
    }
}
