package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the Campaign Read call for a caller-supplied list of campaign ids.
 */
public class CampaignReadManager extends CommunicationManager {

    public static final String CALL_TYPE = "Campaign";
    public static final String METHOD = "Read";


    private static final String CAMPAIGNLIST_KEY = "campaign_ids";

    public static final String CAMPAIGNS_KEY = "campaigns";
    public static final String ID_KEY = "id";
    public static final String ROOT_NODE_KEY = "root_node";
    public static final String PLACEMENTS_KEY = "placements";
    public static final String TAGS_KEY = "tags";
    public static final String CONTORL_PARAMETERS_KEY = "contorl_parameters";

    /**
     * The list is kept by reference, not copied, so changes the caller makes before the body is
     * built show up in the request.
     */
    ArrayList<String> campaignIds;

    /**
     * Creates an instance of this manager, initialized for requesting the specified campaigns
     *
     * @param campaignIds : The campaigns for which we want to send a request
     */
    public CampaignReadManager(ArrayList<String> campaignIds) {
        this.campaignIds = campaignIds;
    }

    /**
     * Creates the Map that will be stored to the field "descriptor" of the body of the current web service call.
     * (indicative example: an inner value of the param list of a a web services call)
     *
     * @param method : the method used in the current web service call
     * @return <b>Map</b> : The Map that will be stored
     * to the field "descriptor" of the body of the current web service call.
     */
    @Override
    public Map<Object, Object> createDescriptor(String method) {
        HashMap<Object, Object> desc = new HashMap<Object, Object>();
        // Hard-coded to 2, the same value as CampaignListManager.VERSION_NUMBER. Changing one does
        // not change the other.
        desc.put("version", 2);
        // An empty list is sent as an empty list, and a null list as a null value.
        desc.put("campaign_ids", campaignIds);
        return desc;
    }

}
