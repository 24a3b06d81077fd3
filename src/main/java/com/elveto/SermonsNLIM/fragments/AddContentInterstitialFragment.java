/*
 * Builds the add-content screen, where the user can redeem a code or pick sermon or choir content.
 * newInstance stores the StateItemBean in the arguments, and onAttach reads it back into
 * mStateItemBean. onCreateView binds the views. onActivityCreated then colours the buttons, routes
 * each click to the host listener cast to OnInventoryItemViewClickListener, shows the online or
 * offline panel, resets the AddContentManager metadata and reports a navigation event. onResume
 * sets the title and shows the sermon and choir buttons only when there is credit for them; the
 * download and data-set hooks do nothing here.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

import java.util.ArrayList;

public class AddContentInterstitialFragment extends LayoutBaseViewFragment {

	private static final String TAG = "AddContentInterstitialFragment";

	private LinearLayout llOnline;
	private RelativeLayout llOffline;

	private Button butCode;
	private Button butSermon;
	private Button butChoir;

	/**
	 * The bean travels in the arguments Bundle under "StateItemBean_key", which onAttach reads
	 * back with the same key.
	 */
	public static AddContentInterstitialFragment newInstance(final StateItemBean state) {
		final Bundle args = new Bundle();
		args.putParcelable("StateItemBean_key", state);

		final AddContentInterstitialFragment fragment = new AddContentInterstitialFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This needs the fragment to have been built through newInstance; otherwise getArguments()
		// returns null and this line throws.
		mStateItemBean = (StateItemBean) getArguments().getParcelable("StateItemBean_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.v3_add_content_interstitial, container, false);

		llOnline = (LinearLayout) view.findViewById(R.id.online);
		llOffline = (RelativeLayout) view.findViewById(R.id.offline);

		butCode = (Button) view.findViewById(R.id.redeem_code);
		butSermon = (Button) view.findViewById(R.id.redeem_sermon);
		butChoir = (Button) view.findViewById(R.id.redeem_choir);

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast needs each button background to be a GradientDrawable, or a ClassCastException
		// is thrown.
		GradientDrawable backgroundGradientButCode = (GradientDrawable) butCode.getBackground();
		backgroundGradientButCode.setColor(getActivity().getResources().getColor(R.color.add_content_redeem_code_button));

		GradientDrawable backgroundGradientButSermon = (GradientDrawable) butSermon.getBackground();
		backgroundGradientButSermon.setColor(getActivity().getResources().getColor(R.color.add_content_redeem_sermon_button));

		GradientDrawable backgroundGradientButChoir = (GradientDrawable) butChoir.getBackground();
		backgroundGradientButChoir.setColor(getActivity().getResources().getColor(R.color.add_content_redeem_choir_button));

        GradientDrawable backgroundGradientButSender = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.rounded);
        backgroundGradientButSender.setColor(getActivity().getResources().getColor(R.color.light_gray));

		// Click listeners
		butCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((OnInventoryItemViewClickListener) listener).onDisplayEnterCodeOrScan(mStateItemBean);
			}
		});

		// A click goes straight to the sermon selection only when exactly one license summary
		// exists. For example, one summary opens that sermon, while null, zero or three summaries
		// open the church list for "sermon" instead.
		butSermon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ArrayList<AddContentManager.LicenseSummary> sermonSummaries = AddContentManager.getInstance().getSummaries("sermon");
				if (sermonSummaries != null && sermonSummaries.size() == 1) {
					((OnInventoryItemViewClickListener) listener).onDisplaySermonSelection(sermonSummaries.get(0));
				} else {
					((OnInventoryItemViewClickListener) listener).onDisplayChurchesSelection("sermon");
				}
			}
		});

		// This has the same one-summary shortcut as the sermon button, but for "choir" summaries
		// and the choir selection.
		butChoir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ArrayList<AddContentManager.LicenseSummary> choirSummaries = AddContentManager.getInstance().getSummaries("choir");
				if (choirSummaries != null && choirSummaries.size() == 1) {
					((OnInventoryItemViewClickListener) listener).onDisplayChoirSelection(choirSummaries.get(0));
				} else {
					((OnInventoryItemViewClickListener) listener).onDisplayChurchesSelection("choir");
				}
			}
		});

		// The argument is inverted because the method takes an "offline" flag: a device that is
		// online passes false, which shows the online panel.
		onConnectivityChanged(!Utils.isDeviceOnline());

		// This runs each time the activity is created, so any add-content metadata already held by
		// the manager is cleared on entering this screen.
		AddContentManager.getInstance().resetMetadata();

		EventManager.getInstance().reportEvent(new AppEvent("nav_addcontent", "app_action"), true);
	}

	/**
	 * There is no per-item download handling here, so this always returns false.
	 */
	@Override
	protected boolean notifyOnDownloadUpdate(Itemable itemBase) {
		return false;
	}

	@Override
	protected void notifyOnDownloadUpdate() {
	}

    @Override
	public Itemable getParentItem() {
		return null;
	}

    @Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter intentFilter) {
		// A null filter is replaced by an empty one, and no actions are added, so this fragment
		// listens for no data-set changes.
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
		}
		return intentFilter;
	}

	@Override
	protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter intentFilter) {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
		}

		// ConnectivityControlManager fills in the download-update filter, which ties this
		// fragment's receiver to connectivity and lets onConnectivityChanged switch the panels.
		ConnectivityControlManager.getInstance().updateIntentFilter(intentFilter);

		return intentFilter;
	}

	@Override
	protected void onConnectivityChanged(boolean offline) {
		// Exactly one of the two panels is visible at any time: offline true shows llOffline, and
		// false shows llOnline.
		llOffline.setVisibility(offline ? View.VISIBLE : View.GONE);
		llOnline.setVisibility(!offline ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void notifyDataSetChanged() {
	}
	@Override
	public void onResume() {
		super.onResume();

		// The title is set only when the bean, its nav item and a non-empty text_default are all
		// present; otherwise the current title is left as it is.
		AppThemeManager.NavItem navItem = null;
		if (mStateItemBean != null) {
			navItem = mStateItemBean.getNavItem();
		}

		if (navItem != null) {
			if (!TextUtils.isEmpty(navItem.text_default)) {
				listener.setTitle(navItem.text_default);
			}
		}
		refreshContents();

	}

	@Override
	protected String getTagString() {
		return TAG;
	}

	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null;
	}

	@Override
	public boolean supportsSearch() {
		return false;
	}

	@Override
	public boolean isSingleModeFragment() {
		return false;
	}

	private void refreshContents() {
		// If the fragment is not attached, it returns early and leaves the buttons untouched.
		if (!isAdded()) {
			return;
		}

		// A button shows only for a strictly positive credit: a credit of 2 shows it, while 0 or a
		// negative value hides it with GONE.
		butSermon.setVisibility((AddContentManager.getInstance().getSermonsCreditValue() > 0) ? View.VISIBLE : View.GONE);
		butChoir.setVisibility((AddContentManager.getInstance().getChoirCreditValue() > 0) ? View.VISIBLE : View.GONE);
	}
}
