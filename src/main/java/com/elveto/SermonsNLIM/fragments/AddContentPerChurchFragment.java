/*
 * Shows one church's content credits as a row of tappable credit tiles, with a list of redeemable
 * items for the selected credit type below them. The church's LicenseSummary and an initial type
 * come in through the fragment arguments. On each resume, refreshContents rebuilds the tiles from
 * AddContentManager summaries for every type in AddContentManager.TYPES and selects the tile
 * matching mInitialType. onViewCredit then installs an albums adapter for "choir" or a
 * playable-items adapter for any other type. While resumed, a broadcast receiver refreshes the
 * view on redeem and summary messages, shows error toasts and toggles the redeem and loading
 * indicators. A TimeHandler loop calls refreshCurrentTime every 400 ms until onDestroy removes its
 * pending message.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.AddContentAlbumsAdapter;
import com.elveto.SermonsNLIM.adapters.AddContentPlayableItemsAdapter;
import com.elveto.SermonsNLIM.adapters.ShowableItemsAdapter;
import com.elveto.SermonsNLIM.adapters.ShowableItemsContainer;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.GridAndListViewWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.AddContentMessages;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.LicenseSummary;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.SampleAlbum;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager.SamplePlaybackMessages;
import com.elveto.playanywhere_backend_v3.managers.SamplePlaybackManager.SamplePlaybackRequests;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AddContentPerChurchFragment extends Fragment implements ShowableItemsContainer
{
    private static final String TAG = "AddContentPerChurchFragment";

    /**
     * Bundle keys written by newInstance and read back in onAttach: the parent LicenseSummary and
     * the credit type to select first.
     */
    protected static final String KEY_P_ITEM = "PARENT_ITEM";
    protected static final String KEY_S_ITEM = "STRING_ITEM";

    /**
     * Serves both as the Handler message code for the periodic refresh and as the first delay, in
     * milliseconds, that refreshContents hands to queueNextRefresh.
     */
    private static final int REFRESH_TIME = 1;

    /**
     * Created at the end of onActivityCreated(); refreshContents and queueNextRefresh use it
     * without a null check.
     */
    private TimeHandler mTimeHandler;

    /**
     * Parent summary for the church: parent_entity_id keys the per-type lookups in
     * refreshContents, and parent_entity_name becomes the title.
     */
    protected AddContentManager.LicenseSummary mSummary;
    /**
     * Updated on album clicks and on redeem, so that the next refreshContents reselects the same
     * type's tile.
     */
    protected String mInitialType;

    /**
     * Non-null only between onResume and onPause; onPause unregisters it and clears it so the next
     * resume registers a new one.
     */
    protected BroadcastReceiver syncDataReceiver;
    protected LayoutInflater layoutInflater;
    protected ProgressBar prgrLoadingList;
    protected LinearLayout llCredits;
    protected ListView listView;
    /**
     * Thumbnail worker, passed only to the albums adapter; mAdvImageWorker is passed to both
     * adapter types.
     */
    protected GridAndListViewWorker mImageWorker;
    protected ImageUrlDownloadWorker mAdvImageWorker;
    protected ProgressDialog redeemDialog;
    /**
     * The hosting activity when it implements the interface; if the cast fails, the exception is
     * only logged and this stays unset.
     */
    protected OnInventoryItemViewClickListener listener;


    /**
     * Reports no zone name to the adapters this fragment contains.
     */
    @Override
    public String getZoneName()
    {
        return null;
    }

    @Override
    public int getOffsetItemsCount()
    {
        return 0;
    }

    /**
     * Redraws the visible rows without replacing the adapter; does nothing before
     * onActivityCreated has set listView.
     */
    @Override
    public void onNeedListViewInvalidate()
    {
        if (listView != null)
        {
            listView.invalidateViews();
        }
    }

    /**
     * The summary and type go into the arguments Bundle rather than fields, because Android
     * restores fragment arguments when it recreates the fragment.
     */
    public static AddContentPerChurchFragment newInstance(AddContentManager.LicenseSummary summary, String primaryType)
    {
        AddContentPerChurchFragment fragment = new AddContentPerChurchFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_P_ITEM, summary);
        args.putString(KEY_S_ITEM, primaryType);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Read here so mSummary and mInitialType are set before onActivityCreated and
        // refreshContents use them.
        mSummary = getArguments().getParcelable(KEY_P_ITEM);
        mInitialType = getArguments().getString(KEY_S_ITEM);

        try
        {
            this.listener = (OnInventoryItemViewClickListener) activity;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }
    }

    @Override
    public AddContentManager.LicenseSummary getLicenseSummary()
    {
        return mSummary;
    }

    /**
     * Tells the adapter how many extra null rows to add after its items. For example, an adapter
     * not on its last page gives 1 when the device is online and 0 when it is offline. Needs
     * listView to be set already.
     */
    @Override
    public int getNullItemsCount()
    {
        ShowableItemsAdapter adapter = (ShowableItemsAdapter) listView.getAdapter();
        if (adapter != null && AddContentManager.getInstance().isLastPage(adapter.getAdapterTypeString()))
        {
            //  We are on the last page, no extra items
            return 0;
        }

        //  Not on the last page (or no adapter yet): one extra item, but only if the device is online.
        boolean isOnline = Utils.isDeviceOnline();
        return (isOnline ? 1 : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Later lookups in this fragment cast the views from this layout and use them without null
        // checks.
        View view = inflater.inflate(R.layout.v3_addcontent_listview, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Kept for inflating credit tiles in refreshContents.
        layoutInflater = getLayoutInflater(savedInstanceState);

        listView = (ListView) getView().findViewById(R.id.list_view);
        prgrLoadingList = (ProgressBar) getView().findViewById(R.id.progressbar_loading_list);

        // The thumbnail size is a quarter of the shorter display side: for a 720 by 1280 display,
        // min is 720 and 720 >> 2 = 180.
        int minDimension = Math.min(GuiUtil.getDisplayWidth(getActivity()), GuiUtil.getDisplayHeight(getActivity()));
        mImageWorker = new GridAndListViewWorker(getActivity(), (minDimension >> 2));
        mImageWorker.addBitmapCache(CacheManager.getInstance().getAlbumArtCache());
        mImageWorker.setLoadingImage(R.drawable.thumb_small);

        mAdvImageWorker = new ImageUrlDownloadWorker(getActivity());
        mAdvImageWorker.addBitmapCache(CacheManager.getInstance().getAdvBitmapCache());

        // Sets up the redeem panel, credits row, click handling and handler; it must run after
        // listView and both image workers exist, because those steps use them.
        onActivityCreated();
    }

    protected void onActivityCreated()
    {
        // enable redeem panel
        RelativeLayout redeemPanel = (RelativeLayout) getView().findViewById(R.id.addcontent_redeem_panel);
        redeemPanel.setVisibility(View.VISIBLE);

        // Created once here, then shown and cancelled by the redeem progress broadcasts.
        redeemDialog = new ProgressDialog(getActivity());
        redeemDialog.setMessage(getString(R.string.redeem_message));

        llCredits = (LinearLayout) getView().findViewById(R.id.creditsValues);

        TextView tvChurchTitle = (TextView) getView().findViewById(R.id.churchTitle);
        tvChurchTitle.setText(mSummary.parent_entity_name);

        // A null item at the clicked position only makes the adapter redraw. Any other playable
        // item is ignored here, and a SampleAlbum is forwarded to the listener with its adapter's
        // summary.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Adapter adapter = parent.getAdapter();

                if (adapter instanceof AddContentPlayableItemsAdapter)
                {
                    AddContentPlayableItemsAdapter addAdapter = (AddContentPlayableItemsAdapter) adapter;
                    final Object item = addAdapter.getItem(position);
                    if (item == null)
                    {
                        addAdapter.notifyDataSetChanged();
                    }
                }
                else if (adapter instanceof AddContentAlbumsAdapter)
                {
                    AddContentAlbumsAdapter addAdapter = (AddContentAlbumsAdapter) adapter;
                    final Object item = addAdapter.getItem(position);
                    if (item == null)
                    {
                        addAdapter.notifyDataSetChanged();
                    }
                    else if (item instanceof AddContentManager.SampleAlbum)
                    {
                        LicenseSummary summary = addAdapter.getLicenseSummary();
                        // Remembered so that coming back to this fragment reselects this type's
                        // tile.
                        mInitialType = summary.license_sub_type;
                        listener.onDisplayChoirContents(summary, (SampleAlbum) item);
                    }
                }
            }
        });

        // Created last; onResume's refreshContents queues messages on it.
        mTimeHandler = new TimeHandler(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Tiles are rebuilt before the receiver is registered, so broadcasts arriving later
        // refresh on top of a complete row.
        refreshContents();

        //  Initialize and register the receiver for add content messages
        createSyncDataReceiver();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops any sample that is still playing once the fragment leaves the screen.
        SamplePlaybackManager.getInstance().stop();

        if (syncDataReceiver != null)
        {
            getActivity().unregisterReceiver(syncDataReceiver);
            syncDataReceiver = null;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removing the pending REFRESH_TIME message ends the loop, because handleMessage is the
        // only place that requeues it while no refreshContents runs.
        if (mTimeHandler != null)
        {
            mTimeHandler.removeMessages(REFRESH_TIME);
        }
    }

    /**
     * Clears and rebuilds the credit tiles. For each type, a missing summary becomes a zero-count
     * summary built from mSummary, and any zero count is skipped. For example, 3 credits for one
     * type and no summary for another yield a single tile showing 3.
     */
    protected void refreshContents()
    {
        FragmentActivity activity = getActivity();

        // remove all items and re-add them
        llCredits.removeAllViews();
        // Stays null when mInitialType is unset or its type has no credits; then no tile is
        // selected and the list keeps its current adapter.
        View defaultViewShow = null;

        for (String type : AddContentManager.TYPES)
        {
            LicenseSummary summary = AddContentManager.getInstance().getSummary(mSummary.parent_entity_id, type);
            if (summary == null)
            {
                summary = new LicenseSummary(mSummary);
                summary.count = 0;
                summary.license_sub_type = type;
            }

            if (summary.count == 0)
            {
                continue;
            }

            View creditView = layoutInflater.inflate(R.layout.v3_credit_frame, null);

            ImageView backdrop = (ImageView) creditView.findViewById(R.id.image);
            // Background colour and subtitle both depend on the type and the count, so a refresh
            // after a redeem updates them.
            int backgroundColor = ContextUtils.getCreditsButtonBackgroundColor(activity, summary.license_sub_type, summary.count);
            backdrop.setBackgroundColor(backgroundColor);

            TextView tvNumber = (TextView) creditView.findViewById(R.id.value);
            tvNumber.setText(String.valueOf(summary.count));

            TextView tvText = (TextView) creditView.findViewById(R.id.name);
            tvText.setText(ContextUtils.getCreditsButtonSubtitle(activity, summary.license_sub_type, summary.count));

            llCredits.addView(creditView);

            // The tag carries the summary that onViewCredit reads back from the tapped view.
            creditView.setTag(summary);
            creditView.setClickable(true);


            creditView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onViewCredit(v);
                }
            });

            // if this is our initial type, store it
            if (type.equals(mInitialType))
            {
                defaultViewShow = creditView;
            }
        }

        // Reselecting the initial tile after every rebuild keeps the list on the same type.
        // onViewCredit replaces the adapter only when the type changes, so a refresh does not
        // reload the list.
        if (defaultViewShow != null)
        {
            onViewCredit(defaultViewShow);
        }

        // Restarts the periodic loop; queueNextRefresh drops any message already pending, so
        // repeated refreshes still leave one message queued.
        queueNextRefresh(REFRESH_TIME);
    }

    private void onViewCredit(View v)
    {
        // getActivity() is null while the fragment isn't added, and the new adapters need it, so
        // nothing happens in that state.
        if (isAdded() == false)
        {
            return;
        }

        Object tag = v.getTag();
        if (tag instanceof LicenseSummary == false)
        {
            return;
        }

        LicenseSummary summary = (LicenseSummary) tag;

        // A tile with zero or fewer credits shows an error toast instead of switching the list.
        if (summary.count <= 0)
        {
            // we don't have credits!
            ToastManager.getInstance().displayShortToastMessage(R.string.err_712);
            return;
        }

        // The adapter is replaced only when there is none, or when its type string differs from
        // the tapped summary's. For example, tapping the "choir" tile twice builds one albums
        // adapter and reports one event. A non-null adapter that is not a ShowableItemsAdapter is
        // kept.
        if ("choir".equals(summary.license_sub_type))
        {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null
                    || (adapter instanceof ShowableItemsAdapter && (summary.license_sub_type.equals(((ShowableItemsAdapter) adapter).getAdapterTypeString())) == false))
            {
                listView.setAdapter(new AddContentAlbumsAdapter(getActivity(), AddContentPerChurchFragment.this, summary, mImageWorker,
                        mAdvImageWorker));
                // The spinner stays visible until the adapter calls onFetchCompleted.
                prgrLoadingList.setVisibility(View.VISIBLE);

                EventManager.getInstance().reportEvent(new AppEvent("nav_credits_choirs", "app_action"), true);
            }
        }
        else
        {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null
                    || (adapter instanceof ShowableItemsAdapter && (summary.license_sub_type.equals(((ShowableItemsAdapter) adapter).getAdapterTypeString())) == false))
            {
                listView.setAdapter(new AddContentPlayableItemsAdapter(getActivity(), AddContentPerChurchFragment.this, summary, mAdvImageWorker));
                prgrLoadingList.setVisibility(View.VISIBLE);

                EventManager.getInstance().reportEvent(new AppEvent("nav_credits_sermons", "app_action"), true);
            }
        }


        // Shows the selector only on the tapped tile; this runs even when the adapter was left
        // unchanged.
        for (int i = 0; i < llCredits.getChildCount(); i++)
        {
            View credit = llCredits.getChildAt(i);
            ImageView selector = (ImageView) credit.findViewById(R.id.selector);
            if (selector != null)
            {
                selector.setVisibility(credit == v ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void createSyncDataReceiver()
    {
        syncDataReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                Logger.log(TAG, " Action : " + action);

                // Action strings come from the .second field of each message constant; these four
                // change credit counts, so the tiles are rebuilt.
                if (action.equals(AddContentMessages.MESSAGE_REDEEM_SUCCESS.second)
                        || action.equals(AddContentMessages.MESSAGE_SUMMARY_READ_TOTAL.second)
                        || action.equals(AddContentMessages.MESSAGE_SUMMARY_READ_DISTINCT.second)
                        || action.equals(AddContentMessages.MESSAGE_INVENTORY_REPOPULATED.second))
                {
                    listView.invalidateViews();
                    refreshContents();

                    // Any of the four actions that carries extras is treated as a finished redeem
                    // and opens the success dialog; a missing parent entity extra defaults to 0.
                    if (intent.getExtras() != null)
                    {
                        SampleAlbum album = intent.getParcelableExtra("com.elveto.playanywhere_backend_v3.addcontent.sample");
                        String type = intent.getStringExtra("com.elveto.playanywhere_backend_v3.addcontent.type");
                        long entity = intent.getLongExtra("com.elveto.playanywhere_backend_v3.addcontent.parentEntity", 0);

                        onRedeemSuccess(album, type, entity);
                    }

                }
                else if (action.equals(AddContentMessages.MESSAGE_REDEEM_CONNECTION_ERROR.second)
                        || action.equals(AddContentMessages.MESSAGE_METADATA_SEARCH_CONNECTION_ERROR.second))
                {
                    ToastManager.getInstance().displayShortToastMessage(R.string.err_connection);
                }
                else if (action.equals(AddContentMessages.MESSAGE_REDEEM_RESPONSE_ERROR.second)
                        || action.equals(AddContentMessages.MESSAGE_METADATA_SEARCH_RESPONSE_ERROR.second))
                {
                    Bundle extras = intent.getExtras();
                    // An error without extras, or without a map under "msg.key", is ignored. The
                    // map must hold a Long under "code".
                    if (extras == null || !(intent.getSerializableExtra("msg.key") instanceof Map))
                    {
                        return;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) intent.getSerializableExtra("msg.key");

                    Long code = (Long) map.get("code");

                    ToastManager.getInstance().displayToastMessageForErrorCode(code);
                }
                else if (action.equals(AddContentMessages.MESSAGE_DISPLAY_REDEEM_PROGRESS_DIALOG.second))
                {
                    if (null != redeemDialog)
                    {
                        redeemDialog.show();
                    }
                }
                else if (action.equals(AddContentMessages.MESSAGE_HIDE_REDEEM_PROGRESS_DIALOG.second))
                {
                    if (null != redeemDialog)
                    {
                        redeemDialog.cancel();
                    }
                }
                else if (action.equals(AddContentMessages.MESSAGE_DISPLAY_METADATA_SEARCH_PROGRESS_DIALOG.second))
                {
                    // Metadata search progress is shown through the adapter's loading flag rather
                    // than a dialog.
                    @SuppressWarnings("unchecked")
                    ShowableItemsAdapter adapter = (ShowableItemsAdapter) listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setLoading(true);
                    }
                    listView.invalidateViews();
                }
                else if (action.equals(AddContentMessages.MESSAGE_HIDE_METADATA_SEARCH_PROGRESS_DIALOG.second))
                {
                    @SuppressWarnings("unchecked")
                    ShowableItemsAdapter adapter = (ShowableItemsAdapter) listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setLoading(false);
                    }
                    listView.invalidateViews();
                }
                else if (action.equals(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_LOADING_SAMPLE.second)
                        || action.equals(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_MEDIAHANDLE_ERROR_SAMPLE.second))
                {
                    // Sample playback state changes only redraw the rows, so each row can reflect
                    // the new state.
                    listView.invalidateViews();
                }
                else if (action.equals(SamplePlaybackMessages.MESSAGE_MEDIAPLAYER_STATE_PREPARED_SAMPLE.second))
                {
                    listView.invalidateViews();
                }
                else if (action.equals(SamplePlaybackRequests.ACTION_SHOW_SAMPLE.second))
                {
                    listView.invalidateViews();
                }
            }
        };

        // The filter is filled from both managers, so the receiver gets exactly the actions they
        // register.
        IntentFilter filter = new IntentFilter();
        AddContentManager.getInstance().updateIntentFilter(filter);
        SamplePlaybackManager.getInstance().updateIntentFilter(filter);

        // Registered on the activity, and unregistered in onPause with the same activity.
        getActivity().registerReceiver(syncDataReceiver, filter);
    }

    //  Called when the redeem button is pushed
    @Override
    public void onRedeemButton(SampleAlbum sampleObject, LicenseSummary summary)
    {
        // store initial type that was selected, makes it easier to jump to same type when coming back
        mInitialType = summary.license_sub_type;

        // The dialog receives the current credit count and parent entity id from the summary of
        // the row that was tapped.
        AddContentRedeemDialogFragment.newInstance(sampleObject, summary.count, summary.license_sub_type, summary.parent_entity_id).show(getActivity()
                .getSupportFragmentManager(), "AddContentRedeemDialogFragment");
    }

    // once we've loaded the first page of items, we hide the loading indicator
    @Override
    public void onFetchCompleted()
    {
        // Can be called before onActivityCreated has found the spinner, hence the null check.
        if (prgrLoadingList != null)
        {
            prgrLoadingList.setVisibility(View.GONE);
        }
    }

    //  Called when redeem has successfully completed
    public void onRedeemSuccess(SampleAlbum sampleObject, String type, long parentEntity)
    {
        // The values come from the redeem broadcast's extras; type may be null and parentEntity 0
        // when those extras are absent.
        AddContentRedeemSuccessDialog.newInstance(sampleObject, type, parentEntity).show(getActivity().getSupportFragmentManager(),
                "AddContentRedeemSuccessDialog");
    }

    protected void notifyDataSetChanged()
    {
        @SuppressWarnings("unchecked")
        ShowableItemsAdapter adapter = (ShowableItemsAdapter) listView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The message is obtained before removeMessages, which clears only messages already queued, so
     * the new one survives and at most one REFRESH_TIME message stays pending.
     */
    protected void queueNextRefresh(long delay)
    {
        final Message message = mTimeHandler.obtainMessage(REFRESH_TIME);
        mTimeHandler.removeMessages(REFRESH_TIME);
        mTimeHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Lets the current adapter update its active item, but only while the fragment is attached; it
     * always returns a 400 ms delay until the next call.
     */
    protected long refreshCurrentTime()
    {
        if (listView != null && isAdded())
        {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof ShowableItemsAdapter)
            {
                ((ShowableItemsAdapter) adapter).updateActiveItem();
            }
        }
        return 400;
    }

    /**
     * Static, and holds the fragment through a WeakReference, so queued messages do not keep a
     * strong reference to the fragment.
     */
    protected final static class TimeHandler extends Handler
    {
        private final WeakReference<AddContentPerChurchFragment> mAudioPlayer;

        public TimeHandler(AddContentPerChurchFragment player)
        {
            mAudioPlayer = new WeakReference<AddContentPerChurchFragment>(player);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case REFRESH_TIME:
                // Each REFRESH_TIME message runs one refresh and queues the next using the
                // returned delay, so the loop repeats every 400 ms.
                long next = mAudioPlayer.get().refreshCurrentTime();
                mAudioPlayer.get().queueNextRefresh(next);
                break;
            }
        }
    }

}
