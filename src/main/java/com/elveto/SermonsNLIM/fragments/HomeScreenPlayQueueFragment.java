/*
 * Shows the playback queue held by PlaybackManager as a drag-and-drop list and keeps the two in
 * step. fetchItems reads the queue, while onActivityCreated builds a DragSortListView backed by a
 * TracksListAdapter and wires row clicks, the drop and remove listeners and the four toolbar
 * buttons. Each edit is applied to editAdapter first and then mirrored into PlaybackManager.
 * onPlayQueueChanged then refreshes the adapter, tells playingFragmentsProvider, and stores the
 * playback state once the queue is empty. Most handlers use editAdapter and editListView directly,
 * so they rely on onActivityCreated having run.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenListAdapter;
import com.elveto.SermonsNLIM.adapters.TracksListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ListViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class HomeScreenPlayQueueFragment extends ListViewFragment {

	private static final String TAG = "HomeScreenPlayQueueFragment";

	/**
	 * Drag-sortable list for the queue; its adapter is editAdapter, which getAdapter also returns.
	 */
	protected DragSortListView editListView;
	protected TracksListAdapter editAdapter;

	protected ImageButton imbutToPlaylist;
	protected ImageButton imbutLoop;
	protected ImageButton imbutShuffle;
	protected ImageButton imbutClear;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v3_home_fragment_queue_listview, container, false);
	}


    /******************** FETCHING ****************************************/

	@Override
    public ArrayList<Itemable> fetchItems() {
        // PlaybackManager may hand back null for the queue; callers get an empty list instead, so
        // they never need a null check.
        ArrayList<Itemable> items = PlaybackManager.getInstance().getQueueList();
		return items == null ? new ArrayList<Itemable>() : items;
    }


    /******************** MAIN ****************************************/


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        editListView = (DragSortListView) getView().findViewById(R.id.edit_contents_list_view);
        // Reorders and removals made in the list reach onDrop and onRemove, which mirror them into
        // PlaybackManager.
        editListView.setDropListener(onDrop);
        editListView.setRemoveListener(onRemove);
        editListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Mode 1 is the queue editing mode (see updateOnEditMode), which matches dragging being
        // enabled just below.
        editListView.setAdapter(editAdapter = new TracksListAdapter(
        		getActivity(),
				this,
				(OnInventoryItemViewClickListener) listener, this,
				mImageWorker, mAdvImageWorker,
				1)
		);
        editListView.setDragEnabled(true);

        editListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands every adapter item and the tapped position to playNowWithClearQueue, e.g.
                // tapping the third of five rows passes all five items and index 2, then refreshes
                // through onPlayQueueChanged.
                PlaybackManager.getInstance().playNowWithClearQueue(editAdapter.getAllItems(), position);
                onPlayQueueChanged();
            }
        });


        imbutToPlaylist = (ImageButton) getView().findViewById(R.id.btn_add_to_playlist);
        imbutToPlaylist.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onClickedCreatePlaylist();
                }
            }
        );


        imbutLoop = (ImageButton) getView().findViewById(R.id.btn_loop);
        imbutLoop.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onClickedLoop();
                }
            }
        );


        imbutShuffle = (ImageButton) getView().findViewById(R.id.btn_shuffle);
        imbutShuffle.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onClickedShuffle();
                }
            }
        );


        imbutClear = (ImageButton) getView().findViewById(R.id.btn_clear);
        imbutClear.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onClickedClear();
                }
            }
        );
    }


    @Override
	public InventoryItemsBaseAdapter getAdapter() {
		// editAdapter serves as the list adapter here, since createListAdapter returns null; it
		// stays null until onActivityCreated has run.
		return editAdapter;
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	
	/******************** CALLBACKS ****************************************/


	@Override
	public void bindItemToView(Itemable item, InventoryItemsBaseAdapter.BaseViewHolder holder) {
		
		// A holder of another type ends binding at once, while a non-track item still reaches the
		// last step and gets its play button hidden.
		TrackDisplay track = (item instanceof TrackDisplay)
			? ((TrackDisplay)item) : null;
		
		HomeScreenListAdapter.ViewHolder vh = (holder instanceof HomeScreenListAdapter.ViewHolder)
				? (HomeScreenListAdapter.ViewHolder)holder : null;

        if(vh == null) return;
		
		if(track != null)
		{
			// Text, icon and button listeners are rebound only when the holder last showed a
			// different primary id; the status icon and progress wheel below are refreshed on
			// every bind, because download state changes without the id changing.
			if(vh.id != item.getPrimaryId())
			{
				vh.title.setText(item.getName());
				
				// The subtitle is the album name, with " - " and the artist appended when the
				// artist is non-empty: album "A" and artist "B" give "A - B", while an empty
				// artist gives just "A".
				String subtitle = track.getAlbumName();
				if(!TextUtils.isEmpty(track.getArtistName()))
					subtitle += " - " + track.getArtistName();
				
				vh.subtitle1.setText(subtitle);
				
				// Visible Widgets
				GuiUtil.setBackground(vh.imgIcon, null);

				// Bind Icon Actions
				vh.imgIcon.setAlbumId(track.getAlbumId(), mImageWorker);
	
				// Bind Button Actions
				vh.imgbutSave.setTag(vh);
				// The holder travels as the button tag, and the fragment itself handles the click.
				vh.imgbutSave.setOnClickListener(this);
	
				vh.imgbutAddToPlaylist.setTag(vh);
				vh.imgbutAddToPlaylist.setOnClickListener(this);
			}

			/***** ADDITIONAL COMMON ACTIONS *****/
			
			if(track.isCached() || track.isLocked()) {
                // Cached or locked tracks show the saved icon and take priority over a track that
                // is only waiting in the download queue; any other track has the icon removed from
                // the layout.
                vh.imgStatusIcon.setVisibility(View.VISIBLE);
                vh.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved));
            }
            else if(track.isInQueue()) {
				vh.imgStatusIcon.setVisibility(View.VISIBLE);
                vh.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved_waiting));
			}
			else {
				vh.imgStatusIcon.setVisibility(View.GONE);
			}

            // A negative value means no wheel; any other value is clamped, so 400 draws as 360,
            // and while the wheel shows it hides the status icon chosen above.
            int itemProgressForWheel = CacheManager.getInstance().itemProgressForWheel(track);
			if(itemProgressForWheel >= 0)
			{
				vh.progressWheel.setVisibility(View.VISIBLE);
				vh.progressWheel.setProgress( Math.min(itemProgressForWheel, 360) );
				vh.imgStatusIcon.setVisibility(View.GONE); // progress icon overrides this
			}
			else {
				vh.progressWheel.setVisibility(View.GONE);
			}
		}

		// Runs for every holder that passed the type check, track or not, so queue rows never show
		// a play button.
		vh.imgbutPlay.setVisibility(View.GONE);
	}


	@Override
	protected void notifyDataSetChanged() {
		// Skips the refresh when called before onActivityCreated has created the adapter.
		if(editAdapter != null) editAdapter.notifyDataSetChanged();
	}


	@Override
	protected void notifyOnDownloadUpdate() {
		// Only redraws the visible rows without reloading data, which is how download progress and
		// cache status changes reach the screen.
		editListView.invalidateViews();
	}
	

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable item) {
		return doNotifyOnDownloadUpdate(editListView, item);
	}


	@Override
	protected void onPlayQueueChanged() {
		notifyDataSetChanged();
		// Other playing views are told after this list is refreshed; an empty queue also has its
		// playback state stored.
		playingFragmentsProvider.onPlayQueueUpdated();
		
		if(getAdapter().isEmpty())
			PlaybackManager.getInstance().storeState();
	}


	@Override
	protected void onCacheStatusChanged() {
		notifyOnDownloadUpdate();
	}
	
	
	/******************** GETTERS ****************************************/
	

	@Override
	protected String getTagString() {
		return TAG;
	}


    @Override
    protected HomeScreenListAdapter createListAdapter() {
        // No list adapter is created here; the queue uses editAdapter from onActivityCreated.
        return null;
    }


    @Override
    public int getNullItemsCount()
    {
        return 0;
    }

	/******************** FUNCTIONS ********************************** */


	public void scrollToPlayPostion()
	{
		ListView listview = editListView;
		// The list leaves touch mode before selecting, then the row at the current queue index is
		// placed at the list top with zero offset.
		int position = PlaybackManager.getInstance().getCurrentPlayQueueIndex();
		listview.requestFocusFromTouch();
		listview.setSelectionFromTop(position, 0);
		listview.requestFocus();
	}


	public void updateOnEditMode(boolean bEditMode)
	{
		// Does nothing before onActivityCreated; dragging is enabled only together with editing
		// mode 1.
		if (editAdapter==null) return;
		// 1 = queue editing mode, 4 = plain queue mode
		editAdapter.changeMode(bEditMode ? 1 : 4 );
		editListView.setDragEnabled(bEditMode);
	}


	/****************** CALLBACKS ******************************/

	private DragSortListView.DropListener onDrop =
		new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
		        // The listener fields exist as soon as the fragment does, so a callback that
		        // arrives before the views are built is ignored.
		        if (editListView == null || editAdapter == null)
					return;

				// A drop onto its own slot changes nothing; otherwise the item moves in the
				// adapter and the same pair goes to PlaybackManager, e.g. from 3 to 1 takes the
				// item out of index 3 and reinserts it at 1, pushing the old rows 1 and 2 down to
				// 2 and 3.
				if (from != to) {
					Itemable item = (Itemable) editAdapter.getItem(from);
					editAdapter.remove(item);
					editAdapter.insert(item, to);
					PlaybackManager.getInstance().updatePosition(from, to);
					onPlayQueueChanged();
				}
			}
		};
	
	
	private DragSortListView.RemoveListener onRemove =
	        new DragSortListView.RemoveListener() {
				@Override
				public void remove(int which) {
			        if (editListView == null || editAdapter == null)
						return;

					// The item is read before removal, since removal shifts later rows up;
					// PlaybackManager gets the same index so its queue stays aligned with the
					// adapter.
					Itemable item = (Itemable) editAdapter.getItem(which);
					editAdapter.remove(item);
					PlaybackManager.getInstance().updatePosition(which);
					onPlayQueueChanged();
			    }
			};
			
	

	public void onClickedCreatePlaylist() {
		// An empty queue only shows a toast; otherwise the adapter's items go to the listener to
		// be added to a playlist.
		ArrayList<Itemable> items = editAdapter.getItems();
        if ((items == null) || (items.isEmpty()))
            Toast.makeText(getActivity(), getString(R.string.queue_is_empty), Toast.LENGTH_SHORT).show();
        else
            listener.onInventoryItemRequestToAddToPlaylist(items);
	}

    public void onClickedLoop() {
        // Flips the manager's loop flag, then runs the same refresh as a queue edit.
        PlaybackManager.getInstance().setLoop(! PlaybackManager.getInstance().isLoop());
		onPlayQueueChanged();
	}


    public void onClickedShuffle() {
        // Only reorders inside PlaybackManager; no refresh of this list is triggered here.
        PlaybackManager.getInstance().shuffle();
	}


    public void onClickedClear() {
        FragmentActivity baseActivity = getActivity();
		// Returns when no activity is attached, since the dialog is built on it; an empty queue
		// gets a toast instead of the dialog.
		if(baseActivity == null) return;

		ArrayList<Itemable> items = editAdapter.getItems();
        if ((items == null) || (items.isEmpty())) {
            Toast.makeText(getActivity(), getString(R.string.queue_is_empty), Toast.LENGTH_SHORT).show();
            return;
        }


        // One listener serves both buttons: yes clears the adapter, stops playback and refreshes,
        // and because the adapter is then empty onPlayQueueChanged also stores the playback state;
        // no does nothing.
        DialogInterface.OnClickListener dialogBoxOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        editAdapter.clear();
                        PlaybackManager.getInstance().stop();
						onPlayQueueChanged();
                        Toast.makeText(getActivity(), getString(R.string.queue_is_cleared), Toast.LENGTH_SHORT).show();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new AlertDialog.Builder(baseActivity)
                .setMessage(getString(R.string.queue_clearing_warning))
                .setPositiveButton(getString(R.string.yes), dialogBoxOnClickListener)
                .setNegativeButton(getString(R.string.no), dialogBoxOnClickListener)
                .show();
	}




}
