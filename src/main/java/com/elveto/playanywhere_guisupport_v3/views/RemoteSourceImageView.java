/*
 * Asks an ImageWorker to load album art into this view, but only when the requested key differs
 * from the one last requested or the view shows nothing. mLastId remembers that key across calls,
 * and setImageDrawable with reset_id clears it so the next setAlbumId call loads again.
 */
package com.elveto.playanywhere_guisupport_v3.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;

public class RemoteSourceImageView extends RecyclingImageView{



    /**
     * Last key handed to the worker; 0 means none, and string requests store the name's hashCode
     * here.
     */
    protected long mLastId = 0l;

    public RemoteSourceImageView(Context context) {
        super(context);
    }

    public RemoteSourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteSourceImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing reset_id true forgets the last key, so a later setAlbumId with the same id still
     * reloads.
     */
    public void setImageDrawable(Drawable drawable, boolean reset_id){
        super.setImageDrawable(drawable);
        if(reset_id){
            mLastId=0l;
        }
    }

    public void setAlbumId(long albumID, ImageWorker worker){
        // The view counts as empty only when getDrawable() is null and the background is not a
        // BitmapDrawable holding a bitmap.
        boolean is_drawable_empty = true;
        if(this.getBackground() instanceof BitmapDrawable){
            if(((BitmapDrawable) this.getBackground()).getBitmap() != null)
                is_drawable_empty = false;
        }
        boolean empty_drawable = getDrawable() == null && is_drawable_empty;

        // Ids of 0 or below never trigger a load or change mLastId.
        if (albumID > 0 && (empty_drawable || mLastId != albumID)) {
            worker.loadImage(albumID, this);
            mLastId = albumID;
        }
    }

    public void setAlbumId(Itemable itemable, ImageWorker worker){
        boolean is_drawable_empty = true;
        if(this.getBackground() instanceof BitmapDrawable){
            if(((BitmapDrawable) this.getBackground()).getBitmap() != null)
                is_drawable_empty = false;
        }
        boolean empty_drawable = getDrawable() == null && is_drawable_empty;

        if (itemable.getPrimaryId() > 0 && (empty_drawable || mLastId != itemable.getPrimaryId())) {
            worker.loadImage(itemable, this);
            mLastId = itemable.getPrimaryId();
        }

    }

    public void setAlbumId(String album_name, ImageWorker worker){
        boolean is_drawable_empty = true;
        if(this.getBackground() instanceof BitmapDrawable){
            if(((BitmapDrawable) this.getBackground()).getBitmap() != null)
                is_drawable_empty = false;
        }
        boolean empty_drawable = getDrawable() == null && is_drawable_empty;

        // There is no positive-id check here, and two names with equal hash codes count as the
        // same key while an image is shown.
        if (empty_drawable || mLastId != album_name.hashCode()) {
            worker.loadImage(album_name, this);
            mLastId = album_name.hashCode();
        }

    }

}
