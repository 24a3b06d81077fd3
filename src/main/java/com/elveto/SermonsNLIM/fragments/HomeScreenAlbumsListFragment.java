/*
 * Fills the home screen album list from queryManager.getListOfAlbumsDisplay and shows the add and
 * scan album panel, whose buttons forward to the listener. Each album is bound to a
 * HomeScreenListAdapter row with title, artist, track count, minutes, new badge and a save or sync
 * indicator. Track download updates are matched to album rows by album id. Adding to a playlist,
 * from the row button or the context menu, fetches the album's tracks through
 * queryManager.startFetchingUtility and hands them to the listener in postItems.
 */
package com.elveto.SermonsNLIM.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ListViewFragment;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.SermonsNLIM.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

import java.util.ArrayList;

/**
 * This class represents the fragment holding the list of albums
 */
public class HomeScreenAlbumsListFragment extends ListViewFragment {

	// =========================================================================
	// Constants
	// =========================================================================
	private static final String TAG = "HomeScreenAlbumsListFragment";

	// =========================================================================
	// Private/Protected Members
	// =========================================================================
	protected boolean showNewBadges = true;

	// =========================================================================
	// Construction, Initialization and Setup
	// =========================================================================
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getView().findViewById(R.id.add_new_album_panel).setVisibility(View.VISIBLE);

		ImageButton btnAddAlbum = (ImageButton) getView().findViewById(R.id.btn_add_new_album);
		btnAddAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onAddAlbumClick();
			}
		});

		ImageButton btnScanAlbum = (ImageButton) getView().findViewById(R.id.btn_scan_new_album);
		btnScanAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onScanAlbumClick();
			}
		});

		// The resource string is compared with "true"; any other value turns new badges off for
		// every row.
		showNewBadges = GlobalApplicationData.context.getResources().getString(R.string.new_badge_album).equals("true");
	}

	// =========================================================================
	// Misc Support Code
	// =========================================================================
	@Override
	public ArrayList<Itemable> fetchItems() {
		return queryManager.getListOfAlbumsDisplay();
	}

	// =========================================================================
	// UI Control, Setup And Cleanup Code
	// =========================================================================
	@Override
	public void bindItemToView(Itemable itemable, InventoryItemsBaseAdapter.BaseViewHolder baseViewHolder) {
		// A holder of another type returns at once; a non-album item only gets the ad image hidden
		// and the frame shown.
		AlbumDisplay albumDisplay = itemable instanceof AlbumDisplay ? (AlbumDisplay) itemable : null;
		HomeScreenListAdapter.ViewHolder v = (HomeScreenListAdapter.ViewHolder) (baseViewHolder instanceof HomeScreenListAdapter.ViewHolder ? baseViewHolder : null);
		if(v == null)
			return;

		v.imgAdvertisement.setVisibility(View.GONE);
		v.rlFrame.setVisibility(View.VISIBLE);

		if (albumDisplay != null) {
			// Texts, sizes, icon and button listeners are rebound only when the holder's id
			// differs from this album's id; the badge, status and save state below are refreshed
			// on every bind.
			if (v.id != itemable.getPrimaryId()) {
				v.title.setText(itemable.getName());
				v.subtitle1.setText(albumDisplay.getArtistName());
				v.subtitle2.setVisibility(View.VISIBLE);
				v.subtitle2.setText(String.format(getString(R.string.tracks_number_minutes_number_text), albumDisplay.getTotalCount(), albumDisplay.getDuration() / 60));

				v.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_title_size));
				v.subtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_subtitle_size));
				v.subtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_subtitle_size));

				v.imgIcon.setImageDrawable(null);
				v.imgIcon.setAlbumId(albumDisplay.getPrimaryId(), mImageWorker);

				// Each button's tag holds the row's holder, so the fragment's shared click handler
				// can tell which row was pressed.
				v.imgbutPlay.setTag(v);
				v.imgbutPlay.setOnClickListener(HomeScreenAlbumsListFragment.this);

				v.imgbutSave.setTag(v);
				v.imgbutSave.setOnClickListener(HomeScreenAlbumsListFragment.this);

				v.imgbutAddToPlaylist.setTag(v);
				v.imgbutAddToPlaylist.setOnClickListener(HomeScreenAlbumsListFragment.this);

				v.imgbutShare.setTag(v);
				v.imgbutShare.setOnClickListener(HomeScreenAlbumsListFragment.this);
			}

			v.imgBadgeNew.setVisibility(albumDisplay.shouldHaveNewBadge() && showNewBadges ? View.VISIBLE : View.GONE);

			// With nothing syncing, cached or locked no indicator shows; when cached plus locked
			// equals the total the saved icon shows; otherwise the wheel shows their share of 360.
			// For example, total 10, cached 3, locked 1 gives 4 * 360 / 10 = 144, and the min
			// keeps the value at most 360.
			int total = albumDisplay.getTotalCount();
			int syncing = albumDisplay.getSyncingCount();
			int cached = albumDisplay.getCachedCount();
			int locked = albumDisplay.getLockedCount();
			if (syncing + cached + locked > 0) {
				if (total == (cached + locked)) {
					v.progressWheel.setVisibility(View.GONE);
					v.imgStatusIcon.setVisibility(View.VISIBLE);
					v.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved));
				} else {
					v.imgStatusIcon.setVisibility(View.GONE);
					v.progressWheel.setVisibility(View.VISIBLE);

					int progress = ((cached + locked) * 360) / total;
					progress = Math.min(progress, 360);

					v.progressWheel.setProgress(progress);
				}
			} else {
				v.imgStatusIcon.setVisibility(View.GONE);
				v.progressWheel.setVisibility(View.GONE);
			}

			ContextUtils.applyImageButtonSaveState(v.imgbutSave, albumDisplay.isSaved(), getResources());
		}
	}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable updateItem) {
		// The base helper scans the swipe list and uses doCheckItemableAgainstAdapterItem to find
		// the row an update belongs to.
		return doNotifyOnDownloadUpdate(swipeListView, updateItem);
	}

	@Override
	protected boolean doCheckItemableAgainstAdapterItem(Itemable itemable, Object adapterItem) {
		// A row matches only when it holds an AlbumDisplay and the update is a TrackDisplay of
		// that album; a track with album id 7 matches the album whose primary id is 7.
		if(!(adapterItem instanceof AlbumDisplay))
			return false;

		if(!(itemable instanceof TrackDisplay))
			return false;

		return ((AlbumDisplay) adapterItem).getPrimaryId() == ((TrackDisplay) itemable).getAlbumId();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, Itemable item) {

		// Share is turned on only when the inflated menu contains it.
		MenuItem shareItem = menu.findItem(R.id.action_share);
		if (shareItem != null)
			shareItem.setVisible(true);

	}

	// =========================================================================
	// Methods For Handling User Action
	// =========================================================================
	@Override
	protected void onButtonAddToPlaylist(int pos, InventoryItemsContainer fragmentHandler) {

		// Assumes the container holds AlbumDisplay items; an empty position returns without
		// fetching.
		final AlbumDisplay content = (AlbumDisplay) fragmentHandler.getArrayListItem(pos);
		if(content == null)
			return;

		queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

			@Override
			public ArrayList<Itemable> fetchItems() {
				return queryManager.getListOfTracksDisplayByAlbum(content);
			}

			@Override
			public void postItems(ArrayList<Itemable> resultItems) {
				listener.onInventoryItemRequestToAddToPlaylist(resultItems);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Only add-to-playlist is handled here; other items go to the base class. The row comes
		// from the menu's position, and true is returned even when no album is there, marking the
		// selection as consumed.
		if(item.getItemId() != R.id.action_add_to_playlist)
			return super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final AlbumDisplay content = (AlbumDisplay)adapter.getArrayListItem(menuInfo.position);
		if(content == null)
			return true;

		queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

			@Override
			public ArrayList<Itemable> fetchItems() {
				return queryManager.getListOfTracksDisplayByAlbum(content);
			}

			@Override
			public void postItems(ArrayList<Itemable> resultItems) {
				listener.onInventoryItemRequestToAddToPlaylist(resultItems);
			}
		});

		return true;
	}

	// =========================================================================
	// Miscellaneous Support Code
	// =========================================================================
	@Override
	protected String getTagString() {
		return TAG;
	}

	@Override
	public int getNullItemsCount() {
		return 0;
	}

	@Override
	public boolean isSingleModeFragment() {
		return false;
	}
}
