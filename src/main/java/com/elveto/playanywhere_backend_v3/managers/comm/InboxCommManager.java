package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the credentials and descriptors for requests to the Inbox.py WebService.
 *
 */
public class InboxCommManager extends CommunicationManager {
	
	/**
	 * The name of the WebService to be used
	 */
	public static final String WEB_SERVICE_NAME = "Inbox.py";
	
	/**
	 * The open method name in the Inbox.py web service.
	 */
	public static final String WEB_SERVICE_OPEN_METHOD = "Open";
	
	/**
	 * The read method name in the Inbox.py web service.
	 */
	public static final String WEB_SERVICE_READ_METHOD = "Read";
	
	/**
	 * The update method name in the Inbox.py web service.
	 */
	public static final String WEB_SERVICE_UPDATE_METHOD = "Update";
	
	/**
	 * The delete method name in the Inbox.py web service.
	 */
	public static final String WEB_SERVICE_DELETE_METHOD = "Delete";
	
	
	/**
	 * The key "last_received_time" to be used in the descriptor.
	 */
	public static final String LAST_RECEIVED_TIME_KEY = "last_received_time";
	
	/**
	 * The key 'check_expiration' to be used in the descriptor.
	 */
	public static final String CHECK_EXPIRATION_KEY = "check_expiration";
	
	/**
	 *  The key 'types' to be used in the descriptor.
	 */
	public static final String TYPES_KEY = "types";

	/**
	 *  The value 'in-app' to be used in the descriptor.
	 */
	public static final String TYPES_IN_APP_VALUE = "in-app";
	
	/**
	 * The key 'statuses'  to be used in the descriptor.
	 */
	public static final String STATUSES_KEY = "statuses";
	
	/**
	 * The key 'status'  to be used in the descriptor.
	 */
	public static final String STATUSES_STATUS_KEY = "status";
	
	/**
	 * The value 'is_new'  to be used in the descriptor.
	 */
	public static final String STATUS_NEW_VALUE = "is_new";
	

	/**
	 * The value 'active' to be used in the descriptor.
	 */
	public static final String STATUS_ACTIVE_VALUE = "active";
	
	/**
	 * The key 'value'  to be used in the descriptor.
	 */
	public static final String STATUSES_VALUE_KEY = "value";
	
	/**
	 * The key 'notification_ids' to be used in the descriptor.
	 */
	public static final String NOTIFICAITON_IDS_KEY = "notification_ids";
	
	/**
	 * The key 'limit' to be used in the descriptor.
	 */
	public static final String LIMIT_KEY = "limit";
	
	/**
	 * The last received time to be used for the request.
	 */
	private String lastReceivedTime;
	
	/**
	 * The values of the statuses to be updated for the notifications.
	 */
	private ArrayList<Map<?,?>> statues;
	
	
	/**
	 * The notifications IDs to be used in the request.
	 */
	private ArrayList<Long> notification;
	
	/**
	 * Set to true if the current request is an Open request.
	 */
	private boolean openRequest;
	
	
	/**
	 * Constructs a new InboxCommManager with a given last received time.
	 * @param lastReceivedTime The last received time to be used for the request.
	 */
	public InboxCommManager(String lastReceivedTime) {
		this.lastReceivedTime = lastReceivedTime;
	}
	
	/**
	 * Constructs a new InboxCommManager with a given notification IDs.
	 * @param notification The notifications IDs to be used in the request.
	 */
	public InboxCommManager(ArrayList<Long> notification) {
		this.notification = notification;
	}
	
	/**
	 * Constructs a new InboxCommManager with notification IDs and status values
	 * @param notification The notification IDs.
	 * @param statues The statuses to be updated to
	 */
	public InboxCommManager( ArrayList<Long> notification, ArrayList<Map<?,?>> statues ) {
		this.notification = notification;
		this.statues = statues;
	}
	
	/**
	 * Constructs a new InboxCommManager with the open request flag.
	 * @param openRequest Set to true if the current request is an Open request.
	 */
	public InboxCommManager( boolean openRequest ) {
		this.openRequest = openRequest;
	}
	
	/**
	 * Unlike the other managers here, the app code is sent under app_id rather than app_code.
	 */
	@Override
	public Map<Object, Object> createCredentials(String webServiceName) {
		String appVersion = Configuration.getApplicationVersionName();
		
		Map<Object, Object> credentials = new HashMap<Object, Object>();
		credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
		credentials.put("app_id", Configuration.getAppCode());
		credentials.put("app_ver", appVersion);
		credentials.put("partner_id", Configuration.getPartnerId());
		credentials.put("ws_ver", Configuration.getWSVersion());
		credentials.put("lc_id", Configuration.getLCid());
		credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());

		return credentials;
	}
	
	@Override
	public Map<Object, Object> createDescriptor( String webServiceName ) {
		Map<Object, Object> descriptor = new HashMap<Object, Object>();
		
		// Only one descriptor shape is built, chosen in this order: statuses given, then IDs only,
		// then a listing query unless this is an Open request.
		if (statues != null){
			// With the two-argument constructor, notification can still be null, and it is put as
			// given.
			descriptor.put(NOTIFICAITON_IDS_KEY, notification);
			descriptor.put(STATUSES_KEY, statues);
		}
		else
		if(notification!=null){
			descriptor.put(NOTIFICAITON_IDS_KEY, notification);
		}
		else if(!openRequest)
		{	
			// lastReceivedTime is optional. When it is null the key is omitted, but the rest of
			// the query is still sent.
			if(lastReceivedTime!=null)
			descriptor.put(LAST_RECEIVED_TIME_KEY, lastReceivedTime);
			descriptor.put(CHECK_EXPIRATION_KEY, 1);
			// types is sent as a one-element array holding only in-app.
			descriptor.put(TYPES_KEY,new String[]{TYPES_IN_APP_VALUE});
			// Filters on active equal to 1, using the same list-of-maps form as the statuses
			// passed to the update constructor.
			ArrayList <Map<?,?>> status=new ArrayList<Map<?,?>>();
			Map<String,Object> mp=new HashMap<String, Object>();
			mp.put(STATUSES_STATUS_KEY, STATUS_ACTIVE_VALUE);
			mp.put(STATUSES_VALUE_KEY, 1);
			status.add(mp);
			descriptor.put(STATUSES_KEY, status);
			descriptor.put(LIMIT_KEY, Configuration.getInboxRequestLimit());
		}
		
		// For an Open request, none of the branches above run and the descriptor is empty.
		return descriptor;	
	}
}
