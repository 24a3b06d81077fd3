/*
 * Drives the first-start tutorial under Robolectric. With permissions granted, the sign-up launch
 * hands over to IntroActivity, whose five-page pager turns on its own and can also be paged by
 * hand. Its register button ends the tutorial, stores the seen flag and leads back to the sign-up
 * form.
 */
package com.elveto.SermonsNLIM.activities;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.config.PersistentConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The intro tutorial of the first start. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void firstStartShowsTheTutorialThatAdvancesByItselfThenRegisters() {
        // Permissions are granted first so the sign-up screen is not held up by its permission
        // requests on the way to the tutorial.
        TestApp.grantPermissions();
        // No seen-tutorial flag is set, so this launch counts as a first start; SignupActivityTest
        // sets the flag when it wants to skip the tutorial.
        Robolectric.buildActivity(SignupActivity.class).setup();
        IntroActivity intro = TestApp.follow(IntroActivity.class);
        TextView title = intro.findViewById(R.id.instructionTitle), text = intro.findViewById(R.id.instructionText);
        ViewPager pager = intro.findViewById(R.id.tutorialPager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(intro.getText(R.string.welcomeString).toString(), text.getText().toString());
        // The page turns with no input, so the test polls until the pager reaches index 1 instead
        // of swiping.
        TestApp.waitFor("the next page", () -> pager.getCurrentItem() == 1);
        assertEquals(intro.getString(R.string.menuTutorialTitle), title.getText().toString());
        assertEquals(intro.getText(R.string.menuTutorial).toString(), text.getText().toString());
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime. The touch is sent before the
        // manual jump, so the check at index 3 covers a pager that has been touched.
        intro.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.setCurrentItem(3);
        assertEquals(intro.getString(R.string.addContentTutorialTitle), title.getText().toString());
        // One press must both finish the intro and set getSeenTutorial in PersistentConfiguration,
        // as the two asserts after it check.
        intro.findViewById(R.id.registerButton).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(PersistentConfiguration.getInstance().getSeenTutorial());
        SignupActivity signup = TestApp.follow(SignupActivity.class);
        // The email field may not exist yet when SignupActivity comes up, so it is polled for.
        TestApp.waitFor("the form", () -> TestApp.field(signup, "email") != null);
    }
}
