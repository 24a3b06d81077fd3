/*
 * Holds one artist row, made of an id and a name, and moves it between a cursor, another Itemable,
 * a map, ContentValues and a Parcel, always in id-then-name order. getJoinKeyName and getJoinKind
 * choose the join column and the join keyword from the kind of parent item.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Artist implements Itemable, Parcelable {
	
	/**
	 * Cursor index 0 is the id, matching ARTIST_ID_KEY_INDEX, and index 1 is the name.
	 */
	public static final transient String[] COLUMNS = {"artists.id",
		"artists.name"};
		
	public static final transient int ARTIST_ID_KEY_INDEX=0;
	
	private final long id;
	private final String name;
	
	public Artist() {
		this.id = 0;
		this.name = null;
	}
	
	public Artist(long id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public long[] getId() {
		return new long []{id};
	}	
	
	@Override
	public long getPrimaryId() {
		return this.id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String[] getIdColumnName() {
		return new String[]{"id"};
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
	 * The write order must match the Artist(Parcel) constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
	}
	
	public Artist(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
	}

	public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

	@Override
	public Itemable getInitializedObject(Cursor c) {
		
			long id = c.getLong(0);
			String name = c.getString(1);

		return new Artist(id, name);
	}

	@Override
	public Itemable getInitializedObject(Itemable item) {
		
			// Accepts any Itemable and takes the first element of its id array as the artist id.
			final long idSrc = item.getId()[0];
			final String nameSrc = item.getName();

		return new Artist(idSrc, nameSrc);
	}

	@Override
	public Itemable getInitializedObject(Map<?, ?> map){
			// A missing id unboxes null into the long constructor parameter and throws
			// NullPointerException; a non-Long id fails the cast.
			final Long idSrc = (Long) map.get("id");
			final String nameSrc = (String) map.get("name");

		return new Artist(idSrc, nameSrc);
	}

	@Override
	public ContentValues getObjectFieldValues() {		
		final ContentValues cv = new ContentValues();
		cv.put("id", this.id);
		cv.put("name", this.name);
		return cv;
	}

	@Override
	public String getJoinKeyName(Itemable parentItem) {
		// Parents not listed here get an empty key name. LocalMeta also switches getJoinKind to a
		// LEFT JOIN.
		if(parentItem instanceof Track){ 
			return "artists.id";
		} else if(parentItem instanceof TrackToAlbum){ 
			return "tracks.id";
		} else if(parentItem instanceof TracksToPlaylist){ 
			return "artists.id";
		} else if(parentItem instanceof Playlist){ 
			return "artists.id";
		} else if(parentItem instanceof DownloadQueue){ 
			return "artists.id";
		} else if(parentItem instanceof LocalMeta){ 
			return "tracks.id";
		} else {
			return "";
		}
	}

	@Override
	public String getJoinKind(Itemable parentItem) {
		if(parentItem instanceof LocalMeta){
			return " LEFT JOIN ";
		} else {
			return " JOIN ";
		}
	}

	@Override
	public int getQueueKind() {
		return -1;
	}

	@Override
	public String getTableName() {
		return "artists";		
	}
};
