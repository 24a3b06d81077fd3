/*
 * Lists the pastor sub-entities that the theme manager holds, and reports row taps to the hosting
 * listener. onCreateView inflates the list and wires its click handler. refreshContents replaces
 * the base-class hook, asks the theme manager for entities of type "pastor" and sets a new
 * PastorsListAdapter on each call, with the inherited image worker for pictures. A tap passes the
 * row position and this fragment's bean to the listener.
 */
package com.elveto.SermonsNLIM.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.PastorsListAdapter;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

/**
 * Use the {@link HomeScreenPastorsListFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class HomeScreenPastorsListFragment extends HomeScreenFromPastorFragment{

	private static final String TAG = "HomeScreenPastorsListFragment";
	
	private ListView listView;
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment HomeScreenPastorsListFragment.
	 */
	public static HomeScreenPastorsListFragment newInstance(StateItemBean navigationItem) {
		Bundle bundle = new Bundle();
		// newInstance stores the bean under the key shared with the other home-screen fragments.
		bundle.putParcelable("StateItemBean_key", navigationItem);
		HomeScreenPastorsListFragment fragment = new HomeScreenPastorsListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	public HomeScreenPastorsListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.v3_home_pastors_listview, container, false);

		listView = (ListView)rootView.findViewById(R.id.pastors_list_view);
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// Taps are ignored while no adapter is set, for example after
						// refreshContents found no pastors.
						ListAdapter adapter = listView.getAdapter();
						if (adapter == null)
							return;
						final Object item = adapter.getItem(position);

						// Only sub-entity rows are passed on. The listener is cast without a
						// check, so the host must implement OnInventoryItemViewClickListener.
						if (item instanceof AppThemeManager.SubEntity) {
							((OnInventoryItemViewClickListener)listener).onPastorListViewItemClicked(position, mStateItemBean);
						}
					}
		});
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	protected void refreshContents() {
		ArrayList<AppThemeManager.SubEntity> pastors = AppThemeManager.getInstance().getSubEntitiesByType("pastor");
		// A null or empty result clears the list instead of showing an empty adapter.
		if (pastors == null || pastors.isEmpty()) {
			listView.setAdapter(null);
			return;
		}
		// A fresh adapter is built each time, rather than the old one being updated.
		PastorsListAdapter listAdapter = new PastorsListAdapter(pastors, getActivity(), mUrlImageWorker);
		listView.setAdapter(listAdapter);			
	}
	
	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		// null, because this list uses PastorsListAdapter rather than an inventory adapter.
		return null;
	}


	@Override
	protected String getTagString() {
		return TAG;
	}


}
