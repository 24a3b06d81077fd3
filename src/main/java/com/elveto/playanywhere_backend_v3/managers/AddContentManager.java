/*
 * Tracks a user's content credits, lets the user redeem a sample album against them, and pages
 * through sample metadata by content type. A summary AsyncTask fetches credit counts through
 * CreditsSummaryCommManager, and processCreditSummary groups them into the summaries map. The raw
 * data map is saved to a private file, and a background HandlerThread restores it at startup. The
 * set of media ids already in the inventory is rebuilt from QueryManager at startup and after each
 * finished inventory sync, and a successful redeem adds to it. Callers reach everything through
 * getInstance; close stops the thread and drops the singleton, so the next getInstance starts
 * fresh.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.text.TextUtils;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Playable;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.SampleTrack;
import com.elveto.playanywhere_backend_v3.managers.comm.CreditsSummaryCommManager;
import com.elveto.playanywhere_backend_v3.managers.comm.MetadataCommManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AddContentManager extends BaseManager {
    /**
     * updateIntentFilter registers the string half of each entry here as an action, so a message
     * left out of this array is not matched by a filter built that way.
     */
    public static final Pair<?, ?>[] MESSAGES = {AddContentMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG,
            AddContentMessages.MESSAGE_HIDE_PROGRESS_DIALOG,
            AddContentMessages.MESSAGE_SUMMARY_READ_TOTAL,
            AddContentMessages.MESSAGE_SUMMARY_READ_DISTINCT,
            AddContentMessages.MESSAGE_SUMMARY_READ_RESPONSE_ERROR,
            AddContentMessages.MESSAGE_METADATA_SEARCH_CONNECTION_ERROR,
            AddContentMessages.MESSAGE_METADATA_SEARCH_RESPONSE_ERROR,
            AddContentMessages.MESSAGE_REDEEM_CONNECTION_ERROR,
            AddContentMessages.MESSAGE_REDEEM_RESPONSE_ERROR,
            AddContentMessages.MESSAGE_REDEEM_SUCCESS,
            AddContentMessages.MESSAGE_DISPLAY_REDEEM_PROGRESS_DIALOG,
            AddContentMessages.MESSAGE_HIDE_REDEEM_PROGRESS_DIALOG,
            AddContentMessages.MESSAGE_DISPLAY_METADATA_SEARCH_PROGRESS_DIALOG,
            AddContentMessages.MESSAGE_HIDE_METADATA_SEARCH_PROGRESS_DIALOG,
            AddContentMessages.MESSAGE_INVENTORY_REPOPULATED
    };
    public static final String SERMON_TYPE = "sermon";
    public static final String CHOIR_TYPE = "choir";
    /**
     * The two sub types the aggregate credit getters look up; summaries may hold other keys from
     * the server, which only getSummaries and getSummary can reach.
     */
    public static final String[] TYPES = {SERMON_TYPE, CHOIR_TYPE};
    /**
     * Java-serialized copy of the last server credits map, kept in app-private storage, so the
     * summaries survive a restart without a network round trip.
     */
    public static final String CREDIT_SUMMARY_SERIALIZED_FILE_NAME = "credit_summary_v1.data";
    private static final boolean DEBUG_CREDITS = false;
    private static final String TAG = "AddContentManager";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully initialized instance
     * to other threads.
     */
    private static volatile AddContentManager mInstance;
    /**
     * Guards each copy-and-swap of currentInv, and the copy of the metadata cache returned after a
     * page is added.
     */
    private final Object lock = new Object();
    /**
     * Replaced as a whole rather than mutated, so isCurrentlyInInv reads either the old set or the
     * new one, never a set being filled; volatile makes the new reference visible across threads.
     */
    private volatile HashSet<Long> currentInv = new HashSet<>();
    private SyncHandler mSyncHandler;
    /**
     * One slot shared by redeem and readSummary, so only one of the two tasks can run at a time.
     */
    private AsyncTask<Void, ?, ?> runningTask;
    /**
     * Keyed by license_sub_type; in each list the primary parent entity comes first.
     * processCreditSummary replaces or clears it.
     */
    private HashMap<String, ArrayList<LicenseSummary>> summaries = new HashMap<>();
    /**
     * One paging cache per content type; resetMetadata clears it all so the next search starts
     * again from offset zero.
     */
    private HashMap<String, MetadataWrapper> wrapperByType = new HashMap<>();

    private AddContentManager() {
    }

    /**
     * initialize runs before the instance is stored in the volatile field, so no thread can see a
     * manager whose handler is not yet set up.
     */
    public static AddContentManager getInstance() {
        if (mInstance == null) {
            synchronized (AddContentManager.class) {
                if (mInstance == null) {
                    AddContentManager instance = new AddContentManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }

        return mInstance;
    }

    /**
     * Returns false for every id until populateInventorySet has stored a non-empty set.
     */
    public boolean isCurrentlyInInv(long mediaId) {
        return currentInv.contains(mediaId);
    }

    /**
     * Both runnables are posted to the same looper, so the saved summaries are restored before the
     * inventory set is built. mContext is set first because deserializeCreditSummary opens the
     * file through it. Registering under TAG with SyncManager is how SyncHandler gets the
     * inventory-sync messages.
     */
    private void initialize() {
        Logger.log(TAG, "initialize");
        mContext = Configuration.GLOBALCONTEXT;

        HandlerThread handlerThread = new HandlerThread("AddContentHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mSyncHandler = new SyncHandler(handlerThread.getLooper());
        SyncManager.getInstance().addHandler(TAG, mSyncHandler);

        mSyncHandler.post(new Runnable() {

            @Override
            public void run() {
                deserializeCreditSummary();
                // Sent whether or not a saved file was found, so listeners always refresh once at
                // startup, even when summaries stay empty.
                sendMsg(AddContentMessages.MESSAGE_SUMMARY_READ_DISTINCT);
            }
        });
        mSyncHandler.post(new Runnable() {

            @Override
            public void run() {
                populateInventorySet();
            }
        });
    }

    /**
     * Drops pending work, stops the looper and clears the singleton; after this the manager must
     * be obtained again through getInstance, which builds a new thread.
     */
    public void close() {
        mSyncHandler.removeCallbacksAndMessages(null);
        SyncManager.getInstance().removeHandler(TAG);
        mSyncHandler.getLooper().quit();
        mInstance = null;
    }

    public void cancel() {
        cancelTask();
    }

    /**
     * Builds the new set aside and swaps it in under lock. When the query returns null or an empty
     * list, the old set is kept and no repopulated message is sent.
     */
    private void populateInventorySet() {
        synchronized (lock) {
            HashSet<Long> mediaIds = new HashSet<Long>();
            ArrayList<Itemable> inv = QueryManager.getInstance().getListOfAlbumsDisplay();

            if (inv == null || inv.isEmpty()) {
                return;
            }

            for (Itemable item : inv) {
                mediaIds.add(item.getPrimaryId());
            }

            currentInv = mediaIds;
        }

        sendMsg(AddContentMessages.MESSAGE_INVENTORY_REPOPULATED);
    }

    /**
     * Adds actions to the given filter and returns that same instance; a new filter is created
     * only when null is passed.
     */
    public IntentFilter updateIntentFilter(IntentFilter intentFilter) {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
        }

        for (Pair<?, ?> message : MESSAGES) {
            intentFilter.addAction((String) message.second);
        }

        return intentFilter;
    }

    /**
     * Only a RUNNING task is cancelled, with interruption; a task in any other state is simply
     * dropped from the slot, which is always left null.
     */
    public void cancelTask() {
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
            runningTask.cancel(true);
        }

        runningTask = null;
    }

    /**
     * A new task is made only when the slot is empty, finished or cancelled. If any task is still
     * running, whether a redeem or a summary read, the call does nothing and these arguments are
     * dropped. AsyncTask requires execute to be called on the main thread.
     */
    public void redeem(SampleAlbum sampleData, String type, long parentEntityId) {
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED
                || runningTask.isCancelled()) {
            runningTask = new RedeemAsyncTask(sampleData, type, parentEntityId);
        }

        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.execute();
        }
    }

    /**
     * Same slot rules as redeem: while a redeem or another read is running, this call is ignored.
     */
    public void readSummary() {
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED
                || runningTask.isCancelled()) {
            runningTask = new ReadSummaryAsyncTask();
        }

        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.execute();
        }
    }

    /**
     * Returns a new list holding the same summary objects, in stored order with the primary entity
     * first; an empty or unknown sub type gives an empty list, never null.
     */
    public ArrayList<LicenseSummary> getSummaries(String subType) {
        ArrayList<LicenseSummary> result = new ArrayList<LicenseSummary>();

        if (TextUtils.isEmpty(subType) || summaries.get(subType) == null) {
            return result;
        }

        for (LicenseSummary summary : summaries.get(subType)) {
            if (subType.equals(summary.license_sub_type)) {
                result.add(summary);
            }
        }

        return result;
    }

    /**
     * Get credit summary for a specific church.
     * @param parentEntityId - the church id.
     * @param subType        - the credit subtype.
     * @return the church license summary.
     */
    public LicenseSummary getSummary(long parentEntityId, String subType) {
        if (TextUtils.isEmpty(subType) || summaries.get(subType) == null) {
            return null;
        }

        for (LicenseSummary summary : summaries.get(subType)) {
            if (subType.equals(summary.license_sub_type) && summary.parent_entity_id == parentEntityId) {
                return summary;
            }
        }

        return null;
    }

    /**
     * True only when exactly one parent entity holds credits of this sub type; false when there
     * are none.
     */
    public boolean hasSingleChurch(String subType) {
        return getSummaries(subType).size() == 1;
    }

    /**
     * Also true before any summary has been loaded or restored, because both totals then start and
     * stay at zero.
     */
    public boolean hasNoCreditsAvailable() {
        return getSermonsCreditValue() == 0 && getChoirCreditValue() == 0;
    }

    /**
     * Get total sermon credits.
     * @return the total sermon credits.
     */
    public int getSermonsCreditValue() {
        int result = 0;

        if (!summaries.isEmpty() && summaries.get(SERMON_TYPE) != null) {
            for (LicenseSummary summary : summaries.get(SERMON_TYPE)) {
                if (SERMON_TYPE.equals(summary.license_sub_type)) {
                    result += summary.count;
                }
            }
        }

        return result;
    }

    /**
     * Get total choir credits.
     * @return the total choir credits.
     */
    public int getChoirCreditValue() {
        int result = 0;

        if (!summaries.isEmpty() && summaries.get(CHOIR_TYPE) != null) {
            for (LicenseSummary summary : summaries.get(CHOIR_TYPE)) {
                if (CHOIR_TYPE.equals(summary.license_sub_type)) {
                    result += summary.count;
                }
            }
        }

        return result;
    }

    /**
     * Only entries for the given parent entity are summed; for an id not in the list the result is
     * 0.
     */
    public int getSermonsCreditValue(long parentEntityId) {
        int result = 0;

        if (!summaries.isEmpty() && summaries.get(SERMON_TYPE) != null) {
            for (LicenseSummary summary : summaries.get(SERMON_TYPE)) {
                if (SERMON_TYPE.equals(summary.license_sub_type) && summary.parent_entity_id == parentEntityId) {
                    result += summary.count;
                }
            }
        }

        return result;
    }

    /**
     * Choir counterpart of the per-entity sermon total; an unknown parent entity gives 0.
     */
    public int getChoirCreditValue(long parentEntityId) {
        int result = 0;

        if (!summaries.isEmpty() && summaries.get(CHOIR_TYPE) != null) {
            for (LicenseSummary summary : summaries.get(CHOIR_TYPE)) {
                if (CHOIR_TYPE.equals(summary.license_sub_type) && summary.parent_entity_id == parentEntityId) {
                    result += summary.count;
                }
            }
        }

        return result;
    }

    public void resetMetadata() {
        wrapperByType.clear();
    }
    /**
     * Stores the raw server data map, not the processed summaries, so a restore runs it back
     * through processCreditSummary. MODE_PRIVATE overwrites any earlier file. Errors are printed
     * and swallowed. closeQuietly still closes the file stream if the ObjectOutputStream
     * constructor throws.
     */
    private synchronized void serializeCreditSummary(Map<?, ?> summaryMap) {
        FileOutputStream fileOut = null;
        try {
            fileOut = mContext.openFileOutput(CREDIT_SUMMARY_SERIALIZED_FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(summaryMap);
            out.close();
            Logger.log(TAG, "serializeCreditSummary: file serialized");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(fileOut);
        }
    }

    /**
     * Deleting the file leaves the in-memory summaries as they are; deleteFile returns false when
     * the file does not exist.
     */
    public synchronized void removeSerializedAddContent() {
        try {
            boolean result = mContext.deleteFile(CREDIT_SUMMARY_SERIALIZED_FILE_NAME);

            if (result) {
                Logger.log(TAG, "removeSerializedCreditSummary: serialized file was deleted");
            } else {
                Logger.log(TAG, "removeSerializedCreditSummary: serialized file was not deleted - absent?");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized boolean deserializeCreditSummary() {
        FileInputStream fileIn = null;
        try {
            fileIn = mContext.openFileInput(
                    CREDIT_SUMMARY_SERIALIZED_FILE_NAME);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            Map<?, ?> summaryMap = (Map<?, ?>) in.readObject();

            if (summaryMap == null) {
                return false;
            }

            processCreditSummary(summaryMap);
            Logger.log(TAG, "deserializeCreditSummary: serialized file processed");
            in.close();
            return true;
        } catch (FileNotFoundException e) {
            Logger.log(TAG, "deserializeCreditSummary: file not found");
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
        } finally {
            Utils.closeQuietly(fileIn);
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private void processCreditSummary(Map<?, ?> summaryMap) {
        Object object = summaryMap.get("credits");

        if (object instanceof ArrayList<?>) {
            ArrayList<?> array = (ArrayList<?>) object;
            HashMap<String, ArrayList<LicenseSummary>> temporary = new HashMap<String, ArrayList<LicenseSummary>>();

            for (Map<String, ?> summary : (ArrayList<Map<String, ?>>)array) {
                String license_sub_type = (String) summary.get("license_sub_type");

                if (TextUtils.isEmpty(license_sub_type)) {
                    continue;
                }

                Long count = (Long) summary.get("count");

                if (count == null) {
                    continue;
                }

                Long parent_entity_id = (Long) summary.get("parent_entity_id");

                // Entries with parent id 0, or with no primary_parent_entity key, are skipped, as
                // are those lacking a sub type, a count or a name.
                if (parent_entity_id == 0 || !summary.containsKey("primary_parent_entity")) {
                    continue;
                }

                // The flag is read through toString and parseBoolean, so a Boolean true and the
                // string "true" in any case both count as primary.
                Boolean primary_parent_entity = Boolean.parseBoolean(summary.get("primary_parent_entity")
                        .toString());

                String parent_entity_name = (String) summary.get("parent_entity_name");

                if (TextUtils.isEmpty(parent_entity_name)) {
                    continue;
                }

                LicenseSummary licenseSummary = new LicenseSummary();
                licenseSummary.count = count;
                licenseSummary.license_sub_type = license_sub_type;
                licenseSummary.parent_entity_id = parent_entity_id;
                licenseSummary.parent_entity_name = parent_entity_name;

                if (temporary.get(license_sub_type) == null) {
                    temporary.put(license_sub_type, new ArrayList<LicenseSummary>());
                }

                // The primary parent entity is kept first in its list
                if (primary_parent_entity) {
                    // If more than one entry is flagged primary, each is inserted at index 0, so
                    // the last one read ends up first.
                    temporary.get(license_sub_type).add(0, licenseSummary);
                } else {
                    temporary.get(license_sub_type).add(licenseSummary);
                }
            }

            summaries = temporary;
        } else {
            summaries.clear();
        }

        Logger.log(TAG, "ReadSummaryAsyncTask: credits types: " + summaries.size());
    }

    /**
     * A type that was never searched gets a fresh wrapper, which reports true. That wrapper is not
     * stored, so this check never creates a cache entry.
     */
    public boolean isLastPage(String type) {
        if (type == null || TextUtils.isEmpty(type)) {
            return true;
        }

        MetadataWrapper metadataWrapper = wrapperByType.get(type);
        metadataWrapper = metadataWrapper == null ? new MetadataWrapper() : metadataWrapper;

        return metadataWrapper.isLastPage();
    }

    /**
     * Creates the type's cache on first use and runs its request loop on the calling thread; a
     * null or empty type returns null without touching the map.
     */
    public ArrayList<Showable> displayContent(int page, String type, long parentEntityId) {
        if (type == null || TextUtils.isEmpty(type)) {
            return null;
        }

        MetadataWrapper metadataWrapper = wrapperByType.get(type);

        if (metadataWrapper == null) {
            metadataWrapper = new MetadataWrapper();
            wrapperByType.put(type, metadataWrapper);
        }

        return metadataWrapper.displayContent(page, type, parentEntityId);
    }

    /**
     * Each pair holds an integer code first and an action string second. The codes 1 to 15 are
     * each used once.
     */
    public static final class AddContentMessages {
        public static final Pair<Integer, String> MESSAGE_DISPLAY_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair(
                1, "MESSAGE_ADDCONTENT_DISPLAY_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_HIDE_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair(
                2, "MESSAGE_ADDCONTENT_HIDE_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_SUMMARY_READ_TOTAL = new com.elveto.playanywhere_backend_v3.util.Pair(
                3, "MESSAGE_ADDCONTENT_SUMMARY_READ_TOTAL");
        public static final Pair<Integer, String> MESSAGE_SUMMARY_READ_DISTINCT = new com.elveto.playanywhere_backend_v3.util.Pair(
                4, "MESSAGE_ADDCONTENT_SUMMARY_READ_DISTINCT");
        public static final Pair<Integer, String> MESSAGE_SUMMARY_READ_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(
                5, "MESSAGE_ADDCONTENT_SUMMARY_READ_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_METADATA_SEARCH_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(
                6, "MESSAGE_METADATA_SEARCH_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_METADATA_SEARCH_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(
                7, "MESSAGE_METADATA_SEARCH_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_REDEEM_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(
                8, "MESSAGE_REDEEM_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_REDEEM_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(
                9, "MESSAGE_REDEEM_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_REDEEM_SUCCESS = new com.elveto.playanywhere_backend_v3.util.Pair(
                10, "MESSAGE_REDEEM_SUCCESS");
        public static final Pair<Integer, String> MESSAGE_DISPLAY_REDEEM_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair(
                11, "MESSAGE_DISPLAY_REDEEM_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_HIDE_REDEEM_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair(
                12, "MESSAGE_HIDE_REDEEM_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_DISPLAY_METADATA_SEARCH_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair(
                14, "MESSAGE_DISPLAY_METADATA_SEARCH_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_HIDE_METADATA_SEARCH_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair(
                15, "MESSAGE_HIDE_METADATA_SEARCH_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_INVENTORY_REPOPULATED = new com.elveto.playanywhere_backend_v3.util.Pair(
                13, "MESSAGE_INVENTORY_REPOPULATED");
    }

    /**
     * Keys of the Bundle sent with MESSAGE_REDEEM_SUCCESS, holding the type, the parent entity id
     * and the redeemed SampleAlbum.
     */
    public static final class AddContentBundle {
        public static final String TYPE_KEY = "com.elveto.playanywhere_backend_v3.addcontent.type";
        public static final String PARENT_ENTITY_KEY = "com.elveto.playanywhere_backend_v3.addcontent.parentEntity";
        public static final String SAMPLE_KEY = "com.elveto.playanywhere_backend_v3.addcontent.sample";
    }

    /**
     * fetchItems runs on the AsyncTask background thread; postItems runs afterwards on the main
     * thread with its result.
     */
    public static interface SampleFetchingCallable {
        public ArrayList<Showable> fetchItems();
        public void postItems(ArrayList<Showable> items);
    }

    /**
     * When the device is offline, fetchItems is skipped and postItems receives null. The
     * hide-dialog message is sent before postItems.
     */
    public static class SampleFetchingUtility extends AsyncTask<Void, ArrayList<Showable>, ArrayList<Showable>> {
        private SampleFetchingCallable callable;

        public SampleFetchingUtility(SampleFetchingCallable callable) {
            this.callable = callable;
        }

        @Override
        protected void onPreExecute() {
            getInstance().sendMsg(AddContentMessages.MESSAGE_DISPLAY_METADATA_SEARCH_PROGRESS_DIALOG);
        }

        @Override
        protected ArrayList<Showable> doInBackground(Void... ignorables) {
            boolean isDeviceOnline = Utils.isDeviceOnline();

            if (!isDeviceOnline) {
                return null;
            }

            return callable.fetchItems();
        }

        @Override
        protected void onPostExecute(ArrayList<Showable> result) {
            getInstance().sendMsg(AddContentMessages.MESSAGE_HIDE_METADATA_SEARCH_PROGRESS_DIALOG);
            callable.postItems(result);
        }
    }

    /**
     * Value holder for one parent entity's credits of one sub type; processCreditSummary fills it
     * and the getters sum its count.
     */
    public static class LicenseSummary implements Parcelable {
        public long parent_entity_id;
        public String parent_entity_name;
        public long count;
        public String license_sub_type;

        public LicenseSummary() {
        }

        /**
         * Copies all four fields; the two strings are shared, which is harmless because String is
         * immutable.
         */
        public LicenseSummary(LicenseSummary other) {
            this.parent_entity_id = other.parent_entity_id;
            this.parent_entity_name = other.parent_entity_name;
            this.count = other.count;
            this.license_sub_type = other.license_sub_type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The fields are written in the same order that LicenseSummary(Parcel) reads them, and
            // the two must stay in step.
            dest.writeLong(parent_entity_id);
            dest.writeString(parent_entity_name);
            dest.writeLong(count);
            dest.writeString(license_sub_type);
        }

        public LicenseSummary(Parcel in) {
            parent_entity_id = in.readLong();
            parent_entity_name = in.readString();
            count = in.readLong();
            license_sub_type = in.readString();
        }

        public static final Creator<LicenseSummary> CREATOR = new Creator<LicenseSummary>() {

            @Override
            public LicenseSummary[] newArray(int size) {
                return new LicenseSummary[size];
            }

            @Override
            public LicenseSummary createFromParcel(Parcel in) {
                return new LicenseSummary(in);
            }

        };

    }

    /**
     * Sample album returned by the metadata search and passed to redeem; its id is the media id
     * sent to the server and added to currentInv.
     */
    public static class SampleAlbum implements Showable, Parcelable {
        private long id;
        private ArrayList<SampleTrack> trackList;
        private String name;
        private long album_timestamp;
        private String artist_name;
        private long duration;

        public SampleAlbum() {
        }

        public SampleAlbum(long id, ArrayList<SampleTrack> trackList, String name,
                           long album_timestamp, String artist_name, long duration) {
            this.id = id;
            this.trackList = trackList;
            this.name = name;
            this.album_timestamp = album_timestamp;
            this.artist_name = artist_name;
            this.duration = duration;
        }

        @Override
        public long getId() {
            return id;
        }

        /**
         * Ignores this instance's fields and builds a new album from the map. media_id and
         * album_timestamp are parsed through toString, so numbers and numeric strings both work.
         * Duration is the sum of the tracks' Long durations, for example 120 and 95 give 215. Each
         * track receives the album name. Returns null when media_list is missing or empty.
         */
        public SampleAlbum generateFromServerResponse(Map<?, ?> item) {
            Long id = Long.parseLong(item.get("media_id").toString());
            String name = (String) item.get("name");
            Long timestamp = Long.parseLong(item.get("album_timestamp").toString());
            String artist_name = (String) item.get("artist_name");
            ArrayList<SampleTrack> trackList = new ArrayList<SampleTrack>();
            long duration = 0;
            ArrayList<?> list = (ArrayList<?>) item.get("media_list");

            if (list != null) {
                for (Object innerItem : list) {
                    Map<?, ?> resultItem = (Map<?, ?>) innerItem;
                    duration += ((Long) resultItem.get("duration"));
                    SampleTrack track = new SampleTrack();
                    trackList.add((SampleTrack) track.generateFromServerResponse((Map<?, ?>) innerItem,
                            item.get("name")));
                }
            }

            if (trackList.size() > 0) {
                return new SampleAlbum(id, trackList, name, timestamp, artist_name, duration);
            }

            return null;
        }

        /**
         * Builds a placeholder album with id i, name and artist "IDX i", the current time, one
         * track and zero duration; since a track is always added, it never returns null.
         */
        public SampleAlbum generateDummyAlbum(int i) {
            Long id = new Long(i);
            String name = "IDX " + i;
            Long timestamp = new Date().getTime();
            String artist_name = "IDX " + i;
            ArrayList<SampleTrack> trackList = new ArrayList<SampleTrack>();
            trackList.add(new SampleTrack(id, name, artist_name, name, id, 0));

            if (trackList.size() > 0) {
                return new SampleAlbum(id, trackList, name, timestamp, artist_name, 0);
            }

            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match SampleAlbum(Parcel): id, name, tracks, timestamp, artist,
            // duration.
            dest.writeLong(id);
            dest.writeString(name);
            dest.writeTypedList(trackList);
            dest.writeLong(album_timestamp);
            dest.writeString(artist_name);
            dest.writeLong(duration);
        }

        public SampleAlbum(Parcel in) {
            id = in.readLong();
            name = in.readString();
            // readTypedList fills an existing list, so the list is created before the call.
            trackList = new ArrayList<SampleTrack>();
            in.readTypedList(trackList, SampleTrack.CREATOR);
            album_timestamp = in.readLong();
            artist_name = in.readString();
            duration = in.readLong();
        }

        public ArrayList<SampleTrack> getSampleTrackList() {
            return this.trackList;
        }

        /**
         * Returns null for a missing or empty track list instead of throwing.
         */
        public Playable getFirstSampleTrack() {
            if (trackList == null || trackList.size() == 0) {
                return null;
            }

            return this.trackList.get(0);
        }

        @Override
        public String getName() {
            return name;
        }

        public long getTimestamp() {
            return album_timestamp;
        }

        public long getDuration() {
            return duration;
        }

        public String getArtistName() {
            return artist_name;
        }

        public static final Creator<SampleAlbum> CREATOR = new Creator<SampleAlbum>() {

            @Override
            public SampleAlbum[] newArray(int size) {
                return new SampleAlbum[size];
            }

            @Override
            public SampleAlbum createFromParcel(Parcel in) {
                return new SampleAlbum(in);
            }

        };
    }

    /**
     * Runs on the AddContentHandler thread. Only the finished-inventory-sync message is handled;
     * any other message is ignored.
     */
    private class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.first) {
                populateInventorySet();
            }
        }
    }

    /**
     * Network work runs in doInBackground. The returned pair is sent from onPostExecute on the
     * main thread, after the dialog is hidden. Errors that carry the response send their message
     * from the background thread and return null, so onPostExecute then only hides the dialog.
     */
    private class ReadSummaryAsyncTask extends AsyncTask<Void, Void, Pair<?, ?>> {

        public ReadSummaryAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            sendMsg(AddContentMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG);
        }

        @Override
        protected Pair<?, ?> doInBackground(Void... params) {
            if (!PersistentConfiguration.getInstance().isValidSessionID()) {
                Logger.log(TAG, "ReadSummaryAsyncTask: session invalid");
                return AddContentMessages.MESSAGE_SUMMARY_READ_RESPONSE_ERROR;
            }

            CreditsSummaryCommManager manager = new CreditsSummaryCommManager(true, "ReadSummary");
            Map<?, ?> response = (Map<?, ?>) manager.execute();

            if (response == null) {
                Logger.log(TAG, "ReadSummaryAsyncTask: response is NULL!");
                return AddContentMessages.MESSAGE_SUMMARY_READ_RESPONSE_ERROR;
            }

            // The Long is unboxed, so this is a numeric comparison with 200.
            if (((Long) response.get("code")) != Long.parseLong("200")) {
                Logger.log(TAG, "ReadSummaryAsyncTask: response code is non-success: "
                        + response.get("code"));
                sendMsg(AddContentMessages.MESSAGE_SUMMARY_READ_RESPONSE_ERROR, response);
                return null;
            }

            Map<?, ?> data = (Map<?, ?>) response.get("data");

            if (data == null) {
                Logger.log(TAG, "ReadSummaryAsyncTask: DATA is NULL!");
                sendMsg(AddContentMessages.MESSAGE_SUMMARY_READ_RESPONSE_ERROR, response);
                return null;
            }

            // The in-memory summaries are updated before the file is written, so a failed write
            // still leaves the new counts usable this session.
            processCreditSummary(data);
            serializeCreditSummary(data);

            return AddContentMessages.MESSAGE_SUMMARY_READ_DISTINCT;
        }

        @Override
        protected void onPostExecute(Pair<?, ?> messageResult) {
            sendMsg(AddContentMessages.MESSAGE_HIDE_PROGRESS_DIALOG);

            if (messageResult != null) {
                sendMsg(messageResult);
            }
        }

        /**
         * Hides the dialog when cancelTask interrupts the read, because onPostExecute is not
         * called for a cancelled task.
         */
        @Override
        protected void onCancelled() {
            sendMsg(AddContentMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
        }

    }

    /**
     * Unlike the summary read, a null response here is reported as a connection error. On success
     * the redeemed id joins currentInv at once, so isCurrentlyInInv is true before the next
     * inventory sync.
     */
    private class RedeemAsyncTask extends AsyncTask<Void, Void, Pair<?, ?>> {

        private SampleAlbum media;
        private String type;
        private long parentEntity;

        public RedeemAsyncTask(SampleAlbum media, String type, long parentEntity) {
            this.media = media;
            this.type = type;
            this.parentEntity = parentEntity;
        }

        @Override
        protected void onPreExecute() {
            sendMsg(AddContentMessages.MESSAGE_DISPLAY_REDEEM_PROGRESS_DIALOG);
        }

        @Override
        protected Pair<?, ?> doInBackground(Void... params) {
            if (!PersistentConfiguration.getInstance().isValidSessionID()) {
                Logger.log(TAG, "ReadSummaryAsyncTask: session invalid");
                return AddContentMessages.MESSAGE_REDEEM_RESPONSE_ERROR;
            }

            CreditsSummaryCommManager manager = new CreditsSummaryCommManager("Redeem",
                    media.getId(), type, parentEntity);
            Map<?, ?> response = (Map<?, ?>) manager.execute();

            if (response == null) {
                Logger.log(TAG, "ReadSummaryAsyncTask: response is NULL!");
                return AddContentMessages.MESSAGE_REDEEM_CONNECTION_ERROR;
            }

            if (((Long) response.get("code")) != Long.parseLong("200")) {
                Logger.log(TAG, "ReadSummaryAsyncTask: response code is non-success: "
                        + response.get("code"));
                sendMsg(AddContentMessages.MESSAGE_REDEEM_RESPONSE_ERROR, response);
                return null;
            }

            Map<?, ?> data = (Map<?, ?>) response.get("data");

            if (data == null) {
                Logger.log(TAG, "ReadSummaryAsyncTask: DATA is NULL!");
                sendMsg(AddContentMessages.MESSAGE_REDEEM_RESPONSE_ERROR, response);
                return null;
            }

            synchronized (lock) {
                // Copy, add and swap, so a reader holding the old set never sees it change.
                HashSet<Long> updatedInv = new HashSet<Long>(currentInv);
                updatedInv.add(media.getId());
                currentInv = updatedInv;
            }
            // The redeem response carries the updated credit data, which is processed and saved
            // the same way as a summary read.
            processCreditSummary(data);
            serializeCreditSummary(data);

            Bundle result = new Bundle();
            result.putString(AddContentBundle.TYPE_KEY, type);
            result.putLong(AddContentBundle.PARENT_ENTITY_KEY, parentEntity);
            result.putParcelable(AddContentBundle.SAMPLE_KEY, media);

            // Success is sent from the background thread with its Bundle, and null is returned, so
            // onPostExecute only hides the redeem dialog.
            sendMsg(AddContentMessages.MESSAGE_REDEEM_SUCCESS, result);
            return null;
        }

        @Override
        protected void onPostExecute(Pair<?, ?> messageResult) {
            sendMsg(AddContentMessages.MESSAGE_HIDE_REDEEM_PROGRESS_DIALOG);

            if (messageResult != null) {
                sendMsg(messageResult);
            }
        }

        @Override
        protected void onCancelled() {
            sendMsg(AddContentMessages.MESSAGE_HIDE_REDEEM_PROGRESS_DIALOG);
        }

    }

    /**
     * Paging cache for one content type. lastRequest gathers every album fetched for the current
     * parent entity. requestCount counts the pages received and sets the next server offset.
     */
    private class MetadataWrapper {
        private boolean isLastPage = true;
        private int requestCount = 0;
        private long parentEntity;
        private String type;
        private ArrayList<Showable> lastRequest;

        public boolean isLastPage() {
            return isLastPage;
        }

        /**
         * Returns null for an empty type, for parent entity 0, or after any failed request, which
         * first sends an error message. A first call or a new parent entity resets the cache. The
         * cached copy is returned once the last page was reached, or for page 0 after more than
         * one page loaded with items cached. Otherwise it fetches, and page is not used for the
         * offset.
         */
        public ArrayList<Showable> displayContent(int page, String type, long parentEntity) {
            if (type == null || TextUtils.isEmpty(type) || parentEntity == 0) {
                return null;
            }

            if (lastRequest == null || this.parentEntity != parentEntity) {
                lastRequest = new ArrayList<Showable>();
                requestCount = 0;
            } else {
                if (isLastPage || (page == 0 && requestCount > 1 && !lastRequest.isEmpty())) {
                    return new ArrayList<Showable>(lastRequest);
                }
            }

            // Keep requesting pages until one has items or the last page is reached
            while (true) {
                // The offset is pages received times the limit; for example, with a limit of 20
                // and two pages received, the request starts at 40.
                MetadataCommManager manager = new MetadataCommManager(requestCount
                        * (int) Configuration.getInboxRequestLimit(), parentEntity, type);
                Map<?, ?> response = (Map<?, ?>) manager.webServiceCallExecution("Metadata", "Search",
                        "jsonrpc");

                if (response == null) {
                    Logger.log(TAG, "displayContent: response is NULL!");
                    sendMsg(AddContentMessages.MESSAGE_METADATA_SEARCH_CONNECTION_ERROR);
                    return null;
                }

                if (((Long) response.get("code")) != Long.parseLong("200")) {
                    Logger.log(TAG, "displayContent: response code is non-success: "
                            + response.get("code"));
                    sendMsg(AddContentMessages.MESSAGE_METADATA_SEARCH_RESPONSE_ERROR);
                    return null;
                }

                Map<?, ?> data = (Map<?, ?>) response.get("data");

                if (data == null) {
                    Logger.log(TAG, "displayContent: DATA is NULL!");
                    sendMsg(AddContentMessages.MESSAGE_METADATA_SEARCH_RESPONSE_ERROR);
                    return null;
                }

                // The counters change only after a valid data map arrives, so a failed request is
                // retried at the same offset on the next call.
                ++requestCount;
                this.parentEntity = parentEntity;
                this.type = type;
                // Read through toString and parseBoolean, so a Boolean or a "true"/"false" string
                // both work.
                isLastPage = Boolean.parseBoolean(data.get("is_last_page").toString());
                ArrayList<?> metaDataArray = (ArrayList<?>) data.get("result_items");

                // Returns once a page contains any entries, even if none of them produced an
                // album. The caller gets a copy, so changing it leaves the cache untouched.
                if (metaDataArray != null && !metaDataArray.isEmpty()) {
                    for (Object item : metaDataArray) {
                        SampleAlbum sample = new SampleAlbum().generateFromServerResponse((Map<?, ?>) item);

                        if (sample != null) {
                            lastRequest.add(sample);
                        }
                    }

                    synchronized (lock) {
                        return new ArrayList<Showable>(lastRequest);
                    }
                } else if (isLastPage) {
                    return new ArrayList<Showable>(lastRequest);
                }
            }
        }
    }
}
