/*
 * Builds the credentials and a paged descriptor for reading a podcast feed, using the feed name
 * and page number fixed at construction. Credentials combine app and partner values from
 * Configuration with the timestamp and session id from PersistentConfiguration. The descriptor
 * takes its page size from the live-stream request limit in Configuration. Each method builds a
 * new map per call and ignores methodName.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

public class PodcastFeedManager extends CommunicationManager {
    
    /**
     * Podcast feed ws name.
     */
    public static final String WEB_SERVICE_NAME = "PodcastFeed.py";
    
    /**
     * Podcast feed reading method.
     */
    public static final String WEB_SERVICE_READ_METHOD = "Read";
    
    /**
     * Page number key.
     */
    public static final String PAGE_NUM_KEY = "page_num";
    
    /**
     * Feed name key.
     */
    public static final String FEED_NAME_KEY = "feed_name";
    
    /**
     * Page size key.
     */
    public static final String PAGE_SIZE_KEY = "page_size";
    
    /**
     * The name of the Podcast feed.
     */
    private String feedName;
    
    /**
     * The page number.
     */
    private long page_num;
    
    /**
     * Instantiates a new podcast feed manager.
     *
     * @param feedName the feed name.
     * @param page_num the page_num.
     */
    public PodcastFeedManager(String feedName, long page_num) {
        
        this.page_num = page_num;
        this.feedName = feedName;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    @Override
    public Map<Object, Object> createCredentials(String methodName) {
        
        String mAppVersion = Configuration.getApplicationVersionName();

        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        // The app code goes under the key app_id here, while the other request classes in this
        // package send it as app_code.
        credentials.put("app_id", Configuration.getAppCode());
        credentials.put("app_ver",mAppVersion);
        credentials.put("partner_id",Configuration.getPartnerId());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());

        return credentials;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    @Override
    public Map<Object,Object> createDescriptor(String methodName) {

        Map<Object, Object> descriptor = new HashMap<Object, Object>();
        // The page size comes from the live-stream limit rather than a podcast-specific setting,
        // so changing that limit also changes podcast paging.
        descriptor.put(PAGE_SIZE_KEY, Configuration.getLiveStreamRequestLimit());
        descriptor.put(PAGE_NUM_KEY, page_num);

        // TextUtils.isEmpty is true for both null and "", so in either case the feed_name key is
        // left out entirely. For example, a feedName of "" with page 2 yields a descriptor holding
        // only page_size and page_num 2.
        if(!TextUtils.isEmpty(feedName)){
            descriptor.put(FEED_NAME_KEY, feedName);
        }
        return descriptor;
    }
}
