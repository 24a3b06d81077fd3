/*
 * Extends an artist row with aggregates from a joined query over track_albums and tracks: one
 * album id, the distinct album count, the track count and track counts per track_state.
 * getInitializedObject(Cursor) reads COLUMNS by position into the fields, and the Parcel writer
 * and constructor keep that same field order. getTotalCount and isSaved derive the saved status
 * from the four state counts.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class ArtistDisplay extends Artist{
	private final long albumId;
	private final int albumsCount;
	private final int tracksCount;
	private final int streamableCount;
	private final int cachedCount;
	private final int lockedCount;
	private final int localCount;
	

	/**
	 * Index 2 is a plain album id placed beside the aggregates. Indexes 3 and 4 count distinct
	 * albums and tracks, and indexes 5 to 8 count track_state 0 to 3 as streamable, cached, locked
	 * and local.
	 */
	public static final transient String[] COLUMNS = {"artists.id",
		"artists.name", "track_albums.album_id",
		"COUNT( DISTINCT track_albums.album_id)",
		"COUNT(tracks.id)",
		"SUM(CASE tracks.track_state WHEN 0 THEN 1 ELSE 0 END)",
		"SUM(CASE tracks.track_state WHEN 1 THEN 1 ELSE 0 END)",
		"SUM(CASE tracks.track_state WHEN 2 THEN 1 ELSE 0 END)",
		"SUM(CASE tracks.track_state WHEN 3 THEN 1 ELSE 0 END)"};
	
	public ArtistDisplay(){
		super();
		this.albumId = 0;
		this.albumsCount = 0;
		this.tracksCount = 0;
		this.streamableCount = 0;
		this.cachedCount = 0;
		this.lockedCount = 0;
		this.localCount = 0;
	}
	
	public ArtistDisplay(long id, String name, long albumId,
			int albumsCount, int tracksCount,
			int streamableCount, int cachedCount, 
			int lockedCount, 
			int localCount) {
		super(id, name);
		this.albumId = albumId;
		this.albumsCount = albumsCount;
		this.tracksCount = tracksCount;
		this.streamableCount = streamableCount;
		this.cachedCount = cachedCount;
		this.lockedCount = lockedCount;
		this.localCount = localCount;
	}
	
	@Override
	public String getTableName() {
		return super.getTableName();		
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the two Artist fields first, as Artist.writeToParcel does, then the aggregates.
		// ArtistDisplay(Parcel) reads them back in this order.
		dest.writeLong(this.getPrimaryId());
		dest.writeString(getName());
		
		dest.writeLong(this.albumId);
		dest.writeInt(this.albumsCount);
		dest.writeInt(this.tracksCount);
		
		dest.writeInt(this.streamableCount);
		dest.writeInt(this.cachedCount);
		dest.writeInt(this.lockedCount);
		dest.writeInt(this.localCount);
		
	}
	
	public ArtistDisplay(Parcel in) {
		// Arguments are evaluated left to right, so the id is read before the name, matching the
		// write order.
		super(in.readLong(), in.readString());

		this.albumId = in.readLong();
		this.albumsCount = in.readInt();
		this.tracksCount = in.readInt();
		
		this.streamableCount = in.readInt();
		this.cachedCount = in.readInt();
		this.lockedCount = in.readInt();
		this.localCount = in.readInt();
	}

	public static final Parcelable.Creator<ArtistDisplay> CREATOR = new Parcelable.Creator<ArtistDisplay>() {
        public ArtistDisplay createFromParcel(Parcel in) {
            return new ArtistDisplay(in);
        }

        public ArtistDisplay[] newArray(int size) {
            return new ArtistDisplay[size];
        }
    };
	
	
	@Override
	public Itemable getInitializedObject(Cursor c) {
		// The cursor must project COLUMNS in order; indexes 0 to 8 map one to one onto the
		// constructor arguments.
		long id = c.getLong(0);
	    String name = c.getString(1);

	    final long albumId = c.getLong(2);
		final int albumsCount = c.getInt(3);
		final int tracksCount = c.getInt(4);
		
		final int streamableCount = c.getInt(5);
		final int cachedCount = c.getInt(6);
		final int lockedCount = c.getInt(7);
		final int localCount = c.getInt(8);
		
		return new ArtistDisplay(id, name, albumId,
				albumsCount, tracksCount,
				streamableCount,
				cachedCount,
				lockedCount,
				localCount);
	}
	

	public int getAlbumsCount() {
		return this.albumsCount;
	}
	public int getTracksCount() {
		return this.tracksCount;
	}
	public long getAlbumId() {
		return this.albumId;
	}
	public int getStreamableCount() {
		return this.streamableCount;
	}
	public int getCachedCount() {
		return this.cachedCount;
	}
	public int getLockedCount() {
		return this.lockedCount;
	}
	public int getLocalCount() {
		return this.localCount;
	}
	
	public int getTotalCount() {
		return localCount + lockedCount + cachedCount + streamableCount;
	}

	/**
	 * True exactly when streamableCount is 0, and an artist with no tracks counts as saved.
	 * Example: locked 2, cached 1 and streamable 1 give a total of 4 against 3 saved, so the
	 * result is false.
	 */
	public boolean isSaved() {
		final int totalCount = getTotalCount();
		final int savedCount = lockedCount + cachedCount + localCount; 
		return totalCount == savedCount;
	}
};
