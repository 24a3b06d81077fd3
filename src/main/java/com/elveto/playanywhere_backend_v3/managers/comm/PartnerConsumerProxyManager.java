package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends signup fields to the partner proxy. It runs without a valid session id.
 */
public class PartnerConsumerProxyManager extends CommunicationManager {

	/**
	 * The signup fields.
	 */
	private Map signupFields;

	/**
	 * The desc.
	 */
	private Map desc = new HashMap<Object, Object>();
	
	/**
	 * The set id.
	 */
	private String setId;

	/**
	 * Instantiates a new partner consumer proxy manager.
	 *
	 * @param signupFields the signup fields
	 * @param setId the set id
	 */
	public PartnerConsumerProxyManager(Map signupFields, String setId) {
		
		this.signupFields = signupFields;
		this.setId = setId;
	}
	
	/** (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#requestNeedsValidSessionId()
	 */
	protected boolean requestNeedsValidSessionId(){
		
		// false lets this request go out before any session exists.
		return false; 
	}
	
	/** (non-Javadoc)
	 * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
	 */
	@Override
	public Map<Object, Object> createDescriptor(String methodName) {

		// desc is one map kept for the life of the object, so repeated calls overwrite the same
		// keys. signupFields is put as given, not copied, so later edits to it change what is
		// sent.
		desc.put("partner_id", Configuration.getPartnerId());
		desc.put("signup_fields", signupFields);
		desc.put("app_code", Configuration.getAppCode());
		desc.put("set_id", setId);
		desc.put("device_model_name", Configuration.getDeviceModelName());

		return desc;
	}
}
