package com.elveto.playanywhere_backend_v3.managers.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.elveto.playanywhere_backend_v3.managers.BaseManager;

public class EmailManager extends BaseManager {

    /**
     * EmailManager instance for singleton pattern
     * */
    private static volatile EmailManager mInstance = null;
    /**
     *  Handler attached to this manager
     * */
    private Handler mManagerHandler;

    /**
     * Retrieves EmailManager's singleton instance.
     *
     * @return EmailManager
     */
    public static EmailManager getInstance() {
        if (mInstance == null) {
            synchronized (EmailManager.class) {
                if (mInstance == null) {
                    mInstance = new EmailManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Private Constructor for Singleton design pattern.
     * */
    private EmailManager() {}

    /**
     * Sets the Handler.
     * @param h Handler to attach to Manager
     * */
    public void setHandler(Handler h) {
        mManagerHandler = h;
    }

    /**
     * Opens an e-mail application with a new message; the user chooses the receiver.
     * @param ctx - a context to launch Intent in
     * @param subject - the subject of the message
     * @param message - the text of the message
     * */
    public void share(Activity ctx, String subject, String message) {
        // The mailto: URI lets only e-mail applications take the intent.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        ctx.startActivity(sendIntent);
    }
}
