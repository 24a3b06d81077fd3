/*
 * Pages over a list of items in a view pager and, when playback loop mode is on, adds a mirror
 * page at each end so swiping wraps around. getCount reads loop mode from the playback manager and
 * caches it in mIsLoopMode. The index helpers then use that flag to shift between pager positions
 * and list indices by one.
 */
package com.elveto.playanywhere_guisupport_v3.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;

import java.util.ArrayList;

public abstract class PlayerPageBaseAdapter extends FragmentStatePagerAdapter {

	protected boolean mIsLoopMode = false;
	protected PlaybackManager mPlaybackManager;
	
	protected ImageWorker mImageWorker;
	protected ArrayList<Itemable> mItems;
	protected ViewPager mViewPager;
	
	public ArrayList<Itemable> getItems(){
		return this.mItems;
	}
	
	public PlayerPageBaseAdapter(final FragmentManager fm, final ArrayList<Itemable> items, final ImageWorker imageWorker, final ViewPager viewPager) {
		super(fm);

		mItems = items;
		mImageWorker = imageWorker;
		mViewPager = viewPager;

		mPlaybackManager = PlaybackManager.getInstance();
	}

	@Override
	public int getCount() {
		if (mItems == null || mItems.isEmpty()) {
			return 0;
		}

		mIsLoopMode = mPlaybackManager.isLoop();
		
		int itemCount = mItems.size();
		if (mIsLoopMode) {
			return itemCount + 2;
		}
		
		return itemCount;
	}
	
	public int getCurrentItemIndex() {
		if (!mIsLoopMode) {
			return mViewPager.getCurrentItem();
		}

		return mViewPager.getCurrentItem() - 1;
	}
	
	public void setCurrentItemIndex(final int index) {
		if (!mIsLoopMode) {
			mViewPager.setCurrentItem(index);
		} else {
			mViewPager.setCurrentItem(index + 1);
		}
	}
	
	public int translateItemIndex(final int index) {
		if (!mIsLoopMode) {
			return index;
		} else {
			return index - 1;
		}
	}

	/**
	 * With three items the count is 5: landing on page 4, the copy of the first item, jumps to
	 * page 1, and landing on page 0, the copy of the last, jumps to page 3, both without
	 * animation.
	 */
	public void fixItemIndexInLoopMode() {
		if (!mIsLoopMode) {
			return;
		}

		int count = getCount();
		if (count <= 1) {
			return;
		}

		int index = mViewPager.getCurrentItem();

		if (index == count - 1) {
			mViewPager.setCurrentItem(1, false);
		} else if (index == 0) {
			mViewPager.setCurrentItem(count - 2, false);
		}
	}

	@Override
	public int getItemPosition(final Object object){
	    // POSITION_NONE makes the pager drop and recreate every page on each data change, so the
	    // pages follow changes to loop mode and to the list.
	    return FragmentStatePagerAdapter.POSITION_NONE;
	}

	protected Itemable getArrayListItem(final int index) {
		int count = getCount();
		if (index < 0 || index >= count) {
			return null;
		}

		if (mIsLoopMode) {
			if (index == 0) {
				return mItems.get(mItems.size() - 1);
			} else if (index == (count - 1)) {
				return mItems.get(0);
			} else {
				return mItems.get(index - 1);
			}
		} else {
			return mItems.get(index);
		}
	}
}
