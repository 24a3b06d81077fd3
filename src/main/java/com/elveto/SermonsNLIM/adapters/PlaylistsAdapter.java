/*
 * Lists the user's playlists, fetched from QueryManager, below a fixed first row for creating a
 * new playlist. The adapter registers itself as the InventoryFetcher, so InventoryItemsBaseAdapter
 * pulls its data through fetchItems. The item offset of 1 reserves position 0 for the create row.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.PlaylistDisplay;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryFetcher;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class PlaylistsAdapter extends InventoryItemsBaseAdapter implements InventoryFetcher {
    protected Context context;
    protected QueryManager queryManager;

    public PlaylistsAdapter(Context context) {
        this.context = context;
        this.inventoryFetcher = this;
        this.queryManager = QueryManager.getInstance();
        // Offset 1: position 0 is the create row, and positions from 1 onward are resolved through
        // getArrayListItem.
        setItemOffset(1);
    }

    public ArrayList<Itemable> fetchItems() {
        return queryManager.getListOfPlaylistDisplay();
    }

    public String getZoneName() {
        return null;
    }

    public int getNullItemsCount() {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.v3_playlists_popup_item, null);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions below the offset are the create row, which shows only a title, so the subtitle
        // is hidden.
        if (position < itemsOffset) {
            holder.title.setText(context.getResources().getString(R.string.create_new_playlist));
            holder.subtitle.setVisibility(View.GONE);
            return convertView;
        } else {
            Itemable item = (Itemable) getArrayListItem(position);
            // Items of any other type leave the recycled row's text unchanged.
            if (item instanceof PlaylistDisplay) {
                PlaylistDisplay playList = (PlaylistDisplay) item;
                holder.title.setText(playList.getName());
                holder.subtitle.setVisibility(View.VISIBLE);
                // A total count of 5 shows "5 " followed by the songs string.
                holder.subtitle.setText(playList.getTotalCount() + " " + context.getResources().getString(R.string.songs_text));
            }
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView title;
        public TextView subtitle;
    }
}
