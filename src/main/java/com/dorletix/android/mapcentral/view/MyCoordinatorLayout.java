/*
 * After the normal CoordinatorLayout pass, moves a dragged button back to the edges it last
 * recorded, so a relayout does not snap it back to its laid-out position. The scan stops at the
 * first DraggableFloatingButton or DraggableImageView child, so at most one draggable child per
 * layout is restored.
 */
package com.dorletix.android.mapcentral.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;

/**
 * 更改DraggableFloatingButton和DraggableImageView的坐标
 */
public class MyCoordinatorLayout extends CoordinatorLayout {

    public MyCoordinatorLayout(Context context) {
        super(context);
    }

    public MyCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The base layout runs first and places every child; the restore below then overrides only
        // the draggable one.
        super.onLayout(changed, l, t, r, b);

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DraggableFloatingButton) {
                DraggableFloatingButton button = (DraggableFloatingButton) getChildAt(i);
                // -1 means the child was never dragged, so it keeps the position super.onLayout
                // gave it.
                if (button.getLastLeft() != -1)
                    button.layout(button.getLastLeft(), button.getLastTop(), button.getLastRight(), button.getLastBottom());
                // The break ends the scan even when this first draggable child was not moved.
                break;
            } else if (getChildAt(i) instanceof DraggableImageView) {
                DraggableImageView button = (DraggableImageView) getChildAt(i);
                if (button.getLastLeft() != -1)
                    button.layout(button.getLastLeft(), button.getLastTop(), button.getLastRight(), button.getLastBottom());
                break;
            }
        }

    }

}
