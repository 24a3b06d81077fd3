package com.elveto.SermonsNLIM.adapters;

import android.content.Context;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

/**
 * This adapter extends @{@link HomeScreenListAdapter} to show playlists in a list without images.
 */
public class HomeScreenPlaylistsListAdapter extends HomeScreenListAdapter {

	/**
	 * Binds rows the same way as HomeScreenListAdapter; only the inflated layout differs, a
	 * variant without images.
	 */
	public HomeScreenPlaylistsListAdapter(Context context,
			InventoryItemsBaseAdapter.HomeScreenContainer homeScreenContainer) {
		super(context, homeScreenContainer);
	}

	@Override
	protected int getLayoutIdToInflate() {
		return R.layout.v3_noimage_list_view_item;
	}

}
