/*
 * Lists the podcasts of one feed, with an extra row shown before them. fetchItems wraps a pair of
 * callbacks in a SampleFetchingUtility. The first asks PodcastManager for as many podcasts as the
 * count minus the container's null and offset items. The second clears the loading flag and passes
 * the results to onFetchCompleted. getCount syncs the item offset with the active container on
 * every call. The constructor sets the feed name on the shared PodcastManager instance, so that
 * setting is shared by all its users.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.PodcastManager;

import java.util.ArrayList;

public class LiveStreamAdapter extends ShowableItemsAdapter {
	
	protected ImageUrlDownloadAndDownsampleWorker imageWorker;
	
	public LiveStreamAdapter(Context context, String feedName, ShowableItemsContainer itemsContainer,
			AddContentManager.LicenseSummary licenseSummary,
			ImageWorker imageWorker) {
		super(context, itemsContainer, licenseSummary, imageWorker);
		// The worker passed in goes to the superclass. Podcast icons here load through this
		// separate worker, which uses the shared URL bitmap cache.
		this.imageWorker = new ImageUrlDownloadAndDownsampleWorker(context);
		this.imageWorker.addBitmapCache(CacheManager.getInstance().getUrlBitmapCache());
		PodcastManager.getInstance().setFeedName(feedName);
	}

	
	@Override
	protected AddContentManager.SampleFetchingUtility fetchItems(final int countToFetchNonZero, Boolean force) {
		
		AddContentManager.SampleFetchingUtility fetchingUtility = new AddContentManager.SampleFetchingUtility(new AddContentManager.SampleFetchingCallable() {
			@Override
			public ArrayList<Showable> fetchItems() {
				// getCount also updates the item offset. For example, a count of 12 with 1 null
				// item and 1 offset item asks PodcastManager for 10 podcasts.
				int itemsCountToLoad = LiveStreamAdapter.this.getCount();

				ShowableItemsContainer itemsContainer = LiveStreamAdapter.this.getActiveContainer();
				int nullAndOffsetCount = itemsContainer == null ? 0 : itemsContainer.getNullItemsCount() + itemsContainer.getOffsetItemsCount();		
				int loadMoreCount = itemsCountToLoad - nullAndOffsetCount;
				return PodcastManager.getInstance().getPodcast(loadMoreCount);
			}

			@Override
			public void postItems(ArrayList<Showable> items) {
				// Loading is cleared before the results are handed on, so rows bound during
				// onFetchCompleted no longer show progress.
				LiveStreamAdapter.this.setLoading(false);
				LiveStreamAdapter.this.onFetchCompleted(items);
				
			}
			
		});
		
		return fetchingUtility;
	}

	@Override
	public String getAdapterTypeString() {
		return null;
	}
	
	@Override
	public int getCount() {
		ShowableItemsContainer itemsContainer = getActiveContainer();
		// With no active container the offset is 0. The offset is set before super.getCount so the
		// count uses the container's current offset.
		int prevItemOffsetCount = itemsContainer == null ? 0 : itemsContainer.getOffsetItemsCount();
		super.setItemOffset(prevItemOffsetCount);
		return super.getCount();
	}
	
	@Override
	protected void bindPrependedItemToView(BaseViewHolder vh) {
		// Holders of other types are left as they are.
		ViewHolder vhi = vh instanceof ViewHolder ? (ViewHolder)vh : null;
		if(vhi == null)
			return;
		
		//Hide the item list elements
		if(vhi.imgAdvertisement != null){
			vhi.imgAdvertisement.setVisibility(View.GONE);			
		}				
		// The front content is shown and the back panel, which bindItemToView uses for the loading
		// row, is hidden.
		if(vhi.rlFrame != null && vhi.rlBack != null){
			vhi.rlFrame.setVisibility(View.VISIBLE);
			vhi.rlBack.setVisibility(View.GONE);
		}
		
		
		//Is LiveStream enabled? (nav item type 19)
		AppThemeManager.NavItem liveStreamButton = AppThemeManager.getInstance().findNavItemByTypeId(19);
		//If not this item will be ignored
		if(liveStreamButton == null){
			return;
		}

		// Reached only when the live stream nav item exists. The extra row then shows the live-now
		// title and the livestream icon, with both subtitles hidden.
		vhi.title.setText(context.getString(R.string.live_stream_live_now));
		vhi.subtitle1.setVisibility(View.GONE);
		vhi.subtitle2.setVisibility(View.GONE);
		vhi.imgIcon.setImageResource(R.drawable.nav_icon_livestream_off);
	}
	
	@Override
	protected void bindItemToView(Showable item, Showable prevItem, BaseViewHolder vh) {
		// An item that is not a Podcast, including null, is bound as the loading row further down.
		Podcast podcast = item instanceof Podcast ? (Podcast)item : null;
		ViewHolder vhi = vh instanceof ViewHolder ? (ViewHolder)vh : null;
		if(vhi == null)
			return;
		
		//Hide ad views.
		if(vhi.imgAdvertisement != null)
			vhi.imgAdvertisement.setVisibility(View.GONE);
		
		if(podcast != null){
			
			if(vhi.rlFrame != null && vhi.rlBack != null){
				vhi.rlFrame.setVisibility(View.VISIBLE);
				vhi.rlBack.setVisibility(View.GONE);
			}
			vhi.title.setText(podcast.getName());			
			// Each subtitle is hidden when its text is empty or null, so recycled rows do not keep
			// stale lines.
			vhi.subtitle1.setVisibility(TextUtils.isEmpty(podcast.subtitle) ? View.GONE : View.VISIBLE);
			vhi.subtitle1.setText(podcast.subtitle);
			vhi.subtitle2.setVisibility(TextUtils.isEmpty(podcast.duration) ? View.GONE : View.VISIBLE);
			vhi.subtitle2.setText(podcast.duration);

			// The icon is cleared and reloaded only when the holder's id differs from the podcast
			// id. Binding the same podcast again keeps the image already shown.
			if(vhi.id != podcast.getId()){
				vhi.imgIcon.setImageDrawable(null);
				imageWorker.loadImage(podcast.image, vhi.imgIcon);
			}
		
		}else{
			// Loading row: the front is hidden and the back shown. The progress bar and the text
			// both follow isLoading, for example the progress text while a fetch runs and the
			// more-content text otherwise.
			vhi.rlFrame.setVisibility(View.GONE);
			vhi.rlBack.setVisibility(View.VISIBLE);
			vhi.prgrLoading.setVisibility(isLoading() 
					? View.VISIBLE : View.GONE);
			vhi.txtLoading.setText(context.getString(
					isLoading() 
					? R.string.btn_more_content_progress
					: R.string.btn_more_content));
		}
		
	}
	
	@Override
	protected int getLayoutIdToInflate(int position) {
		// Every position uses the same layout.
		return R.layout.v3_livestream_listview_item;
	}
}
