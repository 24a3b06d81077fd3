/*
 * Runs the entry screen that leads a user either into the app or through a server-defined sign-in
 * form. onCreate may hand off to IntroActivity. Otherwise it builds the views and registers one
 * receiver for signup, coupon, app-theme and signout broadcasts, then asks for storage, camera and
 * location permissions in turn. At the end of that chain onCampaignInit runs processState once. A
 * logged-in user gets a splash and then MainActivity; anyone else gets a form built from PCPSet
 * field descriptions, which is validated locally and posted through SignupManager. The nested
 * SignupReceiver turns each backend reply into form, coupon, error or navigation steps, and the
 * traversing flag lets only the first navigation go through.
 */
package com.elveto.SermonsNLIM.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.dao.PCPSet;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageUrlDownloadAndDownsampleWorker;
import com.elveto.playanywhere_backend_v3.logic.bitmap.workers.ImageWorker;
import com.elveto.playanywhere_backend_v3.logic.campaign.Advertisement;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager.AppThemeMessages;
import com.elveto.playanywhere_backend_v3.managers.CacheManager;
import com.elveto.playanywhere_backend_v3.managers.CouponManager;
import com.elveto.playanywhere_backend_v3.managers.CouponManager.CouponMessages;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ShareManager;
import com.elveto.playanywhere_backend_v3.managers.SignoutManager;
import com.elveto.playanywhere_backend_v3.managers.SignupManager;
import com.elveto.playanywhere_backend_v3.managers.SignupManager.SignupMessages;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.managers.comm.ConsumerDeviceManager;
import com.elveto.playanywhere_backend_v3.util.GuiUtil;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.applicationupdate.ApplicationVersionValidationLoader;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SignupActivity extends Activity {

	private final static String TAG = "SignupActivity";
	/**
	 * Request codes passed to ActivityCompat.requestPermissions and matched in
	 * onRequestPermissionsResult, so the three values must stay distinct.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1002;
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1003;
	/**
	 * Time a field may stay unfocused before the keyboard is hidden; if another field gains focus
	 * within it, cancelImeDelayed removes the pending hide.
	 */
	private final static long HIDE_DELAY_MS = 500;
	/**
	 * Flag indicating skipping the app update check at startup.
	 */
	public final static String KEY_SKIP_APPUPDATE = "SignupActivitykey_skip_appupdate";

	private SignupManager mSignupManager;
	private ShareManager mShareManager;
	/**
	 * Counts app-theme response errors for the life of this instance; once it exceeds
	 * Configuration.getAppThemeRetryLimit(), a retry dialog is shown instead of another
	 * traverseToMain. With a limit of 2, the first two errors go straight on and the third shows
	 * the dialog.
	 */
	private int appThemeErrorCounter = 0;
	/**
	 * Shared by all three splash builders: non-null means a splash is on screen, so none of them
	 * builds a second one; dismissSplashDialog resets it to null.
	 */
	protected Dialog mSplashDialog;
	/**
	 * Created in initViews, so any splash that loads an image must come after initViews.
	 */
	protected ImageWorker mSplashWorker;

	private SignupReceiver mSignupReceiver;
	/**
	 * The invisible layer stays up until the permission chain ends; onCampaignInit checks its
	 * visibility as a one-time guard before swapping it for the visible layer.
	 */
	private ViewGroup rlInvisibleLayer, rlVisibleLayer;
	private LinearLayout llContent, llFooter, llHeader;
	private EditText editForgotPwd;
	private LinearLayout llCoupon, llForgotPwd;
	private EditText editCoupon;
	private LayoutInflater mLayoutInflater;
	private ProgressButton mSetActionButton;
	private ProgressButton butSubmitCoupon;
	private ProgressButton butSubmitForgotEmail;
	/**
	 * Id of the PCPSet whose form is currently rendered; it is set only when processPCPSet
	 * accepted that set.
	 */
	private String mActiveSetId;
	/**
	 * Sets parsed from the last partner-info response; footer links switch between them by id.
	 */
	private ArrayList<PCPSet> mSets;
	private ImageButton imbutFbLogin;
	/**
	 * Becomes true on the first completed call to traverseToMain or traverseToGeoSearch. Later
	 * calls from a delayed runnable, a button or a broadcast then start nothing.
	 */
	private boolean traversing = false;

	/**
	 * Created in onCreate, so its posts run on the main thread; splash delays, toasts and keyboard
	 * show/hide all go through it.
	 */
	private Handler mHandler;
	/**
	 * The most recently posted keyboard runnables, kept so that a pending show or hide can be
	 * removed before it runs.
	 */
	private ShowImeRunnable mShowImeRunnable = null;
	private HideImeRunnable mHideImeRunnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands off to the intro and returns before any view or receiver is set up;
		// mSignupReceiver then stays null, which is why onDestroy checks it before unregistering.
		if (Configuration.shouldShowIntroduction()
				&& !PersistentConfiguration.getInstance().getSeenTutorial()) {
			startActivity(new Intent(SignupActivity.this, IntroActivity.class));
			finish();
			return;
		}
		mLayoutInflater = LayoutInflater.from(this);
		setContentView(R.layout.v3_activity_signup);

		// Needed before any form field exists, since the focus listeners of created fields post
		// keyboard runnables to it.
		mHandler = new Handler();

		mSignupManager = SignupManager.getInstance();
		mShareManager = ShareManager.getInstance();
		initViews();

		mSignupManager.syncTime();

		mSignupReceiver = new SignupReceiver(this);
		// The signup filter is the base, and coupon, theme and signout actions are added to it, so
		// the single SignupReceiver sees every action it dispatches on.
		IntentFilter signupFilter = mSignupManager.getSignupFilter();

		Iterator<String> i = CouponManager.getInstance().getCouponFilter()
				.actionsIterator();
		while (i.hasNext()) {
			signupFilter.addAction(i.next());
		}
		AppThemeManager.getInstance().updateIntentFilter(signupFilter);
		SignoutManager.getInstance().updateIntentFilter(signupFilter);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mSignupReceiver, signupFilter);
		// Starts the permission chain; each step either prompts or moves to the next, and the
		// chain ends in onCampaignInit.
		checkStoragePermission();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a splash that may still be up before the activity goes away.
		dismissSplashDialog();
		if (mSignupReceiver != null) {
			unregisterReceiver(mSignupReceiver);
		}
	}

	private void dismissSplashDialog() {
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the forgot-password panel returns to the form instead of leaving the screen.
		if (llForgotPwd.getVisibility() == View.VISIBLE) {
			displaySignupForm();
		} else
			super.onBackPressed();
	}

	/**
	 * Chooses what happens after startup. checkForUpdate is true only on the first pass; the
	 * update-check callbacks re-enter with false, so the check and the cache cleaning each run at
	 * most once per start.
	 */
	private void processState(boolean checkForUpdate) {
		if (mSignupManager.isLoggedIn()) {

			// With a forced splash, the themed splash image is preferred and the plain splash is
			// the fallback. On re-entry after the update check, the show methods see mSplashDialog
			// already set and keep the existing dialog.
			if (mSignupManager.forceSplashScreen()) {

				boolean imageShown = false;
				if (AppThemeManager.getInstance().getImagesEntry().splashUrl != null) {
					showSplashImage(AppThemeManager.getInstance()
							.getImagesEntry().splashUrl);

					imageShown = true;

				}

				if (!imageShown) {
					showSplashScreen();
				}

				// Returns here so navigation happens only on the re-entry from the update-check
				// callbacks, not twice.
				if (Configuration.shouldCheckAppUpdateOnStartup()
						&& Utils.isDeviceOnline()
						&& checkForUpdate) {
					issueAppUpdateCheck();
					return;
				}

				/*
				 * keep the splash screen up for the splash timer if an image
				 * is shown, otherwise for one second
				 */
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						traverseToMain(true);
					}
				}, imageShown ? Integer.parseInt(getResources().getString(
						R.string.splash_timer)) : 1000);

			} else {

				if (Configuration.shouldCheckAppUpdateOnStartup()
						&& Utils.isDeviceOnline()
						&& checkForUpdate) {
					issueAppUpdateCheck();
					return;
				}

				traverseToMain(true);

			}

		} else {
			// Not logged in: optionally start cache cleaning on the first pass, then either run
			// the update check (whose callbacks come back here with false) or request the sign-in
			// form directly.
			if (Configuration.shouldCleanCacheOnStartup() && checkForUpdate) {

				CacheManager.getInstance().startCleanCacheAsyncTask();
			}

			// Perform the app version check with the backend
			if (Configuration.shouldCheckAppUpdateOnStartup() && Utils.isDeviceOnline() && checkForUpdate)
				issueAppUpdateCheck();
			else
				mSignupManager.retrieveForm();
		}
	}

	/**
	 * The loader gets three callbacks. The first removes the stored session id, finishes this
	 * activity and exits the app. The second and third both re-run processState(false), which
	 * continues without another check.
	 */
	private void issueAppUpdateCheck() {
		new ApplicationVersionValidationLoader(this, new Runnable() {

			@Override
			public void run() {
				PersistentConfiguration.getInstance().removeSessionID();
				finish();
				GlobalApplicationData.exitApp(SignupActivity.this, false);

			}
		}, new Runnable() {

			@Override
			public void run() {
				// check validity of session, if not valid, start signup form
				processState(false);

			}
		}, new Runnable() {

			@Override
			public void run() {
				processState(false);

			}

		}).execute();

	}

	/**
	 * Puts the submit button of whichever panel is visible into its loading state, checking
	 * content, then forgot-password, then coupon. If no panel is visible, or no form button has
	 * been built yet, nothing changes.
	 */
	private void showProgressIndicator() {
		if (llContent.getVisibility() == View.VISIBLE) {
			if (mSetActionButton != null)
				mSetActionButton.enableLoadingState();
		} else if (llForgotPwd.getVisibility() == View.VISIBLE) {
			butSubmitForgotEmail.enableLoadingState();
		} else if (llCoupon.getVisibility() == View.VISIBLE) {
			butSubmitCoupon.enableLoadingState();
		}
	}

	/**
	 * Mirror of showProgressIndicator; it relies on the same single visible panel, so a panel
	 * switch between show and hide leaves the other button loading.
	 */
	private void hideProgressIndicator() {
		if (llContent.getVisibility() == View.VISIBLE) {
			if (mSetActionButton != null) {
				mSetActionButton.disableLoadingState();
			}
		} else if (llForgotPwd.getVisibility() == View.VISIBLE) {
			butSubmitForgotEmail.disableLoadingState();
		} else if (llCoupon.getVisibility() == View.VISIBLE) {
			butSubmitCoupon.disableLoadingState();
		}
	}

	/**
	 * Does nothing if a splash is already up. Otherwise shows the image at the given URL through
	 * mSplashWorker, with the button row hidden and back-cancel disabled.
	 */
	private void showSplashImage(String splashImagePath) {
		if (mSplashDialog != null)
			return;

		mSplashDialog = new Dialog(this, R.style.SplashScreen);
		mSplashDialog.setContentView(R.layout.application_placement_spalsh_screen);

		ImageView pImgView = (ImageView) mSplashDialog
				.findViewById(R.id.splashscreen_image);
		LinearLayout llButtonContainer = (LinearLayout) mSplashDialog.findViewById(R.id.linearLayoutButtons);
		mSplashWorker.loadImage(splashImagePath, pImgView);

		llButtonContainer.setVisibility(View.GONE);

		mSplashDialog.setCancelable(false);
		mSplashDialog.show();
	}

		/**
		 * Shows an advertisement as the splash and reports the view through placement.onView();
		 * tapping the image goes to main, finishes and dismisses the dialog.
		 */
		private void showSplashPlacement(Advertisement placement) {
			if (mSplashDialog != null)
				return;

			mSplashDialog = new Dialog(this, R.style.SplashScreen);
			mSplashDialog.setContentView(R.layout.application_placement_spalsh_screen);

			ImageView pImgView = (ImageView) mSplashDialog.findViewById(R.id.splashscreen_image);

			pImgView.setClickable(true);
			pImgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					traverseToMain(true);
					finish();
					dismissSplashDialog();
				}
			});

			mSplashWorker.loadImage(placement.getDisplayInfo(), pImgView);

			placement.onView();

			mSplashDialog.setCancelable(false);
			mSplashDialog.show();
	}

		/**
		 * Plain splash layout, shown only when no splash is already on screen.
		 */
		private void showSplashScreen() {
			if (mSplashDialog == null) {
				mSplashDialog = new Dialog(this, R.style.SplashScreen);
				mSplashDialog.setContentView(R.layout.application_spalsh_screen);

				mSplashDialog.setCancelable(false);
				mSplashDialog.show();
			}
	}

	/**
	 * Even with a delay of 0 the dismissal is posted, so it runs after the message being handled.
	 */
	private void hideSplashScreen(int delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissSplashDialog();
			}
		}, delay);
	}

	/**
	 * Null or empty messages are dropped; others are posted to the handler and shown as a short
	 * toast.
	 */
	private void displayServerError(final String msg) {
		if (msg == null || TextUtils.isEmpty(msg)) {
			return;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SignupActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * First link of the permission chain; if storage is already granted it moves straight on to
	 * the camera step.
	 */
	private void checkStoragePermission(){
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		}else {
			checkCameraPermission();
		}
	}

	/**
	 * Second link: prompts for the camera or continues to the location step.
	 */
	private void checkCameraPermission(){
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					MY_PERMISSIONS_REQUEST_CAMERA);

		}else{
			checkLocationPermission();

		}
	}

	/**
	 * Last link: prompts for coarse location or, if already granted, ends the chain in
	 * onCampaignInit.
	 */
	private void checkLocationPermission(){
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					MY_PERMISSIONS_REQUEST_LOCATION);

		}else{
			onCampaignInit();

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Every result moves to the next step whatever grantResults holds, so a denial does not
		// stop the chain from reaching onCampaignInit.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				checkCameraPermission();
			}
			break;
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				checkLocationPermission();
			}
			break;
			case MY_PERMISSIONS_REQUEST_LOCATION: {
				onCampaignInit();
			}
			break;
		}
	}

	private void onCampaignInit(){
		// The guard makes the reveal and processState run once, even if this is reached again.
		if (rlInvisibleLayer.getVisibility() == View.VISIBLE) {
			rlInvisibleLayer.setVisibility(View.GONE);
			rlVisibleLayer.setVisibility(View.VISIBLE);
			// process state through a transient intent extra
			Intent intent = getIntent();
			// if intent is absent or if the initial app check is not to be
			// skipped
			processState(intent == null
					|| !intent.getBooleanExtra(KEY_SKIP_APPUPDATE, false));
		}
	}

	/**
	 * A 500 from PartnerInfo.ReadAll shows a retry dialog whose exit button closes the screen and
	 * whose retry button fetches the form again; 598 shows the too-many-devices dialog. Other
	 * codes become a toast, except for ConsumerDevice.Create, where the receiver has already shown
	 * the server message. callbackType must not be null, since equals is called on it.
	 */
	private void handleErrorCode(long code, String callbackType) {
		// first check error codes that display dialogs,
		// otherwise show toast message
		if (code == SignupManager.SignupErrorCodes.ERROR_CODE_500 && callbackType.equals("PartnerInfo.ReadAll")) {
			displayRetryDialog(
					getResources().getString(R.string.pcp_general_error),
					new Runnable() {

						@Override
						public void run() {
							dismissSplashDialog();
							finish();
						}
					},
					new Runnable() {

						@Override
						public void run() {
							mSignupManager.retrieveForm();

						}
					});
		} else if (code == SignupManager.SignupErrorCodes.ERROR_CODE_598) {
			displayTooManyDeviceError();
			return;
		} else if (!callbackType.equals("ConsumerDevice.Create")) {
			ToastManager.getInstance().displayToastMessageForErrorCode(code);
			return;
		}
	}

	private void displayTooManyDeviceError() {
		AlertDialog.Builder builder = null;
		// The dark device-default theme is used when Utils.hasKitKat() is true.
		if (Utils.hasKitKat()) {
			builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		TextView message = new TextView(SignupActivity.this);
		message.setPadding(10, 10, 10, 10);
		message.setGravity(Gravity.CENTER);
		message.setText(SignupActivity.this
				.getString(R.string.too_many_dialog_description));

		builder.setTitle(SignupActivity.this
				.getString(R.string.too_many_dialog_title));
		builder.setView(message);
		builder.setCancelable(true);
		builder.setPositiveButton(
				getResources().getString(
						R.string.too_many_dialog_postive_btn),
				new DialogInterface.OnClickListener() {
					// Opens the configured too-many-devices URL, passed through
					// Utils.validateHttpUrl, in an ACTION_VIEW activity.
					public void onClick(DialogInterface dialog, int id) {

						String url = Configuration.getTooManyDevicesURL();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(Utils.validateHttpUrl(url)));
						startActivity(intent);
					}
				});

		builder.setNegativeButton(
				getResources().getString(
						R.string.too_many_dialog_negative_btn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The positive runnable is wired to the button labelled exit and the negative one to retry.
	 * The dialog cannot be cancelled, so the user must pick one of the two.
	 */
	private void displayRetryDialog(String msg, final Runnable positive,
			final Runnable negative) {
		AlertDialog.Builder builder = null;
		if (Utils.hasKitKat()) {
			builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		TextView message = new TextView(SignupActivity.this);
		message.setPadding(10, 10, 10, 10);
		message.setGravity(Gravity.CENTER);
		message.setText(msg);

		builder.setView(message);
		builder.setCancelable(false);
		builder.setPositiveButton(
				getResources().getString(R.string.exit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						positive.run();
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.retry),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						negative.run();

					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Looks up the fixed panels once and wires their buttons; the server-driven form fields are
	 * built later by processPCPSet. Must run after setContentView, since every lookup searches the
	 * inflated layout.
	 */
	private void initViews() {
		rlInvisibleLayer = (ViewGroup) findViewById(R.id.invisible_content);
		rlVisibleLayer = (ViewGroup) findViewById(R.id.visible_content);
		llHeader = (LinearLayout) findViewById(R.id.header);
		llContent = (LinearLayout) findViewById(R.id.content);
		llFooter = (LinearLayout) findViewById(R.id.footer);
		llCoupon = (LinearLayout) findViewById(R.id.coupon);
		llForgotPwd = (LinearLayout) findViewById(R.id.forgot_password);
		editCoupon = (EditText) findViewById(R.id.edit_coupon);
		editForgotPwd = (EditText) findViewById(R.id.edit_forgot_email);
		// The splash worker shares the app-wide URL bitmap cache from CacheManager.
		mSplashWorker = new ImageUrlDownloadAndDownsampleWorker(this);
		mSplashWorker.addBitmapCache(CacheManager.getInstance()
				.getUrlBitmapCache());

		imbutFbLogin = (ImageButton) findViewById(R.id.butFbLogin);
		imbutFbLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButFbLogin();
			}
		});

		ImageButton butScanCoupon = (ImageButton) findViewById(R.id.btn_scan_coupon);
		butScanCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButScanCoupon();
			}
		});

		butSubmitCoupon = (ProgressButton) findViewById(R.id.btn_submit_coupon);
		// The text selector is built from the button's current layout text, so the label can be
		// restored after the loading state.
		butSubmitCoupon
				.setTextSelector(new ProgressButton.SimpleTextSelector(
						butSubmitCoupon.getText()));
		butSubmitCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButSubmitCoupon();
			}
		});

		Button butNoCoupon = (Button) findViewById(R.id.btn_no_coupon);
		butNoCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButNoCoupon();
			}
		});

		TextView butWhatsCoupon = (TextView) findViewById(R.id.text_whats_coupon);
		// This link only shows a fixed toast message.
		butWhatsCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayServerError("Not implemented yet");
			}
		});

		butSubmitForgotEmail = (ProgressButton) findViewById(R.id.btn_submit_forgot);
		butSubmitForgotEmail.setTextSelector(new ProgressButton.SimpleTextSelector(butSubmitForgotEmail.getText()));
		butSubmitForgotEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButSubmitForgotEmail();
			}
		});

		Button butCancelForgotEmail = (Button) findViewById(R.id.btn_cancel_forgot);
		butCancelForgotEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButCancelForgotEmail();
			}
		});
	}

	/**
	 * Sends nothing without a valid session id; each start event carries the app version under
	 * "app_ver".
	 */
	private void sendAppEventStart() {
		if (!PersistentConfiguration.getInstance().isValidSessionID())
			return;

		HashMap<String, String> extra = new HashMap<String, String>();

		// send app version in every start event
		extra.put("app_ver", Configuration.getApplicationVersionName());

		EventManager.getInstance().reportEvent(new AppEvent("start",extra),true);

	}

	/**
	 * Sets traversing whether or not this call navigated, so later theme-empty broadcasts are
	 * ignored.
	 */
	private void traverseToGeoSearch() {
		if (!traversing) {
			sendAppEventStart();
			Intent intent = new Intent(this, GeoSearchActivity.class);
			startActivity(intent);
			finish();
		}
		traversing = true;
	}

	/**
	 * If the app theme is not initialized yet, it starts the async theme load and returns before
	 * traversing is set. The theme broadcasts (refresh or response error) then call this again.
	 * With refreshTheme false, MainActivity receives "MainActivitykey_refresh_theme" = false; with
	 * true, no extra is added.
	 */
	private void traverseToMain(boolean refreshTheme) {
		if (!traversing) {
			if (!AppThemeManager.getInstance().isInit()) {
				startCheckAppTheme();
				return;
			}
			Intent intent = new Intent(this, MainActivity.class);

			if (!refreshTheme) {
				intent.putExtra("MainActivitykey_refresh_theme", false);
			}

			sendAppEventStart();
			startActivity(intent);
			finish();
		}
		traversing = true;
	}

	private void startCheckAppTheme() {
		AppThemeManager.getInstance().loadAppThemeAsync();
	}

	/**
	 * The trimmed address is checked locally, and a bad one only shows a toast without contacting
	 * the server.
	 */
	private void onButSubmitForgotEmail() {
		String email = editForgotPwd.getText().toString();

		if (email != null)
			email = email.trim();

		if (!Utils.isEmailValid(email)) {
			Toast.makeText(SignupActivity.this,
					getString(R.string.wrong_email_syntax), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		mSignupManager.submitEmailOnForgottenPassword(email);
	}

	private void onButCancelForgotEmail() {
		displaySignupForm();
	}

	/**
	 * An empty code is ignored; the code is sent untrimmed.
	 */
	private void onButSubmitCoupon() {
		String couponCode = editCoupon.getText().toString();
		if (couponCode == null || TextUtils.isEmpty(couponCode)) {
			return;
		}
		CouponManager.getInstance().submitCouponContents(couponCode);
	}

	/**
	 * Skipping the coupon goes to main without a theme refresh, the same path a redeemed coupon
	 * takes.
	 */
	private void onButNoCoupon() {
		traverseToMain(false);
	}

	/**
	 * Explicit intent to the app's own scanner activity in QR mode; request code 0 is matched in
	 * onActivityResult.
	 */
	private void onButScanCoupon() {
		Intent mIntent = new Intent(
				"com.google.zxing.client.android.SCAN",
				null,
				SignupActivity.this,
				com.elveto.SermonsNLIM.activities.BarcodeScannerActivity.class);
		mIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(mIntent, 0);
	}

	private void onButFbLogin() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A successful scan only fills the coupon field, and the user still has to press submit; a
		// cancelled scan clears the field.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) { // Handle successful scan
				String contents = intent.getStringExtra("SCAN_RESULT");
				editCoupon.setText(contents);
			} else if (resultCode == RESULT_CANCELED) { // Handle cancel
				editCoupon.setText("");
			}
		}
	}

	/**
	 * The response's "data" entry must be a Map; any value other than Boolean.TRUE under the
	 * new-consumer key, including a missing one, goes straight to main.
	 */
	private void processFormSubmitResponse(Map<?, ?> response) {
		// A new account is offered the coupon panel first; its buttons go on to main.
		if (Boolean.TRUE.equals(((Map<?, ?>) response.get("data")).get(ConsumerDeviceManager.NEW_CONSUMER_KEY))) {
			displayCouponForm();
		} else {
			traverseToMain(false);
		}
	}

	/**
	 * Returns false without touching any view for a set with no action or with
	 * auto_login/auto_signup, so callers can try the next set and keep the current form. Otherwise
	 * it rebuilds the content and footer from the set and returns true.
	 */
	private boolean processPCPSet(PCPSet set, ArrayList<PCPSet> sets) {
		String action = set.getAction();

		if (action == null || TextUtils.isEmpty(action)) {
			return false;
		}

		if (action.equals("auto_login") || action.equals("auto_signup")) {
			return false;
		}

		// Clear views, just to be safe
		llContent.removeAllViews();
		llFooter.removeAllViews();

		ArrayList<Map<String, ?>> signupFields = (ArrayList<Map<String, ?>>) set.getSignupFields();

		ArrayList<View> viewsList = new ArrayList<View>();
		final HashMap<String, View> mapViewsByName = new HashMap<String, View>();

		final int padding = getResources().getDimensionPixelSize(
				R.dimen.padding_signup_field);
		final LinearLayout.LayoutParams layoutParamsWeighted = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		TextView tvDescription;
		boolean forgotPassword = false;
		// Each field map becomes one input; a field with no type, or with an unknown type, is
		// skipped.
		for (Map<String, ?> map : signupFields) {
			String type = (String) map.get("type");
			if (type == null || TextUtils.isEmpty(type)) {
				continue;
			}

			String defaultValue = (String) map.get("default_value");

			// Hidden fields are not shown; one whose default value is TOKEN_FORGOT_PWD turns on
			// the forgot-password link below the form.
			if (type.equals("hidden")) {
				forgotPassword |= "TOKEN_FORGOT_PWD".equals(defaultValue);
				continue;
			}

			String name = (String) map.get("name");
			Long minLength = (Long) map.get("min_length");
			Long maxLength = (Long) map.get("max_length");
			String minValue = (String) map.get("min_value");
			String maxValue = (String) map.get("max_value");

			View view = null;
			if (type.equals("string")) {
				view = createEditText(name, defaultValue, minLength, maxLength,
						false, InputType.TYPE_CLASS_TEXT, padding);

			} else if (type.equals("email")) {
				view = createEditText(name, defaultValue, minLength, maxLength,
						false,
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
						padding);
			} else if (type.equals("number")) {
				view = createEditText(name, defaultValue, minLength, maxLength,
						false, InputType.TYPE_CLASS_NUMBER, padding);
			} else if (type.equals("password")) {
				view = createEditText(name, defaultValue, minLength, maxLength,
						true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, padding);
			}
			// Fields are keyed by name for processForm, and the field map is stored as the view's
			// tag for validateFieldContents. Two fields with the same name are both shown, but
			// only the later one stays in the map.
			if (view != null) {
				mapViewsByName.put(name, view);
				view.setTag(map);
				viewsList.add(view);
			}
		}

		tvDescription = createTextView(set.getDescription(), padding, false);
		tvDescription.setTextAppearance(this, android.R.style.TextAppearance_Large);
		tvDescription.setTextColor(getResources().getColor(R.color.signup_desc_color));
		// Inserted at index 0 so the description heads the form; this also keeps viewsList
		// non-empty for the removal below.
		viewsList.add(0, tvDescription);

		// Put the last field in its own row, next to the submit button
		View passwordField = viewsList.remove(viewsList.size() - 1);
		passwordField = splitView(passwordField);

		// Create button and put it in the same row
		final ProgressButton button = new ProgressButton(this);
		button.setTextSelector(new ProgressButton.SimpleTextSelector(set
				.getActionText()));
		final int verticalPadding = getResources().getDimensionPixelSize(R.dimen.form_submit_btn_padding);
		button.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		button.setTextColor(getResources().getColor(R.color.login_form_button_text_color));
		button.setPadding(0, verticalPadding, 0, verticalPadding);

		GuiUtil.setBackground(button, getResources().getDrawable(R.drawable.btn_logingreen));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Moving focus to the header takes it off the current field, which triggers that
                // field's delayed keyboard hide.
                llHeader.requestFocus();
				processForm(set, mapViewsByName);
			}
		});
		// Recorded so the progress indicator methods can toggle this button while the form is
		// posted.
		mSetActionButton = button;

		if (passwordField instanceof LinearLayout) {
			// Inside the row the button gets the same weight 1.0 as the field, plus a left margin,
			// so the two share the row's width.
			layoutParamsWeighted.setMargins(verticalPadding, 0, 0, 0);
			button.setLayoutParams(layoutParamsWeighted);
			((LinearLayout) passwordField).addView(button);
			viewsList.add(passwordField);
		} else {
			viewsList.add(passwordField);
			viewsList.add(button);
		}

		if (forgotPassword) {
			TextView tvForgotPassword = createTextView(getResources().getString(R.string.forgot_password), padding, padding, false);
			tvForgotPassword.setTextAppearance(this,
					android.R.style.TextAppearance_Medium);
			tvForgotPassword.setTextColor(getResources().getColor(R.color.forgotpass_link_color));
			tvForgotPassword.setGravity(Gravity.CENTER);
			tvForgotPassword.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					displayForgotPwdForm();
				}
			});
			viewsList.add(tvForgotPassword);
		}

		// Add views to layout
		for (View view : viewsList) {
			llContent.addView(view);
		}

		// Create footer
		llFooter.setOrientation(LinearLayout.HORIZONTAL);
		llFooter.setGravity(Gravity.LEFT);

		final LinearLayout.LayoutParams layoutParamsLR = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsLR.setMargins(padding, 0, padding, 0);

		TextView tvLinkDesc = createTextView(set.getLinkDesc(), 0, false);
		tvLinkDesc.setLayoutParams(layoutParamsLR);
		tvLinkDesc.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		tvLinkDesc.setTextColor(getResources().getColor(R.color.footer_text_color));
		llFooter.addView(tvLinkDesc);

		// Display Link
		TextView tvSubmit = createTextView(set.getLinkText(), 0, false);
		tvSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToPCPSet(sets, set.getLinkSetId());
			}
		});
		tvSubmit.setLayoutParams(layoutParamsLR);
		tvSubmit.setTextAppearance(this,
				android.R.style.TextAppearance_Medium);
		tvSubmit.setTextColor(getResources().getColor(R.color.footer_link_color));
		llFooter.addView(tvSubmit);

		return true;
	}

	/**
	 * A bound applies only when it is non-null and above zero. For example, with min_length 6,
	 * "abc" (length 3) throws the min-length message; with max_length 0, no upper limit is
	 * checked. Returns true when the value passes.
	 */
	private boolean checkLengthConstraints(String name, TextView view,
			Long minLength, Long maxLength, boolean trim)
			throws FieldValidatorException {
		String value = view.getText().toString();
		if (trim && value != null)
			value = value.trim();

		if (minLength != null && minLength.intValue() > 0
				&& (value == null || value.length() < minLength.intValue())) {
			throw new FieldValidatorException(view, String.format(
					getString(R.string.validateStringFieldMinLength), name,
					minLength.intValue()));
		}

		if (maxLength != null && maxLength.intValue() > 0
				&& (value == null || value.length() > maxLength.intValue())) {
			throw new FieldValidatorException(view, String.format(
					getString(R.string.validateStringFieldMaxLength), name,
					maxLength.intValue()));
		}

		return true;
	}

	/**
	 * Returns false when the view has no field map or no type, so processForm skips it. Otherwise
	 * it throws FieldValidatorException on the first broken rule and returns true when all rules
	 * pass.
	 */
	private boolean validateFieldContents(View field)
			throws FieldValidatorException {

		Map<String, ?> signupFields = (Map<String, ?>) field.getTag();
		if (signupFields == null) {
			return false;
		}

		String type = (String) signupFields.get("type");
		if (type == null || TextUtils.isEmpty(type)) {
			return false;
		}

		String name = (String) signupFields.get("name");
		Long minLength = (Long) signupFields.get("min_length");
		Long maxLength = (Long) signupFields.get("max_length");
		String strMinValue = (String) signupFields.get("min_value");
		String strMaxValue = (String) signupFields.get("max_value");

		if (type.equals("string")) {
			if (field instanceof TextView)
				checkLengthConstraints(name, (TextView) field, minLength,
						maxLength, true);
		} else if (type.equals("email")) {
			if (field instanceof TextView) {
				TextView editText = (TextView) field;
				// Length is checked on the trimmed text first, then the trimmed text must pass
				// Utils.isEmailValid.
				checkLengthConstraints(name, editText, minLength, maxLength,
						true);

				String value = editText.getText().toString().trim();
				if (!Utils.isEmailValid(value))
					throw new FieldValidatorException(field, String.format(
							getString(R.string.validateStringFieldEmail), name));
			}
		} else if (type.equals("number")) {
			if (field instanceof TextView) {
				TextView editText = (TextView) field;
				String value = editText.getText().toString();
				int iValue, iMinValue, iMaxValue;
				try {
					// Empty text becomes Integer.MIN_VALUE, which is reported as not numeric
					// below. Missing bounds default to the int extremes, and text that will not
					// parse is reported through the exception's text.
					iValue = (value != null && value.length() > 0) ? Integer
							.parseInt(value) : Integer.MIN_VALUE;
					iMinValue = (strMinValue != null && strMinValue.length() > 0) ? Integer
							.parseInt(strMinValue) : Integer.MIN_VALUE;
					iMaxValue = (strMaxValue != null && strMaxValue.length() > 0) ? Integer
							.parseInt(strMaxValue) : Integer.MAX_VALUE;
				} catch (final NumberFormatException e) {
					throw new FieldValidatorException(field, e.toString());
				}

				if (iValue == Integer.MIN_VALUE)
					throw new FieldValidatorException(field, String.format(
							getString(R.string.validateStringFieldNumeric), name));

				// The bounds are exclusive. With min "1" and max "10", the value "10" fails
				// because 10 >= 10, the value "1" fails the minimum, and "5" passes.
				if (iValue <= iMinValue)
					throw new FieldValidatorException(field, String.format(
							getString(R.string.validateStringFieldMinValue),
							name, iMinValue));

				if (iValue >= iMaxValue)
					throw new FieldValidatorException(field, String.format(
							getString(R.string.validateStringFieldMaxValue),
							name, iMaxValue));
			}
		} else if (type.equals("password")) {
			// Passwords are length-checked without trimming, so leading and trailing spaces count.
			if (field instanceof TextView) {
				TextView editText = (TextView) field;
				checkLengthConstraints(name, editText, minLength, maxLength,
						false);
			}
		}
		return true;
	}

	/**
	 * Validates and collects every named field into the set's result-field map, then posts the
	 * set. The first failing field aborts the whole loop before postForm. HashMap order decides
	 * which failure is reported, not the on-screen order.
	 */
	private void processForm(PCPSet set, Map<String, View> mapViewsByName) {
		Map<String, String> resultFields = set.getResultFields();

		String value;
		try {
			for (Map.Entry<String, View> entry : mapViewsByName.entrySet()) {
				value = null;
				String name = entry.getKey();
				View view = entry.getValue();

				if (!validateFieldContents(view))
					continue;

				if (view instanceof TextView) {
					TextView editText = (TextView) view;
					value = editText.getText().toString();

					// Special treatment for string and email input type
					Map<String, ?> signupFields = (Map<String, ?>) view
							.getTag();
					if (signupFields == null)
						continue;

					String type = (String) signupFields.get("type");
					if (type == null || TextUtils.isEmpty(type)) {
						continue;
					}

					// Only string and email values are trimmed before storage; number and password
					// text is stored as typed.
					if (type.equals("string") || type.equals("email")) {
						if (value != null)
							value = value.trim();
					}
				}

				if (value != null) {
					resultFields.put(name, value);
				}
			}

			mSignupManager.postForm(set);

		} catch (FieldValidatorException e) {
			// The validator's message is shown as a toast and the form stays up for correction.
			e.printStackTrace();
			Logger.log(TAG, "processForm", e);
			displayServerError(e.msg);
		}
	}

	/**
	 * Linear search by id; returns null if no set matches. Each set's id must be non-null, since
	 * equals is called on it.
	 */
	private PCPSet getPCPSetById(ArrayList<PCPSet> sets, String setId) {
		for (PCPSet set : sets) {
			if (set.getSetId().equals(setId)) {
				return set;
			}
		}
		return null;
	}

	/**
	 * Returns false for an unknown id or a set that processPCPSet rejects; in both cases the
	 * current form is left intact.
	 */
	private boolean switchToPCPSet(ArrayList<PCPSet> sets, String setId) {
		PCPSet set = getPCPSetById(sets, setId);

		if (set == null) {
			return false;
		}

		if (processPCPSet(set, sets)) {
			mActiveSetId = setId;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The panel methods keep exactly one of content, forgot-password and coupon visible, which the
	 * progress indicator methods depend on.
	 */
	private void displayForgotPwdForm() {
		llContent.setVisibility(View.GONE);
		llFooter.setVisibility(View.GONE);
		llCoupon.setVisibility(View.GONE);
		llForgotPwd.setVisibility(View.VISIBLE);
	}

	/**
	 * Also hides the Facebook button, which displaySignupForm() does not bring back.
	 */
	private void displayCouponForm() {
		imbutFbLogin.setVisibility(View.GONE);
		llContent.setVisibility(View.GONE);
		llFooter.setVisibility(View.GONE);
		llForgotPwd.setVisibility(View.GONE);
		llCoupon.setVisibility(View.VISIBLE);
	}

	private void displaySignupForm() {
		llCoupon.setVisibility(View.GONE);
		llForgotPwd.setVisibility(View.GONE);
		llContent.setVisibility(View.VISIBLE);
		llFooter.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the form panels, then renders the first set that processPCPSet accepts from the
	 * response's "data" list. If no set is accepted, the content stays as it was.
	 */
	private void displaySignupForm(Map<?, ?> response) {
		displaySignupForm();
		Object data = response.get("data");
		if (!(data instanceof ArrayList)) {
			Logger.log(TAG, "displaySignupForm: CommunicationManager.DATA is not an ArrayList!!!");
			return;
		}

		final ArrayList<?> pcpSetsRaw = (ArrayList<?>) data;

		imbutFbLogin.setVisibility(View.GONE);
		mSets = PCPSet.generateSet(pcpSetsRaw);
		for (PCPSet set : mSets) {
			if (processPCPSet(set, mSets)) {
				mActiveSetId = set.getSetId();

				break;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static final class SignupReceiver extends BroadcastReceiver {

		private final WeakReference<SignupActivity> mReference;

		public SignupReceiver(SignupActivity activity) {
			mReference = new WeakReference<SignupActivity>(activity);
		}

		@Override
		public void onReceive(final Context context, Intent intent) {

			if (mReference.get() == null) {
				return;
			}

			String action = intent.getAction();

			Logger.log(TAG, "onReceive: action=" + action);

			// webservice callbacks
			if (action.equals(SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE.second)
					|| action
							.equals(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE.second)
					|| action
							.equals(SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE.second)
					|| action.equals(CouponMessages.MESSAGE_COUPON_READ_RESPONSE.second)) {
				// Successful replies carry the callback type and response map under fixed extra
				// keys; the callback type chooses what to do.
				Bundle bundle = intent.getExtras();
				String callbackType = bundle
						.getString("com.elveto.playanywhere_backend_v3.managers.callback_type");
				Map<String, ?> responseBody = (Map<String, ?>) bundle
						.get("com.elveto.playanywhere_backend_v3.managers.response");

				// A device-create reply leads to the coupon panel or main, and a partner-info
				// reply builds the sign-in form.
				if (callbackType.equals("ConsumerDevice.Create")) {
					mReference.get().processFormSubmitResponse(responseBody);
				} else if (callbackType.equals("PartnerInfo.ReadAll")) {
					mReference.get().displaySignupForm(responseBody);
				} else if (callbackType.equals("ForgotPassword.Create")) {
					mReference.get().hideProgressIndicator();
					Map<String, ?> data = (Map<String, ?>) responseBody
							.get("data");
					mReference.get().displayServerError((String) data
							.get("message"));
				} else if (callbackType.equals("Coupon.Read")) {
					mReference.get().hideProgressIndicator();
					ToastManager.getInstance().displayToastMessage(mReference.get().getString(R.string.coupon_redeem_msg));
					mReference.get().onButNoCoupon();
				}

			} else if (action
					.equals(SignupMessages.MESSAGE_PARTNER_INFO_RESPONSE_ERROR.second)
					|| action
							.equals(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR.second)
					|| action
							.equals(CouponMessages.MESSAGE_COUPON_READ_RESPONSE_ERROR.second)
					|| action
							.equals(SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR.second)) {
				// Every error reply first clears the loading state; a reply without extras stops
				// here.
				mReference.get().hideProgressIndicator();

				Bundle bundle = intent.getExtras();
				if (bundle == null) {
					return;
				}
				String callbackType = bundle
						.getString("com.elveto.playanywhere_backend_v3.managers.callback_type");
				Map<String, ?> response = (Map<String, ?>) bundle
						.get("com.elveto.playanywhere_backend_v3.managers.response");

				// Device and forgot-password errors show the server's message; device errors and
				// partner-info and coupon errors go through handleErrorCode, which expects code as a Long.
				if (action
						.equals(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR.second)) {
					mReference.get().displayServerError((String) response
							.get("message"));
					mReference.get().handleErrorCode((Long) response.get("code"), callbackType);
				}
				else if (action
						.equals(SignupMessages.MESSAGE_FORGOT_PASSWORD_RESPONSE_ERROR.second)) {
					mReference.get().displayServerError((String) response
							.get("message"));
				} else {

					mReference.get().handleErrorCode(
							(Long) response.get("code"),
							callbackType);
				}
			} else if (action
					.equals(SignupMessages.MESSAGE_DISPLAY_SPLASH_SCREEN.second)) {
				mReference.get().showSplashScreen();
			} else if (action
					.equals(SignupMessages.MESSAGE_HIDE_SPLASH_SCREEN.second)) {
				mReference.get().hideSplashScreen(0);
			} else if (action
					.equals(SignupMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second)
					|| action
							.equals(CouponMessages.MESSAGE_COUPON_DISPLAY_PROGRESS_DIALOG.second)
					|| action
							.equals(AppThemeMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second)) {
				mReference.get().showProgressIndicator();
			} else if (action
					.equals(SignupMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second)
					|| action
							.equals(AppThemeMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second)) {
				if (AppThemeManager.getInstance().isInit())
					mReference.get().hideProgressIndicator();
				// else wait until app theme is finished loading
			} else if (action
					.equals(CouponMessages.MESSAGE_COUPON_HIDE_PROGRESS_DIALOG.second)) {
				mReference.get().hideProgressIndicator();
			} else if (action
					.equals(SignupMessages.MESSAGE_PARTNER_INFO_CONNECTION_ERROR.second)) {
				// A connection failure while fetching the form offers exit (finish) or retry
				// (fetch again) in a dialog that cannot be cancelled.
				mReference.get().hideProgressIndicator();
				mReference.get().displayRetryDialog(mReference.get().getResources()
						.getString(R.string.no_connection_for_first_time),
						new Runnable() {

							@Override
							public void run() {
								mReference.get().dismissSplashDialog();
								mReference.get().finish();
							}
						}, new Runnable() {

							@Override
							public void run() {
								SignupManager.getInstance().retrieveForm();

							}
						});

			} else if (action
					.equals(SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR.second)
					|| action
							.equals(SignupMessages.MESSAGE_FORGOT_PASSWORD_CONNECTION_ERROR.second)
					|| action
							.equals(CouponMessages.MESSAGE_COUPON_READ_CONNECTION_ERROR.second)) {
				// Connection failures on submit, forgot-password or coupon just clear the loading
				// state and show a toast.
				mReference.get().hideProgressIndicator();
				mReference.get().displayServerError(mReference.get().getResources()
						.getString(R.string.server_connection_failed));
			} else if (action
					.equals(AppThemeMessages.MESSAGE_APPTHEME_CONNECTION_ERROR.second)) {
				// nothing to do for this message
				return;

			} else if (action
					.equals(AppThemeMessages.MESSAGE_APPTHEME_RESPONSE_ERROR.second)) {
				// Below the retry limit, navigation goes on; traverseToMain reloads the theme
				// again if it is still not initialized.
				mReference.get().appThemeErrorCounter++;
				if (mReference.get().appThemeErrorCounter > Configuration
						.getAppThemeRetryLimit()) {
					mReference.get().displayRetryDialog(mReference.get().getResources()
							.getString(R.string.err_themeing_app),
							new Runnable() {

								@Override
								public void run() {
									mReference.get().dismissSplashDialog();
									mReference.get().finish();
								}
							}, new Runnable() {

								@Override
								public void run() {
									mReference.get().traverseToMain(false);
								}
							});
				} else {
					mReference.get().traverseToMain(false);
				}
			} else if (action
					.equals(AppThemeMessages.MESSAGE_APPTHEME_EMPTY_ERROR.second)) {
				// A theme-empty broadcast leads to GeoSearchActivity instead of main.
				mReference.get().traverseToGeoSearch();
			} else if (action
					.equals(AppThemeMessages.MESSAGE_APPTHEME_REFRESH.second)) {
				mReference.get().traverseToMain(false);
			} else if (action
					.equals(SignoutManager.SignoutMessages.MESSAGE_SIGNOUT_CALLBACK.second)) {
				// signed out: restart the signup form without the app update
				// check
				Intent intentSignup = new Intent(mReference.get(),
						SignupActivity.class);

				intentSignup.putExtra(SignupActivity.KEY_SKIP_APPUPDATE, true);
				mReference.get().startActivity(intentSignup);
				mReference.get().finish();
			}

		}
	}

	/**
	 * Carries the failing view and a ready-to-show message; processForm reads only msg.
	 */
	private class FieldValidatorException extends Exception {

		View field;
		String msg;

		public FieldValidatorException(View field, String msg) {
			this.field = field;
			this.msg = msg;
		}

	}

	/**
	 * Same as the four-argument overload, with a top margin of 0.
	 */
	private TextView createTextView(String text, final int padding,
			boolean rounded) {
		return createTextView(text, padding, 0, rounded);
	}

	/**
	 * Full-width text view with the given bottom margin and left, right and bottom padding;
	 * rounded adds the rounded edit-text background.
	 */
	private TextView createTextView(String text, final int padding,
			int topMargin, boolean rounded) {
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, topMargin, 0, padding);
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.LEFT);
		tv.setLayoutParams(layoutParams);
		tv.setText(text);
		tv.setPadding(padding, 0, padding, padding);
		if (rounded) {
			GuiUtil.setBackground(tv,
					getResources().getDrawable(R.drawable.rounded_edit_text));
		}
		return tv;
	}

	/**
	 * Posted rather than run at once, so showSoftInput runs after the focus change that asked for
	 * it.
	 */
	private class ShowImeRunnable implements Runnable {

		private EditText editCode;

		public ShowImeRunnable(EditText editText) {
			this.editCode = editText;
		}

		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(editCode, 0);
			}
		}

	}

	/**
	 * Runs after HIDE_DELAY_MS and goes through setImeVisibility, which also removes any pending
	 * show.
	 */
	private class HideImeRunnable implements Runnable {

		private EditText editCode;

		public HideImeRunnable(EditText editText) {
			this.editCode = editText;
		}

		@Override
		public void run() {
			setImeVisibility(editCode, false);
		}
	}

	/**
	 * The show path stores its runnable so a later hide can remove it. The hide path removes any
	 * pending show first, so a quick focus-in followed by a focus-out does not leave the keyboard
	 * open.
	 */
	private void setImeVisibility(EditText editText, boolean visible) {
		if (visible) {
            mHandler.post(mShowImeRunnable = new ShowImeRunnable(editText));
		} else {
			if (mShowImeRunnable != null) {
				// Remove the pending task to show the IME, if any.
                mHandler.removeCallbacks(mShowImeRunnable);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Remembers the posted runnable so cancelImeDelayed can remove it if another field gains focus
	 * first.
	 */
	private void hideImeDelayed(final EditText field) {
        mHandler.postDelayed(mHideImeRunnable = new HideImeRunnable(field),
				HIDE_DELAY_MS);
	}

	private void cancelImeDelayed() {
		if (mHideImeRunnable != null) {
            mHandler.removeCallbacks(mHideImeRunnable);
		}

	}
	
	
	/**
	 * Builds one form field with the default value as its hint. An exact email input type inflates
	 * v3_email_edit_text, and isPassword and inputType are not applied to it. Every other type
	 * gets a plain EditText, where password forces TEXT|PASSWORD.
	 */
	private EditText createEditText(String name, String hint, Long minLength,
			Long maxLength, boolean isPassword, final int inputType,
			final int padding) {
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, padding);

		EditText editText;
		 if(inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
		 {
			 editText = (EditText) mLayoutInflater.inflate(R.layout.v3_email_edit_text,
					null);
		 }
		 else
		 {

		     editText = new EditText(this);          
				if (isPassword) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					editText.setInputType(inputType);
				}
		 }

		editText.setGravity(Gravity.LEFT);
		editText.setLayoutParams(layoutParams);
		editText.setHint(hint);

		// A positive max_length also becomes a LengthFilter, so longer input is cut off as it is
		// typed.
		if (maxLength != null && maxLength > 0) {
			InputFilter filterArray[] = { new InputFilter.LengthFilter(
					maxLength.intValue()) };
			editText.setFilters(filterArray);
		}

		editText.setPadding(padding, padding, padding, padding);

		GuiUtil.setBackground(editText,
				getResources().getDrawable(R.drawable.rounded_edit_text));

		final EditText editCode = editText;
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus cancels a pending hide before showing the keyboard, so moving
				// between fields keeps it open; losing focus schedules the delayed hide.
				if (hasFocus) {
					cancelImeDelayed();
					setImeVisibility(editCode, true);
				} else {
					hideImeDelayed(editCode);
				}
			}
		});

		return editText;
	}

	/**
	 * An EditText is wrapped in a horizontal row with weight 1.0 so a button can share the row;
	 * any other view is returned as it is.
	 */
	private View splitView(View view) {
		if (view instanceof EditText && view instanceof TextView) {
			final LinearLayout.LayoutParams layoutParamsWeighted = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			LinearLayout reducedRowLayout = new LinearLayout(this);
			reducedRowLayout.setOrientation(LinearLayout.HORIZONTAL);
			view.setLayoutParams(layoutParamsWeighted);
			reducedRowLayout.addView(view);
			return reducedRowLayout;
		} else {
			return view;
		}
	}

}
