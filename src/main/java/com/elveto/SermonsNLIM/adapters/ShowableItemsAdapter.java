/*
 * Base for list adapters that show Showable items. Subclasses can override hooks to change the
 * layout, the holder type, which recycled views are reused, and extra binding. getView keeps
 * convertView only if acceptViewForType allows it; otherwise it inflates getLayoutIdToInflate,
 * looks up every known child id into a ViewHolder, and then leaves data binding to bindItemToView
 * from ShowableItemsBaseAdapter. Ad rows go through bindAdItemToView, which hides the normal row
 * parts and shows the ad image. Each getView checks the items container and binds nothing while
 * its fragment is detached.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheelPlayButton;

import java.text.SimpleDateFormat;

public abstract class ShowableItemsAdapter extends ShowableItemsBaseAdapter {

    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_SEPARATOR = 1;
    /**
     * Equals 2. getViewTypeCount returns 1 here, so a subclass that reports TYPE_SEPARATOR must
     * also raise that count, because Android requires view types below it.
     */
    protected static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    /**
     * Only set and read through setLoading and isLoading in this class.
     */
    protected boolean loading = false;
    protected AddContentManager.LicenseSummary licenseSummary;
    protected SimpleDateFormat sdf;
    /**
     * May be null, in which case bindAdItemToView does nothing.
     */
    protected ImageWorker mAdvImageWorker;

    public ShowableItemsAdapter(Context context, ShowableItemsContainer pcs,
                                AddContentManager.LicenseSummary licenseSummary, ImageWorker advImageWorker) {

        this.context = context;
        this.itemsContainer = pcs;
        this.licenseSummary = licenseSummary;
        // The date pattern comes from a string resource and uses the default locale.
        sdf = new SimpleDateFormat(context.getString(R.string.add_content_sermon_timestamp));
        mAdvImageWorker = advImageWorker;
    }

    public AddContentManager.LicenseSummary getLicenseSummary() {
        return licenseSummary;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    protected ViewHolder instantiateViewHolder(int type) {
        return new ViewHolder();
    }

    protected int getLayoutIdToInflate(int type) {
        return R.layout.v3_home_list_view_item;
    }

    /**
     * By default any recycled view is reused. Subclasses with several layouts can return false to
     * force a fresh inflate.
     */
    protected boolean acceptViewForType(View view, int type) {
        return true;
    }

    /**
     * Hook called once per inflated row, after the lookups and before the holder is tagged.
     */
    protected void bindToViewHolder(View v, ViewHolder holder) {

    }

    public abstract String getAdapterTypeString();

    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        final int rowType = getItemViewType(position);
        if (v != null && !acceptViewForType(v, rowType)) {
            v = null;
        }

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(getLayoutIdToInflate(rowType), null);
            holder = instantiateViewHolder(rowType);
            // Lookups return null for ids a subclass layout lacks, so code reading these fields
            // must allow for null.
            holder.rlFrame = (RelativeLayout) v.findViewById(R.id.rl_front);
            holder.rlBack = (RelativeLayout) v.findViewById(R.id.rl_back);
            holder.flImageZone = (FrameLayout) v.findViewById(R.id.frameImage);
            holder.imgAdvertisement = (ImageView) v.findViewById(R.id.home_list_view_ad);
            holder.playFrame = (ViewGroup) v.findViewById(R.id.play_frame);
            holder.ivDividerLine = (ImageView) v.findViewById(R.id.divider_line);
            holder.ivTimeDividerLine = (ImageView) v.findViewById(R.id.time_divider_line);
            holder.imgIcon = (RemoteSourceImageView) v.findViewById(R.id.rowIcon);
            holder.title = (TextView) v.findViewById(R.id.home_grid_title);
            holder.subtitle1 = (TextView) v.findViewById(R.id.home_grid_subtitle1);
            holder.subtitle2 = (TextView) v.findViewById(R.id.home_grid_subtitle2);
            holder.subtitle_right = (TextView) v.findViewById(R.id.home_grid_subtitle_right);
            holder.prgrPlaybackLoading = (ProgressBar) v.findViewById(R.id.progressbar_loading_track);
            holder.pwPlayButton = (ProgressWheelPlayButton) v.findViewById(R.id.progress_wheel_play_button);
            holder.butRedeem = (Button) v.findViewById(R.id.redeem_button);
            holder.butOwned = (Button) v.findViewById(R.id.owned_content);
            holder.prgrLoading = (ProgressBar) v.findViewById(R.id.progress_more_items);
            holder.txtLoading = (TextView) v.findViewById(R.id.btn_more_items);
            holder.itemDateTime = (TextView) v.findViewById(R.id.item_date_time);
            holder.imgPlayOrPause = (ImageView) v.findViewById(R.id.play_button);
            holder.imgAlbum = (RemoteSourceImageView) v.findViewById(R.id.album);
            holder.itemStart  = (TextView) v.findViewById(R.id.time_start);
            holder.itemEnd  = (TextView) v.findViewById(R.id.time_end);
            bindToViewHolder(v, holder);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Set before the detached check, so the holder's position is current even when binding is
        // skipped.
        holder.index = position;
        // A detached container leaves the row unbound, possibly still showing content from its
        // previous use.
        if (!itemsContainer.isAdded()) {
            // dont update views if fragment is detached
            return v;
        }
        Showable itemableObject = bindItemToView(position, holder);
        // The id is 0 when bindItemToView returned nothing.
        holder.id = itemableObject != null ? itemableObject
                .getId() : 0;

        return v;
    }

    @Override
    public void bindAdItemToView(Advertisement adv, final BaseViewHolder holder) {
        // Returns without change when there is no ad worker, when the holder is of another type,
        // or when any of the three views it toggles is missing.
        if (mAdvImageWorker == null) {
            return;
        }
        if (!(holder instanceof ViewHolder)) {
            return;
        }
        ViewHolder mainViewHolder = (ViewHolder) holder;
        if (mainViewHolder.rlFrame == null || mainViewHolder.rlBack == null || mainViewHolder.imgAdvertisement == null) {
            return;
        }

        // Both row faces are hidden so that only the ad image is shown.
        mainViewHolder.rlFrame.setVisibility(View.GONE);
        mainViewHolder.rlBack.setVisibility(View.GONE);
        mainViewHolder.imgAdvertisement.setVisibility(View.VISIBLE);
        applyAdPlacementInfoToView(adv, mainViewHolder.imgAdvertisement, mAdvImageWorker, mainViewHolder);
    }

    public void setLoading(boolean bLoading) {
        loading = bLoading;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Empty hook; subclasses override it.
     */
    public void updateActiveItem() {
    }


    public static class ViewHolder extends ShowableItemsBaseAdapter.BaseViewHolder {
        public int index;
        public long id;

        public TextView title;
        public TextView subtitle1;
        public TextView subtitle2;
        public TextView subtitle_right;
        public RemoteSourceImageView imgIcon;
        public RelativeLayout rlFrame;
        public RelativeLayout rlBack;
        public ViewGroup playFrame;
        public ImageView imgAdvertisement;
        public FrameLayout flImageZone;
        public ImageView ivDividerLine;
        public ImageView ivTimeDividerLine;

        public Button butRedeem;
        public Button butOwned;

        public ProgressBar prgrPlaybackLoading;
        public ProgressWheelPlayButton pwPlayButton;
        public ProgressBar prgrLoading;
        public TextView txtLoading;
        public TextView itemDateTime;

        /**
         * Starts at -1 for each new holder.
         */
        public int version = -1;

        public ImageView imgPlayOrPause;
        public RemoteSourceImageView imgAlbum;

        public TextView itemStart;
        public TextView itemEnd;
    }
}
