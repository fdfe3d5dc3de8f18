/*
 * Makes a floating action button the user can drag inside its parent, while a quick press still
 * clicks. Each MOVE shifts the view by the raw-coordinate step since the previous event and clamps
 * it to the parent's bounds less the margins, with five times the top margin at the top. It then
 * lays the view out there and records the edges. MyCoordinatorLayout reads the edges through the
 * getters to put the button back after a relayout, and -1 means it was never dragged. UP reaches
 * the base class as a normal UP only if the press lasted 200 ms or less.
 */
package com.dorletix.android.mapcentral.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class DraggableFloatingButton extends FloatingActionButton {

    /**
     * Set at DOWN and compared with upTime at UP to tell a quick press from a drag.
     */
    private long downTime;
    private long upTime;
    /**
     * Raw screen position of the previous event. Each MOVE step is measured from it, because the
     * view's own coordinates shift as it is dragged.
     */
    private int prevRawX;
    private int prevRawY;

    /**
     * Stays -1 until the first MOVE with a ViewGroup parent; MyCoordinatorLayout treats -1 as
     * nothing to restore.
     */
    private int lastLeft = -1;
    private int lastRight = -1;
    private int lastTop = -1;
    private int lastBottom = -1;

    public DraggableFloatingButton(Context context) {
        super(context);
    }

    public DraggableFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLastLeft() {
        return lastLeft;
    }

    public int getLastRight() {
        return lastRight;
    }

    public int getLastTop() {
        return lastTop;
    }

    public int getLastBottom() {
        return lastBottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean  touchResponseValue = false;
        int top, bottom, left = 0, right = 0;

        int currentX = (int) event.getRawX();
        int currentY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                prevRawX = currentX;
                prevRawY = currentY;
                upTime = System.currentTimeMillis();
                // A press of 200 ms or less passes UP on so a click can fire. Longer presses end
                // as a cancel in the base button, so its press ends without a click. Movement is
                // not checked.
                if ((upTime - downTime) <= 200) {
                    touchResponseValue = super.onTouchEvent(event);
                } else {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(event);
                    event.setAction(MotionEvent.ACTION_UP);
                    touchResponseValue = true;
                }
                // UP returns here and skips the base call at the end, so the base class sees the
                // UP only once.
                return touchResponseValue;
            case MotionEvent.ACTION_MOVE:

                int deltaX = currentX - prevRawX;
                int deltaY = currentY - prevRawY;

                // Example: a view at left 100, right 156 whose finger moves from raw x 300 to 312
                // gets left 112 and right 168.
                left = getLeft() + deltaX;
                right = getRight() + deltaX;
                top = getTop() + deltaY;
                bottom = getBottom() + deltaY;

                int minLeft = 0, rightMargin = 0, minTop = 0, bottomMargin = 0;
                if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    minLeft = p.leftMargin;
                    rightMargin = p.rightMargin;
                    // The top limit is five times the top margin, not the margin itself; with a
                    // top margin of 16 the button cannot rise above 80.
                    minTop = p.topMargin * 5;
                    bottomMargin = p.bottomMargin;
                }

                // Without a ViewGroup parent there are no bounds, so the view is not moved and no
                // edges are recorded.
                if (getParent() != null && getParent() instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) getParent();
                    int maxRight = vg.getWidth() - rightMargin;
                    int maxBottom = vg.getHeight() - bottomMargin;

                    // Each clamp keeps the size: with a left margin of 16 and a drag to left -10,
                    // left becomes 16 and right becomes 16 plus the width. The max checks run
                    // after the min checks, so the right and bottom limits win when the parent is
                    // too small.
                    if (left < minLeft) {
                        left = minLeft;
                        right = left + getWidth();
                    }

                    if (right > maxRight) {
                        right = maxRight;
                        left = right - getWidth();
                    }

                    if (top < minTop) {
                        top = minTop;
                        bottom = top + getHeight();
                    }

                    if (bottom > maxBottom) {
                        bottom = maxBottom;
                        top = bottom - getHeight();
                    }

                    // layout() holds only until the parent lays out again; the recorded edges let
                    // MyCoordinatorLayout restore this spot.
                    layout(left, top, right, bottom);
                    lastLeft = left;
                    lastRight = right;
                    lastTop = top;
                    lastBottom = bottom;
                }
                break;
            default:
                break;
        }

        // Updated for DOWN, MOVE and any other action, so the next MOVE step starts from this
        // event.
        prevRawX = currentX;
        prevRawY = currentY;

        // DOWN and MOVE also reach the base button, so its own touch handling sees the whole
        // gesture up to UP.
        touchResponseValue = super.onTouchEvent(event);
        return touchResponseValue;
    }


}
