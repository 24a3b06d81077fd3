/*
 * Checks that command codes in server answers reach their managers. After sign-in, a coupon read
 * whose answer carries 10004 makes the app sync, and the granted album 11 arrives. A hand-built
 * answer with code 10020, passed to ServerCommandManager.sendCommands, then clears the inbox's new
 * badge.
 */
package com.elveto.playanywhere_backend_v3.logic.servercommand;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.ServerCommandManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.comm.CouponReadManager;

import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The command codes in a server answer reach the managers they name. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsServiceTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    @SuppressWarnings("unchecked")
    public void serverCommandsReachTheirManagers() throws Exception {
        TestApp.signIn();
        TestApp.waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        // The badge has to be shown first, so that its clearing below is caused by the command.
        TestApp.waitFor("the inbox badge", () -> InboxManager.getInstance().showNewBadge());

        // The coupon's answer carries 10004 (inventory update): the app syncs and the granted album arrives.
        new CouponReadManager("GRACE-SPRING").webServiceCallExecution("Coupon.py", "Read", "jsonrpc");
        TestApp.waitFor("the granted album", () -> QueryManager.getInstance().getAlbumDisplay(11) != null);

        // json-simple parses an object into a JSONObject, which is a HashMap, so the cast holds.
        // The command code is a string.
        ServerCommandManager.sendCommands(Configuration.GLOBALCONTEXT, (HashMap<Object, Object>) new JSONParser().parse(
                "{\"code\":200,\"server_commands\":[{\"code\":\"10020\"}]}"));
        TestApp.waitFor("the inbox badge cleared", () -> !InboxManager.getInstance().showNewBadge());
    }
}
