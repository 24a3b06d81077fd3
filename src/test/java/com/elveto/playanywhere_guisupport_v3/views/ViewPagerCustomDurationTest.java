package com.elveto.playanywhere_guisupport_v3.views;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.R;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.SermonsNLIM.activities.IntroActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In the intro (welcometutorial) the pager's scroll factor sets how long a page change takes: ViewPager's own 200 ms
 * for one page, four times that when the intro advances by itself, the plain time for the rest of a user's swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerCustomDurationTest {
    @Rule
    public AppRule app = new AppRule();

    private int state;

    /** The time until the pager's scroll ends, drawing a frame every 10 ms. */
    private long settle(ViewPagerCustomDuration pager) {
        long start = SystemClock.uptimeMillis();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pager.computeScroll();
        } while (state != ViewPager.SCROLL_STATE_IDLE && SystemClock.uptimeMillis() - start < 5000);
        return SystemClock.uptimeMillis() - start;
    }

    @Test
    public void autoAdvanceSlidesSlowlyAndAUserSwipeQuickly() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).create();
        controller.get().onUserInteraction(); // stops the intro's 7 s timer; its steps are made here, the same call
        IntroActivity intro = controller.start().postCreate(null).resume().visible().get();
        ViewPagerCustomDuration pager = intro.findViewById(R.id.tutorialPager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int newState) {
                state = newState;
            }
        });
        TestApp.waitFor("the intro laid out", () -> pager.getWidth() > 0);
        pager.setCurrentItem(1, true);
        long auto = settle(pager);
        pager.beginFakeDrag(); // the user drags most of a page and lets go
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        long swipe = settle(pager);
        pager.setCurrentItem(3, true);
        long nextAuto = settle(pager);
        assertEquals(3, pager.getCurrentItem());
        assertTrue("auto " + auto + ", swipe " + swipe + ", next " + nextAuto, auto >= 800 && swipe < 200 && nextAuto >= 800);
    }
}
