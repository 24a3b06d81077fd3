/*
 * Saves one sermon online, then cuts the network and checks the offline banner, the grey title of
 * the unsaved sermon and the normal colour of the saved one. Playing the saved sermon must produce
 * exactly one read, whose URL does not contain ":18443". That read must return the full announced
 * length and end with the served bytes. Restoring Wi-Fi hides the banner and clears the grey.
 * titleColor reads the current text colour of a row's title.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.Lists;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.sermons;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.served;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.status;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Offline, the banner shows, a saved sermon plays from the device and the others are grey. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityControlManagerTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Throws if the row or its title view is missing, which fails the test.
     */
    private static int titleColor(ListView list, String sermon) {
        return ((TextView) Lists.row(list, sermon).findViewById(R.id.home_grid_title)).getCurrentTextColor();
    }

    @Test
    public void offlineASavedSermonPlaysFromTheDeviceAndTheOthersAreGrey() throws Exception {
        List<String> read = TestApp.playMedia(120000);
        MainActivity main = TestApp.returningUser();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        ListView list = sermons(main);
        View banner = TestApp.content(main).getView().findViewById(R.id.top_banner);
        // While online and before anything is saved, the banner must be hidden.
        assertFalse(banner.isShown());
        save(list, "Faith That Moves");

        // -1 is passed in place of a connection type; the waits that follow expect the offline
        // state.
        TestApp.network(-1);
        TestApp.waitFor("the offline banner", banner::isShown);
        int grey = main.getResources().getColor(R.color.offline_color);
        TestApp.waitFor("the other sermon grey", () -> titleColor(list, "Faith in Trials") == grey);
        // The saved sermon keeps the normal title colour while offline.
        assertEquals(main.getResources().getColor(R.color.title_color), titleColor(list, "Faith That Moves"));

        Lists.tap(list, "Faith That Moves");
        Lists.choose("Play now");
        TestApp.waitFor("the saved sermon playing", () -> PlaybackManager.getInstance().isPlaying());
        // One read only: the saved sermon was played once.
        assertEquals(1, read.size());
        assertFalse(read.get(0), read.get(0).contains(":18443"));
        // A player reads there as much as the length announced: the whole sermon.
        HttpURLConnection cache = (HttpURLConnection) new URL(read.get(0)).openConnection();
        byte[] body = cache.getInputStream().readAllBytes();
        assertEquals(cache.getContentLengthLong(), body.length);
        // Compares only the tail, as long as the served bytes; anything before it in the local
        // body is left unchecked.
        assertArrayEquals(served(), Arrays.copyOfRange(body, body.length - served().length, body.length));

        TestApp.network(ConnectivityManager.TYPE_WIFI);
        TestApp.waitFor("the banner gone", () -> !banner.isShown());
        // The other sermon's title is no longer grey once back online.
        assertTrue(titleColor(list, "Faith in Trials") != grey);
    }
}
