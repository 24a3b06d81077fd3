package com.elveto.playanywhere_guisupport_v3.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.GridAndListViewWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.PlayingFragmentsHolder;

import java.lang.ref.WeakReference;

/**
 * Used to refresh all the playback stuff
 */
public abstract class BasePlayerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
	 */
	protected static final int FIVE_MIN = 300000;

	protected static final long MAX_SEEKBAR = 1000l;

	// message code of the periodic time refresh
	private static final int REFRESH_TIME = 1;
	/** The Constant TAG. */
	private static final String TAG = "BasePlayerFragment";	

	protected PlaybackManager mPlaybackManager;
	protected Activity mActivity;
	private PlaybackStatus mPlaybackStatus;
	private TimeHandler mTimeHandler;

	// Percent cached
	protected int mPercentCached;

	// var for the list related to the list views
	protected OnInventoryItemViewClickListener mInventoryItemClickListener;
	protected PlayingFragmentsHolder mPlayerFragmentsHolder;
	
	//use to set the caching mechanism for the item icons
	protected ImageWorker mImageWorker;
	
	/**
	 * Set at construction, before onAttach. The default getBitmapCache reads the album art cache
	 * from it.
	 */
	protected BitmapCacheProvider mBitmapCacheProvider = CacheManager.getInstance();
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mPlaybackManager = PlaybackManager.getInstance();
		this.mActivity = activity;

		// The activity must implement both interfaces. If the first cast fails, neither field is
		// set. If only the second fails, the click listener is set and the holder stays null. The
		// failure is only logged.
		try {
			// the activity is the callback of the listeners implemented by  the fragment
			mInventoryItemClickListener = (OnInventoryItemViewClickListener) activity;
			mPlayerFragmentsHolder = (PlayingFragmentsHolder) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
			Logger.log(TAG, "onAttach", e);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here and registered in onStart, which the lifecycle runs after
		// onActivityCreated.
		mPlaybackStatus = new PlaybackStatus(this);
		
		mImageWorker = new GridAndListViewWorker(this.getActivity(), getImageViewWorkerBitmapSize());
		
		mImageWorker.addBitmapCache(getBitmapCache());
	}

	/**
	 * This method is called from the onActivityCreated
	 * which is very early in the fragment's life cycle.
	 * It basically returns the size of the artwork.
	 * 
	 * One can overload it if needed of course.
	 * 
	 * @return the smaller of the display width and height
	 */
	protected int getImageViewWorkerBitmapSize(){
		// Using the smaller side gives one size for both orientations. For example, 1080×1920
		// gives 1080.
		return Math.min(GuiUtil.getDisplayWidth(getActivity()), GuiUtil.getDisplayHeight(getActivity()));
	}
	
	protected BitmapCache getBitmapCache(){
		return mBitmapCacheProvider.getAlbumArtCache();
	}

	/**
	 * mTimeHandler exists only after a subclass calls this. It must be called before onStart
	 * whenever refreshCurrentTime can return a positive delay, because queueNextRefresh uses the
	 * handler.
	 */
	protected void initializeTimeHandlerToRefresh(){
		mTimeHandler = new TimeHandler(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter f = mPlaybackManager.getPlayingFragmentsFilter();
		getActivity().registerReceiver(mPlaybackStatus, f);

		// refreshCurrentTime returns the delay in ms to the next refresh. Zero or less means
		// nothing is queued at start.
		final long next = refreshCurrentTime();
		if (next > 0) {
			queueNextRefresh(next);
		}

		Logger.log(TAG, "onStart"); 

		//initialize the advertisements
		refreshAdvertisements();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering a receiver that is not registered throws IllegalArgumentException. Every
		// Throwable here is swallowed.
		try {
			this.getActivity().unregisterReceiver(mPlaybackStatus);
		} catch (Throwable t) {

		}
		Logger.log(TAG, "onStop"); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending refreshes are removed only here, not in onStop, so the time refresh keeps firing
		// while the fragment is stopped.
		if (mTimeHandler != null) {
			mTimeHandler.removeMessages(REFRESH_TIME);
		}

	}

	/**
	 * updates the add information
	 */
	public void refreshAdvertisements()
	{
		updateOnCampaignInit();		
	}

	/**
	 * Queues the next time refresh
	 * @param delay the delay in ms
	 */
	protected void queueNextRefresh(final long delay) {
		// The message is obtained before the queue is cleared. It is not yet queued, so
		// removeMessages leaves it intact and at most one refresh stays pending.
		final Message message = mTimeHandler.obtainMessage(REFRESH_TIME);
		mTimeHandler.removeMessages(REFRESH_TIME);
		mTimeHandler.sendMessageDelayed(message, delay);
	}

	protected abstract void updatePlaybackControls();

	/**
	 * removes the loading indication
	 */
	protected abstract void removeLoading();

	public abstract void updateOnQueueChanged(boolean jumpToStart);

	protected abstract void updateOnCampaignInit();

	protected abstract void updateNowPlayingInfo();

	/**
	 * just display a progress bar
	 */
	protected abstract void displayLoading();

	/**
	 * updates the download progress
	 * 
	 * @param percent the interval 0-100
	 */
	protected abstract void updateDownloadProgress(int percent);

	protected abstract long refreshCurrentTime();

	/**
	 * Receives the playback broadcasts and updates the fragment
	 */
	private static final class PlaybackStatus extends BroadcastReceiver {

		/**
		 * Weak, so the registered receiver does not keep the fragment reachable.
		 */
		private final WeakReference<BasePlayerFragment> mReference; 

		/**
		 * Constructor of <code>PlaybackStatus</code>
		 */
		public PlaybackStatus(final BasePlayerFragment audioPlayer) {
			mReference = new WeakReference<BasePlayerFragment>(audioPlayer);
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (mReference.get() == null) {
				return;
			}
			final String action = intent.getAction();

			if (action.equals(PlaybackManager.PlaybackRequests.ACTION_SHOW.second)) {
				String changed = intent.getExtras().getString("com.elveto.playanywhere_backend_v3.managers.changed");	
				Logger.log(TAG, "onReceive: " + action+ "/" + changed); 

				if (changed == null ){
					return; 
				}

				else if (changed.equals("com.elveto.playanywhere.metachanged")) {

					
					// A new track starts with nothing cached, so both the stored percent and the
					// shown progress reset to 0.
					mReference.get().mPercentCached = 0;
					// Current info
					mReference.get().updateNowPlayingInfo();
					// Update the download progress
					mReference.get().updateDownloadProgress(0);


				} else if (changed.equals("com.elveto.playanywhere.playstatechanged")) {
					mReference.get().updatePlaybackControls();  
					mReference.get().updateNowPlayingInfo();

				} else if (changed.equals("com.elveto.playanywhere.queuereorganized") || 
						changed.equals("com.elveto.playanywhere.queuechanged")) {
			
					mReference.get().updatePlaybackControls();
					mReference.get().updateNowPlayingInfo();
					// Queue edits keep the list position, while repeat-mode changes and next/prev
					// moves jump to the start.
					mReference.get().updateOnQueueChanged(false); //jump to start set to false
					
				} else if (changed.equals("com.elveto.playanywhere.repeatmodechanged")) {

					mReference.get().updatePlaybackControls();
					mReference.get().updateNowPlayingInfo();
					mReference.get().updateOnQueueChanged(true); //jump to start set to true

				} else if (changed.equals("com.elveto.playanywhere.shufflemodechanged")) {
					
					mReference.get().updatePlaybackControls();
				}
			} else if (action.equals(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING.second)){
				//Display a progress bar and gray out interface (to show that we are preparing stuff)
				mReference.get().displayLoading();
			} else if (action.equals(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_INTERRUPTED.second)) {
				// Remove the progress bar
				mReference.get().removeLoading();
			} else if (action.equals(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STARTED_BUFFERING.second)) {
				//display a progress bar
				mReference.get().displayLoading();
			} else if (action.equals(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_BUFFER.second)) {
				
				// "param" carries the buffered percent and is 0 when absent. The progress is shown
				// first and then stored.
				mReference.get().updateDownloadProgress(intent.getIntExtra("param", 0));
				mReference.get().mPercentCached = intent.getIntExtra("param", 0);

			} else if (action.equals(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_STOPPED_BUFFERING.second)) {
				// Remove the progress bar
				mReference.get().removeLoading();
			} else if (action.equals(PlaybackManager.PlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED.second)) {
				// remove the loadings and update the info
			mReference.get().removeLoading();               	
			mReference.get().updateNowPlayingInfo();

			} else if (action.equals(PlaybackManager.PlaybackMessages.ACTION_NEXT_SUCCESSFUL.second) ||
					action.equals(PlaybackManager.PlaybackMessages.ACTION_NEXT_FAILED.second) ||
					action.equals(PlaybackManager.PlaybackMessages.ACTION_PREV_SUCCESSFUL.second) ||
					action.equals(PlaybackManager.PlaybackMessages.ACTION_PREV_FAILED.second)) {
				// Failed moves refresh the same views as successful ones.
				mReference.get().updateNowPlayingInfo();
				mReference.get().updatePlaybackControls();
				mReference.get().updateOnQueueChanged(true);
			}     
		}
	}


	protected static final class TimeHandler extends Handler {

		private final WeakReference<BasePlayerFragment> mAudioPlayer;

		/**
		 * Constructor of <code>TimeHandler</code>
		 * 
		 * @param player The fragment to refresh.
		 */
		public TimeHandler(final BasePlayerFragment player) {
			mAudioPlayer = new WeakReference<BasePlayerFragment>(player);      
		}

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case REFRESH_TIME:
				// Every refresh re-queues itself with the returned delay, unlike onStart, which
				// queues only positive delays.
				long next = mAudioPlayer.get().refreshCurrentTime();
				mAudioPlayer.get().queueNextRefresh(next);
				break;
			default:
				break;
			}
		}
	};


}
