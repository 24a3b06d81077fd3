/*
 * Taps simulated push notifications and checks RichPushActivity, whose content fragment follows
 * the push's link type: ext_html loads the page in an HTMLMessageFragment, and ext_audio plays in
 * an AudioMessageFragment. The push, tap and push-event helpers come from the backend's push
 * tests. Each test first signs a user in and finishes the main screen, then checks how the rich
 * screen hands back to MainActivity.
 */
package com.elveto.SermonsNLIM.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.fragments.message.AudioMessageFragment;
import com.elveto.SermonsNLIM.fragments.message.HTMLMessageFragment;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.elveto.playanywhere_backend_v3.logic.fcm.PushMessageListenerServiceTest.push;
import static com.elveto.playanywhere_backend_v3.logic.fcm.PushMessageListenerServiceTest.pushEvents;
import static com.elveto.playanywhere_backend_v3.logic.fcm.PushMessageListenerServiceTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push with a link shows it on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class RichPushActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Returns the fragment in the rich push screen's content frame; its type shows which link type
     * was chosen.
     */
    private static Fragment content(RichPushActivity rich) {
        return rich.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void richPushShowsItsPageAndItsButtonOpensTheApp() {
        // Media is stubbed up front because the push's action button later starts an album
        // playing.
        TestApp.playMedia(60000);
        TestApp.returningUser().finish();
        String page = StubServer.BASE + "/media/page.html";
        // push takes alternating keys and values. The action fields give the screen a button
        // labelled Listen that plays album 10.
        tap(push("notification_id", "7", "title", "This week", "link_type", "ext_html", "link_uri", page,
                "action", "album", "action_id", "10", "action_button_text", "Listen"));
        RichPushActivity rich = TestApp.follow(RichPushActivity.class);
        assertEquals("This week", rich.getSupportActionBar().getTitle().toString());
        assertTrue(content(rich) instanceof HTMLMessageFragment);
        assertEquals(page, shadowOf((WebView) rich.findViewById(R.id.html_box)).getLastLoadedUrl());
        // The tap is reported to the server under the notification id, so exactly one
        // notification_click entry, "7", must appear.
        TestApp.waitFor("the tap reported", () -> pushEvents(app.server(), "notification_click").equals(List.of("7")));

        Button action = rich.findViewById(R.id.message_action_button);
        assertEquals("Listen", action.getText().toString());
        // The button finishes the rich screen and opens MainActivity, where both queued entries of
        // the album must be playing.
        action.performClick();
        assertTrue(rich.isFinishing());
        TestApp.follow(MainActivity.class);
        TestApp.waitFor("the album playing", () -> PlaybackManager.getInstance().getQueueList().size() == 2
                && PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void audioPushPlaysAndItsUpButtonOpensTheApp() {
        TestApp.returningUser().finish();
        List<String> played = TestApp.playMedia(60000);
        // With no action fields in this push, the action button stays INVISIBLE rather than GONE,
        // as asserted below.
        tap(push("notification_id", "8", "title", "Morning devotion", "link_type", "ext_audio",
                "link_uri", StubServer.BASE + "/media/devotion.mp3"));
        RichPushActivity rich = TestApp.follow(RichPushActivity.class);
        assertTrue(content(rich) instanceof AudioMessageFragment);
        assertEquals(View.INVISIBLE, rich.findViewById(R.id.message_action_button).getVisibility());
        // Playback starts only on a click on the play box. The wait needs both the playing flag
        // and a read source ending in devotion.mp3.
        rich.findViewById(R.id.play_box).performClick();
        TestApp.waitFor("the devotion playing", () -> SamplePlaybackManager.getInstance().isPlaying()
                && played.stream().anyMatch(source -> source.endsWith("devotion.mp3")));

        // The home (up) item finishes the screen and starts MainActivity with
        // FLAG_ACTIVITY_NEW_TASK. The intent is read from the application's started list, not the
        // activity's.
        shadowOf(rich).clickMenuItem(android.R.id.home);
        assertTrue(rich.isFinishing());
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
