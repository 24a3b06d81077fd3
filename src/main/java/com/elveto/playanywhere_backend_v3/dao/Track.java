/*
 * Track maps one row of the "tracks" table to an object and carries the same twelve persisted
 * fields through three paths: the cursor reader, writeToParcel with the Parcel constructor, and
 * getObjectFieldValues. The transient fields (doNotRetry, progress, mimeFormat, ownerBlob,
 * parentItem) are left out of all three, so they hold runtime data only and are lost after
 * parceling or a database round trip. trackState drives the offline predicates. The JSON factory
 * derives the state from "is_cloud_avail" and the type from "track_type". getJoinKind and
 * getJoinKeyName tell shared query code how to join tracks to the related tables.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Track implements Itemable, Parcelable {

    /**
     * Values stored in track_state; states 1 to 3 count as playable offline, and PlaylistDisplay's
     * aggregates count tracks by these same values.
     */
    public final static transient int STREAMABLE_STATE = 0;
    public final static transient int CACHED_STATE = 1;
    public final static transient int LOCKED_STATE = 2;
    public final static transient int LOCAL_STATE = 3;

    /**
     * Equals the position of id in the array returned by getId and in COLUMNS.
     */
    public final static transient int TRACK_ID_KEY_INDEX = 0;

    // Static Columns
    public final static transient String[] COLUMNS = new String[]{"tracks.id", "tracks.name", "tracks.artist_id", "tracks.track_state",
            "tracks.delivery_id", "tracks.do_not_cache", "tracks.is_encrypted", "tracks.limit_duration", "tracks.last_played",
            "tracks.old_id", "tracks.duration", "tracks.track_type"};

    /**
     * The transient modifier only affects Java serialization; these fields are left out because
     * writeToParcel and getObjectFieldValues never write them. progress starts at -1.
     */
    private transient boolean doNotRetry   = false;
    private transient int     progress     = -1;
    private transient String  mimeFormat;
    private transient byte[]  ownerBlob;
    private transient Itemable
                      parentItem;
    /**
     * id, name, artistId and duration are fixed at construction; the rest can be changed through
     * setters.
     */
    private final long    duration;
    private final long    id;
    private final String  name;
    private final long    artistId;
    private       int     trackState;
    private       long    deliveryId;
    private       boolean doNotCache;
    private       boolean isEncrypted;
    private       int     limitDuration;
    private       int     lastPlayed;
    private       long    oldId;
    private       int     trackType;

    // Track Type //
    private static String IS_CLOUD_AVAIL = "is_cloud_avail";
    /**
     * A JSON "track_type" of "sermon" maps to SERMON_TYPE (1), "choir" maps to CHOIR_TYPE (2), and
     * any other value or a missing key maps to MUSIC_TYPE (0).
     */
    public static final transient int MUSIC_TYPE = 0;
    public static final transient int SERMON_TYPE = 1;
    public static final transient int CHOIR_TYPE = 2;
    public static final String SERMON = "sermon";
    public static final String CHOIR = "choir";

    /**
     * Any field not set here keeps its Java default (0, false or null), so trackType is MUSIC_TYPE
     * and oldId is 0.
     */
    public Track() {
        super();
        id = 0;
        name = null;
        artistId = 0;
        setTrackState(0);
        isEncrypted = false;
        duration = 0;
    }

    /**
     * Full constructor used by the cursor reader; note that limitDuration comes before deliveryId
     * here, which is the reverse of their order in COLUMNS.
     */
    public Track(long id, String name, long artistId, int trackState, int limitDuration, long deliveryId, boolean doNotCache, boolean isEncrypted,
                 int lastPlayed, long oldId, long duration, int trackType) {
        super();
        this.id = id;
        this.name = name;
        this.artistId = artistId;
        setTrackState(trackState);
        this.duration = duration;
        this.limitDuration = limitDuration;
        this.deliveryId = deliveryId;
        this.doNotCache = doNotCache;
        this.isEncrypted = isEncrypted;
        this.lastPlayed = lastPlayed;
        setOldId(oldId);
        this.trackType = trackType;
    }

    /**
     * Same as the full constructor without lastPlayed, which stays 0;
     * getInitializedObject(Itemable) uses this one.
     */
    public Track(long id, String name, long artistId, int trackState, int limitDuration, long deliveryId, boolean doNotCache, boolean isEncrypted,
                 long oldId, long duration, int trackType) {
        super();
        this.id = id;
        this.name = name;
        this.artistId = artistId;
        setTrackState(trackState);
        this.duration = duration;
        this.limitDuration = limitDuration;
        this.deliveryId = deliveryId;
        this.doNotCache = doNotCache;
        this.isEncrypted = isEncrypted;
        setOldId(oldId);
        this.trackType = trackType;
    }

    /**
     * Used by the JSON factory; deliveryId, limitDuration, oldId and the boolean flags stay at
     * their defaults.
     */
    public Track(long id, String name, long artistId, int trackState, long duration, int trackType) {
        super();
        this.id = id;
        this.name = name;
        this.artistId = artistId;
        setTrackState(trackState);
        this.duration = duration;
        this.trackType = trackType;
    }

    /**
     * Always sets LOCAL_STATE and leaves encryption off; trackType defaults to MUSIC_TYPE.
     */
    public Track(long id, String name, long artistId, long oldId, long duration) {
        super();
        this.id = id;
        this.name = name;
        this.artistId = artistId;
        this.duration = duration;
        setTrackState(LOCAL_STATE);
        this.isEncrypted = false;
        setOldId(oldId);
    }

    @Override
    public long[] getId() {
        return new long[]{id};
    }

    @Override
    public String getName() {
        return name;
    }

    public long getArtistId() {
        return artistId;
    }

    /**
     * True for states 1, 2 and 3; a STREAMABLE_STATE (0) track needs the network.
     */
    public boolean isPlayableOffline() {
        return (isCached() || isLocked() || isLocal());
    }

    public boolean isCached() {
        return (getTrackState() == CACHED_STATE);
    }

    public boolean isLocked() {
        return (getTrackState() == LOCKED_STATE);
    }

    public boolean isLocal() {
        return (getTrackState() == LOCAL_STATE);
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public int getLimitDuration() {
        return limitDuration;
    }

    public int getLastPlayed() {
        return lastPlayed;
    }

    public int getTrackState() {
        return trackState;
    }

    public long getOldId() {
        return oldId;
    }

    public long getDeliveryId() {
        return deliveryId;
    }

    public boolean isDoNotCache() {
        return doNotCache;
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
    public int getQueueKind() {
        return 0;
    }

    /**
     * Any DAO that be passed via an Intent directly should be implement Parcelable
     * <p/>
     * writeToParcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as ints 1 or 0; the field order must match Track(Parcel) exactly.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeLong(artistId);
        dest.writeInt(trackState);

        dest.writeLong(deliveryId);
        dest.writeInt(doNotCache ? 1 : 0);
        dest.writeInt(isEncrypted ? 1 : 0);

        dest.writeInt(limitDuration);
        dest.writeInt(lastPlayed);
        dest.writeLong(oldId);
        dest.writeLong(duration);
        dest.writeInt(trackType);
    }

    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * Reconstructing the object from the Parcel
     */
    public Track(Parcel parcelIn) {
        // Booleans are read back as == 1, which matches the 1 or 0 that writeToParcel writes.
        id = parcelIn.readLong();
        name = parcelIn.readString();
        artistId = parcelIn.readLong();
        trackState = parcelIn.readInt();

        deliveryId = parcelIn.readLong();
        doNotCache = parcelIn.readInt() == 1;
        isEncrypted = parcelIn.readInt() == 1;

        limitDuration = parcelIn.readInt();
        lastPlayed = parcelIn.readInt();
        oldId = parcelIn.readLong();

        duration = parcelIn.readLong();
        trackType = parcelIn.readInt();
    }

    @Override
    public Itemable getInitializedObject(Cursor cursor) {
        // Reads the twelve columns in COLUMNS order; booleans accept any positive value as true.
        int colIndex = 0;
        long id = cursor.getLong(colIndex++);
        String name = cursor.getString(colIndex++);
        long artistId = cursor.getLong(colIndex++);
        int trackState = cursor.getInt(colIndex++);

        long deliveryId = cursor.getLong(colIndex++);
        boolean doNotCache = cursor.getInt(colIndex++) > 0;
        boolean isEncrypted = cursor.getInt(colIndex++) > 0;

        int limitDuration = cursor.getInt(colIndex++);
        int lastPlayed = cursor.getInt(colIndex++);
        long oldId = cursor.getLong(colIndex++);
        long duration = cursor.getLong(colIndex++);
        int type = cursor.getInt(colIndex++);

        // Arguments are reordered to fit the constructor signature: limitDuration is passed before
        // deliveryId.
        return new Track(id, name, artistId, trackState, limitDuration, deliveryId, doNotCache, isEncrypted, lastPlayed, oldId, duration, type);
    }

    @Override
    public Itemable getInitializedObject(Map<?, ?> jsonResponse) {
        // "id", "artist_id" and "duration" must be Longs; a missing artist_id or duration throws
        // NullPointerException when unboxed into the long constructor parameters.
        Long id = (Long) jsonResponse.get("id");
        String name = (String) jsonResponse.get("name");
        Long artistId = (Long) jsonResponse.get("artist_id");
        Long duration = (Long) jsonResponse.get("duration");

        int trackState = STREAMABLE_STATE;
        // With no "is_cloud_avail" key the track stays streamable; if present, the value must be a
        // non-null String, and anything other than "true" in any case makes the track LOCAL, so
        // "TRUE" stays streamable and "false" becomes local.
        if (jsonResponse.containsKey(IS_CLOUD_AVAIL)) {
            String isCloudAvail = (String) jsonResponse.get(IS_CLOUD_AVAIL);
            if (!isCloudAvail.equalsIgnoreCase("true")) {
                trackState = LOCAL_STATE;
            }
        }

        int type = MUSIC_TYPE;
        String trackType = (String) jsonResponse.get("track_type");
        if (SERMON.equals(trackType)) {
            type = SERMON_TYPE;
        } else if (CHOIR.equals(trackType)) {
            type = CHOIR_TYPE;
        }
        return new Track(id, name, artistId, trackState, duration, type);
    }

    @Override
    public Itemable getInitializedObject(Itemable itemable) {
        // Identity fields (id, name, artist, duration, type) come from the argument, while state,
        // limit, delivery id, the flags and oldId come from this instance; lastPlayed is not
        // copied and ends up 0.
        Track track = (Track) itemable;
        long id = track.getId()[0];
        String name = track.getName();
        long artistId = track.getArtistId();
        long duration = track.getDuration();
        int type = track.getType();

        return new Track(id, name, artistId, getTrackState(), limitDuration, deliveryId, doNotCache, isEncrypted, getOldId(), duration, type);
    }

    @Override
    public ContentValues getObjectFieldValues() {
        // Keys are unqualified column names and booleans are stored as 1 or 0; transient fields
        // are not stored.
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("artist_id", artistId);
        cv.put("track_state", getTrackState());

        cv.put("delivery_id", deliveryId);
        cv.put("do_not_cache", doNotCache ? 1 : 0);
        cv.put("is_encrypted", isEncrypted ? 1 : 0);

        cv.put("limit_duration", limitDuration);
        cv.put("last_played", lastPlayed);
        cv.put("old_id", oldId);
        cv.put("duration", duration);
        cv.put("track_type", trackType);

        return cv;
    }

    public void setOldId(long oldId) {
        this.oldId = oldId;
    }

    public void setTrackState(int trackState) {
        this.trackState = trackState;
    }

    public void setLastPlayed(int lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    /**
     * Passing false sets STREAMABLE_STATE even if the track was LOCKED or LOCAL.
     */
    public void setCached(boolean cached) {
        if (cached) {
            setTrackState(CACHED_STATE);
        } else {
            setTrackState(STREAMABLE_STATE);
        }
    }

    /**
     * Same state rule as setCached(boolean), and it also overwrites the encryption flag.
     */
    public void setCached(boolean cached, boolean encrypt) {
        if (cached) {
            setTrackState(CACHED_STATE);
        } else {
            setTrackState(STREAMABLE_STATE);
        }
        this.isEncrypted = encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.isEncrypted = encrypt;
    }

    public long getDuration() {
        return duration;
    }

    public void setDeliveryId(long deliveryId) {
        this.deliveryId = deliveryId;
    }

    public void setDoNotCache(boolean doNotCache) {
        this.doNotCache = doNotCache;
    }

    public void setLimitDuration(int limitDuration) {
        this.limitDuration = limitDuration;
    }

    public void setDoNotRetry(boolean doNotRetry) {
        this.doNotRetry = doNotRetry;
    }

    public boolean isDoNotRetry() {
        return doNotRetry;
    }

    @Override
    public long getPrimaryId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Never returns null: returns an empty array when no blob is set, and otherwise the stored
     * array itself.
     */
    public byte[] getOwnerBlob() {
        if (ownerBlob == null) {
            return new byte[0];
        }
        return ownerBlob;
    }

    public void setMimeFormat(String mimeFormat) {
        this.mimeFormat = mimeFormat;
    }

    public String getMimeFormat() {
        return mimeFormat;
    }

    public void setOwnerBlob(byte[] ownerBlob) {
        this.ownerBlob = ownerBlob;
    }

    public Itemable getParentItem() {
        return parentItem;
    }

    public void setParentItem(Itemable parentItem) {
        this.parentItem = parentItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getJoinKind(Itemable itemable) {
        // Only LocalMeta gets an outer join, so tracks with no local metadata are kept; every
        // other join drops tracks that have no matching row.
        if (itemable instanceof LocalMeta)
            return " LEFT JOIN ";
        return " JOIN ";
    }

    @Override
    public String getJoinKeyName(Itemable itemable) {
        // LocalMeta joins on old_id and Artist joins on artist_id; the other listed tables join on
        // tracks.id, and an unlisted type gets an empty string.
        if (itemable instanceof TrackToAlbum)
            return "tracks.id";
        else if (itemable instanceof MediaGenre)
            return "tracks.id";
        else if (itemable instanceof DownloadQueue)
            return "tracks.id";
        else if (itemable instanceof LocalMeta)
            return "tracks.old_id";
        else if (itemable instanceof Artist)
            return "tracks.artist_id";
        else if (itemable instanceof TracksToPlaylist)
            return "tracks.id";
        return "";
    }

    @Override
    public String getTableName() {
        return "tracks";
    }

    @Override
    public String toString() {
        // Shows only id, name, artistId and trackState.
        return "{" +
                "'id'= " + id +
                " 'name'= " + name +
                " 'artistId'= " + artistId +
                " 'trackState'= " + trackState +
                "}";
    }

    public int getType() {
        return trackType;
    }
}
