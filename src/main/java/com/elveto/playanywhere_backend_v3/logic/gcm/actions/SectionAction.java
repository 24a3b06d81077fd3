/*
 * Maps a push action_id naming an app section to a byte code that callers read through
 * getSectionValue. process stores action_id, compares it case-insensitively against six section
 * names, sets the matching SectionValues code and reports whether a code is set. execute and
 * createIntent show a notification that opens the app activity with the whole payload attached.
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
 * Action for Section notification
 */
public class SectionAction extends GCMAction {

    /**
     * Starts at SECTION_NOTDEFINED (-1) and changes only when process matches a name.
     */
    private byte sectionValue = -1;

    /**
     * Returns -1 until process has matched a section name.
     */
    public byte getSectionValue() {
        return sectionValue;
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

        //Sections
        if(actionId != null && !TextUtils.isEmpty(actionId)) {
            // Case is ignored, so "forYou" gives SECTION_FORYOU (1). Only six names are recognised
            // here, so "calendar", "livestream" and "Settings" assign nothing.
            if("BonusContent".equalsIgnoreCase(actionId)) {
                sectionValue = SectionValues.SECTION_BONUS;
            } else if("ForYou".equalsIgnoreCase(actionId)) {
                sectionValue = SectionValues.SECTION_FORYOU;
            } else if("Artists".equalsIgnoreCase(actionId)) {
                sectionValue = SectionValues.SECTION_ARTISTS;
            } else if("Albums".equalsIgnoreCase(actionId)) {
                sectionValue = SectionValues.SECTION_ALBUMS;
            } else if("Allsongs".equalsIgnoreCase(actionId)) {
                sectionValue = SectionValues.SECTION_ALLSONGS;
            } else if("Playlists".equalsIgnoreCase(actionId)) {
                sectionValue = SectionValues.SECTION_PLAYLISTS;
            }

            // A code other than -1 means success; with the field still at -1, control reaches the
            // false return below.
            if(sectionValue != SectionValues.SECTION_NOTDEFINED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Byte codes for the sections, with -1 for none. ALLSONGS (3) and ALBUMS (5) do not follow the
     * order in which process tests the names.
     */
    public static final class SectionValues {
        public static final byte SECTION_NOTDEFINED = -1;
        public static final byte SECTION_BONUS = 0;
        public static final byte SECTION_FORYOU = 1;
        public static final byte SECTION_ARTISTS = 2;
        public static final byte SECTION_ALLSONGS = 3;
        public static final byte SECTION_PLAYLISTS = 4;
        public static final byte SECTION_ALBUMS = 5;
    }
}
