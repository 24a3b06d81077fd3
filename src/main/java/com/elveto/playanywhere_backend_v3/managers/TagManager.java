/*
 * Buffers analytics tags and delivers them. reportTag tries to flush each tag on its own thread;
 * if the device is offline, the session is invalid, or the flush result is not terminal, it queues
 * the tag under its class key in mTags and persists the map. A Timer started in the constructor
 * calls flushTags immediately and then every Configuration.getEventIntervalPeriod() milliseconds,
 * retrying queued tags. Access to mTags goes through the instance's monitor, and a list longer
 * than 100 tags triggers an immediate flush.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.util.Log;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.tags.BaseTag;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TagManager extends BaseManager {
    /**
     * Zero delay means the first flush runs as soon as the singleton is constructed.
     */
    private static final long DELAY = 0;

    /**
     * A per-key limit: inserting the 101st tag under one key flushes synchronously on the
     * inserting thread.
     */
    private final static int MAXIMUM_EVENT_QUEUE_CAPACITY = 100;
    private TimerTask mFlushTask;
    private volatile static TagManager mInstance;
    private Map<String, List<BaseTag>> mTags;

    private static final String TAG = "TagManager";
    private Timer mtInterval;

    /**
     * There is no separate initialize step. The constructor loads stored tags and starts the timer
     * thread.
     */
    public static TagManager getInstance() {
        if (mInstance == null) {
            synchronized (TagManager.class) {
                if (mInstance == null) {
                    mInstance = new TagManager();
                }
            }
        }
        return mInstance;
    }

    private TagManager() {

        loadTags();

        // Timer.schedule throws IllegalArgumentException for a period of zero or less, so the
        // configured value must be positive.
        long period = Configuration.getEventIntervalPeriod();

        mtInterval = new Timer();
        mFlushTask = new TimerTask() {

            @Override
            public void run() {
                Log.i(TAG, "Interval - " + period);
                flushTags();
            }
        };

        // Timer.schedule uses fixed delay: each run is spaced period milliseconds after the
        // previous run actually started.
        mtInterval.schedule(mFlushTask, DELAY, period);

    }

    private void loadTags() {
        synchronized (this) {
            // Replaces the in-memory map with the stored one. A null result means nothing was
            // stored, and an empty map is used instead.
            mTags = PersistentConfiguration.getInstance().deserializeTags();
        }
        if (mTags == null) {
            mTags = new HashMap<>();
        }
    }

    private void storeTags() {
        // Callers hold the instance monitor, so mTags is not changed while it is being serialized.
        PersistentConfiguration.getInstance().serializeTags((HashMap) mTags);
    }

    private void insertTag(BaseTag tag) {
        if (tag == null) {
            return;
        }
        synchronized (this) {
            // Tags are grouped by getTagClassKey, and the list for a key is created on first use.
            List<BaseTag> list = mTags.get(tag.getTagClassKey());
            if (list == null) {
                list = new ArrayList<BaseTag>();
                mTags.put(tag.getTagClassKey(), list);
            }
            list.add(tag);
            if (list.size() > MAXIMUM_EVENT_QUEUE_CAPACITY) {
                // Runs flushTags on this thread. The monitor is reentrant, so flushTags can take
                // the lock already held here. When offline, the flush returns early and the list
                // stays above the limit, so every later insert tries again.
                mFlushTask.run();
            }
        }
    }

    /**
     * Returns immediately and starts a new thread for each reported tag.
     */
    public void reportTag(final BaseTag tag) {
        if (tag == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Utils.isDeviceOnline() && PersistentConfiguration.getInstance().isValidSessionID()) {
                    BaseTag.BaseTagFlushResult flushResult = tag.flush();
                    // Success, ResultError and ServerError all end the tag's life, so it is never
                    // retried. Any other result falls through to queuing.
                    switch (flushResult) {
                        case Success:
                            return;
                        case ResultError:
                            return;
                        case ServerError:
                            return;
                    }
                }
                // offline, invalid session or flush error: keep the tag for a later flush
                insertTag(tag);
                // Insertion and storage take the monitor separately, so a timer flush can run
                // between the two steps.
                synchronized (TagManager.this) {
                    storeTags();
                }
            }
        }).start();
    }

    /**
     * Runs the same flush as the timer, but on a new thread so the caller does not block on the
     * monitor.
     */
    public void flushTagsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                flushTags();
            }
        }).start();
    }

    private void flushTags() {
        // The whole pass holds the monitor, so inserts and other flushes wait until it completes.
        // The offline and invalid-session checks both leave the queue untouched.
        synchronized (this) {
            if (!Utils.isDeviceOnline()) {
                Log.i(TAG, "Can't Flush stored tags - offline");
                return;
            }
            if (!PersistentConfiguration.getInstance().isValidSessionID()) {
                Log.i(TAG, "Can't Flush stored tags - Invalid Session");
                return;
            }
            if (mTags != null && mTags.size() > 0) {
                Log.i(TAG, "Flushing stored tags..");
                for (String key : mTags.keySet()) {
                    // Skips null keys and empty lists.
                    if (key == null || mTags.get(key).size() == 0) {
                        continue;
                    }
                    List<BaseTag> baseList = mTags.get(key);
                    List<BaseTag> newList = new ArrayList<>();
                    Iterator<BaseTag> It = baseList.iterator();
                    while (It.hasNext()) {
                        BaseTag tag = It.next();
                        BaseTag.BaseTagFlushResult flushResult = tag.flush();
                        // Mirrors reportTag: only results other than the three terminal ones are
                        // kept for retry. For example, of three queued tags where one returns a
                        // non-terminal result, newList holds that one tag.
                        if (flushResult != BaseTag.BaseTagFlushResult.Success && flushResult != BaseTag.BaseTagFlushResult.ResultError && flushResult != BaseTag.BaseTagFlushResult.ServerError) {
                            // flush failed: keep the tag
                            newList.add(tag);
                        }
                    }
                    // Replacing the value of an existing key is not a structural change, so
                    // iteration over keySet continues.
                    mTags.put(key, newList);
                    // Persisted after each key, so progress already made survives if a later flush
                    // fails.
                    storeTags();
                }
                Log.i(TAG, "Flushing stored tags.. finished");
            }
        }
    }
}
