/*
 * Shows a push notification that opens the app activity with the full payload attached. execute
 * reads text, title and notification_id, falling back to defaults when they are absent, and passes
 * createIntent's result to displayNotification. process takes no action and always returns true,
 * so any payload counts as handled.
 */
package com.elveto.playanywhere_backend_v3.logic.gcm.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.util.Utils;

/**
 * Action for CMPN notification
 */
public class CMPNAction extends GCMAction {

    @Override
    public void execute(Context ctx, Class<?> mainActivityClass, Bundle extras) {
        super.execute(ctx, mainActivityClass, extras);

        final String message = Utils.getString(extras, "text", "missing text msg");
        final String title = Utils.getString(extras, "title", ctx.getString(R.string.app_name));

        // An absent id becomes "-1" and thus notification id -1; non-numeric text throws
        // NumberFormatException.
        final String id = Utils.getString(extras, "notification_id", "-1");

        displayNotification(ctx, Integer.parseInt(id), title, message, createIntent(ctx, mainActivityClass, extras));
    }

    @Override
    public Intent createIntent(Context ctx, Class<?> mainActivityClass, Bundle extras) {
        final Intent intent = new Intent(ctx, checkForPushTakeover(mainActivityClass, extras));
        intent.putExtras(extras);

        return intent;
    }

    @Override
    public boolean process(Context ctx, Bundle extras) {
        return true;
    }
}
