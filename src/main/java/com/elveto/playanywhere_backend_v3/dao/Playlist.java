/*
 * Playlist maps one row of the "playlists" table (id, name, sync status, version) to an object. It
 * implements Itemable, so shared data code can ask it for its table name, its columns, its id
 * column and its join keys, and can build new instances from a Cursor, from another Itemable or
 * from a parsed JSON map. It implements Parcelable so it can be passed through an Intent. The
 * column order in COLUMNS must match the indices read in getInitializedObject(Cursor), and the
 * write order in writeToParcel must match the read order in the Parcel constructor. Status is the
 * only field that can change after construction.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Playlist implements Itemable, Parcelable {

    /**
     * Sync status codes kept in status; the no-arg constructor and the JSON factory both start at
     * STATUS_SYNCED (0).
     */
    public final static transient int STATUS_SYNCED = 0;
    public final static transient int STATUS_CREATED = 1;
    public final static transient int STATUS_UPDATED = 2;
    public final static transient int STATUS_DELETED = 3;

    // Static Columns
    public final static transient String[] COLUMNS = new String[]{"playlists.id", "playlists.name", "playlists.status", "playlists.version"};

    /**
     * Only status is non-final; it is changed through setStatus.
     */
    private final long id;
    private final String name;
    private int status;
    private final int version;

    /**
     * Builds a blank instance with id 0 and a null name; the getInitializedObject methods never
     * read this instance's fields, so a blank instance can build real ones.
     */
    public Playlist() {
        super();
        id = 0;
        name = null;
        status = STATUS_SYNCED;
        version = 0;
    }

    public Playlist(long id, String name, int status, int version) {
        super();
        this.id = id;
        this.name = name;
        this.status = status;
        this.version = version;
    }

    @Override
    public long[] getId() {
        // Allocates a new one-element array on every call, matching the single "id" column from
        // getIdColumnName.
        return new long[]{id};
    }
    @Override
    public long getPrimaryId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String[] getIdColumnName() {
        // Unqualified name, unlike the "playlists."-prefixed entries in COLUMNS.
        return new String[]{"id"};
    }

    @Override
    public String[] getTableColumns() {
        // Returns the shared static array itself, so a caller that changes it changes it for every
        // Playlist.
        return COLUMNS;
    }

    @Override
    public String getTableName() {
        return "playlists";
    }

    /**
     * Any DAO that be passed via an Intent directly should be implement Parcelable
     * <p/>
     * writeToParcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order (long, string, int, int) must stay identical to the reads in
        // Playlist(Parcel).
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(status);
        dest.writeInt(version);
    }

    /**
     * Android looks up this static CREATOR to rebuild a Playlist from a Parcel.
     */
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    /**
     * Reconstructing the object from the Parcel
     */
    public Playlist(Parcel parcelIn) {
        // Reads in exactly the order writeToParcel wrote.
        id = parcelIn.readLong();
        name = parcelIn.readString();
        status = parcelIn.readInt();
        version = parcelIn.readInt();
    }

    @Override
    public Itemable getInitializedObject(Cursor cursor) {
        // Fixed indices 0 to 3 assume the query selected COLUMNS in its declared order.
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        int status = cursor.getInt(2);
        int version = cursor.getInt(3);
        return new Playlist(id, name, status, version);
    }

    @Override
    public Itemable getInitializedObject(Itemable itemable) {
        // The argument must be a Playlist or a subclass, or the cast throws ClassCastException;
        // only the four base fields are copied.
        long id = itemable.getPrimaryId();
        String name = itemable.getName();
        int status = ((Playlist) itemable).getStatus();
        Integer version = ((Playlist) itemable).getVersion();
        return new Playlist(id, name, status, version);
    }

    @Override
    public Itemable getInitializedObject(Map<?, ?> jsonResponse) {
        // "id" must hold a Long; if it is missing, unboxing into the long constructor parameter
        // throws NullPointerException. Status and version are reset to 0, which is STATUS_SYNCED.
        Long id = (Long) jsonResponse.get("id");
        String name = (String) jsonResponse.get("name");
        int status = 0;
        Integer version = 0;
        return new Playlist(id, name, status, version);
    }

    @Override
    public ContentValues getObjectFieldValues() {
        // Keys are unqualified column names, so this suits insert or update on the playlists
        // table.
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("status", status);
        cv.put("version", version);
        return cv;
    }

    @Override
    public int getQueueKind() {
        return -1;
    }

    @Override
    public String getJoinKeyName(Itemable itemable) {
        // Returns the qualified column that joins to the given table, or an empty string when no
        // relation is defined.
        if (itemable instanceof TracksToPlaylist)
            return "playlists.id";
        else if (itemable instanceof Artist)
            return "tracks.artist_id";
        return "";
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getJoinKind(Itemable itemable) {
        // Every join from a playlist is an outer join, whatever the argument, so playlists with no
        // matching rows still appear.
        return " LEFT JOIN ";
    }
}
