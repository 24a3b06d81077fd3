/*
 * Drives PlaybackManager the way a user does and checks the queue ids, current index, position and
 * playing state. It covers the list's play menu, the playback notification's buttons, media-button
 * broadcasts, the compact player and a restart of the app. The static playTwoSermons leaves a
 * returning user with two sermons queued and the first playing. TestApp.playMedia is given a track
 * length in ms and returns the URLs the player read.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play from a list, the notification and the headset, the queue at the next start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    @Rule
    public AppRule app = new AppRule();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Maps the playback queue to primary ids, so whole queues can be compared.
     */
    private static List<Long> queue() {
        List<Long> ids = new ArrayList<>();
        for (Itemable track : PlaybackManager.getInstance().getQueueList()) {
            ids.add(track.getPrimaryId());
        }
        return ids;
    }

    /** A returning consumer plays the first sermon now and the second last; both are in the queue, the first plays. */
    public static MainActivity playTwoSermons() {
        MainActivity main = TestApp.returningUser();
        TestApp.chooseForRow(main, 0, "Play now");
        TestApp.chooseForRow(main, 1, "Play last");
        PlaybackManager playback = PlaybackManager.getInstance();
        // A duration above 0 means the first track has been prepared, not only queued.
        TestApp.waitFor("two sermons, the first playing", () -> playback.getQueueList().size() == 2
                && playback.isPlaying() && playback.getDuration() > 0);
        return main;
    }

    @Test
    public void playNowNextAndLastFromAList() {
        List<String> read = TestApp.playMedia(120000);
        MainActivity main = TestApp.returningUser();
        PlaybackManager playback = PlaybackManager.getInstance();
        TestApp.chooseForRow(main, 0, "Play now");
        // The duration matches the 120000 passed to playMedia, showing the server's track is the
        // one playing.
        TestApp.waitFor("Faith That Moves playing", () -> playback.isPlaying() && playback.getDuration() == 120000);
        TestApp.chooseForRow(main, 0, "Play last");
        TestApp.chooseForRow(main, 1, "Play next");
        TestApp.waitFor("three in the queue", () -> playback.getQueueList().size() == 3);

        // The queue grows [101], then "Play last" appends 101, then "Play next" puts 102 right
        // after the current track: [101, 102, 101].
        assertEquals(Arrays.asList(101L, 102L, 101L), queue());
        assertEquals(101L, playback.getCurrentTrack().getPrimaryId());
        assertTrue(playback.isPlaying());
        // The server's stream reached the player through the loopback proxy.
        assertTrue(read.get(0), read.get(0).matches("http://127\\.0\\.0\\.1:\\d+/https://127\\.0\\.0\\.1:18443/media/h/\\w+\\.mp3\\?101"));
        // At least one broadcast must report META_CHANGED through WHAT_CHANGED_KEY.
        assertTrue(TestApp.broadcasts().stream().anyMatch(i -> PlaybackManager.PlaybackBundle.META_CHANGED
                .equals(i.getStringExtra(PlaybackManager.PlaybackBundle.WHAT_CHANGED_KEY))));
    }

    @Test
    public void aTrackTheServerNoLongerGrantsDoesNotPlay() {
        TestApp.playMedia(120000);
        MainActivity main = TestApp.returningUser();
        // Nor does Add Content offer it for preview any more.
        for (Map consumer : (List<Map>) app.server().data().get("consumers")) {
            ((List) consumer.get("albums")).remove(10L);
            ((List) consumer.getOrDefault("credits", new ArrayList<>())).clear();
        }
        TestApp.chooseForRow(main, 0, "Play now");
        // The refusal shows as a toast with err_media_handle, and nothing starts playing.
        TestApp.waitFor("the refusal", () -> main.getString(R.string.err_media_handle).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PlaybackManager.getInstance().isPlaying());
    }

    private Intent mediaKey(int code) {
        // setPackage limits the broadcast to this app's receivers; each key is sent as
        // ACTION_DOWN.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void theNotificationAndTheHeadsetControlPlayback() throws Exception {
        TestApp.playMedia(120000);
        MainActivity main = playTwoSermons();
        PlaybackManager playback = PlaybackManager.getInstance();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        TestApp.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The playback notification must be ongoing, so the user cannot swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Inflates the notification's RemoteViews into a real view, so its buttons can be clicked.
        View shown = notification.contentView.apply(context, new FrameLayout(context));
        assertEquals("Faith That Moves", ((TextView) shown.findViewById(R.id.notification_title)).getText().toString());

        shown.findViewById(R.id.button_play).performClick();
        TestApp.waitFor("paused from the notification", () -> !playback.isPlaying());
        context.sendBroadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
        // KEYCODE_MEDIA_NEXT moves to queue index 1 and resumes playing.
        TestApp.waitFor("the next sermon from the headset", () -> playback.getCurrentPlayQueueIndex() == 1 && playback.isPlaying());
        context.sendBroadcast(mediaKey(KeyEvent.KEYCODE_HEADSETHOOK));
        TestApp.waitFor("paused from the headset", () -> !playback.isPlaying());

        notification.contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_NOTIFICATION_SHOW, opened.getAction());
        // MainActivity is singleTop: the shown one gets the intent.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, opened));
        // The ACTION_NOTIFICATION_SHOW intent opens the player's sliding drawer.
        TestApp.waitFor("the player", main::isSlidingDrawerOpened);
    }

    @Test
    public void theQueueAndItsPlaceComeBackAtTheNextStart() {
        TestApp.playMedia(600000);
        MainActivity main = playTwoSermons();
        PlaybackManager playback = PlaybackManager.getInstance();
        View bar = main.findViewById(R.id.compact_player);
        bar.findViewById(R.id.compact_playing_controls_button_forwards).performClick();
        TestApp.waitFor("the second sermon", () -> playback.getCurrentPlayQueueIndex() == 1 && playback.isPlaying()
                && playback.getDuration() > 0);
        bar.findViewById(R.id.compact_playing_controls_button_playpause).performClick();
        TestApp.waitFor("paused", () -> !playback.isPlaying());
        bar.findViewById(R.id.compact_playing_skip_five_forward).performClick();
        // Playback is paused, so the position holds still. The position read right after the click
        // plus 300000 ms (five minutes) is where the skip lands, and the 600000 ms track leaves
        // room for it.
        int place = playback.getCurrentPlayingPosition() + 300000;
        TestApp.waitFor("five minutes on", () -> playback.getCurrentPlayingPosition() == place);
        // The user leaves with Back (the menu opens first) and confirms the exit.
        main.onBackPressed();
        // The first Back opens the menu; the second asks for the exit, which the dialog's positive
        // button confirms.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A started activity, the home screen, shows the exit went through.
        TestApp.waitFor("the home screen", () -> shadowOf(context).getNextStartedActivity() != null);

        TestApp.launch();
        MainActivity again = TestApp.follow(MainActivity.class);
        // The instance is fetched again after relaunch, and the queue, index and position come
        // back from it.
        PlaybackManager restored = PlaybackManager.getInstance();
        TestApp.waitFor("the queue back at its place", () -> restored.getCurrentPlayQueueIndex() == 1
                && restored.getCurrentPlayingPosition() == place);
        assertEquals(Arrays.asList(101L, 102L), queue());
        // The restored queue stays paused at the saved place.
        assertFalse(restored.isPlaying());
        // The compact player shows the second sermon, the one at the restored index 1.
        TestApp.waitFor("the compact player", () -> "Faith in Trials".equals(((TextView) again.findViewById(R.id.compact_player_title)).getText().toString()));
    }
}
