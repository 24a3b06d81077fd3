/*
 * Maps a push action_id naming an app screen to a byte code that callers read through
 * getLocationValue. process stores action_id, compares it case-insensitively against nine screen
 * names, sets the matching LocationValues code and reports whether a code is set. execute and
 * createIntent show a notification that opens the app activity with all extras, as the other
 * actions do. The code read through getLocationValue is set only by a process call that finds a
 * match.
 */
package com.elveto.playanywhere_backend_v3.logic.gcm.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.util.Utils;

/**
 * Action for Location notification
 */
public class LocationAction extends GCMAction {

    /**
     * Starts at LOCATION_NOTDEFINED (-1) and is written only inside process, when a name matches.
     */
    private byte locationValue = -1;

    /**
     * Returns -1 until process has matched a screen name.
     */
    public byte getLocationValue() {
        return locationValue;
    }

    @Override
    public void execute(Context ctx, Class<?> mainActivityClass, Bundle extras) {
        super.execute(ctx, mainActivityClass, extras);

        final String message = Utils.getString(extras, "text", "missing text msg");
        final String title = Utils.getString(extras, "title", ctx.getString(R.string.app_name));
        // An absent id falls back to "-1" and parses to -1; non-numeric text throws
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

        actionId = extras.getString("action_id");

        //Locations
        if(actionId != null && !TextUtils.isEmpty(actionId)) {
            // Comparisons ignore case, so "allsongs" and "ALLSONGS" both yield LOCATION_ALLSONGS
            // (3), while an unlisted name such as "Home" assigns nothing.
            if("BonusContent".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_BONUS;
            } else if("ForYou".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_FORYOU;
            } else if("Artists".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_ARTISTS;
            } else if("Albums".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_ALBUMS;
            } else if("Allsongs".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_ALLSONGS;
            } else if("Playlists".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_PLAYLISTS;
            }else if("calendar".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_CALENDAR;
            }else if("livestream".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_LIVESTREAM;
            }else if("Settings".equalsIgnoreCase(actionId)) {
                locationValue = LocationValues.LOCATION_SETTINGS;
            }

            // Success means the field now holds a code other than -1; when it stays at -1, control
            // falls through to the false return below.
            if(locationValue != LocationValues.LOCATION_NOTDEFINED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Byte codes for the screens, with -1 for none. The codes do not follow the order of the tests
     * in process; for example ALLSONGS is 3 and ALBUMS is 5.
     */
    public static final class LocationValues {
        public static final byte LOCATION_NOTDEFINED = -1;
        public static final byte LOCATION_BONUS = 0;
        public static final byte LOCATION_FORYOU = 1;
        public static final byte LOCATION_ARTISTS = 2;
        public static final byte LOCATION_ALLSONGS = 3;
        public static final byte LOCATION_PLAYLISTS = 4;
        public static final byte LOCATION_ALBUMS = 5;
        public static final byte LOCATION_CALENDAR = 6;
        public static final byte LOCATION_LIVESTREAM = 7;
        public static final byte LOCATION_SETTINGS = 8;

    }
}
