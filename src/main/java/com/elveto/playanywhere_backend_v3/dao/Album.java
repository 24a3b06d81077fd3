/*
 * Holds one album row: eight fields that move in the same order through the COLUMNS projection,
 * the cursor reader, the Parcel writer and reader, and the ContentValues builder, so a change to
 * one of them must be repeated in all of them. An Album can be built from a cursor positioned on a
 * row, by copying another Album, from a map whose album_type string is turned into a type code, or
 * from a Parcel through CREATOR. The join helpers pick the key column and the join keyword from
 * the kind of parent item. The seen and insertDate values together decide whether the new badge is
 * shown.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.config.Configuration;

import java.util.Map;

public class Album implements Itemable, Parcelable {
	
	
	/**
	 * Strings expected in a map's album_type entry; each maps to a type code below, and any other
	 * value, including null, becomes MUSIC_TYPE.
	 */
	private static final String CHOIR = "choir";
	private static final String SERMON = "sermon";
	private static final String COMPILATION = "compilation";
	
	/**
	 * Positions here are the cursor indexes read by getInitializedObject(Cursor): index 0 is the
	 * id, matching ALBUM_ID_KEY_INDEX, and index 7 is the sequence.
	 */
	public static final transient String[] COLUMNS = {"albums.id",
		"albums.name", "albums.artist_id", 
		"albums.label", "albums.insert_date",
		"albums.seen", "albums.album_type", "albums.sequence"};
		
	public static final transient int ALBUM_ID_KEY_INDEX=0;
	
	/**
	 * Standard music album
	 */
	public static final transient int MUSIC_TYPE = 0;
	/**
	 * Compilation album
	 */
	public static final transient int COMPILATION_TYPE = 1;
	/**
	 * Sermon album
	 */
	public static final transient int SERMON_TYPE = 2;
	/**
	 * Choir album
	 */
	public static final transient int CHOIR_TYPE = 3;

	private final long id;
	private final String name;
	private final long artistId;
	private final String label;
	private final int type;
	private final long insertDate;
	
	/**
	 * Zero means not seen, and any positive value counts as seen in hasBeenSeen. Unlike the other
	 * row fields it is not final, so setSeenDate can update it.
	 */
	private long seen;
	private long sequence = 0;
	
	public Album() {
		this.id = 0;
		this.name = null;
		this.artistId = 0;
		this.label = null;
		this.insertDate = 0;
		this.seen = 0;
		this.type = 0;
		this.sequence = 0;
	}
	
	public Album(long id, String name, long artistId, String label, long insertDate, long seen, int type, long sequence) {
		this.id = id;
		this.name = name;
		this.artistId = artistId;
		this.label = label;
		this.insertDate = insertDate;
		this.seen = seen;
		this.type = type;
		this.sequence = sequence;
	}

	@Override
	public long[] getId() {
		return new long []{id};
	}	
	
	@Override
	public long getPrimaryId(){
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
	
	public long getArtistId() {
		return artistId;
	}
	
	public String getLabel() {
		return label;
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

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeLong(this.artistId);
		dest.writeString(this.label);
		dest.writeLong(this.insertDate);
		dest.writeLong(this.seen);
		dest.writeInt(this.type);
		dest.writeLong(this.sequence);
	}
	
	public Album(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.artistId = in.readLong();
		this.label = in.readString();
		this.insertDate = in.readLong();
		this.seen = in.readLong();
		this.type = in.readInt();
		this.sequence = in.readLong();
	}

	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

	@Override
	public Itemable getInitializedObject(Cursor c) {
		
			// Indexes follow the COLUMNS order, so the cursor must come from a query that projects
			// those columns in that order.
			long id = c.getLong(0);
			String name = c.getString(1);
			long artist_id = c.getLong(2);
			String label = c.getString(3);
			long insert_date = c.getLong(4);
			long seen = c.getLong(5);
			int type = c.getInt(6);
			long sequence = c.getLong(7);

		return new Album(id, name, artist_id, label, insert_date, seen, type, sequence);
	}

	@Override
	public Itemable getInitializedObject(Itemable item) {
		// Throws ClassCastException if item is not an Album.
		Album albumObj = (Album) item;
			final Long id = albumObj.getId()[0];
			final String name = albumObj.getName();
			final Long artistId= albumObj.getArtistId();
			final String label = albumObj.getLabel();
			final long insertDate = albumObj.getInsertDate();
			final long seen = albumObj.getSeen();
			final int type = albumObj.getType();
			final long sequence = albumObj.getSequence();

		return new Album(id, name, artistId, label, insertDate, seen, type, sequence);
	}

	@Override
	public Itemable getInitializedObject(Map<?, ?> map) {
			// The casts require id, artist_id and sequence to be Long and the other entries to be
			// String. A missing id or artist_id unboxes null into a long parameter and throws
			// NullPointerException, while a missing sequence becomes 0.
			final Long id = (Long) map.get("id");
			final String name = (String) map.get("name");
			final Long artistId= (Long) map.get("artist_id");
			final String label = (String) map.get("label");
			final String album_type = (String) map.get("album_type");
			Long sequence = (Long) map.get("sequence");
			if(sequence == null){
				sequence = 0L;
			}
			
			// convert album type to integer
			int type = MUSIC_TYPE;
			if(COMPILATION.equals(album_type)){
				type = COMPILATION_TYPE;
			} else if(SERMON.equals(album_type)){
				type = SERMON_TYPE;
			} else if(CHOIR.equals(album_type)){
				type = CHOIR_TYPE;
			}
			
			// Albums built from a map are stamped as inserted now and unseen (seen 0), so
			// shouldHaveNewBadge is true for them until the badge delay passes.
			final long timeNow = System.currentTimeMillis();
		return new Album(id, name, artistId, label, timeNow, 0, type, sequence);
	}
	

	@Override
	public ContentValues getObjectFieldValues() {		
		final ContentValues cv = new ContentValues();
		cv.put("id", this.id);
		cv.put("name", this.name);
		cv.put("artist_id", this.artistId);
		cv.put("label", this.label);
		cv.put("insert_date", this.insertDate);
		cv.put("seen", this.seen);
		// Stored as the integer type code, not as the string read from a map.
		cv.put("album_type", this.type);
		cv.put("sequence", this.sequence);
		return cv;
	}
	
	/**
	 * This reference is not written to the Parcel, so it is lost when the album is parcelled.
	 */
	private transient Itemable parentItem;
	public Itemable getParentItem() {
		return parentItem;
	}
	public void setParentItem(Itemable parentItem) {
		this.parentItem = parentItem;
	}

	@Override
	public String getJoinKeyName(Itemable parentItem) {
		// Parent kinds not listed here get an empty key name.
		if(parentItem instanceof TrackToAlbum){ 
			return "albums.id";
		} else if(parentItem instanceof LocalMeta){ 
			return "tracks.old_id";
		} else if(parentItem instanceof Artist){ 
			return "albums.artist_id";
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
	
	public boolean hasBeenSeen(){
		// check if the seen property is set
		return seen > 0;
	}

	public long getSeen() {
		return this.seen;
	}
	public void setSeenDate(long seenDate) {
		this.seen = seenDate;
	}

	public long getInsertDate() {
		return this.insertDate;
	}

	public int getType() {
		return this.type;
	}


	public long getSequence() {
		return this.sequence;
	}

	@Override
	public int getQueueKind() {
		return 1;
	}

	public boolean shouldHaveNewBadge() {
		
		// Math.abs also treats an insert date in the future as recent. Example: an album inserted
		// 1000 ms ago with a 2000 ms delay and seen 0 gives true; a zero insertDate always gives
		// false.
		return !hasBeenSeen() && insertDate > 0 &&
				Math.abs(System.currentTimeMillis() - insertDate) < Configuration.getNewBadgeDelayMillis();
	}

	@Override
	public String getTableName() {
		return "albums";
	}
};
