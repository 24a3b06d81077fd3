/*
 * Base list screen that inflates a subclass layout, finds its contents_list_view and fills it with
 * the adapter built by createListAdapter. The same adapter object is kept in the adapter field so
 * that getAdapter, the notify methods and the click callbacks all use the instance the list shows.
 * Row taps go through a swipe listener when the layout holds a SwipeListView and through a plain
 * item-click listener otherwise, and both paths refuse tracks that need the network while the
 * device is offline. Row buttons reach onClick, which reads the row index from the button's
 * ViewHolder tag and sends the action to the inherited listener.
 */
package com.elveto.SermonsNLIM.fragments.base;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.TracksListAdapter;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.fortysevendeg.android.swipelistview.SwipeListViewListener;

public abstract class ContentsListViewFragment extends LayoutBaseViewFragment
        implements View.OnClickListener
{
    protected static final String KEY_P_ITEM = "PARENT_ITEM";
    protected static final String KEY_S_ITEM = "SUB_ITEM";

    /**
     * Stays null until onActivityCreated runs, which is why the notify methods check it before
     * use.
     */
    protected ContentsListAdapter adapter;
    /**
     * Typed as ListView so the layout can supply either a plain ListView or a SwipeListView; the
     * instanceof checks below pick the click wiring and whether open rows can be closed.
     */
    protected ListView swipeListView;

    /**
     * {@inheritDoc}
     */
    @Override
    public InventoryItemsBaseAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is not attached here (attachToRoot false) because the fragment framework
        // attaches the returned view itself.
        return inflater.inflate(getFragmentLayoutId(), container, false);
    }

    /**
     * {@inheritDoc}
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The layout from getFragmentLayoutId must contain contents_list_view; otherwise this is
        // null and setAdapter below throws a NullPointerException.
        swipeListView = (ListView) getView().findViewById(R.id.contents_list_view);
        // createListAdapter runs once for each onActivityCreated call, so recreating the activity
        // builds a fresh adapter that replaces the field.
        ContentsListAdapter listAdapter = createListAdapter();
        adapter = listAdapter;
        swipeListView.setAdapter(listAdapter);
        // Registering with the activity lets a long press on a row open the activity's context
        // menu.
        getActivity().registerForContextMenu(swipeListView);

        if (swipeListView instanceof SwipeListView)
        {
            SwipeListViewListener swipeListViewListener = new SwipeListViewListener()
            {
                /**
                 * Disables swiping for ad rows and for tracks that cannot be played while offline.
                 */
                @Override
                public int onChangeSwipeMode(int position)
                {
                    ListAdapter adapter = swipeListView.getAdapter();
                    if (adapter instanceof InventoryItemsContainer)
                    {
                        InventoryItemsContainer container = (InventoryItemsContainer) adapter;
                        // Ad rows are checked first and can never be swiped, whatever item sits
                        // behind them.
                        if (container.getAdPlacementInfo(position) != null)
                        {
                            return SwipeListView.SWIPE_MODE_NONE;
                        }
                        Object item = container.getArrayListItem(position);
                        if (item instanceof TrackDisplay)
                        {
                            TrackDisplay trackDisplay = (TrackDisplay) item;
                            // A track that is not playable offline is blocked only while the
                            // device is offline; once online the same row swipes normally.
                            if (!trackDisplay.isPlayableOffline() && !Utils.isDeviceOnline())
                            {
                                return SwipeListView.SWIPE_MODE_NONE;
                            }
                        }
                    }
                    // Also the result for adapters that are not InventoryItemsContainer and for
                    // items that are not tracks.
                    return SwipeListView.SWIPE_MODE_DEFAULT;
                }

                // The remaining swipe callbacks are left empty because this class reacts only to
                // swipe-mode queries and front-view clicks.
                @Override
                public void onDismiss(int[] reverseSortedPositions)
                {
                }

                @Override
                public void onClickFrontView(int position, View view)
                {
                    ListAdapter adapter = swipeListView.getAdapter();
                    if (adapter instanceof InventoryItemsContainer)
                    {
                        InventoryItemsContainer container = (InventoryItemsContainer) adapter;
                        Object item = container.getArrayListItem(position);
                        if (item instanceof TrackDisplay)
                        {
                            TrackDisplay trackDisplay = (TrackDisplay) item;
                            if (!trackDisplay.isPlayableOffline() && !Utils.isDeviceOnline())
                            {
                                return;
                            }
                        }
                    }
                    // The adapter field is passed rather than the local one, so the listener
                    // always receives the fragment's own adapter.
                    listener.onInventoryItemClickedToEnter(position, ContentsListViewFragment.this.adapter, null, view);
                }

                @Override
                public void onClickBackView(int position, View view)
                {
                }

                @Override
                public void onOpened(int position, boolean toRight)
                {

                }

                @Override
                public void onClosed(int position, boolean fromRight)
                {

                }

                @Override
                public void onListChanged()
                {

                }

                @Override
                public void onChoiceStarted()
                {

                }

                @Override
                public void onChoiceChanged(int position, boolean selected)
                {

                }

                @Override
                public void onChoiceEnded()
                {

                }

                @Override
                public void onStartOpen(int position, int action, boolean right)
                {

                }

                @Override
                public void onStartClose(int position, boolean right)
                {

                }

                @Override
                public void onFirstListItem()
                {

                }

                @Override
                public void onLastListItem()
                {

                }

                @Override
                public void onMove(int position, float x)
                {

                }
            };
            ((SwipeListView) swipeListView).setSwipeListViewListener(swipeListViewListener);
        }
        else if (swipeListView instanceof ListView)
        {
            // A plain ListView reaches this branch; here a row tap gets the same offline check as
            // onClickFrontView, but ad rows are not filtered out.
            swipeListView.setClickable(true);
            swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    ListAdapter adapter = swipeListView.getAdapter();
                    if (adapter instanceof InventoryItemsContainer)
                    {
                        InventoryItemsContainer container = (InventoryItemsContainer) adapter;
                        Object item = container.getArrayListItem(position);
                        if (item instanceof TrackDisplay)
                        {
                            TrackDisplay trackDisplay = (TrackDisplay) item;
                            if (!trackDisplay.isPlayableOffline() && !Utils.isDeviceOnline())
                            {
                                return;
                            }
                        }
                    }
                    listener.onInventoryItemClickedToEnter(position, ContentsListViewFragment.this.adapter, null, view);
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void notifyDataSetChanged()
    {
        // Refreshes every row; the null check covers calls made before onActivityCreated.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void notifyOnDownloadUpdate()
    {
        // Any download change refreshes the whole list, not just the row that changed.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    protected boolean notifyOnDownloadUpdate(Itemable item)
    {
        // Delegates to the inherited doNotifyOnDownloadUpdate with the list view and returns its
        // result unchanged.
        return doNotifyOnDownloadUpdate(swipeListView, item);
    }

    protected Itemable refreshParentItemInstance()
    {
        // Runs the parent item from getParentItem through the inherited refreshItemableInstance.
        return refreshItemableInstance(getParentItem());
    }

    /**
     * Called from onActivityCreated; the result is both set on the list and stored in the adapter
     * field.
     */
    protected abstract ContentsListAdapter createListAdapter();

    /**
     * Does nothing by default; subclasses override it to react to the favourite button.
     */
    protected void onButtonFav(int position, InventoryItemsContainer container)
    {

    }

    protected void onButtonShare(int position, InventoryItemsContainer container)
    {
        // Only Itemable rows can be shared; any other row value is ignored.
        Object arrayListItem = container.getArrayListItem(position);
        if (arrayListItem instanceof Itemable)
        {
            listener.onInventoryItemRequestToShare((Itemable) arrayListItem);
        }
    }

    /**
     * The returned layout must contain a view with id contents_list_view.
     */
    protected abstract int getFragmentLayoutId();

    /**
     * {@inheritDoc}
     */
    public void onClick(View v)
    {
        // Any row left open by a swipe is closed first, so tapping a back-view button also snaps
        // the row shut.
        if (swipeListView instanceof SwipeListView)
        {
            ((SwipeListView) swipeListView).closeOpenedItems();
        }

        // Only image buttons tagged with a TracksListAdapter.ViewHolder are handled; holder.index
        // is the row position used for every action.
        if (v instanceof ImageButton)
        {
            TracksListAdapter.ViewHolder holder = null;
            Object view = v.getTag();
            if (view instanceof TracksListAdapter.ViewHolder)
            {
                holder = (TracksListAdapter.ViewHolder) view;
            }
            if (holder == null)
            {
                return;
            }
            switch (v.getId())
            {
                case R.id.preview_button:
                {
                    // Preview asks the listener to play the row with action 1.
                    listener.onInventoryItemClickedToPlay(holder.index, adapter, 1, null);
                    break;
                }
                case R.id.add_to_playlist:
                case R.id.btn_add_to_playlist:
                {
                    listener.onInventoryItemRequestToAddToPlaylist(holder.index, adapter, null);
                    break;
                }
                case R.id.btn_save:
                {
                    Itemable item = (Itemable) adapter.getArrayListItem(holder.index);
                    if (item instanceof TrackDisplay)
                    {
                        TrackDisplay display = (TrackDisplay) item;
                        // A queued, cached or locked track is released; otherwise it is saved
                        // unless it is local. A local track that is none of those three gets no
                        // action.
                        if (display.isInQueue() || display.isCached() || display.isLocked())
                        {
                            listener.onInventoryItemRequestToRelease(display);
                        }
                        else if (!display.isLocal())
                        {
                            listener.onInventoryItemRequestToSave(display);
                        }
                    }
                    else
                    {
                        // For items that are not tracks, the listener decides between save and
                        // release.
                        listener.onInventoryItemRequestToSaveOrRelease(holder.index, adapter, null);
                    }
                    break;
                }
                case R.id.btn_share:
                {
                    onButtonShare(holder.index, adapter);
                    break;
                }
                case R.id.btn_fav:
                {
                    onButtonFav(holder.index, adapter);
                    break;
                }
            }
        }
    }

    /**
     * Makes a panel stand for the parent item; without a parent item it gets no listeners.
     */
    protected void initClickablePanel(ViewGroup clickablePanel)
    {
        /**
         * Check if parent item is valid else return
         */
        if(getParentItem() == null)
        {
            return;
        }

        /**
         * Register the panel for the context menu
         */
        getActivity().registerForContextMenu(clickablePanel);

        clickablePanel.setClickable(true);
        clickablePanel.setLongClickable(true);
        clickablePanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With default click action 0 a tap opens the context menu for the parent item;
                // any other value plays the parent item with that action.
                int defaultClickAction = PersistentConfiguration.getInstance().getDefaultClickAction();
                if (v == null || defaultClickAction != 0)
                {
                    listener.onInventoryItemClickedToPlay(0, null, defaultClickAction, getParentItem());
                } else
                {
                    v.setTag(getParentItem());
                    getActivity().openContextMenu(v);
                }
            }
        });

        clickablePanel.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press always opens the context menu, whatever the default click action
                // is, and returning true consumes the press.
                v.setTag(getParentItem());
                getActivity().openContextMenu(v);
                return true;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public void onCreateContextMenu(ContextMenu menu, Itemable item)
    {
        // The share entry is made visible whenever the menu contains it; the item argument is not
        // read.
        MenuItem shareItem = menu.findItem(R.id.action_share);
        if (shareItem != null)
        {
            shareItem.setVisible(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getNullItemsCount()
    {
        // This list reports no placeholder rows.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public abstract String getTitle();

    /**
     * Being both an InventoryItemsBaseAdapter and an InventoryItemsContainer lets the instanceof
     * checks in the click paths pass for the list's adapter.
     */
    public static abstract class ContentsListAdapter extends InventoryItemsBaseAdapter implements InventoryItemsContainer
    {
        /**
         * {@inheritDoc}
         */
        public boolean isFilterableType()
        {
            // Adapters built on this base report that they are not filterable.
            return false;
        }
    }
}
