/*
 * Extends a genre with aggregates read from one query row: an album id, a total track count and
 * counts of tracks in each of four track_state values. Its COLUMNS hide Genre's, so
 * getTableColumns selects the aggregate expressions. Table name, ids and ContentValues still come
 * from Genre. getTotalCount and isSaved derive display figures from the four state counts.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class GenreDisplay extends Genre {
	private final long albumId;
	/**
	 * These come from cursor positions 4 to 8: total tracks, then track_state 0, 1, 2 and 3 as
	 * streamable, cached, locked and local.
	 */
	private final int trackCount, streamableCount, cachedCount, lockedCount, localCount;

	public GenreDisplay() {
		super();
		albumId = 0;
		trackCount = 0;
		streamableCount = 0;
		cachedCount = 0;
		lockedCount = 0;
		localCount = 0;
	}
	
	public GenreDisplay(long id, String name, String kind, long albumId, int trackCount, int streamableCount, int cachedCount, int lockedCount, int localCount) {
		super(id, name, kind);
		this.albumId = albumId;
		this.trackCount = trackCount;
		this.streamableCount = streamableCount;
		this.cachedCount = cachedCount;
		this.lockedCount = lockedCount;
		this.localCount = localCount;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.getPrimaryId());
		dest.writeString(this.getName());
		dest.writeString(this.getKind());
		
		dest.writeLong(albumId);
		dest.writeInt(trackCount);
		dest.writeInt(streamableCount);
		dest.writeInt(cachedCount);
		dest.writeInt(lockedCount);
		dest.writeInt(localCount);
	}
	
	public GenreDisplay(Parcel src){
		// Java evaluates the arguments left to right, so id, name and kind are read in the order
		// writeToParcel wrote them, before the extra fields.
		super(src.readLong(), src.readString(), src.readString());
		
		this.albumId = src.readLong();
		this.trackCount = src.readInt();
		this.streamableCount = src.readInt();
		this.cachedCount = src.readInt();
		this.lockedCount = src.readInt();
		this.localCount = src.readInt();
	}
	
	public static final Parcelable.Creator<GenreDisplay> CREATOR = new Parcelable.Creator<GenreDisplay>() {
		@Override
		public GenreDisplay createFromParcel(Parcel in) {
			return new GenreDisplay(in);
		}
		
		@Override
		public GenreDisplay[] newArray(int size) {
			return new GenreDisplay[size];
		}
	};
	
	@Override
	public Itemable getInitializedObject(Cursor c) {
		long id = c.getLong(0);
		String name = c.getString(1);
		String kind = c.getString(2);
		long albumId = c.getLong(3);
		int trackCount = c.getInt(4);
		int streamableCount = c.getInt(5);
		int cachedCount = c.getInt(6);
		int lockedCount = c.getInt(7);
		int localCount = c.getInt(8);
		return new GenreDisplay(id, name, kind, albumId, trackCount, streamableCount, cachedCount, lockedCount, localCount);
	}
	
	@Override
	public String getTableName() {
		return super.getTableName();
	}
	
	@Override
	public String[] getTableColumns() {
		return COLUMNS;		
	}
	
	/**
	 * Refers to tracks and track_albums, so a query using these columns must join those tables.
	 * The last five entries are aggregates over the joined tracks.
	 */
	public final static transient String[] COLUMNS = new String[] {
			"genres.genre_id",
			"genres.name",
			"genres.kind",
			"track_albums.album_id",
			"COUNT(tracks.id)",
			"SUM(CASE tracks.track_state WHEN 0 THEN 1 ELSE 0 END)",
			"SUM(CASE tracks.track_state WHEN 1 THEN 1 ELSE 0 END)",
			"SUM(CASE tracks.track_state WHEN 2 THEN 1 ELSE 0 END)",
			"SUM(CASE tracks.track_state WHEN 3 THEN 1 ELSE 0 END)"
	};
	
	public long getAlbumId() {
		return albumId;
	}

	public int getTrackCount() {
		return trackCount;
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
	
	public int getTotalCount() {
		// Sums only the four state counts, not trackCount, so tracks whose track_state falls
		// outside 0 to 3 are left out.
		return localCount + lockedCount + cachedCount + streamableCount;
	}
	
	public boolean isSaved() {
		// True exactly when streamableCount is zero. For example, with 3 local, 2 cached, 0 locked
		// and 0 streamable, the total of 5 equals 5.
		return (getTotalCount() == (lockedCount + cachedCount + localCount));
	}

}
