/*
 * Maps one track_playlists row, placing a media item of a given kind at a position in a playlist.
 * The key has three parts, media id, playlist id and position, listed in that order by getId and
 * getIdColumnName. Rows come from a cursor in COLUMNS order, a key-value map or another instance.
 * They go out as ContentValues or through a Parcel, and StringToType turns a kind string into the
 * stored kind number.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class TracksToPlaylist implements Itemable, Parcelable {
	
	/**
	 * StringToType returns this for unrecognised strings, and getObjectFieldValues omits any field
	 * equal to -1, so such a kind is not written.
	 */
	public static final int INVALID_TYPE = -1;
	
	/**
	 * Value is 0
	 */
	public static final transient int PLAYLIST_TRACK_KIND = 0;
	/**
	 * Value is 1
	 */
	public static final transient int PLAYLIST_VIDEO_KIND = 1;
	
	private static final transient String TRACK_KIND = "track";
	private static final transient String VIDEO_KIND = "video";
	
	/**
	 * This is the index of the (use the getId()[index] to get the value)
	 * Note: this is the media_id, the id may be naming as track_id
	 */
	public static final transient int TRACK_ID_KEY_INDEX = 0;
	/**
	 * This is the index of the (use the getId()[index] to get the value)
	 */
	public static final transient int PLAYLIST_ID_KEY_INDEX = 1;
	
	public static final transient String[] COLUMNS = { 
		"track_playlists.media_id" ,
		"track_playlists.playlist_id" , 
		"track_playlists.position" ,
		"track_playlists.kind"
	};
	
	private final long media_id;
	private final long playlistId;
	private final int index;
	private final int kind;
	
	
	public TracksToPlaylist() {
		this.media_id = 0;
		this.playlistId = 0;
		this.index = 0;
		this.kind = 0;
	}
	
	public TracksToPlaylist(long pMediaId, long pPlaylistId, int pIndex, int pKind) {
		this.media_id = pMediaId;
		this.playlistId = pPlaylistId;
		this.index = pIndex;
		this.kind = pKind;
	}
	
	public long getPlaylistId() {
		return playlistId;
	}

	public long getMediaId() {
		return media_id;
	}
	
	public int getIndex() {
		return index;
	}
	
	public int getKind() {
		return kind;
	}
	
	/**
	 * Returns three elements although only two index constants exist; the position sits at index
	 * 2, matching "position" in getIdColumnName.
	 */
	@Override
	public long[] getId() {
		return new long[] {media_id, playlistId, index};
	}

	@Override
	public long getPrimaryId() {
		return media_id;
	}

	@Override
	public String getTableName() {
		return "track_playlists";
	}

	@Override
	public String[] getIdColumnName() {
		return new String[] {"media_id", "playlist_id", "position"};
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
	 * The Parcel constructor reads the same four values in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(media_id);
		dest.writeLong(playlistId);
		dest.writeInt(index);
		dest.writeInt(kind);
	}

	/**
	 * Matching is case-sensitive: "track" gives 0 and "video" gives 1. "Track", an empty string or
	 * null all give INVALID_TYPE, since equals on the constant returns false for null.
	 */
	public static int StringToType(String typeString)
	{
		int type = INVALID_TYPE;
		
		if(TRACK_KIND.equals(typeString)){
			type = PLAYLIST_TRACK_KIND;
		}else if(VIDEO_KIND.equals(typeString)){
			type = PLAYLIST_VIDEO_KIND;
		}else{
			type = INVALID_TYPE;
		}
		
		return type;
	}
	
	public static final Parcelable.Creator<TracksToPlaylist> CREATOR = new Parcelable.Creator<TracksToPlaylist>() {

		@Override
		public TracksToPlaylist createFromParcel(Parcel source) {
			return new TracksToPlaylist(source);
		}

		@Override
		public TracksToPlaylist[] newArray(int size) {
			return new TracksToPlaylist[size];
		}
	};

	public TracksToPlaylist(Parcel p) {
		this.media_id = p.readLong();
		this.playlistId = p.readLong();
		this.index = p.readInt();
		this.kind = p.readInt();
	}

	@Override
	public Itemable getInitializedObject(Cursor c) {
		long pMediaId = c.getLong(0);
		long pPlaylistId = c.getLong(1);
		int pIndex = c.getInt(2);
		int pKind = c.getInt(3);
		return new TracksToPlaylist(pMediaId, pPlaylistId, pIndex, pKind);
	}

	
	/**
	 * The media id comes from getPrimaryId and the playlist id from getId before the cast, so a
	 * composite of another type still fails with ClassCastException at the cast.
	 */
	@Override
	public Itemable getInitializedObject(Itemable composite) {
		Long pMedia_id 	= composite.getPrimaryId();
		Long pPlaylistId = composite.getId()[PLAYLIST_ID_KEY_INDEX];
		TracksToPlaylist cR = (TracksToPlaylist) composite;
		Integer pIndex = cR.getIndex();
		Integer pKind = cR.getKind();
		
		return new TracksToPlaylist(pMedia_id, pPlaylistId, pIndex, pKind);
	}
	

	/**
	 * Numbers must be Long objects. media_id and playlist_id are required, because null fails
	 * unboxing into the constructor's long parameters. A missing position or kind defaults to 0,
	 * which for kind is PLAYLIST_TRACK_KIND.
	 */
	@Override
	public Itemable getInitializedObject(Map<?, ?> hash) {
		Long pMedia_id;
		Long pPlaylistId;
		Integer pIndex;
		Integer pKind;
		
		pMedia_id 	= (Long)hash.get("media_id");
		pPlaylistId 	= (Long)hash.get("playlist_id");
		
		if(hash.get("position") != null)
			pIndex = ((Long)hash.get("position")).intValue();
		else
			pIndex = 0;
		
		if(hash.get("kind") != null)
			pKind = ((Long)hash.get("kind")).intValue();
		else
			pKind = 0;
		
		return new TracksToPlaylist(pMedia_id, pPlaylistId, pIndex, pKind);
		
	}
	
	
	/**
	 * -1 acts as unset. For example, a kind of -1 from StringToType puts only the other three
	 * columns, so a write with these values does not touch kind.
	 */
	@Override
	public ContentValues getObjectFieldValues() {
		ContentValues values = new ContentValues();
		
		if(media_id != -1)
			values.put("media_id", media_id);
		if(playlistId != -1)
			values.put("playlist_id", playlistId);
		if(index != -1)
			values.put("position", index);
		if(kind != -1)
			values.put("kind", kind);
		
		return values;
	}

	@Override
	public String getName() {
		return "";
	}

	/**
	 * Artist yields tracks.artist_id, a column outside this table, so that join only resolves when
	 * tracks is already in the query. Track subclasses such as TrackDisplay map to media_id, and
	 * unlisted models get an empty string.
	 */
	@Override
	public String getJoinKeyName(Itemable model) {
		if(model instanceof Playlist)
			return "track_playlists.playlist_id";
		else if(model instanceof Artist)
			return "tracks.artist_id";
		else if(model instanceof Track)
			return "track_playlists.media_id";
		
		else if(model instanceof LocalMeta)
			return "track_playlists.media_id";
		
		return "";
	}

	/**
	 * Always a LEFT JOIN, so rows from the other side survive without a playlist link, with these
	 * columns null.
	 */
	@Override
	public String getJoinKind(Itemable model) {
		return " LEFT JOIN ";
	}

	@Override
	public int getQueueKind() {
		return -1;
	}
	
}
