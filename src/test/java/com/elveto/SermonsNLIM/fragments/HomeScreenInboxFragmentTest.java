/*
 * Exercises the Messages section against the stub server's inbox. The first test checks the menu's
 * count and badge, the badge clearing when the inbox opens, paging in the sixth message, and
 * deleting that message in edit mode. The second test cuts the network and expects deletes and
 * opens to be refused with toasts. The third opens one message of each link type, from plain text
 * to audio, and runs each message's action. Requests reach the server as maps, so the helpers find
 * what was reported by the call name stored under the "ws" key.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.message.BaseMessageFragment;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox list, its pages, the delete and the badges; a message of each link type. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenInboxFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /** The list's row at this position, as the list draws it. */
    private static View row(ListView list, int position) {
        // Passing no view to reuse makes the adapter build a new row, so the row reflects the
        // item's state at that moment.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows of the list: a message's title, or "more" for the row that loads the next page. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Any item that is not a Message is counted as the load-more row.
            rows.add(item instanceof Message ? ((Message) item).getName() : "more");
        }
        return rows;
    }

    /** The left menu's row with this title, as the menu draws it. */
    private static View menuRow(MainActivity main, String title) {
        // Reaches the nav list through the left menu fragment and draws the row that matches the
        // title, failing if none does.
        ListView nav = ((LeftMainMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_content))
                .getNavListViewFragment().getListView();
        for (int i = 0; i < nav.getCount(); i++) {
            if (title.equals(((ItemBean) nav.getItemAtPosition(i)).getTitle())) {
                return nav.getAdapter().getView(i, null, nav);
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /**
     * Collects, in order, the notification_ids of each request the server received for this call;
     * a list holding only id 1 reads "[1]".
     */
    private List<String> sent(String call) {
        List<String> sent = new ArrayList<>();
        for (Map m : app.server().received()) {
            if (call.equals(m.get("ws"))) {
                sent.add(String.valueOf(((Map) m.get("event")).get("notification_ids")));
            }
        }
        return sent;
    }

    private static ListView list(MainActivity main) {
        return (ListView) TestApp.content(main).getView().findViewById(R.id.home_list_view);
    }

    /** Opens the inbox's message with this title; returns its page once shown and reported read. */
    private View open(MainActivity main, String title, int id) {
        TestApp.tapRow(list(main), item -> item instanceof Message && title.equals(((Message) item).getName()));
        // The page only counts as open once the server has been told this id was read, through an
        // Update request carrying that single id.
        TestApp.waitFor(title, () -> TestApp.content(main) instanceof BaseMessageFragment && TestApp.content(main).isResumed()
                && sent("Inbox.py Update").contains("[" + id + "]"));
        assertEquals(title, main.getTitle().toString());
        return TestApp.content(main).getView();
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        TestApp.waitFor("the inbox", () -> TestApp.content(main) instanceof HomeScreenInboxFragment && TestApp.content(main).isResumed());
    }

    @Test
    public void inboxPagesDeletesAndClearsItsBadge() {
        MainActivity main = TestApp.returningUser();
        // Before the inbox opens, the Messages row must show the count 5+ and its badge.
        TestApp.waitFor("the Messages count and badge", () -> "5+".equals(((TextView) menuRow(main, "Messages")
                .findViewById(R.id.rightText)).getText().toString())
                && menuRow(main, "Messages").findViewById(R.id.badgeIcon).getVisibility() == View.VISIBLE);

        HomeScreenInboxFragment inbox = (HomeScreenInboxFragment) TestApp.openSection(main, "Messages");
        // Opening the inbox must send exactly one Open request and hide the menu badge.
        TestApp.waitFor("the badge cleared on the server and in the menu", () -> sent("Inbox.py Open").size() == 1
                && menuRow(main, "Messages").findViewById(R.id.badgeIcon).getVisibility() == View.GONE);
        ListView list = (ListView) inbox.getView().findViewById(R.id.home_list_view);
        assertEquals(List.of("Morning devotion", "Pastor's greeting", "Weekly bulletin", "Photo from Sunday",
                "This week at church", "more"), rows(list));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.frameBadgeNew).getVisibility());

        TestApp.tapRow(list, item -> item == null);
        // The next page holds one message and no load-more row, so the list ends at six rows.
        TestApp.waitFor("the next page", () -> rows(list).size() == 6 && !rows(list).contains("more"));
        assertEquals("Welcome to Grace Chapel", rows(list).get(5));

        inbox.getView().findViewById(R.id.txt_edit_inbox).performClick();
        // Edit mode shows each row's remove button; row 5 is the message with id 1, as the Delete
        // request confirms.
        row(list, 5).findViewById(R.id.remove_button).performClick();
        // The refresh broadcast marks the end of the delete, so the list can be read right after
        // it.
        TestApp.waitForBroadcast(InboxManager.InboxMessages.MESSAGE_DELETE_INBOX_REFRESH.second);
        assertEquals(List.of("[1]"), sent("Inbox.py Delete"));
        assertEquals(5, rows(list).size());
        assertFalse(rows(list).contains("Welcome to Grace Chapel"));
        inbox.getView().findViewById(R.id.txt_edit_done_inbox).performClick();
        // Leaving edit mode hides the remove buttons again.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.remove_button).getVisibility());
    }

    @Test
    public void offlineTheInboxNeitherOpensNorDeletesMessages() {
        MainActivity main = TestApp.returningUser();
        View inbox = TestApp.openSection(main, "Messages").getView();
        // Edit mode is entered while still online, so the remove buttons are present once the
        // network is gone.
        inbox.findViewById(R.id.txt_edit_inbox).performClick();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Offline, the list drops its load-more row, which marks the switch as done.
        TestApp.waitFor("the offline inbox", () -> !rows(list(main)).contains("more"));

        int toasts = ShadowToast.shownToastCount();
        row(list(main), 0).findViewById(R.id.remove_button).performClick();
        TestApp.tapRow(list(main), item -> item instanceof Message);
        // Two new toasts: one for the refused delete and one for the refused open.
        TestApp.waitFor("two toasts", () -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals(main.getString(R.string.offline_operation), ShadowToast.getTextOfLatestToast());
        assertEquals(5, rows(list(main)).size());
        assertTrue(TestApp.content(main) instanceof HomeScreenInboxFragment);
        // No Delete request may reach the server while offline.
        assertEquals(List.of(), sent("Inbox.py Delete"));
    }

    @Test
    public void messagesOfEachLinkTypeShowTheirContentAndRunTheirActions() {
        // The returned list is watched below for the devotion's media source.
        List<String> played = TestApp.playMedia(60000);
        MainActivity main = TestApp.returningUser();
        TestApp.openSection(main, "Messages");
        TestApp.tapRow(list(main), item -> item == null);
        // The whole inbox is loaded first, so every message below, including the sixth, can be
        // tapped.
        TestApp.waitFor("the whole inbox", () -> !rows(list(main)).contains("more"));
        String media = StubServer.BASE + "/media/";

        View page = open(main, "Welcome to Grace Chapel", 1);
        assertEquals("We are glad you are here", ((TextView) page.findViewById(R.id.message_body)).getText().toString());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.message_action_button).getVisibility());
        back(main);
        // Once read, the Welcome message at row 5 loses its new badge.
        assertEquals(View.GONE, row(list(main), 5).findViewById(R.id.frameBadgeNew).getVisibility());

        page = open(main, "This week at church", 2);
        // This message's HTML goes into the WebView as data with a base URL, not as a loaded
        // address.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.html_box)).getLastLoadDataWithBaseURL().data.contains("this week"));
        Button action = page.findViewById(R.id.message_action_button);
        assertEquals("Open", action.getText().toString());
        action.performClick();
        // The action is handled through a new intent to the main activity, which then starts the
        // browser from the application, where the shadow records it.
        TestApp.deliverNewIntent(main);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(media + "page.html", browser.getDataString());
        back(main);

        page = open(main, "Photo from Sunday", 3);
        // For a photo message, the html_box id names an ImageView.
        ImageView photo = page.findViewById(R.id.html_box);
        TestApp.waitFor("the photo", () -> photo.getDrawable() != null);
        back(main);

        page = open(main, "Weekly bulletin", 4);
        assertEquals(media + "bulletin.pdf", shadowOf((WebView) page.findViewById(R.id.html_box)).getLastLoadedUrl());
        back(main);

        page = open(main, "Pastor's greeting", 5);
        assertEquals(media + "clip.mp4", shadowOf((VideoView) page.findViewById(R.id.inbox_video_player)).getVideoPath());
        back(main);

        page = open(main, "Morning devotion", 6);
        // The full player drawer stays hidden until the action button queues the series.
        assertEquals(View.GONE, main.findViewById(R.id.player_drawer).getVisibility());
        page.findViewById(R.id.play_box).performClick();
        // The play box plays only the message's sample, through SamplePlaybackManager and apart
        // from the main queue.
        TestApp.waitFor("the devotion playing", () -> SamplePlaybackManager.getInstance().isPlaying()
                && played.stream().anyMatch(source -> source.endsWith("devotion.mp3")));
        page.findViewById(R.id.message_action_button).performClick();
        TestApp.deliverNewIntent(main);
        // The action button queues both items of the series in PlaybackManager and reports the tap
        // to the server as inbox_button.
        TestApp.waitFor("the series playing and the tap reported", () -> PlaybackManager.getInstance().getQueueList().size() == 2
                && PlaybackManager.getInstance().isPlaying() && app.server().received().toString().contains("inbox_button"));
        back(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.player_drawer).getVisibility());
    }
}
