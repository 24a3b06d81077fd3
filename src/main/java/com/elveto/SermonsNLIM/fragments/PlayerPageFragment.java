/*
 * Shows one item's album art with a collapsible options panel offering share, save or release, and
 * add to playlist, and forwards the chosen action to the hosting activity. The activity must
 * implement OnInventoryItemViewClickListener, because onAttach casts it and every option click
 * calls it. setData has to run before onActivityCreated, or no album art is loaded. Whether the
 * panel is open is held only in the visibility of two layers, which updateOptionsLayer switches;
 * each time the panel opens it also rewrites the save entry's icon and label.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenMenuListViewAdapter;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.views.SquareRemoteSourceImageView;

import java.util.ArrayList;

public class PlayerPageFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {


    private static final String TAG = "PlayerPageFragment";
    protected OnInventoryItemViewClickListener mInventoryItemClickListener;
    private ImageButton mButtonOpenOptions;
    private ImageButton mButtonCloseOptions;

    private RelativeLayout rlOptions;
    private RelativeLayout rlButtonOpen;
    private LinearLayout llCloseOptions;

    private ListView lvOptions;
    private Itemable mItem;
    private static final int ID_OPTION_FAV                   = 0;
    private static final int ID_OPTION_SHARE                 = 1;
    private static final int ID_OPTION_SAVE                  = 2;
    private static final int ID_OPTION_ADD_TO_PLAYLIST       = 3;
    private SquareRemoteSourceImageView mAlbumArt;
    private ImageWorker mImageWorker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement the interface, the cast error is only logged and
        // mInventoryItemClickListener stays null.
        try {
            mInventoryItemClickListener = (OnInventoryItemViewClickListener) activity;
        } catch (ClassCastException cce) {
            cce.printStackTrace();
            Logger.log(TAG, "onAttach", cce);
        }
    }

    /**
     * Nothing is applied to views here; onActivityCreated reads the worker for the album art, and
     * onItemClick reads the item to decide what to request.
     */
    public void setData(Itemable item, ImageWorker imageWorker){
        this.mItem = item;
        this.mImageWorker = imageWorker;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_player_page, container, false);
        mAlbumArt = (SquareRemoteSourceImageView) rootView.findViewById(R.id.album_art);

        rlButtonOpen = (RelativeLayout) rootView.findViewById(R.id.button_layer);
        rlOptions = (RelativeLayout) rootView.findViewById(R.id.opened_options_layer);

        mButtonOpenOptions = (ImageButton)rootView.findViewById(R.id.btn_open_options);
        mButtonOpenOptions.setOnClickListener(this);

        mButtonCloseOptions = (ImageButton)rootView.findViewById(R.id.btn_close_options);
        mButtonCloseOptions.setOnClickListener(this);

        llCloseOptions = (LinearLayout)rootView.findViewById(R.id.close_btn_layer);
        llCloseOptions.setClickable(true);
        llCloseOptions.setOnClickListener(this);

        lvOptions = (ListView)rootView.findViewById(R.id.options_list);
        // The list is built once per view creation with the save entry in its default Save state;
        // updateOptionsLayer corrects that entry whenever the panel opens.
        ArrayList<Object> itemList = prepareArrayList();
        HomeScreenMenuListViewAdapter adapter = new HomeScreenMenuListViewAdapter(getActivity(), itemList);
        lvOptions.setAdapter(adapter);
        lvOptions.setOnItemClickListener(this);

        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only TrackDisplay items carry an album id, so other Itemable types leave the art view as
        // inflated.
        if (mItem instanceof TrackDisplay) {
            mAlbumArt.setAlbumId(((TrackDisplay) mItem).getAlbumId(), mImageWorker);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts with the panel closed and the open button showing.
        updateOptionsLayer(true);
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When a pager hides this page while its view is on screen, the panel is closed so it is
        // not still open when the user swipes back; isVisible() is false before onCreateView, so
        // the layers are never touched before they exist.
        if (isVisible() && !isVisibleToUser)
            updateOptionsLayer(true);
    }

    private ArrayList<Object> prepareArrayList() {
        ArrayList<Object> itemsList = new ArrayList<Object>();

        // Each entry carries its option ID, and clicks dispatch on that ID rather than on list
        // position.
        AddObjectToList(R.drawable.btn_play_share_grey, getString(R.string.butShare), ID_OPTION_SHARE, itemsList);
        AddObjectToList(R.drawable.btn_play_save_grey, getString(R.string.butSave), ID_OPTION_SAVE, itemsList);
        AddObjectToList(R.drawable.btn_play_addtoplaylist_grey, getString(R.string.butAddToPlaylist), ID_OPTION_ADD_TO_PLAYLIST, itemsList);

        return itemsList;
    }

    private void AddObjectToList(int iconId, String description, long id, ArrayList<Object> lstObjects) {
        ItemBean objItemBean = new ItemBean();
        objItemBean.setImage(iconId);
        objItemBean.setTitle(description);
        objItemBean.setID(id);
        lstObjects.add(objItemBean);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object obj = lvOptions.getAdapter().getItem(position);
        if (obj instanceof ItemBean) {
            long itemID = ((ItemBean) obj).getID();

            // The stored IDs are the small constants 1 to 3, so narrowing the long to int keeps
            // the value.
            switch ((int)itemID) {
                case ID_OPTION_SAVE:
                    if (mItem instanceof TrackDisplay) {
                        TrackDisplay track = (TrackDisplay) mItem;
                        // Save works as a toggle: a track that is queued, cached or locked is
                        // released; otherwise a track that is not local is saved; a local track
                        // with none of those flags gets no request. The panel closes either way.
                        if (track.isInQueue() || track.isCached() || track.isLocked()) {
                            mInventoryItemClickListener.onInventoryItemRequestToRelease(track);
                        } else if (!track.isLocal()) {
                            mInventoryItemClickListener.onInventoryItemRequestToSave(track);
                        }
                    }
                    updateOptionsLayer(true);
                    break;
                case ID_OPTION_SHARE:
                    mInventoryItemClickListener.onInventoryItemRequestToShare(mItem);
                    updateOptionsLayer(true);
                    break;
                case ID_OPTION_ADD_TO_PLAYLIST:
                    mInventoryItemClickListener.onInventoryItemRequestToAddToPlaylist(mItem);
                    updateOptionsLayer(true);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id){
            case R.id.btn_open_options:
                updateOptionsLayer(false);  //  open
                break;
            // The close button and the surrounding close layer both close the panel.
            case R.id.close_btn_layer:
            case R.id.btn_close_options:
                updateOptionsLayer(true);   //  close
                break;

        }
    }

    /**
     * closed=true hides the options layer and shows the open button, and false does the reverse.
     * Only opening refreshes the save entry: a TrackDisplay that isPlayableOffline shows the
     * chosen icon with the Release label, otherwise the grey icon with Save. notifyDataSetChanged
     * is needed because the ItemBean is changed in place.
     */
    protected void updateOptionsLayer(boolean closed) {
        rlOptions.setVisibility(closed ? View.GONE : View.VISIBLE);
        rlButtonOpen.setVisibility(closed ? View.VISIBLE : View.GONE);
        if (!closed) {
            HomeScreenMenuListViewAdapter adapter = (HomeScreenMenuListViewAdapter) lvOptions.getAdapter();
            // The entry is found by its ID (2), not by its position in the list, which is 1.
            Object obj = adapter.getItemById(ID_OPTION_SAVE);
            if (obj instanceof ItemBean && mItem instanceof TrackDisplay) {
                if (((TrackDisplay) mItem).isPlayableOffline()) {
                    ((ItemBean)obj).setImage(R.drawable.btn_play_save_chosen);
                    ((ItemBean)obj).setTitle(getString(R.string.butRelease));
                } else {
                    ((ItemBean)obj).setImage(R.drawable.btn_play_save_grey);
                    ((ItemBean)obj).setTitle(getString(R.string.butSave));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
