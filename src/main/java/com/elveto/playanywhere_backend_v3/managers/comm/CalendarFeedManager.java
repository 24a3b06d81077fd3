/*
 * Builds a calendar feed read request. Credentials identify the app build, partner, locale and
 * current session. The descriptor carries a start date and a direction, both fixed at
 * construction. Callers can pass PAST_DIRECTION or FUTURE_DIRECTION as the direction, but the
 * constructor accepts any string.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * CalendarFeed communcation manager
 */
public class CalendarFeedManager extends CommunicationManager {
    public static final String START_DATE_KEY = "start_date";
    public static final String DIRECTION_KEY = "direction";

    public static final String PAST_DIRECTION = "past";
    public static final String FUTURE_DIRECTION = "future";

    public static final String WEB_SERVICE_NAME = "CalendarFeed.py";
    public static final String WEB_SERVICE_READ_METHOD = "Read";
    /**
     * Start date text sent as start_date; it is stored without parsing, so its format is whatever
     * the caller supplies.
     */
    private String time;
    private String direction;

    public CalendarFeedManager(String time, String direction) {
        this.time = time;
        this.direction = direction;
    }


    @Override
    public Map<Object, Object> createCredentials(String methodName) {
        // Despite its name, nowTime holds the application version name and is sent as app_ver, not
        // as a time.
        String nowTime = Configuration.getApplicationVersionName();
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        credentials.put("app_id", Configuration.getAppCode());
        credentials.put("app_ver", nowTime);
        credentials.put("partner_id", Configuration.getPartnerId());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());

        return credentials;
    }

    @Override
    public Map<Object, Object> createDescriptor(String methodName) {
        // A new map on each call; because both values are fixed at construction, every call on an
        // instance yields the same two entries.
        Map<Object, Object> descriptor = new HashMap<Object, Object>();
        descriptor.put(START_DATE_KEY, time);
        descriptor.put(DIRECTION_KEY, direction);

        return descriptor;
    }

}
