/*
 * Drives the client log through the fake server. serverCommands queues a command code, and the
 * next section opened from the menu carries it to the app. Logging is switched on, Series is
 * visited, logging is switched off, Podcasts is visited, and then the upload is requested. The
 * uploaded ClientLog request must hold the Series selection and not the Podcasts one.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.HomeScreenCalendarFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenLiveStreamFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenSeriesListFragment;
import com.elveto.SermonsNLIM.fragments.MenuSteps;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.elveto.playanywhere_backend_v3.managers.CacheManagerTest.serverCommands;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server turns the app's log on (10009) and off (10012) and has what was logged sent to it (10010). */
@RunWith(RobolectricTestRunner.class)
public class ClientLogManagerTest {
    @Rule
    public AppRule app = new AppRule();

    /** Opens a section from the left menu; its report to the server carries the commands the server holds. */
    private static void open(MainActivity main, String title, Class<?> section) {
        MenuSteps.tap(MenuSteps.openMenu(main), title);
        TestApp.waitFor(title, () -> section.isInstance(MenuSteps.content(main)));
    }

    @Test
    public void whatIsLoggedWhileTheServerAsksIsSentOnItsRequest() {
        MainActivity main = TestApp.returningUser();
        PersistentConfiguration settings = PersistentConfiguration.getInstance();
        serverCommands(app, "10009");
        open(main, "Calendar", HomeScreenCalendarFragment.class);
        // The settings flag is polled because the command is handled after the section change, not
        // within open().
        TestApp.waitFor("logging on", settings::getSCLoggingStatus);
        // Visited while logging is on, so its selection line must appear in the upload.
        open(main, "Series", HomeScreenSeriesListFragment.class);

        serverCommands(app, "10012");
        // The command that turns logging off travels with this Calendar visit, so this visit may
        // still be logged; no assertion depends on it.
        open(main, "Calendar", HomeScreenCalendarFragment.class);
        TestApp.waitFor("logging off", () -> !settings.getSCLoggingStatus());
        // Visited after logging is off, so its line must be missing from the upload.
        open(main, "Podcasts", HomeScreenLiveStreamFragment.class);

        serverCommands(app, "10010");
        open(main, "Series", HomeScreenSeriesListFragment.class);
        TestApp.waitFor("the log sent", () -> app.server().received().stream().anyMatch(r -> "ClientLog".equals(r.get("ws"))));
        // Takes the first ClientLog request's event.log. String.valueOf turns a missing log into
        // "null", so the assertions below still fail with a readable message.
        String log = String.valueOf(((Map<?, ?>) app.server().received().stream().filter(r -> "ClientLog".equals(r.get("ws")))
                .findFirst().get().get("event")).get("log"));
        // (?s) lets . span newlines, so the line can sit anywhere in the log; \d+ is the item
        // number, and the newline must follow "Series" directly.
        assertTrue(log, log.matches("(?s).*MainActivity: selectNavigationItem: \\d+ Series\n.*"));
        assertFalse(log, log.matches("(?s).*selectNavigationItem: \\d+ Podcasts.*"));
    }
}
