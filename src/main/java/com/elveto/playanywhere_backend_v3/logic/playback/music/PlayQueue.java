/*
 * Keeps an ordered list of playable items with a cursor index and a repeat mode, and moves that
 * cursor for next and previous playback. Navigation either steps one place or, in the cached
 * variants, scans for the nearest item whose TrackDisplay reports offline playability, wrapping to
 * the other end only when repeat-all is on. The list reference is shared with callers: the
 * constructor and reset store it, and getPlayingList hands it back directly. Insertion and shuffle
 * keep the cursor on the same item, while removal shifts it back past earlier removals. The
 * offline scans cast every item to TrackDisplay, so they expect each entry to be one.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helper class for modifying a list
 */
public class PlayQueue {
    private int mShuffleMode = SHUFFLE_NONE;
    /**
     * setLoop only ever assigns REPEAT_ALL or REPEAT_NONE, and every repeat check in this class
     * tests for REPEAT_ALL.
     */
    private int mRepeatMode = REPEAT_NONE;
    /**
     * -1 means no current item; every getter range-checks the cursor and returns null rather than
     * throwing.
     */
    private int mCurrentPosition = -1;
    private ArrayList<Itemable> mPlayList = null;
    private long[] mAutoShuffleList = null;

    /**
     * Subtracted from size() to get the last valid index. With an empty or null list the max index
     * is -1, so every range check fails.
     */
    private static final int EXCLUDE = 1;
    private static final int MAX_HISTORY_SIZE = 100;
    private static final int MIN_INDEX = 0;

    public static final long ID_NOT_AVAILABLE = - 1;
    /**
     * Step of one place; next and previous compare the cursor plus or minus this value against the
     * bounds.
     */
    public static final int OFFSET = 1;

    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int SHUFFLE_AUTO = 2;
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    /**
     * The list is stored by reference, so edits made through this queue also change the caller's
     * list, and the other way round.
     */
    public PlayQueue(ArrayList<Itemable> playList, int position) {
        this.mPlayList = playList;
        this.mCurrentPosition = position;
    }

    public void reset(ArrayList<Itemable> list, int position) {
        this.mPlayList = list;
        this.mCurrentPosition = position;
    }

    private int getMaxIndex() {
        return size() - EXCLUDE;
    }

    /**
     * Does list contain more tracks?
     * @return True if there is a next track or the list repeats
     */
    public boolean hasNext() {
        // True when at least one item follows the cursor, e.g. size 5 and cursor 3 gives 4 >= 4.
        // With repeat-all it is true even for an empty list.
        return getMaxIndex() >= mCurrentPosition + OFFSET || mRepeatMode == REPEAT_ALL;
    }

    /**
     * Does list contain more tracks that are cache?
     * @return True if a following track is playable offline
     */
    public boolean hasNextCached() {
        // Scans forward from the item after the cursor. A null item stops the scan with false and
        // skips the wrap-around pass.
        int index = mCurrentPosition + OFFSET;

        if (getMaxIndex() >= index)
            for (int i = index; i <= getMaxIndex(); i++) {
                Itemable item = getItem(i);
                if (item == null) return false;
                else if (((TrackDisplay)item).isPlayableOffline())
                    return true;
            }

        // With repeat-all the scan restarts at index 0 and covers the whole list, so it revisits
        // items already checked and includes the current item itself.
        if (mRepeatMode == REPEAT_ALL)
            for (int i = MIN_INDEX; i <= getMaxIndex(); i++) {
                Itemable item = getItem(i);
                if (item == null) break;
                else if (((TrackDisplay)item).isPlayableOffline())
                    return true;
            }

        return false;
    }

    /**
     * Does list contain previous tracks?
     * @return True if there is a previous track or the list repeats
     */
    public boolean hasPrevious() {
        return mCurrentPosition - OFFSET >= MIN_INDEX || mRepeatMode == REPEAT_ALL;
    }

    /**
     * Does list contain previous tracks that are cache?
     * @return True if a preceding track is playable offline
     */
    public boolean hasPreviousCached() {
        // Mirrors hasNextCached: walks backwards from the item before the cursor, then with
        // repeat-all from the last index down, which again includes the current item.
        int index = mCurrentPosition - OFFSET;

        if (index >= MIN_INDEX) {
            for (int i = index; i >= MIN_INDEX; i--) {
                Itemable item = getItem(i);
                if (item == null) return false;
                else if (((TrackDisplay)item).isPlayableOffline())
                    return true;
            }
        }

        if (mRepeatMode == REPEAT_ALL) {
            for (int i = getMaxIndex(); i >= MIN_INDEX; i--) {
                Itemable item = getItem(i);
                if (item == null) break;
                else if (((TrackDisplay)item).isPlayableOffline())
                    return true;
            }
        }
        return false;
    }

    public Itemable getTrackAtPosition(int position) {
        if (position >= 0 && position <= getMaxIndex()) {
            return mPlayList.get(position);
        } else {
            return null;
        }
    }

    public Itemable getPrevTrack() {
        int prevPosition = mCurrentPosition - OFFSET;
        if (prevPosition >= 0 && prevPosition <= getMaxIndex()) {
            return mPlayList.get(prevPosition);
        }
        return null;
    }

    public Itemable getCurrentTrack() {
        if (mCurrentPosition >= 0 && mCurrentPosition <= getMaxIndex()) {
            return mPlayList.get(mCurrentPosition);
        }
        return null;
    }

    public Itemable getNextTrack() {
        int nextPosition = mCurrentPosition + OFFSET;
        if ((nextPosition >= 0) && (nextPosition <= getMaxIndex()))
            return mPlayList.get(nextPosition);

        return null;
    }

    /**
     * Moves the cursor only for a valid index; an out-of-range request leaves the cursor where it
     * was and returns null.
     */
    public Itemable goTo(int position) {
        if (position >= 0 && position <= getMaxIndex()) {
            mCurrentPosition = position;
            return mPlayList.get(position);
        }

        return null;
    }

    /**
     * The current position is shifted back when an earlier item is removed, and kept within the
     * list when the last item is removed.
     */
    public Itemable remove(int position) {
        if (position >= 0 && position <= getMaxIndex()) {
            Itemable removed = mPlayList.remove(position);
            // Removing the current item leaves the cursor on the item that slid into its place, or
            // clamps it to the new last index. E.g. size 3, cursor 2, remove(2): max index becomes
            // 1, so the cursor becomes 1. Emptying the list sets it to -1.
            if (position < mCurrentPosition) mCurrentPosition--;
            else if (mCurrentPosition > getMaxIndex()) mCurrentPosition = getMaxIndex();
            return removed;
        }
        return null;
    }

    /**
     * Matches entries by primary id and copies the track state onto every match, so duplicates are
     * all updated. The argument must be a Track and the entries TrackDisplay.
     */
    public void updateTrackIfExists(Itemable item) {
        for (int i = 0; i < mPlayList.size(); i++) {
            Itemable playListItem = getItem(i);
            if (playListItem == null) break;
            else if (playListItem.getPrimaryId() == item.getPrimaryId())
                 ((TrackDisplay) playListItem).setTrackState(((Track) item).getTrackState());
        }
    }

    public ArrayList<Itemable> getPlayingList() {
        return mPlayList;
    }

    public boolean isEmpty() {
        ArrayList<Itemable> list = getPlayingList();
        return list == null || list.isEmpty();
    }

    /**
     * Bounds-checked read used by the scans; it returns null for a null list or an out-of-range
     * index instead of throwing.
     */
    private Itemable getItem(int index) {
        ArrayList<Itemable> list = getPlayingList();
        if (list != null) {
            if (index >= 0 && index < list.size())
                return list.get(index);
            else
                return null;
        } else
            return null;
    }

    public long previous() {
        // At index 0 with repeat-all the cursor wraps to the last index. Otherwise it steps back
        // one; at the start without repeat it stays put and returns ID_NOT_AVAILABLE.
        if (mRepeatMode == REPEAT_ALL && mCurrentPosition == MIN_INDEX) {
            mCurrentPosition = getMaxIndex();

            Itemable item = getItem(mCurrentPosition);
            return item != null ? item.getPrimaryId() : ID_NOT_AVAILABLE;

        } else if (mCurrentPosition - OFFSET >= 0) {
            mCurrentPosition--;

            Itemable item = getItem(mCurrentPosition);
            return item != null ? item.getPrimaryId() : ID_NOT_AVAILABLE;

        } else {
            return ID_NOT_AVAILABLE;
        }
    }

    public long previousCached() {
        // Unlike hasPreviousCached, a null item here only ends the first scan, so the repeat-all
        // pass still runs. The cursor moves only when an offline-playable item is found.
        int index = mCurrentPosition - OFFSET;

        if (index >= MIN_INDEX) {
            for (int i = index; i >= MIN_INDEX; i--) {
                Itemable item = getItem(i);
                if (item == null) break;
                else if (((TrackDisplay)item).isPlayableOffline()) {
                    mCurrentPosition = i;
                    return mPlayList.get(mCurrentPosition).getPrimaryId();
                }
            }
        }

        if (mRepeatMode == REPEAT_ALL) {
            for (int i = getMaxIndex(); i >= MIN_INDEX; i--) {
                Itemable item = getItem(i);
                if (item == null) break;
                else if (((TrackDisplay)item).isPlayableOffline()) {
                    mCurrentPosition = i;
                    return mPlayList.get(mCurrentPosition).getPrimaryId();
                }
            }
        }

        return ID_NOT_AVAILABLE;
    }

    public long next() {
        // Wraps from the last index to 0 under repeat-all, e.g. size 4 and cursor 3 gives cursor
        // 0. Otherwise it advances one when an item follows and leaves the cursor unchanged at the
        // end.
        if (mRepeatMode == REPEAT_ALL && mCurrentPosition == getMaxIndex()) {
            mCurrentPosition = 0;

            Itemable item = getItem(mCurrentPosition);
            return item != null ? item.getPrimaryId() : ID_NOT_AVAILABLE;

        } else if (getMaxIndex() >= mCurrentPosition + OFFSET) {
            mCurrentPosition++;

            Itemable item = getItem(mCurrentPosition);
            return item != null ? item.getPrimaryId() : ID_NOT_AVAILABLE;

        } else {
            return ID_NOT_AVAILABLE;
        }
    }

    /**
     * As in hasNextCached, a null item in the forward scan returns ID_NOT_AVAILABLE at once and
     * skips the wrap-around pass.
     */
    public long nextCached() {
        int index = mCurrentPosition + OFFSET;

        if (getMaxIndex() >= index)
            for (int i = index; i <= getMaxIndex(); i++) {
                Itemable item = getItem(i);
                if (item == null) return ID_NOT_AVAILABLE;
                else if (((TrackDisplay)item).isPlayableOffline()) {
                    mCurrentPosition = i;
                    return item.getPrimaryId();
                }
            }

        if (mRepeatMode == REPEAT_ALL)
            for (int i = MIN_INDEX; i <= getMaxIndex(); i++) {
                Itemable item = getItem(i);
                if (item == null) break;
                else if (((TrackDisplay)item).isPlayableOffline()) {
                    mCurrentPosition = i;
                    return item.getPrimaryId();
                }
            }

        return ID_NOT_AVAILABLE;
    }

    public boolean addToPlayList(ArrayList<Itemable> list, int position) {
        if (list == null) return false;

        int size = list.size();
        // Clamps the insertion point into 0..size(), so a negative position prepends and a
        // too-large one appends.
        int newPosition = position < 0 ? 0: position;

        if (newPosition > size())
            newPosition = size();

        // Inserting at or before the current item advances the cursor by the number of inserted
        // items, e.g. cursor 2 with 3 items inserted at 1 gives cursor 5, still on the same track.
        // A cursor of -1 or past the end is left alone.
        if (newPosition <= mCurrentPosition && mCurrentPosition <= getMaxIndex())
            mCurrentPosition += size;

        // Inserting in reverse order at one fixed index leaves the new items in their original
        // order.
        for (int i = size - 1; i >= 0; i--)
            mPlayList.add(newPosition, list.get(i));

        // Reports whether the queue is non-empty afterwards, not whether anything was added. The
        // current position is shifted past inserted items.
        return size() != 0;
    }

    public void shuffle() {
        // Needs a list and a cursor on a valid item. The current item is moved to the front and
        // only the items after it are shuffled, so the playing track stays current.
        if ((mPlayList == null) || (mCurrentPosition < 0) || (mCurrentPosition + 1 > mPlayList.size()))
            return;

        mPlayList.add(MIN_INDEX, mPlayList.remove(mCurrentPosition));
        mCurrentPosition = MIN_INDEX;
        // subList is a view, so Collections.shuffle reorders the backing list in place.
        Collections.shuffle(mPlayList.subList(mCurrentPosition + OFFSET, mPlayList.size()));
    }

    public void shuffle(int from, int toExclude) {
        if ((mPlayList == null) || (from < 0) || toExclude > mPlayList.size())
            return;

        // Shuffles only the half-open range from..toExclude and leaves the cursor index unchanged,
        // so it may now point at a different item.
        Collections.shuffle(mPlayList.subList(from, toExclude));
    }

    public void setLoop(boolean state) {
        mRepeatMode = state ? REPEAT_ALL: REPEAT_NONE;
    }

    public boolean isLoop() {
        return mRepeatMode == REPEAT_ALL;
    }

    public boolean setCurrentPosition(int position) {
        if (position >= 0 && position <= size()) {
            this.mCurrentPosition = position;
            return true;
        }

        return false;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public int size() {
        return mPlayList != null ? mPlayList.size(): 0;
    }
}
