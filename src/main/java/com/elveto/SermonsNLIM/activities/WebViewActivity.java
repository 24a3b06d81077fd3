/*
 * Loads the URL given in the "url" extra in a WebView and watches each navigation. When a URL
 * containing the callback resource string appears, it reads that string's verifier query
 * parameter, returns it to the caller under the same key with RESULT_OK, and closes. With no URL
 * it finishes at once without setting a result.
 */
package com.elveto.SermonsNLIM.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elveto.SermonsNLIM.R;

public class WebViewActivity extends Activity  {
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_document_webview);
		
		setTitle("Login");
		
		String requestUrl = getIntent().getStringExtra("url");
		if (requestUrl == null) {
			Log.e("Twitter", "URL cannot be null");
			finish();
			return;
		}
		ProgressBar pb = (ProgressBar) findViewById(R.id.loading_progress);
		// Nothing here shows the spinner again, so the page loads without a progress indicator.
		pb.setVisibility(View.GONE);
		
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new MyWebViewClient());
		
		webView.loadUrl(requestUrl);
		
	}
	
	class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the callback URL; every other URL
			// returns false and loads normally.
			if (url.contains(getResources().getString(R.string.twitter_callback))) {
				Uri uri = Uri.parse(url);
				String oauthVerifier = uri.getQueryParameter(getString(R.string.twitter_oauth_verifier));
				Intent data = new Intent();
				data.putExtra(getString(R.string.twitter_oauth_verifier), oauthVerifier);
				setResult(RESULT_OK, data);
				
				finish();
				
				return true;
			}
			return false;
		}
	}

}
