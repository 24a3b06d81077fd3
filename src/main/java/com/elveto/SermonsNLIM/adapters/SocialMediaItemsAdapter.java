/*
 * Lists social media links with a name and an icon per row. Types 1 to 4 use bundled drawables,
 * type 5 downloads its icon from a URL through an ImageUrlDownloadWorker, and any other type
 * leaves the icon empty. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class SocialMediaItemsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<AppThemeManager.SocialMediaItem> socialMediaItems;
    private Context context;
    private ImageUrlDownloadWorker mSocialIconWorker;

    /**
     * Constructor
     */
    public SocialMediaItemsAdapter(Context context, ArrayList<AppThemeManager.SocialMediaItem> items) {

        super();

        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.socialMediaItems = items;

        // One worker per adapter, given CacheManager's context-menu album art cache as its bitmap
        // cache.
        this.mSocialIconWorker = new ImageUrlDownloadWorker(context);

        this.mSocialIconWorker.addBitmapCache(CacheManager.getInstance().getContextMenuAlbumArtCache());
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return (socialMediaItems != null ? socialMediaItems.size() : 0);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // The list is used as given, so an out-of-range position throws from ArrayList.get.
        return (socialMediaItems != null ? socialMediaItems.get(position) : null);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the list changes.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder = null;

        if (v == null) {
            // A new holder is made only for freshly inflated views; the view is inflated without a
            // parent.
            v = layoutInflater .inflate(R.layout.v3_socialmedia_item, null);

            holder = new SocialMediaItemsAdapter.ViewHolder();
            holder.icon = (ImageView)v.findViewById(R.id.rowIcon);
            holder.name = (TextView)v.findViewById(R.id.mediumText);

            v.setTag(holder);
        }

        // Recycled views already carry their holder in the tag, so both paths read it from there.
        holder = (ViewHolder)v.getTag();

        AppThemeManager.SocialMediaItem item = ((AppThemeManager.SocialMediaItem)getItem(position));

        if (item != null) {

            holder.name.setText(item.name);

            // Clearing first keeps a recycled row from showing the previous row's icon when its
            // type sets none.
            holder.icon.setImageDrawable(null);
            switch (item.typeId) {

                case 1:
                    holder.icon.setImageResource(R.drawable.nav_icon_social_fb_off);
                    break;

                case 2:
                    holder.icon.setImageResource(R.drawable.nav_icon_social_tw_off);
                    break;

                case 3:
                    holder.icon.setImageResource(R.drawable.nav_icon_social_ig_off);
                    break;

                case 4:
                    holder.icon.setImageResource(R.drawable.nav_icon_social_gp_off);
                    break;

                case 5:
                    // With no URL the icon stays cleared.
                    if (item.icon_url != null && !TextUtils.isEmpty(item.icon_url)) {

                        mSocialIconWorker.loadImage(item.icon_url, holder.icon);
                    }
                    break;
            }
        }

        return v;
    }

    /**
     * Social media item view holder
     */
    public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder {
        /**
         * This holder extends the base holder from InventoryItemsBaseAdapter, not the one in
         * ShowableItemsBaseAdapter.
         */
        public ImageView icon;
        public TextView name;
    }
}
