package com.elveto.SermonsNLIM.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elveto.SermonsNLIM.R;
import com.markupartist.android.widget.ActionBar;

/**
 * Shows the terms behind a two-second splash dialog. Accepting opens SignupActivity. Rejecting
 * asks for confirmation before finishing.
 */
public class TermsAndConditionsActivity extends Activity implements View.OnClickListener{

	/**
	 * Terms and conditions text
	 */
	private TextView termsAndConditions;

	/**
	 * Second terms and conditions text
	 */
	private TextView termsAndConditions2;
	/**
	 * The button needed to be clicked to accept Terms and conditions
	 */
	private Button okButton;

	/**
	 * The button needed to be clicked to reject Terms and conditions
	 */
	private Button exitButton;

	/**
	 * The Actionbar of the activity
	 */
	private ActionBar actionBar;

	/**
	 * This is non-null only while the splash dialog is showing.
	 */
	protected Dialog mSplashDialog;

	private Boolean isTermsAndConditionsRead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isTermsAndConditionsRead = false;

		// Check if the user already accepted terms and conditions
		if(isTermsAndConditionsRead){
			Bundle extra = getIntent().getExtras();
			goToSignUpActivity();
		} else {
			// The splash is a dialog, so it covers the layout that is set right after it.
			showSplashScreen();
		}
		setContentView(R.layout.activity_terms_and_conditions);

		// The actionbar settings
		setupActionBar();

		// The resource goes through String.format, so a literal percent sign in it must be written
		// as %%.
		String html = String.format(
				getResources().getString(R.string.terms_and_conditions_text), null, null);
		
		//Parse the html text
		Spanned spanned = Html.fromHtml(html);

		//Set terms and conditions text
		termsAndConditions = (TextView) findViewById(R.id.terms_and_conditions);
		termsAndConditions.setText(spanned);
		termsAndConditions.setBackgroundColor(getResources().getColor(R.color.tandc_textbox_background));
		termsAndConditions.setTextColor(getResources().getColor(R.color.tandc_text_color));
		termsAndConditions.setLinkTextColor(getResources().getColor(R.color.tandc_link_color));
		
		termsAndConditions2 = (TextView) findViewById(R.id.terms_and_conditions2);
		termsAndConditions2.setText(R.string.terms_and_conditions2);
		
		// Bind buttons
		okButton = (Button) findViewById(R.id.okButton);
		exitButton = (Button) findViewById(R.id.exitButton);

		// Set listeners
		okButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Setup the title of the actionbar and the logo
	 */
	private void setupActionBar() {
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeLogo(R.drawable.album_logo);
		actionBar.setTitle(getResources().getString(R.string.tandc_topbar_title));
	}

	/**
	 * Back sends the task to the home screen rather than finishing, so this screen stays until the
	 * user accepts or confirms exit.
	 */
	@Override
	public void onBackPressed() {
		// When the back button is pressed it's like the user pressed the home
		// button
		Intent a = new Intent(Intent.ACTION_MAIN);
		a.addCategory(Intent.CATEGORY_HOME);
		a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(a);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// If the user clicked accept button start the signup activity
		case R.id.okButton:
			goToSignUpActivity();
			break;
		// If the user rejected the terms and conditions ask him if he wants to
		// go back to terms and condition or exit the application
		case R.id.exitButton:
			displayOptionalDialog();
			break;
		}
	}

	/**
	 * Displays the dialog explaining the options
	 */
	private void displayOptionalDialog() {
		String message = getResources().getString(R.string.exit_from_terms_and_conditions);
		String positiveButtonMessage = 
				getResources().getString(R.string.terms_and_conditions_exit_message);
		String negativeButtonMessage = 
				getResources().getString(R.string.terms_and_conditions_back_message);
		
		// Set up of the dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		// A non-cancelable dialog makes the user pick one of the two buttons.
		dialogBuilder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(positiveButtonMessage, new OnExitMessageButtonClickListener())
			.setNegativeButton(negativeButtonMessage, new OnBackMessageButtonClickListener());

		//Create dialog
		AlertDialog alert = dialogBuilder.create();
		
		//Show the dialog
		alert.show();
	}

	/**
	 * Directs user to signup activity
	 */
	private void goToSignUpActivity() {
		// Finishing here means back from signup does not return to the terms.
		startActivity(new Intent(this, SignupActivity.class));
		finish();
	}

	/**
	 * Displaying splash screen
	 */
	protected void showSplashScreen() {
		mSplashDialog = new Dialog(this, R.style.SplashScreen);
		mSplashDialog.setContentView(R.layout.application_spalsh_screen);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();

		// Set Runnable to remove splash screen after two seconds
		final Handler handler = new Handler();
		// This delay adds to the one in removeSplashScreen. With 0 there, the dialog closes about
		// two seconds after onCreate.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				removeSplashScreen(0);
			}
		}, 2000L);
	}

	/**
	 * Removes the Dialog that displays the splash screen
	 */
	protected void removeSplashScreen(int delayMillis) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The null check makes removal happen once; later calls do nothing.
				if (mSplashDialog != null) {
					mSplashDialog.dismiss();
					mSplashDialog = null;
				}
			}
		}, delayMillis);
	}
	
	/**
	 * Back button was pressed in the dialog
	 */
	private class OnBackMessageButtonClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	}

	/**
	 * Exit button was pressed in the dialog
	 */
	private class OnExitMessageButtonClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			// This finishes only this activity.
			finish();
		}
	}
}
