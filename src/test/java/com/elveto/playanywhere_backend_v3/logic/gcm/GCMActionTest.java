/*
 * Taps notifications made by PushMessageListenerServiceTest.push and checks what each "action"
 * value leads to. album, playlist and sermon queue and play tracks through PlaybackManager.
 * section, location and donate swap the main screen's content fragment. film starts FilmActivity,
 * and url_native opens BrowserDialog with the page. url_ext and appstore start an ACTION_VIEW
 * intent. When MainActivity is already open, the tapped intent is handed over with
 * TestApp.deliverNewIntent; after it has finished, TestApp.follow picks up the MainActivity the
 * tap starts.
 */
package com.elveto.playanywhere_backend_v3.logic.gcm;

import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.FilmActivity;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.HomeScreenAlbumsListFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenCalendarFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenDonateOptionsFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenMediaListFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenSermonsListFragment;
import com.elveto.SermonsNLIM.widgets.BrowserDialog;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.elveto.playanywhere_backend_v3.logic.fcm.PushMessageListenerServiceTest.push;
import static com.elveto.playanywhere_backend_v3.logic.fcm.PushMessageListenerServiceTest.pushEvents;
import static com.elveto.playanywhere_backend_v3.logic.fcm.PushMessageListenerServiceTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tapped push runs its action through the main screen; an app-store push opens the store. */
@RunWith(RobolectricTestRunner.class)
public class GCMActionTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Maps the playback queue to primary ids, for example [101, 102], so whole queues can be
     * compared.
     */
    private static List<Long> queue() {
        List<Long> ids = new ArrayList<>();
        for (Itemable track : PlaybackManager.getInstance().getQueueList()) {
            ids.add(track.getPrimaryId());
        }
        return ids;
    }

    private static Intent nextStarted() {
        // Pops the next activity intent Robolectric recorded, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Choir and compilation pushes take the album's path. */
    @Test
    public void albumPushPlaysTheAlbumWhenTappedWithTheAppClosed() {
        TestApp.playMedia(60000);
        TestApp.returningUser().finish();
        // With the app closed, a push with no action opens MainActivity on the sermons list.
        tap(push("notification_id", "7", "title", "Welcome back"));
        MainActivity main = TestApp.follow(MainActivity.class);
        TestApp.waitFor("the landing section", () -> TestApp.content(main) instanceof HomeScreenSermonsListFragment);
        // Album 11 is not in the library; the tap is still reported, as id 8 in the click list
        // below.
        tap(push("notification_id", "8", "action", "album", "action_id", "11", "title", "Not in the library"));
        TestApp.deliverNewIntent(main);
        main.finish();

        tap(push("notification_id", "9", "action", "album", "action_id", "10", "title", "Walking in Faith"));
        TestApp.follow(MainActivity.class);
        // Album 10 queues its tracks 101 and 102 and starts playing them.
        TestApp.waitFor("the album playing", () -> queue().equals(List.of(101L, 102L)) && PlaybackManager.getInstance().isPlaying());
        // All three taps are reported as notification_click, including the one with no action and
        // the one for the missing album.
        TestApp.waitFor("the taps reported", () -> pushEvents(app.server(), "notification_click").equals(List.of("7", "8", "9")));
    }

    /** Song pushes take the sermon's path. */
    @Test
    public void playlistAndSermonPushesPlayTheirTracksInTheOpenApp() {
        TestApp.playMedia(60000);
        MainActivity main = TestApp.returningUser();
        tap(push("notification_id", "7", "action", "playlist", "action_id", "100001", "title", "Sunday Favourites"));
        TestApp.deliverNewIntent(main);
        // Playlist 100001 queues its tracks in playlist order: 101, 131, 121.
        TestApp.waitFor("the playlist queued", () -> queue().equals(List.of(101L, 131L, 121L)));
        tap(push("notification_id", "8", "action", "sermon", "action_id", "122", "title", "Psalm 23"));
        TestApp.deliverNewIntent(main);
        // The null check comes first because the current track is unset until the sermon is
        // loaded.
        TestApp.waitFor("the sermon playing", () -> PlaybackManager.getInstance().getCurrentTrack() != null
                && PlaybackManager.getInstance().getCurrentTrack().getPrimaryId() == 122 && PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void pushesNamingASectionOpenIt() {
        MainActivity main = TestApp.returningUser();
        tap(push("notification_id", "7", "action", "section", "action_id", "Albums"));
        TestApp.deliverNewIntent(main);
        TestApp.waitFor("the albums", () -> TestApp.content(main) instanceof HomeScreenAlbumsListFragment);
        tap(push("notification_id", "8", "action", "location", "action_id", "calendar"));
        TestApp.deliverNewIntent(main);
        TestApp.waitFor("the calendar", () -> TestApp.content(main) instanceof HomeScreenCalendarFragment);
        // location "Allsongs" shows the media list under the title "Tracks", which is checked
        // next.
        tap(push("notification_id", "10", "action", "location", "action_id", "Allsongs"));
        TestApp.deliverNewIntent(main);
        TestApp.waitFor("the tracks", () -> TestApp.content(main) instanceof HomeScreenMediaListFragment);
        assertEquals("Tracks", main.getTitle().toString());
        tap(push("notification_id", "9", "action", "donate", "action_id", "1"));
        TestApp.deliverNewIntent(main);
        TestApp.waitFor("the donations", () -> TestApp.content(main) instanceof HomeScreenDonateOptionsFragment);
        assertEquals("Donate", main.getTitle().toString());
    }

    /** Video pushes take the film's path. */
    @Test
    public void filmAndLinkPushesOpenWhatTheyName() {
        MainActivity main = TestApp.returningUser();
        tap(push("notification_id", "7", "action", "film", "action_id", "500", "title", "Easter Passion Play"));
        TestApp.deliverNewIntent(main);
        // A film push starts FilmActivity with the MediaItem for id 500 as a parcelable extra.
        Intent film = nextStarted();
        assertEquals(FilmActivity.class.getName(), film.getComponent().getClassName());
        assertEquals(500, ((MediaItem) film.getParcelableExtra(FilmActivity.MEDIA_ITEM_KEY)).getPrimaryId());

        String page = StubServer.BASE + "/media/page.html";
        tap(push("notification_id", "8", "action", "url_native", "action_id", page));
        TestApp.deliverNewIntent(main);
        // A url_native push opens the page in the app's BrowserDialog rather than starting another
        // activity.
        BrowserDialog browser = (BrowserDialog) ShadowDialog.getLatestDialog();
        assertTrue(browser.isShowing());
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.wb_webview)).getLastLoadedUrl());

        tap(push("notification_id", "9", "action", "url_ext", "action_id", "www.example.org"));
        // No intent is delivered to main here: the notification's own intent is the ACTION_VIEW
        // one.
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://www.example.org", external.getDataString());
    }

    @Test
    public void appStorePushOpensTheStore() {
        MainActivity main = TestApp.returningUser();
        tap(push("notification_id", "7", "action", "appstore", "action_id", "market://details?id=org.example.bible"));
        // The store link is used unchanged as the data of the ACTION_VIEW intent.
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.example.bible", store.getDataString());

        // An appstore push without action_id goes to main, which marks the intent as used
        // ("param.is.used") and starts nothing, as assertNull shows.
        tap(push("notification_id", "8", "action", "appstore", "title", "No link"));
        TestApp.deliverNewIntent(main);
        TestApp.waitFor("the push handled", () -> main.getIntent().getBooleanExtra("param.is.used", false));
        assertNull(nextStarted());
    }
}
