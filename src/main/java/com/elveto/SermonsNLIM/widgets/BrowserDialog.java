/*
 * Full-height dialog that shows one URL in a JavaScript-enabled WebView, with a close button and a
 * progress bar. Loading starts in onStart, and a load error dismisses the dialog and shows a short
 * toast. The static openUrl and close keep at most one dialog in a static field. Opening a new
 * dialog closes the previous one, and the dismiss callback clears the field only when the
 * dismissed dialog is still the current one.
 */
package com.elveto.SermonsNLIM.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;

public class BrowserDialog extends Dialog {

    private static final String TAG = "BrowserDialog";

    private static BrowserDialog browserDialog;

    /**
     * Callback given to each dialog; browserDialogDismissed is called from the dismiss listener on
     * every dismissal.
     */
    public interface Handler {

        void browserDialogDismissed(BrowserDialog sender);

        void browserDialogOpenUrl(BrowserDialog sender, String url);
    };

    private String url = null;
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private final Handler handler;

    /**
     * The handler must not be null, because the dismiss listener calls it with no check. The view
     * tree is inflated and wired here, but nothing loads until the dialog starts.
     */
    public BrowserDialog(Context context, String url, Handler handler) {
        super(context, R.style.FullHeightDialog);

        this.url = url;
        this.handler = handler;

        View root = LayoutInflater.from(this.getContext()).inflate(R.layout.v3_browser_dialog, null);
        setContentView(root);

        webView = (WebView) root.findViewById(R.id.wb_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // A fixed user agent string replaces the WebView's default for every page this dialog
        // loads.
        String userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like " +
            "Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3";

        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new WebChromeClient());

        ImageButton buttonClose = (ImageButton) root.findViewById(R.id.close_button);
        buttonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        progressBar = (ProgressBar) root.findViewById(R.id.loading_progress);

        // The close button, a load error, the back key and close() all dismiss through this
        // listener, so the handler hears about each of them.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                BrowserDialog.this.handler.browserDialogDismissed(BrowserDialog.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading begins here.
        // NOTE: Process of downloading and rendering content will continue after this method returns.
        webView.loadUrl(url);
    }


    /**
     * Shows the progress bar from each page start until that page finishes. Any reported error
     * dismisses the whole dialog, which fires the dismiss callback, and then shows the
     * browser_error toast.
     */
    private class Client extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns WebViewClient's default decision, with no URL handled specially.
            boolean shouldOverrideUrl = super.shouldOverrideUrlLoading(view, url);

            return shouldOverrideUrl;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismiss();

            ToastManager.getInstance().displayShortToastMessage(R.string.browser_error);
        }
    }







    // safe wrapper of browser dialog.

    public static void openUrl(final String url, Activity activity) {
        // dismmis and close prev one
        close();

        // If an older dialog's dismissal is reported after this assignment, the sender check in
        // the handler leaves the new dialog in place.
        browserDialog = new BrowserDialog(activity, url, new BrowserDialog.Handler(){

            @Override
            public void browserDialogDismissed(BrowserDialog sender) {
                // However the dialog is dismissed, the static reference is cleared through
                // close() while it still refers to this dialog.
                if (sender == browserDialog) {
                    close();
                }
            }

            @Override
            public void browserDialogOpenUrl(BrowserDialog sender, String orUrl) {

            }
        });

        browserDialog.show();
    }


    /**
     * Can be called when nothing is open. A blank page is loaded before dismissing to stop the
     * current content, and anything thrown by either step is swallowed.
     */
    public static void close() {
        if(browserDialog != null) {
            try {
                browserDialog.webView.loadData("", "text/html", "utf-8");
                browserDialog.dismiss();
            } catch (Throwable t) {
            }

            // Cleared even if loading the blank page or dismissing threw, so a broken dialog is
            // never reused.
            browserDialog = null;
        }
    }
}
