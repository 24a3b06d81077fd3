/*
 * Extends the media item row with a primary artist name, read from media_people.name as a seventh
 * column. It overrides the column list, the Cursor and copy readers, the Parcel writer, and the
 * join kind used toward role rows. The Map reader and getObjectFieldValues are inherited from
 * MediaItem, so they neither produce nor store an artist.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.os.Parcel;

public class MediaItemDisplay extends MediaItem
{
    public static final transient String[] COLUMNS = new String[] {
            "media_items.id",
            "media_items.media_kind",
            "media_items.title",
            "media_items.sub_title",
            "media_items.length_sec",
            "media_items.release_date",
            "media_people.name"
    };
    /**
     * Hides MediaItem.CREATOR so that Android, which looks up CREATOR on the concrete class,
     * rebuilds this subtype together with its artist.
     */
    public static final android.os.Parcelable.Creator<MediaItemDisplay> CREATOR = new android.os.Parcelable.Creator<MediaItemDisplay>() {
        public MediaItemDisplay createFromParcel(android.os.Parcel mediaitem)
        {
            return new MediaItemDisplay(mediaitem);
        }

        public MediaItemDisplay[] newArray(int size)
        {
            return new MediaItemDisplay[size];
        }

    };
    private static final transient String TAG = "MediaItemDisplay";

    private String primaryArtistName ;

    public MediaItemDisplay(long id, long kindId, String title, String subtitle, double duration, long releaseDateTimestamp, String primaryArtist)
    {
        super(id, kindId, title, subtitle, duration, releaseDateTimestamp) ;

        this.primaryArtistName = primaryArtist;
    }

    /**
     * The parent reads its six fields first, and the artist follows, matching the order in
     * writeToParcel.
     */
    public MediaItemDisplay(Parcel in) {
        super(in);
        this.primaryArtistName = in.readString();
    }

    public MediaItemDisplay()
    {
        this.primaryArtistName = null;
    }

    public String[] getTableColumns()
    {
        return COLUMNS;
    }

    public String getPrimaryArtistName(){
        return primaryArtistName;
    }

    /**
     * Uses the same positions as MediaItem's reader plus index 6 for the artist, so the query must
     * select media_people.name last.
     */
    public Itemable getInitializedObject(android.database.Cursor c)
    {
        long id = c.getLong(0);
        long kindid = c.getLong(1);
        String title = c.getString(2);
        String subtitle = c.getString(3);
        double durationsec = c.getDouble(4);
        long releasedatetimestamp = c.getLong(5);
        String artist = c.getString(6);
        return new com.elveto.playanywhere_backend_v3.dao.MediaItemDisplay(id, kindid, title, subtitle, durationsec, releasedatetimestamp,artist);
    }

    public Itemable getInitializedObject(Itemable item)
    {
        // The argument must be a MediaItemDisplay; a plain MediaItem fails the cast.
        MediaItemDisplay mediaitem = (MediaItemDisplay) item;
        Long id = mediaitem.getId()[0];
        Long kind = mediaitem.getId()[1];
        String title = mediaitem.getTitle();
        String subtitle = mediaitem.getSubtitle();
        double duration = mediaitem.getDuration();
        long releaseDate = mediaitem.getReleaseDateTimestamp();
        String artist = mediaitem.getPrimaryArtistName();
        return new com.elveto.playanywhere_backend_v3.dao.MediaItemDisplay(id,kind, title, subtitle, duration, releaseDate, artist);
    }

    /**
     * A left join toward role rows keeps items that have no role row, and their artist then reads
     * as null; every other type uses the parent's plain join.
     */
    public String getJoinKind(Itemable joinitem)
    {
        if ( joinitem instanceof com.elveto.playanywhere_backend_v3.dao.MediaPeopleRole ) return " LEFT JOIN ";
        return super.getJoinKind(joinitem);
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out,flag);
        out.writeString(this.primaryArtistName);
    }


}
