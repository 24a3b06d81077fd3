package com.elveto.playanywhere_backend_v3.logic.local;

import android.database.Cursor;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.logic.database.InventoryDatabaseHelper;

/**
 * Files of the user's own device library that tracks are matched with (table local_meta).
 */
public class LocalUtil {

    /**
     * The path of the device file matched with the track (tracks.old_id = local_meta.id), or ""
     * when there is none.
     */
    public static String getLocalMediaPath(String trackId) {
        try (Cursor cursor = InventoryDatabaseHelper.getInstance(Configuration.GLOBALCONTEXT).getReadableDatabase().rawQuery(
                "SELECT local_meta.path FROM tracks JOIN local_meta ON tracks.old_id = local_meta.id WHERE tracks.id = ?",
                new String[]{trackId})) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return "";
    }
}
