/*
 * Turns a push whose action_id is a web address into a notification. process stores action_id and
 * accepts the push only when it is non-empty. execute takes the notification's title, text and id
 * from the extras, and createIntent supplies the tap intent that views the address.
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
 * Action for external URL notification: action_id is a web address opened in the browser.
 */
public class Url_Ext_Action extends GCMAction {

    @Override
    public void execute(Context ctx, Class<?> mainActivityClass, Bundle extras) {
        super.execute(ctx, mainActivityClass, extras);

        // Missing text falls back to a fixed string, and a missing title falls back to the app's
        // name.
        final String message = Utils.getString(extras, "text", "missing text msg");
        final String title = Utils.getString(extras, "title", ctx.getString(R.string.app_name));
        final String id = Utils.getString(extras, "notification_id", "-1");

        // notification_id must hold a decimal integer; Integer.parseInt throws
        // NumberFormatException on anything else.
        displayNotification(ctx, Integer.parseInt(id), title, message, createIntent(ctx, mainActivityClass, extras));
    }

    @Override
    public Intent createIntent(Context ctx, Class<?> mainActivityClass, Bundle extras) {
        String url = extras.getString("action_id");

        // Without a URL it falls back to the in-app activity with every extra attached.
        if (TextUtils.isEmpty(url)) {
            final Intent intent = new Intent(ctx, checkForPushTakeover(mainActivityClass, extras));
            intent.putExtras(extras);

            return intent;
        }
        // ACTION_VIEW hands the address, after Utils.validateHttpUrl, to whichever app handles it,
        // usually the browser.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.validateHttpUrl(url)));
    }

    @Override
    public boolean process(Context ctx, Bundle extras) {
        actionId = extras.getString("action_id");

        return !TextUtils.isEmpty(actionId);
    }
}
