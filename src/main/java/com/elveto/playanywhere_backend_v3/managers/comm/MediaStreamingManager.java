package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.MediaKinds;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This manager requests a stream for the given media IDs.
 * 
 */
public class MediaStreamingManager extends CommunicationManager {

	/**
	 * A container for the response keys of the streaming request.
	 */
	public static final class MediaStreamingManagerResponseKeys {
		/** The 'content' key. */
		public static final String CONTENT_KEY = "content";
		/** The 'format' key. */
		public static final String FORMAT_KEY = "format";
		/** The 'delivery_id' key. */
		public static final String DELIVERY_ID_KEY = "delivery_id";
		/** The 'do_not_cache' key. */
		public static final String DO_NOT_CACHE_KEY = "do_not_cache";
		/** The 'UITSPayload' key. */
		public static final String UITS_PAYLOAD_KEY = "UITSPayload";
		/** The 'encrypt' key. */
		public static final String ENCRYPT_KEY = "encrypt";
		/** The 'handle' key.*/
		public static final String STREAM_HANDLE_KEY = "handle";
		/** The 'limit_duration' key*/
		public static final String LIMIT_DURATION_KEY = "limit_duration";
	}

	/**
	 * The list containing the formats needed.
	 */
	private ArrayList<Map<Object, Object>>	formatsArr;

	/**
	 * The media ID of the item which is requested for streaming.
	 */
	private long				mMediaId;

	/**
	 * The media kind of the item which is requested for streaming.
	 */
	private String									mMediaKind;

	/**
	 * Constructs a new MediaStreamingManager with an empty formats array.
	 */
	public MediaStreamingManager() {
		// The kind stays track until setMediaKindId is called.
		mMediaKind = "track";

		// setFormats and setMediaKindId both add to this one list, so entries accumulate across
		// calls until the film branch clears it.
		formatsArr = new ArrayList<Map<Object, Object>>();
	}

	/**
	 * Sets the media (track) ID for which the stream should be requested.
	 * 
	 * @param mediaId
	 *            the media ID to be used
	 */
	public void setMediaId( long mediaId ) {
		this.mMediaId = mediaId;
	}

	/**
	 * Sets the kind of the media to be streamed.
	 * 
	 * @param mediaKindId
	 *            the kind ID of the media to be streamed
	 */
	public void setMediaKindId( long mediaKindId ) {
		this.mMediaKind = MediaKinds.translateKindIdToMediaKind(mediaKindId);
		// For films, the list is replaced with one entry per comma-separated content type from
		// configuration, dropping formats added earlier. For other kinds, the list is kept as is.
		if( mediaKindId == MediaKinds.MEDIA_KINDID_FILM ) {
			this.formatsArr.clear();

			String contentNames = Configuration.getVideoContentSupportTypes();
			// Names are used exactly as split, without trimming; "a, b" yields "a" and " b".
			for( String contentName : contentNames.split( "," ) ) {
				formatsArr.add( createTypeByContentName( contentName ) );
			}
		}
	}

	/**
	 * Puts the requested formats in a formats map.
	 * 
	 * @param formats
	 *            the list of formats to be requested
	 */
	public void setFormats( String[] formats ) {
		// aac check
		for( String format : formats ) {
			if ( format.contains( "aac" ) ) {
				this.formatsArr.add( createAACType() );
			}
			// mp3 check
			else if ( "mp3".contains( format ) ) {
				this.formatsArr.add( createMP3Type() );
			}
		}
	}

	@Override
	public Map<Object, Object> createCredentials( String webserviceName ) {
		Map<Object, Object> credentials = new HashMap<Object, Object>();

		credentials.put( "lc_id", Configuration.getLCid() );
		credentials.put( "partner_id", Configuration.getPartnerId() );
		credentials.put( "timestamp", PersistentConfiguration.getInstance().getTimeStamp() );
		credentials.put( "ws_ver", Configuration.getWSVersion() );
		credentials.put( "app_ver", Configuration.getApplicationVersionName() );
		credentials.put( "app_code", Configuration.getAppCode() );
		credentials.put( "session_id", PersistentConfiguration.getInstance().getSessionID() );

		return credentials;
	}

	@Override
	public Map<Object, Object> createDescriptor( String webserviceName ) {

		Map<Object, Object> descriptor = new HashMap<Object, Object>();

		// The list itself is put, so changes to formatsArr afterwards also show in a descriptor
		// already built.
		descriptor.put( "formats", formatsArr );
		descriptor.put( "media_id", mMediaId );
		descriptor.put( "media_kind", mMediaKind );

		return descriptor;
	}

	/**
	 * Creates a type key for aac request.
	 * 
	 * @return the map to be put in the formats list.
	 */
	private Map<Object, Object> createAACType() {
		Map<Object, Object> outerMap = new HashMap<Object, Object>();

		outerMap.put( "content", "audio/aac" );
		// Every format entry, audio or video, asks for bitrate 128 over HTTP.
		outerMap.put( "bitrate", 128 );
		outerMap.put( "protocol", "HTTP" );

		return outerMap;
	}

	/**
	 * Creates a type key for mp3 request.
	 * 
	 * @return the map to be put in the formats list.
	 */
	private Map<Object, Object> createMP3Type() {
		Map<Object, Object> outerMap = new HashMap<Object, Object>();

		outerMap.put( "content", "audio/mp3" );
		outerMap.put( "bitrate", 128 );
		outerMap.put( "protocol", "HTTP" );

		return outerMap;
	}

	/**
	 * Creates a type key for a content which is identified by a content name.
	 * 
	 * @param contentName the content name to be created in the Map
	 * 
	 * @return the map containing the content needed to be put in the formats list.
	 */
	private Map<Object, Object> createTypeByContentName( String contentName ) {
		Map<Object, Object> outerMap = new HashMap<Object, Object>();
		outerMap.put( "content", contentName );
		outerMap.put( "bitrate", 128 );
		outerMap.put( "protocol", "HTTP" );

		return outerMap;
	}
}
