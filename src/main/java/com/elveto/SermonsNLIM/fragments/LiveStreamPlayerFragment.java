/*
 * Plays one podcast or stream through the shared SamplePlaybackManager and shows its title, cover
 * art, play state, elapsed time and a seek bar. The podcast and a StateItemBean travel in the
 * fragment arguments; onActivityCreated wires the views, hands the podcast to the manager and
 * reports an "rss" event. onResume redraws the screen and registers a receiver for manager
 * broadcasts, and onPause unregisters it. A TimeHandler loop calls refreshCurrentTime, which
 * returns the delay before it should run again. Seek-bar callbacks share mPosOverride and
 * mFromTouch with that loop, so the shown time follows the finger during a drag.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Playable;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActivityEventsListener;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;
import com.elveto.playanywhere_guisupport_v3.views.StateButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LiveStreamPlayerFragment extends Fragment implements OnActivityEventsListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "LiveStreamPlayerFragment";
	/**
	 * Argument keys written by newInstance and read back in onActivityCreated, onResume and
	 * refreshContents.
	 */
	protected static final String KEY_ITEM = "CONTENT_ITEM";
	protected static final String KEY_SIB = "CONTENT_SIB";
	/**
	 * Used as the handler message code, not as a delay; the delays come from refreshCurrentTime.
	 */
	private static final int REFRESH_TIME = 100;
	/**
	 * Five minutes in milliseconds (300000), the step used by both skip buttons.
	 */
	private static final int FIVE_MIN = 5 * 60 * 1000;
	/**
	 * Progress p maps to duration * p / 1000 ms; a 600000 ms stream at progress 250 seeks to
	 * 150000 ms.
	 */
	protected static final int MAX_SEEKBAR = 1000;

	// UI Elements
	protected ImageButton buttonSkipFiveFwd;
	protected ImageButton buttonSkipFiveBwd;
	protected SquareRemoteSourceImageView ivCoverArt;
	protected ProgressBar prgrbarLoading;
	protected ImageUrlDownloadAndDownsampleWorker imageWorker;
	protected SeekBar seekBar;
	protected StateButton buttonPlayPause;
	protected TextView textDuration;
	protected TextView textCurrentTime;
	protected TextView title;
	/**
	 * Non-null only between registration in onResume and removal in onPause.
	 */
	protected BroadcastReceiver syncDataReceiver;
	private TimeHandler mTimeHandler;
	/**
	 * Time of the last real seek, used to allow at most one seek per 250 ms while dragging.
	 */
	private long mLastSeekEventTime;
	/**
	 * -1 means no override; otherwise a position in ms that the refresh loop shows instead of the
	 * player position and that a touch release seeks to.
	 */
	private long mPosOverride = -1;
	private boolean mFromTouch = false;
	/**
	 * Time of the last text-only update between real seeks, which must be more than 5 ms apart.
	 */
	private long mLastShortSeekEventTime;

	/**
	 * Data goes into the arguments Bundle so the system can hand it back when it recreates the
	 * fragment.
	 */
	public static LiveStreamPlayerFragment newInstance(StateItemBean sib, Podcast podcast) {
		Bundle data = new Bundle();
		data.putParcelable(KEY_ITEM, podcast);
		data.putParcelable(KEY_SIB, sib);
		LiveStreamPlayerFragment liveStreamPlayerFragment = new LiveStreamPlayerFragment();
		liveStreamPlayerFragment.setArguments(data);
		return liveStreamPlayerFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View top = inflater.inflate(R.layout.v3_livestream_playback, container,
				false);
		ivCoverArt = (SquareRemoteSourceImageView) top
				.findViewById(R.id.music_nowplaying_image_coverart);
		prgrbarLoading = (ProgressBar) top
				.findViewById(R.id.music_nowplaying_playing_progressbar_loading_track);
		title = (TextView) top
				.findViewById(R.id.music_nowplaying_text_song_name);
		buttonSkipFiveBwd = (ImageButton) top
				.findViewById(R.id.music_nowplaying_playing_controls_skip_five_backward);
		buttonSkipFiveFwd = (ImageButton) top
				.findViewById(R.id.music_nowplaying_playing_controls_skip_five_forward);
		buttonPlayPause = (StateButton) top
				.findViewById(R.id.music_nowplaying_playing_controls_button_playpause);
		textCurrentTime = (TextView) top
				.findViewById(R.id.music_nowplaying_playing_progress_current_time);
		textDuration = (TextView) top
				.findViewById(R.id.music_nowplaying_playing_progress_song_length);
		
		seekBar = (SeekBar) top
				.findViewById(R.id.music_nowplaying_playing_progress_progress_seekbar);

		return top;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.imageWorker = new ImageUrlDownloadAndDownsampleWorker(
				getActivity());
		this.imageWorker.addBitmapCache(CacheManager.getInstance()
				.getUrlBitmapCache());
		this.imageWorker.setLoadingImage(R.drawable.albumcover_noart);
		// State 0 shows the stop drawable and state 1 the play drawable; refreshContents and
		// onClick pick 0 while playing.
		buttonPlayPause.setStateDrawables(new int[] {
				R.drawable.playbar_btn_stop, R.drawable.playbar_btn_play });
		buttonPlayPause.setOnClickListener(this);
		buttonSkipFiveFwd.setOnClickListener(this);
		buttonSkipFiveBwd.setOnClickListener(this);
		seekBar.setMax(MAX_SEEKBAR);
		Drawable cacheThumb = this.getResources().getDrawable(
				R.drawable.progbar_cache_marker);
		// The thumb drawable needs explicit bounds from its intrinsic size before it is set on the
		// seek bar.
		cacheThumb.setBounds(new Rect(0, 0,
				cacheThumb.getIntrinsicWidth(), cacheThumb
						.getIntrinsicHeight()));
		seekBar.setThumb(cacheThumb);
		seekBar.setOnSeekBarChangeListener(this);
		// Created here because onStart and refreshContents queue messages on it, and both run
		// after this method.
		mTimeHandler = new TimeHandler(this);
		
		StateItemBean sib = getArguments().getParcelable(KEY_SIB);
		Podcast pod = getArguments().getParcelable(KEY_ITEM);
		// The manager gets the podcast and the event is reported only when both arguments are
		// present.
		if (pod != null && sib != null) {
			SamplePlaybackManager.getInstance().setPlayable(pod);
			HashMap<String, String> streamEventData = new HashMap<String, String>();
			streamEventData.put("url", pod.getURL());
			streamEventData.put("name", pod.getName());
			streamEventData.put("duration", pod.duration);
			streamEventData.put("type", pod.type);
			// "feed_name" is added only when the bean has a non-empty extra-data key.
			if (!TextUtils.isEmpty(sib.getNavItemExtraDataKey())) {
				streamEventData.put("feed_name",
						sib.getNavItemExtraDataKey());
			}
			EventManager.getInstance().reportEvent(
					new AppEvent("rss",
							"app_action", streamEventData), true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the refresh loop; each later step is scheduled by TimeHandler with the delay
		// refreshCurrentTime returns.
		long next = refreshCurrentTime();
		if(next > 0L) queueNextRefresh(next);
	}

	@Override
	public void onResume() {
		super.onResume();
		Podcast pod = getArguments().getParcelable(KEY_ITEM);
		// Without a podcast no receiver is registered, so syncDataReceiver stays null and onPause
		// skips unregistering.
		if (pod == null) {
			return;
		}
		refreshContents();
		createSyncDataReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (syncDataReceiver != null) {
			getActivity().unregisterReceiver(syncDataReceiver);
			syncDataReceiver = null;
		}
	}

	/**
	 * Shows loading, stop icon and times only when the manager's current playable has this
	 * podcast's id. Otherwise the spinner is hidden, the play icon shows and the time texts are
	 * left as they were.
	 */
	private void refreshContents() {

		if (!isAdded()) {
			return;
		}
		Activity act = getActivity();
		if (act == null) {
			return;
		}

		Podcast pod = getArguments().getParcelable(KEY_ITEM);
		if (pod == null) {
			return;
		}

		title.setText(pod.getName());
		if (pod.image != null) {
			ivCoverArt.setAlbumId(pod.image, imageWorker);
		}
		SamplePlaybackManager samplePlaybackManager = SamplePlaybackManager
				.getInstance();
		Playable playable = samplePlaybackManager.getCurrentPlayable();

		if (samplePlaybackManager.isLoading() && playable != null
				&& playable.getId() == pod.getId()) {
			prgrbarLoading.setVisibility(View.VISIBLE);
		} else {
			prgrbarLoading.setVisibility(View.GONE);
		}
		if (samplePlaybackManager.isPlaying() && playable != null
				&& playable.getId() == pod.getId()) {
			buttonPlayPause.updateToState(0);
		} else {
			buttonPlayPause.updateToState(1);
		}

		if (playable != null && playable.getId() == pod.getId()) {
			int duration = SamplePlaybackManager.getInstance()
					.getDuration();
			int position = SamplePlaybackManager.getInstance()
					.getCurrentPlayingPosition();
			if (duration > 0) {
				textDuration.setText(GuiUtil.makeTimeString(act, duration / 1000));
			} else {
				textDuration.setText(getString(R.string.no_duration));
			}
			// Clamps elapsed seconds to the duration; position 61500 with duration 60000 gives 60.
			long pos = Math.min(position / 1000, duration / 1000);
			textCurrentTime.setText(GuiUtil.makeTimeString(act, pos));
		}
		// A 1 ms delay restarts the loop almost at once and replaces any pending refresh message.
		queueNextRefresh(1);
	}

	private void createSyncDataReceiver() {
		syncDataReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Logger.log(TAG, " Action : " + action);
				// Loading, prepared and show-sample broadcasts all trigger a full redraw; which
				// actions arrive is set by the manager's updateIntentFilter.
				if (action
						.equals(SamplePlaybackManager.SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_SAMPLE.second)) {
					refreshContents();
				} else if (action
						.equals(SamplePlaybackManager.SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED_SAMPLE.second)) {
					refreshContents();
				} else if (action
						.equals(SamplePlaybackManager.SamplePlaybackRequests.ACTION_SHOW_SAMPLE.second)) {
					refreshContents();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		SamplePlaybackManager.getInstance().updateIntentFilter(filter);
		// Registered on the activity, so onPause must unregister it before the fragment leaves the
		// screen.
		getActivity().registerReceiver(syncDataReceiver, filter);
	}

	@Override
	public void onBackKeyPressed() {
		SamplePlaybackManager.getInstance().stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimeHandler != null) {
			// Drops any queued refresh message so the loop stops with the fragment.
			mTimeHandler.removeMessages(REFRESH_TIME);
		}
		SamplePlaybackManager.getInstance().stop();
	}

	@Override
	public void onClick(View v) {
		SamplePlaybackManager samplePlaybackManager = SamplePlaybackManager
				.getInstance();
		switch (v.getId()) {
		case R.id.music_nowplaying_playing_controls_button_playpause:
			if (samplePlaybackManager.isPlaying()) {
				samplePlaybackManager.pause();
				if (v instanceof StateButton) {
					((StateButton) v).updateToState(1);
				}
			} else {
				samplePlaybackManager.play();
				if (v instanceof StateButton) {
					((StateButton) v).updateToState(0);
				}
			}
			break;
		case R.id.music_nowplaying_playing_controls_skip_five_backward:
			// Skipping back clamps at zero; position 120000 gives -180000, so the seek goes to 0.
			long posBwd = SamplePlaybackManager.getInstance()
					.getCurrentPlayingPosition()
					- FIVE_MIN;
			SamplePlaybackManager.getInstance().seekTo(posBwd < 0 ? 0 : posBwd);
			break;
		case R.id.music_nowplaying_playing_controls_skip_five_forward:
			// Skipping forward clamps at the duration; position 3000000 plus 300000 exceeds a
			// 3200000 duration, so the seek goes to 3200000.
			long posFwd = SamplePlaybackManager.getInstance()
					.getCurrentPlayingPosition()
					+ FIVE_MIN;
			long dur = SamplePlaybackManager.getInstance().getDuration();
			SamplePlaybackManager.getInstance().seekTo(
					posFwd > dur ? dur : posFwd);
			break;

		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromuser) {
		SamplePlaybackManager samplePlaybackManager = SamplePlaybackManager
				.getInstance();
		// Ignores changes made by the refresh loop's setProgress calls, and any change while the
		// playback service is not bound.
		if (!fromuser || !samplePlaybackManager.isServiceBound()) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		// onStartTrackingTouch resets mLastSeekEventTime to 0, so the first drag event always
		// seeks.
		if (now - mLastSeekEventTime > 250) {
			mLastSeekEventTime = now;
			mLastShortSeekEventTime = now;
			// The cast to long comes before the multiply; in int, any duration over about 2147483
			// ms (roughly 36 minutes) times 1000 would overflow.
			mPosOverride = (long) samplePlaybackManager.getDuration() * progress / MAX_SEEKBAR;
			samplePlaybackManager.seekTo(mPosOverride);
			// For changes not made by a touch drag, the override is cleared so the loop goes back
			// to the player's own position.
			if (!mFromTouch) {
				mPosOverride = -1;
			}
		} else if (now - mLastShortSeekEventTime > 5) {
			mLastShortSeekEventTime = now;
			long duration = samplePlaybackManager.getDuration();
			mPosOverride = duration * progress / MAX_SEEKBAR;
			refreshCurrentTimeText(mPosOverride, duration);
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		mLastSeekEventTime = 0;
		mFromTouch = true;
		// Blinking while paused may have left the time hidden, so it is shown for the drag.
		textCurrentTime.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// Makes the final dragged position take effect even when throttling only displayed it.
		if (mPosOverride != -1) {
			SamplePlaybackManager.getInstance().seekTo(mPosOverride);
		}
		mPosOverride = -1;

		mFromTouch = false;
	}

	private void refreshCurrentTimeText(long pos, long duration) {
		Activity act = getActivity();
		if (act == null) {
			return;
		}
		// Converts both values to seconds and keeps the shown time within the duration.
		pos = Math.min(pos / 1000, duration / 1000);
		textCurrentTime.setText(GuiUtil.makeTimeString(act, pos));
	}

	/**
	 * Removing pending messages first keeps at most one refresh queued; the new message is not
	 * queued yet, so the removal does not affect it.
	 */
	protected void queueNextRefresh(long delay) {
		final Message message = mTimeHandler
				.obtainMessage(REFRESH_TIME);
		mTimeHandler.removeMessages(REFRESH_TIME);
		mTimeHandler.sendMessageDelayed(message, delay);
	}

	/**
	 * Returns how many ms to wait before the next refresh. It returns 500 when the service is
	 * unbound, during a touch, while paused (for the blink) or when an exception is thrown.
	 */
	private long refreshCurrentTime() {
		// Refresh progress bar (Position, ...)
		SamplePlaybackManager samplePlaybackManager = SamplePlaybackManager
				.getInstance();
		if (!samplePlaybackManager.isServiceBound()) {
			return 500;
		}
		long remaining;
		long smoothrefreshtime;
		try {
			long pos = mPosOverride < 0 ? samplePlaybackManager
					.getCurrentPlayingPosition() : mPosOverride;
			long duration = samplePlaybackManager.getDuration();
			if (!samplePlaybackManager.isLoading() && pos >= 0 && duration > 0) {
				refreshCurrentTimeText(pos, duration);
				// Position 90000 with duration 360000 gives progress 250.
				int progress = (int) (pos * MAX_SEEKBAR / duration);
				seekBar.setProgress(progress);
				if (mFromTouch) {
					return 500;
				}

				// blink the current time while paused
				if (!samplePlaybackManager.isPlaying()) {
					// Each 500 ms pass while paused flips the time text between visible and
					// invisible.
					int flags = textCurrentTime.getVisibility();
					textCurrentTime.setVisibility(flags == View.INVISIBLE ? View.VISIBLE
							: View.INVISIBLE);
					return 500;
				} else {
					textCurrentTime.setVisibility(View.VISIBLE);
				}
			} else {
				textCurrentTime.setText(getString(R.string.no_duration));
				textDuration.setText(getString(R.string.no_duration));
				// Resets the bar only when it is not already at 0, when loading or the duration is
				// unknown.
				if (seekBar.getProgress() != 0) {
					seekBar.setProgress(0);
				}
			}
			// calculate the number of milliseconds until the next full second,
			// so
			// the counter can be updated at just the right time
			remaining = 1000 - (pos % 1000);
			// approximate how often we would need to refresh the slider to
			// move it by one pixel
			int width = seekBar.getWidth();
			if (width == 0) {
				width = 320; // We might not have a width yet!
			}
			// Duration 640000 over width 320 gives 2000 ms per pixel, and the 655 ms to the next
			// second wins; duration 3200 gives 10, which is raised to 20.
			smoothrefreshtime = duration / width;
		} catch (Exception e) {
			return 500;
		}
		if (smoothrefreshtime > remaining) {
			return remaining;
		}
		if (smoothrefreshtime < 20) {
			return 20;
		}
		return smoothrefreshtime;
	}

	/**
	 * Holds the fragment only through a WeakReference, so queued messages do not keep it strongly
	 * reachable.
	 */
	protected static final class TimeHandler extends Handler {

		private final WeakReference<LiveStreamPlayerFragment> mAudioPlayer;

		public TimeHandler(LiveStreamPlayerFragment audioPlayer) {
			mAudioPlayer = new WeakReference<LiveStreamPlayerFragment>(
					audioPlayer);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case REFRESH_TIME:
				// Runs one refresh step and schedules the next with the delay that step returned.
				long next = mAudioPlayer.get().refreshCurrentTime();
				mAudioPlayer.get().queueNextRefresh(next);
				break;
			}
		}
	}

}
