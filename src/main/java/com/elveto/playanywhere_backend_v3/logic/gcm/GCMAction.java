/*
 * Base for push-message handlers: subclasses build the launch intent and process the payload,
 * while this class reports receipt and click events and posts the system notification. execute
 * records a receipt event and sets SEND_OPEN_EVENT in the payload bundle. onOpened later reads
 * that flag, reports one click event and then clears it. checkForPushTakeover and
 * displayNotification are helpers that pick the target activity and show a notification whose tap
 * opens it.
 */
package com.elveto.playanywhere_backend_v3.logic.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.events.EventUtils;
import com.elveto.playanywhere_backend_v3.events.MediaEvent;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

public abstract class GCMAction {

    /**
     * Exposed through getActionId; not assigned anywhere in this class.
     */
    protected String actionId;

    /**
     * Bundle keys shared by FCMManager.createIntent, processIntent and the actions.
     * SEND_OPEN_EVENT is a local flag written by execute and onOpened.
     */
    public static final class GCM_KEYS {
        public static final String ACTION_KEY = "action";
        public static final String ACTION_ID_KEY = "action_id";
        public static final String ACTION_BUTTON_TEXT = "action_button_text";
        public static final String TEXT_KEY = "text";
        public static final String TITLE_KEY = "title";
        public static final String NOTIFICATION_ID_KEY = "notification_id";
        public static final String LINK_TYPE_KEY = "link_type";
        public static final String LINK_URI_KEY = "link_uri";
        public static final String IS_NEW_KEY = "is_new";
        public static final String SEND_OPEN_EVENT = "open_event";
    }

    public abstract Intent createIntent(Context launchContext, Class<?> activity, Bundle bundle);
    public abstract boolean process(Context targetContext, Bundle remoteMessage);

    /**
     * Changes the caller's bundle: the open-event flag stays set in it for onOpened to consume.
     */
    public void execute(Context launchContext, Class<?> activity, Bundle remoteMessage) {
        remoteMessage.putBoolean(GCM_KEYS.SEND_OPEN_EVENT, true);
        // A missing notification id gives a null token, which is still passed into the receipt
        // event.
        String token = Utils.getString(remoteMessage, GCM_KEYS.NOTIFICATION_ID_KEY, null);
        //report received event
        MediaEvent event = EventUtils.createMediaEvent(MediaEvent.EventType.notification_rcpt, token);
        EventManager.getInstance().reportEvent(event, false);
        return;
    }

    /**
     * Checks if the message carries a link type and should be taken over by the push takeover activity.
     *
     * @return activity or taking over activity..
     */
    public Class<?> checkForPushTakeover(Class<?> activity, Bundle remoteMessage){
        // Only a missing link type keeps the given activity; any link type switches to the
        // takeover activity.
        if (Utils.getString(remoteMessage,GCM_KEYS.LINK_TYPE_KEY,null) != null){
            activity = Configuration.getPushTakeoverActivityClass();
        }
        return activity;
    }

    public Bundle onOpened(Bundle bundle) {
        String token = Utils.getString(bundle, GCM_KEYS.NOTIFICATION_ID_KEY, null);
        boolean needsToSendOpenEvent = bundle.getBoolean(GCM_KEYS.SEND_OPEN_EVENT, false);
        // Without the flag nothing is reported, e.g. for a bundle that never went through execute
        // or was already handled once.
        if (!needsToSendOpenEvent) {
            //EXIT
        } else {
            // The flag is cleared only after a report, so a bundle with an empty notification id
            // keeps it set and still reports nothing.
            if (token != null && !TextUtils.isEmpty(token)) {
                MediaEvent event = EventUtils.createMediaEvent(MediaEvent.EventType.notification_click, token);
                EventManager.getInstance().reportEvent(event, false);
                bundle.putBoolean(GCM_KEYS.SEND_OPEN_EVENT, false);
            }

        }
        return bundle;
    }

    public void displayNotification(Context launchContext, int notificationID, String title, String message, Intent fromIntent) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity at the top
        // instead of stacking a new one.
        fromIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using notificationID as the request code keeps pending intents separate per
        // notification. FLAG_UPDATE_CURRENT replaces the extras when an id repeats, e.g. a second
        // push with id 7 updates the first one's intent.
        PendingIntent pending = PendingIntent.getActivity(launchContext, notificationID, fromIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) launchContext.getSystemService(Context.NOTIFICATION_SERVICE);

        String notification_channel_id = "";

        String channelName = launchContext.getString(R.string.app_name);
        // The channel id is built from the app name, so all notifications posted here share one
        // channel.
        notification_channel_id = "notification_channel_pushmsg_" + channelName;;
        // Channels exist only from API 26. Creating an existing channel id again does not reset
        // the user's settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(notification_channel_id, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Build notification
        Notification notification = null;

        notification = new NotificationCompat.Builder(launchContext, notification_channel_id)
                .setContentTitle(title)
                .setContentIntent(pending)
                .setContentText(message)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setStyle(style)
                .build();

        if(notificationManager != null) {
            // Posting with the same id replaces a notification already shown instead of adding
            // another.
            notificationManager.notify(notificationID, notification);
        }
    }

    public String getActionId() {
        return actionId;
    }
}
