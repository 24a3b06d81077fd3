/*
 * Shows an artist's albums as gallery cells, and each cell is one of three kinds. When itemsOffset
 * is positive, position 0 is an "all songs" header. When ads are allowed, every adsInterval-th
 * position is an ad slot. Every other position is an album cover with a caching status shown as
 * either a saved icon or a progress wheel. Views are recycled through a ViewHolder kept in each
 * view's tag, and the holder's id lets a cover be skipped when it already shows that album. Album
 * art loads through imageWorker and ad art through advImageWorker.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.ContentsListViewFragment;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.AlbumDisplay;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.views.RemoteSourceImageView;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

public class AlbumsOfArtistGalleryAdapter extends ContentsListViewFragment.ContentsListAdapter
{
    private static final String TAG = "AlbumsOfArtistGalleryAdapter";

    /**
     * Loads album covers into the cell's RemoteSourceImageView.
     */
    protected ImageWorker imageWorker;
    /**
     * Used only for ad slots and handed on to applyAdPlacementInfoToView.
     */
    protected ImageWorker advImageWorker;

    /**
     * Starts at 0, so the first cell shows the selector until setIndexSelected changes it.
     */
    protected int indexSelected = 0;

    public AlbumsOfArtistGalleryAdapter(Context ctx, InventoryFetcher fetcher, ImageWorker imageWorker,
            ImageWorker advImageWorker)
    {
        // These fill the inherited context and inventoryFetcher fields. getView uses them to
        // inflate cells and to look up the ad interval for the fetcher's zone.
        context = ctx;
        inventoryFetcher = fetcher;
        this.imageWorker = imageWorker;
        this.advImageWorker = advImageWorker;
    }

    public void setIndexSelected(int indexSelected)
    {
        // Only stores the index, and cells pick it up the next time getView binds them.
        this.indexSelected = indexSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;

        // A recycled view keeps whatever visibility and image its last position left behind.
        // Because of that, each branch below sets the state of every indicator it uses explicitly.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.v3_contents_album_of_artist, null);
            ViewHolder holder = new ViewHolder();

            holder.album = (RemoteSourceImageView) vi.findViewById(R.id.album);
            holder.progressWheel = (ProgressWheel) vi.findViewById(R.id.caching_prgrBarWheel);
            holder.imgStatusIcon = (ImageView) vi.findViewById(R.id.album_status_icon);
            holder.txtAllSongsTitle = (TextView) vi.findViewById(R.id.allsongs_title);
            holder.imgSelector = (ImageView) vi.findViewById(R.id.selector);

            vi.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) vi.getTag();

        holder.imgSelector.setVisibility(position == indexSelected ? View.VISIBLE : View.GONE);

        // With an offset, position 0 is reserved for the "all songs" header rather than an album.
        // Resetting id to 0 forces the next album bound to this recycled view to reload its cover.
        if (position == 0 && itemsOffset > 0)
        {
            holder.album.setImageDrawable(context.getResources().getDrawable(R.drawable.album_of_artist_background), true);
            holder.imgStatusIcon.setVisibility(View.GONE);
            holder.progressWheel.setVisibility(View.GONE);
            holder.txtAllSongsTitle.setVisibility(View.VISIBLE);
            holder.id = 0;
        } else
        {
            holder.txtAllSongsTitle.setVisibility(View.GONE);
            // Stays at -1 when ads are not allowed, and any value of zero or below turns ad slots
            // off.
            int adsInterval = -1;
            if (isAdsAppearanceAllowed())
            {
                adsInterval = Configuration.getAdNumberByZone(inventoryFetcher.getZoneName());
            }
            // A position is an ad slot when its 1-based number is a multiple of the interval. With
            // an interval of 5, positions 4, 9 and 14 become ads and every other position shows an
            // album.
            if (adsInterval <= 0 || ((position + 1) % adsInterval != 0))
            {
                // getArrayListIndex turns the adapter position into an index in the backing item
                // list.
                Itemable item = (Itemable) getItem(getArrayListIndex(position));

                if (item instanceof AlbumDisplay)
                {
                    AlbumDisplay album = (AlbumDisplay) item;

                    // If the recycled holder already shows this album, the cover is not requested
                    // again.
                    if (holder.id != album.getPrimaryId())
                    {
                        holder.album.setVisibility(View.VISIBLE);
                        holder.album.setAlbumId(album.getPrimaryId(), imageWorker);
                    }

                    int max = album.getTotalCount();
                    int syncing = album.getSyncingCount();
                    int cached = album.getCachedCount();
                    int locked = album.getLockedCount();

                    // When no track is syncing, cached or locked, both indicators are hidden.
                    if (syncing + cached + locked > 0)
                    {
                        // Every track is either cached or locked, so the album counts as saved.
                        if (max == (cached + locked))
                        {
                            holder.progressWheel.setVisibility(View.GONE);
                            holder.imgStatusIcon.setVisibility(View.VISIBLE);
                            holder.imgStatusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.saved));
                        } else
                        {
                            holder.imgStatusIcon.setVisibility(View.GONE);
                            holder.progressWheel.setVisibility(View.VISIBLE);
                            // Progress is in degrees, from 0 to 360. For example, with 10 tracks
                            // of which 3 are cached and 1 is locked, 360 * 4 / 10 gives 144, and
                            // min caps the value if the counts ever exceed the total.
                            int progress = 360 * (cached + locked) / max;
                            progress = Math.min(progress, 360);
                            holder.progressWheel.setProgress(progress);
                        }
                    } else
                    {

                        holder.imgStatusIcon.setVisibility(View.GONE);
                        holder.progressWheel.setVisibility(View.GONE);
                    }

                    // Records the shown album so the check above can skip reloading it next time.
                    holder.id = album.getPrimaryId();
                }
            } else
            {
                // Registers this position in the inherited indexToPlacement map with no placement
                // attached.
                indexToPlacement.put(position, null);

                // ADS
                Advertisement ad = null;
                // Clears the album id so the view's next album binding reloads its cover.
                holder.id = 0;
                bindAdItemToView(ad, holder);
            }
        }

        return vi;
    }

    protected void bindAdItemToView(Advertisement item, ViewHolder holder)
    {
        // Hands the ad to the inherited placement logic, targeting the cell's cover view and using
        // the ad image worker.
        this.applyAdPlacementInfoToView(item, holder.album, advImageWorker, holder);
    }

    /**
     * Holds the cell's views, plus the primary id of the album currently shown, which is 0 for the
     * header or an ad.
     */
    public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder
    {
        public RemoteSourceImageView album;
        public ImageView imgStatusIcon;
        public ProgressWheel progressWheel;
        public TextView txtAllSongsTitle;
        public ImageView imgSelector;
        public long id;
    }

    @Override
    public ArrayList<Itemable> getAllItems()
    {
        // Returns the inherited items list itself, so callers work on the adapter's own data.
        return items;
    }
}
