/*
 * Chooses which item should be downloaded next and keeps the download-queue table in step with the
 * results. peek() tries sources in a fixed order: table rows ordered by timestamp, then the next
 * and previous neighbours set by preCache, then playing-queue tracks scanned outward from the
 * current position, and finally playlist or artist-album tracks when auto-download Wi-Fi mode is
 * on and Wi-Fi is connected. Callers report each outcome through poll() or retry(). mRetryMap
 * holds primary ids already checked, polled or retried since the last preCache, and the neighbour
 * and playing-queue peeks skip those ids. mHeapRetryMap keeps in-memory retry entries for items
 * that have no table row.
 */
package com.elveto.playanywhere_backend_v3.logic.cache;

import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;
import android.util.SparseArray;

import com.elveto.playanywhere_backend_v3.dao.DownloadQueue;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadQueueReceiver {
    private static final String TAG = "TrackQueueReceiver";
    /**
     * Sentinel with id -1 and kind -1 that is returned when nothing qualifies. Callers compare
     * against it by reference, so a distinct DownloadQueue with the same values does not count as
     * empty.
     */
    public static final DownloadQueue EMPTY_ID = new DownloadQueue(-1L, -1);

    private DownloadQueue mNextCacheItem = EMPTY_ID;
    private DownloadQueue mPrevCacheItem = EMPTY_ID;

    private ArrayList<Itemable> mQueue = null;
    private int mPosition = -1;
    /**
     * Distance from mPosition for the playing-queue scan. It starts at 2, grows as
     * playingQueuePeek moves outward, and only preCache resets it.
     */
    private int mCacheOffset = 2;

    /**
     * Keyed by primary id alone, so an item's kind is ignored here. preCache clears it.
     */
    private HashMap<Long, Boolean> mRetryMap = new HashMap<>();
    /**
     * Keyed by getHeapRetryMapKey. It holds DownloadQueue objects whose retry state lives only in
     * memory because no table row was found for them.
     */
    private SparseArray<DownloadQueue> mHeapRetryMap = new SparseArray<>();

    private DatabaseManager mDatabaseManager;

    private boolean mAutoDownloadWifiMode;

    public DownloadQueueReceiver(DatabaseManager databaseManager, boolean autoDownloadWifiMode) {
        this.mDatabaseManager = databaseManager;
        this.mAutoDownloadWifiMode = autoDownloadWifiMode;
    }
    
    /**
     * Inserts a row for the item's id and kind and returns true when the insert result is
     * non-negative. A null item, kind -1 or a constraint failure returns false; the constraint
     * failure is logged instead of thrown.
     */
    public boolean add(Itemable item) {
        if (item == null || item.getQueueKind() == -1) {
            return false;
        }
        boolean rc = false;
        DownloadQueue download = new DownloadQueue(item.getPrimaryId(), item.getQueueKind());

        try {
            rc = mDatabaseManager.insert(download) >= 0;
        } catch (SQLiteConstraintException e) {
            Log.i(TAG, "Insert constraint failure on item(duplicate entry?) - "
                    + item.getName() + " - " + item.getPrimaryId());
        }
        return rc;

    }

    /**
     * The primary id is contentId.hashCode(). A row is inserted only when a query for that id and
     * kind finds nothing, so an existing entry makes this return false.
     */
    public boolean add(String contentId, int kind) {
        if (contentId == null || contentId.length() < 1) {
            return false;
        }
        boolean rc = false;
        DownloadQueue download = new DownloadQueue(contentId.hashCode(), kind, contentId);
        try {
            ArrayList<Itemable> items = mDatabaseManager.query(download, "id = "
                    + download.getPrimaryId() + " AND "
                    + "kind = " + kind, null);
            if (items == null || items.size() == 0) {
                rc = mDatabaseManager.insert(download) >= 0;
            }
        } catch (SQLiteConstraintException e) {
            Log.i(TAG, "Insert constraint failure on item(duplicate entry?) - " + contentId);
        }
        return rc;
    }

    /**
     * Drops any in-memory retry entry before deleting the row, and returns true only when exactly
     * one row was deleted.
     */
    public boolean remove(Itemable item) {
        if (item == null || item.getQueueKind() == -1) {
            return false;
        }
        boolean rc = false;
        mHeapRetryMap.remove(getHeapRetryMapKey(item));
        DownloadQueue download = new DownloadQueue(item.getPrimaryId(), item.getQueueKind());
        rc = mDatabaseManager.delete(download) == 1;

        return rc;
    }

    /**
     * Starts a new caching round. A null neighbour becomes EMPTY_ID, the queue reference and
     * position are stored, the scan offset goes back to 2, and every id in mRetryMap is forgotten,
     * so previously skipped items become eligible again.
     */
    public void preCache(Itemable nextItem, Itemable prevItem, ArrayList<Itemable> queue, int position) {
        if (nextItem == null) {
            mNextCacheItem = EMPTY_ID;
        } else {
            mNextCacheItem = new DownloadQueue(nextItem.getPrimaryId(), nextItem.getQueueKind());
        }

        if (prevItem == null) {
            mPrevCacheItem = EMPTY_ID;
        } else {
            mPrevCacheItem = new DownloadQueue(prevItem.getPrimaryId(), prevItem.getQueueKind());
        }

        this.mQueue = queue;
        this.mPosition = position;
        mCacheOffset = 2;
        mRetryMap.clear();
    }

    public void clearNextCache() {
        mNextCacheItem = EMPTY_ID;
    }

    public void clearPrevCache() {
        mPrevCacheItem = EMPTY_ID;
    }


    /**
     * Reads all queue rows ordered by timestamp. It returns the first row that has never been
     * retried (getNumOfRetries() <= 0), or whose checkRetryAllowed() gives RetryValid or
     * RetryBecameValid. Rows with any other code are skipped, and EMPTY_ID is returned when no row
     * qualifies.
     */
    private Itemable queuePeek() {
        ArrayList<Itemable> items = mDatabaseManager.query(new DownloadQueue(), null, "timestamp");
        Itemable item;
        if (items != null && !items.isEmpty()) {
            DownloadQueue downloadQueue;
            DownloadQueue.CheckRetryDownloadCode retryDownloadAllowed;
            for (Itemable cacheItem : items) {
                if (!(cacheItem instanceof DownloadQueue)) {
                    continue;
                }
                item = cacheItem;
                downloadQueue = (DownloadQueue) item;
                if (downloadQueue.getNumOfRetries() <= 0) {
                    Log.d(TAG, "peek - " + item.getName() + " - " + item.getPrimaryId());
                    return item;
                } else {
                    retryDownloadAllowed = downloadQueue.checkRetryAllowed();
                    if (retryDownloadAllowed == DownloadQueue.CheckRetryDownloadCode.RetryValid
                            || retryDownloadAllowed == DownloadQueue.CheckRetryDownloadCode.RetryBecameValid) {
                        Log.d(TAG, "peek valid retry - " + item.getName() + " - " + item.getPrimaryId());
                        // A RetryBecameValid result is written back so that the stored row
                        // reflects the changed retry state.
                        if (retryDownloadAllowed == DownloadQueue.CheckRetryDownloadCode.RetryBecameValid) {
                            mDatabaseManager.update(downloadQueue);
                        }
                        return item;
                    } else {
                        Log.d(TAG, "peek FORBIDDEN retry - " + item.getName() + " - " + item.getPrimaryId());
                    }
                }
            }
        }
        return EMPTY_ID;
    }

    private Itemable nextPeek() {
        // The neighbour is offered only while its id is absent from mRetryMap. prevPeek applies
        // the same rule to the previous neighbour.
        if (mNextCacheItem != EMPTY_ID) {
            if (!mRetryMap.containsKey(mNextCacheItem.getPrimaryId())) {
                return mNextCacheItem;
            }
        }
        return EMPTY_ID;
    }

    private Itemable prevPeek() {
        if (mPrevCacheItem != EMPTY_ID) {
            if (!mRetryMap.containsKey(mPrevCacheItem.getPrimaryId())) {
                return mPrevCacheItem;
            }
        }
        return EMPTY_ID;
    }

    /**
     * Alternates forward and backward from mPosition by mCacheOffset and returns a new
     * DownloadQueue for the first track that is not playable offline and not in mRetryMap. For
     * example, position 5 with offset 2 checks index 7 then 3, and offset 3 then checks 8 then 2.
     * Each side stops once its index leaves the list, and the loop ends when both sides have
     * stopped. Entries are cast to TrackDisplay.
     */
    private Itemable playingQueuePeek() {
        TrackDisplay trackDisplay;
        DownloadQueue ret;

        if (mQueue == null || mQueue.isEmpty()) {
            return EMPTY_ID;
        }

        boolean finishForward = false;
        boolean finishBackward = false;

        while (!finishForward || !finishBackward) {
            int index = mPosition + mCacheOffset;
            if (index >= 0 && index < mQueue.size()) {
                trackDisplay = (TrackDisplay) mQueue.get(index);
                if (!trackDisplay.isPlayableOffline()) {
                    if (!mRetryMap.containsKey(trackDisplay.getPrimaryId())) {
                        ret = new DownloadQueue(trackDisplay.getPrimaryId(), trackDisplay.getQueueKind());
                        // Returning leaves mCacheOffset unchanged, so the next call examines this
                        // index again. peek passes the result through checkInDatabase, which puts
                        // the id in mRetryMap, so the track is skipped on that next call.
                        return ret;
                    }
                }
            } else {
                finishForward = true;
            }

            index = mPosition - mCacheOffset;
            if (index >= 0 && index < mQueue.size()) {
                trackDisplay = (TrackDisplay) mQueue.get(index);
                if (!trackDisplay.isPlayableOffline()) {
                    if (!mRetryMap.containsKey(trackDisplay.getPrimaryId())) {
                        ret = new DownloadQueue(trackDisplay.getPrimaryId(), trackDisplay.getQueueKind());
                        return ret;
                    }
                }
            } else {
                finishBackward = true;
            }
            // The offset grows only after both sides at the current distance have produced
            // nothing.
            mCacheOffset++;
        }

        return EMPTY_ID;
    }

    /**
     * Takes candidates from the playlist ordering and falls back to the artist-album ordering when
     * that result is null or empty. The same one-element numOfCurrent array is passed to whichever
     * query runs.
     */
    private Itemable autoWifiPeek(boolean isSingleTracks) {
        ArrayList<Itemable> items;
        int[] numOfCurrent = new int[1];
        numOfCurrent[0] = 0;
        if (isSingleTracks) {
            items = QueryManager.getInstance().getSingleTrackDisplayByOrderPlaylist(numOfCurrent);
        } else {
            items = QueryManager.getInstance().getTracksDisplayByOrderPlaylist(numOfCurrent);
        }

        if (items == null || items.isEmpty()) {
            if (isSingleTracks) {
                items = QueryManager.getInstance().getSingleTrackDisplayByOrderArtistAlbums(numOfCurrent);
            } else {
                items = QueryManager.getInstance().getTracksDisplayByOrderArtistAlbums(numOfCurrent);
            }

            if (items == null || items.isEmpty()) {
                return EMPTY_ID;
            }
        }

        Itemable item;
        Itemable i;
        // Single-track mode uses only the first item. EMPTY_ID is itself a DownloadQueue, so a
        // rejected result from peekCheckDatabaseAndHeap passes straight through as EMPTY_ID. Any
        // result that is not a queue entry is wrapped in a new DownloadQueue.
        if (isSingleTracks) {
            item = items.get(0);
            i = peekCheckDatabaseAndHeap(item);
            if (i instanceof DownloadQueue) {
                return i;
            } else {
                return new DownloadQueue(item.getPrimaryId(), item.getQueueKind());
            }
        } else {
            // Multi-track mode discards the first entry, then returns the first remaining entry
            // that peekCheckDatabaseAndHeap does not reject.
            items.remove(0);
            if (items.isEmpty()) {
                return EMPTY_ID;
            }

            for (Itemable it : items) {
                i = peekCheckDatabaseAndHeap(it);
                if (i == EMPTY_ID) {
                    continue;
                }
                if (i instanceof DownloadQueue) {
                    return i;
                } else {
                    return new DownloadQueue(it.getPrimaryId(), it.getQueueKind());
                }
            }
            return EMPTY_ID;
        }
    }

    /**
     * Stops at the first source that yields something other than EMPTY_ID. Playing-queue and
     * auto-Wi-Fi candidates are also checked against the table and the heap, so stored retry
     * limits apply to them. Table and neighbour results are returned as found. Nothing is removed
     * here; the caller follows up with poll or retry.
     */
    public Itemable peek() {
        Itemable item = EMPTY_ID;

        item = queuePeek();
        if (item != EMPTY_ID) {
            return item;
        }
        item = nextPeek();
        if (item != EMPTY_ID) {
            return item;
        }
        item = prevPeek();
        if (item != EMPTY_ID) {
            return item;
        }

        item = playingQueuePeek();
        if (item != EMPTY_ID) {
            item = peekCheckDatabaseAndHeap(item);
            if (item != EMPTY_ID) {
                return item;
            }
        }

        if (mAutoDownloadWifiMode) {
            // The Wi-Fi source is consulted only when the mode flag is set and
            // Utils.isWifiConnected() is true.
            if (Utils.isWifiConnected()) {
                item = checkAutoWifiPeek();
                if (item != EMPTY_ID) {
                    return item;
                }
            }
        }

        return EMPTY_ID;
    }

    /**
     * Tries the single-track candidate first and the multi-track candidate second. Each candidate
     * passes through peekCheckDatabaseAndHeap once more.
     */
    private Itemable checkAutoWifiPeek() {
        Itemable item = EMPTY_ID;

        item = autoWifiPeek(true);
        if (item != EMPTY_ID) {
            item = peekCheckDatabaseAndHeap(item);
            if (item != EMPTY_ID) {
                return item;
            }
        }

        item = autoWifiPeek(false);
        if (item != EMPTY_ID) {
            item = peekCheckDatabaseAndHeap(item);
            if (item != EMPTY_ID) {
                return item;
            }
        }

        return EMPTY_ID;
    }

    /**
     * An in-memory heap entry takes precedence: the result is EMPTY_ID if its check is
     * RetryForbidden, otherwise the heap entry itself. Without a heap entry, checkInDatabase
     * substitutes the table row if one exists. A DownloadQueue with no row is stored in
     * mHeapRetryMap, so later retry() calls update it in memory. The resulting entry is accepted
     * on RetryValid, accepted and written back on RetryBecameValid, and rejected on any other
     * code. Items that are not queue entries pass through unchanged.
     */
    private Itemable peekCheckDatabaseAndHeap(Itemable item) {
        Itemable dbItem = mHeapRetryMap.get(getHeapRetryMapKey(item));
        if (dbItem != null) {
            DownloadQueue downloadQueue = (DownloadQueue) dbItem;
            if (downloadQueue.checkRetryAllowed() == DownloadQueue.CheckRetryDownloadCode.RetryForbidden) {
                return EMPTY_ID;
            } else {
                return downloadQueue;
            }
        }

        Itemable dbResult = checkInDatabase(item);

        if (dbResult == item && item instanceof DownloadQueue) {
            DownloadQueue downloadQueue = (DownloadQueue) item;
            mHeapRetryMap.put(getHeapRetryMapKey(item), downloadQueue);
        } else {
            item = dbResult;
        }

        if (item instanceof DownloadQueue) {
            DownloadQueue downloadQueue = (DownloadQueue) item;
            DownloadQueue.CheckRetryDownloadCode code = downloadQueue.checkRetryAllowed();
            if (code == DownloadQueue.CheckRetryDownloadCode.RetryValid) {
                return item;
            } else if (code == DownloadQueue.CheckRetryDownloadCode.RetryBecameValid) {
                mDatabaseManager.update(item);
                return item;
            } else {
                return EMPTY_ID;
            }
        } else {
            return item;
        }
    }

    /**
     * Marks the id in mRetryMap first, so later peeks skip it even when nothing is deleted. A
     * match with the next or previous neighbour only clears that slot and returns EMPTY_ID.
     * Otherwise the heap entry and the table row are removed, and the item is returned only when
     * delete reports exactly one row.
     */
    public Itemable poll(Itemable item) {
            if (item == null || item.getQueueKind() == -1) {
                return EMPTY_ID;
            }

            mRetryMap.put(item.getPrimaryId(), true);

            if (isItemStoredInNextCache(item)) {
                clearNextCache();
                return EMPTY_ID;
            }
            if (isItemStoredInPrevCache(item)) {
                clearPrevCache();
                return EMPTY_ID;
            }

            mHeapRetryMap.remove(getHeapRetryMapKey(item));

            DownloadQueue download = new DownloadQueue(item.getPrimaryId(), item.getQueueKind());
            if (mDatabaseManager.delete(download) == 1) {
                return item;
            } else {
                return EMPTY_ID;
            }
    }

    /**
     * Matches on both id and kind. EMPTY_ID has kind -1, which poll rejects before calling this,
     * so a cleared slot never matches.
     */
    private boolean isItemStoredInNextCache(Itemable item) {
        return item != null && mNextCacheItem.getPrimaryId() == item.getPrimaryId() && mNextCacheItem.
                getKind() == item.getQueueKind();
    }

    private boolean isItemStoredInPrevCache(Itemable item) {
        return item != null && mPrevCacheItem.getPrimaryId() == item.getPrimaryId() && mPrevCacheItem.
                getKind() == item.getQueueKind();
    }

    /**
     * Records a failed attempt and marks the id as used. With a heap entry, retry() is applied in
     * memory only and true is returned. Otherwise the first table row with that id and kind gets
     * retry() and is updated; the result is true when the update affects at least one row, and
     * false when no row exists.
     */
    public boolean retry(Itemable item) {
        if (item == null || item.getQueueKind() == -1) {
            return false;
        }
        boolean rc = false;

        mRetryMap.put(item.getPrimaryId(), true);

        DownloadQueue downloadQueue = mHeapRetryMap.get(getHeapRetryMapKey(item));
        if (downloadQueue != null) {
            downloadQueue.retry();
            return true;
        }

        ArrayList<Itemable> items = mDatabaseManager.query(new DownloadQueue(), "id"
                    + " = " + item.getPrimaryId() + " AND kind = " + item.getQueueKind(), null);
        if (items != null && !items.isEmpty()) {
            DownloadQueue before = (DownloadQueue) items.get(0);
            before.retry();
            rc = mDatabaseManager.update(before) > 0;
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * Side effect: the id goes into mRetryMap, so any item checked here is skipped by nextPeek,
     * prevPeek and playingQueuePeek until the next preCache. Returns the first matching row, or
     * the item itself when there is none.
     */
    private Itemable checkInDatabase(Itemable item) {
        mRetryMap.put(item.getPrimaryId(), true);

        ArrayList<Itemable> items =
                mDatabaseManager.query(new DownloadQueue(), "id"
                        + " = "
                        + item.getPrimaryId() + " AND kind = " + item.getQueueKind(), null);
        if (items != null && !items.isEmpty()) {
            return items.get(0);
        } else {
            return item;
        }
    }

    /**
     * Hashes kind and id joined by an underscore; for example, kind 1 with id 42 hashes the string
     * "1_42".
     */
    private int getHeapRetryMapKey(Itemable item) {
        return (item.getQueueKind() + "_" + item.getPrimaryId()).hashCode();
    }

    public boolean isAutoDownloadWifiMode() {
        return mAutoDownloadWifiMode;
    }

    public void setAutoDownloadWifiMode(boolean autoDownloadWifiMode) {
        this.mAutoDownloadWifiMode = autoDownloadWifiMode;
    }
}
