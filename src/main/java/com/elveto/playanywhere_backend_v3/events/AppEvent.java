/*
 * Records an app-level analytics event and turns it into the nested map that
 * EventCommunicationManager sends to the "AppEvent.py" "Create" call. The event holds an action,
 * its display text, a title, an event type and free-form string extras. The constructors chain
 * down to the four-argument one, which takes the time from PersistentConfiguration and lets the
 * base class look up a last known location. returnObjectMap builds either a flat map or a wrapper
 * holding an "event_data_arr" list, and flush and flushEvents hand the manager one event or a
 * list. The nested classes hold the string values used for event types, actions and extra keys.
 */
package com.elveto.playanywhere_backend_v3.events;

import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.comm.EventCommunicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppEvent extends Event
{
	private static final long serialVersionUID = 4641741338710717414L;
	
	private String action;
	private String actionText;
	private String title;
	private String eventType;
	private HashMap<String, String> extraData;
	
	/**
	 * Leaves every field null, including the timestamp, and does no location lookup, so the map
	 * carries a null event_time and event_type.
	 */
	public AppEvent()
	{
		
	}
	
	/**
	 * Defaults the event type to EventTypes.DOWNLOAD, e.g. new AppEvent("a", "b", "c") yields
	 * event_type "download".
	 */
	public AppEvent(String action, String actionText, String title) 
	{
		this(action, actionText, title, EventTypes.DOWNLOAD);
	}
	
	public AppEvent(String action, String actionText, String title, String eventtype) 	
	{
		// The timestamp is read at construction time, and the one-argument base constructor also
		// tries to fill latitude and longitude from the last known location.
		super(PersistentConfiguration.getInstance().getTimeStamp());
		
		this.action 			= action;
		this.actionText 		= actionText;
		this.title 				= title;
		this.eventType			= eventtype;
	}

	/**
	 * actionText and title stay null, so returnObjectMap leaves their keys out.
	 */
	public AppEvent(String action, String type) 
	{
		this(action, null, null, type);
	}
	
	public AppEvent(String action, String type, HashMap<String, String> extraData) 
	{
		this(action, type);
		this.extraData = extraData;
	}
	
	/**
	 * Passes a null action, so only the extras end up under extra_event_data.
	 */
	public AppEvent(String type, HashMap<String, String> extraData) 
	{
		this(null, type, extraData);
	}
	
	@Override
	public String getKey() {
		// The key is the class string, for example "class
		// com.elveto.playanywhere_backend_v3.events.AppEvent".
		return AppEvent.class.toString();
	}

	/**
	 * Success means the manager call returned something non-null; the returned value itself is not
	 * kept.
	 */
	@Override
	public boolean flush() {
		EventCommunicationManager ecm = new EventCommunicationManager();
		ecm.setEvent(this);
		
		return ecm.webServiceCallExecution("AppEvent.py", "Create", "jsonrpc") != null;
	}

	/**
	 * Same endpoint as flush but with a batch; nothing here checks which Event subclasses the list
	 * holds.
	 */
	@Override
	public boolean flushEvents(List<Event> events) {
		EventCommunicationManager ecm = new EventCommunicationManager();
		ecm.setEvents(events);
		
		return ecm.webServiceCallExecution("AppEvent.py", "Create", "jsonrpc") != null;
	}

	/**
	 * With flushForSingleEvent true the result is flat: event_type, extra_event_data, the base
	 * event_time, and latitude/longitude when valid. With false, the event's own fields and a
	 * second copy of the base map form one inner map, which is placed alone in an "event_data_arr"
	 * list on the outer base map.
	 */
	@Override
	public Map<Object, Object> returnObjectMap(boolean flushForSingleEvent) 
	{
		final Map<Object, Object> align 				= super.returnObjectMap(flushForSingleEvent);
		final Map<Object, Object> eventMap 				= new HashMap<>();
		final Map<Object, Object> eventDataMap 			= new HashMap<>();
		
		// A null or empty action, action text or title is left out rather than sent as an empty
		// string.
		if( ! TextUtils.isEmpty(this.getAction()))
			eventDataMap.put("action", this.getAction());
		
		if( ! TextUtils.isEmpty(this.getActionText()))
			eventDataMap.put("action_text", this.getActionText());
		
		if( ! TextUtils.isEmpty(this.getTitle()))
			eventDataMap.put("title", this.getTitle());
		
		// Extras are added last, so an extra keyed "action", "action_text" or "title" replaces the
		// field value put above.
		if (extraData != null && !extraData.isEmpty())
		{
			eventDataMap.putAll(extraData);
		}
		
		// event_type is always present, even when it is null.
		eventMap.put("event_type", this.getEventType());
		
		// extra_event_data is omitted entirely when nothing was collected.
		if (!eventDataMap.isEmpty())
			eventMap.put("extra_event_data", eventDataMap);
		
		if (flushForSingleEvent)
		{
			eventMap.putAll(align);
			return eventMap;
		}
		else
		{
			// A fresh base map is taken because align is about to be edited and reused as the
			// outer wrapper.
			Map<Object, Object> singleEvent = super.returnObjectMap(false);
			eventMap.putAll(singleEvent);
			
			// After this removal the time appears only inside the array entry, while latitude and
			// longitude stay on both levels.
			align.remove(AppEvent.EVENT_TIME);
			
			final Map<Object, Object> singleEventData = eventMap;
			
			List<Object> eventsData = new ArrayList<>();
			eventsData.add(singleEventData);
			align.put("event_data_arr", eventsData);
			
			return align;
		}
	}

	public String getAction() {
		return action;
	}

	public String getActionText() {
		return actionText;
	}

	public String getTitle() {
		return title;
	}

	public String getEventType() {
		return eventType;
	}
	
	/**
	 * Values stored in eventType and sent as event_type; DOWNLOAD is the default of the
	 * three-argument constructor.
	 */
	public static final class EventTypes
	{
		public static final String APPACTION		= "app_action";
		public static final String DOWNLOAD			= "download";
		public static final String SEARCH			= "search";
		public static final String START			= "start";
		public static final String UPGRADE			= "upgrade";
	}
	
	
	/**
	 * Values for the action field; the nav entries are NAV_PREFIX plus a screen name, e.g.
	 * NAV_NOTICES is "nav_documents".
	 */
	public static final class EventActions
	{
		public static final String CALENDAR_EVENT			= "calendar_event";
		public static final String CALENDAR_WORSHIP			= "calendar_worship";
		public static final String CHANGE_LANG				= "change_language";
		public static final String NAV_PREFIX				= "nav_";	
		public static final String DONATE_TEXT2GIVE			= "donate_text2give";
		public static final String DONATE_WEB				= "donate_web";
		public static final String TEXT2GIVE				= "text2give";
		public static final String LIVESTREAM				= "livestream";
		public static final String QUEUE_OPEN				= "queue_open";
		public static final String RSS						= "rss";
		public static final String SETTING_CACHE_SIZE		= "setting_cache_size";
		public static final String SETTING_DEFAULT_CLICK	= "setting_default_click";
		public static final String SOCIAL_MEDIA_ITEM		= "socialmedia_item";
		
		
		
		

		public static final String NAV_ABOUTUS		= NAV_PREFIX + "aboutus";
		public static final String NAV_ADDCONTENT	= NAV_PREFIX + "addcontent";
		public static final String NAV_BIBLE		= NAV_PREFIX + "bible";
		public static final String NAV_CALENDAR		= NAV_PREFIX + "calendar";
		public static final String NAV_CHOIRS		= NAV_PREFIX + "choirs";
		public static final String NAV_DONATE		= NAV_PREFIX + "donate";
		public static final String NAV_FOLDER		= NAV_PREFIX + "folder";
		public static final String NAV_INBOX		= NAV_PREFIX + "inbox";
		public static final String NAV_INFO			= NAV_PREFIX + "info";
		public static final String NAV_LIVESTREAM	= NAV_PREFIX + "livestream";
		public static final String NAV_MEDIA		= NAV_PREFIX + "media";
		public static final String NAV_NOTICES		= NAV_PREFIX + "documents";
		public static final String NAV_PASTOR		= NAV_PREFIX + "pastor";
		public static final String NAV_RSS			= NAV_PREFIX + "rss";
		public static final String NAV_SERIES		= NAV_PREFIX + "series";
		public static final String NAV_SERMONS		= NAV_PREFIX + "sermons";
		public static final String NAV_FILMS		= NAV_PREFIX + "film";
		public static final String NAV_SOCIALMEDIA	= NAV_PREFIX + "socialmedia";
		public static final String NAV_TEXT2GIVE	= NAV_PREFIX + "text2give";
		public static final String NAV_CREDITS_SERMONS  		 	 = NAV_PREFIX + "credits_sermons";
		public static final String NAV_CREDITS_CHOIRS 	 		 = NAV_PREFIX + "credits_choirs";
	}
	
	
	/**
	 * Keys suited to the extraData map; ACTION shares the key "action" with the action field, so
	 * when both are set the extra wins.
	 */
	public static final class EventExtra
	{
		public static final String ACTION				= "action";
		public static final String AMOUNT				= "amount";
		public static final String APP_VER				= "app_ver";
		public static final String DATETIME				= "datetime";
		public static final String DAY					= "day";
		public static final String DURATION				= "duration";
		public static final String EVENT_NAME			= "event_name";
		public static final String FEED_NAME			= "feed_name";
		public static final String LANG					= "lang";
		public static final String MAIN_CODE			= "main_code";
		public static final String NAME					= "name";
		public static final String NEW_VALUE			= "new_value";
		public static final String PREV_APP_VER			= "prev_app_ver";
		public static final String SUB_CODE				= "sub_code";
		public static final String PREV_VALUE			= "prev_value";
		public static final String TEXT_DEF				= "text_default";
		public static final String TIME					= "time";
		public static final String TYPE					= "type";
		public static final String URL					= "url";
		public static final String ZIPCODE				= "zipcode";
	}
	
	
}
