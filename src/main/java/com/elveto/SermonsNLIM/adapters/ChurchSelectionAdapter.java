/*
 * Lists license summaries, one row per church. Each row shows the parent entity's name, a credit
 * count with a singular or plural label, and a colored background image. The constructor chooses
 * the label strings and color once from the type: "choir" selects the choir resources, and any
 * other value, including null, selects the sermon resources. The first row's name is wrapped in a
 * "primary" format string.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;

import java.util.ArrayList;

public class ChurchSelectionAdapter extends BaseAdapter
{

    private ArrayList<AddContentManager.LicenseSummary> summaries;
    private String type;
    private Context context;
    /**
     * Index 0 is the general title and index 1 is the single-credit title.
     */
    private int stringIds[];
    private int colorId;

    public ChurchSelectionAdapter(Context context, ArrayList<AddContentManager.LicenseSummary> summaries, String type)
    {
        this.context = context;
        this.summaries = summaries;
        this.type = type;
        // Writing the comparison this way round means a null type simply falls to the sermon
        // resources.
        if ("choir".equals(this.type))
        {
            this.stringIds = new int[] { R.string.credits_choirs_title, R.string.credits_choirs_single_title };
            this.colorId = R.color.credits_choir_color;
        } else
        {
            this.stringIds = new int[] { R.string.credits_sermons_title, R.string.credits_sermons_single_title };
            this.colorId = R.color.credits_sermon_color;

        }
    }

    @Override
    public int getCount()
    {
        // A null list shows no rows.
        return summaries != null ? summaries.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Positions at or past the end of the list give null, and getView then leaves that row's
        // views untouched.
        return summaries.size() > position ? summaries.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.v3_churchselection_listview_item, null);
            ViewHolder holder = new ViewHolder();

            holder.name = (TextView) vi.findViewById(R.id.church_name);
            holder.creditName = (TextView) vi.findViewById(R.id.name);
            holder.creditValue = (TextView) vi.findViewById(R.id.value);
            holder.creditBackgroundImage = (ImageView) vi.findViewById(R.id.image);

            vi.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) vi.getTag();

        Object item = getItem(position);

        if (item instanceof AddContentManager.LicenseSummary)
        {
            AddContentManager.LicenseSummary summary = (AddContentManager.LicenseSummary) item;
            // The first summary is shown as the primary church by putting its name into the marker
            // format string.
            if (position == 0)
            {
                holder.name.setText(String.format(context.getString(R.string.church_selection_primary_marker), summary.parent_entity_name));
            } else
            {
                holder.name.setText(summary.parent_entity_name);
            }
            // A count of exactly 1 uses the single title, and any other count, such as 0 or 3,
            // uses the general title.
            holder.creditName.setText(context.getString(summary.count == 1 ? stringIds[1] : stringIds[0]));
            holder.creditValue.setText(String.valueOf(summary.count));
            // Every row gets the same color, fixed at construction time by the type.
            holder.creditBackgroundImage.setBackgroundColor(this.context.getResources().getColor(this.colorId));
        }

        return vi;
    }

    private static class ViewHolder
    {
        public TextView name;
        public TextView creditName;
        public TextView creditValue;
        public ImageView creditBackgroundImage;
    }
}
