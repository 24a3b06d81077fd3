package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Links a third-party account, such as facebook, twitter or google, by sending its token. A 507
 * reply means that account is already in use.
 */
public class ThirdPartyAuthRequest extends CommunicationManager{

    /**
     * 200 Success
     */
    public static final long SUCCESS                    = 200L;
    
    /**
     * third party type facebook.
     */
    public static final String THIRD_PARTY_TYPE_FACEBOOK   = "facebook";

    /**
     * third party type twitter.
     */
    public static final String THIRD_PARTY_TYPE_TWITTER    = "twitter";

    /**
     * third party type google.
     */
    public static final String THIRD_PARTY_TYPE_GOOGLE     = "google";
   
    /**
     * Error code for a third party account that is already in use.
     */
    public static final long THIRD_PARTY_ALREADY_USED = 507L;

    /**
     * update method
     */
    public final static String UPDATE_METHOD = "Update";
    
    /**
     * web service name
     */
    public static final String WS = "ThirdPartyAuth";

    /**
     * third party type.
     */
    private String thirdPartyType;

    /**
     * third party auth data.
     */
    private String thirdPpartyAuthData;
    
    /**
     * Constructor.
     * @param thirdPartyType the type of the third party token,
     *          can be facebook, twitter, etc.
     * @param thirdPpartyAuthData The token received from a
     * third party like facebook or twitter.
     */
    public ThirdPartyAuthRequest(String thirdPartyType, String thirdPpartyAuthData){
        this.thirdPartyType = thirdPartyType;
        this.thirdPpartyAuthData = thirdPpartyAuthData;
    }
    
    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    @Override
    public Map<Object, Object> createCredentials(String methodName) {

        // A new map on each call, with the same keys as the share and tag requests.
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

        Map<Object, Object> descriptor = new HashMap<Object, Object>();
        // third_party_type is sent as given. Nothing checks it against the THIRD_PARTY_TYPE
        // constants.
        descriptor.put("third_party_type",thirdPartyType);
        // The token sits one level down, for example {"third_party_type": "facebook",
        // "third_party_auth_data": {"token": <token>}}.
        Map<Object, Object> thirdPartyAuthData = new HashMap<Object, Object>();
        // A null token is still put under "token", since HashMap accepts null values.
        thirdPartyAuthData.put("token", this.thirdPpartyAuthData);

        descriptor.put("third_party_auth_data", thirdPartyAuthData);
        
        return descriptor;
    } 
}
