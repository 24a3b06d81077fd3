// Stand-in for the app's backend, test side: a JUnit rule that starts the stub server once per JVM and gives each
// test the server's data as the data file has it.
package com.elveto.stubserver;

import org.junit.rules.ExternalResource;

import java.io.File;

/**
 * Use as {@code @Rule public StubServerRule server = new StubServerRule();}. It starts the server in the test's
 * setup, after Robolectric has set up its security providers. The running server is kept in the system properties,
 * so tests loaded by another class loader reset and reuse it instead of binding the port again.
 */
public class StubServerRule extends ExternalResource {
    private static final String KEY = StubServer.class.getName();
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        synchronized (System.class) {
            Object running = System.getProperties().get(KEY);
            if (running instanceof Runnable) {
                ((Runnable) running).run();
            } else {
                StubServer started = new StubServer(new File(System.getProperty("stubserver.dir", "stubs/server")));
                started.start(StubServer.defaultKeyStore());
                System.getProperties().put(KEY, running = started);
            }
            server = running instanceof StubServer ? (StubServer) running : null;
        }
    }

    /** The running server, or null when a test of another class loader started it. */
    public StubServer server() {
        return server;
    }
}
