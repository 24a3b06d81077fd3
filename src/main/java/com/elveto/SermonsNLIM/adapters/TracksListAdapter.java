/*
 * Fills list rows for tracks. getView either reuses a recycled row or inflates a new one, choosing
 * the layout from the mode bit flags, then fills the row with an ad slot or with one
 * TrackDisplay's title, subtitles, colors, cover, save status, cache progress and now-playing
 * marker. The mode field is set by the constructors or changeMode and drives the layout, the
 * colors, the drag and remove controls, and whether ads may appear. Subclasses change the result
 * through overridable hooks: the layout id, the colors, shouldDisplayTrackNumber,
 * shouldDisplayPlayMarker, and finishBindItemToView, which runs last for each track row.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.ContentsListViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class TracksListAdapter extends ContentsListViewFragment.ContentsListAdapter
{
	private static final String TAG = "TracksListAdapter";
	
	/**
	 * Cached child views of one row, stored as the row's tag so a recycled row skips findViewById.
	 * A field stays null when the inflated layout lacks that view. index is the adapter position
	 * last bound to the row. layoutId records which layout was inflated, so getView can tell
	 * whether a recycled row still fits the current mode.
	 */
	public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder {
		public RelativeLayout rlFrame;
		public FrameLayout flImageZone;
		public ImageView imgAdvertisement;
		public RemoteSourceImageView imgIcon;
		public ImageView imgDragHandle;
		public ImageView imgRemoveItem;
		public TextView title;
		public TextView subtitle1;
		public TextView subtitle2;
		public TextView subtitle_right;
		public ProgressWheel progressWheel;
		public ImageView imgStatusIcon;
		public ImageView imgPlayMarker;
		
		public ImageButton imgbutAddToPlaylist;
		public ImageButton imgbutSave;
		public ImageButton imgbutFav;
		public ImageButton imgbutShare;
		
		public int index;
		
		public int layoutId;
		
	}
	
	/**
	 * Bit flags combined with OR into mode and tested with containsMode, e.g. MODE_QUEUE |
	 * MODE_DISPLAY_DURATION is 0x21.
	 */
	public static final int MODE_QUEUE = 0x00000001;
	public static final int MODE_DRAGGABLE = 0x00000002;
	public static final int MODE_VIEW_QUEUE = 0x00000004;
	public static final int MODE_DISPLAY_DURATION = 0x0000020;
	public static final int MODE_HIDE_IMAGE = 0x0000040;
	
	public static final int MODE_DISPLAY_DURATION_ON_RIGHT = 0x00000080;
	public static final int MODE_DISPLAY_THREE_LINES = 0x00000100;
	public static final int MODE_DISPLAY_TWO_LINES = 0x00000200;
	
	/**
	 * 0 means no flags: the plain list layout, normal colors, no drag controls, and ads left to
	 * the base adapter.
	 */
	protected int mode = 0;
	protected ImageWorker imageWorker;
	/**
	 * Used only by bindAdItemToView, for the advertisement image; imageWorker loads the album
	 * covers.
	 */
	protected ImageWorker mAdvImageWorker;
	
	/**
	 * May be null, in which case onFetchCompleted does nothing.
	 */
	protected Runnable runnableOnFetchCompleted;
	
	protected View.OnClickListener clickListener;
	protected OnInventoryItemViewClickListener listener;
	
	/**
	 * mode stays 0 here; context and inventoryFetcher are fields inherited from the base adapter.
	 */
	public TracksListAdapter(Context context, InventoryFetcher fetcher, OnInventoryItemViewClickListener listener, View.OnClickListener clickListener, ImageWorker imageWorker, ImageWorker advImageWorker) {
		super();
		
		this.context = context;
		this.listener = listener;
		this.clickListener = clickListener;
		this.inventoryFetcher = fetcher;
		this.imageWorker = imageWorker;
		this.mAdvImageWorker = advImageWorker;
	}
	
	public TracksListAdapter(Context context, InventoryFetcher fetcher, OnInventoryItemViewClickListener listener, View.OnClickListener clickListener, ImageWorker imageWorker, ImageWorker advImageWorker, int mode) {
		this(context, fetcher, listener, clickListener, imageWorker, advImageWorker);
		this.mode = mode;
	}

	public TracksListAdapter(Context context, InventoryFetcher fetcher, OnInventoryItemViewClickListener listener, View.OnClickListener clickListener, ImageWorker imageWorker, ImageWorker advImageWorker, int mode, Runnable runnableOnFetchCompleted) {
		this(context, fetcher, listener, clickListener, imageWorker, advImageWorker, mode);
		this.runnableOnFetchCompleted = runnableOnFetchCompleted;
	}
	
	/**
	 * True only when every bit of m is set, e.g. mode 0x3 with m 0x2 gives true and m 0x6 gives
	 * false; m 0 is always true.
	 */
	protected boolean containsMode(int m) {
		return (mode & m) == m;
	}
	
	protected boolean isQueueMode() {
		return containsMode(MODE_QUEUE) || containsMode(MODE_VIEW_QUEUE);
	}
	
	/**
	 * MODE_QUEUE counts as both queue and dragging mode, while MODE_VIEW_QUEUE is queue-only.
	 */
	protected boolean isDraggingMode() {
		return containsMode(MODE_DRAGGABLE) || containsMode(MODE_QUEUE);
	}
	
	/**
	 * Any of MODE_QUEUE, MODE_DRAGGABLE or MODE_VIEW_QUEUE selects the tracks-of-album layout;
	 * getView compares the result with each holder's layoutId.
	 */
	protected int getViewIdToInflate() {
		if (isDraggingMode() || isQueueMode())
			return R.layout.v3_home_list_view_item_tracks_of_album;
		else
			return R.layout.v3_home_list_view_item;
	}
	
	protected int getTitleColor() {
		if (isQueueMode()) {
			return context.getResources().getColor(R.color.queue_title_color);
		} else {
			return context.getResources().getColor(R.color.title_color);
		}
	}
	
	protected int getSubtitleColor() {
		if (isQueueMode()) {
			return context.getResources().getColor(R.color.queue_subtitle_color);
		} else {
			return context.getResources().getColor(R.color.subtitle_color);
		}
	}
	
	protected int getSecondarySubtitleColor() {
		if (isQueueMode()) {
			return context.getResources().getColor(R.color.queue_subtitle2_color);
		} else {
			return context.getResources().getColor(R.color.subtitle2_color);
		}
	}
	
	@Override
	public boolean isAdsAppearanceAllowed() {
		// Rows that can be dragged never get ad slots; otherwise the base adapter decides.
		return (!isDraggingMode() && super.isAdsAppearanceAllowed());
	}

	@Override
	protected void onFetchCompleted(boolean numItemsChanged) {
		if (runnableOnFetchCompleted != null)
			runnableOnFetchCompleted.run();
	}
	
	public void setRunnableOnFetchCompleted(Runnable runnable) {
		runnableOnFetchCompleted = runnable;
	}
	
	/**
	 * Replaces the whole flag set rather than adding to it, and rebinds every visible row. Rows
	 * whose layout no longer matches are inflated again in getView.
	 */
	public void changeMode(int mode) {
		this.mode = mode;
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused only if it was inflated with the current layout, e.g. after
		// changeMode(MODE_QUEUE) rows built with v3_home_list_view_item are replaced. The tag is
		// assumed to be a ViewHolder.
		if (convertView == null || ((ViewHolder) convertView.getTag()).layoutId != getViewIdToInflate())
		{
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(getViewIdToInflate(), null);
			ViewHolder holder = new ViewHolder();
			holder.layoutId = getViewIdToInflate();
			holder.rlFrame = (RelativeLayout) convertView.findViewById(R.id.rl_front);
			holder.flImageZone = (FrameLayout) convertView.findViewById(R.id.frameImage);
			holder.imgAdvertisement = (ImageView) convertView.findViewById(R.id.home_list_view_ad);
			holder.imgIcon = (RemoteSourceImageView)convertView.findViewById(R.id.rowIcon);
			holder.title = (TextView) convertView.findViewById(R.id.home_grid_title);
			holder.subtitle1 = (TextView) convertView.findViewById(R.id.home_grid_subtitle1);
			holder.subtitle2 = (TextView) convertView.findViewById(R.id.home_grid_subtitle2);
			holder.subtitle_right = (TextView) convertView.findViewById(R.id.home_grid_subtitle_right);
			holder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.caching_prgrBarWheel);
			holder.imgStatusIcon = (ImageView) convertView.findViewById(R.id.track_status_icon);
			holder.imgPlayMarker = (ImageView) convertView.findViewById(R.id.play_marker);
			holder.imgbutAddToPlaylist = (ImageButton) convertView.findViewById(R.id.btn_add_to_playlist);
			// The shared click listener is attached once, at inflation; buttons missing from the
			// layout are skipped.
			if (holder.imgbutAddToPlaylist != null)
				holder.imgbutAddToPlaylist.setOnClickListener(clickListener);
			holder.imgbutSave = (ImageButton) convertView.findViewById(R.id.btn_save);
			if (holder.imgbutSave != null)
				holder.imgbutSave.setOnClickListener(clickListener);
			holder.imgbutFav = (ImageButton) convertView.findViewById(R.id.btn_fav);
			if (holder.imgbutFav != null)
				holder.imgbutFav.setOnClickListener(clickListener);
			holder.imgbutShare = (ImageButton) convertView.findViewById(R.id.btn_share);
			if (holder.imgbutShare != null)
				holder.imgbutShare.setOnClickListener(clickListener);
			holder.imgDragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
			holder.imgRemoveItem = (ImageView) convertView.findViewById(R.id.remove_button);
			
			// remove preview button, if present
			View preview_button = convertView.findViewById(R.id.preview_button);
			if (preview_button != null) {
				preview_button.setVisibility(View.GONE);
			}
			
			convertView.setTag(holder);
		}
		final ViewHolder holder = (ViewHolder)convertView.getTag();
		
		// Tags are set on every bind, so the click listener can reach the holder and read the
		// index written just below.
		if (holder.imgbutAddToPlaylist != null)
			holder.imgbutAddToPlaylist.setTag(holder);
		if (holder.imgbutSave != null)
			holder.imgbutSave.setTag(holder);
		if (holder.imgbutShare != null)
			holder.imgbutShare.setTag(holder);
		if (holder.imgbutFav != null)
			holder.imgbutFav.setTag(holder);
		
		holder.index = position;
		
		// -1 means no ad slots; it stays so when ads are not allowed.
		int frAdInterval = -1;
		
		if (isAdsAppearanceAllowed()) {
			frAdInterval = Configuration.getAdNumberByZone(inventoryFetcher.getZoneName());
		}
		
		// Every frAdInterval-th row, counted from 1, becomes an ad, e.g. with interval 5,
		// positions 4, 9 and 14. The position goes into indexToPlacement with a null placement,
		// and the method returns before any track binding.
		if (frAdInterval > 0 && (position + 1) % frAdInterval == 0) {
			indexToPlacement.put(position, null);
			bindAdItemToView(null, holder);
			return convertView;
		} else {
			// A recycled row may last have shown an ad, so the track frame is made visible again.
			if (holder.rlFrame != null && holder.imgAdvertisement != null) {
				holder.imgAdvertisement.setVisibility(View.GONE);
				holder.rlFrame.setVisibility(View.VISIBLE);
			}
		}
		
		// The position is mapped with getArrayListIndex before getItem. i, not position, is used
		// below for the track number and the play queue comparison.
		int i = getArrayListIndex(position);
   		Itemable itemable = (Itemable) getItem(i);
   		
   		// Items of any other type return the row without rebinding its fields.
   		if (itemable instanceof TrackDisplay)
   		{
   			final TrackDisplay track_display = (TrackDisplay) itemable;
   			
   			String text = track_display.getName();
   			// Numbers count from 1, e.g. i 0 gives track number 1 in the
   			// track_title_with_number_format string.
   			if (shouldDisplayTrackNumber())
   				text = String.format(context.getString(R.string.track_title_with_number_format), i  + 1, text);
   			holder.title.setText(text);
   			
   			// In duration mode subtitle2 shows the length, and is hidden when the duration is 0 or
   			// less; subtitle1 is left as it was.
   			if (containsMode(MODE_DISPLAY_DURATION)) {
   				holder.subtitle2.setVisibility(View.VISIBLE);
				if (track_display.getDuration() > 0)
					holder.subtitle2.setText((GuiUtil.makeTimeString(context, track_display.getDuration())));
				else
					holder.subtitle2.setVisibility(View.GONE);
   			} else {
   				// Album and artist: both non-empty gives the two-text format, only one gives that
   				// one alone, and neither gives an empty subtitle, which hides the view.
   				String subtitle = track_display.getAlbumName();
   				if (!TextUtils.isEmpty(track_display.getArtistName())) {
   					if (!TextUtils.isEmpty(subtitle))
   						subtitle = String.format(context.getString(R.string.track_subtitle_two_texts_format), track_display.getAlbumName(), track_display.getArtistName());
   					else
   						subtitle = track_display.getArtistName();
   				}
					
   				// Layouts without subtitle1 put this text in subtitle2.
   				TextView tv_to_update = holder.subtitle1 != null ? holder.subtitle1 : holder.subtitle2;
   				if (TextUtils.isEmpty(subtitle)) {
   					tv_to_update.setVisibility(View.GONE);
   				} else {
   					tv_to_update.setVisibility(View.VISIBLE);
   					tv_to_update.setText(subtitle);
   				}
   			}
   			
   			// update text color if the device is offline
   			if (Utils.isDeviceOnline() || track_display.isPlayableOffline()) {
   				holder.title.setTextColor(getTitleColor());
   				if (holder.subtitle_right != null) {
   					holder.subtitle_right.setTextColor(getTitleColor());
   				}
   				
   				if (holder.subtitle1 != null)
   					holder.subtitle1.setTextColor(getSubtitleColor());
   				holder.subtitle2.setTextColor(getSecondarySubtitleColor());
   			} else {
   				holder.title.setTextColor(context.getResources().getColor(R.color.offline_color));
   				if (holder.subtitle1 != null)
   					holder.subtitle1.setTextColor(context.getResources().getColor(R.color.offline_color));
   				holder.subtitle2.setTextColor(context.getResources().getColor(R.color.offline_color));
   				
   				if (holder.subtitle_right != null) {
   					holder.subtitle_right.setTextColor(context.getResources().getColor(R.color.offline_color));
   				}
   			}
   			
   			if (holder.imgIcon != null) {
   				// When the image is shown, the background is cleared and the cover is requested by
   				// album id through imageWorker.
   				if (containsMode(MODE_HIDE_IMAGE)) {
   					holder.imgIcon.setVisibility(View.GONE);
   				} else {
	   				holder.imgIcon.setVisibility(View.VISIBLE);
	   				
	   				GuiUtil.setBackground(holder.imgIcon, null);
	   				holder.imgIcon.setAlbumId(track_display.getAlbumId(), imageWorker);
   				}
   			}
   			
   			if (holder.imgStatusIcon != null) {
	   			// Saved status takes precedence over queued status; with neither, the icon is
	   			// hidden.
	   			if (track_display.isPlayableOffline()) {
	   				holder.imgStatusIcon.setVisibility(View.VISIBLE);
	   				holder.imgStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.saved));
	   			} else if (track_display.isInQueue()) {
	   				holder.imgStatusIcon.setVisibility(View.VISIBLE);
	   				holder.imgStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.saved_waiting));
	   			} else {
	   				holder.imgStatusIcon.setVisibility(View.GONE);
	   			}
   			}
   			
   			int cacheProgress = CacheManager.getInstance().itemProgressForWheel(track_display);
   			// A negative value means no caching is in progress. Otherwise the wheel shows the
   			// progress, capped at 360, and hides the status icon set just above; progressWheel is
   			// used without a null check.
   			if (cacheProgress >= 0) {
   				holder.progressWheel.setVisibility(View.VISIBLE);
   				holder.progressWheel.setProgress(Math.min(cacheProgress, 360));
   				if (holder.imgStatusIcon != null)
   					holder.imgStatusIcon.setVisibility(View.GONE);
   			} else {
   				holder.progressWheel.setVisibility(View.GONE);
   			}
   			
   			// Passed to finishBindItemToView so subclasses can adjust the row when the marker
   			// shows.
   			boolean displayPlayMarker = false;
   			if (shouldDisplayPlayMarker() && holder.imgPlayMarker != null) {
   				// display "now playing" marker
   				int currentPlayQueueIndex = PlaybackManager.getInstance().getCurrentPlayQueueIndex();
   				
   				Itemable currentTrack = PlaybackManager.getInstance().getCurrentTrack();
   				// In queue mode the row must also be at the current play queue index, so a track
   				// queued twice marks only the copy that is playing. Other lists mark every row
   				// whose primary id matches the current track.
   				if (isQueueMode()) {
	   				if (currentTrack != null && currentTrack.getPrimaryId() == track_display.getPrimaryId() && 
	   						i == currentPlayQueueIndex) {
	   					holder.imgPlayMarker.setVisibility(View.VISIBLE);
	   					displayPlayMarker = true;
	   				} else {
	   					holder.imgPlayMarker.setVisibility(View.GONE);
	   				}
   				} else {
   					if (currentTrack != null && currentTrack.getPrimaryId() == track_display.getPrimaryId()) {
	   					holder.imgPlayMarker.setVisibility(View.VISIBLE);
	   					displayPlayMarker = true;
	   				} else {
	   					holder.imgPlayMarker.setVisibility(View.GONE);
	   				}
   				}
   			}
   			
   			// The drag handle and the remove button show only in MODE_DRAGGABLE or MODE_QUEUE.
   			if (holder.imgDragHandle != null) {
	   			if (isDraggingMode()) {
	   				holder.imgDragHandle.setVisibility(View.VISIBLE);
	   			} else {
	   				holder.imgDragHandle.setVisibility(View.GONE);
	   			}
   			}
   			
   			if (holder.imgRemoveItem != null) {
	    		if (isDraggingMode()) {
	    			holder.imgRemoveItem.setVisibility(View.VISIBLE);
	    		} else {
	    			holder.imgRemoveItem.setVisibility(View.GONE);
	    		}
   			}
   			
   			// Updates the save button to match whether the track is saved offline.
   			ContextUtils.applyImageButtonSaveState(holder.imgbutSave, track_display.isPlayableOffline(), context.getResources());
   			
   			// Runs last, so a subclass can overwrite anything set above.
   			finishBindItemToView(track_display, holder, displayPlayMarker);
   		}
		
		return convertView;
	}

	/**
	 * Hides the track frame and shows the ad image; getView passes a null placement. If the layout
	 * lacks either view, the row is left as it was.
	 */
	protected void bindAdItemToView(Advertisement placement, ViewHolder holder) {
		if (holder.rlFrame != null && holder.imgAdvertisement != null) {
			holder.rlFrame.setVisibility(View.GONE);
			holder.imgAdvertisement.setVisibility(View.VISIBLE);
			applyAdPlacementInfoToView(placement, holder.imgAdvertisement, mAdvImageWorker, holder);
		}
	}
	
	/**
	 * Empty by default; subclasses use it to add their own row content.
	 */
	protected void finishBindItemToView(TrackDisplay track_display, TracksListAdapter.ViewHolder holder, boolean displayPlayMarker) {
		
	}
	
	@Override
	public ArrayList<Itemable> getAllItems() {
		// Returns the inherited list itself, so changes made by callers change the adapter's data.
		return items;
	}
	
	protected boolean shouldDisplayPlayMarker() {
		return true;
	}
	
	protected boolean shouldDisplayTrackNumber() {
		return false;
	}
}
