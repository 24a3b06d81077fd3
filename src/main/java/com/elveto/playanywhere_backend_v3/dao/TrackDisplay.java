/*
 * Builds one track row enriched with album, artist, album-link and download-queue data, so a
 * single object carries what a track list shows. COLUMNS describes a joined SELECT, and
 * getInitializedObject(Cursor) reads that result back by position. writeToParcel and the Parcel
 * constructor mirror each other field for field. The album metadata (insert date, seen flag, type,
 * sequence) and the queue and show-artist flags are set only by the 23-argument constructor and
 * the Parcel constructor. Every other constructor leaves them at 0, so hasBeenSeen and
 * shouldHaveNewBadge both return false for those instances.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.config.Configuration;

public class TrackDisplay extends Track {

	/**
	 * The order is a contract: getInitializedObject(Cursor) reads these by index 0 to 22, so
	 * inserting, removing or reordering an entry shifts every later read. Any query using them
	 * must join albums, artists, track_albums and download_queue so that every prefix resolves.
	 */
	public static final transient String[] COLUMNS = { 
		"tracks.id" ,
		"tracks.name" , 
		"tracks.artist_id" ,
		"tracks.track_state" ,
		"tracks.delivery_id" ,
		"tracks.do_not_cache" ,
		"tracks.is_encrypted" ,
		"tracks.limit_duration" ,
		"tracks.last_played" ,
		"tracks.old_id" ,
		"tracks.duration" ,
		"tracks.track_type" ,
		"albums.id" ,
		"albums.name" ,
		"artists.name" ,
		"track_albums.priority" ,
		"track_albums.disc_number" , 
		"track_albums.show_artist" ,
		// This case resolves the "is in queue" question from SQL
		"CASE WHEN download_queue.timestamp > 0 AND download_queue.kind = 0 THEN 1 ELSE 0 END",
		
		"albums.insert_date",
		"albums.seen",
		"albums.album_type",
		"albums.sequence",
	};
	
	/**
	 * This id is coming from joining two tables!
	 * It is the db-id of the album (albums.id)
	 */
	private final long albumId;
	/**
	 * This name is coming from joining two tables!
	 * It is the name of the Album
	 */
	private final String albumName;
	/**
	 * This name is coming from joining two tables!
	 * It is the name of the Artist
	 *  show_artist 0 means show it!
	 */
	private final String artistName;
	/**
	 * This column is coming from the joined track_albums table (priority)
	 */
	private final int trackNumber;
	
	/**
	 * Filled from track_albums.disc_number, index 16 in the cursor path.
	 */
	private final int discNumber;
	
	/**
	 * Nonzero only when the CASE column found a download_queue row with timestamp above 0 and kind
	 * 0; isInQueue turns any positive value into true.
	 */
	private int inSyncQueue = 0;
	
	/**
	 * Holds track_albums.show_artist as stored; displayArtist returns true only for 0, so the
	 * default shows the artist.
	 */
	private int showartist = 0;
	
	/**
	 * Compared with System.currentTimeMillis() in shouldHaveNewBadge, so it is treated as epoch
	 * milliseconds; 0 means unset and suppresses the badge.
	 */
	private long albumInsertDate;
	/**
	 * Any value above 0 makes hasBeenSeen true.
	 */
	private long albumSeen;
	private int albumType;
	
	private long sequence;
	
	/**
	 * The album fields are final and fixed here at 0 or null; the getInitializedObject methods
	 * therefore return new instances instead of filling this one.
	 */
	public TrackDisplay() {
		super();
		this.albumId = 0;
		this.albumName = null;
		this.artistName = null;
		this.trackNumber = 0;
		this.discNumber = 0;
	}
    
	/**
	 * Leaves the queue flag, show-artist, album metadata and sequence at 0, so the artist is
	 * displayed, isInQueue is false and no NEW badge appears.
	 */
	public TrackDisplay(long pId, String pName, long pArtistId,int pTrackState ,int pLimitDuration,
			long pDeliveryId, boolean pDoNotCache, boolean pIsEncrypted, 
			int pLastPalyed, long pOldId, long pAlbumId, String pAlbumName, String pArtistName, int pTrackNumber, int pDiscNumber, int pTrackType) {
		
		super(pId, pName, pArtistId, pTrackState, pLimitDuration, pDeliveryId, pDoNotCache, pIsEncrypted, pLastPalyed, pOldId, pTrackType);
		this.albumId = pAlbumId;
		this.albumName = pAlbumName;
		this.artistName = pArtistName;
		this.trackNumber = pTrackNumber;
		this.discNumber = pDiscNumber;
	}
	
	/**
	 * Full constructor used by both getInitializedObject overloads; its order (trackState,
	 * limitDuration, deliveryId) differs from the cursor order (trackState, deliveryId, …,
	 * limitDuration), so callers must map values by name, not by position.
	 */
	public TrackDisplay(long pId, String pName, long pArtistId,int pTrackState ,int pLimitDuration,
			long pDeliveryId, boolean pDoNotCache, boolean pIsEncrypted, 
			int pLastPalyed, long pOldId, long pAlbumId, String pAlbumName, String pArtistName, int pTrackNumber, int pDiscNumber, int pInSyncQueue, long pDuration, int pTrackType, int pShowartist, long pAlbumInsertDate, long pAlbumSeen, int pAlbumType, long pSequence) {
		
		super(pId, pName, pArtistId, pTrackState, pLimitDuration, pDeliveryId, pDoNotCache, pIsEncrypted, pLastPalyed, pOldId, pDuration, pTrackType);
		this.albumId = pAlbumId;
		this.albumName = pAlbumName;
		this.artistName = pArtistName;
		this.trackNumber = pTrackNumber;
		this.discNumber = pDiscNumber;
		
		this.inSyncQueue = pInSyncQueue;
		this.showartist = pShowartist;
		
		this.albumInsertDate = pAlbumInsertDate;
		this.albumSeen = pAlbumSeen;
		this.albumType = pAlbumType;
		this.sequence = pSequence;
	}

	/**
	 * Differs from the 16-argument constructor above in order and types: lastPlayed is a long and
	 * oldId moves after discNumber, so positional calls must follow this order.
	 */
	public TrackDisplay(long pId, String pName, long pArtistId,int pTrackState ,int pLimitDuration,
			long pDeliveryId, boolean pDoNotCache, boolean pIsEncrypted, 
			long pLastPalyed, long pAlbumId, String pAlbumName, String pArtistName, int pTrackNumber, int pDiscNumber, long pOldId, int pTrackType) {
		
		super(pId, pName, pArtistId, pTrackState, pLimitDuration, pDeliveryId, pDoNotCache, pIsEncrypted, pLastPalyed, pOldId, pTrackType);
		this.albumId = pAlbumId;
		this.albumName = pAlbumName;
		this.artistName = pArtistName;
		this.trackNumber = pTrackNumber;
		this.discNumber = pDiscNumber;
	}
	
	/**
	 * Differs from the next constructor only in the fourth parameter's type: an int argument
	 * selects this one and is taken as the track state.
	 */
	public TrackDisplay(long pId, String pName, long pArtistId,int pTrackState, long pAlbumId, String pAlbumName, String pArtistName, int pTrackNumber, int pDiscNumber, long pDuration) {
		
		super(pId, pName, pArtistId, pTrackState, pDuration);
		this.albumId = pAlbumId;
		this.albumName = pAlbumName;
		this.artistName = pArtistName;
		this.trackNumber = pTrackNumber;
		this.discNumber = pDiscNumber;
	}
	
	/**
	 * An int fourth argument resolves to the previous constructor as the more specific overload,
	 * so the track type must be passed as a long to reach this one.
	 */
	public TrackDisplay(long pId, String pName, long pArtistId, long pTrackType, long pAlbumId, String pAlbumName, String pArtistName, int pTrackNumber, int pDiscNumber, long pDuration) {
		
		super(pId, pName, pArtistId, pTrackType, pDuration);
		this.albumId = pAlbumId;
		this.albumName = pAlbumName;
		this.artistName = pArtistName;
		this.trackNumber = pTrackNumber;
		this.discNumber = pDiscNumber;
	}
	
	/**
	 * Returns Track's table name even though COLUMNS spans joined tables.
	 */
	@Override
	public String getTableName() {
		return super.getTableName();
	}
	
	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	/**
	 * This order is the wire format: the Parcel constructor must read the same types in the same
	 * sequence, and booleans travel as 1 or 0 ints. A new field has to be added at the same spot
	 * on both sides.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getPrimaryId());
		dest.writeString(getName());
		dest.writeLong(getArtistId());
		dest.writeInt(getTrackState());
		dest.writeInt(getLimitDuration());
		dest.writeLong(getDeliveryId());
		dest.writeInt(isDoNotCache() ? 1 : 0);
		dest.writeInt(isEncrypted() ? 1 : 0);
		dest.writeInt(getLastPlayed());
		dest.writeLong(getOldId());
		dest.writeLong(getDuration());
		dest.writeInt(getType());
		
		dest.writeLong(albumId);
		dest.writeString(albumName);
		dest.writeString(artistName);
		dest.writeInt(trackNumber);
		dest.writeInt(discNumber);
		dest.writeInt(inSyncQueue);
		dest.writeInt(showartist);
		
		dest.writeLong(albumInsertDate);
		dest.writeLong(albumSeen);
		dest.writeInt(albumType);
		dest.writeLong(sequence);
	}
	
	public static final Parcelable.Creator<TrackDisplay> CREATOR = new Parcelable.Creator<TrackDisplay>() {

		@Override
		public TrackDisplay createFromParcel(Parcel source) {
			return new TrackDisplay(source);
		}

		@Override
		public TrackDisplay[] newArray(int size) {
			return new TrackDisplay[size];
		}
	};

	/**
	 * Java evaluates the super arguments left to right, so these twelve reads consume values in
	 * exactly the order writeToParcel wrote the Track fields; the album fields follow.
	 */
	public TrackDisplay(Parcel p) {
		super(p.readLong(), 
				p.readString(),
				p.readLong(),
				p.readInt(),
				p.readInt(),
				p.readLong(),
				p.readInt() == 1,
				p.readInt() == 1,
				p.readInt(),
				p.readLong(),
				p.readLong(),
				p.readInt());
		this.albumId = p.readLong();
		this.albumName = p.readString();
		this.artistName = p.readString();
		this.trackNumber = p.readInt();
		this.discNumber = p.readInt();
		this.inSyncQueue = p.readInt();
		this.showartist = p.readInt();
		
		this.albumInsertDate = p.readLong();
		this.albumSeen = p.readLong();
		this.albumType = p.readInt();
		this.sequence = p.readLong();
	}
	

	/**
	 * Booleans count as true for any positive int, so 1 and 2 both mean true. Indices 17 and 18
	 * are show_artist then the queue CASE, the reverse of their order in the constructor call.
	 */
	@Override
	public Itemable getInitializedObject(Cursor c) {
		// field_track_id, name, artist_id, TRACK_STATE, DELIVERY_ID, DO_NOT_CACHE, IS_ENCRYPTED, LIMIT_DURATION, LAST_PLAYED, OLD_ID
		
		long pId = c.getLong(0);
		String pName = c.getString(1);
		long pArtistId = c.getLong(2);
		int pTrackState = c.getInt(3);
		long pDeliveryId = c.getLong(4);
		boolean pDoNotCache = c.getInt(5) > 0; 
		boolean pIsEncrypted = c.getInt(6) > 0;
		int pLimitDuration = c.getInt(7);
		int pLastPalyed = c.getInt(8);
		long pOldId = c.getLong(9);
		long pDuration = c.getLong(10);
		int pTrackType = c.getInt(11);
		
		long pAlbumId = c.getLong(12);
		String pAlbumName = c.getString(13);
		String pArtistName = c.getString(14);
		int pTrackNumber = c.getInt(15);
		int pDiscNumber = c.getInt(16);
		int pShowartist = c.getInt(17);
		int pInSyncQueue = c.getInt(18);
		
		long pAlbumInsertDate = c.getLong(19);
		long pAlbumSeen = c.getLong(20);
		int pAlbumType = c.getInt(21);
		
		long pSequence = c.getLong(22);
		
		return new TrackDisplay(pId, pName, pArtistId, pTrackState, pLimitDuration, pDeliveryId, pDoNotCache, pIsEncrypted, pLastPalyed, pOldId, pAlbumId, pAlbumName, pArtistName, pTrackNumber, pDiscNumber, pInSyncQueue, pDuration, pTrackType, pShowartist, pAlbumInsertDate, pAlbumSeen, pAlbumType, pSequence);
	}

	/**
	 * Copies identity, names, numbering, duration and type from composite, which must be a
	 * TrackDisplay or the cast throws ClassCastException. Track state, limit duration, delivery
	 * id, caching, encryption, last played and old id come from this receiver. The queue flag,
	 * show-artist, album metadata and sequence are passed as 0, so the result shows the artist, is
	 * not in the queue and never gets a NEW badge.
	 */
	@Override
	public Itemable getInitializedObject(Itemable composite) {
		TrackDisplay cR = (TrackDisplay) composite;
		Long pId = cR.getId()[0];
		String pName = cR.getName();
		Long pArtistId = cR.getArtistId();
		long pAlbumId = cR.getAlbumId();
		String pAlbumName = cR.getAlbumName();
		String pArtistName = cR.getArtistName();
		int pTrackNumber = cR.getTrackNumber();
		int pDiscNumber = cR.getDiscNumber();
		long pDuration = cR.getDuration();
		
		int pTrackType = cR.getType();
		
		int pInQueue = cR.isInQueue() ? 1 : 0;
		
		boolean pShowartist = cR.displayArtist();
				
		return new TrackDisplay(pId, pName, pArtistId, getTrackState(), getLimitDuration(), getDeliveryId(), isDoNotCache(), isEncrypted(), getLastPlayed(), getOldId(), pAlbumId, pAlbumName, pArtistName, pTrackNumber, pDiscNumber, 0, pDuration, pTrackType, 0, 0, 0, 0, 0);
	}

	public boolean displayArtist()
	{
		if(showartist == 0)
			return true;
		else
			return false;
	}

	public long getAlbumId() {
		return albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public String getArtistName() {
		return artistName;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	public int getDiscNumber() {
		return discNumber;
	}

	/**
	 * The queue CASE column yields 0 or 1, so this is true exactly when that column was 1.
	 */
	public boolean isInQueue() {
		return inSyncQueue > 0;
	}
	
	/**
	 * @return true if the album has already been seen.
	 */
	public boolean hasBeenSeen() {
		return albumSeen > 0;
	}
	
	/**
	 * @return the albumType
	 */
	public int getAlbumType() {
		return albumType;
	}
	
	/**
	 * @return the sequence value of the album, 
	 * this value can be used to order the items based on the sequence
	 */
	public long getSequence() {
		return sequence;
	}
	
	/**
	 * @return Returns true if this {@link TrackDisplay} should show a "NEW" badge.
	 * It returns true if:
	 * - the album was not seen yet
	 * - the album's insert date is set
	 * - if the album's insert date is before now less than {@link Configuration#getNewBadgeDelayMillis()}
	 */
	public boolean shouldHaveNewBadge() {
		// Example: with now at 1,000,000 ms, an insert date of 900,000 and a delay of 200,000, the
		// difference of 100,000 is below 200,000, so an unseen album gets the badge. Math.abs also
		// lets an insert date up to the delay in the future qualify.
		return !hasBeenSeen() && albumInsertDate > 0 && Math.abs(System.currentTimeMillis() - albumInsertDate) < Configuration.getNewBadgeDelayMillis();
	}
}
