/*
 * Base list adapter for Showable items that loads its data lazily, can place ad rows and leading
 * rows among the data, and filters by name. Calling getCount starts a fetch task built by the
 * subclass's fetchItems, and the loaded list comes back through onFetchCompleted, which replaces
 * filteredItems and refreshes the list. getArrayListIndex maps row positions to data indexes, and
 * bindItemToView sends each row to the subclass binder for leading, ad or data rows. Edits and
 * filtering share mLock over items, while filteredItems is either items itself or a filtered copy.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class ShowableItemsBaseAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = "ShowableItemsBaseAdapter";

    protected ArrayList<Showable> items; //must be init when creating the adapter
    /**
     * Rows the adapter shows; after an empty filter it is the same list object as items, which is
     * why the edit methods compare the two by identity.
     */
    protected ArrayList<Showable> filteredItems;
    protected Context context;

    /**
     * The single fetch task; getCount replaces it only when it is absent, finished or cancelled,
     * so one task is used at a time.
     */
    private AddContentManager.SampleFetchingUtility task;

    private ItemFilter mFilter = new ItemFilter();
    private String mSearchQuery = null;
    /**
     * Guards items while it is edited or copied for filtering.
     */
    private final Object mLock = new Object();

    protected ShowableItemsContainer itemsContainer;
    /**
     * Ad row positions recorded by bindItemToView; they are stored with null values.
     */
    protected HashMap<Integer, Advertisement> indexToPlacement = new HashMap<Integer, Advertisement>();

    public static class BaseViewHolder {
        /**
         * Zero means the ad in this row has not yet been reported as viewed.
         */
        public long timestampItemViewed = 0;
    }

    public ShowableItemsContainer getActiveContainer() {

        return itemsContainer;
    }

    /**
     * True until a fetch completes; the notifyDataSetChanged override sets it again so the next
     * getCount fetches.
     */
    protected boolean fetchData = true;
    /**
     * Three states: null before the first fetch, true after notifyDataSetToChangeBackwards, false
     * once a fetch completes.
     */
    protected Boolean fetchDataBackwards = null;
    /**
     * Number of rows before the data; getItem returns null for them and bindItemToView hands them
     * to bindPrependedItemToView.
     */
    protected int itemsOffset = 0;

    public void setItemOffset(int offset) {
        itemsOffset = offset;
    }

    public int getItemsOffset() {

        return itemsOffset;
    }

    public ArrayList<Showable> getItems() { return filteredItems; }

    public Object getArrayListItem(int position) {

        int index = getArrayListIndex(position);

        Object item = getItem(index);

        return item;
    }

    /**
     * Converts a row position that counts ad rows into one that skips them. With an ad every 4th
     * row, position 4 gives ceil(12/4) = 3 and position 5 gives ceil(15/4) = 4, row 3 being the ad
     * itself. Without a container, with ads off, or with a zone value of zero or less, the
     * position is returned unchanged.
     */
    public int getArrayListIndex(int position) {

        ShowableItemsContainer iC = getActiveContainer();
        if (iC == null) return position;
        if (!isAdsAppearanceAllowed()) return position;

        int adDisplay = Configuration.getAdNumberByZone(iC.getZoneName());
        if (adDisplay <= 0) return position;

        int index = (int) Math.ceil(((double)position*(adDisplay-1))/adDisplay);

        return index;
    }

    @Override
    public Object getItem(int position) {

        if (filteredItems == null) return null;

        if (position < itemsOffset) {

            return null;
        }

        // Data rows start after the leading rows, e.g. with itemsOffset 2, position 2 reads
        // filteredItems index 0; positions past the end give null.
        int adjustedPosition = position - itemsOffset;

        if (adjustedPosition < filteredItems.size()) {

            return filteredItems.get(adjustedPosition);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {

        Object item = getItem(position);

        // Rows without a Showable, such as leading rows, use their position as id.
        return  (item instanceof Showable) ? ((Showable)item).getId() : position;
    }

    public Advertisement getAdPlacementInfo(int position) {

        return indexToPlacement.get(position);
    }

    @Override
    public int getCount() {

        ShowableItemsContainer container = getActiveContainer();

        // Asking for the count is also what triggers loading: a new task is built, with the
        // current item count as offset, whenever none is usable.
        if (this.task == null || this.task.getStatus() == AsyncTask.Status.FINISHED || this.task.isCancelled()) {

            this.task = fetchItems(filteredItems != null ? filteredItems.size() : 0, fetchDataBackwards);
        }

        // The task runs only when new data was requested, a backwards load is pending or no fetch
        // has finished yet, and never while it is already running.
        if ((fetchData || fetchDataBackwards == null || fetchDataBackwards) && this.task != null && this.task.getStatus() != AsyncTask.Status.RUNNING) {

            task.execute();
        }

        int itemSize = (filteredItems != null && filteredItems.size() > 0 ? filteredItems.size() : 0);
        int count = (container != null ? container.getNullItemsCount() : 0);

        // The container's null rows, the leading rows and the data rows are summed before ad rows
        // are added.
        count += (itemsOffset + itemSize);

        if (container != null && isAdsAppearanceAllowed()) {

            int adsCount = Configuration.getAdNumberByZone(container.getZoneName());

            if (adsCount > 1) {

                // One ad row is added per adsCount-1 rows, e.g. 9 rows with adsCount 4 give 9/3 =
                // 3 ads and a count of 12; values of 1 or less add none.
                int adsNum = count/(adsCount-1);

                count += adsNum;
            }
        }

        return count;
    }

    public void onFetchCompleted(ArrayList<Showable> items) {

        //If the content displayed at this time is only for UI building purposes,
        //the next call when the actual data is present turns the flag off,
        //and after that additional calls for data are performed when there is scrolling activity

        //and it must be set to false
        this.fetchData = false;

        // After a backwards load the task is dropped so the next getCount builds a fresh one.
        if (fetchDataBackwards != null && fetchDataBackwards) {

            task = null;
        }

        fetchDataBackwards = false;

        filteredItems = items;

        // The super call keeps fetchData false; the override would request another fetch at once.
        super.notifyDataSetChanged();

        ShowableItemsContainer container = getActiveContainer();

        if (container != null) {

            container.onFetchCompleted();
        }
    }

    /**
     * Unlike the super calls used elsewhere in this class, this override marks that fresh data is
     * wanted, so the next getCount runs a fetch.
     */
    @Override
    public void notifyDataSetChanged() {

        fetchData = true; //this will fetch new data
        super.notifyDataSetChanged();
    }

    /**
     * Drops the task so the next getCount builds a new one with backwards set to true and runs it.
     */
    public void notifyDataSetToChangeBackwards() {

        task = null;

        fetchDataBackwards = true;

        super.notifyDataSetChanged();
    }

    //The following procedures are required, since some content might be removed
    //Example when deleting sample album, its sermons must be removed as well
    //Another example when deleting collection item, the downloads screen must be
    //updated as well

    public void clear() {

        if (items == null) return;

        synchronized (mLock) {

            if (items != null) {

                items.clear();

                // filteredItems is cleared separately only when it is a different list from items.
                if (filteredItems != items && filteredItems != null) filteredItems.clear();
            }
        }

        // Refreshes through super, so no new fetch is requested; the other edit methods do the
        // same.
        super.notifyDataSetChanged();
    }

    public void remove(int position) {

        if (items == null) return;

        synchronized (mLock) {

            // The removed item itself is taken out of filteredItems, wherever the filter put it.
            if (items != null && position >= 0 && position < items.size()) {

                // position indexes items, not the displayed rows, so ad rows and itemsOffset do
                // not shift it; out-of-range positions change nothing.
                Showable removed = items.remove(position);

                if (filteredItems != items && filteredItems != null)
                    filteredItems.remove(removed);
            }
        }

        super.notifyDataSetChanged();
    }

    public void remove(Object object) {

        if (items == null) return;

        if (!(object instanceof Showable)) return;

        synchronized (mLock) {

            if (items != null) {

                // Removal is by equality; if the object is absent nothing changes but the list is
                // still refreshed.
                items.remove(object);

                if (filteredItems != items && filteredItems != null)

                    filteredItems.remove(object);
            }
        }

        super.notifyDataSetChanged();
    }

    public void insert(Object object, int index) {

        if (!(object instanceof Showable)) return;

        synchronized (mLock) {

            if (items != null) {

                // ArrayList.add throws IndexOutOfBoundsException when index is negative or above
                // items.size().
                items.add(index, (Showable)object);

                // The filtered copy may be shorter, so its index is capped at its size, which
                // appends; the item is added whether or not it matches the current filter.
                if (filteredItems != items && filteredItems != null)

                    filteredItems.add(Math.min(index, filteredItems.size()), (Showable)object);
            }
        }

        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {

        if (mFilter == null) {

            mFilter = new ItemFilter();
        }

        return mFilter;
    }

    protected Showable bindItemToView(int position, ShowableItemsBaseAdapter.BaseViewHolder viewHolder) {

        if (itemsContainer == null) return null;

        if (position < itemsOffset) {

            bindPrependedItemToView(viewHolder);

            return null;
        }

        // -1 turns off the ad slot test below.
        int adDisplay = isAdsAppearanceAllowed() ? Configuration.getAdNumberByZone(itemsContainer.getZoneName()) : -1;

        //every adDisplay-th row is an ad slot
        if (adDisplay > 0 && (position + 1) % adDisplay == 0) {

            // Ad rows are recorded and bound with a null Advertisement, so the subclass binder
            // must accept null; with adDisplay 4, rows 3, 7 and 11 are ads.
            indexToPlacement.put(position, null);

            bindAdItemToView(null, viewHolder);

            return null;
        }

        Showable item = (Showable) getItem(getArrayListIndex(position));

        // The previous row's item is looked up through the same position mapping and passed
        // alongside the current one.
        bindItemToView(item, (Showable) getItem(getArrayListIndex(position - 1)), viewHolder);

        return item;
    }

    /**
     * Ads are off in this base class; a subclass returning true turns on ad rows in getCount,
     * getArrayListIndex and bindItemToView.
     */
    public boolean isAdsAppearanceAllowed() { return false; }

    /**
     * When false, every constraint yields the full list.
     */
    public boolean isFilterableType() { return true; }

    protected abstract AddContentManager.SampleFetchingUtility fetchItems(int offset, Boolean backwards);
    protected abstract void bindItemToView(Showable item, Showable itemPrevious, ShowableItemsBaseAdapter.BaseViewHolder viewHolder);
    protected abstract void bindAdItemToView(Advertisement item, ShowableItemsBaseAdapter.BaseViewHolder viewHolder);

    protected void bindPrependedItemToView(ShowableItemsBaseAdapter.BaseViewHolder viewHolder) {}

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread.
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null result makes publishResults ignore this request.
            if (items == null) return null;

            if (constraint == null || constraint.length() == 0 || !isFilterableType()) {

                // An empty constraint hands back items itself, so filteredItems becomes the same
                // list object.
                results.values = items;
                results.count = items.size();
            }
            else {

                String filterString = constraint.toString().toLowerCase();
                List<Showable> tempList;

                synchronized (mLock) {

                    // The copy is taken under the lock so edits cannot change it during the loop;
                    // matching is a case-insensitive substring test on getName.
                    tempList = new ArrayList<Showable>(items);
                }
                int count = tempList.size();
                ArrayList<Showable> result = new ArrayList<Showable>(count);

                for (int i = 0; i < count; i++) {

                    if (tempList.get(i).getName().toLowerCase().contains(filterString)) {

                        result.add(tempList.get(i));
                    }
                }

                results.values = result;
                results.count = result.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (results == null) return;

            ShowableItemsBaseAdapter.this.filteredItems = (ArrayList<Showable>) results.values;
            // super is used so filtering does not trigger a new fetch.
            ShowableItemsBaseAdapter.super.notifyDataSetChanged();
        }
    }

    /**
     * Shows an ad image and reports a view at most once per configured interval per row. The
     * ImageView tag holds the URL last loaded, so rebinding the same ad does not reload it; ads
     * with empty display info are skipped entirely.
     */
    public static void applyAdPlacementInfoToView(Advertisement ad, ImageView imageView, ImageWorker imageWorker, BaseViewHolder viewHolder) {

        if (TextUtils.isEmpty(ad.getDisplayInfo()) == false) {

            Object imageUrl = imageView.getTag();

            if (imageUrl == null || !(imageUrl instanceof String) || ad.getDisplayInfo().equals(imageUrl) == false) {

                imageView.setTag(ad.getDisplayInfo());

                imageWorker.loadImage(ad.getDisplayInfo(), imageView);
            }

            long now = new Date().getTime();

            // Math.abs makes a stored timestamp lying too far in the future count as elapsed as
            // well.
            if (viewHolder.timestampItemViewed == 0 || Math.abs(now - viewHolder.timestampItemViewed) >= Configuration.getTimeIntervalItemViewed()) {

                Logger.log(TAG, "Advertisement: now = " + now + "; ts = " + viewHolder.timestampItemViewed);

                ad.onView();

                viewHolder.timestampItemViewed = now;
            }
        }
    }
}
