/*
 * Builds the credentials and descriptor maps for a request about one parent entity. Credentials
 * combine app, hardware and partner values from Configuration with the session id from
 * PersistentConfiguration. The descriptor holds the entity id given to the constructor plus a
 * temporary flag. Both methods ignore methodName and build a new map on each call, so the stored
 * id is the only state kept between calls.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

public class ParentEntityManager extends CommunicationManager {

    /**
     * The Constant PARENT_ENTITY_ID_KEY.
     */
    private static final String PARENT_ENTITY_ID_KEY = "parent_entity_id";
    
    /**
     * The Constant IS_TEMPORARY_KEY.
     */
    private static final String IS_TEMPORARY_KEY = "is_temporary";
    
    /**
     * The parent entity id.
     */
    private long parentEntityId;
    
    /**
     * Instantiates a new parent entity manager.
     *
     * @param parentEntityId the parent entity id
     */
    public ParentEntityManager(long parentEntityId) {
        super();
        this.parentEntityId = parentEntityId;
    }

    /* (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    @Override
    public Map<Object, Object> createCredentials(String methodName) {
        // A fresh map per call means a caller that edits the returned map cannot affect the next
        // request built by this object.
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("app_ver",Configuration.getApplicationVersionName());
        credentials.put("app_code",Configuration.getAppCode());
        credentials.put("hardware_id",Configuration.getHardwareId());
        credentials.put("partner_id", Configuration.getPartnerId());
        credentials.put("session_id",PersistentConfiguration.getInstance().getSessionID());
        return credentials;
    }

    /* (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    @Override
    public Map<Object, Object> createDescriptor(String methodName) {
        Map<Object, Object> descriptor = new HashMap<Object, Object>();
        descriptor.put(PARENT_ENTITY_ID_KEY, parentEntityId);
        // The flag is always true, and no constructor argument or setter lets a caller send any
        // other value.
        descriptor.put(IS_TEMPORARY_KEY, true);
        return descriptor;
    }

}
