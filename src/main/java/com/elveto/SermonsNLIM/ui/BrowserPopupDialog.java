/*
 * Shows a URL in a full-screen translucent dialog that holds a WebView, and tracks at most one
 * such dialog in a static field. showWithUrl closes any tracked dialog, builds a new one and shows
 * it; the new dialog's handler clears the static field when that same dialog is dismissed. Each
 * onStart clears the WebView cache and reloads the constructor URL with no-cache headers. The
 * close button and any other dismissal go through the dismiss listener to the handler.
 */
package com.elveto.SermonsNLIM.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.elveto.SermonsNLIM.R;

import java.util.HashMap;
import java.util.Map;

public class BrowserPopupDialog extends Dialog {

	// -------------------------------------------------------------------------
	// -- Interfaces
	// -------------------------------------------------------------------------

	public interface Handler {

		void browserDialogDismissed(BrowserPopupDialog dialog);
		void browserDialogOpenUrl(BrowserPopupDialog dialog, final String url);
	}

	// -------------------------------------------------------------------------
	// -- Member Variables
	// -------------------------------------------------------------------------

    private String url = null;
    private Handler handler = null;
	private WebView webView = null;
	/**
	 * Holds the one dialog opened through showWithUrl; it is null when none is open and after
	 * close.
	 */
	private static volatile BrowserPopupDialog browserDialog;

	// -------------------------------------------------------------------------
	// -- Constructors
	// -------------------------------------------------------------------------

	public static void showWithUrl(final Context context, final String url) {

		if (null != browserDialog) {
			close();
		}

		browserDialog = new BrowserPopupDialog(context, url).setHandler(new Handler() {

			@Override
			public void browserDialogDismissed(final BrowserPopupDialog dialog) {
				// The identity check stops a dialog that is dismissed after being replaced from
				// closing the newer one held in browserDialog.
				if (browserDialog == dialog) {
					close();
				}

			}

			@Override
			public void browserDialogOpenUrl(BrowserPopupDialog dialog, String url) {

				// TODO: implement (if necessary)
			}
		});
		browserDialog.show();
	}

	public static void close() {

		if (null != browserDialog) {
			try {
				// Any Throwable from dismiss is swallowed, so the static reference is always
				// cleared next.
				browserDialog.dismiss();
			}
			catch (Throwable t) {
				// dismiss failures are ignored
			}
			browserDialog = null;
		}
	}

	public BrowserPopupDialog(Context context, final String url) {

		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		// The content view must be set before findViewById; otherwise the lookups find no WebView
		// or close button.
		setContentView(R.layout.v3_browser_popup);
        this.url = url;

		webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAppCacheMaxSize(1);

        webView.setWebViewClient(new Client());


		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// A dialog created without setHandler simply dismisses; only dialogs with a
				// handler report the dismissal.
				if (null != handler) {
					handler.browserDialogDismissed(BrowserPopupDialog.this);
				}
			}
		});

		ImageButton butClose = (ImageButton)findViewById(R.id.butClose);
		butClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();
			}
		});
	}

	public BrowserPopupDialog setHandler(Handler handler) {

		this.handler = handler;
		return this;
	}

	// -------------------------------------------------------------------------
	// -- Public Methods
	// -------------------------------------------------------------------------

	public void loadUrl(String url) {

        webView.stopLoading();
        // Stopping the load and clearing history first means back navigation cannot return to the
        // previous page. The new URL is not stored, so the next onStart reloads the constructor
        // URL instead.
        webView.clearHistory();
        webView.loadUrl(url);
	}

    @Override
    protected void onStart() {
        super.onStart();
        Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
        noCacheHeaders.put("Pragma", "no-cache");
        noCacheHeaders.put("Cache-Control", "no-cache");
        // Passing true also removes cached disk files. Together with the no-cache headers, this
        // makes the page fetch fresh every time the dialog starts.
        webView.clearCache(true);
        webView.loadUrl(url, noCacheHeaders);
    }
    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        @Override public void onPageFinished(final WebView view, final String url) {
        }
    }

}
