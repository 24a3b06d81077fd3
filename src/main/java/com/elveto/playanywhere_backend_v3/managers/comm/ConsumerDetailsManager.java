/*
 * Requests the details of one consumer, whose id is fixed at construction. Credentials are rebuilt
 * on each call. The descriptor map is a field reused across calls, so it keeps a single
 * consumer_id entry.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * ConsumerDetails communcation manager
 *
 */
public class ConsumerDetailsManager extends CommunicationManager {
    private int consumerID;
    /**
     * Held as a field, so repeated createDescriptor calls return the same map instance, with
     * consumer_id overwritten by the same value.
     */
    private Map<Object, Object> descriptor = new HashMap<Object, Object>();

    public ConsumerDetailsManager(int consumerID) {
        this.consumerID = consumerID;
    }

    @Override
    public Map<Object, Object> createCredentials(String method) {
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("partner_id", Configuration.getPartnerId());
        // Unlike the other credential builders here, the timestamp comes from getLocalTime rather
        // than getTimeStamp.
        credentials.put("timestamp", PersistentConfiguration.getInstance().getLocalTime());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("app_ver", Configuration.getApplicationVersionName());
        credentials.put("app_code", Configuration.getAppCode());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());
        return credentials;
    }

    @Override
    public Map<Object, Object> createDescriptor(String method) {


        descriptor.put("consumer_id", this.consumerID);

        return descriptor;
    }
}
