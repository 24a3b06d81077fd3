/*
 * Sliding drawer whose handle shows the compact player while closed and a gripper while open,
 * switching the handle between two dimension heights. The open and close listeners installed after
 * inflation also switch the sliding menu's above-content touch mode, the drawer's clickability and
 * the action bar, then notify the optional provider. A locked flag makes the drawer ignore
 * touches. Each setVisibility call reapplies the closed height and asks the provider to update its
 * placeholder.
 */
package com.elveto.SermonsNLIM.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elveto.SermonsNLIM.R;
import com.elveto.playanywhere_backend_v3.config.Configuration;
import com.elveto.playanywhere_guisupport_v3.views.ClickableSlidingDrawer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Package: com.elveto.SermonsNLIM.widgets
 */
public class CompactPlayerSlidingDrawer extends ClickableSlidingDrawer {

    private static final String TAG = CompactPlayerSlidingDrawer.class.getSimpleName();

    /**
     * Supplied by the hosting screen. When a provider is set, getSlidingMenu must return a
     * non-null menu, because the listeners use its result without a check.
     */
    public interface SlidingMenuProvider {
        SlidingMenu getSlidingMenu();

        void onSlidingDrawerOpened();

        void onSlidingDrawerClosed();

        void onSlidingDrawerRequestsPlaceholderUpdate();

        void invalidateActionBar();
    }

    protected SlidingMenuProvider provider;
    /**
     * When true, both touch methods return false, so the drawer neither intercepts nor handles
     * touches and cannot be dragged.
     */
    protected boolean locked = false;

    public CompactPlayerSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CompactPlayerSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * May be left unset or set to null; each callback below checks it first.
     */
    public void setProvider(SlidingMenuProvider provider) {
        this.provider = provider;
    }

    public void setLocked(boolean locked){
        this.locked = locked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        getHandle();
        setOnDrawerOpenListener(new OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                if (provider != null) {
                    // TOUCHMODE_NONE stops the sliding menu from reacting to touches over the
                    // content while the drawer is open.
                    provider.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                }

                setClickable(true);

                View handle = getHandle();
                View compactPlayer = handle.findViewById(R.id.compact_player);
                View gripper = handle.findViewById(R.id.player_gripper);
                // The handle grows to compact_player_height_opened, and the gripper replaces the
                // compact player. invalidateActionBar runs before onSlidingDrawerOpened.
                ViewGroup.LayoutParams params = handle.getLayoutParams();
                params.height = getResources()
                    .getDimensionPixelSize(R.dimen.compact_player_height_opened);
                handle.setLayoutParams(params);
                compactPlayer.setVisibility(View.GONE);
                gripper.setVisibility(View.VISIBLE);
                if (provider != null) {
                    provider.invalidateActionBar();
                }

                if (provider != null) {
                    provider.onSlidingDrawerOpened();
                }
            }
        });

        setOnDrawerCloseListener(new OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                if (provider != null) {
                    // TOUCHMODE_MARGIN lets the sliding menu be dragged again, but only from its
                    // edge margin.
                    provider.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                }

                setClickable(false);

                View handle = getHandle();
                View compactPlayer = handle.findViewById(R.id.compact_player);
                View gripper = handle.findViewById(R.id.player_gripper);
                ViewGroup.LayoutParams params = handle.getLayoutParams();
                // The closed height comes from getDrawerHeight, the same value
                // updateHeightBasedOnAd applies, so both paths give the handle one size.
                params.height = getDrawerHeight();

                handle.setLayoutParams(params);
                compactPlayer.setVisibility(View.VISIBLE);
                gripper.setVisibility(View.GONE);
                if (provider != null) {
                    provider.invalidateActionBar();
                }

                if (provider != null) {
                    provider.onSlidingDrawerClosed();
                }
            }
        });
        // The gripper image is looked up once and captured. Each drag start shows the active
        // gripper drawable and each drag end restores the normal one.
        final ImageView imageViewGripper = (ImageView) getHandle().findViewById(R.id.player_gripper_image);
        setOnDrawerScrollListener(new OnDrawerScrollListener() {
            @Override
            public void onScrollStarted() {
                onGripperTouched(imageViewGripper);
            }

            @Override
            public void onScrollEnded() {
                onGripperOut(imageViewGripper);
            }
        });
    }

    @Override
    protected int getGapPercentsInTouchDispatcher() {
        // Supplies the gap percentage that ClickableSlidingDrawer's touch dispatcher asks for,
        // taken from the backend Configuration.
        return Configuration.COMPACT_PLAYER_GAP_PERCENTS;
    }

    /**
     * Reads the compact_player_height_actual dimension in pixels on every call, so it follows the
     * current resources.
     */
    public int getDrawerHeight() {
        return ((getResources().getDimensionPixelSize(R.dimen.compact_player_height_actual)));
    }

    private void updateHeightBasedOnAd() {
        final View handle = getHandle();
        final View compactPlayer = handle.findViewById(R.id.compact_player);

        // A hidden compact player means the drawer is open; returning here keeps the taller open
        // height from being overwritten with the closed one.
        if (compactPlayer.getVisibility() != VISIBLE) {
            return;
        }

        ViewGroup.LayoutParams params = handle.getLayoutParams();
        params.height = getDrawerHeight();

        handle.setLayoutParams(params);

        if (provider != null) {
            provider.onSlidingDrawerRequestsPlaceholderUpdate();
        }
    }

    private void onGripperTouched(ImageView imageViewGripper) {
        // Each call loads a fresh drawable from resources rather than reusing one.
        imageViewGripper.setImageDrawable(getResources().getDrawable(R.drawable.playbar_bgd_top_gripper_active));
    }

    private void onGripperOut(ImageView imageViewGripper) {
        imageViewGripper.setImageDrawable(getResources().getDrawable(R.drawable.playbar_bgd_top_gripper));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(locked){
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(locked){
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void onActivityCreated(final Activity activity) {
    }

    @Override
    public void setVisibility(int visibility) {
        // Every visibility change, hiding included, reapplies the closed height and requests a
        // placeholder update while the compact player is showing.
        super.setVisibility(visibility);

        updateHeightBasedOnAd();
    }
}
