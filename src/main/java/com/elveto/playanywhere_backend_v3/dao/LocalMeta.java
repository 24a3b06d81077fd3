/*
 * Holds one row of the local_meta table, which tracks a local file's upload and registration
 * state, its hash, two string lists and its ID3 tags. The same object moves through three forms: a
 * database row (built by getInitializedObject(Cursor), written back by getObjectFieldValues), an
 * Android Parcel (writeToParcel and the Parcel constructor), and a copy of another instance. The
 * two string arrays live in a single text column, joined with spaces on save and split on load.
 * getJoinKeyName and getJoinKind let a query builder pick the key column and the join type when
 * local_meta is joined with another Itemable type.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * represents info for local file (upload status and so on)
 */
public class LocalMeta implements Itemable, Parcelable {

    /**
     * Values for the registered field, read back through getRegisteredState; the setter does not
     * check that a value is in this range.
     */
    public static transient final int NONREGISTERED = 0;
    public static transient final int PREREGISTERED = 1;
    public static transient final int REGISTERED = 2;

    /**
     * The order here is the cursor order that getInitializedObject(Cursor) depends on: index 0 is
     * id, 8 and 9 are the two space-joined lists, and 13 is the track number. Reordering this
     * array without changing those indexes would load fields into the wrong members.
     */
    public static transient final String[] COLUMNS = {"local_meta.id", "local_meta.md5", "local_meta.path", "local_meta.need_upload", "local_meta.upload_status", "local_meta.registered", "local_meta.complete", "local_meta.upload_error", "local_meta.external_id", "local_meta.third_party_score", "local_meta.id3_title", "local_meta.id3_artist", "local_meta.id3_album", "local_meta.id3_track_number"};
    private final long id;
    private String md5; // client hash
    private final String path;	// path to file
    private boolean needUpload; // set it if is file to be uploaded.

    /**
     * Values for uploadStatus; like the registration states, they are plain ints and
     * setUploadStatus stores any value given.
     */
    public static transient final int VIRGIN = 0;
    public static transient final int UPLOADING = 1;
    public static transient final int UPLOADED = 2;
    public static transient final int FAILED = 3;
    private int uploadStatus;
    private int registered;
    private boolean complete;
    private boolean uploadError;
    /**
     * Each array is saved to the database as one space-separated string, so an element that itself
     * contains a space comes back as two elements.
     */
    private String[] externalId;
    private String[] thirdPartyScore;
    private String id3Title;
    private String id3Artist;
    private String id3Album;
    private int id3TrackNumber;

    /**
     * id and path are final, so this instance keeps id 0 and a null path; md5, the arrays and the
     * ID3 strings stay null and the track number stays 0.
     */
    public LocalMeta() {
        super();
        id = 0;
        path = null;
        setNeedUpload(false);
        setUploadStatus(VIRGIN);
        setRegistered(NONREGISTERED);
        setComplete(false);
        setUploadError(false);
    }

    /**
     * md5, both arrays and all ID3 fields are left unset (null or 0); only the fourteen-argument
     * constructor fills every column.
     */
    public LocalMeta(long id, String path, boolean needUploading, int uploadStatus, int registered, boolean complete, boolean uploadError) {
        super();
        this.id = id;
        this.path = path;
        setNeedUpload(needUploading);
        setUploadStatus(uploadStatus);
        setRegistered(registered);
        setComplete(complete);
        setUploadError(uploadError);
    }

    public LocalMeta(long id, String path, boolean needUploading, int uploadStatus, int registered, boolean complete, boolean uploadError, String id3Title, String id3Artist, String id3Album, int id3TrackNumber) {
        super();
        this.id = id;
        this.path = path;
        setNeedUpload(needUploading);
        setUploadStatus(uploadStatus);
        setRegistered(registered);
        setComplete(complete);
        setUploadError(uploadError);

        this.id3Title = id3Title;
        this.id3Artist = id3Artist;
        this.id3Album = id3Album;
        this.id3TrackNumber = id3TrackNumber;
    }

    public LocalMeta(long id, String md5, String path, boolean needUploading, int uploadStatus, int registered, boolean complete, boolean uploadError, String[] externalId, String[] thirdPartyScore, String id3Title, String id3Artist, String id3Album, int id3TrackNumber) {
        super();
        this.id = id;
        setMd5(md5);
        this.path = path;
        setNeedUpload(needUploading);
        setUploadStatus(uploadStatus);
        setRegistered(registered);
        setComplete(complete);
        setUploadError(uploadError);
        setExternalId(externalId);
        setThirdPartyScore(thirdPartyScore);

        setId3Title(id3Title);
        setId3Artist(id3Artist);
        setId3Album(id3Album);
        setId3TrackNumber(id3TrackNumber);
    }

    /**
     * Booleans are written as 1 or 0. The field order here must match the Parcel constructor
     * exactly, because a Parcel is read back by position and has no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(id);
        dest.writeString(path);
        dest.writeInt(isNeedUpload() ? 1 : 0);
        dest.writeInt(getUploadStatus());
        dest.writeInt(getRegisteredState());
        dest.writeInt(isComplete() ? 1 : 0);
        dest.writeInt(isUploadError() ? 1 : 0);
        dest.writeStringArray(getExternalId());
        dest.writeStringArray(getThirdPartyScore());
        dest.writeString(getMd5());
        dest.writeString(getId3Title());
        dest.writeString(getId3Artist());
        dest.writeString(getId3Album());
        dest.writeInt(getId3TrackNumber());
    }

    /**
     * Reads in the same order as writeToParcel; a boolean counts as true only when the stored int
     * is exactly 1.
     */
    public LocalMeta(Parcel in) {
        id = in.readLong();
        path = in.readString();
        needUpload = in.readInt() == 1;
        uploadStatus = in.readInt();
        registered = in.readInt();
        complete = in.readInt() == 1;
        uploadError = in.readInt() == 1;
        externalId = in.createStringArray();
        thirdPartyScore = in.createStringArray();
        md5 = in.readString();
        id3Title = in.readString();
        id3Artist = in.readString();
        id3Album = in.readString();
        id3TrackNumber = in.readInt();
    }

    /**
     * The key has a single column, so the array has one element, matching the single name that
     * getIdColumnName returns.
     */
    @Override
    public long[] getId() {
        final long[] arr = {id};
        return arr;
    }

    @Override
    public long getPrimaryId() {
        return id;
    }

    /**
     * The display name is the client hash, so it is null until md5 has been set.
     */
    @Override
    public String getName() {
        return getMd5();
    }

    @Override
    public String[] getIdColumnName() {
        final String[] arr = {"id"};
        return arr;
    }

    @Override
    public String[] getTableColumns() {
        return COLUMNS;
    }

    /**
     * Columns are read by position, so the cursor must have been queried with COLUMNS in its given
     * order. Flags count as true for any value above zero, so a stored 2 also reads as true.
     */
    @Override
    public Itemable getInitializedObject(Cursor cursor) {
        final long id = cursor.getLong(0);
        final String md5 = cursor.getString(1);
        final String path = cursor.getString(2);
        // For example, a need_upload value of 1 gives true and a value of 0 gives false.
        final boolean needUploading = cursor.getInt(3) > 0;
        final int uploadStatus = cursor.getInt(4);
        final int registered = cursor.getInt(5);
        final boolean completed = cursor.getInt(6) > 0;
        final boolean uploadError = cursor.getInt(7) > 0;
        // The stored column is split on spaces, so a value saved as "7 9 " reads back as {"7", "9"}.
        String[] externalId = splitStored(cursor.getString(8));
        String[] thirdPartyScore = splitStored(cursor.getString(9));

        final String id3title = cursor.getString(10);
        final String id3artist = cursor.getString(11);
        final String id3album = cursor.getString(12);
        final int id3tracknumber = cursor.getInt(13);

        return new LocalMeta(id, md5, path, needUploading, uploadStatus, registered, completed, uploadError, externalId, thirdPartyScore,
                id3title, id3artist, id3album, id3tracknumber);
    }

    /**
     * A null column gives a one-element array holding null rather than a null array. Java's split
     * drops trailing empty strings, and an empty column "" comes back as {""}.
     */
    private static String[] splitStored(String stored) {
        if (stored == null) return new String[] {null};
        return stored.split(" ");
    }

    /**
     * The map's contents are not read; the result is the same as the no-argument constructor.
     */
    @Override
    public Itemable getInitializedObject(Map<?, ?> dataMap) {
        return new LocalMeta();
    }

    /**
     * The argument must be a LocalMeta or the cast throws ClassCastException. The two arrays are
     * passed by reference through the setters, so the copy and the source share the same array
     * objects.
     */
    @Override
    public Itemable getInitializedObject(Itemable otherItem) {
        final LocalMeta meta = (LocalMeta) otherItem;
        long id = meta.getId()[0];
        final String md5 = meta.getMd5();
        final String path = meta.getPath();
        final boolean needUploading = meta.isNeedUpload();
        final int uploadStatus = meta.getUploadStatus();
        final int registered = meta.getRegisteredState();
        final boolean completed = meta.isComplete();
        final boolean uploadError = meta.isUploadError();
        final String[] externalId = meta.getExternalId();
        final String[] thirdPartyScore = meta.getThirdPartyScore();

        final String id3title = meta.getId3Title();
        final String id3artist = meta.getId3Artist();
        final String id3album = meta.getId3Album();
        final int id3tracknumber = meta.getId3TrackNumber();

        return new LocalMeta(id, md5, path, needUploading, uploadStatus, registered, completed, uploadError, externalId, thirdPartyScore,
                id3title, id3artist, id3album, id3tracknumber);
    }

    /**
     * Keys are bare column names, not the table-qualified names in COLUMNS, and booleans are
     * stored as 1 or 0.
     */
    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("md5", getMd5());
        values.put("path", getPath());
        values.put("need_upload", isNeedUpload() ? 1 : 0);
        values.put("upload_status", getUploadStatus());
        values.put("registered", getRegisteredState());
        values.put("complete", isComplete() ? 1 : 0);
        values.put("upload_error", isUploadError() ? 1 : 0);

        // Each element is followed by one space, so {"7", "9"} is stored as "7 9 " and a null
        // element becomes the text "null".
        if (getExternalId() != null) {
            String extStored = "";
            for (String str : getExternalId()) extStored += str + " ";
            values.put("external_id", extStored);
        }
        else values.put("external_id", "");
        if (getThirdPartyScore() != null) {
            String scoreStored = "";
            for (String str : getThirdPartyScore()) scoreStored += str + " ";
            values.put("third_party_score", scoreStored);
        }
        else values.put("third_party_score", "");

        values.put("id3_title", getId3Title());
        values.put("id3_album", getId3Album());
        values.put("id3_artist", getId3Artist());
        values.put("id3_track_number", getId3TrackNumber());

        return values;
    }

    @Override
    public String getTableName() {
        return "local_meta";
    }

    public String getPath() {
        return path;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public int getRegisteredState() {
        return registered;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isUploadError() {
        return uploadError;
    }

    public void setExternalId(String[] extId) {
        externalId = extId;
    }

    public String[] getExternalId() {
        return externalId;
    }

    public void setThirdPartyScore(String[] thrdPScore) {
        thirdPartyScore = thrdPScore;
    }

    public String[] getThirdPartyScore() {
        return thirdPartyScore;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getMd5() {
        return md5;
    }

    public void setId3Title(String id3Title) {
        this.id3Title = id3Title;
    }

    public String getId3Title() {
        return id3Title;
    }

    public void setId3Artist(String id3Artist) {
        this.id3Artist = id3Artist;
    }

    public String getId3Artist() {
        return id3Artist;
    }

    public void setId3Album(String id3Album) {
        this.id3Album = id3Album;
    }

    public String getId3Album() {
        return id3Album;
    }

    public void setId3TrackNumber(int id3TrackNumber) {
        this.id3TrackNumber = id3TrackNumber;
    }

    public int getId3TrackNumber() {
        return id3TrackNumber;
    }

    /**
     * For a Track, Album or Artist the join uses local_meta.id; for the other four types it uses
     * tracks.id, which is a column of another table.
     */
    @Override
    public String getJoinKeyName(Itemable secondItem) {
        int idx = -1;
        String res = "";
        final String[] keyNames =
                {"local_meta.id"
                 , "tracks.id"
                 , "local_meta.id"
                 , "tracks.id"
                 , "tracks.id"
                 , "tracks.id"
                 , "local_meta.id"
                };
        if (secondItem instanceof Track) idx = 0;
        else if (secondItem instanceof DownloadQueue) idx = 1;
        else if (secondItem instanceof Album) idx = 2;
        else if (secondItem instanceof TrackToAlbum) idx = 3;
        else if (secondItem instanceof TracksToPlaylist) idx = 4;
        else if (secondItem instanceof MediaGenre) idx = 5;
        else if (secondItem instanceof Artist) idx = 6;
        // Any type not listed leaves res as "", so the caller receives no key column.
        if (idx > -1) res = keyNames[idx];
        return res;
    }

    /**
     * Track, DownloadQueue and Artist get an outer " LEFT JOIN ", so local_meta rows without a
     * match stay in the result; the four other listed types get an inner join.
     */
    @Override
    public String getJoinKind(Itemable secondItem) {
        int idx = -1;
        String res = " JOIN ";
        final String[] keyNames =
                {
                        " LEFT JOIN "
                        , " LEFT JOIN "
                        , " JOIN "
                        , " JOIN "
                        , " JOIN "
                        , " JOIN "
                        , " LEFT JOIN "};
        if (secondItem instanceof Track) idx = 0;
        else if (secondItem instanceof Artist) idx = 6;
        else if (secondItem instanceof DownloadQueue) idx = 1;
        else if (secondItem instanceof Album) idx = 2;
        else if (secondItem instanceof TrackToAlbum) idx = 3;
        else if (secondItem instanceof TracksToPlaylist) idx = 4;
        else if (secondItem instanceof MediaGenre) idx = 5;
        // Types that match no branch fall back to the initial " JOIN ".
        if (idx > -1) res = keyNames[idx];
        return res;
    }

    /**
     * Returns -1, the same value MediaGenre returns; MediaEntity and MediaEntityAssociation return
     * 0.
     */
    @Override
    public int getQueueKind() {
        return -1;
    }

    public boolean isNeedUpload() {
        return needUpload;
    }

    public void setNeedUpload(boolean needUpload) {
        this.needUpload = needUpload;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setRegistered(int registered) {
        this.registered = registered;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setUploadError(boolean uploadError) {
        this.uploadError = uploadError;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild LocalMeta objects, single or in arrays, from a Parcel
     * by way of the Parcel constructor.
     */
    public static final Parcelable.Creator<LocalMeta> CREATOR = new Parcelable.Creator<LocalMeta>() {
        public LocalMeta createFromParcel(Parcel in) {
            return new LocalMeta(in);
        }

        public LocalMeta[] newArray(int size) {
            return new LocalMeta[size];
        }
    };
}
