/*
 * Downloads whatever URL a DownloadQueue item carries in its extra field and caches it
 * unencrypted. For queue entries of kind 2 it reports that the input stream needs its own
 * handling. processInputStream then decodes the stream as a bitmap, downscales it for the context
 * and recompresses it into the target file with the configured cache format and quality. Any other
 * item yields no URL, and processInputStream reports failure for it.
 */
package com.elveto.playanywhere_backend_v3.logic.download.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.DownloadQueue;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.WorkerUtil;
import com.elveto.playanywhere_backend_v3.logic.download.BaseDownloadWorker;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UrlDownloadWorker extends BaseDownloadWorker {

    private static final String TAG = "UrlDownloadWorker";

    public UrlDownloadWorker(Context context, Parcelable parcelable, Handler handler) {
        super(context, parcelable, handler);
    }


    /**
     * Returns null for any other Itemable, so each hook below needs only a single null check.
     */
    protected DownloadQueue getDownloadQueueItemable() {
        Itemable item = getItemable();
        if (item instanceof DownloadQueue) {
            return (DownloadQueue) item;
        }
        return null;

    }

    @Override
    protected void onHandleUse() {
    }

    @Override
    protected boolean shouldBeEncrypted() {
        return false;
    }

    @Override
    protected boolean deniedToBeDownloaded() {
        return false;
    }

    @Override
    protected String getRemoteMediaUrl() {
        DownloadQueue dq = getDownloadQueueItemable();
        // The extra text of the queue entry is used as the URL exactly as stored.
        return (dq != null) ? dq.getExtra() : null;
    }

    @Override
    protected String getLocalFilePath(long contentLength, String contentType, boolean storedContentLengthAndType) {
        return CacheManager.getInstance().retreivePathIfSpaceAvailable(false, getItemable(), contentLength, contentType);
    }

    @Override
    protected boolean hasSpecialProcessingForInputStream() {
        // Returns true only for a non-null entry of kind 2, the same condition processInputStream
        // checks again before decoding.
        DownloadQueue dq = getDownloadQueueItemable();
        // kind 2 = image url
        return (dq != null) ? (dq.getKind() == 2) : false;
    }

    @Override
    protected DownloadStatus processInputStream(InputStream in, File fileToPatch) throws IOException {

        DownloadQueue dq = getDownloadQueueItemable();
        // Anything other than an image entry fails here without reading the stream.
        if (dq == null || dq.getKind() != 2) {
            Logger.log(TAG, "processInputStream is used with non-supported kind!");
            return DownloadStatus.STATUS_FAILURE;
        }

        return processInputStreamOfUrlImage(in, fileToPatch);
    }

    protected DownloadStatus processInputStreamOfUrlImage(InputStream in, File fileToPatch) throws IOException {
        // Starts true and is cleared only when compress reports failure, because a decode failure
        // returns earlier.
        boolean ok = true;

        // we do not have a content lenght that we could check, so let's just decode what we get from the URL
        Bitmap bitmapRemote = BitmapFactory.decodeStream(in);
        // decodeStream gives null when the bytes cannot be decoded as an image, which ends the
        // download as a failure before the file is opened.
        if (bitmapRemote == null) {
            Logger.log(TAG, "processInputStreamOfUrlImage: decodeStream == null");
            return DownloadStatus.STATUS_FAILURE;
        } else {
            Logger.log(TAG, "processInputStreamOfUrlImage: bitmapRemote: " + bitmapRemote.getWidth() + "x" + bitmapRemote.getHeight());
        }

        // downscale if needed
        bitmapRemote = WorkerUtil.downscaleIfNeeded(bitmapRemote, mContext);
        // This logs the size after downscaling, which is the size that is written.
        Logger.log(TAG, "processInputStreamOfUrlImage: bitmapDownscaled: " + bitmapRemote.getWidth() + "x" + bitmapRemote.getHeight());

        // write it, converted to the donwload-cache format
        OutputStream fo = null;
        try {
            // The target file is overwritten with the recompressed image rather than the
            // downloaded bytes, so its format and quality come from Configuration and not from the
            // server.
            fo = new BufferedOutputStream(new FileOutputStream(fileToPatch));
            boolean result = bitmapRemote.compress(Configuration.BITMAP_COMPRESSION_TYPE, Configuration.QAULITY_OF_BITMAP_CACHE, fo);
            Logger.log(TAG, "processInputStreamOfUrlImage: compress result: " + result);
            if (!result) {
                ok = false;
            }
        } finally {
            // Closing in finally releases the file even if compress throws, and an IOException
            // from close still reaches the caller.
            if (fo != null) {
                fo.close();
            }
        }

        // The download counts as a success only when decoding and compressing both succeeded.
        return (ok) ? DownloadStatus.STATUS_SUCCESS : DownloadStatus.STATUS_FAILURE;
    }
}
