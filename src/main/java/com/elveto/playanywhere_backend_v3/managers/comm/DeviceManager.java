/*
 * Describes this device with its app code and version, model, hardware id and type, client type
 * and operating system. All of these are read from Configuration on each call into one reused map.
 * The request may be sent without a valid session id.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Device communication manager
 *
 */
public class DeviceManager extends CommunicationManager {

    private Map<Object, Object> descriptor = new HashMap<Object, Object>();

    @Override
    public Map<Object, Object> createDescriptor(String method) {


        descriptor.put("app_code", Configuration.getAppCode());
        descriptor.put("device_model_name", Configuration.getDeviceModelName());
        descriptor.put("hardware_id", Configuration.getHardwareId());
        descriptor.put("app_ver", Configuration.getApplicationVersionName());
        descriptor.put("hardware_id_type", Configuration.getHardwareIdType());
        // Fixed value full, the same one ConsumerDeviceManager sends.
        descriptor.put("client_type", "full");
        descriptor.put("device_os", Configuration.getDeviceOS());
        descriptor.put("device_os_description", Configuration.getDeviceOSVersion());
        return descriptor;
    }

    @Override
    protected boolean requestNeedsValidSessionId() {
        return false;
    }
}
