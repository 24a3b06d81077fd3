package com.elveto.playanywhere_backend_v3.config;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.AlbumAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.AppstoreAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.CMPNAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.ChoirAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.CompilationAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.DonateAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.FilmAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.GCMDefaultAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.LocationAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.PlaylistAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.SectionAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.SermonAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.SongAction;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.Url_Ext_Action;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.Url_Native_Action;
import com.elveto.playanywhere_backend_v3.logic.gcm.actions.VideoAction;
import com.elveto.playanywhere_backend_v3.managers.MainManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Accessor to the localized resource strings and base dimension values. 
 * Should be used where possible instead of direct-resource invocations due to potential null object
 * exceptions and when localization issues may cause irreversible damage(such as ws callers).
 */
public class Configuration {
	
	private static final String TAG = Configuration.class.getSimpleName();
	
	/**
	 * Android OS's name
	 */
	private static final String DEVICE_OS = "Android";
	
		/**
		 * Type of the device's hardware id.
		 */
		private static String HARDWARE_ID_TYPE;
		
		/**
		 * The device's hardware id.
		 */
		private static String HARDWARE_ID;
		
	/**
	 * The activity responsible for main index screen invocations
	 * Should be initialized in the application's entry point.
	 */
	private static Class<?> MAIN_ACTIVITY_CLASS;
	
	/**
	 * The activity responsible for invocation of push takeover screen
	 * Should be initialized in the application's entry point.
	 */
	private static Class<?> PUSH_TAKEOVER_ACTIVITY_CLASS;
	
	/**
	 * The activity responsible for invocation of twitter takeover screen
	 * Should be initialized in the application's entry point.
	 */
	private static Class<?> TWITTER_TAKEOVER_ACTIVITY_CLASS;
	
	/**
	 * The folder in which all the local content will be kept on the devices external disk.
	 */
	public static String CAMPAIGNS_FOLDER_NAME = "campaigns";
	
	public static String VIDEO_URL_FOLDER_NAME = "video_url";
	/**
	 * The folder in which all the local images content will be kept on the devices internal disk.
	 */
	public static String IMAGES_FOLDER_NAME = "images";
	
	/**
	 * The folder in which all the cached public domain audio tracks are kept.
	 */
	public static String PUBLIC_TRACKS_FOLDER_NAME = "tracks";
	
	/**
	 * The folder in which all the local audio content will be kept on the devices external disk.
	 */
	public static String TRACKS_FOLDER_NAME = "tracks";
	
	/** The folder in which all disk-cached URL-based images will be kept on the devices external disk. */
	public static String IMAGES_URL_FOLDER_NAME = "images_url";
	
	/**
	 * The folder in which all the disk-cached images will be kept.
	 */
	public static String DISK_CACHE_IMAGES_FOLDER_NAME = "albums/disk_cache";
	
	/**
	 * The folder for cached images of the list of text content(In the compact players dialogs)
	 */
	public static String DISK_CACHE_COMPACTPLAYER_IMAGES_FOLDER_NAME = "albums_compactplayer/disk_cache";
	
	/**
	 * The folder for cached images of the context menu.
	 */
	public static String DISK_CACHE_CONTEXTMENU_IMAGES_FOLDER_NAME = "albums_contextmenu/disk_cache";
	
	/**
	 * The folder in which all the cached images for the player will be kept.
	 */
	public static String DISK_CACHE_PLAYER_IMAGES_FOLDER_NAME = "albums_player/disk_cache";
	
	/**
	 * The folder in which all the disk-cached url images will be kept.
	 */
	public static String DISK_CACHE_URL_IMAGES_FOLDER_NAME = "url_images/disk_cache";
	
	/**
	 * The folder in which all the disk-cached advertisements-related images will be kept.
	 */
	public static String DISK_CACHE_ADV_IMAGES_FOLDER_NAME = "adv_images/disk_cache";
	
	/**
	 * The folder in which all image content saved by the user will be kept.
	 */
	public static String SAVED_IMAGES_FOLDER_NAME = "albums/saved";
	
	/**
	 * The media types which the application should support on it's tracks list build.
	 */
	public static String[] SUPPORTED_MEDIA_TYPES = { ".mp3", ".m4a", ".mpga" };
	
	/**
	 * The default temp file extension
	 */
	public static String TMP_EXT = ".tmp";
	
	/*
	 *  SIZE CONSTANTS 
	 */
	/**
	 * The upper limit of how much memory should be partitioned for the internal storage.
	 * If value is zero then there's no limit.
	 */
	public static long INTERNAL_MEMORY_UPPER_LIMIT = 10;
	
	/**
	 * The upper limit of how much memory should be partitioned for the external storage, if available.
	 * If value is zero then there's no limit.
	 */
	public static long EXTERNAL_MEMORY_UPPER_LIMIT = 10;
	
	/**
	 * The upper limit of RAM that can be used as Bitmap memory-cache
	 */
	private static int BITMAP_CACHE_PERCENT_OF_MEMORY_TO_ALLOCATE = 25;
	
	/**
	 * The upper limit of DISK that can be used as Bitmap cache(for corner cases where skipping behind multiple times)
	 * Note: It's recommended to use a different folder for this cache apart from the default images cache
	 */
	private static long BITMAP_CACHE_DISK_SIZE = 10 * 1024 * 1024;
	
	/*
	 * DOWNLOAD RETRY CONSTANTS
	 */
	/**
	 * The number of exponent to be used on the retries.
	 */
	public static final int RETRY_EXPONENT = 2;
	
	/**
	 * The base time of the first retry time.
	 */
	public static final int RETRY_BASE_TIME = 1000 * 60 * 3;
	
	/**
	 * The quality of the caches Bitmaps images sizes on the disk.
	 * Value is between 0 until 100, as the bigger the better.
	 */
	public static int QAULITY_OF_BITMAP_CACHE = 70;
	
	/**
	 * The type of compression to compress the cached images with.
	 */
	public static Bitmap.CompressFormat BITMAP_COMPRESSION_TYPE = Bitmap.CompressFormat.PNG;
	
	/**
	 * The global context of the application(So data retrievals can work without interaction with objects)
	 */
	public static Context GLOBALCONTEXT;
	
	/**
	 * The main global application manager(That holds all the other managers such as audio manger, db manager, etc)
	 * Has to be initilaized in the application's entry point.
	 */
	public static MainManager MAINMANAGER;
	
	/**
	 * Holds the $USER_AGENT string once created.
	 */
	private static String USER_AGENT;
	
	/**
	 * Holds the app type($APP_TYPE) which is to be sent on all the http requests.
	 */
	private static String appType;
	
	/**
	 * The JSON-RPC folder at the end of the web-service URL.
	 */
	private static final String WEB_SERVICE_URL_JSONRPC_FOLDER = "/jsonrpc/";
	
	private static final String WEB_SERVICE_URL_SERVERS_PATH = "/web_services/apps/";
	
	private static final String WEB_SERVICE_URL_PROTOCOL = "https://";
	
	private static final String WEB_SERVICE_URL_PROTOCOL_HTTP = "http://";
	
	/**
	 * The web-service URL that we cache in order to prevent creating a string from resources over and over
	 */
	private static String WEB_SERVICE_URL;
	
	/**
	 * The web-service URL version that we cache in order to prevent creating a string from resources over and over
	 */
	private static String WEB_SERVICE_VERSION;
	
	/**
	 * The size of the buffer to use for reading download data(in bytes)
	 */
	public static final int DOWNLOAD_BUF_SIZE = 1024 * 160;
	
	/**
	 * The maximum delay to wait for activation of the bitmap updates when changing the position.
	 */
	public static final long DELAY_UPDATE_PROGRESS_MS = 500;
	
	/**
	 * The resource aspect ratio of the gap separating the player and the list in the compact player dialog.
	 */
	public static final int COMPACT_PLAYER_GAP_PERCENTS = 25;
	
	/**
	 * The delay in miliseconds to pause the auto-download operation before performing connection check.
	 */
	public static final long AUTO_DOWNLOAD_RE_CHECK_DELAYED_MESSAGE_MS = 5 * 60 * 1000;
	
	/**
	 * The delay in miliseconds to pause the auto-download operation before performing connection check
	 * when an on-going auto-download operation is already on the go.
	 */
	public static final long AUTO_DOWNLOAD_DELAYED_ON_FAILED_MESSAGE_MS = 5 * 1000;
		
	/**
	 * The correct minimal percent-wise difference between two durations
	 * also the minimal map keys data from incoming JSON & from local data associated with it
	 * 20 means that it's 20% at least.
	 */
	public static int getPercentsDifferenceToCompareDurations() {
		// The value 20 means a 20% minimum difference.
		return 20;
	}
	
	/**
	 * Sets the activity responsible for loading the index screen
	 * Should be called as soon as possible on the application's flow.
	 * @param cls - The activity class
	 */
	public static void setMainActivityClass(Class<?> cls) {
		MAIN_ACTIVITY_CLASS = cls;
	}
	
	/**
	 * Gets the activity responsible for loading the index screen
	 * @return The activity class of the main screen
	 */
	public static Class<?> getMainActivityClass() {
		// This is null until setMainActivityClass has been called.
		return MAIN_ACTIVITY_CLASS;
	}
	
	/**
	 * Sets the activity responsible for loading the push takeover screen
	 * Should be called as soon as possible on the application's flow.
	 * @param cls - The activity class
	 */
	public static void setPushTakeoverActivityClass(Class<?> cls) {
		PUSH_TAKEOVER_ACTIVITY_CLASS = cls;
	}
	
	/**
	 * Gets the activity responsible for loading the push notifications takeover screen
	 * @return The activity class of the push takeover screen
	 */
	public static Class<?> getPushTakeoverActivityClass() {
		// This is null until setPushTakeoverActivityClass has been called.
		return PUSH_TAKEOVER_ACTIVITY_CLASS;
	}
	
	/**
	 * Sets the activity responsible for loading the twitter takeover screen
	 * Should be called as soon as possible on the application's flow.
	 * @param cls - The activity class
	 */
	public static void setTwitterTakeoverActivityClass(Class<?> cls) {
		TWITTER_TAKEOVER_ACTIVITY_CLASS = cls;
	}
	
	/**
	 * Gets the activity responsible for loading the twitter takeover screen
	 * @return The activity class of the twitter takeover screen
	 */
	public static Class<?> getTwitterTakeoverActivityClass() {
		// This is null until setTwitterTakeoverActivityClass has been called.
		return TWITTER_TAKEOVER_ACTIVITY_CLASS;
	}
	
	/**
	 * Get the versioned web-service url
	 */
	public static String getWebServiceUrl() {
		if(GLOBALCONTEXT == null) return null;
		// The value is only cached once a context exists. A null return here is not stored, so a
		// later call after GLOBALCONTEXT is set still builds the URL.
		if(WEB_SERVICE_URL == null) {
			String defaultUrl = GLOBALCONTEXT.getResources().getString(R.string.web_service_url);
			WEB_SERVICE_URL = (GLOBAL_USE_HTTPS ? "https://" : "http://") + defaultUrl + "/web_services/apps/" + getWebServiceVersion() + "/jsonrpc/";
		}
		return WEB_SERVICE_URL;
	}
	
	/**
	 * Get the versioned web-service version
	 */
	public static String getWebServiceVersion() {
		if(GLOBALCONTEXT == null) return null;
		// This is cached after the first read and also feeds getWebServiceUrl. Changing the
		// resource at runtime has no effect once it has been read.
		if(WEB_SERVICE_VERSION == null) {
			WEB_SERVICE_VERSION = GLOBALCONTEXT.getResources().getString(R.string.web_service_url_version);
		}
		return WEB_SERVICE_VERSION;
	}
	
	/**
	 * Get the connection timeout, usually set in resources
	 */
	public static int getConnectionTimeout() {
		if(GLOBALCONTEXT == null) return 10000;
		String defaultTimeout = GLOBALCONTEXT.getResources().getString(R.string.connection_timeout);
		// This is re-read and re-parsed on every call. A non-numeric resource throws
		// NumberFormatException. The no-context fallback is 10000 ms.
		int defaultTimeoutAsInt = Integer.parseInt(defaultTimeout);
		return defaultTimeoutAsInt;
	}
	
	/**
	 * Gets $USER_AGENT for the application
	 * @return the USER_AGENT as a String
	 */
	public static String getUserAgent() {
		if(GLOBALCONTEXT == null) return null;
		if(USER_AGENT == null) {
			try {
				// Only a successful lookup is cached. After a NullPointerException the literal
				// "USER_AGENT" is returned uncached, so the next call tries the WebView again.
				USER_AGENT = new WebView(GLOBALCONTEXT).getSettings().getUserAgentString();
				return USER_AGENT;
			} catch (NullPointerException e) {
				return "USER_AGENT";
			}
		}
		return USER_AGENT;
	}
	
	/**
	 * Falls back from SSL to plain http(http:// instead of https://)
	 */
	public static void activateFallbackToHttp() {
		// This flag only affects URLs built after this call. The URL cached by
		// getWebServiceUrl is cleared so that it is rebuilt with the new scheme.
		GLOBAL_USE_HTTPS = false;
		WEB_SERVICE_URL = null;
	}
	
	/**
	 * Get the cache disk size to allocate(as configured in the resources)
	 */
	public static long getBitmapCacheDiskSize() {
		if(GLOBALCONTEXT == null) return BITMAP_CACHE_DISK_SIZE;
		String defaultCacheSize = GLOBALCONTEXT.getString(R.string.bitmap_cache_size_mb);
		int defaultCacheSizeAsInt = Integer.parseInt(defaultCacheSize);
		// The product is computed in int arithmetic and only widened to long on return, so the
		// resource value must stay below 2048 MB. For example, 10 gives 10,485,760 bytes.
		return defaultCacheSizeAsInt * 1024 * 1024;
	}
	
	

	public static long getPlayerBitmapCacheDiskSize() {
		if(GLOBALCONTEXT == null) return BITMAP_CACHE_DISK_SIZE;
		String defaultCacheSize = GLOBALCONTEXT.getString(R.string.player_bitmap_cache_size_mb);
		int defaultCacheSizeAsInt = Integer.parseInt(defaultCacheSize);
		// This uses the same int arithmetic and limit as getBitmapCacheDiskSize. With no context
		// it falls back to the same shared BITMAP_CACHE_DISK_SIZE, not a player-specific value.
		return defaultCacheSizeAsInt * 1024 * 1024;
	}

	/**
	 * Get the default cached folder name
	 */
	public static String getPublicTracksFolderName() {
		// When a context exists, the resource replaces the "tracks" constant entirely.
		if(GLOBALCONTEXT == null) return PUBLIC_TRACKS_FOLDER_NAME;
		String defaultFolderName = GLOBALCONTEXT.getString(R.string.public_cache_folder_name);
		return defaultFolderName;
	}
	
	/**
	 * Get the cache ram size to allocate(as configured in the resources)
	 */
	public static int getBitmapCacheMemToAllocate() {
		// This is a percentage of memory, not a byte count. The fallback of 25 means 25%.
		if(GLOBALCONTEXT == null) return BITMAP_CACHE_PERCENT_OF_MEMORY_TO_ALLOCATE;
		String defaultCacheSize = GLOBALCONTEXT.getString(R.string.bitmap_cache_memsize_percents);
		int defaultCacheSizeAsInt = Integer.parseInt(defaultCacheSize);
		return defaultCacheSizeAsInt;
	}
	
	/**
	 * Gets the model name of the device, returns it as (MANUFACTURER)space(MODEL)space((PRODUCT))
	 */
	public static String getDeviceModelName() {
	   // The format is manufacturer, space, model, space, product in parentheses, for example
	   // "Maker Model (product)".
	   return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
	}
	
	/**
	 * Gets the OS name we would like to report as a string.
	 */
	public static String getDeviceOS() {
		return DEVICE_OS;
	}
	
	/**
	 * Gets the Android version we would like to report as a string.
	 */
	public static String getDeviceOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Gets the device's phone number that identifies it.
	 * Always returns an empty string.
	 */
	public static String getPhoneNumber() {
		// This always returns "", and no device query is made.
		return "";
	}
	
	/**
	 * Gets the retry limit for loading the app theme.
	 */
	public static int getAppThemeRetryLimit() {
		// This parses a fixed literal, so the result is always 2 and no resource is consulted.
		String resources = "2";
		int retriesAsInt = Integer.parseInt(resources);
		return retriesAsInt;
	}
	
	/**
	 * Gets the app type to be sent on every web-service invocation
	 * @return The app's type as string
	 */
	public static String getAppType() {
		if(GLOBALCONTEXT == null) return null;
		// The value is cached after the first read with a context. Calls made before GLOBALCONTEXT
		// is set return null without caching.
		if(appType == null) {
			appType = GLOBALCONTEXT.getResources().getString(R.string.app_type);
			return appType;
		}
		return appType;
	}
	
	/**
	 * Gets the app's version name
	 * @return the app's version name
	 */
	public static String getApplicationVersionName() {
		 if(null == GLOBALCONTEXT) return null;
		 try {
			 return GLOBALCONTEXT.getPackageManager().getPackageInfo(GLOBALCONTEXT.getApplicationContext().getPackageName(), 0).versionName;
		 } catch (PackageManager.NameNotFoundException e) {
			 // The two placeholders differ so a reported version shows which path failed: the
			 // package lookup or a missing context or manager.
			 return "xx.xx.xx.xx";
		 } catch (NullPointerException e) {
			 return "zz.zz.zz.zz";
		 }
	}
	
	/**
	 * Gets the LC id(By the appropriate locale)
	 * @return the LC id of the app working
	 */
	public static String getLCid() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.lc_id);
	}
	
	/**
	 * Gets the partner id of the current app
	 * @return the partner id as a string
	 */
	public static String getPartnerId() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.partner_id);
	}
	
	/**
	 * Gets the sender id of the current app
	 * @return the sender id as a string
	 */
	private static String SENDER_ID = null;
	public static String getSenderId() {
		// Unlike the other getters, this has no null-context guard, so GLOBALCONTEXT must be set
		// before the first call. The value is cached after that first read.
		if(SENDER_ID == null) {
			SENDER_ID = GLOBALCONTEXT.getResources().getString(R.string.sender_id);
		}
		return SENDER_ID;
	}
	
	/**
	 * Gets the web-service latest version of the app( set to array if multiple versions are supported)
	 * @return the web-service API version
	 */
	public static String getWSVersion() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.ws_ver);
	}
	
	/**
	 * Gets the web-service supported API version
	 * @return the web-service supported API version
	 */
	public static String getAPI() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.api);
	}
	
	/**
	 * Gets the geographic search unit(km or miles)
	 * @return the web-service supported geographic search unit
	 */
	public static String getGeoUnit() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.geo_search_unit);
	}
	
	/**
	 * Gets the country code id for the auto geoip search
	 * @return the web-service supported country code
	 */
	public static String getGeoCountryCode() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.geo_search_country_code);
	}
	
	
	
	/**
	 * Gets the geographic search distance
	 * @return the web-service supported geographic search distance
	 */
	public static float getGeoSearchDistance() {
		if(GLOBALCONTEXT == null) return 10f;
		// With no context this falls back to 10. A resource that is not a number throws
		// NumberFormatException.
		return Float.parseFloat(GLOBALCONTEXT.getResources().getString(R.string.geo_search_distance));
	}
	
	/**
	 * Gets the format to request from the web-service
	 * @return the configured format
	 */
	public static String getFormat() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.format);
	}
	
	/**
	 * Gets the Flurry API key
	 * @return the Flurry API key
	 */
	public static String getFlurryAPIKey() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.flurry_api_key);
	}
	
	/**
	 * Gets the event interval period to cancel the events 
	 * @return event interval period
	 */
	public static long getEventIntervalPeriod() {
		// With no context this falls back to 1,800,000 ms (30 minutes). Otherwise the resource is
		// returned as parsed, with no unit conversion.
		if(GLOBALCONTEXT == null) return 1000 * 60 * 30;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.flush_period));
	}
	
	/**
	 * Gets the campaign interval period to cancel the campaigns 
	 * @return campaign interval period
	 */
	public static long getCampaignIntervalPeriod() {
		// This uses the same 1,800,000 ms fallback as the event interval. The resource value is
		// returned without conversion.
		if(GLOBALCONTEXT == null) return 1000 * 60 * 30;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.campaign_refresh_period));
	}
	
	/**
	 * Gets the queue limit value(default 0)
	 * @return {@code int} queue limit value as a number
	 */
	public static int getQueueLimitValue() {
		// With no context, 0 is returned. The resource must parse as an int.
		if(GLOBALCONTEXT == null) return 0;
		return Integer.parseInt(GLOBALCONTEXT.getString(R.string.queue_limit_value));
	}
	
	/**
	 * Gets the playlist limit value(default 0)
	 * @return {@code int} playlist limit value as a number
	 */
	public static int getPlaylistLimitValue() {
		// With no context, 0 is returned. The resource must parse as an int.
		if(GLOBALCONTEXT == null) return 0;
		return Integer.parseInt(GLOBALCONTEXT.getString(R.string.playlist_limit_value));
	}
	
	public static int getGridViewNumOfColumns() {
		// With no context, two columns are assumed.
		if(GLOBALCONTEXT == null) return 2;
		return Integer.parseInt(GLOBALCONTEXT.getString(R.string.grid_view_num_columns));
	}
	
	/**
	 * Gets the app code of the current app
	 * @return the app code as a string
	 */
	public static String getAppCode() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.app_code);
	}
	
	/**
	 * Gets the event batch size to handle (default 1000)
	 * @return {@code int} The batch size rounded
	 */
	public static int getEventBatchSize() {
		// With no context the batch size is 1000. The resource must parse as an int.
		if(GLOBALCONTEXT == null) return 1000;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.event_flush_batch_size));
	}
	
	/**
	 * Gets the minimum time delta between 2 consecutive campaigns
	 * @return time delta in millis
	 */
	public static int getMinimumDelay() {
		// The value is in milliseconds, and with no context it is 0.
		if(GLOBALCONTEXT == null) return 0;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.min_app_delay));
	}
	
	/**
	 * Should force the splash screen even if fp campaign exist
	 * @return {@code boolean} is to force spalsh screen
	 */
	public static boolean getForceSplashScreen() {
		if(GLOBALCONTEXT == null) return false;
		// Boolean.valueOf(String) is true only for "true" in any case. Any other text, including
		// an empty string, reads as false.
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.force_splash_screen));
	}
	
	/**
	 * Gets the amount of times to display a specific ad when desired
	 * @return amount of ads times repeated per request
	 */
	public static int getAdNumberByZone(String zone) {
		// This covers both null and "" and returns -1 without touching resources. Past this point
		// GLOBALCONTEXT must already be set, because there is no null-context fallback.
		if(TextUtils.isEmpty(zone))
			return -1;
		
		// The checks run in a fixed order and use case-sensitive substring matching. A zone
		// containing both "grid" and "list" gets the grid count. A zone that matches none of them
		// falls through to the default count.
		if(zone.contains("grid"))
			return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.grid_placement_display_num));
		
		if(zone.contains("list"))
			return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.list_placement_display_num));
		
		if(zone.contains("content"))
			return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.content_placement_display_num));
		
		return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.default_placement_display_num));
	}
	
	/**
	 * Gets the hack flag fo testing usage only
	 * @return the hack flag
	 */
	public static boolean getHack() {
		if(GLOBALCONTEXT == null) return false;
		return Boolean.parseBoolean(GLOBALCONTEXT.getResources().getString(R.string.hack_flag));
	}
	
	/**
	 * Gets the default cache limit(Offline available content locking)
	 * @return default cache limit
	 */
	public static int getDefaultCacheLimit() {
		if(GLOBALCONTEXT == null) return 0;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.defualt_cache_value));
	}
	
	/**
	 * Should download when 3G is visible?
	 * @return should show cache on 3G 
	 */
	public static boolean getDefaultCacheOn3GValue() {
		if(GLOBALCONTEXT == null) return false;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.cache_on_3g_initial_value));
	}
	
	/**
	 * Should play starting at last saved position after hefty time span from initial, when any previous 
	 * position is restored.
	 * @return should auto-start playback at last played position
	 */
	public static boolean getStartAtLastSavedPos() {
		if(GLOBALCONTEXT == null) return false;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.start_at_last_saved_position));
	}
	
	/**
	 * Gets the default click action
	 * @return default click action
	 */
	public static int getDefaultCickAction() {
		if(GLOBALCONTEXT == null) return 0;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.default_click_action));
	}
	
	
	/**
	 * Should download when 3G is visible?
	 * @return should show cache on 3G 
	 */
	public static boolean shouldCacheOn3GBeVisible() {
		if(GLOBALCONTEXT == null) return false;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.cache_on_3g_visible));
	}
	
	/**
	 * Should cache album cover with every mp3 saved?
	 * @return should cache albumcover with mp3
	 */	
	public static boolean shouldSaveAlbumCoverWithTrack() {
		// With no context this defaults to true, unlike most boolean flags here.
		if(GLOBALCONTEXT == null) return true;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.save_albumcover_with_track));
	}
	
	/**
	 * Should inform user about exiting the app when using back key
	 * @return should show exit dialog when pressing back key
	 */
	public static boolean shouldDisplayExitAlert() {
		// With no context this defaults to true.
		if(GLOBALCONTEXT == null) return true;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.display_exit_alert));
	}
	
	
	/**
	 * Should expand nav panel on start?
	 * @return should expand nav-panel on start?
	 */	
	public static boolean shouldExpandNavPanelOnStart() {
		// With no context this defaults to true.
		if(GLOBALCONTEXT == null) return true;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.expand_nav_panel_on_start));
	}
	
	
	/**
	 * Should expand nav panel on back-key press?
	 * @return should expand nav-panel on once back key is pressed?
	 */	
	public static boolean shouldExpandNavPanelOnBackKey() {
		// With no context this defaults to true.
		if(GLOBALCONTEXT == null) return true;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.back_press_opens_nav_panel_if_not_opened));
	}
	
	
	/**
	 * Should give a chance to check the latest app version on startup?
	 * @return should check latest app on startup?
	 */	
	public static boolean shouldCheckAppUpdateOnStartup() {
		// With no context this defaults to true.
		if(GLOBALCONTEXT == null) return true;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.app_update_check_on_startup));
	}
	
	/**
	 * Gets our predefined URL for too many devices registered on the user's account
	 * @return The predefined string url to display when we find it that the local device is using too many devices.
	 */
	public static String getTooManyDevicesURL() {
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.too_many_devices_url);
	}
	
	/**
	 * Gets the supported content Types
	 * @return The supported content types separated by a simple comma without trailing space
	 */
	public static String getContentSupportTypes() {
		// Unlike the video variant, this returns null with no context.
		if(GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.content_support_type);
	}
	
	/**
	 * Gets the supported video stream content types
	 * @return The supported content types separated by a simple comma without trailing space
	 */
	public static String getVideoContentSupportTypes() {
		// This returns "" rather than null with no context, so callers can split or test it
		// without a null check.
		if(GLOBALCONTEXT == null) return "";
		return GLOBALCONTEXT.getResources().getString(R.string.videostream_content_support_type);
	}
	
	
	
	/**
	 * Gets the delay for allowing the new content indicator once a product is downloaded.
	 * @return The new content indicator factor in minutes. 
	 */
	public static long getNewBadgeDelayMinutes() {
		if(GLOBALCONTEXT == null) return 0;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.new_badge_delay_mins));
	}
	
	/**
	 * Gets the request limit for live streams.
	 * @return The live stream request limit. 
	 */
	public static long getLiveStreamRequestLimit() {
		// With no context the limit is 100.
		if(GLOBALCONTEXT == null) return 100;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.live_stream_request_limit));
	}
	
	/**
	 * Gets the request limit for the inbox.
	 * @return The inbox request limit. 
	 */
	public static long getInboxRequestLimit() {
		// With no context the limit is 100.
		if(GLOBALCONTEXT == null) return 100;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.inbox_request_limit));
	}
	
	/**
	 * Gets the delay for allowing the new content indicator once a product is downloaded.
	 * @return The new content indicator factor in milliseconds. 
	 */
	public static long getNewBadgeDelayMillis() {
		if(GLOBALCONTEXT == null) return 0;
		long minutes = Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.new_badge_delay_mins));
		// This reads the same resource as getNewBadgeDelayMinutes and scales it by 60,000. For
		// example, 30 minutes becomes 1,800,000 ms. A long is used, so large minute values do not
		// overflow.
		return minutes * 60 * 1000;
	}
	
	/**
	 * The identifier for the local device, generated randomly once per process when none is available
	 * @return The device's id as a string
	 */
	public static String getHardwareId() {
		if(GLOBALCONTEXT == null) return null;
		if(HARDWARE_ID == null) {
			// shouldIncludeSensitiveData always returns false, so this branch only logs.
			// HARDWARE_ID is never filled here, and the random id below is what is always used.
			if(shouldIncludeSensitiveData()) {				
				if(ContextCompat.checkSelfPermission(GLOBALCONTEXT, Manifest.permission.READ_PHONE_STATE) ==  PackageManager.PERMISSION_GRANTED) {
					final TelephonyManager tm = (TelephonyManager) GLOBALCONTEXT.getSystemService(Context.TELEPHONY_SERVICE);
				} else {
					Logger.log(TAG, "permission READ_PHONE_STATE has NOT been granted!");
				}
			} 
			else {
				Logger.log(TAG, "getHardwareId:shouldIncludeSensitiveData=false");
			}
		}
		
		// TextUtils.isEmpty treats both null and "" as missing. The first call generates an id,
		// and every later call returns that same cached value for the life of the process.
		if(TextUtils.isEmpty(HARDWARE_ID)) {
			Logger.log(TAG, "generateRandomDeviceId!");
			HARDWARE_ID = generateRandomDeviceId();
		}
		return HARDWARE_ID;
	}
	
	/**
	 * An ID that we provide as a random identifier to the server
	 * Used in the situation we have not been given any other identifier to use
	 */
	private static String generateRandomDeviceId() {
		 // This concatenates a random value in 0..999,999,999 with the current epoch millis, with
		 // no separator and no padding. For example, 42 and 1400000000000 give "421400000000000".
		 // The length varies, and uniqueness is likely but not guaranteed.
		 return String.valueOf(new Random().nextInt(1000000000)) + String.valueOf(new Date().getTime());
	}
	
	
	/**
	 * The type of the device's hardware id
	 * @return The hardware id type as a string
	 */
	public static String getHardwareIdType() {
		// The id type is always "code". It is set lazily, but there is no other value it can take.
		if(HARDWARE_ID_TYPE == null) {
			HARDWARE_ID_TYPE =  "code";
		}
		return HARDWARE_ID_TYPE;
	}
	
	/**
	 * This always returns true, and no resource overrides it.
	 */
	public static boolean shouldCleanCacheOnStartup() {
		return true;
	}
	
	/**
	 * @return Should add content flow be used for the application.
	 */
	public static boolean shouldUseAddContentFlow() {
		if(GLOBALCONTEXT == null) return false;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.add_content_flow));
	}
	
	/**
	 * @return Should show introduction screen.
	 */
	public static boolean shouldShowIntroduction() {
		if(GLOBALCONTEXT == null) return false;
		return Boolean.valueOf(GLOBALCONTEXT.getResources().getString(R.string.show_introduction));
	}
	
	/**
	 * Should include sensitive data that's defined by permissions such as READ_PHONE_STATE,
	 * note that if this sensitive data is desired then there needs to be a correct permission
	 * and graceful message that would appropriately prompt the user why this permission needs to be granted.
	 */
	private static boolean shouldIncludeSensitiveData() {
		// This always returns false, so the READ_PHONE_STATE path in getHardwareId is never taken.
		return false;
	}
	
	/**
	 * Gets amount of retries for handling the request count.
	 */
	public static int getHandleRequestBaseRetry() {
		// With no context this gives 0 retries. The resource must parse as an int.
		if(GLOBALCONTEXT == null) return 0;
		return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.handle_base_retry_count));
	}
	
	/**
	 * Gets the base delay time before checking for handle request.
	 * @return base delay value in millis
	 */
	public static int getBaseNextDelay() {
		// With no context this gives 0 ms. The resource must parse as an int.
		if(GLOBALCONTEXT == null) return 0;
		return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.base_next_delay_in_ms));
	}
	
	/**
	 * Gets the max time before deleting stale handle requests(require handle calls)
	 * @return max time for stale request in millis
	 */
	public static int getHandleStaleTime() {
		// With no context this gives 0 ms. The resource must parse as an int.
		if(GLOBALCONTEXT == null) return 0;
		return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.handle_stale_in_ms));
	}
	
	/**
	 * Gets the max limit count to invoke con re-check for the queue.
	 * @return amount of max attempts per queue pass over
	 */
	public static int getHandleRequestLimit() {
		// With no context this gives 0. The resource must parse as an int.
		if(GLOBALCONTEXT == null) return 0;
		return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.handle_request_limit));
	}
	
	/**
	 * Gets the maximum amount in milliseconds to wait for before retrying the download.
	 * @return the maximum retrying delay in milliseconds
	 */
	public static long getDownloadMaxDelay() {
		if(GLOBALCONTEXT == null) return 0;
		int retries = Integer.valueOf(GLOBALCONTEXT.getString(R.string.download_queue_max_delay_minutes));
		// A zero or negative resource value means no delay. Otherwise minutes are converted to
		// milliseconds, for example 5 becomes 300,000 ms. A non-numeric value throws
		// NumberFormatException.
		if(retries <= 0) return 0;
		return TimeUnit.MINUTES.toMillis(retries);
	}
	
	
	/**
	 * Gets the amount of retries before cancelling a download request
	 * @return amount of retries before trowing away
	 */
	public static int getDownloadRequestBaseRetry() {
		// This always returns 1, so a download request gets a single retry budget regardless of
		// resources.
		return 1;
	}
	
	/**
	 * Gets time to elapse once stream content header values will reset and check for update
	 * @return time to reset latest checked value for the header
	 */
	public static long getDownloadCachedContentHeadersValidityDelay() {
		if(GLOBALCONTEXT == null) return 0;
		int retries = Integer.valueOf(GLOBALCONTEXT.getString(R.string.download_cached_content_headers_validity_delay_minutes));
		// A zero or negative value gives 0. Positive minutes convert to milliseconds, for example
		// 30 becomes 1,800,000 ms.
		if(retries <= 0) return 0;
		return TimeUnit.MINUTES.toMillis(retries);
	}
	
	public static long getTimeIntervalItemViewed() {
		// This is 10,000 ms, or 10 seconds.
		return 1000 * 10;
	}
	
	/**
	 * Gets the you tube api key
	 * @return the you tube api key
	 */
	public static String getYouTubeAPIKey() {
		// This returns "" rather than null when there is no context.
		if(GLOBALCONTEXT == null) return "";
		return (GLOBALCONTEXT.getResources().getString(R.string.youtube_api_key));
	}
	
	/**
	 * The default facebook configuration
	 * @return the default facebook configuration settings
	 */
	public static String getFacebookDefaultConfiguration() {
		// This returns "" rather than null when there is no context.
		if(GLOBALCONTEXT == null) return "";
		return (GLOBALCONTEXT.getResources().getString(R.string.default_facebook_permissions));
	}
	
	
	/**
	 * The PDF image url workaround
	 * @return the configured PDF image url workaround
	 */
	public static String getPDFUrlWorkaround() {
		// This returns "" rather than null when there is no context.
		if(GLOBALCONTEXT == null) return "";
		return (GLOBALCONTEXT.getResources().getString(R.string.pdf_image_url_workaround));
	}
	
	/**
	 * Should ssl(https://) be used
	 */
	public static boolean GLOBAL_USE_HTTPS = true;
	
	
	/**
	 * The global message receivers where the least acceptable push
	 * messages are defined with the appropriate push receiver
	 */
	public static final Map<String, GCMAction> MESSAGE_RECEIVERS;
	
	/**
	 * Initialize all the values of the message receivers for push notifications
	 */
	static {
		// This runs once, when the class is first loaded. Every action below is constructed at
		// that point, before any push message arrives.
		Map<String, GCMAction> aMap = new HashMap<String, GCMAction>();
		aMap.put("album", new AlbumAction());
		aMap.put("appstore", new AppstoreAction());
		aMap.put("cmpn", new CMPNAction());
		aMap.put("default", new GCMDefaultAction());
		aMap.put("location", new LocationAction());
		aMap.put("playlist", new PlaylistAction());
		aMap.put("section", new SectionAction());
		aMap.put("song", new SongAction());
		aMap.put("sermon", new SermonAction());
		aMap.put("choir", new ChoirAction());
		aMap.put("compilation", new CompilationAction());
		aMap.put("donate", new DonateAction());
		aMap.put("url_ext", new Url_Ext_Action());
		aMap.put("url_native", new Url_Native_Action());
		aMap.put("video", new VideoAction());
		aMap.put("film", new FilmAction());
		// Wrapping the map makes it read-only: put or remove calls throw
		// UnsupportedOperationException. Each key maps to one shared action instance, and keys are
		// matched case-sensitively.
		MESSAGE_RECEIVERS = Collections.unmodifiableMap(aMap);
	}
	
	
	/**
	 * Should only the test tracks be playable.
	 */
	public static final boolean TEST_TRACK_CONTENT_TYPE = false;
	
	/**
	 * The forced track content type to use as a filter for tracks.
	 */
	public static final String FORCED_TRACK_CONTENT_TYPE = "audio/mp3_HIGH";
}
