package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Requests one page of the household and consumer inventory and records the revision metadata the
 * server returns.
 */
public class InventoryLightManager extends CommunicationManager{
	
	private Map<Object, Object> mDescriptor;
	private Map<Object, Object> mCredentials;
	
	/** The Server Revision of the Consumer's Inventory  **/
	private int mConsumerServerRevision;

	/** The device's revision of the Consumer's Inventory **/
	private int mConsumerRevision;

	/** The server's revision of the Household's Inventory **/
	private int mHouseholdeServerRevision;
	
	/** The device's revision of the Household's Inventory **/
	private int mHouseholdRevision;
	
	/** If it's the Last page in the response or not **/
	private boolean mIsLastPage;
	

	public InventoryLightManager()
	{
		this.mDescriptor = new HashMap<Object, Object>();
		this.mCredentials = new HashMap<Object, Object>();
	}

	@Override
	public Map<Object, Object> createCredentials(String webServiceName)
	{
		/***********************Credentials***********************/
		this.mCredentials = new HashMap<Object,Object>();
		
		this.mCredentials.put("app_ver", Configuration.getApplicationVersionName() );
		this.mCredentials.put("app_code", Configuration.getAppCode() );
		this.mCredentials.put("session_id", PersistentConfiguration.getInstance().getSessionID() );
		this.mCredentials.put("hardware_id", Configuration.getHardwareId() );
		

		return this.mCredentials;
	}

	@Override
	public Map<Object, Object> createDescriptor(String webServiceName)
	{
		/***********************Descriptor***********************/
		
		mDescriptor.put("page_max", 500000);
		// Page size bounds go min 400000, optimal 450000, max 500000. The map from the constructor
		// is refilled on each call, so these keys are overwritten, not removed.
		mDescriptor.put("page_min", 400000);
		mDescriptor.put("page_optimal", 450000);
		// The client-side revisions sent here come from PersistentConfiguration. The server's own
		// revisions come back in meta.
		mDescriptor.put("household_id", PersistentConfiguration.getInstance().getHouseholdID());
		mDescriptor.put("household_revision", PersistentConfiguration.getInstance().getHouseholdClientRevision());
		mDescriptor.put("consumer_id", PersistentConfiguration.getInstance().getConsumerID() );
		mDescriptor.put("consumer_revision", PersistentConfiguration.getInstance().getConsumerClientRevision() );
		mDescriptor.put("api", Configuration.getAPI());
		mDescriptor.put("format", Configuration.getFormat());		
		return mDescriptor;
	}
	
	/**
	 * Parses the JSON reply and returns its result object, after the meta values are stored.
	 * Invalid JSON throws ParseException; a missing result, data or meta object leads to a
	 * NullPointerException.
	 */
	@Override
	public Map<Object, Object> getDataValueFromWebServer(String webServiceResponse) throws ParseException
	{
		JSONParser parser=new JSONParser();
		Map<Object, Object> responseMap = (Map<Object, Object>)parser.parse(webServiceResponse);
		
		/** Getting the result **/
		Map<Object, Object> resultMap = (Map<Object, Object>)responseMap.get("result");		
		// Runs before the return, so the getters already reflect this response once the caller has
		// the map.
		assignInventoryLightMetaData( resultMap );
		return resultMap;
	}

	/**
	 * The server's revision of the Consumer's Inventory
	 * @return the consumer's server's Revision
	 */
	public int getConsumerServerRevision()
	{
		return mConsumerServerRevision;
	}

	/**
	 * The server's revision of the Household's Inventory
	 * @return the servers Revision of the Household
	 */
	public int getHouseholdeServerRevision() 
	{
		return mHouseholdeServerRevision;
	}

	/**
	 *   The device's revision of the Consumer's inventory
	 * @return  The device's revision of the Consumer's inventory
	 */
	public int getConsumerRevision() 
	{
		return mConsumerRevision;
	}

	/**
	 *    The device's revision of the Household's Inventory
	 * @return the device's Revision of the Household's inventory
	 */
	public int getHouseholdRevision() 
	{
		return mHouseholdRevision;
	}

	/**
	 *  Returns if the page is the last page or not
	 * @return The Last page boolean
	 */
	public boolean isLastPage()
	{
		return mIsLastPage;
	}
	
	/**
	 * Assigns The Revision's  and metadata  sent by the server
	 * @param result the Result map sent by the server
	 */
	private void assignInventoryLightMetaData(Map<Object, Object> result)
	{
		/** Getting data **/
		Map<Object, Object> dataDict =(Map<Object, Object>) result.get("data");
		Map<Object, Object> meta =(Map<Object, Object>)dataDict.get("meta");
		// json-simple yields JSON integers as Long. intValue() keeps the low 32 bits, so a
		// revision above Integer.MAX_VALUE turns negative. A missing key throws
		// NullPointerException.
		this.mConsumerServerRevision=((Long)meta.get("consumer_server_revision")).intValue();
		this.mHouseholdeServerRevision=((Long)meta.get("household_server_revision")).intValue();
		this.mConsumerRevision=((Long)meta.get("consumer_revision")).intValue();
		this.mHouseholdRevision=((Long)meta.get("household_revision")).intValue();
		// Unboxing a missing last_page throws NullPointerException.
		this.mIsLastPage=(Boolean)meta.get("last_page");
		
	}
	
}
