/*
 * Covers sharing from sermon rows and series pages through the share dialog. Text message and
 * e-mail must start send intents with the share text and link, and sharing offline shows a toast
 * instead. For Twitter, twitter() starts a local HTTP proxy, points twitter4j's endpoints at plain
 * http through it and records each request; closeProxy clears those system properties and closes
 * the socket after each test. The Twitter tests drive the login page to the app's callback, then
 * post or cancel the tweet and read the app's share reports from the stub server.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.AlbumContentsListViewFragment;
import com.elveto.SermonsNLIM.fragments.Lists;
import com.elveto.SermonsNLIM.fragments.MenuSteps;
import com.elveto.playanywhere_backend_v3.twitter.WebDialog;
import com.elveto.stubserver.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest.sermons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Items are shared by text message and e-mail with the server's share data; Twitter's login, then the tweet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class ShareManagerTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The share link every expected share text ends with.
     */
    private static final String LINK = StubServer.BASE + "/media/page.html";

    /** Picks a channel in the share dialog that is open. */
    private static void shareBy(MainActivity main, String channel) {
        // Waits twice, first for the fragment by its tag and then for its dialog to hold the
        // options list, because the fragment can exist before its dialog is built.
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
        // Sharing a sermon by text message must start an ACTION_SEND intent whose text is the
        // title followed by the link.
        Intent sms = MenuSteps.started();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("Listen to Faith That Moves: " + LINK, sms.getStringExtra(Intent.EXTRA_TEXT));

        Lists.tap(Lists.list(TestApp.openSection(main, "Series"), R.id.home_list_view, 1), "The Book of Psalms");
        TestApp.waitFor("the series page", () -> TestApp.content(main) instanceof AlbumContentsListViewFragment);
        TestApp.content(main).getView().findViewById(R.id.btn_share_album).performClick();
        shareBy(main, main.getString(R.string.share_email));
        Intent mail = MenuSteps.started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare mailto: names no recipient; the subject and body travel as extras.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Listen to The Book of Psalms", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listen to The Book of Psalms: " + LINK, mail.getStringExtra(Intent.EXTRA_TEXT));

        TestApp.network(-1);
        // Offline, the channel is still picked, but the offline toast must appear.
        TestApp.content(main).getView().findViewById(R.id.btn_share_album).performClick();
        shareBy(main, main.getString(R.string.share_sms));
        assertEquals(main.getString(R.string.offline_operation), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Twitter can't be reached from here: its addresses are pointed at plain http, and a proxy takes each request the
     * app makes of it. It answers the login as Twitter would and refuses the rest.
     */
    private List<String> twitter() throws Exception {
        // Copy-on-write because the proxy thread adds entries while the test thread reads them.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Kept in a field so closeProxy can close it, which makes accept throw and ends the
        // thread.
        proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread taker = new Thread(() -> {
            while (true) {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request line is method, URL and version; the URL is stripped of its
                    // query, so an entry reads like "POST " plus TWITTER plus
                    // "oauth/request_token".
                    String[] request = in.readLine().split(" ");
                    String url = request[1].split("\\?")[0];
                    asked.add(request[0] + " " + url);
                    long length = 0;
                    // Reads headers up to the blank line and keeps only Content-Length; 15 is the
                    // length of "content-length:".
                    for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                        if (header.toLowerCase().startsWith("content-length:")) {
                            length = Long.parseLong(header.substring(15).trim());
                        }
                    }
                    // Skips the request body. In ISO-8859-1 one char is one byte, so the declared
                    // length lines up.
                    in.skip(length);
                    // Only the three login endpoints get canned answers; any other path gets an
                    // empty body and a 502, so the status update fails.
                    String body = url.endsWith("/oauth/request_token") ? "oauth_token=request&oauth_token_secret=request-secret"
                            : url.endsWith("/oauth/access_token") ? "oauth_token=1-token&oauth_token_secret=secret&user_id=1&screen_name=gracechapel"
                            : url.endsWith("/users/show.json") ? "{\"id\":1,\"name\":\"Grace Chapel\",\"screen_name\":\"gracechapel\"}" : "";
                    // Sends Connection: close with an exact Content-Length; body.length() equals
                    // the byte count because ISO-8859-1 encodes each char as one byte.
                    s.getOutputStream().write(((body.isEmpty() ? "HTTP/1.1 502 Bad Gateway" : "HTTP/1.1 200 OK") + "\r\nConnection: close"
                            + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // Any error ends the loop, including accept failing once closeProxy closes the
                    // socket.
                    return;
                }
            }
        });
        taker.setDaemon(true);
        taker.start();
        // Each property set here is cleared by closeProxy, so none carries over to other tests.
        System.setProperty("twitter4j.http.proxyHost", "127.0.0.1");
        System.setProperty("twitter4j.http.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("twitter4j.oauth.requestTokenURL", TWITTER + "oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", TWITTER + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", TWITTER + "oauth/authenticate");
        System.setProperty("twitter4j.restBaseURL", TWITTER + "1.1/");
        return asked;
    }

    /**
     * Plain http, so the proxy sees every request in clear text.
     */
    private static final String TWITTER = "http://api.twitter.com/";

    /**
     * Null until twitter() runs, which is why closeProxy checks for null.
     */
    private ServerSocket proxy;

    @After
    public void closeProxy() throws Exception {
        // The same six keys that twitter() sets.
        for (String key : new String[]{"http.proxyHost", "http.proxyPort", "oauth.requestTokenURL", "oauth.accessTokenURL",
                "oauth.authenticationURL", "restBaseURL"}) {
            System.clearProperty("twitter4j." + key);
        }
        if (proxy != null) {
            proxy.close();
        }
    }

    /** Shares this sermon by Twitter. */
    private static void shareByTwitter(MainActivity main, String sermon) {
        Lists.row(sermons(main), sermon).findViewById(R.id.btn_share).performClick();
        shareBy(main, main.getString(R.string.share_twitter));
    }

    /** The tweet dialog, once it shows with this title. */
    private static AlertDialog tweet(MainActivity main, String title) {
        // A one-element array lets the lambda hand back the dialog it found.
        AlertDialog[] shown = new AlertDialog[1];
        TestApp.waitFor("the tweet", () -> {
            DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TwitterShareDialogFragment");
            // A missing fragment and a dialog not yet built both give null, so the wait keeps
            // polling.
            shown[0] = f == null ? null : (AlertDialog) f.getDialog();
            // The title tells the two states apart: "Twitter" before login, and the screen name
            // after it.
            return shown[0] != null && shown[0].isShowing() && title.equals(shadowOf(shown[0]).getTitle().toString());
        });
        return shown[0];
    }

    private static <T extends View> T view(Dialog dialog, Class<T> type) {
        // Returns the first view of the given type in the dialog's view tree, or null if there is
        // none.
        for (View view : TestApp.views(dialog.getWindow().getDecorView())) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private List<Map> shareReports() {
        // Returns each share report's event, cast to a Map without a check.
        return app.server().received().stream().filter(r -> "MediaShare UpdateStatus".equals(r.get("ws")))
                .map(r -> (Map) r.get("event")).collect(Collectors.toList());
    }

    @Test
    public void twitterLoginGoesOnWithTheShareAndIsKeptForTheNextStart() throws Exception {
        // The returned list grows as the app calls Twitter through the proxy.
        List<String> asked = twitter();
        MainActivity main = TestApp.returningUser();
        shareByTwitter(main, "Faith in Trials");
        AlertDialog tweet = tweet(main, "Twitter");
        assertEquals("Listen to Faith in Trials: " + LINK, view(tweet, EditText.class).getText().toString());
        // Not logged in yet, so the positive button offers to log in.
        assertEquals("Log in", tweet.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        tweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The user logs in on Twitter's page, which then goes to the app's callback.
        TestApp.waitFor("Twitter's login page", () -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        WebView page = view(ShadowDialog.getLatestDialog(), WebView.class);
        // The login page is loaded with the request token that the proxy returned.
        assertEquals(TWITTER + "oauth/authenticate?oauth_token=request", shadowOf(page).getLastLoadedUrl());
        // Stands in for Twitter's redirect to the app's callback with a verifier; the app then
        // asks for the access token.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sermonsnlim://twitter-callback?oauth_verifier=approved");
        // The title is now the screen name from the proxy's answer, and the text is unchanged.
        tweet = tweet(main, "@gracechapel");
        assertEquals("Listen to Faith in Trials: " + LINK, view(tweet, EditText.class).getText().toString());
        tweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the share reported", () -> !shareReports().isEmpty());
        // The first three requests, in order: request token, access token, then the user lookup.
        assertEquals(Arrays.asList("POST " + TWITTER + "oauth/request_token", "POST " + TWITTER + "oauth/access_token",
                "GET " + TWITTER + "1.1/users/show.json"), asked.subList(0, 3));
        // The fourth request is the status update; startsWith allows a suffix after "update".
        assertTrue(asked.get(3).startsWith("POST " + TWITTER + "1.1/statuses/update"));
        // The proxy's 502 makes the tweet fail, and the report must say so.
        assertEquals("failed", shareReports().get(0).get("status"));
        assertTrue(String.valueOf(shareReports().get(0).get("request_code")).startsWith("share-"));

        main.finish();
        // A fresh process and launch; the Twitter login must still be known afterwards.
        TestApp.restartProcess();
        TestApp.launch();
        MainActivity again = TestApp.follow(MainActivity.class);
        shareByTwitter(again, "Faith That Moves");
        // The tweet dialog shows the screen name straight away, so the stored login is reused; the
        // negative button cancels.
        tweet(again, "@gracechapel").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor("the second share reported", () -> shareReports().size() == 2);
        assertEquals("canceled", shareReports().get(1).get("status"));
        // Still four requests: the login was reused without new token requests, and cancelling
        // posted nothing.
        assertEquals(4, asked.size());
    }

    @Test
    public void twitterLoginTurnedDownReportsTheShareCanceled() throws Exception {
        // The list isn't needed here, but the proxy must still answer the request-token call.
        twitter();
        MainActivity main = TestApp.returningUser();
        shareByTwitter(main, "Faith in Trials");
        tweet(main, "Twitter").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("Twitter's login page", () -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        WebView page = view(ShadowDialog.getLatestDialog(), WebView.class);
        // A denied parameter instead of oauth_verifier means the user turned the login down.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sermonsnlim://twitter-callback?denied=request");
        TestApp.waitFor("the share reported", () -> !shareReports().isEmpty());
        assertEquals("canceled", shareReports().get(0).get("status"));
    }
}
