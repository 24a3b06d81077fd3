/*
 * Plays a Message's linked video in a VideoView, with a MediaController anchored to the video box
 * and the message subtitle shown below. onActivityCreated sets the video path and shows a spinner,
 * which the prepared or error listener hides, and playback starts as soon as the video is
 * prepared. onResume pauses the shared PlaybackManager when it has queued items.
 * onConfigurationChanged switches between a full-screen landscape layout and a fixed-size portrait
 * layout, and also toggles the inherited mButton and the subtitle.
 */
package com.elveto.SermonsNLIM.fragments.message;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

public class VideoMessageFragment extends BaseMessageFragment {

    // ------------------------------------------------------------------------------------------------
    // -- Private Constants
    // ------------------------------------------------------------------------------------------------

    private static final String TAG = "VideoMessageFragment";

    // ------------------------------------------------------------------------------------------
    // -- Private Instance Variables
    // ------------------------------------------------------------------------------------------

    private VideoView videoView;
    private ProgressBar progressBar;
    private RelativeLayout videoBox;
    private TextView mMessageSubtitle;

    // ------------------------------------------------------------------------------------------
    // -- Factory Methods
    // ------------------------------------------------------------------------------------------

    public static VideoMessageFragment newInstance(Message message) {
        Bundle b = new Bundle();
        b.putParcelable("CONTENT_ITEM", message);
        VideoMessageFragment f = new VideoMessageFragment();
        f.setArguments(b);
        return f;
    }


    // ------------------------------------------------------------------------------------------
    // -- Fragment Methods
    // ------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        videoView = (VideoView) rootView.findViewById(R.id.inbox_video_player);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress);
        videoBox = (RelativeLayout) rootView.findViewById(R.id.video_box);
        // The subtitle reuses the message_body id, the same id MessageFragment uses for its body
        // text.
        mMessageSubtitle = (TextView) rootView.findViewById(R.id.message_body);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a contentItem nothing is loaded, and the spinner keeps whatever visibility the
        // layout gave it.
        if (null == contentItem) {
            return;
        }
        mMessageSubtitle.setText(contentItem.getSubtitle());
        progressBar.setVisibility(View.VISIBLE);
        // Preparation happens asynchronously, so the prepared and error listeners registered below
        // still receive the outcome of this source.
        videoView.setVideoPath(contentItem.getLinkUri());

        MediaController mediaController = new MediaController(getActivity());
        // Anchoring to videoBox places the playback controls over the video area rather than over
        // the whole screen.
        mediaController.setAnchorView(videoBox);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    progressBar.setVisibility(View.GONE);
                    // Returning false marks the error as unhandled, so VideoView's default error
                    // handling still runs after the spinner is hidden.
                    return false;
                }
           });
    }

    @Override
    public void onResume(){
    	super.onResume();
    	   PlaybackManager playbackManager = PlaybackManager.getInstance();
	        // A null manager or an empty queue is skipped. Otherwise the shared playback is paused
	        // every time this fragment resumes, so it does not play over the video.
	        if (null != playbackManager && !playbackManager.isEmptyQueueList()) {
	            playbackManager.pause();
	        }
    }

    public void setLandscapeView() {
        mButton.setVisibility(View.GONE);
        mMessageSubtitle.setVisibility(View.GONE);
        // MATCH_PARENT in both directions, plus alignment to all four parent edges, makes the
        // video fill its parent. These new params replace any rules from the layout file.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        videoView.setLayoutParams(params);
    }

    public void setPortraitView() {
        // INVISIBLE rather than GONE keeps the button's space when the message has no action name;
        // this line also makes the subtitle visible again.
        mButton.setVisibility(TextUtils.isEmpty(contentItem.getActionName()) ? View.INVISIBLE : View.VISIBLE);        mMessageSubtitle.setVisibility(View.VISIBLE);
        float scale = getActivity().getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (400 * scale + 0.5f), (int) (200 * scale + 0.5f));
        videoView.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Android calls this only when the hosting activity handles configuration changes itself.
        // Any orientation other than landscape or portrait leaves the layout as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeView();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitView();
        }
    }

    @Override
    protected int layoutToInflate() {
        return R.layout.v3_message_video_fragment;
    }

    @Override
    protected void onRefresh() {
    }

}
