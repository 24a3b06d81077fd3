/*
 * Shows the play-queue drawer's header and toolbar, and hosts a HomeScreenPlayQueueFragment as a
 * child fragment; every toolbar click except Edit and Done is forwarded to that child. The header
 * title is rebuilt from PlaybackManager's queue list on resume and whenever notifyDataSetChanged
 * runs for the actions added in fillNotifyDataSetChangedFilter. A separate StatusTracker receiver,
 * registered from onStart to onStop, reads loop and shuffle status from ACTION_SHOW extras to
 * update the loop icon, show toasts and block shuffle while one is running. onActivityCreated must
 * run before any click, onClosed or onResume, because those dereference activeFragment without a
 * null check.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RightMenuFragment extends LayoutBaseViewFragment {

    private static final String TAG = "RightMenuFragment";
    private TextView mTitleTextView;
    private ImageButton butClear;
    private Button butDone;
    private ImageButton butEdit;
    private ImageButton butSave;
    private ImageButton imbutLoop;
    private ImageButton imbutShuffle;

    /**
     * Created in onActivityCreated and null before that; requestActiveFragment returns it as is.
     */
    private HomeScreenPlayQueueFragment activeFragment;

    private StatusTracker statusTracker;
    /**
     * Changed only by onOpened and onClosed.
     */
    private boolean mIsOpened = false;
    /**
     * True from a shuffle-start status until the shuffle-changed status; updateOnEditMode reads it
     * so that leaving edit mode does not re-enable shuffle during a run.
     */
    private boolean mShuffleRunning = false;

    public boolean isOpened() {
        return mIsOpened;
    }

    private HomeScreenPlayQueueFragment requestActiveFragment() {
        return activeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives activity re-creation, but onCreateView and
        // onActivityCreated still run again, so the views, the receiver and the child fragment are
        // rebuilt each time.
        setRetainInstance(true);
    }

    @Override
    protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter intentFilter) {
        // A null filter is replaced by a new one, so callers may pass either an existing filter to
        // extend or null.
        if (intentFilter == null)
            intentFilter = new IntentFilter();
        // Queue removals and additions change the song count shown in the title, so both trigger a
        // title refresh.
        intentFilter.addAction(CacheManager.CacheMessages.ACTION_RELEASE_FROM_QUEUE_SUCCESSFUL.second);
        intentFilter.addAction(CacheManager.CacheMessages.ACTION_ADD_QUEUE_SUCCESSFUL.second);
        intentFilter.addAction(PlaybackManager.PlaybackRequests.ACTION_SHOW.second);
        return intentFilter;
    }

    @Override
    protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter intentFilter) {
        if (intentFilter == null)
            intentFilter = new IntentFilter();
        // No download actions are added, so the filter is returned with only what the caller
        // passed in.
        return intentFilter;
    }

    @Override
    protected void notifyDataSetChanged() {
        // getString throws on a fragment that isn't attached, so broadcasts arriving after detach
        // are dropped here.
        if (!isAdded())
            return;

        // The view may not be inflated yet when the first broadcast arrives.
        if (mTitleTextView == null)
            return;

        ArrayList<Itemable> arrayList = PlaybackManager.getInstance().getQueueList();
        // A null or empty queue shows the plain title; a queue of 5 items passes 5 as the format
        // argument of the numbered title.
        if (arrayList == null || arrayList.isEmpty())
            mTitleTextView.setText(getString(R.string.now_playing_title));
        else
            mTitleTextView.setText(getString(R.string.now_playing_title_with_number_of_songs, arrayList.size()));
    }

    private int getLoopDrawable() {
        return PlaybackManager.getInstance().isLoop() ? R.drawable.miniplayer_loop_on : R.drawable.miniplayer_loop_off;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_right_sliding_menu, container, false);

        mTitleTextView = (TextView) view.findViewById(R.id.right_drawer_title);
        butClear = (ImageButton) view.findViewById(R.id.clear_button);
        butSave = (ImageButton) view.findViewById(R.id.save_to_playlist_button);
        butEdit = (ImageButton) view.findViewById(R.id.edit_button);
        butDone = (Button) view.findViewById(R.id.done_button);
        imbutLoop = (ImageButton) view.findViewById(R.id.btn_loop);
        // Sets the initial icon from the current loop state; StatusTracker changes it afterwards.
        imbutLoop.setImageResource(getLoopDrawable());
        imbutShuffle = (ImageButton) view.findViewById(R.id.btn_shuffle);

        // The enable_shuffle and enable_loop string resources act as switches: any value other
        // than "true" (case-insensitive) hides the button, though its listener is still attached
        // below.
        if (!(getResources().getString(R.string.enable_shuffle).equalsIgnoreCase("true"))) {
            imbutShuffle.setVisibility(View.GONE);
        }
        if (!(getResources().getString(R.string.enable_loop).equalsIgnoreCase("true"))) {
            imbutLoop.setVisibility(View.GONE);
        }

        butClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestActiveFragment().onClickedClear();
            }
        });
        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestActiveFragment().onClickedCreatePlaylist();
            }
        });
        butEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode swaps Clear and Edit for Done and locks loop and shuffle; see
                // updateOnEditMode.
                updateOnEditMode(true);
            }
        });
        butDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOnEditMode(false);
            }
        });
        imbutLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is not changed here; it changes when the repeat-mode status arrives
                // through StatusTracker.
                requestActiveFragment().onClickedLoop();
            }
        });
        imbutShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestActiveFragment().onClickedShuffle();
                // The toast appears right after the request, before any shuffle status broadcast
                // arrives.
                ToastManager.getInstance().displayToastMessage(getString(R.string.toast_message_shuffle));
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must exist before onStart registers it; onActivityCreated runs before onStart.
        statusTracker = new StatusTracker(this);

        activeFragment = new HomeScreenPlayQueueFragment();
        // commit is asynchronous, so the child's view is not there yet when this method returns.
        getChildFragmentManager().beginTransaction().replace(R.id.right_drawer, activeFragment).commit();
    }

    public void onOpened() {
        mIsOpened = true;
    }

    public void onClosed() {
        mIsOpened = false;
        // Closing the drawer scrolls the queue back to the playing item and always leaves edit
        // mode.
        requestActiveFragment().scrollToPlayPostion();
        updateOnEditMode(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PlaybackManager.PlaybackRequests.ACTION_SHOW.second);
        // This receiver is separate from the data-set filter. It handles only the loop and shuffle
        // status carried in ACTION_SHOW extras.
        // Shuffle broadcasts are not received while stopped, so the running state starts afresh.
        mShuffleRunning = false;
        // Paired with the unregisterReceiver call in onStop.
        getActivity().registerReceiver(statusTracker, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts outside edit mode, with the title rebuilt from the current queue.
        updateOnEditMode(false);
        notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any exception, such as the IllegalArgumentException Android raises for a receiver that
        // isn't registered, is swallowed here.
        try {
            getActivity().unregisterReceiver(statusTracker);
        } catch (Throwable throwable) {

        }
    }

    //  Implementation.
    private void updateOnEditMode(boolean onEdit) {
        // The two values are opposites: editing shows Done only, and viewing shows Clear and Edit
        // only.
        int editVisibility = onEdit ? View.VISIBLE : View.GONE;
        int viewVisibility = onEdit ? View.GONE : View.VISIBLE;
        butClear.setVisibility(viewVisibility);
        butEdit.setVisibility(viewVisibility);
        butDone.setVisibility(editVisibility);
        // Shuffle is usable only when not editing and no shuffle is running; for example, onEdit
        // false with mShuffleRunning true leaves it disabled.
        imbutShuffle.setClickable(!onEdit && !mShuffleRunning);
        imbutShuffle.setEnabled(!onEdit && !mShuffleRunning);
        imbutLoop.setClickable(!onEdit);
        imbutLoop.setEnabled(!onEdit);
        // The child list switches its own rows into or out of edit mode in step with the toolbar.
        requestActiveFragment().updateOnEditMode(onEdit);
    }

    private void updateOnShuffleChange(boolean shuffleEnded) {
        // A start status (shuffleEnded false) sets running to true and disables the button; the
        // ended status reverses both.
        mShuffleRunning = !shuffleEnded;
        imbutShuffle.setClickable(shuffleEnded);
        imbutShuffle.setEnabled(shuffleEnded);
    }

    /**
     * Static and holding only a weak reference, so a registered receiver does not keep the
     * fragment alive.
     */
    private static final class StatusTracker extends BroadcastReceiver {

        private final WeakReference<RightMenuFragment> mReference;

        public StatusTracker(RightMenuFragment rightMenuFragment) {
            mReference = new WeakReference<RightMenuFragment>(rightMenuFragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The fragment has been garbage-collected, so there is nothing to update.
            if (mReference.get() == null)
                return;

            String intentAction = intent.getAction();
            if (intentAction.equals(PlaybackManager.PlaybackRequests.ACTION_SHOW.second)) {
                Bundle bundle = intent.getExtras();
                String statusChanged = bundle.getString("com.elveto.playanywhere_backend_v3.managers.changed");
                Logger.log(TAG, "onReceive: " + intentAction + "/" + statusChanged);
                if (statusChanged == null)
                    return;
                // A repeat-mode change updates the icon and toasts the current loop state read
                // from PlaybackManager, a shuffle start disables the shuffle button, and the
                // shuffle-changed status enables it again; any other value is ignored.
                if (statusChanged.equals("com.elveto.playanywhere.repeatmodechanged")) {
                    mReference.get().imbutLoop.setImageResource(mReference.get().getLoopDrawable());
                    if (PlaybackManager.getInstance().isLoop())
                        ToastManager.getInstance().displayToastMessage(mReference.get().getString(R.string.toast_message_loop_on));
                    else
                        ToastManager.getInstance().displayToastMessage(mReference.get().getString(R.string.toast_message_loop_off));
                } else
                if (statusChanged.equals("com.elveto.playanywhere.shufflemodechange.start"))
                    mReference.get().updateOnShuffleChange(false);
                else
                if (statusChanged.equals("com.elveto.playanywhere.shufflemodechanged"))
                    mReference.get().updateOnShuffleChange(true);
            }
        }
    }

    //  LayoutBaseViewFragment's interface
    @Override
    public InventoryItemsBaseAdapter getAdapter() {
        // This fragment shows no item list, so it has no adapter and no parent item.
        return null;
    }

    @Override
    public Itemable getParentItem() {
        return null;
    }

    @Override
    protected String getTagString() {
        return TAG;
    }

    @Override
    protected void notifyOnDownloadUpdate() {
    }

    @Override
    protected boolean notifyOnDownloadUpdate(Itemable contentItem2Update) {
        return false;
    }
}
