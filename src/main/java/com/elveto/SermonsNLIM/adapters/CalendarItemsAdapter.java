/*
 * Lists calendar entries with two row kinds: section headers for CalendarSection items, and timed
 * rows for everything else, including the loading footer. It does this by supplying the view-type,
 * layout, holder and binding hooks that ShowableItemsAdapter calls. Chunks are fetched through a
 * SampleFetchingUtility: the direction picks which CalendarManager calendar is read, and posting
 * clears the loading flag before the results reach onFetchCompleted. Binding greys out entries
 * that started before now and shows a divider where the list passes from past to upcoming entries.
 * One shared Calendar and SimpleDateFormat format every time, so binding must stay on a single
 * thread.
 */
package com.elveto.SermonsNLIM.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.CalendarManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarItemsAdapter extends ShowableItemsAdapter
{

    /**
     * The class of this holder is what marks a recycled view as a header in acceptViewForType.
     */
    public static class SectionViewHolder extends ShowableItemsAdapter.ViewHolder
    {
        public TextView titleSection;
    }

    /**
     * Built from a resource pattern with Locale.US, so the time format does not follow the device
     * language.
     */
    private SimpleDateFormat sdf;
    /**
     * Reused for every row. Its time zone is set to the device default in the constructor.
     */
    private Calendar calendar = Calendar.getInstance();

    public CalendarItemsAdapter(Context context, ShowableItemsContainer itemsContainer, AddContentManager.LicenseSummary licensedIndexEntry)

    {
        super(context, itemsContainer, licensedIndexEntry, null);

        calendar.setTimeZone(TimeZone.getDefault());
        sdf = new SimpleDateFormat(context.getString(R.string.calendar_item_time_format), Locale.US);
    }

    @Override
    public String getAdapterTypeString()
    {
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must cover both values that getItemViewType returns: 0 for rows and the footer, 1 for
        // section headers.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        int type = 0;
        Object item = getItem(position);

        // Only CalendarSection items get the header type, and any other object, including null,
        // gets type 0.
        if (item instanceof CalendarManager.CalendarSection)
        {
            type = 1;
        }

        return type;
    }

    @Override
    protected boolean acceptViewForType(View view, int type)
    {
        boolean accept = true;

        // A recycled view is accepted only if its holder kind matches the wanted type. This stops
        // a header layout from being bound as a timed row, and the reverse.
        if (type == 1)
        {
            if (!(view.getTag() instanceof SectionViewHolder))
            {
                accept = false;
            }
        } else
        {
            if (view.getTag() instanceof SectionViewHolder)
            {
                accept = false;
            }
        }

        return accept;
    }

    @Override
    protected int getLayoutIdToInflate(int type)
    {
        int layout;

        if (type == 1)
        {
            layout = R.layout.v3_calendar_header;
        } else
        {
            layout = R.layout.v3_calendar_listview_item;
        }

        return layout;
    }

    @Override
    protected ShowableItemsAdapter.ViewHolder instantiateViewHolder(int type)
    {
        ShowableItemsAdapter.ViewHolder holder;

        // The holder class chosen here must agree with acceptViewForType, which checks for
        // SectionViewHolder to tell the two kinds apart.
        if (type == 1)
        {
            holder = new SectionViewHolder();
        } else
        {
            holder = new ShowableItemsAdapter.ViewHolder();
        }

        return holder;
    }

    @Override
    protected void bindToViewHolder(View convertView, ShowableItemsAdapter.ViewHolder holder)
    {
        // Only header holders need an extra lookup here, for the section title view.
        if (holder instanceof SectionViewHolder)
        {
            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            sectionHolder.titleSection = (TextView) convertView.findViewById(R.id.section_title);
        }

    }

    @Override
    protected AddContentManager.SampleFetchingUtility fetchItems(int numberOfSamplesToLoad, final Boolean fetchDataBackwards)
    {
        AddContentManager.SampleFetchingUtility sfu = new AddContentManager.SampleFetchingUtility(new AddContentManager.SampleFetchingCallable()
        {
            @Override
            public ArrayList<Showable> fetchItems()
            {

                ArrayList<Showable> nextChunk;

                // A null direction reads the "current_direction" calendar, true reads "past", and
                // false reads "future".
                if (fetchDataBackwards == null)
                {
                    nextChunk = CalendarManager.getInstance().getCalendar("current_direction");
                } else
                {
                    if (fetchDataBackwards.booleanValue())
                    {
                        nextChunk = CalendarManager.getInstance().getCalendar("past");
                    } else
                    {
                        nextChunk = CalendarManager.getInstance().getCalendar("future");
                    }
                }

                return nextChunk;
            }

            @Override
            public void postItems(ArrayList<Showable> fetchedItems)
            {

                // The flag is cleared first, so any footer rebinding during onFetchCompleted shows
                // the idle "more content" text.
                setLoading(false);

                onFetchCompleted(fetchedItems);
            }
        });

        return sfu;
    }

    @Override
    protected void bindItemToView(Showable item, Showable previousItem, ShowableItemsBaseAdapter.BaseViewHolder holder)
    {
        // Anything that is not a CalendarDate, such as the footer position, falls through to the
        // loading branch at the end.
        CalendarManager.CalendarDate calDate = (item instanceof CalendarManager.CalendarDate) ? (CalendarManager.CalendarDate) item : null;
        CalendarManager.CalendarDate previousCalDate = (previousItem instanceof CalendarManager.CalendarDate) ? (CalendarManager.CalendarDate) previousItem : null;

        ShowableItemsAdapter.ViewHolder commonHolder = (holder instanceof ShowableItemsAdapter.ViewHolder) ? (ShowableItemsAdapter.ViewHolder) holder : null;
        // Holders of any other class are left unbound.
        if (commonHolder == null)
            return;

        SectionViewHolder sectionHolder = (holder instanceof SectionViewHolder) ? (SectionViewHolder) holder : null;

        if (calDate != null)
        {
            // rlFrame holds the entry's content and rlBack the loading footer. Only one of them is
            // visible at a time.
            if (commonHolder.rlFrame != null && commonHolder.rlBack != null)
            {
                commonHolder.rlFrame.setVisibility(View.VISIBLE);
                commonHolder.rlBack.setVisibility(View.GONE);
            }

            if (commonHolder.ivDividerLine != null)
                commonHolder.ivDividerLine.setVisibility(View.GONE);

            // Now is read at every bind, so an entry turns grey once its start passes and its row
            // is rebound.
            long now = new Date().getTime();

            boolean oldItem = calDate.start < now;

            if (previousCalDate != null)
            {
                // The divider appears only on the first entry at or after now that follows an
                // earlier one. For example, with now at 10:00, an entry starting at 11:00 after
                // one at 9:00 gets the divider, while two 11:00 entries in a row do not.
                if (previousCalDate.start < now && calDate.start >= now)
                {
                    if (commonHolder.ivDividerLine != null)
                        commonHolder.ivDividerLine.setVisibility(View.VISIBLE);
                }
            }

            // A section title reaches this branch only when the item is also a CalendarDate.
            // Titles are upper-cased, and a null name is passed through as null.
            if (item instanceof CalendarManager.CalendarSection)
            {

                String sectionTitle = calDate.getName();
                if (sectionTitle != null)
                {
                    sectionTitle = sectionTitle.toUpperCase();
                }

                if (sectionHolder != null)
                {
                    sectionHolder.titleSection.setText(sectionTitle);
                }
            } else
            {
                commonHolder.title.setText(calDate.getName());
                commonHolder.subtitle1.setText(calDate.getDescription());

                String itemStart;

                // Start and end each go through the shared calendar and format, so both use the
                // default time zone.
                calendar.setTimeInMillis(calDate.start);
                itemStart = sdf.format(calendar.getTime());
                commonHolder.itemStart.setText(itemStart);

                String itemEnd;

                calendar.setTimeInMillis(calDate.end);
                itemEnd = sdf.format(calendar.getTime());
                commonHolder.itemEnd.setText(itemEnd);

                // Past entries show every text and the time divider in the "old" color. Upcoming
                // entries use the start-time color for the start and the usual color for
                // everything else.
                commonHolder.itemStart.setTextColor(context.getResources().getColor(
                        oldItem ? R.color.calendar_old_item_color : R.color.calendar_start_time_color));
                commonHolder.itemEnd.setTextColor(context.getResources().getColor(
                        oldItem ? R.color.calendar_old_item_color : R.color.calendar_usual_item_color));
                commonHolder.title.setTextColor(context.getResources().getColor(
                        oldItem ? R.color.calendar_old_item_color : R.color.calendar_usual_item_color));
                commonHolder.subtitle1.setTextColor(context.getResources().getColor(
                        oldItem ? R.color.calendar_old_item_color : R.color.calendar_usual_item_color));
                commonHolder.ivTimeDividerLine.setImageDrawable(context.getResources().getDrawable(oldItem ? R.drawable.calendar_old_time_divider : R.drawable.calendar_time_divider_line));
            }
        } else
        {
            // The footer's spinner and label both follow isLoading, switching between the progress
            // text and the "more content" prompt.
            commonHolder.rlFrame.setVisibility(View.GONE);
            commonHolder.rlBack.setVisibility(View.VISIBLE);
            commonHolder.prgrLoading.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
            commonHolder.txtLoading.setText(context.getString(isLoading() ? R.string.btn_more_content_progress
                    : R.string.btn_more_content));
        }

    }
}
