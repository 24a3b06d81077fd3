/*
 * Hosts a single player fragment for a Podcast and a StateItemBean passed in the launch intent.
 * onCreate finishes the activity unless both extras are present with the expected types. It then
 * sets the action bar title and up arrow, and picks a video or audio player fragment from the
 * podcast's MIME type. Fragments call back through OnFragmentRequestsListener to show or hide the
 * action bar. Back presses, the up button included, are reported to the fragment first.
 */
package com.elveto.SermonsNLIM.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.LiveStreamPlayerFragment;
import com.elveto.SermonsNLIM.fragments.LiveStreamVideoPlayerFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnFragmentRequestsListener;
import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.logic.playback.sample.dataholder.Podcast;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActivityEventsListener;

public class PodCastPlayerActivity extends AppCompatActivity implements OnFragmentRequestsListener
{
    /**
     * Intent extra keys; both values must be present with the right types or onCreate finishes the
     * activity.
     */
    public static final String EXTRA_KEY_SIB = "extra.stateitembean";
    public static final String EXTRA_KEY_PODCAST = "extra.podcast";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reuses the geosearch layout for its content_frame container.
        setContentView(R.layout.v3_activity_geosearch);
        
        Bundle b = getIntent().getExtras();

        if (b == null)
        {
            finish();
            return;
        }

        final Object podcastObj = b.get(EXTRA_KEY_PODCAST);

        // A missing or wrongly typed podcast ends the activity before any fragment is created.
        if (podcastObj == null || !(podcastObj instanceof Podcast))
        {
            finish();
            return;
        }

        final Object sibObj = b.get(EXTRA_KEY_SIB);

        if (sibObj == null || !(sibObj instanceof StateItemBean))
        {
            finish();
            return;
        }

        if (getSupportActionBar() != null)
        {
            ActionBar bar = getSupportActionBar();
            
            StateItemBean sib = (StateItemBean)sibObj;

            // Without a nav item the title falls back to the live stream string.
            if (sib.getNavItem() == null)
                bar.setTitle(R.string.live_stream_tab);
            else
                bar.setTitle(sib.getTitle());

            bar.setHomeAsUpIndicator(R.drawable.btn_back);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Only on fresh creation; a recreated activity keeps the fragment the manager restored.
        if (savedInstanceState == null)
        {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            Podcast pc = (Podcast)podcastObj;

            Fragment f;

            // A type starting with "video/", such as "video/mp4", selects the video fragment; a
            // null, empty or other type selects the audio player.
            if (!TextUtils.isEmpty(pc.type) && pc.type.startsWith("video/"))
            {
                f = LiveStreamVideoPlayerFragment.newInstance((StateItemBean)sibObj, (Podcast)podcastObj);
            }
            else
            {
                // the audio player is locked to portrait mode.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                f = LiveStreamPlayerFragment.newInstance((StateItemBean)sibObj, (Podcast)podcastObj);
            }
            
            fm.beginTransaction().replace(R.id.content_frame, f).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is routed through onBackPressed so the fragment is notified as for the back key; the
        // item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests to switch media are ignored in this activity.
     */
    @Override
    public void onRequestToChangeMedia(MediaItem newMediaItemToPlay, TrackDisplay position)
    {
        // do nothing
    }

    @Override
    public void onBackPressed()
    {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The fragment is told first, then super.onBackPressed runs regardless, so the fragment
        // cannot cancel the back action.
        if (f instanceof OnActivityEventsListener)
        {
            ((OnActivityEventsListener)f).onBackKeyPressed();
        }

        super.onBackPressed();
    }

    @Override
    public void displayActionBar(boolean display)
    {
        ActionBar ab = getSupportActionBar();

        // Without an action bar there is nothing to show or hide.
        if (ab == null)
            return;

        if (display)
        {
            ab.show();
        }
        else
        {
            ab.hide();
        }
    }
}
