/*
 * Sends a BaseTag as a request. Credentials are assembled from Configuration and
 * PersistentConfiguration, and the descriptor is whatever map the tag returns from
 * returnObjectMap. setTag must be called before createDescriptor, because the tag field has no
 * other initial value and createDescriptor reads it directly.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.tags.BaseTag;

import java.util.HashMap;
import java.util.Map;

public class TagCommunicationManager extends CommunicationManager{

    /**
     * The tag.
     */
    private BaseTag tag;
    
    /**
     * Sets the tag.
     *
     * @param tag the new tag
     */
    public void setTag(BaseTag tag){
        // The tag can be replaced between requests, and createDescriptor reads whichever tag is
        // current at the time of the call.
        this.tag = tag;
    }
    
    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    @Override
    public Map<Object, Object> createCredentials(String methodName) {

        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("partner_id", Configuration.getPartnerId());
        credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("app_ver",Configuration.getApplicationVersionName());
        credentials.put("app_code",Configuration.getAppCode());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());

        return credentials;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    @Override
    public Map<Object, Object> createDescriptor(String methodName) {

        // The tag's own map is returned as is rather than copied into a new map, and methodName
        // plays no part.
        return tag.returnObjectMap();
    }
}
