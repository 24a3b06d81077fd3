/*
 * Turns a theme description fetched from a JSON-RPC service into typed objects held by a single
 * lazily created instance: nav bar items, about-us data, address, sub-entities, nav buttons,
 * worship hours, documents, social media links and languages. getInstance builds the instance, and
 * initialize starts a thread that reads the last saved theme map from app storage and processes
 * it. loadAppTheme runs on the caller's thread or inside AppThemeAsyncTask. It makes sure a
 * session exists, requests the theme, processes it, saves the raw map for the next start and
 * broadcasts the outcome. processThemeData builds each section into local objects and then assigns
 * them to the fields in one step. Loading, reading the saved file and the nav lookup all
 * synchronize on the instance.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.DownloadQueue;
import com.elveto.playanywhere_backend_v3.managers.comm.AppThemeCommManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton holding the parsed theme. Each public getter returns the live field, and
 * processThemeData assigns new lists rather than clearing the old ones. A caller that keeps a
 * reference therefore keeps the snapshot it got, until it asks the getter again.
 */
public class AppThemeManager extends BaseManager{
    
    private static final String TAG = "AppThemeManager";

    /**
     * Values of the "type" field of a nav bar entry. TYPE_TO_ID_TAB maps each one to one of the
     * tab ids below.
     */
    private static final String PASTOR_KEY = "pastor";
    private static final String MESSAGE_KEY = "inbox";
    private static final String SERMONS_KEY = "sermons";
    private static final String SERIES_KEY = "series";
    private static final String MUSIC_KEY = "choirs";
    private static final String ABOUT_US_KEY = "aboutus";
    private static final String ADD_CONTENT_KEY = "addcontent";
    private static final String WHATS_THIS_KEY = "whatsthis";
    private static final String NOTICES_KEY = "documents";
    private static final String CALENDAR_KEY = "calendar";
    private static final String LIVESTREAM_KEY = "livestream";
    private static final String DONATE_KEY = "donate";
    private static final String MEDIA_FOLDER_KEY = "media";
    private static final String INFO_FOLDER_KEY = "info";
    private static final String BIBLE_KEY = "bible";
    private static final String SOCIALMEDIA_KEY = "socialmedia";
    private static final String LOCATOR_KEY = "locations";
    private static final String PLAYLISTS_KEY = "playlists";
    private static final String ALBUMS_KEY = "albums";
    private static final String SONGS_KEY = "tracks";
    private static final String ARTISTS_KEY = "artists";
    private static final String SAVED_KEY = "saved";
    private static final String GENRES_KEY = "genres";
    private static final String FILMS_KEY = "film";
    private static final String TEXT2GIVE_KEY = "text2give";
    private static final String GENERIC_FOLDER_KEY = "folder";
    private static final String GENERIC_LINK_KEY = "link";
    private static final String GENERIC_RSS_KEY = "rss";
    
    /**
     * Key inside an image map whose value maps a screen density name to a URL; see extractURL.
     */
    private static final String RENDERING_KEY = "renderings";
    
    /**
     * Tab type ids stored in NavItem.typeId. They run from 9 to 37, and 21 is not assigned to any
     * key.
     */
    public static final int ID_TAB_FROM_THE_PASTOR = 9;
    public static final int ID_TAB_MESSAGES = 10;
    public static final int ID_TAB_SERMONS = 11;
    public static final int ID_TAB_SERIES = 12;
    public static final int ID_TAB_MUSIC = 13;
    public static final int ID_TAB_ABOUT_US = 14;
    public static final int ID_TAB_ADD_CONTENT = 15;
    public static final int ID_TAB_WHATS_THIS = 16;
    public static final int ID_TAB_NOTICES = 17;
    public static final int ID_TAB_CALENDAR = 18;
    public static final int ID_TAB_LIVESTREAM = 19;
    public static final int ID_TAB_DONATE = 20;
    public static final int ID_TAB_FOLDER_MEDIA = 22;
    public static final int ID_TAB_FOLDER_INFO = 23;
    public static final int ID_TAB_BIBLE = 24;
    public static final int ID_TAB_SOCIALMEDIA = 25;
    public static final int ID_TAB_LOCATOR = 26;
    public static final int ID_TAB_PLAYLISTS = 27;
    public static final int ID_TAB_ALBUMS = 28;
    public static final int ID_TAB_SONGS = 29;
    public static final int ID_TAB_ARTISTS = 30;
    public static final int ID_TAB_SAVED = 31;
    public static final int ID_TAB_GENRES = 32;
    public static final int ID_TAB_FILMS = 33;
    public static final int ID_TAB_TEXT2GIVE = 34;
    public static final int ID_TAB_GENERIC_FOLDER = 35;
    public static final int ID_TAB_GENERIC_LINK = 36;
    public static final int ID_TAB_GENERIC_RSS = 37;
    
    private static final boolean FILMS_TAB_HARDCODED_ADDITON = false;

    /**
     * A type key that is absent from this map makes generateNavItem return null, so entries of
     * unknown types are dropped from the nav bar.
     */
    private static HashMap<String, Integer> TYPE_TO_ID_TAB = new HashMap<String, Integer>();

    static {
        TYPE_TO_ID_TAB.put(PASTOR_KEY, ID_TAB_FROM_THE_PASTOR);
        TYPE_TO_ID_TAB.put(MESSAGE_KEY, ID_TAB_MESSAGES);
        TYPE_TO_ID_TAB.put(SERMONS_KEY, ID_TAB_SERMONS);
        TYPE_TO_ID_TAB.put(SERIES_KEY, ID_TAB_SERIES);
        TYPE_TO_ID_TAB.put(MUSIC_KEY, ID_TAB_MUSIC);
        TYPE_TO_ID_TAB.put(ABOUT_US_KEY, ID_TAB_ABOUT_US);
        TYPE_TO_ID_TAB.put(ADD_CONTENT_KEY, ID_TAB_ADD_CONTENT);
        TYPE_TO_ID_TAB.put(WHATS_THIS_KEY, ID_TAB_WHATS_THIS);
        TYPE_TO_ID_TAB.put(NOTICES_KEY, ID_TAB_NOTICES);
        TYPE_TO_ID_TAB.put(CALENDAR_KEY, ID_TAB_CALENDAR);
        TYPE_TO_ID_TAB.put(LIVESTREAM_KEY, ID_TAB_LIVESTREAM);
        TYPE_TO_ID_TAB.put(DONATE_KEY, ID_TAB_DONATE);
        TYPE_TO_ID_TAB.put(MEDIA_FOLDER_KEY, ID_TAB_FOLDER_MEDIA);
        TYPE_TO_ID_TAB.put(INFO_FOLDER_KEY, ID_TAB_FOLDER_INFO);
        TYPE_TO_ID_TAB.put(BIBLE_KEY, ID_TAB_BIBLE);
        TYPE_TO_ID_TAB.put(SOCIALMEDIA_KEY, ID_TAB_SOCIALMEDIA);
        TYPE_TO_ID_TAB.put(LOCATOR_KEY, ID_TAB_LOCATOR);
        TYPE_TO_ID_TAB.put(PLAYLISTS_KEY, ID_TAB_PLAYLISTS);
        TYPE_TO_ID_TAB.put(ALBUMS_KEY, ID_TAB_ALBUMS);
        TYPE_TO_ID_TAB.put(SONGS_KEY, ID_TAB_SONGS);
        TYPE_TO_ID_TAB.put(ARTISTS_KEY, ID_TAB_ARTISTS);
        TYPE_TO_ID_TAB.put(GENRES_KEY, ID_TAB_GENRES);
        TYPE_TO_ID_TAB.put(SAVED_KEY, ID_TAB_SAVED);
        TYPE_TO_ID_TAB.put(FILMS_KEY, ID_TAB_FILMS);
        TYPE_TO_ID_TAB.put(TEXT2GIVE_KEY, ID_TAB_TEXT2GIVE);
        TYPE_TO_ID_TAB.put(GENERIC_FOLDER_KEY, ID_TAB_GENERIC_FOLDER);
        TYPE_TO_ID_TAB.put(GENERIC_LINK_KEY, ID_TAB_GENERIC_LINK);
        TYPE_TO_ID_TAB.put(GENERIC_RSS_KEY, ID_TAB_GENERIC_RSS);
    }
    
    /**
     * Reverse lookup by linear scan. The ids are distinct, so at most one key can match. An id
     * with no key, such as 21, gives null.
     */
    public static String getTypeKeyByTypeId(int typeId) {
        for (Map.Entry<String, Integer> e : TYPE_TO_ID_TAB.entrySet()) {
            if (e.getValue()== typeId)
                return e.getKey();
        }
        
        return null;
    }
    
    /**
     * Filled by the static block further down. Static initializers run in textual order, so both
     * the map and its entries exist before any method can be called.
     */
    private static HashMap<String, Integer> ACTION_TO_ACTIONID = new HashMap<String, Integer>();
    
    private static final String ACTION_WWW_KEY = "www";
    private static final String ACTION_WEBVIEW_KEY = "www-inapp";
    private static final String ACTION_APP_KEY = "app";
    
    /**
     * The numbering does not follow declaration order: "www" is 1, "app" is 2 and "www-inapp" is
     * 3.
     */
    public static final int ACTIONID_WWW = 1;
    public static final int ACTIONID_WEBVIEW = 3;
    public static final int ACTIONID_APP = 2;

    /**
     * Reverse lookup. It returns null for 0, which is the subActionId generateNavItem stores when
     * an entry has no "sub_action" or an unknown one.
     */
    public static String getActionTextByActionId(int actionId) {
        for (Map.Entry<String, Integer> e : ACTION_TO_ACTIONID.entrySet()) {
            if (e.getValue() == actionId) {
                return e.getKey();
            }
        }
        
        return null;
    }
    
    static {
    	ACTION_TO_ACTIONID.put(ACTION_WWW_KEY, ACTIONID_WWW);
    	ACTION_TO_ACTIONID.put(ACTION_WEBVIEW_KEY, ACTIONID_WEBVIEW);
    	ACTION_TO_ACTIONID.put(ACTION_APP_KEY, ACTIONID_APP);
    }
    
    /**
     * SOCIALMEDIA_TYPEID_UNDEFINED (5) has no key here, so getSocialMediaTypeByTypeId(5) returns
     * null. processThemeData gives 5 to any type string it does not find in this map.
     */
    private static HashMap<String, Integer> SOCIALMEDIATYPE_TO_ID = new HashMap<String, Integer>();
    
    public static final int SOCIALMEDIA_TYPEID_FACEBOOK = 1;
    public static final int SOCIALMEDIA_TYPEID_TWITTER = 2;
    public static final int SOCIALMEDIA_TYPEID_INSTAGRAM = 3;
    public static final int SOCIALMEDIA_TYPEID_GOOGLEPLUS = 4;
    public static final int SOCIALMEDIA_TYPEID_UNDEFINED = 5;
    
    static {
    	SOCIALMEDIATYPE_TO_ID.put("facebook", SOCIALMEDIA_TYPEID_FACEBOOK);
    	SOCIALMEDIATYPE_TO_ID.put("twitter", SOCIALMEDIA_TYPEID_TWITTER);
    	SOCIALMEDIATYPE_TO_ID.put("instagram", SOCIALMEDIA_TYPEID_INSTAGRAM);
    	SOCIALMEDIATYPE_TO_ID.put("googleplus", SOCIALMEDIA_TYPEID_GOOGLEPLUS);
    }
    
    public static String getSocialMediaTypeByTypeId(int typeId) {
        for (Map.Entry<String, Integer> e : SOCIALMEDIATYPE_TO_ID.entrySet()) {
            if (e.getValue() == typeId) {
                return e.getKey();
            }
        }
        
        return null;
    }
    
    /**
     * Name of the file in app-private storage that holds the raw theme map, written with Java
     * serialization.
     */
    public static final String APPTHEME_SERIALIZED_FILE_NAME = "apptheme_v1.data"; 
    
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile AppThemeManager mInstance;
    /**
     * Set to true after a saved theme is processed at startup or after a successful load. cancel()
     * reads it to decide whether to drop the instance.
     */
    private volatile boolean init = false;
    
    /**
     * Every field starts as an empty object so the getters return non-null values before any theme
     * has been processed.
     */
    private ArrayList<NavButtonEntry> navButtonEntries = new ArrayList<NavButtonEntry>();
    private AboutUsEntry aboutUsEntry = new AboutUsEntry();
    private ArrayList<NavItem> navBarRootItems = new ArrayList<NavItem>();
    private HashMap<String, NavItem> navBarMap = new HashMap<String, NavItem>();
    private ArrayList<NavItem> lockedNavBar = new ArrayList<NavItem>();
    private ArrayList<NavItem> normalNavBar = new ArrayList<NavItem>();
    private ArrayList<NavItem> navItemsLanding = new ArrayList<AppThemeManager.NavItem>();
    private AddressEntry addressEntry = new AddressEntry();
    private ArrayList<SubEntity> subEntities = new ArrayList<SubEntity>();
    private Images imagesEntry = new Images();
    private ArrayList<WorshipHourEntry> hourEntries = new ArrayList<WorshipHourEntry>();
    private ArrayList<ChurchDocumentEntry> documentEntries = new ArrayList<ChurchDocumentEntry>();
    private ArrayList<SocialMediaItem> socialMediaItems = new ArrayList<SocialMediaItem>();
    
    private HashSet<String> languages = new HashSet<String>();
    
    /**
     * The current AppThemeAsyncTask. loadAppThemeAsync reuses it while it is running, and
     * cancelTask clears it.
     */
    private AsyncTask<Void, ?, ?> runningTask;
    
    /**
     * False until a theme has been processed. Until then the getters return the empty defaults.
     */
    public boolean isInit() {
        return init;
    }

    public ArrayList<NavButtonEntry> getNavButtonEntries() {
        return navButtonEntries;
    }

    public AboutUsEntry getAboutUsEntry() {
        return aboutUsEntry;
    }

    public ArrayList<NavItem> getNavBarRootItems() {
        return navBarRootItems;
    }

    public HashMap<String, NavItem> getNavBarMap() {
        return navBarMap;
    }

    public ArrayList<NavItem> getLockedNavBar() {
        return lockedNavBar;
    }

    public ArrayList<NavItem> getNormalNavBar() {
        return normalNavBar;
    }

    public ArrayList<NavItem> getNavItemsLanding() {
        return navItemsLanding;
    }

    public AddressEntry getAddressEntry() {
        return addressEntry;
    }

    public ArrayList<SubEntity> getSubEntities() {
        return subEntities;
    }

    public Images getImagesEntry() {
        return imagesEntry;
    }

    public ArrayList<WorshipHourEntry> getHourEntries() {
        return hourEntries;
    }

    public ArrayList<ChurchDocumentEntry> getDocumentEntries() {
        return documentEntries;
    }

    public ArrayList<SocialMediaItem> getSocialMediaItems() {
        return socialMediaItems;
    }
    
    public HashSet<String> getLanguages() {
        return languages;
    }

    private AppThemeManager() {

    }

    /**
     * The instance is constructed and initialize() is called before mInstance is assigned, so
     * other threads never see it without a context. initialize() only starts a thread, so the
     * first call returns at once while init may still be false.
     */
    public static AppThemeManager getInstance() {
        if (mInstance == null) {
            synchronized (AppThemeManager.class) {
                if (mInstance == null) {
                    AppThemeManager instance = new AppThemeManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        
        return mInstance;
    }

    /**
     * Every message this manager can broadcast. The second element of each pair is the broadcast
     * action string.
     */
    public static final Pair<?, ?>[] MESSAGES = new Pair<?, ?> [] {
        AppThemeMessages.MESSAGE_APPTHEME_INIT,
        AppThemeMessages.MESSAGE_APPTHEME_REFRESH,
        AppThemeMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG,
        AppThemeMessages.MESSAGE_HIDE_PROGRESS_DIALOG,
        AppThemeMessages.MESSAGE_APPTHEME_CONNECTION_ERROR,
        AppThemeMessages.MESSAGE_APPTHEME_RESPONSE_ERROR,
        AppThemeMessages.MESSAGE_APPTHEME_EMPTY_ERROR,
        AppThemeMessages.MESSAGE_APPTHEME_NAV_REBUILT
    };

    /**
     * UpdateIntentFilter with messages executed by BroadcastReceiver related to
     * the class
     */
    public IntentFilter updateIntentFilter(IntentFilter f) {
        // A null filter is replaced by a new one. Otherwise the actions are added to the caller's
        // filter, which is also the one returned.
        if (f == null) {
            f = new IntentFilter();
        }
        
        for (Pair<?, ?> p : MESSAGES) {
            // The cast works because every AppThemeMessages pair has a String as its second
            // element.
            f.addAction((String) p.second);
        }
        
        return f;
    }

    /**
     * mContext is set before the thread starts because deserializeAppTheme opens the file through
     * it. If reading fails, init stays false and the fields keep their empty defaults until a load
     * succeeds.
     */
    private void initialize() {
        Logger.log(TAG, "initialize");
        mContext = Configuration.GLOBALCONTEXT;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean desirializeSuccess = deserializeAppTheme();
                if (desirializeSuccess) {
                    init = true;
                }
            }
        }).start();
    }

    /**
     * If nothing has been loaded yet, the singleton is dropped so the next getInstance builds a
     * new instance and tries the saved file again. Any running load task is then cancelled.
     */
    public void cancel() {
        if (!init) {
            mInstance = null;
        }
        
        cancelTask();
    }
    
    /**
     * Runs the whole load on the calling thread. On success it broadcasts MESSAGE_APPTHEME_REFRESH
     * itself. Error outcomes are only returned to the caller, not broadcast.
     */
    public Pair<?, ?> loadAppTheme() {
        return loadAppTheme(false);
    }

    /**
     * Synchronized, so loads, reading the saved file and writing it cannot overlap. The result is
     * always one of the AppThemeMessages pairs. isBackgroundThread is true only from
     * AppThemeAsyncTask, which broadcasts the returned pair itself.
     */
    private synchronized Pair<?, ?> loadAppTheme(boolean isBackgroundThread) {
        boolean validSession = PersistentConfiguration.getInstance().isValidSessionID();
        // When the stored session is not valid, a new one is requested with the stored device id,
        // passkey and consumer id. A null reply ends the load with RESPONSE_ERROR before the theme
        // is requested.
        if (!validSession) {
            Map<?, ?> sessionData = (Map<?, ?>) CommunicationManager.getSessionWSRequest(PersistentConfiguration.getInstance().getDeviceID(), PersistentConfiguration.getInstance().getPasskey(), PersistentConfiguration.getInstance().getConsumerID());
            if (sessionData == null) {
                Logger.log(TAG, "loadAppTheme: session invalid");
                return AppThemeMessages.MESSAGE_APPTHEME_RESPONSE_ERROR;
            }
            
            // The new session data is stored in PersistentConfiguration before the theme request
            // is made.
            PersistentConfiguration.getInstance().setSessionCreateWebServiceCallData(sessionData);
        }
        
        String languageSelected = PersistentConfiguration.getInstance().getAppThemeLangSelected();
        // With no stored language choice, the language code of the default Locale is used, for
        // example "en".
        if (TextUtils.isEmpty(languageSelected)) {
            languageSelected = Locale.getDefault().getLanguage();
        }
        
        AppThemeCommManager appThemeObj = new AppThemeCommManager(languageSelected);
        // Calls the "Read" method of AppTheme.py over jsonrpc for the chosen language. A null
        // reply is reported as a connection error, not as a response error.
        Map<?,?> hsConfigurationCommData = appThemeObj.webServiceCallExecution("AppTheme.py", "Read", "jsonrpc");
        if (hsConfigurationCommData == null) {
            Logger.log(TAG, "loadAppTheme: response is NULL!");
            return AppThemeMessages.MESSAGE_APPTHEME_CONNECTION_ERROR;
        }
        
        long responseCode = (Long) hsConfigurationCommData.get("code");
        // Only a code of exactly 200 counts as success. For example, 404 returns
        // MESSAGE_APPTHEME_RESPONSE_ERROR and leaves the current theme as it is.
        if (responseCode != Long.parseLong("200")) {
            Logger.log(TAG, "loadAppTheme: response code is non-success: " + hsConfigurationCommData.get("code"));
            return AppThemeMessages.MESSAGE_APPTHEME_RESPONSE_ERROR;
        }
        
        // The theme sits under response["data"]["theme"]. If either level is missing, the result
        // is EMPTY_ERROR.
        Map<?, ?> data = (Map<?, ?>) hsConfigurationCommData.get("data");
        if (data == null) {
            Logger.log(TAG, "loadAppTheme: DATA is NULL!");
            return AppThemeMessages.MESSAGE_APPTHEME_EMPTY_ERROR;
        }
        
        Map<?, ?> theme = (Map<?, ?>) data.get("theme");
        if (theme == null) {
            Logger.log(TAG, "loadAppTheme: THEME is NULL!");
            return AppThemeMessages.MESSAGE_APPTHEME_EMPTY_ERROR;
        }
        
        // The map is processed before it is saved. If processing throws, the map is not written
        // and init is not set.
        processThemeData(theme);
        serializeAppTheme(theme);
        init = true;
        // The background task skips this broadcast because onPostExecute sends whatever pair is
        // returned.
        if (!isBackgroundThread) {
            sendMsg(AppThemeMessages.MESSAGE_APPTHEME_REFRESH);
        }
        return AppThemeMessages.MESSAGE_APPTHEME_REFRESH;
    }
    
    /**
     * Prefers the URL for the current screen density. For {url: A, renderings: {D: B}}, the result
     * is B when GuiUtil reports density name D, and A for any other density. It is also A when
     * "renderings" is missing or is not a map. If neither source gives a value, the result is
     * null.
     */
    private String extractURL(Map<?, ?> urlMap) {
        String url = null;
        String densityName = null;
        
        if (urlMap.containsKey(RENDERING_KEY)) {
            if (urlMap.get(RENDERING_KEY) instanceof Map) {
                densityName = GuiUtil.getDensityNameForCampaigns(Configuration.GLOBALCONTEXT);
                Map<?,?> rendering = (Map<?,?>) urlMap.get(RENDERING_KEY);
                url = (String) rendering.get(densityName);
            }
        }
        
        if (url == null) {
            url = (String) urlMap.get("url");
        }
        
        return url;
    }
    
    /**
     * Message ids 1 to 8, each paired with its broadcast action. The values are the project's own
     * Pair class, which the declarations require to be assignable to android.util.Pair.
     */
    public static final class AppThemeMessages {
        public static final Pair<Integer, String> MESSAGE_APPTHEME_INIT = 
                new com.elveto.playanywhere_backend_v3.util.Pair(1, "MESSAGE_APPTHEME_INIT");

        public static final Pair<Integer, String> MESSAGE_APPTHEME_REFRESH = 
                new com.elveto.playanywhere_backend_v3.util.Pair(2, "MESSAGE_APPTHEME_REFRESH");

        public static final Pair<Integer, String> MESSAGE_DISPLAY_PROGRESS_DIALOG = 
                new com.elveto.playanywhere_backend_v3.util.Pair(3, "MESSAGE_APPTHEME_DISPLAY_PROGRESS_DIALOG");

        public static final Pair<Integer, String> MESSAGE_HIDE_PROGRESS_DIALOG = 
                new com.elveto.playanywhere_backend_v3.util.Pair(4, "MESSAGE_APPTHEME_HIDE_PROGRESS_DIALOG");

        public static final Pair<Integer, String> MESSAGE_APPTHEME_CONNECTION_ERROR = 
                new com.elveto.playanywhere_backend_v3.util.Pair(5, "MESSAGE_APPTHEME_CONNECTION_ERROR");

        public static final Pair<Integer, String> MESSAGE_APPTHEME_RESPONSE_ERROR = 
                new com.elveto.playanywhere_backend_v3.util.Pair(6, "MESSAGE_APPTHEME_RESPONSE_ERROR");

        public static final Pair<Integer, String> MESSAGE_APPTHEME_EMPTY_ERROR = 
                new com.elveto.playanywhere_backend_v3.util.Pair(7, "MESSAGE_APPTHEME_EMPTY_ERROR");
        
        public static final Pair<Integer, String> MESSAGE_APPTHEME_NAV_REBUILT = 
                new com.elveto.playanywhere_backend_v3.util.Pair(8, "MESSAGE_APPTHEME_NAV_REBUILT");
    }

    /**
     * processThemeData sets splashUrl from images.splash through extractURL.
     */
    public static class Images {
        public String splashUrl;
        public String logoUrl;
    }

    /**
     * Filled from "about_us". documentsSectionTitle is taken from the separate "documents"
     * section. customData keeps the raw "custom_data" map, from which worship hours are read.
     */
    public static class AboutUsEntry {
        public String date;
        public Map<?,?> customData;
        public String website;
        public String description;
        public String name;
        public String imageUrl;
        public String documentsSectionTitle;
    }

    /**
     * Filled from "addr". The phone value is read from the "phone_number" key.
     */
    public static class AddressEntry {
        public String phone;
        public String zipcode;
        public String state;
        public String address1;
        public String address2;
        public String country;
        public String city;
        public String name;
    }

    /**
     * Built only from "sub_entities" entries whose "active" value is above 0. getSubEntitiesByType
     * selects entries by an exact match on type.
     */
    public static class SubEntity {
        public static final String TYPE_PASTOR = "pastor";
        public static final String TYPE_CHOIR = "choir";
        public String message;
        public long mediaId;
        public String title;
        public String name;
        public String type;
        public String imageUrl;
        public String signatureUrl;
    }

    public static class NavButtonEntry {
        public static final String TYPE_WWW = "www";
        public static final String TYPE_WEBVIEW = "webview";

        public String action;
        public String actionText;
        public String title;
    }
    
    /**
     * Returns null if any of action, action_text or title is missing or empty. Callers skip such
     * entries.
     */
    private NavButtonEntry createNavButtonEntry(Map<?, ?> additionalData) {
        String action = (String) additionalData.get("action");
        String actionText = (String) additionalData.get("action_text");
        String title = (String) additionalData.get("title");
        
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(actionText)|| TextUtils.isEmpty(title)) {
            return null;
        }

        NavButtonEntry entry = new NavButtonEntry();
        entry.action = action;
        entry.actionText = actionText;
        // When Configuration.getHack() is true, a title of exactly "Donate" becomes "Give". Other
        // titles pass through unchanged.
        if (Configuration.getHack()) {
            title = title != null ? ("Donate".equals(title) ? "Give" : title) : null;
        }
        entry.title = title;

        return entry;
    }
    
    /**
     * Filled from documents.items. contentType is stored as received and not checked against the
     * constants below.
     */
    public static class ChurchDocumentEntry {
        public String contentType;
        
        public String title;
        public String url;
        
        public static final String CONTENTTYPE_IMAGE = "image";
        public static final String CONTENTTYPE_EBOOK = "ebook";
        public static final String CONTENTTYPE_TRACK = "track";
    }
    
    /**
     * Filled from about_us.custom_data.worship_hours. Entries lacking either value are dropped.
     */
    public static class WorshipHourEntry {
        public String hour;
        public String day;
    }
    
    /**
     * Serializable so it can be stored in NavItem.extraData and written to a Parcel with
     * writeSerializable.
     */
    public static class NavItemExtraData_Text2Give implements Serializable {
        public String phoneNumber;
        public ArrayList<String> mainCodes, subCodes;
        public ArrayList<Long> defAmounts;
        
		/**
		 * A fixed id keeps saved or parceled instances readable as long as the fields stay
		 * compatible.
		 */
		private static final long serialVersionUID = 4677340340349650905L;

		/**
		 * Reads sms_number, main_code, sub_code and default_amounts, and a missing key leaves its
		 * field null. The list casts are unchecked, so an element of another type only fails when
		 * a caller reads it as a String or Long. The map itself must not be null.
		 */
		public static NavItemExtraData_Text2Give generateExtraData(Map<?,?> map) {
            String phoneNumber = (String) map.get("sms_number");
            @SuppressWarnings("unchecked")
            ArrayList<String> mainCodes = (ArrayList<String>) map.get("main_code");
            @SuppressWarnings("unchecked")
            ArrayList<String> subCodes = (ArrayList<String>) map.get("sub_code");
            @SuppressWarnings("unchecked")
            ArrayList<Long> defAmounts = (ArrayList<Long>) map.get("default_amounts");
            
            NavItemExtraData_Text2Give data = new NavItemExtraData_Text2Give();
            data.phoneNumber = phoneNumber;
            data.mainCodes = mainCodes;
            data.subCodes = subCodes;
            data.defAmounts = defAmounts;
            return data;
        }
    } 
    
    /**
     * One nav entry. Sub-items sit in subSection, and parent points back to the containing item.
     * navItemId is the key under which the item is stored in navBarMap.
     */
    public static class NavItem implements Parcelable {
        public String text_default;
        public int actionId;
        public int subActionId;
        public String action_link;
        public boolean show_on_content;
        public boolean show_on_no_content;
        public boolean lock;
        public int typeId;
        public String icon;
        public boolean show_if_empty;
        public boolean landing;
        public ArrayList<NavItem> subSection;
        public String navItemId;
        public NavItem parent;
        
        public String extra_data_key;
        
        public String long_text;
        public Serializable extraData;
        
        /**
         * Builds an item with a root-style id. The keys "action", "type", "show_on_content",
         * "show_on_no_content" and "lock" are read with toString(), so they must be present. The
         * item is rejected with null when its action or type is not in the lookup maps.
         */
        public static NavItem generateNavItem(Map<?,?> appThemeMap, Map<?,?> dataMap, HashMap<String, NavItem> navItemsMap) {
            NavItem item = new NavItem();
            item.text_default = (String) dataMap.get("text_default");
            
            // An unknown action rejects the whole item, and the caller then skips it.
            Integer actionId = ACTION_TO_ACTIONID.get(dataMap.get("action").toString());
            if (actionId == null) {
                return null;
            }
            item.actionId = actionId;
            
            // "sub_action" is optional. A missing or unknown value becomes 0, which matches none
            // of the action ids.
            Object subActionObj = dataMap.get("sub_action");
            if (subActionObj != null) {
                Integer subActionId = ACTION_TO_ACTIONID.get(subActionObj.toString());
                item.subActionId = subActionId != null ? subActionId : 0;
            } else {
                item.subActionId = 0;
            }
                    
            item.action_link = (String) dataMap.get("action_link");
            
            // parseBoolean is true only for the text "true" in any letter case, so both a Boolean
            // true and the string "TRUE" give true, and anything else gives false.
            item.show_on_content = Boolean.parseBoolean(dataMap.get("show_on_content").toString());
            item.show_on_no_content = Boolean.parseBoolean(dataMap.get("show_on_no_content").toString());
            item.lock = Boolean.parseBoolean(dataMap.get("lock").toString());
            
            // Defaults to "" only when the key is missing. A key present with a null value leaves
            // long_text null.
            item.long_text = dataMap.containsKey("long_text") ? (String) dataMap.get("long_text") : "";
            
            String typeKey = dataMap.get("type").toString();
            Integer typeId = TYPE_TO_ID_TAB.get(typeKey);
            
            if (typeId == null) {
                return null;
            }
            
            item.typeId = typeId;
            // Picks the first id of the form typeKey + index + "/" that is not yet in the map. For
            // example, with "sermons0/" already registered, the next sermons root gets
            // "sermons1/". Root items are registered by processThemeData after this returns. The
            // id must be set before the sub-items below are built, because their ids start with
            // it.
            int index = 0;
            String generatedItemId;
            boolean generatingId = false;
            do {
                generatedItemId = typeKey + String.valueOf(index++) + "/";
                generatingId = navItemsMap.containsKey(generatedItemId);
            } while (generatingId);
            
            item.navItemId = generatedItemId;
            
            item.icon = (String) dataMap.get("icon");
            
            Object showIfEmptyObj = dataMap.get("show_on_empty");
            if (showIfEmptyObj != null) {
                item.show_if_empty = Boolean.parseBoolean(showIfEmptyObj.toString());
            }
            
            Object isLandingObj = dataMap.get("landing");
            if (isLandingObj != null) {
                item.landing = Boolean.parseBoolean(isLandingObj.toString());
            }
            
            // Sub-section items; those that cannot be generated are skipped
            ArrayList<?> subitemslist = (ArrayList<?>) dataMap.get("subitems");
            // Each sub-item goes through the parent-taking overload, which calls back into this
            // method, so sub-items can have sub-items of their own. Entries that give null are
            // left out. An empty list leaves subSection null.
            if (subitemslist != null && !subitemslist.isEmpty()) {
                item.subSection = new ArrayList<AppThemeManager.NavItem>();
                for (Object subitemObj : subitemslist) {
                    Map<?,?> subitemMap = (Map<?,?>) subitemObj;
                    NavItem subItem = generateNavItem(appThemeMap, subitemMap, item, navItemsMap);
                    if (subItem != null) {
                        item.subSection.add(subItem);
                    }
                }
            }
            
            String data_key = null;
            Object dataObj = dataMap.get("extra_data");
            // A string extra_data is kept as extra_data_key. For Text2Give items the theme is
            // always looked up under "text2give", whatever that string says.
            if (dataObj instanceof String) {
                data_key = (String) dataObj;
                item.extra_data_key = data_key;
                
                if (item.typeId == AppThemeManager.ID_TAB_TEXT2GIVE) {
                    data_key = TEXT2GIVE_KEY;
                }
            } else if (dataObj instanceof Map<?,?>) {
                Map<?, ?> objMap = (Map<?, ?>) dataObj;
                if (objMap.containsKey("feed_name")) {
                    data_key = (String) objMap.get("feed_name");
                    item.extra_data_key = data_key;
                }
            }
            
            // extraData is built only when the resolved key is "text2give" and the theme has a map
            // under that key. Any other key is only recorded in extra_data_key.
            if (!TextUtils.isEmpty(data_key)) {
                Map<?, ?> additionalDataMap = (Map<?, ?>) appThemeMap.get(data_key);
                if (additionalDataMap != null) {
                    if (TEXT2GIVE_KEY.equals(data_key)) {
                        NavItemExtraData_Text2Give data = NavItemExtraData_Text2Give.generateExtraData(additionalDataMap);
                        item.extraData = data;
                    }
                }
            }
            
            return item;
        }
        
        /**
         * Wraps the root builder for sub-items. It forces lock to false, links the parent and
         * replaces the id with parentId + typeId + "_" + index. For example, two sermons (11)
         * children of "folder0/" become "folder0/11_0" and "folder0/11_1". The item registers
         * itself in the map. parent must not be null.
         */
        public static NavItem generateNavItem(Map<?,?> appThemeMap, Map<?,?> dataMap, NavItem parent, HashMap<String, NavItem> navItemsMap) {
            NavItem item = generateNavItem(appThemeMap, dataMap, navItemsMap);
            if (item == null) {
                return null;
            }
            
            item.parent = parent;
            item.lock = false;
            
            int index = 0;
            String generatedItemId;
            boolean generatingId = false;
            do {
                generatedItemId = parent.navItemId + String.valueOf(item.typeId) + "_" + String.valueOf(index++);
                generatingId = navItemsMap.containsKey(generatedItemId);
            } while (generatingId);
            
            item.navItemId = generatedItemId;
            navItemsMap.put(generatedItemId, item);
            
            return item;
        }

        /**
         * 0 because no file descriptors are written.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the read order in NavItem(Parcel) field by field. Changing
         * one side without the other misreads every later field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text_default);
            dest.writeInt(actionId);
            dest.writeString(action_link);
            dest.writeInt(show_on_content ? 1 : 0);
            dest.writeInt(show_on_no_content ? 1 : 0);
            dest.writeInt(lock ? 1 : 0);
            dest.writeInt(typeId);
            dest.writeString(icon);
            dest.writeInt(show_if_empty ? 1 : 0);
            dest.writeInt(landing ? 1 : 0);
            // writeList writes each child through its own writeToParcel, and each child in turn
            // writes its parent.
            dest.writeList(subSection);
            // The parent is written with its subSection set to null for the duration. Otherwise
            // writing the parent would write its children again, and each child would write the
            // parent again without end. After unparceling, each child's parent is therefore a
            // separate copy that has no children.
            if (parent != null) {
                ArrayList<NavItem> subSectionReference = parent.subSection;
                //setting reference to null to avoid recursive writing of parent item above
                parent.subSection = null;
                dest.writeValue(parent);
                //restoring reference
                parent.subSection = subSectionReference;
            } else {
                dest.writeValue(null);
            }
            
            // subActionId is written here rather than next to actionId, and the reader takes it at
            // the same position.
            dest.writeInt(subActionId);
            
            dest.writeString(extra_data_key);
            dest.writeSerializable(extraData);
            
            dest.writeString(long_text);
            dest.writeString(navItemId);
        }
        
        public static final Parcelable.Creator<NavItem> CREATOR = new Parcelable.Creator<NavItem>() {

            @Override
            public NavItem createFromParcel(Parcel source) {
                return new NavItem(source);
            }

            @Override
            public NavItem[] newArray(int size) {
                return new NavItem[size];
            }
        };
        
        public NavItem() {
            
        }
        
        @SuppressWarnings("unchecked")
        public NavItem(Parcel in) {
            text_default = in.readString();
            actionId = in.readInt();
            action_link = in.readString();
            show_on_content = in.readInt() == 1 ? true : false;
            show_on_no_content = in.readInt() == 1 ? true : false;
            lock = in.readInt() == 1 ? true : false;
            typeId = in.readInt();
            icon = in.readString();
            show_if_empty = in.readInt() == 1 ? true : false;
            landing = in.readInt() == 1 ? true : false;
            subSection = (ArrayList<NavItem>) in.readArrayList(NavItem.class.getClassLoader());
            parent = (NavItem) in.readValue(NavItem.class.getClassLoader());
            subActionId = in.readInt();
            extra_data_key = in.readString();
            extraData = in.readSerializable();
            long_text = in.readString();
            navItemId = in.readString();
        }
    }
    
    /**
     * A social media link. Its four fields are written and read in the same order.
     */
    public static class SocialMediaItem implements Parcelable {
        public int typeId;
        public String name;
        public String url;
        public String icon_url;
        
        public static final Parcelable.Creator<SocialMediaItem> CREATOR = new Parcelable.Creator<SocialMediaItem>() {
            
            @Override
            public SocialMediaItem createFromParcel(Parcel source) {
                return new SocialMediaItem(source);
            }
            
            @Override
            public SocialMediaItem[] newArray(int size) {
                return new SocialMediaItem[size];
            }
        };
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(typeId);
            dest.writeString(name);
            dest.writeString(url);
            dest.writeString(icon_url);
        }
        
        public SocialMediaItem() {
            
        }
        
        public SocialMediaItem(Parcel in) {
            typeId = in.readInt();
            name = in.readString();
            url = in.readString();
            icon_url = in.readString();
        }
    }
    
    /**
     * An inner class, so it uses the manager's loadAppTheme and sendMsg. Show-progress is sent
     * before the load, and hide-progress after it or on cancellation. Only a completed run
     * broadcasts its result pair.
     */
    private class AppThemeAsyncTask extends AsyncTask<Void, Void, Pair<?,?>> {

        @Override
        protected void onPreExecute() {
            sendMsg(AppThemeMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG);
        }

        @Override
        protected Pair<?, ?> doInBackground(Void... nothing) {
            // Passes true so loadAppTheme does not broadcast. onPostExecute sends the pair
            // instead, which covers error results as well.
            return loadAppTheme(true);
        }
        
        @Override
        protected void onPostExecute(Pair<?, ?> result) {
            sendMsg(AppThemeMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
            sendMsg(result);
        }
        
        @Override
        protected void onCancelled() {
            sendMsg(AppThemeMessages.MESSAGE_HIDE_PROGRESS_DIALOG);
        }
    };
    
    
    /**
     * Each of images, about_us, addr, nav_bar, sub_entities, documents and the worship hours is
     * parsed only when present, so a missing section keeps the values from the previous theme.
     * nav_buttons, socialmedia and lang are always replaced, with empty results when absent. Each
     * section is built in locals and then assigned.
     */
    private void processThemeData(Map<?, ?> theme) {
        Map<?, ?> images = (Map<?, ?>) theme.get("images");
        if (images != null) {
            Images imagesEntryLocal = new Images();
            // The splash entry must be a map. A non-empty URL is passed to CacheManager as an
            // image URL. An "images" section without a splash entry still replaces imagesEntry,
            // which clears the old splash URL.
            if (images.get("splash") instanceof Map) {
                Map<?, ?> splash = (Map<?, ?>) images.get("splash");
                if (splash != null) {
                    imagesEntryLocal.splashUrl = extractURL(splash);
                    if (!TextUtils.isEmpty(imagesEntryLocal.splashUrl)) {
                        CacheManager.getInstance().cacheURL(imagesEntryLocal.splashUrl, DownloadQueue.IMAGE_URL_KIND);
                    }
                }
            }
            
            imagesEntry = imagesEntryLocal;
        }
        
        Map<?, ?> about_us = (Map<?, ?>) theme.get("about_us");
        if (about_us != null) {
            AboutUsEntry aboutUsLocal = new AboutUsEntry();
            aboutUsLocal.date = (String) about_us.get("date");
            aboutUsLocal.website = (String) about_us.get("website");
            aboutUsLocal.description = (String) about_us.get("description");
            aboutUsLocal.name = (String) about_us.get("name");
            
            // The image map resolves through extractURL, and a non-empty result is passed to
            // CacheManager like the splash URL.
            if (about_us.get("image") instanceof Map) {
                Map<?, ?> image = (Map<?, ?>) about_us.get("image");
                if (image != null) {
                    aboutUsLocal.imageUrl = extractURL(image);
                    if (!TextUtils.isEmpty(aboutUsLocal.imageUrl)) {
                        CacheManager.getInstance().cacheURL(aboutUsLocal.imageUrl, DownloadQueue.IMAGE_URL_KIND);
                    }
                }
            }
            
            // Kept as a raw map, from which worship_hours is read further down.
            aboutUsLocal.customData = (Map<?, ?>) about_us.get("custom_data");
            aboutUsEntry = aboutUsLocal;
        }
        
        Map<?, ?> addr = (Map<?, ?>) theme.get("addr");
        if (addr != null) {
            AddressEntry address = new AddressEntry();
            address.phone = (String) addr.get("phone_number");
            address.zipcode = (String) addr.get("zipcode");
            address.state = (String) addr.get("state");
            address.address1 = (String) addr.get("address1");
            address.address2 = (String) addr.get("address2");
            address.country = (String) addr.get("country");
            address.city = (String) addr.get("city");
            address.name = (String) addr.get("name");
            addressEntry = address;
        }
        
        // Root entries are built in list order, and entries that come back null are skipped. The
        // shared local map is passed in so sub-items register themselves and ids stay unique.
        // Roots are registered after they are built.
        ArrayList<Map<?, ?>> navBarData = (ArrayList<Map<?, ?>>) theme.get("nav_bar");
        if (navBarData != null) {
            ArrayList<NavItem> navBarRootItemsLocal = new ArrayList<AppThemeManager.NavItem>();
            HashMap<String, NavItem> navBarMapLocal = new HashMap<String, AppThemeManager.NavItem>();
            ArrayList<NavItem> lockedNavBarLocal = new ArrayList<AppThemeManager.NavItem>();
            ArrayList<NavItem> normalNavBarLocal = new ArrayList<AppThemeManager.NavItem>();
            ArrayList<NavItem> navItemsLandingLocal = new ArrayList<NavItem>();
            
            for (Map<?,?> dataMap : navBarData) {
                NavItem item = NavItem.generateNavItem(theme, dataMap, navBarMapLocal);
                if (item == null) {
                    continue;
                }
                
                // Each root item lands in exactly one of the locked or normal lists, according to
                // its lock flag.
                if (item.lock) {
                    lockedNavBarLocal.add(item);
                } else {
                    normalNavBarLocal.add(item);
                }
                
                if (item.landing) {
                    navItemsLandingLocal.add(item);
                }
                
                // Landing items are collected from the roots and their direct sub-items only;
                // deeper levels are not scanned.
                if (item.subSection != null) {
                    for (NavItem subItem : item.subSection) {
                        if (subItem.landing) {
                            navItemsLandingLocal.add(subItem);
                        }
                    }
                }
                
                navBarRootItemsLocal.add(item);
                navBarMapLocal.put(item.navItemId, item);
            }

            // The five nav fields are replaced together while holding the same lock as
            // findNavItemByTypeId, so that lookup never mixes old and new lists.
            synchronized (this) {
                navBarRootItems = navBarRootItemsLocal;
                navBarMap = navBarMapLocal;
                lockedNavBar = lockedNavBarLocal;
                normalNavBar = normalNavBarLocal;
                navItemsLanding = navItemsLandingLocal;
            }
        }
        
        ArrayList<Map<?, ?>> entities = (ArrayList<Map<?, ?>>) theme.get("sub_entities");
        if (entities != null) {
            ArrayList<SubEntity> subEntitiesLocal = new ArrayList<SubEntity>();
            for (Map<?, ?> e : entities) {
                // "active" and "media_id" are unboxed from Long, so each entry must carry both. An
                // active value of 0 or below skips the entry.
                long active = (Long) e.get("active");
                if (active <= 0) {
                    continue;
                }
                
                SubEntity subEntity = new SubEntity();
                subEntity.message = (String) e.get("message");
                subEntity.title = (String) e.get("title");
                subEntity.name = (String) e.get("name");
                subEntity.type = (String) e.get("type");
                subEntity.mediaId = (Long) e.get("media_id");
                if (e.get("image") instanceof Map) {
                    Map<?, ?> image = (Map<?, ?>) e.get("image");
                    if (image != null) {
                        subEntity.imageUrl = extractURL(image);
                        if (!TextUtils.isEmpty(subEntity.imageUrl)) {
                            CacheManager.getInstance().cacheURL(subEntity.imageUrl, DownloadQueue.IMAGE_URL_KIND);
                        }
                    }
                }
                
                if (e.get("signature") instanceof Map) {
                    Map<?, ?> signature = (Map<?, ?>) e.get("signature");
                    if (signature != null) {
                        subEntity.signatureUrl = extractURL(signature);
                        if (!TextUtils.isEmpty(subEntity.signatureUrl)) {
                            CacheManager.getInstance().cacheURL(subEntity.signatureUrl, DownloadQueue.IMAGE_URL_KIND);
                        }
                    }
                }

                subEntitiesLocal.add(subEntity);
            }
            
            subEntities = subEntitiesLocal;
        }
        
        /**
         * Processing single/multiple nav buttons
         */
        Object navButtons = theme.get("nav_buttons");
        // nav_buttons may be a map, where only the values are used in the map's iteration order,
        // or a list of maps. Any other form leaves the list empty.
        ArrayList<NavButtonEntry> navButtonEntriesLocal = new ArrayList<AppThemeManager.NavButtonEntry>();
        if (navButtons instanceof Map) {
            Map<?, ?> navButtonsMap = (Map<?, ?>) navButtons;
            for (Object key : navButtonsMap.keySet()) {
                Map<?, ?> additionalData = (Map<?, ?>) navButtonsMap.get(key);
                
                NavButtonEntry entry = createNavButtonEntry(additionalData);
                if (entry != null) {
                    navButtonEntriesLocal.add(entry);
                }
            }
        } else if (navButtons instanceof ArrayList) {
            ArrayList<Map<?, ?>> navButtonsList = (ArrayList<Map<?, ?>>) navButtons;
            for (Map<?, ?> additionalData : navButtonsList) {
                NavButtonEntry entry = createNavButtonEntry(additionalData);
                if (entry != null) {
                    navButtonEntriesLocal.add(entry);
                }
            }
        }
        
        navButtonEntries = navButtonEntriesLocal;
        
        // Reads the current aboutUsEntry, which can come from an earlier theme when this one has
        // no about_us. Without a worship_hours list, hourEntries keeps its previous value.
        if (aboutUsEntry != null) {
            if (aboutUsEntry.customData != null) {
                ArrayList<Map<?,?>> hours = (ArrayList<Map<?,?>>) aboutUsEntry.customData.get("worship_hours");
                if (hours != null) {
                    ArrayList<WorshipHourEntry> hourEntriesLocal = new ArrayList<WorshipHourEntry>();
                    for (Map<?,?> hourMap : hours) {
                        WorshipHourEntry hourEntry = new WorshipHourEntry();
                        hourEntry.hour = (String) hourMap.get("hour");
                        hourEntry.day = (String) hourMap.get("day");
                        
                        if (hourEntry.hour == null || hourEntry.day == null) {
                            continue;
                        }
                        
                        hourEntriesLocal.add(hourEntry);
                    }
                    
                    hourEntries = hourEntriesLocal;
                }
            }
        }
        
        // The title is written onto the current aboutUsEntry. Missing "items" gives an empty
        // document list. Items are added without checking for missing values.
        Map<?, ?> documents = (Map<?, ?>) theme.get("documents");
        if (documents != null) {
            aboutUsEntry.documentsSectionTitle = (String) documents.get("title");
            
            ArrayList<ChurchDocumentEntry> documentEntriesLocal = new ArrayList<ChurchDocumentEntry>();
            ArrayList<Map<?,?>> itemsList = (ArrayList<Map<?,?>>) documents.get("items");
            if (itemsList != null) {
                for (Map<?,?> itemMap : itemsList) {
                    ChurchDocumentEntry entry = new ChurchDocumentEntry();
                    entry.title = (String) itemMap.get("title");
                    entry.url = (String) itemMap.get("url");
                    entry.contentType = (String)itemMap.get("content_type");
                    documentEntriesLocal.add(entry);
                }
            }
            
            documentEntries = documentEntriesLocal;
        }
        
        // Entries without "type" are skipped. An unknown type becomes
        // SOCIALMEDIA_TYPEID_UNDEFINED. "icon" is optional and stays null when absent.
        ArrayList<SocialMediaItem> socialMediaList = new ArrayList<AppThemeManager.SocialMediaItem>();
        Object socialMediaListObj = theme.get("socialmedia");
        if (socialMediaListObj instanceof ArrayList) {
            ArrayList<Map<?,?>> socialMediaArray = (ArrayList<Map<?,?>>) socialMediaListObj;
            for (Map<?,?> socialMediaMap : socialMediaArray) {
                Object typeObj = socialMediaMap.get("type");
                if (typeObj == null) {
                    continue;
                }
                
                Integer typeId = SOCIALMEDIATYPE_TO_ID.get(typeObj.toString());
                if (typeId == null) {
                    typeId = SOCIALMEDIA_TYPEID_UNDEFINED;
                }
                
                SocialMediaItem item = new SocialMediaItem();
                item.typeId = typeId;
                item.name = (String) socialMediaMap.get("name");
                item.url = (String) socialMediaMap.get("url");
                item.icon_url = socialMediaMap.containsKey("icon") ? (String)socialMediaMap.get("icon") : null;
                socialMediaList.add(item);
            }
        }
        
        socialMediaItems = socialMediaList;

        // Every code that can build a Locale is kept. The Locale constructor accepts any non-null
        // string and throws NullPointerException for null, so a null element is the case the catch
        // skips.
        @SuppressWarnings("unchecked")
        Object browserLanguagesObject = theme.get("lang");
        HashSet<String> validLanguages = new HashSet<String>();
        if (browserLanguagesObject instanceof ArrayList) {
            ArrayList<String> langCodes = (ArrayList<String>) browserLanguagesObject;
            for (String langCode : langCodes) {
                try {
                    Locale l = new Locale(langCode);
                    Logger.log(TAG, "Checked locale: " + l);
                    validLanguages.add(langCode);
                } catch (Throwable th) {
                    th.printStackTrace();
                    Logger.log(TAG, "Processing " + langCode, th);
                    continue;
                }
            }
        }
        
        // The language set is stored in PersistentConfiguration and in the field. A theme without
        // "lang" leaves both empty.
        PersistentConfiguration.getInstance().setAppThemeLanguages(validLanguages);
        languages = validLanguages;
    }

    public boolean containsSingleEntityOfType(String type) {
        ArrayList<SubEntity> entities = getSubEntitiesByType(type);
        // True for zero or one entity of the given type. For example, with no "pastor" entries,
        // containsSingleEntityOfType("pastor") returns true.
        return entities == null || entities.size() <= 1;
    }

    /**
     * Returns a new list of matches in theme order, and never returns null. type must not be null
     * because equals is called on it.
     */
    public ArrayList<SubEntity> getSubEntitiesByType(String type) {
        ArrayList<SubEntity> subEntitiesByTypeLocal = new ArrayList<SubEntity>();
        if (subEntities == null || subEntities.isEmpty()) {
            return subEntitiesByTypeLocal;
        }

        for (SubEntity e : subEntities) {
            if (type.equals(e.type)) {
                subEntitiesByTypeLocal.add(e);
            }
        }

        return subEntitiesByTypeLocal;
    }

    /**
     * position counts only entities of the given type, starting at 0. For [choir, pastor, pastor],
     * ("pastor", 1) returns the third element. A negative or too-large position returns null.
     */
    public SubEntity getSubEntityByTypeAndPosition(String type, int position) {
        if (subEntities == null || subEntities.isEmpty()) {
            return null;
        }

        int k = -1;
        for (SubEntity e : subEntities) {
            if (type.equals(e.type)) {
                k++;
                if (k == position) {
                    return e;
                }
            }
        }

        return null;
    }
    
    /**
     * Checks the roots in order, and for a root that does not match, its direct sub-items,
     * returning the first hit. Items deeper than one level are not searched.
     */
    public synchronized NavItem findNavItemByTypeId(int typeId) {
        for (NavItem nItem : navBarRootItems) {
            if (nItem.typeId == typeId) {
                return nItem;
            } else if (nItem.subSection != null) {
                for (NavItem sItem : nItem.subSection) {
                    if (sItem.typeId == typeId) {
                        return sItem;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Overwrites the saved file with the raw theme map. I/O failures are only printed, so
     * loadAppTheme still reports success and the previous file may remain.
     */
    private synchronized void serializeAppTheme(Map<?, ?> appTheme) {
        try {
            FileOutputStream fileOutputStream = mContext.openFileOutput(APPTHEME_SERIALIZED_FILE_NAME, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(appTheme);
                // Closing the object stream flushes its buffered bytes to the file. The finally
                // block then closes the file stream quietly as well.
                objectOutputStream.close();
            } finally {
                Utils.closeQuietly(fileOutputStream);
            }
            
            Logger.log(TAG, "deserializeAppTheme: file serialized");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }
    
    /**
     * Returns true only after a non-null map has been read and processed. A missing file is
     * logged. Other read failures, and any other exception such as a stored object that is not a
     * map, all give false.
     */
    private synchronized boolean deserializeAppTheme() {
        try {
            FileInputStream fileInputStream = mContext.openFileInput(APPTHEME_SERIALIZED_FILE_NAME);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                Map<?, ?> theme = (Map<?, ?>) objectInputStream.readObject();
                
                if (theme == null) {
                    return false;
                }
                
                processThemeData(theme);
                Logger.log(TAG, "deserializeAppTheme: serialized file processed");
                objectInputStream.close();
                return true;
            } finally {
                Utils.closeQuietly(fileInputStream);
            }
        } catch (FileNotFoundException e1) {
            Logger.log(TAG, "deserializeAppTheme: file not found");
        } catch (StreamCorruptedException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } catch (ClassNotFoundException e4) {
            e4.printStackTrace();
        } catch (Exception e5) {
            
        }
        
        return false;
    }
    
    /**
     * Deletes only the saved file and leaves the parsed theme in memory unchanged. A later
     * initialize() finds no file and leaves init false.
     */
    public synchronized void removeSerializedAppTheme() {
        try {
            boolean done = mContext.deleteFile(APPTHEME_SERIALIZED_FILE_NAME);
            if (done) {
                Logger.log(TAG, "removeSerializedAppTheme: serialized file was deleted");
            } else {
                Logger.log(TAG, "removeSerializedAppTheme: serialized file was not deleted - absent?");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Clears only the singleton reference, so the next getInstance builds a new instance that
     * reads the saved file again. A running task is not cancelled here.
     */
    public synchronized void close() {
        mInstance = null;
    }
    
    /**
     * cancel(true) is called only on a running task. A task in any other state is just dropped.
     * The reference is cleared in every case.
     */
    public void cancelTask() {
        if (runningTask != null) {
            if (runningTask.getStatus() == AsyncTask.Status.RUNNING) {
                runningTask.cancel(true);
            }
        }
        
        runningTask = null;
    }

    /**
     * Creates a new task when there is none or the last one finished or was cancelled, because an
     * AsyncTask can run only once. A call made while a task is running does nothing, so only one
     * load runs at a time.
     */
    public void loadAppThemeAsync() {
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled()) {
            runningTask = new AppThemeAsyncTask();
        }

        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.execute(new Void[0]);
        }
    }
    
    /**
     * Broadcasts MESSAGE_APPTHEME_NAV_REBUILT. No method of this class calls it.
     */
    public void onNavEntriesRebuilt() {
        sendMsg(AppThemeMessages.MESSAGE_APPTHEME_NAV_REBUILT);
    }
}
