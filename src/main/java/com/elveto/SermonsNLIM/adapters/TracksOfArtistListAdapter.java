/*
 * Shows an artist's tracks with the whitelist colors and the tracks-of-album layout. After the
 * base binding, the row's subtitle is reduced to the album name, and the track duration is shown
 * on the right except on the row marked as now playing.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.View;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;

public class TracksOfArtistListAdapter extends TracksListAdapter {
	
	public TracksOfArtistListAdapter(Context context, InventoryFetcher fetcher, OnInventoryItemViewClickListener listener, View.OnClickListener clickListener, ImageWorker imageWorker, ImageWorker advImageWorker, int mode) {
		super(context, fetcher, listener, clickListener, imageWorker, advImageWorker, mode);
	}

	public TracksOfArtistListAdapter(Context context, InventoryFetcher fetcher, OnInventoryItemViewClickListener listener, View.OnClickListener clickListener, ImageWorker imageWorker, ImageWorker advImageWorker) {
		super(context, fetcher, listener, clickListener, imageWorker, advImageWorker);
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
	protected void finishBindItemToView(TrackDisplay track_display, TracksListAdapter.ViewHolder holder, boolean displayPlayMarker) {
		if (holder.subtitle1 != null)
			holder.subtitle1.setText(track_display.getAlbumName());
		else if (holder.subtitle2 != null) {
			holder.subtitle2.setText(track_display.getAlbumName());
		}
		
		if (holder.subtitle_right != null) {
			if (displayPlayMarker) {
				holder.subtitle_right.setVisibility(View.GONE);
			} else {
				if (track_display.getDuration() > 0) {
					holder.subtitle_right.setVisibility(View.VISIBLE);
					holder.subtitle_right.setText((GuiUtil.makeTimeString(context, track_display.getDuration())));
				} else {
					holder.subtitle_right.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	protected int getViewIdToInflate() {
		return R.layout.v3_home_list_view_item_tracks_of_album;
	}
}
