/*
 * Shows one row per AppThemeManager.SubEntity, using the entry's title and name as the row title
 * and an image loaded through the supplied ImageWorker, with a fixed drawable when there is no
 * URL. The list is held by reference and a null list counts as empty. getView inflates the row
 * layout only when there is no view to recycle, caches the child views in a ViewHolder stored as
 * the tag, and reuses them on later calls.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class PastorsListAdapter extends BaseAdapter {

    /**
     * Held by reference; may be null, in which case the adapter reports zero rows.
     */
    private ArrayList<AppThemeManager.SubEntity> subEntities;
    private Context context;
    private ImageWorker imageWorker;

    public PastorsListAdapter(ArrayList<AppThemeManager.SubEntity> subEntities, Context context, ImageWorker imageWorker) {
        this.subEntities = subEntities;
        this.context = context;
        this.imageWorker = imageWorker;
    }

    @Override
    public int getCount() {
        return subEntities != null ? subEntities.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        // Positions at or past the end give null, which getView treats as "leave the row
        // unchanged".
        if (subEntities != null && position < subEntities.size()) {
            obj = subEntities.get(position);
        }

        return obj;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when the list changes.
        return position;
    }

    /**
     * Read from resources on every call; protected so a subclass can supply other colors.
     */
    protected int getTitleColor() {
        return context.getResources().getColor(R.color.title_color);
    }

    protected int getSubtitleColor() {
        return context.getResources().getColor(R.color.subtitle_color);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the row's root layout parameters come from the list
            // when it is added.
            v = vi.inflate(R.layout.v3_pastors_list_view_item, null);
            holder = new ViewHolder();
            holder.rlFrame = (RelativeLayout) v.findViewById(R.id.rl_front);
            holder.flImageZone = (FrameLayout) v.findViewById(R.id.frameImage);
            holder.imgAdvertisement = (ImageView) v
                    .findViewById(R.id.home_list_view_ad);
            holder.imgIcon = (RemoteSourceImageView) v.findViewById(R.id.rowIcon);
            holder.title = (TextView) v.findViewById(R.id.home_grid_title);
            holder.subtitle1 = (TextView) v
                    .findViewById(R.id.home_grid_subtitle1);
            holder.subtitle2 = (TextView) v
                    .findViewById(R.id.home_grid_subtitle2);
            holder.subtitle_right = (TextView) v
                    .findViewById(R.id.home_grid_subtitle_right);
            holder.progressWheel = (ProgressWheel) v
                    .findViewById(R.id.caching_prgrBarWheel);
            holder.imgStatusIcon = (ImageView) v
                    .findViewById(R.id.track_status_icon);
            holder.imgPlayMarker = (ImageView) v.findViewById(R.id.play_marker);
            holder.imgDragHandle = (ImageView) v.findViewById(R.id.drag_handle);
            holder.imgRemoveItem = (ImageView) v
                    .findViewById(R.id.remove_button);
            View previewButton = v.findViewById(R.id.preview_button);
            if (previewButton != null) {
                previewButton.setVisibility(View.GONE);
            }// nu e nevoie nicaieri la acel item
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        AppThemeManager.SubEntity aItem = (AppThemeManager.SubEntity) getItem(position);
        // For a null item the recycled row keeps whatever it showed before.
        if (aItem != null) {
            holder.title.setTextColor(getTitleColor());
            holder.subtitle2.setTextColor(getSubtitleColor());

            // Title "X" and name "Y" give "X Y". A null field appears as the text "null".
            holder.title.setText(aItem.title + " " + aItem.name);

            // subtitle2 is cleared and then made visible, so it always shows as an empty line.
            holder.subtitle2.setText("");
            // The icon view is optional in the layout. Without a URL the fallback drawable
            // replaces any image left from a recycled row.
            if (holder.imgIcon != null) {
               if (aItem.imageUrl != null) {
                   imageWorker.loadImage (aItem.imageUrl, holder.imgIcon);
               }
                else
                   holder.imgIcon.setImageResource(R.drawable.img_fromthe);
            }
            holder.subtitle2.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Holds the row's child views, looked up once per inflated row. This adapter fills every view
     * field but never assigns index.
     */
    public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder {
        public int index;

        public TextView title;
        public TextView subtitle1;
        public TextView subtitle2;
        public TextView subtitle_right;

        public RelativeLayout rlFrame;

        public ImageView imgAdvertisement;
        public FrameLayout flImageZone;

        public RemoteSourceImageView imgIcon;
        public ImageView imgStatusIcon;
        public ProgressWheel progressWheel;
        public ImageView imgPlayMarker;
        public ImageView imgDragHandle;
        public ImageView imgRemoveItem;
    }
}
