/*
 * Lists the sample tracks of one album, fixed when the adapter is built, in the same row layout as
 * the sermon albums but with no redeem or owned buttons. Ownership is checked once for the whole
 * album, so all rows are either owned or not owned together. Owned rows hide the progress wheel
 * and play the tapped track through PlaybackManager. Other rows toggle a sample preview through
 * SamplePlaybackManager. The wheel of the row that matches the current sample is held weakly, so
 * updateActiveItem can refresh its progress.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.View;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Playable;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.SampleTrack;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.LicenseSummary;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.SampleAlbum;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.SampleFetchingUtility;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.todddavies.components.progressbar.ProgressWheelPlayButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddContentTrackOfAlbumsAdapter extends ShowableItemsAdapter implements View.OnClickListener {
	
	/**
	 * Weak reference to the wheel of the row whose track is the current playable. It is refreshed
	 * during binding and read by updateActiveItem.
	 */
	private WeakReference<ProgressWheelPlayButton> mProgressWheelPlayButton;
	/**
	 * The album whose tracks are listed. Its id decides ownership for every row and for every tap.
	 */
	protected SampleAlbum sampleAlbum;

	public AddContentTrackOfAlbumsAdapter(Context mContext, ShowableItemsContainer items,
			LicenseSummary licenseSummary, SampleAlbum sampleAlbum) {
		
		super(mContext, items, licenseSummary, null);
		
		this.sampleAlbum = sampleAlbum;
		// The list is filled here from the album once, with no image worker and no later paging.
		filteredItems = new ArrayList<>();
		filteredItems.addAll(sampleAlbum.getSampleTrackList());
	}

	@Override
	public String getAdapterTypeString() {
		// The type string comes from the license's sub type, not from a fixed value.
		return licenseSummary.license_sub_type;
	}
	
	@Override
	protected int getLayoutIdToInflate(int viewType) {
		return R.layout.v3_addcontent_sermon_listview_item;
	}

	@Override
	protected SampleFetchingUtility fetchItems(int mOffSet, Boolean withSearch) {
		// The track list is complete from construction, so no fetching utility is returned.
		return null;
	}

	@Override
	protected void bindItemToView(Showable item, Showable previousItem,
			BaseViewHolder viewHolder) {

		// Items that are not SampleTrack get no content at all. Only the advertisement view is
		// hidden, and no footer row is drawn.
		SampleTrack track = null;
		if (item instanceof SampleTrack) {
			track = (SampleTrack) item;
		}
		ViewHolder holder = null;
		if (viewHolder instanceof ViewHolder) {
			holder = (ViewHolder) viewHolder;
		}

		if (holder == null) {
			return;
		}
		
		if (holder.imgAdvertisement != null) {
			holder.imgAdvertisement.setVisibility(View.GONE);
		}

		if (track != null) {
			
			holder.rlFrame.setVisibility(View.VISIBLE);
			holder.rlBack.setVisibility(View.GONE);
			
			final SampleTrack playable = track;

			holder.title.setText(playable.getName());

			// Track rows drop the date and the artist line and show only the name and the
			// duration.
			holder.itemDateTime.setVisibility(View.GONE);
			holder.subtitle1.setVisibility(View.GONE);
			holder.subtitle2.setText(GuiUtil.makeTimeString(context, playable.getDuration()));

			// setup actions (add content & play)
			holder.butRedeem.setVisibility(View.GONE);
			holder.butOwned.setVisibility(View.GONE);

			// The play icon and the wheel are tagged with the track itself, not the album, and
			// onPlayButton(View) and updateActiveItem depend on that.
			holder.imgPlayOrPause.setTag(playable);
			holder.imgPlayOrPause.setClickable(true);
			holder.imgPlayOrPause.setOnClickListener(this);
			holder.prgrPlaybackLoading.setVisibility(View.GONE);
			holder.imgPlayOrPause.setVisibility(View.GONE);
			holder.pwPlayButton.setTag(playable);
			holder.pwPlayButton.setClickable(true);
			holder.pwPlayButton.setOnClickListener(this);

			// The album id is used here, not the track id, so the whole list shares one owned
			// state.
			boolean isOwned = AddContentManager.getInstance().isCurrentlyInInv(sampleAlbum.getId());
			
			//update progress  status
			Playable currentPlayable = SamplePlaybackManager.getInstance().getCurrentPlayable();
			if (isOwned) {
				
				if (holder.pwPlayButton.isSpinning()) {
					holder.pwPlayButton.stopSpinning();
				}
				
				holder.pwPlayButton.setHideProgressWheel(true, false);
			}
			else {
				
				holder.pwPlayButton.setHideProgressWheel(false, false);
				
				// The wheel spins only while this track is the current playable and is loading. It
				// stops on every other row.
				if (SamplePlaybackManager.getInstance().isLoading() && currentPlayable != null && 
						currentPlayable.getId() == playable.getId()) {
					
					if (!holder.pwPlayButton.isSpinning()) {
						holder.pwPlayButton.spin();
					}
				}
				else if(holder.pwPlayButton.isSpinning()) {
					
					holder.pwPlayButton.stopSpinning();
				}

				if (SamplePlaybackManager.getInstance().isPlaying() && currentPlayable != null && 
						currentPlayable.getId() == playable.getId()) {
					
					holder.imgPlayOrPause.setImageDrawable(context.getResources().getDrawable(
							R.drawable.btn_sermonpreview_pause));
					holder.pwPlayButton.setClickedState(true, false);
				}
				else {
					
					holder.imgPlayOrPause.setImageDrawable(context.getResources().getDrawable(
							R.drawable.btn_sermonpreview_play));
					holder.pwPlayButton.setClickedState(false, false);
				}

				//update progress status
				if (currentPlayable != null &&
						currentPlayable.getId() == playable.getId()) {

					if (mProgressWheelPlayButton != null) {
						// The stored wheel moves to whichever view now shows the current track, so
						// the progress updates reach the visible row.
						if (mProgressWheelPlayButton.get() != holder.pwPlayButton) {
							mProgressWheelPlayButton = new WeakReference<>(holder.pwPlayButton);
						}
					}
					else {
						mProgressWheelPlayButton = new WeakReference<>(holder.pwPlayButton);
					}

					int duration = SamplePlaybackManager.getInstance().getDuration();
					int progress = SamplePlaybackManager.getInstance().getCurrentPlayingPosition();

					if (!holder.pwPlayButton.isSpinning() && duration > 0) {
						// Position is scaled to degrees and capped at 360. For example, 45000 of
						// 90000 gives 180. A duration of 0 leaves the wheel unchanged.
						holder.pwPlayButton.setProgress(Math.min((progress * 360) / duration, 360));
					}
				}
				else if (!holder.pwPlayButton.isSpinning()) {
					// Rows other than the current track are reset to an empty wheel when they are
					// not spinning.
					holder.pwPlayButton.setProgress(0);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Only the play icon and the wheel respond. No other view in the row is wired to this
		// listener.
		switch (v.getId()) {
			case R.id.play_button:
			case R.id.progress_wheel_play_button:
				onPlayButton(v);
				break;
		}
	}

	private void onPlayButton(View v) {
		Object tag = v.getTag();
		if (tag instanceof SampleTrack) {
			long ablumId = sampleAlbum.getId();
			// When the album is owned, only the tapped track is looked up by its id and played
			// through the main PlaybackManager. Otherwise its sample preview is toggled.
			if (AddContentManager.getInstance().isCurrentlyInInv(ablumId)) {
				final ArrayList<Itemable> tracks = QueryManager.getInstance().getTracksDisplayByIds(
						new long[] { ((SampleTrack)tag).getId() });

				if (tracks != null && !tracks.isEmpty()) {
					PlaybackManager.getInstance().playNow(tracks);
				}
			}
			else {
				onPlayButton((SampleTrack)tag);
			}
		}
	}

	/**
	 * Taps on the current track toggle play and pause. Any other track replaces the current
	 * playable in SamplePlaybackManager, and a null playable is ignored.
	 */
	public void onPlayButton(final Playable playable) {
		
		if (playable == null) {
			return;
		}
		
		if (SamplePlaybackManager.getInstance().getCurrentPlayable() != null && 
				SamplePlaybackManager.getInstance().getCurrentPlayable().getId() == playable.getId()) {
			
			
			if (!SamplePlaybackManager.getInstance().isPlaying()) {
				SamplePlaybackManager.getInstance().play();
			}
			else {
				SamplePlaybackManager.getInstance().pause();
			}
		}
		else {
			
			SamplePlaybackManager.getInstance().setPlayable(playable);
		}
	}


	@Override
	public void updateActiveItem() {

		// Nothing is updated unless a live wheel exists, its tag is a SampleTrack, and that track
		// is the current playable.
		if (mProgressWheelPlayButton == null) {
			return;
		}

		ProgressWheelPlayButton currentActive = mProgressWheelPlayButton.get();

		if (currentActive == null) {
			return;
		}

		if (currentActive.getTag() == null) {
			return;
		}

		if (!(currentActive.getTag() instanceof SampleTrack)) {
			return;
		}

		Playable currentPlayable = SamplePlaybackManager.getInstance().getCurrentPlayable();

		SampleTrack currentTag = (SampleTrack)currentActive.getTag();

		//check if both item are same
		if (currentPlayable == null || currentPlayable.getId() != currentTag.getId()) {
			return;
		}

		int duration = SamplePlaybackManager.getInstance().getDuration();
		int progress = SamplePlaybackManager.getInstance().getCurrentPlayingPosition();

		if (!currentActive.isSpinning() && duration > 0) {
			currentActive.setProgress(Math.min((progress * 360) / duration, 360));
		}

		// The wheel is redrawn in place, so progress moves without rebinding the list.
		currentActive.invalidate();
	}
}
