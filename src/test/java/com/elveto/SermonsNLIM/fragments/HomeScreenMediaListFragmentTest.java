/*
 * A Robolectric test walks through My Media: Saved starts empty, a track is saved from Tracks over
 * Wi-Fi, and Saved then lists that track and plays it from its popup. The myMedia helper opens a
 * row through the left menu. It checks the fragment type and the screen title, then waits for the
 * given row count, so each call produces the list that is showing now. The screen is configured as
 * 1024dp tall.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My Media's Tracks lists every track of the library, and Saved those saved for offline use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class HomeScreenMediaListFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /** Opens My Media's row with this title from the left menu. */
    private static ListView myMedia(MainActivity main, String title, int rows) {
        Fragment section = TestApp.navigate(main, "My Media", title);
        assertTrue(section instanceof HomeScreenMediaListFragment);
        assertEquals(title, main.getTitle().toString());
        return Lists.list(section, R.id.home_list_view, rows);
    }

    @Test
    public void savedListsATrackOnlyOnceItIsSavedFromTracks() {
        MainActivity main = TestApp.returningUser();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        // Saved is opened with zero rows first, so its later count of one shows that the save
        // added the track.
        myMedia(main, "Saved", 0);

        ListView tracks = myMedia(main, "Tracks", 7);
        assertEquals(Arrays.asList("Amazing Grace", "Grace Chapel Choir"), Lists.texts(tracks.getChildAt(0)).subList(0, 2));
        Lists.row(tracks, "Amazing Grace").findViewById(R.id.btn_save).performClick();
        // The wait needs both the file on disk for track id 131 and the saved icon on the row, so
        // the download and the row update are both checked.
        TestApp.waitFor("the track saved", () -> DiskManager.getInstance().isTrackFileExist(131)
                && DownloadServiceTest.status(tracks, "Amazing Grace") == R.drawable.saved);

        // Saved is reopened through the menu instead of reusing the earlier list.
        ListView saved = myMedia(main, "Saved", 1);
        assertEquals("Amazing Grace", Lists.texts(saved.getChildAt(0)).get(0));
        Lists.tap(saved, "Amazing Grace");
        Lists.choose("Play now");
        // After "Play now" the queue holds only the saved track.
        assertEquals(Arrays.asList("Amazing Grace"), Lists.queue(1));
    }
}
