/*
 * Shows a church PDF document in a WebView by loading the prefix from
 * Configuration.getPDFUrlWorkaround() followed by the entry's url. The entry index is read from
 * the arguments in onAttach, and the views are found in onCreateView. onActivityCreated sets up
 * the WebView and loads the page, but only when the index is within the entry list. The inner
 * Client shows the progress bar while a page loads and shows a toast when a load error is
 * reported.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;

import java.util.ArrayList;

public class ChurchDocumentPDFFragment extends Fragment {

    private static final String TAG = "ChurchDocumentPDFFragment";
    protected static final String KEY_ITEM = "CONTENT_ITEM";

    /**
     * Position in AppThemeManager's document entry list, as passed from the list screen.
     */
    private int entryIndex;
    private WebView webView;
    private ProgressBar progressBar;

    public static ChurchDocumentPDFFragment newInstance(int docItem) {
        Bundle args = new Bundle();
        args.putInt(KEY_ITEM, docItem);
        ChurchDocumentPDFFragment f = new ChurchDocumentPDFFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        entryIndex = getArguments().getInt(KEY_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v3_document_webview, container, false);
        webView = (WebView) root.findViewById(R.id.webView);
        progressBar = (ProgressBar) root.findViewById(R.id.loading_progress);
        return root;
    }

    /**
     * Returns the url of the entry at entryIndex, or null when there is no entry list. It is only
     * called after onActivityCreated's strict index check has passed.
     */
    private String extractURl() {
        ArrayList<AppThemeManager.ChurchDocumentEntry> documentEntries = AppThemeManager.getInstance().getDocumentEntries();
        if (documentEntries != null &&
            documentEntries.size() >= entryIndex) {
            return documentEntries.get(entryIndex).url;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ArrayList<AppThemeManager.ChurchDocumentEntry> documentEntries = AppThemeManager.getInstance().getDocumentEntries();
        if (documentEntries != null &&
            documentEntries.size() > entryIndex) {

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            // Zoom controls, overview mode and a wide viewport lay the document out at its full
            // width, scaled to fit the screen, and let the user zoom in.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);

            //Sets the chrome client and the web client
            webView.setWebChromeClient(new WebChromeClient());
            // The default WebChromeClient plus Client, which drives the progress bar and the error
            // toast.
            webView.setWebViewClient(new Client());
            // The url is added to the prefix as it is, with no encoding.
            webView.loadUrl(Configuration.getPDFUrlWorkaround() + extractURl());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //get the current name of the document
        ArrayList<AppThemeManager.ChurchDocumentEntry> documentEntries = AppThemeManager.getInstance().getDocumentEntries();
        if (documentEntries != null &&
            documentEntries.size() > entryIndex) {
            String title = documentEntries.get(entryIndex).title;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Webclient used in the webview
     */
    private class Client extends WebViewClient {


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            /*This method will be executed once the webpage
            starts to load.*/
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            /*This method will be executed once the webpage has fully loaded.*/
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default returns false, so the WebView follows links itself instead of handing
            // them to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * A load error is shown only as a short toast with the browser_error string.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ToastManager.getInstance().displayShortToastMessage(R.string.browser_error);
        }
    }
}
