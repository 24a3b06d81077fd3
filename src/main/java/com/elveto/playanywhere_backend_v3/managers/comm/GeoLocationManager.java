package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a location lookup by either zipcode or coordinates, limited by distance, unit and country
 * code.
 */
public class GeoLocationManager extends CommunicationManager {

	private Map<Object, Object>	credentials;
	private Map<Object, Object>	descriptor;
	private String				zipcode;

	private String				unit;

	private String				country_code;

	private float				distance;

	private double				latitude;

	private double				longitude;

	/**
	 * The 'name' key.
	 */
	public static final String	NAME_KEY					= "name";

	/**
	 * The partner id key, also used in the DESC request.
	 */
	public static final String	PARTNER_ID_KEY		= "partner_id";

	/**
	 * The 'id' key.
	 */
	public static final String	ID_KEY					= "id";

	/**
	 * The 'related_entity_id' key.
	 */
	public static final String	RELATED_ENTITY_KEY	= "related_entity_id";

	/**
	 * The zipcode key to be used in the DESC request.
	 */
	private static final String	ZIPCODE_KEY				= "zipcode";

	/**
	 * The unit key to be used in the DESC request.
	 */
	private static final String	UNIT_KEY					= "unit";

	/**
	 * The country code key to be used in the DESC request.
	 */
	private static final String	COUNTRY_CODE_KEY		= "country_code";

	/**
	 * The distance key to be used in the DESC request.
	 */
	private static final String	DISTANCE_KEY			= "distance";

	/**
	 * The longitude parameter to be used in the DESC request.
	 */
	private static final String	LONGITUDE_KEY			= "longitude";

	/**
	 * The latitude parameter to be used in the DESC request.
	 */
	private static final String	LATITUDE_KEY			= "latitude";

	/**
	 * Coordinate form: zipcode stays null, so the descriptor sends latitude and longitude.
	 */
	public GeoLocationManager(double longitude, double latitude, float distance, String unit, String country_code) {
		this.unit = unit;
		this.country_code = country_code;
		this.distance = distance;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Zipcode form: latitude and longitude stay 0.0 but are never sent while zipcode is non-null.
	 */
	public GeoLocationManager(String zipcode, float distance, String unit, String country_code) {
		this.zipcode = zipcode;
		this.unit = unit;
		this.country_code = country_code;
		this.distance = distance;
	}

	@Override
	public Map<Object, Object> createCredentials( String webservicename ) {
		this.credentials = new HashMap<Object,Object>();

		this.credentials.put( "app_ver", Configuration.getApplicationVersionName() );
		this.credentials.put( "app_code", Configuration.getAppCode() );
		this.credentials.put( "hardware_id", Configuration.getHardwareId() );
		this.credentials.put( "partner_id", Configuration.getPartnerId() );
		this.credentials.put( "session_id", PersistentConfiguration.getInstance().getSessionID() );

		return this.credentials;
	}

	@Override
	public Map<Object, Object> createDescriptor( String webservicename ) {
		this.descriptor = new HashMap<Object,Object>();

		// A non-null zipcode takes precedence. Coordinates are sent only when no zipcode was
		// given, even if they are 0.0.
		if ( this.zipcode != null ) {
			this.descriptor.put( GeoLocationManager.ZIPCODE_KEY, this.zipcode );
		} else {
			this.descriptor.put( GeoLocationManager.LATITUDE_KEY, this.latitude );
			this.descriptor.put( GeoLocationManager.LONGITUDE_KEY, this.longitude );
		}

		// Unit is optional and left out when null. By contrast, country_code is put even when it
		// is null.
		if ( this.unit != null ) {
			this.descriptor.put( GeoLocationManager.UNIT_KEY, this.unit );
		}

		this.descriptor.put( GeoLocationManager.COUNTRY_CODE_KEY, this.country_code );
		// distance goes in boxed as a Float, while latitude and longitude go in as Double.
		this.descriptor.put( GeoLocationManager.DISTANCE_KEY, this.distance );
		// partner_id is sent in both the credentials and the descriptor.
		this.descriptor.put( GeoLocationManager.PARTNER_ID_KEY, Configuration.getPartnerId() );

		return this.descriptor;
	}
}
