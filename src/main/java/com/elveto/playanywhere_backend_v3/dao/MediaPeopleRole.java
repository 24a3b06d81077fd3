/*
 * Models one row of media_people_role, which links a person to a media item under a role label.
 * Its key is the media id, kind and person id, given in the same order by getId and
 * getIdColumnName. It supplies the role table's side of joins toward MediaItem and MediaPeople,
 * and like the other row types it converts between Cursor rows, Maps, ContentValues and Parcels.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.os.Parcel;

public class MediaPeopleRole implements Itemable, android.os.Parcelable
{
    public static final transient String[] COLUMNS = new String[] {
            "media_people_role.media_id",
            "media_people_role.media_kind",
            "media_people_role.people_id",
            "media_people_role.role"
    };
    public static final android.os.Parcelable.Creator<MediaPeopleRole> CREATOR = new android.os.Parcelable.Creator<MediaPeopleRole>() {
        public MediaPeopleRole createFromParcel(android.os.Parcel MediaPeopleRole)
        {
            return new MediaPeopleRole(MediaPeopleRole);
        }

        public MediaPeopleRole[] newArray(int size)
        {
            return new MediaPeopleRole[size];
        }

    };
    /**
     * mediaId and kindId together identify the media item, and peopleId is joined against
     * media_people.id.
     */
    private final long mediaId, kindId, peopleId;
    private final String role;

    public MediaPeopleRole(long mediaId, long kindId, long peopleId, String role)
    {
        this.mediaId = mediaId;
        this.kindId = kindId;
        this.peopleId = peopleId;
        this.role = role;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public MediaPeopleRole(Parcel in)
    {
        this.mediaId = in.readLong();
        this.kindId = in.readLong();
        this.peopleId = in.readLong();
        this.role = in.readString();
    }

    public MediaPeopleRole()
    {
        this.mediaId = 0;
        this.kindId = com.elveto.playanywhere_backend_v3.dao.MediaKinds.MEDIA_KINDID_FILM;
        this.peopleId = 0;
        this.role = "";
    }

    public long[] getId(){
        return new long[]{this.mediaId, this.kindId, this.peopleId};
    }

    /**
     * Rows have no name of their own, so this always returns an empty string.
     */
    public String getName() { return ""; }

    /**
     * Returns the media id, not the person id; getPeopleId returns the person id.
     */
    public long getPrimaryId() {
        return mediaId;
    }

    public long getPeopleId() {
        return peopleId;
    }

    public int getQueueKind()
    {
        return 0;
    }

    public String getTableName(){ return "media_people_role"; }


    public String getJoinKind(Itemable joinitem)
    {
        return " JOIN ";
    }

    /**
     * The instanceof test also matches MediaItem subclasses such as MediaItemDisplay, so both join
     * on media_id. These names pair with media_items.id and media_people.id, which those classes
     * return for this type. Other types get an empty string.
     */
    public String getJoinKeyName(Itemable joinitem)
    {
        if ( joinitem instanceof com.elveto.playanywhere_backend_v3.dao.MediaItem ) return "media_people_role.media_id";
        if ( joinitem instanceof com.elveto.playanywhere_backend_v3.dao.MediaPeople ) return "media_people_role.people_id";
        return "";
    }

    public String[] getIdColumnName(){
        String[] idcolumn = {"media_id","media_kind","people_id"};
        return idcolumn;
    }

    public String[] getTableColumns() {
        return COLUMNS;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(this.mediaId);
        out.writeLong(this.kindId);
        out.writeLong(this.peopleId);
        out.writeString(this.role);
    }

    /**
     * Reads columns by position in COLUMNS order: media id, kind, person id, role.
     */
    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(android.database.Cursor c)
    {
        long mediaId = c.getLong(0);
        long kindId = c.getLong(1);
        long peopleId = c.getLong(2);
        String role = c.getString(3);

        return new com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole(mediaId,kindId,peopleId,role);
    }

    /**
     * The kind arrives as a name, and unknown names map to the track id. Both ids are unboxed into
     * the constructor, so the map must hold "media_id" and "people_id" as non-null Longs or a
     * NullPointerException is thrown.
     */
    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(java.util.Map<?, ?> md)
    {
        Long mediaId = (Long) md.get("media_id");
        long kindId = com.elveto.playanywhere_backend_v3.dao.MediaKinds.translateMediaKindToKindId((String)md.get("media_kind"));
        Long peopleId = (Long) md.get("people_id");
        String role = (String)md.get("role");

        com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole mpr = new com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole(mediaId, kindId, peopleId, role);

        return mpr;
    }

    /**
     * The argument must be a MediaPeopleRole; its ids are read through getId and getPeopleId.
     */
    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(com.elveto.playanywhere_backend_v3.dao.Itemable item)
    {
        com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole mpr = (com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole) item;
        Long mediaId = mpr.getId()[0];
        long kindId = mpr.getId()[1];
        long peopleId = mpr.getPeopleId();
        String role = mpr.getRole();

        return new com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole(mediaId.longValue(), kindId, peopleId, role);
    }

    /**
     * The kind is stored as its numeric id under the bare column name.
     */
    public android.content.ContentValues getObjectFieldValues()
    {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("media_id", Long.valueOf(mediaId));
        cv.put("media_kind", Long.valueOf(kindId));
        cv.put("people_id", Long.valueOf(peopleId));
        cv.put("role", role);

        return cv;
    }

    public String getRole()
    {
        return role ;
    }
}
