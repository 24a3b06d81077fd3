/*
 * Shows a compact now-playing strip for one item: its album art, a title, a combined album and
 * artist subtitle, and a progress bar while a track is loading. The item and image worker must be
 * handed in through setData before onActivityCreated runs, because that is where the views are
 * filled. onCreateView finds the views and sets the first loading state, and onActivityCreated
 * binds the item and sizes the text area. A tap on the art asks the host activity to open its
 * sliding drawer, and the other update hooks of the base class are left empty.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.LayoutBasePlayerFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.PlayingFragmentsHolder;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;

public class CompactPlayerPageFragment extends LayoutBasePlayerFragment {

    private static final String TAG = "CompactPlayerPageFragment";

    /**
     * Host activity, cast in onAttach; it receives the request to open the sliding drawer when the
     * album art is tapped.
     */
    protected PlayingFragmentsHolder mPlayerFragmentsHolder;

    /**
     * Item to display; only a TrackDisplay is rendered, so any other type or null leaves the
     * layout's default texts and art.
     */
    private Itemable mItem;

    private ImageWorker mImageWorker;

    private LinearLayout llTitles;
    private SquareRemoteSourceImageView mAlbumArt;
    private TextView mTitle;
    private TextView mSubtitle;
    private ProgressBar mProgressBarLoadingTrack;

    /**
     * Must be called before onActivityCreated, otherwise mItem is still null there and nothing is
     * bound to the views.
     */
    public void setData(Itemable item, ImageWorker worker) {
        this.mItem = item;
        this.mImageWorker = worker;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement PlayingFragmentsHolder, the exception is only logged
        // and the holder stays null, so the art click listener has no target.
        try {
            mPlayerFragmentsHolder = (PlayingFragmentsHolder) activity;

        } catch (ClassCastException e) {
            // Don't interact with the UI from here, just log
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_compact_player_page, container, false);

        mAlbumArt = (SquareRemoteSourceImageView) v.findViewById(R.id.album_art);
        mTitle = (TextView) v.findViewById(R.id.title);
        mSubtitle = (TextView) v.findViewById(R.id.album_artist_name);
        llTitles = (LinearLayout) v.findViewById(R.id.text_area);
        mProgressBarLoadingTrack = (ProgressBar) v.findViewById(R.id.music_nowplaying_playing_progressbar_loading_track);

        // Reads the inherited playback manager so a page created while a track is loading starts
        // with the spinner visible instead of waiting for the next update.
        if (mPlaybackManager.isLoading()) {
            displayLoading();
        } else {
            removeLoading();
        }

        mAlbumArt.setClickable(true);
        mAlbumArt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPlayerFragmentsHolder.onPlayerWantsSlidingDrawerOpened();
            }

        });

        return v;
    }

    @Override
    protected void displayLoading() {
        mProgressBarLoadingTrack.setVisibility(View.VISIBLE);
    }

    @Override
    protected void removeLoading() {
        mProgressBarLoadingTrack.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // instanceof is false for null, so an item that was never set simply skips this block.
        if (mItem instanceof TrackDisplay) {
            mAlbumArt.setAlbumId(((TrackDisplay) mItem).getAlbumId(), mImageWorker);

            mTitle.setText(mItem.getName());

            // The format string receives the album name first and the artist name second; their
            // order in the shown text comes from the string resource.
            String subTitle = getString(R.string.compact_player_artist_album_text, ((TrackDisplay) mItem)
                    .getAlbumName(), ((TrackDisplay) mItem).getArtistName());
            mSubtitle.setText(subTitle);
        }

        // update the right margin of the info texts based on the button width
        Drawable drawable = getResources().getDrawable(R.drawable.playbar_btn_stop);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llTitles.getLayoutParams();
        // Reserves room on the right for the stop button: for example a 16 px internal margin plus
        // a 48 px wide stop drawable gives a 64 px right margin, so the titles end before the
        // button.
        int rightMargin = getResources().getDimensionPixelOffset(R.dimen.compact_player_internal_margin_hor)
                + drawable.getIntrinsicWidth();
        // Left, top and bottom margins are copied from the existing params so only the right
        // margin changes.
        params.setMargins(params.leftMargin, params.topMargin, rightMargin, params.bottomMargin);
        llTitles.setLayoutParams(params);
    }

    @Override
    protected void updateOnCampaignInit() {
    }

    @Override
    protected void updatePlaybackControls() {
    }

    @Override
    protected void updateNowPlayingInfo() {
    }

    @Override
    protected long refreshCurrentTime() {
        // This page tracks no elapsed time, so it reports zero on every call.
        return 0L;
    }

    @Override
    protected void updateDownloadProgress(int percent) {
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void updateOnQueueChanged(boolean fInitialOpen) {
    }
}
