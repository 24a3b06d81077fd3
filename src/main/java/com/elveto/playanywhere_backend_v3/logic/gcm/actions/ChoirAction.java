/*
 * Turns a choir push message into a notification and, when processed, into immediate playback of
 * the referenced album. execute reads text, title and notification_id, picks the push-takeover
 * activity when link_type is present, and shows the intent from createIntent. process treats
 * action_id as an album id, fetches that album's tracks from QueryManager and hands them to
 * PlaybackManager.playNow, returning false when the id or the track list is empty.
 */
package com.elveto.playanywhere_backend_v3.logic.gcm.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Album;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;

/**
 * Action for Choir notification
 */
public class ChoirAction extends GCMAction {

    private static final String TAG = "ChoirAction";

    @Override
    public void execute(Context ctx, Class<?> mainActivityClass, Bundle extras) {
        super.execute(ctx, mainActivityClass, extras);

        final String message = Utils.getString(extras, "text", "missing text msg");
        final String title = Utils.getString(extras, "title", ctx.getString(R.string.app_name));
        // With no id the fallback "-1" parses to -1; any non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        final String id = Utils.getString(extras, "notification_id", "-1");
        Class<?> targetActivity;

        // The presence of link_type alone decides the target: any value selects Configuration's
        // push-takeover activity, and absence keeps mainActivityClass.
        if (Utils.getString(extras, "link_type", null) != null) {
            targetActivity = Configuration.getPushTakeoverActivityClass();
        } else {
            targetActivity = mainActivityClass;
        }

        displayNotification(ctx, Integer.parseInt(id), title, message, createIntent(ctx, targetActivity, extras));
    }

    @Override
    public Intent createIntent(Context ctx, Class<?> mainActivityClass, Bundle extras) {

        // putExtras copies the full payload onto the intent, so the opened screen can read the
        // same keys.
        final Intent intent = new Intent(ctx, checkForPushTakeover(mainActivityClass, extras));
        intent.putExtras(extras);

        return intent;
    }

    @Override
    public boolean process(Context ctx, Bundle extras) {
        actionId = extras.getString("action_id");
        final ArrayList<Itemable> trackList;

        if (actionId == null || TextUtils.isEmpty(actionId)) {
            Logger.log(TAG, "Empty actionId!");
            return false;
        }

        // Only the parsed id is meaningful; the other Album constructor arguments are null or
        // zero. For example, action_id "42" queries album 42, while "abc" throws
        // NumberFormatException.
        trackList = QueryManager.getInstance().getListOfTracksDisplayByAlbum(
                new Album(Long.parseLong(actionId), null, 0L, null, 0L, 0L, 0, 0L));
        // Returning here skips playNow, so an unknown or empty album leaves playback unchanged.
        if (trackList == null || trackList.isEmpty()) {
            Logger.log(TAG, "Empty album contents or missing album!");
            return false;
        }

        PlaybackManager.getInstance().playNow(trackList);
        return true;
    }
}
