package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a share request for a campaign, media or app item. prepare_data_only is always true. The
 * limit, expiration and message are sent only when set.
 */
public class ShareRequest extends CommunicationManager{

    /**
     * Share method.
     */
    public static final String SHARE_METHOD         = "Create";

    /**
     * share call type.
     */
    public static final String SHARE_CALL_TYPE      = "Share";

    /**
     * share type key used to specify the type of the method being pass to the backend,
     * the share type key can be campaign, media or app.
     */
    public static final String SHARE_TYPE_KEY       = "share_type";
  
   /**
    * recipient type key. it tells the backend the type of
    * the recipient, such as email, sms, facebook or twitter.
    */
    public static final String RECIPIENT_TYPE_KEY   = "recipient_type";

    /**
     * message key.
     */
    public static final String MESSAGE_KEY         = "message";

    /**
     * shared item key, it tells the backend what type of item it'll send.
     */
    public static final String SHARED_ITEM_KEY      = "shared_item";

    /**
     * prepare data only key.
     */
    public static final String PREPARE_DATA_KEY     = "prepare_data_only";

    /**
     * redemption key, it tells us how many times we can use the shared data.
     */
    public static final String REDEMPTIONS_LIMIT_KEY = "redemptions_limit";

    /**
     * subject of an email to send out.
     */
    public static final String SUBJECT_KEY           = "subject";

    /**
     * This parameter holds the URL of the link being shared.
     */
    public static final String LINK_KEY              = "link";

    /**
     * This parameter holds the URL of the picture being shared.
     */
    public static final String PICTURE_KEY           = "picture";

    /**
     * Name of the shared item.
     */
    public static final String NAME_KEY              = "name";

    /**
     * caption of the shared item.
     */
    public static final String CAPTION_KEY           = "caption";

    /**
     * description of the shared item.
     */
    public static final String DESCRIPTION_KEY       = "description";

    /**
     * actions key.
     */
    public static final String ACTIONS_KEY           = "actions";

    /**
     * redemption expiration key.
     */
    public static final String REDEMPTION_EXPIRATION_KEY = "redemption_expiration";

    /**
     * recipient type facebook.
     */
    public static final String RECIPIENT_TYPE_FACEBOOK      = "facebook";

    /**
     * recipient type email.
     */
    public static final String RECIPIENT_TYPE_EMAIL         = "email";

    /**
     * recipient type sms.
     */
    public static final String RECIPIENT_TYPE_SMS           = "sms";

    /**
     * recipient type twitter.
     */
    public static final String RECIPIENT_TYPE_TWITTER       = "twitter";

    /**
     * shared item campaign key.
     */
    public static final String SHARED_ITEM_CAMPAIGN_ID      = "campaign_id";

    /**
     * shared item media id.
     */
    public static final String SHARED_ITEM_MEDIA_ID_KEY     = "media_id";

    /**
     * shared item album id.
     */
    public static final String SHARED_ITEM_MEDIA_ALBUM_ID   = "album_id";

    /**
     * shared item media kind.
     */
    public static final String SHARED_ITEM_MEDIA_KIND_KEY   = "media_kind";

    /**
     * share type campaign.
     */
    public static final String SHARE_TYPE_CAMPAIGN           = "campaign";

    /**
     * share type media.
     */
    public static final String SHARE_TYPE_MEDIA              = "media";

    /**
     * share type app.
     */
    public static final String SHARE_TYPE_APP                = "app";

    /**
     * recipient type
     */
    private String recipientType;

    /**
     * share item.
     */
    private Map<?, ?> shareItem;

    /**
     * redepmtions limit.
     */
    private int redepmtionsLimit = -1;

    /**
     * share type
     */
    private String shareType;

    /**
     * message
     */
    private String message;

    /**
     * redemption expiration key
     */
    private String redemptionExpiration;

    /**
     * Constructor.
     * @param shareType share type
     * @param shareItem share item
     * @param recipientType reipient type of the share request
     */
    public ShareRequest(String shareType, Map<?, ?> shareItem, String recipientType){
        // The limit stays -1 and the expiration and message stay null, so none of them are sent.
        this.shareType = shareType;
        this.shareItem = shareItem;
        this.recipientType = recipientType;
    }

    /**
     * Constructor.
     * @param shareType share type
     * @param shareItem share item
     * @param recipientType reipient type of the share request
     * @param redepmtionsLimit redepmtion limit
     * @param redemptionExpiration redemption expiration
     * @param message message
     */
    public ShareRequest(String shareType, Map<?, ?> shareItem, String recipientType, int redepmtionsLimit, String redemptionExpiration, String message){
        // Passing -1 as the limit has the same effect as giving none: it is left out.
        this.shareType = shareType;
        this.shareItem = shareItem;
        this.recipientType = recipientType;
        this.redepmtionsLimit = redepmtionsLimit;
        this.redemptionExpiration = redemptionExpiration;
        this.message = message;
    }

    /**
     * Constructor.
     * @param shareType share type
     * @param shareItem share item
     * @param recipientType reipient type of the share request
     * @param message message
     */
    public ShareRequest(String shareType, Map<?, ?> shareItem, String recipientType, String message){
        // Only the message is added here; the limit and expiration stay unset.
        this.shareType = shareType;
        this.shareItem = shareItem;
        this.recipientType = recipientType;
        this.message = message;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createCredentials(java.lang.String)
     */
    @Override
    public Map<Object, Object> createCredentials(String methodName) {

        // A new map on each call. Besides the app fields, it carries the timestamp, ws_ver and
        // lc_id.
        Map<Object, Object> credentials = new HashMap<Object, Object>();
        credentials.put("lc_id", Configuration.getLCid());
        credentials.put("partner_id", Configuration.getPartnerId());
        credentials.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());
        credentials.put("ws_ver", Configuration.getWSVersion());
        credentials.put("app_ver",Configuration.getApplicationVersionName());
        credentials.put("app_code",Configuration.getAppCode());
        credentials.put("session_id", PersistentConfiguration.getInstance().getSessionID());

        return credentials;
    }

    /** (non-Javadoc)
     * @see com.elveto.playanywhere_backend_v3.managers.CommunicationManager#createDescriptor(java.lang.String)
     */
    @Override
    public Map<Object, Object> createDescriptor(String methodName) {

        Map<Object, Object> descriptor = new HashMap<Object, Object>();

        // Always true; no constructor can change it.
        descriptor.put(PREPARE_DATA_KEY, true);
        descriptor.put(SHARE_TYPE_KEY, this.shareType);
        // The item map is put as given, not copied. Changes made to it before the request is sent
        // are included.
        descriptor.put(SHARED_ITEM_KEY, this.shareItem);
        descriptor.put(RECIPIENT_TYPE_KEY, this.recipientType);
        // -1 is the unset marker. Any other value, including 0 or -2, is sent.
        if ( -1 != redepmtionsLimit) {
            descriptor.put(REDEMPTIONS_LIMIT_KEY, this.redepmtionsLimit);
        }
        // null means not set. Any non-null string is sent as it is.
        if ( null != redemptionExpiration ) {
            descriptor.put(REDEMPTION_EXPIRATION_KEY, this.redemptionExpiration);
        }
        // The message follows the same rule and is omitted only when null.
        if ( null != message ) {
            descriptor.put(MESSAGE_KEY, this.message);
        }

        return descriptor;
    } 
}
