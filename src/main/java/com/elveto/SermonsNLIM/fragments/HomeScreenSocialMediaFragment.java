/*
 * Shows the theme's social media items in a ListView and passes taps to the hosting activity
 * through OnInventoryItemViewClickListener. onCreateView inflates the layout and finds the list,
 * onAttach restores the StateItemBean and casts the activity, and onActivityCreated attaches the
 * click handler and reports a navigation event. onResume builds or reattaches the adapter, sets
 * the title and applies the online or offline look. onPause saves the list's scroll state, which
 * refreshContents restores when it reattaches an existing adapter to a newly created list.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.SocialMediaItemsAdapter;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class HomeScreenSocialMediaFragment extends LayoutBaseViewFragment{

	@SuppressWarnings("unused")
	private static final String TAG = "HomeScreenSocialMediaFragment";
	
	protected ListView listView;
	protected SocialMediaItemsAdapter adapter;
    /**
     * If the activity does not implement the interface, onAttach only logs the ClassCastException
     * and this stays null.
     */
    protected OnInventoryItemViewClickListener listener;
	/**
	 * Written in onPause and read only in refreshContents, when an adapter kept from before is
	 * attached to a new ListView.
	 */
	protected Parcelable listViewState;
	
	public static HomeScreenSocialMediaFragment newInstance( final StateItemBean stateItemBean ) {
        final Bundle args = new Bundle();
        args.putParcelable( "StateItemBean_key", stateItemBean );
        final HomeScreenSocialMediaFragment f = new HomeScreenSocialMediaFragment();
        f.setArguments( args );
        return f;
    }
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        
        final View rootView = inflater.inflate( R.layout.v3_socialmedia_listview, container, false );
        
        this.listView = (ListView) rootView.findViewById(R.id.list_view);
        
        return rootView;
    }
	
	@Override
    public void onAttach( final Activity activity ) {
        super.onAttach( activity );
        this.mStateItemBean = getArguments().getParcelable( "StateItemBean_key" );
        
        try {
            this.listener = (OnInventoryItemViewClickListener) activity;
        } 
        catch ( final ClassCastException e ) {
            e.printStackTrace();
            Logger.log( TAG, "onAttach", e );
        }
    }
	
	@Override
    public void onActivityCreated( final Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		
        
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@SuppressWarnings("unused")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The adapter exists only after the first onResume, so earlier taps are ignored,
				// and only SocialMediaItem entries reach the listener.
				if(HomeScreenSocialMediaFragment.this.adapter != null){
					Object obj = HomeScreenSocialMediaFragment.this.adapter.getItem(position);
					
					if(obj instanceof AppThemeManager.SocialMediaItem){
						HomeScreenSocialMediaFragment.this.listener.onSocialMediaItemClicked((AppThemeManager.SocialMediaItem)obj);
						
					}
				}
				
			}
		});
		
		// report to analytic's we have visit the social media list
		final AppEvent appEvent = new AppEvent("nav_socialmedia", "app_action");
		EventManager.getInstance().reportEvent(appEvent, true);
		
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// populate the list
		refreshContents();
		
		AppThemeManager.NavItem navItem = null;
		if(mStateItemBean != null) {
			navItem = mStateItemBean.getNavItem();
		}
		
		if(navItem != null && !TextUtils.isEmpty(navItem.text_default)){
			this.listener.setTitle(navItem.text_default);
		}
		
		// Deal with offline/online appearance
		onConnectivityChanged(!Utils.isDeviceOnline());
	}	
	
	@Override
	public void onPause(){
		super.onPause();
    	
		if(this.listView != null){
			this.listViewState = this.listView.onSaveInstanceState();
		}
    }
	
	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(final IntentFilter intentFilter) {
		return intentFilter == null ? new IntentFilter() : intentFilter;
	}

	@Override
	protected void notifyDataSetChanged() {
	}

	@Override
	protected IntentFilter fillNotifyOnDownloadUpdateFilter(final IntentFilter intentFilter) {
		// The given filter is reused, or a new one is made, and ConnectivityControlManager then
		// updates it, so the base class's download-update filter includes the connectivity
		// manager's entries.
		final IntentFilter useFilter = intentFilter == null ? new IntentFilter() : intentFilter;

		ConnectivityControlManager.getInstance().updateIntentFilter(useFilter);

		return useFilter;
	}

	@Override
	protected void notifyOnDownloadUpdate() {
	}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable mappedItem) {
		return false;
	}

	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null;
	}
	
	private void refreshContents() {
		
		// Stops before building the adapter when the fragment is not attached, since the adapter
		// needs getActivity().
		if ( !this.isAdded() ) {
			return;
		}
		
		// A ListView made by onCreateView has no adapter yet; the adapter built on the first pass
		// is reused after that, so the item list is copied from AppThemeManager only once per
		// fragment instance.
		if(this.listView.getAdapter() == null){
			
			// False on the first build, so scroll state is restored only when an existing adapter
			// is reattached.
			final boolean applyListOffset = this.adapter != null;
			
			if(this.adapter == null){
				final ArrayList<AppThemeManager.SocialMediaItem> socialMediaItems = new ArrayList<AppThemeManager.SocialMediaItem>();
				
				socialMediaItems.addAll(AppThemeManager.getInstance().getSocialMediaItems());
				
				this.adapter = new SocialMediaItemsAdapter(this.getActivity(), socialMediaItems);
			}
			
			this.listView.setAdapter(this.adapter);
			
			if ( applyListOffset && this.listViewState != null) {
				listView.onRestoreInstanceState( this.listViewState );
			}
		}
	}
	
	@Override
	public Itemable getParentItem() {
		return null;
	}	
	
	@Override
	protected String getTagString() {
		return TAG;
	}
	
	@Override
	public boolean supportsSearch() {
		return false;
	}

}
