/*
 * Plays one media item's video inside a fragment. Most streams run through an ExoPlayer with an
 * HLS renderer on a surface view. When the item's stream content type is "text/html", it uses the
 * embedded YouTube player if a recent enough YouTube app is installed, or else loads the page in a
 * WebView. If the item has no stream URL yet, a background task fetches it, writes it into the
 * item and calls preparePlayer again. releasePlayer and preparePlayer share playerPosition, so
 * playback resumes where onPause stopped it. One PlayEvent per playback is reported to
 * EventManager when the video ends or the user backs out.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnFragmentRequestsListener;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.dao.MediaItemAssociation;
import com.elveto.playanywhere_backend_v3.dao.MediaKinds;
import com.elveto.playanywhere_backend_v3.dao.MediaProperty;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.events.EventUtils;
import com.elveto.playanywhere_backend_v3.events.MediaEvent;
import com.elveto.playanywhere_backend_v3.events.PlayEvent;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.VideoArtWorker;
import com.elveto.playanywhere_backend_v3.logic.playback.music.PlaybackUtil;
import com.elveto.playanywhere_backend_v3.logic.playback.video.EventLogger;
import com.elveto.playanywhere_backend_v3.logic.playback.video.FilmExoPlayer;
import com.elveto.playanywhere_backend_v3.logic.playback.video.HlsRendererBuilder;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActivityEventsListener;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemShareListener;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fragment which plays a movie with exoplayer
 */
public class FilmPlayerFragment extends Fragment implements OnActivityEventsListener, View.OnClickListener,
        FilmExoPlayer.Listener,
        AudioCapabilitiesReceiver.Listener,
        SurfaceHolder.Callback, FilmExoPlayer.TextListener,
        FilmExoPlayer.Id3MetadataListener {

    private static final String TAG = "FilmPlayerFragment";

    public static final boolean DEBUG = false;

    /**
     * Bundle key under which newInstance stores the MediaItem and onAttach reads it back.
     */
    protected static final String KEY_ITEM = "CONTENT_ITEM";

    /**
     * Stream content type that sends preparePlayer down the YouTube/WebView branch instead of
     * ExoPlayer.
     */
    private static final String YOUTUBE_CONTENT_TYPE = "text/html";

    /**
     * Created in onActivityCreated and handed to the shutter view to load the item's art, sized by
     * getImageViewWorkerBitmapSize.
     */
    protected VideoArtWorker mImageWorker;
    /**
     * The item being played; the fetch task writes the stream URL and content type into this same
     * object, which is how preparePlayer sees them afterwards.
     */
    private MediaItem mContentItem;

    /**
     * Host callbacks are cast in order in onAttach, so if one cast fails, it and any later ones
     * stay null; every use checks for null first.
     */
    private FilmPlayerFragmentHolder filmPlayerFragmentHolder;
    private OnFragmentRequestsListener fragmentRequestsListener;
    private OnInventoryItemShareListener shareListener;

    private View rootView;
    /**
     * Shows the item's art over the video area until onVideoSizeChanged hides it, and is shown
     * again in onPause.
     */
    private RemoteSourceImageView shutterView;
    private View videoView;
    private View controlsView;
    private View topView;
    private View descriptionView;
    private VideoSurfaceView surfaceView;
    private WebView webView;
    private TextView tvDescription;

    /**
     * Player Controls
     */
    private View swchToAudioView;
    private ImageButton imbutPlay;
    private ImageButton imbutPause;
    private ImageView ivSwitchToAudio;
    private ImageButton imbutShare;

    /**
     * Built together with the ExoPlayer in preparePlayer and never cleared, so it is null until
     * the first ExoPlayer preparation; every user checks it.
     */
    private MediaController mediaController;

    /**
     * Player
     */
    private boolean playerNeedsPrepare;

    /**
     * Null until preparePlayer builds it and again after releasePlayer; only those two methods
     * change it.
     */
    private FilmExoPlayer player;
    /**
     * Position in milliseconds saved by releasePlayer and passed to seekTo when a new player is
     * built, so a pause/resume cycle continues from the same spot.
     */
    private long playerPosition;

    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    /**
     * Last value reported by the receiver; it is passed into the HLS renderer builder and compared
     * in onAudioCapabilitiesChanged to detect a real change.
     */
    private AudioCapabilities audioCapabilities;
    private EventLogger eventLogger;

    /**
     * Current play event
     */
    private PlayEvent mCurrentPlayEvent;

    /**
     * Async Task to start to fetch stream url
     */
    private AsyncTask<Void, ?, ?> runningTask;

    /**
     * Soundtrack for the switch-to-audio button; it stays null when the item has none, and the
     * button then only shows a toast.
     */
    private TrackDisplay mAssociatedTrack;

    /**
     * The container, view and callback below hold a full-screen view the web page asks for;
     * mCustomView is non-null only while that view is showing.
     */
    private FrameLayout customViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * You tube Player
     */
    private YouTubePlayer mYouTubePlayer;


    /**
     * Constructor
     */
    public FilmPlayerFragment() {}

    /**
     * Puts the item into the fragment arguments rather than a field, so it is still there when the
     * platform recreates the fragment from its arguments.
     */
    public static FilmPlayerFragment newInstance(MediaItem item) {

        Bundle args = new Bundle();
        args.putParcelable(KEY_ITEM, item);

        FilmPlayerFragment fragment = new FilmPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the item from the arguments, then casts the host activity to the three callback
     * interfaces; a host missing one is logged, not rejected.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        mContentItem = args.getParcelable(KEY_ITEM);
        super.onAttach(activity);
        try {
            shareListener = (OnInventoryItemShareListener) activity;
            fragmentRequestsListener = (OnFragmentRequestsListener) activity;
            filmPlayerFragmentHolder = (FilmPlayerFragmentHolder) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }
    }


    /**
     * Only inflates the layout, looks up views and registers this fragment as the surface
     * callback; onActivityCreated relies on these fields being set and does the wiring.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.v3_film_playback, container, false);
        customViewContainer = (FrameLayout) v.findViewById(R.id.customViewContainer);

        rootView = v.findViewById(R.id.root);
        shutterView = (RemoteSourceImageView) v.findViewById(R.id.shutter);
        videoView = v.findViewById(R.id.video_rect);
        controlsView = v.findViewById(R.id.controls_area);
        topView = v.findViewById(R.id.top_area);
        descriptionView = v.findViewById(R.id.bottom_area);

        surfaceView = (VideoSurfaceView) v.findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        webView = (WebView) v.findViewById(R.id.web_view);

        swchToAudioView = v.findViewById(R.id.switchtoaudio_area);

        imbutPlay = (ImageButton) v.findViewById(R.id.btn_play);
        imbutPause = (ImageButton) v.findViewById(R.id.btn_pause);
        imbutShare = (ImageButton) v.findViewById(R.id.btn_share);
        tvDescription = (TextView) v.findViewById(R.id.description);

        ivSwitchToAudio = (ImageView) v.findViewById(R.id.btn_switchtoaudio);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker's target size is the shorter display side, and it shares the album-art cache
        // from CacheManager.
        mImageWorker = new VideoArtWorker(getActivity(), getImageViewWorkerBitmapSize());
        mImageWorker.addBitmapCache(CacheManager.getInstance().getAlbumArtCache());

        // A press toggles the controls and a release is turned into performClick; returning true
        // consumes every touch on the root.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsVisibility();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // Only the media play/pause key is handled, and only once the MediaController exists;
        // other keys fall through.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    return mediaController != null && mediaController.dispatchKeyEvent(event);
                }

                return false;
            }
        });

        // Created here but registered only in onResume and unregistered in onPause, so capability
        // callbacks arrive only while the fragment is resumed.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getActivity(), this);

        shutterView.setVisibility(View.VISIBLE);

        controlsView.setVisibility(View.VISIBLE);
        imbutPlay.setOnClickListener(this);
        imbutPause.setOnClickListener(this);
        imbutShare.setOnClickListener(this);

        topView.setVisibility(View.GONE);

        // The description text comes from the item's "description" property; without it the text
        // view keeps its layout default.
        MediaProperty description = QueryManager.getInstance().getMediaPropertyOfMediaItemByName(mContentItem,
                "description");
        if (description != null) {
            tvDescription.setText(description.getValue());
        }

        // A "soundtrack" association links this video to an audio track; when found, it is kept
        // for the switch-to-audio button and the button icon changes to its "on" drawable.
        MediaItemAssociation soundtrackAssociation = QueryManager.getInstance()
                .getMediaAssociationOfMediaItemByName(mContentItem, "soundtrack");
        if (soundtrackAssociation != null) {
            long associatedMediaId = soundtrackAssociation.getMediaIdAssociatedBy(mContentItem.getPrimaryId(), mContentItem.getKindId());
            // -1 means the association names no media on the other side for this item's id and
            // kind.
            if (associatedMediaId != -1) {
                ArrayList<Itemable> displays = QueryManager.getInstance().getTracksDisplayByIds(new long[]{associatedMediaId});
                if (displays != null && !displays.isEmpty()) {
                    mAssociatedTrack = (TrackDisplay) displays.get(0);
                    ivSwitchToAudio.setImageDrawable(getResources().getDrawable(R.drawable.btn_switchtoaudio_on));
                }
            }
        }
        swchToAudioView.setClickable(true);
        swchToAudioView.setOnClickListener(this);

        descriptionView.setVisibility(View.VISIBLE);
        shutterView.setAlbumId(mContentItem.getPrimaryId(), mImageWorker);

        // JavaScript is on and the wide viewport with overview mode fits embedded video pages to
        // the view; zoom controls stay hidden.
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);

        settings.setDisplayZoomControls(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setWebChromeClient(new myWebChromeClient());
        webView.setWebViewClient(new Client());

        // Reports that this item was opened, stamped with the persisted timestamp; this is
        // separate from the play event sent when playback ends.
        EventManager.getInstance().reportEvent(new MediaEvent(String.valueOf(mContentItem.getPrimaryId()),
                MediaKinds.translateKindIdToMediaKind(mContentItem.getKindId()),
                MediaEvent.EventType.open, PersistentConfiguration.getInstance().getTimeStamp()), true);
    }


    /**
     * Uses the shorter display side, e.g. 1080x1920 gives 1080, so art fits either orientation.
     */
    protected int getImageViewWorkerBitmapSize() {
        int maxSize = Math.min(GuiUtil.getDisplayWidth(getActivity()), GuiUtil.getDisplayHeight(getActivity()));
        return maxSize;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pauses any queued audio playback before the video may start, so the two do not play
        // together.
        PlaybackManager pbManager = PlaybackManager.getInstance();
        if (pbManager != null && !pbManager.isEmptyQueueList()) {
            pbManager.pause();
        }

        // Registering here makes the receiver report the current capabilities, which can rebuild
        // the player through onAudioCapabilitiesChanged.
        audioCapabilitiesReceiver.register();
        webView.onResume();

        // With no holder, or when it declines auto-start, the user starts playback with the play
        // button.
        if (filmPlayerFragmentHolder != null) {
            // start play/stop movie automatically only when it's necessary to
            if (filmPlayerFragmentHolder.shouldAutoStartPlayback()) {
                if (!togglePlayPauseIfReady()) {
                    preparePlayer();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing stores the position in playerPosition, so the next preparePlayer builds a new
        // player at the same spot.
        releasePlayer();
        audioCapabilitiesReceiver.unregister();
        shutterView.setVisibility(View.VISIBLE);
        controlsView.setVisibility(View.VISIBLE);

        // Calls WebView.onPause through reflection; any reflection failure is ignored, and the web
        // view is then left running.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and cancels any running URL fetch so it cannot call preparePlayer
        // after destruction.
        super.onDestroy();
        releasePlayer();
        cancelTask();
    }

    /**
     * The player is rebuilt only when it exists and the new capabilities differ from the stored
     * ones; the rebuild resumes at the saved position with a renderer built for the new
     * capabilities.
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        this.audioCapabilities = audioCapabilities;
        if (player != null && audioCapabilitiesChanged) {
            releasePlayer();
            preparePlayer();
        }
    }

    /**
     * Reports an unfinished play event when the user backs out; with no current event, nothing is
     * sent.
     */
    @Override
    public void onBackKeyPressed() {
        if (mCurrentPlayEvent != null) {
            mCurrentPlayEvent.setCompletePlay(false);
            // For ExoPlayer the watched length is the live position, or the saved one after
            // release, in whole seconds, e.g. 125400 ms gives 125.
            if (playerPosition > 0 || (player != null && player.getCurrentPosition() > 0)) {

                mCurrentPlayEvent.setDuration((int) ((player != null ? player.getCurrentPosition() : playerPosition) / 1000));

            } else if (mYouTubePlayer != null && mYouTubePlayer.getDurationMillis() > 0) {

                // For the YouTube player, the full video length is recorded instead of the
                // position reached.
                mCurrentPlayEvent.setDuration(mYouTubePlayer.getDurationMillis() / 1000);

            }

            // A copy is reported and the current event cleared, so onStateChanged or onVideoEnded
            // cannot report it again.
            EventManager.getInstance().reportEvent(mCurrentPlayEvent.getNewInstance(), true);
            mCurrentPlayEvent = null;
        }
    }

    /**
     * Check if the player is ready.
     *
     * @return true if toggle occurs, false otherwise
     */
    private boolean togglePlayPauseIfReady() {
        // Toggles only when an ExoPlayer is ready and its controller exists, sending a play/pause
        // key; the return value is the controller's dispatch result.
        if (null != player && player.getPlaybackState() == ExoPlayer.STATE_READY && null != mediaController) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            return mediaController.dispatchKeyEvent(event);
        }

        return false;
    }

    /**
     * Play toggles a ready player or else prepares one; pause only toggles, so it does nothing
     * before the player is ready.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play: {
                if (!togglePlayPauseIfReady()) {
                    preparePlayer();
                }
            }
            break;
            case R.id.btn_pause: {
                togglePlayPauseIfReady();
            }
            break;
            case R.id.btn_share:
                if (shareListener != null) {
                    shareListener.onInventoryItemRequestToShare(mContentItem);
                }
                break;
            case R.id.switchtoaudio_area:

                // Stops the controller first so the video does not keep playing, then asks the
                // host to swap this item for the soundtrack.
                if (mAssociatedTrack != null) {
                    if (mediaController != null) {
                        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
                        mediaController.dispatchKeyEvent(event);
                    }

                    if (fragmentRequestsListener != null) {
                        fragmentRequestsListener.onRequestToChangeMedia(mContentItem, mAssociatedTrack);
                    }
                } else {
                    ToastManager.getInstance().displayShortToastMessage(R.string.no_associated_media_to_play);
                }
                break;
        }
    }


    /**
     * Keeps the controls in step with the player: hidden while playing, shown when paused,
     * buffered-ready without play, or ended.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {

        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls(true);
        }

        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                if (playWhenReady) {
                    hideControls();
                } else {
                    showControls(true);
                }
                break;
            case ExoPlayer.STATE_ENDED:
                // On the end of playback the event is marked complete with the full duration in
                // seconds, reported once and cleared.
                if (player != null && mCurrentPlayEvent != null) {
                    mCurrentPlayEvent.setCompletePlay(true);
                    mCurrentPlayEvent.setDuration((int) (player.getDuration() / 1000));

                    EventManager.getInstance().reportEvent(mCurrentPlayEvent.getNewInstance(), true);

                    mCurrentPlayEvent = null;
                }
                break;
        }
    }

    /**
     * Flags the player for re-preparation, so the next play press calls prepare again on the same
     * player instead of building a new one.
     */
    @Override
    public void onError(Exception e) {
        Logger.log(TAG, "onError", e);
        playerNeedsPrepare = true;

        showControls(true);

        // Picks the message by connectivity: offline gives the no-connection toast, otherwise a
        // generic connection error.
        if (!Utils.isDeviceOnline()) {
            ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
        } else {
            ToastManager.getInstance().displayShortToastMessage(R.string.err_connection);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        if (shutterView == null || surfaceView == null) {
            return;
        }

        // While the WebView branch is active, the surface is hidden, so size reports are ignored
        // and the shutter stays as set.
        if (webView.getVisibility() == View.VISIBLE) {
            return;
        }

        shutterView.setVisibility(View.GONE);
        // Aspect ratio is width times pixel aspect over height, e.g. 1280x720 at 1.0 gives about
        // 1.78; a zero height falls back to 1 to avoid dividing by zero.
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        surfaceView.setVideoWidthHeightRatio(aspectRatio);
    }


    private void toggleControlsVisibility() {

        // Controls belong to ExoPlayer playback only; with the WebView showing, taps do nothing
        // here.
        if (webView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Counts the controls as visible if either the custom area or the MediaController is
        // showing, and hides both together.
        if (controlsView.getVisibility() == View.VISIBLE || (mediaController != null && mediaController.isShowing())) {
            if (mediaController != null) {
                mediaController.hide();
            }
            hideControls();
        } else {
            showControls(true);
        }
    }

    // Internal methods
    private void showControls(boolean bFromNavigator) {

        // Same WebView guard as toggleControlsVisibility, so showing controls cannot cover a web
        // page.
        if (webView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Only callers passing true also pop up the system MediaController; the custom control
        // area is shown either way.
        if (bFromNavigator) {
            showMediaController();
        }
        controlsView.setVisibility(View.VISIBLE);
        // Pause is offered only while the player is ready and set to play; in every other state,
        // including no player, play is offered.
        if (player != null && player.getPlaybackState() == ExoPlayer.STATE_READY && player.getPlayWhenReady()) {
            imbutPause.setVisibility(View.VISIBLE);
            imbutPlay.setVisibility(View.GONE);
        } else {
            imbutPause.setVisibility(View.GONE);
            imbutPlay.setVisibility(View.VISIBLE);
        }
    }

    private void showMediaController() {
        if (mediaController != null) {
            // A timeout of 0 keeps the controller visible until hide is called.
            mediaController.show(0);
        }
    }

    private void hideControls() {
        controlsView.setVisibility(View.GONE);
    }


    private void releasePlayer() {
        if (player != null) {
            // The position must be read before release, because the player is unusable afterwards.
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
            // The event logger session is ended with the player it was attached to, and a new one
            // is started in preparePlayer.
            eventLogger.endSession();
            eventLogger = null;
        }
    }


    /**
     * Entry point for starting playback; it may return early and be re-entered later by the fetch
     * task once a stream URL exists.
     */
    private void preparePlayer() {

        // Without a stream URL, nothing can play: offline shows a toast and stops, online starts
        // the fetch task, whose success calls this method again.
        if (TextUtils.isEmpty(mContentItem.getStreamUrl())) {
            if (!Utils.isDeviceOnline()) {
                ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
                return;
            }

            startFetchStreamUrlTask();
            return;
        }

        // The play event is created once per playback and reused across re-prepares; it is cleared
        // only after it has been reported.
        if (mCurrentPlayEvent == null) {
            mCurrentPlayEvent = EventUtils.createPlayEvent(mContentItem);
        }

        // Content type "text/html" means the URL is a web video page, handled by the YouTube
        // player or WebView instead of ExoPlayer.
        if (!TextUtils.isEmpty(mContentItem.getStreamContentType()) && YOUTUBE_CONTENT_TYPE.equals(mContentItem.getStreamContentType())) {
            webView.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.GONE);
            shutterView.setVisibility(View.GONE);

            // with a compatible YouTube app installed, play through the embedded YouTube player, otherwise load the page
            if (isCompatibleYouTubeVersion()) {
                // A new YouTube fragment is built on each call and replaces whatever occupies the
                // video area.
                YouTubePlayerSupportFragment youTubePlayerFragment =
                        YouTubePlayerSupportFragment.newInstance();
                youTubePlayerFragment.initialize(Configuration.getYouTubeAPIKey(), new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {

                        mYouTubePlayer = youTubePlayer;
                        // Only the end of the video is handled; loading, ad and error callbacks
                        // are left empty.
                        mYouTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                            @Override
                            public void onLoading() {
                            }

                            @Override
                            public void onLoaded(String videoId) {
                            }

                            @Override
                            public void onAdStarted() {
                            }

                            @Override
                            public void onVideoStarted() {
                            }

                            @Override
                            public void onVideoEnded() {
                                // Marks the event complete with the video's duration and the
                                // position reached, both in seconds, then reports it once and
                                // clears it.
                                if (mCurrentPlayEvent != null) {
                                    mCurrentPlayEvent.setCompletePlay(true);
                                    mCurrentPlayEvent.setDuration(youTubePlayer.getDurationMillis() / 1000);
                                    mCurrentPlayEvent.setStopPosition(youTubePlayer.getCurrentTimeMillis() / 1000);

                                    EventManager.getInstance().reportEvent(mCurrentPlayEvent.getNewInstance(), true);
                                    mCurrentPlayEvent = null;
                                }
                            }

                            @Override
                            public void onError(YouTubePlayer.ErrorReason errorReason) {
                            }
                        });

                        // The video id comes from extractYTId; a URL the pattern does not match
                        // gives null.
                        youTubePlayer.loadVideo(extractYTId(mContentItem.getStreamUrl()));
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                    }
                });
                // Placing the fragment in video_rect puts the YouTube player in the area where the
                // surface video would appear.
                getChildFragmentManager().beginTransaction().replace(R.id.video_rect, youTubePlayerFragment).commit();
            } else {
                webView.loadUrl(mContentItem.getStreamUrl());
                // This branch reports a freshly created play event immediately and leaves
                // mCurrentPlayEvent unreported.
                EventManager.getInstance().reportEvent(EventUtils.createPlayEvent(mContentItem), true);
            }
        } else {
            webView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            // A player and its controller, listeners and event logger are built only when none
            // exists; later calls reuse them.
            if (player == null) {
                player = new FilmExoPlayer(getRendererBuilder());
                player.addListener(this);
                player.setTextListener(this);
                player.setMetadataListener(this);
                // Seeks to the position saved by releasePlayer, which is 0 on first start.
                player.seekTo(playerPosition);
                // A new player always needs prepare; onError also sets this flag so a failed
                // player is prepared again.
                playerNeedsPrepare = true;

                mediaController = new MediaController(getActivity());
                mediaController.setAnchorView(videoView);
                mediaController.setMediaPlayer(player.getPlayerControl());
                mediaController.setEnabled(true);
                eventLogger = new EventLogger();
                eventLogger.startSession();
                player.addListener(eventLogger);
                player.setInfoListener(eventLogger);
                player.setInternalErrorListener(eventLogger);
            }

            if (playerNeedsPrepare) {
                player.prepare();
                playerNeedsPrepare = false;
            }
            // A player that already finished starts over from the beginning when play is pressed.
            if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                player.seekTo(0);
            }
            // The surface is attached here and again in surfaceCreated, covering the case where
            // the player exists before the surface does.
            player.setSurface(surfaceView.getHolder().getSurface());
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Returns the text after "youtu.be/", "v/", "u/x/", "embed/" or "watch?v=" up to the first
     * '#', '&' or '?', e.g. ".../watch?v=abc123&t=5" gives "abc123"; it returns null when nothing
     * matches.
     */
    public static String extractYTId(String youtubeUrl) {
        String pattern = ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youtubeUrl);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Both version names have their dots removed and are compared as integers, e.g. the minimum
     * "4.2.16" becomes 4216; without the YouTube app it returns false.
     */
    public boolean isCompatibleYouTubeVersion() {
        String MINIMUM_YOUTUBE_VERSION = "4.2.16";

        boolean installed = YouTubeIntents.isYouTubeInstalled(getActivity());

        if (installed) {
            Integer versionCode = Integer.parseInt(YouTubeIntents.getInstalledYouTubeVersionName(getActivity()).replace(".", ""));
            Integer miniVersionCode = Integer.parseInt(MINIMUM_YOUTUBE_VERSION.replace(".", ""));
            return versionCode >= miniVersionCode;
        } else {
            return false;
        }
    }

    /**
     * Every ExoPlayer stream is built as HLS with the configured user agent and the latest audio
     * capabilities.
     */
    private FilmExoPlayer.RendererBuilder getRendererBuilder() {
        String url = mContentItem.getStreamUrl();

        return new HlsRendererBuilder(getActivity(), Configuration.getUserAgent(), url, audioCapabilities);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the new surface to an existing player; if none exists yet, preparePlayer
        // attaches it later.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the surface from the player and waits for that before the surface is torn down.
        if (player != null) {
            player.blockingClearSurface();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape gives a full-bleed video without the description or action bar; portrait
        // restores both. Other orientations change nothing.
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeView();
        } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            setPortraitView();
        }
    }

    /**
     * Apply Orientation changes on View
     */
    private void setLandscapeView() {
        // Padding is set in raw pixels, 0 here and 10 in portrait.
        descriptionView.setVisibility(View.GONE);
        rootView.setPadding(0, 0, 0, 0);
        if (fragmentRequestsListener != null) {
            fragmentRequestsListener.displayActionBar(false);
        }

    }

    private void setPortraitView() {
        descriptionView.setVisibility(View.VISIBLE);
        rootView.setPadding(10, 10, 10, 10);
        if (fragmentRequestsListener != null) {
            fragmentRequestsListener.displayActionBar(true);
        }
    }

    @Override
    public void onText(String text) {
        // Do nothing.
    }

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {
        // Do nothing.
    }

    private void cancelTask() {
        // Only a running task is cancelled, but the reference is dropped in every case.
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
            runningTask.cancel(true);
        }

        runningTask = null;
    }

    private void startFetchStreamUrlTask() {
        // An AsyncTask can execute only once, so a new instance replaces a finished or cancelled
        // one.
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled()) {
            runningTask = new FetchStreamUrlAsyncTask();
        }

        // A task already running is left alone, so repeated play presses start only one fetch.
        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.execute(new Void[0]);
        }
    }

    /**
     * Shows the top area while a page is loading and hides it when loading finishes; load errors
     * give a toast.
     */
    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            topView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            topView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ToastManager.getInstance().displayShortToastMessage(R.string.browser_error);
        }
    }

    /**
     * Fetches the stream handle and format for the item off the main thread, stores them in the
     * item, and restarts preparePlayer on success.
     */
    private class FetchStreamUrlAsyncTask extends AsyncTask<Void, Void, Void> {

        private MediaItem contentItem;

        @Override
        protected void onPreExecute() {
            // The top area is shown while fetching and the controls hidden; view changes are
            // skipped if the fragment is no longer added.
            if (FilmPlayerFragment.this.isAdded()) {
                FilmPlayerFragment.this.controlsView.setVisibility(View.GONE);
                FilmPlayerFragment.this.topView.setVisibility(View.VISIBLE);
            }

            // Captured on the main thread; it is the same object as mContentItem, so the results
            // written below are seen by preparePlayer.
            contentItem = mContentItem;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A null response leaves the item unchanged, and onPostExecute then reports the
            // missing handle.
            HashMap<String, Object> response = PlaybackUtil.getStreamUrl(contentItem.getPrimaryId(), contentItem.getKindId());

            if (response != null) {
                String handle = (String) response.get("handle");
                // The "format" entry's "content" value becomes the content type, for example
                // "text/html" for the YouTube branch; without a format it is null and ExoPlayer is
                // used.
                HashMap<String, String> formatResult = (HashMap<String, String>) response.get("format");
                String contentType = null;
                if (formatResult != null) {
                    contentType = formatResult.get("content");
                }

                Logger.log(TAG, "FetchStreamUrlAsyncTask: url = " + handle + "; content=" + contentType);
                contentItem.setStreamUrl(handle);
                contentItem.setStreamContentType(contentType);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A fragment detached during the fetch gets no UI updates and no playback start.
            if (!FilmPlayerFragment.this.isAdded()) {
                return;
            }

            // Still no URL after the fetch restores the controls so the user can press play and
            // try again.
            if (TextUtils.isEmpty(contentItem.getStreamUrl())) {

                FilmPlayerFragment.this.controlsView.setVisibility(View.VISIBLE);
                FilmPlayerFragment.this.topView.setVisibility(View.GONE);

                ToastManager.getInstance().displayShortToastMessage(R.string.err_media_handle);
                return;
            }

            FilmPlayerFragment.this.controlsView.setVisibility(View.GONE);
            FilmPlayerFragment.this.topView.setVisibility(View.GONE);

            preparePlayer();
        }
    }

    /**
     * Helper interface should be implemented by the hosting activity. It is used by the fragment to answer some basic questions.
     */
    public interface FilmPlayerFragmentHolder {

        /**
         * @return true if playback should start automatically when the fragment resumes
         */
        boolean shouldAutoStartPlayback();
    }

    /**
     * Moves a page's full-screen video into customViewContainer in landscape, and restores the
     * WebView and sensor orientation when it closes.
     */
    class myWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view at a time; a second request is refused at once through its
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
            // Full-screen web video forces landscape until onHideCustomView resets the orientation
            // to follow the sensor.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing is shown when no full-screen view was recorded, so there is nothing to undo.
            if (mCustomView == null) {
                return;
            }
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
