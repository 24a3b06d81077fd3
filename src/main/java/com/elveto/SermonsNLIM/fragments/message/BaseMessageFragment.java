/*
 * Base for inbox message screens. The Message arrives as a Parcelable argument under KEY_ITEM, and
 * subclasses supply the layout and onRefresh. The lifecycle runs in order: onAttach reads the item
 * and casts the activity to three optional listeners, and onCreateView inflates the subclass
 * layout and finds the action button. onActivityCreated then wires the click and marks a new
 * message viewed. onResume re-reads the item, sets up the button and the title, then calls
 * onRefresh. The action button reports an open event and starts the message's intent.
 */
package com.elveto.SermonsNLIM.fragments.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.CompactPlayerDisplayListener;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.dao.Message;
import com.elveto.playanywhere_backend_v3.events.EventUtils;
import com.elveto.playanywhere_backend_v3.events.MediaEvent;
import com.elveto.playanywhere_backend_v3.logic.fcm.FCMManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.InboxManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnActionButtonListener;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.OnInventoryItemViewClickListener;

import java.util.HashMap;

public abstract class BaseMessageFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "BaseMessageFragment";

	protected OnInventoryItemViewClickListener listener;
	protected OnActionButtonListener actionButtonListener;
    protected CompactPlayerDisplayListener compactPlayerDisplayListener;

	/**
	 * content item that we will be viewing
	 */
	protected Message contentItem;

	protected static final String KEY_ITEM = "CONTENT_ITEM";

	/**
	 * Button that will open the corresponding activity
	 */
	protected Button mButton;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Read here so the item is available from attach onward; onResume reads it again from the
		// arguments.
		contentItem = getArguments().getParcelable(KEY_ITEM);
		// Each cast sits in its own try, so an activity that implements only some of the
		// interfaces still gets those. The others stay null, and later uses check for null.
		try {
			listener = (OnInventoryItemViewClickListener) activity;
		} catch (ClassCastException e) {
			Logger.log(TAG, "onAttach OnInventoryItemViewClickListener error");
		}
		
		try {
			compactPlayerDisplayListener = (CompactPlayerDisplayListener) activity;
		} catch (ClassCastException e) {
			Logger.log(TAG, "onAttach compactPlayerDisplayListener Error");
		}

		try {
			actionButtonListener = (OnActionButtonListener) activity;
		} catch (ClassCastException e) {
			Logger.log(TAG, "onAttach actionButtonListener error");
		}
	}
	
	public boolean allowCompactPlayerToDisplay(){
		// The default lets the compact player show; subclasses override it.
		return true;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The subclass picks the layout, which must contain message_action_button, because mButton
		// is used later without a null check.
		View view = inflater.inflate(layoutToInflate(), container, false);

		mButton = (Button) view.findViewById(R.id.message_action_button);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mButton.setOnClickListener(this);
		
		// mark the item as read if we hadn't
		if (contentItem.isNew()) {
			// Marks the message viewed only while it is flagged new, passing it as a one-element
			// list.
			InboxManager.getInstance().onMessageViewed(Utils.toArrayList(contentItem));
		}
	}

	protected abstract int layoutToInflate();

	@Override
	public void onResume() {
		super.onResume();

		if (!isAdded())
			return;

		if (getActivity() == null)
			return;

		Message contentItem = getArguments().getParcelable(KEY_ITEM);

		if (contentItem == null) {
			return;
		}

		this.contentItem = contentItem;

		// Hide the action button if there is no action
		if (TextUtils.isEmpty(this.contentItem.getActionName())) {
			mButton.setVisibility(View.INVISIBLE);
		} else {
			mButton.setVisibility(View.VISIBLE);
			mButton.setText(this.contentItem.getActionButtonText());

		}

		String title = this.contentItem.getName();
		if (listener != null && title != null) {
			listener.setTitle(title);
		}
		// Called last so subclasses refresh against the item just re-read.
		onRefresh();
	}

	/**
	 * refresh the view if the content item was changed
	 */
	protected abstract void onRefresh();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.message_action_button:
				Intent intent;
				if (contentItem != null) {
					// Reports an open event keyed by the message's primary id, tagged push_button
					// or inbox_button according to whether the message came from a push.
					final MediaEvent openMessageEvent = EventUtils.createMediaEvent(MediaEvent.EventType.open, String.valueOf(contentItem
							.getPrimaryId()));

					HashMap<String, String> extraData = new HashMap<String, String>();
					extraData.put("action", contentItem.isFromPush() ? "push_button" : "inbox_button");
					openMessageEvent.setExtraData(extraData);

					EventManager.getInstance().reportEvent(openMessageEvent, true);
					intent = FCMManager.createIntent(contentItem);
				} else {
					// Without an item, the button opens the app's main activity.
					intent = new Intent(Configuration.GLOBALCONTEXT, Configuration.getMainActivityClass());
				}

				// finish the current activity if the listener asks for it
				if (actionButtonListener != null && actionButtonListener.shouldActivityFinish()) {
					// setFlags replaces any flags the intent already had with NEW_TASK, and the
					// host activity then finishes.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().finish();
				}

				// Guards against createIntent returning null.
				if (intent != null) {
					startActivity(intent);
				}
				break;
		}
	}
}
