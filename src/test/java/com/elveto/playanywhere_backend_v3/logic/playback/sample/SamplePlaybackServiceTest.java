/*
 * Registers a 2000 ms media file for a podcast URL with Robolectric's ShadowMediaPlayer, then
 * hands the podcast to SamplePlaybackManager once its service is bound. It checks that the sample
 * starts with that duration and stops by itself when it reaches the end.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.sample;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The sample player's completion (PlaybackManager's message number) reaches SamplePlaybackService, which stops playing. */
@RunWith(RobolectricTestRunner.class)
public class SamplePlaybackServiceTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void sampleStopsPlayingAtItsEnd() {
        String url = StubServer.BASE + "/media/devotion.mp3";
        // MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay, so the shadow
        // player reaches its end quickly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Podcast podcast = new Podcast();
        podcast.setName("Morning devotion");
        podcast.setUrl(url);
        SamplePlaybackManager player = SamplePlaybackManager.getInstance();
        // setPlayable goes to the bound service, so the test waits for the binding first.
        TestApp.waitFor("the sample service", player::isServiceBound);
        player.setPlayable(podcast);
        TestApp.waitFor("the sample playing", () -> player.isPlaying() && player.getDuration() == 2000);
        TestApp.waitFor("the end of the sample", () -> !player.isPlaying());
    }
}
