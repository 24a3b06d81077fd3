/*
 * Models a pending download entry identified by the pair (id, kind), where kind is one of the
 * *_KIND constants. It also tracks when the entry was last attempted and how many retries it has
 * had. Like the other row types, it maps to and from a cursor, a map, ContentValues and a Parcel.
 * retry() records another attempt, and checkRetryAllowed() compares the time since the last
 * attempt with a quadratic backoff. That check can itself reset the counters once the backoff
 * would reach the configured maximum.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.Map;

public class DownloadQueue implements Itemable, Parcelable {
	private final static String TAG = "DownloadQueue";
	
	public static final int NON_KIND = -1;
	public static final int TRACK_KIND = 0;
	public static final int ALBUM_ART_KIND = 1;
	public static final int IMAGE_URL_KIND = 2;
	public static final int VIDEO_URL_KIND = 3;

	private final long id;
	private long timestamp;
	private final int kind;
	private int numOfRetries;
	private String extra;


	/**
	 * Constructors that take no timestamp stamp the current time and start at zero retries.
	 */
	public DownloadQueue() {
		super();
		id = 0;
		kind = NON_KIND;
		setTimestamp(System.currentTimeMillis());
		setNumOfRetries(0);
	}
	
	public DownloadQueue(long id, int kind) {
		super();
		this.id = id;
		this.kind = kind;
		setTimestamp(System.currentTimeMillis());
		setNumOfRetries(0);
	}

	public DownloadQueue(long id, int kind, String extra) {
		super();
		this.id = id;
		this.kind = kind;
		setTimestamp(System.currentTimeMillis());
		setNumOfRetries(0);
		this.extra = extra;
	}

	public DownloadQueue(final long id, final int kind,
			final long timestamp, final int numOfRetries, final String extra) {
		super();
		this.id = id;
		this.kind = kind;
		setTimestamp(timestamp);
		setNumOfRetries(numOfRetries);
		this.extra = extra;
	}

	@Override
	public long[] getId() {
		// This is the composite key: kind is widened to long so both parts fit one array, in the
		// same order as getIdColumnName's "id", "kind".
		return new long[] { id, kind };
	}

	@Override
	public long getPrimaryId() {
		return id;
	}

	@Override
	public String[] getIdColumnName() {
		return new String[] { "id",
				"kind" };
	}

	@Override
	public String getTableName() {
		return "download_queue";
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(kind);
		dest.writeLong(timestamp);
		dest.writeInt(numOfRetries);
		dest.writeString(extra);
	}
	
	/**
	 * Field order must mirror writeToParcel exactly.
	 */
	public DownloadQueue(Parcel src){
		this.id= src.readLong();
		this.kind = src.readInt();
		this.timestamp = src.readLong();
		this.numOfRetries = src.readInt();
		this.extra = src.readString();
	}

	@Override
	public Itemable getInitializedObject(Cursor c) {
		long id = c.getLong(0);
		int kind = c.getInt(1);
		long timestamp = c.getLong(2);
		int numOfRetries = c.getInt(3);
		String extra = c.getString(4);
		return new DownloadQueue(id, kind, timestamp, numOfRetries, extra);
	}

	@Override
	public Itemable getInitializedObject(Itemable item) {
		// Copies another entry; the cast throws ClassCastException unless item is a DownloadQueue.
		Long id = item.getPrimaryId();
		Integer kind = ((DownloadQueue) item).getKind();
		Long timestamp = ((DownloadQueue) item).getTimestamp();
		Integer numOfRetries = ((DownloadQueue) item).getNumOfRetries();
		String extra = ((DownloadQueue) item).getExtra();

		return new DownloadQueue(id, kind, timestamp, numOfRetries, extra);
	}

	@Override
	public Itemable getInitializedObject(Map<?, ?> item) {
		// The boxed values are unboxed by the constructor, so a missing key throws
		// NullPointerException. An Integer stored under "id" or "timestamp" fails the Long cast.
		Long id = (Long) item.get("id");
		Integer kind = (Integer) item.get("kind");
		Long timestamp = (Long) item.get("timestamp");
		Integer numOfRetries = (Integer) item
				.get("num_of_retries");
		String extra = (String) item.get("extra");

		return new DownloadQueue(id, kind, timestamp, numOfRetries, extra);
	}

	@Override
	public ContentValues getObjectFieldValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("kind", kind);
		values.put("timestamp", timestamp);
		values.put("num_of_retries", numOfRetries);
		values.put("extra", extra);

		return values;
	}

	public final static transient String[] COLUMNS = new String[] {
		"download_queue.id",
		"download_queue.kind",
		"download_queue.timestamp",
		"download_queue.num_of_retries",
		"download_queue.extra"
	};

	public final static transient int TRACKQUEUE_ID_KEY_INDEX = 0;

	@Override
	public String getJoinKeyName(Itemable itemable) {
		String joinKeyName = "";
		// Artist joins through albums.artist_id. The four other listed types join on
		// download_queue.id, and any other type gets an empty string.
		if (itemable instanceof TrackToAlbum)
			joinKeyName = "download_queue.id";
		else if (itemable instanceof MediaGenre)
			joinKeyName = "download_queue.id";
		else if (itemable instanceof Track)
			joinKeyName = "download_queue.id";
		else if (itemable instanceof LocalMeta)
			joinKeyName = "download_queue.id";
		else if (itemable instanceof Artist)
			joinKeyName = "albums.artist_id";
		return joinKeyName;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
    public static final Parcelable.Creator<DownloadQueue> CREATOR = new Parcelable.Creator<DownloadQueue>() {

		@Override
		public DownloadQueue createFromParcel(Parcel source) {
			return new DownloadQueue(source);
		}

		@Override
		public DownloadQueue[] newArray(int size) {
			return new DownloadQueue[size];
		}
    };
	
	@Override
	public String getName() {
		// An entry's name is its extra string, which stays null when a constructor without extra
		// was used.
		return extra;
	}

	private void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public int getKind(){
		return kind;
	}

	private void setNumOfRetries(int numOfRetries) {
		this.numOfRetries = numOfRetries;
	}

	public int getNumOfRetries() {
		return numOfRetries;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * Counts one more attempt and restarts the wait from now; this is the timestamp that
	 * checkRetryAllowed measures against.
	 */
	public void retry() {
		numOfRetries++;
		timestamp = System.currentTimeMillis();
	}
	
	public enum CheckRetryDownloadCode { RetryValid, RetryForbidden, RetryBecameValid };

	@Override
	public String getJoinKind(Itemable itemable) {
		return " LEFT JOIN ";
	}
	
	@Override
	public int getQueueKind() {
		return kind;
	}

	public CheckRetryDownloadCode checkRetryAllowed() {
		// Up to and including the base retry count, attempts are allowed with no delay.
		if (numOfRetries <= Configuration.getDownloadRequestBaseRetry())
			return CheckRetryDownloadCode.RetryValid;

		// delay grows quadratically with the retries beyond the base count
		double delay = Math.pow (numOfRetries - Configuration.getDownloadRequestBaseRetry(), 2) * 180000.0;
		// Worked example: with base 2 and numOfRetries 4, delay is (4-2)^2 * 180000 = 720000 ms,
		// which is twelve minutes. A maximum of zero or less disables the cap. Otherwise, reaching
		// it resets retries to zero and the timestamp to now, so the backoff starts over.
		if (Configuration.getDownloadMaxDelay() > 0 && delay >= (double) Configuration.getDownloadMaxDelay()) {
			Logger.log(TAG, "checkRetryAllowed: id=" + getPrimaryId() + "/kind=" + getQueueKind() + 
					", delay exceeds DownloadMaxDelay=" + Configuration.getDownloadMaxDelay() +
					", numOfRetries=" + numOfRetries);
			numOfRetries = 0;
			timestamp = System.currentTimeMillis();
			return CheckRetryDownloadCode.RetryBecameValid;
		}

		// Elapsed time since the last attempt must strictly exceed the delay; an equal value still
		// yields RetryForbidden.
		long timeDiff = System.currentTimeMillis() - timestamp;
		Logger.log(TAG, "checkRetryAllowed: id=" + getPrimaryId() + "/kind=" + getQueueKind() + 
				", delays compare: " + timeDiff + " ? " + delay);
		return timeDiff > delay ? CheckRetryDownloadCode.RetryValid : CheckRetryDownloadCode.RetryForbidden;
	}

}
