/*
 * Maps one row of the media_entities table, an id with a name and a type, to an immutable object.
 * Instances are built from a cursor row, a map, another instance or a Parcel, and are written back
 * through ContentValues. Joins are defined only with MediaEntityAssociation, on media_entities.id.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * represents object of table media_entities
 */
@SuppressWarnings("unused")
public class MediaEntity implements Itemable, Parcelable {

    /**
     * The cursor reader takes these columns by position: 0 is id, 1 is name, 2 is type.
     */
    public static transient final String[] COLUMNS = {"media_entities.id", "media_entities.name" , "media_entities.type"};
    private final long id;
    private final String name;
    private final String type;

    /**
     * Unlike LocalMeta, the default instance uses empty strings rather than null for name and
     * type.
     */
    public MediaEntity() {
        super();
        id = 0;
        name = "";
        type = "";
    }

    public MediaEntity(long entityId, String entityName, String entityType) {
        super();
        id = entityId;
        name = entityName;
        type = entityType;
    }

    public MediaEntity(Parcel in) {
        id = in.readLong();
        name = in.readString();
        type = in.readString();
    }

    @Override
    public long[] getId() {
        final long[] arr = {id};
        return arr;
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
        final String[] arr = {"id"};
        return arr;
    }

    @Override
    public String[] getTableColumns() {
        return COLUMNS;
    }

    /**
     * Only MediaEntityAssociation maps to a key column; any other type returns "", and the bounds
     * check keeps the index inside the single-entry array.
     */
    @Override
    public String getJoinKeyName(Itemable secondItem) {
        int idx = -1;
        String res = "";
        final String[] keyNames =
                {  "media_entities.id"
                };
        if (secondItem instanceof MediaEntityAssociation) {
            idx = 0;
        }

        if ( idx > -1 && idx < keyNames.length ) {
            res = keyNames[idx];
        }

        return res;
    }
    

    /**
     * Always an inner join, whatever type is passed.
     */
    @Override
    public String getJoinKind(Itemable secondItem) {
        return " JOIN "; 
    }        

    @Override
    public String getTableName() {
        return "media_entities";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(type);
    }

    @Override
    public Itemable getInitializedObject(Cursor cursor) {
        final long oid = cursor.getLong(0);
        final String name = cursor.getString(1);
        final String type = cursor.getString(2);
        return new MediaEntity(oid, name, type);
    }


    /**
     * The id value must be a Long. An Integer throws ClassCastException, and a missing id gives
     * null, which throws NullPointerException when it is unboxed for the long parameter.
     */
    @Override
    public Itemable getInitializedObject(Map<?, ?> map) {
        final Long oid = (Long)map.get("id");
        final String name = (String)map.get("name");
        final String type = (String)map.get("type");
        return new MediaEntity(oid, name, type);
    }


    /**
     * The argument must be a MediaEntity; the id is read from element 0 of the array that getId
     * returns.
     */
    @Override
    public Itemable getInitializedObject(Itemable otherItem) {
        final MediaEntity lObj = (MediaEntity) otherItem; 
        final Long oid = lObj.getId()[0];
        final String name = lObj.getName();
        final String type = lObj.getType();
        return new MediaEntity(oid, name, type);
    }    
    
    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("type", type);
        return values;
    }
    
    
    public String getType() { return type; }

    @Override
    public int describeContents() { return 0; }

    public static final Parcelable.Creator<MediaEntity> CREATOR = new Parcelable.Creator<MediaEntity>() {
                public MediaEntity createFromParcel(Parcel in) {
                    return new MediaEntity(in);
                }
                public MediaEntity[] newArray(int size) {
                    return new MediaEntity[size];
                }
            };


    /**
     * Returns 0, the same as MediaEntityAssociation, while LocalMeta and MediaGenre return -1.
     */
    @Override
    public int getQueueKind() {
        return 0;

    }
}
