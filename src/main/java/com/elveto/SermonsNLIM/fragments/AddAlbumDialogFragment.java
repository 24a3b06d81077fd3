/*
 * Builds an alert dialog where the user types or scans a coupon code. The dialog view is inflated
 * from a layout holding a description, a code field and a scan button. The scan button passes the
 * barcode scanner activity to the coupon manager's scanner. The dialog's button submits any typed
 * code to the same manager and then cancels the dialog.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.activities.BarcodeScannerActivity;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;

public class AddAlbumDialogFragment extends DialogFragment {

	public AddAlbumDialogFragment () {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		builder.setTitle(R.string.add_album_tab);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View view = inflater.inflate(R.layout.v3_add_album_fragment, null);
		((TextView) view.findViewById(R.id.add_album_description)).setText(getString(R.string.add_album_description));

		// Declared final so the dialog button's listener below can read the typed text at click
		// time.
		final EditText editCode = (EditText) view.findViewById(R.id.coupon_code);
		Button btnScanQRCode = (Button) view.findViewById(R.id.scan_button);
		btnScanQRCode.setText(getString(R.string.scan_btn));
		btnScanQRCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CouponManager.getInstance().scanCoupon(getActivity(), BarcodeScannerActivity.class);
			}
		});

		// The code is submitted from the negative button, which carries the OK label.
		builder.setView(view)
				.setNegativeButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String code = editCode.getText().toString();

						// Empty input is not submitted, but the dialog is still cancelled.
						if (null != code && code.length() > 0) {
							CouponManager.getInstance().submitCouponContents(code);
						}

						AddAlbumDialogFragment.this.getDialog().cancel();
					}
				});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
