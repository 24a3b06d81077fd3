/*
 * Extends an album row with per-album aggregates from a joined query: track counts per
 * track_state, the artist name, a download-queue count, the total duration and counts per
 * track_type. The extra COLUMNS entries at indexes 8 to 16 are read into the fields by
 * getInitializedObject(Cursor), and getAlbumState, isSaved and getTotalCount derive a status from
 * the four state counts. writeToParcel writes the parent's eight fields first, then the aggregates
 * and parentArtist, and the Parcel constructor reads them back in that same order. Among the
 * counts, only syncingCount is changed after construction, by setSyncState and removeSyncState.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class AlbumDisplay extends Album {
	
	
	/**
	 * Album track states are mixed
	 */
	public static final transient int MIXED_STATE = 0;
	/**
	 * All album tracks are cached or locked
	 */
	public static final transient int CACHED_STATE = 1;
	/**
	 * All album tracks are locked
	 */
	public static final transient int LOCKED_STATE = 2;
	/**
	 * All album tracks are local
	 */
	public static final transient int LOCAL_STATE = 3;
	public static final transient int SYNCING_STATE = 4;
	
	/**
	 * Indexes 8 to 11 count tracks with track_state 0 to 3 and become the streamable, cached,
	 * locked and local counts. Index 13 counts download_queue rows with a positive timestamp and
	 * kind 0 and becomes syncingCount. Indexes 15 and 16 count track_type 1 and 2 as sermons and
	 * choirs.
	 */
	public static final transient String[] COLUMNS = new String[]{
			"albums.id",
			"albums.name", "albums.artist_id", 
			"albums.label", "albums.insert_date",
			"albums.seen",
			"albums.album_type", "albums.sequence",
			"SUM(CASE tracks.track_state WHEN 0 THEN 1 ELSE 0 END)",
			"SUM(CASE tracks.track_state WHEN 1 THEN 1 ELSE 0 END)",
			"SUM(CASE tracks.track_state WHEN 2 THEN 1 ELSE 0 END)",
			"SUM(CASE tracks.track_state WHEN 3 THEN 1 ELSE 0 END)",
			"artists.name",
			"SUM(CASE WHEN download_queue.timestamp > 0" +
					" AND download_queue.kind = 0" +
					" THEN 1 ELSE 0 END)",
			"SUM( tracks.duration)",
			"SUM(CASE tracks.track_type WHEN 1 THEN 1 ELSE 0 END)",
			"SUM(CASE tracks.track_type WHEN 2 THEN 1 ELSE 0 END)"
					};

	
	private final int streamableCount;
	private final int cachedCount;
	private final int lockedCount;
	private final int localCount;
	
	private final String artistName;
	
	private final int duration;
	private int syncingCount;
	private int sermonsCount;
	private int choirCount;
	
	/**
	 * sermonsCount and choirCount keep their default of 0 here, and parentArtist stays null.
	 */
	public AlbumDisplay() {
		super();
		this.streamableCount = 0;
		this.cachedCount = 0;
		this.lockedCount = 0;
		this.localCount = 0;
		this.duration = 0;
		this.artistName = null;
		this.syncingCount = 0;
	}
	
	public AlbumDisplay(long id, String name, long artistId, String label,
			int streamableCount, int cachedCount, int lockedCount,
			int localCount, String artistName, int syncingCount, 
			long insertDate,
			long seen,
			int duration,
			int type,
			long sequence,
			int sermonsCount,
			int choirCount) {
		
		super(id, name, artistId, label, insertDate, seen, type, sequence);
		this.streamableCount = streamableCount;
		this.cachedCount = cachedCount;
		this.lockedCount = lockedCount;
		this.localCount = localCount;
		
		this.artistName = artistName;
		this.syncingCount = syncingCount;
		
		this.duration = duration;
		this.sermonsCount = sermonsCount;
		this.choirCount = choirCount;
	}
	
	
	
	@Override
	public String getTableName() {
		return super.getTableName();
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// These first eight writes mirror Album.writeToParcel, so the super call in
		// AlbumDisplay(Parcel) can read them back by position.
		dest.writeLong(this.getPrimaryId());
		dest.writeString(getName());
		dest.writeLong(getArtistId());
		dest.writeString(getLabel());
		dest.writeLong(getInsertDate());
		dest.writeLong(getSeen());
		dest.writeInt(getType());
		dest.writeLong(getSequence());
		
		
		dest.writeInt(this.streamableCount);
		dest.writeInt(this.cachedCount);
		dest.writeInt(this.lockedCount);
		dest.writeInt(this.localCount);
		
		dest.writeString(this.artistName);
		dest.writeInt(this.syncingCount);
		dest.writeInt(this.duration);
		dest.writeInt(this.sermonsCount);
		dest.writeInt(this.choirCount);
		// writeValue records the value's type along with it, so parentArtist may be null or any
		// Parcelable Itemable. It is read back using ArtistDisplay's class loader.
		dest.writeValue(this.parentArtist);
	}
	
	public AlbumDisplay(Parcel in) {
		// Java evaluates these arguments left to right, so they consume the Parcel in the order
		// writeToParcel wrote them.
		super(in.readLong(), in.readString(),
				in.readLong(), in.readString(),
				in.readLong(), in.readLong(),
				in.readInt(), in.readLong());
		
		
		this.streamableCount = in.readInt();
		this.cachedCount = in.readInt();
		this.lockedCount = in.readInt();
		this.localCount = in.readInt();
		
		this.artistName = in.readString();
		this.syncingCount = in.readInt();
		this.duration = in.readInt();
		this.sermonsCount = in.readInt();
		this.choirCount = in.readInt();
		this.parentArtist = (Itemable) in.readValue(ArtistDisplay.class.getClassLoader());
	}

	/**
	 * Rebuilds AlbumDisplay instances, including the aggregate fields that Album's CREATOR would
	 * not read.
	 */
	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public AlbumDisplay createFromParcel(Parcel in) {
            return new AlbumDisplay(in);
        }

        public AlbumDisplay[] newArray(int size) {
            return new AlbumDisplay[size];
        }
    };


	@Override
	public Itemable getInitializedObject(Cursor cursor) {
		long id = cursor.getLong(0);
		String name = cursor.getString(1);
		long artistId = cursor.getLong(2);
		String label = cursor.getString(3);
		long insertDate = cursor.getLong(4);
		long seen = cursor.getLong(5);
		int type = cursor.getInt(6);
		long sequence = cursor.getLong(7);
		
		int streamableCount = cursor.getInt(8);
		int cachedCount = cursor.getInt(9);
		int lockedCount = cursor.getInt(10);
		int localCount = cursor.getInt(11);
		
		String artistName = cursor.getString(12);
		int syncingCount = cursor.getInt(13);
		
		int duration = cursor.getInt(14);
		int sermonsCount = cursor.getInt(15);
		int choirCount = cursor.getInt(16);
		return new AlbumDisplay(id, name, artistId, label,
				streamableCount, cachedCount, lockedCount, 
				localCount, artistName, syncingCount, 
				insertDate, seen,
				duration, type, sequence, sermonsCount, choirCount);
	}

	@Override
	public Itemable getInitializedObject(Itemable item) {
		// return a copy of the object
		Album albumObj = (Album) item;
			
			Long idSrc = item.getPrimaryId();
			String nameSrc = item.getName();
			Long artistIdSrc = albumObj.getArtistId();
			long insertDateSrc = albumObj.getInsertDate();
			long seenSrc = albumObj.getSeen();
			String albumLabelSrc = albumObj.getLabel();
			// The item must be an AlbumDisplay, otherwise this cast throws ClassCastException.
			// parentArtist is not carried over to the copy.
			AlbumDisplay albumDisplayObj = (AlbumDisplay) item;
			Integer streamableCountSrc = albumDisplayObj.getStreamableCount();
			Integer cachedCountSrc = albumDisplayObj.getCachedCount();
			Integer lockedCountSrc = albumDisplayObj.getLockedCount();
			Integer localCountSrc = albumDisplayObj.getLocalCount();
			String artistNameSrc = albumDisplayObj.getArtistName();
			Integer syncingCountSrc = albumDisplayObj.getSyncingCount();
			Integer durationSrc = albumDisplayObj.getDuration();
			Integer typeSrc = albumDisplayObj.getType();
			Long sequenceSrc = albumDisplayObj.getSequence();
			int sermonsCountSrc = albumDisplayObj.getSermonsCount();
			int choirCountSrc = albumDisplayObj.getChoirCount();
			

		return new AlbumDisplay(idSrc, nameSrc, artistIdSrc, albumLabelSrc, 
				streamableCountSrc, cachedCountSrc, lockedCountSrc, 
				localCountSrc, artistNameSrc, syncingCountSrc, 
				insertDateSrc, seenSrc,
				durationSrc, typeSrc, sequenceSrc, sermonsCountSrc, choirCountSrc);
	}

	public int getStreamableCount() {
		return streamableCount;
	}

	public int getCachedCount() {
		return cachedCount;
	}
	public int getLockedCount() {
		return lockedCount;
	}

	public int getLocalCount() {
		return localCount;
	}
	
	public String getArtistName() {
		return this.artistName;
	}
	public int getDuration() {
		return this.duration;
	}
	public int getSyncingCount() {
		return syncingCount;
	}
	
	public int getAlbumState(){
		// Example: streamable 2, cached 1, locked 1, local 0 and syncing 0 give a total of 4. No
		// branch matches, so the result is MIXED_STATE. An album with no tracks has a total of 0,
		// which equals localCount, so it reports LOCAL_STATE.
		int totalCount = streamableCount + cachedCount + localCount + lockedCount;
		
		int status = MIXED_STATE;
		// Branches are tested in this order and the first equal sum wins. For example, cached 3
		// and locked 1 out of 4 gives CACHED_STATE before the syncing test runs.
		if (localCount == totalCount) {
			status = LOCAL_STATE;
		} else if (cachedCount + lockedCount == totalCount) {
			status = CACHED_STATE;
		} else if ((syncingCount + lockedCount) == totalCount) {
			status = SYNCING_STATE;
		} else if (lockedCount == totalCount) {
			status = LOCKED_STATE;
		} else {
			status = MIXED_STATE;
		}
		
		return status;
	}

	public int getSermonsCount() {
		return this.sermonsCount;
	}

	public int getChoirCount() {
		return this.choirCount;
	}

	public void setSyncState() {
		// The added and subtracted lockedCount cancel out, so syncingCount becomes streamable +
		// cached + local. With locked 1 and a total of 4 this is 3, and the syncing test in
		// getAlbumState then sees 3 + 1 == 4.
		this.syncingCount = streamableCount + cachedCount + localCount + lockedCount - lockedCount;
	}
	
	public void removeSyncState() {
		this.syncingCount = 0;
	}
	
	public int getTotalCount() {
		return localCount + lockedCount + cachedCount + streamableCount;
	}

	/**
	 * True exactly when streamableCount is 0, because savedCount is the total minus streamable. An
	 * album with no tracks counts as saved.
	 */
	public boolean isSaved() {
		final int totalCount = getTotalCount();
		final int savedCount = lockedCount + cachedCount + localCount; 
		return totalCount == savedCount;
	}
	
	@Override
	public String toString() {
		return "AlbumDisplay [getId()=" + Arrays.toString(getId()) + ", getPrimaryId()=" + getPrimaryId() + ", getName()=" + getName() + ", getArtistId()=" + getArtistId() + "]";
	}

	/**
	 * Unlike Album.parentItem, this reference is written to and read back from the Parcel.
	 */
	private Itemable parentArtist;
	public Itemable getParentArtist() {
		return parentArtist;
	}
	public void setParentArtist(Itemable parentArtist) {
		this.parentArtist = parentArtist;
	}
};
