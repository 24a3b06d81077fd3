package com.elveto.SermonsNLIM;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.activities.SignupActivity;
import com.elveto.SermonsNLIM.fragments.HomeScreenNavFolderFragment;
import com.elveto.SermonsNLIM.fragments.HomeScreenSermonsListFragment;
import com.elveto.SermonsNLIM.fragments.LeftMainMenuFragment;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;
import com.elveto.playanywhere_backend_v3.managers.SyncManager;
import com.elveto.playanywhere_backend_v3.util.ItemBean;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
            service.onDestroy(); // a service stopped by itself still runs its worker thread until destroyed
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
        waitFor(action, () -> broadcasts().stream().anyMatch(i -> action.equals(i.getAction())));
    }

    /** The broadcasts the app has sent so far; a copy, as the app's threads go on sending. */
    public static List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        sent.removeIf(Objects::isNull);
        return sent;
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

    /**
     * Lets the media player (Robolectric's shadow) open what the app hands it, as a device would: each source is read
     * to its end from where the app points (the loopback proxy, the server, a file), and one that can't be read fails.
     * Returns the sources read.
     */
    public static List<String> playMedia(int durationMs) {
        List<String> read = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            try (InputStream in = uri.contains("://") ? new URL(uri).openStream() : new FileInputStream(uri)) {
                if (in.readAllBytes().length == 0) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            read.add(uri);
            return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        });
        return read;
    }

    /** The section or page that the main screen shows. */
    public static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the first row of a list whose item matches, as a user does; fails when there is none. */
    public static void tapRow(AbsListView list, Predicate<Object> which) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (which.test(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no such row in " + list);
    }

    /**
     * Opens a section of the main screen on the theme's menu: the left menu's row with the first title, then in each
     * folder the row with the next title. Returns the section shown.
     */
    public static Fragment openSection(MainActivity main, String... titles) {
        waitFor("the landing section", () -> content(main) instanceof HomeScreenSermonsListFragment);
        return navigate(main, titles);
    }

    /** Opens a section as openSection does, from whatever section the main screen shows. */
    public static Fragment navigate(MainActivity main, String... titles) {
        AbsListView list = ((LeftMainMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_content))
                .getNavListViewFragment().getListView();
        for (String title : titles) {
            Fragment before = content(main);
            tapRow(list, item -> item instanceof ItemBean && title.equals(((ItemBean) item).getTitle()));
            waitFor(title, () -> content(main) != before && content(main).isResumed());
            if (content(main) instanceof HomeScreenNavFolderFragment) {
                list = (AbsListView) content(main).getView().findViewById(R.id.left_drawer);
            }
        }
        return content(main);
    }

    /** Taps a row of the list that the main screen's section shows and picks an entry of the menu that opens. */
    public static void chooseForRow(MainActivity main, int row, String entry) {
        ListView[] list = new ListView[1];
        waitFor("row " + row + " of the section's list", () -> {
            Fragment section = content(main);
            list[0] = section == null || section.getView() == null ? null : section.getView().findViewById(R.id.home_list_view);
            return list[0] != null && list[0].getChildCount() > row;
        });
        list[0].performItemClick(list[0].getChildAt(row), row, row);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** Installs an app that handles this intent, as the device's calendar or dialer. */
    public static void installHandler(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "com.example.handler.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Hands the activity intent that the app started last to the shown activity of that class, as Android does for a
     * singleTop activity on top of its task (onNewIntent); fails when it names another class.
     */
    public static void deliverNewIntent(Activity top) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !top.getClass().getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next + " instead of " + top.getClass().getSimpleName());
        }
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(top, next);
    }

    /** Waits until the library sync that the app started has finished, so that none of its requests outlives the test. */
    public static void waitForSync() {
        waitForBroadcast(SyncManager.SyncMessages.ACTION_FINISHED_SYNCING_INVENTORY.second);
        waitFor("the end of the sync", () -> !SyncManager.getInstance().isServiceRunning());
    }

    /**
     * Ends the app's process and starts a new one, as Android does after it killed the process: the activities,
     * receivers, services and singletons are gone, the files and settings stay, and the Application is created again.
     */
    public static void restartProcess() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearRegisteredReceivers();
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            app.unbindService(connection);
        }
        stopServices();
        app.onCreate(); // AppRule.FreshApplication drops the singletons first
    }

    /**
     * Puts the device on a network of this type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), or offline for -1, and
     * tells the app as Android does.
     */
    public static void network(int type) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0));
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
