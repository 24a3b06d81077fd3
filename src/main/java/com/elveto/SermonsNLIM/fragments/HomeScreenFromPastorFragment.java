/*
 * Displays one "pastor" message page: main image, signature, message text, title and name, plus
 * church name and date from the about-us entry. newInstance stores a position, a report flag and a
 * StateItemBean; onAttach reads the position and bean, onCreateView inflates the layout, keeps the
 * views and may report a navigation event, and onActivityCreated prepares a second image worker
 * for the signature. refreshContents fills the views from the theme manager's sub-entity at that
 * position; it runs on every resume and from notifyDataSetChanged, whose filter holds the theme
 * init and refresh actions. Image URLs are kept in view tags so unchanged images are not reloaded.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

public class HomeScreenFromPastorFragment extends LayoutBaseViewFragment {

    /**
     * Argument keys shared by newInstance, onAttach and onCreateView.
     */
    protected static final String KEY_ITEM = "CONTENT_ITEM";
    protected static final String KEY_REPORT_FLAG = "REPORT_FLAG";
    private static final String TAG = "HomeScreenFromPastorFragment";
    private TextView txtName;
    private TextView txtTitle;
    private TextView txtDescription;
    private TextView txtChurchName;
    private TextView txtChurchDate;
    private ImageView imMain;
    private ImageView imSignature;

    /**
     * Index of the pastor sub-entity to show; stays 0 when the fragment has no arguments.
     */
    private int position = 0;
    /**
     * Separate from the inherited mUrlImageWorker, so disabling fade-in for the main image does
     * not change how the signature loads.
     */
    protected ImageUrlDownloadAndDownsampleWorker mUrlImageWorkerSignature;

    // ------------------------------------------------
    //  statics
    // ------------------------------------------------

    public static HomeScreenFromPastorFragment newInstance(int item, boolean report, StateItemBean stateItemBean) {
        // item becomes the position of the pastor entry, and report decides whether onCreateView
        // logs the navigation event.
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ITEM, item);
        bundle.putBoolean(KEY_REPORT_FLAG, report);
        bundle.putParcelable("StateItemBean_key", stateItemBean);

        HomeScreenFromPastorFragment fragment = new HomeScreenFromPastorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    // ------------------------------------------------
    //  overrides
    // ------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Get the arguments
        Bundle bundle = getArguments();
        // Without arguments, position stays 0 and mStateItemBean keeps whatever value it already
        // had.
        if (bundle != null) {
            position = bundle.getInt(KEY_ITEM);
            mStateItemBean = bundle.getParcelable("StateItemBean_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_home_from_pastor, container, false);
        imMain = (ImageView) v.findViewById(R.id.frompastor_image);
        imSignature = (ImageView) v.findViewById(R.id.frompastor_signature);
        txtDescription = (TextView) v.findViewById(R.id.frompastor_text);
        txtName = (TextView) v.findViewById(R.id.frompastor_name);
        txtTitle = (TextView) v.findViewById(R.id.frompastor_title);
        txtChurchName = (TextView) v.findViewById(R.id.frompastor_churchname);
        txtChurchDate = (TextView) v.findViewById(R.id.frompastor_churchdate);


        //Report event
        boolean report = getArguments().getBoolean(KEY_REPORT_FLAG);
        // The flag is read on every view creation, so the event is logged again each time the view
        // is rebuilt, for example when the fragment comes back from the back stack.
        if (report) {
            AppEvent mEvent = new AppEvent("nav_pastor", "app_action");
            EventManager.getInstance().reportEvent(mEvent, true);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both workers must be ready before onResume calls refreshContents; onActivityCreated runs
        // before onResume in the fragment lifecycle.
        super.onActivityCreated(savedInstanceState);

        // Create an image downloader/worker for the signature
        mUrlImageWorkerSignature = new ImageUrlDownloadAndDownsampleWorker(getActivity());
        // Attach the URL bitmap cache
        mUrlImageWorkerSignature.addBitmapCache(bitmapCacheProvider.getUrlBitmapCache());
        // Disable fade-in for the main image
        mUrlImageWorker.setImageFadeIn(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the title to the menu's name
        AppThemeManager.NavItem navItem = null;
        if (mStateItemBean != null)
            navItem = mStateItemBean.getNavItem();

        if (navItem != null) {
            if (!TextUtils.isEmpty(navItem.text_default))
                listener.setTitle(navItem.text_default);
        }

        // Refresh contents
        refreshContents();
    }

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter mIntentFilter) {
        // Uses the caller's filter or creates one, then adds the action string of the theme init
        // and refresh messages.
        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
        }
        mIntentFilter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_INIT.second);
        mIntentFilter.addAction(AppThemeManager.AppThemeMessages.MESSAGE_APPTHEME_REFRESH.second);
        return mIntentFilter;
    }


    @Override
    protected void notifyDataSetChanged() {
        // Every matching notification redraws from the theme manager; the download notifications
        // below do nothing, and the boolean one returns false.
        refreshContents();
    }

    @Override
    protected void notifyOnDownloadUpdate() {
        // nothing to do
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable ignoreId) {
        // nothing to do
        return false;
    }

    @Override
    protected String getTagString() {
        return TAG;
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        // There is no adapter and no parent item: the page is a fixed layout, not a list.
        return null;
    }

    @Override
    public Itemable getParentItem() {
        return null;
    }

    // ------------------------------------------------
    //  helpers
    // ------------------------------------------------

    /**
     * update the display
     */
    protected void refreshContents() {

        // The entity is looked up again on each call, so refreshed theme data appears; when it is
        // null every pastor view is cleared, but the church fields are left to the about-us block
        // below.
        AppThemeManager.SubEntity subEntity = AppThemeManager.getInstance().getSubEntityByTypeAndPosition("pastor", position);

        if (subEntity == null) {
            imMain.setImageDrawable(null);
            imMain.setTag(null);
            imSignature.setImageDrawable(null);
            imSignature.setTag(null);
            imSignature.setVisibility(View.GONE);
            txtDescription.setText("");
            txtName.setText("");
            txtTitle.setText("");
        } else {
            //Set message as text
            txtDescription.setText(subEntity.message);

            //Clear top name
            txtName.setText("");
            // txtName is cleared and title and name are joined with one space into txtTitle, so
            // "A" and "B" give "A B".
            txtTitle.setText(subEntity.title + " " + subEntity.name);

            if (subEntity.imageUrl != null) {
                // The tag works as a cache key: the same URL skips reloading, and a new URL clears
                // the old image first so it does not show while the new one loads.
                if (!subEntity.imageUrl.equals(imMain.getTag())) {
                    imMain.setImageDrawable(null);
                    mUrlImageWorker.loadImage(subEntity.imageUrl, imMain);
                    imMain.setTag(subEntity.imageUrl);
                }
            } else {
                // no image to show reset it to default
                imMain.setImageResource(R.drawable.img_fromthe);
                imMain.setTag(null);
            }

            // A null or empty signature URL hides the view; an unchanged URL leaves the image and
            // its visibility as they are.
            if (TextUtils.isEmpty(subEntity.signatureUrl)) {
                imSignature.setVisibility(View.GONE);
                imSignature.setTag(null);
            } else if (!subEntity.signatureUrl.equals(imSignature.getTag())) {
                imSignature.setImageDrawable(null);
                imSignature.setVisibility(View.VISIBLE);
                mUrlImageWorkerSignature.loadImage(subEntity.signatureUrl, imSignature);
                imSignature.setTag(subEntity.signatureUrl);
            }

        }

        // Read separately from the pastor entry, so church name and date still show when no pastor
        // entry exists.
        AppThemeManager.AboutUsEntry entry = AppThemeManager.getInstance().getAboutUsEntry();

        if (entry != null) {
            String name = entry.name;
            String date = entry.date;

            if (name != null && name.length() > 0)
                txtChurchName.setText(name);
            else
                txtChurchName.setText("");
            if (date != null && date.length() > 0)
                txtChurchDate.setText(String.format(getString(R.string.churchdate_format), date));
            else
                txtChurchDate.setText("");
        } else {
            txtChurchName.setText("");
            txtChurchDate.setText("");
        }


    }
}
