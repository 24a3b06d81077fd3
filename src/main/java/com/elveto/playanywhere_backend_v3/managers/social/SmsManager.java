package com.elveto.playanywhere_backend_v3.managers.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;

import com.elveto.playanywhere_backend_v3.managers.BaseManager;

public class SmsManager extends BaseManager {

    /**
     * SmsManager instance for singleton pattern
     * */
    private static volatile SmsManager mInstance = null;
    /**
     *  Handler attached to this manager
     * */
    private Handler mManagerHandler;

    /**
     * Retrieves SmsManager's singleton instance.
     *
     * @return SmsManager
     */
	public static SmsManager getInstance()
	{
		// The first check skips the lock once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each building one. mInstance is volatile
		// so other threads see the new reference.
		if ( mInstance == null )
		{
			synchronized ( SmsManager.class )
			{
				if ( mInstance == null )
				{
					mInstance = new SmsManager();
				}
			}
		}

		return mInstance;
	}

    /**
     * Private Constructor for Singleton design pattern.
     * */
    private SmsManager() {}

    /**
     * Sets the Handler.
     * @param h Handler to attach to Manager
     * */
    public void setHandler(Handler h){
        mManagerHandler = h;
    }

    /**
     * Opens the SMS application*
     * @param ctx - a context to launch Intent in
     * @param message - a text that will be filled as SMS body
     * */
	public void share(Activity ctx, String message) {

        Intent sendIntent = getIntent(ctx);

        // From API 19 the intent is ACTION_SEND, which takes its body from EXTRA_TEXT. The older
        // ACTION_VIEW intent reads the body from the "sms_body" extra.
        if (Build.VERSION.SDK_INT >= 19)
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        else
            sendIntent.putExtra("sms_body", message);

        ctx.startActivity(sendIntent);
	}

    /**
     * Opens the SMS application*
     * @param ctx - a context to launch Intent in
     * @param destination - a receiver of a messege
     * @param message - a text that will be filled as SMS body
     * */
    public void share(Activity ctx, String destination, String message) {

        Intent sendIntent;

        // On API 19 and up the receiver goes in the smsto: URI of a SENDTO intent, and getIntent
        // is not used. Before that it goes in the "address" extra.
        if (Build.VERSION.SDK_INT >= 19) {
            Uri uri = Uri.parse("smsto:" + destination);
            sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
            sendIntent.putExtra("sms_body", message);
        } else {
            sendIntent = getIntent(ctx);
            sendIntent.putExtra("address", destination);
            sendIntent.putExtra("sms_body", message);
        }
        ctx.startActivity(sendIntent);
    }

    /**
     * Builds the intent that opens the SMS application.
     * @param ctx - a context to launch Intent in
     * @return Intent
     * */
    protected Intent getIntent(Context ctx) {
        Intent sendIntent;
        // KITKAT is API 19, the same cut-off used in the other methods. If no default SMS app is
        // set, the package stays unset and the system picks among apps that handle the intent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(ctx);
            sendIntent = new Intent(Intent.ACTION_SEND);

            if (defaultSmsPackage != null)
                sendIntent.setPackage(defaultSmsPackage);

        } else{
            sendIntent = new Intent(Intent.ACTION_VIEW);
        }
        // The MIME type must fit the action chosen above: text/plain for ACTION_SEND, the SMS
        // directory type for ACTION_VIEW. getMimeType uses the same API 19 cut-off.
        sendIntent.setType(getMimeType());
        return sendIntent;
    }
    /**
     * @return MIME type of the SMS intent
     * */
    protected String getMimeType() {
        if (Build.VERSION.SDK_INT >= 19)
            return "text/plain";
        else
            return "vnd.android-dir/mms-sms";
    }
}
