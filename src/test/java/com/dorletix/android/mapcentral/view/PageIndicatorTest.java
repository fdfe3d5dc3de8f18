/*
 * Robolectric test that a PageIndicator bound to a three-page ViewPager holds one child per page
 * and moves its selected child when the page changes.
 */
package com.dorletix.android.mapcentral.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageIndicatorTest {

    @Test
    public void dotsFollowThePager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // A minimal adapter: each page is a plain View added to the container and returned as its
        // own key, so isViewFromObject compares identity.
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View view, Object o) { return view == o; }
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        PageIndicator indicator = new PageIndicator(activity);
        indicator.setViewPager(pager);
        // The count is checked right after binding, so the dots are created in setViewPager.
        assertEquals(3, indicator.getChildCount());
        assertTrue(indicator.getChildAt(0).isSelected());

        // No layout or looper run happens between setCurrentItem and the assertions, so the
        // indicator must update on the page change itself.
        pager.setCurrentItem(2);
        assertFalse(indicator.getChildAt(0).isSelected());
        assertTrue(indicator.getChildAt(2).isSelected());
    }
}
