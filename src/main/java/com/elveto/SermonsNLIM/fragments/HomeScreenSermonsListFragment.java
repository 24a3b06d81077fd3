/*
 * Lists sermon tracks fetched for album type 2, ordered by sequence and track number, and fills
 * each row of a HomeScreenListAdapter from a TrackDisplay. newInstance puts the StateItemBean into
 * the arguments, onAttach reads it back into mStateItemBean, and onResume uses its nav item for
 * the screen title. onActivityCreated reports a navigation event. bindItemToView reads the track's
 * sequence as a GMT date for the day, month and year fields. It also sets text colours, status
 * icon, cache progress wheel and play marker from connectivity, cache and playback state on every
 * bind.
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
import com.elveto.SermonsNLIM.util.ContextUtils;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class HomeScreenSermonsListFragment extends ListViewFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "HomeScreenSermonsListFragment";
    /**
     * Turns the seconds stored in a track's sequence into the milliseconds Calendar expects;
     * because the constant is a long, the product is computed in long arithmetic.
     */
    public static final long   CONVERTS_TO_CALENDER_UNIX_TIME = 1000;
    /**
     * The new badge shows only when this flag and the track's shouldHaveNewBadge() are both true;
     * this class only ever leaves it false.
     */
    protected boolean showNewBadges = false;

    /**
     * The argument key must match the one read back in onAttach, where the bean is restored after
     * the fragment is recreated.
     */
    public static HomeScreenSermonsListFragment newInstance( final StateItemBean stateItemBean ) {
        final Bundle args = new Bundle();
        args.putParcelable( "StateItemBean_key" , stateItemBean );
        final HomeScreenSermonsListFragment f = new HomeScreenSermonsListFragment();
        f.setArguments( args );
        return f;
    }


    @Override
    public void onAttach( final Activity activity ) {
        super.onAttach( activity );
        // Works only for instances built through newInstance; without setArguments, getArguments()
        // returns null and this line throws.
        this.mStateItemBean = getArguments().getParcelable( "StateItemBean_key" );
    }


    @Override
    public void onActivityCreated( final Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // report to analytic's we have visit the sermons list
        final AppEvent appEvent = new AppEvent( "nav_sermons",
                                                "app_action" );
        EventManager.getInstance().reportEvent( appEvent,
                                                true );
    }


    @Override
    public void onResume() {
        super.onResume();

        AppThemeManager.NavItem navItem = null;
        if ( mStateItemBean != null ) {
            navItem = mStateItemBean.getNavItem();
        }

        // The title is changed only when the nav item has non-empty default text; otherwise
        // whatever title was set before stays.
        if ( navItem != null && !TextUtils.isEmpty(  navItem.text_default  ) ) {
            this.listener.setTitle( navItem.text_default );
        }

    }


    @Override
    public ArrayList<Itemable> fetchItems() {

        return queryManager.getListOfTracksDisplayByAlbumTypeOrderbySequenceAndTrackNumber( 2 );
    }


    @Override
    public void bindItemToView( final Itemable item,
                                final InventoryItemsBaseAdapter.BaseViewHolder vh ) {

        // Both casts fall back to null rather than throwing: a foreign holder ends binding at
        // once, and a non-TrackDisplay item only gets the advertisement hidden, the frame shown
        // and the play button hidden.
        final TrackDisplay trackDisplay = item instanceof TrackDisplay ? (TrackDisplay) item : null;
        final HomeScreenListAdapter.ViewHolder viewHolder = vh instanceof HomeScreenListAdapter.ViewHolder ? (HomeScreenListAdapter.ViewHolder) vh : null;

        if ( viewHolder == null ) {
            return;
        }

        viewHolder.imgAdvertisement.setVisibility( View.GONE );
        viewHolder.rlFrame.setVisibility( View.VISIBLE );

        if ( trackDisplay != null ) {

            // Text, date and click wiring are skipped when the holder's id already equals this
            // item's primary id, while the state-dependent parts below run on every bind.
            if ( viewHolder.id != item.getPrimaryId() ) {
                viewHolder.title.setText( item.getName() );
                viewHolder.subtitle2.setText( trackDisplay.getArtistName() );
                viewHolder.subtitle2.setVisibility( View.VISIBLE );
                viewHolder.imgIcon.setVisibility( View.GONE );
                viewHolder.day.setVisibility( View.VISIBLE );
                viewHolder.month.setVisibility( View.VISIBLE );
                viewHolder.year.setVisibility( View.VISIBLE );

                // the sequence holds the sermon date in unix seconds
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                // Example: sequence 86400 gives 86,400,000 ms, which in GMT is 2 January 1970, so
                // the row shows day 2, month "January", year 1970; fixing GMT keeps the date the
                // same whatever the device's zone.
                calendar.setTimeInMillis( trackDisplay.getSequence() * CONVERTS_TO_CALENDER_UNIX_TIME );

                final int dayOfMonth = calendar.get( Calendar.DAY_OF_MONTH );

                // English month names are used whatever the device locale, and Calendar.MONTH is
                // zero-based, so January (0) indexes the first name.
                final DateFormatSymbols formatSymbols = new DateFormatSymbols( Locale.ENGLISH );
                final String[] months = formatSymbols.getMonths();

                final int monthOfYear = calendar.get( Calendar.MONTH );
                final String month = months[monthOfYear];

                final int year = calendar.get( Calendar.YEAR );

                viewHolder.day.setText( String.valueOf( dayOfMonth ) );
                viewHolder.month.setText( month );
                viewHolder.year.setText( String.valueOf( year ) );

                // Each button carries the row's holder as its tag, so the fragment's single click
                // handler can tell which row was tapped.
                viewHolder.imgbutSave.setTag( viewHolder );
                viewHolder.imgbutSave.setOnClickListener( this );

                viewHolder.imgbutAddToPlaylist.setTag( viewHolder );
                viewHolder.imgbutAddToPlaylist.setOnClickListener( this );

                viewHolder.imgbutShare.setTag( viewHolder );
                viewHolder.imgbutShare.setOnClickListener( this );
            }
            viewHolder.imgBadgeNew.setVisibility( trackDisplay.shouldHaveNewBadge() && this.showNewBadges ? View.VISIBLE : View.GONE );

            // True means normal colours, when the device is online or the track can play offline;
            // otherwise all four text views take offline_color.
            final boolean fMakeGray = Utils.isDeviceOnline() || trackDisplay.isPlayableOffline();
            if ( fMakeGray ) {
                viewHolder.title.setTextColor( getResources().getColor( R.color.title_color ) );
                viewHolder.subtitle1.setTextColor( getResources().getColor( R.color.subtitle_color ) );
                viewHolder.subtitle2.setTextColor( getResources().getColor( R.color.subtitle2_color ) );
                viewHolder.subtitle_right.setTextColor( getResources().getColor( R.color.title_color ) );

            } else {
                viewHolder.title.setTextColor( getResources().getColor( R.color.offline_color ) );
                viewHolder.subtitle1.setTextColor( getResources().getColor( R.color.offline_color ) );
                viewHolder.subtitle2.setTextColor( getResources().getColor( R.color.offline_color ) );
                viewHolder.subtitle_right.setTextColor( getResources().getColor( R.color.offline_color ) );
            }

            // Order sets precedence: cached or locked shows the saved icon even if the track is
            // also queued, a queued track shows the waiting icon, and any other track hides the
            // icon.
            if ( trackDisplay.isCached() || trackDisplay.isLocked() ) {
                viewHolder.imgStatusIcon.setVisibility( View.VISIBLE );
                viewHolder.imgStatusIcon.setImageDrawable( getResources().getDrawable( R.drawable.saved ) );

            } else if ( trackDisplay.isInQueue() ) {
                viewHolder.imgStatusIcon.setVisibility( View.VISIBLE );
                viewHolder.imgStatusIcon.setImageDrawable( getResources().getDrawable( R.drawable.saved_waiting ) );

            } else {
                viewHolder.imgStatusIcon.setVisibility( View.GONE );
            }

            final int cacheProgress = CacheManager.getInstance().itemProgressForWheel( trackDisplay );
            // A negative progress means no download in progress, so the wheel is hidden. Any other
            // value shows the wheel capped at 360 and hides the status icon chosen above.
            if ( cacheProgress >= 0 ) {
                viewHolder.progressWheel.setVisibility( View.VISIBLE );
                viewHolder.progressWheel.setProgress( Math.min( cacheProgress,
                                                                360 ) );
                viewHolder.imgStatusIcon.setVisibility( View.GONE );

            } else {
                viewHolder.progressWheel.setVisibility( View.GONE );
            }

            final Itemable currentTrack = PlaybackManager.getInstance().getCurrentTrack();
            // The playing track shows the marker instead of its duration. Other tracks show the
            // duration only when it is positive.
            if ( currentTrack != null && currentTrack.getPrimaryId() == trackDisplay.getPrimaryId() ) {
                viewHolder.imgPlayMarker.setVisibility( View.VISIBLE );
                viewHolder.subtitle_right.setVisibility( View.GONE );

            } else {
                viewHolder.imgPlayMarker.setVisibility( View.GONE );
                if ( trackDisplay.getDuration() > 0 ) {
                    viewHolder.subtitle_right.setVisibility( View.VISIBLE );
                    viewHolder.subtitle_right.setText( GuiUtil.makeTimeString( getActivity(),
                                                                               trackDisplay.getDuration() ) );
                } else {
                    viewHolder.subtitle_right.setVisibility( View.GONE );
                }
            }

            ContextUtils.applyImageButtonSaveState( viewHolder.imgbutSave,
                                                    trackDisplay.isPlayableOffline(),
                                                    this.getResources() );
        }

        // Runs for every row, including non-track items, so the play button is never visible in
        // this list.
        viewHolder.imgbutPlay.setVisibility( View.GONE );
    }




    @Override
    protected String getTagString() {
        return TAG;
    }

    @Override
    protected HomeScreenListAdapter createListAdapter() {
        return new HomeScreenTracksListAdapter( this.getActivity(), this );
    }

    @Override
    public int getNullItemsCount() {
        return 0;
    }
}
