/*
 * Shows the tracks of one artist in a list, with a horizontal gallery of that artist's albums
 * above it that narrows the list to one album. The artist arrives as a parcelable argument from
 * newInstance and is read back in onAttach. albumSelected is the shared state that fetchItems, the
 * info panel, the share and save buttons and the add-to-playlist action all read to choose between
 * the whole artist and one album. A gallery click sets it, notifyDataSetChanged reloads both
 * adapters and swaps in fresh album and artist instances, and updateInfoArea redraws titles,
 * counts and button states.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.AlbumsOfArtistGalleryAdapter;
import com.elveto.SermonsNLIM.adapters.TracksOfArtistListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ContentsListViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.ArtistDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the InventoryFetcher for the track list, so the list's contents come from fetchItems
 * below.
 */
public class ArtistContentsListViewFragment extends ContentsListViewFragment implements InventoryFetcher {
	//---------------------------------------------------------------------------------------
	private static final String TAG = "ArtistContentsListViewFragment";

	// Item whose contents will be browsed, must be of Itemable type
	protected ArtistDisplay parentItem;

	public Itemable getParentItem() {
		return parentItem;
	}

	//---------------------------------------------------------------------------------------
	//Launching fragment with data
	public static ArtistContentsListViewFragment newInstance(ArtistDisplay parent) {
		ArtistContentsListViewFragment fragment = new ArtistContentsListViewFragment();
		Bundle args = new Bundle();
		// The key must match the one read back in onAttach.
		args.putParcelable("PARENT_ITEM", parent);
		fragment.setArguments(args);
		return fragment;
	}

	//---------------------------------------------------------------------------------------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		// Relies on the fragment having been built through newInstance, since the arguments bundle
		// is what carries the artist. onAttach runs again after a recreate, so the artist is
		// restored from the retained arguments.
		parentItem = args.getParcelable("PARENT_ITEM");
	}

	//---------------------------------------------------------------------------------------
	/** 
	 * Called when the fragment is started/restarted. 
	 * The album selection is reset, so the artist itself is selected again.
	 */
	@Override
	public void onStart() 
	{
		// Clearing the album and moving the gallery highlight back to index 0 puts the screen back
		// into whole-artist mode on every start, matching what fetchItems will then return.
		albumSelected = null;
		
		if( albumsAdapter != null )
			albumsAdapter.setIndexSelected(0);
		
		// Runs before super.onStart and after onActivityCreated has bound the views this method
		// writes to.
		updateInfoArea();
		
		super.onStart();
	}

	//---------------------------------------------------------------------------------------
	public String getTitle() {
		
		return parentItem.getName();
	}
	//---------------------------------------------------------------------------------------

	@Override
	public ArrayList<Itemable> fetchItems() {
		
		// With an album chosen, only that album's tracks by this artist are listed; otherwise
		// every track of the artist. The add-to-playlist button reuses this method, so it adds
		// exactly what the list shows.
		if(  albumSelected != null )
		{
			return queryManager.getListOfTracksDisplayByArtistAndAlbum(parentItem,
					albumSelected);
		}

		// Here, artist itself is selected
		return queryManager.getListOfTracksDisplayByArtist(parentItem);
	}

	//---------------------------------------------------------------------------------------
	protected AlbumsOfArtistGalleryAdapter albumsAdapter;

	// Album chosen in the gallery, null when the artist itself is selected
	protected AlbumDisplay albumSelected = null;

	//---------------------------------------------------------------------------------------
	// AlbumDisplay adapter

	/**
	 * Gallery adapter content provider
	 */
	public class AlbumsOfArtistFetcher implements InventoryFetcher {

		/**
		 * Loads the gallery's albums by the artist's name, not by the artist object used for the
		 * track queries.
		 */
		public ArrayList<Itemable> fetchItems() 
		{
			return queryManager.getListOfAlbumsDisplayByArtistsName( parentItem.getName() );
		}

		public String getZoneName() 
		{
			return null;
		}

		@Override
		public int getNullItemsCount() {
			return 0;
		}
	}

	//---------------------------------------------------------------------------------------
	protected ContentsListViewFragment.ContentsListAdapter createListAdapter() 
	{
		// The fragment itself fills two of the adapter's parameters; as its InventoryFetcher,
		// fetchItems decides which tracks appear. The base class's listener must implement
		// OnInventoryItemViewClickListener or this cast throws.
		return new TracksOfArtistListAdapter(
				getActivity(),
				this,
				(OnInventoryItemViewClickListener) listener,
				this,
				mImageWorker, mAdvImageWorker);
	}

	//---------------------------------------------------------------------------------------
	protected RelativeLayout rlMiniPanel;
	/**
	 * The full info panel and the mini panel take turns being visible; the click handlers in
	 * onActivityCreated swap them.
	 */
	protected RelativeLayout rlOptionsPanel;
	protected RelativeLayout rlOptionsPanelClickArea;
	
	protected TextView txtViewMiniPanelTitle;
	protected TextView txtViewMiniPanelNumOfTracks;
	
	protected TextView txtViewPanelTitle;
	protected TextView txtViewPanelNumOfTracks;
	
	protected ImageButton imbutShare;
	protected ImageButton imbutSave;

	//---------------------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		/**
		 * Gallery
		 */

		AlbumsOfArtistFetcher albumsFetcher = new AlbumsOfArtistFetcher();
		
		// Albums are fetched here to decide whether a gallery is shown at all; the adapter is
		// given the same fetcher.
		List<Itemable> lst = albumsFetcher.fetchItems();
		
		Logger.log(TAG, lst != null ? String.valueOf( lst.size() ) : "null");

		// With no albums (null or empty list) the gallery is hidden and albumsAdapter stays null.
		// getSecondaryAdapter then returns null, and onStart and notifyDataSetChanged skip the
		// adapter.
		if( lst != null && !lst.isEmpty() )
		{
			HListView gallery = (HListView) getView().findViewById(R.id.gallery);

			// Pop'upable gallery
			getActivity().registerForContextMenu(gallery);
			
			albumsAdapter = new AlbumsOfArtistGalleryAdapter( getActivity(),
					albumsFetcher, mImageWorker, mAdvImageWorker );

			// Gallery positions are shifted by this offset; index 0 is what onStart selects when
			// returning to whole-artist mode.
			albumsAdapter.setItemOffset(1);
			
			gallery.setAdapter(albumsAdapter);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// An ad slot with an action takes the click and leaves the current selection
					// untouched.
					Advertisement adv = albumsAdapter.getAdPlacementInfo(position);
					if (adv != null && adv.hasAction()){
						adv.onAction(getActivity());
						return;
					}

					Object obj = albumsAdapter.getArrayListItem(position);
					// The highlight moves even when the clicked entry is not an album.
					albumsAdapter.setIndexSelected(position);

					if( obj instanceof AlbumDisplay )
					{
						// notifyDataSetChanged runs before updateInfoArea so the panel reads the
						// refreshed album instance it swaps in.
						albumSelected = (AlbumDisplay)obj;
						notifyDataSetChanged();
						updateInfoArea();
					}
					else
					{
						// Any non-album entry switches back to the whole artist's tracks.
						albumSelected = null;
						notifyDataSetChanged();
						updateInfoArea();
					}

				}
			});
		}
		else {
			// Hides only the gallery view; the info panel and buttons below are still bound and
			// used.
			View galleryPanel = getView().findViewById(R.id.gallery);
			galleryPanel.setVisibility(View.GONE);
		}
		
		rlMiniPanel = (RelativeLayout) getView().findViewById(R.id.info_minipanel);
		txtViewMiniPanelTitle = (TextView) getView().findViewById(R.id.info_minipanel_title);
		txtViewMiniPanelNumOfTracks = (TextView)getView().findViewById(R.id.info_minipanel_num);
		rlOptionsPanel = (RelativeLayout)getView().findViewById(R.id.info_panel);
		rlOptionsPanelClickArea = (RelativeLayout)getView().findViewById(R.id.info_panel_click_area);
		txtViewPanelTitle = (TextView) getView().findViewById(R.id.info_panel_title);
		txtViewPanelNumOfTracks = (TextView)getView().findViewById(R.id.info_panel_num);
		
		rlOptionsPanelClickArea.setClickable(true);
		// Tapping the full panel collapses it to the mini panel; the listener on the mini panel
		// reverses this.
		rlOptionsPanelClickArea.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rlOptionsPanel.setVisibility(View.GONE);
				rlMiniPanel.setVisibility(View.VISIBLE);
			}
		});
		rlMiniPanel.setClickable(true);
		rlMiniPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rlOptionsPanel.setVisibility(View.VISIBLE);
				rlMiniPanel.setVisibility(View.GONE);
			}
		});
		
		imbutShare = (ImageButton) getView().findViewById(R.id.btn_share_contents);
		imbutShare.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Shares the chosen album, or the artist when none is chosen; updateInfoArea hides
				// this button in the artist case.
				if( albumSelected != null )
					listener.onInventoryItemRequestToShare( albumSelected );
				else
					listener.onInventoryItemRequestToShare( parentItem );
			}
		});
		
		ImageButton imbutAddToPlaylist = (ImageButton) getView().findViewById(R.id.btn_add_contents_to_playlist);
		imbutAddToPlaylist.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The fetch is handed to queryManager with a callable that calls the fragment's
				// own fetchItems, so the selection at fetch time decides the tracks. postItems
				// then passes the whole list to the listener.
				queryManager.startFetchingUtility(new QueryManager.InventoryFetchingCallable() {
					@Override
					public ArrayList<Itemable> fetchItems() {
						return ArtistContentsListViewFragment.this.fetchItems();
					}

					@Override
					public void postItems(ArrayList<Itemable> items) {
						listener.onInventoryItemRequestToAddToPlaylist(items);
					}
				});
			}
		});
		
		imbutSave = (ImageButton) getView().findViewById(R.id.btn_save_contents);
		imbutSave.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Copies the field to a local so the check and the request act on the same album.
				AlbumDisplay album = albumSelected;
				if( album != null )
				{
					// Toggles: an item already saved is released, any other is saved; the icon
					// follows through updateSaveButtonState.
					if( album.isSaved() )
						listener.onInventoryItemRequestToRelease( album );
					else
						listener.onInventoryItemRequestToSave( album );
				}
				else
				{
					ArtistDisplay artist = parentItem;
					if( artist.isSaved() )
						listener.onInventoryItemRequestToRelease( artist );
					else
						listener.onInventoryItemRequestToSave( artist );
				}
			}
		});
		
		// Fills the panel once all views are bound.
		updateInfoArea();
		
	}
	
	//---------------------------------------------------------------------------------------
	private void updateInfoArea()
	{
		// The mini and full panels always get identical text, so switching between them changes
		// nothing shown.
		if( albumSelected != null )
		{
			AlbumDisplay album = albumSelected;
			txtViewMiniPanelTitle.setText(album.getName());
			txtViewPanelTitle.setText(album.getName());
			String strNumOfItemsFormat = getResources().getString(R.string.tracks_number_text);
			// The album's total count fills the tracks_number_text format; an album with 12 tracks
			// puts 12 into the format's placeholder.
			String strNumOfTracks = String.format(strNumOfItemsFormat, album.getTotalCount());
			txtViewMiniPanelNumOfTracks.setText(strNumOfTracks);
			txtViewPanelNumOfTracks.setText(strNumOfTracks);
			
			imbutShare.setVisibility(View.VISIBLE);
		}
		else
		{
			// The artist case leaves both titles blank and counts tracks through getTracksCount
			// rather than getTotalCount.
			txtViewMiniPanelTitle.setText("");
			txtViewPanelTitle.setText("");
			String strNumOfItemsFormat = getResources().getString(R.string.tracks_number_text);
			String strNumOfTracks = String.format(strNumOfItemsFormat, parentItem.getTracksCount());
			txtViewMiniPanelNumOfTracks.setText(strNumOfTracks);
			txtViewPanelNumOfTracks.setText(strNumOfTracks);
			
			imbutShare.setVisibility(View.GONE);
		}
		
		// Called on every redraw so the save icon matches whichever item the panel now shows.
		updateSaveButtonState();
	}
	//------------------------------------------------------------------------------------------------------
	
	private void updateSaveButtonState()
	{
		// Takes the saved state from the same item the save button's handler would act on.
		if( albumSelected != null )
			ContextUtils.applyImageButtonSaveState( imbutSave, albumSelected.isSaved(), getResources() );
		else
			ContextUtils.applyImageButtonSaveState( imbutSave, parentItem.isSaved(), getResources() );
	}
	
	//------------------------------------------------------------------------------------------------------
	protected void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		
		// The base refresh above still runs when detached; everything after needs an attached
		// fragment for adapters and resources.
		if( !isAdded() ) return;
		
		if( albumsAdapter != null )
			albumsAdapter.notifyDataSetChanged();
		
		// Find if albums is still valid
		if( albumSelected != null )
		{
			// Albums are re-fetched and matched by primary id, replacing the held AlbumDisplay
			// with the current one so its saved state and counts are up to date. If nothing
			// matches, the old instance is kept.
			ArrayList<Itemable> items = (new AlbumsOfArtistFetcher()).fetchItems();
			
			// Try to find the selected album
			Itemable selectedItem  = null;
			
			if( items != null )
			{
				for( Itemable item : items )
					if( item.getPrimaryId() == albumSelected.getPrimaryId() )
					{
						selectedItem  = item;
						break;
					}
			}
			
			if( selectedItem != null && selectedItem instanceof AlbumDisplay )
				albumSelected = (AlbumDisplay) selectedItem;
		}
		
		// Try to find our parent item
		Itemable parent  = refreshParentItemInstance();
		// refreshParentItemInstance comes from the base class; only a non-null ArtistDisplay
		// replaces the held artist.
		if( parent != null && parent instanceof ArtistDisplay )
			this.parentItem = (ArtistDisplay)parent;
		
		// Runs after both swaps so the icon reflects the fresh saved states.
		updateSaveButtonState();
	}
	
	/**
	 * The album gallery adapter, or null when the artist has no albums.
	 */
	public InventoryItemsBaseAdapter getSecondaryAdapter() {
		
		return albumsAdapter;
	}
	
	//=======================================================================================================
	@Override
	protected int getFragmentLayoutId()
	{
		// This layout must contain every id looked up in onActivityCreated: the gallery, both info
		// panels with their texts and click area, and the share, save and add-to-playlist buttons.
		return R.layout.v3_contents_artist;
	}

	//---------------------------------------------------------------------------------------
	protected String getTagString() {
		return	TAG;
	}

	//---------------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------------
}
