package com.elveto.playanywhere_backend_v3.logic.playback.sample;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import java.io.IOException;

// TODO remove that or something. this is just for the test
public class SampleMediaPlayer {

	private final static String TAG = "SampleMediaPlayer";

	/**
	 * Local handler to send playback state updates to
	 */
	private Handler mHandler;
	
	/**
	 * Tracked locally because MediaPlayer does not report its own state. Every guard below reads
	 * this value, so it must be updated with each call made on the player.
	 */
	public static enum State {
		IDLE, 					// idle, no data source set
		INTIALIZED, 			// has a datasource source set set
		PREPARING, 				// preparing to play
		PREPARED, 				// ready to start playing
		PLAYING, 				// playing
		PAUSED, 				// paused
		STOPPED, 				// stopped
		COMPLETED 				// completed streaming
		};

	// MediaPlayer to handle streaming.
	private MediaPlayer mMediaPlayer;

	// Secondary MediaPlayer to seamlessly play one song after the first
	private MediaPlayer mNextMediaPlayer;

	// Current state of MediaPlayer
	private State mState = State.IDLE;

	// Application Context
	private Context mContext;
	
	public SampleMediaPlayer(Context context) {
		
		mMediaPlayer = new MediaPlayer();
		
		mContext = context;

		// Critical to making sure playback does not die in background
		mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

		// Listener that responds when the current playback has completed
		mMediaPlayer.setOnCompletionListener(completionListener);
		// Listener that responds to the buffer changes
		mMediaPlayer.setOnBufferingUpdateListener(bufferListener);
		// Listener that responds to errors
		mMediaPlayer.setOnErrorListener(errorListener);
		
		mMediaPlayer.setOnInfoListener(infoListener);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Values a caller can get back from setDataSourceURI. That method only ever returns OK or
	 * STREAMING_ERROR.
	 */
	public enum SetDataSourceStatus {
		OK, 				// all is good
		LOCAL_SONG_ERROR, 			// url was not a local songId number
		MEDIA_HANDLE_ERROR, 		// problem with converting songId -> media handle
		CACHED_SONG_ERROR, 			// no songs were found cached by songId
		STREAMING_ERROR 			// Error with URL for streaming song
	}

	/**
	 * Blocks until the player is prepared, so calling this on the main thread stalls it. On
	 * success the state is PREPARED. On any Throwable it returns STREAMING_ERROR with the state
	 * set to IDLE.
	 */
	public SetDataSourceStatus setDataSourceURI(String path){

		Log.i(TAG, "MediaPlayer State = " + mState.toString()
						+ " -setDataSourceLoop()");

		// Reset the MediaPlayer Instance if previous song was stopped
		if (mState == State.STOPPED) {
            reset();
        }

		Log.i(TAG, "MediaPlayer State = "
						+ mState.toString());
        // stop() moves to STOPPED first, then reset() moves to IDLE, so the player can take a new
        // source.
        if (mState == State.PREPARED || mState == State.PLAYING) {
            stop();
            reset();
        }

		// The actual implementation. see below.
		try {

			// prepare() is synchronous here, so no prepared callback should fire.
			mMediaPlayer.setOnPreparedListener(null);
			// The stream type has to be set before prepare for it to take effect.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			prepare(path);
		} catch(Throwable t) {
			t.printStackTrace();
			mState = State.IDLE;
			return SetDataSourceStatus.STREAMING_ERROR;
		}
		return SetDataSourceStatus.OK;
	}

	/**
	 * Sets the DataSource to the MediaPlayer at the URL specified
	 * 
	 * @param path
	 * @throws IOException
	 */
	private void prepare(String path) throws IOException {

		try {
			mMediaPlayer.setDataSource(path);
		} catch (IllegalStateException e) {
			// Player was not idle; reset it and try again
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
		}

		// Set before the blocking call so that isPreparing() is true while it runs. If prepare
		// throws, the state stays PREPARING until the caller's catch sets IDLE.
		mState = State.PREPARING;
		mMediaPlayer.prepare();
		mState = State.PREPARED;
	}

	// Set the state of the MediaPlayer if the track specified is in motion,
	// pause, ready
	public synchronized void stop() {
		Log.i(TAG, "stop() - the state is: " + mState);
		// In any other state this does nothing and leaves the state as it is.
		if (mState == State.PLAYING || mState == State.PREPARED
				|| mState == State.PAUSED) {
			mMediaPlayer.stop();
			mState = State.STOPPED;
		}
	}

	/**
	 * Resets the MediaPlayer, changes the state to idle
	 */
	public synchronized void reset() {
		Log.i(TAG, "reset() - the state is: " + mState);
		try {
			// Failures are only logged; the state still becomes IDLE.
			mMediaPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mState = State.IDLE;
	}

	/**
	 * Releases the MediaPlayer, changes the state to idle
	 */
	public synchronized void release() {

		if (mState == State.PREPARED) {
			mMediaPlayer.stop();
		}
		Log.i(TAG, "release() - the state is: " + mState);
		mMediaPlayer.release();	
		mState = State.IDLE;
	}

	/**
	 * Pauses the playback of audio
	 */
	public synchronized void pause() {
		// Sets PAUSED only from a state in which the player can be paused.
		if (mState == State.PLAYING || mState == State.PAUSED
				|| mState == State.COMPLETED) {
			mMediaPlayer.pause();
			mState = State.PAUSED;
		}
	}

	public synchronized void start() {
		Log.i(TAG, "start() - the state is: " + mState);
		// Only PREPARED, PAUSED and COMPLETED lead to start; any other state is ignored. Starting
		// from COMPLETED plays the track again from the beginning.
		if (mState == State.PREPARED || mState == State.PAUSED) {
			Log.i(TAG, "MediaPlayer: start()");
			mMediaPlayer.start();
			mState = State.PLAYING;

		} else if (mState == State.COMPLETED) {
			Log.i(TAG, "MediaPlayer: start()");
			mMediaPlayer.start();
			mState = State.PLAYING;
		}
	}

	public int getAudioSessionId() {
		return mMediaPlayer.getAudioSessionId();
	}

	public void setAudioSessionId(int sessionId) {
		mMediaPlayer.setAudioSessionId(sessionId);
	}

	public void setVolume(float vol) {
		mMediaPlayer.setVolume(vol, vol);
	}

	/**
	 * The position in milliseconds is narrowed to int, so values above 2147483647 (about 24.8
	 * days) wrap. The return value is the requested position, not the actual one.
	 */
	public long seek(long whereto) {
		mMediaPlayer.seekTo((int) whereto);
		return whereto;
	}

	public int getCurrentPosition() {
		// Returns 0 in IDLE, INTIALIZED and PREPARING, where the player has no position to report.
		if (mState == State.PLAYING || mState == State.PAUSED
				|| mState == State.STOPPED || mState == State.COMPLETED
				|| mState == State.PREPARED) {
			return mMediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	public int getDuration() {
		// Returns 0 in the same states as getCurrentPosition.
		if (mState == State.PLAYING || mState == State.PAUSED
				|| mState == State.STOPPED || mState == State.COMPLETED
				|| mState == State.PREPARED) {
			return mMediaPlayer.getDuration();
		} else {
			return 0;
		}
	}

	public boolean isInitialized() {
		// STOPPED is excluded: the player needs a reset and a new source before it can play again.
		return (mState == State.PREPARED || mState == State.PAUSED
				|| mState == State.PLAYING || mState == State.COMPLETED);
	}

	public boolean isPreparing() {
		return mState == State.PREPARING;
	}

	public boolean isComplete() {
		return mState == State.COMPLETED;
	}

	public boolean isPaused() {
		return mState == State.PAUSED;
	}

	public boolean isIdle() {
		return mState == State.IDLE;
	}

	private void setNextDataSource(String path) {

	}

	private boolean setDataSourceImpl(final MediaPlayer player, final String path) {

		return true;
	}

	// Listener to the Completion of the MediaPlayer
	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			// The message is queued before the state becomes COMPLETED. Without a handler, only
			// the state changes.
			if (mHandler != null) {
				Message msg = mHandler
						.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_COMPLETION.first);
				mHandler.sendMessage(msg);

				Log.i(TAG, "Message Complete Sent");
			} else {
				Log.i(TAG, "Message Complete *NOT* Sent");
			}

			mState = State.COMPLETED;
		}
	};

	MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener(){
		@Override
		public boolean onInfo(MediaPlayer mp, int what,
				int extra) {
			
			// Only the buffering start and end codes are forwarded. The method returns false for
			// every code.
			if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
				
				if (mHandler != null) {
					Message msg = mHandler
							.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING.first);
					mHandler.sendMessage(msg);
				}
				
			}else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END){
				
				if (mHandler != null) {
					Message msg = mHandler
							.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING.first);
					mHandler.sendMessage(msg);
				}
				
			}
			return false;
		}
		
	};
	
	// Introduced to cut down on spam caused onBufferingUpdate callbacks 
	private boolean reduceSpamCheck = true;
	
	// Listener to the buffering % of the MediaPlayer
	MediaPlayer.OnBufferingUpdateListener bufferListener = new MediaPlayer.OnBufferingUpdateListener() {
		
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// After a 100 is sent, further updates are dropped until a value below 100 re-arms the
			// flag, and that value is dropped as well. For 40, 100, 100, 90, 95 the handler gets
			// 40, 100, 95.
			if (mHandler != null && reduceSpamCheck) {
				Message msg = mHandler
						.obtainMessage(
								PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_BUFFER.first,
								percent);
				mHandler.sendMessage(msg);
			}
			if (percent == 100) {
				reduceSpamCheck = false;
			} else {
				reduceSpamCheck = true;
			}
		}
	};

	// Listener if there is an error with the MediaPlayer
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		
		// When the media server dies, the old player cannot be used, so it is released and
		// replaced. The wake mode and listeners are applied to the new instance. Returning true stops the
		// completion listener from firing. Other errors return false, which makes MediaPlayer call
		// onCompletion, so the state becomes COMPLETED.
		public boolean onError(MediaPlayer mp, int what, int extra) {
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Log.d("MultiPlayer", "MEDIA_ERROR_SERVER_DIED: " + what + ","
						+ extra);

				mState = State.IDLE;

				mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();

				mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
				mMediaPlayer.setOnCompletionListener(completionListener);
				mMediaPlayer.setOnBufferingUpdateListener(bufferListener);
				mMediaPlayer.setOnErrorListener(errorListener);
				mMediaPlayer.setOnInfoListener(infoListener);

				mMediaPlayer.reset();

				if (mHandler != null) {
					Message msg = mHandler
							.obtainMessage(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_ERROR.first);
					mHandler.sendMessage(msg);
				}

				return true;
			default:
				Log.d("MultiPlayer", "Error: " + what + "," + extra);
				
			}
			return false;
		}
	};
}
