/*
 * Checks what the left menu shows and how its share panel works. row finds an adapter item by
 * title and builds its view through getView with no recycled view, so each call draws a new row
 * from the adapter's current data. count reads that row's right-hand text, or "" when it is
 * hidden. The first test checks the counts, the new badge on Messages, the credit entries and a
 * locked item shown outside the list. The second test opens the share panel, checks the email and
 * SMS intents it starts, and closes it back to the nav list.
 */
package com.elveto.SermonsNLIM.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.MainActivity;
import com.elveto.playanywhere_backend_v3.util.ItemBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the left menu shows; sharing the app from it. */
@RunWith(RobolectricTestRunner.class)
public class LeftMainMenuFragmentTest {
    @Rule
    public AppRule app = new AppRule();

    /** The row the list draws for the item with this title. */
    private static View row(ListView list, String title) {
        // A linear scan where the first match wins; it returns null when no item has the title,
        // and the first test relies on that null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ItemBean) list.getAdapter().getItem(i)).getTitle())) {
                // A null convertView makes the adapter create a new row view instead of reusing
                // one.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /**
     * The title must be in the list, because the row found for it is used directly.
     */
    private static String count(ListView list, String title) {
        TextView count = row(list, title).findViewById(R.id.rightText);
        // A hidden count reads as "", so Calendar, which has no count, compares equal to "".
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    @Test
    public void menuShowsTheConsumerCountsBadgesAndLockedItems() {
        MainActivity main = MenuSteps.mainScreen();
        ListView list = MenuSteps.openMenu(main);
        TextView user = main.findViewById(R.id.user_name);
        // The counts are read only after the user name has appeared.
        TestApp.waitFor("the username", () -> "demo".contentEquals(user.getText()));

        assertEquals("2", count(list, "Sermons"));
        assertEquals("1", count(list, "Series"));
        assertEquals("1", count(list, "Music"));
        assertEquals("", count(list, "Calendar"));
        // The new badge is polled because it can show after the menu is drawn; Sermons has no
        // badge.
        TestApp.waitFor("the inbox's new badge",
                () -> row(list, "Messages").findViewById(R.id.badgeIcon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list, "Sermons").findViewById(R.id.badgeIcon).getVisibility());
        // The credits are polled until two entries exist, and each entry holds a value and a name.
        TestApp.waitFor("the credits",
                () -> ((ViewGroup) row(list, "Add Content").findViewById(R.id.creditsValues)).getChildCount() == 2);
        ViewGroup credits = row(list, "Add Content").findViewById(R.id.creditsValues);
        for (int i = 0; i < credits.getChildCount(); i++) {
            String value = ((TextView) credits.getChildAt(i).findViewById(R.id.value)).getText().toString();
            String name = ((TextView) credits.getChildAt(i).findViewById(R.id.name)).getText().toString();
            // Value "1" must go with a singular name ending in " credit", and any other value with
            // a name that does not end that way; for example, "5 credits" gives false on both
            // sides and passes.
            assertEquals(value + " " + name, value.equals("1"), name.endsWith(" credit"));
        }

        // Visit Us is not among the adapter's items, but it appears as a visible TextView under
        // locked_items.
        assertEquals(null, row(list, "Visit Us"));
        ViewGroup locked = main.findViewById(R.id.locked_items);
        // The views under locked_items are searched for a TextView reading Visit Us; get throws if
        // there is none.
        View visitUs = TestApp.views(locked).stream().filter(v -> v instanceof TextView
                && "Visit Us".contentEquals(((TextView) v).getText())).findFirst().get();
        assertTrue(visitUs.isShown());
    }

    @Test
    public void sharePanelSendsTheAppByEmailOrTextMessage() {
        MainActivity main = MenuSteps.mainScreen();
        MenuSteps.openMenu(main);
        main.findViewById(R.id.sharing_button).performClick();
        // Sharing swaps the menu panel for the share fragment, and the close button replaces the
        // options button.
        assertTrue(MenuSteps.panel(main) instanceof ShareFragment);
        TestApp.waitFor("the close button", () -> main.findViewById(R.id.close_button).isShown());
        assertFalse(main.findViewById(R.id.options_button).isShown());
        ListView options = main.findViewById(R.id.share_options);
        // There are two share options: email and text message.
        assertEquals(2, options.getAdapter().getCount());

        MenuSteps.tap(options, main.getString(R.string.share_email));
        Intent mail = MenuSteps.started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The email has no address in its mailto: data, and its subject is filled in.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Listen to our church app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        MenuSteps.tap(options, main.getString(R.string.share_sms));
        Intent sms = MenuSteps.started();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        // The text message uses ACTION_SEND, and its text starts with the invitation followed by
        // an https link.
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to our church app: https://"));

        // Closing brings back the nav list with both the options button and the sharing button.
        main.findViewById(R.id.close_button).performClick();
        TestApp.waitFor("the nav list", () -> MenuSteps.panel(main) instanceof NavListViewFragment);
        assertTrue(main.findViewById(R.id.options_button).isShown());
        assertTrue(main.findViewById(R.id.sharing_button).isShown());
    }
}
