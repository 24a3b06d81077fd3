/*
 * Opens the geo search after sign-in and records the submit button's enabled state and text at
 * each show and hide progress broadcast. An unknown ZIP code is submitted, and the test waits for
 * the server's refusal toast. Exactly two states are expected: disabled and blank while searching,
 * then enabled with "Search".
 */
package com.elveto.playanywhere_guisupport_v3.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.GeoSearchActivity;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager.GeoSearchMessages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The geo search's button (v3_geosearch_input) is disabled and blank while the search runs, then usable with its text again. */
@RunWith(RobolectricTestRunner.class)
public class ProgressButtonTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void searchButtonShowsLoadingWhileTheServerAnswers() {
        TestApp.signIn();
        GeoSearchActivity geo = Robolectric.buildActivity(GeoSearchActivity.class).setup().get();
        ProgressButton search = geo.findViewById(R.id.geosearch_submit);
        List<String> states = new ArrayList<>();
        // .second of each message pair is the broadcast action; one filter takes both show and
        // hide.
        IntentFilter progress = new IntentFilter(GeoSearchMessages.MESSAGE_DISPLAY_PROGRESS_DIALOG.second);
        progress.addAction(GeoSearchMessages.MESSAGE_HIDE_PROGRESS_DIALOG.second);
        // Registered after the activity's own receiver, so it sees the button as that one left it.
        geo.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored as "enabled:text", so an empty text gives "false:".
                states.add(search.isEnabled() + ":" + search.getText());
            }
        }, progress);
        ((EditText) geo.findViewById(R.id.geosearch_zipcode)).setText("99999");
        // Starts the search and its show broadcast.
        search.performClick();
        // The toast shows that the answer was handled, so both broadcasts have arrived before the
        // list is compared.
        TestApp.waitFor("the server's refusal", () -> "Unknown ZIP code.".equals(ShadowToast.getTextOfLatestToast()));
        // Order matters: show must come before hide, and no third broadcast may occur.
        assertEquals(List.of("false:", "true:Search"), states);
    }
}
