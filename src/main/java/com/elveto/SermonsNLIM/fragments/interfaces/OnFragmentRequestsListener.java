/*
 * Declares callbacks for changing the current media to a given track and for showing or hiding the
 * action bar.
 */
package com.elveto.SermonsNLIM.fragments.interfaces;

import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;

public interface OnFragmentRequestsListener {
	public void onRequestToChangeMedia(MediaItem mediaItem, TrackDisplay inventoryItem);

	public void displayActionBar(boolean display);
}
