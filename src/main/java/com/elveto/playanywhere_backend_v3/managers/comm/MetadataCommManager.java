package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the request for one page of album metadata under a parent entity. offset selects the
 * page, and the page size comes from configuration.
 */
public class MetadataCommManager extends CommunicationManager {

    /**
     * Media Type corresponding to single album.
     */
    public final static String MEDIA_TYPE_ALBUM = "album";

    /**
     * Metadata web service name.
     */
    public static final String WEB_SERVICE_NAME = "Metadata";

    /**
     * Metadata Search service name. 
     */
    public static final String SEARCH = "Search";

    /**
     * The parent entity.
     */
    private long parentEntity;

    /**
     * The tag for the request.
     */
    private String tag;

    /**
     * The descriptor.
     */
    private Map<Object, Object> mDescriptor = new HashMap<Object, Object>();

    /**
     * The credentials.
     */
    private Map<Object, Object> mCredentials = new HashMap<Object, Object>();

    /**
     * The offset.
     */
    private int offset;

    /**
     * Instantiates a new metadata comm manager.
     *
     * @param offset the offset
     * @param parentEntity the parent entity
     * @param tag the tag
     */
    public MetadataCommManager(int offset, long parentEntity, String tag){

        this.parentEntity = parentEntity;
        this.tag = tag;
        this.offset = offset;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    public Map<Object, Object> createCredentials(String methodName){

        // The same map is filled and returned on every call. A second call overwrites the values
        // seen by anyone who kept the first result.
        mCredentials.put("app_ver",Configuration.getApplicationVersionName());
        mCredentials.put("app_code", Configuration.getAppCode());
        mCredentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());
        mCredentials.put("hardware_id", Configuration.getHardwareId());
        return mCredentials;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    public Map<Object, Object> createDescriptor(String methodName){

        // media_kind is always album and read_only_deliverable is always true. Only the parent
        // entity, tag and offset vary per instance.
        mDescriptor.put("parent_entity_id", parentEntity);
        mDescriptor.put("tag", tag);
        mDescriptor.put("media_kind", MEDIA_TYPE_ALBUM);
        mDescriptor.put("offset", offset);
        mDescriptor.put("read_only_deliverable", true);
        // The limit is read from the inbox request limit setting at call time, not passed in.
        mDescriptor.put("limit", Configuration.getInboxRequestLimit());
        return mDescriptor;
    }
}
