/*
 * Feeds data bundles to PushMessageListenerService as Firebase would, then inspects the
 * notifications it posts and the receipts the app reports. push builds the bundle, runs it through
 * a freshly created service, and returns the notification posted under the bundle's
 * notification_id. tap fires that notification's content intent. pushEvents flushes the app's
 * pending events and then collects the ids the server received for one event type. These static
 * helpers are also used by GCMActionTest.
 */
package com.elveto.playanywhere_backend_v3.logic.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.activities.RichPushActivity;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.stubserver.StubServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push that Firebase delivers shows as a notification that opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageListenerServiceTest {
    @Rule
    public AppRule app = new AppRule();

    /** Delivers a push with these data (key, value, ...) to the app's messaging service, as Firebase does. */
    public static Notification push(String... data) {
        Bundle bundle = new Bundle();
        // Arguments are read as key/value pairs: push("a", "1", "b", "2") stores a=1 and b=2. An
        // odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // The service goes through create, one message, and destroy, so each push gets a fresh
        // instance.
        ServiceController<PushMessageListenerService> service = Robolectric.buildService(PushMessageListenerService.class).create();
        service.get().onMessageReceived(new RemoteMessage(bundle));
        service.destroy();
        // A push without notification_id is looked up under -1; the third push in the test below
        // has none and adds no notification.
        return shadowOf(notifications()).getNotification(Integer.parseInt(bundle.getString("notification_id", "-1")));
    }

    /** The user taps the notification. */
    public static void tap(Notification notification) {
        try {
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The checked cancellation is rethrown as an AssertionError so that a failed tap fails
            // the test.
            throw new AssertionError(e);
        }
    }

    public static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The notification ids, sorted, of the push events of this type that the server has received, once the app has
     * sent what it holds (as its flush timer does).
     */
    public static List<String> pushEvents(StubServer server, String type) {
        // Flushing first sends events the app still buffers, so the server's list is complete at
        // this point.
        EventManager.getInstance().flushEvents();
        List<String> ids = new ArrayList<>();
        for (Map m : server.received()) {
            if ("MediaEvent.py".equals(m.get("ws"))) {
                // Each MediaEvent.py request carries an event_data_arr; every entry of the wanted
                // type contributes its media_id, which the test below matches against notification
                // ids.
                for (Map e : (List<Map>) ((Map) m.get("event")).get("event_data_arr")) {
                    if (type.equals(e.get("event_type"))) {
                        ids.add((String) e.get("media_id"));
                    }
                }
            }
        }
        // Sorting makes the result independent of the order in which events arrived, so it can be
        // compared with List.of("7", "8").
        Collections.sort(ids);
        return ids;
    }

    private static Intent opens(Notification notification) {
        // Returns the Intent held inside the PendingIntent, which tells which activity a tap would
        // open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushesShowNotificationsThatOpenWhatTheyName() {
        TestApp.signIn();
        Notification album = push("notification_id", "7", "action", "album", "action_id", "10", "title", "New series",
                "text", "Walking in Faith is here");
        Notification rich = push("notification_id", "8", "link_type", "ext_html", "link_uri", StubServer.BASE + "/media/page.html",
                "text", "See what is on");
        // This push has no notification_id, and the count of 2 below shows it posts nothing.
        push("action", "album", "action_id", "10", "title", "No id");

        assertEquals(2, shadowOf(notifications()).size());
        assertEquals("New series", album.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Walking in Faith is here", album.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opens(album).getComponent().getClassName());
        assertEquals("10", opens(album).getStringExtra("action_id"));
        assertTrue(opens(album).getBooleanExtra("open_event", false));
        // The rich push sets no title, so the app name is shown instead.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                rich.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(RichPushActivity.class.getName(), opens(rich).getComponent().getClassName());
        // Only the two pushes with ids, 7 and 8, must produce receipts; polling covers the
        // asynchronous reporting.
        TestApp.waitFor("the receipts", () -> pushEvents(app.server(), "notification_rcpt").equals(List.of("7", "8")));
        TestApp.waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
    }
}
