/*
 * Plays two sermons, lets the first run until its position passes 3000 and then starts another; a
 * PlayEvent.py report for media 101 must follow. Offline, two menu navigations must be stored in
 * the persisted event store under AppEvent's class string. After going back online and restarting
 * the process, exactly one new AppEvent.py request must carry both nav_calendar and nav_series.
 * sent filters the server's received requests by service name and returns each request's event as
 * text.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.net.ConnectivityManager;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.HomeScreenCalendarFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenSeriesListFragment;
import com.elveto.SermonsNLIM.fragments.MenuSteps;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackServiceTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A play is reported when it ends; events made offline are kept and sent together at the next start. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * String.valueOf turns a missing event into "null" rather than failing.
     */
    private List<String> sent(String ws) {
        return app.server().received().stream().filter(r -> ws.equals(r.get("ws"))).map(r -> String.valueOf(r.get("event")))
                .collect(Collectors.toList());
    }

    @Test
    public void aPlayIsReportedAndEventsKeptOfflineAreSentTogetherAtTheNextStart() {
        TestApp.playMedia(120000);
        MainActivity main = PlaybackServiceTest.playTwoSermons();
        TestApp.waitFor("a few seconds played", () -> PlaybackManager.getInstance().getCurrentPlayingPosition() > 3000);
        // Starting row 1 ends the current play, and that ended play is what gets reported.
        TestApp.chooseForRow(main, 1, "Play now");
        TestApp.waitFor("the play reported", () -> !sent("PlayEvent.py").isEmpty());
        // The \b stops a longer id that starts with 101 from matching.
        assertTrue(sent("PlayEvent.py").get(0), sent("PlayEvent.py").get(0).matches(".*\"media_id\":101\\b.*"));

        TestApp.network(-1);
        MenuSteps.tap(MenuSteps.openMenu(main), "Calendar");
        TestApp.waitFor("the calendar", () -> MenuSteps.content(main) instanceof HomeScreenCalendarFragment);
        MenuSteps.tap(MenuSteps.openMenu(main), "Series");
        TestApp.waitFor("the series", () -> MenuSteps.content(main) instanceof HomeScreenSeriesListFragment);
        TestApp.waitFor("the events kept", () -> {
            // The key is AppEvent.class.toString(), that is "class " followed by the full name;
            // the value is cast to a list without a check.
            Map<String, ?> kept = PersistentConfiguration.getInstance().deserializeEvents();
            return kept != null && kept.get(AppEvent.class.toString()) != null && ((List<?>) kept.get(AppEvent.class.toString())).size() >= 2;
        });
        // Counted before going online, so AppEvent requests sent earlier are left out of the
        // batch.
        int before = sent("AppEvent.py").size();

        TestApp.network(ConnectivityManager.TYPE_WIFI);
        TestApp.restartProcess();
        TestApp.waitFor("the kept events", () -> sent("AppEvent.py").size() > before);
        List<String> batch = sent("AppEvent.py").subList(before, sent("AppEvent.py").size());
        // A single request holds both kept events, so they were sent together.
        assertEquals(1, batch.size());
        assertTrue(batch.get(0), batch.get(0).contains("\"nav_calendar\"") && batch.get(0).contains("\"nav_series\""));
    }
}
