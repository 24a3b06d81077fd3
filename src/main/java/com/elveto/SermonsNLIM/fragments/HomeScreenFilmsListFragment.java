/*
 * Shows film media items, fetched by film kind and ordered by release date, as a list fragment
 * built on ListViewFragment. newInstance packs a StateItemBean into the arguments, onAttach reads
 * it back into mStateItemBean, and onResume uses its nav item to set the screen title. fetchItems,
 * createListAdapter and bindItemToView supply the data, the adapter and the per-row binding: text,
 * a day/month/year date block, action button listeners, online or offline colours and a duration
 * label. A navigation event is reported once the activity is created.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.adapters.HomeScreenListAdapter;
import com.elveto.SermonsNLIM.adapters.HomeScreenTracksListAdapter;
import com.elveto.SermonsNLIM.fragments.base.ListViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.MediaItemDisplay;
import com.elveto.playanywhere_backend_v3.dao.MediaKinds;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class HomeScreenFilmsListFragment extends ListViewFragment {

    private static final String TAG = "HomeScreenFilmsListFragment";

    /**
     * Stores the bean under "StateItemBean_key", the same key onAttach reads, so the two strings
     * must stay in sync; arguments set this way are kept by the framework when it recreates the
     * fragment.
     */
    public static HomeScreenFilmsListFragment newInstance(StateItemBean stateItemBean) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("StateItemBean_key", stateItemBean);

        HomeScreenFilmsListFragment homeScreenArchiveListFragment = new HomeScreenFilmsListFragment();
        homeScreenArchiveListFragment.setArguments(bundle);
        return homeScreenArchiveListFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Relies on getArguments() being non-null, which holds when the fragment is created
        // through newInstance.
        mStateItemBean = getArguments().getParcelable("StateItemBean_key");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Report event
        AppEvent mEvent = new AppEvent("nav_film", "app_action");
        // Reported in onActivityCreated rather than onResume, so returning to the fragment does
        // not report again, but recreating the activity does.
        EventManager.getInstance().reportEvent(mEvent, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the title to the menu's name
        AppThemeManager.NavItem navItem = null;
        // The title changes only when the bean, its nav item and a non-empty default text are all
        // present; otherwise the current title stays.
        if (mStateItemBean != null)
            navItem = mStateItemBean.getNavItem();

        if (navItem != null) {
            if (!TextUtils.isEmpty(navItem.text_default))
                listener.setTitle(navItem.text_default);
        }
    }

    @Override
    public void bindItemToView(Itemable item, InventoryItemsBaseAdapter.BaseViewHolder itemholder) {

        MediaItemDisplay itemplay = null;
        HomeScreenListAdapter.ViewHolder holder = null;

        // An item that is not a MediaItemDisplay leaves itemplay null: the row is still reset
        // (advert hidden, frame shown, play button hidden) but no text, date or colours are bound.
        if (item instanceof MediaItemDisplay)
            itemplay = (MediaItemDisplay) item;

        if (itemholder instanceof HomeScreenListAdapter.ViewHolder)
            holder = (HomeScreenListAdapter.ViewHolder) itemholder;

        // A holder of any other type ends binding with no changes to the row.
        if (holder == null)
            return;

        //Setup as tracks
        holder.imgAdvertisement.setVisibility(View.GONE);
        holder.rlFrame.setVisibility(View.VISIBLE);

        if (itemplay != null) {
            // Text, date and button listeners are rebound only when the holder's id differs from
            // the item's primary id, while the colours and duration below are refreshed on every
            // call.
            if (holder.id != item.getPrimaryId()) {
                //bind and display the item
                holder.title.setText(item.getName());
                // An empty artist name is written as "" and the view is hidden two lines below.
                holder.subtitle1.setText(TextUtils.isEmpty(itemplay.getPrimaryArtistName()) ? "" : itemplay.getPrimaryArtistName());
                holder.subtitle2.setText(itemplay.getSubtitle());

                holder.subtitle1.setVisibility(TextUtils.isEmpty(itemplay.getPrimaryArtistName()) ? View.GONE : View.VISIBLE);
                holder.subtitle2.setVisibility(TextUtils.isEmpty(itemplay.getSubtitle()) ? View.GONE : View.VISIBLE);
                holder.imgIcon.setVisibility(View.GONE);

                //Update the date
                holder.day.setVisibility(View.VISIBLE);
                holder.month.setVisibility(View.VISIBLE);
                holder.year.setVisibility(View.VISIBLE);

                // The release timestamp is read as epoch milliseconds in the device's default time
                // zone.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(itemplay.getReleaseDateTimestamp());

                int dayy = cal.get(Calendar.DAY_OF_MONTH);
                // Month names are always English whatever the device locale; Calendar.MONTH is
                // zero-based, so a March date gives index 2, which maps to "March".
                String monthName = new DateFormatSymbols(Locale.ENGLISH).getMonths()[cal.get(Calendar.MONTH)];
                int year = cal.get(Calendar.YEAR);

                holder.day.setText(String.valueOf(dayy));
                holder.month.setText(monthName);
                holder.year.setText(String.valueOf(year));

                // Each button carries its holder as the tag, so the fragment, registered as their
                // click listener, can recover the row from the clicked view.
                holder.imgbutSave.setTag(holder);
                holder.imgbutSave.setOnClickListener(this);

                holder.imgbutAddToPlaylist.setTag(holder);
                holder.imgbutAddToPlaylist.setOnClickListener(this);

                holder.imgbutShare.setTag(holder);
                holder.imgbutShare.setOnClickListener(this);
            }

            // Colours follow connectivity at bind time, so a row bound while offline shows all
            // four labels in the offline colour until it is bound again.
            if (Utils.isDeviceOnline()) {
                holder.title.setTextColor(getResources().getColor(R.color.title_color));
                holder.subtitle1.setTextColor(getResources().getColor(R.color.subtitle_color));
                holder.subtitle2.setTextColor(getResources().getColor(R.color.subtitle2_color));
                holder.subtitle_right.setTextColor(getResources().getColor(R.color.title_color));
            } else {
                holder.title.setTextColor(getResources().getColor(R.color.offline_color));
                holder.subtitle1.setTextColor(getResources().getColor(R.color.offline_color));
                holder.subtitle2.setTextColor(getResources().getColor(R.color.offline_color));
                holder.subtitle_right.setTextColor(getResources().getColor(R.color.offline_color));
            }

            holder.progressWheel.setVisibility(View.GONE);
            // A positive duration is truncated toward zero by the long cast before formatting;
            // zero or negative hides the right-hand label.
            if (itemplay.getDuration() > 0.0) {
                holder.subtitle_right.setVisibility(View.VISIBLE);
                holder.subtitle_right.setText(GuiUtil.makeTimeString(getActivity(), (long) itemplay.getDuration()));

            } else {
                holder.subtitle_right.setVisibility(View.GONE);
            }
        }

        // The play button is hidden for every row, including rows whose item is not a
        // MediaItemDisplay.
        holder.imgbutPlay.setVisibility(View.GONE);
    }

    @Override
    public int getNullItemsCount() {
        return 0;
    }

    @Override
    public ArrayList<Itemable> fetchItems() {
        // Only items of the film kind are returned, in release-date order as given by the query
        // manager.
        return queryManager.getListOfMediaItemsDisplayByKindOrderByReleaseDate(MediaKinds.MEDIA_KINDID_FILM);
    }

    @Override
    protected HomeScreenListAdapter createListAdapter() {
        // The tracks adapter is returned under the HomeScreenListAdapter type, which
        // bindItemToView depends on when it casts holders to HomeScreenListAdapter.ViewHolder.
        HomeScreenListAdapter homeScreenTracksListAdapter = new HomeScreenTracksListAdapter(getActivity(), this);
        return homeScreenTracksListAdapter;
    }

    @Override
    protected String getTagString() {
        return TAG;
    }

}
