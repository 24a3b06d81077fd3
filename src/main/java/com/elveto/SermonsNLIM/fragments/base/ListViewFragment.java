/*
 * Backs a fragment that lists inventory items, such as tracks and playlists, in a ListView
 * inflated from its layout. onActivityCreated must run before the other methods that use
 * swipeListView. It attaches the adapter, which is created once and then reused, and wires clicks
 * in one of two ways, depending on whether the layout holds a SwipeListView or a plain ListView.
 * Both ways ignore taps on tracks that cannot play offline while the device is offline; every
 * other tap goes to the inherited listener. onClick sends each row button to a handler chosen by
 * the button's view id, using the ViewHolder stored in the button's tag.
 */
package com.elveto.SermonsNLIM.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenListAdapter;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.fortysevendeg.android.swipelistview.SwipeListViewListener;

public abstract class ListViewFragment extends LayoutBaseViewFragment implements InventoryItemsBaseAdapter.HomeScreenContainer, View.OnClickListener {
	public static final String TAG = ListViewFragment.class.getSimpleName();
    /**
     * Survives view recreation: onActivityCreated builds a new adapter only while this is still
     * null.
     */
    protected HomeScreenListAdapter adapter;
    /**
     * Typed as ListView so the layout may hold either a SwipeListView or a plain ListView; it
     * stays null until onActivityCreated assigns it.
     */
    protected ListView swipeListView;

    @Override
    public InventoryItemsBaseAdapter getAdapter() {
	return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// attachToRoot is false because the fragment framework attaches the returned view to the
	// container.
	return inflater.inflate(R.layout.v3_home_fragment_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// Needs the view inflated in onCreateView, which runs before this method.
	swipeListView = (ListView) getView().findViewById(R.id.home_list_view);
	if (adapter == null) {
	    // Subclasses can override createListAdapter to supply a different HomeScreenListAdapter.
	    adapter = createListAdapter();
	}

	swipeListView.setAdapter(adapter);
	getActivity().registerForContextMenu(swipeListView);

	// With a SwipeListView, clicks arrive through this swipe listener and no item click listener
	// is set; only the front-view click and the swipe-mode callback do anything.
	if (swipeListView instanceof SwipeListView) {
	    ((SwipeListView) swipeListView).setSwipeListViewListener(new SwipeListViewListener() {
		@Override
		public void onStartOpen(int position, int action, boolean right) {
		}

		@Override
		public void onStartClose(int position, boolean right) {
		}

		@Override
		public void onOpened(int position, boolean toRight) {
		}

		@Override
		public void onMove(int position, float x) {
		}

		@Override
		public void onListChanged() {
		}

		@Override
		public void onLastListItem() {
		}

		@Override
		public void onFirstListItem() {
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {
		}

		@Override
		public void onClosed(int position, boolean fromRight) {
		}

		@Override
		public void onClickBackView(int position, View backView) {
		}

		@Override
		public void onClickFrontView(int position, View frontView) {
		    // Example: a track with isPlayableOffline() false, tapped while Utils.isDeviceOnline()
		    // is false, sets proceed to false and the tap is ignored. Items that are not tracks,
		    // and adapters that are not InventoryItemsContainer, always proceed.
		    boolean proceed = true;
		    // This local shadows the field and reads whatever adapter is set on the view, while
		    // the call below passes the field explicitly.
		    ListAdapter adapter = swipeListView.getAdapter();
		    if (adapter instanceof InventoryItemsContainer) {
			Object o = ((InventoryItemsContainer) adapter).getArrayListItem(position);
			if (o instanceof TrackDisplay) {
			    if (!((TrackDisplay) o).isPlayableOffline() && !Utils.isDeviceOnline()) {
				proceed = false;
			    }
			}
		    }
		    if (proceed)
			listener.onInventoryItemClickedToEnter(position, ListViewFragment.this.adapter, null, frontView);
		}

		@Override
		public void onChoiceStarted() {
		}

		@Override
		public void onChoiceEnded() {
		}

		@Override
		public void onChoiceChanged(int position, boolean selected) {
		}

		@Override
		public int onChangeSwipeMode(int position) {
		    ListAdapter adapter = swipeListView.getAdapter();
		    if (adapter instanceof InventoryItemsContainer) {
			InventoryItemsContainer container = (InventoryItemsContainer) adapter;
			// ads and tracks that can't be played right now can't be swiped
			if (container.getAdPlacementInfo(position) != null)
			    return 0;

			Object o = ((InventoryItemsContainer) adapter).getArrayListItem(position);
			if (o instanceof TrackDisplay) {
			    if (!((TrackDisplay) o).isPlayableOffline() && !Utils.isDeviceOnline()) {
				return 0;
			    }
			}
		    }
		    // keep the list's default swipe mode
		    return -1;
		}
	    });
	} else if (swipeListView instanceof ListView) {
	    // The fallback when the view is not a SwipeListView: row taps come through a standard item
	    // click listener.
	    swipeListView.setClickable(true);
	    swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // Same offline gate as the swipe branch's front-view click; a change to one should be
		    // copied to the other.
		    boolean proceed = true;
		    ListAdapter adapter = swipeListView.getAdapter();
		    if (adapter instanceof InventoryItemsContainer) {
			Object o = ((InventoryItemsContainer) adapter).getArrayListItem(position);
			if (o instanceof TrackDisplay) {
			    if (!((TrackDisplay) o).isPlayableOffline() && !Utils.isDeviceOnline()) {
				proceed = false;
			    }
			}
		    }
		    if (proceed)
			listener.onInventoryItemClickedToEnter(position, ListViewFragment.this.adapter, null, view);
		}
	    });
	}
    }

    @Override
    protected int getImageViewWorkerBitmapSize() {
    	// Image bitmaps are sized to the list row height, converted to pixels.
    	return getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_height);
    }

    protected HomeScreenListAdapter createListAdapter() {
	// Passes this fragment as the adapter's HomeScreenContainer.
	return new HomeScreenListAdapter(getActivity(), this);
    }

    @Override
    protected void notifyDataSetChanged() {
	// The null check keeps this safe to call before onActivityCreated has created the adapter.
	if (adapter != null)
	    adapter.notifyDataSetChanged();
    }

    @Override
    protected void notifyOnDownloadUpdate() {
    	// Redraws the visible rows, so download state is updated without a data-set change.
    	swipeListView.invalidateViews();
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable item) {
    	return doNotifyOnDownloadUpdate(swipeListView, item);
    }


    /* 
     * Displays an ad in a list row: hides the regular item frame
     * and shows the advertisement image instead.
     */
	@Override
	public void bindAdItemToView(Advertisement ad, InventoryItemsBaseAdapter.BaseViewHolder holder) {
        // A holder of any other type is left untouched.
        HomeScreenListAdapter.ViewHolder h = (holder instanceof HomeScreenListAdapter.ViewHolder) ? (HomeScreenListAdapter.ViewHolder) holder : null;
	    if (h == null)
	        return;

        h.rlFrame.setVisibility(View.GONE);
        h.imgAdvertisement.setVisibility(View.VISIBLE);
	    InventoryItemsBaseAdapter.applyAdPlacementInfoToView(ad, h.imgAdvertisement, mAdvImageWorker, holder);  
	}

    protected void onButtonShare(int selectedIndex, InventoryItemsContainer adapter) {
	Object o = adapter.getArrayListItem(selectedIndex);
	// Items that are not Itemable are not shared.
	if (o instanceof Itemable) {
	    listener.onInventoryItemRequestToShare((Itemable) o);
	}
    }

    protected void onButtonFav(int selectedIndex, InventoryItemsContainer adapter) {

    }

    protected void onButtonAddToPlaylist(int selectedIndex, InventoryItemsContainer adapter) {
	listener.onInventoryItemRequestToAddToPlaylist(selectedIndex, adapter, null);
    }

    protected void onButtonRenamePlaylist(int selectedIndex, InventoryItemsContainer adapter) {
	// The cast to Itemable comes first, and only a PlaylistDisplay is renamed.
	Itemable o = (Itemable) adapter.getArrayListItem(selectedIndex);
	if (o instanceof PlaylistDisplay) {
	    renamePlaylist((PlaylistDisplay) o);
	}
    }

    @Override
    public void onClick(View v) {
	// Any swiped-open rows are closed before the button is handled.
	if (swipeListView instanceof SwipeListView) {
	    ((SwipeListView) swipeListView).closeOpenedItems();
	}

	if (v instanceof ImageButton) {
	    // The row's ViewHolder is stored as the button tag and gives the row index and its
	    // adapter; a button without one is ignored.
	    HomeScreenListAdapter.ViewHolder t = (v.getTag() instanceof HomeScreenListAdapter.ViewHolder) ? (HomeScreenListAdapter.ViewHolder) v.getTag() : null;
	    if (t == null)
		return;
	    switch (v.getId()) {
	    case R.id.btn_fav:
		onButtonFav(t.index, t.adapter);
		break;
	    case R.id.btn_save:
		// Example: a track that is not queued, cached or locked is saved unless it is local, in
		// which case nothing happens. A track that is queued, cached or locked is released. Items
		// that are not tracks go to the general save-or-release request.
		Itemable item = (Itemable) t.adapter.getArrayListItem(t.index);
		if (item instanceof TrackDisplay) {
		    TrackDisplay td = (TrackDisplay) item;
		    if (!td.isInQueue() && !td.isCached() && !td.isLocked()) {
			if (!td.isLocal())
			    listener.onInventoryItemRequestToSave(td);
		    } else {
			listener.onInventoryItemRequestToRelease(td);
		    }
		} else
		    listener.onInventoryItemRequestToSaveOrRelease(t.index, t.adapter, null);
		break;
	    case R.id.preview_button:
		    listener.onInventoryItemClickedToPlay(t.index, t.adapter, 1, null);
		break;
	    case R.id.btn_share:
		onButtonShare(t.index, t.adapter);		
		break;
	    // Both button ids lead to the same add-to-playlist handler.
	    case R.id.add_to_playlist:
	    case R.id.btn_add_to_playlist:
		onButtonAddToPlaylist(t.index, t.adapter);
		break;
	    case R.id.btn_rename_playlist:
		onButtonRenamePlaylist(t.index, t.adapter);
		break;
	    }
	}
    }

    @Override
    public String getCurrentActiveSearchQuery() {
	return listener.getCurrentActiveQuery();
    }

    @Override
    public Itemable getParentItem() {
	// This base list has no parent item; subclasses can override this.
	return null;
    }

}
