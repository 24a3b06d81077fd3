package com.elveto.playanywhere_backend_v3.tags;

import com.elveto.playanywhere_backend_v3.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Tag is Base Class for all types of tags.
 * 
 * All tags must extend {@link BaseTag}, which implements {@link Serializable}.
 */
public abstract class BaseTag implements Serializable
{

	/**
	 * Changing this value makes tags serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 978425931998991474L;

	private static final String TAG = "BaseTag";

	/**
	 * Key of the TagRequest (string). 
	 */
	private String tagKey;

	
	/**
	 * Value of the TagRequest if similar Tag class can have text value.
	 */
	private String tagValue;
	
	/**
	 * Default empty constructor
	 */
	public BaseTag()
	{
	}
	
	public BaseTag(String tagKey, String tagValue)
	{
		this.tagKey = tagKey;
		this.tagValue = tagValue;
	}
	
	public String getTagKey()
	{
		return tagKey;
	}
	
	public void setTagKey(String tagKey)
	{
		this.tagKey = tagKey;
	}

	public String getTagValue()
	{
		return tagValue;
	}

	public void setTagValue(String tagValue)
	{
		this.tagValue = tagValue;
	}
	
	/**
	 * Base check if response from server is valid.
	 * @param result server response, null if there was no connection
	 * @return result of the flush
	 */
	protected BaseTagFlushResult flushCheckResult(Map<?, ?> result)
	{
		// A null result means the call got no connection, not that the server failed.
		if( result == null )
	    {
	    	return BaseTagFlushResult.NoConnection;
	    }
		
		// The response must contain "code". toString lets a numeric or a string code compare the
		// same. 226 and 227 reject the key or the value; any code other than 200, 226 or 227
		// counts as ServerError.
		String responseCode = result.get("code").toString();
		
		if( "200".equals( responseCode ))
	    {
	    	return BaseTagFlushResult.Success;
	    }
		else if( "226".equals( responseCode ))
	    {
	    	Logger.log( TAG, "Server returned error: invalid TAG KEY has been used: " + getTagKey() );
	    	return BaseTagFlushResult.ResultError;
	    }
	    else if( "227".equals( responseCode ))
	    {
	    	Logger.log( TAG, "Server returned error: invalid TAG VALUE has been used: " + getTagValue() + " for key=" + getTagKey() );
	    	return BaseTagFlushResult.ResultError;
	    }
	    else
	    {
	    	return BaseTagFlushResult.ServerError;
	    }
	}
	
	/**
	 * "value" is left out when tagValue is null, as for delete tags, so only "tag" is sent.
	 */
	public Map<Object,Object> returnObjectMap()
	{
		Map<Object, Object> obj = new HashMap<Object, Object>();

		obj.put("tag", tagKey);
		
		if ( tagValue != null )
		{
			obj.put("value", tagValue );
		}
		
		return obj;
	}
	
	/**
	 * Physical flush of TAG to server. MUST be implemented by the TAG.
	 * @return result of the flush
	 */
	abstract public BaseTagFlushResult flush();
	
	/**
	 * Return full Tag class type.
	 * @return Tag class key
	 */
	abstract public String getTagClassKey();
	
	/**
	 * Describe if TAG is to delete value from database, or put new value to database.
	 */
	protected boolean isDeleteAction;
	
	/**
	 * Result of the TagRequest flush.
	 */
	public enum BaseTagFlushResult {
		/**
		 * There were no connection to perform tag flush to server.
		 */
		NoConnection,
		/**
		 * Server processed tag value successfully
		 */
		Success, 
		/**
		 * Server reported an error while processing the Tag
		 */
		ServerError, 
		/**
		 * Server validated the Tag, but there was an error with tag or tag value.
		 */
		ResultError
	}

	public boolean isTagToDelete()
	{
		return isDeleteAction;
	}

	
}
