/*
 * Shows the visible children of one navigation folder as a tappable list. onAttach reads the
 * folder's bean and nav item from the arguments, onCreateView finds the list and the locked-items
 * panel, and onActivityCreated wires row clicks and reports an analytics event chosen by the
 * folder's type id. onResume and notifyDataSetChanged both call refreshBean and then
 * refreshContents. refreshBean may swap in a newer bean from the listener, and refreshContents
 * rebuilds or refreshes the adapter from that bean's children. navItemFolder is read only in
 * onAttach, so it keeps the first nav item even after the bean is replaced.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.NavListAdapter;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeScreenNavFolderFragment extends LayoutBaseViewFragment {
	private static final String TAG = "HomeScreenNavFolderFragment";
	private ListView listView;
	/**
	 * Set once in onAttach, and null when the arguments carry no bean; refreshContents then clears
	 * the list.
	 */
	protected AppThemeManager.NavItem navItemFolder;
	/**
	 * Read in onActivityCreated and passed to each NavListAdapter built in refreshContents.
	 */
	private int colorText;
	private LinearLayout llLockedItemsPanel;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment HomeScreenNavFolderFragment.
	 */
	public static HomeScreenNavFolderFragment newInstance(StateItemBean stateItemBean) {
		HomeScreenNavFolderFragment fragment = new HomeScreenNavFolderFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("StateItemBean_key", stateItemBean);
		fragment.setArguments(bundle);
		return fragment;
	}
	public HomeScreenNavFolderFragment() {
		// Required empty public constructor
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Uses the same argument key as newInstance, so the fragment must be created through that
		// method.
		mStateItemBean = (StateItemBean)getArguments().getParcelable("StateItemBean_key");
		navItemFolder = mStateItemBean!=null?mStateItemBean.getNavItem():null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.v3_nav_panel, container, false);

		RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.nav_panel_layout);
		listView = (ListView)rootView.findViewById(R.id.left_drawer);
		llLockedItemsPanel = (LinearLayout)rootView.findViewById(R.id.locked_items);
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		colorText = getResources().getColor(R.color.activity_homepage_list_text_color_menu);
		// The locked-items panel is always hidden in this fragment.
		llLockedItemsPanel.setVisibility(View.GONE);
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The adapter can be null after refreshContents cleared the list, and then
						// taps are ignored.
						NavListAdapter adapter = (NavListAdapter)listView.getAdapter();
						if (adapter == null) return;
						StateItemBean itemAtPosition = (StateItemBean)adapter.getItem(position);

						if (itemAtPosition == null) return;
						// If the item is an action button that onActionButton handles, navigation
						// stops here. Otherwise the item is passed to the listener, if it supports
						// navigation.
						if ( NavListViewFragment.onActionButton(getActivity(), itemAtPosition, false))
							return;
						if (listener instanceof OnInventoryItemViewClickListener){
							((OnInventoryItemViewClickListener)listener).selectNavigationItem(itemAtPosition, false, false, false);
						}
					}
		});
		if (navItemFolder != null) {
			// The event name depends on the folder's type id. Only the folder case adds the
			// folder's default text as a parameter, and any other id reports nothing.
			switch(navItemFolder.typeId) {
				case 22:
					EventManager.getInstance().reportEvent(new AppEvent("nav_media", "app_action"), true);
					break;
				case 23: 
					EventManager.getInstance().reportEvent(new AppEvent("nav_info", "app_action"), true);
					break;
				case 35:
					HashMap<String, String> itemsMap = new HashMap<String, String>();
					itemsMap.put("text_default", navItemFolder.text_default);
					EventManager.getInstance().reportEvent(new AppEvent("nav_folder", "app_action", itemsMap), true);
					
				default:
					break;
			}
			
		}
	

	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (navItemFolder != null && !TextUtils.isEmpty(navItemFolder.text_default)) {
			listener.setTitle(navItemFolder.text_default);
		}
		// The bean is refreshed before the contents, so the list is built from the newest
		// children.
		refreshBean();
		refreshContents();
	}

	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
		if (filter == null)
			filter = new IntentFilter();
		// Adds the nav-rebuilt message to the given filter, or to a new one if none was passed.
		filter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_NAV_REBUILT.second);
		return filter;
	}

	@Override
	protected void notifyDataSetChanged() {
		// The isAdded check keeps refresh from running while the fragment has no activity, since
		// refreshContents builds adapters with getActivity.
		if (isAdded()) {
			refreshBean();
			refreshContents();
		}
	}

	private void refreshBean() {
		if (mStateItemBean != null) {
			// getting the new item
			if (listener instanceof OnInventoryItemViewClickListener) {
				// The bean is replaced only when the listener supports lookup by nav item id and
				// returns a bean; otherwise the old one stays.
				StateItemBean newBean = ((OnInventoryItemViewClickListener)listener).getMappedNavigationBean(mStateItemBean.getNavItemId());
				if (newBean != null)
					mStateItemBean = newBean;
			}
		}		
	}

	private void refreshContents() {
		if (navItemFolder == null) {
			listView.setAdapter(null);
			return;
		}
		if (mStateItemBean == null) return;
		ArrayList<StateItemBean> children = mStateItemBean.getChildren();
		if (children == null || children.isEmpty()) {
			listView.setAdapter(null);
			return;
		}
		ArrayList<Object> fileteredList = new ArrayList<Object>();
		StringBuilder key = new StringBuilder();
		for (StateItemBean child: children) {
			// Children with state 0 are left out.
			if (child.getState() == 0)
				continue;
			fileteredList.add(child);
			// The key joins the titles of the kept children in order. Titles "A", "B" (state 0)
			// and "C" give the list [A, C] and the key "AC", which lets the adapter tell whether
			// the visible set has changed.
			key.append(child.getTitle());
		}
		NavListAdapter adapter = (NavListAdapter)listView.getAdapter();
		if (adapter != null) {
			// If every child was filtered out, the existing adapter is dropped.
			if (fileteredList.isEmpty()) {
				listView.setAdapter(null);
			}
			else
			if (adapter.checkKeyIfNew(key.toString())) {
				adapter.updateContents(fileteredList, key.toString());
				adapter.notifyDataSetChanged();
			}
			else {
				listView.invalidateViews();
			}
		}
		else {
			// The first build passes the text color from onActivityCreated. The meaning of the
			// last argument is not shown.
			NavListAdapter navListAdapter = new NavListAdapter(getActivity(), fileteredList, colorText, -1);
			listView.setAdapter(navListAdapter);
		}
		
	}
	
	
	@Override
	public boolean supportsSearch() {
		// Search, inventory adapter, parent item and download updates do not apply to a folder
		// list, so these overrides return false or null, or do nothing.
		return false;
	}
	
	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null;
	}

	@Override
	public Itemable getParentItem() {
		return null;
	}

	@Override
	protected void notifyOnDownloadUpdate() {
	}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable inventoryItem) {
		return false;
	}
	
	@Override
	protected String getTagString() {
		return TAG;
	}
}
