/*
 * Robolectric test of redeeming content codes, on the code page and in the Albums dialog. The code
 * page warns when the field is empty. An accepted code clears the field, and its album and film
 * arrive only with a later sync, so the test polls the local queries. A used code and an unknown
 * code each show their own message, keep the text in the field and grant nothing. inLibrary reads
 * the library through QueryManager, and codePage reaches the code page from the Add content menu.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.dao.MediaKinds;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.elveto.SermonsNLIM.fragments.AddContentSteps.open;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.tap;
import static com.elveto.SermonsNLIM.fragments.AddContentSteps.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A content code grants its content, which the next sync brings; a used or unknown code is refused. */
@RunWith(RobolectricTestRunner.class)
public class AddContentFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /** The code page, reached from Add content's "Enter code". */
    public static AddContentFragment codePage(MainActivity main) {
        // Opens Add content, taps its enter-code button and waits for a resumed code page.
        return tap(main, open(main).getView().findViewById(R.id.redeem_code), AddContentFragment.class);
    }

    /**
     * Counts an album as present only when QueryManager returns a non-null, non-empty track list
     * for its id.
     */
    public static boolean inLibrary(long album) {
        ArrayList<?> tracks = QueryManager.getInstance().getListOfTracksDisplayByAlbumID(album);
        return tracks != null && !tracks.isEmpty();
    }

    @Test
    public void codeGrantsItsAlbumAndFilmWithTheNextSync() {
        AddContentFragment page = codePage(TestApp.returningUser());
        EditText code = page.getView().findViewById(R.id.coupon_code);
        View submit = page.getView().findViewById(R.id.btn_submit_coupon);
        // Submitting with nothing typed must show the empty-code toast rather than sending a
        // request.
        submit.performClick();
        waitForToast("Please enter a code.");

        code.setText("grace-hope");
        submit.performClick();
        waitForToast("Your code was accepted.");
        // The field is emptied only after acceptance; a refused code stays in it.
        assertEquals("", code.getText().toString());
        // The grant is not in the library at acceptance, so the test polls until album 15 has
        // tracks and film 501 exists as a film.
        TestApp.waitFor("the album and film of the code", () -> inLibrary(15)
                && QueryManager.getInstance().getMediaItemByIdAndKind(501, MediaKinds.MEDIA_KINDID_FILM) != null);
    }

    @Test
    public void usedOrUnknownCodeIsRefusedWithItsMessage() {
        AddContentFragment page = codePage(TestApp.returningUser());
        EditText code = page.getView().findViewById(R.id.coupon_code);
        code.setText("GRACE-OLD");
        page.getView().findViewById(R.id.btn_submit_coupon).performClick();
        waitForToast("This content is no longer available.");
        code.setText("NO-SUCH-CODE");
        page.getView().findViewById(R.id.btn_submit_coupon).performClick();
        waitForToast("This content is not available.");
        // The refused code is still in the field, so the user can correct it.
        assertEquals("NO-SUCH-CODE", code.getText().toString());
        // The refused codes must not have added album 14.
        assertFalse(inLibrary(14));
    }

    @Test
    public void codeEnteredInTheAlbumsDialogAddsItsAlbumToTheList() {
        MainActivity main = TestApp.returningUser();
        Fragment albums = TestApp.openSection(main, "My Media", "Albums");
        albums.getView().findViewById(R.id.btn_add_new_album).performClick();
        // Waits for the latest dialog to be a showing AlertDialog before casting it.
        TestApp.waitFor("the code dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.coupon_code)).setText("GRACE-SPRING");
        // The test submits with BUTTON_NEGATIVE and then expects the accepted toast, so this
        // dialog puts submit on the negative slot.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForToast("Your code was accepted.");
        // Searches every view under the albums list for a TextView with the album title;
        // contentEquals compares the CharSequence without converting it.
        TestApp.waitFor("the album in the list", () -> TestApp.views(albums.getView().findViewById(R.id.home_list_view)).stream()
                .anyMatch(v -> v instanceof TextView && "Sunday Sermons: Spring".contentEquals(((TextView) v).getText())));
    }
}
