/*
 * Shows a Message's linked document in a WebView. After the base class inflates the HTML layout,
 * onCreateView keeps the WebView and the progress bar. onActivityCreated configures the WebView
 * and loads a URL formed by putting Configuration.getPDFUrlWorkaround() in front of the message's
 * link URI. The inner Client shows the progress bar when a page starts, hides it when the page
 * finishes and shows a short toast on a load error. onRefresh does nothing, so the page is loaded
 * once per activity creation rather than on each refresh.
 */
package com.elveto.SermonsNLIM.fragments.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;

public class PDFMessageFragment extends BaseMessageFragment {

    // ------------------------------------------------------------------------------------------------
    // -- Private Constants
    // ------------------------------------------------------------------------------------------------

    private static final String TAG = "PDFMessageFragment";


    // ------------------------------------------------------------------------------------------------
    // -- Private Instance Variables
    // ------------------------------------------------------------------------------------------------

    private WebView webView;
    private ProgressBar progressBar;

    // ------------------------------------------------------------------------------------------
    // -- Factory Methods
    // ------------------------------------------------------------------------------------------

    public static PDFMessageFragment newInstance(Message message) {
        Bundle b = new Bundle();
        b.putParcelable("CONTENT_ITEM", message);
        PDFMessageFragment f = new PDFMessageFragment();
        f.setArguments(b);
        return f;
    }
    // ------------------------------------------------------------------------------------------
    // -- Fragment Methods
    // ------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        webView = (WebView) rootView.findViewById(R.id.html_box);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no inherited contentItem, the WebView is left unconfigured and empty and nothing is
        // loaded.
        if (contentItem == null) {
            return;
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Overview mode together with a wide viewport lays the page out at full width and zooms it
        // out to fit the screen. The built-in zoom controls let the user enlarge it again.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebChromeClient(new WebChromeClient());

        // The client must be installed before loadUrl so that the first page's start, finish and
        // error events reach it.
        webView.setWebViewClient(new Client());
        // This is plain string concatenation: a prefix P and a link URI L load P immediately
        // followed by L, with nothing added or encoded between them.
        webView.loadUrl(Configuration.getPDFUrlWorkaround() + contentItem.getLinkUri());
    }

    @Override
    public void onSaveInstanceState(Bundle out){
    	super.onSaveInstanceState(out);
    }

    @Override
    protected int layoutToInflate() {
        return R.layout.v3_message_html_fragment;
    }

    @Override
    protected void onRefresh() {
    }

    // ------------------------------------------------------------------------------------------------
    // -- Private Classes
    // ------------------------------------------------------------------------------------------------

    private class Client extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Progress shows from each page start, including pages reached by following links,
            // until onPageFinished hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Delegating to the default keeps link navigation inside this WebView instead of
            // handing it to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error code, description and failing URL are not used; the user only sees the
            // short browser_error toast.
            ToastManager.getInstance().displayShortToastMessage(R.string.browser_error);
        }
    }

}
