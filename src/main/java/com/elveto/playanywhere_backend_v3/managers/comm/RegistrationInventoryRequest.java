/*
 * Builds credentials from the app version, app code, hardware id and session id, and builds a
 * descriptor carrying the client version stored in PersistentConfiguration.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

public class RegistrationInventoryRequest extends CommunicationManager{

    /**
     * The credentials.
     */
    private Map<Object, Object> credentials = null;
    
    /**
     * The descriptor.
     */
    private Map<Object, Object> descriptor = null;

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    public Map<Object, Object> createCredentials(String methodName){
        // Each call replaces the field with a new map, so the field only ever holds the last map
        // built. It stays null until the first call, and methodName is not used.
        credentials = new HashMap<Object, Object>();            
        
        credentials.put("app_ver",Configuration.getApplicationVersionName());
        credentials.put("app_code",Configuration.getAppCode());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());      
        credentials.put("hardware_id", Configuration.getHardwareId());
        
        return credentials;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    public Map<Object, Object> createDescriptor(String methodName){
        // This follows the same pattern as the credentials: a new map is built per call and kept
        // in the field, which is null until this method first runs.
        descriptor = new HashMap<Object, Object>();
        
        descriptor.put("client_version", PersistentConfiguration.getInstance().getClientVersion());

        return descriptor;
    }
}
