package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the CampaignList Read call, whose descriptor asks for version 2. The credentials are the
 * base set plus session_id.
 */
public class CampaignListManager extends CommunicationManager {
    public static final String CAMPAIGN_IDS_KEY = "campaign_ids";
    public static final String VERSION_KEY = "version";

    public static final String CALL_TYPE = "CampaignList";
    public static final String METHOD = "Read";
    public static final int VERSION_NUMBER = 2;

    /**
     * Creates the map that will be stored to a single field of the request body of the current web service call.
     * (indicative example: the param list of a web services call)
     *
     * @param method : the method used in the current web service call
     * @return <b>Map<Object,Object></b> : the map that will be stored
     * to a single field of the request body of the current web service call.
     */
    @Override
    public Map<Object, Object> createCredentials(String method) {
        // The superclass map must be mutable, or the next put throws
        // UnsupportedOperationException. A session_id already in it is replaced.
        Map<Object, Object> credentials = super.createCredentials(method);
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());
        return credentials;
    }

    /**
     * Creates the map that will be stored to a single field of the request body of the current web service call.
     * (indicative example: the param list of a web services call)
     *
     * @param method : the method used in the current web service call
     * @return <b>Map<Object,Object></b> : the map that will be stored
     * to a single field of the request body of the current web service call.
     */
    @Override
    public Map<Object, Object> createDescriptor(String method) {
        Map<Object, Object> descriptor = new HashMap<Object, Object>();
        // Sent as the Integer 2, not as a string.
        descriptor.put(VERSION_KEY, VERSION_NUMBER);
        return descriptor;
    }


}
