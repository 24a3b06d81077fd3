/*
 * Provides one shared access point to the SQL layer: it forwards plain query, insert, update,
 * delete, count and join calls to SQLDatabaseManager and adds multi-row operations that each run
 * inside one bulkUpdate callback. Playlist order is stored in TracksToPlaylist rows that hold a
 * position, and inserting or removing tracks rewrites every row from the affected position onward
 * so the later entries are renumbered in sequence. updateInbox and updateInventory read nested
 * maps from a web service response, storing messages with their attachment links or applying
 * per-table Del, Mod and Add actions. Playlist rows also rebuild their track links in one of two
 * formats, chosen by the web service version. getInstance must not run before
 * Configuration.GLOBALCONTEXT is set.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Attachment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.MediaKinds;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.dao.MessageToAttachment;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TracksToPlaylist;
import com.elveto.playanywhere_backend_v3.logic.database.InventoryContract;
import com.elveto.playanywhere_backend_v3.logic.database.SQLDatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Wrapper around SQL Manager
 */

public class DatabaseManager extends BaseManager {

    private static final String TAG = "DBManager";

    /**
     * Holds the instance only after initialize has completed; volatile so the unlocked read in
     * getInstance sees a fully assigned reference.
     */
    private static volatile DatabaseManager mInstance;
    /**
     * Threshold on the numeric web service version in compatVPlaylistInsert: at or above it the
     * playlist track list is read as a list of media maps, below it as a space-separated id
     * string.
     */
    private static final int WS_VER_DIFF = 48;

    private DatabaseManager() {
    }

    /**
     * Double-checked locking: the outer null check skips the lock once an instance exists, and the
     * inner check stops two threads that passed the outer one from both creating it. The instance
     * is initialized in a local before being stored, so no caller receives one without its SQL
     * manager; if initialize throws, mInstance stays null and the next call tries again.
     */
    public static DatabaseManager getInstance() {
        if (mInstance == null) {
            synchronized (DatabaseManager.class) {
                if (mInstance == null) {
                    DatabaseManager instance = new DatabaseManager();

                    instance.initialize();
                    mInstance = instance;
                }
            }
        }

        return mInstance;
    }

    /**
     * Fails with IllegalStateException when GLOBALCONTEXT has not been set yet, which also leaves
     * the singleton uncreated.
     */
    private void initialize() {

        Log.i(TAG, "initialize");

        Context context = Configuration.GLOBALCONTEXT;
        if (context == null) {
            throw new IllegalStateException();
        }

        mSqlDatabaseManager = SQLDatabaseManager.getInstance(context);
    }

    /**
     * Assigned once in initialize; every public method delegates to it.
     */
    private SQLDatabaseManager mSqlDatabaseManager;

    /**
     * The query, insert, update, delete, count and join methods down to joinQueryCount pass
     * straight through to the SQL manager, supplying null for the arguments they don't expose.
     */
    public ArrayList<Itemable> query(Itemable item, String where, String orderBy) {
        return mSqlDatabaseManager.query(item, where, orderBy);
    }

    public ArrayList<Itemable> query(final Itemable item, final String where, final String orderBy, String groupBy) {
        return mSqlDatabaseManager.query(item, where, orderBy, null, null, groupBy, true);
    }

    public long insert(Itemable item) {
        return mSqlDatabaseManager.insert(item);
    }

    public void insert(List<Itemable> items) {
        mSqlDatabaseManager.insert(items);
    }

    public int update(Itemable item) {
        return mSqlDatabaseManager.update(item);
    }

    public int update(Itemable item, long[] id) {
        return mSqlDatabaseManager.update(item, id);
    }

    public int update(List<Itemable> items) {
        return mSqlDatabaseManager.update(items);
    }

    public int delete(Itemable item) {
        return mSqlDatabaseManager.delete(item);
    }

    public int delete(Itemable item, int i) {
        return mSqlDatabaseManager.delete(item, i);
    }

    public int delete(List<Itemable> items) {
        return mSqlDatabaseManager.delete(items);
    }

    public long joinCount(boolean distinct, Itemable[] itemables, String where) {
        return mSqlDatabaseManager.joinCount(distinct, itemables, where, null, null, null, null, null);
    }

    public void cleanTable(String tableName) {
        mSqlDatabaseManager.cleanTable(tableName);
    }

    public long joinCount(boolean distinct, Itemable[] itemables, String where, String groupBy) {
        return mSqlDatabaseManager.joinCount(distinct, itemables, where, null, null, groupBy, null, null);
    }

    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable itemable, Itemable[] itemables, String where, String groupBy) {
        return mSqlDatabaseManager.joinQuery(distinct, itemable, itemables, where, null, groupBy, null, null, null);
    }

    /**
     * Wraps the single joined itemable in a one-element array so it reaches the same join query as
     * the array overload below.
     */
    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable itemable, Itemable itemable1, String where, String orderBy, String groupBy) {
        return mSqlDatabaseManager.joinQuery(distinct, itemable, new Itemable[]{itemable1}, where, null, groupBy, orderBy, null, null);
    }

    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable itemable, Itemable[] itemables, String where, String orderBy, String groupBy) {
        return mSqlDatabaseManager.joinQuery(distinct, itemable, itemables, where, null, groupBy, orderBy, null, null);
    }

    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable[] itemables, String where, String having, String limit, String orderBy) {
        return mSqlDatabaseManager.joinQuery(distinct, itemables, where, null, having, limit, null, orderBy);
    }

    public ArrayList<Itemable> joinQuery(boolean distinct, Itemable[] itemables, String where, String having, String orderBy) {
        return mSqlDatabaseManager.joinQuery(distinct, itemables, where, null, having, null, null, orderBy);
    }

    public int joinQueryCount(boolean distinct, Itemable[] itemables, String where) {
        return mSqlDatabaseManager.joinQueryCount(distinct, itemables, where, null, null, null, null, null);
    }

    public int joinQueryCount(boolean distinct, Itemable[] itemables, String where, String groupBy) {
        return mSqlDatabaseManager.joinQueryCount(distinct, itemables, where, null, null, groupBy, null, null);
    }

    private static final String TRACKLIST_KEY = "tracklist";

    /**
     * Inserts tracks into a playlist at index offset and shifts the entries from there onward
     * behind them. Returns false without writing when tracks is null or empty, offset is negative,
     * or offset exceeds the current entry count; otherwise it returns the result of the bulk
     * update.
     */
    public boolean tracksToPlaylistsInsert(final ArrayList<Itemable> tracks, final long id, final int offset) {
        if (tracks == null || tracks.size() == 0 || offset < 0) {
            return false;
        }

        // Existing links are read in position order before the bulk update begins; offset indexes
        // this list, and an offset equal to its size appends at the end.
        final ArrayList<Itemable> currentList = query(new TracksToPlaylist(), "playlist_id = " + id, "position");

        if (currentList != null && currentList.size() < offset) {
            return false;
        }

        return mSqlDatabaseManager.bulkUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int writeIndex;
                // The entries from offset to the end are deleted first so the new tracks can take
                // their positions; they remain in currentList and are written back afterwards.
                if ((currentList != null) && offset < currentList.size()) {
                    for (Itemable item : currentList.subList(offset, currentList.size())) {
                        TracksToPlaylist tracksToPlaylists = (TracksToPlaylist) item;
                        delete(tracksToPlaylists);

                        mSqlDatabaseManager.yieldTransaction();
                    }
                }

                writeIndex = offset;

                // New tracks receive consecutive positions starting at offset and kind 0; every
                // item is cast to Track.
                for (Itemable item : tracks) {
                    Track track = (Track) item;

                    TracksToPlaylist ttp = new TracksToPlaylist(track.getPrimaryId(), id, writeIndex++, 0);
                    insert(ttp);

                    mSqlDatabaseManager.yieldTransaction();
                }

                // Example: with five links at positions 0 to 4, offset 2 and three new tracks,
                // links 2 to 4 were deleted and the new tracks took positions 2, 3 and 4, so the
                // old links are reinserted with their own media id and kind at positions 5, 6 and
                // 7.
                if ((currentList != null) && offset < currentList.size()) {
                    for (Itemable item : currentList.subList(offset, currentList.size())) {
                        TracksToPlaylist tracksToPlaylists = (TracksToPlaylist) item;
                        TracksToPlaylist ttp = new TracksToPlaylist(
                                tracksToPlaylists.getMediaId(),
                                id,
                                writeIndex++,
                                tracksToPlaylists.getKind());

                        insert(ttp);
                        mSqlDatabaseManager.yieldTransaction();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Replaces a playlist's entire track list inside one bulk update: every existing link is
     * deleted, then each Track is inserted at positions 0, 1, 2 and so on with kind 0. An empty
     * list simply clears the playlist, while null returns false without touching it.
     */
    public boolean tracksToPlaylistsInsertBulk(final ArrayList<Itemable> tracks, final long id) {
        if (tracks == null) {
            return false;
        }

        return mSqlDatabaseManager.bulkUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                ArrayList<Itemable> currentList = query(new TracksToPlaylist(), "playlist_id = " + id, null);

                if (currentList != null && !currentList.isEmpty()) {
                    delete(currentList);
                }

                mSqlDatabaseManager.yieldTransaction();
                int i = 0;
                for (Itemable item : tracks) {
                    Track track = (Track) item;
                    TracksToPlaylist ttp = new TracksToPlaylist(track.getPrimaryId(), id, i++, 0);
                    insert(ttp);

                    mSqlDatabaseManager.yieldTransaction();
                }
                return true;
            }
        });
    }

    /**
     * ttps is expected to be the playlist's links in position order, and offset the index of the
     * link to remove.
     */
    public boolean removeTracksToPlaylistByOffset(final ArrayList<Itemable> ttps, final int offset) {

        return mSqlDatabaseManager.bulkUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                int reqIndex;

                // Removing the last entry leaves no later rows to renumber, so only that row is
                // deleted.
                if (offset == ttps.size() - 1) {

                    TracksToPlaylist ttp = (TracksToPlaylist) ttps.get(offset);
                    delete(ttp);
                    return true;

                } else {
                    // Otherwise every row from offset onward is deleted, and the rows after the
                    // removed one are reinserted with positions starting at offset, which closes
                    // the gap. For example, removing index 1 of 4 deletes indexes 1 to 3 and
                    // reinserts old indexes 2 and 3 at positions 1 and 2. An offset beyond the
                    // last index changes nothing, and the method still returns true.
                    if (offset < ttps.size() - 1) {
                        List<Itemable> delItem = ttps.subList(offset, ttps.size());
                        delete(delItem);
                        mSqlDatabaseManager.yieldTransaction();

                        reqIndex = offset;
                        for (Itemable item : ttps.subList(offset + 1, ttps.size())) {
                            TracksToPlaylist tracks = (TracksToPlaylist) item;
                            TracksToPlaylist ttpSet = new TracksToPlaylist(tracks.getMediaId(), tracks.getPlaylistId(), reqIndex++, tracks.getKind());
                            insert(ttpSet);
                            mSqlDatabaseManager.yieldTransaction();
                        }
                    }
                }

                return true;
            }
        });
    }

    /**
     * Response keys: the list of messages, and each message's own list of attachments.
     */
    private static final String INBOX_RESULT_ITEMS = "result_items";
    private static final String INBOX_ATTACHMENTS_ITEMS = "attachments";

    /**
     * Stores a batch of inbox messages inside one bulk update and returns the delivery time of the
     * last message written, or null when mapData is null or has no result items. With rebuildDB
     * the message, attachment and link tables are emptied before the items check, so a rebuild
     * that arrives with no items still leaves all three tables empty.
     */
    public String updateInbox(final Map<?, ?> mapData, final boolean rebuildDB) {

        String result = mSqlDatabaseManager.bulkUpdate(new Callable<String>() {
            @Override
            public String call() throws Exception {

                String deliveryTime = null;

                if (null == mapData) {
                    return null;
                }

                if (rebuildDB) {
                    cleanTable("message");
                    cleanTable("attachment");
                    cleanTable("message_attachment");
                }

                ArrayList<?> arrMessageMap = (ArrayList<?>) mapData.get(INBOX_RESULT_ITEMS);

                // Both serve as templates: each map is loaded through getInitializedObject on the
                // current object, and the result replaces it for the next map.
                Itemable iMsg = new Message();
                Itemable iAttach = new Attachment();

                if (arrMessageMap == null || arrMessageMap.size() == 0) {
                    return null;
                }

                for (Object messageMap : arrMessageMap) {
                    iMsg = iMsg.getInitializedObject((Map<String, Object>) messageMap);
                    // The row id returned here becomes the message side of every attachment link
                    // written for this message.
                    long messageId = insert(iMsg);
                    deliveryTime = ((Message) iMsg).getDeliveryTime();

                    // Counts only the attachments actually stored, which gives each link an order
                    // of 0, 1, 2 within its message; skipped push_template entries don't use up a
                    // number.
                    int attachCount = 0;
                    ArrayList<?> attachMaps = (ArrayList<?>) ((Map<?, ?>) messageMap).get(INBOX_ATTACHMENTS_ITEMS);
                    if (attachMaps != null && attachMaps.size() > 0) {
                        for (Object attachMap : attachMaps) {
                            // Each attachment map must carry a non-null name, because equals is
                            // called on it directly.
                            String name = (String) ((Map<?, ?>) attachMap).get("name");
                            if (name.equals("push_template")) {
                                continue;
                            }

                            iAttach = iAttach.getInitializedObject((Map<String, Object>) attachMap);
                            long attachId = insert(iAttach);
                            MessageToAttachment mta = new MessageToAttachment(messageId, attachId, attachCount++);
                            insert(mta);
                        }
                    }

                    mSqlDatabaseManager.yieldTransaction();
                }

                // Messages are written in list order, so this is the delivery time of the last
                // message in the response.
                return deliveryTime;
            }
        }, true);

        return result;
    }

    /**
     * Response layout: mapData["data"]["data"] maps each table name to a list of row maps, and
     * each row may carry an action of Del, Mod or Add.
     */
    private static final String INVENTORY_DATA_LIST = "data";
    private static final String INVENTORY_ITEM_ACTION = "action";
    private static final String INVENTORY_ITEM_ACTION_DELETE = "Del";
    private static final String INVENTORY_ITEM_ACTION_MOD = "Mod";
    private static final String INVENTORY_ITEM_ACTION_ADD = "Add";
    private static final String INVENTORY_WS_DATA = "data";

    /**
     * Applies inventory changes table by table inside one bulk update. Returns true once every row
     * has been applied, or false when either "data" level is missing or the inner map is empty.
     * Tables missing from InventoryContract's list, tables with null or empty data, and tables
     * without an Itemable are skipped. Any failure is rethrown wrapped in a new Exception, after
     * the failing row map is logged when it is known.
     */
    public boolean updateInventory(final Map<String, Map<String, Map<String, ArrayList<Map<?, ?>>>>> mapData) {

        boolean result = mSqlDatabaseManager.bulkUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {


                // map holds the row being applied and except records whether the failure came from
                // a row, so the outer catch knows whether map is worth logging.
                Map<?, ?> map = null;
                Exception except = null;

                List<String> tables = InventoryContract.getTableList();
                Map<?, ?> wsData = mapData.get(INVENTORY_WS_DATA);

                if (wsData != null) {
                    Map<?, ?> inventoryData = (Map<?, ?>) wsData.get(INVENTORY_DATA_LIST);

                    if (inventoryData != null && !inventoryData.isEmpty()) {

                        try {

                            // Ids of deleted Track rows, handed to PlaybackManager once all tables
                            // have been processed.
                            ArrayList<Long> removedTrackIds = new ArrayList<>();

                            for (Map.Entry<?, ?> entry : inventoryData.entrySet()) {
                                String tableName = (String) entry.getKey();
                                ArrayList<?> data = (ArrayList<?>) entry.getValue();

                                if (tables.contains(tableName) && data != null && !data.isEmpty()) {

                                    // This object is the template for the table's rows; the Mod,
                                    // Add and default branches replace it with each row they
                                    // build.
                                    Itemable item = InventoryContract.getItemableByTableName(tableName);
                                    if (item == null) {
                                        continue;
                                    }

                                    for (Object itemMap : data) {
                                        map = (Map<?, ?>) itemMap;
                                        try {

                                            String action = (String) map.get(INVENTORY_ITEM_ACTION);

                                            if (action != null && action.length() != 0) {

                                                // Del requires an "id" key; ids are then read in the
                                                // order of the item's id column names. Long values
                                                // are used as they are, String values are media kind
                                                // names translated to kind ids, and any other value
                                                // leaves 0 in that slot.
                                                if (action.equals(INVENTORY_ITEM_ACTION_DELETE) && map.get("id") != null) {

                                                    Log.d("DBManager - Inventory", "Action Del");
                                                    String[] idColumnName = item.getIdColumnName();
                                                    long[] ids = new long[idColumnName.length];

                                                    for (int i = 0; i < idColumnName.length; i++) {
                                                    	Object id = map.get(idColumnName[i]);
                                                    	if (id instanceof Long){
                                                    		ids[i] = (Long)id;
                                                    	}else if (id instanceof String){
                                                    		ids[i] = MediaKinds.translateMediaKindToKindId((String)id);
                                                    	}
                                                    }

                                                    mSqlDatabaseManager.deleteItemHelper(item, ids);
                                                    Log.d("Inventory", "Delete " + item.getTableName() + " "
                                                            + ids[0]);

                                                    // For a Track, the value of the first id column is
                                                    // recorded as the removed track id.
                                                    if (item instanceof Track) {
                                                        removedTrackIds.add(ids[0]);
                                                    }

                                                } else if (action.equals(INVENTORY_ITEM_ACTION_MOD)) {
                                                    // Mod, Add and a missing or empty action all run the
                                                    // same upsert: build the row from the map, rebuild
                                                    // the playlist links when it is a Playlist, then
                                                    // update the first existing match from isExistUpdate
                                                    // merged with the new values, or insert when there
                                                    // is no match. A non-empty action other than these
                                                    // three, or Del without an id, changes nothing.
                                                    Log.i("DBManager - Inventory", "Action Modify");
                                                    item = item.getInitializedObject((Map<String, Object>) map);
                                                    // compatVPlaylistInsert reads the name and the track
                                                    // list straight from the raw row map.
                                                    if (item instanceof Playlist) {
                                                        compatVPlaylistInsert((Map<?, ?>) itemMap);
                                                    }

                                                    ArrayList<Itemable> arrayList = mSqlDatabaseManager.isExistUpdate(item);

                                                    if (!arrayList.isEmpty()) {

                                                        update((arrayList.get(0)).getInitializedObject(item));
                                                        Log.d("DBManager - Inventory",
                                                                "Update " + item.getTableName() + " "
                                                                        + item.getId()[0]);

                                                    } else {

                                                        insert(item);
                                                        Log.d("DBManager - Inventory",
                                                                "Insert " + item.getTableName() + " "
                                                                        + item.getId()[0]);
                                                    }

                                                } else if (action.equals(INVENTORY_ITEM_ACTION_ADD)) {
                                                    Log.d("Inventory", "Action add");
                                                    item = item.getInitializedObject((Map<String, Object>) map);
                                                    if (item instanceof Playlist) {
                                                        compatVPlaylistInsert((Map<?, ?>) itemMap);
                                                    }

                                                    ArrayList<Itemable> arrayList = mSqlDatabaseManager.isExistUpdate(item);

                                                    if (!arrayList.isEmpty()) {

                                                        int result = update((arrayList.get(0)).getInitializedObject(item));
                                                        Log.d("DBManager - Inventory", result
                                                                + " - Update " + item.getTableName() + " "
                                                                + item.getPrimaryId());

                                                    } else {
                                                        long result = insert(item);
                                                        Log.d("DBManager - Inventory", result
                                                                + " - Insert " + item.getTableName() + " "
                                                                + item.getPrimaryId());
                                                    }
                                                }
                                            } else {
                                                Log.i("DBManager - Inventory", "Action Else");
                                                item = item.getInitializedObject((Map<String, Object>) map);
                                                if (item instanceof Playlist) {
                                                    compatVPlaylistInsert((Map<?, ?>) itemMap);
                                                }

                                                ArrayList<Itemable> arrayList = mSqlDatabaseManager.isExistUpdate(item);

                                                if (!arrayList.isEmpty()) {

                                                    int result = update((arrayList.get(0)).getInitializedObject(item));
                                                    Log.d("DBManager - Inventory", result
                                                            + " - Update " + item.getTableName() + " "
                                                            + item.getPrimaryId());

                                                } else {
                                                    long result = insert(item);
                                                    Log.d("DBManager - Inventory", result
                                                            + " - Insert " + item.getTableName() + " "
                                                            + item.getId()[0]);
                                                }
                                            }

                                        } catch (Exception e) {
                                            // Marks the failure as coming from a row, so map still
                                            // points at that row when the outer catch logs it.
                                            except = e;
                                            throw e;
                                        }

                                        mSqlDatabaseManager.yieldTransaction();
                                    }
                                }
                            } // end for

                            // PlaybackManager is told about removed tracks only after every table
                            // is done, and only when at least one Track was deleted.
                            if (!removedTrackIds.isEmpty()) {
                                PlaybackManager.getInstance().onRemovedTracksFromInventory(removedTrackIds);
                            }

                            return true;

                        } catch (Exception e) {
                            if (except == null) {
                                // failure did not happen while handling a single item
                                map = null;
                            }
                            // The original cause travels inside the new Exception thrown below.
                            except = e;
                            e.printStackTrace();
                        }
                        if (map != null) {
                            Log.i(TAG, "Failed on " + map);
                        }
                        throw new Exception(except);
                    }

                }

                // Reached only when either "data" level is missing or the inner map is empty.
                return false;
            }
        });

        return result;
    }

    /**
     * Before a playlist row from the inventory is stored, any local playlist with the same name is
     * renamed to the name PlaylistManager.duplicateName returns, and then the playlist's track
     * links are rebuilt. The lookup matches on name only, with the name escaped as an SQL string
     * literal.
     */
    private void compatVPlaylistInsert(Map<?, ?> map) {

        String playlistName = (String) map.get("name");

        ArrayList<Itemable> items = query(new Playlist(), "name = " + DatabaseUtils.sqlEscapeString(playlistName), null);

        if (items != null && !items.isEmpty()) {
            //playlist with same name exist -> rename it

            PlaylistManager.getInstance().renamePlaylistInternal(((Playlist) items.get(0)).getPrimaryId(), PlaylistManager.getInstance().duplicateName(playlistName), false);
        }

        // Letters are stripped before parsing, so "v48" becomes 48 and takes the list format,
        // while "47" takes the string format; anything left that is not a plain integer, such as
        // "4.8", makes parseInt throw NumberFormatException.
        if (Integer.parseInt(Configuration.getWebServiceVersion().replaceAll("[a-zA-Z]", "")) >= WS_VER_DIFF) {
            v48PlayListInsert(map);
        } else {
            v47PlaylistInsert(map);
        }

    }


    /**
     * Rebuilds a playlist's links from a track list given as a string of space-separated track
     * ids. It returns without touching existing links when the map is null or empty, or when the
     * id or track list is missing. Otherwise it deletes every link and inserts the ids in string
     * order with kind 0.
     */
    public void v47PlaylistInsert(Map<?, ?> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        Long playlistId = (Long) map.get("id");
        if (playlistId == null) {
            return;
        }

        String trackList = (String) map.get(TRACKLIST_KEY);
        if (trackList == null) {
            return;
        }

        ArrayList<Itemable> arrTtps = query(new TracksToPlaylist(),
                "playlist_id = " + playlistId,
                null);
        if (arrTtps != null && !arrTtps.isEmpty()) {
            delete(arrTtps);
        }

        int position = 0;

        // Example: "12  7 9" splits into "12", "", "7", "9"; the empty token is skipped, so 12, 7
        // and 9 get positions 0, 1 and 2. A non-numeric token makes parseLong throw.
        String[] ids = trackList.split(" ");
        for (String trackId : ids) {
            if (trackId == null || trackId.length() == 0) {
                continue;
            }

            long refTrackId = Long.parseLong(trackId);

            TracksToPlaylist ttps = new TracksToPlaylist(refTrackId, playlistId, position++, 0);
            insert(ttps);
        }
    }

    /**
     * Rebuilds a playlist's links from a track list given as maps that carry a Long media_id and a
     * String kind. It returns early under the same conditions as the string format.
     */
    public void v48PlayListInsert(Map<?, ?> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        Long playlistId = (Long) map.get("id");
        if (playlistId == null) {
            return;
        }

        ArrayList<?> trackIdArr = (ArrayList<?>) map.get(TRACKLIST_KEY);

        if (trackIdArr == null) {
            return;
        }

        // removes the playlist's existing track entries
        ArrayList<Itemable> arrTtps = query(new TracksToPlaylist(),
                "playlist_id = " + playlistId,
                null);
        if (arrTtps != null && !arrTtps.isEmpty()) {
            delete(arrTtps);
        }

        int position = 0;

        for (Object mapMediaIdKind : trackIdArr) {

            Long refTrackId = (Long) ((Map<?, ?>) mapMediaIdKind).get("media_id");
            String kind = (String) ((Map<?, ?>) mapMediaIdKind).get("kind");

            // Entries missing a media id or kind are skipped without using up a position, so the
            // stored positions stay consecutive.
            if (refTrackId == null || kind == null || kind.length() == 0) {
                continue;
            }

            TracksToPlaylist ttps = new TracksToPlaylist(refTrackId, playlistId, position++, TracksToPlaylist.StringToType(kind));
            insert(ttps);
        }
    }

    /**
     * Hands the whole reset to the SQL manager; this singleton and its SQL manager reference
     * remain in place.
     */
    public void clearDatabase() {
        mSqlDatabaseManager.clearDataBase();
    }
}
