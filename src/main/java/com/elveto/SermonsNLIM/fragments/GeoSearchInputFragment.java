/*
 * Takes a zip code, or a request to use the device location, and hands the search to the host
 * activity, which must implement OnGeoSearchListener. A zip code is checked for being non-empty
 * and 5 or 9 characters long, reported as a "search" event with the zip code as a property, and
 * then passed on; the locate button skips those checks. Either button hides the soft keyboard and
 * records itself as the active button, so that later calls from the host to show or hide progress
 * animate the button that started the search.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnGeoSearchControllable;
import com.elveto.SermonsNLIM.fragments.interfaces.OnGeoSearchListener;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

import java.util.HashMap;

public class GeoSearchInputFragment extends Fragment implements OnGeoSearchControllable {

	private static final String TAG = "GeoSearchInputFragment";

	/**
	 * Stays null if the activity does not implement OnGeoSearchListener; the cast failure is only
	 * logged.
	 */
	private OnGeoSearchListener listenerActivity;

	private EditText editZipcode;
	private ProgressButton butSubmit;
	private ProgressButton butLocate;
	private ImageWorker mAdvImageWorker;

	/**
	 * We keep track of which button was last active
	 */
	private ProgressButton butCurrentActive = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listenerActivity = (OnGeoSearchListener) activity;
		} catch (ClassCastException e) {
			// Don't interact with the UI from here, just log
			e.printStackTrace();
			Logger.log(TAG, "onAttach", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.v3_geosearch_input, container, false);

		butSubmit = (ProgressButton) v.findViewById(R.id.geosearch_submit);
		butLocate = (ProgressButton) v.findViewById(R.id.geosearch_locate);
		editZipcode = (EditText) v.findViewById(R.id.geosearch_zipcode);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdvImageWorker = new ImageUrlDownloadWorker(getActivity());
		mAdvImageWorker.addBitmapCache(CacheManager.getInstance().getAdvBitmapCache());

		butSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String zipcode = editZipcode.getText().toString();
				// An empty field shows a toast and sends nothing; the text is not trimmed, so
				// spaces count toward the length check below.
				if (TextUtils.isEmpty(zipcode)) {
					ToastManager.getInstance().displayShortToastMessage(
							R.string.geosearchEmptyZipcode);
					return;
				}

				// a zip code has either 5 or 9 characters
				if ((zipcode.length() != 5) && (zipcode.length() != 9)) {
					ToastManager.getInstance().displayShortToastMessage(
							R.string.geosearchZipcodeLength);
					return;
				}

				// Report the search by zip code
				{
					// The event carries the zip code exactly as typed, under the key "zipcode".
					final HashMap<String, String> propertiesMap = new HashMap<String, String>();
					propertiesMap.put("zipcode", zipcode);
					final AppEvent event = new AppEvent("search", propertiesMap);

	                EventManager.getInstance().reportEvent(event, true);
				}

				final InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Closes the keyboard tied to the zip code field's window before the search is
				// handed on.
				imm.hideSoftInputFromWindow(editZipcode.getApplicationWindowToken(), 0);

				// Set before calling the listener, so a progress request made during that call
				// already targets this button.
				butCurrentActive = butSubmit;
				listenerActivity.onGeoSearchByZipcode(zipcode);
			}

		});

		butLocate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editZipcode.getApplicationWindowToken(), 0);

				butCurrentActive = butLocate;
				listenerActivity.onGeoSearchByLocation();
			}

		});
	}

	@Override
	public void displayProgressIndicator() {
		// Covers the case where the host asks for progress before either button was pressed.
		if (butCurrentActive != null) {
			butCurrentActive.enableLoadingState();
		}
	}

	@Override
	public void hideProgressIndicator() {
		if (butCurrentActive != null) {
			butCurrentActive.disableLoadingState();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
