/*
 * Shows a static information screen inflated from a layout. newInstance stores a StateItemBean in
 * the arguments, onAttach reads it back into mStateItemBean, and onResume uses its nav item's
 * default text as the screen title. The list, adapter and download hooks required by
 * LayoutBaseViewFragment all return null or false, or do nothing.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

public class WhatThisFragment extends LayoutBaseViewFragment {

    private static final String TAG = "WhatThisFragment";

    public static WhatThisFragment newInstance(StateItemBean stateItemBean) {
        Bundle args = new Bundle();
        // The key must match the one read in onAttach.
        args.putParcelable("StateItemBean_key", stateItemBean);

        WhatThisFragment whatThisFragment = new WhatThisFragment();
        whatThisFragment.setArguments(args);

        return whatThisFragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();
        // Read in onAttach so the bean is available before onResume sets the title.
        mStateItemBean = bundle.getParcelable("StateItemBean_key");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen is only the inflated layout; no views are looked up or filled.
        View root = inflater.inflate(R.layout.v3_what_this_fragment, container, false);

        //TODO add info about app

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected String getTagString() {
        return TAG;
    }

    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        return null;
    }

    @Override
    protected void notifyDataSetChanged() {
        //  Do nothing.
    }

    @Override
    public Itemable getParentItem() {
        return null;
    }

    @Override
    protected void notifyOnDownloadUpdate() {
        //  Do nothing.
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable contentItem2Update) {
        //  Do nothing.
        return false;
    }

    @Override
    public boolean supportsSearch() {
        // Returns false so that search is not offered on this screen.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null bean or a bean with no nav item gives null here, and the title is then left as it
        // was.
        AppThemeManager.NavItem navItem = mStateItemBean != null ? mStateItemBean.getNavItem() : null;

        // The title changes only when the nav item's default text is neither null nor empty.
        if (navItem != null && !TextUtils.isEmpty(navItem.text_default))
            listener.setTitle(navItem.text_default);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
