/*
 * Backs a list view with items loaded off the UI thread, which can be filtered by a search query,
 * indexed by first letter for fast scrolling and interleaved with ad slots. getCount starts a
 * QueryDatabaseTask whenever fetchData is set. The task pulls items from the active fetcher, and
 * on completion either runs ItemFilter with the container's current query or publishes the raw
 * list, leaving the visible rows in filteredItems. The overridden notifyDataSetChanged sets
 * fetchData so the next getCount refetches, while internal updates call the base-class version to
 * refresh without refetching. View positions are shifted by itemsOffset and, when ads are allowed,
 * every Nth position from the zone configuration becomes an ad slot.
 */
package com.elveto.playanywhere_guisupport_v3.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class InventoryItemsBaseAdapter extends BaseAdapter implements Filterable, SectionIndexer, InventoryItemsContainer {

	private static final String TAG = InventoryItemsBaseAdapter.class.getSimpleName();
	
	//SectionIndexer fastScrollProvider for fast scroll list view -- optional
	private LinkedHashMap<String, Integer> charToFirstItemPositionMap;
	/**
	 * Section labels sorted alphabetically; getSections returns this array and section numbers
	 * index into it, while charToFirstItemPositionMap maps each label to its first item index.
	 */
	private String[] sections;
	
	//items array provided by the active fetcher
	protected ArrayList<Itemable> items;
	//the items after filtering is applied
	protected ArrayList<Itemable> filteredItems;
	//container (e.g. fragment)
	protected HomeScreenContainer container;
	
	private ItemFilter mFilter = new ItemFilter();
	//current search query
	private String mSearchQuery = null;
	protected Context context;
	protected QueryDatabaseTask task;
	/**
	 * When true, the next getCount starts a fetch; onPostExecute clears it and the overridden
	 * notifyDataSetChanged sets it again.
	 */
	protected boolean fetchData = true;
	/**
	 * Maps view positions to ad placements; bindItemToView records ad slots here with a null
	 * value, so getAdPlacementInfo returns null for them.
	 */
	protected HashMap<Integer, Advertisement> indexToPlacement = new HashMap<Integer, Advertisement>();

	//items data fetcher
    protected InventoryFetcher inventoryFetcher;

	/**
	 * Number of leading view positions that hold no item; getItem returns null for them and
	 * getCount adds them to the count.
	 */
	protected int itemsOffset = 0;
    /**
     * Guards items while the filter copies it and while clear, remove and insert change it.
     */
    private final Object mLock = new Object();

	/**
	 * As with any android.widget.Filter, performFiltering runs on a worker thread and
	 * publishResults on the UI thread.
	 */
	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {

			final FilterResults filterResults = new FilterResults();

			// A null or empty query, or an adapter that does not filter, publishes the items list
			// itself rather than a copy, so filteredItems and items become the same object.
			if (constraint == null || constraint.length() == 0 || !isFilterableType()) {
				// No filter implemented we return all the list
				filterResults.values = (items != null ? items : new ArrayList<Itemable>());
				filterResults.count = (items != null ? items.size() : 0);

				//rebuild section headers for the full list
				if (isFastScrollType() && items != null && !items.isEmpty()) {
					buildSectionHeaders(items);
				}
			} else {
				// We perform filtering operation
				final String newQuery = constraint.toString().toLowerCase();
				final List<Itemable> lstFiltered;
				// Copies items under the lock so a concurrent clear, remove or insert cannot
				// change the list mid-scan.
				synchronized (mLock) {
					lstFiltered = new ArrayList<Itemable>(items);
				}
				final int count = lstFiltered.size();
				final ArrayList<Itemable> filteredItemsSrc = new ArrayList<Itemable>(count);

				// Keeps items whose lower-cased name contains the lower-cased query, so the query
				// "an" keeps both "Banana" and "Andes".
				for (int i = 0; i < count; i++) {
					if (lstFiltered.get(i).getName().toLowerCase().contains(newQuery)) {
						filteredItemsSrc.add(lstFiltered.get(i));
					}
				}

				//filtered
				filterResults.values = filteredItemsSrc;
				filterResults.count = filteredItemsSrc.size();

				//init chartToFirstItemPositions map if necessary
				if (isFastScrollType() && !filteredItemsSrc.isEmpty()) {
					// Section headers follow the filtered list so fast-scroll jumps land on items
					// that are shown.
					buildSectionHeaders(filteredItemsSrc);
				}
			}
			return filterResults;
		}

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {

			if (results == null)
				return;

			filteredItems = (ArrayList<Itemable>) results.values;
			// Calls the base-class notify, not this class's override, so publishing results does
			// not set fetchData and trigger another fetch.
			InventoryItemsBaseAdapter.super.notifyDataSetChanged();
		}
	}

	/**
	 * Should be invoked just after data fetching is finished.
	 */
	protected void onFetchCompleted(final boolean cancelled) {}

	/**
	 * Loads items off the UI thread through the active fetcher and hands them to the adapter in
	 * onPostExecute on the UI thread.
	 */
	protected class QueryDatabaseTask extends AsyncTask<Void, ArrayList<Itemable>, ArrayList<Itemable>> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<Itemable> doInBackground(final Void... params) {
			ArrayList<Itemable> allItems = null;

			final InventoryFetcher fetcher = getActiveInventoryFetcher();
			if (fetcher != null) {
				allItems = fetcher.fetchItems();
			}

			//init chartToFirstItemPositions map if necessary
			if (isFastScrollType() && (allItems != null && !allItems.isEmpty())) {
				// Headers are built here on the background thread so the first display after a
				// fetch already has them.
				buildSectionHeaders(allItems);
			}

			return allItems;
		}

		@Override
		protected void onPostExecute(final ArrayList<Itemable> result) {
			// Clearing fetchData first stops the getCount calls caused by the coming notify from
			// starting another fetch.
			fetchData = false;

			items = result;

			// With a container, the fresh list is filtered again with its current search query,
			// and the filter then publishes and notifies.
			if(container != null && isFilterableType()) {
				mSearchQuery = container.getCurrentActiveSearchQuery();
				//items changed so the filtered items changed too -> make sure that filter is applied
				getFilter().filter(mSearchQuery);
			}
			else {
				//uninited container -> set fetched value directly to filtered items
				filteredItems = result;
				InventoryItemsBaseAdapter.super.notifyDataSetChanged();
			}

            // Subclass hook; it runs once filtering has been requested, which can be before the
            // filtered results are published.
            onFetchCompleted(false);
		}

		@Override
		protected void onProgressUpdate(final ArrayList<Itemable>... values) {

		}

		@Override
		protected void onCancelled() {

            // A cancelled task skips onPostExecute, so items stay unchanged and completion is
            // reported with true.
            onFetchCompleted(true);
		}
	}

	/**
	 * Per-row holder; a timestampItemViewed of 0 means the row's ad has not yet been reported as
	 * viewed.
	 */
	public static class BaseViewHolder {
		//time the item view was last sent to backend
		public long timestampItemViewed = 0;

	}

	public void setItemOffset(final int itemsOffset){
		this.itemsOffset = itemsOffset;
	}

	public int getItemsOffset(){
		return itemsOffset;
	}

	public ArrayList<Itemable> getItems(){
		return this.filteredItems;
	}

	public ArrayList<Itemable> getAllItems(){
		return items;
	}

	/**
	 * Takes a view position, drops ad slots through getArrayListIndex, then lets getItem apply
	 * itemsOffset.
	 */
	public Object getArrayListItem(final int index) {
		return getItem(getArrayListIndex(index));
	}
	
	@Override
	public Object getItem(final int index) {
		if (filteredItems==null){
			return null;	
		}
		
		//compute the array list index
		if(index < itemsOffset) {
			// Positions below itemsOffset are reserved leading rows and have no item.
			return null;
		}
		// With an offset of 2, position 5 reads filteredItems index 3; indexes past the list end
		// return null.
		final int newIndex = index - itemsOffset;
		
		if (newIndex<filteredItems.size()){
			return filteredItems.get(newIndex);
		}
		
		return null;
	}

	@Override
	public long getItemId(final int position) {
		final Object item = getItem(position);
		// Uses the first element of the item's id array as the row id and falls back to the
		// position for rows without an item.
		return (item instanceof Itemable ? ((Itemable)item).getId()[0] : position);
	}

	@Override
	public int getCount() {
		// An AsyncTask instance can execute only once, so a finished or cancelled task is replaced
		// by a new one.
		if (task==null || task.getStatus()==AsyncTask.Status.FINISHED || task.isCancelled())
		{
			//we need a brand new one...
			task = new QueryDatabaseTask();
		}
		
		//initial data fetching
		if (fetchData) {
			// Starts only when fetchData is set and the task is not already running, so repeated
			// getCount calls during a fetch launch nothing more.
			if (task.getStatus() != AsyncTask.Status.RUNNING) {
				task.execute();
			}
		}
		int count = (filteredItems!=null && filteredItems.size()>0)?filteredItems.size():0;

        final InventoryFetcher fetcher = getActiveInventoryFetcher();
        // Null entries reported by the fetcher and the offset rows add to the count without
        // backing items.
        final int nullItemsCount = (fetcher != null ? fetcher.getNullItemsCount() : 0);

        count += nullItemsCount;
        count += itemsOffset;

		if (fetcher != null && isAdsAppearanceAllowed()) {
			// Adds one ad slot per N-1 rows, where N is the zone's ad interval; with 20 rows and
			// N=5, 20/4 adds 5 for a total of 25.
			final int adsNumber = Configuration.getAdNumberByZone(fetcher.getZoneName()) - 1;

            if (adsNumber > 0) {
                count += count / adsNumber;
            }
		}

        return count;
	}

    protected InventoryFetcher getActiveInventoryFetcher() {
        // Falls back to the container, which is itself an InventoryFetcher, when no separate
        // fetcher is set.
        return (inventoryFetcher != null ? inventoryFetcher : container);
    }
	
	@Override
	public Filter getFilter() {
		if (mFilter == null){
			mFilter = new ItemFilter();
		}

		return mFilter;
	}
	
	/**
	 * Defaults for subclasses to override: no fast scroll, no ads, filtering on.
	 */
	public boolean isFastScrollType() {
		return false;
	}

    public boolean isAdsAppearanceAllowed() {
        return false;
    }

	public boolean isFilterableType() {
		return true;
	}
	
	public Advertisement getAdPlacementInfo(final int viewPosition) {
		return indexToPlacement.get(viewPosition);
	}
	
	/**
	 * The image is reloaded only when the view's tag differs from the ad's display info, so
	 * rebinding the same ad does not reload it.
	 */
	public static void applyAdPlacementInfoToView(final Advertisement adItem, final ImageView imageView,
			final ImageWorker imageWorker, final BaseViewHolder holder) {

		// Ads with no display info are neither loaded nor reported.
		if(TextUtils.isEmpty(adItem.getDisplayInfo())) {
			return;	
		}

		final Object tagValue = imageView.getTag();
		if (tagValue==null || !(tagValue instanceof String) || !adItem.getDisplayInfo().equals(tagValue)) {
			imageView.setTag(adItem.getDisplayInfo());
			imageWorker.loadImage(adItem.getDisplayInfo(), imageView);
		}
		
		// Reports a view at most once per configured interval per holder; a zero timestamp means
		// never reported, and Math.abs also covers a clock set backwards.
		final long time = new Date().getTime();
		
		//should be send?
		if(holder.timestampItemViewed == 0 || Math.abs(time-holder.timestampItemViewed) >= Configuration.getTimeIntervalItemViewed()) {
			//view item will be send again!
			Logger.log(TAG, "Placement: now = " + time + "; ts = " + holder.timestampItemViewed);
			adItem.onView();
			holder.timestampItemViewed = time;
		}
	}
	
	
	/**
	 * Cancels with interruption, after which onCancelled reports onFetchCompleted(true); returns
	 * false when there is no task or it could not be cancelled.
	 */
	public boolean cancelTask() {
		if (task!=null)
			return task.cancel(true);
		
		return false;
	}
	/**
	 * Returns the primary ids of the filtered list in order, or an empty array when it is null or
	 * empty.
	 */
	public long[] getAllItemsIds(){
		
		if (this.filteredItems==null || this.filteredItems.size()<=0){
			return new long[0];
		}
		
		final int count = filteredItems.size();
		long[] ids = new long[count];

		for (int i=0;i<count;i++){
			ids[i] = this.filteredItems.get(i).getPrimaryId();	
		}
		return ids;
	}
	
	
	/**
	 * Turns a view position into a list index by removing ad slots with ceil(viewIndex*(N-1)/N);
	 * with N=5, position 5 gives 4 and position 6 gives ceil(4.8)=5.
	 */
	public int getArrayListIndex(final int viewIndex) {
        final InventoryFetcher fetcher = getActiveInventoryFetcher();
        if (fetcher == null) {
            return viewIndex;
        }

		if (!isAdsAppearanceAllowed()) {
			return viewIndex;
		}
		
		final int adsNumber = Configuration.getAdNumberByZone(fetcher.getZoneName());
		if (adsNumber <= 0) {
			return viewIndex;
		}
		
		return (int)Math.ceil(1.0*viewIndex*(adsNumber-1)/adsNumber);
	}


	/**
	 * Maps a list index back to its view position, stepping over ad slots.
	 */
	public int getViewIndex(final int arrayListIndex) {
		final InventoryFetcher fetcher = getActiveInventoryFetcher();
		if (fetcher == null) {
			return arrayListIndex;
		}

		if (!isAdsAppearanceAllowed()) {
			return arrayListIndex;
		}

		final int adsNumber = Configuration.getAdNumberByZone(fetcher.getZoneName());
		if (adsNumber <= 0) {
			return arrayListIndex;
		}

		// Scales by N/(N-1). With N=5, index 4 gives floor(4*5/4)=5.
		return (int)Math.floor(1.0 * arrayListIndex * adsNumber / (adsNumber - 1));
	}
	
	@Override
	public int getItemViewType(final int position) {
		if (!isAdsAppearanceAllowed()) {
			return super.getItemViewType(position);
		}
		
		return super.getItemViewType(position);
	}
	
	/**
	 * With N=5, positions 4, 9 and 14 are ad rows. The zone comes from the container, not the
	 * active fetcher, and null is returned for ad rows or when there is no container.
	 */
	protected Itemable bindItemToView(final int position, final BaseViewHolder holder) {

		Itemable item = null;

        if(container == null) {
            return item;
        }
		
		int adsNumber = -1;
		if (isAdsAppearanceAllowed()) {
			adsNumber = Configuration.getAdNumberByZone(container.getZoneName());
		}
		
		if (adsNumber > 0 && (position+1) % adsNumber == 0) {
			indexToPlacement.put(position, null);

			container.bindAdItemToView(null, holder);
		}
		else {

			// Non-ad rows drop the ad slots before getItem applies itemsOffset.
			item = (Itemable)getItem(getArrayListIndex(position));
			container.bindItemToView(item, holder);
		}
		
		return item;
	}
	
	/**
	 * Extends InventoryFetcher so the container can also supply items when no separate fetcher is
	 * set.
	 */
	public interface HomeScreenContainer extends InventoryFetcher {
		void bindAdItemToView(final Advertisement adItem, final BaseViewHolder holder);
		void bindItemToView(final Itemable itemable, final BaseViewHolder holder);
        boolean isAdded();
        String getCurrentActiveSearchQuery();
	}
	
	/**
	 * The label is the first character upper-cased in Locale.US, so "apple" and "Apple" share "A";
	 * null items and empty names fall into section "".
	 */
	protected String extractSection(final Itemable item) {
		if (item==null) {
			return "";
		}
		
		final String name = item.getName();
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		
		return name.substring(0, 1).toUpperCase(Locale.US);
	}
	
	/**
	 * Records the first index of each label in list order, then sorts the labels; for "beta",
	 * "apple", "bob" the map holds B→0 and A→1, and sections is [A, B]. Positions index the given
	 * list and do not include itemsOffset.
	 */
	protected void buildSectionHeaders(final ArrayList<Itemable> filteredItemsSrc) {
		//create an new map on arrays change
		charToFirstItemPositionMap = new LinkedHashMap<String, Integer>();
		int i = 0;
		
		for(final int count = filteredItemsSrc.size() ; i < count ; i++){
			final String section = extractSection(filteredItemsSrc.get(i));
			// Only the first item of each section is recorded.
			if (!charToFirstItemPositionMap.containsKey(section)) {
				charToFirstItemPositionMap.put(section, i);
			}
		}
		
		// order keys for sections and get an ordered list
		final Set<String> sectionLetters = charToFirstItemPositionMap.keySet();
		final ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		
		Collections.sort(sectionList);
		sections = new String [sectionList.size()];
		sectionList.toArray(sections);
	}

	@Override
	public int getPositionForSection(final int sectionNumber) {
		// Returns -1 when no headers have been built.
		if (charToFirstItemPositionMap==null || sections==null || charToFirstItemPositionMap.isEmpty() || sections.length==0) {
			return -1;
		}
		
		// sectionNumber is clamped at 0.
		final Integer firstItemPosition = charToFirstItemPositionMap.get(sections[sectionNumber < 0 ? 0 : sectionNumber]);
		// A label with no recorded position yields 0.
		return firstItemPosition != null ? firstItemPosition : 0;
	}

	@Override
	public int getSectionForPosition(final int location) {
		// Without section headers the position is returned unchanged.
		if (this.sections==null) {
			return location;
		}

		// Compares the label of the item getItem reads at location with each section in turn; with
		// no match the result is section 0.
		for (int i=0;i<this.sections.length;i++) {
			final Itemable itemAtPosition = ((Itemable)getItem(location));
			final String sectionName = extractSection(itemAtPosition);
			if (sectionName.equals(this.sections[i])) {
				return i;
			}
		}
		
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

    @Override
    public void notifyDataSetChanged() {
        // Setting fetchData makes the next getCount start a fresh fetch, which then runs the
        // filter again.
        fetchData = true;
        super.notifyDataSetChanged();
    }

    /**
      * Removes all the elements from the list.
      */
    public void clear () {
        if (this.items == null) {
            return;
        }

        // When no filter has produced a separate list, filteredItems is the same object as items
        // and is cleared only once.
        synchronized(this.mLock) {
            if (this.items != null) {
                this.items.clear();
                // if both items object are different
                if (this.filteredItems != this.items) {
                    if (this.filteredItems != null) {
                        this.filteredItems.clear();
                    }
                }
            }
        }

        // The base-class notify refreshes the view without setting fetchData, so the change is not
        // undone by a refetch.
        super.notifyDataSetChanged();
    }

    /**
      * Removes a specific element from the list.
      * @param position the index of the item to remove
      */
    public void remove(final int position) {
        if (this.items == null) {
            return;
        }

        synchronized(this.mLock) {
            // The position indexes items, not view positions or filteredItems; out-of-range values
            // change nothing but still notify.
            if (this.items != null && position >= 0 && position < this.items.size()) {
                // The removed object is then removed from filteredItems by equality, which takes
                // its first equal entry.
                final Itemable removed = this.items.remove(position);
                // if both items object are different
                if (this.filteredItems != this.items) {
                    if (this.filteredItems != null) {
                        // The same item is removed from the filtered list.
                        this.filteredItems.remove(removed);
                    }
                }
            }
        }

        super.notifyDataSetChanged();
    }

    /**
      * Removes a specific element from the list.
      * @param object the element to remove
      */
    public void remove(final Object object) {
        if (this.items == null || !(object instanceof Itemable)) {
            return;
        }

        synchronized(this.mLock) {
            if (this.items != null) {
                // Removes the first element equal to object from each list.
                this.items.remove(object);
                // if both items object are different
                if (this.filteredItems != this.items) {
                    if (this.filteredItems != null) {
                        this.filteredItems.remove(object);
                    }
                }
            }
        }

        super.notifyDataSetChanged();
    }

    /**
      * Inserts an item into the list.
      * @param object the object to insert
      * @param position the position at which to insert the object
      */
    public void insert(final Object object, final int position) {
        // Non-Itemable objects are ignored; the position indexes items, and ArrayList.add throws
        // IndexOutOfBoundsException if it is beyond the size.
        if( !(object instanceof Itemable) ) {
            return;
        }

        synchronized(this.mLock) {
            if (this.items != null) {
                this.items.add(position, (Itemable)object);
                // if both items object are different
                if (this.filteredItems != this.items) {
                    if (this.filteredItems != null) {
                        // The new item enters filteredItems without being checked against the
                        // search query.
                        this.filteredItems.add(filteredInsertIndex(position), (Itemable)object);
                    }
                }
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Returns the filtered index of the first item after position in items that is also in
     * filteredItems. With items [a,x,b,c] after inserting x at 1 and filteredItems [a,c], b is
     * skipped and c is at 1, so x goes to index 1. It appends when no later item is shown.
     */
    private int filteredInsertIndex(final int position) {
        for (int i = position + 1; i < this.items.size(); i++) {
            final int index = this.filteredItems.indexOf(this.items.get(i));
            if (index >= 0) {
                return index;
            }
        }
        return this.filteredItems.size();
    }

    /**
     * Goes through the overridden notify, so, unlike clear and remove, this starts a refetch and a
     * fresh filtering.
     */
    public void updateFilter() {
        this.notifyDataSetChanged();
    }
}
