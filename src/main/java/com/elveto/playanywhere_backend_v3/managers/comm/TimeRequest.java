/*
 * Builds a request that does not need a valid session: requestNeedsValidSessionId returns false.
 * Credentials use the local time from PersistentConfiguration as the timestamp, and the session id
 * is added only when PersistentConfiguration reports it valid. The descriptor carries the local
 * time again under local_time.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

public class TimeRequest extends CommunicationManager{

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#requestNeedsValidSessionId()
     */
    @Override
    protected boolean requestNeedsValidSessionId() {
        return false;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    @Override
    public Map<Object, Object> createCredentials(String methodName) {
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("partner_id", Configuration.getPartnerId());
        // Local time is used here, where the other requests in this package send getTimeStamp.
        credentials.put("timestamp", PersistentConfiguration.getInstance().getLocalTime());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("app_ver",Configuration.getApplicationVersionName());
        credentials.put("app_code",Configuration.getAppCode());
        // The id is read before the validity check but is only put in the map when the check
        // passes, so an invalid session produces credentials with no session_id key at all.
        String sessionID = PersistentConfiguration.getInstance().getSessionID();
        if ( PersistentConfiguration.getInstance().isValidSessionID() ) {
            credentials.put("session_id", sessionID);
        }

        return credentials;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    @Override
    public Map<Object, Object> createDescriptor(String methodName) {
        Map<Object, Object> descriptor = new HashMap<Object, Object>();
        // getLocalTime is called again here, separately from the call made while building the
        // credentials.
        descriptor.put("local_time", PersistentConfiguration.getInstance().getLocalTime());

        return descriptor;
    }
}
