/*
 * Shows an HTML message in a WebView: a non-empty body is rendered inline, and otherwise the
 * message link is loaded. The inner Client shows the progress bar while a page loads, hides it
 * when loading finishes and shows a toast on load errors. The WebView is paused and resumed along
 * with the fragment.
 */
package com.elveto.SermonsNLIM.fragments.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;

/**
 * fragment to view HTML messages
 */
public class HTMLMessageFragment extends BaseMessageFragment {

	private static final String TAG = "HTMLMessageFragment";
	/**
	 * Webview that will display the contents of the message
	 */
	private WebView webView;

	private ProgressBar progressBar;

	/**
	 * Passed with encoding to loadDataWithBaseURL when the inline body is rendered.
	 */
	private static final String mime = "text/html";

	private final static String encoding = "utf-8";

	@Override
	public void onResume() {
		super.onResume();
		// The base onResume runs first and calls the empty onRefresh, so only the WebView needs
		// resuming here.
		webView.onResume();

	}
	
	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}
	
	@Override
	protected int layoutToInflate() {
		return R.layout.v3_message_html_fragment;
	}

	/**
	 * instantiate the message fragment with the message item
	 * 
	 * @param messageItem
	 *            holds the message information
	 * @return fragment instance
	 */
	public static HTMLMessageFragment newInstance(Message messageItem) {

		Bundle args = new Bundle();
		args.putParcelable(KEY_ITEM, messageItem);

		HTMLMessageFragment f = new HTMLMessageFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		webView = (WebView) view.findViewById(R.id.html_box);
		progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);

		return view;
	}

	@Override
	protected void onRefresh() {

	}

	/**
	 * Bound to the fragment's progressBar; each page start and finish toggles it.
	 */
	private class Client extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Defers to the default behaviour, so the WebView loads the links itself.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			ToastManager tManager = ToastManager.getInstance();
			tManager.displayShortToastMessage(R.string.browser_error);
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (contentItem == null)
			return;
		final WebSettings websettings = webView.getSettings();

		// JavaScript, zoom controls, and a wide viewport with overview mode let pages laid out for
		// larger screens fit the view and scale.
		websettings.setJavaScriptEnabled(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setUseWideViewPort(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new Client());

		if (!TextUtils.isEmpty(contentItem.getBody())) {
			// With a null base URL the body loads without a page origin; an empty body falls back
			// to the link.
			webView.loadDataWithBaseURL(null, contentItem.getBody(), mime, encoding, null);
		} else {
			webView.loadUrl(contentItem.getLinkUri());
		}

	}
}
