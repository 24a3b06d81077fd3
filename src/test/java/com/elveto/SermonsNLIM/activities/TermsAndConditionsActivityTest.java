/*
 * Opens TermsAndConditionsActivity directly by its intent and checks the splash, the terms text
 * and its ways out. Back sends the user to the home screen without finishing. The exit button asks
 * for confirmation, and only the positive answer finishes. OK finishes and leads to sign-up and
 * then the tutorial.
 */
package com.elveto.SermonsNLIM.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms and conditions (nothing in the app starts them: they are opened as Android would, by their intent). */
@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Clicks the exit button and returns the latest AlertDialog after checking its message. No
     * wait is made, so the dialog must be showing right after the click.
     */
    private static AlertDialog exit(TermsAndConditionsActivity terms) {
        terms.findViewById(R.id.exitButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(terms.getString(R.string.exit_from_terms_and_conditions), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void termsShowAfterTheSplashAndOkGoesOnToSignUp() {
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The splash shows first and dismisses itself, and the terms text is checked only after it
        // is gone.
        TestApp.waitFor("the end of the splash", () -> !splash.isShowing());
        assertTrue(((TextView) terms.findViewById(R.id.terms_and_conditions)).getText().toString()
                .startsWith("By using this app you agree"));
        // Back starts the home intent (ACTION_MAIN with CATEGORY_HOME) instead of finishing the
        // terms.
        terms.onBackPressed();
        Intent home = shadowOf(terms).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(terms.isFinishing());
        AlertDialog dialog = exit(terms);
        // Idling the main looper lets the negative button's dismissal take effect, and the terms
        // stay open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(terms.isFinishing());
        terms.findViewById(R.id.okButton).performClick();
        assertTrue(terms.isFinishing());
        // After OK, permissions are granted so sign-up is not held up, and since the tutorial has
        // not been seen the launch goes on to IntroActivity.
        TestApp.grantPermissions();
        TestApp.follow(SignupActivity.class);
        TestApp.follow(IntroActivity.class);
    }

    @Test
    public void exitConfirmedLeavesTheTerms() {
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        // The positive answer finishes the activity once the main looper has run the click's
        // posted work.
        exit(terms).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(terms.isFinishing());
    }
}
