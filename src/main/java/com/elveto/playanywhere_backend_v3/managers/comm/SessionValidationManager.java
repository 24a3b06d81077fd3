/*
 * Overrides only createCredentials, sending the app version, app code, session id and hardware id,
 * so the descriptor comes from the inherited CommunicationManager behaviour.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

public class SessionValidationManager extends CommunicationManager {

    
    /**
     * The credentials.
     */
    private Map<Object, Object> credentials = null;
 
    /**
     * Instantiates a new session validation manager.
     */
    public SessionValidationManager(){
        super();    
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    public Map<Object, Object> createCredentials(String methodName){
        // A new map is assigned on every call and also kept in the field, which stays null until
        // the first call; methodName is ignored.
        credentials = new HashMap<Object, Object>();            
        credentials.put("app_ver",Configuration.getApplicationVersionName());
        credentials.put("app_code",Configuration.getAppCode());
        // The session id is sent without any validity check here, unlike TimeRequest, which adds
        // it only when it is valid.
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());      
        credentials.put("hardware_id",Configuration.getHardwareId());
        
        return credentials;
    }
    
    
}
