/*
 * Screen for entering a coupon code by typing or scanning, submitting it to CouponManager and
 * showing a loading state on the submit button while the coupon is processed. A broadcast receiver
 * is registered in onStart and removed in onStop, so coupon progress and response messages are
 * handled only while the fragment is started; a read response clears the field. Focus on the code
 * field drives the soft keyboard through a runnable posted to a Handler, and the buttons move
 * focus to a dummy layout to hide it. Going offline pops the screen, and the base-class list hooks
 * return empty, false or null.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.activities.BarcodeScannerActivity;
import com.elveto.SermonsNLIM.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

import java.lang.ref.WeakReference;

public class AddContentFragment extends LayoutBaseViewFragment {
	private static final String TAG = "AddContentFragment";

	private EditText editCode;
	private ProgressButton prgrbutSubmit;
	private BroadcastReceiver mBCReceiver;
	/**
	 * Created in onActivityCreated and used to post or cancel the show-keyboard runnable.
	 */
	private Handler mHandler;
	/**
	 * Focus sink: requesting focus here takes focus from the code field, whose focus listener then
	 * hides the keyboard.
	 */
	private LinearLayout llDummy;

	/**
	 * Stores the state bean in the arguments, and onAttach reads it back into the inherited
	 * mStateItemBean.
	 */
	public static AddContentFragment newInstance(StateItemBean _stateItemBean) {
		Bundle args = new Bundle();
		args.putParcelable("StateItemBean_key", _stateItemBean);

		AddContentFragment fragment = new AddContentFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mStateItemBean = getArguments().getParcelable("StateItemBean_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View lRootView = inflater.inflate(R.layout.v3_add_album_fragment, container, false);

		((TextView) lRootView.findViewById(R.id.add_album_description)).setText(getString(R.string.add_album_description_short));

		llDummy = (LinearLayout) lRootView.findViewById(R.id.dummy_ll);

		editCode = (EditText) lRootView.findViewById(R.id.coupon_code);

		// Gaining focus posts the show-keyboard runnable, and losing focus cancels any pending
		// post and hides the keyboard.
		editCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {//this mean has focus
					setImeVisibility(true);
				} else {
					setImeVisibility(false);
				}
			}
		});

		View btnScanQRCode = lRootView.findViewById(R.id.scan_button);
		btnScanQRCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CouponManager.getInstance().scanCoupon(getActivity(), BarcodeScannerActivity.class);
			}
		});

		prgrbutSubmit = (ProgressButton) lRootView.findViewById(R.id.btn_submit_coupon);
		prgrbutSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taking focus from the field first hides the keyboard before the code is checked.
				llDummy.requestFocus();

				String code = editCode.getText().toString();
				// Checks run in order: an empty code shows one toast, an offline device shows
				// another, and only a non-empty code on an online device is submitted. Progress
				// and the result then arrive as broadcasts.
				if (TextUtils.isEmpty(code)) {
					ToastManager.getInstance().displayShortToastMessage(R.string.empty_coupon);
				} else if (!Utils.isDeviceOnline()) {
					ToastManager.getInstance().displayShortToastMessage(R.string.offline_operation);
				} else {
					CouponManager.getInstance().submitCouponContents(code);
				}
			}
		});

		TextView txtHelp = (TextView) lRootView.findViewById(R.id.txt_help);
		txtHelp.setClickable(true);
		txtHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llDummy.requestFocus();

				QrCodeHelpDialogFragment dialog = new QrCodeHelpDialogFragment();
				dialog.show(getFragmentManager(), TAG);
			}
		});

		return lRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mHandler = new Handler();

		// Reports a navigation event each time onActivityCreated runs for this fragment.
		EventManager.getInstance().reportEvent(new AppEvent("nav_addcontent", "app_action"), true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title is set only when the bean carries a nav item with non-empty default text;
		// otherwise the current title is left as it is.
		AppThemeManager.NavItem lNavItem = (mStateItemBean != null) ? mStateItemBean.getNavItem() : null;
		String lTitle = ((lNavItem != null) && !TextUtils.isEmpty(lNavItem.text_default)) ? lNavItem.text_default : null;

		if (lTitle != null) {
			listener.setTitle(lTitle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The null check stops a second registration. onStop unregisters the receiver and clears
		// the field, so the next onStart registers a new one.
		if (mBCReceiver == null) {
			mBCReceiver = new BroadcastEventsReceiver(this);
			getActivity().registerReceiver(mBCReceiver, CouponManager.getInstance().getCouponFilter());
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mBCReceiver != null) {
			getActivity().unregisterReceiver(mBCReceiver);
			mBCReceiver = null;
		}
	}

	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter _iF) {
		return (_iF == null) ? (new IntentFilter()) : _iF;
	}

	@Override
	protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter _iF) {
		// Only the actions supplied by ConnectivityControlManager are added, creating the filter
		// first if null was passed.
		_iF = (_iF == null) ? (new IntentFilter()) : _iF;

		ConnectivityControlManager.getInstance().updateIntentFilter(_iF);

		return _iF;
	}

	/**
	 * This and the overrides below return empty, false or null, since the screen has no list,
	 * adapter, parent item or search.
	 */
	@Override
	protected void notifyDataSetChanged() {}

	@Override
	protected void notifyOnDownloadUpdate() {}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable _iI) {
		return false;
	}

	@Override
	public boolean supportsSearch() {
		return false;
	}

	@Override
	public Itemable getParentItem() {
		return null;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}

	@Override
	public boolean isSingleModeFragment() {
		return false;
	}

	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void onConnectivityChanged(boolean isOffline) {
		super.onConnectivityChanged(isOffline);

		// Going offline pops this screen off the back stack. A failure to pop, such as one after
		// state has been saved, is caught and printed.
		if (isAdded() && isOffline) {
			try {
				getFragmentManager().popBackStackImmediate();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Driven by the coupon broadcasts: true starts the button's loading state and false ends it.
	 */
	private void updateProgressButton(boolean isVisible) {
		if (isVisible) {
			prgrbutSubmit.enableLoadingState();
		} else {
			prgrbutSubmit.disableLoadingState();
		}
	}

	/**
	 * Empties the field after a coupon response is read, ready for the next code.
	 */
	private void onCouponResponseRead() {
		editCode.setText("");
	}

	/**
	 * Static and holding only a weak reference, so the receiver does not keep the fragment alive;
	 * once the fragment is collected, onReceive returns early. Actions are matched against the
	 * second field of each CouponMessages entry, and any other action is only logged.
	 */
	private static final class BroadcastEventsReceiver extends BroadcastReceiver {
		private final WeakReference<AddContentFragment> mReference;

		public BroadcastEventsReceiver(AddContentFragment _mO) {
			mReference = new WeakReference<>(_mO);
		}

		@Override
		public void onReceive(Context _c, Intent _i) {
			if (mReference.get() == null) {
				return;
			}

			String lA = _i.getAction();

			Logger.log(TAG, "onReceive: action=" + lA);

			if (lA.equals(CouponManager.CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG.second)) {
				mReference.get().updateProgressButton(true);
			} else if (lA.equals(CouponManager.CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG.second)) {
				mReference.get().updateProgressButton(false);
			} else if (lA.equals(CouponManager.CouponMessages.MESSAGE_COUPON_READ_RESPONSE.second)) {
				mReference.get().onCouponResponseRead();
			}
		}
	}

	/**
	 * Checks isAdded when it runs, because it is posted and may run after the fragment has been
	 * detached.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isAdded())
				return;

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(editCode, 0);
			}
		}
	};

	/**
	 * Ignored while the fragment is not attached. Showing is posted rather than done at once, and
	 * hiding first removes a pending show, so a quick focus-in then focus-out does not leave the
	 * keyboard open.
	 */
	private void setImeVisibility(boolean visible) {
		if (!isAdded()) {
			return;
		}
		if (visible) {
			mHandler.post(mShowImeRunnable);
		} else {
			mHandler.removeCallbacks(mShowImeRunnable);

			// Hide the soft keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(editCode.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Static so the fragment manager can recreate it. It shows the QR code help layout with one
	 * button, whose click handler is empty and so only closes the dialog.
	 */
	public static class QrCodeHelpDialogFragment extends DialogFragment {
		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();

			builder.setTitle(R.string.qr_code_help_title);

			builder.setPositiveButton(getString(R.string.qr_code_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setView(inflater.inflate(R.layout.v3_qrcode_help_dialog, null));

			return builder.create();
		}
	}
}
