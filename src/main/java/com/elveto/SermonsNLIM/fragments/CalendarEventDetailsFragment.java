/*
 * Shows the details of one calendar date passed as a parcelable argument and lets the user add it
 * to the device calendar. onActivityCreated binds the views, and onResume calls refreshContents,
 * which fills name, description, extra name/value lines and start and end times. Past events are
 * greyed and lose their add button. onResume then sets the screen title to the start day through
 * the attached activity. onAddEventToCalendar opens a calendar app through an insert intent, or an
 * edit intent below SDK 14, then reports an analytics event whether or not an app opened.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.CalendarManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarEventDetailsFragment extends Fragment
{
    //---------------------------------------------------------------------------------------
    private static final String TAG = "CalendarEventDetailsFragment";
    /**
     * Bundle key shared by newInstance and every reader of the argument.
     */
    protected static final String KEY_ITEM = "CONTENT_ITEM";
    //---------------------------------------------------------------------------------------
    protected OnInventoryItemViewClickListener listener;
    //---------------------------------------------------------------------------------------
    protected SimpleDateFormat timeFormat;
    /**
     * The US locale keeps weekday and month names in English whatever the device language.
     */
    protected SimpleDateFormat titleFormat = new SimpleDateFormat("EEEE MMMM dd", Locale.US);
    /**
     * One Calendar is reused for the title, start and end conversions, so each use sets its time
     * just before formatting.
     */
    private Calendar calendar = Calendar.getInstance();
    //---------------------------------------------------------------------------------------
    public CalendarEventDetailsFragment()
    {
        super();
        calendar.setTimeZone(TimeZone.getDefault());
    }
    //---------------------------------------------------------------------------------------
    public static CalendarEventDetailsFragment newInstance(CalendarManager.CalendarDate calendarDate)
    {
        Bundle args = new Bundle();
        args.putParcelable(KEY_ITEM, calendarDate);

        CalendarEventDetailsFragment instance = new CalendarEventDetailsFragment();
        instance.setArguments(args);

        return instance;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        return inflater.inflate(R.layout.v3_calendar_event_details, container, false);
    }
    //---------------------------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The hosting activity must implement OnInventoryItemViewClickListener; if it doesn't,
            // the cast failure is logged and listener stays null.
            listener = (OnInventoryItemViewClickListener) activity;
        }
        catch( ClassCastException e ) {

            e.printStackTrace();
            Logger.log( TAG, "onAttach", e );
        }
    }
    //---------------------------------------------------------------------------------------
    private TextView title;
    private TextView description;
    private TextView extra;
    private TextView timeStart;
    private TextView timeEnd;
    private ImageView ivTimeDividerLine;
    private TextView help;
    private Button butAddEvent;
    //---------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // All views are bound here, before onResume calls refreshContents, which writes to them.
        title = (TextView) getView().findViewById(R.id.title);
        description = (TextView) getView().findViewById(R.id.description);
        extra = (TextView) getView().findViewById(R.id.extraDescription);
        timeStart = (TextView) getView().findViewById(R.id.time_start);
        timeEnd = (TextView) getView().findViewById(R.id.time_end);
        ivTimeDividerLine = (ImageView) getView().findViewById(R.id.time_divider_line);
        help = (TextView) getView().findViewById(R.id.help);
        butAddEvent = (Button) getView().findViewById(R.id.calendar_add_event_button);

        butAddEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddEventToCalendar();
            }
        });
    }
    //---------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();

        // Contents are refreshed on each resume, so the past/upcoming styling follows the current
        // time.
        refreshContents();
        //---------------------------------------------------------
        CalendarManager.CalendarDate calendarDate = getArguments().getParcelable(KEY_ITEM);
        if( calendarDate == null )
            return;

        // Update other UI
        calendar.setTimeInMillis(calendarDate.start);
        // The title shows the start moment as weekday, month name and day.
        String dateStr = titleFormat.format( calendar.getTime() );
        listener.setTitle(dateStr);
    }
    //---------------------------------------------------------------------------------------
    protected void refreshContents()
    {
        // Skips the refresh when detached, since it needs the activity for strings and resources.
        if( !isAdded() )
            return;

        CalendarManager.CalendarDate calendarDate = getArguments().getParcelable(KEY_ITEM);
        if( calendarDate == null )
            return;

        Context context = getActivity();
        // Rebuilt on every refresh from a string resource, so the time pattern comes from the
        // app's resources.
        timeFormat = new SimpleDateFormat( context.getString(R.string.calendar_item_time_format), Locale.US );

        title.setText( calendarDate.getName() );

        if( TextUtils.isEmpty( calendarDate.getDescription() ) )
            description.setVisibility(View.GONE);
        else
        {
            description.setVisibility(View.VISIBLE);
            description.setText( calendarDate.getDescription() );
        }

        // The extras are cast unchecked to a list of maps; each map is read for its "name" and
        // "value" keys.
        ArrayList<HashMap<String, String > > extraList = (ArrayList) calendarDate.extra;
        if( extraList != null && !extraList.isEmpty() ) {
            extra.setVisibility(View.VISIBLE);

            StringBuilder extraBuilder = new StringBuilder();

            for( HashMap<String, String> extraItem : extraList ) {

                String keyStr = extraItem.get("name");
                String valStr = extraItem.get("value");

                // Entries with no name are dropped, a missing value becomes empty, and lines are
                // joined with newlines. For a list of {name Room, value 3} and {value 5}, only one
                // line is built, from Room and 3.
                if( TextUtils.isEmpty(keyStr) )
                    continue;

                if( valStr == null )
                    valStr = "";

                if( extraBuilder.length() > 0 )
                    extraBuilder.append("\n");

                String itemStr = String.format(context.getString(R.string.calendar_event_extra_entry_format), keyStr, valStr);
                extraBuilder.append(itemStr);
            }

            // If every entry lacked a name, the view stays visible with empty text.
            extra.setText(extraBuilder.toString());
        }
        else {
            extra.setVisibility(View.GONE);
        }

        calendar.setTimeInMillis(calendarDate.start);
        String startStr = timeFormat.format( calendar.getTime() );
        timeStart.setText(startStr);

        calendar.setTimeInMillis(calendarDate.end);
        String endStr = timeFormat.format( calendar.getTime() );
        timeEnd.setText(endStr);

        // Compare the time
        long nowMillis = new Date().getTime();
        // An event counts as passed as soon as it has started, so one that began a minute ago and
        // is still running gets the past styling.
        boolean isPassed = calendarDate.start < nowMillis;

        // Both flags only choose colors; the text style itself is not changed.
        boolean isStartItalic = isPassed;
        boolean isEndItalic = isPassed;

        timeStart.setTextColor( isStartItalic ?
        context.getResources().getColor(R.color.calendar_old_item_color) : context.getResources().getColor(R.color.calendar_start_time_color) );
        timeEnd.setTextColor( isEndItalic ? context.getResources().getColor(R.color.calendar_old_item_color) : context.getResources().getColor(R.color.calendar_usual_item_color) );

        ivTimeDividerLine.setImageDrawable(context.getResources().getDrawable(isPassed ? R.drawable.calendar_old_time_divider : R.drawable.calendar_time_divider_line));

        // Past events hide the help text and the add button; upcoming ones show both.
        help.setVisibility( isPassed ? View.GONE : View.VISIBLE );
        butAddEvent.setVisibility( !isPassed ? View.VISIBLE : View.GONE );
    }
    //---------------------------------------------------------------------------------------
    protected void onAddEventToCalendar() {

        CalendarManager.CalendarDate calendarDate = getArguments().getParcelable(KEY_ITEM);
        if( calendarDate == null )
            return;

        Context context = getActivity();
        //---------------------------------------------------------
        if( Build.VERSION.SDK_INT >= 14 ) {
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarDate.start)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarDate.end)
                    .putExtra(CalendarContract.Events.TITLE, calendarDate.getName() )
                    .putExtra(CalendarContract.Events.DESCRIPTION, calendarDate.getDescription());

            // Resolving first gives the user a specific message when no app handles the intent;
            // the catch still covers a failed launch.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            if( list != null && !list.isEmpty() ) {

                try {
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e) {

                    Logger.log( TAG, "Starting calendar app by intent", e);
                    ToastManager.getInstance().displayShortToastMessage( R.string.failed_to_add_calendar_event );
                }
            }
            else {
                ToastManager.getInstance().displayShortToastMessage( R.string.failed_to_add_calendar_event_no_app );
            }
        }
        else {
            // Fallback for older versions: an edit intent typed with the event item MIME type,
            // with the times under the dtstart and dtend keys.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.Events.TITLE, calendarDate.getName());
            intent.putExtra(CalendarContract.Events.DESCRIPTION, calendarDate.getDescription());
            intent.putExtra("dtstart", calendarDate.start);
            intent.putExtra("dtend", calendarDate.end);

            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            if( list != null && !list.isEmpty() ) {

                try {
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e) {

                    Logger.log( TAG, "Starting calendar app by intent", e);
                    ToastManager.getInstance().displayShortToastMessage( R.string.failed_to_add_calendar_event );
                }
            }
            else {
                ToastManager.getInstance().displayShortToastMessage( R.string.failed_to_add_calendar_event_no_app );
            }
        }
        //---------------------------------------------------------
        // Collect and report event analytics
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Needed so the quoted Z is true; without it the time would be in the device zone while
        // still marked Z.
        sdf.setTimeZone( TimeZone.getTimeZone("UTC") );

        String datetimeStr = sdf.format( new Date( calendarDate.start ) );

        HashMap<String, String> dataToReport = new HashMap<>();

        dataToReport.put("datetime", datetimeStr);
        dataToReport.put("event_name", calendarDate.getName() );


        // Reported after the launch attempt whatever its outcome, including when no calendar app
        // was found.
        EventManager.getInstance().reportEvent(
                new AppEvent("calendar_event", "app_action", dataToReport), true);
    }
    //---------------------------------------------------------------------------------------

}
