/*
 * Shows the web page named by the navigation item's action link in an embedded WebView, with a
 * progress bar while pages load. newInstance stores the StateItemBean in the arguments and
 * onAttach reads it back. onCreateView binds the two views, then onActivityCreated configures the
 * WebView and starts the load, so the views exist before any page is requested. onResume sets the
 * screen title and applies the current connectivity state. The remaining overrides satisfy the
 * base fragment with plain filters, no adapter, no parent item and no search.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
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
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

public class HomeScreenBibleFragment extends LayoutBaseViewFragment {

    private static final String TAG = HomeScreenBibleFragment.class.getSimpleName();

    protected WebView webView;
    protected ProgressBar progressBar;

    /**
     * The arguments are the only channel for the bean, because onAttach reads it back under the
     * same key, so instances for this screen should come from here rather than from the bare
     * constructor.
     */
    public static HomeScreenBibleFragment newInstance(StateItemBean bean) {
        HomeScreenBibleFragment homeScreenBibleFragment = new HomeScreenBibleFragment();

        Bundle args = new Bundle();
        args.putParcelable("StateItemBean_key", bean);

        homeScreenBibleFragment.setArguments(args);

        return homeScreenBibleFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();
        // Stored in the field inherited from the base class, where getNavItem and onResume read
        // it.
        mStateItemBean = bundle.getParcelable("StateItemBean_key");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_bible_fragment, container, false);

        webView = (WebView) v.findViewById(R.id.html_box);
        progressBar = (ProgressBar) v.findViewById(R.id.loading_progress);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // JavaScript is enabled for the loaded page. Overview mode with a wide viewport fits wide
        // pages to the screen width, and built-in zoom lets the user enlarge them.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        // The Client is installed before loadWebViewContents, so the very first page already
        // drives the progress bar and the error toast.
        webView.setWebViewClient(new Client());

        loadWebViewContents();
    }

    protected void loadWebViewContents() {
        // The navigation event is reported on every call, even when there is no navigation item
        // and nothing gets loaded.
        EventManager.getInstance().reportEvent(new AppEvent("nav_bible",
                "app_action"), true);

        AppThemeManager.NavItem navItem = getNavItem();
        if(navItem != null) {
            // The raw action_link is passed through Utils.validateHttpUrl before loading. With no
            // navigation item the WebView stays blank.
            String url = Utils.validateHttpUrl(navItem.action_link);

            webView.loadUrl(url);
        }
    }

    /**
     * Returns null when no bean was passed in the arguments.
     */
    protected AppThemeManager.NavItem getNavItem() {
        AppThemeManager.NavItem navItem = null;
        if(mStateItemBean != null) {
            navItem = mStateItemBean.getNavItem();
        }

        return navItem;
    }

    /**
     * Ties page-load callbacks to the progress bar, which is shown when a page starts and hidden
     * when it finishes.
     */
    private class Client extends WebViewClient
    {
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(View.GONE);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // WebViewClient's default returns false, so followed links load inside this same
            // WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Only a short toast is shown here; the progress bar is left to the start and finish
            // callbacks.
            ToastManager.getInstance().displayShortToastMessage(R.string.browser_error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppThemeManager.NavItem navItem = getNavItem();

        if(navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
            listener.setTitle(navItem.text_default);
        }

        // The argument is the negation of Utils.isDeviceOnline(), so it is true when the device is
        // offline.
        onConnectivityChanged(!Utils.isDeviceOnline());
    }

    @Override
    protected String getTagString() {
        return TAG;
    }

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter intentFilter) {
        // A null filter is replaced by an empty one, and no actions are added to it.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
        }

        return intentFilter;
    }

    @Override
    protected void notifyDataSetChanged() {

    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable itemable) {
        return false;
    }

    @Override
    protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter intentFilter) {
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
        }

        // Only the connectivity messages are added, to the given filter or to a new empty one if
        // it was null.
        ConnectivityControlManager.getInstance().updateIntentFilter(intentFilter);

        return intentFilter;
    }

    @Override
    protected void notifyOnDownloadUpdate() {

    }

    /**
     * This screen has no item list, no parent item and no search, so these three overrides return
     * null, null and false.
     */
    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        return null;
    }

    @Override
    public Itemable getParentItem() {
        return null;
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }
}
