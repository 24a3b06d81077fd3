/*
 * Shows toasts with the app-wide context. Each display call first cancels the toast this manager
 * showed last, so new messages replace older ones instead of queuing behind them.
 * displayToastMessageForErrorCode maps a fixed set of numeric error codes to string resources and
 * shows them as short toasts, and ignores codes with no mapping. The context is read from
 * Configuration.GLOBALCONTEXT when the singleton is first created.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.util.Log;
import android.widget.Toast;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;

public class ToastManager extends BaseManager {
    private static final String TAG = "ToastManager";
    private volatile static ToastManager mInstance;

    private Toast mToast;

    public static ToastManager getInstance() {
        if (mInstance == null) {
            synchronized (ToastManager.class) {
                if (mInstance == null) {
                    ToastManager instance = new ToastManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private void initialize() {
        Log.i(TAG, "initialize");
        mContext = Configuration.GLOBALCONTEXT;
    }

    /**
     * Shows the given text for the long duration.
     */
    public void displayToastMessage(String message) {
        if (mToast != null)
            mToast.cancel();

        mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * Resolves the resource id through the stored context and shows it for the short duration.
     */
    public void displayShortToastMessage(int messageId) {
        if (mToast != null)
            mToast.cancel();

        mToast = Toast.makeText(mContext, mContext.getString(messageId), Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void displayToastMessageForErrorCode(long errorCode) {
        // Zero means no mapping was found.
        int errId = 0;
        // The code is narrowed to int before matching, so values outside int range wrap. For
        // example, 4294967796 (2^32 + 500) becomes 500 and shows err_500.
        switch ((int) errorCode) {
            case 500: {
                errId = R.string.err_500;
                break;
            }
            case 501: {
                errId = R.string.err_501;
                break;
            }
            case 502: {
                errId = R.string.err_502;
                break;
            }
            case 585: {
                errId = R.string.err_585;
                break;
            }
            case 584: {
                errId = R.string.err_584;
                break;
            }
            case 509: {
                errId = R.string.err_509;
                break;
            }
            case 712: {
                errId = R.string.err_712;
                break;
            }
        }
        // Codes without a case, such as 503, show nothing.
        if (errId != 0) {
            displayShortToastMessage(errId);
        }
    }
}
