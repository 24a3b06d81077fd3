package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This manager is used to report the status of a share request.
 * 
 */
public class MediaShareManager extends CommunicationManager {

	/**
	 * The request code to be set in the descriptor.
	 */
	String requestCode;
	
	/**
	 * The status code to be translated into the descriptor's status value.
	 */
	int status;
	
	/**
	 * The key 'status' to be used in the descriptor.
	 */
	public static final String STATUS_KEY = "status";
	
	/**
	 * The key 'request_code' to be used in the descriptor.
	 */
	public static final String REQUEST_CODE_KEY = "request_code";
	
	/**
	 * The value 'sent' to be used in the descriptor.
	 */
	public static final String STATUS_SENT = "sent";
	
	/**
	 * The value 'canceled' to be used in the descriptor.
	 */
	public static final String STATUS_CANCELED = "canceled";
	
	/**
	 * The value 'failed' to be used in the descriptor.
	 */
	public static final String STATUS_FAILED = "failed";
	
	/**
	 * The status code for a sent share.
	 */
	public static final int SENT = 0;
	
	/**
	 * The status code for a canceled share.
	 */
	public static final int CANCELED = 1;
	
	/**
	 * The status code for a failed share.
	 */
	public static final int FAILED = 2;
	
	/**
	 * status is expected to be SENT, CANCELED or FAILED. It is turned into its text value only
	 * when the descriptor is built.
	 */
	public MediaShareManager( String requestCode, int status ) {
		this.requestCode = requestCode;
		this.status = status;
	}
	
	@Override
	public Map<Object, Object> createCredentials(String webserviceName) {

		String lcId = Configuration.getLCid();

		Map<Object, Object> credentials = new HashMap<Object, Object>();
		credentials.put("lc_id", lcId);
		credentials.put("partner_id", Configuration.getPartnerId());
		credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
		credentials.put("ws_ver", Configuration.getWSVersion());
		credentials.put("app_ver", Configuration.getApplicationVersionName());
		credentials.put("app_code", Configuration.getAppCode());
		credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());

		return credentials;
	}

	@Override
	public Map<Object, Object> createDescriptor(String webserviceName) {

		Map<Object, Object> descriptor = new HashMap<Object, Object>();
		
		// request_code is put even when it is null.
		descriptor.put(REQUEST_CODE_KEY, requestCode );
		
		// A status outside 0 to 2 matches no case, and the descriptor then carries request_code
		// with no status key.
		switch(status){
		
		case SENT:
			descriptor.put(STATUS_KEY, STATUS_SENT );
			break;
		case CANCELED:
			descriptor.put(STATUS_KEY, STATUS_CANCELED );
			break;
		case FAILED:
			descriptor.put(STATUS_KEY, STATUS_FAILED );
			break;
		}

		return descriptor;
	}
}
