/*
 * PlaylistDisplay extends Playlist with per-state track counts for showing a playlist. Its COLUMNS
 * adds five aggregate SUM(CASE ...) expressions: four count tracks by track_state 0 to 3, and the
 * fifth counts rows with a positive download_queue timestamp. The query therefore has to join
 * tracks and download_queue and group per playlist. The cursor reader takes the nine columns in
 * that order. The parcel carries the four base fields first, then the five counts. getTotalCount,
 * isSaved and isEmpty are all derived from the stored counts.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistDisplay extends Playlist {

    // Meaning of this state is that there are some cached, some local and maybe some streamables
    public final static transient int MIXED_STATE = 0;
    /**
     * CACHED_STATE, LOCKED_STATE and LOCAL_STATE share the values 1 to 3 with Track's track_state
     * codes; MIXED_STATE and SYNCING_STATE have no track_state counterpart.
     */
    public final static transient int CACHED_STATE = 1;
    public final static transient int LOCKED_STATE = 2;
    public final static transient int LOCAL_STATE = 3;
    // syncing state
    public final static transient int SYNCING_STATE = 4;

    // Static Columns
    public final static transient String[] COLUMNS = new String[]{"playlists.id", "playlists.name", "playlists.status", "playlists.version",
            "SUM(CASE tracks.track_state WHEN 0 THEN 1 ELSE 0 END)", "SUM(CASE tracks.track_state WHEN 1 THEN 1 ELSE 0 END)",
            "SUM(CASE tracks.track_state WHEN 2 THEN 1 ELSE 0 END)", "SUM(CASE tracks.track_state WHEN 3 THEN 1 ELSE 0 END)",
            "SUM(CASE WHEN download_queue.timestamp > 0 THEN 1 ELSE 0 END)"};

    /**
     * Filled in order from the five aggregate columns: tracks in state 0, 1, 2 and 3, then tracks
     * with a positive download_queue timestamp.
     */
    private final int streamableCount;
    private final int cachedCount;
    private final int lockedCount;
    private final int localCount;
    private int syncingCount;

    /**
     * All counts start at zero, so a blank instance reports isEmpty() as true and isSaved() as
     * true.
     */
    public PlaylistDisplay() {
        super();
        streamableCount = 0;
        cachedCount = 0;
        lockedCount = 0;
        localCount = 0;
        syncingCount = 0;
    }

    public PlaylistDisplay(long id, String name, int status, int version, int streamableCount, int cachedCount, int lockedCount, int localCount, int syncingCount) {
        super(id, name, status, version);
        this.streamableCount = streamableCount;
        this.cachedCount = cachedCount;
        this.lockedCount = lockedCount;
        this.localCount = localCount;
        this.syncingCount = syncingCount;
    }

    /**
     * Any DAO that be passed via an Intent directly should be implement Parcelable
     * <p/>
     * writeToParcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written through getters in the same order as Playlist.writeToParcel,
        // followed by the five counts; PlaylistDisplay(Parcel) reads this exact sequence.
        dest.writeLong(getPrimaryId());
        dest.writeString(getName());
        dest.writeInt(getStatus());
        dest.writeInt(getVersion());

        dest.writeInt(streamableCount);
        dest.writeInt(cachedCount);
        dest.writeInt(lockedCount);
        dest.writeInt(localCount);
        dest.writeInt(syncingCount);
    }

    /**
     * This CREATOR hides Playlist.CREATOR, so unparceling through this class yields a
     * PlaylistDisplay with its counts.
     */
    public static final Parcelable.Creator<PlaylistDisplay> CREATOR = new Parcelable.Creator<PlaylistDisplay>() {
        public PlaylistDisplay createFromParcel(Parcel in) {
            return new PlaylistDisplay(in);
        }

        public PlaylistDisplay[] newArray(int size) {
            return new PlaylistDisplay[size];
        }
    };

    /**
     * Reconstructing the object from the Parcel
     */
    public PlaylistDisplay(Parcel parcelIn) {
        // Java evaluates arguments left to right, so the four reads consume id, name, status and
        // version in the order they were written.
        super(parcelIn.readLong(), parcelIn.readString(), parcelIn.readInt(), parcelIn.readInt());
        streamableCount = parcelIn.readInt();
        cachedCount = parcelIn.readInt();
        lockedCount = parcelIn.readInt();
        localCount = parcelIn.readInt();
        syncingCount = parcelIn.readInt();
    }

    @Override
    public String getTableName() {
        // The same "playlists" table as the parent; the counts come from the joined tables, not
        // from extra columns.
        return super.getTableName();
    }

    @Override
    public String[] getTableColumns() {
        return COLUMNS;
    }

    @Override
    public Itemable getInitializedObject(Cursor cursor) {
        // Reads the nine columns in COLUMNS order; each colIndex++ moves to the next position.
        int colIndex = 0;
        long id = cursor.getLong(colIndex++);
        String name = cursor.getString(colIndex++);
        int status = cursor.getInt(colIndex++);
        int version = cursor.getInt(colIndex++);
        int streamableCount = cursor.getInt(colIndex++);
        int cachedCount = cursor.getInt(colIndex++);
        int lockedCount = cursor.getInt(colIndex++);
        int localCount = cursor.getInt(colIndex++);
        int syncingCount = cursor.getInt(colIndex++);
        return new PlaylistDisplay(id, name, status, version, streamableCount, cachedCount, lockedCount, localCount, syncingCount);
    }

    @Override
    public Itemable getInitializedObject(Itemable itemable) {
        long id = itemable.getPrimaryId();
        String name = itemable.getName();
        // The argument must be a PlaylistDisplay; a plain Playlist makes the cast throw
        // ClassCastException.
        Integer status = ((PlaylistDisplay) itemable).getStatus();
        Integer version = ((PlaylistDisplay) itemable).getVersion();
        Integer streamableCount = ((PlaylistDisplay) itemable).getStreamableCount();
        Integer cachedCount = ((PlaylistDisplay) itemable).getCachedCount();
        Integer lockedCount = ((PlaylistDisplay) itemable).getLockedCount();
        Integer localCount = ((PlaylistDisplay) itemable).getLocalCount();
        Integer syncingCount = ((PlaylistDisplay) itemable).getSyncingCount();
        return new PlaylistDisplay(id, name, status, version, streamableCount, cachedCount, lockedCount, localCount, syncingCount);
    }

    public Integer getSyncingCount() {
        return syncingCount;
    }

    public Integer getLocalCount() {
        return localCount;
    }

    public Integer getLockedCount() {
        return lockedCount;
    }

    public Integer getCachedCount() {
        return cachedCount;
    }

    public Integer getStreamableCount() {
        return streamableCount;
    }

    /**
     * Sums the four state counts and leaves out syncingCount; for example, 2 streamable, 3 cached,
     * 1 locked and 0 local gives 6.
     */
    public int getTotalCount() {
        return (streamableCount + cachedCount + localCount + lockedCount);
    }

    public boolean isSaved() {
        // The equality reduces to streamableCount == 0; for example, 0 streamable and 4 cached is
        // saved, 1 streamable and 4 cached is not, and an empty playlist also counts as saved.
        return (getTotalCount() == cachedCount + lockedCount + localCount);
    }

    public boolean isEmpty() {
        // Uses <= rather than == so that a negative total is also treated as empty.
        return getTotalCount() <= 0;
    }

}
