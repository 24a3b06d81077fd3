/*
 * Shows the confirmation dialog after a redeem succeeds, naming the redeemed sermon track or choir
 * album from its fragment arguments. The positive button runs an inner AsyncTask that shows a
 * cancellable progress dialog, waits for the sync service to stop and then starts playback of the
 * album's tracks. The negative button runs the same task without playback, and only when no
 * licenses remain for the entity and type. When the task ends or is cancelled,
 * checkIfRedeemedToZero shows a toast and tells the host activity's listener, captured in
 * onAttach, which list to fall back to once the last credit is used.
 */
package com.elveto.SermonsNLIM.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.fragments.interfaces.OnInventoryItemViewClickListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.LicenseSummary;
import com.elveto.playanywhere_backend_v3.managers.AddContentManager.SampleAlbum;
import com.elveto.playanywhere_backend_v3.managers.PlaybackManager;
import com.elveto.playanywhere_backend_v3.managers.QueryManager;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.ArrayList;

public class AddContentRedeemSuccessDialog extends DialogFragment {

	/**
	 * Argument keys written by newInstance and read back in onCreateDialog.
	 */
	public static final String	ENTITY_KEY		= "parentEntity";
	public static final String	TYPE_KEY		= "type";
	public static final String	PARCELABLE_KEY	= "parcelable";
	private static final String	TAG				= "AddContentRedeemSuccessDialog";

	/**
	 * Set in onAttach from the host activity; stays null when the activity does not implement the
	 * interface, because the cast failure is only logged.
	 */
	protected OnInventoryItemViewClickListener	listener;

	/**
	 * Packs the album, its type string and the parent entity id into the arguments so they survive
	 * re-creation of the fragment; the description and the zero-credit check act only for the
	 * types "sermon" and "choir".
	 */
	public static AddContentRedeemSuccessDialog newInstance(SampleAlbum parcelable, String type, long parentEntity) {
		AddContentRedeemSuccessDialog redeemDialog = new AddContentRedeemSuccessDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable(PARCELABLE_KEY, parcelable);
		bundle.putString(TYPE_KEY, type);
		bundle.putLong(ENTITY_KEY, parentEntity);
		redeemDialog.setArguments(bundle);
		return redeemDialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnInventoryItemViewClickListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
			Logger.log(TAG, "onAttach", e);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SampleAlbum sampleAlbum = getArguments().getParcelable(PARCELABLE_KEY);
		final String type = getArguments().getString(TYPE_KEY);
		final long parentEntity = getArguments().getLong(ENTITY_KEY);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.v3_addcontent_redeem_dialog, null);

		TextView description = (TextView) dialogView.findViewById(R.id.confirm_description);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.redeem_success_title);
		// A sermon is named by its album's first sample track and a choir by the album itself; any
		// other type leaves the description text as inflated.
		if (type.equals("sermon"))
			description.setText(getString(R.string.redeem_success_description, sampleAlbum.getFirstSampleTrack().getName()));
		else if (type.equals("choir"))
			description.setText(getString(R.string.redeem_success_description, sampleAlbum.getName()));

		builder.setView(dialogView);

		// add buttons and callbacks
		builder.setPositiveButton(R.string.redeem_success_positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new InventoryLightWaitingAsyncTask(InventoryLightWaitingAsyncTask.MODE_PLAY_NOW, sampleAlbum, type, parentEntity,
						getActivity()).execute();
			}
		});
		builder.setNegativeButton(R.string.redeem_success_negative_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The license summary for this entity and type is read again at click time, not
				// when the dialog was built.
				LicenseSummary licenses = AddContentManager.getInstance().getSummary(parentEntity, type);

				// While credits are left the dialog just closes; only after the last credit does
				// the task run in close mode, so the zero-credit routing happens after sync stops.
				if (licenses != null && licenses.count > 0)
					return;

				new InventoryLightWaitingAsyncTask(InventoryLightWaitingAsyncTask.MODE_CLOSE, sampleAlbum, type, parentEntity,
						getActivity()).execute();
			}
		});

		return builder.create();
	}

	/**
	 * The progress dialog is shown on the UI thread, the background waits for sync and may start
	 * playback, and then exactly one of onPostExecute or onCancelled dismisses the dialog and
	 * checks the remaining credits.
	 */
	private class InventoryLightWaitingAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Passed as the first constructor argument; only MODE_PLAY_NOW leads to playback.
		 */
		public static final byte	MODE_PLAY_NOW	= 0x00;
		public static final byte	MODE_CLOSE		= 0x01;

		private byte			mode;
		private long			parentEntity;
		private String			type;
		private SampleAlbum		media;
		private ProgressDialog	cancelDialog;

		public InventoryLightWaitingAsyncTask(byte playNow, SampleAlbum sampleAlbum, String type, long parentEntity, Context context) {
			mode = playNow;
			media = sampleAlbum;
			this.type = type;
			this.parentEntity = parentEntity;
			// The progress dialog is built with the context given here, which is the activity
			// captured when the button was clicked.
			cancelDialog = createCancelProgressDialog(getString(R.string.button_cancel), context);
		}

		@Override
		protected void onPreExecute() {
			cancelDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The do-while always sleeps at least 250 ms, then polls every 250 ms until sync
			// stops. An interrupt from cancel(true) is swallowed, so polling continues until then,
			// and a cancelled task starts no playback.
			do {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
			} while (SyncManager.getInstance().isServiceRunning());

			// Checked again after the wait, so pressing Cancel on the progress dialog during sync
			// prevents playback.
			if (mode == MODE_PLAY_NOW && !isCancelled()) {
				// The album's tracks are looked up only after sync stops; with a null or empty
				// result nothing is played.
				ArrayList<Itemable> items = QueryManager.getInstance().getListOfTracksDisplayByAlbumID(media.getId());
				if (items == null || items.isEmpty())
					return null;
				PlaybackManager.getInstance().playNow(items);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (cancelDialog != null)
				cancelDialog.dismiss();
			// Runs on the UI thread, so the toast and listener calls in the check are made from
			// there.
			checkIfRedeemedToZero(parentEntity, type);
		}

		@Override
		protected void onCancelled() {
			if (cancelDialog != null)
				cancelDialog.dismiss();
			checkIfRedeemedToZero(parentEntity, type);
		}

		/**
		 * Also assigns the cancelDialog field itself; the Cancel button calls cancel(true), which
		 * leads to onCancelled instead of onPostExecute once doInBackground returns.
		 */
		private ProgressDialog createCancelProgressDialog(String cancel, Context context) {
			cancelDialog = new ProgressDialog(context);
			cancelDialog.setMessage(getString(R.string.redeem_message));
			cancelDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});
			return cancelDialog;
		}
	}

	/**
	 * Does nothing while the summary shows credits left; otherwise it shows the last-credit toast
	 * and picks a listener callback. For "sermon" it checks tracks listed under album type 2, and
	 * for "choir" albums of type 3. A non-empty list sends the type-specific callback, while an
	 * empty or null list sends onRedeemedToZero. Any other type gets only the toast.
	 */
	private void checkIfRedeemedToZero(long id, String type) {
		LicenseSummary licenses = AddContentManager.getInstance().getSummary(id, type);

		if (licenses != null && licenses.count > 0)
			return;

		ToastManager.getInstance().displayShortToastMessage(R.string.add_content_used_last_credit);

		if (type.equals("sermon")) {
			ArrayList<Itemable> list = QueryManager.getInstance().getListOfTracksDisplayByAlbumTypeOrderbySequenceAndTrackNumber(2);
			if (((list != null) ? list.size() : 0) > 0)
				listener.onRedeemedSermonsToZero();
			else
				listener.onRedeemedToZero();

		} else if (type.equals("choir")) {
			ArrayList<Itemable> list = QueryManager.getInstance().getListOfAlbumsDisplayByTypeOrderbySequence(3);
			if (((list != null) ? list.size() : 0) > 0)
				listener.onRedeemedChoirsToZero();
			else
				listener.onRedeemedToZero();
		}
	}

}
