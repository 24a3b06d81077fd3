/*
 * Drives the scanner as the add-content page opens it, through the scan button and
 * startActivityForResult. The scan helper checks the request, builds the scanner from the
 * request's intent and types the code into each edit field. It presses each button whose text
 * matches the label, then hands the scanner's result code and data back to the main activity as
 * Android would. One test expects a trimmed code to come back with RESULT_OK and be accepted; the
 * other expects a cancel and an empty code both to return RESULT_CANCELED with no data.
 */
package com.elveto.SermonsNLIM.activities;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.fragments.AddContentFragment;
import com.elveto.SermonsNLIM.fragments.AddContentFragmentTest;
import com.elveto.SermonsNLIM.fragments.AddContentSteps;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scanner returns the code it reads (here typed) to Add content, which submits it; a cancelled scan nothing. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /** Opens the scanner from Add content's scan button, types the code and presses the button with this label. */
    private static Activity scan(MainActivity main, AddContentFragment page, String code, int button) {
        page.getView().findViewById(R.id.scan_button).performClick();
        // Each call takes the next pending for-result request, so two scans in one test get the
        // first and then the second request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        assertEquals("QR_CODE_MODE", request.intent.getStringExtra("SCAN_MODE"));
        Activity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, request.intent).setup().get();
        // The label is resolved from the scanner's own resources, so it matches the text the
        // buttons actually show.
        String label = scanner.getString(button);
        for (View view : TestApp.views(scanner.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                ((EditText) view).setText(code);
            }
        }
        for (View view : TestApp.views(scanner.getWindow().getDecorView())) {
            // contentEquals compares the button's CharSequence text directly. Every matching
            // button is clicked, not only the first.
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                view.performClick();
            }
        }
        // Pressing the button must finish the scanner; only then is its result complete to pass
        // on.
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return scanner;
    }

    @Test
    public void scannedCodeIsSubmitted() {
        MainActivity main = TestApp.returningUser();
        // The spaces around the code check that the scanner trims what was typed before returning
        // it.
        Activity scanner = scan(main, AddContentFragmentTest.codePage(main), " GRACE-SPRING ", android.R.string.ok);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("GRACE-SPRING", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
        AddContentSteps.waitForToast("Your code was accepted.");
        // The wait ends only when AddContentFragmentTest.inLibrary reports true for 11 after the
        // accepted code.
        TestApp.waitFor("the album of the code", () -> AddContentFragmentTest.inLibrary(11));
    }

    @Test
    public void cancelledOrEmptyScanReturnsNothing() {
        MainActivity main = TestApp.returningUser();
        AddContentFragment page = AddContentFragmentTest.codePage(main);
        // Both scans use the same page, in order, so the empty scan takes the second for-result
        // request.
        Activity cancelled = scan(main, page, "GRACE-SPRING", android.R.string.cancel), empty = scan(main, page, "", android.R.string.ok);
        for (Activity scanner : new Activity[]{cancelled, empty}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
            assertNull(shadowOf(scanner).getResultIntent());
        }
        Application app = RuntimeEnvironment.getApplication();
        // No coupon progress-dialog broadcast means neither scan led the app to submit a code.
        assertFalse(TestApp.broadcasts().stream().anyMatch(i -> CouponManager.CouponMessages
                .MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG.second.equals(i.getAction())));
    }
}
