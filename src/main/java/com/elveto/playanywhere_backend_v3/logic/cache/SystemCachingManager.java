/*
 * Tracks cached tracks through two columns of the track table: track_state and last_played, which
 * holds Unix seconds cast to int. insert sets track_state to 1 and stamps the time, and touch
 * refreshes the time. lruRemove selects the track with state 1 and the oldest timestamp. remove
 * deletes a cached or locked track's file through DiskManager, then resets both columns to 0.
 */
package com.elveto.playanywhere_backend_v3.logic.cache;

import android.util.Log;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.DiskManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.ArrayList;

public class SystemCachingManager {
    private static final String TAG = "SystemCachingManager";
    private DatabaseManager mDatabaseManager;
    private DiskManager mDiskManager;

    public static final long UNAVAILABLE_ID = -1;

    public SystemCachingManager(DatabaseManager databaseManager, DiskManager diskManager) {
        this.mDatabaseManager = databaseManager;
        this.mDiskManager = diskManager;
    }

    /**
     * Items that are not Track instances are ignored. The passed object is written as it is,
     * without being reloaded.
     */
    public void insert(Itemable item) {
        if (item == null || !(item instanceof Track)) {
            return;
        }

        Track track = (Track) item;
        track.setTrackState(1);
        track.setLastPlayed((int) (System.currentTimeMillis() / 1000));
        mDatabaseManager.update(track);
    }

    public void touch(Itemable item) {
        if (item == null || !(item instanceof Track)) {
            return;
        }

        touch(item.getPrimaryId());
    }

    /**
     * Reloads the track by id and refreshes only last_played. An unknown id does nothing.
     */
    public void touch(long id) {
        ArrayList<Itemable> items = mDatabaseManager.query(new Track(), "id = " + id, null);
        if (items != null && !items.isEmpty()) {
            Track track = (Track) items.get(0);
            int time = (int) (System.currentTimeMillis() / 1000);
            track.setLastPlayed(time);
            mDatabaseManager.update(track);
            Log.i(TAG, "Touch - Track date set - " + time);
        }
    }

    /**
     * The order clause has no direction, so ascending order puts the least recently played track
     * first. Only that one track is tried: if its removal fails, null is returned even when other
     * candidates exist.
     */
    public Track lruRemove() {
        ArrayList<Itemable> items = mDatabaseManager.query(new Track(), "track_state = 1", "last_played");
        if (items != null && !items.isEmpty()) {
            return remove((Track) items.get(0));
        } else {
            return null;
        }
    }

    public Track remove(Itemable item) {
        if (item == null) {
            return null;
        }
        return remove(item.getPrimaryId());
    }

    /**
     * Returns the track only after resetting its state, which happens when the file delete
     * succeeds or when it fails because the file is already gone. A failed delete with the file
     * still present, or a track that is neither cached nor locked, leaves the row untouched and
     * returns null.
     */
    public Track remove(long id) {
        Track track = null;
        ArrayList<Itemable> items = mDatabaseManager.query(new Track(), "id = " + id, null);
        if (items != null && !items.isEmpty()) {
            track = (Track) items.get(0);
            if (track.isCached() || track.isLocked()) {
                if (mDiskManager.deleteTrack(id)) {
                    Logger.log(TAG, "SUCCESS to delete: " + track);
                    dropCachedOrLockedState(track);
                    return track;
                } else {
                    if (!mDiskManager.isTrackFileExist(id)) {
                        Logger.log(TAG, "ALREADY MISSING to delete: " + track);
                        dropCachedOrLockedState(track);
                        return track;
                    } else {
                        Logger.log(TAG, "FAILED to delete: " + track);
                    }
                }
            } else {
                Logger.log(TAG, track + " isn't locked or cached");
            }
        }
        return null;
    }

    /**
     * Setting track_state to 0 takes the track out of lruRemove's track_state = 1 query.
     */
    private void dropCachedOrLockedState(final Track track) {
        track.setLastPlayed(0);
        track.setTrackState(0);
        mDatabaseManager.update(track);
    }
}
