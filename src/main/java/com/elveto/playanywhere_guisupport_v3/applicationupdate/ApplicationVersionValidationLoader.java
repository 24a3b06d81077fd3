package com.elveto.playanywhere_guisupport_v3.applicationupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.elveto.playanywhere_backend_v3.managers.CommunicationManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class ApplicationVersionValidationLoader.
 */
public class ApplicationVersionValidationLoader extends AsyncTask<Void, Void, ApplicationUpdateRequest> {

	/** The Constant TAG. */
	private static final String TAG = "ApplicationVersionValidationLoader";

	/** The context. */
	private Context context;
	
	/** The activity. */
	private Activity activity;
	
	/** The application update request. */
	private ApplicationUpdateRequest mApplicationUpdateRequest;

	/** Activity Finish call */
	private Runnable runOnExit;

	/** Activity Cancel */
	private Runnable runOnCancel;

	/** No updates, continue execution */
	private Runnable runOnNothing;


	/**
	 * Instantiates a new application version validation loader.
	 *
	 * @param activity the activity
	 * @param onExit the run on exit
	 * @param onCancel the run on cancel
	 * @param onNothing the run on nothing
	 */
	public ApplicationVersionValidationLoader(Activity activity, Runnable onExit, Runnable onCancel,Runnable onNothing) {
		// The same activity serves as resource context and dialog owner. onPostExecute checks
		// isFinishing on it before showing anything.
		this.activity = activity;
		this.context = activity;
		this.runOnExit = onExit;
		this.runOnCancel = onCancel;
		this.runOnNothing = onNothing;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Runs on a worker thread. Returns null for a null response, a code other than 200, or data
	 * that is not a non-empty map.
	 */
	@Override
	protected ApplicationUpdateRequest doInBackground(Void... params) {
	
		@SuppressWarnings("unchecked")
		HashMap<String, Object> appUpdateRequest = (HashMap<String, Object>) CommunicationManager.getAppUpdateRequest();
		ApplicationUpdateRequest applicationUpdateRequest = null;

		// The code entry must be present and a Long, because the comparison unboxes it.
		// Long.parseLong("200") is simply 200.
		if( appUpdateRequest != null && ((Long)appUpdateRequest.get("code")) == Long.parseLong("200")) {
			//Successfully retrieved app update request
			Object o = appUpdateRequest.get("data");
			if (o instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, String> data = (Map<String, String>) o;
				if (data.size() > 0) {

					String appUri = data.get(ApplicationUpdateRequest.RESPONS_PARSE_KEY_APPLICATION_URI);
					String dsaSignature = data.get(ApplicationUpdateRequest.RESPONS_PARSE_KEY_DSA_SIGNATURE);
					String appVersion = data.get(ApplicationUpdateRequest.RESPONS_PARSE_KEY_APPLICATION_VERSION);
					// A missing or unrecognised update_type becomes OPTIONAL rather than null.
					UpdateType updateType = UpdateType.getUpdateTypeForName(data.get(ApplicationUpdateRequest.RESPONS_PARSE_KEY_UPDATE_TYPE));
					String releaseNotesUrl = data.get(ApplicationUpdateRequest.RESPONS_PARSE_KEY_RELEASENOTES_URI);

					// File size is not taken from the response, so it is always 0 here.
					applicationUpdateRequest = new ApplicationUpdateRequest(appUri, dsaSignature, appVersion, updateType, 0l, releaseNotesUrl);
				}
			}
		}
		return applicationUpdateRequest;
	}

	@Override
	protected void onPostExecute(ApplicationUpdateRequest result) {
		// Runs on the UI thread. When the activity is finishing, none of the three runnables is
		// called.
		if(activity.isFinishing()) 	{
			Logger.log(TAG, "Activity is finishing!! Bailing out!");
			return;
		}

		if( result != null ){

			// Stored for the OK listener, which reads the application URL from it when the button
			// is pressed.
			this.mApplicationUpdateRequest = result;

			if(result.getUpdateType() == UpdateType.OPTIONAL )
			{
				displayOptionalDialog();
			}
			else if(result.getUpdateType() == UpdateType.MANDATORY )
			{
				displayMandatoryDialog();
			}
			else{
				// If we fail, just continue as normal
				runOnNothing.run();
			}

		}
		else{
			// If we fail, just continue as normal
			runOnNothing.run();
		}
	}

	/**
	 * Display optional dialog.
	 */
	private void displayOptionalDialog() {
		String message = context.getResources().getString(R.string.application_new_version_dialog_message);
		String okText = context.getResources().getString(R.string.application_new_version_dialog_button_ok_optional);
		String cancelText = context.getResources().getString(R.string.application_new_version_dialog_button_cancel);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so back presses and outside taps do not close it. It closes through a
		// button, and each button calls its runnable.
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(okText, new OnOkButtonClickListener())
		.setNegativeButton(cancelText, new OnCancelButtonClickListener());

		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Display mandatory dialog.
	 */
	private void displayMandatoryDialog() {
		String message = context.getResources().getString(R.string.application_new_version_dialog_message);
		String okText = context.getResources().getString(R.string.application_new_version_dialog_button_ok);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Only the OK button is offered, so the user can leave this dialog solely through
		// runOnExit.
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(okText, new OnOkButtonClickListener());

		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Send app event on upgrade.
	 */
	private void sendAppEventOnUpgrade() {
	}	
	
	/**
	 * Handles the cancel button of the update dialog.
	 */
	private class OnCancelButtonClickListener implements
			android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();

			// Notify orginal caller
			runOnCancel.run();

		}

	}
	
	/**
	 * Handles the ok button of the update dialog by opening the application url.
	 */
	private class OnOkButtonClickListener implements
			android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			sendAppEventOnUpgrade();
			
			String url = Utils.validateHttpUrl(mApplicationUpdateRequest.getApplicationUrl());
			
			// Opens the URL with whatever app handles ACTION_VIEW, then dismisses the dialog and
			// calls runOnExit, in that order.
			Intent downloadAppIntent = new Intent(Intent.ACTION_VIEW);			
			downloadAppIntent.setData(Uri.parse(url));
			
			activity.startActivity(downloadAppIntent);
			
			dialog.dismiss();
			
			// Notify orginal caller
			runOnExit.run();
		}

	}

}
