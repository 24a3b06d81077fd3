/*
 * Runs two kinds of background web-service calls: a search for nearby parent entities, by the
 * device's last known location or by a zip code, and adding a parent entity to a user. A lazily
 * created singleton holds one AsyncTask slot shared by all three submit methods, so only one
 * request is in flight at a time. Each task passes a show-progress message to sendMsg before it
 * starts, then a hide-progress message and one outcome message on completion, with the raw
 * response map in a Bundle. Receivers register for these action strings through the filter methods
 * and can turn a search response into Parcelable entries with translateToResultEntries.
 * Configuration.GLOBALCONTEXT must be set before the first getInstance call.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.comm.GeoLocationManager;
import com.elveto.playanywhere_backend_v3.managers.comm.ParentEntityManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Provides methods to search for nearby parent entities based on the geo location of a user
 *  and searches for a parent entity based on a zip code 
 */
public class GeoSearchManager extends BaseManager {

    private static final String TAG = "GeoSearchManager";

    /**
     * Fetched once from the PersistentConfiguration singleton while initialize runs.
     */
    PersistentConfiguration mPersistentConfiguration;

    /**
     * Single task slot shared by both search variants and the add-user call; a submit replaces it
     * only when it is empty, finished or cancelled, otherwise the existing task and its arguments
     * are kept.
     */
    AsyncTask<Void, ?, ?> runningTask;

    private static final int INDEX_OFFSET = 1;

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * initialized manager.
     */
    private static volatile GeoSearchManager mInstance = null;

    /**
     * Each message pairs an integer id with an action string; the strings become IntentFilter
     * actions in the filter methods.
     */
    public static final class GeoSearchMessages {

        public static final Pair<Integer, String> MESSAGE_DISPLAY_PROGRESS_DIALOG =
                new com.elveto.playanywhere_backend_v3.util.Pair(1, "MESSAGE_GEO_LOCATION_DISPLAY_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_HIDE_PROGRESS_DIALOG =
                new com.elveto.playanywhere_backend_v3.util.Pair(2, "MESSAGE_GEO_LOCATION_HIDE_PROGRESS_DIALOG");
        public static final Pair<Integer, String> MESSAGE_GEO_LOCATION_CONNECTION_ERROR =
                new com.elveto.playanywhere_backend_v3.util.Pair(3, "MESSAGE_GEO_LOCATION_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_GEO_LOCATION_RESPONSE_ERROR =
                new com.elveto.playanywhere_backend_v3.util.Pair(4, "MESSAGE_GEO_LOCATION_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_GEO_LOCATION_RESPONSE =
                new com.elveto.playanywhere_backend_v3.util.Pair(5, "MESSAGE_GEO_LOCATION_RESPONSE");
        public static final Pair<Integer, String> MESSAGE_PARENT_ENTITY_CONNECTION_ERROR =
                new com.elveto.playanywhere_backend_v3.util.Pair(6, "MESSAGE_PARENT_ENTITY_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_PARENT_ENTITY_RESPONSE_ERROR =
                new com.elveto.playanywhere_backend_v3.util.Pair(7, "MESSAGE_PARENT_ENTITY_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_PARENT_ENTITY_RESPONSE =
                new com.elveto.playanywhere_backend_v3.util.Pair(8, "MESSAGE_PARENT_ENTITY_RESPONSE");
        public static final Pair<Integer, String> MESSAGE_GEO_LOCATION_GPS_ERROR =
                new com.elveto.playanywhere_backend_v3.util.Pair(9, "MESSAGE_GEO_LOCATION_GPS_ERROR");

    }

    public static final class GeoSearchErrorCodes {
        public static final int ERROR_CODE_721 = 721;
        public static final int ERROR_CODE_9 = 9;
    }

    /**
     * Keys and values for the Bundle sent with response messages; CALLBACK_TYPE_KEY holds one of
     * the two type strings, telling receivers which call produced the map stored under
     * RESPONSE_MAP_KEY.
     */
    public static final class GeoSearchBundle {
        public static final String CALLBACK_TYPE_KEY =
                "com.elveto.playanywhere_backend_v3.managers.callback_type";
        public static final String RESPONSE_MAP_KEY =
                "com.elveto.playanywhere_backend_v3.managers.response";
        public static final String GEO_LOCATION_SEARCH_TYPE =
                "GeoLocation.Search";
        public static final String PARENT_ENTITY_ADD_USER_TYPE =
                "ParentEntity.AddUser";
    }

    /**
     * Source list for both filter methods; a message added to GeoSearchMessages but not listed
     * here is not added to any filter.
     */
    public static final Pair<?, ?>[] MESSAGES = {
            GeoSearchMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG,
            GeoSearchMessages.MESSAGE_HIDE_PROGRESS_DIALOG,
            GeoSearchMessages.MESSAGE_GEO_LOCATION_CONNECTION_ERROR,
            GeoSearchMessages.MESSAGE_GEO_LOCATION_RESPONSE_ERROR,
            GeoSearchMessages.MESSAGE_GEO_LOCATION_RESPONSE,
            GeoSearchMessages.MESSAGE_PARENT_ENTITY_CONNECTION_ERROR,
            GeoSearchMessages.MESSAGE_PARENT_ENTITY_RESPONSE_ERROR,
            GeoSearchMessages.MESSAGE_PARENT_ENTITY_RESPONSE,
            GeoSearchMessages.MESSAGE_GEO_LOCATION_GPS_ERROR
    };

    /**
     * Retrieve of singleton instance of GeoSearchManager
     *
     * @return an instance of GeoSearchManager
     */
    public static GeoSearchManager getInstance() {
        if (mInstance == null) {
            // The lock is the PlaybackManager class object, so creation here is serialized with
            // any other code locking on that class.
            synchronized (PlaybackManager.class) {
                if (mInstance == null) {
                    // Built and initialized in a local and published only afterwards; if
                    // initialize throws, mInstance stays null and the next call tries again.
                    GeoSearchManager instance = new GeoSearchManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    /**
     * Initializes this manager to a ready state
     */
    private void initialize() {
        Log.i(TAG, "initialize");
        // Without a global context the manager cannot be created and getInstance throws
        // IllegalStateException.
        if (Configuration.GLOBALCONTEXT != null)
            mContext = Configuration.GLOBALCONTEXT;
        else
            throw new IllegalStateException();

        mPersistentConfiguration = PersistentConfiguration.getInstance();
    }

    /**
     * Creates a new IntentFilter with all Messages from GeoSearchManager to be used on receiver side
     */
    public IntentFilter getGeoSearchFilter() {
        IntentFilter geoSearchFilter = new IntentFilter();
        for (Pair<?, ?> message : MESSAGES) {
            // The cast holds because every entry in MESSAGES has a String as its second value.
            geoSearchFilter.addAction((String) message.second);
        }
        return geoSearchFilter;
    }

    /**
     * Updates a existing IntentFilter with all Messages from GeoSearchManager to be used on receiver side
     */
    public IntentFilter updateIntentFilter(IntentFilter filter) {
        // A null filter yields a new one; otherwise the actions are added to the given filter and
        // that same object is returned.
        if (filter == null)
            filter = new IntentFilter();
        for (Pair<?, ?> message : MESSAGES) {
            filter.addAction((String) message.second);
        }
        return filter;
    }

    /**
     * Cancels all pending Requests
     */
    public void cancel() {
        // Only a running task is interrupted; cancel(true) lets the background thread be
        // interrupted and leads to onCancelled, which hides the progress dialog. A pending or
        // finished task is just dropped from the slot.
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
            runningTask.cancel(true);
        }
        runningTask = null;
    }

    /**
     *  Initiates the GEO Location based search for getting a list of nearby parent entities
     *  using the last known network location
     */
    public void submitGeoLocationSearch() {
        // Example: submitting a search for zip "12345" while a location search is running keeps
        // the running task, and the RUNNING check below skips execute, so that zip search is not
        // performed.
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled()) {
            runningTask = new GeoLocationSearchAsyncTask();
        }
        // An AsyncTask can be executed only once, so a task that is already running is not started
        // again.
        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.execute();
        }
    }

    /**
     *  Initiates the Zip code based search for getting a list of nearby parent entities
     *
     * @param zipcode The zip code String which should be geocoded
     */
    public void submitGeoLocationSearch(String zipcode) {
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled()) {
            runningTask = new GeoLocationSearchAsyncTask(zipcode);
        }
        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.execute();
        }
    }

    /**
     * Task for making a call for getting a list of parent entities within a defined radius of a certain location
     * based on the device location or a Zip Code
     * If no Zip Code is given this task will try to fetch the geo location via the latest
     * known network location if the coarse location permission is granted
     */
    private class GeoLocationSearchAsyncTask extends AsyncTask<Void, Void, Map<?, ?>> {

        /**
         * Null selects the device-location path in doInBackground.
         */
        String zipcode = null;
        /**
         * Set only when location permission is granted but no last known location exists, so
         * onPostExecute can report a GPS error instead of a connection error.
         */
        boolean locationError = false;

        public GeoLocationSearchAsyncTask() {
        }

        public GeoLocationSearchAsyncTask(String zipcode) {
            this.zipcode = zipcode;
        }

        @Override
        protected void onPreExecute() {
            sendMsg(GeoSearchMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG);
        }

        @Override
        protected Map<?, ?> doInBackground(Void... params) {
            Map<?, ?> result = null;
            GeoLocationManager geoLocationManager = null;
            if (zipcode == null) {
                // Without coarse location permission nothing is set here: the manager stays null,
                // the result is null and locationError is false, so onPostExecute reports a
                // connection error.
                int hasWriteLocationPermission = ContextCompat.checkSelfPermission(Configuration.GLOBALCONTEXT, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (hasWriteLocationPermission == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) Configuration.GLOBALCONTEXT.getSystemService(Context.LOCATION_SERVICE);
                    // The network provider is tried first; the GPS provider is asked only if that
                    // gives nothing and fine location permission is also granted.
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location == null && ContextCompat.checkSelfPermission(Configuration.GLOBALCONTEXT, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        Double longitude = location.getLongitude();
                        Double latitude = location.getLatitude();
                        // Longitude is passed before latitude; radius, unit and country code come
                        // from Configuration, as on the zip code path.
                        geoLocationManager = new GeoLocationManager(longitude, latitude,
                                Configuration.getGeoSearchDistance(), Configuration.getGeoUnit(),
                                Configuration.getGeoCountryCode());
                    } else {
                        locationError = true;
                    }
                }
            } else {
                geoLocationManager = new GeoLocationManager(zipcode,
                        Configuration.getGeoSearchDistance(), Configuration.getGeoUnit(),
                        Configuration.getGeoCountryCode());
            }
            // With no manager the call is skipped and null is returned, which onPostExecute treats
            // as a failure.
            if (geoLocationManager != null)
                result = geoLocationManager.webServiceCallExecution("GeoLocation.py",
                        "Search", "jsonrpc");

            return result;
        }

        @Override
        protected void onPostExecute(Map<?, ?> result) {
            // The dialog is hidden before any outcome message, whatever the result.
            sendMsg(GeoSearchMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
            if (result == null) {
                if (locationError) {
                    sendMsg(GeoSearchMessages.MESSAGE_GEO_LOCATION_GPS_ERROR);
                } else {
                    sendMsg(GeoSearchMessages.MESSAGE_GEO_LOCATION_CONNECTION_ERROR);
                }
            } else {
                // Any non-null result is expected to carry a code entry; it is compared as text,
                // so both a numeric 200 and the string "200" count as success.
                String status = result.get("code").toString();
                Bundle bundle = new Bundle();
                bundle.putString(GeoSearchBundle.CALLBACK_TYPE_KEY, GeoSearchBundle.GEO_LOCATION_SEARCH_TYPE);
                // The whole map is sent for success and error alike, which requires its
                // implementation to be Serializable.
                bundle.putSerializable(GeoSearchBundle.RESPONSE_MAP_KEY, (Serializable) result);
                if (status.equals("200")) {
                    sendMsg(GeoSearchMessages.MESSAGE_GEO_LOCATION_RESPONSE, null, bundle);
                } else {
                    sendMsg(GeoSearchMessages.MESSAGE_GEO_LOCATION_RESPONSE_ERROR, null, bundle);
                }
            }
        }

        @Override
        protected void onCancelled() {
            sendMsg(GeoSearchMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
        }
    }

    /**
     *  Initiates the assignment of a parent entity to a user
     *
     * @param parentEntity parent entity which should be assigned to the user
     */
    public void submitParentEntityAddUser(long parentEntity) {
        // Shares the slot with the searches, so an add-user request made while a search is running
        // is not performed.
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled()) {
            runningTask = new ParentEntityAddUserAsyncTask(parentEntity);
        }
        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.execute();
        }
    }

    /**
     * Task for making a call for adding a parent entity to a user
     */
    private class ParentEntityAddUserAsyncTask extends AsyncTask<Void, Void, Map<?, ?>> {

        long entity;

        public ParentEntityAddUserAsyncTask(long entity) {
            this.entity = entity;
        }

        @Override
        protected void onPreExecute() {
            sendMsg(GeoSearchMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG);
        }

        @Override
        protected Map<?, ?> doInBackground(Void... params) {
            Map<?, ?> result;
            ParentEntityManager parentEntityManager = new ParentEntityManager(entity);
            // Called on the background thread; a null result means the call failed and is reported
            // as a connection error.
            result = parentEntityManager.webServiceCallExecution("ParentEntity.py", "AddUser", "jsonrpc");

            return result;
        }

        @Override
        protected void onPostExecute(Map<?, ?> result) {
            sendMsg(GeoSearchMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
            if (result == null) {
                sendMsg(GeoSearchMessages.MESSAGE_PARENT_ENTITY_CONNECTION_ERROR);
            } else {
                // Same success rule as the search: the code entry's text must equal "200".
                String status = result.get("code").toString();
                Bundle bundle = new Bundle();
                bundle.putString(GeoSearchBundle.CALLBACK_TYPE_KEY, GeoSearchBundle.PARENT_ENTITY_ADD_USER_TYPE);
                bundle.putSerializable(GeoSearchBundle.RESPONSE_MAP_KEY, (Serializable) result);
                if (status.equals("200")) {
                    sendMsg(GeoSearchMessages.MESSAGE_PARENT_ENTITY_RESPONSE, null, bundle);
                } else {
                    sendMsg(GeoSearchMessages.MESSAGE_PARENT_ENTITY_RESPONSE_ERROR, null, bundle);
                }
            }
        }

        @Override
        protected void onCancelled() {
            sendMsg(GeoSearchMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
        }
    }

    /**
     * Utility method for getting the found parent entries in a structured way
     *
     * @param result map received on success or failure
     * @return result entries
     */
    public ArrayList<GeoSearchResultEntry> translateToResultEntries(final Map<?, ?> result) {
        // Never returns null; a null result or one without a places entry gives an empty list.
        ArrayList<GeoSearchResultEntry> resultEntries = new ArrayList<>();
        if (result == null) {
            return resultEntries;
        } else {
            // The places value is expected to be a list of maps, one per found parent entity,
            // turned into entries in list order.
            ArrayList<Map<?, ?>> places = (ArrayList<Map<?, ?>>) result.get("places");
            if (places == null) {
                return resultEntries;
            } else {
                for (final Map<?, ?> place : places) {
                    GeoSearchResultEntry resultEntry = new GeoSearchResultEntry();
                    final Object o = place.get("related_entity_id");
                    // Only a Long id is taken; any other type, or a missing id, leaves
                    // relatedEntityId at its default of 0.
                    if (o instanceof Long) {
                        resultEntry.relatedEntityId = (Long) o;
                    }
                    // Each of these values must be a String or absent; an absent key yields null
                    // for that field.
                    resultEntry.state = (String) place.get("state");
                    resultEntry.address1 = (String) place.get("address1");
                    resultEntry.address2 = (String) place.get("address2");
                    resultEntry.country = (String) place.get("country");
                    resultEntry.city = (String) place.get("city");
                    resultEntry.name = (String) place.get("name");
                    resultEntry.distance = (String) place.get("distance");
                    resultEntry.zipcode = (String) place.get("zipcode");
                    resultEntries.add(resultEntry);
                }
            }
        }
        return resultEntries;
    }

    /**
     * One found parent entity, Parcelable so lists of results can be passed in Bundles and
     * Intents.
     */
    public static class GeoSearchResultEntry implements Parcelable {
        public long relatedEntityId;
        public String name;
        public String address1;
        public String address2;
        public String distance;
        public String country;
        public String city;
        public String state;
        public String zipcode;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // The write order here must match the read order in the Parcel constructor, or fields
            // would be swapped when read back.
            dest.writeLong(relatedEntityId);
            dest.writeString(name);
            dest.writeString(address1);
            dest.writeString(address2);
            dest.writeString(distance);
            dest.writeString(country);
            dest.writeString(city);
            dest.writeString(state);
            dest.writeString(zipcode);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild entries and arrays of entries from a
         * Parcel.
         */
        public static final Parcelable.Creator<GeoSearchResultEntry> CREATOR = new Parcelable.Creator<GeoSearchResultEntry>() {
            @Override
            public GeoSearchResultEntry createFromParcel(final Parcel source) {
                return new GeoSearchResultEntry(source);
            }

            @Override
            public GeoSearchResultEntry[] newArray(final int size) {
                return new GeoSearchResultEntry[size];
            }
        };

        public GeoSearchResultEntry() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        public GeoSearchResultEntry(final Parcel source) {
            relatedEntityId = source.readLong();
            name = source.readString();
            address1 = source.readString();
            address2 = source.readString();
            distance = source.readString();
            country = source.readString();
            city = source.readString();
            state = source.readString();
            zipcode = source.readString();
        }

    }
}
