/*
 * Lists inventory items, one row per item. getView reuses a recycled row or inflates the layout
 * that getLayoutIdToInflate returns, then keeps the row's child views in a ViewHolder stored as
 * the row's tag. It then passes the row to the inherited bindItemToView, which fills it.
 * Subclasses that only override getLayoutIdToInflate reuse this whole flow with another layout. A
 * row is bound only while the container reports isAdded.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.InventoryItemsContainer;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

/**
 * This adapter extends @{@link InventoryItemsBaseAdapter} to show inventory items in a list.
 */
public class HomeScreenListAdapter extends InventoryItemsBaseAdapter implements
		InventoryItemsContainer {

	public HomeScreenListAdapter(Context context,
			HomeScreenContainer homeScreenContainer) {
		// Kept for getView, which takes the layout inflater from this context each time it builds
		// a new row.
		this.context = context;
		// getView asks this container whether it is added before it binds any item.
		this.container = homeScreenContainer;
	}
	
	@Override
	public View getView(int position, View oldView, ViewGroup parent) {

		View row = oldView;
		ViewHolder holder = null;
		// A null oldView means no recycled row is free, so a row is inflated and all its child
		// views are found once. Otherwise the views come back from the holder kept in the tag.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(getLayoutIdToInflate(), null);
			holder = new ViewHolder();
			holder.rlFrame = (RelativeLayout) row.findViewById(R.id.rl_front);
			holder.flImageZone = (FrameLayout) row.findViewById(R.id.frameImage);
			holder.imgAdvertisement = (ImageView) row.findViewById(R.id.home_list_view_ad);
			holder.imgIcon = (RemoteSourceImageView) row
					.findViewById(R.id.rowIcon);
			holder.imgBadgeNew = (ImageView) row.findViewById(R.id.badge_new);
			holder.progressWheel = (ProgressWheel)row.findViewById(R.id.caching_prgrBarWheel);
			// The padding is set only when the row is created, so a recycled wheel keeps these
			// values.
			holder.progressWheel.setPaddingLeft(10);
			holder.progressWheel.setPaddingRight(0);
			
			holder.imgStatusIcon = (ImageView) row
					.findViewById(R.id.track_status_icon);
			
			holder.title = (TextView) row.findViewById(R.id.home_grid_title);
			holder.subtitle1 = (TextView) row.findViewById(R.id.home_grid_subtitle1);
			holder.subtitle2 = (TextView) row.findViewById(R.id.home_grid_subtitle2);
			holder.subtitle_right = (TextView) row.findViewById(R.id.home_grid_subtitle_right);
			holder.imgbutPlay = (ImageView) row
					.findViewById(R.id.preview_button);
			holder.imgPlayMarker = (ImageView) row.findViewById(R.id.play_marker);

			holder.imgbutAddToPlaylist = (ImageButton) row.findViewById(R.id.btn_add_to_playlist);
			holder.imgbutRenamePlaylist = (ImageButton) row.findViewById(R.id.btn_rename_playlist);
			
			holder.imgbutFav = (ImageButton) row.findViewById(R.id.btn_fav);
			holder.imgbutShare = (ImageButton) row.findViewById(R.id.btn_share);
			holder.imgbutSave = (ImageButton) row.findViewById(R.id.btn_save);
			holder.month = (TextView) row.findViewById(R.id.month);
			holder.day = (TextView) row.findViewById(R.id.day);
			holder.year = (TextView) row.findViewById(R.id.year);
			
			// Storing the holder as the tag lets a recycled row skip every findViewById call.
			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		// Set on every call, because a recycled holder may last have shown another position.
		holder.index = position;
		holder.adapter = this;

		// Before binding, the row carries only its new index and adapter; anything else still
		// shows what it was last bound to.
		if(!container.isAdded()){
			return row;
		}
		
		Itemable item = bindItemToView(position, holder);
		// Records the bound item's primary id, or 0 when bindItemToView returned no item.
		holder.id = item != null ? item.getPrimaryId() : 0;
		
		return row;
	}
	
	@Override
	public ArrayList<Itemable> getAllItems(){
		// Returns the inherited items list itself, so callers see and share the adapter's own
		// list.
		return items;
	}
	
	/**
	 * Subclasses override this to change the row layout while getView stays the same.
	 */
	protected int getLayoutIdToInflate(){
		return R.layout.v3_home_list_view_item;
	}

	/**
	 * The holder for this list's rows, tagged on each row. Its version starts at -1 and is not
	 * changed in getView.
	 */
	static public class ViewHolder extends BaseViewHolder{
		public int index;
		public long id;
		public InventoryItemsContainer adapter;
		public RelativeLayout rlFrame;
		public FrameLayout flImageZone;
		public ImageView imgAdvertisement;
		public RemoteSourceImageView imgIcon;
		public ImageView imgBadgeNew;
		public ProgressWheel progressWheel;
		public ImageView imgStatusIcon;
		public TextView title;
		public TextView subtitle1;
		public TextView subtitle2;
		public TextView subtitle_right;
		public ImageView imgbutPlay;
		public ImageView imgPlayMarker;
		public ImageButton imgbutAddToPlaylist;
		public ImageButton imgbutRenamePlaylist;
		public ImageButton imgbutFav;
		public ImageButton imgbutShare;
		public ImageButton imgbutSave;
		public int version = -1;
		public TextView month;
		public TextView day;
		public TextView year;

	}

}
