/*
 * Loads a podcast feed page by page from a JSON-RPC web service and keeps the accumulated items in
 * a lazily created singleton. getPodcast drives podcastFetch, which builds a Podcast for each
 * returned item and advances the page counter. On failure podcastFetch posts one of two error
 * messages, and updateIntentFilter registers the names of those messages as intent actions. The
 * feed name set through setFeedName is sent with every request, and switching to a different name
 * hands the new name to a fresh singleton that starts again at page 1 with no items.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.managers.comm.PodcastFeedManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.ArrayList;
import java.util.Map;

public class PodcastManager extends BaseManager {

    private static final String TAG = "PodcastManager";
    private static volatile PodcastManager mInstance;

    /**
     * Messages this manager can post; updateIntentFilter registers the second element of each
     * pair, the message name, as an intent action.
     */
    public static final Pair<?, ?>[] MESSAGES = {PodcastMessages.MESSAGE_PODCAST_READ_RESPONSE_ERROR, PodcastMessages.MESSAGE_PODCAST_READ_CONNECTION_ERROR};

    // podcast feed name
    private String feedName;
    /**
     * One-based page number of the next request; podcastFetch advances it only after a page that
     * returned at least one item, so an empty page is requested again next time.
     */
    private int nextPageToFetch = 1;
    /**
     * Items of all pages fetched so far; null until the first fetch, and still null if that first
     * fetch failed, so the next call retries page 1.
     */
    private ArrayList<Showable> podcasts;

    private PodcastManager() {
    }

    /**
     * Double-checked locking on a volatile field; the instance is initialized before it is
     * published, so another thread never receives it half set up.
     */
    public static PodcastManager getInstance() {
        if (mInstance == null) {
            synchronized (PodcastManager.class) {
                if (mInstance == null) {
                    PodcastManager instance = new PodcastManager();
                    instance.initialize();
                    mInstance = instance;

                }
            }
        }
        return mInstance;
    }

    /**
     * Drops the current singleton and builds a fresh one with no feed name, no items and page 1;
     * the object reset is called on keeps its own state but is no longer returned by getInstance.
     */
    public PodcastManager reset() {
        mInstance = null;
        return getInstance();
    }

    public void close() {
        mInstance = null;
    }

    /**
     * With null a new filter is created; otherwise the actions are added to the given filter,
     * which is returned.
     */
    public IntentFilter updateIntentFilter(IntentFilter intentFilter) {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
        }
        for (Pair<?, ?> MESSAGE : MESSAGES) {
            intentFilter.addAction((String) MESSAGE.second);
        }
        return intentFilter;
    }

    private void initialize() {
        Logger.log(TAG, "initialize");
        mContext = Configuration.GLOBALCONTEXT;
    }

    /**
     * A blank stored name is simply replaced. A different name later goes to a fresh singleton
     * through reset, while this object keeps the old name. The same name again changes nothing.
     */
    public void setFeedName(String feedName) {
        if (!TextUtils.isEmpty(this.feedName)) {
            if (!this.feedName.equals(feedName)) {
                reset().setFeedName(feedName);
            }
        } else {
            this.feedName = feedName;
        }
    }

    /**
     * The first call always fetches page 1. Later calls fetch the next page only when type is
     * positive or the list is empty, and append it to a copy, so a list returned earlier is never
     * changed. Example: page 1 gives 20 items and the counter becomes 2; getPodcast(1) then
     * requests page 2 and, with 15 items, returns a new list of 35. A failed fetch returns the
     * existing list unchanged.
     */
    public ArrayList<Showable> getPodcast(int type) {
        if (podcasts == null) {
            nextPageToFetch = 1;
            podcasts = podcastFetch(nextPageToFetch);
            return podcasts;
        } else {
            if (type > 0 || podcasts.isEmpty()) {
                ArrayList<Showable> fetchedPodcast = podcastFetch(nextPageToFetch);
                if (fetchedPodcast == null) {
                    return podcasts;
                } else {
                    ArrayList<Showable> newPodcasts = new ArrayList<Showable>(podcasts);
                    newPodcasts.addAll(fetchedPodcast);
                    podcasts = newPodcasts;
                    return newPodcasts;
                }
            } else {
                return podcasts;
            }
        }
    }

    /**
     * Returns null after a failure, having posted an error message. Returns an empty list when the
     * page has no items.
     */
    private ArrayList<Showable> podcastFetch(long page) {
        PodcastFeedManager podcastFeedManager = new PodcastFeedManager(feedName, page);
        Object responseObject = podcastFeedManager.webServiceCallExecution("PodcastFeed.py", "Read", "jsonrpc");
        if (responseObject == null) {
            Logger.log(TAG, "podcastFetch: response is NULL!");
            sendMsg(PodcastMessages.MESSAGE_PODCAST_READ_CONNECTION_ERROR);
            return null;
        }
        Map response = (Map) responseObject;
        // The code field is cast to Long and compared with 200; any other value counts as a
        // response error.
        if ((Long) (response.get("code")) != Long.parseLong("200")) {
            Logger.log(TAG, "podcastFetch: response code is non-success: " + response.get("code"));
            sendMsg(PodcastMessages.MESSAGE_PODCAST_READ_RESPONSE_ERROR);
            return null;
        }
        Map datas = (Map) response.get("data");
        if (datas == null) {
            Logger.log(TAG, "podcastFetch: DATA is NULL!");
            sendMsg(PodcastMessages.MESSAGE_PODCAST_READ_RESPONSE_ERROR);
            return null;
        }

        // The string fields of each item map are copied onto a new Podcast; a missing key gives a
        // null value.
        ArrayList<Map> items = (ArrayList<Map>) datas.get("items");
        ArrayList<Showable> podcasts = new ArrayList<Showable>();
        if (items != null && !items.isEmpty()) {
            for (Map item : items) {
                Podcast podcast = new Podcast();
                podcast.setName((String) item.get("title"));
                podcast.subtitle = (String) item.get("subtitle");
                podcast.image = (String) item.get("image");
                podcast.duration = (String) item.get("duration");
                podcast.setUrl((String) item.get("link"));
                podcast.type = (String) item.get("type");
                podcast.date = (String) item.get("date");
                podcast.podcastId = (String) item.get("id");

                podcasts.add(podcast);
            }
            nextPageToFetch++;
        }

        return podcasts;
    }

    /**
     * Message ids 1 and 2 with their names; the names become intent actions through MESSAGES.
     */
    public static final class PodcastMessages {
        public static final Pair<Integer, String> MESSAGE_PODCAST_READ_RESPONSE_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(1, "MESSAGE_PODCAST_READ_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_PODCAST_READ_CONNECTION_ERROR = new com.elveto.playanywhere_backend_v3.util.Pair(2, "MESSAGE_PODCAST_READ_CONNECTION_ERROR");
    }

}
