package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elveto.SermonsNLIM.fragments.AddContentSteps.dialog;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.row;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.text;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Redeeming spends a credit, the album becomes the consumer's and plays; the last credit leaves the section. */
@RunWith(RobolectricTestRunner.class)
public class AddContentRedeemDialogFragmentTest {
    @Rule
    public AppRule app = new AppRule();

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
        AlertDialog confirm = dialog("You have 2 credits. Use one for the sermon \"Hope That Does Not Fade\" by Pastor Ruth Adams?");
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor("the dialog closed", () -> !confirm.isShowing());
        assertEquals("2 Sermon credits", sermonTile(church));

        row(church, "Hope That Does Not Fade").findViewById(R.id.redeem_button).performClick();
        dialog("You have 2 credits").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog success = dialog("\"Hope That Does Not Fade\" is now in your library.");
        assertEquals("1 Sermon credit", sermonTile(church));
        assertEquals(View.VISIBLE, row(church, "Hope That Does Not Fade").findViewById(R.id.owned_content).getVisibility());
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the redeemed sermon playing", () -> PlaybackManager.getInstance().isPlaying()
                && "Hope That Does Not Fade".equals(PlaybackManager.getInstance().getCurrentTrack().getName()));
    }

    @Test
    public void lastCreditSpentLeavesForTheMusicSection() {
        MainActivity main = TestApp.returningUser();
        AddContentPerChurchFragment church = AddContentChoirContentsFragmentTest.choirs(main);
        AddContentChoirContentsFragment carols = AddContentChoirContentsFragmentTest.album(main, church, "Christmas Carols");
        carols.getView().findViewById(R.id.redeem_button).performClick();
        dialog("You have 1 credits. Use one for the album \"Christmas Carols\" by Grace Chapel Choir?")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog success = dialog("\"Christmas Carols\" is now in your library.");
        assertEquals(View.VISIBLE, carols.getView().findViewById(R.id.owned_content).getVisibility());
        success.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("You have used your last credit.");
        AddContentSteps.shown(main, carols, HomeScreenMusicListFragment.class);
        assertFalse(PlaybackManager.getInstance().isPlaying());

        AbsListView menu = ((LeftMainMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_content))
                .getNavListViewFragment().getListView();
        TestApp.tapRow(menu, item -> item instanceof ItemBean && "Add Content".equals(((ItemBean) item).getTitle()));
        View start = AddContentSteps.shown(main, null, AddContentInterstitialFragment.class).getView();
        assertEquals(View.GONE, start.findViewById(R.id.redeem_choir).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.redeem_sermon).getVisibility());
    }
}
