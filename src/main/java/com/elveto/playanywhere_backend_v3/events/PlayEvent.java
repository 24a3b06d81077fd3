package com.elveto.playanywhere_backend_v3.events;

import com.elveto.playanywhere_backend_v3.managers.comm.EventCommunicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Play of a track, film, podcast or e-book, always sent in batch form to "PlayEvent.py".
 */
public class PlayEvent extends Event {

    private static final long serialVersionUID = 2964815317342466191L;

    /**
     * Where the played media came from.
     */
    public static enum PlayingSourceType {
        STREAM, SAVED, CACHED
    }

    private long playableId;
    private boolean completePlay;
    private int duration;
    private long mediaId;
    private String mediaKind;
    private PlayingSourceType sourceType;
    private int startPosition;
    private int stopPosition;
    private Map<Object, Object> extraData;

    /**
     * An event with no play data, e.g. an e-book read; only media, kind and extra data are sent.
     */
    public PlayEvent(long mediaId, String mediaKind, String timestamp, Map<Object, Object> extraData) {
        this(0L, false, 0, timestamp, mediaId, mediaKind, null, 0, 0, extraData);
    }

    /**
     * Positions and duration are in seconds. The location is looked up as for every event.
     */
    public PlayEvent(long playableId, boolean completePlay, int duration, String timestamp, long mediaId, String mediaKind,
                     PlayingSourceType sourceType, int startPosition, int stopPosition, Map<Object, Object> extraData) {
        super(timestamp);
        this.playableId = playableId;
        this.completePlay = completePlay;
        this.duration = duration;
        this.mediaId = mediaId;
        this.mediaKind = mediaKind;
        this.sourceType = sourceType;
        this.startPosition = startPosition;
        this.stopPosition = stopPosition;
        this.extraData = extraData;
    }

    public void setCompletePlay(boolean completePlay) {
        this.completePlay = completePlay;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setStopPosition(int stopPosition) {
        this.stopPosition = stopPosition;
    }

    /**
     * A copy to report, so the reporting thread never sees later changes of this event.
     */
    public PlayEvent getNewInstance() {
        PlayEvent event = new PlayEvent(playableId, completePlay, duration, timestamp, mediaId, mediaKind, sourceType,
                startPosition, stopPosition, extraData);
        event.setLatitude(getLatitude());
        event.setLongitude(getLongitude());
        return event;
    }

    @Override
    public boolean flush() {
        List<Event> events = new ArrayList<Event>();
        events.add(this);

        return flushEvents(events);
    }

    @Override
    public boolean flushEvents(List<Event> events) {
        EventCommunicationManager ecm = new EventCommunicationManager();
        ecm.setEvents(events);

        return ecm.webServiceCallExecution("PlayEvent.py", "Create", "jsonrpc") != null;
    }

    @Override
    public String getKey() {
        return PlayEvent.class.toString();
    }

    @Override
    public Map<Object, Object> returnObjectMap(boolean flushForSingleEvent) {
        Map<Object, Object> objectMap = super.returnObjectMap(flushForSingleEvent);
        objectMap.put("media_id", mediaId);
        objectMap.put("media_kind", mediaKind);
        objectMap.put("playable_id", playableId);
        // Sent as "true" or "false", as CampaignPlayEvent does.
        objectMap.put("complete_play", String.valueOf(completePlay));
        objectMap.put("duration", duration);
        objectMap.put("start_position", startPosition);
        objectMap.put("stop_position", stopPosition);
        if (sourceType != null)
            objectMap.put("source_type", sourceType.name().toLowerCase());
        if (extraData != null && !extraData.isEmpty())
            objectMap.put("extra_event_data", extraData);
        return objectMap;
    }
}
