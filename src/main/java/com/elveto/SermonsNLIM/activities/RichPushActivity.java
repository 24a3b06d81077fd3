package com.elveto.SermonsNLIM.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.message.AudioMessageFragment;
import com.elveto.SermonsNLIM.fragments.message.HTMLMessageFragment;
import com.elveto.SermonsNLIM.fragments.message.ImageMessageFragment;
import com.elveto.SermonsNLIM.fragments.message.PDFMessageFragment;
import com.elveto.SermonsNLIM.fragments.message.VideoMessageFragment;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.logic.fcm.FCMManager;
import com.elveto.playanywhere_backend_v3.logic.gcm.GCMAction;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActionButtonListener;

/**
 * This activity shows the rich push messages
 */
public class RichPushActivity extends AppCompatActivity implements OnActionButtonListener {
	
	/**
	 * Tag
	 */
	static public final String TAG = "RichPushActivity";
	
	/**
	 * The user should supply the true/false value associated with this key to decide which behaviour
	 * needs to be associated with the home (on-back) button.
	 * If "true" is supplied then the button will be used as the on-back pressed button.
	 * Otherwise the button will be used as the home-button (getting the user to the MainActivity.
	 */
	static public final String HOME_AS_BACK_KEY = "home_as_back";
	
	/**
	 * Indicates whether the on-back pressed button should be used as home button or
	 * as on-back pressed button. 
	 */
	private boolean homeAsBack = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_activity_geosearch);
       
        //Get the bundle in order to get the message to show
        Bundle b = getIntent().getExtras();
        // The activity shows something only when extras exist and the "param.is.used" flag is
        // absent or false; otherwise it finishes at once.
        if (b != null && !getIntent().getBooleanExtra("param.is.used", false)) {
        	
        	// A missing key yields false, which replaces the field's default of true, so the up
        	// button then opens MainActivity instead of going back.
        	this.homeAsBack = b.getBoolean(HOME_AS_BACK_KEY, false);
        	
        	Message message = (Message)Message.getBundleObject(b);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowHomeEnabled(false);
					
					actionBar.setTitle(message.getName());
					actionBar.setHomeAsUpIndicator(R.drawable.btn_back);
				}
			
			// Only on a fresh start: after recreation the fragment manager restores the earlier
			// fragment, and replacing it again would be redundant.
			if (savedInstanceState == null) {
				FragmentManager fm = getSupportFragmentManager();
				// Clears any back stack so the message fragment is the only content.
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				//Show the correct fragment in respect to the link type
				if ("ext_html".equals(message.getLinkType())) {
					fm.beginTransaction().replace(R.id.content_frame, HTMLMessageFragment.newInstance(message)).commit();
				}
				else if ("ext_image".equals(message.getLinkType())) {
					fm.beginTransaction().replace(R.id.content_frame, ImageMessageFragment.newInstance(message)).commit();
				}
				else if ("ext_pdf".equals(message.getLinkType())) {
					fm.beginTransaction().replace(R.id.content_frame, PDFMessageFragment.newInstance(message)).commit();
				}
				else if ("ext_video".equals(message.getLinkType())) {
					fm.beginTransaction().replace(R.id.content_frame, VideoMessageFragment.newInstance(message)).commit();
				}
				else if ("ext_audio".equals(message.getLinkType())) {
					fm.beginTransaction().replace(R.id.content_frame, AudioMessageFragment.newInstance(message)).commit();
				}
			}
        }
        else {
        	//No message to show: simply finish the activity
	        finish();
        }
    }


	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			GCMAction command = FCMManager.processIntent(intent);
			Logger.log(TAG, "processIntent: command = " + command);

			// Without a command, the intent extras stay unchanged.
			if (command == null) {
				return;
			}

			// The bundle from onOpened is merged into this activity's intent, so later getIntent()
			// reads see it.
			Bundle result = command.onOpened(intent.getExtras());
			intent.putExtras(result);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log(TAG, "onDestroy");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    switch (menuItem.getItemId()) {
	        case android.R.id.home:
                if (homeAsBack) {
                    onBackPressed();
                }
                else {
                    Intent i = new Intent(this, MainActivity.class);
                    // NEW_TASK plus finish() keeps this screen from staying behind MainActivity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
	            break;
	    }
	    // The home item still reaches the superclass after it is handled here.
	    return super.onOptionsItemSelected(menuItem);
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean shouldActivityFinish() {
		return true;
	}
}
