/*
 * Builds a consumer device request that can be sent without a valid session id. The constructor
 * seeds a per-instance descriptor with a set id and signup fields. createDescriptor then adds app,
 * hardware and operating system details from Configuration and returns that same map, so the
 * seeded entries stay in place. The public key constants are not read by this class itself.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * ConsumerDevice communication manager
 *
 */
public class ConsumerDeviceManager extends CommunicationManager {

    public static final String NEW_CONSUMER_KEY = "new_consumer";
    public static final String EXISTING_DEVICE_KEY = "existing_device";
    public static final String CLIENT_FUNCTIONALITIES_KEY = "client_functionalities";
    public static final String CLIENT_RIGHTS_KEY = "client_rights";
    public static final String CONSUMER_ID_KEY = "consumer_id";
    public static final String DEVICE_ID_KEY = "device_id";
    public static final String HOUSEHOLD_ID_KEY = "household_id";

    public static final String SESSION_ID_KEY = "session_id";

    public static final String LIMITED_FREE_MODE_KEY = "limited_free_mode";
    public static final String COUPON_MESSAGE_KEY = "coupon_message";
    public static final String COUPON_CONTENT_KEY = "coupon_content";
    public static final String ENCRYPTION_KEY = "encryption";
    public static final String PASSKEY_KEY = "passkey";
    public static final String ACTIVATION_CODE_KEY = "activation_code";

    // descriptor Keys
    private static final String CLIENT_TYPE_KEY = "client_type";
    private static final String APP_CODE_KEY = "app_code";
    private static final String HARDWARE_ID_TYPE_KEY = "hardware_id_type";
    private static final String APP_VER_KEY = "app_ver";
    private static final String DEVICE_OS_DESCRIPTION_KEY = "device_os_description";
    private static final String DEVICE_MODEL_NAME_KEY = "device_model_name";
    private static final String HARDWARE_ID_KEY = "hardware_id";
    private static final String DEVICE_OS_KEY = "device_os";
    private static final String SIGNUP_FIELDS_KEY = "signup_fields";
    private static final String SET_ID_KEY = "set_id";

    /**
     * One map per instance, shared by the constructor and createDescriptor; device entries are
     * overwritten on each call rather than duplicated.
     */
    HashMap<Object, Object> descriptor = new HashMap<Object, Object>();

    public ConsumerDeviceManager(String setId, Map<?, ?> signupFields) {
        descriptor.put(SET_ID_KEY, setId);
        // HashMap.put stores the reference, so the caller's signup map is not copied, and changes
        // made to it before the request is built show up in the request.
        descriptor.put(SIGNUP_FIELDS_KEY, signupFields);
    }

    @Override
    public Map<Object, Object> createDescriptor(String method) {


        descriptor.put(APP_CODE_KEY, Configuration.getAppCode());
        descriptor.put(DEVICE_MODEL_NAME_KEY, Configuration.getDeviceModelName());
        descriptor.put(HARDWARE_ID_KEY, Configuration.getHardwareId());
        descriptor.put(APP_VER_KEY, Configuration.getApplicationVersionName());
        descriptor.put(HARDWARE_ID_TYPE_KEY, Configuration.getHardwareIdType());
        // Always the literal full for requests from this manager, the same value DeviceManager
        // sends.
        descriptor.put(CLIENT_TYPE_KEY, "full");
        descriptor.put(DEVICE_OS_KEY, Configuration.getDeviceOS());
        descriptor.put(DEVICE_OS_DESCRIPTION_KEY, Configuration.getDeviceOSVersion());

        return descriptor;
    }

    @Override
    protected boolean requestNeedsValidSessionId() {
        // Returning false lets the base class send this request without a valid session id, which
        // fits a device that is still registering.
        return false;
    }
}
