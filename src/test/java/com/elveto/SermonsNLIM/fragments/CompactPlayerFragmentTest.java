/*
 * Checks the compact player bar on the main screen against PlaybackManager's queue. With two
 * sermons queued, it walks through the controls: back at the first item, pause, a five-minute
 * skip, resume, then forward to the second item and past it. Along the way it watches the title,
 * the play button's icon and the queue index. With nothing queued, the bar must show its
 * invitation instead of the controls.
 */
package com.elveto.SermonsNLIM.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackServiceTest;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The compact player bar at the bottom of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CompactPlayerFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Robolectric's drawable shadow records the resource id the drawable was built from, so the
     * icon can be compared with an R.drawable constant.
     */
    static int shownDrawable(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theBarShowsAndControlsTheQueue() {
        TestApp.playMedia(600000);
        MainActivity main = PlaybackServiceTest.playTwoSermons();
        PlaybackManager playback = PlaybackManager.getInstance();
        View bar = main.findViewById(R.id.compact_player);
        TextView title = bar.findViewById(R.id.compact_player_title);
        View play = bar.findViewById(R.id.compact_playing_controls_button_playpause);
        TestApp.waitFor("the sermon's title", () -> "Faith That Moves".equals(title.getText().toString()));
        assertEquals(View.GONE, bar.findViewById(R.id.invitation).getVisibility());

        // At the start of the queue there is nothing before.
        bar.findViewById(R.id.compact_playing_controls_button_backwards).performClick();
        assertEquals(0, playback.getCurrentPlayQueueIndex());

        play.performClick();
        TestApp.waitFor("paused", () -> !playback.isPlaying());
        assertEquals(R.drawable.playbar_btn_play, shownDrawable(play));
        // The skip is made while paused so the position cannot drift; if paused at 120000 ms, it
        // must land exactly on 420000 ms, since 300000 ms is five minutes.
        int before = playback.getCurrentPlayingPosition();
        bar.findViewById(R.id.compact_playing_skip_five_forward).performClick();
        TestApp.waitFor("five minutes on", () -> playback.getCurrentPlayingPosition() == before + 300000);

        play.performClick();
        TestApp.waitFor("playing again", playback::isPlaying);
        // The stop icon shows while playing and the play icon while paused.
        assertEquals(R.drawable.playbar_btn_stop, shownDrawable(play));

        bar.findViewById(R.id.compact_playing_controls_button_forwards).performClick();
        TestApp.waitFor("the next sermon", () -> "Faith in Trials".equals(title.getText().toString()) && playback.isPlaying());
        // Index 1 is the last of the two sermons, so a second forward leaves it there.
        bar.findViewById(R.id.compact_playing_controls_button_forwards).performClick();
        assertEquals(1, playback.getCurrentPlayQueueIndex());
    }

    @Test
    public void anEmptyQueueShowsTheInvitation() {
        // A returning user starts here with an empty queue, as the final assertion confirms.
        MainActivity main = TestApp.returningUser();
        View bar = main.findViewById(R.id.compact_player);
        TestApp.waitFor("the invitation", () -> bar.findViewById(R.id.invitation).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bar.findViewById(R.id.compact_container_playing_controls).getVisibility());
        assertTrue(PlaybackManager.getInstance().isEmptyQueueList());
    }
}
