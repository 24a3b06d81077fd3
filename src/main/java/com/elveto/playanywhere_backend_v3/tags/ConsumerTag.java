package com.elveto.playanywhere_backend_v3.tags;

import com.elveto.playanywhere_backend_v3.managers.comm.TagCommunicationManager;

import java.util.Map;

public class ConsumerTag extends BaseTag
{
	private static final long serialVersionUID = -1091129093031845020L;

	/**
	 * Empty constructor.
	 */
	public ConsumerTag()
	{
	}
	
	@Override
	public String getTagClassKey()
	{
		// Class.toString gives "class " followed by the fully qualified name, for example "class
		// com.elveto.playanywhere_backend_v3.tags.ConsumerTag".
		return ConsumerTag.class.toString();
	}
	
	/**
	 * Specifies the key and the value of the TAG
	 * @param key
	 * @param value
	 */
	public ConsumerTag(String key, String value)
	{
		super( key, value );
	}
	
	/**
	 * Constructor to specify if Tag should be deleted from database.
	 * @param key - key 
	 * @param isDelete - if true then to delete a key.
	 */
	public ConsumerTag(String key, boolean isDelete)
	{
		// A delete tag carries no value, so its object map holds only the key.
		super( key, null );
		this.isDeleteAction = isDelete;
	}
	
	@Override
	public BaseTagFlushResult flush()
	{
		//Create the connection object
		TagCommunicationManager tcm = new TagCommunicationManager();
		tcm.setTag( this );
		
		String action;
		// The delete flag picks the server action passed to ConsumerTag.py: "Delete" or "Create".
		if( isTagToDelete())
		{
			action = "Delete";
		} else
		{
			action = "Create";
		}
		
		//Issue flushing on the server
		Map<?, ?> result = tcm.webServiceCallExecution( "ConsumerTag.py", action, "jsonrpc");
		
		// A null result from the call becomes NoConnection.
		return flushCheckResult( result );
	}
	
	/**
	 * Predefined values for Tags interpreted by Web-server. 
	 */
	public static class TagKeys
	{
		public static final String TAG_LANG = "language";
	}
}
