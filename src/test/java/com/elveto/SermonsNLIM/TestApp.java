package com.elveto.SermonsNLIM;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.activities.SignupActivity;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test support: runs the app as a user does, under Robolectric, against the stub server. */
public final class TestApp {
    public static final String EMAIL = "demo@example.com", PASSWORD = "demo1234";

    private TestApp() {
    }

    /**
     * Runs the main looper, advancing its clock, delivers the services that the app started, as Android would, and
     * lets background work go on until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliverStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    /** Hands each started service intent to the running instance (the bound one, if bound), creating it if none. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = boundService(name);
            if (service == null) {
                service = services.get(name);
                if (service != null && shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    service = null;
                }
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                                .create().get();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, service);
                }
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** The instance of a service that the app has bound (Robolectric runs bound services for real here), or null. */
    public static Service boundService(String className) {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<?, ?> records = ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation, "realBoundServices"),
                "records");
        for (Map.Entry<?, ?> record : records.entrySet()) {
            if (((ComponentName) record.getKey()).getClassName().equals(className)) {
                return ReflectionHelpers.getField(record.getValue(), "service");
            }
        }
        return null;
    }

    /** Destroys the started services still running, as the end of the process would. */
    static void stopServices() {
        for (Service service : services.values()) {
            if (!shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
            }
        }
        services.clear();
    }

    /** Grants the runtime permissions that the start asks for, as a user who said yes before. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Launches the launcher activity, past the intro that was seen before. */
    public static ActivityController<SignupActivity> launch() {
        if (Boolean.getBoolean("app.log")) {
            ShadowLog.stream = System.out;
        }
        grantPermissions();
        PersistentConfiguration.getInstance().setSeenTutorial(true);
        return Robolectric.buildActivity(SignupActivity.class).setup();
    }

    /** The activity that the app started last, now created and shown; fails when it is of another class. */
    public static <T extends Activity> T follow(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (!type.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0] + " instead of " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The form fields of the sign-up screen, by the field name the server gave. */
    public static EditText field(Activity signup, String name) {
        for (View view : views(signup.getWindow().getDecorView())) {
            if (view instanceof EditText && view.getTag() instanceof Map
                    && name.equals(((Map<?, ?>) view.getTag()).get("name"))) {
                return (EditText) view;
            }
        }
        return null;
    }

    /** Types into the shown log-in form and submits it. */
    public static void submitLogin(SignupActivity signup, String email, String password) {
        waitFor("the log-in form", () -> field(signup, "password") != null);
        field(signup, "email").setText(email);
        field(signup, "password").setText(password);
        for (View view : views(signup.getWindow().getDecorView())) {
            if (view instanceof ProgressButton && view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no submit button");
    }

    /** Logs the demo consumer in through the launcher's form and returns the main screen it reaches. */
    public static MainActivity signIn() {
        submitLogin(launch().get(), EMAIL, PASSWORD);
        return follow(MainActivity.class);
    }

    /** Waits until the app has sent a broadcast with this action. */
    public static void waitForBroadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(action, () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
    }

    /**
     * The main screen of a returning consumer: signs in, lets the first library sync finish, and starts the app
     * again from its launcher.
     */
    public static MainActivity returningUser() {
        MainActivity first = signIn();
        waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        first.finish();
        launch();
        return follow(MainActivity.class);
    }

    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    all.add(group.getChildAt(c));
                }
            }
        }
        return all;
    }
}
