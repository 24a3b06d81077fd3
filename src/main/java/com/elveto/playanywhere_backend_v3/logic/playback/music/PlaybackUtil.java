/*
 * Obtains a stream handle for a track from the remote MediaHandle service and keeps a per-id
 * record of the last response and of failed attempts. getStreamUrl(Track) first asks that record
 * whether a request is allowed, then reuses a cached response that is not yet stale, and only
 * otherwise calls the service. extractData copies delivery details from the response onto the
 * Track. Failures feed back into the same record, so repeated errors push further requests back by
 * a growing interval. The other two getStreamUrl overloads call the service directly without this
 * bookkeeping, and createPrivBlob builds a tagged byte block from a payload string.
 */
package com.elveto.playanywhere_backend_v3.logic.playback.music;

import android.support.v4.util.LruCache;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.managers.comm.MediaStreamingManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlaybackUtil {

    private static final String PRIV_TAG = "PRIV";
    private static final String PRIV_TAG_IDENTIFIER = "PlayAnywhere";
    public static final int RETRY_BASE_TIME = 60000;
    public static final int RETRY_EXPONENT = 2;

    /**
     * Per-media record of failures, the last good response and how often that response was used.
     * checkCache reads its fields directly.
     */
    public static class RetryCache {
        private int retryCount = 0;
        private long lastRetryTimestamp = 0;
        private long dataTimestamp = 0;
        private int usageCount = 0;
        private Map<?, ?> data;

        public void onFailure() {
            lastRetryTimestamp = System.currentTimeMillis();
            retryCount++;
        }

        public boolean tryRequest() {
            // A request is allowed while failures stay below the configured base count, after the
            // backoff window has passed, or while a positive usage limit has not been reached.
            // With a base of 3 and 5 failures, the wait is (5-3)^2 * 60000 = 240000 ms after the
            // last failure.
            return retryCount < Configuration.getHandleRequestBaseRetry() ||
                    System.currentTimeMillis() - lastRetryTimestamp > Math.pow(retryCount - Configuration.getHandleRequestBaseRetry(), RETRY_EXPONENT)*RETRY_BASE_TIME ||
                    (Configuration.getHandleRequestLimit() > 0 && usageCount < Configuration.getHandleRequestLimit());
        }

        public void onSuccess(Map<?, ?> data) {
            this.data = data;
            this.dataTimestamp = System.currentTimeMillis();

            // When cache is refreshed, reset usage count.
            usageCount = 0;
        }

        public void onUse() {
            usageCount++;
        }
    }

    /**
     * Bounded LRU keyed by primary id, with capacity from configuration or 100. Evicting a record
     * loses its backoff state as well as its cached response.
     */
    private static LruCache<Long, RetryCache> retryMap =
            new LruCache<>(Configuration.getQueueLimitValue() > 0 ? Configuration.getQueueLimitValue() : 100);

    public synchronized static void cleanRetryCache() {
        retryMap.evictAll();
    }

    /**
     * A record is created on the first failure, so backoff counting starts there.
     */
    private synchronized static void onFailure(long id) {
        RetryCache cache = retryMap.get(id);
        if (cache == null) {
            cache = new RetryCache();
            retryMap.put(id, cache);
        }
        cache.onFailure();
    }

    private synchronized static void onSuccess(long id, Map<?, ?> data) {
        RetryCache cache = retryMap.get(id);
        if (cache == null) {
            cache = new RetryCache();
            retryMap.put(id, cache);
        }
        cache.onSuccess(data);
    }

    /**
     * Counts use only for ids already tracked; unknown ids are ignored rather than given a record.
     */
    public synchronized static void onUse(long id) {
        RetryCache cache = retryMap.get(id);
        if (cache != null) {
            cache.onUse();
        }
    }

    /**
     * True means the request must be skipped; an id with no record is always allowed.
     */
    private static boolean checkRequest(long id) {
        RetryCache cache = retryMap.get(id);
        return cache != null && !cache.tryRequest();
    }

    private static String checkCache(Track track) {
        RetryCache cache = retryMap.get(track.getPrimaryId());
        // A cached response is reused only within the configured stale time, measured from the
        // last success.
        if (cache != null && System.currentTimeMillis() - cache.dataTimestamp <= Configuration.getHandleStaleTime()) {
            return extractData(cache.data, track);
        }

        return null;
    }

    /**
     * Copies the delivery id, caching and encryption flags, duration limit, owner blob and content
     * format onto the track, then returns the handle. The flags arrive as strings; a missing one
     * parses as false, and a missing limit_duration becomes 0.
     */
    private static String extractData(Map<?, ?> object, Track track) {
        HashMap<?, ?> data = ((HashMap<?, ?>)(object.get("data")));
        if (data == null) {
            onFailure(track.getPrimaryId());
            return null;
        }

        String handle = (String)data.get("handle");
        if (handle == null)
            onFailure(track.getPrimaryId());

        long deliveryId = ((Long)data.get("delivery_id"));
        boolean doNotCache = Boolean.parseBoolean((String)data.get("do_not_cache"));
        boolean encrypt = Boolean.parseBoolean((String)data.get("encrypt"));
        // limit_duration and UITSPayload are read from the outer response map, while the other
        // fields come from the nested data map.
        String duration = (String)object.get("limit_duration");
        HashMap<?, ?> format = ((HashMap<?, ?>)(data.get("format")));
        int limit_duration = duration != null ? Integer.parseInt(duration): 0;
        byte[] ownerBlob = object.containsKey("UITSPayload") ? createPrivBlob((String)(object.get("UITSPayload"))): null;

        track.setDeliveryId(deliveryId);
        track.setDoNotCache(doNotCache);
        track.setEncrypt(encrypt);
        track.setLimitDuration(limit_duration);
        track.setOwnerBlob(ownerBlob);
        track.setMimeFormat((String)format.get("content"));

        return handle;
    }

    public static String getStreamUrl(Track track) {

        // A null track, or an id still in backoff, returns null without any network call.
        if ((track != null) && (!checkRequest(track.getPrimaryId()))) {
            String handle = checkCache(track);

            // Return the handle if possible.
            if (handle != null) {
                return handle;
            }

            MediaStreamingManager manager = new MediaStreamingManager();
            manager.setMediaId(track.getPrimaryId());
            // The formats sent are the configured content types, split on commas into an array.
            manager.setFormats(Configuration.getContentSupportTypes().split(","));
            HashMap<?, ?> mHashMap = new HashMap<>();
            mHashMap = (HashMap<?, ?>) manager.webServiceCallExecution("MediaHandle.py", "Create", "json-rpc");
            if (mHashMap == null) {
                onFailure(track.getPrimaryId());
                return null;
            }

            // The raw response is stored once it yields a handle, so later calls can reuse it until
            // it goes stale.
            handle = extractData(mHashMap, track);
            // A response without a handle is not stored, so the record keeps its previous data and
            // timestamp.
            if (handle != null) {
                onSuccess(track.getPrimaryId(), mHashMap);
            }
            return handle;
        } else {
            return null;
        }
    }

    /**
     * Calls the service for a bare media id, with no retry bookkeeping and no Track to update;
     * only the handle is returned.
     */
    public static String getStreamUrl(long mediaId) {
        MediaStreamingManager manager = new MediaStreamingManager();
        manager.setMediaId(mediaId);
        manager.setFormats(Configuration.getContentSupportTypes().split(","));
        HashMap<?, ?> mHashMap = new HashMap<>();
        mHashMap = (HashMap<?, ?>) manager.webServiceCallExecution("MediaHandle.py", "Create", "json-rpc");
        if (mHashMap == null) {
            return null;
        }
        HashMap<?, ?> data = (HashMap<?, ?>) mHashMap.get("data");
        if (data == null) {
            return null;
        }

        String handle = (String) data.get("handle");
        long deliveryId = ((Long) data.get("delivery_id"));
        boolean doNotCache = Boolean.parseBoolean((String) data.get("do_not_cache"));
        boolean encrypt = Boolean.parseBoolean((String) data.get("encrypt"));
        String duration = (String) mHashMap.get("limit_duration");
        HashMap<?, ?> format = ((HashMap<?, ?>) (data.get("format")));
        int limit_duration = duration != null ? Integer.parseInt(duration) : 0;


        return handle;
    }

    /**
     * Sends a media kind id instead of content formats and returns the response's data map as it
     * is, or null when the call gives no response.
     */
    public static HashMap<String, Object> getStreamUrl(long mediaId, long mediaKindId) {
        MediaStreamingManager manager = new MediaStreamingManager();
        manager.setMediaId(mediaId);
        manager.setMediaKindId(mediaKindId);
        HashMap<?, ?> mHashMap = (HashMap<?, ?>) manager.webServiceCallExecution("MediaHandle.py", "Create", "json-rpc");
        if (mHashMap == null) {
            return null;
        }
        return (HashMap<String, Object>) mHashMap.get("data");
    }

    /**
     * Bytes are laid out as the 4-byte tag, a 4-byte big-endian size, two zero bytes, the
     * identifier, a zero terminator, then the payload, with strings in the platform default
     * charset. The size counts the identifier, terminator and payload, so a 10-byte payload gives
     * 10 + 12 + 1 = 23.
     */
    public static byte[] createPrivBlob(String payload) {
        byte[] blob = null;

        if (payload == null) {
            return null;
        }

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            //Tag
            stream.write(PRIV_TAG.getBytes());

            //Size
            stream.write(ByteBuffer.allocate(4).putInt(payload.getBytes().length + PRIV_TAG_IDENTIFIER.getBytes().length + 1).array());
            stream.write(0);
            stream.write(0);

            //Identifier
            stream.write(PRIV_TAG_IDENTIFIER.getBytes());

            //Null-termination
            stream.write(0);

            //Payload
            stream.write(payload.getBytes());

            blob = stream.toByteArray();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return blob;
    }
}
