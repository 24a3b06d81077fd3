/*
 * Plays a message's audio link as a sample through the shared SamplePlaybackManager and shows its
 * state in a play button with a loading wheel, a seek bar and two time labels. A TimeHandler loop
 * keeps the labels and the seek bar current: each REFRESH_TIME message calls refreshCurrentTime,
 * which returns the delay to the next tick. queueNextRefresh keeps at most one tick pending until
 * onPause removes it. Manager broadcasts trigger refreshContents; the receiver is registered in
 * onResume and unregistered in onPause. The seek bar callbacks share mPosOverride, mFromTouch and
 * the two timestamps, which throttle seeks while the user drags.
 */
package com.elveto.SermonsNLIM.fragments.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Playable;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActivityEventsListener;
import com.todddavies.components.progressbar.ProgressWheelPlayButton;

import java.lang.ref.WeakReference;

/**
 * class that controls the audio messages in the inbox
 */
public class AudioMessageFragment extends BaseMessageFragment implements OnActivityEventsListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "AudioMessageFragment";

	/**
	 * FrameLayout that holds the play button
	 */
	private FrameLayout mPlayFrame;

	/**
	 * TextView that holds the message body
	 */
	private TextView mMessageSubtitle;

	/**
	 * Serves as the what code of the refresh messages sent to TimeHandler; the actual delays come
	 * from refreshCurrentTime.
	 */
	private static final int REFRESH_TIME = 100;

	/**
	 * seek bar that shows and controls the playback position
	 */
	private SeekBar mSeekBar;

	/**
	 * play button with a loading wheel
	 */
	protected ProgressWheelPlayButton prgrbarLoading;

	/**
	 * Media manager
	 */
    protected SamplePlaybackManager samplePlaybackManager;

	/**
	 * This is the main {@link PlaybackManager}, used to check whether its queue is empty
	 */
	protected PlaybackManager mainPlaybackManager;

	/**
	 * position set from the seek bar, or -1 when none
	 */
	private long mPosOverride = -1;

	/**
	 * check if the event is from touching the slider manually
	 */
	private boolean mFromTouch = false;

	/**
	 * time of the last seek sent to the player
	 */
	private long mLastSeekEventTime;

	/**
	 * time of the last time-text update while seeking
	 */
	private long mLastShortSeekEventTime;

	protected static final String KEY_ITEM = "CONTENT_ITEM";

	/**
	 * Seek bar range, so each step is a thousandth of the track; positions map as progress = 1000
	 * * pos / duration.
	 */
	protected static final int MAX_SEEKBAR = 1000;

	/**
	 * This private field hides the base class's contentItem, so methods in this class read this
	 * copy, which onActivityCreated fills from the arguments.
	 */
	private Message contentItem;
	protected BroadcastReceiver syncDataReceiver;

	private TimeHandler mTimeHandler;
	private TextView mTextViewTrackDuration;
	private TextView mTextViewTrackCurrentTime;

	protected static final class TimeHandler extends Handler {

		/**
		 * A weak reference, so queued messages do not keep the fragment alive after it is gone.
		 */
		private final WeakReference<AudioMessageFragment> mAudioPlayer;

		public TimeHandler(AudioMessageFragment audioPlayer) {
			mAudioPlayer = new WeakReference<AudioMessageFragment>(audioPlayer);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case REFRESH_TIME:
					// Each tick computes the next delay and requeues itself, so the loop runs
					// until onPause removes the pending REFRESH_TIME messages.
					long next = mAudioPlayer.get().refreshCurrentTime();
					mAudioPlayer.get().queueNextRefresh(next);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * instantiate the message fragment with the message item
	 *
	 * @param messageItem
	 *            holds the message information
	 * @return fragment instance
	 */
	public static AudioMessageFragment newInstance(Message messageItem) {

		Bundle args = new Bundle();
		// The message travels as a Parcelable argument, so it is restored with the fragment; this
		// class and the base both read it back under KEY_ITEM.
		args.putParcelable(KEY_ITEM, messageItem);

		AudioMessageFragment f = new AudioMessageFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both managers are singletons fetched on each attach; onPause relies on
		// mainPlaybackManager being set here.
		samplePlaybackManager = SamplePlaybackManager.getInstance();
		mainPlaybackManager = PlaybackManager.getInstance();
	}

	@Override
	public boolean allowCompactPlayerToDisplay() {
		// Overrides the base default of true; onResume also hides the compact player explicitly.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mMessageSubtitle = (TextView) view.findViewById(R.id.message_body);

		mTextViewTrackDuration = (TextView) view.findViewById(R.id.music_message_playing_progress_song_length);
		mTextViewTrackCurrentTime = (TextView) view.findViewById(R.id.music_message_playing_progress_current_time);
		mSeekBar = (SeekBar) view.findViewById(R.id.music_message_playing_progress_progress_seekbar);

		prgrbarLoading = (ProgressWheelPlayButton) view.findViewById(R.id.progress_wheel_play_button);
		mPlayFrame = (FrameLayout) view.findViewById(R.id.play_box);

		return view;
	}

	@Override
	protected int layoutToInflate() {
		return R.layout.v3_message_audio_fragemnt;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSeekBar.setMax(MAX_SEEKBAR);

		// After setting the thumb programatically
		// I need to set its bounds (or it wont be visible)

		Drawable thumb = this.getResources().getDrawable(R.drawable.progbar_cache_marker);
		thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
		mSeekBar.setThumb(thumb);

		mSeekBar.setOnSeekBarChangeListener(this);
		mPlayFrame.setClickable(true);
		mPlayFrame.setOnClickListener(this);

		prgrbarLoading.setHideProgressWheel(true, false);
		prgrbarLoading.setClickedState(false, false);

		// The handler must exist before onStart, because onStart may queue the first refresh
		// through it.
		mTimeHandler = new TimeHandler(this);
		contentItem = getArguments().getParcelable(KEY_ITEM);

		if (contentItem == null)
			return;

        // Registers this message's link as the manager's playable up front, so refreshContents
        // finds a matching URL before any click.
        Podcast podcast = new Podcast();
        podcast.setUrl(contentItem.getLinkUri());
        SamplePlaybackManager.getInstance().setPlayable(podcast);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the refresh loop when the fragment becomes visible; a delay that is not positive
		// leaves the loop unstarted.
		long next = refreshCurrentTime();
		if (next > 0) {
			queueNextRefresh(next);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is created on each resume and released in onPause, which keeps
		// registrations paired. The base onResume has already run onRefresh by this point.
		createSyncDataReceiver();

		if (compactPlayerDisplayListener != null) {
			compactPlayerDisplayListener.hideCompactPlayer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

        // Leaving the screen stops the sample; the compact player then reappears only if the main
        // queue has items.
        SamplePlaybackManager.getInstance().stop();

		if (compactPlayerDisplayListener != null && !mainPlaybackManager.isEmptyQueueList()) {
			compactPlayerDisplayListener.displayCompactPlayer();
		}

		if (mTimeHandler != null) {
			// remove any pending refresh
			mTimeHandler.removeMessages(REFRESH_TIME);
		}

		if (syncDataReceiver != null) {
			getActivity().unregisterReceiver(syncDataReceiver);
			// Cleared so that a later onPause does not unregister the same receiver a second time.
			syncDataReceiver = null;
		}
	}

	@Override
	protected void onRefresh() {
		refreshContents();
	}

	private void refreshContents() {
		if (!isAdded())
			return;

		FragmentActivity activity = getActivity();
		if (activity == null)
			return;
		Message contentItem = getArguments().getParcelable(KEY_ITEM);
		if (contentItem == null)
			return;

		mMessageSubtitle.setText(this.contentItem.getSubtitle());

		final Playable samplePlayable = samplePlaybackManager.getCurrentPlayable();
		// The shared manager may hold another message's sample, so the loading and playing states
		// count only when its playable URL equals this message's link.
		if (samplePlaybackManager.isLoading() && (samplePlayable != null && samplePlayable.getURL().equals(contentItem.getLinkUri()))) {
			prgrbarLoading.setHideProgressWheel(false, false);
			if (!prgrbarLoading.isSpinning()) {
				prgrbarLoading.spin();
			}
		} else {
			prgrbarLoading.setHideProgressWheel(true, false);
			if (prgrbarLoading.isSpinning()) {
				prgrbarLoading.stopSpinning();
			}
		}

		if ((SamplePlaybackManager.getInstance().isPlaying() && samplePlayable != null && samplePlayable.getURL().equals(contentItem.getLinkUri()))) {
			prgrbarLoading.setClickedState(true, false);
		} else {
			prgrbarLoading.setClickedState(false, false);
		}

		// Times are shown in whole seconds and capped at the duration: a position of 301500 ms
		// with a duration of 300000 ms shows 300 seconds.
		if ((samplePlayable != null && samplePlayable.getURL().equals(contentItem.getLinkUri()))) {
			int duration = SamplePlaybackManager.getInstance().getDuration();
			int currentPosition = SamplePlaybackManager.getInstance().getCurrentPlayingPosition();

			if (duration > 0) {
				mTextViewTrackDuration.setText(GuiUtil.makeTimeString(activity, duration / 1000));
			} else {
				mTextViewTrackDuration.setText(getString(R.string.no_duration));
			}

			// update only current pos
			currentPosition = Math.min(currentPosition / 1000, duration / 1000);
			mTextViewTrackCurrentTime.setText(GuiUtil.makeTimeString(activity, currentPosition));
		}

		// Requests a refresh tick after 1 ms, replacing any pending one, so the seek bar catches
		// up at once.
		queueNextRefresh(1);
	}

	/**
	 * Receives all the necessary broadcasts we need to know the state of the service
	 */
	private void createSyncDataReceiver() {
		// All three matched actions lead to the same full refresh; every action received is
		// logged, and the others cause nothing more.
		syncDataReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Logger.log(TAG, " Action : " + action);
				if (action.equals(SamplePlaybackManager.SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_SAMPLE.second)) {
					refreshContents();
				} else if (action.equals(SamplePlaybackManager.SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED_SAMPLE.second)) {
					refreshContents();
				} else if (action.equals(SamplePlaybackManager.SamplePlaybackRequests.ACTION_SHOW_SAMPLE.second)) {
					refreshContents();
				}
			}
		};

		IntentFilter syncFilter = new IntentFilter();
		// The manager fills in the actions it broadcasts, so the filter follows its own message
		// set.
		SamplePlaybackManager.getInstance().updateIntentFilter(syncFilter);
		getActivity().registerReceiver(syncDataReceiver, syncFilter);
	}

	@Override
	public void onBackKeyPressed() {
		// Stops the sample when back is pressed.
		SamplePlaybackManager.getInstance().stop();
	}

	@Override
	public void onClick(View v) {

		// Toggles the sample playback. Before playing, this message's link is set as the playable
		// if the manager holds another one.
		final SamplePlaybackManager samplePlaybackManager = SamplePlaybackManager.getInstance();
		switch (v.getId()) {
			case R.id.message_action_button:
				super.onClick(v);
				break;
			case R.id.play_box:
				if (samplePlaybackManager.isPlaying()) {
					samplePlaybackManager.pause();
				} else {
					final Playable current = samplePlaybackManager.getCurrentPlayable();
					if (contentItem != null && contentItem.getLinkUri() != null
							&& (current == null || !contentItem.getLinkUri().equals(current.getURL()))) {
						Podcast podcast = new Podcast();
						podcast.setUrl(contentItem.getLinkUri());
						samplePlaybackManager.setPlayable(podcast);
					}
					samplePlaybackManager.play();
				}
				break;

		}
	}

	// SeekBar callbacks

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		// only react to changes made by the user
		SamplePlaybackManager samplePlaybackManager = SamplePlaybackManager.getInstance();
		// Calls to setProgress from refreshCurrentTime arrive with fromuser false and are ignored
		// here, as are moves made before the service is bound.
		if (!fromuser || !samplePlaybackManager.isServiceBound()) {
			return;
		}

		long now = SystemClock.elapsedRealtime();
		// Real seeks are throttled to one per 250 ms; moves in between only update the time label,
		// at most once every 5 ms. For example, a duration of 300000 ms and progress 250 give
		// 75000 ms. The long cast keeps duration * progress from overflowing int on long tracks,
		// such as 3600000 * 1000.
		if ((now - mLastSeekEventTime) > 250) {
			mLastSeekEventTime = now;
			mLastShortSeekEventTime = now;
			mPosOverride = (long) samplePlaybackManager.getDuration() * progress / MAX_SEEKBAR;
			samplePlaybackManager.seekTo(mPosOverride);
			if (!mFromTouch) {
				// not dragging: let the refresh read the real position again
				mPosOverride = -1;
			}
		} else if ((now - mLastShortSeekEventTime) > 5) {
			int duration = samplePlaybackManager.getDuration();
			mLastShortSeekEventTime = now;
			// While dragging, mPosOverride holds the preview position, so refreshCurrentTime shows
			// it instead of the player's position.
			mPosOverride = (long) duration * progress / MAX_SEEKBAR;
			refreshCurrentTimeText(mPosOverride, duration);
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		// Zeroing the last seek time makes the first move of a drag seek at once, because
		// elapsedRealtime is far past 250.
		mLastSeekEventTime = 0;
		mFromTouch = true;
		mTextViewTrackCurrentTime.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// The throttle may have held back the last previewed position, so it is sent here before
		// the override is cleared.
		if (mPosOverride != -1) {
			SamplePlaybackManager.getInstance().seekTo(mPosOverride);
		}
		mPosOverride = -1;
		mFromTouch = false;
	}

	private void refreshCurrentTimeText(long pos, long duration) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		// Shown in whole seconds and capped at the duration.
		long currentSec = Math.min(pos / 1000, duration / 1000);

		mTextViewTrackCurrentTime.setText(GuiUtil.makeTimeString(activity, currentSec));
	}

	protected void queueNextRefresh(long delay) {
		// Removing pending refresh messages before sending keeps a single tick queued, however
		// many callers schedule one.
		android.os.Message message = mTimeHandler.obtainMessage(REFRESH_TIME);
		mTimeHandler.removeMessages(REFRESH_TIME);

		mTimeHandler.sendMessageDelayed(message, delay);
	}

	private long refreshCurrentTime() {
		final SamplePlaybackManager samplePlaybackManager = SamplePlaybackManager.getInstance();

		// Until the playback service is bound, polls every 500 ms without touching the views.
		if (!samplePlaybackManager.isServiceBound()) {
			return 500;
		}

		try {
			long pos = 0;
			// A negative mPosOverride means there is no drag preview, so the player's own position
			// is used.
			if (mPosOverride < 0) {
				pos = samplePlaybackManager.getCurrentPlayingPosition();
			} else {
				pos = mPosOverride;
			}

			long duration = samplePlaybackManager.getDuration();
			// if song is still loading or the actual duration is unknown at the moment don't
			// update.
			if (!samplePlaybackManager.isLoading() && pos >= 0 && duration > 0) {
				refreshCurrentTimeText(pos, duration);

				// For example, a position of 75000 ms in 300000 ms gives progress 250 of 1000.
				int progress = (int) ((MAX_SEEKBAR * pos) / duration);
				mSeekBar.setProgress(progress);

				// While dragging, or while paused, refreshes every 500 ms. When paused, the
				// current time label toggles its visibility on each tick, so it blinks.
				if (mFromTouch) {
					return 500;
				} else if (!samplePlaybackManager.isPlaying()) {
					int visibility = mTextViewTrackCurrentTime.getVisibility();
					mTextViewTrackCurrentTime.setVisibility((visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE));

					return 500;
				}

				mTextViewTrackCurrentTime.setVisibility(View.VISIBLE);
			} else {
				// While loading, or when the duration is unknown, both labels show the placeholder
				// and the bar resets to zero.
				mTextViewTrackCurrentTime.setText(getString(R.string.no_duration));
				mTextViewTrackDuration.setText(getString(R.string.no_duration));

				if (mSeekBar.getProgress() != 0)
					mSeekBar.setProgress(0);
			}

			// calculate the number of milliseconds until the next full second, so
			// the counter can be updated at just the right time
			long remaining = 1000 - (pos % 1000);

			// approximate how often we would need to refresh the slider to
			// move it smoothly
			int width = mSeekBar.getWidth();
			if (width == 0) {
				width = 320; // fall back to something reasonable
			}

			// The delay is the smaller of two values: the time to the next whole second and the
			// time the bar needs to move one pixel, with a floor of 20 ms. For example, pos 12345
			// with duration 3600000 and width 600 gives 655 and 6000, so 655. A duration of 6000
			// gives 10, which is raised to 20.
			long smoothrefreshtime = duration / width;

			if (smoothrefreshtime > remaining) {
				return remaining;
			}

			if (smoothrefreshtime < 20) {
				return 20;
			}

			return smoothrefreshtime;
		} catch (Exception e) {
			// Any failure from the manager falls back to a 500 ms retry, so the loop keeps
			// running.
			return 500;
		}
	}
}
