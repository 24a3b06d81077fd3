/*
 * Drives the settings panel of the left menu from a returning user's main screen and checks what
 * each control stores in PersistentConfiguration and reports to the stub server. The tests cover
 * the cache-limit seek bar, the mobile-data caching and auto-download switches, the default tap
 * action, the language spinner that restarts MainActivity, and the sync button. Each test first
 * calls MenuSteps.mainScreen and then opens the settings. The helper drag finishes a seek bar
 * gesture, position finds a spinner entry, and stepUntil advances the main looper one task at a
 * time, so a state that lasts only a few tasks is still caught.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.download.DownloadServiceTest;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_guisupport_v3.views.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings of the left menu. */
@RunWith(RobolectricTestRunner.class)
public class NavSettingsFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Reads the singleton on each call, so each assertion sees the value stored at that moment.
     */
    private static PersistentConfiguration settings() {
        return PersistentConfiguration.getInstance();
    }

    /** Drags the seek bar to this value and lets go. */
    private static void drag(SeekBar seek, int value) {
        // setProgress alone does not finish a gesture, so the helper calls the listener's
        // onStopTrackingTouch by hand through the shadow to mimic letting go.
        seek.setProgress(value);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }

    @Test
    public void loweringTheCacheLimitAsksFirstRaisingSavesAtOnce() {
        MainActivity main = MenuSteps.mainScreen();
        MenuSteps.openSettings(main);
        assertTrue(((TextView) main.findViewById(R.id.version)).getText().toString().startsWith("v."));
        SeekBar seek = main.findViewById(R.id.seek);
        assertEquals(50, seek.getProgress());

        // Lowering the limit from 50 to 20 must ask first. The negative button cancels, so the bar
        // must return to 50 and the setting must stay unchanged.
        drag(seek, 20);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.lowering_cache_warning), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor("the old limit on the bar", () -> seek.getProgress() == 50);
        assertEquals(50, settings().getCacheLimit());

        // Confirming with the positive button saves 20. Raising to 70 is then checked right after
        // the drag, with no wait, because raising saves at once without a dialog.
        drag(seek, 20);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the lower limit", () -> settings().getCacheLimit() == 20);
        drag(seek, 70);
        assertEquals(70, settings().getCacheLimit());
        // Two setting_cache_size events must arrive in order, 50 to 20 and then 20 to 70. The
        // cancelled attempt is not checked either way.
        TestApp.waitFor("the setting events", () -> String.valueOf(MenuSteps.events(app.server().received(),
                "setting_cache_size")).matches(".*\"prev_value\":\"50\".*\"new_value\":\"20\".*"
                + "\"prev_value\":\"20\".*\"new_value\":\"70\".*"));
    }

    @Test
    public void downloadRulesAreKeptAndCachingOnMobileDataStartsAtOnce() {
        MainActivity main = MenuSteps.mainScreen();
        // With mobile data active, saving "Faith in Trials" leaves it waiting, and track 102 has
        // no file yet.
        TestApp.network(ConnectivityManager.TYPE_MOBILE);
        ListView sermons = DownloadServiceTest.sermons(main);
        DownloadServiceTest.tapSave(sermons, "Faith in Trials");
        TestApp.waitFor("the sermon waiting", () -> DownloadServiceTest.status(sermons, "Faith in Trials") == R.drawable.saved_waiting);
        assertFalse(DiskManager.getInstance().isTrackFileExist(102));

        // Turning on caching over mobile data must release the waiting download, seen as track
        // 102's file appearing.
        MenuSteps.openSettings(main);
        ((Switch) main.findViewById(R.id.switch3GCache)).performClick();
        TestApp.waitFor("the sermon saved on mobile data", () -> DiskManager.getInstance().isTrackFileExist(102));
        ((Switch) main.findViewById(R.id.switchAutoDnld)).performClick();
        assertTrue(settings().getCacheOn3GValue());
        assertTrue(settings().getAutoDownloadOnWifi());

        // Closing and reopening the settings rebuilds the switches, so their checked states must
        // come from the saved settings.
        main.findViewById(R.id.close_button).performClick();
        TestApp.waitFor("the nav list", () -> MenuSteps.panel(main) instanceof NavListViewFragment);
        main.findViewById(R.id.options_button).performClick();
        TestApp.waitFor("the settings", () -> MenuSteps.panel(main) instanceof NavSettingsFragment);
        assertTrue(((Switch) main.findViewById(R.id.switch3GCache)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.switchAutoDnld)).isChecked());
        ((Switch) main.findViewById(R.id.switchAutoDnld)).performClick();
        assertFalse(settings().getAutoDownloadOnWifi());
    }

    @Test
    public void theDefaultTapActionDecidesWhatATapOnATrackDoes() {
        MainActivity main = MenuSteps.mainScreen();
        MenuSteps.openSettings(main);
        Spinner actions = main.findViewById(R.id.default_click_action_picker);
        assertEquals(main.getString(R.string.menuPopUp), actions.getSelectedItem());
        // The constant is used as the spinner position, and the stored setting is then compared
        // with the literal 4.
        actions.setSelection(PlaybackManager.PLAY_NOW_WITH_CLEAR_ACTION);
        TestApp.waitFor("the saved action", () -> settings().getDefaultClickAction() == 4);

        // The same home item that MenuSteps.openMenu uses to open the menu is clicked again here,
        // on an open menu.
        shadowOf(main).clickMenuItem(android.R.id.home);
        ListView sermons = MenuSteps.content(main).getView().findViewById(R.id.home_list_view);
        List<Itemable> shown = ((HomeScreenSermonsListFragment) MenuSteps.content(main)).getAdapter().getItems();
        assertEquals(2, shown.size());
        // With replace-queue as the tap action, tapping the second of the two sermons must give a
        // queue of both, with index 1 current.
        sermons.performItemClick(sermons.getChildAt(1), 1, 1);
        TestApp.waitFor("the new queue", () -> PlaybackManager.getInstance().getQueueList().size() == 2
                && PlaybackManager.getInstance().getCurrentPlayQueueIndex() == 1);
        assertEquals(shown.get(1).getName(), PlaybackManager.getInstance().getQueueList().get(1).getName());
        TestApp.waitFor("the setting event", () -> String.valueOf(MenuSteps.events(app.server().received(),
                "setting_default_click")).contains("\"new_value\":\"" + main.getString(R.string.menuReplaceQueue)));
    }

    /**
     * Returns the first adapter index whose item equals the text, failing the test when none does.
     */
    private static int position(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(text + " is not offered");
    }

    @Test
    public void aNewLanguageRestartsTheMainScreenInIt() {
        MainActivity main = MenuSteps.mainScreen();
        MenuSteps.openSettings(main);
        Spinner languages = main.findViewById(R.id.language_setting);
        // Three languages are offered, with the OS default selected.
        assertEquals(3, languages.getAdapter().getCount());
        assertEquals(main.getString(R.string.language_setting_os_default), languages.getSelectedItem());
        // Picking Spanish must finish the main screen and save "es". The next MainActivity must
        // carry KEY_REFRESH_THEME as false, since a missing extra would read as true.
        languages.setSelection(position(languages, "Spanish"));
        TestApp.waitFor("the main screen to close", main::isFinishing);
        assertEquals("es", settings().getAppThemeLangSelected());
        MainActivity again = TestApp.follow(MainActivity.class);
        assertFalse(again.getIntent().getBooleanExtra(MainActivity.KEY_REFRESH_THEME, true));
        ListView list = MenuSteps.openMenu(again);
        TestApp.waitFor("the menu in Spanish",
                () -> "Sermones".equals(((ItemBean) list.getAdapter().getItem(0)).getTitle()));
        TestApp.waitFor("the language event", () -> String.valueOf(MenuSteps.events(app.server().received(),
                "change_language")).contains("\"lang\":\"es\""));

        MenuSteps.openSettings(again);
        Spinner inSpanish = again.findViewById(R.id.language_setting);
        // Going back to the OS default must clear the saved language. The server's consumer must
        // then get the language tag "en", read from the stub server's live data on each check.
        inSpanish.setSelection(position(inSpanish, again.getString(R.string.language_setting_os_default)));
        TestApp.waitFor("the main screen to close", again::isFinishing);
        assertNull(settings().getAppThemeLangSelected());
        Map tags = (Map) ((Map) ((List) app.server().data().get("consumers")).get(0)).get("tags");
        TestApp.waitFor("the language tag", () -> "en".equals(tags.get("language")));
        ListView inEnglish = MenuSteps.openMenu(TestApp.follow(MainActivity.class));
        TestApp.waitFor("the menu in English",
                () -> "Sermons".equals(((ItemBean) inEnglish.getAdapter().getItem(0)).getTitle()));
    }

    /** Runs the main looper one task at a time until the condition holds, so that a short state is seen. */
    private static void stepUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline is checked after each step, so a state that never arrives fails the
        // test instead of looping forever.
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            // Started services are delivered on each round, so services started by tasks run in
            // this loop also get to run.
            TestApp.deliverStartedServices();
            // When the looper is idle, the loop sleeps 5 ms so that work from other threads can be
            // posted.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void syncByHandShowsItsProgressAndNeedsTheNetwork() throws InterruptedException {
        MainActivity main = MenuSteps.mainScreen();
        MenuSteps.openSettings(main);
        Button sync = main.findViewById(R.id.buttonSync);
        MenuSteps.online(false);
        sync.performClick();
        // Offline, the sync must only toast. peekNextStartedService leaves the queue as it is, and
        // any service found there must not be SyncService.
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(next == null || !next.getComponent().getClassName().endsWith("SyncService"));

        MenuSteps.online(true);
        sync.performClick();
        View progress = main.findViewById(R.id.syncing_media_progress_bar);
        // The disabled button with a visible progress bar may last only a few tasks, hence
        // stepUntil. The plain wait that follows then checks that the button and its text come
        // back.
        stepUntil("the sync to show", () -> !sync.isEnabled() && progress.isShown());
        assertEquals(main.getString(R.string.syncing), sync.getText().toString());
        TestApp.waitFor("the sync to end", () -> sync.isEnabled() && !progress.isShown());
        assertEquals(main.getString(R.string.sync), sync.getText().toString());
    }
}
