/*
 * Covers two recoveries of the transport. The first test points the web service URL at a local
 * socket that answers every TLS client hello with a failure alert and counts connections; it
 * expects three attempts and a null result. The second test signs in, waits for the inventory
 * sync, replaces the stored session ID with one the server doesn't know, and checks that a
 * consumer-details request still returns the demo user under a new, valid session.
 */
package com.elveto.playanywhere_backend_v3.managers;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The transport's two recoveries: a failed TLS handshake is retried a bounded number of times, a lost session is renewed. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void failedHandshakeIsTriedThreeTimesThenGivenUp() throws Exception {
        // Atomic because the acceptor thread increments it while the test thread reads it at the
        // end.
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 picks a free port, bound to loopback only. Closing the socket at the end of the
        // try block makes accept throw, which ends the thread.
        try (ServerSocket broken = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try (Socket s = broken.accept()) {
                        attempts.incrementAndGet();
                        DataInputStream hello = new DataInputStream(s.getInputStream());
                        // Skips the record header's type and version (three bytes), reads the
                        // two-byte length and skips that many bytes, consuming the whole first
                        // record before replying.
                        hello.skipNBytes(3);
                        hello.skipNBytes(hello.readUnsignedShort()); // the client's hello record
                        s.getOutputStream().write(new byte[]{0x15, 3, 3, 0, 2, 2, 40}); // alert: handshake failure
                    } catch (Exception e) {
                        // Any error ends the loop, including accept failing once the socket is
                        // closed.
                        return;
                    }
                }
            });
            // A daemon thread, so an accept still blocked cannot keep the JVM running.
            acceptor.setDaemon(true);
            acceptor.start();
            String url = Configuration.getWebServiceUrl();
            // Only the stub server's port in the URL is swapped, so the path stays the same.
            ReflectionHelpers.setStaticField(Configuration.class, "WEB_SERVICE_URL",
                    url.replace(":" + StubServer.PORT + "/", ":" + broken.getLocalPort() + "/"));
            try {
                assertNull(CommunicationManager.getAppUpdateRequest());
            } finally {
                // Restored in finally, so a failing assertion cannot leave later tests pointed at
                // the closed socket.
                ReflectionHelpers.setStaticField(Configuration.class, "WEB_SERVICE_URL", url);
            }
        }
        // Read after the socket is closed: three connections in all, and no more.
        assertEquals(3, attempts.get());
    }

    @Test
    public void requestWithAnExpiredSessionIsReplayedOnANewSession() {
        TestApp.signIn();
        // Waits for the sign-in's inventory sync to finish before the stored session is replaced.
        TestApp.waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        PersistentConfiguration config = PersistentConfiguration.getInstance();
        config.setSessionID("expired");
        Map<?, ?> consumer = (Map<?, ?>) CommunicationManager.getConsumerDetailsWSRequest(config.getConsumerID());
        assertEquals("200", consumer.get("code").toString());
        assertEquals("demo", ((Map<?, ?>) consumer.get("data")).get("username"));
        // The request was replayed under a new session, and that session was stored in the
        // configuration.
        assertNotEquals("expired", config.getSessionID());
        assertTrue(config.isValidSessionID());
    }
}
