/*
 * Prepares an application update request that identifies the app build, partner and locale but
 * carries no session id. It also tells the base class that a valid session is not required, so the
 * call can be made before a session exists. The descriptor holds only the app code.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * ApplicationUpdate (plain) communication manager
 */
public class ApplicationUpdateManager extends CommunicationManager {
    public static final String WEB_SERVICE_NAME = "AppUpdate.py";

    @Override
    public Map<Object, Object> createCredentials(String method) {
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        credentials.put("app_id", Configuration.getAppCode());
        credentials.put("app_ver", Configuration.getApplicationVersionName());
        credentials.put("partner_id", Configuration.getPartnerId());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("lc_id", Configuration.getLCid());

        return credentials;
    }

    @Override
    protected boolean requestNeedsValidSessionId() {
        // Returning false lets the base class send this request without a valid session id, which
        // matches the credentials above having no session_id entry.
        return false;
    }

    @Override
    public Map<Object, Object> createDescriptor(String method) {
        Map<Object, Object> descriptor = new HashMap<Object, Object>();
        descriptor.put("app_code", Configuration.getAppCode());
        return descriptor;
    }
}
