/*
 * Shares the app, a campaign or a media item to Facebook, Twitter, email or SMS through a server
 * Share Create call, then passes the returned share data to the matching social manager.
 * shareAsync runs one ShareAsyncTask at a time. The task shows a progress dialog, sends the
 * request in the background, checks the response code, and opens the Twitter, email or SMS share
 * on the UI thread. Outcomes travel as messages whose first value serves both as Message.what and
 * as the MESSAGES index plus one. ManagerHandler runs on its own background thread, reports share
 * status back to the server and forwards every message through sendMsg.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.Album;
import com.elveto.playanywhere_backend_v3.dao.Artist;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.dao.MediaKinds;
import com.elveto.playanywhere_backend_v3.dao.Playlist;
import com.elveto.playanywhere_backend_v3.dao.Track;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.comm.MediaShareManager;
import com.elveto.playanywhere_backend_v3.managers.comm.ShareRequest;
import com.elveto.playanywhere_backend_v3.managers.social.EmailManager;
import com.elveto.playanywhere_backend_v3.managers.social.SmsManager;
import com.elveto.playanywhere_backend_v3.managers.social.TwitterManager;

import java.util.HashMap;
import java.util.Map;

public class ShareManager extends BaseManager {
    private static final String TAG = "ShareManager";
    private static volatile ShareManager mInstance;

    public static final int FACEBOOK_TYPE = 0;
    public static final int TWITTER_TYPE = 1;
    public static final int EMAIL_TYPE = 2;
    public static final int SMS_TYPE = 3;

    private static final String TRACK_KIND = "track";
    private static final String PLAYLIST_KIND = "playlist";
    private static final String ARTIST_KIND = "artist";
    private static final String ALBUM_KIND = "album";
    private static final String FILM_KIND = "film";

    /**
     * processResponse treats this response code as a request for a Facebook login, not as a plain
     * failure.
     */
    private static final String AUTHENTICATION_ERROR_506 = "506";

    PersistentConfiguration mPersistentConfiguration;

    /**
     * The order must match the first values of the pairs, 1 to 8, because handleMessage looks up a
     * message at what minus INDEX_OFFSET.
     */
    public static final Pair<?, ?>[] MESSAGES = {ShareRequests.ACTION_FACEBOOK_LOGIN, ShareRequests.ACTION_SHARE_REQUEST,
            ShareRequests.ACTION_SHARE_REPORT_SUCCESS, ShareRequests.ACTION_SHARE_REPORT_FAILED, ShareRequests.ACTION_SHARE_REPORT_CANCELED,
            ShareMessages.ACTION_FACEBOOK_LOGIN_CALLBACK_REQUEST, ShareMessages.MESSAGE_SHARE_REQUEST_SUCCESS,
            ShareMessages.MESSAGE_SHARE_REQUEST_FAILED};

    /**
     * Converts a one-based message id into a MESSAGES index; for example, what 4
     * (ACTION_SHARE_REPORT_FAILED) reads MESSAGES[3].
     */
    private static final int INDEX_OFFSET = 1;

    public static ShareManager getInstance() {
        if (mInstance == null) {
            synchronized (ShareManager.class) {
                if (mInstance == null) {
                    ShareManager instance = new ShareManager();
                    instance.initialize();
                    mInstance = instance;

                }
            }
        }
        return mInstance;
    }

    /**
     * Throws IllegalStateException without a global context, which leaves mInstance unset, so a
     * later getInstance tries again. The handler runs on a started background HandlerThread and is
     * passed to the Twitter, SMS and email managers. Messages posted to it are therefore handled
     * off the UI thread, including the web-service call in internalReportShare.
     */
    private void initialize() {
        Log.i(TAG, "initialize");
        Context globalcontext = Configuration.GLOBALCONTEXT;
        if (globalcontext == null) {
            throw new IllegalStateException();
        }
        mContext = globalcontext;
        mPersistentConfiguration = PersistentConfiguration.getInstance();

        HandlerThread handlerThread = new HandlerThread("SharingHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        mManagerHandler = new ManagerHandler(handlerThread.getLooper());

        TwitterManager.getInstance().setHandler(mManagerHandler);
        SmsManager.getInstance().setHandler(mManagerHandler);
        EmailManager.getInstance().setHandler(mManagerHandler);
    }

    private ManagerHandler mManagerHandler;

    /**
     * Dispatches by message id. The three report ids send the request id in msg.obj to the server
     * with a status, and the failure id shows a toast. Every message, whatever its id, is then
     * forwarded through sendMsg with its arg1 and obj. An id outside 1 to 8 throws
     * ArrayIndexOutOfBoundsException at the log line.
     */
    private class ManagerHandler extends Handler {
        public ManagerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "Handler what - " + MESSAGES[msg.what - INDEX_OFFSET].second);

            if (msg.what == ShareRequests.ACTION_SHARE_REQUEST.first) {
                // share requests are only forwarded below
            } else if (msg.what == ShareRequests.ACTION_SHARE_REPORT_SUCCESS.first) {
                internalReportShare((String) msg.obj, STATUS_COMPLETED);
            } else if (msg.what == ShareRequests.ACTION_SHARE_REPORT_FAILED.first) {
                internalReportShare((String) msg.obj, STATUS_FAILED);
            } else if (msg.what == ShareRequests.ACTION_SHARE_REPORT_CANCELED.first) {
                internalReportShare((String) msg.obj, STATUS_CANCELED);
            } else if (msg.what == ShareMessages.MESSAGE_SHARE_REQUEST_FAILED.first) {
                ToastManager.getInstance().displayShortToastMessage(R.string.item_shared_failed);
            }

            sendMsg(MESSAGES[msg.what - INDEX_OFFSET], msg.arg1, msg.obj);
        }
    }

    /**
     * Status values sent with MediaShare UpdateStatus.
     */
    private static final int STATUS_COMPLETED = 0;
    private static final int STATUS_CANCELED = 1;
    private static final int STATUS_FAILED = 2;

    private void internalReportShare(String requestId, int status) {
        new MediaShareManager(requestId, status).webServiceCallExecution("MediaShare", "UpdateStatus", "jsonrpc");
    }

    /**
     * Checks the types in order and returns the first match. A MediaItem that matched none of the
     * earlier types becomes film only for MEDIA_KINDID_FILM and track otherwise. Any other type
     * yields null, which internalShareItem turns into a failure.
     */
    private String itemableToKindTranslation(Itemable item) {
        if (item instanceof Track) {
            return TRACK_KIND;
        } else if (item instanceof Playlist) {
            return PLAYLIST_KIND;
        } else if (item instanceof Artist) {
            return ARTIST_KIND;
        } else if (item instanceof Album) {
            return ALBUM_KIND;
        } else if (item instanceof MediaItem) {
            if (((MediaItem) item).getKindId() == MediaKinds.MEDIA_KINDID_FILM) {
                return FILM_KIND;
            }
            return TRACK_KIND;
        }
        return null;
    }

    /**
     * An app share sends no parameters; an unknown share type posts a failure and returns null
     * before any request is made.
     */
    private Map<?, ?> internalShareApp(int shareType, boolean isFacebookLoginCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        String recipient = typeToRecipient(shareType);
        if (TextUtils.isEmpty(recipient)) {
            mManagerHandler.sendMessage(msgCreator(shareType, ShareMessages.MESSAGE_SHARE_REQUEST_FAILED));
            return null;
        }
        ShareRequest shareRequest = new ShareRequest("app", params, recipient);

        Map<?, ?> mapResult = shareRequest.webServiceCallExecution("Share", "Create", "jsonrpc");
        return processResponse(mapResult, isFacebookLoginCallback, null);
    }

    /**
     * A null response posts a failure and returns null. Code 506 asks for a Facebook login,
     * attaching callbackData only when isFacebookLoginCallback is true and the data is present;
     * ShareAsyncTask always passes false, so its requests take the bare branch. Any other non-200
     * code posts a failure, and 200 posts success. In all three non-null cases the response is
     * returned, so the caller checks the code itself.
     */
    private Map<?, ?> processResponse(Map<?, ?> response, boolean isFacebookLoginCallback, Object callbackData) {
        if (response == null) {
            mManagerHandler.sendEmptyMessage(ShareMessages.MESSAGE_SHARE_REQUEST_FAILED.first);
            return null;
        }
        String code = response.get("code").toString();
        if (code.equals(AUTHENTICATION_ERROR_506)) {
            if (isFacebookLoginCallback && callbackData != null) {
                sendMsg(ShareMessages.ACTION_FACEBOOK_LOGIN_CALLBACK_REQUEST, 0, callbackData);
            } else {
                sendMsg(ShareMessages.ACTION_FACEBOOK_LOGIN_CALLBACK_REQUEST);
            }
            return response;
        }
        if (!code.equalsIgnoreCase("200")) {
            mManagerHandler.sendEmptyMessage(ShareMessages.MESSAGE_SHARE_REQUEST_FAILED.first);
            return response;
        }

        mManagerHandler.sendEmptyMessage(ShareMessages.MESSAGE_SHARE_REQUEST_SUCCESS.first);
        return response;
    }

    /**
     * A campaign share sends campaign_id and uses the campaign id as the login callback data.
     */
    private Map<?, ?> internalShareCampaign(int shareType, String campaignId, boolean isFacebookLoginCallback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("campaign_id", campaignId);
        String recipient = typeToRecipient(shareType);
        if (TextUtils.isEmpty(recipient)) {
            mManagerHandler.sendMessage(msgCreator(shareType, ShareMessages.MESSAGE_SHARE_REQUEST_FAILED));
            return null;
        }
        ShareRequest shareRequest = new ShareRequest("campaign", params, recipient);

        Map<?, ?> mapResult = shareRequest.webServiceCallExecution("Share", "Create", "jsonrpc");
        return processResponse(mapResult, isFacebookLoginCallback, campaignId);
    }

    /**
     * A null item or an unmapped kind posts a failure and returns null.
     */
    private Map<?, ?> internalShareItem(int shareType, Itemable sharedItemable, boolean isFacebookLoginCallback) {
        if (sharedItemable == null) {
            mManagerHandler.sendMessage(msgCreator(shareType, ShareMessages.MESSAGE_SHARE_REQUEST_FAILED));
            return null;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // media_id carries the primary id of the item as a string; TrackDisplay items also send
        // album_id.
        String mediaId = String.valueOf(sharedItemable.getPrimaryId());
        params.put("media_id", mediaId);

        String mediaKind = itemableToKindTranslation(sharedItemable);
        if (mediaKind == null) {
            mManagerHandler.sendMessage(msgCreator(shareType, ShareMessages.MESSAGE_SHARE_REQUEST_FAILED));
            return null;
        }

        params.put("media_kind", mediaKind);

        if (sharedItemable instanceof TrackDisplay) {
            params.put("album_id", String.valueOf(((TrackDisplay) sharedItemable).getAlbumId()));
        }

        String recipient = typeToRecipient(shareType);
        if (TextUtils.isEmpty(recipient)) {
            mManagerHandler.sendMessage(msgCreator(shareType, ShareMessages.MESSAGE_SHARE_REQUEST_FAILED));
            return null;
        }
        ShareRequest shareRequest = new ShareRequest("media", params, recipient);

        Map<?, ?> mapResult = shareRequest.webServiceCallExecution("Share", "Create", "jsonrpc");
        return processResponse(mapResult, isFacebookLoginCallback, sharedItemable);
    }

    /**
     * The single share task: shareAsync reuses or replaces it, and cancelTask clears it.
     */
    private AsyncTask<Void, ?, ?> runningTask;

    /**
     * The constructor sets the fields before execution. onPreExecute and onPostExecute run on the
     * UI thread and doInBackground on a worker thread.
     */
    private class ShareAsyncTask extends AsyncTask<Void, Void, Map<?, ?>> {
        FragmentActivity activity;
        Object share;
        int type;
        ProgressDialog dialog;

        public ShareAsyncTask(int shareType, FragmentActivity activity, Object share) {
            this.activity = activity;
            this.share = share;
            this.type = shareType;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setMessage(activity.getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected Map<?, ?> doInBackground(Void... params) {
            Map<?, ?> response;
            if (share instanceof Itemable) {
                response = internalShareItem(type, (Itemable) share, false);
            } else if (share instanceof String) {
                response = internalShareCampaign(type, (String) share, false);
            } else {
                response = internalShareApp(type, false);
            }

            if (response == null) {
                return null;
            }

            // Any non-200 code, including 506, ends here. processResponse
            // has already posted its own message for that code.
            String code = response.get("code").toString();
            if (!code.equalsIgnoreCase("200")) {
                return null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map<?, ?> response) {
            dialog.dismiss();
            if (response == null) {
                return;
            }
            Map<?, ?> data = (Map<?, ?>) response.get("data");
            String requestCode = (String) data.get("request_code");
            if (data.containsKey("share_data")) {
                data = (Map<?, ?>) data.get("share_data");
            }
            if (data == null) {
                mManagerHandler.sendMessage(msgCreator(type, ShareMessages.MESSAGE_SHARE_REQUEST_FAILED));
                return;
            }
            String name = (String) data.get("name");
            String link = (String) data.get("link");
            String caption = (String) data.get("caption");
            String description = (String) data.get("description");
            String picture = (String) data.get("picture");
            String message = (String) data.get("message");
            String subject = (String) data.get("subject");

            // Twitter receives the message, picture, link and request code; email receives the
            // subject and message; SMS receives only the message.
            switch (type) {
                case FACEBOOK_TYPE:
                    break;
                case TWITTER_TYPE:
                    TwitterManager.getInstance().displayTwitterDialog(activity, message, picture, link, requestCode);
                    break;
                case EMAIL_TYPE:
                    EmailManager.getInstance().share(activity, subject, message);
                    break;
                case SMS_TYPE:
                    SmsManager.getInstance().share(activity, message);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * A null activity returns at once, because the progress dialog needs one. A new task is built
     * only when none exists or the last one has finished or was cancelled. If a task is still
     * running, it is left alone and this request, with its type, activity and object, is dropped.
     */
    public void shareAsync(int shareType, FragmentActivity activity, Object sharedObj) {
        if (activity == null) {
            return;
        }
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled()) {
            runningTask = new ShareAsyncTask(shareType, activity, sharedObj);
        }
        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.execute();
        }
    }

    /**
     * cancel(true) may interrupt the background thread; the reference is cleared either way, so
     * the next shareAsync builds a new task.
     */
    public void cancelTask() {
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
            runningTask.cancel(true);
        }
        runningTask = null;
    }

    /**
     * Maps the type constants 0 to 3 to recipient names; other values give null, which each share
     * method turns into a failure.
     */
    private String typeToRecipient(int shareType) {
        switch (shareType) {
            case FACEBOOK_TYPE:
                return "facebook";
            case TWITTER_TYPE:
                return "twitter";
            case EMAIL_TYPE:
                return "email";
            case SMS_TYPE:
                return "sms";
            default:
                return null;
        }
    }

    /**
     * Ids 1 to 5; together with ShareMessages they form the continuous range 1 to 8 that MESSAGES
     * and INDEX_OFFSET depend on.
     */
    public static final class ShareRequests {
        public static final Pair<Integer, String> ACTION_FACEBOOK_LOGIN = new Pair<Integer, String>(1, "ACTION_FACEBOOK_LOGIN");
        public static final Pair<Integer, String> ACTION_SHARE_REQUEST = new Pair<Integer, String>(2, "ACTION_SHARE_REQUEST");
        public static final Pair<Integer, String> ACTION_SHARE_REPORT_SUCCESS = new Pair<Integer, String>(3, "ACTION_SHARE_REPORT_SUCCESS");
        public static final Pair<Integer, String> ACTION_SHARE_REPORT_FAILED = new Pair<Integer, String>(4, "ACTION_SHARE_REPORT_FAILED");
        public static final Pair<Integer, String> ACTION_SHARE_REPORT_CANCELED = new Pair<Integer, String>(5, "ACTION_SHARE_REPORT_CANCELED");
    }

    public static final class ShareMessages {
        public static final Pair<Integer, String> ACTION_FACEBOOK_LOGIN_CALLBACK_REQUEST = new Pair<Integer, String>(6, "ACTION_FACEBOOK_LOGIN_CALLBACK_REQUEST");
        public static final Pair<Integer, String> MESSAGE_SHARE_REQUEST_SUCCESS = new Pair<Integer, String>(7, "MESSAGE_SHARE_REQUEST_SUCCESS");
        public static final Pair<Integer, String> MESSAGE_SHARE_REQUEST_FAILED = new Pair<Integer, String>(8, "MESSAGE_SHARE_REQUEST_FAILED");
    }
}
