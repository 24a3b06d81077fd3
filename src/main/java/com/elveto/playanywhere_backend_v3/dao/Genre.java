/*
 * Represents a genre row in the "genres" table, keyed by genre_id, with a name and a kind string.
 * It converts between cursor rows, maps, ContentValues, another Genre and a Parcel, each time
 * returning a new instance. It also supplies the join column used when pairing with MediaGenre.
 * GenreDisplay extends it with aggregate counts.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Genre implements Itemable, Parcelable {
	private final long id;
	private final String name, kind;

	/**
	 * Template instance with id 0 and null name and kind.
	 */
	public Genre() {
		super();
		id = 0;
		name = null;
		kind = null;
	}

	public Genre(long id, String name, String kind) {
		super();
		this.id = id;
		this.name = name;
		this.kind = kind;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(kind);
	}
	
	public Genre(Parcel src){
		this.id = src.readLong();
		this.name = src.readString();
		this.kind = src.readString();
	}

	@Override
	public long[] getId() {
		return new long[] { id };
	}

	@Override
	public long getPrimaryId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String[] getIdColumnName() {
		return new String[] { "genre_id" };
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	@Override
	public Itemable getInitializedObject(Cursor c) {
		// Positions 0 to 2 follow the order of COLUMNS.
		long id = c.getLong(0);
		String name = c.getString(1);
		String kind = c.getString(2);
		return new Genre(id, name, kind);
	}

	@Override
	public Itemable getInitializedObject(Itemable item) {
		// Takes the first element of getId(), which for a Genre is its only id. The cast throws
		// ClassCastException for a non-Genre item.
		Long id = item.getId()[0];
		String name = item.getName();
		String kind =((Genre) item).getKind();
		return new Genre(id, name, kind);
	}

	@Override
	public ContentValues getObjectFieldValues() {
		ContentValues values = new ContentValues();
		values.put("genre_id", id);
		values.put("name", name);
		values.put("kind", kind);
		return values;
	}

	@Override
	public Itemable getInitializedObject(Map<?, ?> item) {
		// A missing genre_id unboxes null into the long constructor argument and throws
		// NullPointerException.
		Long id = (Long) item.get("genre_id");
		String name = (String) item.get("name");
		String kind =(String) item.get("kind");
		return new Genre(id, name, kind);
	}

	@Override
	public String getTableName() {
		return "genres";
	}

	public static final transient String[] COLUMNS = new String[] {
			"genres.genre_id",
			"genres.name",
			"genres.kind" };

	@Override
	public String getJoinKeyName(Itemable item) {
		String joinKeyName = "";
		// Only MediaGenre gets a join column; other types get an empty string.
		if (item instanceof MediaGenre)
			joinKeyName =  "genres.genre_id";

		return joinKeyName;
	}

	public String getKind() {
		return kind;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
    public static final Parcelable.Creator<Genre> CREATOR = new Parcelable.Creator<Genre>() {

		@Override
		public Genre createFromParcel(Parcel source) {
			return new Genre(source);
		}

		@Override
		public Genre[] newArray(int size) {
			return new Genre[size];
		}
    };

	@Override
	public String getJoinKind(Itemable item) {
		return " JOIN ";
	}
	
	@Override
	public int getQueueKind() {
		// Fixed for every genre; the value -1 equals DownloadQueue.NON_KIND.
		return -1;
	}

}
