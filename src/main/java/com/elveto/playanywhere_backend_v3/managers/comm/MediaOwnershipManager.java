package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This manager checks if the user is the owner of the specified media item.
 * 
 */
public class MediaOwnershipManager extends CommunicationManager {

	/**
	 * The media ID to be set in the descriptor.
	 */
	private long mMediaId;

	/**
	 * setMediaId should be called before createDescriptor, otherwise media_id is sent as 0.
	 */
	public MediaOwnershipManager() {

	}

	/**
	 * Sets the media item for which ownership of the user should be checked.
	 * 
	 * @param mediaId
	 *            The media identifier of the track to be checked
	 */
	public void setMediaId(long mediaId) {
		this.mMediaId = mediaId;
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

		descriptor.put("media_id", mMediaId);
		// The kind is always track, whatever the media ID refers to.
		descriptor.put("media_kind", "track");

		return descriptor;
	}
}
