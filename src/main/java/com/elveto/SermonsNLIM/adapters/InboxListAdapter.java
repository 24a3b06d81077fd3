/*
 * Shows inbox messages as rows, using its own ViewHolder and layout in place of those of
 * HomeScreenListAdapter. getView builds or reuses a row, makes this adapter the click listener of
 * the row's remove button, and binds the item through the inherited bindItemToView. A click on a
 * remove button whose tag is a Message deletes that message when the device is online, refreshes
 * the list and tells InboxManager. After each fetch, the inherited completion runs first and then
 * the optional callback from the constructor. The editMode and loading flags are only stored and
 * returned here.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.DatabaseManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;

/**
 * This adapter extends @{@link HomeScreenListAdapter} to show inbox messages in a list.
 */
public class InboxListAdapter extends HomeScreenListAdapter implements View.OnClickListener {

	protected boolean editMode = false;
	protected boolean loading = false;
	protected Runnable runnableOnFetchCompleted;

	
	/**
	 * runnableOnFetchCompleted may be null; onFetchCompleted then skips it.
	 */
	public InboxListAdapter(Context context,
			InventoryItemsBaseAdapter.HomeScreenContainer homeScreenContainer, 
			Runnable runnableOnFetchCompleted) {
		super(context, homeScreenContainer);
		this.runnableOnFetchCompleted = runnableOnFetchCompleted;
	}
	
	public void setEditMode(boolean editMode){
		this.editMode = editMode;
	}
	
	public boolean isEditMode(){
		return editMode;
	}
	
	public void setLoading(boolean loading){
		this.loading = loading;
	}
	
	public boolean isLoading(){
		return loading;
	}
	
	/**
	 * This getView mirrors the parent's, but it fills InboxListAdapter.ViewHolder, which hides the
	 * parent's holder of the same name.
	 */
	@Override
	public View getView(int index, View oldView, ViewGroup group) {

		View row = oldView;
		ViewHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(getLayoutIdToInflate(), null);
			holder = new ViewHolder();
			holder.title = (TextView) row.findViewById(R.id.title);
			holder.subtitle = (TextView) row.findViewById(R.id.subtitle);
			holder.timestamp = (TextView) row.findViewById(R.id.timestamp);
			holder.rlBack = (RelativeLayout) row.findViewById(R.id.rl_back);
			holder.rlFront = (RelativeLayout) row.findViewById(R.id.rl_front);
			holder.imgIcon = (RemoteSourceImageView) row
					.findViewById(R.id.rowIcon);
			holder.flBadgeNew = (FrameLayout) row.findViewById(R.id.frameBadgeNew);
			holder.imgArrow = (ImageView) row.findViewById(R.id.preview_button);
			holder.imgRemove = (ImageView) row.findViewById(R.id.remove_button);
			holder.imgRemove.setClickable(true);
			// A single listener, this adapter, serves every row's remove button. onClick only acts
			// when the clicked view's tag is a Message.
			holder.imgRemove.setOnClickListener(this);
			holder.prgrLoading = (ProgressBar) row.findViewById(R.id.progress_more_items);
			holder.txtLoading = (TextView) row.findViewById(R.id.btn_more_items);
			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// A recycled row with no tag yields a null holder, and it is returned unbound.
		if(holder==null)
			return row;
		
		holder.index = index;
		holder.adapter = this;
		

		// As in the parent, nothing is bound while the container is not added.
		if(!container.isAdded()){
			return row;
		}
		
		Itemable item = bindItemToView(index, holder);
		holder.id = item != null ? item.getPrimaryId() : 0;
		
		return row;
	}

	@Override
	public void onClick(View v) {
		if(v instanceof ImageView){
			Object tag = v.getTag();
			if(tag instanceof Message){
				// When offline, only a toast is shown and the message is kept.
				if(!Utils.isDeviceOnline()){
					ToastManager mtm=ToastManager.getInstance();
					mtm.displayShortToastMessage(R.string.offline_operation);

					return;
				}
				DatabaseManager dbm = DatabaseManager.getInstance();
				Message message = (Message)tag;
				// The message is deleted from the database before the list is refreshed.
				// InboxManager is then told, with a one-element list holding the deleted message.
				dbm.delete(message);
				notifyDataSetChanged();
				InboxManager.getInstance().onMessageDeleted(Utils.toArrayList(message));
			}
		}
	}
	
	@Override
	protected void onFetchCompleted(boolean itemsListChanged) {
		// The base completion runs before the callback, so the callback sees the state after the
		// fetch.
		super.onFetchCompleted(itemsListChanged);
		if(runnableOnFetchCompleted!=null)
			runnableOnFetchCompleted.run();
	}
	
	@Override
	protected int getLayoutIdToInflate(){
		return R.layout.v3_home_message_list_view_item;
	}

	/**
	 * Used only by this adapter's getView. The version field starts at -1 and is not set here.
	 */
	static public class ViewHolder extends BaseViewHolder{
		public int index;
		public long id;
		public InventoryItemsContainer adapter;
		public RelativeLayout rlBack;
		public RelativeLayout rlFront;
		public RemoteSourceImageView imgIcon;
		public FrameLayout flBadgeNew;
		public TextView title;
		public TextView subtitle;
		public TextView timestamp;
		public ImageView imgArrow;
		public ImageView imgRemove;
		public int version = -1;
		
		public ProgressBar prgrLoading;
		public TextView txtLoading;
	}

	
}
