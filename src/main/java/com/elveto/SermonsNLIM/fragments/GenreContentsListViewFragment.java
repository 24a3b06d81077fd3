/*
 * Lists the tracks of one genre under a header that shows the genre name, its track count, and
 * buttons to add all its tracks to a playlist or to save or release the genre. The genre travels
 * in the fragment arguments under "PARENT_ITEM" from newInstance and is read back in onAttach, so
 * parentItem is set before the title, the header or the list need it. Track rows come from the
 * query manager through fetchItems, which both the list adapter and the add-to-playlist button
 * use. After data changes, the genre is reloaded and the save button's icon is redrawn from its
 * saved flag.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.TracksOfGenreListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ContentsListViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.GenreDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;

import java.util.ArrayList;

public class GenreContentsListViewFragment extends ContentsListViewFragment implements InventoryFetcher {

    private static final String TAG = "GenreContentsListViewFragment";

    /**
     * Replaced in notifyDataSetChanged by a fresh instance so that isSaved reflects the latest
     * state.
     */
    protected GenreDisplay parentItem;

    protected ImageButton imbutSave;

    @Override
    public Itemable getParentItem() {
        return parentItem;
    }

    /**
     * Storing the genre in the arguments rather than in a field lets the framework restore it when
     * it recreates the fragment.
     */
    public static GenreContentsListViewFragment newInstance(GenreDisplay item) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("PARENT_ITEM", item);

        GenreContentsListViewFragment genrefrag = new GenreContentsListViewFragment();

        genrefrag.setArguments(bundle);

        return genrefrag;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onActivityCreated and getTitle, which both dereference parentItem.
        parentItem = (GenreDisplay) getArguments().getParcelable("PARENT_ITEM");
    }

    @Override
    public String getTitle() {
        return parentItem.getName();
    }

    @Override
    public ArrayList<Itemable> fetchItems() {
        // Queries the tracks that belong to parentItem; the same call feeds the list and the
        // add-to-playlist action.
        return queryManager.getListOfTracksDisplayByGenre(parentItem);
    }

    @Override
    protected ContentsListAdapter createListAdapter() {
        // This fragment is passed both as the owning fragment and as the InventoryFetcher that
        // supplies rows through fetchItems.
        return new TracksOfGenreListAdapter(getActivity(), this, (OnInventoryItemViewClickListener) listener, this,
                mImageWorker, mAdvImageWorker, 64);
    }

    @Override
    protected String getTagString() {
        return TAG;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.v3_contents_genre;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initClickablePanel((ViewGroup) getView().findViewById(R.id.top_panel));

        TextView textTitle = (TextView) getView().findViewById(R.id.folderTitle);
        textTitle.setText(parentItem.getName());

        TextView textSubtitle = (TextView) getView().findViewById(R.id.folderSubtitle);
        textSubtitle.setText(String.valueOf(parentItem.getTrackCount()) + " "
                + getResources().getString(R.string.songs_text));

        ImageButton btnAddToPlaylist = (ImageButton) getView()
                .findViewById(R.id.btn_add_genre_to_playlist);
        btnAddToPlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callable reuses this fragment's fetchItems for the query and forwards
                // whatever list postItems receives to the listener as one add-to-playlist request
                // for the whole genre.
                queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {

                    @Override
                    public ArrayList<Itemable> fetchItems() {
                        return GenreContentsListViewFragment.this.fetchItems();
                    }

                    @Override
                    public void postItems(ArrayList<Itemable> data) {
                        listener.onInventoryItemRequestToAddToPlaylist(data);
                    }

                });

            }

        });

        imbutSave = (ImageButton) getView().findViewById(R.id.btn_save_genre);
        imbutSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads parentItem at click time, so a toggle after a refresh acts on the newest
                // instance and its current saved flag.
                final GenreDisplay item = parentItem;
                if (item.isSaved()) {
                    listener.onInventoryItemRequestToRelease(item);
                } else {
                    listener.onInventoryItemRequestToSave(item);
                }
            }
        });
        // Sets the save icon to match the genre's state when the header is first built.
        ContextUtils.applyImageButtonSaveState(imbutSave, parentItem.isSaved(), getResources());
    }

    @Override
    protected void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // getResources needs an attached fragment, so a refresh that arrives after detach stops
        // here once the base class has done its part.
        if (!isAdded()) {
            return;
        }

        final Itemable itemable = refreshParentItemInstance();
        // A null or non-genre result keeps the previous instance, and the icon below is drawn from
        // it.
        if ((itemable != null) && (itemable instanceof GenreDisplay)) {
            parentItem = (GenreDisplay) itemable;
        }

        ContextUtils.applyImageButtonSaveState(imbutSave, parentItem.isSaved(), getResources());
    }
}
