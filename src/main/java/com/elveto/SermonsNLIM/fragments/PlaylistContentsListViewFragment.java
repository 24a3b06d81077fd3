/*
 * Lists the tracks of one playlist, passed in through newInstance arguments, under a header with
 * the playlist's name and track count and buttons for save or release, rename, share and edit.
 * Edit mode hides the normal list and shows a DragSortListView whose adapter is rebuilt on every
 * entry. Drags and removals change only that adapter and set isChangedInEditMode. Apply sends the
 * edited order to PlaylistManager.changePlaylist and disables Apply and Cancel until
 * onActionPlaylistChanged re-enables them and leaves edit mode. Playlist success and failure
 * broadcasts are added to the base class's refresh filter, and notifyDataSetChanged reloads the
 * parent item to update the header and save button.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.TracksListAdapter;
import com.elveto.SermonsNLIM.adapters.TracksOfPlaylistListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ContentsListViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.managers.PlaylistManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class PlaylistContentsListViewFragment extends ContentsListViewFragment implements InventoryFetcher {
    protected LinearLayout llEditMode;
    protected LinearLayout llDefaultMode;
    protected ImageButton btnRename;
    protected ImageButton butApply;
    protected ImageButton butCancel;
    protected ImageButton butEdit;
    protected ImageButton butShare;
    protected ImageButton butSave;

    protected TextView tvSubTitle;
    protected TextView tvTitle;
    protected PlaylistDisplay parentItem;

    protected DragSortListView editListView;
    protected TracksListAdapter editAdapter;
    protected boolean isChangedInEditMode = false;
    private static final String TAG = "PlaylistContentsListViewFragment";

    @Override
    public Itemable getParentItem() {
        return parentItem;
    }

    /**
     * The playlist is stored under "PARENT_ITEM" so that onAttach can read it back, including
     * after the fragment is recreated from its arguments.
     */
    public static PlaylistContentsListViewFragment newInstance(PlaylistDisplay item) {
        PlaylistContentsListViewFragment instance = new PlaylistContentsListViewFragment();

        Bundle args = new Bundle();
        args.putParcelable("PARENT_ITEM", item);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reading the playlist here makes parentItem available before onActivityCreated, getTitle
        // and fetchItems use it; this relies on the fragment having been built through
        // newInstance.
        parentItem = (PlaylistDisplay) getArguments().getParcelable("PARENT_ITEM");
    }

    @Override
    protected ContentsListAdapter createListAdapter() {
        return new TracksOfPlaylistListAdapter(getActivity(), this, (OnInventoryItemViewClickListener) listener, this, mImageWorker, mAdvImageWorker, 64);
    }

    /**
     * Differs from the normal adapter by the Runnable, which calls onFetchCompleted once this
     * adapter has loaded its items, and that shows Apply.
     */
    protected TracksListAdapter createDraggingListAdapter() {
        return new TracksOfPlaylistListAdapter(getActivity(), this, (OnInventoryItemViewClickListener) listener, this, mImageWorker, mAdvImageWorker, 66,
                new Runnable() { //  callback to complete the fetching process
                    @Override
                    public void run() {
                        onFetchCompleted();
                    }
                });
    }

    /**
     * Does nothing before onActivityCreated assigns editListView. Each call builds a fresh
     * adapter, so any edits that were not applied are dropped.
     */
    protected void refreshDraggingListView() {
        if (editListView == null)
            return;
        
        editAdapter = createDraggingListAdapter();
        editListView.setAdapter(editAdapter);
    }

    @Override
    public String getTitle() {
        return parentItem.getName();
    }

    @Override
    public ArrayList<Itemable> fetchItems() {
        // The adapters are given this fragment as their InventoryFetcher, so they load the tracks
        // of the current parentItem through this method.
        return queryManager.getListOfTracksDisplayByPlaylist(parentItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initClickablePanel((ViewGroup) getView().findViewById(R.id.top_panel));

        tvTitle = (TextView) getView().findViewById(R.id.folderTitle);
        tvTitle.setText(parentItem.getName());

        tvSubTitle = (TextView) getView().findViewById(R.id.folderSubtitle);
        // For example, a total count of 12 gives "12 " followed by the songs_text string.
        tvSubTitle.setText(String.valueOf(parentItem.getTotalCount()) + " " + getResources().getString(R.string.songs_text));

        editListView = (DragSortListView) getView().findViewById(R.id.edit_contents_list_view);
        editListView.setDropListener(onDrop);
        editListView.setRemoveListener(onRemove);
        editListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        refreshDraggingListView();

        butSave = (ImageButton) getView().findViewById(R.id.btn_save_playlist);
        butSave.setOnClickListener(this);

        btnRename = (ImageButton) getView().findViewById(R.id.btn_rename_playlist);
        btnRename.setOnClickListener(this);

        butEdit = (ImageButton) getView().findViewById(R.id.btn_edit_playlist);
        butEdit.setOnClickListener(this);

        butShare = (ImageButton) getView().findViewById(R.id.btn_share_playlist);
        butShare.setOnClickListener(this);

        butApply = (ImageButton) getView().findViewById(R.id.btn_apply_playlist);
        butApply.setOnClickListener(this);

        butCancel = (ImageButton) getView().findViewById(R.id.btn_cancel_edit_playlist);
        butCancel.setOnClickListener(this);

        llEditMode = (LinearLayout) getView().findViewById(R.id.panel_apply_cancel_edit_playlist);
        llDefaultMode = (LinearLayout) getView().findViewById(R.id.panel_default_options_playlist);

        // The save button's look follows whether the playlist is already saved.
        ContextUtils.applyImageButtonSaveState(butSave, parentItem.isSaved(), getResources());
    }

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
        // The base class may return null, so a new filter is created before adding the ten
        // playlist success and failure actions.
        filter = super.fillNotifyDataSetChangedFilter(filter);
        if (filter == null) filter = new IntentFilter();

        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_SUCCESSFUL.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CHANGE_SUCCESSFUL.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_SUCCESSFUL.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_DELETE_SUCCESSFUL.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_REMOVE_SUCCESSFUL.second);

        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_ADD_FAILED.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CHANGE_FAILED.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_CREATE_FAILED.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_DELETE_FAILED.second);
        filter.addAction(PlaylistManager.PlaylistMessages.ACTION_REMOVE_FAILED.second);

        return filter;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save_playlist:
                // Toggles the playlist: a saved playlist is released, and an unsaved one is saved.
                if (parentItem.isSaved())
                    listener.onInventoryItemRequestToRelease(parentItem);
                else
                    listener.onInventoryItemRequestToSave(parentItem);
                break;
            case R.id.btn_rename_playlist:
                renamePlaylist(parentItem);
                break;
            case R.id.btn_edit_playlist:
                onSwitchToEditMode();
                break;
            case R.id.btn_share_playlist:
                listener.onInventoryItemRequestToShare(parentItem);
                break;
            case R.id.btn_apply_playlist:
                onApplyChanges();
                break;
            case R.id.btn_cancel_edit_playlist:
                onCancelEditMode();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    protected void onSwitchToEditMode() {
        // Apply stays hidden until the new edit adapter reports through onFetchCompleted that it
        // has finished fetching.
        butApply.setVisibility(View.INVISIBLE);
        refreshDraggingListView();
        setEditMode(true);
    }

    protected void onFetchCompleted() {
        butApply.setVisibility(View.VISIBLE);
        if (editAdapter != null) {
            // The callback is cleared after its first use, so it fires only once per edit session.
            editAdapter.setRunnableOnFetchCompleted(null);
        }
    }

    /**
     * Swaps both the lists and the button panels in one step. Entering edit mode clears the change
     * flag; leaving it keeps the flag as it is.
     */
    protected void setEditMode(boolean isEnable) {
        int defaultModeVisibility = isEnable ? View.GONE : View.VISIBLE;
        int editModeVisibility = isEnable ? View.VISIBLE : View.GONE;

        swipeListView.setVisibility(defaultModeVisibility);
        editListView.setVisibility(editModeVisibility);

        butSave.setVisibility(defaultModeVisibility);
        butEdit.setVisibility(defaultModeVisibility);

        llEditMode.setVisibility(editModeVisibility);
        llDefaultMode.setVisibility(defaultModeVisibility);

        if (isEnable) isChangedInEditMode = false;
    }

    protected void onCancelEditMode() {
        // Clearing the callback stops a fetch that finishes after cancelling from calling
        // onFetchCompleted.
        if (editAdapter != null) editAdapter.setRunnableOnFetchCompleted(null);
        setEditMode(false);
    }

    protected void onApplyChanges() {
        if (editAdapter == null)
            return;

        // With no edits, nothing is sent, and the success path runs straight away to leave edit
        // mode. With edits, both buttons stay disabled until onActionPlaylistChanged runs.
        if (isChangedInEditMode) {
            ArrayList<Itemable> items = editAdapter.getItems();
            PlaylistManager manager = PlaylistManager.getInstance();
            manager.changePlaylist(items, parentItem);

            butApply.setEnabled(false);
            butCancel.setEnabled(false);
        } else {
            onActionPlaylistChanged(true);
        }
    }

    @Override
    protected void onActionPlaylistChanged(boolean isSuccess) {
        super.onActionPlaylistChanged(isSuccess);

        // Guards the case where this runs before onActivityCreated has assigned the buttons.
        if (butApply != null && butCancel != null) {
            butApply.setEnabled(true);
            butCancel.setEnabled(true);
            setEditMode(false);
        }
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (editListView == null || editAdapter == null) {
                return;
            }

            // A move is a remove followed by an insert at the target index. For example, from 0 to
            // 2 on [A,B,C,D] removes A to give [B,C,D], then inserts it at 2 to give [B,C,A,D]. A
            // drop onto the same index leaves the flag unset.
            if (from != to) {
                Itemable item = (Itemable) editAdapter.getItem(from);
                editAdapter.remove(item);
                editAdapter.insert(item, to);
                isChangedInEditMode = true;
            }
        }
    };

    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            if (editListView == null || editAdapter == null) {
                return;
            }

            // Only the edit adapter changes here; the playlist itself is updated when Apply is
            // pressed.
            Itemable item = (Itemable) editAdapter.getItem(which);
            editAdapter.remove(item);
            isChangedInEditMode = true;
        }
    };

    /*
     * Item context menu handler
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, Itemable item) {
        // The delete entry is made visible for any item that is not a Playlist; it is never hidden
        // here, so otherwise it keeps the visibility set by the menu resource.
        MenuItem removeFromPlaylistItem = menu.findItem(R.id.action_delete);
        if (removeFromPlaylistItem != null) {
            if (!(item instanceof Playlist)) {
                removeFromPlaylistItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int index = info.position;
            // Only Track entries are removed. The row leaves the adapter first, then
            // removeFromPlaylist is called with the same index.
            Itemable itemInvalid = (Itemable) adapter.getArrayListItem(index);
            if (itemInvalid instanceof Track) {
                adapter.remove(index);
                removeFromPlaylist(parentItem, index);
            }
        }

        // The base handler runs for every menu item, including a delete already handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The header needs attached resources and views, so a detached fragment stops after the
        // base refresh.
        if (!isAdded())
            return;

        Itemable newInstance = refreshParentItemInstance();
        // If the reloaded item is null or not a PlaylistDisplay, the old parentItem is kept, but
        // the save button is still refreshed below.
        if (newInstance != null && newInstance instanceof PlaylistDisplay) {
            parentItem = (PlaylistDisplay) newInstance;
            tvTitle.setText(parentItem.getName());
            listener.setTitle(parentItem.getName());

            tvSubTitle.setText(String.valueOf(parentItem.getTotalCount()) + " " + getResources().getString(R.string.songs_text));
        }

        ContextUtils.applyImageButtonSaveState(butSave,
                parentItem.isSaved(), getResources());
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.v3_contents_playlist;
    }

    @Override
    protected String getTagString() {
        return TAG;
    }
}
