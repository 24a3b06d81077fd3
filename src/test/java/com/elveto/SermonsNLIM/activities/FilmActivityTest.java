/*
 * Plays films from the Films section of a returning user's library in FilmActivity, which the main
 * screen starts for a result. The first test checks the first row's texts and the title, and
 * checks that the web view loads a stub-server media URL. Its switch-to-audio finishes the film
 * and returns a result that queues the soundtrack. The second test has the media player read each
 * source and report 60 seconds, then adds an album by code so a second film appears. That film
 * plays to its end and plays again, and switch-to-audio only shows a toast because it has no
 * soundtrack.
 */
package com.elveto.SermonsNLIM.activities;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.fragments.Lists;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A film of the library plays in FilmActivity, its picture over the cover, and its soundtrack plays instead when asked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class FilmActivityTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void filmPlaysAndSwitchesToItsSoundtrack() {
        MainActivity main = TestApp.returningUser();
        ListView films = Lists.list(TestApp.openSection(main, "My Media", "Films"), R.id.home_list_view, 1);
        // The row's texts in layout order: running time, title, two credit lines, then month, day
        // and year of the date.
        assertEquals(Arrays.asList("0:01", "Easter Passion Play", "Grace Chapel Drama Team", "Grace Chapel Drama Team", "March", "31", "2024"),
                Lists.texts(films.getChildAt(0)));
        Lists.tap(films, "Easter Passion Play");
        // The film is started for a result, and the same request is needed later to pass its
        // result back to the main screen.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        FilmActivity film = Robolectric.buildActivity(FilmActivity.class, started.intent).setup().get();
        assertEquals("Easter Passion Play", film.getSupportActionBar().getTitle().toString());
        WebView web = film.findViewById(R.id.web_view);
        // The web view loads after setup, so the test waits until it is shown and has a loaded
        // URL.
        TestApp.waitFor("the film", () -> web.isShown() && shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(StubServer.BASE + "/media/h/"));

        film.findViewById(R.id.switchtoaudio_area).performClick();
        assertTrue(film.isFinishing());
        // Hands FilmActivity's result to the main screen as onActivityResult would; that is what
        // queues the soundtrack.
        shadowOf(main).receiveResult(started.intent, shadowOf(film).getResultCode(), shadowOf(film).getResultIntent());
        assertEquals(Arrays.asList("Amazing Grace"), Lists.queue(1));
    }

    @Test
    public void streamedFilmShowsItsPictureAndWithoutSoundtrackStaysOnSwitchToAudio() {
        // The media provider is installed before sign-in, so every source the app hands the player
        // later is read and given a 60 000 ms length.
        TestApp.playMedia(60000);
        MainActivity main = TestApp.returningUser();
        Lists.list(TestApp.openSection(main, "My Media", "Albums"), R.id.home_list_view, 3);
        Lists.addAlbum(main, "GRACE-HOPE");
        // Adding the album does not change section, so the same list is read again through the
        // current content.
        Lists.list(TestApp.content(main), R.id.home_list_view, 4);

        // navigate is used because the main screen no longer shows the landing section that
        // openSection waits for.
        ListView films = Lists.list(TestApp.navigate(main, "My Media", "Films"), R.id.home_list_view, 2);
        Lists.tap(films, "Youth Camp Highlights");
        FilmActivity film = Robolectric.buildActivity(FilmActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
        // The picture counts as shown once the surface view is visible and the shutter covering it
        // is gone.
        TestApp.waitFor("the picture", () -> film.findViewById(R.id.surface_view).isShown() && !film.findViewById(R.id.shutter).isShown());
        // Played to its end, the film plays again from the start when play is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestApp.waitFor("the end", () -> film.findViewById(R.id.btn_play).isShown());
        film.findViewById(R.id.btn_play).performClick();
        // Hidden controls mean playback has started again from the start.
        TestApp.waitFor("the film again", () -> !film.findViewById(R.id.controls_area).isShown());
        film.findViewById(R.id.switchtoaudio_area).performClick();
        assertTrue(ShadowToast.showedToast("There is no media to play for this item."));
        // With no soundtrack the film stays open; only the toast answers the tap.
        assertFalse(film.isFinishing());
    }
}
