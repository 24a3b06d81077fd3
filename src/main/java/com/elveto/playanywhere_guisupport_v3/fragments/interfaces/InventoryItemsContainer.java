package com.elveto.playanywhere_guisupport_v3.fragments.interfaces;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;

import java.util.ArrayList;

/**
 * A list of inventory rows addressed by view position (ad rows included).
 */
public interface InventoryItemsContainer {
	/**
	 * Returns the data item shown at a view position, or null for an ad or extra row.
	 */
	public Object getArrayListItem(int position);
	public Advertisement getAdPlacementInfo(int position);
	public ArrayList<Itemable> getAllItems();
}
