/*
 * Supplies PlayerPageFragment pages to a ViewPager. Each page is built from the Itemable at its
 * position in the list held by PlayerPageBaseAdapter and cached by that position.
 * notifyDataSetChanged empties the cache, so later getItem calls build fresh fragments for the new
 * data.
 */
package com.elveto.SermonsNLIM.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.elveto.SermonsNLIM.fragments.PlayerPageFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.adapters.PlayerPageBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter class for ViewPager to manage our track fragments
 *
 */
public class PlayerPageAdapter  extends PlayerPageBaseAdapter {

    private static final String TAG = "PlayerPageAdapter";

    /**
     * Keyed by position, so a cached fragment belongs to a slot, not to a particular item.
     */
    private HashMap<Integer, PlayerPageFragment> mFragmentsCache = new HashMap<Integer, PlayerPageFragment>();

    public PlayerPageAdapter(FragmentManager fm, ArrayList<Itemable> objectList, ImageWorker imageWorker, ViewPager parentViewPager) {
        super(fm, objectList, imageWorker, parentViewPager);
    }

    @Override
    public Fragment getItem(int position) {
        Logger.log(TAG, "getItem: #" + position);
        // Out-of-range positions and null items return null without caching anything, so a later
        // call tries again.
        if(position < 0 || position >= getCount()) return null;
        PlayerPageFragment playerPageFragment = mFragmentsCache.get(position);
        if (playerPageFragment == null) {
            Itemable itemableObject = getArrayListItem(position);
            if(itemableObject == null) return null;
            playerPageFragment = new PlayerPageFragment();
            playerPageFragment.setData(itemableObject, mImageWorker);
            mFragmentsCache.put(position, playerPageFragment);
        }
        return playerPageFragment;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Logger.log(TAG, "notifyDataSetChanged");
        // Cleared after super notifies, which drops every cached fragment regardless of which
        // items changed.
        mFragmentsCache.clear();
    }
}
