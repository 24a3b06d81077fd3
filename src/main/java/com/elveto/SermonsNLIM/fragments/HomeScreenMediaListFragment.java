/*
 * Shows one of several library lists, chosen by the navigation bean's ID: playlists, artists, all
 * tracks, saved tracks, or genres for any other ID. newInstance puts the bean in the arguments,
 * and onAttach reads it into mStateItemBean, which fetchItems, createListAdapter and
 * bindItemToView all depend on. The adapter is picked to match the item type. Binding fills the
 * subtitle and status icon and makes this fragment the click listener for each row button.
 * Playlist rows gain a delete action in the context menu, and playlist broadcasts are added to the
 * notify filter.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenListAdapter;
import com.elveto.SermonsNLIM.adapters.HomeScreenPlaylistsListAdapter;
import com.elveto.SermonsNLIM.adapters.HomeScreenTracksListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ListViewFragment;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

/**
 * Lists the playlists, artists, genres, tracks or saved tracks of the library, as the nav item's
 * type says. A row opens its contents or plays its track; playlist rows can also be renamed, and
 * deleted from the context menu.
 */
public class HomeScreenMediaListFragment extends ListViewFragment {

	private static final String TAG = "HomeScreenMediaListFragment";

	/**
	 * The bean goes into the arguments Bundle, which Android keeps when it recreates the fragment,
	 * so onAttach can always read it back.
	 */
	public static HomeScreenMediaListFragment newInstance(StateItemBean stateItemBean) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_NAVIGATION_BEAN, stateItemBean);
		HomeScreenMediaListFragment fragment = new HomeScreenMediaListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Later callbacks branch on this bean's ID, so it is set here before the list is fetched
		// or bound.
		mStateItemBean = getArguments().getParcelable(KEY_NAVIGATION_BEAN);
	}

	private boolean isPlaylists() {
		return mStateItemBean.getID() == AppThemeManager.ID_TAB_PLAYLISTS;
	}

	/**
	 * The list follows the changes of the playlists.
	 */
	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
		// The parent's actions are kept, and these six playlist messages are added to the filter
		// that drives the list's notify-data-set-changed handling.
		filter = super.fillNotifyDataSetChangedFilter(filter);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_REMOVE_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_RENAME_SUCCESSFUL.second);
		filter.addAction(PlaylistManager.PlaylistMessages.ACTION_DELETE_SUCCESSFUL.second);
		return filter;
	}

	@Override
	public ArrayList<Itemable> fetchItems() {
		// The checks run in order and the last one is a fallback, so an ID matching none of
		// playlists, artists, songs or saved shows the genre list.
		if (isPlaylists())
			return queryManager.getListOfPlaylistDisplay();
		if (mStateItemBean.getID() == AppThemeManager.ID_TAB_ARTISTS)
			return queryManager.getListOfArtistDisplay();
		if (mStateItemBean.getID() == AppThemeManager.ID_TAB_SONGS)
			return queryManager.getListOfTracksDisplay();
		if (mStateItemBean.getID() == AppThemeManager.ID_TAB_SAVED)
			return queryManager.getListOfTracksDisplayByTrackState(new int[]{Track.CACHED_STATE, Track.LOCKED_STATE});
		return queryManager.getListOfGenresDisplay();
	}

	@Override
	protected HomeScreenListAdapter createListAdapter() {
		// Both track tabs share the tracks adapter, while artists and genres fall through to the
		// parent's adapter.
		if (mStateItemBean.getID() == AppThemeManager.ID_TAB_SONGS || mStateItemBean.getID() == AppThemeManager.ID_TAB_SAVED)
			return new HomeScreenTracksListAdapter(getActivity(), this);
		return isPlaylists() ? new HomeScreenPlaylistsListAdapter(getActivity(), this) : super.createListAdapter();
	}

	@Override
	public void bindItemToView(Itemable item, InventoryItemsBaseAdapter.BaseViewHolder holder) {
		// A holder of another type or a null item leaves the row unchanged.
		HomeScreenListAdapter.ViewHolder vh = holder instanceof HomeScreenListAdapter.ViewHolder
				? (HomeScreenListAdapter.ViewHolder) holder : null;
		if (vh == null || item == null)
			return;

		vh.imgAdvertisement.setVisibility(View.GONE);
		vh.rlFrame.setVisibility(View.VISIBLE);
		vh.title.setText(item.getName());
		vh.imgIcon.setVisibility(View.GONE);
		if (item instanceof TrackDisplay) {
			// As in the sermons list: saved, or waiting in the download queue.
			TrackDisplay track = (TrackDisplay) item;
			// For example, a queued track that is neither cached nor locked shows saved_waiting, a
			// locked one shows saved, and one that is none of these hides the icon.
			boolean saved = track.isCached() || track.isLocked();
			vh.subtitle1.setText(track.getArtistName());
			vh.imgStatusIcon.setVisibility(saved || track.isInQueue() ? View.VISIBLE : View.GONE);
			vh.imgStatusIcon.setImageResource(saved ? R.drawable.saved : R.drawable.saved_waiting);
			ContextUtils.applyImageButtonSaveState(vh.imgbutSave, track.isPlayableOffline(), getResources());
		} else {
			// Any item that is not a playlist or an artist is cast to GenreDisplay, so the
			// non-track items must be one of these three types. A playlist with a total count of
			// 12 reads "12 " followed by songs_text.
			int count = item instanceof PlaylistDisplay ? ((PlaylistDisplay) item).getTotalCount()
					: item instanceof ArtistDisplay ? ((ArtistDisplay) item).getTracksCount() : ((GenreDisplay) item).getTrackCount();
			vh.subtitle1.setText(count + " " + getString(R.string.songs_text));
			// Saving is offered on the page of the playlist, artist or genre.
			vh.imgbutSave.setVisibility(View.GONE);
		}

		// Every row button carries the row's holder as its tag, and this fragment handles their
		// clicks.
		for (View button : new View[]{vh.imgbutPlay, vh.imgbutAddToPlaylist, vh.imgbutShare, vh.imgbutRenamePlaylist, vh.imgbutSave}) {
			button.setTag(vh);
			button.setOnClickListener(this);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, Itemable item) {
		// The delete item is only ever made visible here, and only when the menu defines it and
		// the row is a playlist.
		MenuItem delete = menu.findItem(R.id.action_delete);
		if (delete != null && item instanceof PlaylistDisplay)
			delete.setVisible(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.action_delete)
			return super.onContextItemSelected(item);

		// The menu info's position picks the adapter item. A non-playlist row still reports the
		// delete as handled but does nothing.
		Object playlist = adapter.getArrayListItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (playlist instanceof PlaylistDisplay)
			removePlaylist((PlaylistDisplay) playlist);
		return true;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}

	@Override
	public int getNullItemsCount() {
		return 0;
	}
}
