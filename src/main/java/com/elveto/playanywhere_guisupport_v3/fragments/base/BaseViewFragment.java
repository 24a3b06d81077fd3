package com.elveto.playanywhere_guisupport_v3.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.interfaces.BitmapCacheProvider;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.GridAndListViewWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.R;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.PlayingFragmentsHolder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for any Fragment which supposed to support inventory view mode and display items in a ListView or GridView.
 * Contains base methods and interfaces that are required to communicate to {@link FragmentActivity} which is supposed to attach Fragment into the view tree hierarchy.
 * Fragment is not aware about any type of Inventory Item it dealing with.
 *
 */
public abstract class BaseViewFragment extends Fragment {
    protected static final String KEY_NAVIGATION_BEAN = "StateItemBean_key";

    private static final String TAG = "BaseViewFragment";
    protected TextView textViewBanner;
    //back-end components
    protected QueryManager queryManager = QueryManager.getInstance();
    protected BitmapCacheProvider bitmapCacheProvider = CacheManager.getInstance();
    //specific workers
    /** Image worker to download and process images in background thread and caching it via worker and cache builders. */
    protected GridAndListViewWorker mImageWorker;
    protected ImageUrlDownloadWorker mAdvImageWorker;
    protected ImageUrlDownloadAndDownsampleWorker mUrlImageWorker;
    protected StateItemBean mStateItemBean;
    //interfaces
    protected OnInventoryItemViewClickListener listener;//hosting activity, which handles item view clicks
    //handlers
    protected BroadcastReceiver syncDataReceiver;
    protected PlayingFragmentsHolder playingFragmentsProvider;
    private IntentFilter syncIntentsFilterNotifyDataSetChanged;
    private IntentFilter syncIntentsFilterNotifyDownloadUpdate;

    /**
     * {@inheritDoc}
     * Saves references to the hosting activity as click listener and playing fragments holder.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement OnInventoryItemViewClickListener, both fields stay
        // null. If it implements only that interface, listener is set and playingFragmentsProvider
        // stays null. The failure is only logged.
        try {
            listener = (OnInventoryItemViewClickListener) activity;
            playingFragmentsProvider = (PlayingFragmentsHolder) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize worker
        // The ImageWorker takes care of loading images into our ImageView children asynchronously
        mImageWorker = new GridAndListViewWorker(getActivity(), getImageViewWorkerBitmapSize());
        mImageWorker.addBitmapCache(bitmapCacheProvider.getAlbumArtCache());

        mAdvImageWorker = new ImageUrlDownloadWorker(getActivity());
        mAdvImageWorker.addBitmapCache(bitmapCacheProvider.getAdvBitmapCache());

    }

    protected int getImageViewWorkerBitmapSize() {
        // Half of the smaller display side. For example, 720x1280 gives 720 >> 1 = 360.
        return Math.min(GuiUtil.getDisplayWidth(getActivity()), GuiUtil.getDisplayHeight(getActivity())) >> 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The adapter is refreshed on every resume, since broadcasts may still have changed data
        // while the fragment was not visible.
        InventoryItemsBaseAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The argument is true when offline, so the UI state matches the device even if a
        // connectivity broadcast was missed while paused.
        onConnectivityChanged(!Utils.isDeviceOnline());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is created and registered here, so overrides of the fill* methods run
        // during onCreate and cannot rely on views or workers.
        createSyncDataReceiver();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure is swallowed, including a null getActivity(). Nulling the field prevents a
        // second unregister.
        try {
            if (syncDataReceiver != null) {
                getActivity().unregisterReceiver(syncDataReceiver);
                syncDataReceiver = null;
            }
        } catch (Throwable t) {
            //Safe to swallow
        }
    }

    /**
     * Template method to append Intent Filter actions into main syncIntentsFilterNotifyDataSetChanged.
     * Use it to fill in particular action which trigger #notifyDataSetChanged on Adapter and Fragment cycle.
     * Look {@see fillNotifyOnDownloadUpdateFilter} for additional IntentFilter that triggers a {@link #notifyOnDownloadUpdate()}.
     *
     * @param filter to append actions into.
     * @return appended filter.
     */
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
        if (filter == null) {
            filter = new IntentFilter();
        }
        // Each action is the second element of the manager's message pair.
        filter.addAction(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        filter.addAction(CacheManager.CacheMessages.MESSAGE_PURGE_COMPLETED.second);
        filter.addAction(CacheManager.CacheMessages.MESSAGE_TRACK_UPDATE_DOWNLOAD.second);
        filter.addAction(CacheManager.CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.second);
        filter.addAction(CacheManager.CacheMessages.MESSAGE_TRACK_CANCELED_DOWNLOAD.second);
        filter.addAction(CacheManager.CacheMessages.MESSAGE_TRACK_FAILED_DOWNLOAD.second);
        filter.addAction(CacheManager.CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL.second);
        filter.addAction(CacheManager.CacheMessages.ACTION_ADD_QUEUE_SUCCESSFUL.second);

        filter.addAction(CacheManager.CacheMessages.MESSAGE_DOWNLOAD_QUEUE_EMPTY.second);
        return filter;
    }

    /**
     * Template method to append Intent Filter actions into main syncIntentsFilterNotifyDownloadUpdate.
     * Use it to fill in actions which trigger #notifyOnDownloadUpdate on Adapter and Fragment cycle.
     * @param filter to append actions into
     * @return appended filter.
     */
    protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter filter) {
        if (filter == null) {
            filter = new IntentFilter();
        }
        // The connectivity manager adds its own actions. These reach the receiver's connectivity
        // branch as well as notifyOnDownloadUpdate.
        ConnectivityControlManager.getInstance().updateIntentFilter(filter);
        filter.addAction(PlaybackManager.PlaybackRequests.ACTION_SHOW.second);
        return filter;
    }

    protected IntentFilter fillAdditionalIntentFilter(IntentFilter filter) {
        if (filter == null) {
            filter = new IntentFilter();
        }
        return filter;
    }

    /**
     * create sync data receiver and register it with the hosting activity with additional intent filters
     */
    private void createSyncDataReceiver() {
        syncDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle b = intent.getExtras();
                Parcelable p = intent.getParcelableExtra("parcelable");
                Itemable track = null;
                if (p instanceof Itemable) {
                    track = (Itemable) p;
                }

                String stringParam = intent.getStringExtra("string_param");
                // A non-Integer value under "param" is treated as missing.
                Object rawParam = (b != null) ? b.get("param") : null;
                Integer param = (rawParam instanceof Integer) ? (Integer) rawParam : null;
                Logger.log(getTagString(), " Action : " + action);

                if (action.equals(CacheManager.CacheMessages.MESSAGE_TRACK_UPDATE_DOWNLOAD.second) ||
                        action.equals(CacheManager.CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.second) ||
                        action.equals(CacheManager.CacheMessages.MESSAGE_TRACK_CANCELED_DOWNLOAD.second) ||
                        action.equals(CacheManager.CacheMessages.MESSAGE_TRACK_FAILED_DOWNLOAD.second) ||
                        action.equals(CacheManager.CacheMessages.ACTION_ADD_QUEUE_SUCCESSFUL.second) ||
                        action.equals(CacheManager.CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL.second)) {

                }

                // An action present in both filters only triggers notifyDataSetChanged, because
                // the download-update branch is an else-if.
                if (syncIntentsFilterNotifyDataSetChanged != null && syncIntentsFilterNotifyDataSetChanged.hasAction(action)) {
                    notifyDataSetChanged();
                } else if (syncIntentsFilterNotifyDownloadUpdate != null && syncIntentsFilterNotifyDownloadUpdate.hasAction(action)) {
                    notifyOnDownloadUpdate();
                }

                // The base filters here do not add the playlist actions themselves. This branch
                // only fires if a subclass or updateIntentFilter adds them to one of the filters.
                if (action.equals(PlaylistManager.PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.second)) {
                    onActionPlaylistChanged(true);
                } else if (action.equals(PlaylistManager.PlaylistMessages.ACTION_CHANGE_FAILED.second)) {
                    // if playlist failed because of invalid name provided for the new playlist
                    // simply show Toast to notify user
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.playlist_invalid_char_set_error), Toast.LENGTH_LONG).show();
                    onActionPlaylistChanged(false);
                } else if (action.equals(PlaybackManager.PlaybackRequests.ACTION_SHOW.second)) {
                    String changed = null;
                    if (b != null)
                        changed = b.getString("com.elveto.playanywhere_backend_v3.managers.changed");
                    // Without an extras bundle, or with an unrecognised "changed" value,
                    // ACTION_SHOW calls neither hook.
                    if (changed != null && (changed.equals("com.elveto.playanywhere.queuechanged") || changed.equals("com.elveto.playanywhere.queuereorganized"))) {
                        onPlayQueueChanged();
                    }
                    if (changed != null && changed.equals("com.elveto.playanywhere.cachestatuschanged")) {
                        onCacheStatusChanged();
                    }
                } else if (action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT.second)
                        || action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT.second)) {
                    // The argument is true when connectivity is absent, which matches the meaning
                    // used in onResume.
                    onConnectivityChanged(action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT.second));

                }

                // The one-argument hook is always called last in the routing. The string and
                // parcelable variants follow, and both can fire for the same intent. A missing
                // "param" extra is passed as -1.
                onBroadcastActionReceived(action); //to let an implementation class to override behaviour
                if (stringParam != null) {
                    onBroadcastActionReceived(action, stringParam, (param != null) ? param : -1);
                }
                if (p != null) {
                    onBroadcastActionReceived(action, p, (param != null) ? param : -1);
                }
            }
        };
        // register syncDataReceiver with new IntentFilter add all actions from previous filters
        syncIntentsFilterNotifyDataSetChanged = fillNotifyDataSetChangedFilter(null);
        syncIntentsFilterNotifyDownloadUpdate = fillNotifyOnDownloadUpdateFilter(null);

        IntentFilter intentFilter = new IntentFilter();
        Iterator<String> iterator = this.syncIntentsFilterNotifyDataSetChanged.actionsIterator();
        while (iterator.hasNext()) {
            String action = iterator.next();
            intentFilter.addAction(action);
        }
        iterator = this.syncIntentsFilterNotifyDownloadUpdate.actionsIterator();
        while (iterator.hasNext()) {
            String action = iterator.next();
            intentFilter.addAction(action);
        }
        // A subclass returning null from fillAdditionalIntentFilter is tolerated and simply adds
        // no actions.
        IntentFilter additionalFiler = fillAdditionalIntentFilter(null);
        if (additionalFiler != null) {
            iterator = additionalFiler.actionsIterator();
            while (iterator.hasNext()) {
                String action = iterator.next();
                intentFilter.addAction(action);
            }
        }
        // The receiver is registered with the hosting activity, not the application, so
        // getActivity() must be non-null here. This holds because onCreate runs after onAttach.
        // onDestroy is the only place it is unregistered.
        getActivity().registerReceiver(this.syncDataReceiver, intentFilter);
    }

    //for implementation to override
    protected void onBroadcastActionReceived(String action, Object obj, int param) {
    }

    //for implementation to override
    protected void onBroadcastActionReceived(String action, String param, int position) {
    }

    //for implementation to override
    protected void onBroadcastActionReceived(String action) {
    }

    //for implementation to override
    protected void onActionPlaylistChanged(boolean success) {
    }

    //for implementation to override
    protected void onPlayQueueChanged() {
    }

    //for implementation to override
    protected abstract void onConnectivityChanged(boolean appliedOffline);

    //for implementation to override
    protected void onCacheStatusChanged() {
    }

    /**
     * @param position {@link Integer} item position inside AdapterView.
     * @return true if the adapter has advertisement placement info for that position.
     */
    public boolean isAdItemByPosition(int position) {
        InventoryItemsBaseAdapter adapter = getAdapter();
        // Returns false when there is no adapter.
        return adapter != null && adapter.getAdPlacementInfo(position) != null;
    }

    public boolean supportsSearch() {
        return true;
    }

    protected abstract String getTagString();

    /**
     * Helper method to remove playlist from PlaylistManager backend
     * @param playlist to remove
     */
    protected void removePlaylist(PlaylistDisplay playlist) {
        if (playlist == null) {
            return;
        }
        PlaylistManager.getInstance().deletePlaylist(playlist);
    }

    /**
     * Helper method to perform track removal from playlist inside PlaylistManager
     * @param playlist to perform track remove from
     * @param position item position in the playlist
     */
     protected void removeFromPlaylist(PlaylistDisplay playlist, int position) {
        if (playlist == null) {
            return;
        }
        // The position is passed unchecked, so the caller must supply a position valid for this
        // playlist.
        PlaylistManager.getInstance().removeFromPlaylist(playlist.getPrimaryId(), position);
    }

    public String getTitle() {
        return null;
    }

    public abstract InventoryItemsBaseAdapter getAdapter();

    public InventoryItemsBaseAdapter getSecondaryAdapter(){return null;}

    public String getZoneName() {
        return null;
    }

    protected abstract void notifyDataSetChanged();

    protected abstract void notifyOnDownloadUpdate();

    /**
     * Template method to find an object represented by item on the screen and perform any specific action in order to update it's visual representation if required
     * @param item {@link Itemable} to update it's state
     * @return true if a visual control was found which represents an item and was updated.
     */
    protected abstract boolean notifyOnDownloadUpdate(Itemable item);

    /**
     * Retrieves item by re-executing database query.
     *
     * @param item item to reload
     * @return the reloaded item, or null if it could not be found
     */
    protected Itemable refreshItemableInstance(Itemable item) {
        if(item == null){
            return null;
        }
	    // Only the first result of the id query is used. Types not listed below also return null.
	    ArrayList<Itemable> instances = null;
        if(item instanceof AlbumDisplay){
            instances = queryManager.getAlbumsDisplayByIds(new long[]{item.getPrimaryId()});
        }else if(item instanceof ArtistDisplay){
            instances = queryManager.getArtistDisplayByIds(new long[]{item.getPrimaryId()});
        }else if(item instanceof PlaylistDisplay){
            instances = queryManager.getPlaylistDisplayByIds(new long[]{item.getPrimaryId()});
        }else if(item instanceof GenreDisplay){
            instances = queryManager.getGenreDisplayByIds(new long[]{item.getPrimaryId()});
        }else if(item instanceof TrackDisplay){
            instances = queryManager.getTracksDisplayByIds(new long[]{item.getPrimaryId()});
        }
	    if (instances!= null && !instances.isEmpty())
		    return instances.get(0);
	    else
			return null;
    }

	/**
	 * Generic method for updating item download state in adapter view like
	 * GridView or ListView. Looks through the visible items and redraws the
	 * first one matching the given item.
	 *
	 * @param view
	 *            {@link AdapterView} to update
	 * @param item
	 *            {@link Itemable} type of item
     * @return false if view or item is null, true otherwise
	 */
	protected boolean doNotifyOnDownloadUpdate(AdapterView view, Itemable item) {
        if(view == null){
            return false;
        }
        if(item == null){
            return false;
        }
		// If nothing is laid out yet, the last visible position can be below the first, and the
		// loop does not run.
		int firstPosition = view.getFirstVisiblePosition();
		int lastPosition = view.getLastVisiblePosition();
        for(int i = firstPosition; i <=lastPosition; i++){
            Object tmpItem = view.getItemAtPosition(i);
            if(doCheckItemableAgainstAdapterItem(item, tmpItem)){
                // Child views are indexed from the first visible row, not from adapter position 0.
                View itemView = view.getChildAt(i - firstPosition);
                // The adapter rebinds the existing row by receiving it as convertView. Only the
                // first matching row is redrawn.
                view.getAdapter().getView(i, itemView, view);
                break;
            }
        }
        // Returns true even when no visible row matched.
        return true;
	}

    /**
     * Check if item is instance of {@link Itemable} and primary id matches
     * @param item
     * @param tmpItem item object found in adapter
     * @return true if both have same primary id.
     */
    protected boolean doCheckItemableAgainstAdapterItem(Itemable item, Object tmpItem){
        // Only primary ids are compared, not item types, and item must be non-null. Adapter rows
        // that are not Itemable, such as ad placements, never match.
        return (tmpItem instanceof Itemable && item.getPrimaryId() == ((Itemable)tmpItem).getPrimaryId()) ? true : false;
    }

	public abstract Itemable getParentItem();

	/**
	 * Context menu creating callback.
	 * @param menu to fill out.
	 * @param clickedItem to display a context menu for.
     */
	public void onCreateContextMenu(ContextMenu menu, Itemable clickedItem) {
	}

	public boolean isSingleModeFragment() {
		return true;
	}
}
