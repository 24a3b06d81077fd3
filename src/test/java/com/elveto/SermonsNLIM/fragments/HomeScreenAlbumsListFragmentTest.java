/*
 * Opens the Albums list under My Media and adds albums by code and by scan. An empty code must not
 * start the coupon request, whose progress broadcast is watched for. A valid code must add a
 * fourth row and show the acceptance toast. The scan button must start BarcodeScannerActivity for
 * a result.
 */
package com.elveto.SermonsNLIM.fragments;

import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.BarcodeScannerActivity;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** All albums of the library, with the buttons that add an album by its code or a scan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class HomeScreenAlbumsListFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The broadcast action the coupon manager sends to show its progress dialog.
     */
    private static final String PROGRESS = CouponManager.CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG.second;

    @Test
    public void albumAddedByItsCodeJoinsTheList() {
        MainActivity main = TestApp.returningUser();
        ListView list = Lists.list(TestApp.openSection(main, "My Media", "Albums"), R.id.home_list_view, 3);
        Lists.row(list, "Walking in Faith");
        Lists.row(list, "Songs of Grace");

        Lists.addAlbum(main, "");
        // The condition holds at once, so this wait only gives pending work a turn before the
        // broadcasts are checked.
        TestApp.waitFor("a moment", () -> true);
        assertFalse(TestApp.broadcasts().stream().anyMatch(i -> i.getAction().equals(PROGRESS)));
        Lists.addAlbum(main, "GRACE-SPRING");
        // The list is looked up again from the current content and must reach four rows.
        Lists.list(TestApp.content(main), R.id.home_list_view, 4);
        Lists.row(list, "Sunday Sermons: Spring");
        assertTrue(ShadowToast.showedToast("Your code was accepted."));

        main.findViewById(R.id.btn_scan_new_album).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Request code 0 is the code the scan result will come back with.
        assertEquals(0, scan.requestCode);
    }
}
