/*
 * Builds an AlertDialog around an EditText that is prefilled with the share text. Its buttons
 * depend on TwitterManager's login state at the moment the dialog is created. The share data lives
 * in the fragment's argument Bundle, so it survives re-creation and can be handed unchanged to a
 * replacement fragment after login. Results are reported to TwitterManager under the stored
 * request code; the success and failure reports of a post are made from a worker thread.
 */
package com.elveto.playanywhere_backend_v3.twitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.EditText;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.managers.social.TwitterManager;

/**
 * Lets the user edit and post the tweet of a share request. A user not logged in to Twitter is
 * offered the login first, and the same share comes back once it succeeds. The outcome is reported
 * under the request code through TwitterManager.
 */
public class TwitterShareDialogFragment extends DialogFragment {

    /**
     * These are the Bundle keys written by newInstance and read back in onCreateDialog. The login
     * path reuses the whole Bundle, so any key added here is carried along too.
     */
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_MEDIA_URL = "media_url";
    private static final String KEY_LINK = "link";
    private static final String KEY_REQUEST_CODE = "request_code";

    /**
     * The arguments come in the order ShareManager passes them: the share's message, picture URL,
     * link and request code.
     *
     * @return null when Twitter is not set up (no consumer key and secret)
     */
    public static TwitterShareDialogFragment newInstance(String message, String mediaUrl, String link, String requestCode) {
        // This is checked before any fragment exists, so the caller must handle null; in that case
        // no dialog is shown and no cancel is reported.
        if (!TwitterManager.getInstance().isTwitterSetup()) {
            return null;
        }
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_MEDIA_URL, mediaUrl);
        args.putString(KEY_LINK, link);
        args.putString(KEY_REQUEST_CODE, requestCode);
        TwitterShareDialogFragment fragment = new TwitterShareDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TwitterManager twitterManager = TwitterManager.getInstance();
        final String requestCode = getArguments().getString(KEY_REQUEST_CODE);
        final String mediaUrl = getArguments().getString(KEY_MEDIA_URL);
        String message = getArguments().getString(KEY_MESSAGE, "");
        String link = getArguments().getString(KEY_LINK);
        if (!TextUtils.isEmpty(link) && !message.contains(link)) {
            message = TextUtils.isEmpty(message) ? link : message + " " + link;
        }

        // The tweet's final text is read from this field only when the share button is pressed, so
        // the user's edits are what get posted.
        final EditText statusText = new EditText(getActivity());
        statusText.setText(message);

        // When logged in, the title is "@" plus the screen name; otherwise it is the generic share
        // string.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(twitterManager.isLoggedIn() ? "@" + twitterManager.getUserScreenName() : getString(R.string.share_twitter))
                .setView(statusText)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        twitterManager.onShareCanceled(requestCode);
                    }
                });
        // The login state is read once, while the dialog is built. A dialog created before login
        // keeps its login button even if a login completes elsewhere.
        if (twitterManager.isLoggedIn()) {
            builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is read on the main thread, before the worker thread starts.
                    final String status = statusText.getText().toString();
                    // Posting is network I/O, so it runs on a background thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The boolean from postToTwitter selects the report, and both reports
                            // run on this worker thread rather than the main thread.
                            if (twitterManager.postToTwitter(status, mediaUrl)) {
                                twitterManager.onShareSuccess(requestCode);
                            } else {
                                twitterManager.onShareFailed(requestCode);
                            }
                        }
                    }).start();
                }
            });
        } else {
            // getActivity() returns null once the fragment is detached, and the receiver below
            // fires after this dialog has closed, so the activity is captured now.
            final FragmentActivity activity = getActivity();
            builder.setPositiveButton(R.string.twitter_login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // TwitterManager broadcasts the login's outcome: on success this share is shown
                    // again, else it is reported canceled or failed.
                    activity.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Unregistering first makes the receiver fire only once, so a later
                            // login broadcast cannot show the share again.
                            activity.unregisterReceiver(this);
                            if (TwitterManager.TwitterMessages.MESSAGE_TWITTER_LOGIN_CANCELED.second.equals(intent.getAction())) {
                                twitterManager.onShareCanceled(requestCode);
                                return;
                            }
                            if (TwitterManager.TwitterMessages.MESSAGE_TWITTER_LOGIN_FAILED.second.equals(intent.getAction())) {
                                twitterManager.onShareFailed(requestCode);
                                return;
                            }
                            // Any other action matched by the filter counts as a successful login.
                            // A fresh fragment, given this fragment's own Bundle, is built in the
                            // logged-in state and therefore offers the share button.
                            TwitterShareDialogFragment fragment = new TwitterShareDialogFragment();
                            fragment.setArguments(getArguments());
                            fragment.show(activity.getSupportFragmentManager(), "TwitterShareDialogFragment");
                        }
                    }, twitterManager.updateIntentFilter(null));
                    // The receiver is registered before login starts, so a login outcome broadcast
                    // right away is still caught.
                    twitterManager.loginToTwitter(activity, Configuration.getTwitterTakeoverActivityClass());
                }
            });
        }
        return builder.create();
    }

    /**
     * This covers cancellation without a button, such as a back press. The negative button reports
     * through its own listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        TwitterManager.getInstance().onShareCanceled(getArguments().getString(KEY_REQUEST_CODE));
    }
}
