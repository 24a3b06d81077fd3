/*
 * Base of all analytics events: it holds a string timestamp and optional coordinates and can fill
 * the coordinates from the device's last known location. It also starts the map that each subclass
 * extends in returnObjectMap. Subclasses supply flush, flushEvents and a key. Coordinates left at
 * their Double.MAX_VALUE default never reach the map, so an event without a location has no
 * latitude or longitude keys.
 */
package com.elveto.playanywhere_backend_v3.events;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Event implements Serializable
{
	private static final long serialVersionUID = -372566030966285846L;
    private final static String TAG = "Event";

	/**
	 * Protected so subclasses can overwrite or remove the time entry, as AppEvent and MediaEvent
	 * do.
	 */
	protected static final String EVENT_TIME = "event_time";
    protected static final String TIMESTAMP = "timestamp";
	
	/**
	 * Double.MAX_VALUE marks "no location"; it fails the range check in
	 * containsValidLatitudeLongitudeValues.
	 */
	private double latitude = Double.MAX_VALUE;
	private double longitude = Double.MAX_VALUE;
	
    protected String timestamp;

    /**
     * Leaves timestamp null and does not look up a location.
     */
    public Event()
	{
		super();
	}

    /**
     * Only this constructor calls setLocationData; the three-argument one keeps the values it is
     * given.
     */
    protected Event(final String timestamp)
    {
        this();
        this.timestamp = timestamp;
        setLocationData();
	}
	
    protected Event(String timestamp, double latitude, double longitude)
    {
    	this.timestamp = timestamp;
    	this.latitude = latitude;
    	this.longitude  = longitude;
    }

    /**
     * Does nothing without a global context, and without coarse location permission it only logs.
     * Otherwise it asks for the best enabled provider under default criteria and copies that
     * provider's cached last fix, without requesting a new one. A missing provider or no cached
     * fix leaves the default coordinates.
     */
    protected void setLocationData()
    {
        if (Configuration.GLOBALCONTEXT != null)
        {
            if (ContextCompat.checkSelfPermission(Configuration.GLOBALCONTEXT, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                LocationManager lm = (LocationManager) Configuration.GLOBALCONTEXT.getSystemService(Context.LOCATION_SERVICE);
                final String provider = lm.getBestProvider(new Criteria(), true);

                if (provider == null)
                    return;

                Location lastKnownLocation = lm.getLastKnownLocation(provider);

                if (lastKnownLocation == null)
                    return;

                latitude = lastKnownLocation.getLatitude();
                longitude = lastKnownLocation.getLongitude();
            }
            else
            {
                Logger.log(TAG, "Event: permission ACCESS_COARSE_LOCATION has NOT been granted!");
            }
        }
    }
	
    public abstract boolean flush(); 
    public abstract boolean flushEvents(List<Event> events);
    public abstract String getKey();
    
    public String getTimestamp()
    {
        return timestamp;
    }
    
    public double getLatitude()
    {
    	return latitude;
    }
    
    public double getLongitude()
    {
    	return longitude;
    }

    public void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns a new mutable map on each call, holding event_time (possibly null) and the
     * coordinates when valid; the flag is not used here but is passed through for subclasses.
     */
    public Map<Object, Object> returnObjectMap(boolean flushForSingleEvent)
    {
        Map<Object, Object> am = new HashMap<Object, Object>();
        am.put(EVENT_TIME, this.timestamp);
        putLatitudeLongitudeValuesIfValid(am, latitude, longitude);
        return am;
    }

    public static boolean containsValidLatitudeLongitudeValues(double latitude, double longitude)
    {
        // Bounds are inclusive: (90, -180) passes and (90.5, 0) fails; NaN also fails because any
        // comparison with NaN is false.
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public static void putLatitudeLongitudeValuesIfValid(Map<Object, Object> map, double latitude, double longitude)
    {
        if( ! containsValidLatitudeLongitudeValues(latitude, longitude))
            return;

        map.put("latitude", latitude);
        map.put("longitude", longitude);
    }
}
