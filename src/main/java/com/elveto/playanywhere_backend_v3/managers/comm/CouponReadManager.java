/*
 * Looks up a coupon by the code given at construction and sends it as coupon_id. Credentials are
 * rebuilt on each call with the current timestamp and session id. The descriptor is a field map
 * reused across calls.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * CouponRead communcation manager
 *
 */
public class CouponReadManager extends CommunicationManager {
    /**
     * The constructor always assigns this, so it is null only when the caller passes null, and
     * then coupon_id is put with a null value rather than left out.
     */
    private String couponCode = null;
    private Map<Object, Object> descriptor = new HashMap<Object, Object>();

    public CouponReadManager(String couponCode) {
        this.couponCode = couponCode;
    }

    @Override
    public Map<Object, Object> createCredentials(String method) {
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("partner_id", Configuration.getPartnerId());
        credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("app_ver", Configuration.getApplicationVersionName());
        credentials.put("app_code", Configuration.getAppCode());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());
        return credentials;
    }

    @Override
    public Map<Object, Object> createDescriptor(String method) {


        // Overwriting the same key keeps the reused map at one entry, however often this runs.
        descriptor.put("coupon_id", couponCode);

        return descriptor;
    }

}
