/*
 * Supplies the credentials for cache revocation calls; createDescriptor is not overridden, so the
 * descriptor comes from the base class. The constants name the call type, the Update and Read
 * methods and the media keys that callers use.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * CacheRevocation communcation manager
 *
 */
public class CacheRevocationManager extends CommunicationManager {
    public static final String TYPE = "CacheRevocation";

    public static final String KEY_MEDIA_ID = "media_id";
    public static final String KEY_MEDIA_KIND = "media_kind";
    public static final String KEY_MEDIA_ITEM_LIST = "media_item_list";

    public static final String METHOD_UPDATE = "Update";
    public static final String METHOD_READ = "Read";

    @Override
    public Map<Object, Object> createCredentials(String method) {
        // A new map on each call, so each request carries the current timestamp and session id;
        // the application is keyed here as app_code rather than app_id.
        HashMap<Object, Object> cred = new HashMap<Object, Object>();

        cred.put("lc_id", Configuration.getLCid());
        cred.put("partner_id", Configuration.getPartnerId());
        cred.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        cred.put("ws_ver", Configuration.getWSVersion());
        cred.put("app_ver", Configuration.getApplicationVersionName());
        cred.put("app_code", Configuration.getAppCode());
        cred.put("session_id", PersistentConfiguration.getInstance().getSessionID());

        return cred;
    }
}
