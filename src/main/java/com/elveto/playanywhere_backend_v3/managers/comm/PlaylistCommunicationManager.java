package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds create, update or delete requests for one playlist. The fields sent depend on the method
 * string given to the constructor.
 */
public class PlaylistCommunicationManager extends CommunicationManager {

    /**
     * Create.
     */
    public static final String CREATE = "Create";

    /**
     * Update.
     */
    public static final String UPDATE = "Update";

    /**
     * Delete.
     */
    public static final String DELETE = "Delete";
    
    /**
     * The success code.
     */
    public static final int SUCCESS_CODE = 200;

    /**
     * Invalid name error.
     * Error code = 641.
     */
    public static final int INVALID_NAME_ERROR_CODE = 641;
    
    /**
     * Duplicate playlist error.
     * Error code = 642.
     */
    public static final int DUPLICATE_NAME_ERROR_CODE = 642;
    
    /**
     * Deleted playlist error.
     * Error code = 643.
     */
    public static final int DELETED_ERROR_CODE = 643;
    
    /**
     * The Constant STRING_METHOD.
     */
    public static final String[] STRING_METHOD = {"","Create","Update","Delete"};

    /**
     * The method.
     * The method is one of CREATE, UPDATE or DELETE.
     */
    private String method;

    /**
     * The track list.
     */
    private String trackList;

    /**
     * The playlist id.
     */
    private long playlistID;

    /**
     * The playlist name.
     */
    private String playlistName;

    /**
     * The credentials.
     */
    private Map<Object, Object> credentials = new HashMap<Object, Object>();
    
    /**
     *  The descriptor.
     */
    private Map<Object, Object> descriptor = new HashMap<Object, Object>();

    /**
     * Instantiates a new playlist communication manager.
     *
     * @param playlistID the playlist id
     * @param playlistName the playlist name
     * @param trackList the track list
     * @param method the method
     */
    public PlaylistCommunicationManager(long playlistID,String playlistName,String trackList,String method) {

        // method must not be null, because createDescriptor calls equalsIgnoreCase on it.
        this.method = method;
        this.trackList = trackList;
        this.playlistID = playlistID;
        this.playlistName = playlistName;
    }
    
    
    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    public Map<Object, Object> createCredentials(String methodName) {

        // The credentials map is reused across calls and its keys are overwritten each time.
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("partner_id", Configuration.getPartnerId());
        credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());

        return credentials;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    @Override
    public Map<Object, Object> createDescriptor(String methodName) {

    	// consumer_id is sent for every method. An unrecognised method gets nothing else.
    	descriptor.put("consumer_id", PersistentConfiguration.getInstance().getConsumerID());

        // The comparison ignores case, so "update" and "UPDATE" both select this branch.
        if(method.equalsIgnoreCase(PlaylistCommunicationManager.UPDATE)){

            // On update a null track list is left out, so only the id and name are sent.
            if( trackList != null){
            	descriptor.put("tracklist", trackList);
            }
            descriptor.put("playlist_id", playlistID);
            descriptor.put("playlist_name", playlistName);
        }

        else if (method.equalsIgnoreCase(PlaylistCommunicationManager.CREATE)){

        	descriptor.put("playlist_name", playlistName);
        	// On create the track list is put even when null, since HashMap accepts null values.
        	descriptor.put("tracklist", trackList);
        }

        else if (method.equalsIgnoreCase(PlaylistCommunicationManager.DELETE)){

        	// Delete needs only the playlist id; the name and track list are ignored.
        	descriptor.put("playlist_id", playlistID);
        }

        return descriptor;
    }
}
