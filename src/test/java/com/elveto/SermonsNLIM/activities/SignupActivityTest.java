/*
 * Drives SignupActivity against the stub server. It covers launch routing to the form, splash or
 * main screen, runtime permission requests, optional and mandatory update dialogs, the form the
 * server describes through its signup sets, login and sign-up validation, the devices-limit
 * dialog, forgotten password, coupons at sign-up, and sign-out from settings. Static helpers find
 * and click views by text, wait for toasts and dialogs, and fill the form by field name. Tests
 * change the server's data map (signup_sets, app_update, consumers) before launching so the
 * activity sees the altered answers, and most results are polled for with TestApp.waitFor.
 */
package com.elveto.SermonsNLIM.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.fragments.LeftMainMenuFragment;
import com.elveto.SermonsNLIM.util.GlobalApplicationData;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.SignupManager;

import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch route, permissions, update check, auto sets, the server's form, forgotten password,
 * coupon at sign-up, sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Only the latest toast is compared, so if an earlier step left a toast with the same text,
     * the wait passes at once.
     */
    static void waitForToast(String text) {
        TestApp.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Clicks the first shown TextView, buttons included, whose text equals the given string, in
     * the order TestApp.views yields them. Hidden views with that text are skipped, and if nothing
     * matches an AssertionError names the text.
     */
    static void click(View root, String text) {
        for (View view : TestApp.views(root)) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    /**
     * Launches through TestApp.launch and polls for the email field, the sign that the server's
     * form has been built.
     */
    private static SignupActivity form() {
        SignupActivity signup = TestApp.launch().get();
        TestApp.waitFor("the form", () -> TestApp.field(signup, "email") != null);
        return signup;
    }

    /**
     * The first child of the content view holds the form's heading, which tells the log-in set
     * from the sign-up set.
     */
    private static String description(SignupActivity signup) {
        return ((TextView) ((ViewGroup) signup.findViewById(R.id.content)).getChildAt(0)).getText().toString();
    }

    /**
     * Arguments alternate name and value, for example ("username", "Ann", "email", ...), and an
     * odd count throws ArrayIndexOutOfBoundsException. Fields not named keep their text. Sign up
     * is searched only within the content view, so the footer link with the same label is not hit.
     */
    private static void fill(SignupActivity signup, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            TestApp.field(signup, namesAndValues[i]).setText(namesAndValues[i + 1]);
        }
        click(signup.findViewById(R.id.content), "Sign up");
    }

    /**
     * Inserts the parsed set at index 0 of the server's signup_sets, ahead of the sets already
     * there.
     */
    private void offer(String set) {
        ((List) app.server().data().get("signup_sets")).add(0, JSONValue.parse(set));
    }

    /**
     * Returns the latest AlertDialog once it exists and is showing; a still-showing earlier dialog
     * would be returned at once.
     */
    private static AlertDialog waitForDialog() {
        TestApp.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper runs whatever the click posted to the main thread before the test
     * checks its effects.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notLoggedInLaunchShowsTheServersFormAndLogsIn() {
        SignupActivity signup = form();
        assertEquals("Log in to your account", description(signup));
        // This address fails the app's own email check, so the toast is the
        // validateStringFieldEmail resource formatted with the field name; the wrong-password
        // message that follows is a literal instead.
        TestApp.submitLogin(signup, "demo@example", TestApp.PASSWORD);
        waitForToast(String.format(signup.getString(R.string.validateStringFieldEmail), "email"));
        TestApp.submitLogin(signup, TestApp.EMAIL, "wrong1234");
        waitForToast("Wrong e-mail address or password.");
        assertFalse(SignupManager.getInstance().isLoggedIn());
        // with the trailing space that a keyboard's autocompletion leaves
        TestApp.submitLogin(signup, TestApp.EMAIL + " ", TestApp.PASSWORD);
        TestApp.follow(MainActivity.class);
        assertTrue(SignupManager.getInstance().isLoggedIn());
        TestApp.waitForSync();
    }

    @Test
    public void footerLinkSwitchesToTheSignUpSetWhoseRulesApply() {
        SignupActivity signup = form();
        click(signup.findViewById(R.id.footer), "Sign up");
        assertEquals("Create an account", description(signup));
        // "abc" has 3 characters, below the minimum of 6 in the validateStringFieldMinLength
        // message.
        fill(signup, "username", "Ann", "email", "ann@example.com", "password", "abc");
        waitForToast(String.format(signup.getString(R.string.validateStringFieldMinLength), "password", 6));
        // Only password and email change, and Ann stays in username from the previous fill. The
        // email belongs to an existing account, so sign-up is refused.
        fill(signup, "password", "secret1", "email", TestApp.EMAIL);
        waitForToast("An account with this e-mail address already exists.");
        click(signup.findViewById(R.id.footer), "Log in");
        assertEquals("Log in to your account", description(signup));
    }

    @Test
    public void accountOnTooManyDevicesGetsTheDevicesDialog() {
        SignupActivity signup = form();
        // This account is over its device limit. The dialog's positive button opens
        // too_many_devices_url with ACTION_VIEW, and the user stays logged out.
        TestApp.submitLogin(signup, "busy@example.com", "busy1234");
        AlertDialog dialog = waitForDialog();
        assertEquals(signup.getString(R.string.too_many_dialog_title), shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent manage = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals(signup.getString(R.string.too_many_devices_url), manage.getDataString());
        assertFalse(SignupManager.getInstance().isLoggedIn());
    }

    @Test
    public void forgottenPasswordSendsTheResetMail() {
        SignupActivity signup = form();
        // The link is found by the forgot_password string, so the lookup follows the resources
        // rather than a fixed label.
        click(signup.findViewById(R.id.content), signup.getString(R.string.forgot_password));
        assertEquals(View.VISIBLE, signup.findViewById(R.id.forgot_password).getVisibility());
        EditText email = signup.findViewById(R.id.edit_forgot_email);
        // Three attempts cover, in order, a malformed address with the wrong_email_syntax toast,
        // an unknown address, and the known one, whose reset message names it.
        email.setText("demo");
        signup.findViewById(R.id.btn_submit_forgot).performClick();
        waitForToast(signup.getString(R.string.wrong_email_syntax));
        email.setText("nobody@example.com");
        signup.findViewById(R.id.btn_submit_forgot).performClick();
        waitForToast("No account uses this e-mail address.");
        email.setText(TestApp.EMAIL);
        signup.findViewById(R.id.btn_submit_forgot).performClick();
        waitForToast("Instructions to reset your password were sent to demo@example.com.");
        // Back from the forgotten-password panel hides it and shows the form again instead of
        // leaving the activity.
        signup.onBackPressed();
        assertEquals(View.VISIBLE, signup.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, signup.findViewById(R.id.forgot_password).getVisibility());
    }

    @Test
    public void newAccountRedeemsACouponAtSignUp() {
        SignupActivity signup = form();
        click(signup.findViewById(R.id.footer), "Sign up");
        fill(signup, "username", "Ann", "email", "ann@example.com", "password", "secret1");
        // A successful sign-up shows the coupon panel before the app moves on.
        TestApp.waitFor("the coupon panel", () -> signup.findViewById(R.id.coupon).isShown());
        EditText code = signup.findViewById(R.id.edit_coupon);
        code.setText("GRACE-OLD");
        signup.findViewById(R.id.btn_submit_coupon).performClick();
        // GRACE-OLD is refused with the err_585 string.
        waitForToast(signup.getString(R.string.err_585));
        // A scan with a typed code fills the coupon field, and a cancelled scan leaves it empty,
        // so the valid code is then typed by hand.
        assertEquals("GRACE-SPRING", scan(signup, "GRACE-SPRING"));
        assertEquals("", scan(signup, null));
        code.setText("GRACE-SPRING");
        signup.findViewById(R.id.btn_submit_coupon).performClick();
        waitForToast(signup.getString(R.string.coupon_redeem_msg));
        // A new account goes on to GeoSearchActivity rather than MainActivity.
        TestApp.follow(GeoSearchActivity.class);
        // The new consumer is the third entry, index 2, of the server's consumers, and redeeming
        // GRACE-SPRING gave it album 11, stored as the Long 11.
        Map ann = (Map) ((List) app.server().data().get("consumers")).get(2);
        assertEquals("ann@example.com", ann.get("email"));
        assertEquals(List.of(11L), ann.get("albums"));
        TestApp.waitForSync();
    }

    /** Scans with the scanner the app opens: types the code and confirms, or cancels; returns the coupon field. */
    private static String scan(SignupActivity signup, String typed) {
        signup.findViewById(R.id.btn_scan_coupon).performClick();
        // The scanner is started for a result, and the plain started queue must hold the same
        // intent; reading it takes it off that queue too.
        ShadowActivity.IntentForResult request = shadowOf(signup).getNextStartedActivityForResult();
        assertEquals(request.intent, shadowOf(signup).getNextStartedActivity());
        assertEquals(BarcodeScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("QR_CODE_MODE", request.intent.getStringExtra("SCAN_MODE"));
        // The scanner is built from the very intent the app sent, so it receives the SCAN_MODE
        // extra. The loop types the code into every EditText when one is given.
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, request.intent).setup().get();
        for (View view : TestApp.views(scanner.getWindow().getDecorView())) {
            if (view instanceof EditText && typed != null) {
                ((EditText) view).setText(typed);
            }
        }
        // OK is pressed after typing and Cancel when typed is null, both found by the framework's
        // own string labels.
        click(scanner.getWindow().getDecorView(), scanner.getString(typed != null ? android.R.string.ok : android.R.string.cancel));
        assertTrue(scanner.isFinishing());
        // Delivering the scanner's result code and intent back to the sign-up screen is what fills
        // or clears the coupon field read below.
        shadowOf(signup).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return ((EditText) signup.findViewById(R.id.edit_coupon)).getText().toString();
    }

    @Test
    public void partnersAutoSignUpSetMakesAnAccountForTheDeviceWithoutAForm() {
        // The set also asks for a number that the device has no value for.
        offer("{\"set_id\": 3, \"action\": \"auto_signup\", \"signup_fields\": [{\"name\": \"hardware_id\","
                + " \"type\": \"hidden\", \"default_value\": \"TOKEN_HARDWARE_ID\"}, {\"name\": \"age\", \"type\": \"number\"}]}");
        // The auto_signup set has a hidden hardware_id filled from its TOKEN_HARDWARE_ID default
        // and an age with no value. The account is still made without a form: the coupon panel
        // appears, no email field exists and the user is logged in.
        SignupActivity signup = TestApp.launch().get();
        TestApp.waitFor("the coupon panel", () -> signup.findViewById(R.id.coupon).isShown());
        assertNull(TestApp.field(signup, "email"));
        assertTrue(SignupManager.getInstance().isLoggedIn());
        // Declining the coupon leads on to GeoSearchActivity, as after a normal sign-up.
        signup.findViewById(R.id.btn_no_coupon).performClick();
        TestApp.follow(GeoSearchActivity.class);
    }

    @Test
    public void autoLoginSetOfAnUnknownDeviceFallsBackToTheForm() {
        // An auto_login set for a device the server does not know leaves the user logged out on
        // the ordinary log-in form.
        offer("{\"set_id\": 4, \"action\": \"auto_login\", \"signup_fields\": [{\"name\": \"hardware_id\","
                + " \"type\": \"hidden\", \"default_value\": \"TOKEN_HARDWARE_ID\"}]}");
        SignupActivity signup = form();
        assertEquals("Log in to your account", description(signup));
        assertFalse(SignupManager.getInstance().isLoggedIn());
    }

    @Test
    public void returningUserSeesTheChurchSplashThenMain() {
        // Signing in once and finishing that main screen makes the next launch a returning user's,
        // and sync is awaited before relaunching.
        TestApp.signIn().finish();
        TestApp.waitForSync();
        SignupActivity signup = TestApp.launch().get();
        // The latest dialog is the splash, recognised by its splashscreen_image; afterwards the
        // activity moves on to MainActivity and finishes.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertNotNull(splash.findViewById(R.id.splashscreen_image));
        TestApp.follow(MainActivity.class);
        assertTrue(signup.isFinishing());
        TestApp.waitForSync();
    }

    @Test
    public void startAsksForEachPermissionInTurnAndGoesOnWhateverTheAnswer() {
        // Marking the tutorial as seen keeps this launch from being sent to the tutorial, so it
        // reaches the form after the permissions.
        PersistentConfiguration.getInstance().setSeenTutorial(true);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        for (int i = 0; i < asked.length; i++) {
            assertEquals(View.VISIBLE, signup.findViewById(R.id.invisible_content).getVisibility());
            ShadowActivity.PermissionsRequest asks = shadowOf(signup).getLastRequestedPermission();
            // Each permission gets its own request code, 1001 plus its place:
            // WRITE_EXTERNAL_STORAGE 1001, CAMERA 1002, ACCESS_COARSE_LOCATION 1003. The next one
            // is asked only after the previous answer, and invisible_content stays VISIBLE
            // meanwhile.
            assertEquals(1001 + i, asks.requestCode);
            assertEquals(asked[i], asks.requestedPermissions[0]);
            // The system's permission dialog answers (the second one is denied).
            ShadowActivity.IntentForResult dialog = shadowOf(signup).getNextStartedActivityForResult();
            // The permission dialog's intent is also taken off the plain started queue.
            shadowOf(signup).getNextStartedActivity();
            // i == 1, the CAMERA request, is denied. The others are granted on the application
            // before the result arrives, so a permission check agrees with the answer.
            int answer = i == 1 ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (answer == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
            }
            // The names and results travel under the platform's extras for permission requests,
            // which the framework turns into the activity's permission callback.
            shadowOf(signup).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asks.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
        }
        // Even with CAMERA denied, the form appears and invisible_content is GONE.
        TestApp.waitFor("the form", () -> TestApp.field(signup, "email") != null);
        assertEquals(View.GONE, signup.findViewById(R.id.invisible_content).getVisibility());
    }

    @Test
    public void optionalUpdateCanBePutOff() {
        ((Map) app.server().data().get("app_update")).put("app_ver", "1.1");
        // With app_ver raised to 1.1, the dialog offers the update as optional: the positive
        // button carries the optional label, and the negative one puts it off and lets the form
        // load.
        SignupActivity signup = TestApp.launch().get();
        AlertDialog dialog = waitForDialog();
        assertEquals(signup.getString(R.string.application_new_version_dialog_message), shadowOf(dialog).getMessage().toString());
        assertEquals(signup.getString(R.string.application_new_version_dialog_button_ok_optional),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        TestApp.waitFor("the form", () -> TestApp.field(signup, "email") != null);
    }

    @Test
    public void mandatoryUpdateOpensTheStoreAndExits() {
        TestApp.signIn().finish();
        TestApp.waitForSync();
        Map update = (Map) app.server().data().get("app_update");
        // A Mandatory update hides the negative button. The positive button opens the store at
        // app_uri, then the exit broadcast finishes the activity.
        update.put("app_ver", "2.0");
        update.put("update_type", "Mandatory");
        SignupActivity signup = TestApp.launch().get();
        AlertDialog dialog = waitForDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(update.get("app_uri"), store.getDataString());
        TestApp.waitForBroadcast(GlobalApplicationData.EXIT_MESSAGE);
        assertTrue(signup.isFinishing());
        // After the exit no further activity may be started, so neither the form nor the main
        // screen follows.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signOutFromSettingsReturnsToSignUp() {
        MainActivity main = TestApp.returningUser();
        LeftMainMenuFragment menu = (LeftMainMenuFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.left_menu_content);
        // Settings open from the left menu's options button, and the logout button is polled for
        // because it only exists once settings are shown.
        menu.getView().findViewById(R.id.options_button).performClick();
        TestApp.waitFor("the settings", () -> main.findViewById(R.id.buttonLogout) != null);
        main.findViewById(R.id.buttonLogout).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals(main.getString(R.string.signout_dialog_text), shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        SignupActivity signup = TestApp.follow(SignupActivity.class);
        assertFalse(SignupManager.getInstance().isLoggedIn());
        // Sign-out removes the stored theme file apptheme_v1.data and restarts sign-up with
        // KEY_SKIP_APPUPDATE set to true.
        assertFalse(new File(main.getFilesDir(), "apptheme_v1.data").exists());
        assertTrue(signup.getIntent().getBooleanExtra(SignupActivity.KEY_SKIP_APPUPDATE, false));
    }
}
