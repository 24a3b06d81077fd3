/*
 * Checks that the handler the app installs at process start logs an uncaught exception under
 * GlobalApplicationData.TAG and passes it on to the default handler that was set before. The test
 * sets a recording default handler first and then restarts the process, so the app's start-up code
 * finds that one. It restores the original handler in finally, so later tests keep it.
 */
package com.elveto.SermonsNLIM.util;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An exception no code catches is logged by the app and handed on to the handler it found at start. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void anUncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Stands for the platform's handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            // The restart must come after the recording handler is set, so the handler the app
            // installs finds it as the one to hand on to.
            TestApp.restartProcess();
            IllegalStateException crash = new IllegalStateException("crash");
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            // The JVM dispatches a thread's uncaught exception on that thread before it ends, so
            // once join returns the list can be read without waiting.
            worker.join();
            assertEquals(Collections.singletonList(crash), handedOn);
            // log.throwable is compared with ==, so the logged throwable must be the very object
            // that was thrown.
            assertTrue(ShadowLog.getLogsForTag(GlobalApplicationData.TAG).stream().anyMatch(log -> log.throwable == crash));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
