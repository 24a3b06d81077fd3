/*
 * Shows a live stream or RSS feed list through a LiveStreamAdapter and acts as the
 * ShowableItemsContainer that the adapter calls back into. Each onResume builds a fresh adapter
 * for the bean's feed key and registers a connectivity receiver, which onPause unregisters. It
 * then shows either the list or an offline panel. Rows before the adapter's item offset form a
 * header that opens the nav item's action link; Podcast rows go to the activity listener, and a
 * null row turns on the adapter's loading state.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.LiveStreamAdapter;
import com.elveto.SermonsNLIM.adapters.ShowableItemsContainer;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.HashMap;

/**
 * Implements ShowableItemsContainer to allow managing
 * RSS/livestreams.
 * 
 * 
 */
public class HomeScreenLiveStreamFragment extends Fragment implements ShowableItemsContainer {
	// ///////////////////////////////////////////////////////////////////////////
	// String Constants
	// ///////////////////////////////////////////////////////////////////////////
	private static final String TAG = "HomeScreenLiveStreamFragment";

	/**
	 * newInstance and onAttach must use this same key to store and read back the bean.
	 */
	protected static final String KEY_NAVIGATION_BEAN = "StateItemBean_key";

	// ///////////////////////////////////////////////////////////////////////////
	// Member Variables
	// ///////////////////////////////////////////////////////////////////////////
	protected ImageUrlDownloadWorker mAdvImageWorker;
	/**
	 * May be null if no bean was stored; most reads below check for null, but the Podcast click
	 * passes it on as it is.
	 */
	protected StateItemBean mStateItemBean;
	/**
	 * Non-null only between createSyncDataReceiver in onResume and onPause; onPause treats null as
	 * nothing registered.
	 */
	protected BroadcastReceiver syncDataReceiver;
	/**
	 * Stays null when the activity does not implement the interface, because onAttach only logs
	 * the cast failure.
	 */
	protected OnInventoryItemViewClickListener listener;

	protected LinearLayout online;
	protected FrameLayout offline;
	protected ListView listView;
	protected ProgressBar prgrLoadingList;

	// ///////////////////////////////////////////////////////////////////////////
	// Static Methods
	// ///////////////////////////////////////////////////////////////////////////
	public static HomeScreenLiveStreamFragment newInstance(StateItemBean stateItemBean) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_NAVIGATION_BEAN, stateItemBean);
		HomeScreenLiveStreamFragment fragment = new HomeScreenLiveStreamFragment();
		fragment.setArguments(args);
		return fragment;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Base Methods
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mStateItemBean = getArguments().getParcelable(KEY_NAVIGATION_BEAN);
		try {
			// A failed cast is logged and swallowed, and the fragment continues with no listener.
			listener = (OnInventoryItemViewClickListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
			Logger.log(TAG, "onAttach", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container; the four views are looked up once here and
		// kept in fields.
		View view = inflater.inflate(R.layout.v3_addcontent_listview, container, false);

		online = (LinearLayout) view.findViewById(R.id.online);
		offline = (FrameLayout) view.findViewById(R.id.offline);
		listView = (ListView) view.findViewById(R.id.list_view);
		prgrLoadingList = (ProgressBar) view.findViewById(R.id.progressbar_loading_list);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set on item click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is read from the clicked parent, so taps do nothing unless the list
				// holds a LiveStreamAdapter.
				Adapter adapter = parent.getAdapter();
				if (adapter instanceof LiveStreamAdapter) {
					LiveStreamAdapter liveStreamAdapter = (LiveStreamAdapter) adapter;
					// Example: with an items offset of 1, position 0 is the header row that opens
					// the browser, and positions from 1 on are looked up in the adapter.
					if (position < liveStreamAdapter.getItemsOffset()) {
						// we tapped on our header special row
						EventManager.getInstance().reportEvent(new AppEvent("livestream", "app_action"), true);
						startBrowser(mStateItemBean);
					}else{
						Object item = liveStreamAdapter.getItem(position);
						if(item instanceof Podcast){
							listener.onLiveStreamClicked(mStateItemBean, (Podcast)item);
						} else if(item == null){
							liveStreamAdapter.setLoading(true);
							liveStreamAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		// onActivityCreated runs before onResume, so this worker exists when refreshContents
		// passes it to each new adapter.
		mAdvImageWorker = new ImageUrlDownloadWorker(getActivity());
		mAdvImageWorker.addBitmapCache(CacheManager.getInstance().getAdvBitmapCache());

		// The event is named nav_rss when the bean's ID is 37L and nav_livestream otherwise. The
		// feed key is attached as feed_name only when it is non-empty.
		if (mStateItemBean != null && !TextUtils.isEmpty(mStateItemBean.getNavItemExtraDataKey())) {
			HashMap<String, String> liveStreamData = new HashMap<String, String>();
			liveStreamData.put("feed_name", mStateItemBean.getNavItemExtraDataKey());
			EventManager.getInstance()
					.reportEvent(
							new AppEvent((mStateItemBean != null && mStateItemBean.getID() == 37L) ? "nav_rss"
									: "nav_livestream", "app_action", liveStreamData), true);
		} else {
			EventManager.getInstance().reportEvent(
					new AppEvent((mStateItemBean != null && mStateItemBean.getID() == 37L) ? "nav_rss"
							: "nav_livestream", "app_action"), true);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Support Methods
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Start channel's website in WebView or Browser according to the
	 * subActionId.
	 */
	private void startBrowser(StateItemBean stateItemBean) {
		// With no bean there is no link to open.
		if (stateItemBean == null) {
			return;
		}

		// check if we are not online, show a toast
		if (!Utils.isDeviceOnline()) {
			ToastManager.getInstance().displayShortToastMessage(R.string.no_internet_connection);
		}

		// subActionId 1 opens the action link in an external app through ACTION_VIEW, after
		// Utils.validateHttpUrl processes it. Any other value, or a missing nav item, hands the
		// bean to the listener's in-app web view.
		if (stateItemBean.getNavItem() != null && stateItemBean.getNavItem().subActionId == 1) {
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Utils.validateHttpUrl(stateItemBean.getActionLink())));
			getActivity().startActivity(intent);
		} else {
			listener.onWebViewLinkClicked(stateItemBean, false);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ShowableItemsContainer Implementation
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Number of NULL (loading) items: one while the device is online.
	 */
	@Override
	public int getNullItemsCount() {
		return (Utils.isDeviceOnline()) ? 1 : 0;
	}

	/**
	 * Get the number of offset items.
	 * 
	 * If there is an action link defined for this feature bundle, then there
	 * will be an offset title row.
	 * 
	 */
	@Override
	public int getOffsetItemsCount() {
		// Example: a nav item whose action_link is set gives 1, so row 0 becomes the header. A
		// null bean, a null nav item or an empty link gives 0.
		final AppThemeManager.NavItem navItem = (mStateItemBean != null) ? mStateItemBean.getNavItem() : null;
		return (navItem != null && !TextUtils.isEmpty(navItem.action_link)) ? 1 : 0;
	}

	@Override
	public AddContentManager.LicenseSummary getLicenseSummary() {
		return null;
	}

	@Override
	public void onFetchCompleted() {
		// Hides the spinner that refreshContents shows; guarded because the view may not exist
		// yet.
		if (prgrLoadingList != null) {
			prgrLoadingList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNeedListViewInvalidate() {
		if (listView != null) {
			listView.invalidateViews();
		}
	}

	@Override
	public void onRedeemButton(AddContentManager.SampleAlbum sampleAlbum, AddContentManager.LicenseSummary licenseSummary) {
		//No operation, not supported at the moment
	}

	@Override
	public String getZoneName() {
		return null;
	}

	/**
	 * Override this to set correct action bar title.
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();

		// A new adapter is built on each resume, so the feed is fetched again whenever the
		// fragment returns.
		refreshContents();

		final AppThemeManager.NavItem navItem = (mStateItemBean != null) ? mStateItemBean.getNavItem() : null;

		// Set title
		if (navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
			listener.setTitle(navItem.text_default);
		}

		// Listen for connectivity changes and refresh the offline view
		createSyncDataReceiver();
		// Applies the current state at once, because the receiver only hears later changes.
		onConnectivityChanged(!Utils.isDeviceOnline());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters only what onResume registered, and clears the field so a second pause does
		// nothing.
		if (syncDataReceiver != null) {
			getActivity().unregisterReceiver(syncDataReceiver);
			syncDataReceiver = null;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Private Support Methods
	// ///////////////////////////////////////////////////////////////////////////
	private void refreshContents() {
		// Skipped when the fragment is not added, because the adapter needs the activity.
		if (!isAdded()) {
			return;
		}

		prgrLoadingList.setVisibility(View.VISIBLE);

		// A missing bean gives an empty feed key. This fragment is passed as the container, so the
		// adapter calls back into onFetchCompleted and the other container methods.
		final LiveStreamAdapter adapter = new LiveStreamAdapter(getActivity(), (mStateItemBean != null) ? mStateItemBean.getNavItemExtraDataKey() : "",
				this, null, mAdvImageWorker);
		listView.setAdapter(adapter);
	}

	private void createSyncDataReceiver() {
		syncDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				Logger.log(TAG, " Action : " + action);

				// Only the connectivity absent and present actions are handled; absent means
				// offline.
				if (action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT.second)
						|| action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT.second)) {
					onConnectivityChanged(action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT.second));
				}
			}
		};

		final IntentFilter filter = new IntentFilter();
		ConnectivityControlManager.getInstance().updateIntentFilter(filter);
		// Registered on the activity, so onPause unregisters it through the activity as well.
		getActivity().registerReceiver(syncDataReceiver, filter);
	}

	/**
	 * Shows exactly one of the offline panel and the list, and leaves the loading spinner as it
	 * is.
	 */
	protected void onConnectivityChanged(boolean isOffline) {
		// Set appropriate visibility for the offline and corresponding list
		// layouts.
		offline.setVisibility(isOffline ? View.VISIBLE : View.GONE);
		listView.setVisibility(!isOffline ? View.VISIBLE : View.GONE);
	}
}
