/*
 * Checks that the app gets a Firebase push token, stores it, and sends it to the stub server
 * exactly once as a "google" third-party auth update. The first test covers a normal sign-in. The
 * second starts offline and expects no token until the messaging service's onNewToken hands one
 * over. Both read the server's requests through tokensSent and end by waiting for the
 * inventory-sync-finished broadcast.
 */
package com.elveto.playanywhere_backend_v3.logic.fcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device is registered for push with the token Firebase gives. */
@RunWith(RobolectricTestRunner.class)
public class FCMManagerTest {
    @Rule
    public AppRule app = new AppRule();

    /** The push tokens the server has been given, as "type:token". */
    private List<String> tokensSent() {
        List<String> tokens = new ArrayList<>();
        // Only requests whose "ws" is "ThirdPartyAuth Update" count; other traffic from sign-in
        // and sync is skipped.
        for (Map m : app.server().received()) {
            if ("ThirdPartyAuth Update".equals(m.get("ws"))) {
                Map desc = (Map) m.get("event");
                // Type "google" with token "abc" in third_party_auth_data gives "google:abc".
                tokens.add(desc.get("third_party_type") + ":" + ((Map) desc.get("third_party_auth_data")).get("token"));
            }
        }
        return tokens;
    }

    @Test
    public void signInRegistersTheDeviceForPush() {
        TestApp.signIn();
        PersistentConfiguration config = PersistentConfiguration.getInstance();
        // Registration happens after sign-in returns, so the test polls until the registered key
        // is non-empty.
        TestApp.waitFor("the token registered", () -> !config.getGCMKeyOnRegistered().isEmpty());
        String token = config.getGCMKey();
        // The token is the failure message, so a short or empty token shows up in the report.
        assertTrue(token, token.length() > 20);
        // The registered key must be the same token that was fetched, not an older one.
        assertEquals(token, config.getGCMKeyOnRegistered());
        // The list must hold exactly one entry, so a second or repeated registration also fails
        // here.
        assertEquals(List.of("google:" + token), tokensSent());
        TestApp.waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
    }

    @Test
    public void offlineStartGetsNoTokenUntilFirebaseSendsOne() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clears the active network, then idles the main looper so queued work runs while the
        // device looks offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Puts the saved NetworkInfo back before sign-in, so only the start saw no network.
        shadowOf(cm).setActiveNetworkInfo(network);
        TestApp.signIn();
        PersistentConfiguration config = PersistentConfiguration.getInstance();
        // An empty key shows that nothing fetched a token during the offline start.
        assertEquals("", config.getGCMKey());

        String token = FirebaseInstanceId.getInstance().getToken();
        // Builds the real service and calls onNewToken directly, as Firebase would when it issues
        // a token.
        Robolectric.buildService(PushMessageListenerService.class).create().get().onNewToken(token);
        // Waits for this exact token, since registration runs asynchronously after onNewToken.
        TestApp.waitFor("the token registered", () -> token.equals(config.getGCMKeyOnRegistered()));
        assertEquals(List.of("google:" + token), tokensSent());
        TestApp.waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
    }
}
