/*
 * Checks how the back button leaves MainActivity: the first back opens the left menu, the second
 * asks in an exit dialog, and only a positive answer finishes the activity and starts a home
 * intent. A nav_calendar event recorded while offline has still not reached the server after a
 * negative answer, but does arrive once the app is left.
 */
package com.elveto.SermonsNLIM.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.HomeScreenCalendarFragment;
import com.elveto.SermonsNLIM.fragments.MenuSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaving the app from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationDataExitTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void backOnTheMainScreenAsksBeforeLeavingTheApp() {
        MainActivity main = MenuSteps.mainScreen();
        // Calendar is opened while offline, so its nav_calendar event is not on the server
        // afterwards; going back online before pressing back lets the event be sent later.
        MenuSteps.online(false);
        MenuSteps.tap(MenuSteps.openMenu(main), "Calendar");
        TestApp.waitFor("the calendar", () -> MenuSteps.content(main) instanceof HomeScreenCalendarFragment);
        MenuSteps.online(true);

        main.onBackPressed();
        TestApp.waitFor("the left menu", () -> main.getSlidingMenu().isMenuShowing());
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit), shadowOf(exit).getTitle().toString());
        // On the negative answer the dialog closes, the activity stays, and the event is still
        // missing from the server although the app is back online.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitFor("the dialog to close", () -> !exit.isShowing());
        assertFalse(main.isFinishing());
        assertTrue(MenuSteps.events(app.server().received(), "nav_calendar").isEmpty());

        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor("the main screen to close", main::isFinishing);
        // Leaving starts an intent in the HOME category, and only after that does the stored event
        // reach the server.
        Intent home = MenuSteps.started();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        TestApp.waitFor("the stored event", () -> !MenuSteps.events(app.server().received(), "nav_calendar").isEmpty());
    }
}
