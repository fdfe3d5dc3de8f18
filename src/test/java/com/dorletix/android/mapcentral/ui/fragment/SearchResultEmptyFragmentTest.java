/*
 * Robolectric test of the no-result page. It calls SearchActivity.onQueryEmpty directly, finds the
 * fragment by its tag "search_result_empty_" + query, and clicks its buttons. The suggest button
 * starts AddSuggestCityActivity, and the login button starts LoginActivity for a result. Feeding
 * RESULT_OK back must bring the default page into R.id.container.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.ui.activity.AddSuggestCityActivity;
import com.dorletix.android.mapcentral.ui.activity.LoginActivity;
import com.dorletix.android.mapcentral.ui.activity.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchResultEmptyFragmentTest {

    @Before
    public void startServer() throws Exception {
        TestApp.server();
    }

    /** 搜索无结果页：说明没有该城市，推荐按钮打开 AddSuggestCityActivity，未登录时可登录 */
    @Test
    public void offersToSuggestTheCityAndToLogIn() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Only the query matters to this test; the first argument is null.
        activity.onQueryEmpty(null, "火星");
        // The tag includes the query, so for "火星" it is "search_result_empty_火星".
        View root = activity.getSupportFragmentManager().findFragmentByTag("search_result_empty_火星").getView();
        assertTrue(((TextView) root.findViewById(R.id.text_title)).getText().toString().contains("火星"));

        root.findViewById(R.id.btn_suggest).performClick();
        assertEquals(AddSuggestCityActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The login button must be visible, since no login has happened in this test.
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_login).getVisibility());
        root.findViewById(R.id.btn_login).performClick();
        // The request is kept with its intent, which is reused below to deliver the result to the
        // right request.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // the result LoginActivity sets after a login: the search goes back to its default page
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        View top = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The default page is recognised by its layout_keywords view and by having a background
        // set.
        assertTrue(top.findViewById(R.id.layout_keywords) != null && top.getBackground() != null);
    }
}
