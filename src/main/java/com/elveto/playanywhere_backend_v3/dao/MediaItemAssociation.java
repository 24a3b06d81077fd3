/*
 * Models one row of media_associations, a labelled link between two media items that are each
 * identified by id and kind; "soundtrack" is the one label defined here. The key is all four id
 * and kind values, given in the same order by getId and getIdColumnName. Like the other row types,
 * it converts between a positional Cursor row, a Map, ContentValues and a Parcel, and
 * getMediaIdAssociatedBy follows a link from either end.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.os.Parcel;

public class MediaItemAssociation implements Itemable, android.os.Parcelable
{
    public static final transient String[] COLUMNS = new String[] {
            "media_associations.media_id_1",
            "media_associations.media_kind_1",
            "media_associations.media_id_2",
            "media_associations.media_kind_2",
            "media_associations.association"
    };
    /**
     * Known association labels; SOUNDTRACK is the only one defined.
     */
    public interface MediaItemAssociationsNames
    {
        public static final String SOUNDTRACK = "soundtrack" ;
    }

    public static final android.os.Parcelable.Creator<com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation> CREATOR = new android.os.Parcelable.Creator<com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation>() {
        public com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation createFromParcel(android.os.Parcel mediaItemAssociation)
        {
            return new com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation(mediaItemAssociation);
        }

        public com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation[] newArray(int size)
        {
            return new com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation[size];
        }

    };

    /**
     * Item 1 and item 2 are the two ends of the link, and kind1 and kind2 are kind ids as used by
     * MediaKinds.
     */
    private final long mediaId1, kind1, mediaId2, kind2;
    private final String association;

    public MediaItemAssociation(long id1, long kind1, long id2, long kind2, String association)
    {
        this.mediaId1 = id1;
        this.kind1 = kind1;
        this.mediaId2 = id2;
        this.kind2 = kind2;
        this.association = association;
    }

    /**
     * Placeholder with both ends at id 0 of the track kind and an empty label.
     */
    public MediaItemAssociation()
    {
        this.mediaId1 = 0L;
        this.kind1 = com.elveto.playanywhere_backend_v3.dao.MediaKinds.MEDIA_KINDID_TRACK;
        this.mediaId2 = 0L;
        this.kind2 = com.elveto.playanywhere_backend_v3.dao.MediaKinds.MEDIA_KINDID_TRACK;
        this.association = "";
    }

    /**
     * The field order must match writeToParcel exactly.
     */
    public MediaItemAssociation(Parcel in) {
        this.mediaId1 = in.readLong();
        this.kind1 = in.readLong();
        this.mediaId2 = in.readLong();
        this.kind2 = in.readLong();
        this.association = in.readString();
    }

    public long[] getId(){
        long[] id = {this.mediaId1, this.kind1, this.mediaId2, this.kind2};
        return id;
    }

    /**
     * Only the first end's id is returned, so the name and the primary id say nothing about the
     * second end.
     */
    public long getPrimaryId()
    {
        return mediaId1;
    }

    public String getName()
    {
        return String.valueOf(getPrimaryId());
    }

    public int getQueueKind()
    {
        return 0;
    }

    public String getTableName()
    {
        return "media_associations";
    }


    public String getJoinKind(Itemable joinitem)
    {
        return " JOIN ";
    }

    /**
     * No join key is defined for any type, so callers get an empty string whatever they pass.
     */
    public String getJoinKeyName(Itemable joinitem)
    {
        return "";
    }

    public String[] getIdColumnName(){
        String[] idcolumn = {"media_id_1","media_kind_1","media_id_2","media_kind_2"};
        return idcolumn;
    }

    public String[] getTableColumns()
    {
        return COLUMNS;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(this.mediaId1);
        out.writeLong(this.kind1);
        out.writeLong(this.mediaId2);
        out.writeLong(this.kind2);
        out.writeString(this.association);
    }


    /**
     * Reads columns by position in COLUMNS order: id 1, kind 1, id 2, kind 2, label.
     */
    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(android.database.Cursor c)
    {
        long id1 = c.getLong(0);
        long kind1id = c.getLong(1);
        long id2 = c.getLong(2);
        long kind2id = c.getLong(3);
        String associationval = c.getString(4);

        return new com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation(id1, kind1id, id2, kind2id, associationval);
    }

    /**
     * Kinds arrive as names and are mapped to ids; a missing or unknown name yields the track id,
     * so kind1 and kind2 are never null. Missing ids become 0, but the label can stay null.
     */
    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(java.util.Map<?, ?> md)
    {
        Long id1 = (Long) md.get("media_id_1");
        Long kind1 = com.elveto.playanywhere_backend_v3.dao.MediaKinds.translateMediaKindToKindId((String)md.get("media_kind_1"));
        Long id2 = (Long) md.get("media_id_2");
        Long kind2 = com.elveto.playanywhere_backend_v3.dao.MediaKinds.translateMediaKindToKindId((String)md.get("media_kind_2"));
        String association = (String)md.get("association");

        if (id1 == null) id1 = Long.valueOf(0L) ;
        if (id2 == null) id2 = Long.valueOf(0L) ;

        com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation scc = new com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation(
                id1.longValue(), kind1.longValue(),
                id2.longValue(), kind2.longValue(),
                association);

        return scc;
    }

    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(com.elveto.playanywhere_backend_v3.dao.Itemable item)
    {
        // The argument must be a MediaItemAssociation or the cast throws ClassCastException.
        com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation scc = (com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation) item;
        Long id1 = scc.getId()[0];
        Long kind1 = scc.getId()[1];
        Long id2 = scc.getId()[2];
        Long kind2 = scc.getId()[3];

        String association = scc.getAssociation();

        return new com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation(id1.longValue(), kind1.longValue(), id2.longValue(), kind2.longValue(), association);
    }

    /**
     * Kinds are stored as numeric ids under the same bare column names that getIdColumnName lists.
     */
    public android.content.ContentValues getObjectFieldValues()
    {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("media_id_1", Long.valueOf(mediaId1));
        cv.put("media_kind_1" , Long.valueOf(kind1));
        cv.put("media_id_2", Long.valueOf(mediaId2));
        cv.put("media_kind_2", Long.valueOf(kind2));
        cv.put("association",association);

        return cv;
    }

    public String getAssociation()
    {
        return association ;
    }

    // Returns the media id on the other side of the association, or -1 if neither side matches.
    public long getMediaIdAssociatedBy(long key, long kind)
    {
        // The first end is checked first. With ends (5, kind 0) and (9, kind 0), key 5 with kind 0
        // returns 9 and key 9 with kind 0 returns 5, while key 5 with kind 3 matches neither end
        // and returns -1. A link from an item to itself returns that item's own id.
        if ((this.mediaId1 == key)  && (this.kind1 == kind)) return this.mediaId2 ;

        if ((this.mediaId2 == key)  && (this.kind2 == kind)) return this.mediaId1 ;

        return -1L ;
    }
}
