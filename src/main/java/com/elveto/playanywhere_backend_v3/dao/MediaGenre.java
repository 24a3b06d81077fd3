/*
 * Maps one row of media_genres, which ties a media id to a genre id together with a kind string.
 * The composite key runs media_id first, then genre_id, in both getId and getIdColumnName, while
 * the columns, the cursor reader and the Parcel all put genre_id first. getJoinKeyName and
 * getJoinKind tell a query builder how to join this table with tracks, genres, local metadata and
 * the download queue.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * wrapper object for table media_genres
 *
 */
public class MediaGenre implements Itemable, Parcelable {

    public static final int INDEX_GENRE_ID = 0x01;
    /**
     * The cursor reader depends on this order: 0 genre_id, 1 media_id, 2 kind.
     */
    public static transient final String[] COLUMNS = {"media_genres.genre_id", "media_genres.media_id", "media_genres.kind"};

    private final long genreId;
    private final long mediaId;
    private final String kind;


    public MediaGenre () {
        super();
        genreId = 0;
        mediaId = 0;
        kind = null;
    }

    public MediaGenre(long genreId, long mediaId, String kind) {
        super();
        this.genreId = genreId;
        this.mediaId = mediaId;
        this.kind = kind;
    }

    public long getGenreId() { return genreId; }
    
    
    public long getMediaId() { return mediaId; }
    
    public String getKind() { return kind; }

    /**
     * Media id comes first here, the reverse of COLUMNS, and this order must stay in step with
     * getIdColumnName.
     */
    @Override
    public long[] getId() {
        final long[] arr = { mediaId, genreId };
        return arr;
    }



	@Override
	public long getPrimaryId() {
		return mediaId;
	}

	@Override
	public String[] getIdColumnName() {
        final String[] arr = { "media_id", "genre_id" };
        return arr;
    }

    @Override
    public String[] getTableColumns() {
        return COLUMNS;
    }

    /**
     * Only a Genre joins on genre_id; Track, TrackToAlbum, LocalMeta and DownloadQueue join on
     * media_id, and any other type returns "".
     */
    @Override
    public String getJoinKeyName(Itemable secondItem) {
        int idx = -1;
        String res = "";
        final String[] keyNames =
                {  "media_genres.media_id"
                  ,"media_genres.genre_id"
                  ,"media_genres.media_id"
                  ,"media_genres.media_id"
                  ,"media_genres.media_id"};

        if (secondItem instanceof Track) {
            idx = 0;
        } else if (secondItem instanceof Genre) {
            idx = 1;
        } else if (secondItem instanceof TrackToAlbum) {
            idx = 2;
        } else if (secondItem instanceof LocalMeta) {
            idx = 3;
        } else if (secondItem instanceof DownloadQueue) {
            idx = 4;
        }
        if ( idx > -1 && idx < keyNames.length ) res = keyNames[idx];

        return res;
    }

	@Override
	public String getName() {
		return "";
	}

    /**
     * Only DownloadQueue is outer-joined, so genre rows with no matching queue entry are kept in
     * the result.
     */
    @Override
    public String getJoinKind(Itemable secondItem) {
        return secondItem instanceof DownloadQueue ? " LEFT JOIN " : " JOIN ";
    }

    @Override
    public String getTableName() {
        return "media_genres";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(genreId);
        dest.writeLong(mediaId);
        dest.writeString(kind);
    }

    public MediaGenre(Parcel in) {
        genreId = in.readLong();
        mediaId = in.readLong();
        kind = in.readString();
    }

    /**
     * Reads by position in COLUMNS order, so index 0 is the genre id, not the media id that getId
     * puts first.
     */
    @Override
    public Itemable getInitializedObject(Cursor cursor) {
        final long genreId = cursor.getLong(0);
        final long mediaId = cursor.getLong(1);
        final String kind = cursor.getString(2);
        return new MediaGenre(genreId, mediaId, kind);
    }


    /**
     * genre_id and media_id must be Long values; a missing key gives null, which throws
     * NullPointerException when unboxed for the constructor.
     */
    @Override
    public Itemable getInitializedObject(Map<?, ?> map) {
        final Long genreId = (Long)map.get("genre_id");
        final Long mediaId = (Long)map.get("media_id");
        final String kind = (String)map.get("kind");
        return new MediaGenre(genreId, mediaId, kind);
    }


    @Override
    public Itemable getInitializedObject(Itemable otherItem) {
        final MediaGenre lObj = (MediaGenre) otherItem;
        final Long genreId = lObj.getGenreId();
        final Long mediaId = lObj.getMediaId();
        final String kind = lObj.getKind();
        return new MediaGenre(genreId, mediaId, kind);
    }

    
    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues values = new ContentValues();
        values.put("genre_id", genreId);
        values.put("media_id", mediaId);
        values.put("kind", kind);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MediaGenre> CREATOR = new Parcelable.Creator<MediaGenre>() {
                public MediaGenre createFromParcel(Parcel in) {
                    return new MediaGenre(in);
                }

                public MediaGenre[] newArray(int size) {
                    return new MediaGenre[size];
                }
            };

    @Override
    public int getQueueKind() {
        return -1;
    }

}
