/*
 * Represents one named text property of a media item as a row of the media_item_properties table.
 * A row is keyed by three values: the media id, the media kind id and a hash of the property name.
 * The Itemable methods expose the table name, columns, key columns and join keys, so generic data
 * code can query and store instances. Instances are built from a Cursor, a Map or another
 * MediaProperty, written back as ContentValues, and passed between Android components as Parcels.
 * All fields are final, so any change means building a new instance.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class MediaProperty implements Itemable, Parcelable {
    private final long mediaId;
    private final long kindId;
    private final String name;
    private final String value;
    /**
     * Derived from name.hashCode() in the constructor and stored in prop_name_hash, so a property
     * can be keyed by a fixed-width integer instead of its text; a null name gives 0.
     */
    private final int nameHash;
    /**
     * Fully qualified so the names stay unambiguous in joined queries; the cursor factory reads
     * positions 0 to 3 in this order.
     */
    public static final transient String[] COLUMNS = {
            "media_item_properties.media_id",
            "media_item_properties.media_kind",
            "media_item_properties.prop_name",
            "media_item_properties.prop_value",
            "media_item_properties.prop_name_hash"
    };
    public static final Parcelable.Creator<MediaProperty> CREATOR = new Parcelable.Creator<MediaProperty>() {
        public MediaProperty createFromParcel(Parcel in) {
            return new MediaProperty(in);
        }
        public MediaProperty[] newArray(int size) {
            return new MediaProperty[size];
        }
    };
    public MediaProperty() {
        this.mediaId = 0;
        this.kindId = MediaKinds.MEDIA_KINDID_FILM;
        this.name = "";
        this.value = "";
        this.nameHash = name.hashCode();
    }
    public MediaProperty(long mediaId, long kindId, String name, String value) {
        this.mediaId = mediaId;
        this.kindId = kindId;
        this.name = name;
        this.value = value;
        this.nameHash = name != null ? name.hashCode() : 0;
    }
    /**
     * Reads in the same order writeToParcel writes (two longs, two strings, one int); changing one
     * side alone shifts every later field.
     */
    public MediaProperty(Parcel in) {
        mediaId = in.readLong();
        kindId = in.readLong();
        name = in.readString();
        value = in.readString();
        nameHash = in.readInt();
    }

    @Override
    public long[] getId() {
        // Same order as getIdColumnName; the int hash is widened to long.
        long[] ids = {mediaId, kindId, nameHash};
        return ids;
    }

    @Override
    public long getPrimaryId() {
        return mediaId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String[] getIdColumnName() {
        String[] tabCol = new String[3];
        tabCol[0] = "media_id";
        tabCol[1] = "media_kind";
        tabCol[2] = "prop_name_hash";
        return tabCol;
    }

    @Override
    public String getTableName() {
        return "media_item_properties";
    }

    @Override
    public String[] getTableColumns() {
        return MediaProperty.COLUMNS;
    }

    @Override
    public Itemable getInitializedObject(Cursor cur) {
        // The hash is recomputed from the name by the constructor instead of being read from
        // column 4.
        Long mediaId = cur.getLong(0);
        Long kindId = cur.getLong(1);
        String name = cur.getString(2);
        String value = cur.getString(3);
        return new MediaProperty(mediaId, kindId, name, value);
    }

    @Override
    public Itemable getInitializedObject(Map<?,?> map) {
        Long mediaId = (Long)map.get("media_id");
        // The map holds the kind as text, which MediaKinds turns into the numeric kind id;
        // media_id must already be a Long or the cast throws ClassCastException.
        Long kindId = MediaKinds.translateMediaKindToKindId((String)map.get("media_kind"));
        String name = (String)map.get("prop_name");
        String value = (String)map.get("prop_value");

        return new MediaProperty(mediaId, kindId, name, value);
    }

    @Override
    public Itemable getInitializedObject(Itemable aItem) {
        // Throws ClassCastException for any other Itemable type.
        MediaProperty oItem = (MediaProperty)aItem;
        Long mediaId = oItem.getId()[0];
        Long kindId = oItem.getKindId();
        String name = oItem.getName();
        String value = oItem.getValue();
        return new MediaProperty(mediaId, kindId, name, value);
    }

    @Override
    public String getJoinKind(Itemable joinedTable) {
        String jk;
        // Both branches return " JOIN ", so every join is an inner join.
        if (joinedTable instanceof MediaItem) {
            jk = " JOIN ";
        } else {
            jk = " JOIN ";
        }
        return jk;
    }

    @Override
    public String getJoinKeyName(Itemable joinedTable) {
        String jk;
        if (joinedTable instanceof MediaItem) {
            // Joins on the qualified media_id column only when paired with MediaItem; any other
            // table gets an empty key.
            jk = COLUMNS[0];
        } else {
            jk = "";
        }
        return jk;
    }

    @Override
    public ContentValues getObjectFieldValues() {
        ContentValues cv = new ContentValues();
        cv.put("media_id", this.mediaId);
        cv.put("media_kind", this.kindId);
        cv.put("prop_name", this.name);
        cv.put("prop_value", this.value);
        cv.put("prop_name_hash", this.nameHash);
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mediaId);
        dest.writeLong(kindId);
        dest.writeString(name);
        dest.writeString(value);
        dest.writeInt(nameHash);
    }

    @Override
    public int getQueueKind() {
        return 0;
    }

    public long getKindId() {
        return kindId;
    }

    public String getValue() {
        return value;
    }

    public interface MediaPropertyNames {
        public final static String DESCRIPTION = "description";
    }
}
