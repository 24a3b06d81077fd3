/*
 * Checks that the library follows the server's inventory, using the consumer client revision as
 * the mark of progress. otherDevice plays a second device: it logs in once, then posts JSON-RPC
 * calls straight to the stub server. Its changes must show at the next launch and after a sync by
 * hand. The second test changes the server's data directly, queues command 10008 and syncs by
 * hand, then expects the dropped album gone.
 */
package com.elveto.playanywhere_backend_v3.logic.sync;

import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.Lists;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.stubserver.StubServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.elveto.playanywhere_backend_v3.managers.CacheManagerTest.consumer;
import static com.elveto.playanywhere_backend_v3.managers.CacheManagerTest.serverCommands;
import static com.elveto.playanywhere_backend_v3.managers.CacheManagerTest.syncByHand;
import static org.junit.Assert.assertEquals;

/** The library follows the server's inventory, page by page from the last revision; a resync rebuilds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class SyncServiceTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Empty until the first otherDevice call logs in; after that the session is reused for every
     * call.
     */
    private String session = "";

    /** A call to the server from the consumer's other device. */
    @SuppressWarnings("unchecked")
    private Map<?, ?> otherDevice(String ws, String method, Object... desc) throws Exception {
        // A ConsumerDevice call skips this branch, so the nested Login call does not recurse; it
        // goes out with the empty session.
        if (session.isEmpty() && !ws.startsWith("ConsumerDevice")) {
            session = (String) ((Map<?, ?>) otherDevice("ConsumerDevice.py", "Login", "set_id", 1L, "hardware_id", "other-phone",
                    "signup_fields", Map.of("email", TestApp.EMAIL, "password", TestApp.PASSWORD)).get("data")).get("session_id");
        }
        JSONObject request = new JSONObject(), descriptor = new JSONObject();
        // Arguments are read as key/value pairs, for example "playlist_id", 100001L, and become
        // the call's descriptor.
        for (int i = 0; i < desc.length; i += 2) {
            descriptor.put(desc[i], desc[i + 1]);
        }
        request.put("jsonrpc", "2.0");
        request.put("id", "other");
        request.put("method", method);
        // The params list holds the session map first and the descriptor second.
        request.put("params", Arrays.asList(Map.of("session_id", session), descriptor));
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.BASE + "/web_services/apps/v48/jsonrpc/" + ws).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
        Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) new JSONParser().parse(new String(connection.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8))).get("result");
        // json-simple parses whole numbers as Long, so the code is compared with 200L.
        assertEquals(ws + " " + method, 200L, result.get("code"));
        return result;
    }

    /** The names in the list of the section shown, once it has this many rows. */
    private static List<String> shown(MainActivity main, int rows) {
        ListView list = Lists.list(TestApp.content(main), R.id.home_list_view, rows);
        String[] names = new String[rows];
        for (int i = 0; i < rows; i++) {
            // Each row's adapter item is read as an Itemable for its name.
            names[i] = ((Itemable) list.getAdapter().getItem(i)).getName();
        }
        return Arrays.asList(names);
    }

    @Test
    public void changesMadeOnAnotherDeviceArriveAtTheNextStartAndByHand() throws Exception {
        MainActivity first = TestApp.signIn();
        TestApp.waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        first.finish();
        // After the first sync the client is at revision 5.
        assertEquals(5, PersistentConfiguration.getInstance().getConsumerClientRevision());

        otherDevice("Playlist.py", "Update", "playlist_id", 100001L, "playlist_name", "Sunday Best");
        otherDevice("Playlist.py", "Create", "playlist_name", "Evening", "tracklist", "102 121");
        otherDevice("Coupon.py", "Read", "coupon_id", "GRACE-SPRING");
        TestApp.launch();
        MainActivity main = TestApp.follow(MainActivity.class);
        // The three changes from the other device take the revision from 5 to 8.
        TestApp.waitFor("the new revision", () -> PersistentConfiguration.getInstance().getConsumerClientRevision() == 8);
        TestApp.openSection(main, "My Media", "Playlists");
        assertEquals(Arrays.asList("Evening", "Sunday Best"), shown(main, 2));
        // The coupon granted album 11, which now has its name in the library.
        assertEquals("Sunday Sermons: Spring", QueryManager.getInstance().getAlbumDisplay(11).getName());

        otherDevice("Playlist.py", "Delete", "playlist_id", 100002L);
        syncByHand(main);
        assertEquals(Arrays.asList("Sunday Best"), shown(main, 1));
        // The playlist deletion adds one more revision, 9.
        assertEquals(9, PersistentConfiguration.getInstance().getConsumerClientRevision());
    }

    @Test
    public void aResyncAskedByTheServerDropsAnAlbumNoLongerOwned() {
        MainActivity main = TestApp.returningUser();
        TestApp.openSection(main, "My Media", "Albums");
        assertEquals(3, shown(main, 3).size());
        // The server's data is changed while holding the server's monitor. remove(13L) removes
        // album 13 itself, not an index.
        synchronized (app.server()) {
            ((List<?>) consumer(app).get("albums")).remove(13L);
        }
        serverCommands(app, "10008");
        // Command 10008 asks for a resync; the sync by hand carries it out.
        syncByHand(main);
        assertEquals(Arrays.asList("The Book of Psalms", "Walking in Faith"), shown(main, 2));
        // The rebuild drops album 13, and the revision stays at 5.
        assertEquals(5, PersistentConfiguration.getInstance().getConsumerClientRevision());
    }
}
