/*
 * Lists albums of one type from QueryManager in sequence order, each row showing its name, sermon
 * and choir counts, a new badge and download state. newInstance stores the initial StateItemBean
 * in the arguments, onAttach reads it back into mStateItemBean, and onResume uses its nav item
 * text as the title. onActivityCreated wires the add and scan buttons, reads whether new badges
 * are enabled and reports a navigation event. Adding an album to a playlist, from its button or
 * its context menu, first loads the album's tracks through queryManager and then passes them to
 * the listener.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ListViewFragment;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.SermonsNLIM.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

import java.util.ArrayList;

public class HomeScreenSeriesListFragment extends ListViewFragment {

	private static final String TAG = "HomeScreenSeriesListFragment";


	/**********************************************************************/
	public static HomeScreenSeriesListFragment newInstance(StateItemBean initialStateItem)
	{
		Bundle args = new Bundle();
		// The same key is read back in onAttach, so the two must stay equal.
		args.putParcelable("StateItemBean_key", initialStateItem);
		HomeScreenSeriesListFragment fragment = new HomeScreenSeriesListFragment();
		fragment.setArguments(args);
		return fragment;
	}


	/**********************************************************************/
	protected boolean showNewBadges = true;

	
	@Override
	public boolean isSingleModeFragment() {
		return false;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getArguments is assumed non-null, which holds when the fragment came from newInstance.
		mStateItemBean = (StateItemBean) getArguments().getParcelable("StateItemBean_key");
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// The title changes only when a nav item with non-empty default text exists; otherwise the
		// current title is kept.
		AppThemeManager.NavItem navItem = (mStateItemBean != null) ? mStateItemBean.getNavItem() : null;
		if(navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
			listener.setTitle(navItem.text_default);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The add-album panel is hidden, yet its two buttons still get listeners, so they work if
		// the panel is shown.
		super.onActivityCreated(savedInstanceState);

		// AddAlbumButtons
		getView().findViewById(R.id.add_new_album_panel).setVisibility(View.GONE);

		((ImageButton) getView().findViewById(R.id.btn_add_new_album)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onAddAlbumClick();
					}
				}
		);

		((ImageButton) getView().findViewById(R.id.btn_scan_new_album)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onScanAlbumClick();
					}
				}
		);


		// NEW ALBUM
		Resources resources = GlobalApplicationData.context.getResources();
		// Only the exact string "true" turns badges on; any other value, including "True", turns
		// them off.
		showNewBadges = resources.getString(R.string.new_badge_album).equals("true");

		// Reports the series navigation to EventManager each time the views are created.
		EventManager.getInstance().reportEvent(new AppEvent("nav_series", "app_action"), true);

	}


	@Override
    public ArrayList<Itemable> fetchItems() {
        return queryManager.getListOfAlbumsDisplayByTypeOrderbySequence(1);
    }


	/******************** MAIN ****************************************/
	
	
	@Override
	public void bindItemToView(Itemable item, InventoryItemsBaseAdapter.BaseViewHolder holder) {

		AlbumDisplay album = (item instanceof AlbumDisplay)
				? ((AlbumDisplay)item) : null;
		
		HomeScreenListAdapter.ViewHolder vh = (holder instanceof HomeScreenListAdapter.ViewHolder)
				? (HomeScreenListAdapter.ViewHolder)holder : null;

        // Holders of another type end binding; every accepted holder gets its advertisement image
        // hidden and its frame shown, album or not.
        if(vh == null) return;

        vh.imgAdvertisement.setVisibility(View.GONE);
        vh.rlFrame.setVisibility(View.VISIBLE);
		
		if(album != null)
		{
			// Text, sizes, icon and button listeners are set only when the holder last showed a
			// different primary id; badge, progress and save state below are refreshed on every
			// bind.
			if(vh.id != item.getPrimaryId())
			{
            	vh.title.setText(item.getName());

				vh.subtitle1.setVisibility(View.GONE);
				vh.subtitle2.setVisibility(View.VISIBLE);
                // subtitle1 is hidden and subtitle2 carries the formatted sermon and choir counts.
                vh.subtitle2.setText(String.format(
                        getString(R.string.sermons_number_choir_number_text),
                        album.getSermonsCount(),
                        album.getChoirCount()
                ));

                // Sizes are set in pixels because getDimension already returns pixel values.
                vh.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_title_size));
                vh.subtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_subtitle_size));
                vh.subtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_subtitle_size));

            	vh.imgIcon.setVisibility(View.VISIBLE);

                vh.day.setVisibility(View.GONE);
                vh.month.setVisibility(View.GONE);
                vh.year.setVisibility(View.GONE);

            	// Bind Actions
				vh.imgIcon.setAlbumId(album.getPrimaryId(), mImageWorker);
	
				// Each button keeps the holder as its tag and the fragment as its click listener.
				vh.imgbutPlay.setTag(vh);
				vh.imgbutPlay.setOnClickListener(this);
	
				vh.imgbutSave.setTag(vh);
				vh.imgbutSave.setOnClickListener(this);
	
				vh.imgbutAddToPlaylist.setTag(vh);
				vh.imgbutAddToPlaylist.setOnClickListener(this);

				vh.imgbutShare.setTag(vh);
				vh.imgbutShare.setOnClickListener(this);

			}


            /*********** ADDITIONAL ACTIONS **************/

			// ALBUM NEW BADGE
			vh.imgBadgeNew.setVisibility( (album.shouldHaveNewBadge() && showNewBadges) ?
					View.VISIBLE : View.GONE);


			// SAVE BUTTON & PROGRESS WHEEL
			int total = album.getTotalCount();
			int syncing = album.getSyncingCount();
			int cached = album.getCachedCount();
			int locked = album.getLockedCount();
			// No synced, cached or locked tracks hides both views; all tracks cached or locked
			// shows the saved icon; any other mix shows the wheel.
			if (syncing + cached + locked > 0)
			{
                if(total == cached + locked)
                {
                    vh.progressWheel.setVisibility(View.GONE);
                    vh.imgStatusIcon.setVisibility(View.VISIBLE);
                    vh.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved));
                }
                else
                {
                    vh.imgStatusIcon.setVisibility(View.GONE);
                    vh.progressWheel.setVisibility(View.VISIBLE);
                    // Degrees are the cached plus locked share of 360 with integer division, e.g.
                    // 3 cached and 1 locked of 10 give 4 * 360 / 10 = 144; the clamp keeps counts
                    // above the total at 360.
                    int percent = ((cached + locked) * 360) / total;
                    if(percent > 360)
                        percent = 360;
                    vh.progressWheel.setProgress(percent);
                }
			}
			else {
                vh.imgStatusIcon.setVisibility(View.GONE);
                vh.progressWheel.setVisibility(View.GONE);
			}

			// The save button's look follows album.isSaved on every album bind.
			ContextUtils.applyImageButtonSaveState(vh.imgbutSave, album.isSaved(), getResources());
		}
		
	}

	/******************** CALLBACKS ****************************************/
		


	@Override
	protected boolean notifyOnDownloadUpdate(Itemable item) {
		// Download updates are matched against the rows of the base swipeListView.
		return doNotifyOnDownloadUpdate(swipeListView, item);
	}
	

	@Override
	protected boolean doCheckItemableAgainstAdapterItem(Itemable item,
			Object adapterItem) {

		// A track update matches the album row whose primary id equals the track's album id, so
		// progress on one track refreshes its album's row; other type pairs never match.
		return (adapterItem instanceof AlbumDisplay && item instanceof TrackDisplay)
			&& ((AlbumDisplay)adapterItem).getPrimaryId() ==
				((TrackDisplay)item).getAlbumId();
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, Itemable itemable) {
		// Shows the share entry when the menu contains it; other entries are left as they are.
		MenuItem item = menu.findItem(R.id.action_share);
		if(item != null) item.setVisible(true);
	}


	@Override
	protected void onButtonAddToPlaylist(int position, InventoryItemsContainer container) {
		// The cast assumes this list holds only albums; a null row ends the call.
		AlbumDisplay content = (AlbumDisplay) container.getArrayListItem(position);

		if(content == null) return;
		final AlbumDisplay album = content;

		// The tracks returned by fetchItems are what postItems receives, so the listener gets the
		// album's tracks rather than the album.
		queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {
			@Override
			public ArrayList<Itemable> fetchItems() {
				return queryManager.getListOfTracksDisplayByAlbum(album);
			}

			@Override
			public void postItems(ArrayList<Itemable> data) {
				listener.onInventoryItemRequestToAddToPlaylist(data);
			}
		});
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only add-to-playlist is handled here; every other item goes to the base class.
		if (item.getItemId()!=R.id.action_add_to_playlist) {
			return super.onContextItemSelected(item);
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row position comes from the context menu info; the same track fetch as in
		// onButtonAddToPlaylist follows.
		AlbumDisplay content = (AlbumDisplay) adapter.getArrayListItem(info.position);

		if(content != null) {
			final AlbumDisplay album = content;
			queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {
				@Override
				public ArrayList<Itemable> fetchItems() {
					return queryManager.getListOfTracksDisplayByAlbum(album);
				}

				@Override
				public void postItems(ArrayList<Itemable> data) {
					listener.onInventoryItemRequestToAddToPlaylist(data);
				}
			});
		}

		// The item counts as handled even when the row held no album.
		return true;
	}



	/******************** GETTERS ****************************************/
	
	
	
	@Override
	protected String getTagString() {
		return TAG;
	}


	@Override
	public int getNullItemsCount()
	{
		return 0;
	}

}
