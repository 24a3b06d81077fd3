/*
 * Keeps app, account and device settings in one private SharedPreferences file named after the app
 * type, and Java-serializes event and tag maps into private app files. getInstance builds a single
 * instance lazily; initialize opens the preferences and one shared editor. Most setters write
 * through that editor and commit at once, and getters read back with fixed defaults. A server
 * clock offset is kept in a field and in preferences so getTimeStamp can shift the device clock to
 * server time. Storing a session ID also stamps the current app version beside it, and a version
 * change between sessions reports an upgrade event.
 */
package com.elveto.playanywhere_backend_v3.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.events.Event;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.tags.BaseTag;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class PersistentConfiguration {

	private static final String TAG = "PersistentConfiguration";
	/**
	 * Must stay volatile for the double-checked locking in getInstance, so a thread that sees a
	 * non-null value also sees the fields set by initialize.
	 */
	private static volatile PersistentConfiguration mInstance;
	private SharedPreferences sharedPreferences;
	/**
	 * One editor shared by the setters; each setter commits right after its put, so values are on
	 * disk when the setter returns.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Server time minus device time in milliseconds as learned in this process; -1 marks not yet
	 * set, and getTimeStamp then falls back to the value saved in preferences.
	 */
	private long timeDelta;
	private static long lastDeltaUpdate;
	/**
	 * Sentinel stored in place of a real session ID; getSessionID returns it when the key is
	 * absent and removeSessionID writes it.
	 */
	private static final String NO_SESSION_ID = "NoSessionID";
	private static final String KEY_SESSION_ID = "session_id";
	private static final String KEY_APP_VER_ON_SESSION = "app_ver_on_session";
	private static final String SESSION_CREATE_PASSKEY = "new_passkey";
	/**
	 * Returned by getPasskey when no passkey has been stored.
	 */
	public static final String NO_PASSKEY = "NoPasskey";
	private final String dateFormatUTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private final String datFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * The quoted 'Z' is literal text, so the zone comes only from setTimeZone, which every method
	 * using these formatters calls first.
	 */
	private final SimpleDateFormat sdfUTC = new SimpleDateFormat(dateFormatUTC);
	private final SimpleDateFormat sdf = new SimpleDateFormat(datFormat);
	private static final long hourInMillaSec = 3600000;
	private static final String SERIALIZED_TAGS_FILE_NAME = "tags_serialized_catchmediaapp";
    private static final String SERIALIZED_EVENTS_FILE_NAME = "events_serialized_v3";

	/**
	 * Cache filled by getAppThemeLanguages; setAppThemeLanguages writes only to preferences and
	 * does not touch it.
	 */
	private Set<String> appThemeLanguages;
	private static final String PREF_KEY_APPTHEME_LANGS = "app_theme_langs";
	private static final String PREF_KEY_APPTHEME_LANG_SELECTED = "app_theme_lang_selected";
	private static final String PREF_KEY_OS_LANG_LAST_START = "os_lang_last_start";

	/**
	 * Leaves the preferences unset; only getInstance calls initialize, so instances built directly
	 * cannot use the preference methods.
	 */
	public PersistentConfiguration() {
		timeDelta = -1;
	}

	/**
	 * Creates and initializes the instance before publishing it to mInstance, so no thread gets an
	 * instance whose preferences are still null.
	 */
	public static PersistentConfiguration getInstance() {

		if (mInstance == null) {
			synchronized (PersistentConfiguration.class) {

				if (mInstance == null) {
					PersistentConfiguration instance = new PersistentConfiguration();
					instance.initialize();
					mInstance = instance;
				}
			}
		}
		return mInstance;
	}

	private void initialize() {
		// Configuration.GLOBALCONTEXT must already be set when the first getInstance call happens.
		sharedPreferences = Configuration.GLOBALCONTEXT.getSharedPreferences(Configuration.getAppType(), Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	/**
	 * Removes every key, including session, passkey and the saved time delta; the timeDelta field
	 * and the language cache keep their values in memory.
	 */
	public void clearSharedPreferences() {
		editor.clear();
		editor.commit();
	}

	/**
	 * Uses its own editor; 0 is also the default the revision getters return when the keys are
	 * absent.
	 */
	public void resetRevision() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("consumer_client_revision", 0);
		editor.putInt("household_client_revision", 0);
		editor.commit();
	}

	/**
	 * Returns now plus the offset when an offset was ever saved, preferring the in-memory field
	 * and using the stored float in a fresh process. Example: device at 10:00:00 UTC with offset
	 * 5000 gives 10:00:05Z. With no saved offset it returns plain device time.
	 */
	public String getTimeStamp() {

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (sharedPreferences.getFloat("timeDelta", -1) != -1) {
			return sdf.format(new Date().getTime() + (timeDelta != -1 ? timeDelta : (long) sharedPreferences.getFloat("timeDelta", -1)));
		} else {
			return getLocalTime();
		}
	}

	/**
	 * Device clock formatted in UTC with the same pattern as getTimeStamp, with no server offset.
	 */
	public String getLocalTime() {
		sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdfUTC.format(new Date());
	}

	/**
	 * Null or empty input is ignored, and a parse failure leaves the previous offset in place.
	 */
	public void setTimeDelta(String timeStamp) {
		if (timeStamp == null || timeStamp.length() == 0) {
			return;
		}

		try {
			// type: 2015-05-12T07:23:53Z
			long textTimeStamp = System.currentTimeMillis();
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date tt = sdf.parse(timeStamp);
			lastDeltaUpdate = System.currentTimeMillis();
			timeDelta = tt.getTime() - textTimeStamp;
			// The long delta is saved as a float, which holds whole milliseconds exactly only up
			// to 2^24 (about 4.6 hours); larger offsets are rounded.
			editor.putFloat("timeDelta", timeDelta);
			editor.commit();

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void setDeviceID(String deviceID) {

		editor.putString("device_id", deviceID);
		editor.commit();
	}

	public String getDeviceID() {

		return sharedPreferences.getString("device_id", "NoDeviceID");
	}

	public void setExistingDevice(String value) {

		editor.putString("existing_device", value);
		editor.commit();
	}

	public String getExistingDevice() {

		return sharedPreferences.getString("existing_device", "NoExistingDevice");
	}

	public void setExistingDeviceEmail(String value) {

		editor.putString("existing_device_email", value);
		editor.commit();
	}

	public String getExistingDeviceEmail() {
		return sharedPreferences.getString("existing_device_email", "");
	}

	public void setConsumerUsername(String username) {

		editor.putString("consumer_username", username);
		editor.commit();
	}

	public String getConsumerUsername() {

		return sharedPreferences.getString("consumer_username", null);
	}

	public void setCacheLimit(int cacheLimit) {

		editor.putInt("cache_limit", cacheLimit);
		editor.commit();
	}

	public int getCacheLimit() {

		// Both branches yield the configured default when the key is absent.
		if (sharedPreferences.contains("cache_limit")) {
			return sharedPreferences.getInt("cache_limit", Configuration.getDefaultCacheLimit());
		}
		else {
			return Configuration.getDefaultCacheLimit();
		}
	}

	public void setLastPlayedPos(int lastPlayedPosition) {

		editor.putInt("seek_to", lastPlayedPosition);
		editor.commit();
	}

	public int getLastPlayedPos() {

		return sharedPreferences.getInt("seek_to", 0);
	}

	public void setQueuePos(int queuePos) {

		editor.putInt("queue_pos", queuePos);
		editor.commit();
	}

	public int getQueuePos() {

		return sharedPreferences.getInt("queue_pos", 0);
	}

	public boolean getTermsAndConditionsBool() {

		return sharedPreferences.getBoolean("terms_and_conditions", false);
	}

	public void setTermsAndConditionsBool(boolean value) {

		editor.putBoolean("terms_and_conditions", value);
		editor.commit();
	}

	public String getPasskey() {

		return sharedPreferences.getString("passkey", NO_PASSKEY);
	}

	public void setPasskey(String passkey) {

		editor.putString("passkey", passkey);
		editor.commit();
	}

	public int getConsumerID() {
		// -1 means no consumer has been stored.
		int id = sharedPreferences.getInt("consumer_id", -1);
		return id;
	}

	public void setConsumerID(long consumerID) {

		// The long is narrowed to int, so IDs above Integer.MAX_VALUE wrap; for example 2^31 is
		// stored as -2^31.
		editor.putInt("consumer_id", (int)consumerID);
		editor.commit();
	}

	public String getSessionID() {

		return sharedPreferences.getString(KEY_SESSION_ID, NO_SESSION_ID);
	}

	/**
	 * The ID must be committed before setAppVerOnSession, because that method reads the ID back to
	 * decide whether to stamp the version.
	 */
	public void setSessionID(String sessionID) {

		editor.putString(KEY_SESSION_ID, sessionID);
		editor.commit();
		setAppVerOnSession();
	}

	/**
	 * A session counts as valid only when a real ID is stored and the version saved with it equals
	 * the running version, so after an app update the stored session is rejected until
	 * setSessionID runs again.
	 */
	public boolean isValidSessionID() {
		String sessionID = getSessionID();
		boolean hasNonEmptySession = (sessionID != null) && !sessionID.equals(NO_SESSION_ID);
		String appVer = getAppVerOnSession();
		boolean validSessionVer = (appVer != null) && appVer.equals(Configuration.getApplicationVersionName());

		if (hasNonEmptySession && (! validSessionVer)) {
			Logger.log(TAG,"isValidSessionID=false on wrong/obsolete app version: " + appVer);
		}

		return hasNonEmptySession && validSessionVer;
	}

	public void removeSessionID() {
		// Writing the sentinel makes setAppVerOnSession return early, so the previously stamped
		// version stays stored.
		setSessionID(NO_SESSION_ID);
	}

	/**
	 * Stamps the running version only for a real session. An upgrade is reported only when an
	 * earlier non-empty version differs; the first session ever reports nothing. Example: stored
	 * 1.2, running 1.3 gives prev_app_ver 1.2 and app_ver 1.3. The new version is committed before
	 * the event is sent.
	 */
	private void setAppVerOnSession() {
		String sessionID = getSessionID();
		boolean hasNonEmptySession = (sessionID != null) && !sessionID.equals(NO_SESSION_ID);
		if (!hasNonEmptySession) {
			return;
		}

		String oldVer = getAppVerOnSession();
		boolean appUpgraded = (! TextUtils.isEmpty(oldVer))
			&& (! oldVer.equals(Configuration.getApplicationVersionName()));

		editor.putString(KEY_APP_VER_ON_SESSION, Configuration.getApplicationVersionName());
		editor.commit();

		if (appUpgraded) {
			HashMap<String, String> eventData = new HashMap<>();
			eventData.put("prev_app_ver", oldVer);
			eventData.put("app_ver", Configuration.getApplicationVersionName());

			EventManager.getInstance().reportEvent(
				new AppEvent("upgrade", eventData), true);
		}
	}

	private String getAppVerOnSession() {
		return sharedPreferences.getString(KEY_APP_VER_ON_SESSION, null);
	}

	public String getGCMKeyOnRegistered() {

		return sharedPreferences.getString("gcm_key_registered", "");
	}

	public void setGCMkeyOnRegistered(String key) {

		editor.putString("gcm_key_registered", key);
		editor.commit();
	}

	public String getGCMKey() {

			return sharedPreferences.getString("gcm_key", "");
	}

	public void setGCMkey(String key) {

			editor.putString("gcm_key", key);
			editor.commit();
	}

	public int getHouseholdID() {

		return sharedPreferences.getInt("household_id", 0);
	}

	public void setHouseholdID(long householdID) {

		editor.putInt("household_id", (int)householdID);
		editor.commit();
	}

	public int getHouseholdClientRevision() {

		return sharedPreferences.getInt("household_client_revision", 0);
	}

	public void setHouseholdClientRevision(int revision) {

		editor.putInt("household_client_revision", revision);
		editor.commit();
	}

	public int getConsumerClientRevision() {

		return sharedPreferences.getInt("consumer_client_revision", 0);
	}

	public void setConsumerClientRevision(int revision) {

		editor.putInt("consumer_client_revision", revision);
		editor.commit();
	}

	/**
	 * Stored as the map's toString text; a null map throws NullPointerException here.
	 */
	public void setClientFunctionalities(Map functionalities) {

		editor.putString("client_functionalities", functionalities.toString());
		editor.commit();
	}

	public void setClientRights(Map<?, ?> data) {

		editor.putString("client_rights", data.toString());
		editor.commit();
	}

	public void setFacebookPublishPermissions(ArrayList<String> permission) {

		// A null or empty list leaves the earlier value untouched; otherwise the list's toString
		// text, such as [a, b], is saved.
		if (permission == null || permission.size() == 0) return;
		editor.putString("facebook_publish", permission.toString());
		editor.commit();
	}

	public String getFacebookPublishPermissions() {

		return sharedPreferences.getString("facebook_publish", "");
	}

	public String getFacebookReadPermissions() {

		return sharedPreferences.getString("facebook_read", "");
	}

	public void setFacebookReadPermissions(ArrayList<String> permission) {
		if (permission == null || permission.size() == 0) {
			return;
		}
		editor.putString("facebook_read", permission.toString());
		editor.commit();
	}

	public String getClientVersion() {

		return sharedPreferences.getString("client_version", "0");
	}

	private void setPlaylistOfflineId(long id) {

		editor.putLong("Playlist_Offline_Id", id);
		editor.commit();
	}

	/**
	 * Each call advances and saves the counter, so every call returns a new value; with nothing
	 * stored the first call returns 1.
	 */
	public long getPlaylistOfflineId() {

		long newPLOfflineId = sharedPreferences
				.getLong("Playlist_Offline_Id", 0);
		newPLOfflineId++;
		setPlaylistOfflineId(newPLOfflineId);
		return newPLOfflineId;
	}

	/**
	 * Replaces the whole events file with the given map; all keys and events must be Serializable.
	 * I/O errors are printed and swallowed, so the caller cannot tell a failed write.
	 */
	@SuppressWarnings("unchecked")
	public void serializeEvents(HashMap<String, List<Event>> eventList) {

		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = Configuration.GLOBALCONTEXT.openFileOutput(SERIALIZED_EVENTS_FILE_NAME, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(eventList);
			fos.close();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				if (fos != null)
					fos.close();

				if (out != null)
					out.close();

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable or refers to an unknown class, so callers
	 * must handle null as no saved events.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, List<Event>> deserializeEvents() {

		FileInputStream fis = null;
		ObjectInputStream is = null;
		HashMap<String, List<Event>> eventList = null;
		try {
			fis = Configuration.GLOBALCONTEXT.openFileInput(SERIALIZED_EVENTS_FILE_NAME);
			is = new ObjectInputStream(fis);
			// A file holding something other than a HashMap throws ClassCastException here, which
			// none of the catch blocks handles.
			eventList = (HashMap<String, List<Event>>) is.readObject();
			fis.close();
			is.close();
		} catch (FileNotFoundException e) {
			Logger.log(TAG, "deserializeEvents: file not found");
			// nothing to deserialize
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(is);
			Utils.closeQuietly(fis);
		}
		return eventList;
	}

	public boolean getSCLoggingStatus() {

		return sharedPreferences.getBoolean("sc_logging_status", false);
	}

	public void setSCLoggingStatus(boolean status) {

		editor.putBoolean("sc_logging_status", status);
		editor.commit();
	}

	/**
	 * Expects the server reply's data map to contain session_id, consumer_id, household_id and
	 * client_functionalities; a missing entry throws NullPointerException and a non-numeric ID
	 * throws NumberFormatException. A reply without data changes nothing.
	 */
	@SuppressWarnings("unchecked")
	public void setSessionCreateWebServiceCallData(Map map) {

		Map data = (Map) map.get("data");
		if (data != null) {
			// The passkey is replaced only when the reply carries new_passkey; otherwise the
			// stored one is kept.
			if (data.containsKey(SESSION_CREATE_PASSKEY)) {
				setPasskey(data.get(SESSION_CREATE_PASSKEY).toString());
			}
			// Storing the session ID here also stamps the app version and may report an upgrade
			// event.
			setSessionID(data.get("session_id").toString());
			setConsumerID(Integer.parseInt(data.get("consumer_id").toString()));
			setHouseholdID(Integer.parseInt(data.get("household_id").toString()));
			// Rights are saved only when they arrive as a map; any other value keeps the earlier
			// rights.
			if (data.get("client_rights") instanceof Map) {
				setClientRights((Map<?, ?>) data.get("client_rights"));
			}
			setClientFunctionalities((Map) data.get("client_functionalities"));
		}

	}

	public boolean getCacheOn3GValue() {

		return sharedPreferences.getBoolean("cache_on_3g",
				Configuration.getDefaultCacheOn3GValue());
	}

	public void setCacheOn3GValue(boolean value) {

		editor.putBoolean("cache_on_3g", value);
		editor.commit();
	}

	public int getDefaultClickAction() {
		{

			// The getter and setter must use the same key spelling, or existing saved values will
			// no longer be found.
			return sharedPreferences.getInt("defualt_click_action",
					Configuration.getDefaultCickAction());
		}
	}

	public void setDefaultClickAction(int action) {

		editor.putInt("defualt_click_action", action);
		editor.commit();

	}

	public boolean getAutoDownloadOnWifi() {

		return sharedPreferences.getBoolean("auto_download_on_wifi", false);
	}

	public void setAutoDownloadOnWifi(boolean value) {

		editor.putBoolean("auto_download_on_wifi", value);
		editor.commit();
	}

	public boolean getFirstLogin() {

		return sharedPreferences.getBoolean("first_login", true);
	}

	public void setFirstLogin(boolean value) {

		editor.putBoolean("first_login", value);
		editor.commit();
	}

	public String getLastDeliveryTime() {

		return sharedPreferences.getString("last_delivery_time", null);
	}

	public void setLastDeliveryTime(String value) {

		editor.putString("last_delivery_time", value);
		editor.commit();
	}

	public boolean getDisplayBadgeOnMessageTab() {

		return sharedPreferences.getBoolean("new_tab_badge", false);
	}

	public void setDisplayBadgeOnMessageTab(boolean value) {

		editor.putBoolean("new_tab_badge", value);
		editor.commit();
	}

	public boolean getLastPage() {

		return sharedPreferences.getBoolean("last_page", false);
	}

	public void setLastPage(boolean value) {

		editor.putBoolean("last_page", value);
		editor.commit();
	}

	private static final String named_value_header = "named_value_";

	/**
	 * The key is the prefix plus the name's hashCode, so different names with equal hash codes
	 * share one slot; for example "Aa" and "BB" both hash to 2112.
	 */
	private static String buildNamedValuePath(String name) {
		name = named_value_header + name.hashCode();
		return name;
	}

	public void setNamedValue(String name, long value) {
		String keyName = buildNamedValuePath(name);
		editor.putLong(keyName, value);
		editor.commit();
	}

	/**
	 * Returns defaultValue when nothing was saved under this name's hash key.
	 */
	public long getLongNamedValue(String name, long defaultValue) {
		String keyName = buildNamedValuePath(name);
		return sharedPreferences.getLong(keyName, defaultValue);
	}

    // twitter
    private static final String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
    // twitter oauth token
    private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    // twitter profile URL
    private static final String PREF_KEY_TWITTER_PROFILE_URL = "twitter_profile_url";
    // twitter name
    private static final String PREF_KEY_TWITTER_NAME = "twitter_name";
    // twitter screen name
    private static final String PREF_KEY_SCREEN_NAME = "twitter_screen_name";
    // oauth token secret
    private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";

    /**
     * Check user already logged in your application using twitter Login flag is
     * fetched from Shared Preferences
     */
    public boolean isTwitterLoggedIn() {
        return sharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
    }

    /**
     * Save twitter login information
     */
    public void setTwitterLoginStatus(boolean val) {

        editor.putBoolean(PREF_KEY_TWITTER_LOGIN, val);
        editor.commit();
    }

    /**
     * Get twitter oauth token
     * saved in shared preferences after your app authenticated with twitter
     */
    public String getTwitterOAuthToken() {

        return sharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
    }

    /**
     * Save twitter oauth token
     */
    public void setTwitterOAuthToken(String val) {

        editor.putString(PREF_KEY_OAUTH_TOKEN, val);
        editor.commit();
    }

    /**
     * Get twitter profile url
     * saved in shared preferences after your app authenticated with twitter
     */
    public String getTwitterProfileURL() {
        return sharedPreferences.getString(PREF_KEY_TWITTER_PROFILE_URL, null);
    }

    /**
     * Save twitter profile url
     */
    public void setTwitterProfileURL(String val) {

        editor.putString(PREF_KEY_TWITTER_PROFILE_URL, val);
        editor.commit();
    }

    /**
     * Get twitter name
     * saved in shared preferences after your app authenticated with twitter
     */
    public String getTwitterName() {
        return sharedPreferences.getString(PREF_KEY_TWITTER_NAME, "");
    }

    /**
     * Save twitter name
     */
    public void setTwitterName(String val) {

        editor.putString(PREF_KEY_TWITTER_NAME, val);
        editor.commit();
    }

    /**
     * Get twitter screen name
     * saved in shared preferences after your app authenticated with twitter
     */
    public String getTwitterScreenName() {
        return sharedPreferences.getString(PREF_KEY_SCREEN_NAME, "");
    }

    /**
     * Save twitter screen name
     */
    public void setTwitterScreenName(String val) {

        editor.putString(PREF_KEY_SCREEN_NAME, val);
        editor.commit();
    }

    public String getTwitterOAuthSecret() {
        return sharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");
    }

    public void setTwitterOAuthSecret(String val) {

        editor.putString(PREF_KEY_OAUTH_SECRET, val);
        editor.commit();
    }

	// .end twitter

	// begin tutorial

	private static final String PREF_KEY_TUTORIAL_SEEN = "tutorial_seen";

	public boolean getSeenTutorial() {
		return sharedPreferences.getBoolean(PREF_KEY_TUTORIAL_SEEN, false);
	}

	public void setSeenTutorial(final boolean val) {
		editor.putBoolean(PREF_KEY_TUTORIAL_SEEN, val);
		editor.commit();
	}

	// end tutorial

	// begin localization

	public void setAppThemeLanguages(final Set<String> val) {
		editor.putStringSet(PREF_KEY_APPTHEME_LANGS, val);
		editor.commit();
	}

	/**
	 * Returns the cached set once it is non-empty, so later setAppThemeLanguages calls are not
	 * seen by this instance; an empty cache re-reads preferences on every call.
	 */
	public Set<String> getAppThemeLanguages() {
		if (appThemeLanguages != null && ! appThemeLanguages.isEmpty()) {
			return appThemeLanguages;
		}
		appThemeLanguages = sharedPreferences.getStringSet(PREF_KEY_APPTHEME_LANGS, new HashSet<String>());
		return appThemeLanguages;
	}

	public void setAppThemeLangSelected(final String val) {
		editor.putString(PREF_KEY_APPTHEME_LANG_SELECTED, val);
		editor.commit();
	}

	public String getAppThemeLangSelected() {
		return sharedPreferences.getString(PREF_KEY_APPTHEME_LANG_SELECTED, null);
	}

	public void setOsLangLastStart(final String val) {
		editor.putString(PREF_KEY_OS_LANG_LAST_START, val);
		editor.commit();
	}

	public String getOsLangLastStart() {
		return sharedPreferences.getString(PREF_KEY_OS_LANG_LAST_START, null);
	}

	// end localization

	public void serializeTags(HashMap<String, List<BaseTag>> aTagsMap){
		// Uses the generic writer, so failures are printed and swallowed in the same way.
		serializeObject(aTagsMap, SERIALIZED_TAGS_FILE_NAME);
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, List<BaseTag>> deserializeTags(){
		// Returns null when the file is missing or unreadable, or when it holds something other
		// than a HashMap; element types inside the map are not checked.
		Object result = deserializeObject(SERIALIZED_TAGS_FILE_NAME);
		if(result instanceof HashMap) {
			return (HashMap<String, List<BaseTag>>)result;
		}
		return null;
	}

	/**
	 * Overwrites the named private file with one serialized object; aObject must be Serializable,
	 * and I/O errors are printed, not thrown.
	 */
	public void serializeObject(Object aObject, String filename) {

		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = Configuration.GLOBALCONTEXT.openFileOutput(filename, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(aObject);
			fos.close();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			try {
				if (fos != null)
					fos.close();

				if (out != null)
					out.close();

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Reads one object from the named private file and returns null on a missing file, stream
	 * corruption, I/O failure or an unknown class.
	 */
	public Object deserializeObject(String filename){

		FileInputStream fis = null;
		ObjectInputStream is = null;
		Object result = null;
		try {
			fis = Configuration.GLOBALCONTEXT.openFileInput(filename);
			is = new ObjectInputStream(fis);
			result = is.readObject();
			fis.close();
			is.close();
		} catch (FileNotFoundException e) {
			Logger.log(TAG, "deserializeEvents: file not found: " + filename);
			// nothing to deserialize
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			Utils.closeQuietly(is);
			Utils.closeQuietly(fis);
		}
		return result;
	}
}
