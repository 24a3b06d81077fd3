/*
 * Fetches calendar items from the "CalendarFeed.py" JSON-RPC service and caches them as one list.
 * Each item becomes a CalendarDate with times in UTC milliseconds, and a CalendarSection header is
 * inserted where the day changes. Only the first fetch starts at today's date. Later fetches
 * extend the cache forward from the day after the latest known end date, or backward from the day
 * before the earliest known start date, and the start/end fields widen to cover every range
 * returned. A failed fetch returns null and reports one of the two CalendarMessages through
 * BaseManager's handlers and broadcasts. Both item classes are Parcelable so they can travel in
 * intents.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.interfaces.Showable;
import com.elveto.playanywhere_backend_v3.managers.comm.CalendarFeedManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CalendarManager extends BaseManager {
    public static final String CURRENT_DIRECTION = "current_direction";
    public static final String FUTURE_DIRECTION = "future";
    public static final String PAST_DIRECTION = "past";
    public static final int TIME_UTC_DIVISOR = 1000;
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int.
	 */
	public static final int ONE_DAY = 24*60*60*1000;
	public static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	private static final String TAG = "CalendarManager";
	private static volatile CalendarManager mInstance;
    private ArrayList<Showable> calendar;
    private Date start;
    private Date end;

	/**
	 * The messages whose broadcast actions updateIntentFilter registers; calendarFetch sends both
	 * of them.
	 */
	public static final Pair<?, ?>[] MESSAGES = 
		{	
			CalendarMessages.MESSAGE_CALENDAR_READ_RESPONSE_ERROR,				
			CalendarMessages.MESSAGE_CALENDAR_READ_CONNECTION_ERROR 				
		};
	
	private CalendarManager() {
		
	}
	
	/**
	 * Double-checked locking on the volatile field. initialize runs before the instance is
	 * published, so no other thread can get an instance whose mContext is unset.
	 */
	public static CalendarManager getInstance() {
		if (mInstance == null) {
			synchronized (CalendarManager.class) {
				if (mInstance == null) {
					CalendarManager instance = new CalendarManager();
					instance.initialize();
					mInstance = instance;
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Discards the singleton along with its cached list and date range, then builds a new one.
	 */
	public CalendarManager reset() {
		mInstance = null;
		return getInstance();
	}
	
	public void close() {
		mInstance = null;
	}
	
	/**
	 * Adds both error actions to the given filter, or to a new filter when it is null, so a
	 * receiver can listen for calendarFetch failures.
	 */
	public IntentFilter updateIntentFilter(IntentFilter filter) {
		if (filter == null) {
			filter = new IntentFilter();			
		}
		for(Pair<?, ?> message : MESSAGES) {
			String action = (String)message.second; 
			filter.addAction(action);
		}
		return filter;
	}
	
	private void initialize() {
		Logger.log(TAG, "initialize");
		
		mContext = Configuration.GLOBALCONTEXT;
	}
	
	/**
	 * With no cache, no known range, or a null direction, the range is cleared and items are
	 * fetched from today, whatever direction was asked for. A current-direction call then returns
	 * the cache without fetching. A future fetch is appended and a past fetch is put in front. If
	 * a fetch fails, the cache is returned unchanged, except on first load, where the result is
	 * null.
	 */
	public ArrayList<Showable> getCalendar(String direction) {
		if (calendar == null || direction == null || start == null || end == null) {
			start = null;
			end = null;
			calendar = calendarFetch(CURRENT_DIRECTION);
		} else {
            if (CURRENT_DIRECTION.equals(direction)) {
                return calendar;
            }

            ArrayList<Showable> newCal = calendarFetch(direction);
            if(newCal == null) {
				return calendar;
            } else if(FUTURE_DIRECTION.equals(direction)) {
                calendar.addAll(newCal);
            } else if(PAST_DIRECTION.equals(direction)) {
                newCal.addAll(calendar);
                calendar = newCal;
            }
        }
		return calendar;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<Showable> calendarFetch(String direction) {
		String aDate = null;
        Calendar calendar = Calendar.getInstance();
        boolean twoSided = false;
		// The current direction sends today's date but asks the feed for the future direction, so
		// the first load reads forward from today.
		if (CURRENT_DIRECTION.equals(direction)) {
			Date date = new Date();
			aDate = format.format(date);
            twoSided = true;
		} else if (FUTURE_DIRECTION.equals(direction)) {
			calendar.setTime(end);
			calendar.add(Calendar.DATE, 1);
			aDate = format.format(calendar.getTime());
		} else if (PAST_DIRECTION.equals(direction)) {
			calendar.setTime(start);
			calendar.add(Calendar.DATE, -1);
			aDate = format.format(calendar.getTime());
		}
        if(twoSided) {
            direction = FUTURE_DIRECTION;
        }
		CalendarFeedManager mCalendarFeedManager = new CalendarFeedManager(aDate, direction);
		Map<Object, Object> result = mCalendarFeedManager.webServiceCallExecution("CalendarFeed.py", "Read", "jsonrpc");
		if (result == null) {
			Logger.log(TAG, "calendarFetch: response is NULL!");
			sendMsg(CalendarMessages.MESSAGE_CALENDAR_READ_CONNECTION_ERROR);
			return null;
		}
		long code = (Long) result.get("code");
		if(code != Long.parseLong("200")) {
			Logger.log(TAG, "calendarFetch: response code is non-success: " + result.get("code"));
			sendMsg(CalendarMessages.MESSAGE_CALENDAR_READ_RESPONSE_ERROR);
			return null;
		}
		Map<Object, Object> data = (Map<Object, Object>) result.get("data");
		if (data == null) {
			Logger.log(TAG, "calendarFetch: DATA is NULL!");
			sendMsg(CalendarMessages.MESSAGE_CALENDAR_READ_RESPONSE_ERROR);
			return null;
		}
		ArrayList<Map<Object, Object>> list = (ArrayList<Map<Object, Object>>)data.get("items");
		Date startDate;
		Date endDate;
		try {
			startDate = format.parse((String)data.get("start"));
			endDate = format.parse((String)data.get("end"));
		} catch (ParseException e) {
			e.printStackTrace();
			sendMsg(CalendarMessages.MESSAGE_CALENDAR_READ_RESPONSE_ERROR);
			return null;
		}
		// The range only ever widens: an earlier start or later end replaces the stored one, so
		// each past fetch moves start back and each future fetch moves end forward.
		if (this.start == null || startDate.before(this.start)) {
			this.start = startDate;
		}
		if (this.end == null || endDate.after(this.end)) {
			this.end = endDate;
		}
		ArrayList<Showable> cal = new ArrayList<Showable>();
		if (list != null && !list.isEmpty()) {
			// Items are grouped by adjacency. A new section is opened whenever an item's day label
			// differs from the last section's title, and that section counts the items that follow
			// it. For example, two items on one day and one on the next give Section(2), A, B,
			// Section(1), C. If the same day appears again later, it gets a second section.
			CalendarSection group = null;
			for (Map<Object, Object> map : list) {
				CalendarDate day = new CalendarDate();
				day.title = (String)map.get("title");
				day.description = (String)map.get("description");
                day.start = convertTimeToUNIX((String)map.get("start"));
                day.end = convertTimeToUNIX((String)map.get("end"));
                day.extra = (ArrayList<Map<?, ?>>) map.get("extra_data");
                // The label is formatted from start, which is UTC milliseconds, using this
                // Calendar and a SimpleDateFormat that work in the device's default time zone.
                calendar.setTimeInMillis(day.start);
                String dateString = new SimpleDateFormat("EEEE MMMM dd, yyyy", Locale.US).format(calendar.getTime());
                if (group == null || !group.getName().equals(dateString)) {
					group = new CalendarSection();
                    group.title = dateString;
                    group.start = day.start;
                    cal.add(group);
				}
                group.numOfItems++;
                cal.add(day);
			}
		}
        return cal;
	}

    /**
     * One feed item. getId returns 0 for every item, and extra holds the raw "extra_data" maps.
     */
    public static class CalendarDate implements Showable, Parcelable {
		public static final String KEY_EXTRA_NAME = "name";
		public static final String KEY_EXTRA_VALUE = "value";
        public String title;
        public String description;
        public long start;
        public long end;
        public ArrayList<Map<?, ?>> extra = new ArrayList<Map<?, ?>>();

        public CalendarDate() {

        }

        /**
         * Fields must be read in the same order writeToParcel writes them: title, description,
         * start, end, extra.
         */
        public CalendarDate(Parcel in) {
            this.title = in.readString();
            this.description = in.readString();
            this.start = in.readLong();
            this.end = in.readLong();
            this.extra = (ArrayList<Map<?, ?>>) in.readSerializable();
        }

        public static final Parcelable.Creator<CalendarDate> CREATOR = new Parcelable.Creator<CalendarDate>() {
            public CalendarDate createFromParcel(Parcel in) {
                return new CalendarDate(in);
            }

            public CalendarDate[] newArray(int size) {
                return new CalendarDate[size];
            }
        };

        public long getId() {
            return 0;
        }

        public String getName() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(description);
            dest.writeLong(start);
            dest.writeLong(end);
            dest.writeSerializable(extra);
        }
    }

    public static class CalendarSection extends CalendarDate {
        public int numOfItems;

        public CalendarSection() {
        }

        /**
         * The count is written after all the fields of CalendarDate, which is why the Parcel
         * constructor below calls super before reading the int.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(numOfItems);
        }

        public CalendarSection(Parcel in) {
            super(in);
            this.numOfItems = in.readInt();
        }

        /**
         * Hides the CREATOR of CalendarDate, so unparceling through this class yields a section
         * with its count.
         */
        public static final Parcelable.Creator<CalendarSection> CREATOR = new Parcelable.Creator<CalendarSection>() {
            public CalendarSection createFromParcel(Parcel in) {
                return new CalendarSection(in);
            }

            public CalendarSection[] newArray(int size) {
                return new CalendarSection[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static final SimpleDateFormat FULL_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    public static final SimpleDateFormat TIME_ONLY = new SimpleDateFormat("HH:mm'Z'");
    public static final SimpleDateFormat DATE_ONLY = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Tries a full timestamp, then "HH:mm'Z'", then "yyyy-MM-dd", all parsed in UTC, and returns
     * epoch milliseconds. A time-only value counts from epoch midnight, so 12:30 gives
     * 12*3,600,000 + 30*60,000 = 45,000,000. A date-only value gives midnight UTC of that day. A
     * null input, or input that none of the formats can parse, returns 0.
     */
    public static long convertTimeToUNIX(String date) {
        if(date == null) {
            return 0;
        }
        try {
            FULL_DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
            return FULL_DATE.parse(date).getTime();
        } catch (ParseException e) {
            // fall through to the time-only format
        }
        try {
            TIME_ONLY.setTimeZone(TimeZone.getTimeZone("UTC"));
            return TIME_ONLY.parse(date).getTime();
        } catch (ParseException e1) {
            // fall through to the date-only format
        }
        try {
            DATE_ONLY.setTimeZone(TimeZone.getTimeZone("UTC"));
            return DATE_ONLY.parse(date).getTime();
        } catch (ParseException e2) {
            e2.printStackTrace();
        }
        return 0;
    }

	/**
	 * The integers are the Message.what codes that handlers receive, and the strings are the
	 * broadcast actions that updateIntentFilter registers.
	 */
	public static final class CalendarMessages {
	//Invalid response to the calendar read
		public static final Pair<Integer, String> MESSAGE_CALENDAR_READ_RESPONSE_ERROR = 
			new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(1, "MESSAGE_CALENDAR_READ_RESPONSE_ERROR");
	//No response to the calendar read
		public static final Pair<Integer, String> MESSAGE_CALENDAR_READ_CONNECTION_ERROR = 
				new com.elveto.playanywhere_backend_v3.util.Pair<Integer, String>(2, "MESSAGE_CALENDAR_READ_CONNECTION_ERROR");
		
	}
}
