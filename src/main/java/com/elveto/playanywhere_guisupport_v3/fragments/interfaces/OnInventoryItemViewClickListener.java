package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

import android.view.View;

import com.elveto.playanywhere_backend_v3.dao.Itemable;

import java.util.ArrayList;

/**
 * Item clicks and requests from inventory fragments to their hosting activity. The container
 * methods take a view position in the container; extra is currently always null.
 */
public interface OnInventoryItemViewClickListener extends OnInventoryItemShareListener {
	/**
	 * CharSequence, so Activity.setTitle already implements it.
	 */
	public void setTitle(CharSequence title);

	public void onInventoryItemClickedToEnter(int position, InventoryItemsContainer container, Object extra, View view);

	/**
	 * Plays the row of the container, or parentItem as a whole when container is null; action is a
	 * PlaybackManager play action.
	 */
	public void onInventoryItemClickedToPlay(int position, InventoryItemsContainer container, int action, Itemable parentItem);

	public void onInventoryItemRequestToAddToPlaylist(int position, InventoryItemsContainer container, Object extra);
	public void onInventoryItemRequestToAddToPlaylist(ArrayList<Itemable> items);
	public void onInventoryItemRequestToAddToPlaylist(Itemable item);

	public void onInventoryItemRequestToSaveOrRelease(int position, InventoryItemsContainer container, Object extra);
	public void onInventoryItemRequestToSave(Itemable item);
	public void onInventoryItemRequestToRelease(Itemable item);

	/**
	 * Returns the current search text, "" when none.
	 */
	public String getCurrentActiveQuery();

	public void onAddAlbumClick();
	public void onScanAlbumClick();
}
