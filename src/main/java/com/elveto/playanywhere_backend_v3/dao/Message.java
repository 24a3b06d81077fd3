/*
 * Holds one inbox message, mapped to the message table. Its fields are a title, text, a link, a
 * delivery time, action data, a new flag and a sequence. Messages come from a database Cursor,
 * from a Map, or from a push notification Bundle through getBundleObject. They are saved through
 * getObjectFieldValues and sent between components as Parcels. When a message is built from a Map,
 * its sequence is derived from the delivery time; for push messages it is 0. The isFromPush flag
 * lives only in memory: it is not stored, not written to a Parcel and not read back.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

public class Message implements Itemable, Parcelable {
	private final long id;
	private final String title;
    private String subtitle;
    private String body;
    private String linkType;
    private String linkUri;
    private String deliveryTime;
    private String actionName;
    private String actionID;
    private String actionButtonText;
    private boolean is_new;
    private long sequence;
    /**
     * Set only through setIsFromPush; every constructor leaves it false.
     */
    private boolean isFromPush = false;

	/**
	 * getInitializedObject(Cursor) reads indexes 0 to 11 in exactly this order, so a new column
	 * must be read at its matching index.
	 */
	public final static transient String[] COLUMNS = {
			"message.id",
			"message.title",
            "message.subtitle",
            "message.body",
            "message.link_type",
            "message.link_uri",
            "message.delivery_time",
            "message.action",
            "message.action_id",
            "message.action_button_text",
            "message.is_new",
            "message.sequence"
	};
	public final static transient int MESSAGE_ID_KEY_INDEX = 0;

    /**
     * SimpleDateFormat is not thread-safe, so each use here is wrapped in synchronized(sdf); the
     * quoted 'Z' is matched as a literal letter, not as a zone.
     */
    private final static transient SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	public static final String AUDIO_TYPE = "ext_audio";
    public static final String VIDEO_TYPE = "ext_video";
    public static final String IMAGE_TYPE = "ext_image";
    public static final String PDF_TYPE = "ext_pdf";
    public static final String HTML_TYPE = "ext_html";
	/**
	 * Leaves every field other than id and title null, both flags false and sequence 0.
	 */
	public Message() {
		this.id = 0;
		this.title = null;
	}

	public Message(long id, String title, String subtitle, String body, String linktype, String linkuri, String deliveryTime, String actionName, String actionID, String actionButtonText, boolean isNew, long sequence) {
		this.id = id;
		this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.linkType = linktype;
        this.linkUri = linkuri;
        this.deliveryTime = deliveryTime;
        this.actionName = actionName;
        this.actionID = actionID;
        this.is_new = isNew;
        this.sequence = sequence;
        this.actionButtonText = actionButtonText;
	}
	/**
	 * Must read in the order writeToParcel writes; is_new travels as an int with 1 meaning true,
	 * and isFromPush is not in the parcel, so a copy arrives with it false.
	 */
	public Message(Parcel src) {
		id = src.readLong();
        title = src.readString();
        subtitle = src.readString();
        body = src.readString();
        linkType = src.readString();
        linkUri = src.readString();
        deliveryTime = src.readString();
        actionName = src.readString();
        actionID = src.readString();
        actionButtonText = src.readString();
        is_new = (src.readInt() == 1);
        sequence = src.readLong();
    }
	@Override
	public long[] getId() {
		// Single-element key, matching the one column from getIdColumnName.
		long[] ids = {id};
		return ids;
	}

	@Override
	public long getPrimaryId() {
		return id;
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public String[] getIdColumnName() {
		String[] tabCol = new String[1];
		tabCol[0] = "id";
		return tabCol;
	}

	@Override
	public String getTableName() {
		return "message";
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
        Long id = cur.getLong(0);
        String title = cur.getString(1);
        String subtitle = cur.getString(2);
        String body = cur.getString(3);
        String linkType = cur.getString(4);
        String linkUri = cur.getString(5);
        String deliveryTime = cur.getString(6);
        String actionName = cur.getString(7);
        String actionID = cur.getString(8);
        String actionButtonText = cur.getString(9);
        // The column holds 1 or 0; any value other than 1 reads as false.
        Boolean is_new = cur.getInt(10) == 1;
        Long sequence = cur.getLong(11);
        return new Message(id, title, subtitle, body, linkType, linkUri, deliveryTime, actionName, actionID, actionButtonText, is_new, sequence);
	}

	@Override
	public Itemable getInitializedObject(Itemable aItem) {
		// Returns null for any argument, so no copy can be made through this method.
		return null;
	}

	@Override
	public Itemable getInitializedObject(Map<?, ?> map) {
        // id must be present as a Long: a missing value fails when unboxed into the constructor's
        // long parameter, and another numeric type fails the cast.
        Long id = (Long) map.get("id");
        String title = (String) map.get("title");
        String subtitle = (String) map.get("subtitle");
        String body = (String) map.get("body");
        String linkType = (String) map.get("link_type");
        String linkUri = (String) map.get("link_uri");
        String deliveryTime = (String) map.get("delivery_time");
        String actionName = (String) map.get("action");
        String actionID = (String) map.get("action_id");
        String actionButtonText = (String) map.get("action_button_text");
        // The map carries is_new as text; only "true", in any letter case, gives true, and a
        // missing value gives false.
        Boolean isNew = Boolean.parseBoolean((String)map.get("is_new"));
        // the sequence is the delivery time in milliseconds
        Long sequence = 0l;
        // A delivery time in the form yyyy-MM-dd'T'HH:mm:ss'Z' parses to epoch milliseconds. If
        // parsing fails, only the stack trace is printed and sequence stays 0.
        try {
            synchronized (sdf) {
                sequence = sdf.parse(deliveryTime).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Message(id, title, subtitle, body, linkType, linkUri, deliveryTime, actionName, actionID, actionButtonText, isNew, sequence);
	}

    public static Itemable getBundleObject(Bundle bundle) {
        // Long.parseLong throws NumberFormatException if the lookup yields null or non-numeric
        // text, so a push bundle must carry a numeric notification_id.
        Long id = Long.parseLong(Utils.getString(bundle, "notification_id", null));
        String title = Utils.getString(bundle, "title", null);
        String text = Utils.getString(bundle, "text", null);
        String linkType = Utils.getString(bundle, "link_type", null);
        String linkUri = Utils.getString(bundle, "link_uri", null);
        String actionName = Utils.getString(bundle, "action", null);
        String actionID = Utils.getString(bundle, "action_id", null);
        String actionButtonText = Utils.getString(bundle, "action_button_text", null);
        boolean isNew = bundle.getBoolean("is_new", false);
        // The push text goes into subtitle, while body and delivery time stay null and sequence is
        // 0; setIsFromPush(true) marks the result and returns the same instance.
        return new Message(id, title, text, null, linkType, linkUri, null, actionName, actionID, actionButtonText, isNew, 0L).setIsFromPush(true);
    }

	@Override
	public String getJoinKind(Itemable joinedTab) {
		String jk;
		// Both branches return " JOIN ", an inner join.
		if (joinedTab instanceof MessageToAttachment) {
			jk = " JOIN ";
		} else {
			jk = " JOIN ";
		}
		return jk;
	}

	@Override
	public String getJoinKeyName(Itemable joinedTab) {
		String jk;
		if (joinedTab instanceof MessageToAttachment) {
			// Joins on the qualified message.id column only with MessageToAttachment; other tables
			// get an empty key.
			jk = COLUMNS[0];
		} else {
			jk = "";
		}
		return jk;
	}

	@Override
	public ContentValues getObjectFieldValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", this.id);
		cv.put("title", this.title);
        cv.put("subtitle", this.subtitle);
        cv.put("body", this.body);
        cv.put("link_type", this.linkType);
        cv.put("link_uri", this.linkUri);
        cv.put("delivery_time", this.deliveryTime);
        cv.put("action", this.actionName);
        cv.put("action_id", this.actionID);
        cv.put("action_button_text", this.actionButtonText);
        // Stored as 1 or 0, the form the cursor factory reads back.
        cv.put("is_new", this.is_new ? 1 : 0);
        cv.put("sequence", this.sequence);
		return cv;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(body);
        dest.writeString(linkType);
        dest.writeString(linkUri);
        dest.writeString(deliveryTime);
        dest.writeString(actionName);
        dest.writeString(actionID);
        dest.writeString(actionButtonText);
        dest.writeInt(is_new ? 1 : 0);
        dest.writeLong(sequence);
	}

    public String getDeliveryTime() {
        return deliveryTime;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public boolean isNew() {
        return is_new;
    }

    public void setIsNew(boolean isNew) {
        this.is_new = isNew;
    }

    public String getLinkType() {
        return linkType;
    }
    public String getLinkUri() {
        return linkUri;
    }
    public String getBody(){
        return body;
    }
    public String getActionName(){
        return actionName;
    }
    public String getActionID(){
        return actionID;
    }
    public String getActionButtonText() {
        return actionButtonText;
    }
    public long getSequence() {
        return sequence;
    }

    /**
     * Returns this so it can be chained onto construction, as getBundleObject does.
     */
    public Message setIsFromPush(boolean isFromPush) {
        this.isFromPush = isFromPush;
        return this;
    }
    public boolean isFromPush() {
        return isFromPush;
    }
}
