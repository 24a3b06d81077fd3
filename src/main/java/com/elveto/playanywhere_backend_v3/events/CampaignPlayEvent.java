/*
 * Records one ad-campaign interaction and sends it to the "CampaignPlayEvent.py" "Create" call
 * through EventCommunicationManager. The event holds the campaign and media ids, a play type such
 * as play, click, scroll or view, whether playback finished and a duration. returnObjectMap adds
 * these fields to the flat base map of time and location, whatever flag it gets.
 */
package com.elveto.playanywhere_backend_v3.events;

import com.elveto.playanywhere_backend_v3.managers.comm.EventCommunicationManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CampaignPlayEvent extends Event implements Serializable
{
	
	private static final long serialVersionUID = 5013801360612228362L;
	/**
	 * Intended values for playType; the constructors and setters here do not check that a given
	 * playType is one of them.
	 */
	public static final String PLAY_TYPE  	 = "play" ;
	public static final String CLICK_TYPE 	 = "click" ;
	public static final String SCROLL_TYPE   = "scroll";
	public static final String VIEW_TYPE     = "view" ;
	
	
	private String campaignMediaId ;
	private long campaignId ;
	private String playType ;
	private boolean completePlay ;
	private int duration ;
	
	public CampaignPlayEvent(){}
	
	/**
	 * The caller supplies the coordinates, so no location lookup runs; the float arguments widen
	 * to double.
	 */
	public CampaignPlayEvent(boolean completePlay, int duration, String timestamp, float latitude, float longtitude, String campaignMediaId, long campaignId, String playType)
	{
		super(timestamp, latitude, longtitude);
		this.campaignMediaId = campaignMediaId ;
		this.campaignId = campaignId ;
		this.playType = playType ;
		this.completePlay = completePlay ;
		this.duration = duration ;
	}
	
	/**
	 * Uses the timestamp-only base constructor, which reads the last known location when
	 * permission is granted.
	 */
	public CampaignPlayEvent(boolean completePlay, int duration, String timestamp, String campaignMediaId, long campaignId, String playType)
	{
		super(timestamp);
		this.completePlay = completePlay ;
		this.duration = duration ;
		this.campaignMediaId = campaignMediaId ;
		this.campaignId = campaignId ;
		this.playType = playType ;
	}
	
	public String getCampaignMediaId() {
		return campaignMediaId;
	}
	public long getCampaignId() {
		return campaignId;
	}
	public String getPlayType() {
		return playType;
	}

	public void setCampaignMediaId(String campaignMediaId) {
		this.campaignMediaId = campaignMediaId;
	}

	public void setCampaignId(long campaignId) {
		this.campaignId = campaignId;
	}

	@Override
	public boolean flush() 
	{
		EventCommunicationManager ecm = new EventCommunicationManager();
		ecm.setEvent(this);
		
		// Returns true when the manager produced a non-null result.
		return ecm.webServiceCallExecution("CampaignPlayEvent.py", "Create", "jsonrpc") != null;
	}

	@Override
	public boolean flushEvents(List<Event> events) 
	{
		EventCommunicationManager ecm = new EventCommunicationManager();
		ecm.setEvents(events);
		
		return ecm.webServiceCallExecution("CampaignPlayEvent.py", "Create", "jsonrpc") != null;
	}

	@Override
	public String getKey() 
	{
		return CampaignPlayEvent.class.toString();
	}

	public boolean isCompletePlay() {
		return completePlay;
	}

	public void setCompletePlay(boolean completePlay) {
		this.completePlay = completePlay;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
    @Override
    public Map<Object, Object> returnObjectMap(boolean flushForSingleEvent) {
        Map<Object, Object> objectMap = super.returnObjectMap(flushForSingleEvent);
        objectMap.put("campaign_media_id", this.campaignMediaId);
        objectMap.put("campaign_id", this.campaignId);
        // complete_play is sent as the string "true" or "false", while campaign_id and duration go
        // in as numbers.
        objectMap.put("complete_play", String.valueOf(this.completePlay));
        objectMap.put("duration", this.duration);
        objectMap.put("play_type", this.playType);
        return objectMap;
    }

}
