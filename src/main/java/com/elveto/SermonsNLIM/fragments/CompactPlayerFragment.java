/*
 * Drives a compact player bar showing the current track's name, album and artist text, artwork,
 * elapsed time and duration, plus play/pause, previous, next and skip-forward buttons. It reads
 * state from mPlaybackManager and uses other fields of the base player fragment. onActivityCreated
 * finds the views and then starts the base class's time handler. refreshCurrentTime moves the
 * progress bar and returns how many milliseconds to wait before the next refresh. onResume
 * refreshes the controls, the now-playing info and the queue state. onPlayQueueUpdated switches
 * between an invitation text for an empty queue and the playing controls.
 */
package com.elveto.SermonsNLIM.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.LayoutBasePlayerFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;
import com.elveto.playanywhere_guisupport_v3.views.StateButton;

import java.util.ArrayList;

public class CompactPlayerFragment extends LayoutBasePlayerFragment {

    private static final String TAG = "CompactPlayerFragment";
    private StateButton mPlayButton;
    private StateButton mButtonForewards;
    private StateButton mButtonBackwards;
    private ProgressBar mProgressBar , mProgressBarLoadingTrack;
    private ImageButton mSkipForwardFive;
    private TextView mTextViewSongName;
    private TextView mTextViewArtistAlbumNames;
    private TextView mTextViewTrackCurrentTime;
    private TextView mTextViewTrackDuration;
    private TextView mTextViewInvitation;
    private LinearLayout llControls;
    private LinearLayout llTextArea;
    private SquareRemoteSourceImageView mMediaArt;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v3_home_fragment_compact_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first, because refreshCurrentTime and the update methods use the
        // views it finds; it relies on getView, which exists only after onCreateView.
        initViews();
        initializeTimeHandlerToRefresh();
    }

    @Override
    protected int getImageViewWorkerBitmapSize() {
        // Artwork is loaded at the list item height, in pixels.
        return getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_height);
    }

    @Override
    protected BitmapCache getBitmapCache() {
        return mBitmapCacheProvider.getCompactPlayerFragmentAlbumArtCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Controls come first, then the track info, then the empty-queue check, which may hide the
        // controls again.
        updatePlaybackControls();
        updateNowPlayingInfo();
        updateOnQueueChanged(false);
        Logger.log(TAG, "onResume");
    }

    @Override
    public void updateOnQueueChanged(boolean reachedNewEnd) {
        Logger.log(TAG, "updateOnQueueChanged");
        ArrayList<Itemable> playQueue = mPlaybackManager.getQueueList();
        // A null queue and an empty queue are both treated as empty.
        final boolean isPlayQueueEmpty = (playQueue == null || playQueue.isEmpty());

        onPlayQueueUpdated(isPlayQueueEmpty);
    }

    @Override
    protected void updateNowPlayingInfo() {
        if (mPlaybackManager.isEmptyQueueList()) {
            mPlayerFragmentsHolder.onPlayQueueEmpty();
            onPlayQueueUpdated(true);
            return;
        }

        TrackDisplay currentTrack = (TrackDisplay) mPlaybackManager.getCurrentTrack();
        // With no current track the method returns and leaves the last shown text and artwork in
        // place.
        if (currentTrack == null) {
            return;
        }


        onPlayQueueUpdated(false);

        if (mPlayerFragmentsHolder != null) {
            mPlayerFragmentsHolder.onPlayerDataAvailable();
        }
        mTextViewSongName.setText(currentTrack.getName());
        // The format string receives the album name first and the artist name second.
        String artistAndAlbumText = getString(R.string.compact_player_artist_album_text, currentTrack.getAlbumName(), currentTrack.getArtistName());
        mTextViewArtistAlbumNames.setText(artistAndAlbumText);

        // Offline media is fully cached
        if(currentTrack.isPlayableOffline()){
            // A track that can play offline is recorded as fully cached in the base class's
            // mPercentCached.
            mPercentCached = 100;
        }

        // Album type 1 is checked before track type 1 or 2, and each sets a different placeholder
        // image; any other combination leaves the artwork unchanged.
        if(currentTrack.getAlbumType() == 1){
            mImageWorker.setLoadingImage(R.drawable.thumb_series_large);
            mMediaArt.setAlbumId(currentTrack.getAlbumId(), mImageWorker);
        } else if (currentTrack.getType() == 1) {
            //Set the sermon image as temporary image holder (no org image)
            mImageWorker.setLoadingImage(R.drawable.thumb_sermon_large);
            mMediaArt.setAlbumId(currentTrack.getAlbumId(), mImageWorker);
        } else if (currentTrack.getType() == 2) {
            mImageWorker.setLoadingImage(R.drawable.thumb_large);
            mMediaArt.setAlbumId(currentTrack.getAlbumId(), mImageWorker);
        }

        if (mPlaybackManager.getDuration() > 0) {
            // Duration is in milliseconds and is shown in seconds; for example 185000 ms becomes
            // 185.
            mTextViewTrackDuration.setText(GuiUtil.makeTimeString(getActivity(), mPlaybackManager.getDuration() / 1000));
        } else {
            mTextViewTrackDuration.setText(getString(R.string.no_duration));
        }
    }

    @Override
    protected void updatePlaybackControls() {
        // State 0 uses the first drawable set in initViews: the stop image while playing, and the
        // enabled selectors when a previous or next track exists.
        mPlayButton.updateToState(mPlaybackManager.isPlaying() ? 0 : 1);
        mButtonBackwards.updateToState(mPlaybackManager.hasPrevious() ? 0 : 1);
        mButtonForewards.updateToState(mPlaybackManager.hasNext() ? 0 : 1);

        llControls.setVisibility(mPlaybackManager.isEmptyQueueList() ? View.GONE : View.VISIBLE);
        llTextArea.setVisibility(mPlaybackManager.isEmptyQueueList() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void updateOnCampaignInit(){
        //no op
    }

    @Override
    protected void displayLoading()
    {
        mProgressBarLoadingTrack.setVisibility(View.VISIBLE);
    }

    @Override
    protected void removeLoading(){
        mProgressBarLoadingTrack.setVisibility(View.GONE);
    }

    /**
     * Returns the delay in milliseconds before the next refresh. It returns 500 when the playback
     * service is not bound or when any exception is thrown.
     */
    @Override
    protected long refreshCurrentTime() {
        if (!mPlaybackManager.isServiceBound()) {
            return 500;
        }

        try {

            long position = mPlaybackManager.getCurrentPlayingPosition();
            long duration = mPlaybackManager.getDuration();
            // The bar and time text are filled only when not loading, the queue is not empty, the
            // position is not negative and the duration is positive; otherwise both texts show
            // no_duration and the bars are reset to 0.
            if (!mPlaybackManager.isLoading() && !mPlaybackManager.isEmptyQueueList() && position >= 0 && duration > 0) {

                duration = fixDurationIfNeeded(mPlaybackManager.getCurrentTrack(), duration);
                refreshCurrentTimeText(position, duration);

                // Scaled to the bar's 0–1000 range. For example, 30000 ms of 120000 ms gives
                // 1000*30000/120000 = 250.
                int progressPosition = (int) (1000L * position / duration);
                mProgressBar.setProgress(progressPosition);

                if (!mPlaybackManager.isPlaying()) {
                    // blink the current time while paused
                    int visibility = mTextViewTrackCurrentTime.getVisibility();
                    // While paused, each call flips the time text's visibility and returns 500 ms,
                    // so the text blinks on and off once a second.
                    mTextViewTrackCurrentTime.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    return 500;
                } else {
                    mTextViewTrackCurrentTime.setVisibility(View.VISIBLE);
                }
            } else {
                mTextViewTrackCurrentTime.setText(getString(R.string.no_duration));
                mTextViewTrackDuration.setText(getString(R.string.no_duration));
                if (mProgressBar.getProgress() != 0) {
                    mProgressBar.setProgress(0);
                }
                if (mProgressBar.getSecondaryProgress() != 0) {
                    mProgressBar.setSecondaryProgress(0);
                }
            }

            //calculate the number of milliseconds until the next full second, so
            // the counter can be updated at just the right time
            long remaining = 1000 - (position % 1000);

            //approximate how often we would need to refresh the slider to
            //move it smoothly
            int width = mProgressBar.getWidth();
            // A width of 0 means the bar has not been laid out yet; 320 is used instead, which
            // also keeps the division below from dividing by zero.
            if (width == 0) {
                width = 320;
            }
            // Milliseconds per pixel of the bar. For example, 240000 ms over 320 px gives 750; at
            // position 12300 the next second is 700 ms away, so 700 is returned.
            long smoothRefreshTime = duration / width;

            if (smoothRefreshTime > remaining) {
                return remaining;
            }

            // The delay is never below 20 ms. For example, a 3000 ms track gives 3000/320 = 9, so
            // 20 is used; a duration of 0 gives 0, and 20 is used as well.
            if (smoothRefreshTime < 20) {
                return 20;
            }

            return smoothRefreshTime;
        } catch (Exception e) {
            return 500;
        }
    }

    private void initViews() {
        View rootView = getView();
        llControls = (LinearLayout) rootView.findViewById(R.id.compact_container_playing_controls);
        llTextArea = (LinearLayout) rootView.findViewById(R.id.text_area);


        mMediaArt = (SquareRemoteSourceImageView) rootView.findViewById(R.id.compact_player_album_art);
        mTextViewSongName = (TextView) rootView.findViewById(R.id.compact_player_title);
        mTextViewArtistAlbumNames = (TextView) rootView.findViewById(R.id.compact_player_album_artist_name);
        mTextViewTrackDuration = (TextView) rootView.findViewById(R.id.music_nowplaying_playing_progress_song_length);
        mTextViewTrackCurrentTime = (TextView) rootView.findViewById(R.id.music_nowplaying_playing_progress_current_time);
        mTextViewInvitation = (TextView) rootView.findViewById(R.id.invitation);

        mButtonBackwards = (StateButton) rootView.findViewById(R.id.compact_playing_controls_button_backwards);
        mButtonForewards = (StateButton) rootView.findViewById(R.id.compact_playing_controls_button_forwards);
        mPlayButton = (StateButton) rootView.findViewById(R.id.compact_playing_controls_button_playpause);
        mSkipForwardFive = (ImageButton) rootView.findViewById(R.id.compact_playing_skip_five_forward);

        // Index 0 is the active or enabled drawable and index 1 the play or off drawable, matching
        // the 0/1 states passed to updateToState.
        mPlayButton.setStateDrawables(new int[]{R.drawable.playbar_btn_stop, R.drawable.playbar_btn_play});
        mButtonForewards.setStateDrawables(new int[]{R.drawable.nowplaying_player_ff_selector, R.drawable.player_ff_off});
        mButtonBackwards.setStateDrawables(new int[]{R.drawable.nowplaying_player_frw_selector, R.drawable.player_frw_off});

        // All four buttons send their clicks to this fragment's own OnClickListener.
        mPlayButton.setOnClickListener(this);
        mButtonBackwards.setOnClickListener(this);
        mButtonForewards.setOnClickListener(this);
        mSkipForwardFive.setOnClickListener(this);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.music_nowplaying_playing_progressbar);
        // A max of 1000 gives the per-mille resolution used by refreshCurrentTime and
        // updateDownloadProgress.
        mProgressBar.setMax(1000);

        mProgressBarLoadingTrack = (ProgressBar) rootView.findViewById(R.id.music_nowplaying_playing_progressbar_loading_track);

        // Sets the loading indicator from the current playback state when the views are first
        // bound.
        if (mPlaybackManager.isLoading()) {
            mProgressBarLoadingTrack.setVisibility(View.VISIBLE);
        } else {
            mProgressBarLoadingTrack.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateDownloadProgress(int percentDownloaded) {
        // Turns a percentage into the bar's scale. For example, 40% gives 1000 * 0.40 = 400 as the
        // secondary progress.
        int progressPercent = (int)(mProgressBar.getMax() * ((double)percentDownloaded / 100));
        mProgressBar.setSecondaryProgress(progressPercent);
    }

    /**
     * this method updates the text for the current track Elapsed time
     * @param currentTime is current playing time
     * @param duration is current track duration,
     * is used to avoid cases where slightly bigger duration is set comparing to current time
     */
    private void refreshCurrentTimeText(long currentTime, long duration) {
        // For example, currentTime 126200 and duration 125900 give min(126, 125) = 125 seconds.
        long currentTimeInSeconds = Math.min(currentTime/1000, duration/1000);
        mTextViewTrackCurrentTime.setText(GuiUtil.makeTimeString(getActivity(), currentTimeInSeconds));
    }

    /**
     * When the queue is empty, this clears the time texts and the progress, shows the invitation
     * and sets the no-art cover. When it is not empty, it only shows the controls and hides the
     * invitation, and updateNowPlayingInfo fills in the text.
     */
    private void onPlayQueueUpdated(boolean isEmpty){
        if (isEmpty) {
            mTextViewTrackCurrentTime.setText(R.string.no_duration);
            mTextViewTrackDuration.setText(R.string.no_duration);
            mProgressBar.setProgress(0);
        }

        llControls.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        llTextArea.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mTextViewInvitation.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (isEmpty) {
            mMediaArt.setImageDrawable(getResources().getDrawable(R.drawable.albumcover_noart), true);
        }
    }
}
