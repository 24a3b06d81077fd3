/*
 * Shows a push notification whose tap opens a store link when action_id holds one, and the app
 * otherwise. execute reads text, title and notification_id and passes createIntent's result to
 * displayNotification. createIntent chooses between a view intent on the URL and an intent for the
 * app activity carrying all extras. process does no work and always reports success.
 */
package com.elveto.playanywhere_backend_v3.logic.gcm.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.util.Utils;

/**
 * Action for Appstore notification
 */
public class AppstoreAction extends GCMAction {

    @Override
    public void execute(Context ctx, Class<?> mainActivityClass, Bundle extras) {
        super.execute(ctx, mainActivityClass, extras);

        final String message = Utils.getString(extras, "text", "missing text msg");
        final String title = Utils.getString(extras, "title", ctx.getString(R.string.app_name));

        // A missing id becomes "-1" and parses to -1; non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
        final String id = Utils.getString(extras, "notification_id", "-1");

        displayNotification(ctx, Integer.parseInt(id), title, message, createIntent(ctx, mainActivityClass, extras));
    }

    @Override
    public Intent createIntent(Context ctx, Class<?> mainActivityClass, Bundle extras) {

        // The action id carries the store URL to open
        String url = extras.getString("action_id");

        if (url == null || TextUtils.isEmpty(url)) {
            final Intent intent = new Intent(ctx, checkForPushTakeover(mainActivityClass, extras));
            intent.putExtras(extras);

            return intent;
        } else {
            // This view intent carries none of the extras and skips checkForPushTakeover, so the
            // handler receives only the URL.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }

    @Override
    public boolean process(Context ctx, Bundle extras) {
        return true;
    }
}
