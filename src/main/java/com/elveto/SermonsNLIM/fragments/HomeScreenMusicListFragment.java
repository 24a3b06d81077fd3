/*
 * Shows a list of albums and keeps each row's download status current. fetchItems supplies the
 * rows through the shared query manager. bindItemToView fills each recycled holder with the title,
 * the artist, a track count, a GMT date built from the album's sequence value and a save
 * indicator. The row's buttons report back to this fragment as their click listener. A download
 * update for a track refreshes the row of the album whose id equals the track's album id. Adding
 * to a playlist, through the row hook or the context menu, fetches the album's tracks first and
 * then hands them to the listener.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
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

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class HomeScreenMusicListFragment extends ListViewFragment {
	private static final String TAG = "HomeScreenMusicListFragment";

	// multiplier from unix time in seconds to calendar milliseconds
	public final static int TRANSLATE_TO_CALENDAR_FROM_UNIX_TIME = 1000;

    /**
     * Starts as true and is replaced in onActivityCreated from a string resource; bindItemToView
     * shows the "new" badge only while this is true.
     */
    protected boolean showNewBadges = true;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment HomeScreenMusicListFragment.
	 */
	public static HomeScreenMusicListFragment newInstance(StateItemBean stateItemBean) {
		// The key written here must match the one read back in onAttach.
		Bundle bundle = new Bundle();
		bundle.putParcelable("StateItemBean_key", stateItemBean);
		HomeScreenMusicListFragment fragment = new HomeScreenMusicListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	public HomeScreenMusicListFragment() {
		// Required empty public constructor
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Arguments exist only when the fragment was built through newInstance; a bare constructor
		// leaves getArguments null here.
		mStateItemBean = (StateItemBean)getArguments().getParcelable("StateItemBean_key");
	}
	@Override
	public void onResume() {
		super.onResume();
		// The title is left unchanged when there is no bean, no nav item or an empty default text.
		AppThemeManager.NavItem navItem = null;
		if (mStateItemBean != null) {
			navItem = mStateItemBean.getNavItem();
		}
		if (navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
			listener.setTitle(navItem.text_default);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The add-album panel is hidden, but its two buttons are still wired below, so showing the
		// panel again is enough to make them work.
		getView().findViewById(R.id.add_new_album_panel).setVisibility(View.GONE);
        ImageButton addNewAlbumBtn = (ImageButton)getView().findViewById(R.id.btn_add_new_album);
        addNewAlbumBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAddAlbumClick();
			}
		});
        ImageButton scanNewAlbumBtn = (ImageButton)getView().findViewById(R.id.btn_scan_new_album);
        scanNewAlbumBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		listener.onScanAlbumClick();
        	}
        });
        String showBadges = GlobalApplicationData.context.getResources().getString(R.string.new_badge_album);
        // Only the exact string "true" turns badges on; any other resource value, including
        // "TRUE", turns them off.
        showNewBadges = showBadges.equals("true")?true:false;
        
		EventManager.getInstance().reportEvent(new AppEvent("nav_choirs", "app_action"), true);
	}

	@Override
	public ArrayList<Itemable> fetchItems() {
		// Any row that is not an AlbumDisplay is later skipped by bindItemToView without being
		// filled.
		return queryManager.getListOfAlbumsDisplayByTypeOrderbySequence(3);
	}

	@Override
	public void bindItemToView(Itemable itemable, InventoryItemsBaseAdapter.BaseViewHolder baseHolder) {
		// Both casts fall back to null instead of throwing, so a holder of another adapter type
		// returns early and a non-album item leaves the row's visibility settings as the only
		// change.
		AlbumDisplay item = (itemable instanceof AlbumDisplay) ? (AlbumDisplay)itemable : null;
		HomeScreenListAdapter.ViewHolder holder = (baseHolder instanceof HomeScreenListAdapter.ViewHolder) ? (HomeScreenListAdapter.ViewHolder)baseHolder : null;

		if (holder == null)
			return;

		holder.imgAdvertisement.setVisibility(View.GONE);
		holder.rlFrame.setVisibility(View.VISIBLE);

		// Text, date and listeners are written only when the holder's id differs from the item's
		// primary id, which spares repeated work when the same album is rebound. The badge and
		// status lines after this block run on every bind.
		if (item != null) {

			// only the first time write on the albumRow
            if (holder.id != itemable.getPrimaryId()){

	        	holder.title.setText(itemable.getName());

				holder.subtitle1.setText(item.getArtistName());

				holder.subtitle2.setVisibility(View.VISIBLE);
				// A positive duration adds a minutes figure, which is the duration divided by 60
				// (600 gives 10). Zero or less shows the track count alone.
				if (item.getDuration() > 0) {
					holder.subtitle2.setText(String.format(getString(R.string.tracks_number_minutes_number_text), item.getTotalCount(), item.getDuration() / 60));
				}
				else {
					holder.subtitle2.setText(String.format(getString(R.string.tracks_number_text), item.getTotalCount()));
				}
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_title_size));
				holder.subtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_subtitle_size));
				holder.subtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.album_listview_subtitle_size));

				holder.imgIcon.setVisibility(View.GONE);
				holder.day.setVisibility(View.VISIBLE);
				holder.month.setVisibility(View.VISIBLE);
				holder.year.setVisibility(View.VISIBLE);
				
				// Fixing the zone to GMT keeps the shown date the same on every device.
				Calendar myCalendar = Calendar.getInstance();
				myCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				// The sequence is treated as seconds since the epoch, and the long cast keeps the
				// multiplication from overflowing an int. For example, 86400 becomes 86,400,000
				// ms, which shows as 2, January, 1970.
				myCalendar.setTimeInMillis(item.getSequence() * (long) TRANSLATE_TO_CALENDAR_FROM_UNIX_TIME);
		        
				int day = myCalendar.get(Calendar.DATE);
				// Month names always come from the English locale, so rows stay in English
				// whatever the device language is.
				String monthName = new DateFormatSymbols(Locale.ENGLISH).getMonths()[myCalendar.get(Calendar.MONTH)];
		        int year = myCalendar.get(Calendar.YEAR);
		        
				holder.day.setText(String.valueOf(day));
				holder.month.setText(monthName);
				holder.year.setText(String.valueOf(year));
				
				// Each button carries its holder as its tag, so the shared click handler can find
				// which row was pressed.
				holder.imgbutPlay.setTag(holder);
				holder.imgbutPlay.setOnClickListener(this);

				holder.imgbutSave.setTag(holder);
				holder.imgbutSave.setOnClickListener(this);
				
				holder.imgbutAddToPlaylist.setTag(holder);
	        	holder.imgbutAddToPlaylist.setOnClickListener(this);
	        	
	        	holder.imgbutShare.setTag(holder);
				holder.imgbutShare.setOnClickListener(this);
			}
            // The badge needs both the item's own flag and the resource switch.
            holder.imgBadgeNew.setVisibility(item.shouldHaveNewBadge() && showNewBadges? View.VISIBLE: View.GONE);
			int total = item.getTotalCount();
			int syncing = item.getSyncingCount();
			int cached = item.getCachedCount();
			int locked = item.getLockedCount();
			// No status is shown unless at least one track is syncing, locked or cached.
			if ((syncing + locked + cached) > 0) {
				// When locked plus cached covers every track, the album counts as fully saved and
				// the saved icon replaces the wheel.
				if (total == (locked + cached)) {
					holder.progressWheel.setVisibility(View.GONE);
					holder.imgStatusIcon.setVisibility(View.VISIBLE);
					holder.imgStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.saved));
				}
				else {
					holder.imgStatusIcon.setVisibility(View.GONE);
					holder.progressWheel.setVisibility(View.VISIBLE);
					// The wheel is filled in degrees. With 10 tracks, 2 locked and 3 cached, the
					// progress is 5*360/10 = 180, a half circle. The clamp caps it at 360 if
					// locked plus cached ever exceeds the total.
					int progress = ((locked + cached) * 360) / total;
					progress = Math.min(progress, 360);
					holder.progressWheel.setProgress(progress);
				}
			}
			else {
				holder.imgStatusIcon.setVisibility(View.GONE);
				holder.progressWheel.setVisibility(View.GONE);
			}
			// The save button's look is refreshed on every bind, because its state can change
			// without the row being rebuilt.
			ContextUtils.applyImageButtonSaveState(holder.imgbutSave, item.isSaved(), getResources());
		}
	}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable inventoryItem) {
		// Passes the swipe list to the shared helper, which uses doCheckItemableAgainstAdapterItem
		// to find the row to update.
		return doNotifyOnDownloadUpdate(swipeListView, inventoryItem);
	}
	
	@Override
	protected boolean doCheckItemableAgainstAdapterItem(Itemable inventoryItem, Object adapterItem) {
		// Only a track whose album id equals the album row's primary id matches; any other
		// pairing, including album against album, returns false.
		return ((adapterItem instanceof AlbumDisplay) &&
				(inventoryItem instanceof TrackDisplay) &&
				(((AlbumDisplay)adapterItem).getPrimaryId() == ((TrackDisplay)inventoryItem).getAlbumId()));
	}
	
	@Override
	public int getNullItemsCount() {
		// Zero, so no placeholder rows are added to this list.
		return 0;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, Itemable item) {
		// The share entry is made visible only if the inflated menu contains it.
		MenuItem shareMenuItem = contextMenu.findItem(R.id.action_share);
		if (shareMenuItem != null) {
			shareMenuItem.setVisible(true);
		}
	}
	
	@Override
	protected void onButtonAddToPlaylist(int index, InventoryItemsContainer adapter) {
		// content is final so that the anonymous callable can capture it. fetchItems loads the
		// album's tracks, and postItems passes them on to the listener.
		final AlbumDisplay content = (AlbumDisplay)adapter.getArrayListItem(index);
		if (content == null)
			return;
		queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {
			
			@Override
			public void postItems(ArrayList<Itemable> items) {
				listener.onInventoryItemRequestToAddToPlaylist(items);
			}
			
			@Override
			public ArrayList<Itemable> fetchItems() {
				return queryManager.getListOfTracksDisplayByAlbum(content);
			}
		});

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handles add-to-playlist the same way as onButtonAddToPlaylist, but takes the row index
		// from the context menu info. Every other menu item goes to the base class.
		if (item.getItemId() == R.id.action_add_to_playlist) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int index = info.position;
			final AlbumDisplay content = (AlbumDisplay)adapter.getArrayListItem(index);
			if (content != null) {
				queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {
					
					@Override
					public void postItems(ArrayList<Itemable> items) {
						listener.onInventoryItemRequestToAddToPlaylist(items);
					}
					
					@Override
					public ArrayList<Itemable> fetchItems() {
						return queryManager.getListOfTracksDisplayByAlbum(content);
					}
				});
			}
			// Returns true even when no album is found at that position, so the menu event is
			// consumed in both cases.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean isSingleModeFragment() {
		// false marks this as a list-mode fragment for the base class.
		return false;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}
}
