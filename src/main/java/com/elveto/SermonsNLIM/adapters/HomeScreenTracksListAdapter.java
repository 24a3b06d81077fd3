package com.elveto.SermonsNLIM.adapters;

import android.content.Context;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

/**
 * This adapter extends @{@link HomeScreenListAdapter} to show tracks in a three-line list.
 */
public class HomeScreenTracksListAdapter extends HomeScreenListAdapter {

	public HomeScreenTracksListAdapter(Context context,
			InventoryItemsBaseAdapter.HomeScreenContainer homeScreenContainer) {
		super(context, homeScreenContainer);
	}

	/**
	 * Binds rows the same way as HomeScreenListAdapter; only the inflated layout differs, a
	 * three-line variant.
	 */
	@Override
	protected int getLayoutIdToInflate() {
		return R.layout.v3_home_list_view_item_3lines;
	}

}
