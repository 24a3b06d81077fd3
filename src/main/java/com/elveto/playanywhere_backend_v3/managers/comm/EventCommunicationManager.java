/*
 * Builds event upload requests from either a single event or a batch, set through the setters.
 * When a single event is set, it takes precedence and its own map becomes the descriptor.
 * Otherwise each event in the batch is added to event_data_arr, and one position is attached to
 * the whole descriptor. Credentials are rebuilt on each call.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.events.Event;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCommunicationManager extends CommunicationManager {

    /**
     * Takes precedence over mEvents whenever it is non-null; neither setter clears the other
     * field.
     */
    private Event mEvent;
    private List<Event> mEvents;

    public void setEvent(Event event) {
        mEvent = event;
    }

    public void setEvents(List<Event> events) {
        mEvents = events;
    }

    @Override
    public Map<Object, Object> createCredentials(String method) {
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("partner_id", Configuration.getPartnerId());
        credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("app_ver", Configuration.getApplicationVersionName());
        credentials.put("app_code", Configuration.getAppCode());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());
        return credentials;
    }

    @Override
    public Map<Object, Object> createDescriptor(String method) {

        Map<Object, Object> descriptor = new HashMap<Object, Object>();

        if (mEvent != null) {
            // Passes false where the batch branch passes true, selecting the single-event form of
            // returnObjectMap.
            descriptor = mEvent.returnObjectMap(false);
        } else {
            List<Map<Object, Object>> eventDataArr = new ArrayList<Map<Object, Object>>();
            // With a null or empty list and no single event, the descriptor returned is an empty
            // map.
            if (mEvents != null && !mEvents.isEmpty()) {
                // the last valid position among the events is sent
                double latitude = Double.MAX_VALUE;
                double longitude = Double.MAX_VALUE;
                for (Event event : mEvents) {

                    if (Event.containsValidLatitudeLongitudeValues(event.getLatitude(), event.getLongitude())) {
                        latitude = event.getLatitude();
                        longitude = event.getLongitude();
                    }
                    eventDataArr.add(event.returnObjectMap(true));
                }
                descriptor.put("event_data_arr", eventDataArr);
                // The final pair goes through Event's validity check, which decides whether
                // coordinates appear when no event in the batch had a valid position.
                Event.putLatitudeLongitudeValuesIfValid(descriptor, latitude, longitude);
            }
        }

        return descriptor;
    }
}
