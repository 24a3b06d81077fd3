/*
 * Records a media lifecycle event (open, close, download, notification receipt or click, uncache)
 * for a media id and kind, and sends it to the "MediaEvent.py" "Create" call. A single flush is
 * wrapped in a one-element list and routed through flushEvents, so the manager always receives a
 * batch. The event's own eventTime field, not the base timestamp, supplies the event_time value.
 */
package com.elveto.playanywhere_backend_v3.events;

import com.elveto.playanywhere_backend_v3.managers.comm.EventCommunicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaEvent extends Event
{
	//Action
	public static final String PUSH_BUTTON = "push_button";
	public static final String INBOX_BUTTON = "inbox_button";
	public static final String ACTION = "action";
	
	/**
	 * Held in the event field; returnObjectMap puts the constant itself, not a string, under
	 * event_type.
	 */
	public static enum EventType
	{
		open, close, download,
		
		//Notifications
		notification_rcpt, notification_click,
		
		//caching
		uncache
	};

	private static final long serialVersionUID = 1171071653263049287L;
	private String mediaId;
	private EventType event;
	private String eventTime;
	private String mediaKind;
	private HashMap<String, String> extraData;
	
	public MediaEvent() 
	{
		
	}

	/**
	 * Passes a null base timestamp but still runs the base location lookup; the given eventTime is
	 * kept in its own field.
	 */
	public MediaEvent(String mediaId, String mediaKind, EventType event, String eventTime) 
	{
		super(null);
		
		setMediaId(mediaId);
		setMediaKind(mediaKind);
		setEvent(event);
		setEventTime(eventTime);
	}
	
	public MediaEvent(double latitude, double longitude, String mediaId, String mediaKind, EventType event, String eventTime) 
	{
		// The coordinates are given, so no location lookup runs.
		super(null, latitude, longitude);
		
		setMediaId(mediaId);
		setMediaKind(mediaKind);
		setEvent(event);
		setEventTime(eventTime);
	}

	public void setMediaId(String mediaId) 
	{
		this.mediaId = mediaId;
	}

	public String getMediaId() 
	{
		return mediaId;
	}

	public void setEvent(EventType event) 
	{
		this.event = event;
	}

	public EventType getEvent() 
	{
		return event;
	}

	public void setEventTime(String eventTime) 
	{
		this.eventTime = eventTime;
	}

	public String getEventTime() 
	{
		return eventTime;
	}

	public void setMediaKind(String mediaKind) 
	{
		this.mediaKind = mediaKind;
	}

	public String getMediaKind() 
	{
		return mediaKind;
	}
	
	public void setExtraData(HashMap<String, String> extraData)
	{
		this.extraData = extraData;
	}
	
	@Override
	public boolean flush() 
	{
		List<Event> events = new ArrayList<Event>();
		events.add(this);
		
		// A one-element list reuses the batch path.
		return this.flushEvents(events);
	}

	@Override
	public boolean flushEvents(List<Event> events) 
	{
		EventCommunicationManager ecm = new EventCommunicationManager();
		ecm.setEvents(events);
		
		return ecm.webServiceCallExecution("MediaEvent.py", "Create", "jsonrpc") != null;
	}

	@Override
	public String getKey()
	{
		return MediaEvent.class.toString();
	}
	
	@Override
	public Map<Object, Object> returnObjectMap(boolean flushForSingleEvent) 
	{
		Map<Object, Object> am = super.returnObjectMap(flushForSingleEvent);
		am.put("media_id", mediaId);
		am.put("event_type", event);
		// Replaces the null event_time from the base map with this event's own time, e.g. the
		// timestamp EventUtils passed in.
		am.put("event_time", eventTime);
		am.put("media_kind", mediaKind);
		
		// Extras are added as a nested map only when present and non-empty.
		if (extraData != null && !extraData.isEmpty())
			am.put("extra_event_data", extraData);
		
		return am;
	}
}
