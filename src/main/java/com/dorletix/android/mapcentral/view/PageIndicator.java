/*
 * Keeps a horizontal row of dot views in step with a ViewPager. setViewPager builds one white dot
 * per adapter page, marks the current page and registers a page listener. select is the one method
 * that sets each dot's selected state and alpha, both at the start and on every page change.
 */
package com.dorletix.android.mapcentral.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * ViewPager 的圆点指示器：每页一个点，当前页的点为选中状态（不透明），其余半透明。
 */
public class PageIndicator extends LinearLayout {

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * 按适配器的页数生成圆点，之后跟随翻页。调用前 ViewPager 须已设置适配器。
     */
    public void setViewPager(ViewPager viewPager) {
        // Drops the dots of an earlier call so the row matches this adapter's page count.
        removeAllViews();
        // 8 dp in pixels: at density 2 this gives 16 px dots with 8 px of margin on each side.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(Color.WHITE);
            View view = new View(getContext());
            view.setBackgroundDrawable(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(view, params);
        }
        select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            dot.setSelected(i == position);
            // The other dots stay at 0.4 alpha; a position outside the range leaves every dot at
            // 0.4.
            dot.setAlpha(i == position ? 1f : 0.4f);
        }
    }
}
