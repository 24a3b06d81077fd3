/*
 * Drives caching through the UI and the stub server. One test replaces the queue with a series and
 * checks that the first two sermons end up saved with exactly the served bytes, while the player
 * read only once. The other test saves two sermons, marks one revoked on the server and queues
 * command codes that reach the app through manual syncs, checking that each file goes away.
 * serverCommands, consumer and syncByHand are public static so other tests can reuse them. Every
 * change to or read of the server's consumer data here is done inside synchronized(app.server()).
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.AlbumContentsListViewFragment;
import com.elveto.SermonsNLIM.fragments.Lists;
import com.elveto.SermonsNLIM.fragments.MenuSteps;

import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.cached;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.sermons;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.served;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.status;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Tracks are cached while they stream and the next is pre-cached; the server revokes or clears the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class CacheManagerTest {
    @Rule
    public AppRule app = new AppRule();

    /** Server commands that the server sends the demo consumer with its next answer. */
    public static void serverCommands(AppRule app, String... codes) {
        synchronized (app.server()) {
            // Uses a new ArrayList rather than the fixed-size Arrays.asList view, so the list can
            // be changed later. Any commands still queued are replaced, not added to.
            consumer(app).put("commands", new ArrayList<>(Arrays.asList(codes)));
        }
    }

    public static Map consumer(AppRule app) {
        // Returns the first entry of the server's consumers list, cast without a check; it throws
        // if that list is empty.
        return (Map) ((List) app.server().data().get("consumers")).get(0);
    }

    /** Taps the settings' Sync button, which asks the server for the library. */
    public static void syncByHand(MainActivity main) {
        // Settings are opened first because the Sync button is looked up in the activity's views;
        // without it, findViewById would return null and the click would throw.
        MenuSteps.openSettings(main);
        main.findViewById(R.id.buttonSync).performClick();
    }

    @Test
    public void aStreamedSeriesIsCachedAndItsNextSermonPreCached() throws Exception {
        // The returned list records each media read, so the test can count them after playback.
        List<String> read = TestApp.playMedia(120000);
        MainActivity main = TestApp.returningUser();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        Lists.tap(Lists.list(TestApp.openSection(main, "Series"), R.id.home_list_view, 1), "The Book of Psalms");
        TestApp.waitFor("the series page", () -> TestApp.content(main) instanceof AlbumContentsListViewFragment);
        Fragment page = TestApp.content(main);
        ListView tracks = Lists.list(page, R.id.contents_list_view, 3);
        // The top panel opens the series' options; "Replace queue" loads its sermons into the
        // queue, and the first one starts streaming.
        page.getView().findViewById(R.id.top_panel).performClick();
        Lists.choose("Replace queue");

        // Both rows must show the saved icon: the first sermon is cached while it streams, and the
        // second is pre-cached.
        TestApp.waitFor("the first two sermons saved", () -> status(tracks, "1. Psalm 1: Two Paths") == R.drawable.saved
                && status(tracks, "2. Psalm 23: The Shepherd") == R.drawable.saved);
        // Exactly one media read means the player streamed only the first sermon, so the second
        // was saved without being played.
        assertEquals(1, read.size());
        // The files for tracks 121 and 122 must hold exactly the bytes the server served.
        assertArrayEquals(served(), cached(121));
        assertArrayEquals(served(), cached(122));
    }

    @Test
    public void revokedSermonIsReleasedAndTheCacheClearedOnTheServersRequest() throws Exception {
        MainActivity main = TestApp.returningUser();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        ListView list = sermons(main);
        // Saves two sermons; the checks below refer to them as tracks 101 and 102.
        save(list, "Faith That Moves", "Faith in Trials");

        // Names the first saved track by media kind and id, the shape the server keeps in the
        // consumer's revoked list.
        JSONObject revoked = new JSONObject();
        revoked.put("media_kind", "track");
        revoked.put("media_id", 101L);
        synchronized (app.server()) {
            ((List) consumer(app).get("revoked")).add(revoked);
        }
        // The code is queued before the sync so that it travels with the server's answer to that
        // sync.
        serverCommands(app, "10011");
        syncByHand(main);
        // Status 0 means the row shows no saved icon any more.
        TestApp.waitFor("the revoked sermon released", () -> status(list, "Faith That Moves") == 0);
        assertFalse(DiskManager.getInstance().isTrackFileExist(101));
        // Only the revoked file is gone; track 102 still holds the served bytes.
        assertArrayEquals(served(), cached(102));
        // Waits until the server's revoked list is empty, read under the same lock used for
        // writing it.
        TestApp.waitFor("the revocation confirmed", () -> {
            synchronized (app.server()) {
                return ((List) consumer(app).get("revoked")).isEmpty();
            }
        });

        // Settings are still open from syncByHand, so the Sync button can be clicked directly.
        serverCommands(app, "10017");
        main.findViewById(R.id.buttonSync).performClick();
        TestApp.waitFor("the cache cleared", () -> status(list, "Faith in Trials") == 0);
        // After the second command the other saved sermon is removed too.
        assertFalse(DiskManager.getInstance().isTrackFileExist(102));
    }
}
