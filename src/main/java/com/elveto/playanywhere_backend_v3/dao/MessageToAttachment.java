/*
 * Links a message to an attachment as one row of message_attachment, with a sequence number for
 * each link. The key is the pair of message id and attachment id; sequence is stored and parcelled
 * but is not part of the key. getJoinKeyName gives the column to join on for Message or
 * Attachment, so generic query code can go from a message to its attachments through this table.
 * Only the Cursor factory builds objects; the Map and Itemable factories return null.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class MessageToAttachment implements Itemable, Parcelable {
	private final long message_id;
	private final long attachment_id;
    private int sequence;

	/**
	 * The cursor factory reads indexes 0, 1 and 2 in this order.
	 */
	public final static transient String[] COLUMNS = {
			"message_attachment.message_id",
			"message_attachment.attachment_id",
            "message_attachment.sequence"
	};
	public final static transient int MESSAGE_ID_KEY_INDEX = 0;
	
	public static final Parcelable.Creator<MessageToAttachment> CREATOR = new Parcelable.Creator<MessageToAttachment>() {
		public MessageToAttachment createFromParcel(Parcel in) {
			return new MessageToAttachment(in);
		}
		public MessageToAttachment[] newArray(int size) {
			return new MessageToAttachment[size];
		}
	};
	
	public MessageToAttachment() {
		this.message_id = 0;
		this.attachment_id = 0;
        this.sequence = 0;
	}

	public MessageToAttachment(long message_id, long attachment_id, int sequence) {
		this.message_id = message_id;
		this.attachment_id = attachment_id;
        this.sequence = sequence;
	}
	public MessageToAttachment(Parcel src) {
		message_id = src.readLong();
        attachment_id = src.readLong();
        sequence = src.readInt();
    }
	@Override
	public long[] getId() {
		// Composite key in the same order as getIdColumnName; sequence is left out, so two links
		// differing only in sequence share a key.
		long[] ids = {message_id, attachment_id};
		return ids;
	}

	@Override
	public long getPrimaryId() {
		return message_id;
	}

	@Override
	public String getName() {
		// Link rows have no name, so an empty string is returned.
		return "";
	}

	@Override
	public String[] getIdColumnName() {
		String[] tabCol = new String[2];
		tabCol[0] = "message_id";
		tabCol[1] = "attachment_id";
		return tabCol;
	}

	@Override
	public String getTableName() {
		return "message_attachment";
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	@Override
	public int getQueueKind() {
		return 0;
	}

	@Override
	public Itemable getInitializedObject(Cursor cur) {
        Long message_id = cur.getLong(0);
        Long attachment_id = cur.getLong(1);
        Integer sequence = cur.getInt(2);
        return new MessageToAttachment(message_id, attachment_id, sequence);
	}

	@Override
	public Itemable getInitializedObject(Itemable aItem) {
		return null;
	}

	@Override
	public Itemable getInitializedObject(Map<?, ?> map) {
		return null;
	}

	@Override
	public String getJoinKind(Itemable joinedTab) {
		String joinKind;
		// Every branch returns " JOIN ", so the joined type does not change the join kind.
		if (joinedTab instanceof Message) {
			joinKind = " JOIN ";
		} else if (joinedTab instanceof Attachment) {
			joinKind = " JOIN ";
		} else {
			joinKind = " JOIN ";
		}
		return joinKind;
	}

	@Override
	public String getJoinKeyName(Itemable joinedTab) {
		String keyName;
		// Message joins on message_id and Attachment on attachment_id; any other type gets an
		// empty key.
		if (joinedTab instanceof Message) {
			keyName = COLUMNS[0];
		} else if (joinedTab instanceof Attachment) {
			keyName = COLUMNS[1];
		} else {
			keyName = "";
		}
		return keyName;
	}

	@Override
	public ContentValues getObjectFieldValues() {
		ContentValues cv = new ContentValues();
		cv.put("message_id", this.message_id);
		cv.put("attachment_id", this.attachment_id);
        cv.put("sequence", this.sequence);
		return cv;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order the Parcel constructor reads: two longs, then the int sequence.
		dest.writeLong(message_id);
		dest.writeLong(attachment_id);
        dest.writeInt(sequence);
	}
}
