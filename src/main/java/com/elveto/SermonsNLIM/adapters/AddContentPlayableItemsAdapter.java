/*
 * Binds sermon sample albums into list rows, each with a preview play control and an add-content
 * button, and loads more albums through a load-more footer row. bindItemToView draws each row from
 * the album's first sample track and from SamplePlaybackManager's current playable, loading state
 * and playing state. It tags the buttons with the album, so onClick can send taps to onPlayButton
 * or onRedeem. The wheel of the row that shows the current sample is held in a weak reference,
 * which lets updateActiveItem move its progress without a rebind. createFetchingCallable supplies
 * each page from AddContentManager for the license's parent entity.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.View;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Playable;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.SampleTrack;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.LicenseSummary;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.SampleAlbum;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.SampleFetchingCallable;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.SampleFetchingUtility;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.todddavies.components.progressbar.ProgressWheelPlayButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class AddContentPlayableItemsAdapter extends ShowableItemsAdapter implements View.OnClickListener {
	
	/**
	 * Points to the progress wheel of the row whose album's first sample is the current playable.
	 * It is set only during binding. Because the reference is weak, holding it does not keep a
	 * discarded row view alive.
	 */
	private WeakReference<ProgressWheelPlayButton> mProgressWheelPlayButton;
	
	public AddContentPlayableItemsAdapter(Context mContext,
			ShowableItemsContainer items, LicenseSummary licenseSummary, ImageWorker imageWorker) {
		
		super(mContext, items, licenseSummary, imageWorker);
	}

	@Override
	protected int getLayoutIdToInflate(int viewType) {
		// Album rows and the load-more footer share one layout, and binding toggles rlFrame and
		// rlBack between them.
		return R.layout.v3_addcontent_sermon_listview_item;
	}

	@Override
	public SampleFetchingUtility fetchItems(int mOffSet, Boolean withSearch) {
		// withSearch is ignored, so each page is fetched by offset alone.
		return new SampleFetchingUtility(createFetchingCallable(mOffSet));
	}

	/**
	 * An item that is not a SampleAlbum is drawn as the load-more footer. A holder of any other
	 * type leaves the row untouched.
	 */
	@Override
	protected void bindItemToView(Showable item, Showable previousItem,
			BaseViewHolder viewHolder) {

		SampleAlbum album = null;
		if (item instanceof SampleAlbum) {
			album = (SampleAlbum) item;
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

		if (album != null) {
			
			holder.rlFrame.setVisibility(View.VISIBLE);
			holder.rlBack.setVisibility(View.GONE);
			
			// The row's title, duration and play state all come from this first sample track, not
			// from the album itself.
			final Playable playable = album.getFirstSampleTrack();
			
			// Albums without a first sample track hide the row content and stop here, before text,
			// tags and listeners are set for the row.
			if (playable == null) {
				holder.rlFrame.setVisibility(View.GONE);
				return;
			}
			holder.title.setText(playable.getName());
			// The timestamp is multiplied by 1000 because Date takes milliseconds, so a timestamp
			// of 1000 becomes 1,000,000 ms.
			holder.itemDateTime.setText(sdf.format(new Date(album.getTimestamp() * 1000L)));
			if (playable instanceof SampleTrack) {
				holder.subtitle1.setText(((SampleTrack)playable).getArtistName());
				holder.subtitle2.setText(GuiUtil.makeTimeString(context, ((SampleTrack)playable).getDuration()));
			}
			
			// setup actions (add content & play)
			holder.butRedeem.setClickable(true);
			holder.butRedeem.setOnClickListener(this);
			// The album tag is how onRedeem and onPlayButton(View) later find which album was
			// tapped.
			holder.butRedeem.setTag(album);

			// An album already in the inventory shows the owned marker in place of the redeem
			// button.
			final boolean isOwned = AddContentManager.getInstance().isCurrentlyInInv(album.getId());

			if (isOwned) {
				holder.butOwned.setVisibility(View.VISIBLE);
				holder.butRedeem.setVisibility(View.GONE);
			} else {				
				holder.butOwned.setVisibility(View.GONE);
				holder.butRedeem.setVisibility(View.VISIBLE);
			}

			holder.prgrPlaybackLoading.setVisibility(View.GONE);
			holder.imgPlayOrPause.setVisibility(View.GONE);
			holder.imgPlayOrPause.setTag(album);
			holder.imgPlayOrPause.setClickable(true);
			holder.imgPlayOrPause.setOnClickListener(this);
			holder.pwPlayButton.setTag(album);
			holder.playFrame.setTag(album);
			holder.playFrame.setClickable(true);
			holder.playFrame.setOnClickListener(this);

			//update progress  status
			Playable currentPlayable =  SamplePlaybackManager.getInstance().getCurrentPlayable();
			// Owned albums show no wheel at all, and any running spin is stopped so a recycled
			// view does not keep animating.
			if (isOwned) {
				if (holder.pwPlayButton.isSpinning()) {
					holder.pwPlayButton.stopSpinning();
				}

				holder.pwPlayButton.setHideProgressWheel(true, false);
			}
			else {
				holder.pwPlayButton.setHideProgressWheel(false, false);
				// The wheel spins only while this row's sample is the one loading, and it is
				// stopped on every other row.
				if (SamplePlaybackManager.getInstance().isLoading() && currentPlayable != null &&
						currentPlayable.getId() == playable.getId()) {
					
					if (!holder.pwPlayButton.isSpinning()) {
						holder.pwPlayButton.spin();
					}
				}
				else if(holder.pwPlayButton.isSpinning()) {
					
					holder.pwPlayButton.stopSpinning();
				}

				// The pause icon and the clicked state appear only when this row's sample is the
				// one playing.
				if (SamplePlaybackManager.getInstance().isPlaying() && currentPlayable != null &&
						currentPlayable.getId() == playable.getId()) {
					holder.imgPlayOrPause.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sermonpreview_pause));
					holder.pwPlayButton.setClickedState(true, false);
				}
				else {
					holder.imgPlayOrPause.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sermonpreview_play));
					holder.pwPlayButton.setClickedState(false, false);
				}

				//update progress status
				if (currentPlayable != null &&
						currentPlayable.getId() == playable.getId()) {

					// The reference is replaced whenever another view now shows the current
					// sample, so updateActiveItem always targets the visible row.
					if (mProgressWheelPlayButton != null) {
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
						// Progress maps to degrees of the wheel. For example, a position of 30000
						// in a duration of 120000 gives 90, and the value is capped at 360. A
						// duration of 0 skips the update.
						holder.pwPlayButton.setProgress(Math.min((progress * 360) / duration, 360));
					}
				}
				else if (!holder.pwPlayButton.isSpinning()) {
					// Rows that are not the current sample are reset to an empty wheel, unless
					// they are spinning.
					holder.pwPlayButton.setProgress(0);
				}
			}
		}
		else {
			
			holder.rlFrame.setVisibility(View.GONE);
			holder.rlBack.setVisibility(View.VISIBLE);
			// The footer shows a spinner and the in-progress text while a fetch runs, and the
			// plain "more content" text otherwise.
			holder.prgrLoading.setVisibility( (isLoading()) ? View.VISIBLE : View.GONE);
			holder.txtLoading.setText( (isLoading()) ? context.getString(R.string.btn_more_content_progress) :
					context.getString(R.string.btn_more_content));
		}
	}

	protected SampleFetchingCallable createFetchingCallable(final int offset) {
		return new SampleFetchingCallable() {
			
			@Override
			public ArrayList<Showable> fetchItems() {
				// Each page asks AddContentManager for "sermon" content starting at the given
				// offset, scoped to the license's parent entity.
				return AddContentManager.getInstance().displayContent(offset, "sermon",
						itemsContainer.getLicenseSummary().parent_entity_id);
			}
			
			@Override
			public void postItems(ArrayList<Showable> filteredItems) {
				// The loading flag is cleared before the items are handed on, so any footer bound
				// during onFetchCompleted reads isLoading() as false.
				setLoading(false);
				onFetchCompleted(filteredItems);
			}
		};
	}

	@Override
	public void onClick(View v) {
		// The play icon, the play frame and the wheel all act as the same play control. Any other
		// view id is ignored.
		switch (v.getId()) {
			case R.id.play_button:
			case R.id.play_frame:
			case R.id.progress_wheel_play_button:
				onPlayButton(v);
				break;
			case R.id.redeem_button:
				onRedeem(v);
				break;
		}
	}

	private void onPlayButton(View v) {
		Object tag = v.getTag();
		if (tag instanceof SampleAlbum) {
			SampleAlbum album = (SampleAlbum) tag;
			long ablumId = album.getId();
			// Owned albums play their full track list through the main PlaybackManager. Albums
			// that are not owned only preview their first sample. A null or empty track list plays
			// nothing.
			if (AddContentManager.getInstance().isCurrentlyInInv(ablumId)) {

				final ArrayList<Itemable> tracks = QueryManager.getInstance().getListOfTracksDisplayByAlbumID(ablumId);
				if (tracks != null && !tracks.isEmpty()) {
					PlaybackManager.getInstance().playNow(tracks);
				}

			}
			else {
				onPlayButton(album.getFirstSampleTrack());
			}
		}
	}

	/**
	 * Tapping the current sample toggles between play and pause. Tapping any other sample switches
	 * SamplePlaybackManager to it, and a null playable does nothing.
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

			// setup new track
			SamplePlaybackManager.getInstance().setPlayable(playable);
		}
	}

	private void onRedeem(View v) {
		Object tag = v.getTag();
		if (tag instanceof SampleAlbum) {
			SampleAlbum album = (SampleAlbum) tag;

			// Redeeming is handed to the items container together with this adapter's license
			// summary.
			itemsContainer.onRedeemButton(album, licenseSummary);
		}
	}

	@Override
	public void updateActiveItem() {

		// Every guard returns quietly when there is no live wheel, when its tag is not a
		// SampleAlbum, or when its album is not the current playable.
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

		if (!(currentActive.getTag() instanceof SampleAlbum)) {
			return;
		}

		Playable currentPlayable = SamplePlaybackManager.getInstance().getCurrentPlayable();

		SampleAlbum currentTag = (SampleAlbum)currentActive.getTag();

		//check if both item are same
		if (currentPlayable == null || currentPlayable.getId() != currentTag.getFirstSampleTrack().getId()) {
			return;
		}

		int duration = SamplePlaybackManager.getInstance().getDuration();
		int progress = SamplePlaybackManager.getInstance().getCurrentPlayingPosition();

		if (!currentActive.isSpinning() && duration > 0) {
			currentActive.setProgress(Math.min((progress * 360) / duration, 360));
		}

		// invalidate forces the wheel to redraw with the new progress, even though the row is not
		// rebound.
		currentActive.invalidate();
	}

	@Override
	public String getAdapterTypeString() {
		// This type string is constant, unlike the track adapter, which takes its type from the
		// license.
		return "sermon";
	}

}
