/*
 * Shows the tracks of one album below a header holding its title, artist, count text, artwork and
 * save and share buttons. The album and an optional artist arrive as parcelable arguments through
 * newInstance and are read in onAttach, before the inherited list code calls fetchItems and
 * createListAdapter. Header clicks go through onClick to the host's listener, and
 * notifyDataSetChanged reloads the album so the save button follows its saved state. Opening an
 * album not yet seen shows its new badge and stores the time it was seen.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.TracksOfAlbumListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ContentsListViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Artist;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;

import java.util.ArrayList;

public class AlbumContentsListViewFragment extends ContentsListViewFragment implements InventoryFetcher {

	private static final String		TAG				= "AlbumContentsListViewFragment";

	protected ImageButton	imbutSave;
	/**
	 * Replaced by a fresh instance in notifyDataSetChanged when the refreshed item is an
	 * AlbumDisplay.
	 */
	protected AlbumDisplay	parentItem;
	/**
	 * When null, the whole album is listed; otherwise only this artist's tracks on the album are
	 * listed.
	 */
	protected Artist	parentArtist;


	@Override
	public Itemable getParentItem() {
		return parentItem;
	}

	/**
	 * parentArtist may be null; both values are restored from these arguments in onAttach.
	 */
	public static AlbumContentsListViewFragment newInstance(AlbumDisplay parentItem, Artist parentArtist) {
		AlbumContentsListViewFragment contentListViewFragment = new AlbumContentsListViewFragment();

		Bundle args = new Bundle();
		args.putParcelable("PARENT_ITEM", parentItem);
		args.putParcelable("SUB_ITEM", parentArtist);
		contentListViewFragment.setArguments(args);

		return contentListViewFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentItem = getArguments().getParcelable("PARENT_ITEM");
		parentArtist = getArguments().getParcelable("SUB_ITEM");
	}

	@Override
	public String getTitle() {
		return parentItem.getName();
	}

	@Override
	public ArrayList<Itemable> fetchItems() {
		if (parentArtist != null)
			return queryManager.getListOfTracksDisplayByArtistAndAlbum(parentArtist, parentItem);
		else
			return queryManager.getListOfTracksDisplayByAlbum(parentItem);
	}

	@Override
	protected ContentsListAdapter createListAdapter() {
		return new TracksOfAlbumListAdapter(getActivity(), this, (OnInventoryItemViewClickListener) listener, this,
				mImageWorker, mAdvImageWorker, 32);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ViewGroup topLayout = (ViewGroup) getView().findViewById(R.id.top_panel);
		initClickablePanel(topLayout);

		((TextView) getView().findViewById(R.id.albumTitle)).setText(parentItem.getName());

		TextView artistText = ((TextView) getView().findViewById(R.id.artistTitle));
		artistText.setText(parentItem.getArtistName());

		// Type 1 albums hide the artist line; the same type value also picks the loading image
		// below.
		if (parentItem.getType() == 1)
			artistText.setVisibility(View.GONE);

		// The conditional chain picks the count text by whether each count is 0, 1 or more. For
		// example, 3 sermons and 1 choir give sermons_number_choir_number_single_text, 0 sermons
		// and 2 choir give choir_number_text, and 0 and 0 fall through to an empty string.
		int sermons_count = parentItem.getSermonsCount();
		int choir_count = parentItem.getChoirCount();

		((TextView) getView().findViewById(R.id.numberOfTracks)).setText(
				sermons_count > 1 && choir_count > 1 ? getString(R.string.sermons_number_choir_number_text, sermons_count, choir_count)
						: sermons_count > 1 && choir_count == 1 ? getString(R.string.sermons_number_choir_number_single_text, sermons_count, choir_count)
								: sermons_count > 1 && choir_count < 1 ? getString(R.string.sermons_number_text, sermons_count)
										: sermons_count == 1 && choir_count < 1 ? getString(R.string.sermons_number_single_text, sermons_count)
												: sermons_count == 1 && choir_count > 1 ? getString(R.string.sermons_number_single_choir_number_text, sermons_count, choir_count)
														: sermons_count == 1 && choir_count == 1 ? getString(R.string.sermons_number_single_choir_single_number_text, sermons_count, choir_count)
																: sermons_count < 1 && choir_count > 1 ? getString(R.string.choir_number_text, choir_count)
																		: sermons_count < 1 && choir_count == 1 ? getString(R.string.choir_number_single_text, choir_count) : "");

		RemoteSourceImageView image = (RemoteSourceImageView) getView().findViewById(R.id.albumIcon);
		GuiUtil.setBackground(image, null);
		// Only types 1 and 3 load artwork, each with its own placeholder; any other type starts no
		// image load.
		if (parentItem.getType() == 1) {
			mImageWorker.setLoadingImage(R.drawable.thumb_series_med);
			image.setAlbumId(parentItem.getPrimaryId(), mImageWorker);
		} else if (parentItem.getType() == 3) {
			mImageWorker.setLoadingImage(R.drawable.thumb_med);
			image.setAlbumId(parentItem.getPrimaryId(), mImageWorker);
		}

		// FAVORITE
		ImageButton imbutFav = ((ImageButton) getView().findViewById(R.id.btn_fav_album));
		// The favorite button is always hidden in this view.
		imbutFav.setVisibility(View.GONE);

		// SHARE
		((ImageButton) getView().findViewById(R.id.btn_share_album)).setOnClickListener(this);

		// SAVE
		imbutSave = ((ImageButton) getView().findViewById(R.id.btn_save_album));
		imbutSave.setOnClickListener(this);

		// ADD
		ImageButton add = ((ImageButton) getView().findViewById(R.id.btn_add_album_to_playlist));
		// Hidden, though its click handler is still set.
		add.setVisibility(View.GONE);
		add.setOnClickListener(this);

		// SHOW "NEW" INDICATOR AND MARK AS SEEN
		if (parentItem != null && !parentItem.hasBeenSeen()) {
			ImageView newIndicator = (ImageView) getView().findViewById(R.id.badge_new);
			if (newIndicator != null)
				newIndicator.setVisibility(View.VISIBLE);
			parentItem.setSeenDate(System.currentTimeMillis());
			DatabaseManager.getInstance().update(parentItem);
		}

		// Sets the save button's look from the album's current saved flag; notifyDataSetChanged
		// repeats this after each refresh.
		ContextUtils.applyImageButtonSaveState(imbutSave, parentItem.isSaved(), getResources());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save_album:
			// Works as a toggle: for a saved album the listener is asked to release it, and for an
			// unsaved one to save it.
			if (parentItem.isSaved())
				listener.onInventoryItemRequestToRelease(parentItem);
			else
				listener.onInventoryItemRequestToSave(parentItem);
			break;
		case R.id.btn_add_album_to_playlist:
			// Fetches the same track list the adapter shows through QueryManager's fetching
			// utility and hands the result to the listener in postItems.
			queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {
				@Override
				public ArrayList<Itemable> fetchItems() {
					return AlbumContentsListViewFragment.this.fetchItems();
				}

				@Override
				public void postItems(ArrayList<Itemable> items) {
					listener.onInventoryItemRequestToAddToPlaylist(items);
				}
			});
			break;
		case R.id.btn_share_album:
			listener.onInventoryItemRequestToShare(parentItem);
		break;
		default:
			// Any other view id is handled by the base class.
			super.onClick(v);
		}
	}

	@Override
	protected void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// The base refresh runs first; getResources below needs the fragment attached to an
		// activity, which is why it returns early when not added.
		if (!isAdded())
			return;

		// If the refresh yields null or another type, the old parentItem is kept and its saved
		// flag is reused.
		Itemable fetched = refreshParentItemInstance();
		if (fetched != null && fetched instanceof AlbumDisplay)
			parentItem = (AlbumDisplay) fetched;

		ContextUtils.applyImageButtonSaveState(imbutSave, parentItem.isSaved(), getResources());
	}

	@Override
	protected int getFragmentLayoutId() {
		return R.layout.v3_contents_album;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}
}
