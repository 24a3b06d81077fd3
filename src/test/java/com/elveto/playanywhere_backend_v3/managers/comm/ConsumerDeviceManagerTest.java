/*
 * Logs in through ConsumerDevice.py's Login call over JSON-RPC, first with a wrong password and
 * then with the test account's own, and checks the code, message and passkey of each reply.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The server's log-in (set 1 of its sign-up sets) checks the password. */
@RunWith(RobolectricTestRunner.class)
public class ConsumerDeviceManagerTest {
    @Rule
    public AppRule app = new AppRule();

    private static Map<Object, Object> login(String password) {
        return new ConsumerDeviceManager("1", Map.of("email", TestApp.EMAIL, "password", password))
                .webServiceCallExecution("ConsumerDevice.py", "Login", CommunicationManager.JSONRPC);
    }

    @Test
    public void loginWithAWrongPasswordIsRefused() {
        Map<Object, Object> refused = login("demo4321");
        // Compared through toString, so the check holds whatever type the parsed code has.
        assertEquals("501", refused.get("code").toString());
        assertEquals("Wrong e-mail address or password.", refused.get("message"));
        Map<Object, Object> accepted = login(TestApp.PASSWORD);
        assertEquals("200", accepted.get("code").toString());
        // Only the accepted reply has a data map, and a passkey must be in it.
        assertNotNull(((Map<?, ?>) accepted.get("data")).get("passkey"));
    }
}
