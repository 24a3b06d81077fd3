/*
 * Prepares and runs calls to the ConsumerCredits service, either for a credits summary or for a
 * redeem. The method chosen at construction decides which descriptor is built, not the argument
 * the base class passes in. execute sends the request under that same method over jsonrpc. The
 * descriptor and credential maps are instance fields, so entries added by one call remain for
 * later calls on the same instance.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditsSummaryCommManager extends CommunicationManager {
    public static final String WEB_SERVICE_NAME = "ConsumerCredits";
    public static final String READ_SUMMARY = "ReadSummary";
    public static final String REDEEM = "Redeem";
    public static final int INSUFFICIENT_CREDITS = 712;

    private Map<Object, Object> mDescriptor = new HashMap<Object, Object>();
    private Map<Object, Object> mCredentials = new HashMap<Object, Object>();
    private String method;
    private long mediaId;
    private long parentEntity;
    private String type;
    /**
     * Set only through the two-argument constructor; when true, a summary also groups by parent
     * entity.
     */
    private boolean distinctRequest;


    public CreditsSummaryCommManager(String method) {
        this(false, method);
    }

    public CreditsSummaryCommManager(boolean isDistinctRequest, String method) {
        this.method = method;
        this.distinctRequest = isDistinctRequest;
    }


    /**
     * Redeem constructor: distinctRequest stays false, which matters only for a summary.
     */
    public CreditsSummaryCommManager(String method, long mediaId, String type, long parentEntity) {
        this.method = method;
        this.mediaId = mediaId;
        this.type = type;
        this.parentEntity = parentEntity;
    }

    @Override
    public Map<Object, Object> createCredentials(String method) {
        // Only four entries, with no timestamp, partner or locale; the reused field map means
        // repeated calls overwrite these same keys.
        mCredentials.put("app_ver", Configuration.getApplicationVersionName());
        mCredentials.put("app_code", Configuration.getAppCode());
        mCredentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());
        mCredentials.put("hardware_id", Configuration.getHardwareId());
        return mCredentials;
    }

    @Override
    public Map<Object, Object> createDescriptor(String method) {
        // Compares the stored method case-insensitively; any other method leaves the descriptor
        // unchanged, which is empty on the first call.
        if (READ_SUMMARY.equalsIgnoreCase(this.method)) {
            // Group By Entries
            List<String> groupByKeys = new ArrayList<String>();
            groupByKeys.add("license_type");
            groupByKeys.add("media_kind");
            groupByKeys.add("license_sub_type");

            // Example: new CreditsSummaryCommManager(true, "ReadSummary") gives group_by of
            // license_type, media_kind, license_sub_type and parent_entity_id; with false, the
            // last key is left out.
            if (distinctRequest) {
                groupByKeys.add("parent_entity_id");
            }

            mDescriptor.put("group_by", groupByKeys);

        } else if (REDEEM.equalsIgnoreCase(this.method)) {
            mDescriptor.put("license_type", "ownership");

            // A single-item list holding the media to redeem, with media_kind fixed to album and
            // the license sub type taken from the constructor's type argument.
            List<HashMap<String, Object>> mediaList = new ArrayList<HashMap<String, Object>>();

            HashMap<String, Object> videoContent = new HashMap<String, Object>();
            videoContent.put("media_id", mediaId);
            videoContent.put("media_kind", "album");
            videoContent.put("license_sub_type", type);
            videoContent.put("parent_entity_id", parentEntity);

            mediaList.add(videoContent);

            mDescriptor.put("media_list", mediaList);

            // Group By Entries
            List<String> groupByKeys = new ArrayList<String>();
            groupByKeys.add("license_type");
            groupByKeys.add("media_kind");
            groupByKeys.add("license_sub_type");
            groupByKeys.add("parent_entity_id");

            mDescriptor.put("group_by", groupByKeys);
        }


        return mDescriptor;
    }

    public Map<Object, Object> execute() {
        // Uses the stored method rather than a parameter, so the method sent matches the
        // descriptor branch chosen above.
        return webServiceCallExecution(WEB_SERVICE_NAME, method, "jsonrpc");
    }

}
