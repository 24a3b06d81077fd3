/*
 * Sends kept client log lines through the ClientLog Create call. The log text is taken from Logger
 * once, when the manager is created, and every descriptor built afterwards reuses it. Credentials
 * are rebuilt on each call with the current timestamp and session id.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * ClientLog communication manager
 *
 */
public class ClientLogManager extends CommunicationManager {
    public static final String TYPE = "ClientLog";
    public static final String METHOD = "Create";

    public static final String LOG_ID_KEY = "log_id";
    public static final String HANDLE_KEY = "handle";
    public static final String HARDWARE_IDENT_KEY = "hardware_ident";
    public static final String LOG_KEY = "log";

    // Taken once, so a replayed request sends the same lines.
    private final String mLog = Logger.takeKept();


    @Override
    public Map<Object, Object> createCredentials(String method) {
        Map<Object, Object> cred = new HashMap<Object, Object>();

        cred.put("lc_id", Configuration.getLCid());
        cred.put("partner_id", Configuration.getPartnerId());
        cred.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        cred.put("ws_ver", Configuration.getWSVersion());
        cred.put("app_ver", Configuration.getApplicationVersionName());
        cred.put("app_code", Configuration.getAppCode());
        cred.put("session_id", PersistentConfiguration.getInstance().getSessionID());

        return cred;
    }


    @Override
    public Map<Object, Object> createDescriptor(String method) {
        // Starts from the base class descriptor and adds the hardware identifier and the stored
        // log text; any base entries under those two keys are replaced.
        Map<Object, Object> descriptor = super.createDescriptor(method);
        descriptor.put(HARDWARE_IDENT_KEY, Configuration.getHardwareId());
        // mLog is the same string for every call on this instance, so building the request again
        // sends the same lines and takes nothing further from Logger.
        descriptor.put(LOG_KEY, mLog);

        return descriptor;
    }
}
