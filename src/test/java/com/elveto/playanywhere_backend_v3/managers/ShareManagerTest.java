package com.elveto.playanywhere_backend_v3.managers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.AlbumContentsListViewFragment;
import com.elveto.SermonsNLIM.fragments.Lists;
import com.elveto.SermonsNLIM.fragments.MenuSteps;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.stubserver.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.sermons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F1: items are shared by text message and e-mail with the server's share data; F2: Twitter, up to its service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class ShareManagerTest {
    @Rule
    public AppRule app = new AppRule();

    private static final String LINK = StubServer.BASE + "/media/page.html";

    /** Picks a channel in the share dialog that is open. */
    private static void shareBy(MainActivity main, String channel) {
        TestApp.waitFor("the share dialog", () -> main.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        TestApp.waitFor("the channels", () -> dialog.getDialog() != null && dialog.getDialog().findViewById(R.id.share_options) != null);
        Lists.tap((ListView) dialog.getDialog().findViewById(R.id.share_options), channel);
    }

    @Test
    public void aSermonIsSentByTextMessageAndASeriesByEmail() {
        MainActivity main = TestApp.returningUser();
        ListView sermons = sermons(main);
        Lists.row(sermons, "Faith That Moves").findViewById(R.id.btn_share).performClick();
        shareBy(main, main.getString(R.string.share_sms));
        Intent sms = MenuSteps.started();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("Listen to Faith That Moves: " + LINK, sms.getStringExtra(Intent.EXTRA_TEXT));

        Lists.tap(Lists.list(TestApp.openSection(main, "Series"), R.id.home_list_view, 1), "The Book of Psalms");
        TestApp.waitFor("the series page", () -> TestApp.content(main) instanceof AlbumContentsListViewFragment);
        TestApp.content(main).getView().findViewById(R.id.btn_share_album).performClick();
        shareBy(main, main.getString(R.string.share_email));
        Intent mail = MenuSteps.started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Listen to The Book of Psalms", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listen to The Book of Psalms: " + LINK, mail.getStringExtra(Intent.EXTRA_TEXT));

        TestApp.network(-1);
        TestApp.content(main).getView().findViewById(R.id.btn_share_album).performClick();
        shareBy(main, main.getString(R.string.share_sms));
        assertEquals(main.getString(R.string.offline_operation), ShadowToast.getTextOfLatestToast());
    }

    /** Twitter can't be reached from here: a proxy takes each connection the app opens to it and refuses it. */
    private List<String> twitterProxy() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread taker = new Thread(() -> {
            while (true) {
                try (Socket s = proxy.accept()) {
                    asked.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        });
        taker.setDaemon(true);
        taker.start();
        System.setProperty("twitter4j.http.proxyHost", "127.0.0.1");
        System.setProperty("twitter4j.http.proxyPort", String.valueOf(proxy.getLocalPort()));
        return asked;
    }

    private ServerSocket proxy;

    @After
    public void closeProxy() throws Exception {
        System.clearProperty("twitter4j.http.proxyHost");
        System.clearProperty("twitter4j.http.proxyPort");
        if (proxy != null) {
            proxy.close();
        }
    }

    /** The tweet dialog that is open, after sharing by Twitter. */
    private static AlertDialog tweet(MainActivity main, String sermon) {
        Lists.row(sermons(main), sermon).findViewById(R.id.btn_share).performClick();
        shareBy(main, main.getString(R.string.share_twitter));
        AlertDialog[] shown = new AlertDialog[1];
        TestApp.waitFor("the tweet", () -> {
            DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TwitterShareDialogFragment");
            shown[0] = f == null ? null : (AlertDialog) f.getDialog();
            return shown[0] != null && shown[0].isShowing();
        });
        return shown[0];
    }

    private static String text(AlertDialog tweet) {
        for (View view : TestApp.views(tweet.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                return ((EditText) view).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void twitterLoginAndTweetAreTriedUpToTwitterItself() throws Exception {
        List<String> asked = twitterProxy();
        MainActivity main = TestApp.returningUser();
        AlertDialog tweet = tweet(main, "Faith in Trials");
        assertEquals("Twitter", shadowOf(tweet).getTitle().toString());
        assertEquals("Listen to Faith in Trials: " + LINK, text(tweet));
        tweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the login asked of Twitter", () -> !asked.isEmpty());
        assertEquals("CONNECT api.twitter.com:443 HTTP/1.1", asked.get(0));

        // What the app keeps of a Twitter login, at its next start.
        main.finish();
        PersistentConfiguration settings = PersistentConfiguration.getInstance();
        settings.setTwitterOAuthToken("1-token");
        settings.setTwitterOAuthSecret("secret");
        settings.setTwitterScreenName("gracechapel");
        settings.setTwitterLoginStatus(true);
        TestApp.restartProcess();
        TestApp.launch();
        tweet = tweet(TestApp.follow(MainActivity.class), "Faith That Moves");
        assertEquals("@gracechapel", shadowOf(tweet).getTitle().toString());
        tweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the share reported", () -> app.server().received().stream().anyMatch(r -> "MediaShare UpdateStatus".equals(r.get("ws"))));
        assertEquals(Arrays.asList("CONNECT api.twitter.com:443 HTTP/1.1", "CONNECT api.twitter.com:443 HTTP/1.1"), asked);
        Map report = (Map) app.server().received().stream().filter(r -> "MediaShare UpdateStatus".equals(r.get("ws")))
                .findFirst().get().get("event");
        assertEquals("failed", report.get("status"));
        assertTrue(String.valueOf(report.get("request_code")).startsWith("share-"));
    }
}
