package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

import com.elveto.playanywhere_backend_v3.dao.Itemable;

/**
 * Share requests from fragments to their hosting activity.
 */
public interface OnInventoryItemShareListener {
	public void onInventoryItemRequestToShare(Itemable item);
}
