/*
 * Shows one video item taken from the fragment arguments and plays it in one of two ways. An item
 * of the YouTube content type plays in an embedded YouTube player or a web view; any other item
 * plays in a FilmExoPlayer drawn on a surface view. The lifecycle methods build the views and
 * listeners, pause other app playback on resume, and release the player on pause and destroy, so
 * playback restarts only when the play button calls preparePlayer. Player state callbacks and
 * touch events drive the same controls area, which is left alone while the web view is shown. The
 * player, its media controller and its event logger are created together, and playerPosition
 * carries the playback position across a release.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.events.EventUtils;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.logic.playback.video.EventLogger;
import com.elveto.playanywhere_backend_v3.logic.playback.video.ExtractorRendererBuilder;
import com.elveto.playanywhere_backend_v3.logic.playback.video.FilmExoPlayer;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActivityEventsListener;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment implements the player, surface, audio-capability and activity listener interfaces
 * itself, so one instance receives all of their callbacks.
 */
public class LiveStreamVideoPlayerFragment extends Fragment implements OnActivityEventsListener,
		android.view.View.OnClickListener, FilmExoPlayer.Listener, AudioCapabilitiesReceiver.Listener,
		SurfaceHolder.Callback, FilmExoPlayer.TextListener, FilmExoPlayer.Id3MetadataListener{

	public static final boolean DEBUG = false;
	private static final String TAG = "FilmPlayerFragment";

	/**
	 * Argument keys under which newInstance stores the two parcelables and onAttach reads them
	 * back.
	 */
	protected static final String KEY_ITEM = "CONTENT_ITEM";
	protected static final String KEY_SIB = "CONTENT_SIB";

	public static final String VIDEO_CONTENT_TYPE_PREFIX = "video/";
	/**
	 * preparePlayer compares this exactly with the item type to choose the YouTube path; any other
	 * value, including other video/ types, goes to FilmExoPlayer.
	 */
	private static final String YOUTUBE_CONTENT_TYPE = "video/youtube";

	/**
	 * The arguments are set before attachment so onAttach can read them; onActivityCreated reads
	 * the item's name and image, so a non-null item is required.
	 */
	public static LiveStreamVideoPlayerFragment newInstance(StateItemBean stateItemBean, Podcast contentItem) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_ITEM, contentItem);
		args.putParcelable(KEY_SIB, stateItemBean);
		final LiveStreamVideoPlayerFragment fragment = new LiveStreamVideoPlayerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * These views are looked up in onCreateView; videoView is the rectangle that the
	 * MediaController anchors to and that the YouTube fragment replaces.
	 */
	private View rootView, controlsView, topView, videoView, descriptionView;
	/**
	 * These hold the state for a full-screen video view offered by the web page: mCustomView is
	 * non-null exactly while such a view sits in customViewContainer, and customViewCallback must
	 * be told when it is hidden.
	 */
	private View mCustomView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FrameLayout customViewContainer;

	private RemoteSourceImageView shutterView;
	private VideoSurfaceView surfaceView;
	private ImageButton imbutPlay, imbutPause, imbutShare;
	private ImageView ivSwitchToAudio;
	private TextView tvDescription;
	private WebView webView;
	private MediaController mediaController;

	private OnFragmentRequestsListener fragmentRequestsListener;
	protected ImageUrlDownloadAndDownsampleWorker mUrlImageWorker;

	private YouTubePlayer mYouTubePlayer;

	/**
	 * preparePlayer creates this lazily and releasePlayer sets it back to null; playerNeedsPrepare
	 * is set on creation and after onError, so the next preparePlayer calls prepare again.
	 */
	private FilmExoPlayer player;
	private boolean playerNeedsPrepare;

	/**
	 * releasePlayer saves the position here and the next player seeks to it when created, so
	 * playback resumes where it stopped after a pause or an audio-capability change.
	 */
	private long playerPosition = 0;
	private EventLogger eventLogger;

	private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
	private AudioCapabilities audioCapabilities;

	private Podcast mContentItem;
	private StateItemBean mStateItemBean;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The arguments are read here, before any view exists, so the item is ready for
		// onActivityCreated.
		mContentItem = getArguments().getParcelable(KEY_ITEM);
		mStateItemBean = getArguments().getParcelable(KEY_SIB);
		super.onAttach(activity);
		// If the cast fails it is only logged and the listener stays null; setLandscapeView and
		// setPortraitView call it, so the host activity is expected to implement it.
		try {
			// Try to make the activity FragmentRequestsListener enabled
			fragmentRequestsListener = (OnFragmentRequestsListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
			Logger.log(TAG, "onAttach", e);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The view is inflated without attaching it; the container is passed only for its layout
		// parameters.
		final View view = inflater.inflate(com.elveto.SermonsNLIM.R.layout.v3_livestream_video, container, false);
		customViewContainer = (FrameLayout) view.findViewById(com.elveto.SermonsNLIM.R.id.customViewContainer);
		rootView = view.findViewById(com.elveto.SermonsNLIM.R.id.root);
		shutterView = (RemoteSourceImageView) view.findViewById(com.elveto.SermonsNLIM.R.id.shutter);

		videoView = view.findViewById(com.elveto.SermonsNLIM.R.id.video_rect);

		controlsView = view.findViewById(com.elveto.SermonsNLIM.R.id.controls_area);
		topView = view.findViewById(com.elveto.SermonsNLIM.R.id.top_area);
		descriptionView = view.findViewById(com.elveto.SermonsNLIM.R.id.bottom_area);
		surfaceView = (VideoSurfaceView) view.findViewById(com.elveto.SermonsNLIM.R.id.surface_view);
		// The fragment registers for surface callbacks so the player's output surface is attached
		// and cleared as the surface comes and goes.
		surfaceView.getHolder().addCallback(this);

		webView = (WebView) view.findViewById(com.elveto.SermonsNLIM.R.id.web_view);
		imbutPlay = (ImageButton) view.findViewById(com.elveto.SermonsNLIM.R.id.btn_play);
		imbutPause = (ImageButton) view.findViewById(com.elveto.SermonsNLIM.R.id.btn_pause);
		imbutShare = (ImageButton) view.findViewById(com.elveto.SermonsNLIM.R.id.btn_share);
		tvDescription = (TextView) view.findViewById(com.elveto.SermonsNLIM.R.id.description);

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The image loader is backed by the shared URL bitmap cache and fills the shutter with the
		// item's image until video frames arrive.
		mUrlImageWorker = new ImageUrlDownloadAndDownsampleWorker(getActivity());
		mUrlImageWorker.addBitmapCache(CacheManager.getInstance().getUrlBitmapCache());

		// A press toggles the controls and the release is passed to performClick; returning true
		// consumes the whole gesture.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					toggleControlsVisibility();
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					view.performClick();
				}
				return true;
			}
		});
		// Only the media play/pause key is handled, and only once a MediaController exists, which
		// happens when the first FilmExoPlayer is created.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && mediaController != null) {
					return mediaController.dispatchKeyEvent(keyEvent);
				}
				return false;
			}
		});

		// The receiver is registered in onResume and unregistered in onPause, so capability
		// changes are heard only while the fragment is resumed.
		audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getActivity(), this);

		shutterView.setVisibility(View.VISIBLE);
		controlsView.setVisibility(View.VISIBLE);

		imbutPlay.setOnClickListener(this);
		imbutPause.setOnClickListener(this);
		imbutShare.setOnClickListener(this);

		// The top area works as a page-loading indicator that the web view client shows and hides.
		topView.setVisibility(View.GONE);

		tvDescription.setText(mContentItem.getName());
		descriptionView.setVisibility(View.VISIBLE);

		mUrlImageWorker.loadImage(mContentItem.image, shutterView);
		// JavaScript is on for embedded web players, the wide viewport with overview mode fits the
		// page to the view width, and the zoom controls are off.
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		// The chrome client handles full-screen video from the page, and the view client drives
		// the loading indicator and the error toast.
		webView.setWebChromeClient(new myWebChromeClient());
		webView.setWebViewClient(new Client());

		// Report Analytics event;
		if (mContentItem != null) {
			HashMap<String, String> params = new HashMap<>();
			params.put("url", mContentItem.getURL());
			params.put("name", mContentItem.getName());
			params.put("duration", mContentItem.duration);
			params.put("type", mContentItem.type);
			if (mStateItemBean != null && !TextUtils.isEmpty(mStateItemBean.getNavItemExtraDataKey())) {
				params.put("feed_name", mStateItemBean.getNavItemExtraDataKey());
			}
			// This runs on every onActivityCreated, so the event is sent again whenever the
			// fragment's activity is recreated.
			EventManager.getInstance().reportEvent(new AppEvent("rss", "app_action", params), true);
		}
	}

	@Override
    public void onResume() {
        super.onResume();
		// The app's audio queue is paused, if it has items, so it doesn't play over this video.
		PlaybackManager pm = PlaybackManager.getInstance();
		if (pm != null && !pm.isEmptyQueueList()) {
			pm.pause();
		}
        audioCapabilitiesReceiver.register();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the player saves playerPosition; nothing restarts on resume until the play
        // button calls preparePlayer.
        releasePlayer();
        audioCapabilitiesReceiver.unregister();
        // The shutter and controls are shown again so the paused screen shows the image and the
        // play button rather than an empty surface.
        shutterView.setVisibility(View.VISIBLE);
        controlsView.setVisibility(View.VISIBLE);

		// Pause the web view through reflection
		try {
			// WebView.onPause is looked up and called reflectively; if it can't be found or
			// invoked, the failure is ignored and the fragment pauses without it.
			Class c = Class.forName("android.webkit.WebView");
			Method m = c.getMethod("onPause", (Class[]) null);
			m.invoke(webView, (Object[]) null);
		} catch(ClassNotFoundException cnfe) {
		} catch(NoSuchMethodException nsme) {
		} catch(InvocationTargetException ite) {
		} catch (IllegalAccessException iae) {
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released again in case onPause left one; releasePlayer does nothing when
        // player is null.
        releasePlayer();
    }

    // OnActivityEventsListener
    @Override
	public void onBackKeyPressed() {
	}

    // SurfaceHolder.Callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
		// A surface created before the player exists still gets attached, because preparePlayer
		// sets the surface itself.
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
		if (player != null) {
			// The surface is cleared synchronously so the player stops rendering into it before it
			// is destroyed.
			player.blockingClearSurface();
		}
    }


    // FilmExoPlayer.Listener implementation
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
		// When playback ends, the controls and media controller come back so the user can replay;
		// preparePlayer then seeks to zero because the state is ended.
		if (playbackState == ExoPlayer.STATE_ENDED) {
			showControls(true);
		}
		switch (playbackState) {
			case ExoPlayer.STATE_BUFFERING:
				break;
			case ExoPlayer.STATE_ENDED:
				break;
			case ExoPlayer.STATE_IDLE:
				break;
			case ExoPlayer.STATE_PREPARING:
				break;
			case ExoPlayer.STATE_READY:
				// Ready and playing hides the controls; ready but paused, for example after the
				// media controller pauses, shows them with the play button.
				if (playWhenReady) {
					hideControls();
				} else {
					showControls(true);
				}
				break;
		}
    }

    @Override
    public void onError(Exception e) {
		Logger.log(TAG, "onError", e);
		// This forces prepare on the next play press, so the same player is prepared again after
		// the error.
		playerNeedsPrepare = true;
		showControls(true);
        // The toast depends on connectivity: offline shows the no-connection message, otherwise a
        // general connection error.
        if (!Utils.isDeviceOnline()) {
		    ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
        } else {
            ToastManager.getInstance().displayShortToastMessage(R.string.err_connection);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthAspectRatio) {
		if (shutterView == null || surfaceView == null) {
			return;
		}
        // The surface is not resized while the web view is shown, and the shutter stays as it is.
        if (webView.getVisibility() == View.VISIBLE) {
            return;
        }
        shutterView.setVisibility(View.GONE);
        // The ratio is display width over height: for 1280x720 with square pixels it is
        // 1280*1.0/720, about 1.78, and a zero height falls back to 1 to avoid dividing by zero.
        surfaceView.setVideoWidthHeightRatio(
                height == 0 ? 1 : (width * pixelWidthAspectRatio) / height);
    }


    // AudioCapabilitiesReceiver.Listener methods
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // The new value is compared with the stored one, which starts as null, so the first report
        // always counts as a change.
        boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
        this.audioCapabilities = audioCapabilities;
        if (player != null && audioCapabilitiesChanged) {
            // The audio capabilities have changed and we have a player that will be affected. Let's
            // release and re-prepare the player.
            releasePlayer();
            // This runs after releasePlayer, so the new player seeks back to the saved
            // playerPosition and starts playing at once.
            preparePlayer();
        }
    }

    // FilmExoPlayer.TextListener implementation
    @Override
    public void onText(String text) {
	}

    // FilmExoPlayer.Id3MetadataListener implementation
    @Override
    public void onId3Metadata(Map<String, Object> metadata) {
    }

	/**
	 * Toggle play/pause button, if possible
	 *
	 * @return play/pause button clicked
	 */
	private boolean togglePlayPauseIfReady() {
		// Only a ready player with a controller is toggled, by sending the controller a synthetic
		// play/pause key-down; in any other case the method returns false, which the play button
		// takes as the cue to prepare.
		if (player != null) {
			int state = player.getPlaybackState();
			if (state == ExoPlayer.STATE_READY && mediaController != null) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
				return mediaController.dispatchKeyEvent(keyEvent);
			}
		}
		return false;
	}

	@Override
    public void onClick(View view) {
        switch (view.getId()) {
			case R.id.btn_play:
				if (!togglePlayPauseIfReady()) {
					// The player isn't ready, for example because none exists yet or it was
					// released, so it is built or prepared again and playback starts.
					preparePlayer();
				}
				break;
			case R.id.btn_pause:
				// Pause only toggles; when the player isn't ready the press does nothing.
				togglePlayPauseIfReady();
				break;
			case R.id.btn_share:
				break;
		}
    }

	// Internal methods
	private void toggleControlsVisibility() {
		// While the web view is shown the page has its own controls, so taps leave the overlay as
		// it is.
		if (webView.getVisibility() == View.VISIBLE) {
			return;
		}
		// Either visible overlay counts as shown, so one tap hides both the controls area and the
		// media controller.
		if (controlsView.getVisibility() == View.VISIBLE || (mediaController != null && mediaController.isShowing())) {
			if (mediaController != null) {
				mediaController.hide();
			}
			hideControls();
        } else {
			showControls(true);
        }
    }

	/**
	 * forceMC also shows the media controller with a timeout of 0, which keeps it up until it is
	 * hidden; the pause button shows only when the player is ready and set to play, and the play
	 * button shows otherwise.
	 */
	private void showControls(final boolean forceMC) {
		if (webView.getVisibility() == View.VISIBLE) {
			return;
		}
		if (forceMC) {
			showMediaController();
		}
        controlsView.setVisibility(View.VISIBLE);

		if (player != null && player.getPlaybackState() == ExoPlayer.STATE_READY
				&& player.getPlayWhenReady()) {
			imbutPause.setVisibility(View.VISIBLE);
			imbutPlay.setVisibility(View.GONE);
		} else {
			imbutPause.setVisibility(View.GONE);
			imbutPlay.setVisibility(View.VISIBLE);
		}
    }

	private void showMediaController() {
		if(mediaController != null) {
			mediaController.show(0);
		}
	}

	private void hideControls() {
        controlsView.setVisibility(View.GONE);
	}


    private void releasePlayer() {
        if (player != null) {
			// The position is read before release so the next player built in preparePlayer can
			// seek back to it.
			playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
			// The logger exists exactly when the player does, since preparePlayer makes both, so
			// it is ended and dropped along with the player.
			eventLogger.endSession();
			eventLogger = null;
        }
    }

    /**
     * This is called from the play button and after an audio capability change, and chooses the
     * YouTube path or the FilmExoPlayer path from the item's type.
     */
    private void preparePlayer() {
		// Verify, whether we have some video to show
		if(TextUtils.isEmpty(mContentItem.getURL()) &&
				TextUtils.isEmpty(mContentItem.podcastId)) {
			// With neither a URL nor an id there is nothing to play; the toast appears only when
			// the device is offline, and otherwise the press returns without a message.
			if (!Utils.isDeviceOnline()) {
				ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
			}
			return;
		}

		// Check to see if it is a Youtube video
		// With a compatible YouTube app installed it plays in an embedded YouTube player,
		// otherwise the page is loaded in the web view.
		if (!TextUtils.isEmpty(mContentItem.type) && YOUTUBE_CONTENT_TYPE.equals(mContentItem.type)) {
			// The surface and the shutter are hidden for both YouTube cases, embedded player or
			// web view.
			webView.setVisibility(View.VISIBLE);
			surfaceView.setVisibility(View.GONE);
			shutterView.setVisibility(View.GONE);

			if(isCompatibleYouTubeVersion()) {
				YouTubePlayerSupportFragment playerFragment = YouTubePlayerSupportFragment.newInstance();
				// The API key comes from Configuration; on success the callback keeps the player
				// and loads the item's podcastId as the video id.
				playerFragment.initialize(Configuration.getYouTubeAPIKey(), new YouTubePlayer.OnInitializedListener() {
					@Override
					public void onInitializationSuccess(YouTubePlayer.Provider provider,
														YouTubePlayer player, boolean wasRestored) {
						mYouTubePlayer = player;
						player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
							@Override
							public void onLoading() {
							}

							@Override
							public void onLoaded(String s) {
							}

							@Override
							public void onAdStarted() {
							}

							@Override
							public void onVideoStarted() {
							}

							@Override
							public void onVideoEnded() {
							}

							@Override
							public void onError(YouTubePlayer.ErrorReason errorReason) {
							}
						});
						player.loadVideo(mContentItem.podcastId);
					}

					@Override
					public void onInitializationFailure(YouTubePlayer.Provider provider,
														YouTubeInitializationResult errorReason) {
					}
				});
				// The YouTube fragment replaces the contents of the video rectangle through the
				// child fragment manager, so its lifetime is tied to this fragment.
				getChildFragmentManager().beginTransaction().replace(R.id.video_rect, playerFragment).commit();
			} else {
				webView.loadUrl(mContentItem.getURL());
				// A play event is reported here, only after the page load has started in the web
				// view.
				EventManager.getInstance().reportEvent(EventUtils.createPlayEvent(mContentItem), true);
			}
		} else {
			webView.setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
			if (player == null) {
				// Create FilmExoPlayer
				player = new FilmExoPlayer(getRendererBuilder());
				// This fragment receives state changes, errors and video size; it also receives
				// the text and metadata callbacks but ignores their data.
				player.addListener(this);
				player.setTextListener(this);
				player.setMetadataListener(this);
				// This restores the position saved by the last releasePlayer; for the first player
				// it is 0.
				player.seekTo(playerPosition);
				playerNeedsPrepare = true;

				// The controller drives the player through its PlayerControl and anchors to the
				// video rectangle, so its bar appears over the video.
				mediaController = new MediaController(getActivity());
				mediaController.setAnchorView(videoView);
				mediaController.setMediaPlayer(player.getPlayerControl());
				mediaController.setEnabled(true);

				// Create player event logger
				eventLogger = new EventLogger();
				eventLogger.startSession();
				player.addListener(eventLogger);
				player.setInfoListener(eventLogger);
				player.setInternalErrorListener(eventLogger);
			}
			// Try to play
			if (playerNeedsPrepare) {
				// prepare runs once for each player, and again after onError sets the flag.
				player.prepare();
				playerNeedsPrepare = false;
			}
			if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
				// A stream that has ended starts again from the beginning when play is pressed.
				player.seekTo(0);
			}
			// The surface is set on every call, which covers a surface that was created before the
			// player existed.
			player.setSurface(surfaceView.getHolder().getSurface());
			player.setPlayWhenReady(true);
		}
    }

	public boolean isCompatibleYouTubeVersion() {
		// This needs the YouTube app and compares its version name, with the dots removed, as an
		// integer: "4.2.16" becomes 4216, which just passes.
		return YouTubeIntents.isYouTubeInstalled(getActivity()) &&
		Integer.parseInt(YouTubeIntents.getInstalledYouTubeVersionName(getActivity()).replace(".", ""))
		>= 4216;
	}

    @SuppressWarnings("deprecation")
    private FilmExoPlayer.RendererBuilder getRendererBuilder() {
		// The builder uses an MP4 extractor on the item's URL after passing it through
		// Utils.validateHttpUrl, and sends the configured user agent.
		String userAgent = Configuration.getUserAgent();
		String uriString = mContentItem.getURL();
		uriString = Utils.validateHttpUrl(uriString);
			return new ExtractorRendererBuilder(getActivity(), userAgent, Uri.parse(uriString), new Mp4Extractor());
    }

	@Override
	public void onConfigurationChanged(final android.content.res.Configuration newConfig) {
		// Landscape hides the description, the padding and the action bar so the video has the
		// whole screen, and portrait brings them back; any other orientation leaves the layout as
		// it is.
		if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeView();
		} else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			setPortraitView();
		}
	}

	private void setLandscapeView() {
		descriptionView.setVisibility(View.GONE);
		rootView.setPadding(0, 0, 0, 0);
		fragmentRequestsListener.displayActionBar(false);
	}

	private void setPortraitView() {
		descriptionView.setVisibility(View.VISIBLE);
		// setPadding takes raw pixels, so this is 10 pixels on each side.
		rootView.setPadding(10, 10, 10, 10);
		fragmentRequestsListener.displayActionBar(true);
	}

	/**
	 * Shows full-screen video offered by the web page: it swaps the web view for that view in
	 * customViewContainer and locks landscape while it is shown.
	 */
	class myWebChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view is shown at a time; a second request is declined at once
			// through its callback.
			if ( mCustomView != null ) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			webView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;
			// Landscape stays locked while the custom view is shown, and onHideCustomView hands
			// orientation back to the sensor.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// A hide that comes without an earlier show is ignored.
			if ( mCustomView == null )
				return;
			webView.setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);
			mCustomView.setVisibility(View.GONE);
			customViewContainer.removeView(mCustomView);
			// The callback is told after the view is removed, and mCustomView is cleared so the
			// next show request is accepted.
			customViewCallback.onCustomViewHidden();
			mCustomView = null;
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Shows the top area as a loading indicator from page start to page finish and shows a toast
	 * on load errors; URL loading keeps the default behaviour.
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
			// Every reported load error shows the same toast, without the error code or the URL.
			ToastManager.getInstance().displayShortToastMessage(R.string.browser_error);
		}
	}

}
