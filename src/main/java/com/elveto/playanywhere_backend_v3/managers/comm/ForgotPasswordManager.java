/*
 * Builds the request maps for a password-reset call. createCredentials fills app and device
 * identifiers from Configuration with no session_id, and createDescriptor carries only the email
 * passed to the constructor.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordManager extends CommunicationManager {

	private String email;
	private Map<Object, Object> descriptor;
	private Map<Object, Object> credentials;
	
	public ForgotPasswordManager(String email) {
		super();
		this.email = email;
	}

	@Override
	public Map<Object, Object> createCredentials(String webservicename) {
		
		// Each call stores a fresh map in the field, so a map returned earlier is not changed by
		// later calls.
		credentials = new HashMap<Object,Object>();
		
		credentials.put("app_ver", Configuration.getApplicationVersionName());
		credentials.put("app_code", Configuration.getAppCode());
		credentials.put("hardware_id", Configuration.getHardwareId());
		credentials.put("partner_id", Configuration.getPartnerId());
		
		return credentials;
	}

	@Override
	public Map<Object, Object> createDescriptor(String webservicename) {

		descriptor = new HashMap<Object, Object>();
		
		// A null email is stored as is, since HashMap accepts null values.
		descriptor.put("email", email);
		
		return descriptor;
	}
	
	@Override
	protected boolean requestNeedsValidSessionId() {
		// A valid session id is not required for this request.
		return false;
	}

}
