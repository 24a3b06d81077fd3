/*
 * Saves a sermon, then resets the stub server so that it knows no session or device, and syncs by
 * hand. The app must open the sign-up screen, finish the main activity, mark the session invalid
 * and stop returning album data, while the saved file stays on disk. Only the next launch, still
 * signed out, removes the file.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.net.ConnectivityManager;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.activities.SignupActivity;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.sermons;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.status;
import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.save;
import static com.elveto.playanywhere_backend_v3.managers.CacheManagerTest.syncByHand;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A device whose passkey the server no longer knows can't get a new session (654) and is signed out;
 * the next start, signed out, removes the sermons it had saved.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerSessionTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void aDeviceTheServerForgotIsSignedOutAndItsSavedSermonsRemovedAtTheNextStart() {
        MainActivity main = TestApp.returningUser();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        ListView list = sermons(main);
        save(list, "Faith That Moves");

        app.server().reset(); // it forgets every session and device
        syncByHand(main);
        // The failed sync must lead to the sign-up screen.
        TestApp.follow(SignupActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(PersistentConfiguration.getInstance().isValidSessionID());
        // QueryManager no longer returns album 10 once the user is signed out.
        assertNull(QueryManager.getInstance().getAlbumDisplay(10));
        // Signing out alone leaves the saved file on disk; it goes away only after the launch
        // below.
        assertTrue(DiskManager.getInstance().isTrackFileExist(101));

        TestApp.launch();
        // Polls, because the file is removed some time after the launch rather than during it.
        TestApp.waitFor("the saved sermon removed", () -> !DiskManager.getInstance().isTrackFileExist(101));
    }
}
