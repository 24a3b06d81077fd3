/*
 * Builds the two request maps for a theme read call: credentials that identify the app build,
 * partner, locale and session, and a descriptor that names the consumer, the partner and the
 * requested language. Both maps are created fresh on each call, so every request carries the
 * timestamp and session id current at that moment.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

public class AppThemeCommManager extends CommunicationManager {
    public static final String WEB_SERVICE_NAME = "AppTheme.py";
    public static final String WEB_SERVICE_METHOD = "Read";
    /**
     * Fixed at construction and sent unchanged as the descriptor's lang entry; a null passed in is
     * stored in the map as a null value.
     */
    private String langCode;

    public AppThemeCommManager(String langCode) {
        this.langCode = langCode;
    }

    @Override
    public Map<Object, Object> createCredentials(String method) {
        String appVersionName = Configuration.getApplicationVersionName();
        Map<Object, Object> cred = new HashMap<Object, Object>();
        // Timestamp and session id are read from PersistentConfiguration when the map is built,
        // not when the manager is constructed.
        cred.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        cred.put("app_id", Configuration.getAppCode());
        cred.put("app_ver", appVersionName);
        cred.put("partner_id", Configuration.getPartnerId());
        cred.put("ws_ver", Configuration.getWSVersion());
        cred.put("lc_id", Configuration.getLCid());
        cred.put("session_id", PersistentConfiguration.getInstance().getSessionID());
        return cred;
    }

    @Override
    public Map<Object, Object> createDescriptor(String method) {
        Map<Object, Object> desc = new HashMap<Object, Object>();
        desc.put("consumer_id", PersistentConfiguration.getInstance().getConsumerID());
        desc.put("svc_provider_id", Configuration.getPartnerId());
        desc.put("lang", langCode);
        return desc;
    }
}
