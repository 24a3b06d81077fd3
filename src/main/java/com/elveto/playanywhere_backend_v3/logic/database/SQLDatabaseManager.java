/*
 * Wraps the app's single writable SQLite database and builds every statement from the metadata an
 * Itemable supplies: its table, columns, key columns, ids and join keys. Reads turn each cursor
 * row back into an Itemable through getInitializedObject. The list variants of insert, update and
 * delete run item by item inside one bulkUpdate transaction, so an exception rolls the whole batch
 * back. Key matches come from keyWhere, which pairs key columns with ids by index.
 */
package com.elveto.playanywhere_backend_v3.logic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Generic SQLite layer over Itemable rows of the inventory database. An id value of -1 given
 * for a key column leaves that column out of the row match (see update(Itemable, long[])).
 */
public class SQLDatabaseManager {

    private static final String TAG = "SQLDatabaseManager";

    private static SQLDatabaseManager mInstance;

    private final InventoryDatabaseHelper mHelper;

    private SQLDatabaseManager(Context context) {
        mHelper = InventoryDatabaseHelper.getInstance(context);
    }

    public static synchronized SQLDatabaseManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SQLDatabaseManager(context);
        }
        return mInstance;
    }

    private SQLiteDatabase getDb() {
        // Reads also use the writable handle. SQLiteOpenHelper returns the same open database on
        // later calls, so all methods and transactions share one connection.
        return mHelper.getWritableDatabase();
    }

    public ArrayList<Itemable> query(Itemable item, String selection, String orderBy) {
        return query(item, selection, orderBy, null, null, null, false);
    }

    public ArrayList<Itemable> query(Itemable item, String selection, String orderBy, String[] selectionArgs,
                                     String groupBy, String limit, boolean distinct) {
        Cursor c = getDb().query(distinct, item.getTableName(), item.getTableColumns(), selection, selectionArgs,
                groupBy, null, orderBy, limit);
        return readAll(item, c);
    }

    public long insert(Itemable item) {
        // Returns the new row id, or -1 when SQLite rejects the row.
        return getDb().insert(item.getTableName(), null, item.getObjectFieldValues());
    }

    public void insert(final List<Itemable> items) {
        bulkUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Itemable item : items) {
                    // The single row ids are dropped. Only an exception rolls back the batch; a
                    // row that SQLite rejects with -1 does not.
                    insert(item);
                }
                return true;
            }
        });
    }

    public int update(Itemable item) {
        // Matches on the item's own ids, so a -1 among them widens the match.
        return update(item, item.getId());
    }

    /**
     * Writes the item's values into the row(s) whose key columns hold ids; an id of -1 matches
     * any value, e.g. {-1, 7, -1} on track_playlists moves every entry of playlist 7.
     */
    public int update(Itemable item, long[] ids) {
        ContentValues values = item.getObjectFieldValues();
        ArrayList<String> args = new ArrayList<>();
        String where = keyWhere(item.getIdColumnName(), ids, args);
        return getDb().update(item.getTableName(), values, where, args.toArray(new String[0]));
    }

    public int update(final List<Itemable> items) {
        final int[] count = {0};
        Boolean ok = bulkUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Itemable item : items) {
                    count[0] += update(item);
                }
                return true;
            }
        });
        // A rolled-back batch reports 0, even if some updates had counted rows before the failure.
        return ok ? count[0] : 0;
    }

    public int delete(Itemable item) {
        return deleteByIds(item, item.getId());
    }

    /**
     * Deletes the rows whose key column number keyIndex equals the item's id at that index.
     */
    public int delete(Itemable item, int keyIndex) {
        // Matches one key column only. For example, keyIndex 1 on an item with ids {3, 7} deletes
        // every row whose second key column is 7, whatever its first column holds.
        return getDb().delete(item.getTableName(), item.getIdColumnName()[keyIndex] + " = ?",
                new String[]{String.valueOf(item.getId()[keyIndex])});
    }

    public int delete(final List<Itemable> items) {
        final int[] count = {0};
        Boolean ok = bulkUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Itemable item : items) {
                    count[0] += delete(item);
                }
                return true;
            }
        });
        return ok ? count[0] : 0;
    }

    public void deleteItemHelper(Itemable item, long[] ids) {
        deleteByIds(item, ids);
    }

    private int deleteByIds(Itemable item, long[] ids) {
        ArrayList<String> args = new ArrayList<>();
        String where = keyWhere(item.getIdColumnName(), ids, args);
        return getDb().delete(item.getTableName(), where, args.toArray(new String[0]));
    }

    /**
     * Rows of the item's table with the same key as the item; empty when there is none.
     */
    public ArrayList<Itemable> isExistUpdate(Itemable item) {
        ArrayList<String> args = new ArrayList<>();
        String where = keyWhere(item.getIdColumnName(), item.getId(), args);
        // Returns an empty list when nothing matches. If every id is -1, the selection is empty
        // and every row of the table is returned.
        return query(item, where, null, args.toArray(new String[0]), null, null, false);
    }

    public void cleanTable(String tableName) {
        getDb().delete(tableName, null, null);
    }

    public void clearDataBase() {
        bulkUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All tables are cleared in one transaction, so a failure midway leaves every
                // table as it was. The message and attachment tables are cleared by name in
                // addition to the contract's list.
                for (String table : InventoryContract.getTableList()) {
                    cleanTable(table);
                }
                cleanTable(InventoryContract.Tables.MESSAGE);
                cleanTable(InventoryContract.Tables.MESSAGEATTACHMNENT);
                cleanTable(InventoryContract.Tables.ATTACHMENT);
                return true;
            }
        });
    }

    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable item, Itemable[] joins, String selection,
                                         String[] selectionArgs, String groupBy, String orderBy, String having, String limit) {
        Itemable[] items = new Itemable[joins.length + 1];
        items[0] = item;
        // The base item goes first, so its table and columns lead the query and shape the results.
        System.arraycopy(joins, 0, items, 1, joins.length);
        return joinQuery(distinct, items, selection, selectionArgs, orderBy, groupBy, having, limit);
    }

    /**
     * Selects items[0]'s columns from items[0]'s table joined with each following item on the
     * keys that it and the item before it name for each other, e.g. {Track, Artist}:
     * "tracks JOIN artists ON tracks.artist_id = artists.id".
     */
    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable[] items, String selection, String[] selectionArgs,
                                         String orderBy, String groupBy, String having, String limit) {
        // Only items[0]'s columns are selected and rows are built with items[0] alone. The joined
        // tables serve selection, grouping and ordering.
        String sql = SQLiteQueryBuilder.buildQueryString(distinct, joinTables(items), items[0].getTableColumns(),
                selection, groupBy, having, orderBy, limit);
        return readAll(items[0], getDb().rawQuery(sql, selectionArgs));
    }

    public int joinQueryCount(boolean distinct, Itemable[] items, String selection, String[] selectionArgs,
                              String orderBy, String groupBy, String having, String limit) {
        String sql = SQLiteQueryBuilder.buildQueryString(distinct, joinTables(items), items[0].getTableColumns(),
                selection, groupBy, having, orderBy, limit);
        // Wrapping the full query as a subquery makes the count honour DISTINCT, GROUP BY, HAVING
        // and LIMIT. For example, LIMIT 20 over 50 matches counts 20. ORDER BY does not change the
        // count.
        Cursor c = getDb().rawQuery("SELECT COUNT(*) FROM (" + sql + ")", selectionArgs);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public long joinCount(boolean distinct, Itemable[] items, String selection, String[] selectionArgs,
                          String orderBy, String groupBy, String having, String limit) {
        return joinQueryCount(distinct, items, selection, selectionArgs, orderBy, groupBy, having, limit);
    }

    /**
     * Runs task in one transaction; on an exception the transaction is rolled back and null is
     * returned. exclusive picks an exclusive transaction, otherwise an immediate one.
     */
    public <T> T bulkUpdate(Callable<T> task, boolean exclusive) {
        SQLiteDatabase db = getDb();
        if (exclusive) {
            // beginTransaction takes an exclusive lock, while beginTransactionNonExclusive starts
            // an IMMEDIATE transaction that lets readers on other connections continue.
            db.beginTransaction();
        } else {
            db.beginTransactionNonExclusive();
        }
        try {
            T result = task.call();
            // The transaction is marked successful only after task returns, so endTransaction
            // commits. An exception skips this line, and endTransaction then rolls back.
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            Logger.log(TAG, "bulkUpdate failed, rolled back", e);
            return null;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same as bulkUpdate(task, false); a failure reads as false.
     */
    public Boolean bulkUpdate(Callable<Boolean> task) {
        Boolean result = bulkUpdate(task, false);
        // A rolled-back run gives null, which is read here as false.
        return result != null && result;
    }

    public void yieldTransaction() {
        // Meant to be called from inside a running bulkUpdate task. If another thread is waiting
        // for the database, the work so far is committed and a new transaction begins, so a later
        // failure no longer rolls that earlier work back.
        getDb().yieldIfContendedSafely();
    }

    private static String joinTables(Itemable[] items) {
        StringBuilder sb = new StringBuilder(items[0].getTableName());
        for (int i = 1; i < items.length; i++) {
            Itemable prev = items[i - 1];
            Itemable next = items[i];
            // The join kind's text is appended as it is, so it must carry its own spaces.
            sb.append(prev.getJoinKind(next)).append(next.getTableName());
            String left = prev.getJoinKeyName(next);
            String right = next.getJoinKeyName(prev);
            // If either side has no key name, no ON clause is written and the join has no
            // condition.
            if (left.length() > 0 && right.length() > 0) {
                sb.append(" ON ").append(left).append(" = ").append(right);
            }
        }
        return sb.toString();
    }

    private static String keyWhere(String[] columns, long[] ids, ArrayList<String> args) {
        StringBuilder sb = new StringBuilder();
        // Columns and ids are paired by index up to the shorter array. For example, columns
        // {track_id, playlist_id, position} with ids {-1, 7, -1} give "playlist_id = ?" and args
        // ["7"]. When every id is -1 the clause is empty, and Android's query, update and delete
        // then add no WHERE, so every row matches.
        for (int i = 0; i < columns.length && i < ids.length; i++) {
            if (ids[i] == -1) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(columns[i]).append(" = ?");
            args.add(String.valueOf(ids[i]));
        }
        return sb.toString();
    }

    private static ArrayList<Itemable> readAll(Itemable item, Cursor c) {
        ArrayList<Itemable> result = new ArrayList<>();
        try {
            // getInitializedObject reads the current row. The finally block closes the cursor even
            // if it throws.
            while (c.moveToNext()) {
                result.add(item.getInitializedObject(c));
            }
        } finally {
            c.close();
        }
        return result;
    }
}
