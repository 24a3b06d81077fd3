/*
 * Factory helpers that build events stamped with PersistentConfiguration's current timestamp. They
 * create PlayEvent for ebook progress, media items, podcasts and tracks, MediaEvent for
 * notifications and uncaching, and CampaignPlayEvent for ad interactions. Each method creates a
 * fresh event and returns it without flushing, so the caller decides when to send.
 */
package com.elveto.playanywhere_backend_v3.events;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.dao.MediaKinds;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;

import java.util.HashMap;
import java.util.Map;

public class EventUtils
{

	/**
	 * Media kind strings given to the events; TRACK_KIND is used both for track plays and for
	 * uncache events.
	 */
	private final static String NOTIFICATION_KIND = "notification";
	private final static String TRACK_KIND        = "track";

	/**
	 * Progress goes into an extras map under last_percent and current_percent, with media kind
	 * "ebook".
	 */
	public static PlayEvent createBookEvent(long mediaId,double currentPercent, double lastPercent){
		Map<Object,Object> extraData = new HashMap<>();
		extraData.put("last_percent", lastPercent);
		extraData.put("current_percent", currentPercent);
		String timestamp = PersistentConfiguration.getInstance().getTimeStamp();
		return new PlayEvent(mediaId, "ebook", timestamp, extraData);
	}
	
    /**
     * Builds a streamed play with playable id 0, not complete, zero duration, the kind translated
     * from the item's kind id, and no extras.
     */
    public static PlayEvent createPlayEvent(MediaItem mediaItem){
		String timestamp = PersistentConfiguration.getInstance().getTimeStamp();
		PlayEvent playEvent = new PlayEvent(0L, false, 0, timestamp, mediaItem.getPrimaryId(), MediaKinds.translateKindIdToMediaKind(mediaItem.getKindId()), PlayEvent.PlayingSourceType.STREAM, 0, 0, null);
		return playEvent;
    }
    
    /**
     * Podcasts are always reported with the film media kind and as streamed.
     */
    public static PlayEvent createPlayEvent(Podcast mediaItem){
		String timestamp = PersistentConfiguration.getInstance().getTimeStamp();
		PlayEvent playEvent = new PlayEvent(0L, false, 0, timestamp, mediaItem.getId(), MediaKinds.translateKindIdToMediaKind(MediaKinds.MEDIA_KINDID_FILM), PlayEvent.PlayingSourceType.STREAM, 0, 0, null);
		return playEvent;
    }
    
    /**
     * Returns null for null or for any item that is not a Track, so callers must check the result.
     */
    public static PlayEvent createPlayEvent(Itemable item){
    	PlayEvent event = null;
    	
		if (item != null && item instanceof Track)
		{
			TrackDisplay trackDisplay = (TrackDisplay) item;
			String timestamp = PersistentConfiguration.getInstance().getTimeStamp();
			boolean completePlay = false;
			int duration = 0;
			long playableId = trackDisplay.getDeliveryId();
			long mediaId = trackDisplay.getPrimaryId();
			PlayEvent.PlayingSourceType sourceType;
			
			// The order settles overlaps: a track that is both cached and local is reported as
			// CACHED, locked or local tracks count as SAVED, and only the rest are STREAM.
			if      (trackDisplay.isCached()) sourceType = PlayEvent.PlayingSourceType.CACHED;
			else if (trackDisplay.isLocked()) sourceType = PlayEvent.PlayingSourceType.SAVED;
			else if (trackDisplay.isLocal())  sourceType = PlayEvent.PlayingSourceType.SAVED;
			else                              sourceType = PlayEvent.PlayingSourceType.STREAM;

			// album_id is the only extra attached to track plays.
			Map<Object, Object> extras = new HashMap<>();
			extras.put("album_id", trackDisplay.getAlbumId());
			
			event = new PlayEvent(playableId, completePlay, duration, timestamp, mediaId, TRACK_KIND, sourceType, 0, 0, extras);
		}
		
		return event;
    }

    /**
     * The given event type, e.g. notification_rcpt or notification_click, is reported with the
     * notification media kind.
     */
    public static MediaEvent createMediaEvent(MediaEvent.EventType eventType, String mediaId){
		final String timestamp = PersistentConfiguration.getInstance().getTimeStamp();
		MediaEvent event = new MediaEvent(mediaId, NOTIFICATION_KIND, eventType, timestamp);
		return event;
    }

    /**
     * Fixed to EventType.uncache and the track kind; trackId is sent as the media id.
     */
    public static MediaEvent createMediaEventOnUncache(String trackId){
        String timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        MediaEvent event = new MediaEvent(trackId, TRACK_KIND, MediaEvent.EventType.uncache, timestamp);
        return event;
    }

    /**
     * eventType becomes the play type, such as CampaignPlayEvent.CLICK_TYPE; completion is false,
     * duration is 0, and adId is stored as the campaign media id.
     */
    public static CampaignPlayEvent createCampaignEvent(long campaignId,String adId,String eventType)
    {
        String timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        CampaignPlayEvent campaignPlayEvent = new CampaignPlayEvent(false, 0, timestamp, adId, campaignId, eventType);
        return campaignPlayEvent;
    }
}
