/*
 * Supplies the hooks a BaseDownloadWorker uses to stream a Track: it builds the stream URL,
 * follows the track's encryption flag, and refuses tracks marked do-not-cache or with a limited
 * duration. A static map keyed by track primary id, shared by all instances, remembers the content
 * length and type whenever getLocalFilePath is asked to store them. getCachedContentLength and
 * getCachedContentType read an entry back until it ages past the configured validity delay. Apart
 * from onHandleUse, each hook returns null, -1 or false when the item is not a Track.
 */
package com.elveto.playanywhere_backend_v3.logic.download.workers;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.logic.download.BaseDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackUtil;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

public class TrackDownloadWorker extends BaseDownloadWorker {

    /**
     * Header values cached for one track, stamped with their creation time so their age can be
     * judged later.
     */
    private class ContentLengthMapEntry {
        long contentLength;
        String contentType;
        long timestamp;

        ContentLengthMapEntry(String contentType, long contentLength) {
            this.contentLength = contentLength;
            this.contentType = contentType;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * With a validity delay of 60000 ms, an entry made at time 0 counts as expired from 60000
         * ms on, because the comparison is >=.
         */
        boolean expired() {
            return (System.currentTimeMillis() - timestamp) >= Configuration.getDownloadCachedContentHeadersValidityDelay();
        }
    }

    private static final String TAG = "TrackDownloadWorker";
    /**
     * Nothing in this class removes entries; an expired entry stays in the map and is only ignored
     * when read.
     */
    private static LongSparseArray<ContentLengthMapEntry> contentLengthsMap = new LongSparseArray<ContentLengthMapEntry>();

    public TrackDownloadWorker(Context context, Parcelable parcelable, final Handler handler) {
        super(context, parcelable, handler);
    }

    protected Track getTrack() {
        if (mItem instanceof Track) {
            return (Track) mItem;
        }
        return null;
    }

    @Override
    protected void onHandleUse() {
        PlaybackUtil.onUse(getItemable().getPrimaryId());
    }

    @Override
    protected boolean shouldBeEncrypted() {
        Track t = getTrack();
        return (t != null) && t.isEncrypted();
    }

    @Override
    protected boolean deniedToBeDownloaded() {
        Track t = getTrack();
        // A non-Track item is never denied. A track is denied if it is flagged do-not-cache or has
        // a positive limit duration, so a limit of 30 denies it and a limit of 0 does not.
        return (t == null) ? false : (t.isDoNotCache() || t.getLimitDuration() > 0);
    }

    @Override
    protected String getRemoteMediaUrl() {
        Track t = getTrack();
        if (t == null) {
            return null;
        }
        String url = PlaybackUtil.getStreamUrl(t);
        return url;
    }

    @Override
    protected String getLocalFilePath(long contentLength, String contentType, boolean storedContentLengthAndType) {
        Track t = getTrack();
        if (t == null) {
            return null;
        }

        // correct possibly wrong content type
        if (t.getMimeFormat() != null) {
            Logger.log(TAG, "contentType changed: " + contentType + " -> " + t.getMimeFormat());
            // The track's own mime format replaces the supplied type, and this corrected value is
            // the one stored in the map and handed to the cache manager.
            contentType = t.getMimeFormat();
        }

        // store content-length and -type in map
        if (storedContentLengthAndType) {
            // A later call for the same id replaces this entry and restarts its validity period.
            contentLengthsMap.put(t.getPrimaryId(), new ContentLengthMapEntry(contentType, contentLength));
        }

        return CacheManager.getInstance().retreivePathIfSpaceAvailable(t.isEncrypted(), t,
                contentLength, contentType);
    }

    @Override
    protected long getCachedContentLength() {
        Track t = getTrack();
        if (t == null) {
            return -1;
        }

        // A missing or expired entry gives -1 here, just as getCachedContentType gives null for
        // the same cases.
        ContentLengthMapEntry e = contentLengthsMap.get(t.getPrimaryId());
        if (e == null || e.expired()) {
            return -1;
        }

        return e.contentLength;
    }

    @Override
    protected String getCachedContentType() {
        Track t = getTrack();
        if (t == null) {
            return null;
        }

        ContentLengthMapEntry e = contentLengthsMap.get(t.getPrimaryId());
        if (e == null || e.expired()) {
            return null;
        }

        return e.contentType;
    }

}
