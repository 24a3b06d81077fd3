/*
 * Models one row of the media_items table and converts it between four forms: a SQLite Cursor row,
 * a string-keyed Map, ContentValues for writing, and an Android Parcel. Rows are keyed by the pair
 * (id, media kind), which getId and getIdColumnName return in the same order. The Cursor reader
 * depends on the column order in COLUMNS, and the Parcel writer and reader must keep the same
 * field order. The stream URL and content type are mutable extras that live outside the table and
 * the parcel.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.os.Parcel;

import com.elveto.playanywhere_backend_v3.util.Logger;

public class MediaItem implements Itemable, android.os.Parcelable
{


    /**
     * Android finds this field by name to rebuild parcelled items; it delegates to the Parcel
     * constructor.
     */
    public static final android.os.Parcelable.Creator<MediaItem> CREATOR = new android.os.Parcelable.Creator<MediaItem>() {
        public MediaItem createFromParcel(android.os.Parcel mediaitem)
        {
            return new MediaItem(mediaitem);
        }

        public MediaItem[] newArray(int size)
        {
            return new MediaItem[size];
        }

    };
    private static final transient String TAG = "MediaItem";
    public static final transient String[] COLUMNS = new String[] {
            "media_items.id",
            "media_items.media_kind",
            "media_items.title",
            "media_items.sub_title",
            "media_items.length_sec",
            "media_items.release_date"
    };
    /**
     * One instance is shared by every item, and SimpleDateFormat is not thread-safe, so parsing
     * below locks on it.
     */
    private static final transient java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");

    private final double duration;
    private final long id, kindId, releaseDateTimestamp;
    private final String subtitle,title;
    /**
     * Set after construction and not written by getObjectFieldValues or writeToParcel, so copies,
     * parcels and rows read back carry null here.
     */
    private String streamUrl = null;
    private String streamContentType = null;

    public MediaItem(long id, long kindId, String title, String subtitle, double duration, long releaseDateTimestamp)
    {
        this.id = id;
        this.kindId = kindId;
        this.title = title;
        this.subtitle = subtitle;
        this.duration = duration;
        this.releaseDateTimestamp = releaseDateTimestamp;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    public MediaItem(Parcel in) {
        this.id = in.readLong();
        this.kindId = in.readLong();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.duration = in.readDouble();
        this.releaseDateTimestamp = in.readLong();
    }

    public MediaItem()
    {
        this.id = 0;
        // A placeholder defaults to the film kind, whereas MediaItemAssociation's placeholder uses
        // tracks.
        this.kindId = com.elveto.playanywhere_backend_v3.dao.MediaKinds.MEDIA_KINDID_FILM;
        this.title = "";
        this.subtitle = "";
        this.duration = 0f;
        this.releaseDateTimestamp = 0L;
    }

    /**
     * Composite key in the same order as getIdColumnName: index 0 is the id and index 1 the kind
     * id.
     */
    public long[] getId(){
        long[] id = {this.id, this.kindId};
        return id;
    }

    public String getName() {
        return this.title;
    }

    public int getQueueKind()
    {
        return 0;
    }

    public String getTableName()
    {
        return "media_items";
    }

    public String[] getIdColumnName(){
        String[] idcolumn = {"id","media_kind"};
        return idcolumn;
    }

    public String[] getTableColumns()
    {
        return COLUMNS;
    }

    public long getPrimaryId()
    {
        return id;
    }

    public String getJoinKind(Itemable joinitem)
    {
        return " JOIN ";
    }

    /**
     * Names this table's side of a join for the four listed types, which all link through
     * media_items.id; any other type gets an empty string.
     */
    public String getJoinKeyName(Itemable joinitem)
    {
        if ( joinitem instanceof com.elveto.playanywhere_backend_v3.dao.MediaEntity ) return "media_items.id";
        if ( joinitem instanceof com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole ) return "media_items.id";
        if ( joinitem instanceof com.elveto.playanywhere_backend_v3.dao.MediaProperty ) return "media_items.id";
        if ( joinitem instanceof com.elveto.playanywhere_backend_v3.dao.MediaEntityAssociation ) return "media_items.id";
        return "";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(this.id);
        out.writeLong(this.kindId);
        out.writeString(this.title);
        out.writeString(this.subtitle);
        out.writeDouble(this.duration);
        out.writeLong(this.releaseDateTimestamp);

    }

    /**
     * Reads columns by position, so the cursor must select them in COLUMNS order: id, kind, title,
     * subtitle, length, release date.
     */
    public Itemable getInitializedObject(android.database.Cursor c)
    {
        long id = c.getLong(0);
        long kindid = c.getLong(1);
        String title = c.getString(2);
        String subtitle = c.getString(3);
        double durationsec = c.getDouble(4);
        long releasedatetimestamp = c.getLong(5);
        return new MediaItem(id, kindid, title, subtitle, durationsec, releasedatetimestamp);
    }

    /**
     * Builds an item from loosely typed values. The kind arrives as a name such as "film" and is
     * mapped to its id, and unknown names become the track id. A missing id or length becomes 0,
     * and a value of a different type than the casts expect throws ClassCastException.
     */
    public Itemable getInitializedObject(java.util.Map<?, ?> md)
    {
        Long idval = (Long) md.get("id");
        long media_kind_id = com.elveto.playanywhere_backend_v3.dao.MediaKinds.translateMediaKindToKindId((String)md.get("media_kind"));
        String title = (String)md.get("title");
        String subtitle = (String)md.get("sub_title");
        Double duration_sec = (Double)md.get("length_sec");
        String strReleaseDate = (String)md.get("release_date");

        long releasedatetimestamp = 0L;
        // An empty or missing date leaves the timestamp at 0. For example, "2001-05-20" parses to
        // midnight of that day in the default time zone, as epoch milliseconds.
        if (!android.text.TextUtils.isEmpty(strReleaseDate))
        {
            try {
                synchronized (sdf) {
                    releasedatetimestamp = sdf.parse(strReleaseDate).getTime();
                }
            } catch (java.text.ParseException e) {
                e.printStackTrace();
                Logger.log(TAG,"getInitializedObject releaseDate", e) ;
            }
        }

        long id = (idval != null) ? idval.longValue() : 0;
        double duration = (duration_sec != null) ? duration_sec.doubleValue() : 0f;
        return new MediaItem(id,media_kind_id, title, subtitle, duration, releasedatetimestamp);
    }

    /**
     * Copies the given item field by field. The argument must be a MediaItem or the cast throws,
     * and the stream fields are not copied.
     */
    public Itemable getInitializedObject(Itemable item)
    {
        MediaItem mediaitem = (MediaItem) item;
        Long id = mediaitem.getId()[0];
        Long kind = mediaitem.getId()[1];
        String title = mediaitem.getTitle();
        String subtitle = mediaitem.getSubtitle();
        double duration = mediaitem.getDuration();
        long releaseDate = mediaitem.getReleaseDateTimestamp();
        return new MediaItem(id,kind, title, subtitle, duration, releaseDate);
    }

    /**
     * Keys are bare column names, unlike the table-qualified COLUMNS. The kind is stored as its
     * numeric id, and release_date as the millisecond timestamp rather than the date string the
     * Map reader expects.
     */
    public android.content.ContentValues getObjectFieldValues()
    {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("id", Long.valueOf(id));
        cv.put("media_kind",Long.valueOf(kindId));
        cv.put("title", title);
        cv.put("sub_title", subtitle);
        cv.put("length_sec", Double.valueOf(duration));
        cv.put("release_date", Long.valueOf(releaseDateTimestamp));
        return cv;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public double getDuration()
    {
        return duration ;
    }

    public long getReleaseDateTimestamp()
    {
        return releaseDateTimestamp ;
    }

    public long getKindId() { return kindId ; }


    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamContentType() {
        return streamContentType;
    }

    public void setStreamContentType(String streamContentType) {
        this.streamContentType = streamContentType;
    }

}
