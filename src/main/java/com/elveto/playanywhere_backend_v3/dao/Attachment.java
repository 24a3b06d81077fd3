/*
 * Represents an attachment row (id, name, type, uri) and converts it between a database cursor, a
 * loosely typed map, ContentValues for writes and an Android Parcel. Each converting method
 * returns a new instance instead of filling the receiver, so a default-constructed Attachment can
 * act as a template for reading rows. The table is "attachment", keyed by a single "id" column,
 * and it joins to MessageToAttachment through attachment.id.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Attachment implements Itemable, Parcelable{
	private final long id;
	private final String type;
	private final String uri;
	
	public static final String IMAGE_TYPE = "image";
	public static final String JSON_TYPE = "json";
	
	private String name; 

	/**
	 * Template instance with id 0 and null type and uri; name also stays null.
	 */
	public Attachment(){
		id = 0;
		type = null;
		uri = null;
	}
	
	public Attachment(long id, String name, String type, String uri){
		this.id = id;
		this.name = name;
		this.type = type;
		this.uri = uri;
	}
	
	@Override
	public long[] getId() {
		return new long[]{id};
	}

	@Override
	public long getPrimaryId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String[] getIdColumnName() {
		return new String[]{"id"};
	}
	
	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}
	
	@Override
	public Itemable getInitializedObject(Cursor c) {
		// Reads columns by position 0 to 3, the same order as COLUMNS, so the two must change
		// together.
		Long id = c.getLong(0);
		String name = c.getString(1);
		String type = c.getString(2);
		String uri = c.getString(3);

		return new Attachment(id, name, type, uri);
	}
	
	@Override
	public Itemable getInitializedObject(Map<?, ?> item) {
		// The casts throw ClassCastException if id is held as an Integer rather than a Long. When
		// neither "uri" nor "data" is present, the nested lookup throws NullPointerException.
		Long id = (Long) item.get("id");
		String name = (String) item.get("name");
		String type = (String) item.get("type");
		// the uri is either at top level or nested inside a "data" map
		String uri = (String)(item.containsKey("uri") ? (String) item.get("uri") : ((Map<?, ?>) item.get("data")).get("uri"));
		return new Attachment(id,  name, type, uri);
	}
	
	@Override
	public Itemable getInitializedObject(Itemable item) {
		return null;
	}
	
	@Override
	public ContentValues getObjectFieldValues() {
		ContentValues values = new ContentValues();
		// Keys are bare column names, unlike the table-qualified names in COLUMNS.
		values.put("id", id);
		values.put("name", name);
		values.put("type", type);
		values.put("uri", uri);
		return values;
	}
	
	@Override
	public String getTableName() {
		return "attachment";
	}
	
	public static final transient String[] COLUMNS = new String[]{
		"attachment.id",
		"attachment.name",
		"attachment.type",
		"attachment.uri"
	};
	
	public final static transient int MESSAGE_ID_KEY_INDEX = 0;

	@Override
	public String getJoinKeyName(Itemable itemable) {
		// Only MessageToAttachment gets a join key here; any other type gets an empty string.
		String joinKeyName = "";
		if(itemable instanceof MessageToAttachment)
			joinKeyName = "attachment.id";
		return joinKeyName;
	}
	
	@Override
	public String getJoinKind(Itemable itemable) {
		return " JOIN ";
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them: id, name, type, uri.
	 */
	public Attachment(Parcel src){
		this.id = src.readLong();
		this.name = src.readString();
		this.type = src.readString();
		this.uri = src.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(uri);
	}
	
	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {

		@Override
		public Attachment createFromParcel(Parcel source) {
			return new Attachment(source);
		}

		@Override
		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
		
	};
	
	public String getUri(){
		return uri;
	}
	
	public String getType(){
		return type;
	}
	
	@Override
	public int getQueueKind() {
		return 0;
	}

}
