/*
 * Runs one download at a time as an Android service and keeps every other requested item on a
 * stack of pending items, so the most recently queued item runs next. Start intents reach
 * tryProcessActionIntent, which calls add, cancel, pauseAll or resumePending. Workers are built by
 * reflection from the item's class and report back through DownloadHandler, which runs on a
 * background HandlerThread. That handler updates the pending stack, forwards status to the manager
 * handler given to setHandler, and after a success, failure or cancel starts the next popped item.
 * mCurrentItem and mCurrentWorker are shared between callers and the handler thread, with stack
 * access guarded by objQueue.
 */
package com.elveto.playanywhere_backend_v3.logic.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.dao.Album;
import com.elveto.playanywhere_backend_v3.dao.DownloadQueue;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.logic.download.workers.AlbumDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.download.workers.TrackDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.download.workers.UrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.managers.DownloadManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

public class DownloadService extends Service
{
    private static final String TAG = "DownloadService";

    /**
     * Lock for every push, pop and removal on mPausedItems; being static, it is shared by all
     * instances of the service.
     */
    private static final Object objQueue = new Object();
    /**
     * Set true by onBind and onRebind and false by onUnbind.
     */
    private boolean         mServiceInUse = false;
    /**
     * Latest start id, passed to stopSelf(int), which stops the service only if no newer start
     * request has arrived since; it stays -1 until the first onStartCommand.
     */
    private int             mServiceStartId = -1;

    private DownloadHandler mDownloadHandler;
    private Handler mManagerHandler;
    /**
     * Volatile so getCurrentItem and checkStatus can read these without taking the service lock.
     */
    private volatile Parcelable mCurrentItem;
    private volatile BaseDownloadWorker mCurrentWorker;
    /**
     * Holds both paused items and items queued while another is running; as a stack, it hands them
     * back last-in first-out.
     */
    private Stack<Parcelable> mPausedItems;
    /**
     * Lookup uses the item's exact runtime class, so a subclass of a registered type finds no
     * worker.
     */
    private HashMap<Class<? extends Parcelable>, Class<? extends BaseDownloadWorker>> mapWorkerTypes;

    public void onCreate()
    {
        super.onCreate();
        mPausedItems = new Stack<Parcelable>();
        mapWorkerTypes = new HashMap<Class<? extends Parcelable>, Class<? extends BaseDownloadWorker>>();

        // Background-priority thread whose looper runs DownloadHandler, so worker callbacks are
        // handled off the main thread.
        HandlerThread ht = new HandlerThread("DownloadHandler", Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        // This handler is passed to each worker as its callback target.
        mDownloadHandler = new DownloadHandler(this, ht.getLooper());

        // register type mapper
        mapWorkerTypes.put(Track.class, TrackDownloadWorker.class);
        mapWorkerTypes.put(Album.class, AlbumDownloadWorker.class);
        mapWorkerTypes.put(DownloadQueue.class, UrlDownloadWorker.class);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops queued worker messages before quitting the looper, which ends the handler thread.
        mDownloadHandler.removeCallbacksAndMessages(null);
        mDownloadHandler.getLooper().quit();
    }

    private final IBinder mBinder = new DownloadServiceBinder();
    public IBinder onBind(Intent intent)
    {
        mServiceInUse = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent arg0)
    {
        mServiceInUse = true;
    }

    /**
     * Hands in-process clients the service instance itself, so they can call setHandler,
     * getCurrentItem and checkStatus directly.
     */
    public class DownloadServiceBinder extends Binder
    {
        public DownloadService getService()
        {
            return DownloadService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        mServiceInUse = false;
        // The service is kept while a download is current or any item is still pending.
        if (isWorking()) {
            Log.w(TAG, "onUnbind: not stopping the service, something is in work");
            // Returning true asks Android to call onRebind when a client binds again.
            return true;    // Keep it around
        }

        Log.w(TAG, "onUnbind: cleaning up, stopSelf will be called");
        stopSelf(mServiceStartId);

        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Stored so a later stopSelf targets the most recent start.
        mServiceStartId = startId;

        if (intent != null) {
            final String action = intent.getAction();
            if (PlaybackManager.PlaybackRequests.ACTION_SHUTDOWN.second.equals(action)) {
                releaseServiceUiAndStop();
                return START_NOT_STICKY;
            }

            // The result is ignored; the service stays sticky whatever the action.
            tryProcessActionIntent(intent);
        }
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Only the cancel, pause-all and resume branches return true; an unknown action, a missing
     * action or a cancel without an item gives false.
     */
    protected boolean tryProcessActionIntent(Intent intent)
    {
        if (intent == null || intent.getAction() == null) {
            return false;
        }

        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        Parcelable item = null;
        if (bundle != null) {
            item = bundle.getParcelable("com.elveto.playanywhere_backend_v3.managers.download.item");
        }

        if (action.equals(DownloadManager.DownloadActions.ACTION_ADD.second)) {
            if (item == null) return false;
            // bundle is non-null here because item could only be read from a non-null bundle.
            boolean bringToFront = bundle.getBoolean("com.elveto.playanywhere_backend_v3.managers.download.priority", false);
            add(item, bringToFront);
        } else if (action.equals(DownloadManager.DownloadActions.ACTION_CANCEL.second)) {
            if (item == null) return false;
            cancel(item);
            return true;
        } else if (action.equals(DownloadManager.DownloadActions.ACTION_PAUSE_ALL.second)) {
            pauseAll();
            return true;
        } else if (action.equals(DownloadManager.DownloadActions.ACTION_RESUME_PENDING.second)) {
            resumePending();
            return true;
        }
        return false;
    }

    public Parcelable getCurrentItem()
    {
        return mCurrentItem;
    }

    private boolean isWorking()
    {
        return mCurrentItem != null || !mPausedItems.empty();
    }

    private void releaseServiceUiAndStop()
    {
        stopSelf(mServiceStartId);
    }

    /**
     * Holds the service only weakly and ignores messages once it is gone.
     */
    private class DownloadHandler extends Handler
    {
        private final WeakReference<DownloadService> mService;

        public DownloadHandler(DownloadService service, Looper looper)
        {
            super(looper);
            mService = new WeakReference<DownloadService>(service);
        }

        @Override
        public void handleMessage(final Message msg)
        {
            if (mService.get() == null) return;

            Bundle bundle = msg.getData();
            Parcelable item = bundle.getParcelable("com.elveto.playanywhere_backend_v3.managers.download.item");
            // Reads as 0 when a message carries no error code.
            int errorCode = bundle.getInt("com.elveto.playanywhere_backend_v3.managers.download.error-code");

            if (DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_PAUSED.first == msg.what) {
                if (item != null) {
                    // A paused worker's item goes back on top of the stack, so it is the next one
                    // resumed.
                    addToPausedItems(item);
                }
            } else if (DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_CANCELED.first == msg.what) {
                if (item != null) {
                    removeFromPausedItems(item);
                }
                // Clears the current slot and starts the next pending item, even when the message
                // carried no item.
                resetAndTraverseToNextPausedItem();
            } else if ((DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_STARTED.first == msg.what)) {
                // Re-sent as a fresh message, so only the item and an error code of 0 reach the
                // manager.
                sendMessageWithItem(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_STARTED, item);
            } else if (DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_PROGRESS.first == msg.what) {
                // The incoming message is recycled by the looper after handleMessage returns, so a
                // copy is forwarded instead of msg itself.
                Message clone = Message.obtain();
                clone.copyFrom(msg);

                if (mManagerHandler == null) {
                    Logger.log(TAG, "sendMessageWithItem: mManagerHandler == null!!!");
                } else {
                    mManagerHandler.sendMessage(clone);
                }
            } else if (DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_SUCCESSFUL.first == msg.what) {
                sendMessageWithItem(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_SUCCESSFUL, item);
                resetAndTraverseToNextPausedItem();
            } else if (DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_FAILED.first == msg.what) {
                sendMessageWithItem(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_FAILED, item, errorCode);
                resetAndTraverseToNextPausedItem();
            }
        }
    }

    /**
     * Until this is called, status messages are only logged, not delivered.
     */
    public void setHandler(Handler handler)
    {
        mManagerHandler = handler;
    }

    /**
     * Synchronized on the service, so it cannot interleave with pauseAll, resumePending or
     * resetAndTraverseToNextPausedItem. Example: A is running with [B] pending; adding C without
     * priority gives [B, C], so C runs before B.
     */
    private synchronized void add(Parcelable parcelable, boolean bringToFront)
    {
        if (QueryManager.compareItemables(parcelable, mCurrentItem)) {
            // already being downloaded, silently ignore
            return;
        }
        if (QueryManager.containsItemable(mPausedItems, parcelable)) {
            // already queued, silently ignore
            return;
        }

        BaseDownloadWorker worker = null;
        // The new worker is built before the current one is paused, so if it cannot be created the
        // running download continues untouched.
        if (bringToFront) {
                worker = createWorker(parcelable);
                if (worker == null) {
                    sendMessageWithItem(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_FAILED, parcelable);
                    return;
                }

                // Pause current worker
                BaseDownloadWorker currentWorker = mCurrentWorker;
                if (currentWorker != null) {
                    // The paused worker's item is re-queued only when its MESSAGE_DOWNLOAD_PAUSED
                    // message reaches DownloadHandler.
                    currentWorker.pause();
                }
        } else {
            // If there is a worker working on something, just add the
            // item to the pending queue
            if (mCurrentWorker != null) {
                // Queued without a worker; one is created only when it is popped.
                addToPausedItems(parcelable);
                return;
            }

            worker = createWorker(parcelable);
            if (worker == null) {
                sendMessageWithItem(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_FAILED, parcelable);
                return;
            }
        }

        // State is set before start so status checks see the new item as soon as the worker runs.
        mCurrentItem = parcelable;
        mCurrentWorker = worker;
        worker.start();
    }

    private synchronized void resetAndTraverseToNextPausedItem()
    {
        mCurrentWorker = null;
        mCurrentItem = null;

        traverseToNextPausedItem();
    }

    private void traverseToNextPausedItem()
    {
        // Pops until a worker is created or the stack is empty, reporting each item that has no
        // worker as failed. Example: with [A, B] pending and no worker type for B, B fails, then A
        // is popped and started.
        while (mCurrentWorker == null) {
            Parcelable parcelable = null;
            synchronized (objQueue) {
                try {
                    // pop runs under objQueue; an EmptyStackException just means nothing is
                    // pending and leaves parcelable null.
                    parcelable = mPausedItems.pop();
                } catch (EmptyStackException e) {
                    // ignore: happens when it is empty
                }
            }
            if (parcelable == null) {
                return;
            }

            // Ok, there is a new item. Try to create a worker for it.
            BaseDownloadWorker worker = createWorker(parcelable);
            if (worker != null) {
                mCurrentItem = parcelable;
                mCurrentWorker = worker;
                worker.start();
                return;
            }
            sendMessageWithItem(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_FAILED, parcelable);
        }
    }

    // clears an item from the download service
    private void cancel(Parcelable parcelable)
    {
        // Cancel the current worker if it works on this item
        BaseDownloadWorker currentWorker = mCurrentWorker;
        // This only signals the worker; the current slot is cleared when a
        // MESSAGE_DOWNLOAD_CANCELED message reaches DownloadHandler.
        if (currentWorker != null && currentWorker.worksOn(parcelable)) {
            currentWorker.cancel();
        }

        // Also drops any pending copy, so a canceled item is not resumed from the stack later.
        removeFromPausedItems(parcelable);
    }

    // This operation only pauses the current working worker
    private synchronized void pauseAll()
    {
        // Pause current worker
        BaseDownloadWorker currentWorker = mCurrentWorker;
        // Pausing does not re-queue the item here; that happens when the worker's pause message is
        // handled.
        if (currentWorker != null) {
            currentWorker.pause();
        }

        // Clearing the slot without popping leaves pending items waiting until resumePending or a
        // completion message moves on.
        mCurrentWorker = null;
        mCurrentItem = null;
    }

    private synchronized void resumePending()
    {
        // Act like the current worker was canceled
        if (mCurrentWorker != null) {
            // Resuming is a no-op while a worker is active, so it cannot start a second download.
            return;
        }

        resetAndTraverseToNextPausedItem();
    }

    public int checkStatus(Parcelable parcelable)
    {
        BaseDownloadWorker currentWorker = mCurrentWorker;
        // A running item reports working even if a copy is also pending; otherwise pending means
        // paused, and anything else is missing.
        if (currentWorker != null && currentWorker.worksOn(parcelable)) {
            return DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_WORKING.first;
        } else if (QueryManager.containsItemable(mPausedItems, parcelable)) {
            return DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_PAUSED.first;
        }

        return DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_MISSING.first;
    }

    private BaseDownloadWorker createWorker(Parcelable parcelable)
    {
        // An unregistered type yields a null class, so getConstructor throws; the catch below
        // turns that into a null worker.
        Class<? extends BaseDownloadWorker> clazz = mapWorkerTypes.get(parcelable.getClass());
        BaseDownloadWorker worker = null;
        try {
            Class<?>[] paramTypes = { Context.class, Parcelable.class, Handler.class };
            // Each worker type needs a public constructor taking exactly Context, Parcelable and
            // Handler.
            Constructor<? extends BaseDownloadWorker> ctor = clazz.getConstructor(paramTypes);
            worker = ctor.newInstance(this, parcelable, mDownloadHandler);
        } catch (Exception e) {
            Logger.log(TAG, "createWorker: EX", e);
        }

        return worker;
    }

    private void removeFromPausedItems(Parcelable parcelable)
    {
        synchronized (objQueue) {
            int index = QueryManager.findItemable(mPausedItems, parcelable);
            // The index is used only when it falls inside the stack's bounds, so a not-found
            // result removes nothing.
            if (index >= 0 && index < mPausedItems.size()) {
                mPausedItems.removeElementAt(index);
            }
        }
    }

    private void addToPausedItems(Parcelable parcelable)
    {
        synchronized (objQueue) {
            // An item already pending is not pushed again, so the stack holds no duplicates by
            // QueryManager's comparison.
            if (!QueryManager.containsItemable(mPausedItems, parcelable)) {
                mPausedItems.push(parcelable);
            }
        }
    }

    /**
     * Uses the same bundle keys that DownloadHandler reads, so the manager side can unpack the
     * item and error code the same way.
     */
    private Message prepareMessage(Pair<Integer, String> message, Parcelable item, int errorCode)
    {
        Message msg = Message.obtain();
        msg.what = message.first;
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.elveto.playanywhere_backend_v3.managers.download.item", item);
        bundle.putInt("com.elveto.playanywhere_backend_v3.managers.download.error-code", errorCode);
        msg.setData(bundle);

        return msg;
    }

    /**
     * Sends an error code of 0.
     */
    private void sendMessageWithItem(Pair<Integer, String> message, Parcelable item)
    {
        if (mManagerHandler == null) {
            Logger.log(TAG, "sendMessageWithItem: mManagerHandler == null!!!");
        } else {
            mManagerHandler.sendMessage(prepareMessage(message, item, 0));
        }
    }

    private void sendMessageWithItem(Pair<Integer, String> message, Parcelable item, int errorCode)
    {
        if (mManagerHandler == null) {
            Logger.log(TAG, "sendMessageWithItem: mManagerHandler == null!!!");
        } else {
            mManagerHandler.sendMessage(prepareMessage(message, item, errorCode));
        }
    }
}
