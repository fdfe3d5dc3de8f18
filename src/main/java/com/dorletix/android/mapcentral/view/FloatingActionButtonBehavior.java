package com.dorletix.android.mapcentral.view;

import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.dorletix.android.mapcentral.R;

/**
 * FloatingActionButton能够在滑动时，自动隐藏和显示
 *
 */
public class FloatingActionButtonBehavior extends FloatingActionButton.Behavior {

    /**
     * A single stateless interpolator shared by all instances.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * Set while a hide animation is running.
     */
    private boolean isAnimating = false;

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        //确保是垂直方向滑动
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The default handling runs first, then hide or show by scroll direction.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The visibility checks keep a hidden button from being hidden again, and a visible one
        // from being shown again; a running hide is not started again.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE && !isAnimating) {  //向上滑,隐藏
            hideFab(child);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {   //向下滑,显示
            showFab(child);
        }

    }

    /**
     * Shrinks and fades the button, then sets INVISIBLE when the animation ends: CoordinatorLayout
     * passes no scrolls to a GONE child, which could then never be shown again. A cancelled
     * animation leaves the visibility unchanged.
     */
    private void hideFab(final FloatingActionButton fab) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(fab).scaleX(0).scaleY(0).alpha(0).setInterpolator(interpolator).withLayer()
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            isAnimating = false;
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            isAnimating = false;
                            view.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        } else {
            // Below API 14, a 200 ms view animation runs and INVISIBLE is set when it ends.
            Animation anim = AnimationUtils.loadAnimation(fab.getContext(), R.anim.design_fab_out);
            anim.setInterpolator(interpolator);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    fab.setVisibility(View.INVISIBLE);
                }
            });
            fab.startAnimation(anim);
        }
    }


    private void showFab(FloatingActionButton fab) {
        // Visibility must come first, because an INVISIBLE view draws nothing while it animates.
        // Clearing the listener stops the hide listener from setting INVISIBLE again when this
        // animation ends.
        fab.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewCompat.animate(fab).scaleX(1).scaleY(1).alpha(1).setInterpolator(interpolator).withLayer()
                    .setListener(null).start();

        } else {
            Animation anim = AnimationUtils.loadAnimation(fab.getContext(), R.anim.design_fab_in);
            anim.setDuration(200);
            anim.setInterpolator(interpolator);
            fab.startAnimation(anim);
        }
    }

}
