/*
 * Tests the Calendar section against the stub server's event feed. The list is read as rows of
 * date headers, event titles and a trailing load-more row. The first test loads later events by
 * tapping that row, loads earlier ones by a pull to refresh, and then opens an event's page. The
 * second test adds an event to the device calendar, first with no app to take it and then with
 * one, and expects the add button to be hidden on an earlier event. Event times are compared as
 * whole hours in UTC, counted in days from today.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.managers.CalendarManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The church's events from the calendar feed, and an event added to the device's calendar. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenCalendarFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /** The rows of the list: "#" for a date's header, the event's title, "more" for the row that loads more. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A missing adapter gives an empty list, so waits can poll before the data has arrived.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The load-more row's item is null, which is why taps elsewhere match it on null.
            rows.add(item instanceof CalendarManager.CalendarSection ? "#" : item == null ? "more"
                    : ((CalendarManager.CalendarDate) item).getName());
        }
        return rows;
    }

    private static ListView openCalendar(MainActivity main) {
        ListView list = (ListView) TestApp.openSection(main, "Calendar").getView().findViewById(R.id.list_view);
        TestApp.waitFor("the events of the coming weeks", () -> rows(list).contains("Sunday Service"));
        return list;
    }

    private static void pullToRefresh(ListView list) {
        // SwipeRefreshLayout has no public way to fire its listener, so its private mListener is
        // read reflectively and called the way a pull would call it.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Index 1 is the first row after a header, so Sunday Service in that spot means the
        // earlier events now lead the list.
        TestApp.waitFor("the earlier events", () -> rows(list).indexOf("Sunday Service") == 1);
    }

    private static CalendarManager.CalendarDate tapEvent(MainActivity main, ListView list, int row) {
        CalendarManager.CalendarDate event = (CalendarManager.CalendarDate) list.getAdapter().getItem(row);
        // Matching by identity picks this exact event even when another row shares its title.
        TestApp.tapRow(list, item -> item == event);
        TestApp.waitFor("the event's page", () -> TestApp.content(main) instanceof CalendarEventDetailsFragment
                && TestApp.content(main).isResumed());
        return event;
    }

    private static long utc(int days, int hour) {
        // Gives the start of the given hour, the given number of days after today's local date,
        // read as UTC; utc(7, 10) is 10:00 UTC one week on.
        return LocalDate.now().plusDays(days).atTime(hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @Test
    public void eventsOfTheComingWeeksThenLaterAndEarlierOnes() {
        MainActivity main = TestApp.returningUser();
        ListView list = openCalendar(main);
        assertEquals("Calendar", main.getTitle().toString());
        assertEquals(Arrays.asList("#", "Choir Rehearsal", "#", "Bible Study", "#", "Sunday Service", "more"), rows(list));

        TestApp.tapRow(list, item -> item == null);
        TestApp.waitFor("the later events", () -> rows(list).contains("Church Picnic"));
        pullToRefresh(list);
        // Earlier events come first and later ones last, so row 11 below is the Church Picnic.
        assertEquals(Arrays.asList("#", "Sunday Service", "#", "Bible Study", "#", "Choir Rehearsal", "#", "Bible Study",
                "#", "Sunday Service", "#", "Church Picnic", "more"), rows(list));

        CalendarManager.CalendarDate picnic = tapEvent(main, list, 11);
        assertEquals(utc(45, 9), picnic.start);
        // The event page's title is its start date in US English: the weekday, the month name and
        // a two-digit day.
        assertEquals(new SimpleDateFormat("EEEE MMMM dd", Locale.US).format(new Date(picnic.start)), main.getTitle().toString());
        assertEquals("Church Picnic", ((TextView) TestApp.content(main).getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void eventToComeGoesToTheDeviceCalendarWhenThereIsOne() {
        MainActivity main = TestApp.returningUser();
        ListView list = openCalendar(main);
        // Row 5 of the first list is Sunday Service, after three header rows and two event rows.
        tapEvent(main, list, 5);
        View page = TestApp.content(main).getView();
        assertEquals("Worship and preaching.", ((TextView) page.findViewById(R.id.description)).getText().toString());
        assertEquals("Location: Main hall", ((TextView) page.findViewById(R.id.extraDescription)).getText().toString());
        View add = page.findViewById(R.id.calendar_add_event_button);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        // With nothing to take the insert intent, a toast explains that no calendar app is
        // available.
        assertEquals(main.getString(R.string.failed_to_add_calendar_event_no_app), ShadowToast.getTextOfLatestToast());
        TestApp.installHandler(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI));
        add.performClick();
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Sunday Service", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(utc(7, 10), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The event runs from 10:00 to 11:30 UTC, so its end is utc(7, 11) plus 30 minutes in
        // milliseconds.
        assertEquals(utc(7, 11) + 30 * 60000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        main.onBackPressed();
        TestApp.waitFor("the calendar again", () -> TestApp.content(main) instanceof HomeScreenCalendarFragment);
        ListView again = (ListView) TestApp.content(main).getView().findViewById(R.id.list_view);
        pullToRefresh(again);
        // After the refresh, row 1 is the earlier Sunday Service, whose page must not offer the
        // add button.
        tapEvent(main, again, 1);
        assertEquals(View.GONE, TestApp.content(main).getView().findViewById(R.id.calendar_add_event_button).getVisibility());
    }
}
