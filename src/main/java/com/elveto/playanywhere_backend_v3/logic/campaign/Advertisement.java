/*
 * Holds one campaign placement and builds it from a server map. generatePlacement reads the
 * control_parameters, display_info and display_widget_info sub-maps, turns the effective times
 * into seconds since the epoch through convertTimeToUNIX, picks the display info for the screen
 * density and wraps each entry of the actions list in an Action. All fields are final, and
 * onAction forwards only to the first action. The three date formatters are shared static objects,
 * and convertTimeToUNIX sets each one to UTC before parsing with it.
 */
package com.elveto.playanywhere_backend_v3.logic.campaign;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Metadata of an ad: display and tracking info and the list of actions
 * associated to it.
 */
public class Advertisement implements Serializable, Parcelable {
	private final static String TAG = "Advertisement";

	private static final long serialVersionUID = -1948488641457142613L;
	public static final transient int PREMIUM_PRIORITY = 0;
	public static final transient int EXCESS_PRIORITY = 1;
	/**
	 * Premium placements are listed before excess ones; the values are the priority codes that
	 * generatePlacement assigns.
	 */
	public static final transient int[] PRIORITY_LIST = { PREMIUM_PRIORITY,
			EXCESS_PRIORITY };

	public static final int TIME_UTC_DIVISOR = 1000;

	public static final SimpleDateFormat FULL_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	public static final SimpleDateFormat TIME_ONLY = new SimpleDateFormat("HH:mm'Z'");
	public static final SimpleDateFormat DATE_ONLY = new SimpleDateFormat("yyyy-MM-dd");

	private final String type;
	private final int priority;
	/**
	 * Validity window in seconds since the epoch, not milliseconds; a missing start becomes 0 and
	 * a missing end becomes Long.MAX_VALUE.
	 */
	private final long effective_from;
	private final long effective_till;
	private final String displayInfo;
	private final String tracking_id;
	private final double weight;

	private final String campaign_id;

	/**
	 * Ordered list whose first entry is the default action; it is null only when the no-argument
	 * constructor built the object.
	 */
	private final ArrayList<Action> actions;

	/**
	 * Empty placement with null actions, so hasAction returns false and onAction does nothing.
	 */
	public Advertisement() {
		campaign_id = null;
		weight = 0;
		type = "";
		priority = 0;
		effective_from = 0;
		effective_till = 0;
		displayInfo = null;
		tracking_id = null;
		actions = null;
	}

	public Advertisement(String campaign_id, double weight, String type,
			int priority, long effective_from, long effective_till,
			String displayInfo, String tracking_id, ArrayList<Action> actions) {
		this.campaign_id = campaign_id;
		this.weight = weight;
		this.type = type;
		this.priority = priority;
		this.effective_from = effective_from;
		this.effective_till = effective_till;
		this.displayInfo = displayInfo;
		this.tracking_id = tracking_id;
		this.actions = actions;
	}

	public double getWeight() {
		return weight;
	}

	public String getType() {
		return type;
	}

	public int getPriority() {
		return priority;
	}

	public long getEffective_from() {
		return effective_from;
	}

	public long getEffective_till() {
		return effective_till;
	}

	@SuppressWarnings("unchecked")
	public static Advertisement generatePlacement(
			HashMap<?, ?> paceHashMap, String campaign_id) {
		HashMap<String, Object> control_parameters = (HashMap<String, Object>) paceHashMap
				.get("control_parameters");
		HashMap<String, String> display_info = (HashMap<String, String>) paceHashMap
				.get("display_info");
		HashMap<String, Object> display_widget_info = (HashMap<String, Object>) paceHashMap
				.get("display_widget_info");

		// Check for the availability of all the fields that hold the required
		// info
		if (control_parameters == null || display_info == null
				|| display_widget_info == null)
			return null;

		HashMap<String, Object> widget_display_options = (HashMap<String, Object>) display_widget_info
				.get("widget_display_options");

		// Weight is the one control parameter whose absence returns null. It may arrive as a
		// number or a string because it is read through String.valueOf and then parsed, so "2.5"
		// and 2.5 both give 2.5; non-numeric text throws NumberFormatException.
		if (!control_parameters.containsKey("weight"))
			return null;

		double weight = Double.valueOf(String
				.valueOf(control_parameters.get("weight")));
		String placement_type = (String) control_parameters.get("placement_type");
		// The excess flag is unboxed, so it must be present as a Boolean: true gives
		// EXCESS_PRIORITY (1), false gives PREMIUM_PRIORITY (0).
		Boolean excess = (Boolean) control_parameters.get("excess");
		int priority = excess ? EXCESS_PRIORITY : PREMIUM_PRIORITY;

		String from = (String) control_parameters.get("effective_from");
		String till = (String) control_parameters.get("effective_till");
		// Parsed times are in milliseconds and are divided by TIME_UTC_DIVISOR. For example,
		// "00:01Z" parses through TIME_ONLY to 60000 ms on 1970-01-01 UTC and is stored as 60.
		long fd = (from == null) ? 0 : convertTimeToUNIX(from)
				/ TIME_UTC_DIVISOR;
		long td = (till == null) ? Long.MAX_VALUE : convertTimeToUNIX(till)
				/ TIME_UTC_DIVISOR;

		// The key is the density name that GuiUtil gives for the global context; if display_info
		// has no entry for that key, displayInfo stays null.
		String dInfo = display_info.get(GuiUtil.getDensityNameForCampaigns(Configuration.GLOBALCONTEXT));

		// String.valueOf turns a missing tracking_id into the text "null" rather than a null
		// reference; widget_display_options itself is read without a null check.
		String tracking_id = String.valueOf(widget_display_options.get("tracking_id"));
		ArrayList<HashMap<String, String>> actions = (ArrayList<HashMap<String, String>>) widget_display_options.get("actions");

		ArrayList<Action> action_list = new ArrayList<Action>();
		if ((actions != null) && (!actions.isEmpty())) {
			for (HashMap<String, String> action_item : actions) {
				String action = action_item.get("action");
				String action_text = action_item.get("action_text");
				String action_tracking_id = action_item.get("tracking_id");
				// Any of the three fields is null when its key is absent from the map;
				// Action.onAction does nothing for a null action.
				action_list.add(new Action(campaign_id, action, action_text, action_tracking_id));
			}
		} else {
			// With no actions, a placeholder with empty strings is added, so hasAction still
			// returns true while onAction opens nothing.
			action_list.add(new Action(campaign_id, "", "", ""));
		}

		return new Advertisement(campaign_id, weight, placement_type,
				priority, fd, td, dInfo, tracking_id, action_list);
	}

	public String getDisplayInfo() {
		return displayInfo;
	}

	public String getTracking_id() {
		return tracking_id;
	}

	private ArrayList<Action> getActions() {
		return actions;
	}

	public void onAction(Context context) {
		Action action = getDefaultAction();
		if (action != null)
			action.onAction(context);
	}

	public void onView() {
	}

	private Action getDefaultAction() {
		if (actions == null || actions.isEmpty())
			return null;
		return actions.get(0);
	}

	public boolean hasAction() {
		return getDefaultAction() != null;
	}

	@Override
	public String toString() {
		// The stored seconds are multiplied back by 1000 to form Date values for display.
		return "Advertisement [weight=" + weight + ", type=" + type
				+ ", priority=" + priority + ", effective_from="
				+ new Date(effective_from * 1000).toGMTString()
				+ ", effective_till="
				+ new Date(effective_till * 1000).toGMTString()
				+ ", displayInfo=" + displayInfo + ", tracking_id="
				+ tracking_id + ", campaign_id=" + campaign_id + ", actions="
				+ actions + "]";
	}

	/**
	 * Tries the full timestamp format, then time-only, then date-only, each in UTC, and returns
	 * milliseconds since the epoch from the first one that parses. A null or unparseable string
	 * gives 0, and only the last failure is printed. Example: "1970-01-02" fails the first two
	 * formats and yields 86400000.
	 */
	public static long convertTimeToUNIX(String date) {
		if (date == null)
			return 0;
		try {
			FULL_DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
			return FULL_DATE.parse(date).getTime();
		} catch (ParseException e) {
		}
		try {
			TIME_ONLY.setTimeZone(TimeZone.getTimeZone("UTC"));
			return TIME_ONLY.parse(date).getTime();
		} catch (ParseException e) {

		}
		try {
			DATE_ONLY.setTimeZone(TimeZone.getTimeZone("UTC"));
			return DATE_ONLY.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
