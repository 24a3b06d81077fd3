/*
 * Playlist rows: genre-style three-line rows, with the now-playing marker turned off. Because
 * displayPlayMarker is then always false, the right subtitle shows the duration whenever it is
 * positive.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.View;

import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;

public class TracksOfPlaylistListAdapter extends TracksOfGenreListAdapter {
	
	public TracksOfPlaylistListAdapter(Context context, InventoryFetcher fetcher, OnInventoryItemViewClickListener listener, View.OnClickListener clickListener, ImageWorker imageWorker, ImageWorker advImageWorker, int mode) {
		super(context, fetcher, listener, clickListener, imageWorker, advImageWorker, mode);
	}
	
	public TracksOfPlaylistListAdapter(Context context, InventoryFetcher fetcher, OnInventoryItemViewClickListener listener, View.OnClickListener clickListener, ImageWorker imageWorker, ImageWorker advImageWorker, int mode, Runnable runnableOnFetchCompleted) {
		// TracksOfGenreListAdapter has no constructor that takes the callback, so the field is
		// assigned here after the mode constructor.
		super(context, fetcher, listener, clickListener, imageWorker, advImageWorker, mode);
		this.runnableOnFetchCompleted = runnableOnFetchCompleted;
	}
	
	@Override
	protected boolean shouldDisplayPlayMarker() {
		return false;
	}
}
