/*
 * Lists calendar entries through a CalendarItemsAdapter that takes this fragment as its
 * ShowableItemsContainer, and swaps the list for an offline panel when connectivity is lost. Each
 * onResume does four things: it reattaches the adapter if the view is new, shows the loading bar,
 * sets the title from the navigation item, and registers a broadcast receiver for calendar and
 * connectivity messages. onPause unregisters that receiver and saves the list's scroll state for
 * the next reattach. Taps on date rows go to the host activity, and pull-to-refresh calls the
 * adapter's notifyDataSetToChangeBackwards. onFetchCompleted and the error broadcasts clear every
 * progress indicator.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.CalendarItemsAdapter;
import com.elveto.SermonsNLIM.adapters.ShowableItemsContainer;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CalendarManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;

import java.util.Map;

public class HomeScreenCalendarFragment extends Fragment implements ShowableItemsContainer {
    private static final String TAG = HomeScreenCalendarFragment.class.getSimpleName();

    /**
     * Argument key written by newInstance and read back in onAttach.
     */
    protected static final String KEY_NAVIGATION_BEAN = "StateItemBean_key";

    /**
     * The host activity. It stays null if the activity does not implement the interface, because
     * onAttach only logs the failed cast.
     */
    protected OnInventoryItemViewClickListener listener;
    protected StateItemBean mStateItemBean;

    protected ListView listView;
    protected RelativeLayout rlTopProgress;
    protected ProgressBar prgrLoadingList;
    /**
     * List scroll state captured in onPause. It is restored when a recreated ListView is given the
     * kept adapter back.
     */
    protected Parcelable listViewState;
    protected CalendarItemsAdapter adapter;
    /**
     * Non-null only between createSyncDataReceiver in onResume and the unregister call in onPause.
     */
    protected BroadcastReceiver syncDataReceiver;
    protected SwipeRefreshLayout swipeRefreshLayout;

    private FrameLayout offline;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_calendar_listview, container, false);

        offline = (FrameLayout) view.findViewById(R.id.offline);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.lv_swipe_rl);
        listView = (ListView) view.findViewById(R.id.list_view);
        prgrLoadingList = (ProgressBar) view.findViewById(R.id.progressbar_loading_list);

        rlTopProgress = (RelativeLayout) view.findViewById(R.id.rl_top_progress);

        return view;
    }

    public static HomeScreenCalendarFragment newInstance(StateItemBean bean) {
        HomeScreenCalendarFragment homeScreenCalendarFragment = new HomeScreenCalendarFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NAVIGATION_BEAN, bean);
        homeScreenCalendarFragment.setArguments(args);
        return homeScreenCalendarFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        // The bean must arrive through newInstance, because it is read back from the arguments
        // under the same key.
        mStateItemBean = bundle.getParcelable(KEY_NAVIGATION_BEAN);
        try {
            listener = (OnInventoryItemViewClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            Logger.log(TAG, "onAttach", e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only clicks on rows of a CalendarItemsAdapter are handled.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                if (adapter instanceof CalendarItemsAdapter) {
                    CalendarItemsAdapter calendarItemsAdapter = (CalendarItemsAdapter) adapter;
                    Object item = calendarItemsAdapter.getItem(position);
                    // Date rows that are not section rows open their details through the host
                    // listener; section rows are ignored.
                    if (item instanceof CalendarManager.CalendarDate) {
                        if (!(item instanceof CalendarManager.CalendarSection)) {
                            CalendarManager.CalendarDate calendarDate = (CalendarManager.CalendarDate) item;
                            listener.onCalendarEventDetailsClicked(calendarDate);
                        }
                    } else if (item == null) {
                        calendarItemsAdapter.setLoading(true);
                        calendarItemsAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // The start and end offsets are both -1<<30 (-1073741824), far above the layout, which
        // keeps the built-in refresh spinner off-screen. A pull shows rlTopProgress instead.
        swipeRefreshLayout.setProgressViewOffset(false, -1<<30, -1<<30);
        swipeRefreshLayout.setColorSchemeResources(R.color.calendar_start_time_color, R.color.calendar_usual_item_color, R.color.credits_choir_color, R.color.credits_sermon_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hidden again by onFetchCompleted, which also clears the swipe layout's
                // refreshing flag.
                rlTopProgress.setVisibility(View.VISIBLE);
                ListAdapter listAdapter = listView.getAdapter();
                if (listAdapter instanceof CalendarItemsAdapter) {
                    ((CalendarItemsAdapter) listAdapter).notifyDataSetToChangeBackwards();
                }
            }
        });
        // Reported once per onActivityCreated, not on each resume.
        EventManager.getInstance().reportEvent(new AppEvent("nav_calendar",
                "app_action"), true);

    }

    /**
     * Passing true shows the offline panel and hides the list; passing false does the reverse.
     */
    protected void onConnectivityChanged(boolean unavailable) {
        offline.setVisibility(unavailable ? View.VISIBLE : View.GONE);
        listView.setVisibility(unavailable ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRedeemButton(AddContentManager.SampleAlbum item, AddContentManager.LicenseSummary license) {

    }

    @Override
    public int getNullItemsCount() {
        // One extra null item while the device is online, none while it is offline.
        if (Utils.isDeviceOnline())
            return 1;

        return 0;
    }

    /**
     * Skipped when the view has not been created yet.
     */
    @Override
    public void onNeedListViewInvalidate() {
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    @Override
    public int getOffsetItemsCount() {
        return 0;
    }

    @Override
    public String getZoneName() {
        return null;
    }

    @Override
    public AddContentManager.LicenseSummary getLicenseSummary() {
        return null;
    }

    /**
     * Resets all three indicators: the loading bar shown by refreshContents, the swipe spinner,
     * and the top progress shown by onRefresh.
     */
    @Override
    public void onFetchCompleted() {
        if (prgrLoadingList != null) {
            prgrLoadingList.setVisibility(View.GONE);
        }
        swipeRefreshLayout.setRefreshing(false);
        rlTopProgress.setVisibility(View.GONE);
    }

    /**
     * Errors end progress exactly as success does; the receiver adds the toast afterwards.
     */
    private void onFetchError() {
        onFetchCompleted();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the adapter when needed and shows the loading bar.
        refreshContents();
        AppThemeManager.NavItem navItem = null;
        if (mStateItemBean != null) {
            navItem = mStateItemBean.getNavItem();
        }

        if (navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
            listener.setTitle(navItem.text_default);
        }

        // The receiver is registered on every resume and unregistered in onPause, so at most one
        // is live at a time.
        createSyncDataReceiver();

        // Applied directly because any connectivity broadcast sent while the fragment was paused
        // was not received.
        onConnectivityChanged(!Utils.isDeviceOnline());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (syncDataReceiver != null) {
            // Unregistering must happen before the next onResume. createSyncDataReceiver
            // overwrites the field, so a receiver still registered at that point could no longer
            // be reached.
            getActivity().unregisterReceiver(syncDataReceiver);
            syncDataReceiver = null;
        }

        if (listView != null) {
            // Saved here and restored in refreshContents.
            listViewState = listView.onSaveInstanceState();
        }
    }

    private void refreshContents() {
        // Without this guard, getActivity() could be null when the adapter is built.
        if (!isAdded()) {
            return;
        }
        prgrLoadingList.setVisibility(View.VISIBLE);
        // Three cases follow. On the first resume both the ListView's adapter and the field are
        // null, so an adapter is created and attached with no restore. On a plain resume the
        // ListView already has it, so only the loading bar changes. After the view is rebuilt, the
        // new ListView has no adapter but the field holds the old one, so it is reattached and
        // listViewState is restored.
        if (listView.getAdapter() == null) {
            boolean hadAdapter = adapter != null;
            if (adapter == null) {
                adapter = new CalendarItemsAdapter(getActivity(), this, null);
            }
            listView.setAdapter(adapter);
            if (hadAdapter && listViewState != null) {
                listView.onRestoreInstanceState(listViewState);
            }
        }
    }

    private void createSyncDataReceiver() {
        syncDataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.log(TAG, " Action : " + action);

                // An absent message passes true to onConnectivityChanged and a present message
                // passes false. These checks do not return, so the calendar checks below still
                // run.
                if (action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT.second)
                        || action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT.second)) {
                    onConnectivityChanged(action.equals(ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT.second));
                }

                // A connection failure ends progress and shows a generic connection toast.
                if (action.equals(CalendarManager.CalendarMessages.MESSAGE_CALENDAR_READ_CONNECTION_ERROR.second)) {
                    onFetchError();
                    ToastManager.getInstance().displayShortToastMessage(R.string.err_connection);
                    return;
                }

                // Progress is ended first, so the indicators clear even when no error code can be
                // shown.
                if (action.equals(CalendarManager.CalendarMessages.MESSAGE_CALENDAR_READ_RESPONSE_ERROR.second)) {
                    onFetchError();
                    Bundle extras = intent.getExtras();
                    // Without extras, or without a map under msg.key, the error is not shown. The
                    // map's "code" is expected to be a Long.
                    if (extras == null || !(intent.getSerializableExtra("msg.key") instanceof Map)) {
                        return;
                    }
                    Map<String, Object> messageMap = (Map<String, Object>) intent.getSerializableExtra("msg.key");
                    Long errorCode = (Long) messageMap.get("code");
                    // ToastManager picks the message text from the code.
                    ToastManager.getInstance().displayToastMessageForErrorCode((errorCode));
                    return;
                }
            }
        };

        // One filter covers the actions of both managers, matching the checks in onReceive.
        IntentFilter intentFilter = new IntentFilter();
        CalendarManager.getInstance().updateIntentFilter(intentFilter);
        ConnectivityControlManager.getInstance().updateIntentFilter(intentFilter);
        getActivity().registerReceiver(syncDataReceiver, intentFilter);
    }
}
