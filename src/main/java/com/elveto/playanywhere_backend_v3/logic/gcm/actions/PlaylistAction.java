/*
 * Shows a playlist push notification and, when processed, starts playback of the referenced
 * playlist. execute reads text, title and notification_id and displays the intent from
 * createIntent, which carries all extras. process parses action_id as a playlist id, fetches its
 * tracks through QueryManager and passes them to PlaybackManager.playNow, returning false when the
 * id or the result is empty.
 */
package com.elveto.playanywhere_backend_v3.logic.gcm.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;

/**
 * Action for Playlists
 */
public class PlaylistAction extends GCMAction {

    @Override
    public void execute(Context ctx, Class<?> mainActivityClass, Bundle extras) {
        super.execute(ctx, mainActivityClass, extras);

        final String message = Utils.getString(extras, "text", "missing text msg");
        final String title = Utils.getString(extras, "title", ctx.getString(R.string.app_name));
        // The fallback "-1" yields notification id -1; non-numeric text makes Integer.parseInt
        // throw NumberFormatException.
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
        actionId = extras.getString("action_id");

        final ArrayList<Itemable> trackList;
        // Unlike the album actions, these failure paths return false without logging.
        if (actionId == null || TextUtils.isEmpty(actionId)) {
            return false;
        }

        // Only the parsed id is set on the Playlist; the other constructor arguments are null or
        // zero. For example, action_id "12" looks up playlist 12, while "x12" throws
        // NumberFormatException.
        trackList = QueryManager.getInstance().getListOfTracksDisplayByPlaylist(
                new Playlist(Long.parseLong(actionId), null, 0, 0));
        if (trackList == null || trackList.isEmpty()) {
            return false;
        }

        // Reached only with at least one track, so playNow never receives an empty list from here.
        PlaybackManager.getInstance().playNow(trackList);

        return true;
    }
}
