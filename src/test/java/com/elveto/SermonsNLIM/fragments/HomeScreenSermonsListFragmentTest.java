/*
 * Two tests on the Sermons section, each starting from a returning user's main screen. The sermons
 * helper waits until the sermons fragment is the content and its list has two rows. The first test
 * checks the first row's texts and plays the second sermon from its popup. The second test clears
 * the active network and checks that tapping a sermon that is not saved opens no dialog.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The sermons of the library, dated, each played from its popup menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenSermonsListFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    private static ListView sermons(MainActivity main) {
        TestApp.waitFor("the sermons", () -> TestApp.content(main) instanceof HomeScreenSermonsListFragment);
        return Lists.list(TestApp.content(main), R.id.home_list_view, 2);
    }

    @Test
    public void sermonsShowTheirDateAndPlayFromThePopup() {
        ListView list = sermons(TestApp.returningUser());
        // The row texts in order are the duration, the title, the speaker line, and the date split
        // into month, day and year.
        assertEquals(Arrays.asList("31:00", "Faith That Moves", "Pastor John Miller", "January", "1", "2024"),
                Lists.texts(list.getChildAt(0)));
        assertEquals("Faith in Trials", Lists.texts(list.getChildAt(1)).get(1));

        // Tapping a row opens its popup, where "Play now" puts only that sermon in the queue.
        Lists.tap(list, "Faith in Trials");
        Lists.choose("Play now");
        assertEquals(Arrays.asList("Faith in Trials"), Lists.queue(1));
    }

    @Test
    public void offlineTapOnASermonNotSavedDoesNothing() {
        ListView list = sermons(TestApp.returningUser());
        // Only the active network is cleared here, with no connectivity broadcast, so the device
        // reads as offline when the tap is handled.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Lists.tap(list, "Faith That Moves");
        TestApp.waitFor("a moment", () -> true);
        // With no connection and no saved file, the tap produces no dialog.
        assertNull(Lists.dialog());
    }
}
