// Stand-in for jfeinstein's SlidingMenu (not served by any registry): the content (its child from
// the layout) with a left menu and a right (secondary) menu that slide in over it, on DrawerLayout.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public class SlidingMenu extends DrawerLayout {

    /** A swipe from the screen edge opens a menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Menus open only from code; an open menu can still be swiped or tapped closed. */
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View menu;
    private View secondaryMenu;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (openedListener != null) {
                    openedListener.onOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (closedListener != null) {
                    closedListener.onClosed();
                }
            }
        });
    }

    public void setMenu(View view) {
        menu = replaceMenu(menu, view, Gravity.LEFT);
    }

    public void setSecondaryMenu(View view) {
        secondaryMenu = replaceMenu(secondaryMenu, view, Gravity.RIGHT);
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /*
     * Menus open and close at once, without animation: a settling animation only advances as the
     * view is drawn, which a host that never draws (Robolectric) would not do.
     */
    public void showMenu() {
        if (secondaryMenu != null) {
            closeDrawer(secondaryMenu, false);
        }
        if (menu != null) {
            openDrawer(menu, false);
        }
    }

    public void showContent() {
        if (menu != null) {
            closeDrawer(menu, false);
        }
        if (secondaryMenu != null) {
            closeDrawer(secondaryMenu, false);
        }
    }

    /**
     * @return whether the left or the right menu is open
     */
    public boolean isMenuShowing() {
        return (menu != null && isDrawerOpen(menu)) || isSecondaryMenuShowing();
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenu != null && isDrawerOpen(secondaryMenu);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return acceptsTouch() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return acceptsTouch() && super.onTouchEvent(ev);
    }

    private boolean acceptsTouch() {
        return touchModeAbove != TOUCHMODE_NONE || isMenuShowing();
    }

    private View replaceMenu(View old, View view, int gravity) {
        if (old != null) {
            removeView(old);
        }
        // A menu takes its own taps, so they do not reach the content below it.
        view.setClickable(true);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                gravity));
        return view;
    }
}
