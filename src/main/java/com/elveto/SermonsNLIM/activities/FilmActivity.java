/*
 * Hosts a player screen for one MediaItem passed in the launch intent. onCreate reads the item and
 * titles the action bar. On first creation only, it also installs FilmPlayerFragment in the
 * content frame. The fragment calls back through the holder and request interfaces: to show or
 * hide the action bar, to decide on autoplay, to open a share dialog, or to hand a different media
 * item back to the caller as the activity result. A broadcast receiver registered between onStart
 * and onStop finishes the activity when the exit action arrives.
 */
package com.elveto.SermonsNLIM.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.FilmPlayerFragment;
import com.elveto.SermonsNLIM.fragments.ShareDialogFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnFragmentRequestsListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.dao.MediaItem;
import com.elveto.playanywhere_backend_v3.dao.TrackDisplay;
import com.elveto.playanywhere_backend_v3.managers.ShareManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActivityEventsListener;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemShareListener;

import java.lang.ref.WeakReference;

public class FilmActivity extends AppCompatActivity
    implements OnInventoryItemShareListener, OnFragmentRequestsListener,
                FilmPlayerFragment.FilmPlayerFragmentHolder {

    public final static String TAG = "FilmActivity";

    /**
     * Extra keys used both to read the launching intent and to build the result intent in
     * onRequestToChangeMedia.
     */
    public final static String
    MEDIA_ITEM_KEY = "media_item",
    ASSOCIATED_MEDIA_ITEM_KEY = "associated_media_item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_geosearch);

        Bundle bundle = getIntent().getExtras();
        MediaItem mediaItem = bundle.getParcelable(MEDIA_ITEM_KEY);

        // Without a media item there is nothing to play or title, so the activity closes
        // immediately.
        if(mediaItem == null) {
            Logger.log(TAG, "onCreate: mediaItem == null!!!");
            finish(); return;
        }

        if(getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(mediaItem.getTitle());
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.btn_back);
        }

        // Skipped on recreation because the fragment manager restores the player fragment itself;
        // replacing it again would restart playback state.
        if(savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if(fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // The replace is not added to the back stack, so a later back press finishes the
            // activity rather than popping the player.
            fragmentManager.beginTransaction().replace(R.id.content_frame,
                    FilmPlayerFragment.newInstance(mediaItem)).commit();
        }

        // Only created here; registration is deferred to onStart so it pairs with unregistering in
        // onStop.
        mBCReceiver = new BroadcastEventsReceiver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only these two actions are delivered, and only while the activity is started.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ShareManager.ShareMessages.ACTION_FACEBOOK_LOGIN_CALLBACK_REQUEST.second);
        intentFilter.addAction("com.elveto.SermonsNLIM.exit");

        registerReceiver(mBCReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBCReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home arrow goes through onBackPressed so the fragment gets the same back
        // notification and exit transition as the hardware key.
        if(menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // The fragment is told about the back key before the default handling finishes the
        // activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if(fragment != null && fragment instanceof OnActivityEventsListener) {
            ((OnActivityEventsListener) fragment).onBackKeyPressed();
        }

        super.onBackPressed();
        // Transition animation
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    public void onInventoryItemRequestToShare(Itemable item) {
        if(item == null) return;

        ShareDialogFragment fragment = ShareDialogFragment.newInstance(item);
        // newInstance can return null for an item it cannot share, in which case no dialog is
        // shown.
        if(fragment == null) return;

        fragment.show(getSupportFragmentManager(), "ShareDialogFragment");
    }

    /**
     * Returns the new content and its track to whoever started this activity for a result, then
     * closes with the same transition as back.
     */
    @Override
    public void onRequestToChangeMedia(MediaItem content, TrackDisplay track) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(MEDIA_ITEM_KEY, content);
        bundle.putParcelable(ASSOCIATED_MEDIA_ITEM_KEY, track);

        setResult(RESULT_OK, resultIntent.putExtras(bundle));
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    /*
     *     Simple broadcast receiver described below.
     * */
    private BroadcastEventsReceiver mBCReceiver;
    /**
     * Static with a weak reference so a pending broadcast does not keep a destroyed activity
     * alive.
     */
    private static final class BroadcastEventsReceiver extends BroadcastReceiver {
        private final WeakReference<FilmActivity> mReference;
        public BroadcastEventsReceiver(FilmActivity reference) {
            mReference = new WeakReference<>(reference);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The activity may already be collected; then the broadcast is ignored.
            if(mReference.get() == null) return;
            String action = intent.getAction();
            Logger.log(TAG,"BroadcastEventsReceiver: action=" + action);

            if (intent.getParcelableExtra("parcelable") == null) {
                intent.getStringExtra("string_param");
            }

            // Only the exit action changes anything: it finishes the referenced activity.
            if(action.equals(ShareManager.ShareMessages.ACTION_FACEBOOK_LOGIN_CALLBACK_REQUEST.second)) {
            } else if(action.equals("com.elveto.SermonsNLIM.exit")) {
                mReference.get().finish();
            }
        }
    };

    @Override
    public void displayActionBar(boolean show) {
        // There is no action bar when the theme provides none, so the request is silently ignored.
        ActionBar ab = getSupportActionBar();
        if(ab == null) return;

        if(show) ab.show();
        else ab.hide();
    }

    /**
     * Autostart needs an intent with extras and a "param.is.used" flag that is false or absent;
     * for example, extras holding param.is.used=true return false.
     */
    @Override
    public boolean shouldAutoStartPlayback() {
        Intent intent = getIntent();
        return intent != null && intent.getExtras() != null && !intent.getBooleanExtra("param.is.used", false);
    }
}
