/*
 * Supplies compact player pages to a ViewPager, building a new CompactPlayerPageFragment for each
 * requested position from the inherited item list and image worker. getCount adds two extra pages
 * while the playback manager is in loop mode, re-reading that mode into mIsLoopMode on every call.
 * getArrayListItem maps pager positions onto items. Returning POSITION_NONE makes the ViewPager
 * rebuild every page whenever the data set changes.
 */
package com.elveto.SermonsNLIM.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.elveto.SermonsNLIM.fragments.CompactPlayerPageFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_guisupport_v3.adapters.PlayerPageBaseAdapter;

import java.util.ArrayList;

public class CompactPlayerPageAdapter extends PlayerPageBaseAdapter
{

    public CompactPlayerPageAdapter(FragmentManager fm, ArrayList<Itemable> items, ImageWorker imageWorker,
            ViewPager pager)
    {
        super(fm, items, imageWorker, pager);
    }

    @Override
    public Fragment getItem(int position)
    {
        // Positions outside the current count give no fragment. For example, 3 items in loop mode
        // make 5 pages, so positions 0 to 4 are valid.
        position = (position >= 0 && position < getCount()) ? position : -1;

        if (position == -1)
        {

            return null;
        }

        // A position that maps to no item also yields no fragment.
        Itemable item = getArrayListItem(position);

        if (item == null)
        {
            return null;
        }

        CompactPlayerPageFragment fragment = new CompactPlayerPageFragment();
        fragment.setData(item, mImageWorker);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    @Override
    public int getCount()
    {
        // For a null or empty list the count is 0, and the loop mode is not re-read.
        int itemCount = (mItems != null && !mItems.isEmpty()) ? mItems.size() : 0;

        if (itemCount > 0)
        {
            mIsLoopMode = mPlaybackManager.isLoop();

            itemCount = itemCount + (mIsLoopMode ? 2 : 0);
        }

        return itemCount;
    }
}
