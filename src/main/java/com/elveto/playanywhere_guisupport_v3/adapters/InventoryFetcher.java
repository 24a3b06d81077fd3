/*
 * Supplies adapters with a list of items, a count of extra null entries and a zone name.
 */
package com.elveto.playanywhere_guisupport_v3.adapters;

import com.elveto.playanywhere_backend_v3.dao.Itemable;

import java.util.ArrayList;

public interface InventoryFetcher {

    public ArrayList<Itemable> fetchItems();
    public int getNullItemsCount();
    public String getZoneName();
}
