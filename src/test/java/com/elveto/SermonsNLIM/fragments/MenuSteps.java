package com.elveto.SermonsNLIM.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the main screen and its left menu, for the main-screen and menu tests. */
public final class MenuSteps {
    private MenuSteps() {
    }

    /** The main screen of a returning consumer, on its landing section. */
    public static MainActivity mainScreen() {
        MainActivity main = TestApp.returningUser();
        TestApp.waitFor("the landing section", () -> content(main) instanceof HomeScreenSermonsListFragment);
        return main;
    }

    public static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The fragment the left menu shows: its nav list, settings or sharing. */
    public static Fragment panel(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_contents);
    }

    /** Opens the left menu with the action bar's home button, unless it is open. */
    public static ListView openMenu(MainActivity main) {
        if (!main.getSlidingMenu().isMenuShowing()) {
            shadowOf(main).clickMenuItem(android.R.id.home);
        }
        TestApp.waitFor("the left menu", () -> main.getSlidingMenu().isMenuShowing());
        return ((LeftMainMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_content))
                .getListView();
    }

    /** Opens the settings of the left menu. */
    public static void openSettings(MainActivity main) {
        openMenu(main);
        main.findViewById(R.id.options_button).performClick();
        TestApp.waitFor("the settings", () -> panel(main) instanceof NavSettingsFragment);
    }

    /** Taps the row of a nav list that shows this title. */
    public static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ItemBean) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        throw new AssertionError(title + " is not in the list");
    }

    /** The next activity the app starts. */
    public static Intent started() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        TestApp.waitFor("a started activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Wi-Fi as the active network, or none. */
    public static void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The app events with this action that the server has received, as JSON texts. */
    public static List<String> events(List<Map> received, String action) {
        return received.stream().map(r -> String.valueOf(r.get("event")))
                .filter(e -> e.contains("\"action\":\"" + action + "\"")).collect(Collectors.toList());
    }
}
