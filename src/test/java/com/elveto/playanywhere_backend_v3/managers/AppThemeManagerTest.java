/*
 * Signs in, waits for the side menu to list Calendar and for apptheme_v1.data to exist in the
 * app's files, then renames the calendar item in the stub server's theme and launches the app
 * again. The new launch must show the new title and drop the old one. The menu helper reads the
 * titles from the left menu fragment's list, and every wait and check in the test goes through it.
 */
package com.elveto.playanywhere_backend_v3.managers;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.SermonsNLIM.fragments.LeftMainMenuFragment;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The church's theme (menu, about-us, languages) is loaded at sign-in, kept in a file and refreshed at each start. */
@RunWith(RobolectricTestRunner.class)
public class AppThemeManagerTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Collects the titles of the ItemBean rows only, skipping rows of any other type. A list with
     * no adapter yet gives an empty list, so waitFor simply polls again.
     */
    private static List<String> menu(MainActivity main) {
        ListView list = ((LeftMainMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_content))
                .getNavListViewFragment().getListView();
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ItemBean) {
                titles.add(((ItemBean) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void startRefreshesTheThemeTheChurchChangedOnTheServer() {
        MainActivity first = TestApp.signIn();
        TestApp.waitFor("the church's menu", () -> menu(first).contains("Calendar"));
        TestApp.waitForSync();
        assertTrue(new File(first.getFilesDir(), "apptheme_v1.data").exists());
        first.finish();
        // Edits the server's stored theme in place: every nav_bar entry of type calendar gets
        // text_default "Events", which the next start must fetch even though the file from the
        // first run is still there.
        for (Map item : (List<Map>) ((Map) app.server().data().get("theme")).get("nav_bar")) {
            if ("calendar".equals(item.get("type"))) {
                item.put("text_default", "Events");
            }
        }
        TestApp.launch();
        MainActivity main = TestApp.follow(MainActivity.class);
        TestApp.waitFor("the renamed menu item", () -> menu(main).contains("Events"));
        // The old title must be gone, so the menu was rebuilt rather than given an extra row.
        assertFalse(menu(main).contains("Calendar"));
        TestApp.waitForSync();
    }
}
