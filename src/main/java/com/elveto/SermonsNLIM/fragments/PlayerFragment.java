/*
 * Drives the now-playing screen: it binds the player layout's track text, transport buttons, seek
 * bar and cover art to the inherited playback manager, and routes user input back to it.
 * onActivityCreated wires the views once, and onResume repaints controls and track info and closes
 * the options panel. refreshCurrentTime redraws time and progress and returns a millisecond delay
 * for the next update. The seek bar callbacks share mPosOverride, mFromTouch and two timestamps
 * with it, so a drag position is shown instead of the reported playing position. An options panel,
 * its open button and a cover-art ad panel hide and show one another, and the ad's wanted
 * visibility is held in its layout's tag.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenMenuListViewAdapter;
import com.elveto.SermonsNLIM.fragments.base.LayoutBasePlayerFragment;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.cache.BitmapCache;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;
import com.elveto.playanywhere_guisupport_v3.views.StateButton;

import java.util.ArrayList;

public class PlayerFragment extends LayoutBasePlayerFragment implements SeekBar.OnSeekBarChangeListener, android.widget.AdapterView.OnItemClickListener
{

	private final static String TAG = "PlayerFragment";

	private TextView mTextViewSongName;
	private TextView mTextViewArtistName;
	private TextView mTextViewAlbumName;
	private TextView mTextViewNextName;
	private ImageButton mButtonShuffle;
	private ImageButton mButtonLoop;
	private ImageButton mButtonOpenOptions;// layer opened options
	private ImageButton mButtonCloseOptions;// layer closed options
	private StateButton mPlayButton;
	private StateButton mButtonBackwards;
	private StateButton mButtonForewards;

	private ImageButton mButtonSkipF;
	private ImageButton mButtonSkipB;

	private SquareRemoteSourceImageView mMediaArt;
	private ViewGroup mLayoutImageViewAdCover;
	private ImageButton mButtonCloseAd;

	private ProgressBar mProgressBarLoadingTrack;
	private SeekBar mSeekBarProgress;
	private TextView mTextViewTrackDuration;
	private TextView mTextViewTrackCurrentTime;
	private ImageWorker mAdvImageWorker;

	private ImageView mImageViewSavedIcon;
	private ImageView mImageViewLocalIcon;
	private ProgressBar mSavingIconProgressBar;

	private AudioManager mAudioManager;

	/**
	 * Time of the last seek sent to the playback manager, used to send at most one seek per 250 ms
	 * of dragging.
	 */
	private long mLastSeekEventTime;
	/**
	 * Time of the last text-only update during a drag, which limits those updates to one per 5 ms.
	 */
	private long mLastShortSeekEventTime;
	/**
	 * Position in ms shown in place of the playing position while a drag is in progress; -1 means
	 * no override.
	 */
	private long mPosOverride = -1;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch, so only a finger drag keeps the
	 * override alive after a seek.
	 */
	private boolean mFromTouch = false;
	private Button mActionButton;
	private RelativeLayout rlButtonOpen;
	private RelativeLayout rlOptions;
	private LinearLayout llCloseOptions;
	private ListView lvOptions;
	/**
	 * Option IDs are stored in each ItemBean and matched in onItemClick.
	 */
	private static final int ID_OPTION_FAV = 0;
	private static final int ID_OPTION_SHARE = 1;
	private static final int ID_OPTION_ADD_TO_PLAYLIST = 3;

	public PlayerFragment()
	{
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
	{

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate( R.layout.v3_fragment_player, container, false );
	}

	@Override
	public void onActivityCreated( final Bundle savedInstanceState )
	{
		// The steps run in this order because initializeViews needs getView, which exists only
		// after onCreateView. The refresh timer is set up last, since refreshCurrentTime writes to
		// the views found here.
		super.onActivityCreated( savedInstanceState );

		mAdvImageWorker = new ImageUrlDownloadWorker( getActivity() );

		mAdvImageWorker.addBitmapCache( mBitmapCacheProvider.getAdvBitmapCache() );

		// Hardware volume keys change the music stream while this activity is in front.
		mActivity.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		initializeViews();

		mAudioManager = (AudioManager) mActivity.getSystemService( Context.AUDIO_SERVICE );

		initializeTimeHandlerToRefresh();

	}

	@Override
	protected BitmapCache getBitmapCache()
	{
		return mBitmapCacheProvider.getPlayingFragmentsAlbumArtCache();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Buttons and track text are refreshed on every resume, because playback may have changed
		// while the fragment was paused. The options panel is always closed again.
		updatePlaybackControls();

		updateNowPlayingInfo();

		updateOptionsLayer( true );

		// The ad panel is considered only when the holder's sliding drawer is open;
		// onDrawerExpanded covers the case where it opens later.
		if ( mPlayerFragmentsHolder != null && mPlayerFragmentsHolder.isSlidingDrawerOpened() )
		{
			checkIfDisplayCoverArtAd();
		}

		updateOnQueueChanged( false );

		Logger.log( TAG, "onResume" );

	}

	@Override
	public void onPause()
	{
		super.onPause();

		Logger.log( TAG, "onPause" );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void initializeViews()
	{
		View vw = getView();

		rlButtonOpen = (RelativeLayout) vw.findViewById( R.id.button_layer );
		rlOptions = (RelativeLayout) vw.findViewById( R.id.opened_options_layer );

		mTextViewSongName = (TextView) vw.findViewById( R.id.music_nowplaying_text_song_name );
		mTextViewArtistName = (TextView) vw.findViewById( R.id.music_nowplaying_text_artist_name );
		mTextViewAlbumName = (TextView) vw.findViewById( R.id.music_nowplaying_text_album_name );
		mTextViewNextName = (TextView) vw.findViewById( R.id.music_nowplaying_text_next_track );
		mTextViewTrackDuration = (TextView) vw.findViewById( R.id.music_nowplaying_playing_progress_song_length );
		mTextViewTrackCurrentTime = (TextView) vw.findViewById( R.id.music_nowplaying_playing_progress_current_time );
		mPlayButton = (StateButton) vw.findViewById( R.id.music_nowplaying_playing_controls_button_playpause );
		mButtonBackwards = (StateButton) vw.findViewById( R.id.music_nowplaying_playing_controls_button_backwards );
		mButtonForewards = (StateButton) vw.findViewById( R.id.music_nowplaying_playing_controls_button_forwards );
		mButtonShuffle = (ImageButton) vw.findViewById( R.id.music_nowplaying_playing_controls_button_shuffle );
		mButtonLoop = (ImageButton) vw.findViewById( R.id.music_nowplaying_playing_controls_button_loop );
		mButtonSkipF = (ImageButton) vw.findViewById( R.id.music_nowplaying_playing_controls_skip_five_forward );
		mButtonSkipB = (ImageButton) vw.findViewById( R.id.music_nowplaying_playing_controls_skip_five_backward );

		// Drawables are indexed by state: updatePlaybackControls passes 0 while playing, which
		// shows the stop image, and 1 otherwise, which shows play.
		mPlayButton.setStateDrawables( new int[] { R.drawable.playbar_btn_stop, R.drawable.playbar_btn_play } );

		mButtonForewards.setStateDrawables( new int[] { R.drawable.nowplaying_player_ff_selector, R.drawable.player_ff_off } );
		mButtonBackwards.setStateDrawables( new int[] { R.drawable.nowplaying_player_frw_selector, R.drawable.player_frw_off } );

		mMediaArt = (SquareRemoteSourceImageView) vw.findViewById( R.id.music_nowplaying_image_coverart );

		mImageViewSavedIcon = (ImageView) vw.findViewById( R.id.music_nowplaying_saved_icon );
		mImageViewLocalIcon = (ImageView) vw.findViewById( R.id.music_nowplaying_local_icon );

		mLayoutImageViewAdCover = (ViewGroup) vw.findViewById( R.id.nowplaying_art_ad_layout );
		mButtonCloseAd = (ImageButton) vw.findViewById( R.id.close_art_ad_button );

		mButtonCloseAd.setOnClickListener( this );

		mProgressBarLoadingTrack = (ProgressBar) vw.findViewById( R.id.music_nowplaying_playing_progressbar_loading_track );

		mSeekBarProgress = (SeekBar) vw.findViewById( R.id.music_nowplaying_playing_progress_progress_seekbar );
		// Progress is in thousandths of the duration; for example, 500 means halfway.
		mSeekBarProgress.setMax( 1000 );

		final Drawable seekBarThumb = getResources().getDrawable( R.drawable.progbar_cache_marker );
		// Bounds are set to the drawable's intrinsic size before it is used as the thumb.
		seekBarThumb.setBounds( new Rect( 0, 0, seekBarThumb.getIntrinsicWidth(), seekBarThumb.getIntrinsicHeight() ) );
		mSeekBarProgress.setThumb( seekBarThumb );

		mPlayButton.setOnClickListener( this );
		mButtonBackwards.setOnClickListener( this );
		mButtonForewards.setOnClickListener( this );
		mButtonShuffle.setOnClickListener( this );
		mButtonLoop.setOnClickListener( this );
		mButtonSkipF.setOnClickListener( this );
		mButtonSkipB.setOnClickListener( this );

		mSeekBarProgress.setOnSeekBarChangeListener( this );

		mActionButton = (Button) vw.findViewById( R.id.actionBtn );
		mActionButton.setOnClickListener( this );

		// These string resources act as feature switches; any value other than "true", in any
		// letter case, hides the button.
		if ( !getResources().getString( R.string.enable_shuffle ).equalsIgnoreCase( "true" ) )
			mButtonShuffle.setVisibility( View.GONE );
		if ( !getResources().getString( R.string.enable_loop ).equalsIgnoreCase( "true" ) )
			mButtonLoop.setVisibility( View.GONE );

		mButtonOpenOptions = (ImageButton) vw.findViewById( R.id.btn_open_options );
		mButtonOpenOptions.setOnClickListener( this );

		mButtonCloseOptions = (ImageButton) vw.findViewById( R.id.btn_close_options );
		mButtonCloseOptions.setOnClickListener( this );

		llCloseOptions = (LinearLayout) vw.findViewById( R.id.close_btn_layer );

		llCloseOptions.setClickable( true );
		llCloseOptions.setOnClickListener( this );

		lvOptions = (ListView) vw.findViewById( R.id.options_list );
		ArrayList<Object> lst = prepareArrayList();
		HomeScreenMenuListViewAdapter adapter = new HomeScreenMenuListViewAdapter( getActivity(), lst );
		lvOptions.setAdapter( adapter );
		lvOptions.setOnItemClickListener( this );

		// The loading spinner starts hidden until displayLoading is called.
		removeLoading();

	}

	public void onClick( final View v )
	{
		// Only the options and ad buttons are handled here; every other id, including the
		// transport buttons, goes to the base class handler.
		switch ( v.getId() )
		{
		case R.id.btn_open_options:
		{
			updateOptionsLayer( false );
			break;
		}
		case R.id.btn_close_options:
		case R.id.close_btn_layer:
		{
			updateOptionsLayer( true );
			break;
		}
		case R.id.close_art_ad_button:
		{
			hideCoverArtAd();
			break;
		}
		default:
			super.onClick( v );
		}
	}

	public void onProgressChanged( final SeekBar bar, final int progress, final boolean fromUser )
	{
		// Seeks happen only for user moves while the service is bound.
		if ( !fromUser || !mPlaybackManager.isServiceBound() )
		{
			// We're not interested in programmatically generated changes to
			// the progress bar's position.
			return;
		}

		final long now = SystemClock.elapsedRealtime();

		// This throttles drag seeking. A move more than 250 ms after the last seek seeks right
		// away: with a 300000 ms track, progress 250 gives 300000*250/1000 = 75000 ms. Moves made
		// sooner only update the override and the time text, and onStopTrackingTouch sends the
		// last of them.
		if ( now - mLastSeekEventTime > 250 )
		{
			mLastSeekEventTime = now;
			mLastShortSeekEventTime = now;
			mPosOverride = (long) mPlaybackManager.getDuration() * progress / 1000;
			mPlaybackManager.seekTo( mPosOverride );

			// A non-touch change, such as a key press, seeks once and clears the override, so the
			// display follows playback again.
			if ( !mFromTouch )
			{
				mPosOverride = -1;
			}
		}
		else if ( now - mLastShortSeekEventTime > 5 )
		{
			mLastShortSeekEventTime = now;

			final long duration = mPlaybackManager.getDuration();
			mPosOverride = duration * progress / 1000;

			refreshCurrentTimeText( mPosOverride, duration );
		}
	}

	public void onStartTrackingTouch( final SeekBar bar )
	{
		// Zeroing the timestamp lets the first move of a new drag pass the 250 ms test and seek at
		// once.
		mLastSeekEventTime = 0;
		mFromTouch = true;

		mTextViewTrackCurrentTime.setVisibility( View.VISIBLE );
	}

	public void onStopTrackingTouch( final SeekBar bar )
	{
		// This seeks to the final dragged position, because moves within 250 ms of the last seek
		// only changed the override.
		if ( mPosOverride != -1 )
		{
			mPlaybackManager.seekTo( mPosOverride );
		}

		mPosOverride = -1;
		mFromTouch = false;
	}

	private void refreshCurrentTimeText( final long position, final long duration )
	{
		final FragmentActivity activity = getActivity();

		if ( activity == null )
		{
			return;
		}

		// Integer division truncates, so 61999 ms shows as 61 s. Clamping to the duration keeps
		// the shown time from running past the track length.
		final long secondPosition = Math.min( position / 1000, duration / 1000 );
		mTextViewTrackCurrentTime.setText( GuiUtil.makeTimeString( activity, secondPosition ) );
	}

	protected void updateOptionsLayer( boolean isClosed )
	{
		// Exactly one of the two is visible: the options panel when open, or the open button when
		// closed.
		rlOptions.setVisibility( ( isClosed ) ? View.GONE : View.VISIBLE );
		rlButtonOpen.setVisibility( ( !isClosed ) ? View.GONE : View.VISIBLE );
	}

	@Override
	public void updateOnQueueChanged( boolean justDeletedItems )
	{
		// don't implement
		Logger.log( TAG, "updateOnQueueChanged" );
	}

	@Override
	protected void updateNowPlayingInfo()
	{
		// Both casts expect the manager to hold TrackDisplay objects.
		final TrackDisplay currentTrack = (TrackDisplay) mPlaybackManager.getCurrentTrack();
		final TrackDisplay nextTrack = (TrackDisplay) mPlaybackManager.getNextTrack();

		if ( currentTrack == null )
		{
			// That would be bad, just return.
			return;
		}

		mTextViewSongName.setText( currentTrack.getName() );
		mTextViewArtistName.setText( currentTrack.getArtistName() );
		mTextViewAlbumName.setText( currentTrack.getAlbumName() );

		if ( nextTrack != null )
		{
			mTextViewNextName.setText( getString( R.string.player_next_track_text, nextTrack.getName(), nextTrack.getArtistName() ) );
			mTextViewNextName.setVisibility( View.VISIBLE );
		}
		else
		{
			mTextViewNextName.setVisibility( View.GONE );
		}

		// The saved icon shows for tracks that are either cached or locked.
		if ( currentTrack.isCached() || currentTrack.isLocked() )
		{
			mImageViewSavedIcon.setVisibility( View.VISIBLE );
		}
		else
		{
			mImageViewSavedIcon.setVisibility( View.GONE );
		}

		// If the activity is gone, the duration text is left unchanged.
		if ( mPlaybackManager.getDuration() > 0 )
		{
			final FragmentActivity activity = getActivity();
			if ( activity != null )
				mTextViewTrackDuration.setText( GuiUtil.makeTimeString( activity, mPlaybackManager.getDuration() / 1000 ) );
		}
		else
		{
			mTextViewTrackDuration.setText( getString( R.string.no_duration ) );
		}

		// mPercentCached is only raised to 100 here and is never lowered in this class.
		if ( currentTrack.isPlayableOffline() )
		{
			mPercentCached = 100;
		}
		// The placeholder art depends on the track: album type 1 uses the series image, and
		// otherwise type 1 uses the sermon image and type 2 the generic one. Any other type leaves
		// the art untouched.
		if ( currentTrack.getAlbumType() == 1 )
		{
			mImageWorker.setLoadingImage( R.drawable.thumb_series_large );
			mMediaArt.setAlbumId( currentTrack.getAlbumId(), mImageWorker );
		}
		else
		{
			if ( currentTrack.getType() == 1 )
			{
				mImageWorker.setLoadingImage( R.drawable.thumb_sermon_large );
				mMediaArt.setAlbumId( currentTrack.getAlbumId(), mImageWorker );
			}
			else if ( currentTrack.getType() == 2 )
			{
				mImageWorker.setLoadingImage( R.drawable.thumb_large );
				mMediaArt.setAlbumId( currentTrack.getAlbumId(), mImageWorker );
			}
		}

		// Once the track info is redrawn, the base class is asked for the next refresh with the
		// value 1.
		queueNextRefresh( 1 );
	}

	@Override
	protected void updatePlaybackControls()
	{
		mPlayButton.updateToState( mPlaybackManager.isPlaying() ? 0 : 1 );
		mButtonBackwards.updateToState( mPlaybackManager.hasPrevious() ? 0 : 1 );
		mButtonForewards.updateToState( mPlaybackManager.hasNext() ? 0 : 1 );
	}

	@Override
	protected long refreshCurrentTime()
	{
		// While the service is unbound, no view is touched and a 500 ms delay is returned.
		if ( !mPlaybackManager.isServiceBound() )
		{
			return 500;
		}

		try
		{
			// During a drag, the dragged position is drawn instead of the playing position.
			final long pos = mPosOverride < 0 ? mPlaybackManager.getCurrentPlayingPosition() : mPosOverride;
			long duration = mPlaybackManager.getDuration();

			// While loading, or when the position or duration is unknown, placeholders are shown
			// and the bar is reset to 0. It is reset only when not already at 0, to avoid needless
			// redraws.
			if ( mPlaybackManager.isLoading() || ( pos < 0 ) || ( duration <= 0 ) )
			{
				mTextViewTrackCurrentTime.setText( getString( R.string.no_duration ) );
				mTextViewTrackDuration.setText( getString( R.string.no_duration ) );

				if ( mSeekBarProgress.getProgress() != 0 )
				{
					mSeekBarProgress.setProgress( 0 );
				}
			}
			else
			{
				duration = fixDurationIfNeeded( mPlaybackManager.getCurrentTrack(), duration );

				refreshCurrentTimeText( pos, duration );

				// For example, pos 90000 with duration 360000 gives 90000*1000/360000 = 250.
				final int progress = (int) ( pos * 1000 / duration );
				mSeekBarProgress.setProgress( progress );

				// While dragging, the text stays steady and the next tick comes after 500 ms.
				if ( mFromTouch )
				{
					return 500;

				}
				else if ( !mPlaybackManager.isPlaying() )
				{
					final int visibility = mTextViewTrackCurrentTime.getVisibility();

					mTextViewTrackCurrentTime.setVisibility( visibility == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE );

					return 500;

				}
				else
				{
					mTextViewTrackCurrentTime.setVisibility( View.VISIBLE );
				}
			}

			// remaining is the number of ms to the next whole second of playback. For example, pos
			// 12300 gives 700.
			final long remaining = 1000 - ( pos % 1000 );
			int width = mSeekBarProgress.getWidth();

			if ( width == 0 )
			{
				// Before layout the bar's width is 0, so 320 pixels is assumed.
				width = 320;
			}

			// This is the number of ms of track per pixel of bar. The delay is the smaller of this
			// and the time to the next whole second, but at least 20 ms. For example, 320000 ms
			// over 640 pixels gives 500, and with remaining 700 the delay returned is 500. A 3200
			// ms track over 320 pixels gives 10, so 20 is returned.
			final long smoothrefreshtime = duration / width;

			return smoothrefreshtime > remaining ? remaining : smoothrefreshtime < 20 ? 20 : smoothrefreshtime;

		}
		catch ( final Exception ignored )
		{

		}

		// Reached when any exception is swallowed above; refreshing then continues at 500 ms.
		return 500;
	}

	@Override
	protected void displayLoading()
	{
		mProgressBarLoadingTrack.setVisibility( View.VISIBLE );
	}

	@Override
	protected void removeLoading()
	{
		mProgressBarLoadingTrack.setVisibility( View.GONE );
	}

	@Override
	protected void updateOnCampaignInit()
	{
		// Returns early when the fragment is detached, since its views may not exist then.
		if ( !isAdded() )
		{
			return;
		}

		// The tag records GONE as the ad panel's wanted visibility; checkIfDisplayCoverArtAd
		// applies it when the drawer is open.
		mLayoutImageViewAdCover.setTag( Integer.valueOf( View.GONE ) );

		if ( mPlayerFragmentsHolder != null && mPlayerFragmentsHolder.isSlidingDrawerOpened() )
		{
			checkIfDisplayCoverArtAd();
		}
	}

	protected void updateDownloadProgress( final int progress )
	{
		// Percent is scaled to the bar's range: 45 with max 1000 gives a secondary progress of
		// 450.
		final double fraction = progress / 100d;
		final double max = mSeekBarProgress.getMax();
		mSeekBarProgress.setSecondaryProgress( (int) ( fraction * max ) );
	}

	private ArrayList<Object> prepareArrayList()
	{
		final ArrayList<Object> lst = new ArrayList<Object>();

		// Share is the only entry the options list gets.
		AddObjectToList( R.drawable.btn_play_share_grey, getString( R.string.butShare ), ID_OPTION_SHARE, lst );

		return lst;
	}

	private void AddObjectToList( final int drawable, final String Title, final long ID, final ArrayList<Object> lst )
	{
		final ItemBean item = new ItemBean();
		item.setImage( drawable );
		item.setTitle( Title );
		item.setID( ID );
		lst.add( item );
	}

	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// The item is read from the adapter at this position, and the option ID comes from the
		// ItemBean rather than the row id.
		final Object item = lvOptions.getAdapter().getItem( position );

		if ( item instanceof ItemBean )
		{
			final int optionId = (int) ( (ItemBean) item ).getID();

			final TrackDisplay track = (TrackDisplay) mPlaybackManager.getCurrentTrack();

			// With no current track nothing happens, and the panel stays open.
			if ( track == null )
			{
				return;
			}

			// Each handled option passes the current track to the listener, then closes the
			// options panel. Unknown IDs are ignored.
			switch ( optionId )
			{
			case ID_OPTION_SHARE:
			{
				mInventoryItemClickListener.onInventoryItemRequestToShare( track );
				updateOptionsLayer( true );

				break;
			}
			case ID_OPTION_ADD_TO_PLAYLIST:
			{
				mInventoryItemClickListener.onInventoryItemRequestToAddToPlaylist( track );
				updateOptionsLayer( true );

				break;
			}
			default:
			{
				break;
			}
			}
		}
	}

	public void onDrawerClosed()
	{
		hideCoverArtAd();
	}

	public void onDrawerExpanded()
	{
		checkIfDisplayCoverArtAd();
	}

	private void checkIfDisplayCoverArtAd()
	{
		// The tag is null until updateOnCampaignInit sets it; in that case the panel's visibility
		// is left as it is.
		final Integer visibility = (Integer) mLayoutImageViewAdCover.getTag();

		Logger.log( TAG, "checkIfDisplayCoverArtAd:visibility=" + visibility );

		if ( visibility == null )
		{
			return;
		}

		mLayoutImageViewAdCover.setVisibility( visibility );

		// The options open button is hidden whenever the ad is shown, so the two never appear
		// together.
		if ( mLayoutImageViewAdCover.getVisibility() == View.VISIBLE )
		{
			rlButtonOpen.setVisibility( View.GONE );
		}

	}

	private void hideCoverArtAd()
	{
		// After hiding the ad, updateOptionsLayer(true) brings back the open button and also
		// closes the options panel.
		mLayoutImageViewAdCover.setVisibility( View.GONE );

		updateOptionsLayer( true );
	}

}
