/*
 * Models one row of media_people, a person with a single id and a name. It converts between a
 * positional Cursor row, a Map, ContentValues and a Parcel, and names media_people.id as its join
 * key toward role rows.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.os.Parcel;

public class MediaPeople implements Itemable, android.os.Parcelable
{
    public static final transient String[] COLUMNS = new String[] {
            "media_people.id",
            "media_people.name"
    };
    public static final android.os.Parcelable.Creator<MediaPeople> CREATOR = new android.os.Parcelable.Creator<MediaPeople>() {
        public MediaPeople createFromParcel(android.os.Parcel mediaperson)
        {
            return new MediaPeople(mediaperson);
        }

        public MediaPeople[] newArray(int size)
        {
            return new MediaPeople[size];
        }

    };

    private final long id;
    private final String name;

    public MediaPeople(long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id then name, the same order writeToParcel uses.
     */
    public MediaPeople(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
    }

    public MediaPeople()
    {
        this.id = 0;
        this.name = "";
    }

    /**
     * Single-column key matching getIdColumnName.
     */
    public long[] getId(){
        return new long[]{this.id};
    }

    public long getPrimaryId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getQueueKind()
    {
        return 0;
    }

    public String getTableName(){ return "media_people"; }


    public String getJoinKind(Itemable joinitem)
    {
        return " JOIN ";
    }

    /**
     * Only role rows link to people, through media_people.id; MediaPeopleRole returns people_id
     * for the other side. Any other type gets an empty string.
     */
    public String getJoinKeyName(Itemable joinitem)
    {
        if ( joinitem instanceof com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole ) return "media_people.id";
        return "";
    }

    public String[] getIdColumnName(){
        String[] idcolumn = {"id"};
        return idcolumn;
    }

    public String[] getTableColumns() {
        return COLUMNS;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(this.id);
        out.writeString(this.name);
    }

    /**
     * Column 0 must be the id and column 1 the name, as in COLUMNS.
     */
    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(android.database.Cursor c)
    {
        long id = c.getLong(0);
        String name = c.getString(1);

        return new com.elveto.playanywhere_backend_v3.dao.MediaPeople(id, name);
    }

    /**
     * The map must hold "id" as a Long: a missing id throws NullPointerException when unboxed, and
     * a value of another type fails the cast. A missing name stays null.
     */
    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(java.util.Map<?, ?> md)
    {
        Long idval = (Long) md.get("id");
        String name = (String)md.get("name");

        com.elveto.playanywhere_backend_v3.dao.MediaPeople smt = new com.elveto.playanywhere_backend_v3.dao.MediaPeople(idval.longValue(), name);
        return smt;
    }

    /**
     * The argument must be a MediaPeople or the cast throws.
     */
    public com.elveto.playanywhere_backend_v3.dao.Itemable getInitializedObject(com.elveto.playanywhere_backend_v3.dao.Itemable item)
    {
        com.elveto.playanywhere_backend_v3.dao.MediaPeople smt = (com.elveto.playanywhere_backend_v3.dao.MediaPeople) item;
        Long id = smt.getId()[0];

        String name = smt.getName();

        return new com.elveto.playanywhere_backend_v3.dao.MediaPeople(id.longValue(), name);
    }

    /**
     * Keys are bare column names, without the table prefix used in COLUMNS.
     */
    public android.content.ContentValues getObjectFieldValues()
    {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("id", Long.valueOf(id));
        cv.put("name", name);

        return cv;
    }

}
