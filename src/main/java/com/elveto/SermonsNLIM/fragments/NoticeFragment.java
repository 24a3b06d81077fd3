package com.elveto.SermonsNLIM.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.ArrayList;

/**
 * Shows a Message either as text or in a WebView. It is built from a Message, or from an index
 * into the theme's document entries.
 */
@SuppressLint("ValidFragment")
public class NoticeFragment extends Fragment {

	private static final String TAG = "MessageFragment";
	protected static final String KEY_P_ITEM = "PARENT_ITEM";
    protected static final String KEY_INT_ITEM = "PARENT_INT_ITEM";
	View activeView;
	protected TextView txtBody;
	protected Message parentItem = null;

	public static NoticeFragment newInstance(Message pItem) {
		NoticeFragment frg = new NoticeFragment();
		Bundle args = new Bundle();

		args.putParcelable(KEY_P_ITEM, pItem);
		frg.setArguments(args);

		return frg;
	}

    /**
     * The index is resolved against getDocumentEntries() in onAttach, not here.
     */
    public static NoticeFragment newInstance(int pIntItem) {
        NoticeFragment frg = new NoticeFragment();
        Bundle args = new Bundle();

        args.putInt(KEY_INT_ITEM, pIntItem);
        frg.setArguments(args);

        return frg;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The Parcelable argument takes precedence. getInt returns 0 when the key is absent.
		parentItem = getArguments().getParcelable(KEY_P_ITEM);
        if (parentItem == null) {
            int pos = getArguments().getInt(KEY_INT_ITEM);
            ArrayList<AppThemeManager.ChurchDocumentEntry> documents = AppThemeManager.getInstance().getDocumentEntries();
            // With an out-of-range index, parentItem stays null.
            if (documents != null && documents.size() > pos) {
                AppThemeManager.ChurchDocumentEntry doc = documents.get(pos);
                // The synthetic Message has link type "ext_image" and the document URL, so it
                // takes the WebView image branch. isNew is false, so it is never reported as
                // viewed.
                parentItem = new Message(0L, "", "", "", "ext_image", doc.url, "", "", "", "", false, 0L);
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A non-empty link gets a WebView created in code; otherwise the text layout is inflated.
		if (parentItem.getLinkUri() != null && parentItem.getLinkUri().length() != 0) {
			activeView = new WebView(getActivity());
		} else {
			activeView = inflater.inflate(R.layout.v3_message_view, container, false);
			txtBody = (TextView) activeView.findViewById(R.id.message_body);
		}

		return activeView;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A non-null txtBody means text mode. Otherwise activeView is cast to the WebView built in
		// onCreateView.
		if (txtBody != null) {
			if (parentItem.getBody() != null) {
				txtBody.setText(parentItem.getBody());
			} else {
				txtBody.setText(parentItem.getSubtitle());
			}
		} else {
			WebView activeV = (WebView) activeView;

			// Link types other than the three below leave the WebView empty.
			if (parentItem.getLinkType().equals("ext_image")) {
				activeV.setWebViewClient(new WebViewClient());

				final WebSettings settings = activeV.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setBuiltInZoomControls(true);
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
				activeV.setWebChromeClient(new WebChromeClient());

				activeV.loadUrl(parentItem.getLinkUri());
			}
			else if (parentItem.getLinkType().equals("ext_pdf")) {
				final WebSettings settings = activeV.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setBuiltInZoomControls(true);
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
				activeV.setWebChromeClient(new WebChromeClient());

				activeV.loadUrl(Configuration.getPDFUrlWorkaround() + parentItem.getLinkUri());
			}
			else if (parentItem.getLinkType().equals("ext_html")) {
				activeV.setWebViewClient(new WebViewClient());

				final WebSettings settings = activeV.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setBuiltInZoomControls(true);
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
				activeV.setWebChromeClient(new WebChromeClient());

				activeV.loadUrl(parentItem.getLinkUri());
			}
		}

		// Only unread messages are reported to InboxManager, once the content has been set up.
		if(parentItem.isNew()) {
			InboxManager.getInstance().onMessageViewed(Utils.toArrayList(parentItem));
		}
	}
}
