/*
 * Reuses HomeScreenBibleFragment's web view to show one social media page. newInstance puts the
 * item in the arguments and onAttach reads it back. When loadWebViewContents runs it reports an
 * analytics event with the item's type and name, then loads the item's URL after passing it
 * through Utils.validateHttpUrl. On resume the item's name becomes the screen title.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.HashMap;

public class SocialMediaWebViewFragment extends HomeScreenBibleFragment {
    private static final String TAG = "SocialMediaWebViewFragment";

    protected static final String KEY_ITEM = "CONTENT_ITEM";

    private AppThemeManager.SocialMediaItem mSocialMediaItem;

    public static SocialMediaWebViewFragment newInstance(AppThemeManager.SocialMediaItem item) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_ITEM, item);

        SocialMediaWebViewFragment fragmentNotInit = new SocialMediaWebViewFragment();
        fragmentNotInit.setArguments(args);
        return fragmentNotInit;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();
        // Read in onAttach, so the item is set before loadWebViewContents or onResume runs.
        mSocialMediaItem = bundle.getParcelable(KEY_ITEM);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void loadWebViewContents() {
        // With no item, no event is reported and the web view is not given a URL.
        if (mSocialMediaItem != null) {
            HashMap<String, String> event_data = new HashMap<>();
            // The numeric typeId is turned into a type name for the event data.
            event_data.put("type", AppThemeManager.getSocialMediaTypeByTypeId(mSocialMediaItem.typeId));
            event_data.put("name", mSocialMediaItem.name);
            EventManager.getInstance().reportEvent(new AppEvent("socialmedia_item", "app_action", event_data), true);

            String url = mSocialMediaItem.url;
            webView.loadUrl(Utils.validateHttpUrl(url));
        }
    }

    @Override
    protected AppThemeManager.NavItem getNavItem() {
        // Returns null because the page comes from a social media item rather than a navigation
        // entry.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is left unchanged when there is no item or its name is null or empty.
        if (mSocialMediaItem != null && !TextUtils.isEmpty(mSocialMediaItem.name))
            listener.setTitle(mSocialMediaItem.name);
    }

    @Override
    protected String getTagString() {
        return TAG;
    }
}
