/*
 * Supplies a descriptor holding the partner id and app code from Configuration, and overrides
 * requestNeedsValidSessionId to return false.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

public class PartnerInfoManager extends CommunicationManager {

	/**
	 * The descriptor.
	 */
	private Map<Object, Object> descriptor = new HashMap<Object, Object>();

	/** (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#requestNeedsValidSessionId()
	 */
	protected boolean requestNeedsValidSessionId() {
		return false;
	}

	/** (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
	 */
	@Override
	public Map<Object, Object> createDescriptor(String methodName) {

		// The same descriptor map is refilled on each call, so both keys are overwritten rather
		// than accumulated.
		descriptor.put("partner_id", Configuration.getPartnerId());
		descriptor.put("app_code", Configuration.getAppCode());

		return descriptor;
	}
}
