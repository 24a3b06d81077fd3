package com.elveto.playanywhere_backend_v3.managers.social;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.BaseManager;
import com.elveto.playanywhere_backend_v3.managers.ShareManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.twitter.TwitterShareDialogFragment;
import com.elveto.playanywhere_backend_v3.twitter.WebDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Singleton that runs the Twitter OAuth login through twitter4j, keeps the login state and posts
 * status updates with the stored access token.
 */
public class TwitterManager extends BaseManager{

    /**
     * TwitterManager instance for singleton pattern
     * */

    private static volatile TwitterManager mInstance = null;
    /**
     * Handler attached to this manager
     * */
    private Handler mManagerHandler;

    /**
     * These are static and shared between loginToTwitter and onResult. onResult uses the client
     * and request token left by the last loginToTwitter call, so it must come after that call.
     */
    private static RequestToken requestToken = null;
    private static Twitter twitter = null;
    private String consumerKey = null;
    private String consumerSecret = null;
    private String callbackUrl = null;
    public  static final int WEBVIEW_REQUEST_CODE = 100;
    public  static final String WEBVIEW_EXTRA_URL = "url";
    private String oAuthVerifier = null;
    private boolean isLoggedIn = false;
    private boolean twitterSetup = false;
    private TwitterShareDialogFragment sdf;


    /**
     * List of all the pairs (Integer, String) for messages filtering
     */
    public static final Pair<?, ?>[] MESSAGES = {TwitterMessages.MESSAGE_TWITTER_LOGIN_SUCCESS,
            TwitterMessages.MESSAGE_TWITTER_LOGIN_CANCELED, TwitterMessages.MESSAGE_TWITTER_LOGIN_FAILED};

    public static final class TwitterRequests{


    }

    /**
     * A set of actions that Twitter Manager can broadcast.
     * New action must be added to MESSAGE array.
     * */
    public static final class TwitterMessages{
        /**
         * Event that Twitter login completed successfully.
         */
        public static final Pair<Integer, String> MESSAGE_TWITTER_LOGIN_SUCCESS = new Pair<Integer, String>(1, "MESSAGE_TWITTER_LOGIN_SUCCESS");
        /**
         * Event that the user closed Twitter's login page or turned the access down.
         */
        public static final Pair<Integer, String> MESSAGE_TWITTER_LOGIN_CANCELED = new Pair<Integer, String>(2, "MESSAGE_TWITTER_LOGIN_CANCELED");
        /**
         * Event that Twitter login failed.
         */
        public static final Pair<Integer, String> MESSAGE_TWITTER_LOGIN_FAILED = new Pair<Integer, String>(3, "MESSAGE_TWITTER_LOGIN_FAILED");
    }

    /**
     * Retrieves TwitterManager singleton instance.
     *
     * @return TwitterManager
     */
    public static TwitterManager getInstance() {

        // The configuration is read only once, when the first instance is created.
        if (mInstance == null) {
            synchronized (TwitterManager.class) {
                if (mInstance == null) {
                    TwitterManager instance = new TwitterManager();
                    instance.initTwitterConfigs();
                    mInstance = instance;
                }
            }
        }

        return mInstance;
    }

    /**
     * Adds the Twitter Manager message actions to the intent filter
     *
     * @param intentFilter IntentFilter received from activity
     * @return intentFilter
     */
    public IntentFilter updateIntentFilter(IntentFilter intentFilter){

        // A null filter is replaced with a new one, so the caller always gets a filter back.
        if (intentFilter == null)
            intentFilter = new IntentFilter();

        // Each entry's second element is cast to String and added as an action. This is why every
        // new message must be listed in MESSAGES.
        for ( Pair<?, ?> p : TwitterManager.MESSAGES )
            intentFilter.addAction( (String) p.second );

        return intentFilter;
    }

    /**
     * Sets the Handler.
     *
     * @param h Handler to attach to Manager
     */
    public void setHandler( Handler h ){
        mManagerHandler = h;
    }


    public boolean isTwitterSetup() {
        return twitterSetup;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Key, secret, callback and verifier come from string resources through the global context.
     * twitterSetup is true only when both key and secret are non-empty; otherwise a toast is
     * shown. isLoggedIn starts from the persisted flag.
     */
    private void initTwitterConfigs() {
        mContext = Configuration.GLOBALCONTEXT;
        consumerKey = mContext.getString(R.string.twitter_consumer_key);
        consumerSecret = mContext.getString(R.string.twitter_consumer_secret);
        callbackUrl = mContext.getString(R.string.twitter_callback);
        oAuthVerifier = mContext.getString(R.string.twitter_oauth_verifier);


        isLoggedIn = PersistentConfiguration.getInstance().isTwitterLoggedIn();


        if( TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret) ) {

            ToastManager.getInstance().displayToastMessage("Twitter key and secret not configured");

        } else {

            twitterSetup = true;

        }

    }

    
    /**
     * Only the in-memory flag is cleared. Persisted tokens and login status are left as they are.
     */
    public void onSignout() {
        isLoggedIn = false;
    }

    /**
     * The request-token call is network I/O, so it runs on a background thread. The authentication
     * URL is then opened on the UI thread of the given activity. On TwitterException the trace is
     * printed, no dialog opens and the login's failure is sent.
     */
    public void loginToTwitter(final Activity que, Class<?> cls) {

        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(consumerKey);
        builder.setOAuthConsumerSecret(consumerSecret);

        twitter4j.conf.Configuration configuration = builder.build();

        twitter = new TwitterFactory(configuration).getInstance();

        new Thread( new Runnable(){

            @Override
            public void run(){
                try{

                    requestToken = twitter.getOAuthRequestToken(callbackUrl);

                    que.runOnUiThread(new Runnable(){
                        public void run(){ WebDialog.openUrl(requestToken.getAuthenticationURL(), que); }
                    });

                }catch(TwitterException je){je.printStackTrace(); sendMsg(TwitterMessages.MESSAGE_TWITTER_LOGIN_FAILED);}
            }
        }).start();



    }

    /**
     * Trades the verifier for an access token on a background thread. On any exception nothing is
     * saved and the login's failure is sent.
     */
    public void onResult(final String verifier){

        new Thread(new Runnable(){

            @Override
            public void run()
            {
                try{

                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

                    saveTwitterInfo(accessToken);

                }catch(Exception ee){ee.printStackTrace(); sendMsg(TwitterMessages.MESSAGE_TWITTER_LOGIN_FAILED);}
            }
        }).start();    	
    }


    public TwitterShareDialogFragment getTwitterFragment(){
        return sdf;
    }


    /**
     * The dialog is kept in sdf so getTwitterFragment returns the last one shown. Nothing is shown
     * if newInstance returns null.
     */
    public void displayTwitterDialog(FragmentActivity fa, String link, String mediaUrl, String mediaFilename, String title){

        sdf = TwitterShareDialogFragment.newInstance(link, mediaUrl, mediaFilename, title);
        if (sdf == null) return;

        // Display dialog
        sdf.show(fa.getSupportFragmentManager(), "TwitterShareDialogFragment");
    }



    public String getUserProfileUrl(){
        return PersistentConfiguration.getInstance().getTwitterProfileURL();
    }

    public String getUserName(){
        return PersistentConfiguration.getInstance().getTwitterName();
    }

    public String getUserScreenName(){
        return PersistentConfiguration.getInstance().getTwitterScreenName();
    }


    /**
     * A new client is built from the stored token and secret on every call, separate from the
     * static login client. mediaPath is used as both the media name and the URL to read. If the
     * media fails to load, the status is posted without it. Only a TwitterException makes this
     * return false.
     */
    public boolean postToTwitter(String status, String mediaPath) {

        boolean isUploaded = true;
        InputStream mediaStream = null;

        try {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(consumerKey);
            builder.setOAuthConsumerSecret(consumerSecret);

            // Access Token
            String access_token = PersistentConfiguration.getInstance().getTwitterOAuthToken();
            // Access Token Secret
            String access_token_secret = PersistentConfiguration.getInstance().getTwitterOAuthSecret();

            AccessToken accessToken = new AccessToken(access_token,access_token_secret);
             Twitter twitter= new TwitterFactory(builder.build()).getInstance(accessToken);

            StatusUpdate update = new StatusUpdate(status);

            //Set media if it is not empty
            if (!TextUtils.isEmpty(mediaPath)) {
                try {
                    URL url = new URL(mediaPath);
                    mediaStream = url.openStream();
                    update.setMedia(mediaPath, mediaStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Status response = twitter.updateStatus(update);

            Log.d("Status", response.getText());

        } catch (TwitterException e) {
            isUploaded = false;

            Log.d("Failed to post!", e.getMessage());

        } finally {
            if (mediaStream != null) {
                try { mediaStream.close(); } catch (IOException ignored) {}
            }
        }
        return isUploaded;
    }


    /**
     * Runs on onResult's background thread. If showUser fails, nothing is stored and the login's
     * failure is sent. The login status is set true only after the name, URL and tokens are saved,
     * and the success message goes out last.
     */
    private void saveTwitterInfo(AccessToken accessToken) {

        long userID = accessToken.getUserId();

        User user;

        try {
            user = twitter.showUser(userID);

            PersistentConfiguration.getInstance().setTwitterName(user.getName());
            PersistentConfiguration.getInstance().setTwitterScreenName(user.getScreenName());
            PersistentConfiguration.getInstance().setTwitterProfileURL(user.getMiniProfileImageURL());
            PersistentConfiguration.getInstance().setTwitterOAuthToken(accessToken.getToken());
            PersistentConfiguration.getInstance().setTwitterOAuthSecret(accessToken.getTokenSecret());
            PersistentConfiguration.getInstance().setTwitterLoginStatus(true);

            isLoggedIn = true;

            sendMsg(TwitterMessages.MESSAGE_TWITTER_LOGIN_SUCCESS);

        } catch (TwitterException e) {
            e.printStackTrace();
            sendMsg(TwitterMessages.MESSAGE_TWITTER_LOGIN_FAILED);
        }
    }

    /**
     * Called when the user leaves Twitter's login page without logging in.
     */
    public void onLoginCanceled() {
        sendMsg(TwitterMessages.MESSAGE_TWITTER_LOGIN_CANCELED);
    }


    /**
     * mManagerHandler must have been set through setHandler before any of these three are called.
     */
    public void onShareCanceled(String packageName){
        mManagerHandler.sendMessage(msgCreator(packageName, ShareManager.ShareRequests.ACTION_SHARE_REPORT_CANCELED));
    }

    public void onShareFailed(String packageName){
        mManagerHandler.sendMessage(msgCreator(packageName, ShareManager.ShareRequests.ACTION_SHARE_REPORT_FAILED));
    }

    public void onShareSuccess(String packageName){
        mManagerHandler.sendMessage(msgCreator(packageName, ShareManager.ShareRequests.ACTION_SHARE_REPORT_SUCCESS));
    }
    
}
