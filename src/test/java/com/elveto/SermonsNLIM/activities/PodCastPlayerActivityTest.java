/*
 * Plays feed entries in PodCastPlayerActivity. A helper opens a feed section as a returning user,
 * clicks a row and follows to the player, and each test then drives the player's controls. Audio
 * state is read from the SamplePlaybackManager singleton, and playMedia's returned list shows
 * which media URLs were read. The video test checks that the shutter and controls hide and that
 * landscape hides the action bar, and a YouTube entry loads its page into a WebView.
 */
package com.elveto.SermonsNLIM.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.fragments.HomeScreenLiveStreamFragmentTest;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A podcast or live audio in its player, a podcast or live video. */
@RunWith(RobolectricTestRunner.class)
public class PodCastPlayerActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /** Opens the entry at that row of a feed section in its player. */
    private static PodCastPlayerActivity open(String section, int rows, int row) {
        // The click passes a null view with the row as both position and id.
        ListView list = HomeScreenLiveStreamFragmentTest.feed(TestApp.openSection(TestApp.returningUser(), section), rows);
        list.performItemClick(null, row, row);
        return TestApp.follow(PodCastPlayerActivity.class);
    }

    @Test
    public void aPodcastPlaysPausesSkipsAndStopsOnBack() {
        // playMedia is set up before the player opens; 600000 is the duration in milliseconds that
        // the wait below expects from the manager.
        List<String> read = TestApp.playMedia(600000);
        PodCastPlayerActivity activity = open("Podcasts", 21, 1);
        View player = activity.findViewById(R.id.content_frame);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("Morning Devotion 2", ((TextView) player.findViewById(R.id.music_nowplaying_text_song_name)).getText().toString());
        SamplePlaybackManager sample = SamplePlaybackManager.getInstance();
        // Polls until playback has started and the reported duration equals the 600000 handed to
        // playMedia.
        TestApp.waitFor("the podcast playing", () -> sample.isPlaying() && sample.getDuration() == 600000);
        assertTrue(read.contains("https://127.0.0.1:18443/media/devotion.mp3"));

        ImageView play = player.findViewById(R.id.music_nowplaying_playing_controls_button_playpause);
        play.performClick();
        TestApp.waitFor("paused", () -> !sample.isPlaying());
        // While paused the button shows the play drawable; after the second click it must show the
        // stop drawable.
        assertEquals(R.drawable.playbar_btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The position is taken while paused so the skip's exact gain can be checked: from 12000
        // ms the button must reach 312000 ms, since 300000 ms is five minutes.
        int before = sample.getCurrentPlayingPosition();
        player.findViewById(R.id.music_nowplaying_playing_controls_skip_five_forward).performClick();
        TestApp.waitFor("five minutes on", () -> sample.getCurrentPlayingPosition() == before + 300000);
        play.performClick();
        TestApp.waitFor("playing again", sample::isPlaying);
        assertEquals(R.drawable.playbar_btn_stop, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Back must both stop playback and finish the activity.
        activity.onBackPressed();
        TestApp.waitFor("stopped", () -> !sample.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoPodcastShowsOnTheScreen() {
        List<String> read = TestApp.playMedia(60000);
        PodCastPlayerActivity activity = open("Podcasts", 21, 2);
        View player = activity.findViewById(R.id.content_frame);
        player.findViewById(R.id.btn_play).performClick();
        // The shutter going GONE is taken as the sign that the picture is showing, and the
        // controls area must be hidden by then too.
        TestApp.waitFor("the picture", () -> player.findViewById(R.id.shutter).getVisibility() == View.GONE);
        assertEquals(View.GONE, player.findViewById(R.id.controls_area).getVisibility());
        assertTrue(read.contains("https://127.0.0.1:18443/media/clip.mp4"));

        // A copy of the current configuration with only the orientation changed is passed straight
        // to onConfigurationChanged, without recreating the activity; in landscape the action bar
        // must be hidden.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void aYouTubeEntryOpensInThePage() {
        // Row 3 of the five-row Live Stream feed is the YouTube entry. Its play button makes the
        // in-player WebView visible with the page loaded.
        View player = open("Live Stream", 5, 3).findViewById(R.id.content_frame);
        player.findViewById(R.id.btn_play).performClick();
        WebView page = player.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://127.0.0.1:18443/media/page.html", shadowOf(page).getLastLoadedUrl());
    }
}
