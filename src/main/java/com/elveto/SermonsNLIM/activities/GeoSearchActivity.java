/*
 * Runs a location or zipcode search flow whose requests go to GeoSearchManager and whose replies
 * come back as broadcasts handled by a nested receiver. The receiver forwards progress show/hide
 * messages to whichever content fragment implements OnGeoSearchControllable. It shows errors as
 * toasts posted through a handler, and swaps in a results fragment when a location response holds
 * entries. onGeoSearchDone submits a parent-entity add-user request; its success triggers an
 * app-theme load, and a theme refresh or theme error replaces this activity with MainActivity. The
 * receiver is registered in onStart and unregistered in onStop, so broadcasts sent while the
 * activity is stopped are not handled here.
 */
package com.elveto.SermonsNLIM.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.GeoSearchInputFragment;
import com.elveto.SermonsNLIM.fragments.GeoSearchResultsFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnGeoSearchControllable;
import com.elveto.SermonsNLIM.fragments.interfaces.OnGeoSearchListener;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager.AppThemeMessages;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager.GeoSearchMessages;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager.GeoSearchResultEntry;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class GeoSearchActivity extends FragmentActivity implements OnGeoSearchListener {
    private static final String TAG = "GeoSearchActivity";

    /**
     * Created once in onCreate and reused across each onStart/onStop pair, so the same instance
     * reaches both registerReceiver and unregisterReceiver.
     */
    private BroadcastEventsReceiver mBCReceiver;

    /**
     * Created in onCreate, so it posts to the thread running onCreate; displayServerError sends
     * every toast through it.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v3_activity_geosearch);

        // Only on a fresh start; after a configuration change the fragment manager restores the
        // previous fragments, and replacing here would discard a restored results screen.
        if (savedInstanceState == null)
        {
        	FragmentManager fm = getSupportFragmentManager();
        	// Pops every back-stack entry, the first one included, so the input fragment becomes
        	// the root screen.
        	if (fm.getBackStackEntryCount() > 0)
        	{
        		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        	}

                fm.beginTransaction()
                        .replace(R.id.content_frame, new GeoSearchInputFragment())
                        .commit();
        }

        mHandler = new Handler();

        // The receiver keeps only a weak reference to this activity, so a registered receiver does
        // not keep a destroyed activity alive.
        mBCReceiver = new BroadcastEventsReceiver(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // register the broadcast receiver.
        // filter is build to this point so we now only have to call
        // getGeoSearchFilter to get it.
        IntentFilter filter = GeoSearchManager.getInstance().getGeoSearchFilter();

        // Adds the app-theme actions to the geo-search filter so one receiver hears both; without
        // them the theme messages that lead to traverseToMain would never arrive.
        AppThemeManager.getInstance().updateIntentFilter(filter);

        registerReceiver(mBCReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // unregister the broadcast receiver.
        unregisterReceiver(mBCReceiver);
    }

    /**
     * Replaces the input screen with the results and adds the transaction to the back stack, so
     * back brings the input fragment back with the reverse animation.
     */
    private void replaceWithSearchResultsFragment(ArrayList<GeoSearchResultEntry> results)
    {
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        // The first pair plays when results enter and input leaves; the second pair plays when the
        // back stack is popped.
        trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        trans.replace(R.id.content_frame, GeoSearchResultsFragment.newInstance(results));
        trans.addToBackStack(null);
        trans.commit();

        // execute pending transactions so we are sure the result fragment is in place
        // and the views are initialized.
        fm.executePendingTransactions();
    }

    /**
     * Both search variants only submit a request; the outcome is handled later, when the manager's
     * broadcasts reach the receiver.
     */
    @Override
    public void onGeoSearchByLocation()
    {
        GeoSearchManager.getInstance().submitGeoLocationSearch();
    }

    @Override
    public void onGeoSearchByZipcode(String zipcode)
    {
        GeoSearchManager.getInstance().submitGeoLocationSearch(zipcode);
    }

    /**
     * Submits the chosen entity id; a MESSAGE_PARENT_ENTITY_RESPONSE broadcast then starts the
     * app-theme load.
     */
    @Override
    public void onGeoSearchDone(long entityId) {
        GeoSearchManager.getInstance().submitParentEntityAddUser(entityId);
    }

    /**
     * Static, so it holds no implicit reference to the activity; onReceive returns early once the
     * weakly held activity has been collected.
     */
    private static final class BroadcastEventsReceiver extends BroadcastReceiver
    {
        private final WeakReference<GeoSearchActivity> mReference;

        public BroadcastEventsReceiver(GeoSearchActivity c)
        {
            mReference = new WeakReference<>(c);
        }

        @Override
        public void onReceive(Context context, Intent receivedIntent)
        {
            if (mReference.get() == null)
                return;

            final String action = receivedIntent.getAction();

            Logger.log(TAG, "onReceive: action=" + action);

            if (receivedIntent.getParcelableExtra("parcelable") == null)
                receivedIntent.getStringExtra("string_param");

            // Looked up on every broadcast, since content_frame switches between the input and
            // results fragments.
            final Fragment contentFragment = mReference.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);

            // Actions are matched against the second element of each message pair; geo-search and
            // theme progress messages share one branch, so both flows drive the same indicator.
            if (action.equals(GeoSearchMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second) ||
            	action.equals(AppThemeMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second))
            {
            	// A fragment that does not implement the interface ignores progress messages.
            	if (contentFragment instanceof OnGeoSearchControllable)
            	{
            		((OnGeoSearchControllable)contentFragment).displayProgressIndicator();
            	}
            }
            else if (action.equals(GeoSearchMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second) ||
                    action.equals(AppThemeMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second))
            {
            	if (contentFragment instanceof OnGeoSearchControllable)
            	{
            		((OnGeoSearchControllable)contentFragment).hideProgressIndicator();
            	}
            }
            else if (action.equals(GeoSearchMessages.MESSAGE_GEO_LOCATION_CONNECTION_ERROR.second) ||
                     action.equals(GeoSearchMessages.MESSAGE_PARENT_ENTITY_CONNECTION_ERROR.second))
            {
            	// display connection failure
                mReference.get().displayServerError(mReference.get().getResources().getString(R.string.server_connection_failed));
            }
            else if (action.equals(GeoSearchMessages.MESSAGE_GEO_LOCATION_RESPONSE_ERROR.second) ||
                     action.equals(GeoSearchMessages.MESSAGE_PARENT_ENTITY_RESPONSE_ERROR.second))
            {
            	// response error from server, display response message
                @SuppressWarnings("unchecked")
				Map<String, Object> response = (Map<String, Object>) receivedIntent.getExtras()
                        .get("com.elveto.playanywhere_backend_v3.managers.response");

                // The "message" entry of the response map is shown as is; a null or empty message
                // is dropped by displayServerError.
                String message = (String) response.get("message");

                mReference.get().displayServerError(message);
            }
            else if (action.equals(GeoSearchMessages.MESSAGE_GEO_LOCATION_RESPONSE.second))
            {
                // results, we want to display a list with these results

                @SuppressWarnings("unchecked")
				Map<String, Object> locationResponse = (Map<String, Object>) receivedIntent
                        .getExtras().get("com.elveto.playanywhere_backend_v3.managers.response");

                // extract the data from the response
                @SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>) locationResponse.get("data");

                // and translate to result entries.
                ArrayList<GeoSearchResultEntry> results = GeoSearchManager.getInstance()
                        .translateToResultEntries(data);

                // replace the current fragment if we have results

                if (results.isEmpty())
                {
                    // An empty result list keeps the input screen and shows a toast instead of
                    // opening an empty results page.
                    mReference.get().displayServerError(mReference.get().getResources().getString(R.string.geosearchNoChurchFound));
                }
                else
                {
                    // A receiver registered without a scheduler gets onReceive on the main thread,
                    // so the fragment transaction can be committed here directly.
                    mReference.get().replaceWithSearchResultsFragment(results);
                }
            }
            else if (action.equals(GeoSearchMessages.MESSAGE_PARENT_ENTITY_RESPONSE.second))
            {
                // we successfully added the user info to the parent entity,
                // refresh the app theme to get the appropriate server values
                AppThemeManager.getInstance().loadAppThemeAsync();
            }
            else if (action.equals(AppThemeMessages.MESSAGE_APPTHEME_RESPONSE_ERROR.second) ||
                    action.equals(AppThemeMessages.MESSAGE_APPTHEME_EMPTY_ERROR.second) ||
                    action.equals(AppThemeMessages.MESSAGE_APPTHEME_REFRESH.second))
            {
            	// app theme received, or no app theme available; move to main in both cases.
            	mReference.get().traverseToMain();
            }
            else if (action.equals(GeoSearchMessages.MESSAGE_GEO_LOCATION_GPS_ERROR.second))
            {
            	// A missing GPS location is reported through the same toast path as server errors.
            	mReference.get().displayServerError(mReference.get().getResources().getString(R.string.gps_location_not_available));
            }
        }
    }

    /**
     * Returns on null or empty text; otherwise the toast is posted to mHandler, so it is shown
     * after the current onReceive call returns.
     */
    private void displayServerError(final String error)
    {
    	if (error == null || TextUtils.isEmpty(error))
    		return;

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
            	ToastManager.getInstance().displayToastMessage(error);
            }
        });
    }

    /**
     * Starts MainActivity and finishes this one, so back from the main screen does not return to
     * the search.
     */
    private void traverseToMain()
    {
    	Intent i = new Intent(this, MainActivity.class);

    	// important, as we do not want to refresh campaigns.
    	i.putExtra("MainActivitykey_refresh_campaigns", false);

    	startActivity(i);
    	finish();
    }

    /**
     * Copies the bundled asset "pdf.pdf" into the cache directory in 1024-byte chunks, overwriting
     * any earlier copy, and returns that file. It is static and does not touch the activity's
     * state. The nested finally blocks close the output stream, then the input stream, even when a
     * read or write throws.
     */
    public static File getRobotCacheFile(Context context)
    {
        File pdfFile = new File(context.getCacheDir(), "pdf.pdf");

        try
        {
            InputStream pdfStream = context.getAssets().open("pdf.pdf");
            try
            {
                FileOutputStream fos = new FileOutputStream(pdfFile);
                try
                {
                    byte[] readBuffer = new byte[1024];
                    int transfered;
                    // read returns -1 at end of stream; the loop stops on any result that is not
                    // positive.
                    while ((transfered = pdfStream.read(readBuffer)) > 0)
                    {
                        fos.write(readBuffer, 0, transfered);
                    }
                }
                finally
                {
                    fos.close();
                }
            }
            finally
            {
                pdfStream.close();
            }
        }
        catch (IOException e)
        {
            // the file is returned even if copying failed
        }

        return pdfFile;
    }
}
