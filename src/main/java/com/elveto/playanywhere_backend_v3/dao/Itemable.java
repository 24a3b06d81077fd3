/*
 * Contract for row objects that name their own table, columns and key columns, build fresh
 * instances from a cursor, a map or another item, export ContentValues, and report a join column
 * and join kind toward another Itemable.
 */
package com.elveto.playanywhere_backend_v3.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public interface Itemable {
	// Actual Object Data
	public long[] getId();

	public long getPrimaryId();

	public String getName();

	// Define Object Database Struct

	public String getTableName();

	public String[] getIdColumnName();

	public String[] getTableColumns();

	public Itemable getInitializedObject(Cursor c);

	public Itemable getInitializedObject(Itemable item);

	public Itemable getInitializedObject(Map<?, ?> item);

	public ContentValues getObjectFieldValues();

	public String getJoinKeyName(Itemable item);
	
	public String getJoinKind(Itemable item);

	public int getQueueKind();
	
}
