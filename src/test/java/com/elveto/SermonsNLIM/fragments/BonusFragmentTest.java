/*
 * Robolectric test that a push with the location "BonusContent" opens the bonus page. The first
 * activity is finished and the push is handed to the push listener service. The test then checks
 * the notification under the pushed id and title. Tapping it is simulated by launching
 * MainActivity with the notification's saved intent, and the page must show after the menu has
 * been rebuilt. Back then goes to the sermons list.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.logic.fcm.PushMessageListenerService;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bonus page, which a push with the location "BonusContent" opens. */
@RunWith(RobolectricTestRunner.class)
public class BonusFragmentTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * Counts the recorded broadcasts whose action is the nav-rebuilt message's action string.
     */
    private static long themeRebuilds() {
        return TestApp.broadcasts().stream()
                .filter(i -> AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_NAV_REBUILT.second.equals(i.getAction())).count();
    }

    @Test
    public void pushToTheBonusLocationOpensTheBonusPage() {
        // Finishes the first activity, so the notification tap below launches a new one.
        TestApp.returningUser().finish();
        Bundle push = new Bundle();
        push.putString("notification_id", "7");
        push.putString("action", "location");
        push.putString("action_id", "BonusContent");
        push.putString("title", "A gift for you");
        // The service receives a RemoteMessage built from these key and value pairs.
        Robolectric.buildService(PushMessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the pushed notification_id, 7.
        Notification shown = shadowOf(nm).getNotification(7);
        assertEquals("A gift for you", shadowOf(shown).getContentTitle().toString());

        // The rebuild count is read before the launch, so only a rebuild after it counts.
        long rebuilds = themeRebuilds();
        // Takes the intent saved in the notification's PendingIntent, which the notification would
        // start when tapped.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Waits for a resumed bonus page and at least one menu rebuild since launch, so the page
        // sits over the refreshed menu.
        TestApp.waitFor("the bonus page over the refreshed menu", () -> TestApp.content(main) instanceof BonusFragment
                && TestApp.content(main).isResumed() && themeRebuilds() > rebuilds);
        assertTrue(TestApp.content(main).getView().isShown());

        main.onBackPressed();
        // Back must reach the sermons list, the section the app lands on.
        TestApp.waitFor("the landing section", () -> TestApp.content(main) instanceof HomeScreenSermonsListFragment);
    }
}
