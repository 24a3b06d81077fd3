/*
 * Robolectric test of the redeem confirmation and the dialog that follows it. Cancelling spends
 * nothing, and confirming lowers the credit tile and marks the row owned; tapping the success
 * dialog's positive button then plays the sermon. A second test holds the play behind a sync that
 * is still running, cancels the wait and checks that nothing plays once the sync ends. A third
 * spends the last choir credit, which moves the user to the music section and hides the choir
 * button from Add content. Syncs are tracked by counting the recorded start and finish broadcasts.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager.SyncMessages;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.elveto.SermonsNLIM.fragments.AddContentSteps.dialog;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.row;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.text;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Redeeming spends a credit, the album becomes the consumer's and plays; the last credit leaves the section. */
@RunWith(RobolectricTestRunner.class)
public class AddContentRedeemDialogFragmentTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * Reads the sermon tile, child 0 of the credit tiles, as its value and name joined by a space.
     */
    private static String sermonTile(AddContentPerChurchFragment church) {
        View tile = ((ViewGroup) church.getView().findViewById(R.id.creditsValues)).getChildAt(0);
        return text(tile, R.id.value) + " " + text(tile, R.id.name);
    }

    @Test
    public void redeemSpendsACreditAndTheSermonPlays() {
        TestApp.playMedia(60000);
        MainActivity main = TestApp.returningUser();
        AddContentPerChurchFragment church = AddContentPerChurchFragmentTest.graceChapel(main);
        row(church, "Hope That Does Not Fade").findViewById(R.id.redeem_button).performClick();
        // The confirmation names the credits held and the sermon, so the wording is matched in
        // full.
        AlertDialog confirm = dialog("You have 2 credits. Use one for the sermon \"Hope That Does Not Fade\" by Pastor Ruth Adams?");
        // The negative button cancels, so the tile must still show two credits.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor("the dialog closed", () -> !confirm.isShowing());
        assertEquals("2 Sermon credits", sermonTile(church));

        row(church, "Hope That Does Not Fade").findViewById(R.id.redeem_button).performClick();
        // dialog matches by contained words, so the start of the text is enough to find the
        // confirmation again.
        dialog("You have 2 credits").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog success = dialog("\"Hope That Does Not Fade\" is now in your library.");
        // One credit is spent, so the tile drops from 2 to 1, in the singular.
        assertEquals("1 Sermon credit", sermonTile(church));
        assertEquals(View.VISIBLE, row(church, "Hope That Does Not Fade").findViewById(R.id.owned_content).getVisibility());
        // The success dialog's positive button plays the new sermon.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the redeemed sermon playing", () -> PlaybackManager.getInstance().isPlaying()
                && "Hope That Does Not Fade".equals(PlaybackManager.getInstance().getCurrentTrack().getName()));
    }

    /**
     * Counts the recorded broadcasts whose action is the message's action string, its second part.
     */
    private static long sent(Pair<Integer, String> message) {
        return TestApp.broadcasts().stream().filter(i -> message.second.equals(i.getAction())).count();
    }

    /** Waits until no library sync runs and at least this many have ended. */
    private static void syncsOver(long count) {
        // Settled means no sync service runs, every start has a finish and at least count finishes
        // exist; for example, 2 starts and 2 finishes satisfy syncsOver(2).
        TestApp.waitFor("the syncs over", () -> !SyncManager.getInstance().isServiceRunning()
                && sent(SyncMessages.ACTION_STARTED_SYNCING_INVENTORY) == sent(SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY)
                && sent(SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY) >= count);
    }

    @Test
    public void playCanceledWhileTheSyncRunsStartsNoPlayback() {
        TestApp.playMedia(60000);
        MainActivity main = TestApp.returningUser();
        AddContentPerChurchFragment church = AddContentPerChurchFragmentTest.graceChapel(main);
        row(church, "Hope That Does Not Fade").findViewById(R.id.redeem_button).performClick();
        AlertDialog confirm = dialog("You have 2 credits");
        // Waits for two full syncs to settle before confirming, so the finish count read next is
        // stable.
        syncsOver(2);
        long synced = sent(SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY);
        // Confirming redeems; the answer starts a sync, which syncsOver then waits for, one past
        // the count read before.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog success = dialog("\"Hope That Does Not Fade\" is now in your library.");
        // The redeem's answer asks for a sync of the grant.
        syncsOver(synced + 1);

        // Another sync runs (its service's broadcasts stand for it), so the play waits for it, and the user cancels.
        main.sendBroadcast(new Intent(SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.second));
        // Play is tapped while a start broadcast has no matching finish, so the play has to wait
        // for the sync.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls every thread's stack until InventoryLightWaitingAsyncTask is inside
        // doInBackground, meaning the play is waiting on the sync.
        TestApp.waitFor("the play waiting", () -> Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().endsWith("InventoryLightWaitingAsyncTask") && "doInBackground".equals(f.getMethodName()))));
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper so the cancel is handled before the finish broadcast could release
        // the wait.
        shadowOf(Looper.getMainLooper()).idle();
        // Ends the pending sync, which would have let a wait that was not cancelled go on to play.
        main.sendBroadcast(new Intent(SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second));
        // Waits three seconds so that any late playback would have had time to start before the
        // check.
        long end = System.currentTimeMillis() + 3000;
        TestApp.waitFor("a while after the sync", () -> System.currentTimeMillis() > end);
        assertFalse(PlaybackManager.getInstance().isPlaying());
    }

    @Test
    public void lastCreditSpentLeavesForTheMusicSection() {
        MainActivity main = TestApp.returningUser();
        AddContentPerChurchFragment church = AddContentChoirContentsFragmentTest.choirs(main);
        AddContentChoirContentsFragment carols = AddContentChoirContentsFragmentTest.album(main, church, "Christmas Carols");
        carols.getView().findViewById(R.id.redeem_button).performClick();
        // The text is built from the count, so a single credit reads "1 credits".
        dialog("You have 1 credits. Use one for the album \"Christmas Carols\" by Grace Chapel Choir?")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog success = dialog("\"Christmas Carols\" is now in your library.");
        assertEquals(View.VISIBLE, carols.getView().findViewById(R.id.owned_content).getVisibility());
        // The negative button leaves without playing, and spending the last credit sends the user
        // to the music list.
        success.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("You have used your last credit.");
        AddContentSteps.shown(main, carols, HomeScreenMusicListFragment.class);
        assertFalse(PlaybackManager.getInstance().isPlaying());

        // Opens Add content again through the left menu's navigation list.
        AbsListView menu = ((LeftMainMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_content))
                .getNavListViewFragment().getListView();
        TestApp.tapRow(menu, item -> item instanceof ItemBean && "Add Content".equals(((ItemBean) item).getTitle()));
        // A null before accepts whatever Add content page is showing, since none existed to
        // compare with.
        View start = AddContentSteps.shown(main, null, AddContentInterstitialFragment.class).getView();
        // With no choir credits left the choir button is hidden, while sermon credits remain.
        assertEquals(View.GONE, start.findViewById(R.id.redeem_choir).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.redeem_sermon).getVisibility());
    }
}
