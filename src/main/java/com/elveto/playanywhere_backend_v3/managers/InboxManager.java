/*
 * Keeps the message inbox in step with a remote JSON-RPC service and a local database cache.
 * Public callbacks (inbox opened, message viewed or deleted, server commands) start an
 * InboxAsyncTask, whose doInBackground picks loadInbox, updateInbox, deleteInbox or openedInbox by
 * method name. Each of those checks the session, calls InboxCommManager, updates the database on
 * success and returns one of the InboxMessages pairs, which onPostExecute passes to sendMsg. The
 * delivery time, last-page flag and badge flag live in fields mirrored to PersistentConfiguration,
 * and initialize restores them from there. Only one task is tracked in runningTask, and a request
 * made while it runs is dropped.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.comm.InboxCommManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InboxManager extends BaseManager{

    private final static String TAG = "InboxManager";

    /**
     * Each pair couples an id, 1 to 16 in declaration order, with the action string that the
     * intent filters register; the strings of the two progress-dialog pairs carry an extra INBOX_
     * part that their field names lack.
     */
    public final static class InboxMessages{
        public final static Pair<Integer, String> MESSAGE_INBOX_INIT = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(1, "MESSAGE_INBOX_INIT");
        public final static Pair<Integer, String> MESSAGE_READ_INBOX_REFRESH = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(2, "MESSAGE_READ_INBOX_REFRESH");
        public final static Pair<Integer, String> MESSAGE_READ_INBOX_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(3, "MESSAGE_READ_INBOX_CONNECTION_ERROR");
        public final static Pair<Integer, String> MESSAGE_READ_INBOX_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(4, "MESSAGE_READ_INBOX_RESPONSE_ERROR");
        public final static Pair<Integer, String> MESSAGE_DISPLAY_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(5, "MESSAGE_INBOX_DISPLAY_PROGRESS_DIALOG");
        public final static Pair<Integer, String> MESSAGE_HIDE_PROGRESS_DIALOG = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(6, "MESSAGE_INBOX_HIDE_PROGRESS_DIALOG");

        public final static Pair<Integer, String> MESSAGE_UPDATE_INBOX_REFRESH = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(7, "MESSAGE_UPDATE_INBOX_REFRESH");
        public final static Pair<Integer, String> MESSAGE_UPDATE_INBOX_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(8, "MESSAGE_UPDATE_INBOX_CONNECTION_ERROR");
        public final static Pair<Integer, String> MESSAGE_UPDATE_INBOX_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(9, "MESSAGE_UPDATE_INBOX_RESPONSE_ERROR");

        public final static Pair<Integer, String> MESSAGE_DELETE_INBOX_REFRESH = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(10, "MESSAGE_DELETE_INBOX_REFRESH");
        public final static Pair<Integer, String> MESSAGE_DELETE_INBOX_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(11, "MESSAGE_DELETE_INBOX_CONNECTION_ERROR");
        public final static Pair<Integer, String> MESSAGE_DELETE_INBOX_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(12, "MESSAGE_DELETE_INBOX_RESPONSE_ERROR");

        public final static Pair<Integer, String> MESSAGE_OPEN_INBOX_REFRESH = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(13, "MESSAGE_OPEN_INBOX_REFRESH");
        public final static Pair<Integer, String> MESSAGE_OPEN_INBOX_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(14, "MESSAGE_OPEN_INBOX_CONNECTION_ERROR");
        public final static Pair<Integer, String> MESSAGE_OPEN_INBOX_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(15, "MESSAGE_OPEN_INBOX_RESPONSE_ERROR");

        public final static Pair<Integer, String> MESSAGE_TAB_BADGE_CHANGED = new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(16, "MESSAGE_TAB_BADGE_CHANGED");

    }

    /**
     * Holds all 16 InboxMessages pairs so updateIntentFilter can add every action in one loop; a
     * pair added to InboxMessages but not here is not registered by it.
     */
    public final static Pair<?,?>[] MESSAGES = new Pair<?,?>[] {
            InboxMessages.MESSAGE_INBOX_INIT,
            InboxMessages.MESSAGE_READ_INBOX_REFRESH,
            InboxMessages.MESSAGE_READ_INBOX_CONNECTION_ERROR,
            InboxMessages.MESSAGE_READ_INBOX_RESPONSE_ERROR,
            InboxMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG,
            InboxMessages.MESSAGE_HIDE_PROGRESS_DIALOG,
            InboxMessages.MESSAGE_UPDATE_INBOX_REFRESH,
            InboxMessages.MESSAGE_UPDATE_INBOX_CONNECTION_ERROR,
            InboxMessages.MESSAGE_UPDATE_INBOX_RESPONSE_ERROR,
            InboxMessages.MESSAGE_DELETE_INBOX_REFRESH,
            InboxMessages.MESSAGE_DELETE_INBOX_CONNECTION_ERROR,
            InboxMessages.MESSAGE_DELETE_INBOX_RESPONSE_ERROR,
            InboxMessages.MESSAGE_OPEN_INBOX_REFRESH,
            InboxMessages.MESSAGE_OPEN_INBOX_CONNECTION_ERROR,
            InboxMessages.MESSAGE_OPEN_INBOX_RESPONSE_ERROR,
            InboxMessages.MESSAGE_TAB_BADGE_CHANGED,
    };

    /**
     * Delivery time returned by the last successful read; null or empty means no read has
     * completed, which needsInitialRefresh tests and which makes processInbox get newOne = true.
     */
    private String lastDeliveryTime = null;
    /**
     * Defaults to true only until initialize replaces it with the stored value.
     */
    private boolean lastPage = true;

    /**
     * Reused while it is still pending and replaced only once it is finished or cancelled, because
     * an AsyncTask instance can execute only once.
     */
    private AsyncTask<Void, ?, ?> runningTask;

    /**
     * volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile InboxManager mInstance;
    private boolean newFlag = false;

    private InboxManager(){

    }

    /**
     * Double-checked locking: the unsynchronized check avoids the lock on every call, and the
     * second check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static InboxManager getInstance(){
        if(mInstance == null){
            synchronized (InboxManager.class){
                if(mInstance == null){
                    InboxManager instance = new InboxManager();
                    // initialize runs before the instance is published in mInstance, so no caller
                    // ever gets a manager whose persisted state has not been loaded yet.
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private void initialize() {
        Logger.log(TAG, "initialize");
        // Configuration.GLOBALCONTEXT is set by the MainManager constructor before it calls
        // getInstance, so it is filled in by the time this runs on that path.
        mContext = Configuration.GLOBALCONTEXT;
        lastDeliveryTime = PersistentConfiguration.getInstance().getLastDeliveryTime();
        newFlag = PersistentConfiguration.getInstance().getDisplayBadgeOnMessageTab();
        lastPage = PersistentConfiguration.getInstance().getLastPage();
    }

    /**
     * Adds the action string of every pair in MESSAGES; a null filter is replaced by a new one, so
     * the caller must use the returned filter.
     */
    public IntentFilter updateIntentFilter(IntentFilter intentFilter){
        if(intentFilter == null){
            intentFilter = new IntentFilter();
        }
        for(Pair<?,?> msg : MESSAGES){
            intentFilter.addAction((String) msg.second);
        }
        return intentFilter;
    }

    /**
     * Adds only the two progress-dialog actions, for a receiver that needs nothing else from this
     * manager.
     */
    public IntentFilter updateIntentFilterForProgress(IntentFilter intentFilter){
        if(intentFilter == null){
            intentFilter = new IntentFilter();
        }
        intentFilter.addAction(InboxMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second);
        intentFilter.addAction(InboxMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second);
        return intentFilter;
    }

    /**
     * Runs synchronously on the calling thread; the checks go in order (session, null response,
     * code, data), and each failure returns its own error pair before any local state changes.
     */
    private Pair<?,?> loadInbox(String lastDeliveryTime){
        if(!PersistentConfiguration.getInstance().isValidSessionID()){
            Logger.log(TAG, "loadInbox: session invalid");
            return InboxMessages.MESSAGE_READ_INBOX_RESPONSE_ERROR;
        }

        InboxCommManager comm = new InboxCommManager(lastDeliveryTime);

        // A null map means no response came back and is reported as a connection error, unlike a
        // bad code or missing data, which are response errors.
        Map map = (Map) comm.webServiceCallExecution("Inbox.py", "Read", "jsonrpc");
        if(map == null){
            Logger.log(TAG, "loadInbox: response is NULL!");
            return InboxMessages.MESSAGE_READ_INBOX_CONNECTION_ERROR;
        }
        // The response must carry code as a Long; any value other than 200, such as 401, gives a
        // response error.
        long code = (Long) map.get("code");
        if(code != Long.parseLong("200")){
            Logger.log(TAG, "loadInbox: response code is non-success: "+map.get("code"));
            return InboxMessages.MESSAGE_READ_INBOX_RESPONSE_ERROR;
        }
        Map data = (Map) map.get("data");
        if(data == null){
            Logger.log(TAG, "loadInbox: DATA is NULL!");
            return InboxMessages.MESSAGE_READ_INBOX_RESPONSE_ERROR;
        }

        // An empty or null time, as in loadInbox(null) from onServerCommandInboxReadReceived,
        // gives newOne = true for the database update.
        processInbox(data, TextUtils.isEmpty(lastDeliveryTime));

        return InboxMessages.MESSAGE_READ_INBOX_REFRESH;

    }

    /**
     * Every item must be a Message, since the success path casts each one; an empty or null list
     * returns null before any network call.
     */
    private Pair<?,?> updateInbox(ArrayList<Itemable> inboxes){
        if(inboxes == null || inboxes.size() == 0)
            return null;
        if(!PersistentConfiguration.getInstance().isValidSessionID()){
            Logger.log(TAG, "updateInbox: session invalid");
            return InboxMessages.MESSAGE_UPDATE_INBOX_RESPONSE_ERROR;
        }

        // The two lists are parallel: for items with ids 5 and 9, inboxIDs is [5, 9] and
        // attributesList holds two maps, one for each id at the same index.
        ArrayList<Long> inboxIDs = new ArrayList<>();
        ArrayList<Map<?, ?>> attributesList = new ArrayList<>();

        for(Itemable item : inboxes){
            inboxIDs.add(item.getPrimaryId());
            Map<String, Object> map = new HashMap<>();
            map.put("status", "is_new");
            // Every item gets the same attribute, is_new set to 0.
            map.put("value", 0);
            attributesList.add(map);
        }

        InboxCommManager comm = new InboxCommManager(inboxIDs, attributesList);

        Map map = (Map) comm.webServiceCallExecution("Inbox.py", "Update", "jsonrpc");
        if(map == null){
            Logger.log(TAG, "updateInbox: response is NULL!");
            return InboxMessages.MESSAGE_UPDATE_INBOX_CONNECTION_ERROR;
        }
        long code = (Long) map.get("code");
        if(code != Long.parseLong("200")){
            Logger.log(TAG, "updateInbox: response code is non-success: "+map.get("code"));
            return InboxMessages.MESSAGE_UPDATE_INBOX_RESPONSE_ERROR;
        }

        // Local rows are changed only after the server returned 200; on any error they keep their
        // is_new state.
        Message msg;
        for(Itemable item : inboxes){
            msg = (Message) item;
            msg.setIsNew(false);
            DatabaseManager.getInstance().update(msg);
        }
        return InboxMessages.MESSAGE_UPDATE_INBOX_REFRESH;
    }

    private Pair<?,?> deleteInbox(ArrayList<Itemable> inboxes){

        // An empty or null list returns null without a network call.
        if(inboxes == null || inboxes.size() == 0)
            return null;
        if(!PersistentConfiguration.getInstance().isValidSessionID()){
            Logger.log(TAG, "deleteInbox: session invalid");
            return InboxMessages.MESSAGE_DELETE_INBOX_RESPONSE_ERROR;
        }

        ArrayList<Long> inboxIDs = new ArrayList<>();
        for(Itemable item : inboxes){
            inboxIDs.add(item.getPrimaryId());
        }

        InboxCommManager comm = new InboxCommManager(inboxIDs);

        Map map = (Map) comm.webServiceCallExecution("Inbox.py", "Delete", "jsonrpc");
        if(map == null){
            Logger.log(TAG, "deleteInbox: response is NULL!");
            return InboxMessages.MESSAGE_DELETE_INBOX_CONNECTION_ERROR;
        }
        long code = (Long) map.get("code");
        if(code != Long.parseLong("200")){
            Logger.log(TAG, "deleteInbox: response code is non-success: "+map.get("code"));
            return InboxMessages.MESSAGE_DELETE_INBOX_RESPONSE_ERROR;
        }

        // Local rows are removed only after the server accepted the delete, so on a failure the
        // cached messages stay in place.
        for(Itemable item : inboxes){
            DatabaseManager.getInstance().delete(item);
        }

        return InboxMessages.MESSAGE_DELETE_INBOX_REFRESH;

    }

    /**
     * Reports the opening to the server; it changes no local state, as the badge is already
     * cleared by onNavInboxOpened.
     */
    private Pair<?,?> openedInbox(){

        if(!PersistentConfiguration.getInstance().isValidSessionID()){
            Logger.log(TAG, "openedInbox: session invalid");
            return InboxMessages.MESSAGE_OPEN_INBOX_RESPONSE_ERROR;
        }

        InboxCommManager comm = new InboxCommManager(true);

        Map map = (Map) comm.webServiceCallExecution("Inbox.py", "Open", "jsonrpc");
        if(map == null){
            Logger.log(TAG, "openedInbox: response is NULL!");
            return InboxMessages.MESSAGE_OPEN_INBOX_CONNECTION_ERROR;
        }
        long code = (Long) map.get("code");
        if(code != Long.parseLong("200")){
            Logger.log(TAG, "openedInbox: response code is non-success: "+map.get("code"));
            return InboxMessages.MESSAGE_OPEN_INBOX_RESPONSE_ERROR;
        }

        return InboxMessages.MESSAGE_OPEN_INBOX_REFRESH;

    }

    /**
     * Stores the paging and badge flags of the read response and caches its messages in the local database.
     */
    private Pair<?,?> processInbox(Map<?, ?> data, boolean newOne){
        // Boolean.valueOf gives true only for the string "true" in any case; a missing or other
        // value gives false, meaning more pages remain.
        lastPage = Boolean.valueOf((String) data.get("is_last_page"));
        // Goes through setBadgeTabDisplay, so the flag is persisted and MESSAGE_TAB_BADGE_CHANGED
        // is sent only when it differs from the current value.
        setBadgeTabDisplay(Boolean.valueOf((String)data.get("new_flag")));
        // The database update returns the new delivery time, which is kept in the field for the
        // next read and persisted, with lastPage, for initialize after a restart.
        lastDeliveryTime = DatabaseManager.getInstance().updateInbox(data, newOne);
        PersistentConfiguration.getInstance().setLastDeliveryTime(lastDeliveryTime);
        PersistentConfiguration.getInstance().setLastPage(lastPage);
        return InboxMessages.MESSAGE_READ_INBOX_REFRESH;
    }

    /**
     * Only a running task is cancelled; a pending one is dropped without cancelling, and the field
     * is cleared in both cases so the next request builds a new task.
     */
    public void cancelTask(){
        if(runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING){
            runningTask.cancel(true);
        }
        runningTask = null;
    }

    /**
     * methodType selects the operation; items are set only for Delete and Update.
     */
    private class InboxAsyncTask extends AsyncTask<Void, Void, Pair<?,?>> {

        String methodType;
        ArrayList<Itemable> items;

        public InboxAsyncTask(String methodType){
            this.methodType = methodType;
        }

        public InboxAsyncTask(String methodType, ArrayList<Itemable> items){
            this.methodType = methodType;
            this.items = items;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; only a read shows the progress dialog.
            if("Read".equals(methodType)){
                sendMsg(InboxMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG);
            }
        }

        @Override
        protected Pair<?, ?> doInBackground(Void... params) {

            // A read passes the current lastDeliveryTime field, so it continues from the last
            // stored time.
            if("Read".equals(methodType))
                return loadInbox(lastDeliveryTime);
            else if("Delete".equals(methodType))
                return deleteInbox(items);
            else if("Update".equals(methodType))
                return updateInbox(items);
            else if("Open".equals(methodType)){
                return openedInbox();
            }
            else
                // not reached by the method types this class creates
                return loadInbox(null);
        }

        @Override
        protected void onPostExecute(Pair<?, ?> result) {

            // The dialog is hidden before the result is sent, so receivers see it closed before
            // they handle the result.
            if("Read".equals(methodType))
                sendMsg(InboxMessages.MESSAGE_HIDE_PROGRESS_DIALOG);

            // result is null only when updateInbox or deleteInbox got an empty list, which the
            // async starters already reject.
            sendMsg(result);
        }

        @Override
        protected void onCancelled() {
            // onPostExecute is not called after a cancel, so without this the dialog shown by
            // onPreExecute would stay open.
            if("Read".equals(methodType))
                sendMsg(InboxMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
        }
    }

    /**
     * True while no read has yet stored a delivery time (null or empty).
     */
    public boolean needsInitialRefresh(){
        return (TextUtils.isEmpty(lastDeliveryTime));
    }

    /**
     * Clears only the singleton reference; the next getInstance builds a new manager that reloads
     * its state from PersistentConfiguration, while this instance's runningTask is left as it is.
     */
    public void close() {
        mInstance = null;
    }

    private void deleteFromInboxAsync(ArrayList<Itemable> inboxItems){
        if(inboxItems == null || inboxItems.size() == 0)
            return;
        // If, say, an Update task is still running, the task is kept and the second check skips
        // execute, so this delete request is dropped; a pending task is executed as it is.
        if(runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled())
            runningTask = new InboxAsyncTask("Delete", inboxItems);
        if(runningTask.getStatus() != AsyncTask.Status.RUNNING)
            runningTask.execute();
    }

    private void updateFromInboxAsync(ArrayList<Itemable> inboxItems){
        if(inboxItems == null || inboxItems.size() == 0)
            return;
        if(runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled())
            runningTask = new InboxAsyncTask("Update", inboxItems);
        if(runningTask.getStatus() != AsyncTask.Status.RUNNING)
            runningTask.execute();
    }

    private void openInboxAsync(){
        if(runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled())
            runningTask = new InboxAsyncTask("Open");
        if(runningTask.getStatus() != AsyncTask.Status.RUNNING)
            runningTask.execute();
    }

    public boolean showNewBadge(){
        return newFlag;
    }

    public boolean containsLastPage(){
        return lastPage;
    }

    /**
     * Returns early when the value is unchanged, so repeated calls with the same flag neither
     * persist nor send a message.
     */
    private void setBadgeTabDisplay(boolean newFlag){
        if(this.newFlag == newFlag)
            return;

        this.newFlag = newFlag;
        PersistentConfiguration.getInstance().setDisplayBadgeOnMessageTab(this.newFlag);
        sendMsg(InboxMessages.MESSAGE_TAB_BADGE_CHANGED);
    }

    /**
     * The Open request is sent only while the badge is shown, and the badge is cleared locally at
     * once without waiting for the server's answer.
     */
    public void onNavInboxOpened(){
        if(newFlag){
            openInboxAsync();
        }
        setBadgeTabDisplay(false);
    }

    public void onMessageViewed(ArrayList<Itemable> messageItems){
        updateFromInboxAsync(messageItems);
    }

    public void onMessageDeleted(ArrayList<Itemable> messageItems){
        deleteFromInboxAsync(messageItems);
    }

    public void onServerCommandInboxReadReceived(){
        // The pair returned by loadInbox is discarded, but processInbox can still send
        // MESSAGE_TAB_BADGE_CHANGED through setBadgeTabDisplay when the flag changes.
        loadInbox(null);// don't send MSG to UI, CACHE all messages to the local inbox
    }

    public void onServerCommandBadgeTabClearReceived(){
        setBadgeTabDisplay(false);
    }

    public void loadInboxAsync(){
        // Same reuse rule as the other starters; a new Read task picks up lastDeliveryTime when it
        // runs, not when it is created.
        if(runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled())
            runningTask = new InboxAsyncTask("Read");
        if(runningTask.getStatus() != AsyncTask.Status.RUNNING)
            runningTask.execute();
    }
}
