/*
 * Shows the inbox as a list of messages, with an Edit/Done toggle that swaps each row's open arrow
 * for a remove icon. fetchItems supplies the messages, and bindItemToView draws each row. A null
 * item draws the trailing "more items" footer, and tapping that footer asks InboxManager to load
 * the next page. InboxManager broadcasts reach onBroadcastActionReceived, which turns the footer's
 * loading state on or off or shows error toasts. onActivityCreated must run before any row is
 * bound, because it creates the date format and the thumbnail worker that bindItemToView uses.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenListAdapter;
import com.elveto.SermonsNLIM.adapters.InboxListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ListViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.MessageThumbnailImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HomeScreenInboxFragment extends ListViewFragment {
	// ///////////////////////////////////////////////////////////////////////////
	// String Constants
	// ///////////////////////////////////////////////////////////////////////////
	private static final String TAG = "HomeScreenInboxFragment";

	// ///////////////////////////////////////////////////////////////////////////
	// Member Variables
	// ///////////////////////////////////////////////////////////////////////////
	private RelativeLayout rlPanel;
	/**
	 * Replaces both the list and the control panel when the adapter reports no items; see
	 * toggleEmptyListOn.
	 */
	private RelativeLayout emptyPanel;
	/**
	 * Exactly one of the Edit and Done links is visible at a time; setEditMode keeps them
	 * opposite.
	 */
	private TextView txtLinkEdit;
	private TextView txtLinkEditDone;
	private ListView list; // internal list view
	/**
	 * Created in onActivityCreated from a string resource pattern and used by bindItemToView to
	 * format each message's sequence value, so it is null until then.
	 */
	private SimpleDateFormat sdf;
	/**
	 * Loads message thumbnails for the row icons; bindItemToView hands it to each icon view.
	 */
	protected MessageThumbnailImageUrlDownloadAndDownsampleWorker mMessageUrlImageWorker;

	// ///////////////////////////////////////////////////////////////////////////
	// Static Methods
	// ///////////////////////////////////////////////////////////////////////////
	public static HomeScreenInboxFragment newInstance(StateItemBean stateItemBean) {
		// The bean goes into the arguments bundle under the same key onAttach reads, so it is
		// restored with the fragment's arguments.
		Bundle args = new Bundle();
		args.putParcelable("StateItemBean_key", stateItemBean);
		HomeScreenInboxFragment fragment = new HomeScreenInboxFragment();
		fragment.setArguments(args);
		return fragment;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Base Methods
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires creation through newInstance, since otherwise getArguments() returns null.
		mStateItemBean = getArguments().getParcelable("StateItemBean_key");
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Support Methods
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Thumbnails go into the URL bitmap cache supplied by the base class, and the launcher
		// icon is shown while an image is loading.
		mMessageUrlImageWorker = new MessageThumbnailImageUrlDownloadAndDownsampleWorker(getActivity());
		mMessageUrlImageWorker.addBitmapCache(bitmapCacheProvider.getUrlBitmapCache());
		mMessageUrlImageWorker.setLoadingImage(R.drawable.ic_launcher);
		
		sdf = new SimpleDateFormat(getString(R.string.message_timestamp));
		rlPanel = (RelativeLayout) getView().findViewById(R.id.inbox_control_panel);
		// The control panel starts visible; onConnectivityChanged and toggleEmptyListOn hide it
		// later.
		rlPanel.setVisibility(View.VISIBLE);
		emptyPanel = (RelativeLayout) getView().findViewById(R.id.offline);
		list = (ListView) getView().findViewById(R.id.home_list_view);
		
		// The banner text is only replaced when the base class provides a banner view.
		if (textViewBanner != null) {
			textViewBanner.setText(getString(R.string.inbox_offline_banner));
		}

		txtLinkEdit = (TextView) getView().findViewById(R.id.txt_edit_inbox);
		txtLinkEdit.setClickable(true);
		txtLinkEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLinkEditClicked();
			}
		});
		txtLinkEditDone = (TextView) getView().findViewById(R.id.txt_edit_done_inbox);
		txtLinkEditDone.setClickable(true);
		txtLinkEditDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLinkEditDoneClicked();
			}
		});

		// Set on item click listener for the inbox items
		swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//We do not support loading when user is offline
				if (!Utils.isDeviceOnline()) {
					ToastManager.getInstance().displayShortToastMessage(R.string.offline_operation);
					return;
				}
				
				// Any accepted tap first leaves edit mode, which restores the Edit link and hides
				// the remove icons.
				setEditMode(false);
				ListAdapter adapter = swipeListView.getAdapter();
				// A null item at the tapped position is the footer row counted by
				// getNullItemsCount. Tapping it loads the next inbox page unless the last page is
				// already present. Tapping a real message passes it to the listener together with
				// this fragment's adapter.
				if(adapter instanceof InventoryItemsContainer
						&& ((InventoryItemsContainer) adapter).getArrayListItem(position) == null) {
					//we tap on the footer, if the inbox haven't end the last page, then we do another open inbox
					if(!InboxManager.getInstance().containsLastPage()){
						InboxManager.getInstance().loadInboxAsync();
					}
				} else {
					listener.onInventoryItemClickedToEnter(position, HomeScreenInboxFragment.this.adapter, null, view); //only container passed
				}
			}
		});

		// Trigger Inbox SYNC
		InboxManager.getInstance().onNavInboxOpened();
		// Reports the inbox navigation as an app_action event each time the fragment's activity is
		// created.
		EventManager.getInstance().reportEvent(new AppEvent("nav_inbox",
				"app_action"), true);
	}

	@Override
	protected void onConnectivityChanged(boolean isOffline) {
		super.onConnectivityChanged(isOffline);
		// Offline hides the Edit/Done panel and online shows it again, and the base class then
		// refreshes the list data.
		rlPanel.setVisibility(isOffline ? View.GONE : View.VISIBLE);
		super.notifyDataSetChanged();
	}

	/**
	 * Override this to set correct action bar title.
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The bean may be null, so the title is only set when a nav item with non-empty default
		// text exists.
		final AppThemeManager.NavItem navItem = (mStateItemBean != null) ? mStateItemBean.getNavItem() : null;

		// Set title
		if (navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
			listener.setTitle(navItem.text_default);
		}
	}

	/**
	 * Swaps the list and control panel for the empty panel, or swaps them back. Nothing happens
	 * until onActivityCreated has found all three views, so an earlier call is ignored.
	 */
	public void toggleEmptyListOn(boolean useEmptyPannel) {
		if (useEmptyPannel) {
			if (list != null && rlPanel != null && emptyPanel != null) {
				list.setVisibility(View.GONE);
				rlPanel.setVisibility(View.GONE);
				emptyPanel.setVisibility(View.VISIBLE);
			}
		} else {
			if (list != null && rlPanel != null && emptyPanel != null) {
				list.setVisibility(View.VISIBLE);
				rlPanel.setVisibility(View.VISIBLE);
				emptyPanel.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Runs through the adapter's completion Runnable. A missing or empty adapter switches to the
	 * empty panel; any items bring the list back.
	 */
	protected void onFetchCompleted() {
		InventoryItemsBaseAdapter inventoryAdapter = getAdapter();
		toggleEmptyListOn(inventoryAdapter == null || inventoryAdapter.isEmpty());
	}
	
	@Override
	protected HomeScreenListAdapter createListAdapter(){
		// The Runnable is the adapter's only hook back into this fragment when a fetch finishes.
		return new InboxListAdapter(getActivity(), this, new Runnable(){
			@Override
			public void run() {
				onFetchCompleted();
			}
		});
	}
	
	@Override
	public ArrayList<Itemable> fetchItems() {
		// Returns only messages, ordered by sequence. The footer slot that bindItemToView draws
		// for a null item is counted separately by getNullItemsCount.
		return queryManager.getListOfMessageOrderbySequence(-1, -1);
	}
	
	@Override
	public int getNullItemsCount(){
		// Example: online with pages still to load gives 1 footer row. Offline, or once the last
		// page is loaded, gives 0, so the footer is not shown in the cases where onItemClick would
		// refuse to page.
		return (!InboxManager.getInstance().containsLastPage() && Utils.isDeviceOnline()) ? 1 : 0;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ListBaseFragment methods Implementation
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter intentFilter) {
		// A null filter from the caller is replaced with a new one, so the managers always have a
		// filter to fill.
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
		}
		
		// InboxManager adds its own actions to the filter used for data-set refreshes.
		InboxManager.getInstance().updateIntentFilter(intentFilter);
		return intentFilter;
	}

	@Override
	protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter intentFilter) {
		// No download-progress actions apply to the inbox, so the filter is returned holding only
		// what the caller passed.
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
		}
		return intentFilter;
	}

	@Override
	protected IntentFilter fillAdditionalIntentFilter(IntentFilter intentFilter) {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
		}
		// Connectivity actions and InboxManager's progress actions are combined in one filter.
		ConnectivityControlManager.getInstance().updateIntentFilter(intentFilter);
		InboxManager.getInstance().updateIntentFilterForProgress(intentFilter);
		return intentFilter;
	}
	
	protected InboxListAdapter getInboxAdapter(){
		// The cast holds while the base adapter field holds what createListAdapter returns, which
		// is always an InboxListAdapter.
		return (InboxListAdapter)adapter;
	}

	@Override
	protected void onBroadcastActionReceived(String action) {
		// A null or empty action is ignored.
		if (TextUtils.isEmpty(action))
			return;

		Logger.log(TAG, "onBroadcastActionReceived:" + action);
		
		// Response errors and connection errors get different toasts; each group covers update,
		// delete, open and read requests.
		if (action.equals(InboxManager.InboxMessages.MESSAGE_UPDATE_INBOX_RESPONSE_ERROR.second) 
				|| action.equals(InboxManager.InboxMessages.MESSAGE_DELETE_INBOX_RESPONSE_ERROR.second)
				|| action.equals(InboxManager.InboxMessages.MESSAGE_OPEN_INBOX_RESPONSE_ERROR.second)
				|| action.equals(InboxManager.InboxMessages.MESSAGE_READ_INBOX_RESPONSE_ERROR.second)) {
			ToastManager.getInstance().displayShortToastMessage(R.string.message_ws_response_error);
		} else if (action.equals(InboxManager.InboxMessages.MESSAGE_UPDATE_INBOX_CONNECTION_ERROR.second) 
				|| action.equals(InboxManager.InboxMessages.MESSAGE_READ_INBOX_CONNECTION_ERROR.second)
				|| action.equals(InboxManager.InboxMessages.MESSAGE_OPEN_INBOX_CONNECTION_ERROR.second)
				|| action.equals(InboxManager.InboxMessages.MESSAGE_DELETE_INBOX_CONNECTION_ERROR.second)) {
			ToastManager.getInstance().displayShortToastMessage(R.string.server_connection_failed);
		} else if (action.equals(InboxManager.InboxMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second)) {
			// The progress actions only set or clear the adapter's loading flag. invalidateViews
			// then rebinds the visible rows, so the footer switches between its progress text with
			// spinner and its plain "more items" text.
			getInboxAdapter().setLoading(true);
			swipeListView.invalidateViews();
		} else if (action.equals(InboxManager.InboxMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second)) {
			getInboxAdapter().setLoading(false);
			swipeListView.invalidateViews();
		} else if (action.equals(InboxManager.InboxMessages.MESSAGE_DELETE_INBOX_REFRESH.second)
				|| action.equals(InboxManager.InboxMessages.MESSAGE_UPDATE_INBOX_REFRESH.second)
				|| action.equals(InboxManager.InboxMessages.MESSAGE_READ_INBOX_REFRESH.second)) {
			// nothing to do on refresh messages
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Private Support Methods
	// ///////////////////////////////////////////////////////////////////////////
	private void onLinkEditClicked() {
		setEditMode(true);
	}

	private void onLinkEditDoneClicked() {
		setEditMode(false);
	}
	
	/**
	 * Shows exactly one of Edit and Done, then stores the mode in the adapter. invalidateViews
	 * redraws the visible rows so bindItemToView swaps arrows and remove icons.
	 */
	private void setEditMode(boolean enabled){
		// Set appropriate visibility for EDIT and EDIT_DONE links
		txtLinkEdit.setVisibility(enabled ? View.GONE : View.VISIBLE);
		txtLinkEditDone.setVisibility(enabled ? View.VISIBLE : View.GONE);

		getInboxAdapter().setEditMode(enabled);
		swipeListView.invalidateViews();
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// InventoryItemsBaseAdapter.InventoryItemsDisplay Implementation
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void bindItemToView(Itemable itemable, InventoryItemsBaseAdapter.BaseViewHolder baseHolder) {
		// Any item that is not a Message, including null, is drawn as the footer row.
		Message message = null;
		if(itemable instanceof Message){
			message = (Message)itemable;
		}
		
		final InboxListAdapter.ViewHolder holder;
		if(baseHolder instanceof InboxListAdapter.ViewHolder){
			holder = (InboxListAdapter.ViewHolder)baseHolder;
		} else {
			holder = null;
		}
		
		// Rows whose holder is not the inbox holder type are left untouched.
		if(holder == null) return;
		
		if (message != null) {
			holder.rlFront.setVisibility(View.VISIBLE);
			holder.rlBack.setVisibility(View.GONE);
			
			// Title, subtitle, timestamp and icon are only rebound when the holder's id differs
			// from this message's id. Badge, arrow and remove icon are set every time, because
			// they follow state that changes independently.
			if (holder.id != itemable.getPrimaryId()) {
				holder.title.setText(message.getName());
				holder.subtitle.setText(message.getSubtitle());
				// The sequence value is read as milliseconds since the epoch for the displayed
				// timestamp.
				holder.timestamp.setText(sdf.format(new Date(message.getSequence())));
				holder.imgIcon.setAlbumId(message.getPrimaryId(), mMessageUrlImageWorker);
			}

			holder.flBadgeNew.setVisibility(message.isNew() ? View.VISIBLE : View.GONE);
			
			holder.imgArrow.setVisibility(getInboxAdapter().isEditMode()  ? View.GONE : View.VISIBLE);
			holder.imgRemove.setVisibility(getInboxAdapter().isEditMode() ? View.VISIBLE : View.GONE);
			// Footer rows clear this tag below, so a recycled view never keeps a message from an
			// earlier row.
			holder.imgRemove.setTag(message); //set tag so we can access the listener anywhere
		} else {
			holder.rlFront.setVisibility(View.GONE);
			holder.rlBack.setVisibility(View.VISIBLE);
			
			// The footer reflects the adapter's loading flag: spinner plus progress text while
			// loading, otherwise the plain "more items" label.
			holder.prgrLoading.setVisibility(getInboxAdapter().isLoading() ? View.VISIBLE : View.GONE);
			holder.txtLoading.setText(getString(
					getInboxAdapter().isLoading() ? R.string.btn_more_items_progress : R.string.btn_more_items));
			holder.imgRemove.setTag(null);
		}
	}
	
	@Override
	protected String getTagString() {
		return TAG;
	}
	
	@Override
	public boolean supportsSearch() {
		return false;
	}
	
	@Override
	public boolean isSingleModeFragment() {
		return false;
	}
}
