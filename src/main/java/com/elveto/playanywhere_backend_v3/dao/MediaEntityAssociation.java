/*
 * Maps one row of media_entities_assoc, which links a media item of a given kind to a media entity
 * through three long keys. getJoinKeyName connects MediaItem queries through media_id and
 * MediaEntity queries through entity_id. Rows come in from a cursor, a map, another instance or a
 * Parcel, and go back out through ContentValues.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class MediaEntityAssociation implements Itemable, Parcelable {

    /**
     * Cursor positions follow this array: 0 media_id, 1 media_kind, 2 entity_id.
     */
    public static transient final String[] COLUMNS = {"media_entities_assoc.media_id", "media_entities_assoc.media_kind" , "media_entities_assoc.entity_id"};
    private final long mediaId;
    private final long kindId;
    private final long entityId;

    /**
     * The default kind is MediaKinds.MEDIA_KINDID_FILM rather than 0, while both ids start at 0.
     */
    public MediaEntityAssociation() {
        super();
        mediaId = 0;
        kindId = MediaKinds.MEDIA_KINDID_FILM;
        entityId = 0;
    }

    public MediaEntityAssociation(long mediaId, long kindId, long entityId) {
        super();
        this.mediaId = mediaId;
        this.kindId = kindId;
        this.entityId = entityId;
    }

    public MediaEntityAssociation(Parcel in) {
        mediaId = in.readLong();
        kindId = in.readLong();
        entityId = in.readLong();
    }

    /**
     * The key has three parts, in the same order as getIdColumnName, so element i of this array
     * matches column name i.
     */
    @Override
    public long[] getId() {
        final long[] arr = {mediaId, kindId, entityId};
        return arr;
    }




	/**
	 * Only mediaId is returned, so several rows that share a media id but differ in kind or entity
	 * give the same primary id.
	 */
	@Override
	public long getPrimaryId() {
		return mediaId;
	}

	@Override
	public String[] getIdColumnName() {
        final String[] arr = {"media_id", "media_kind", "entity_id"};
        return arr;
    }

    @Override
    public String[] getTableColumns() {
        return COLUMNS;
    }

    /**
     * A MediaItem joins on media_id and a MediaEntity joins on entity_id; any other type returns
     * "".
     */
    @Override
    public String getJoinKeyName(Itemable secondItem) {
        int idx = -1;
        String res = "";
        final String[] keyNames =
                {  "media_entities_assoc.media_id"
                  ,"media_entities_assoc.entity_id"};
        if (secondItem instanceof MediaItem) {
            idx = 0;
        } else if (secondItem instanceof MediaEntity) {
            idx = 1;
        }

        if ( idx > -1 && idx < keyNames.length ) {
            res = keyNames[idx];
        }

        return res;
    }

    @Override
    public String getJoinKind(Itemable secondItem) {
        return " JOIN ";
    }

    @Override
    public String getTableName() {
        return "media_entities_assoc";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mediaId);
        dest.writeLong(kindId);
        dest.writeLong(entityId);
    }

    @Override
    public Itemable getInitializedObject(Cursor cursor) {
        final long mediaId = cursor.getLong(0);
        final long kindId = cursor.getLong(1);
        final long entityId = cursor.getLong(2);
        return new MediaEntityAssociation(mediaId, kindId, entityId);
    }


    /**
     * media_kind arrives as a String and is turned into a numeric kind id by
     * MediaKinds.translateMediaKindToKindId. Both ids must be Long values; a missing one throws
     * NullPointerException when unboxed.
     */
    @Override
    public Itemable getInitializedObject(Map<?, ?> map) {
        final Long mediaId = (Long)map.get("media_id");
        final long kindId = MediaKinds.translateMediaKindToKindId((String) map.get("media_kind"));
        final Long entityId = (Long)map.get("entity_id");
        return new MediaEntityAssociation(mediaId, kindId, entityId);
    }


    /**
     * The media id and kind come from getId positions 0 and 1, and the entity id comes from its
     * getter.
     */
    @Override
    public Itemable getInitializedObject(Itemable otherItem) {
        final MediaEntityAssociation lObj = (MediaEntityAssociation) otherItem;
        final Long mediaId = lObj.getId()[0];
        final long kindId = lObj.getId()[1];
        final long entityId = lObj.getEntityId();
        return new MediaEntityAssociation(mediaId, kindId, entityId);
    }


    /**
     * media_kind is stored as the numeric kind id, not the string form that the map variant
     * accepts.
     */
    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("media_kind", kindId);
        values.put("entity_id", entityId);
        return values;
    }

    public long getEntityId() { return entityId; }

    @Override
    public int describeContents() { return 0; }

    public static final Parcelable.Creator<MediaEntityAssociation> CREATOR = new Parcelable.Creator<MediaEntityAssociation>() {
                public MediaEntityAssociation createFromParcel(Parcel in) {
                    return new MediaEntityAssociation(in);
                }
                public MediaEntityAssociation[] newArray(int size) {
                    return new MediaEntityAssociation[size];
                }
            };


    @Override
    public int getQueueKind() {
        return 0;
    }

	@Override
	public String getName() {
		return "";
	}



}
