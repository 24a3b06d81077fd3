/*
 * Checks that sermons saved from their rows in the sermons list are downloaded for offline use,
 * and gives public helpers for reuse. sermons waits for the sermons fragment and its two rows.
 * status reads a row's icon as a drawable id, and save taps several save buttons and then waits
 * until all of them show saved. cached and served read the cached file and the server's stub file
 * so their bytes can be compared. The network type set with TestApp.network decides whether a save
 * downloads at once or waits for Wi-Fi.
 */
package com.elveto.playanywhere_backend_v3.logic.download;

import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.HomeScreenSermonsListFragment;
import com.elveto.SermonsNLIM.fragments.Lists;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.BaseManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.util.FileEncryptionUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sermon saved from its row is downloaded through its media handle into the cache, and released on a second tap. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public AppRule app = new AppRule();

    public static ListView sermons(MainActivity main) {
        TestApp.waitFor("the sermons", () -> TestApp.content(main) instanceof HomeScreenSermonsListFragment);
        return Lists.list(TestApp.content(main), R.id.home_list_view, 2);
    }

    /** The status icon that the sermon's row shows: a drawable id, or 0 when none shows. */
    public static int status(ListView list, String sermon) {
        ImageView icon = (ImageView) Lists.row(list, sermon).findViewById(R.id.track_status_icon);
        // A hidden icon counts as 0 even if it still holds a drawable; getCreatedFromResId gives
        // the resource id the drawable was loaded from.
        return icon.isShown() ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    public static void tapSave(ListView list, String sermon) {
        Lists.row(list, sermon).findViewById(R.id.btn_save).performClick();
    }

    /** Taps these sermons' save buttons and waits until every one of them shows saved. */
    public static void save(ListView list, String... sermons) {
        // Every tap comes before the single wait, so the downloads may overlap; the wait ends only
        // when every listed row shows saved.
        for (String sermon : sermons) {
            tapSave(list, sermon);
        }
        TestApp.waitFor("saved " + String.join(", ", sermons),
                () -> Arrays.stream(sermons).allMatch(sermon -> status(list, sermon) == R.drawable.saved));
    }

    public static byte[] cached(long track) throws IOException {
        // getTrackPath can give null before the file exists, and Paths.get then throws, so call
        // this only after a save has finished.
        return Files.readAllBytes(Paths.get(DiskManager.getInstance().getTrackPath(track)));
    }

    public static byte[] served() throws IOException {
        // The path is relative and resolves against the working directory of the test run.
        return Files.readAllBytes(Paths.get("stubs/server/media/tracks/sermon.mp3"));
    }

    @Test
    public void savedSermonsAreDownloadedAndReleasedOnASecondTap() throws Exception {
        MainActivity main = TestApp.returningUser();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        ListView list = sermons(main);
        save(list, "Faith That Moves", "Faith in Trials");
        // The server's handle has 101 kept encrypted and 102 as it is.
        assertFalse(Arrays.equals(served(), cached(101)));
        // Decrypting track 101's cached file into a file with Configuration.TMP_EXT must give back
        // exactly the served bytes.
        assertArrayEquals(served(), Files.readAllBytes(Paths.get(FileEncryptionUtil.decryptFile(
                DiskManager.getInstance().getTrackPath(101), Configuration.TMP_EXT))));
        assertArrayEquals(served(), cached(102));
        // The row's progress wheel follows these.
        assertTrue(TestApp.broadcasts().stream().anyMatch(i ->
                CacheManager.CacheMessages.MESSAGE_TRACK_UPDATE_DOWNLOAD.second.equals(i.getAction()) && i.hasExtra(BaseManager.PARAM_KEY)));

        // A second tap on a saved row releases it: the icon clears and 101's file is removed,
        // while 102's cache stays byte for byte.
        tapSave(list, "Faith That Moves");
        TestApp.waitFor("the first released", () -> status(list, "Faith That Moves") == 0);
        assertFalse(DiskManager.getInstance().isTrackFileExist(101));
        assertArrayEquals(served(), cached(102));
    }

    @Test
    public void onMobileDataASavedSermonWaitsForWifi() throws Exception {
        MainActivity main = TestApp.returningUser();
        // On mobile data the save is held back: the icon shows waiting and no file is written for
        // 102.
        TestApp.network(ConnectivityManager.TYPE_MOBILE);
        ListView list = sermons(main);
        tapSave(list, "Faith in Trials");
        TestApp.waitFor("the sermon waiting", () -> status(list, "Faith in Trials") == R.drawable.saved_waiting);
        assertFalse(DiskManager.getInstance().isTrackFileExist(102));

        // Switching to Wi-Fi alone starts the held download; no further tap is made.
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        TestApp.waitFor("the sermon saved", () -> status(list, "Faith in Trials") == R.drawable.saved);
        assertArrayEquals(served(), cached(102));
        // The sermon that was never tapped shows no status icon.
        assertEquals(0, status(list, "Faith That Moves"));
    }
}
