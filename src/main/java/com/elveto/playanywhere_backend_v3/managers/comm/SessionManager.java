package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens a session with either a username and password or a passkey and consumer id. option records
 * which constructor was used.
 */
public class SessionManager extends CommunicationManager {

    /**
     * The option.
     */
    private int option = 0;

    /**
     * The passkey.
     */
    private String passkey;

    /**
     * The consumer id.
     */
    private int consumerID;

    /**
     * The username.
     */
    private String username;

    /**
     * The password.
     */
    private String password;

    /**
     * The device id.
     */
    private String deviceID;

    /**
     * The descriptor.
     */
    private Map<Object, Object> descriptor = new HashMap<Object, Object>();

    /**
     * Constructor to initialize the variables used in the session manager.
     *
     * @param deviceID the device id.
     * @param username the username.
     * @param password the password.
     */
    public SessionManager(String deviceID, String username, String password) {

        // The two constructors differ only in the third parameter's type. A String picks this one;
        // an int picks the passkey one.
        this.deviceID = deviceID;
        this.username = username;
        this.password = password;
    }

    /**
     * Constructor to initialize the variables used in the session manager.
     *
     * @param deviceID the device id.
     * @param passkey the passkey.
     * @param consumerID the consumer ID.
     */
    public SessionManager(String deviceID, String passkey, int consumerID) {

        // option 1 selects the passkey branch. The username constructor leaves it at 0.
        option = 1;
        this.deviceID = deviceID;
        this.passkey = passkey;
        this.consumerID = consumerID;
    }

    /**
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#requestNeedsValidSessionId()
     * @return false to indicate that this method does not require a session ID validation.
     */
    protected boolean requestNeedsValidSessionId() {
        // This request runs without a valid session id.
        return false;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    @Override
    public Map<Object, Object> createDescriptor(String methodName) {

        // Only one credential pair is put. option never changes after construction, so the other
        // pair's keys never appear in the reused map.
        if ( 0 == option ) {
            descriptor.put("username", username);
            descriptor.put("password", password);
        } else {
            descriptor.put("passkey", passkey);
            descriptor.put("consumer_id", consumerID);
        }

        // These keys are sent whichever branch ran.
        descriptor.put("device_id", deviceID);
        descriptor.put("partner_id", Configuration.getPartnerId());
        descriptor.put("app_code", Configuration.getAppCode());
        descriptor.put("app_ver", Configuration.getApplicationVersionName());
        descriptor.put("hardware_id", Configuration.getHardwareId());

        return descriptor;
    }
}
