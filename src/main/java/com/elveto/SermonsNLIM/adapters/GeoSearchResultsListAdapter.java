/*
 * Lists geo search results as radio rows, each showing the church name, its address fields joined
 * by spaces, and a distance formatted from a resource string. At most one row is checked at a
 * time: indexSelected marks it, and setting the same index again clears the selection. Item ids
 * are the entries' relatedEntityId, or -1 when there is no entry.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class GeoSearchResultsListAdapter extends BaseAdapter
{

    private ArrayList<GeoSearchManager.GeoSearchResultEntry> entries;
    private Context context;

    /**
     * -1 means no row is selected.
     */
    private int indexSelected = -1;

    public GeoSearchResultsListAdapter(ArrayList<GeoSearchManager.GeoSearchResultEntry> entries, Context context)
    {

        // SET WORKING REFERENCES
        this.entries = entries;
        this.context = context;

    }

    @Override
    public int getCount()
    {

        return this.entries != null ? this.entries.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {

        // Returns null for a null list or for a position at or past the end.
        return this.entries != null && position < this.entries.size() ? this.entries.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {

        // Uses the result's related entity id as the row id, and -1 when there is no entry.
        return this.entries != null && position < this.entries.size() ? this.entries.get(position).relatedEntityId : -1L;
    }

    protected int getTitleColor()
    {
        return context.getResources().getColor(R.color.title_color);
    }

    protected int getSubtitleColor()
    {
        return context.getResources().getColor(R.color.subtitle_color);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container)
    {

        View vi = convertView;

        if (convertView == null)
        {
            LayoutInflater vif = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = vif.inflate(R.layout.v3_geosearch_result_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.checkBox = (RadioButton) vi.findViewById(R.id.checkBoxLine);
            holder.churchName = (TextView) vi.findViewById(R.id.churchName);
            holder.churchAddress = (TextView) vi.findViewById(R.id.churchAddress);
            holder.churchDistance = (TextView) vi.findViewById(R.id.churchDistance);
            vi.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) vi.getTag();

        GeoSearchManager.GeoSearchResultEntry item = (GeoSearchManager.GeoSearchResultEntry) getItem(position);

        // If there is no entry, a recycled view keeps the text and check state of its previous
        // row.
        if (item != null)
        {
            holder.churchName.setText(item.name);
            holder.churchDistance.setText(String.format(context.getString(R.string.geo_search_result), item.distance));

            holder.churchAddress.setText(item.address1 + " " + item.address2 + " " + item.city + " " + item.state + " "
                    + item.zipcode + " " + item.country);

            // Every bound row sets its check state, so a recycled row that used to be selected is
            // unchecked here.
            holder.checkBox.setChecked(position == this.indexSelected ? true : false);
        }

        return vi;
    }

    public static class ViewHolder extends InventoryItemsBaseAdapter.BaseViewHolder
    {
        public RadioButton checkBox;
        public TextView churchName;
        public TextView churchAddress;
        public TextView churchDistance;
    }

    /**
     * Works as a toggle. If 2 is selected, setting 2 clears the selection to -1, while setting 3
     * moves it to 3. The list is not refreshed here.
     */
    public void setIndexSelected(int indexSelected)
    {
        if (this.indexSelected == indexSelected)
        {
            this.indexSelected = -1;
        } else
        {
            this.indexSelected = indexSelected;
        }
    }

    public int getIndexSelected()
    {
        return this.indexSelected;
    }
}
