/*
 * One Robolectric test saves a term to the search history through the content resolver and starts
 * SearchActivity. It waits up to 5 s for layout_history to get a child, then checks the first row
 * and that clicking it fills input_query.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.entities.SearchHistory;
import com.dorletix.android.mapcentral.ui.activity.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchDefaultFragmentTest {

    @Before
    public void startServer() throws Exception {
        // TestApp.server() is called before each test.
        TestApp.server();
    }

    /** 搜索页列出本地搜索历史，点一条把它填进搜索框 */
    @Test
    public void listsTheSearchHistory() throws Exception {
        // The term is saved before the activity is built, so the activity's first history load
        // includes it.
        SearchHistory.save(RuntimeEnvironment.getApplication().getContentResolver(), "东京");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ViewGroup history = (ViewGroup) activity.findViewById(R.id.layout_history);
        long end = System.currentTimeMillis() + 5000;
        // Sleeps and runs the main looper until a row appears or 5 s pass. If none came,
        // getChildAt(0) returns null and the following getText call fails.
        while (history.getChildCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        TextView row = (TextView) history.getChildAt(0);
        assertEquals("东京", row.getText().toString());

        row.performClick();
        assertEquals("东京", ((TextView) activity.findViewById(R.id.input_query)).getText().toString());
    }
}
