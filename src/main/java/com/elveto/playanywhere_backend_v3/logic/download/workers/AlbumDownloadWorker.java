/*
 * Supplies the hooks a BaseDownloadWorker subclass overrides so that an item's art is fetched as a
 * jpg sized to the device display and cached unencrypted. Display height and width are read once
 * at construction and passed into the art URL, and with no item there is no URL. Downloads are
 * never refused, and use of the item triggers nothing.
 */
package com.elveto.playanywhere_backend_v3.logic.download.workers;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.WorkerUtil;
import com.elveto.playanywhere_backend_v3.logic.download.BaseDownloadWorker;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;

public class AlbumDownloadWorker extends BaseDownloadWorker {

    private static final String TYPE = "album";
    private static final String FORMAT = "jpg";

    private final int WIDTH;
    private final int HEIGHT;

    public AlbumDownloadWorker(Context context, Parcelable parcelable, final Handler handler) {
        super(context, parcelable, handler);
        // The size is read once into final fields, so every URL this worker builds requests the
        // same dimensions.
        HEIGHT = GuiUtil.getDisplayHeight(context);
        WIDTH = GuiUtil.getDisplayWidth(context);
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
        Itemable item = getItemable();
        if (item == null) {
            return null;
        }
        // The numeric primary id is turned into text and combined with the fixed album type and
        // jpg format.
        String url = WorkerUtil.getMediaArtUrl(item.getPrimaryId() + "", TYPE, FORMAT, WIDTH, HEIGHT);
        return url;
    }

    @Override
    protected String getLocalFilePath(long contentLength, String contentType, boolean storeContentLengthAndType) {
        // The false flag matches shouldBeEncrypted above, so the cache path is requested for plain
        // storage.
        return CacheManager.getInstance().retreivePathIfSpaceAvailable(false, getItemable(), contentLength, contentType);
    }
}
