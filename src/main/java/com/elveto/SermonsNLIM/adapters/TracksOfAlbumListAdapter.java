/*
 * Shows an album's tracks. Titles get track numbers, title and secondary subtitle use the
 * whitelist colors, and every row uses the tracks-of-album layout whatever the mode.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.View;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;

public class TracksOfAlbumListAdapter extends TracksListAdapter
{
	public TracksOfAlbumListAdapter(Context context, InventoryFetcher fetcher, OnInventoryItemViewClickListener listener, View.OnClickListener clickListener, ImageWorker imageWorker, ImageWorker advImageWorker, int mode) {
		super(context, fetcher, listener, clickListener, imageWorker, advImageWorker, mode);
	}

	@Override
	protected boolean shouldDisplayTrackNumber() {
		return true;
	}

	@Override
	protected int getTitleColor() {
		return context.getResources().getColor(R.color.whitelist_title_color);
	}

	@Override
	protected int getSecondarySubtitleColor() {
		return context.getResources().getColor(R.color.whitelist_subtitle2_color);
	}
	
	@Override
	protected int getViewIdToInflate() {
		return R.layout.v3_home_list_view_item_tracks_of_album;
	}
}
