/*
 * Builds and maintains the foreground media-playback notification for PlaybackManager through a
 * lazily created singleton. Building, updating and cancelling all return early until init has
 * stored the NotificationManager. buildNotification creates compact RemoteViews for a track, plus
 * expanded ones on API 16 and up, puts the service in the foreground and asks a
 * FakeRemoteSourceImageView to load the album art. updateNotification refreshes the play, next and
 * previous buttons, and the image callback swaps the art in. Every post uses the id MUSIC_SERVICE,
 * so each call replaces the one notification.
 */
package com.elveto.SermonsNLIM.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.views.FakeRemoteSourceImageView;

public class NotificationHelper implements PlaybackManager.NotificationBuilder, FakeRemoteSourceImageView.FakeRemoteSourceImageViewHolder{

    private static final String TAG = "NotificationHelper";

    private static final int MUSIC_SERVICE = 1;

    private static volatile NotificationHelper mInstance;

    public static NotificationHelper getInstance() {

        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check inside the lock stops two threads from each
        // creating one.
        if(null == mInstance) {
            synchronized (NotificationHelper.class) {
                if(null == mInstance)
                    mInstance = new NotificationHelper();
            }
        }

        return mInstance;
    }

    private Notification mNotification = null;
    private NotificationManager mNotificationManager;
    private RemoteViews mNotificationTemplate;
    private RemoteViews mExpandedView;
    /**
     * The track shown by the current notification, compared by reference to choose between a
     * button-only update and a full rebuild.
     */
    private TrackDisplay mLastTrack;
    /**
     * Image loader for the current album art. It is replaced when the album changes, so late
     * results from the old loader can be recognised and dropped.
     */
    private FakeRemoteSourceImageView mImageView;

    public NotificationHelper() {
    }

    @Override
    public void init(final Service service) {
        mNotificationManager = (NotificationManager) service
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public synchronized void cancel(final Service service) {

        if (null == mNotificationManager) {
            return;
        }
        // Passing true also removes the notification. The pending image request is then cancelled,
        // and clearing mNotification makes later button or image updates return early and the next
        // build start from scratch.
        service.stopForeground(true);

        // cancel any pending call
        if (null != mImageView) {
            mImageView.setCanceled();
        }
        mNotification = null;
    }

    @Override
    public synchronized void buildNotification(final Service service, final TrackDisplay td, ImageWorker imageWorker, boolean isPlaying, boolean hasNext, boolean hasPrevious, PendingIntent pendingIntent) {
        if (null == mNotificationManager) {
            return;
        }
        // The check is by reference, so a different TrackDisplay object for the same track still
        // causes a full rebuild.
        if (null != mNotification && mLastTrack == td) {
            updateNotification(isPlaying, hasNext, hasPrevious);
            return; // stale update
        }

        if (null == td) {
            return;
        }

        mNotificationTemplate = new RemoteViews(service.getPackageName(), R.layout.notification_player);

        String trackName = td.getName();
        String artistName = td.getArtistName();
        String albumName = td.getAlbumName();
        Bitmap figureBitmap = null;
        // Types 1 and 2 get different placeholder thumbnails. Any other type leaves the bitmap
        // null, and initLayout then shows the no-art image.
        if (td.getType() == 1) {
            figureBitmap = BitmapFactory.decodeResource(service.getResources(), R.drawable.thumb_sermon_large);
        } else if (td.getType() == 2) {
            figureBitmap = BitmapFactory.decodeResource(service.getResources(), R.drawable.thumb_large);
        }
        initLayout(mNotificationTemplate, false, trackName, artistName, albumName, figureBitmap);
        String appName = service.getString(R.string.app_name);
        // The channel id embeds the localized app name. Creating a channel that already exists
        // with this id does not add a second one, so it is repeated on each build.
        String channelIdStr = "notification_channel_sermonsanywhere_" + appName;
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance shows the notification without sound on API 26 and up; older versions
            // use the builder priority instead.
            NotificationChannel notificationChannel = new NotificationChannel(channelIdStr, appName, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotification = new NotificationCompat.Builder(service, channelIdStr)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContent(mNotificationTemplate).build();

        // The ongoing flag stops the user from swiping the notification away while it is posted.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        updateNotification(mNotificationTemplate, isPlaying, hasNext, hasPrevious);

        // API 16+
        if (Utils.hasJellyBean()) {
            mExpandedView = new RemoteViews(service.getPackageName(), R.layout.notification_player_big);
            mNotification.bigContentView = mExpandedView;
            initLayout(mExpandedView, true, trackName, artistName, albumName, figureBitmap);
            updateNotification(mExpandedView, isPlaying, hasNext, hasPrevious);
        }
        // Posts the notification and keeps the service in the foreground. It comes after
        // bigContentView is set, so the first post already includes the expanded layout.
        service.startForeground(MUSIC_SERVICE, mNotification);
        if (null != imageWorker) {
            if (null == mImageView) {
                mImageView = new FakeRemoteSourceImageView(service, this);
            } else {
                // A new loader is created when the album id differs from the last one requested.
                // The old loader is cancelled, and any late callback from it is dropped by the
                // identity check in onRemoteImageDrawableObtained.
                if (mImageView.getLastId() != td.getAlbumId()) {
                    mImageView.setCanceled();
                    mImageView = new FakeRemoteSourceImageView(service, this);
                }
            }
            // Album type 1 takes precedence over the track type when choosing the loading image.
            // When none of the three cases match, no art is requested and the bitmap set by
            // initLayout stays.
            if (td.getAlbumType() == 1) {
                imageWorker.setLoadingImage(R.drawable.thumb_series_large);
                mImageView.setAlbumId(td.getAlbumId(), imageWorker);
            } else if (td.getType() == 1) {
                imageWorker.setLoadingImage(R.drawable.thumb_sermon_large);
                mImageView.setAlbumId(td.getAlbumId(), imageWorker);
            } else if (td.getType() == 2) {
                imageWorker.setLoadingImage(R.drawable.thumb_large);
                mImageView.setAlbumId(td.getAlbumId(), imageWorker);
            }
        }
        mLastTrack = td;
    }

    /**
     * Updates the notification, considering the current play and next/previous state
     */
    @Override
    public synchronized void updateNotification(boolean isPlaying, boolean hasNext, boolean hasPrevious) {
        // Before buildNotification has produced a notification there is nothing to update, so
        // button changes are ignored.
        if (null == mNotificationManager || null == mNotification) {
            return;
        }
        try {
            if (null != mNotificationTemplate) {
                updateNotification(mNotificationTemplate, isPlaying, hasNext, hasPrevious);
            }
            if (Utils.hasJellyBean() && mExpandedView != null) {
                updateNotification(mExpandedView, isPlaying, hasNext, hasPrevious);
            }
            // The RemoteViews were changed in place, so re-posting under the same id is what makes
            // the changes visible. Any failure is logged rather than thrown to the playback
            // caller.
            mNotificationManager.notify(MUSIC_SERVICE, mNotification);
        } catch (Throwable t) {
            Logger.log(TAG, "updateNotification-state", t);
        }
    }

    /**
     * Cancels a notification
     */
    @Override
    public synchronized void cancelNotification(Service service) {
        if (null == mNotificationManager || null == mNotification) {
            return;
        }
        // Unlike cancel, this removes the notification by id explicitly and does not cancel the
        // image loader. Any result from that loader is then ignored, because mNotification is
        // null.
        mNotificationManager.cancel(MUSIC_SERVICE);
        service.stopForeground(true);
        mNotification = null;
    }

    /**
     * updates the drawable of the controller
     *
     * @param drawable Drawable
     */
    private void updateNotification(Drawable drawable) {
        if (null == mNotificationManager || null == mNotification) {
            return;
        }
        try {
            if (null != mNotificationTemplate) {
                updateNotification(mNotificationTemplate, drawable);
            }
            if (Utils.hasJellyBean() && mExpandedView != null) {
                updateNotification(mExpandedView, drawable);
            }
            mNotificationManager.notify(MUSIC_SERVICE, mNotification);
        } catch (Throwable t) {
            Logger.log(TAG, "updateNotification-drawable", t);
        }
    }

    @Override
    public String getPendingIntentAction() {
        return "ActionNotificationShow";
    }

    @Override
    public Class<?> getPendingIntentActivityClass() {
        return MainActivity.class;
    }

    private void updateNotification(RemoteViews remoteViews, boolean isPlaying, boolean hasNext, boolean hasPrevious) {
        if (isPlaying) {
            remoteViews.setImageViewResource(R.id.button_play, R.drawable.player_pause_black);
            // While playing, the play button shows the pause icon and sends ACTION_PAUSE; while
            // paused, it shows the play icon and sends ACTION_PLAY.
            remoteViews.setOnClickPendingIntent(R.id.button_play, PlaybackManager.getInstance().buildPendingIntent(PlaybackManager.PlaybackRequests.ACTION_PAUSE));
        } else {
            remoteViews.setImageViewResource(R.id.button_play, R.drawable.player_play_black);
            remoteViews.setOnClickPendingIntent(R.id.button_play, PlaybackManager.getInstance().buildPendingIntent(PlaybackManager.PlaybackRequests.ACTION_PLAY));
        }

        if (hasNext) {
            remoteViews.setOnClickPendingIntent(R.id.button_next, PlaybackManager.getInstance().buildPendingIntent(PlaybackManager.PlaybackRequests.ACTION_NEXT));
            remoteViews.setViewVisibility(R.id.button_next, View.VISIBLE);
        } else {
            // GONE removes the button from the layout, so unavailable skip actions take up no
            // space.
            remoteViews.setViewVisibility(R.id.button_next, View.GONE);
        }
        if (hasPrevious) {
            remoteViews.setOnClickPendingIntent(R.id.button_prev, PlaybackManager.getInstance().buildPendingIntent(PlaybackManager.PlaybackRequests.ACTION_PREV));
            remoteViews.setViewVisibility(R.id.button_prev, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.button_prev, View.GONE);
        }
    }

    private void updateNotification(RemoteViews remoteViews, Drawable drawable) {
        // The loaded drawable is turned into a bitmap because RemoteViews offers no setter that
        // takes a Drawable.
        remoteViews.setImageViewBitmap(R.id.notification_image, GuiUtil.drawableToBitmap(drawable));
    }

    private void initLayout(RemoteViews remoteViews, boolean full, final String trackName, final String artistName, final String albumName, final Bitmap figureBitmap) {
        String artistText;
        remoteViews.setTextViewText(R.id.notification_title, trackName);
        if (full) {
            artistText = artistName;
        } else {
            // In the compact layout, artist and album share one text view: "Artist" and "Album"
            // become "Artist - Album". The expanded layout puts the album in its own subtext view.
            artistText = artistName + " - " + albumName;
        }
        remoteViews.setTextViewText(R.id.notification_text, artistText);
        if (full) {
            remoteViews.setTextViewText(R.id.notification_subtext, albumName);
        }
        if (null != figureBitmap) {
            remoteViews.setImageViewBitmap(R.id.notification_image, figureBitmap);
        } else {
            remoteViews.setImageViewResource(R.id.notification_image, R.drawable.albumcover_noart_125);
        }
    }

    /**
     * FakeRemoteSourceImageViewHolder implementation -- receives the obtained drawable.
     * If it does not come from the last image view, that view is set canceled;
     * otherwise the drawable is shown in the notification.
     */

    @Override
    public void onRemoteImageDrawableObtained(final Drawable d, final FakeRemoteSourceImageView holder) {
        if (holder != mImageView) {
            // stale
            holder.setCanceled();
            return;
        }
        // A null drawable leaves the placeholder image in place.
        if (null != d) {
            updateNotification(d);
        }
    }
}
