/*
 * Checks that a language tag raised while offline is stored by PersistentConfiguration and reaches
 * the fake server at a later online start. kept() counts the stored tags and serverTag() reads the
 * server's copy; each step waits for one of them to change.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.net.ConnectivityManager;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static com.elveto.playanywhere_backend_v3.managers.CacheManagerTest.consumer;
import static org.junit.Assert.assertNull;

/** A language tag reported offline is kept and sent when the next start reports tags again. */
@RunWith(RobolectricTestRunner.class)
public class TagManagerTest {
    @Rule
    public AppRule app = new AppRule();

    private static int kept() {
        Map<String, ? extends List<?>> tags = PersistentConfiguration.getInstance().deserializeTags();
        // Sums the list sizes over every key, so it counts tags, not keys; no stored tags (null)
        // counts as 0.
        return tags == null ? 0 : tags.values().stream().mapToInt(List::size).sum();
    }

    private Object serverTag() {
        // Synchronizes on the server object, so the read cannot interleave with code that locks
        // the same object.
        synchronized (app.server()) {
            return ((Map<?, ?>) consumer(app).get("tags")).get("language");
        }
    }

    @Test
    public void aLanguageTagReportedOfflineIsKeptAndSentAtALaterStart() {
        // The first start reports its language before there is a session: the tag is kept.
        TestApp.waitFor("the first start's tag kept", () -> kept() == 1);
        TestApp.signIn().finish();
        TestApp.waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        // -1 is no network type, so the restart below is the offline start the test is about.
        TestApp.network(-1);
        PersistentConfiguration.getInstance().setOsLangLastStart("fr");
        // Counted after signing in, so the wait below asks for exactly one more stored tag,
        // whatever the sign-in did with the first one.
        int before = kept();
        TestApp.restartProcess();
        TestApp.waitFor("the tag kept", () -> kept() == before + 1);
        assertNull(serverTag());

        TestApp.network(ConnectivityManager.TYPE_WIFI);
        PersistentConfiguration.getInstance().setOsLangLastStart("de");
        TestApp.restartProcess();
        // Both must hold at once: the server's language is "en", not the "fr" or "de" written
        // before each restart, and no stored tag is left.
        TestApp.waitFor("the tags sent", () -> "en".equals(serverTag()) && kept() == 0);
    }
}
