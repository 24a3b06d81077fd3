/*
 * Hosts the side menu's header and swaps the area under it between a nav list and either a
 * settings page or a share page. onActivityCreated puts a new NavListViewFragment into
 * R.id.nav_contents through the activity's fragment manager and sets this fragment as the state
 * listener of all three pages. onFragmentDetached then shows the header buttons that fit whichever
 * page remains. onStart registers one StatusTracker receiver for username, sync and cache
 * broadcasts, and onStop unregisters it. The owning activity calls onOpened and onClosed, and
 * closing while an inner page is showing brings the list back without animation.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.SignupManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.FragmentsStateListener;

import java.lang.ref.WeakReference;

/**
 * The fragment implements both listener interfaces so child pages report list creation and page
 * attach or detach back to it.
 */
public class LeftMainMenuFragment extends Fragment implements NavListViewFragment.ListViewCreatedListener, FragmentsStateListener {

    public static final String TAG = "LeftMainMenuFragment";

    private OnInventoryItemViewClickListener clickListener;

    public interface MainMenuCreatedListener {
        /**
         * @return true if the app should select the main menu item if possible.
         */
        boolean onMainMenuCreatedListener();
    }

    private MainMenuCreatedListener listener;

    public ListView getListView() {
        return listViewFragment != null ? listViewFragment.getListView() : null;
    }

    public NavListViewFragment getNavListViewFragment() {
        return listViewFragment;
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {

    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
        // Settings or sharing leaving means the list is back, so Settings is shown and re-enabled
        // and the list is told it is open again.
        if(fragment instanceof NavSettingsFragment || fragment instanceof ShareFragment) {
            if (butClose != null) {
                butClose.setVisibility(View.GONE);
            }
            butSharing.setVisibility(View.VISIBLE);

            if(butSettings != null) {
                butSettings.setVisibility(View.VISIBLE);
                butSettings.setEnabled(true);
            }

            if(listViewFragment != null) {
                listViewFragment.onOpened();
            }
        }
        else if(fragment instanceof NavListViewFragment) {
            if (butSettings != null) {
                butSettings.setVisibility(View.GONE);
            }
            butSharing.setVisibility(View.GONE);

            if(butClose != null) {
                butClose.setVisibility(View.VISIBLE);
                butClose.setEnabled(true);
            }
        }
    }

    /**
     * Called when this fragment's list has loaded ready for lifecycle events.
     */
    @Override
    public void onListViewCreatedListener() {
        // Whether item 0 is opened automatically is left to the activity's answer.
        if(listener != null && listener.onMainMenuCreatedListener()) {
            clickListener.onLeftMenuItemClicked(0, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (MainMenuCreatedListener) activity;
            // Both casts share one try, so if the first cast fails the second is never attempted.
            clickListener = (OnInventoryItemViewClickListener) activity;
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Maintain this instance across configuration changes.
        setRetainInstance(true);
    }

    private TextView textView;
    private ImageButton butSettings;
    private ImageButton butSharing;
    private Button butClose;

    private RelativeLayout rlUserInfo;

    private ProgressBar mSyncingIcon;
    private TextView mSyncingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_left_sliding_menu, container, false);

        /* find items inside view */
        textView = (TextView) v.findViewById(R.id.user_name);
        butSettings = (ImageButton) v.findViewById(R.id.options_button);
        butSharing = (ImageButton) v.findViewById(R.id.sharing_button);
        butClose = (Button) v.findViewById(R.id.close_button);
        rlUserInfo = (RelativeLayout) v.findViewById(R.id.user_info);

        mSyncingIcon = (ProgressBar) v.findViewById(R.id.syncing_media_progress_bar);
        mSyncingText = (TextView) v.findViewById(R.id.syncing_media);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The receiver and pages are built here because this runs after the views exist. onStart,
        // which registers the receiver, comes after this point.
        statusTracker = new StatusTracker(this);

        this.settingsFragment = new NavSettingsFragment();
        this.shareFragment = new ShareFragment();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The list is assigned inside the call, so listViewFragment is set before setListeners
        // below. commit only queues the transaction, so the listeners are in place before the page
        // attaches.
        ft.replace(R.id.nav_contents, listViewFragment = new NavListViewFragment());
        ft.commit();

        settingsFragment.setListeners(this);
        shareFragment.setListeners(this);
        listViewFragment.setListeners(this, clickListener, this);

        // Settings is shown and Close hidden to start with, to match the list being the first
        // page.
        butSettings.setVisibility(View.VISIBLE);
        butSettings.setEnabled(true);

        butClose.setVisibility(View.GONE);

        butSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButSettings();
            }
        });

        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButClose();
            }
        });

        butSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideInToContent(shareFragment);
            }
        });
    }

    private boolean mIsOpened = false;

    public boolean isOpened() {
        return mIsOpened;
    }

    public void onOpened() {
        mIsOpened = true;

        if(listViewFragment != null) {
            listViewFragment.onOpened();
        }
    }

    public void onClosed() {
        mIsOpened = false;

        // Only a visible inner page is swapped out, so closing while the list already shows
        // changes nothing.
        if(settingsFragment.isVisible() || shareFragment.isVisible()) {
            // If the user was in the settings/share screen, this will slide them back without a transition.
            closeInnerFragment(false);
        }

        if(listViewFragment != null) {
            listViewFragment.onClosed();
        }
    }

    private void refreshAdvertisements() {
        if(!isAdded())
            return;

    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        SignupManager.getInstance().updateWithUsernameFilter(intentFilter);
        CacheManager.getInstance().updateOrCreateCacheMessageFilter(intentFilter);
        SyncManager.getInstance().updateOrCreateFilter(intentFilter);

        // One filter collects the actions of all three managers, so a single receiver covers
        // username, sync and cache broadcasts.
        getActivity().registerReceiver(statusTracker, intentFilter);

        // Broadcasts sent while stopped are missed, so the name and sync indicator are read fresh
        // on each start.
        updateUsername();

        if(SyncManager.getInstance().isServiceRunning())
            showSyncingMedia();
        else
            hideSyncingMedia();
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Errors are swallowed, so an unregister with no matching registration does not crash
            // onStop.
            getActivity().unregisterReceiver(statusTracker);
        }
        catch (Throwable e) {
        }
    }

    private void slideInToContent(Fragment fragment) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        ft.replace(R.id.nav_contents, fragment);
        ft.commit();
        // Runs the queued transaction now rather than later, so the swap is finished and isAdded
        // or isVisible see the new page before this returns.
        getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    private NavSettingsFragment settingsFragment;
    private ShareFragment shareFragment;

    private void onButSettings() {
        // Settings data is refreshed with false before the page slides in. The button is then
        // disabled against repeat taps until onFragmentDetached enables it again when the page
        // leaves.
        settingsFragment.updateData(false);
        slideInToContent(settingsFragment);

        butSettings.setEnabled(false);
    }

    private void onButClose() {
        closeInnerFragment(true);
    }

    private void closeInnerFragment(boolean animate) {
        // Returns when neither inner page is in place, so calling it while the list shows does
        // nothing.
        if (!settingsFragment.isAdded() && !shareFragment.isAdded())
            return;

        Logger.log(TAG, "closeInnerFragment(" + animate + ")");

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if(animate)
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.replace(R.id.nav_contents, listViewFragment);

        ft.commit();

        // Close stays disabled until the list is next replaced by an inner page, which enables it
        // again in onFragmentDetached.
        butClose.setEnabled(false);
    }

    private NavListViewFragment listViewFragment;

    private StatusTracker statusTracker;

    /**
     * The class is static and holds the fragment through a WeakReference, so the registered
     * receiver does not keep the fragment alive.
     */
    private static final class StatusTracker extends BroadcastReceiver {

        private final WeakReference<LeftMainMenuFragment> mReference;

        public StatusTracker(LeftMainMenuFragment fragment) {
            mReference = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Returns when the fragment has been collected, so late broadcasts do nothing.
            if(mReference.get() == null) {
                return;
            }

            String receivedAction = intent.getAction();

            if(receivedAction.equals(SignupManager.SignupMessages.MESSAGE_USERNAME_REFRESH.second)) {
                mReference.get().updateUsername();
            }
            else if (receivedAction.equals(SyncManager.SyncMessages.ACTION_STARTED_SYNCING_INVENTORY.second)) {
                mReference.get().showSyncingMedia();
            }
            else if (receivedAction.equals(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second)) {
                mReference.get().hideSyncingMedia();
            }
            else if(receivedAction.equals(CacheManager.CacheMessages.MESSAGE_PURGE_COMPLETED.second) ||
                    receivedAction.equals(CacheManager.CacheMessages.MESSAGE_TRACK_COMPLETED_DOWNLOAD.second) ||
                    receivedAction.equals(CacheManager.CacheMessages.MESSAGE_TRACK_DELETED.second)) {

                // Purge, finished download and deleted track broadcasts each refresh the settings
                // data with true.
                mReference.get().settingsFragment.updateData(true);
            }
        }
    }

    private void showSyncingMedia() {
        mSyncingIcon.setVisibility(View.VISIBLE);
        mSyncingText.setVisibility(View.VISIBLE);
    }

    private void hideSyncingMedia() {
        mSyncingIcon.setVisibility(View.GONE);
        mSyncingText.setVisibility(View.GONE);
    }

    private void updateUsername() {
        // Marking the text view as selected lets a long name scroll when the layout uses marquee.
        textView.setText(PersistentConfiguration.getInstance().getConsumerUsername());
        textView.setSelected(true);
    }

}
