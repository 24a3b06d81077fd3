/*
 * Robolectric tests drive the podcast feed and the live stream feed through their app sections.
 * Each test waits until a list's adapter holds an expected number of rows, then reads items,
 * clicks rows and checks the intent that was started. The public static feed helper does that
 * waiting. waitForEvent polls the requests recorded by the stub server, which the AppRule field
 * supplies, for a matching analytics event. Both tests start as a returning user.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.PodCastPlayerActivity;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The live stream and podcast feeds. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenLiveStreamFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The Robolectric application; its shadow records the activities started during a test, and
     * the tests take them with getNextStartedActivity.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** The feed's list once it shows that many rows. */
    public static ListView feed(Fragment section, int rows) {
        ListView list = section.getView().findViewById(R.id.list_view);
        // The wait continues while the adapter is still null or holds a different count, so the
        // returned list has settled at exactly this size.
        TestApp.waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Each received request's "event" entry is cast to a Map and matched as text on both strings;
     * requests without that entry give null and are skipped.
     */
    private void waitForEvent(String name, String feed) {
        TestApp.waitFor("the event " + name, () -> app.server().received().stream().map(e -> (Map) e.get("event"))
                .anyMatch(e -> e != null && String.valueOf(e).contains(name) && String.valueOf(e).contains(feed)));
    }

    @Test
    public void podcastsComePageByPageAndOpenTheirPlayer() {
        Fragment podcasts = TestApp.openSection(TestApp.returningUser(), "Podcasts");
        // The first page of 20 and the row for more.
        ListView list = feed(podcasts, 21);
        assertEquals("Morning Devotion 1", ((Podcast) list.getItemAtPosition(0)).getName());
        // The extra row for more has no Podcast behind it, so its item is null.
        assertNull(list.getItemAtPosition(20));
        waitForEvent("nav_rss", "podcast");

        // Clicking the more row loads the next page: 21 podcasts plus the more row make 22 rows,
        // with podcast 21 at position 20.
        list.performItemClick(null, 20, 20);
        feed(podcasts, 22);
        assertEquals("Morning Devotion 21", ((Podcast) list.getItemAtPosition(20)).getName());

        // Position 1 is the second podcast, so the player gets the second podcast as its
        // parcelable extra.
        list.performItemClick(null, 1, 1);
        Intent player = shadowOf(context).getNextStartedActivity();
        assertEquals(PodCastPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Morning Devotion 2", ((Podcast) player.getParcelableExtra(PodCastPlayerActivity.EXTRA_KEY_PODCAST)).getName());
    }

    @Test
    public void theLiveStreamLeadsToLiveNowAndKnowsWhenOffline() {
        Fragment live = TestApp.openSection(TestApp.returningUser(), "Live Stream");
        // Live now, three entries and the row for more.
        ListView list = feed(live, 5);
        // Position 0 is the live now row; it starts an ACTION_VIEW intent for a page instead of
        // opening the podcast player.
        list.performItemClick(null, 0, 0);
        Intent browser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:18443/media/page.html", browser.getDataString());
        waitForEvent("livestream", "");

        // The active network is cleared on the shadow and the connectivity broadcast is sent, so
        // the device reads as offline to code that queries the network and to code that listens
        // for the broadcast.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Going offline swaps the views: the offline panel becomes visible and the list is set to
        // GONE.
        TestApp.waitFor("the offline panel", () -> live.getView().findViewById(R.id.offline).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
