/*
 * Robolectric tests for SearchActivity against the test server: hot keywords, cloud map results
 * with a download button, keyword hit counts and history, the empty-result page and its login
 * button, and the offline snackbar. The static helpers type and submit a query, read a keyword's
 * hit count from the cloud, join the texts of a group's children, and check the no-network state.
 * Network type is switched between steps to drive the online and offline paths.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.service.CityMapDownloadService;
import com.dorletix.android.mapcentral.ui.fragment.SearchDefaultFragment;
import com.dorletix.android.mapcentral.ui.fragment.SearchResultEmptyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Types the keyword into the query field and submits it from the keyboard. */
    static void search(SearchActivity activity, String keyword) {
        EditText input = (EditText) activity.findViewById(R.id.input_query);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Returns the keyword's hitTimes from the first matching SearchKeywords row, or 0 when none
     * exists yet; callers poll it because counting is asynchronous.
     */
    static long hits(String keyword) throws Exception {
        List<AVObject> found = new AVQuery<AVObject>("SearchKeywords").whereEqualTo("keyword", keyword).find();
        return found.isEmpty() ? 0 : found.get(0).getLong("hitTimes");
    }

    /**
     * With id 0 each child is itself a TextView; otherwise the view with that id is read in each
     * child; texts are joined with single spaces and trimmed, so children "a" and "b" give "a b".
     */
    static String texts(ViewGroup group, int id) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = id == 0 ? group.getChildAt(i) : group.getChildAt(i).findViewById(id);
            text.append(((TextView) child).getText()).append(' ');
        }
        return text.toString().trim();
    }

    /** 热门关键字按次数；搜“ouzhou”列出欧洲的城市地图，可下载；次数加一，历史记下，点历史再搜；无结果页 */
    @Test
    public void searchesCloudMapsAndRecordsTheKeyword() throws Exception {
        TestApp.server();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final ViewGroup keywords = (ViewGroup) activity.findViewById(R.id.layout_keywords);
        // Hot keywords load asynchronously.
        TestApp.waitUntil(() -> keywords.getChildCount() > 0);
        assertEquals("香港 东京 巴黎 纽约", texts(keywords, 0));

        search(activity, "ouzhou");
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TestApp.waitUntil(() -> list.getChildCount() > 0);
        assertEquals("巴黎 伦敦", texts(list, R.id.text_city));
        assertEquals("法国 英国", texts(list, R.id.text_nation));
        // the result page hides the default page beneath it
        assertNotNull(((View) list.getParent()).getBackground());
        // The download button of the first result starts the download service with the chosen map
        // as the city_map extra.
        list.getChildAt(0).findViewById(R.id.btn_download).performClick();
        Intent download = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(CityMapDownloadService.ACTION_DOWNLOAD, download.getAction());
        assertEquals("ba-li", download.<CityMap>getParcelableExtra("city_map").getPinyin());
        TestApp.waitUntil(() -> hits("ouzhou") == 1);

        activity.onBackPressed();
        final ViewGroup history = (ViewGroup) activity.findViewById(R.id.layout_history);
        // Back returns to the default page, which shows the keyword just searched in its history.
        TestApp.waitUntil(() -> "ouzhou".equals(texts(history, 0)));
        history.getChildAt(0).performClick();
        // Tapping the history entry searches again, raising the count to 2.
        TestApp.waitUntil(() -> hits("ouzhou") == 2);

        // A keyword with no match switches the container to the empty-result fragment.
        search(activity, "j11-atlantis");
        TestApp.waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof SearchResultEmptyFragment);
    }

    /** 无结果页点“登录”：登录页没登录就返回时留在无结果页，登录成功回来才换成默认页；
     *  成功的结果像 Android 那样交给已停止、状态已保存的搜索页 */
    @Test
    public void onlyASuccessfulLoginBringsBackTheDefaultPage() throws Exception {
        TestApp.server();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        final SearchActivity activity = controller.get();
        search(activity, "j11-atlantis");
        TestApp.waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof SearchResultEmptyFragment);
        activity.findViewById(R.id.btn_login).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled login leaves the empty-result page in place.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchResultEmptyFragment);

        activity.findViewById(R.id.btn_login).performClick();
        login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result arrives after onSaveInstanceState and while stopped, the point where a plain
        // fragment commit throws; the default page must still appear once the screen restarts.
        controller.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchDefaultFragment);
    }

    /** 离线时搜索（输入或点热门关键字）只提示无网络 */
    @Test
    public void offlineShowsTheSnackbar() throws Exception {
        TestApp.server();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final ViewGroup keywords = (ViewGroup) activity.findViewById(R.id.layout_keywords);
        TestApp.waitUntil(() -> keywords.getChildCount() > 0);
        // Network is cut only after the hot keywords have loaded, so they can be tapped offline.
        TestApp.network(-1);
        search(activity, "ouzhou");
        assertNoNetwork(activity);
        keywords.getChildAt(0).performClick();
        assertNoNetwork(activity);
    }

    /**
     * Idles the main looper so the snackbar is shown, then clears its text view's id so the next
     * call finds the new snackbar rather than this one; the default page must still be in the
     * container.
     */
    static void assertNoNetwork(SearchActivity activity) {
        ShadowLooper.idleMainLooper();
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.error_no_network_connection), snackbar.getText().toString());
        snackbar.setId(View.NO_ID);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchDefaultFragment);
    }
}
