/*
 * Offers two donation routes from one screen. The online button opens the navigation item's
 * action_link through an ACTION_VIEW intent, so another app handles the page. The Text2Give button
 * builds a dynamic navigation bean from the same item and asks the host activity to switch to it.
 * Both buttons report an analytics event before acting and do nothing without a navigation item.
 * onResume sets the title from that item's default text.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;

public class HomeScreenDonateOptionsFragment extends Fragment {

    private static final String TAG = HomeScreenDonateOptionsFragment.class.getSimpleName();

    /**
     * Argument key written by newInstance and read back in onAttach.
     */
    protected static final String KEY_NAVIGATION_BEAN = "StateItemBean_key";

    /**
     * Null if the host activity does not implement the interface, because onAttach only logs the
     * failed cast.
     */
    protected OnInventoryItemViewClickListener listener;
    protected StateItemBean mStateItemBean;

    protected Button buttonDonateOnline;
    protected Button buttonText2Give;

    /**
     * The bean travels in the arguments, and onAttach reads it back under KEY_NAVIGATION_BEAN.
     */
    public static HomeScreenDonateOptionsFragment newInstance(StateItemBean bean) {
        HomeScreenDonateOptionsFragment homeScreenCalendarFragment = new HomeScreenDonateOptionsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_NAVIGATION_BEAN, bean);

        homeScreenCalendarFragment.setArguments(args);

        return homeScreenCalendarFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();
        mStateItemBean = bundle.getParcelable(KEY_NAVIGATION_BEAN);

        try {
            listener = (OnInventoryItemViewClickListener) activity;
        } catch(ClassCastException e) {
            e.printStackTrace();

            Logger.log(TAG, "onAttach", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_donateoptions, container, false);

        buttonDonateOnline = (Button) v.findViewById(R.id.butDonateOnline);
        buttonText2Give = (Button) v.findViewById(R.id.butText2Give);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here, after onCreateView has bound both buttons.
        buttonDonateOnline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppThemeManager.NavItem navItem = getNavItem();

                String actionLink = null;

                if(navItem != null) {
                    actionLink = navItem.action_link;
                }

                // A missing or empty link makes the tap a no-op, and no event is reported.
                if(!TextUtils.isEmpty(actionLink)) {
                    String url = Utils.validateHttpUrl(actionLink);

                    EventManager.getInstance().reportEvent(
                            new AppEvent("donate_web",
                                    "app_action"), true);

                    // ACTION_VIEW hands the URL to whichever app handles it, so the donation page
                    // is not shown inside this app.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }

        });

        buttonText2Give.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppThemeManager.NavItem navItem = getNavItem();

                if(navItem != null) {
                    EventManager.getInstance().reportEvent(
                            new AppEvent("donate_text2give",
                                    "app_action"), true);

                    // 34 is the dynamic navigation item id of the Text2Give screen
                    StateItemBean stateItemBean = new StateItemBean().createDynamicBean(navItem, 34);
                    // The navigation itself is delegated to the host activity through the
                    // listener.
                    listener.selectNavigationItem(stateItemBean, false, false, false);
                }
            }

        });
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

    @Override
    public void onResume() {
        super.onResume();

        AppThemeManager.NavItem navItem = getNavItem();

        // The title is set only when the default text is non-empty.
        if(navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
            listener.setTitle(navItem.text_default);
        }
    }

}
