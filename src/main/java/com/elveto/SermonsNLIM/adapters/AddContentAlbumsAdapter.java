/*
 * Shows sample "choir" albums in a paged list built on the generic showable-items adapter. Each
 * page fetch is wrapped in a callable that asks the add-content manager singleton for items at an
 * offset, scoped to the license summary's parent entity id. It then clears the loading flag and
 * passes the results to onFetchCompleted. Binding draws a full row for each sample album and a
 * "More" row for any other item.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.View;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;

import java.util.ArrayList;
import java.util.Date;

public class AddContentAlbumsAdapter extends ShowableItemsAdapter {
	/**
	 * Holds the add-content worker for album thumbnails; the superclass receives the other worker.
	 */
	protected ImageWorker mImageWorker;

	public AddContentAlbumsAdapter(Context context, ShowableItemsContainer itemsContainer, AddContentManager.LicenseSummary licenseSummary,
								   ImageWorker addContentWorker, ImageWorker imageWorker) {
		super(context, itemsContainer, licenseSummary, imageWorker);
		mImageWorker = addContentWorker;
	}

	@Override
	public AddContentManager.SampleFetchingUtility fetchItems(final int offset, Boolean achAll) {
		// achAll is ignored; only the offset shapes the request.
		return new AddContentManager.SampleFetchingUtility(createFetchingCallable(offset));
	}

	protected AddContentManager.SampleFetchingCallable createFetchingCallable(final int offset) {
		return new AddContentManager.SampleFetchingCallable() {

			@Override
			public ArrayList<Showable> fetchItems() {
				return AddContentManager.getInstance().displayContent(offset, "choir", itemsContainer.getLicenseSummary().parent_entity_id);
			}

			@Override
			public void postItems(ArrayList<Showable> result) {
				// The flag is cleared before onFetchCompleted, so anything it rebinds already sees
				// the idle state.
				setLoading(false);
				onFetchCompleted(result);
			}
		};
	}

	@Override
	protected void bindItemToView(Showable item, Showable prevItem, BaseViewHolder baseHolder) {
		// Any item that is not a SampleAlbum becomes null here and is drawn as the "More" row
		// below.
		AddContentManager.SampleAlbum sampleAlbum = item instanceof AddContentManager.SampleAlbum ? (AddContentManager.SampleAlbum) item : null;

		//inherited type-cast might be refused by compiler, need additional variable
		ViewHolder holder = baseHolder instanceof ViewHolder ? (ViewHolder) baseHolder : null;
		// A holder of another type is left untouched.
		if (holder == null) return;

		if (holder.imgAdvertisement != null) {
			holder.imgAdvertisement.setVisibility(View.GONE);
		}

		if (sampleAlbum != null) {
			holder.rlFrame.setVisibility(View.VISIBLE);
			holder.rlBack.setVisibility(View.GONE);

			holder.title.setText(sampleAlbum.getName());
			// The timestamp is in seconds and multiplied into milliseconds, e.g. 1,500,000,000
			// becomes 1,500,000,000,000; the long literal keeps this in long arithmetic.
			holder.itemDateTime.setText(sdf.format(new Date(sampleAlbum.getTimestamp() * 1000L)));

			holder.subtitle1.setText(sampleAlbum.getArtistName());
			holder.subtitle2.setText(GuiUtil.makeTimeString(context, sampleAlbum.getDuration()));

			if (holder.butRedeem != null) {
				holder.butRedeem.setVisibility(View.GONE);
			}

			// The owned badge shows only when the album id is already in the inventory.
			if (AddContentManager.getInstance().isCurrentlyInInv(sampleAlbum.getId())) {
				holder.butOwned.setVisibility(View.VISIBLE);
			}
			else {
				holder.butOwned.setVisibility(View.GONE);
			}

			if (holder.id != sampleAlbum.getId()) {//reload the image only when the item changed
				// The placeholder is set first so a recycled row does not keep the previous
				// album's art while the new one loads.
				holder.imgAlbum.setImageDrawable(context.getResources().getDrawable(R.drawable.thumb_small), true);
				holder.imgAlbum.setAlbumId(sampleAlbum.getId(), mImageWorker);
			}
		}

		else {
			//"More" item
			holder.rlFrame.setVisibility(View.GONE);
			holder.rlBack.setVisibility(View.VISIBLE);
			// The spinner and the label both follow the loading flag, so the row switches between
			// its progress and idle texts.
			holder.prgrLoading.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
			holder.txtLoading.setText(context.getString(isLoading() ? R.string.btn_more_content_progress : R.string.btn_more_content));
		}
	}

	@Override
	protected int getLayoutIdToInflate(int type) {
		// Every view type uses the same layout.
		return R.layout.v3_addcontent_choir_listview_item;
	}

	@Override
	public String getAdapterTypeString() {
		return "choir";
	}
}
