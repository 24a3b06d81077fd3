/*
 * Sends only the stored device id as a device ownership request, and allows it without a valid
 * session id.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * DeviceOwnership communication manager
 *
 */
public class DeviceOwnershipManager extends CommunicationManager {

    private Map<Object, Object> descriptor = new HashMap<Object, Object>();

    @Override
    public Map<Object, Object> createDescriptor(String method) {


        // Read at call time from PersistentConfiguration; the reused map keeps this as its only
        // entry.
        descriptor.put("device_id", PersistentConfiguration.getInstance().getDeviceID());

        return descriptor;
    }

    @Override
    protected boolean requestNeedsValidSessionId() {
        return false;
    }
}
