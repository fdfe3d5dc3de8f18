/*
 * Makes an image view the user can drag inside its parent. It uses the same step, clamp, layout
 * and edge recording as DraggableFloatingButton. Unlike that button, it decides clicks itself. At
 * UP, a touch shorter than 200 ms that moved less than 10 pixels on each axis from the DOWN point
 * calls callOnClick. The base class sees only UP events of presses lasting 200 ms or less; all
 * other events are consumed here. MyCoordinatorLayout reads the recorded edges, which stay -1
 * until the first drag, after each relayout.
 */
package com.dorletix.android.mapcentral.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class DraggableImageView extends ImageView {

    private long downTime;
    private long upTime;
    private int prevRawX;
    private int prevRawY;
    /**
     * Where the touch went down; the click test at UP measures the whole drag from this point.
     */
    private int downRawX;
    private int downRawY;
    /**
     * The step of the last MOVE. The click test at UP measures the whole drag from the DOWN point.
     */
    int deltaX;
    int deltaY;

    private int lastLeft = -1;
    private int lastRight = -1;
    private int lastTop = -1;
    private int lastBottom = -1;

    public DraggableImageView(Context context) {
        super(context);
    }

    public DraggableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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

        boolean touchResponseValue = false;
        int top, bottom, left = 0, right = 0;

        int currentX = (int) event.getRawX();
        int currentY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                downRawX = currentX;
                downRawY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                prevRawX = currentX;
                prevRawY = currentY;
                upTime = System.currentTimeMillis();

                // A short touch with little movement counts as a click
                if ((upTime - downTime < 200) && (Math.abs(currentX - downRawX) < 10) && (Math.abs(currentY - downRawY) < 10)) {
                    callOnClick();
                }
                if ((upTime - downTime) <= 200) {
                    touchResponseValue = super.onTouchEvent(event);
                } else {
                    // Longer presses are consumed here, and the base class never sees their UP.
                    touchResponseValue = true;
                }
                return touchResponseValue;
            case MotionEvent.ACTION_MOVE:

                // The step since the previous event.
                deltaX = currentX - prevRawX;
                deltaY = currentY - prevRawY;

                left = getLeft() + deltaX;
                right = getRight() + deltaX;
                top = getTop() + deltaY;
                bottom = getBottom() + deltaY;

                int minLeft = 0, rightMargin = 0, minTop = 0, bottomMargin = 0;
                if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    minLeft = p.leftMargin;
                    rightMargin = p.rightMargin;
                    // As in DraggableFloatingButton, the top limit is five times the top margin.
                    minTop = p.topMargin * 5;
                    bottomMargin = p.bottomMargin;
                }

                // Without a ViewGroup parent the view stays put and the last edges keep their old
                // values.
                if (getParent() != null && getParent() instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) getParent();
                    int maxRight = vg.getWidth() - rightMargin;
                    int maxBottom = vg.getHeight() - bottomMargin;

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

                    // Recording the clamped edges lets MyCoordinatorLayout undo the reset when the
                    // parent lays out again.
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

        prevRawX = currentX;
        prevRawY = currentY;
        // Returning true for DOWN keeps the later MOVE and UP events coming to this view, since
        // the base class never sees DOWN.
        touchResponseValue = true;
        return touchResponseValue;
    }



}
