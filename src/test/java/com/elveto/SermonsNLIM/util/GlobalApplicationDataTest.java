/*
 * Checks what a new process sets up for a consumer who has already signed in: the saved theme, the
 * bound playback service, the splash screen, and the language reported to the server.
 * signInAndLeave signs in, finishes the activity and waits for sync. The test then changes the
 * stored configuration and calls TestApp.restartProcess, so the start-up code reads the changed
 * values. tags reads the tags map of the first consumer in the server's data.
 */
package com.elveto.SermonsNLIM.util;

import android.app.Dialog;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackService;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** What the start of the app's process readies, seen at a returning consumer's next process. */
@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationDataTest {
    @Rule
    public AppRule app = new AppRule();

    private Map tags() {
        return (Map) ((Map) ((List) app.server().data().get("consumers")).get(0)).get("tags");
    }

    private static void signInAndLeave() {
        TestApp.signIn().finish();
        TestApp.waitForSync();
    }

    @Test
    public void newProcessReadsTheSavedThemeBindsPlaybackAndReportsTheChangedOsLanguage() {
        signInAndLeave();
        // The stored OS language from the last start is set to fr, so it differs from the current
        // one; the new process then reports en as the language tag.
        PersistentConfiguration.getInstance().setOsLangLastStart("fr");
        TestApp.restartProcess();
        TestApp.waitFor("the saved theme", () -> AppThemeManager.getInstance().isInit());
        TestApp.waitFor("the playback service", () -> TestApp.boundService(PlaybackService.class.getName()) != null);
        TestApp.waitFor("the language tag", () -> "en".equals(tags().get("language")));
        TestApp.launch();
        // Launching shows the splash dialog, found by its image, before MainActivity follows.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertNotNull(splash.findViewById(R.id.splashscreen_image));
        TestApp.follow(MainActivity.class);
        TestApp.waitForSync();
    }

    @Test
    public void languageChosenForTheThemeIsTheLocaleOfTheNextProcess() {
        // Locale.getDefault is shared by the whole JVM, so it is saved here and restored in
        // finally, keeping later tests on the old locale.
        Locale before = Locale.getDefault();
        try {
            signInAndLeave();
            PersistentConfiguration.getInstance().setAppThemeLangSelected("es");
            PersistentConfiguration.getInstance().setOsLangLastStart("fr");
            TestApp.restartProcess();
            // The theme language es, not the stored fr, becomes the default locale of the new
            // process.
            assertEquals("es", Locale.getDefault().getLanguage());
            TestApp.launch();
            TestApp.follow(MainActivity.class);
            // When a theme language is chosen, the new process sends no language tag, even though
            // the stored OS language changed.
            assertNull(tags().get("language"));
            TestApp.waitForSync();
        } finally {
            Locale.setDefault(before);
        }
    }
}
