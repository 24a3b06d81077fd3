/*
 * Downloads the media for one item over HTTP into a local file on its own thread and reports each
 * state change to a Handler. start() spawns a thread that runs run(), which calls doRun() and
 * turns the returned DownloadStatus, or a thrown exception, into a message sent through notify().
 * doRun() asks subclass hooks for the URL, the local path and permission, then streams the
 * response through copy() into a ".download" temporary file and renames it to the target when
 * enough bytes arrived. copy() can encrypt or inject tags buffer by buffer. pause() and cancel()
 * interrupt the thread, and the mIsPaused flag decides whether that interruption is reported as
 * paused or canceled.
 */
package com.elveto.playanywhere_backend_v3.logic.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.logic.cache.CMEncryptor;
import com.elveto.playanywhere_backend_v3.logic.download.uits.TagsInjectionHelper;
import com.elveto.playanywhere_backend_v3.managers.DownloadManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public abstract class BaseDownloadWorker implements Runnable {

    private static final String TAG = "BaseDownloadWorker";
    private static final String TMP_SUFFIX = ".download";
    /**
     * Wall-clock millis of the last progress message; -1 means none has been sent yet, so the
     * first publishProgress call always sends.
     */
    public long lastProgressTimestamp = -1;
    /**
     * Stays 0 until a failure path sets a code; notify() copies the current value into every state
     * message, so it must be set before notify is called.
     */
    protected int errorCode = 0;
    /**
     * Set by pause() before the interrupt, so that run() can report the resulting
     * InterruptedException as paused instead of canceled.
     */
    protected boolean mIsPaused;
    protected Context mContext;
    protected Parcelable mItem;
    protected Handler mServiceHandler;
    /**
     * Taken from the response's Content-Length; HttpURLConnection reports -1 when the header is
     * absent, and then publishProgress sends nothing.
     */
    protected long mContentLength;
    protected String mContentType;
    /**
     * Null until start(); cancel() does nothing before then.
     */
    private Thread mRunningThread;

    public BaseDownloadWorker(Context context, Parcelable item, Handler serviceHandler) {
        mContext = context;
        mItem = item;
        mServiceHandler = serviceHandler;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean worksOn(Parcelable item) {
        return mItem.equals(item);
    }

    protected Itemable getItemable() {
        if (mItem instanceof Itemable) {
            return (Itemable) mItem;
        } else {
            return null;
        }
    }

    /**
     * Only state.first is used, as Message.what. The bundle carries the item and the current
     * errorCode.
     */
    protected void notify(Pair<Integer, String> state) {
        final Message msg = Message.obtain();
        msg.what = state.first;
        Bundle args = new Bundle();
        args.putParcelable("com.elveto.playanywhere_backend_v3.managers.download.item", mItem);
        args.putInt("com.elveto.playanywhere_backend_v3.managers.download.error-code", getErrorCode());
        msg.setData(args);
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Throttles progress to one message per 500 ms. Example: a call at t=1000 sends, t=1300 is
     * skipped (300 < 500), and t=1500 sends. Math.abs keeps a clock jump backwards from blocking
     * messages forever.
     */
    protected void publishProgress(long currentProgress) {
        if (mContentLength > 0) {
            long timestamp = (new Date()).getTime();
            boolean shouldPublishProgress = false;
            if (lastProgressTimestamp < 0) {
                shouldPublishProgress = true;
            } else {
                long timeInMillisFromLastProgressPublish = Math.abs(lastProgressTimestamp - timestamp);
                if (timeInMillisFromLastProgressPublish >= 500) {
                    shouldPublishProgress = true;
                }
            }
            if (shouldPublishProgress) {
                lastProgressTimestamp = timestamp;
                doPublishProgress(currentProgress);
            }
        }
    }

    /**
     * Sends unconditionally, with both the bytes so far and the total length so the receiver can
     * compute a fraction.
     */
    protected void doPublishProgress(long currentProgress) {
        final Message msg = Message.obtain();
        msg.what = DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_PROGRESS.first;
        Bundle args = new Bundle();
        args.putParcelable("com.elveto.playanywhere_backend_v3.managers.download.item", mItem);
        args.putLong("com.elveto.playanywhere_backend_v3.managers.download.progress", currentProgress);
        args.putLong("com.elveto.playanywhere_backend_v3.managers.download.content-length", mContentLength);
        msg.setData(args);
        mServiceHandler.sendMessage(msg);
    }

    public void pause() {
        mIsPaused = true;
        // The flag is set before interrupting so it is visible when the interruption surfaces in
        // run().
        cancel();
    }

    public void cancel() {
        if (mRunningThread == null) {
            return;
        }
        // Only sets the interrupt flag; the download stops at the next isInterrupted() check in
        // doRun() or copy().
        mRunningThread.interrupt();
    }

    public void start() {
        // Each call creates a new thread and replaces the reference, so cancel() reaches only the
        // latest one.
        mRunningThread = new Thread(this);
        mRunningThread.start();
    }

    @Override
    public void run() {
        try {
            DownloadStatus downloadStatus = doRun();
            switch (downloadStatus) {
                case STATUS_PAUSED:
                    notify(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_PAUSED);
                    break;
                case STATUS_FAILURE:
                    notify(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_FAILED);
                    break;
                case STATUS_SUCCESS:
                    notify(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_SUCCESSFUL);
                    break;
                default:
                    break;
            }
        } catch (Throwable throwable) {
            if (throwable instanceof InterruptedException) {
                Logger.log(TAG, "run:interrupted! mIsPaused = " + mIsPaused);
                if (mIsPaused) {
                    notify(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_PAUSED);
                } else {
                    notify(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_CANCELED);
                }
            } else {
                Logger.log(TAG, "run:EX", throwable);
                errorCode = 5;
                notify(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_FAILED);
            }
        }
    }

    public enum DownloadStatus {
        STATUS_FAILURE,
        STATUS_SUCCESS,
        STATUS_PAUSED
    }

    /**
     * The order of checks matters: connectivity, cached metadata, URL, interruption and permission
     * are all checked before any connection is opened.
     */
    private DownloadStatus doRun() throws IOException, InterruptedException {
        // Being offline counts as paused, not failed, and returns before MESSAGE_DOWNLOAD_STARTED
        // is sent.
        if (!Utils.isDeviceOnline()) {
            Logger.log(TAG, "Device is not online!");
            return DownloadStatus.STATUS_PAUSED;
        }
        notify(DownloadManager.DownloadMessages.MESSAGE_DOWNLOAD_STARTED);
        long cacheContentLength = getCachedContentLength();
        String cacheContentType = getCachedContentType();
        // Runs only when a subclass supplies both cached values. With create=false it verifies
        // that a path can be resolved before going to the network.
        if (cacheContentType != null && cacheContentLength > 0) {
            String localPath = getLocalFilePath(cacheContentLength, cacheContentType, false);
            if (localPath == null || localPath.isEmpty()) {
                Logger.log(TAG, "localPath is null or empty after checking cached contentLength and contentType!");
                errorCode = 3;
                return DownloadStatus.STATUS_FAILURE;
            }
        }
        String mediaUrlString = getRemoteMediaUrl();
        if (mediaUrlString == null || mediaUrlString.isEmpty()) {
            Logger.log(TAG, "mediaUrl is null or empty!");
            errorCode = 1;
            return DownloadStatus.STATUS_FAILURE;
        }
        // Throwing here lets run() report paused or canceled rather than failure.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        if (deniedToBeDownloaded()) {
            Logger.log(TAG, "denied to be downloaded!");
            errorCode = 9;
            return DownloadStatus.STATUS_FAILURE;
        }
        HttpURLConnection urlConnection = null;
        File dstFileTmp = null;
        InputStream inputStream;
        try {
            URL mediaUrl = new URL(mediaUrlString);
            urlConnection = (HttpURLConnection) mediaUrl.openConnection();
            urlConnection.setRequestProperty("User-Agent", Configuration.getUserAgent());
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int httpStatusCode = urlConnection.getResponseCode();
            // Any status other than 200, including 206, fails with code 2.
            if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                Logger.log(TAG, "Bad Http code=" + httpStatusCode + "; url=" + mediaUrlString);
                errorCode = 2;
                return DownloadStatus.STATUS_FAILURE;
            }
            onHandleUse();
            mContentLength = urlConnection.getContentLength();
            mContentType = urlConnection.getContentType();
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Resolved again, now with create=true and the length and type the server reported.
            String localPath = getLocalFilePath(mContentLength, mContentType, true);
            if (localPath == null || localPath.isEmpty()) {
                Logger.log(TAG, "localPath is null or empty!");
                errorCode = 3;
                return DownloadStatus.STATUS_FAILURE;
            }
            File dstFile = new File(localPath);
            // An existing file of exactly the reported length counts as done without reading the
            // body. For example, a header of 5000 and a file of 5000 bytes returns success. Any
            // other size is deleted. If deletion fails the result is paused, and errorCode is left
            // unchanged.
            if (dstFile.exists()) {
                if (dstFile.length() == mContentLength) {
                    Logger.log(TAG, "Target file already exists with the correct content-length!");
                    return DownloadStatus.STATUS_SUCCESS;
                }
                if (!dstFile.delete()) {
                    Logger.log(TAG, "Unable to delete the wrong target file!");
                    return DownloadStatus.STATUS_PAUSED;
                }
            }

            dstFileTmp = new File(localPath + TMP_SUFFIX);
            // A leftover temp file is removed so the copy starts from byte zero.
            if (dstFileTmp.exists()) {
                if (!dstFileTmp.delete()) {
                    Logger.log(TAG, "Unable to delete the local TMP file!");
                    errorCode = 3;
                    return DownloadStatus.STATUS_FAILURE;
                }
            }
            inputStream = urlConnection.getInputStream();
            try {
                if (hasSpecialProcessingForInputStream()) {
                    // Subclass processing writes straight to dstFile, bypassing the temp file, the
                    // initial progress message and the length check below.
                    return processInputStream(inputStream, dstFile);
                } else {
                    FileOutputStream dstFileOutputStream = new FileOutputStream(dstFileTmp);
                    publishProgress(0);
                    long copied = copy(inputStream, dstFileOutputStream);
                    // copy() also returns when interrupted, so this check tells a cut-off copy
                    // from a finished one.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // With a length of 1000, copying 1000 bytes leads to the rename and copying
                    // 600 gives code 8. With an unknown length (-1), any non-negative count
                    // passes.
                    if (copied >= mContentLength) {
                        if (!dstFileTmp.renameTo(dstFile)) {
                            Logger.log(TAG, "Failed to rename TMP file to target:" + dstFile.getPath());
                            errorCode = 7;
                        } else {
                            return DownloadStatus.STATUS_SUCCESS;
                        }
                    } else {
                        Logger.log(TAG, "Download incomplete: copied=" + copied + " VS cLength=" + mContentLength);
                        errorCode = 8;
                    }
                }
            } finally {
                inputStream.close();
            }
        } finally {
            // On every exit the connection is closed and the temp file deleted. After a successful
            // rename the temp path no longer exists; on failure or interruption the partial file
            // is removed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (dstFileTmp != null) {
                dstFileTmp.delete();
            }
        }

        // Keeps any specific code set above and falls back to 4 only if none was set.
        if (errorCode == 0) {
            errorCode = 4;
        }
        return DownloadStatus.STATUS_FAILURE;
    }

    /**
     * Subclasses that return true from hasSpecialProcessingForInputStream() must override this, or
     * the download fails.
     */
    protected DownloadStatus processInputStream(InputStream inputStream, File dstFile) throws IOException {
        return DownloadStatus.STATUS_FAILURE;
    }

    /**
     * Returns -1 if either stream is null; otherwise it returns the byte total reached at end of
     * stream or at interruption.
     */
    private long copy(InputStream inputStream, FileOutputStream fileOutputStream) throws IOException {
        if (inputStream == null || fileOutputStream == null) {
            return -1;
        }
        // DOWNLOAD_BUF_SIZE is 160 KiB, used for both the read buffer and the BufferedInputStream.
        final byte buffer[] = new byte[Configuration.DOWNLOAD_BUF_SIZE];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, Configuration.DOWNLOAD_BUF_SIZE);
        long total = 0;
        CMEncryptor encryptor = null;
        // Encryption and tag injection exclusive: an encrypted download never gets the injection
        // helper.
        boolean shouldBeEncrypted = shouldBeEncrypted();
        if (shouldBeEncrypted) {
            encryptor = new CMEncryptor();
        }
        TagsInjectionHelper injectionHelper = null;
        // Tags are injected only for Track items written unencrypted.
        if (!shouldBeEncrypted && (mItem instanceof Track)) {
            injectionHelper = new TagsInjectionHelper((Track) mItem, mContentType);
        }
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int count = bufferedInputStream.read(buffer, 0, buffer.length);
                if (count == -1) {
                    return total;
                }
                if (injectionHelper != null && injectionHelper.shouldDoPreInjection()) {
                    injectionHelper.preInject(null, fileOutputStream, buffer);
                }
                if (injectionHelper != null) {
                    // The helper writes this chunk, with tags when needed, and returns the new
                    // running total.
                    total = injectionHelper.doInjectOrWriteIteration(fileOutputStream, total, TAG, buffer, count);
                } else {
                    if (encryptor != null) {
                        // Encrypts the count bytes in place, so the file gets ciphertext while
                        // total still grows by count.
                        encryptor.encrypt(buffer, 0, count);
                    }
                    fileOutputStream.write(buffer, 0, count);
                    total += count;
                }
                // Called on every chunk and throttled inside publishProgress.
                publishProgress(total);
            }
        } finally {
            // Closes all three streams, including the caller's inputStream, which doRun() closes
            // again in its own finally.
            fileOutputStream.close();
            bufferedInputStream.close();
            inputStream.close();
        }
        return total;
    }

    protected long getCachedContentLength() {
        // The defaults of -1 here and null below make doRun() skip the cached-metadata check.
        return -1;
    }

    protected String getCachedContentType() {
        return null;
    }

    /**
     * Returning null or empty makes doRun() fail with code 1.
     */
    protected abstract String getRemoteMediaUrl();

    /**
     * Called with create=false for the cached-metadata check and with create=true before writing;
     * null or empty fails with code 3.
     */
    protected abstract String getLocalFilePath(long contentLength, String mimeType, boolean create);

    /**
     * Called once, after a 200 response and before the content headers are read.
     */
    protected abstract void onHandleUse();

    /**
     * Returning true fails the download with code 9 before any connection is opened.
     */
    protected abstract boolean deniedToBeDownloaded();

    /* encrypted downloads skip tags injection */
    protected abstract boolean shouldBeEncrypted();

    /* in case if we need to process stream */
    protected boolean hasSpecialProcessingForInputStream() {
        // The default false sends the stream through copy() and the temporary file.
        return false;
    }

}
