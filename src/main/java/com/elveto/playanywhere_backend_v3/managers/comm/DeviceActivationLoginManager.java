/*
 * Builds a device login request from an activation code and sends it without a valid session id.
 * The descriptor is a field reused across calls. It carries the code together with the device id,
 * partner, app code and app version. Credentials are left to the base class.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * + Description : DeviceActivationLoginManager communication manager
 */
public class DeviceActivationLoginManager extends CommunicationManager {

    private String activationCode = null;
    private Map<Object, Object> descriptor = new HashMap<Object, Object>();

    public DeviceActivationLoginManager(String activationCode) {
        this.activationCode = activationCode;
    }


    @Override
    public Map<Object, Object> createDescriptor(String method) {

        descriptor.put("app_ver", Configuration.getApplicationVersionName());
        descriptor.put("activation_code", activationCode);
        // The device id is read from PersistentConfiguration when the descriptor is built, so it
        // reflects whichever device id is stored at that moment.
        descriptor.put("device_id", PersistentConfiguration.getInstance().getDeviceID());
        descriptor.put("partner_id", Configuration.getPartnerId());
        descriptor.put("app_code", Configuration.getAppCode());

        return descriptor;
    }

    @Override
    protected boolean requestNeedsValidSessionId() {
        // Returning false lets the base class send the login without a valid session id.
        return false;
    }

}
