/*
 * Maps one track_albums row, linking a track to an album with a priority, a track number and a
 * show-artist flag. Rows come in through a cursor in COLUMNS order, a key-value map, or a copy of
 * another instance. They go out as ContentValues for writes, or through a Parcel whose write and
 * read orders match. The key is the (track, album) pair. getJoinKeyName picks which link column to
 * join on for a given model.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * This model has predefined (indexed) constants on the fileds. 
 * 
 * TRACK_ID_KEY_INDEX will always be on position [0]
 * ALBUM_ID_KEY_INDEX will always be on position [1]
 */
public class TrackToAlbum implements Itemable, Parcelable {

	public static final transient int TRACK_ID_KEY_INDEX = 0;
	public static final transient int ALBUM_ID_KEY_INDEX = 1;
	
	
	public static final transient String[] COLUMNS = { 
		"track_albums.track_id" ,
		"track_albums.album_id" , 
		"track_albums.priority" ,
		"track_albums.track_number" ,
		"track_albums.show_artist" 
	};
	
	private final long trackId;
	private final long albumId;
	private final int priority;
	private final int trackNumber;
	/**
	 * 0 means the artist is displayed (see displayArtist); the map and copy paths store only 0 or
	 * 1, while the cursor and Parcel paths keep the raw value.
	 */
	private int showArtist = 0;
	
	
	public TrackToAlbum() {
		this.trackId = 0;
		this.albumId = 0;
		this.priority = 0;
		this.trackNumber = 0;
		this.showArtist = 0;
	}
	
	public TrackToAlbum(long pTrackId, long pAlbumId, int pPriority, int pTrackNumber, int pShowArtist) {
		this.trackId = pTrackId;
		this.albumId = pAlbumId;
		this.priority = pPriority;
		this.trackNumber = pTrackNumber;
		this.showArtist = pShowArtist;
	}

	public long getTrackId() {
		return trackId;
	}

	public long getAlbumId() {
		return albumId;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public int getTrackNumber() {
		return this.trackNumber;
	}
	
	/**
	 * Must stay in the same order as getIdColumnName and the two index constants, since callers
	 * pair them by position.
	 */
	@Override
	public long[] getId() {
		return new long[] {trackId, albumId};
	}

	@Override
	public long getPrimaryId() {
		return trackId;
	}

	@Override
	public String[] getIdColumnName() {
		return new String[] {"track_id", "album_id"};
	}

	@Override
	public String getTableName() {
		return "track_albums";
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads these back in this exact order; changing one side alone shifts
	 * every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(trackId);
		dest.writeLong(albumId);
		dest.writeInt(priority);
		dest.writeInt(trackNumber);
		dest.writeInt(showArtist);
	}
	
	public static final Parcelable.Creator<TrackToAlbum> CREATOR = new Parcelable.Creator<TrackToAlbum>() {

		@Override
		public TrackToAlbum createFromParcel(Parcel source) {
			return new TrackToAlbum(source);
		}

		@Override
		public TrackToAlbum[] newArray(int size) {
			return new TrackToAlbum[size];
		}
	};

	public TrackToAlbum(Parcel p) {
		this.trackId = p.readLong();
		this.albumId = p.readLong();
		this.priority = p.readInt();
		this.trackNumber = p.readInt();
		this.showArtist = p.readInt();
	}


	/**
	 * Reads indices 0 to 4 in COLUMNS order.
	 */
	@Override
	public Itemable getInitializedObject(Cursor c) {
		long pTrackId = c.getLong(0);
		long pAlbumId = c.getLong(1);
		int pPriority = c.getInt(2);
		int pTrackNr = c.getInt(3);
		int pShowArtist = c.getInt(4);
		return new TrackToAlbum(pTrackId, pAlbumId, pPriority, pTrackNr, pShowArtist);
	}

	
	/**
	 * Both keys are read through getId before the cast. Show-artist is normalised: a stored 2
	 * makes displayArtist false and becomes 1, while 0 stays 0.
	 */
	@Override
	public Itemable getInitializedObject(Itemable composite) {
		Long trackId 	= composite.getId()[TRACK_ID_KEY_INDEX];
		Long albumId 	= composite.getId()[ALBUM_ID_KEY_INDEX];
		TrackToAlbum cR = (TrackToAlbum) composite;
		Integer cPriority = cR.getPriority();
		Integer cTrackNumber = cR.getTrackNumber();
		
		int showArtist = cR.displayArtist() ? 0 : 1;
		
		return new TrackToAlbum(trackId, albumId, cPriority, cTrackNumber, showArtist);
	}
	

	/**
	 * Numbers must arrive as Long objects. track_id, album_id and track_number are required,
	 * because a missing one unboxes null and throws NullPointerException. A missing priority
	 * becomes 0.
	 */
	@Override
	public Itemable getInitializedObject(Map<?, ?> hash) {
		Long trackId;
		Long albumId;
		Integer priority;
		Integer trackNumber;
		int showArtist = 0;
		
		trackId 	= (Long)hash.get("track_id");
		albumId 	= (Long)hash.get("album_id");
		if(hash.get("priority") != null)
			priority = ((Long)hash.get("priority")).intValue();
		else
			priority = 0;
		trackNumber = ((Long)hash.get("track_number")).intValue();
		
		// Only the exact string "true" keeps the artist shown (0). "false", a missing key or any
		// other string yields 1, and a non-String value throws ClassCastException.
		if(!"true".equals((String)hash.get("show_artist")))
			showArtist = 1;
		
		return new TrackToAlbum(trackId, albumId, priority, trackNumber, showArtist);
		
	}
	
	
	/**
	 * Keys are the COLUMNS names without the table prefix, so these values fit a write to
	 * track_albums.
	 */
	@Override
	public ContentValues getObjectFieldValues() {
		ContentValues values = new ContentValues();
		values.put("track_id", trackId);
		values.put("album_id", albumId);
		values.put("priority", priority);
		values.put("track_number", trackNumber);
		values.put("show_artist", showArtist);
		return values;
	}
	
	public boolean displayArtist()
	{
		if(showArtist == 0)
			return true;
		else
			return false;
	}

	@Override
	public String getName() {
		return "";
	}

	/**
	 * Album models join on album_id, and the other listed models join on track_id. instanceof also
	 * matches subclasses such as TrackDisplay, and any unlisted model gets an empty string.
	 */
	@Override
	public String getJoinKeyName(Itemable model) {
		if(model instanceof Track)
			return "track_albums.track_id";
		else if(model instanceof DownloadQueue)
			return "track_albums.track_id";
		else if(model instanceof Album)
			return "track_albums.album_id";
		else if(model instanceof Artist)
			return "track_albums.track_id";
		else if(model instanceof LocalMeta)
			return "track_albums.track_id";
		else if(model instanceof MediaGenre)
			return "track_albums.track_id";
		
		return "";
	}

	/**
	 * Always an inner join, so rows without a matching track_albums link are dropped from the
	 * result.
	 */
	@Override
	public String getJoinKind(Itemable model) {
		return " JOIN ";
	}

	@Override
	public int getQueueKind() {
		return -1;
	}
	
}
