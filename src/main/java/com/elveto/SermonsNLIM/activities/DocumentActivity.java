/*
 * Shows one church document or notice in a single content frame. The launch intent's extras pick
 * which one: an int under "type" chooses an image, PDF or message fragment, and the object under
 * "extra" is passed to that fragment. Missing extras finish the activity at once.
 */
package com.elveto.SermonsNLIM.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.ChurchDocumentImageFragment;
import com.elveto.SermonsNLIM.fragments.ChurchDocumentPDFFragment;
import com.elveto.SermonsNLIM.fragments.NoticeFragment;
import com.elveto.playanywhere_backend_v3.dao.Message;

public class DocumentActivity extends FragmentActivity {

    public static final String
        TYPE_KEY = "type",
        EXTRA_KEY = "extra";

	public static final int
		IMAGE_TYPE = 0,
		PDF_TYPE = 1,
		MESSAGE_TYPE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_activity_geosearch);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) { finish(); return;	}
		
		// An absent type key yields -1, so the check below treats it like missing extras.
		Integer type = bundle.getInt(TYPE_KEY, -1);
		Object extra = bundle.get(EXTRA_KEY);
		
		// Each case casts extra to a fixed class. Image and PDF need an Integer, and message needs
		// a Message; any other object throws ClassCastException.
		if (type == -1 || extra == null) { finish(); return; }

        // On recreation the fragment manager restores the existing fragment, so it is only added
        // on first creation.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();

            if(fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // A type value other than 0, 1 or 2 matches no case and leaves the frame empty.
            switch(type){
                case IMAGE_TYPE:
                    fm.beginTransaction().replace(R.id.content_frame, ChurchDocumentImageFragment.newInstance((Integer)extra)).commit();
                    break;
                case PDF_TYPE:
                    fm.beginTransaction().replace(R.id.content_frame, ChurchDocumentPDFFragment.newInstance((Integer)extra)).commit();
                    break;
                case MESSAGE_TYPE:
                    fm.beginTransaction().replace(R.id.content_frame, NoticeFragment.newInstance((Message)extra)).commit();
                    break;
            }
        }
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
}
