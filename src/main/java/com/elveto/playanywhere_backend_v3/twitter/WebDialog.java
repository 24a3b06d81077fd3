package com.elveto.playanywhere_backend_v3.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elveto.playanywhere_backend_v3.R;
import com.elveto.playanywhere_backend_v3.managers.social.TwitterManager;

/**
 * A dialog showing the Twitter authentication page in a WebView. When the page goes to the
 * callback URL, the OAuth verifier is handed to TwitterManager.onResult and the dialog closes.
 * openUrl() keeps at most one instance.
 */
public class WebDialog extends Dialog {

    private static WebDialog webDialog;

    private final WebView webView;

    private WebDialog(Activity activity, String url) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new Client());
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TwitterManager.getInstance().onLoginCanceled();
            }
        });
        webView.loadUrl(url);
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains(getContext().getString(R.string.twitter_callback))) {
                return false;
            }
            // Without a verifier (the user denied access) the dialog is cancelled, as when closed.
            String verifier = Uri.parse(url).getQueryParameter(getContext().getString(R.string.twitter_oauth_verifier));
            if (verifier != null) {
                TwitterManager.getInstance().onResult(verifier);
                dismiss();
            } else {
                cancel();
            }
            return true;
        }
    }

    public static void openUrl(String url, Activity activity) {
        if (webDialog != null) {
            webDialog.dismiss();
        }
        webDialog = new WebDialog(activity, url);
        webDialog.show();
    }
}
