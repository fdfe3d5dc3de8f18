/*
 * Robolectric tests of the main screen against the local test server. They cover the logged-out
 * tabs and toolbar, and the logged-in toolbar, avatar, unread-message dialog and sync-error
 * snackbar. They also cover the My Maps list built from local map rows, a local map change that
 * must keep the chosen tab, and the menu's login and settings items. The logged-in test signs in
 * through ApiUtils with nested callbacks before building the activity. Answer turns any request
 * error into a test failure. Map rows are written with CityMap.save through the application's
 * content resolver, which the screen then reads.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.adapter.MapListAdapter;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.model.AccessToken;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.model.UserInfo;
import com.dorletix.android.mapcentral.push.MsgDialogActivity_;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.service.SyncMapDataService;
import com.dorletix.android.mapcentral.view.UltimateRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, used as the context for saving the user and the map rows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** 未登录：三个标签，工具栏是登录按钮（点开登录页），城市地图页显示应用名，网页页没有工具栏；悬浮窗显示服务器的图，点开它的网页 */
    @Test
    public void loggedOutShowsTabsLoginButtonAndFloatWindow() throws Exception {
        String url = TestApp.server().getUrl();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // Tab order is 0 city maps, 1 my maps, 2 discover, and the other tests rely on these
        // indexes.
        assertEquals(3, tabs.getTabCount());
        assertEquals("城市地图", tabs.getTabAt(0).getText());
        assertEquals("我的地图", tabs.getTabAt(1).getText());
        assertEquals("发现", tabs.getTabAt(2).getText());

        TextView button = (TextView) main.findViewById(R.id.text_toolbar);
        assertEquals(main.getString(R.string.sync_map_data_not_login), button.getText().toString());
        button.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Selecting tab 0 changes the same toolbar text to the app name, so the text follows the
        // selected tab.
        tabs.getTabAt(0).select();
        assertEquals(main.getString(R.string.app_name), button.getText().toString());
        // the logo shows on the toolbar's colour
        Bitmap logo = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.image_toolbar)).getDrawable()).getBitmap();
        // Reading the centre pixel checks that the logo bitmap is not plain colorPrimary there.
        assertNotEquals(main.getResources().getColor(R.color.colorPrimary), logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
        tabs.getTabAt(2).select();
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());

        final ImageView floatWin = (ImageView) main.findViewById(R.id.float_win);
        // The float window's image arrives asynchronously. The 2:1 check from LogoActivityTest
        // tells the server's image from a placeholder.
        TestApp.waitUntil(() -> LogoActivityTest.isAd(floatWin));
        floatWin.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url + "/files/ads/page.html", web.getStringExtra(CommonWebActivity.TAG_URL));
    }

    /** 登录后：同步按钮和头像；最新的未读系统消息在对话框里打开，服务器全部标为已读；同步出错广播弹出提示条 */
    @Test
    public void loggedInShowsSyncAvatarUnreadMessageAndSyncError() throws Exception {
        TestApp.server();
        final ApiUtils api = ApiUtils.getInstance();
        // Logs in with the test account, keeps the token in memory and in preferences, then
        // fetches and saves the user, all before MainActivity is built.
        api.login("13800138000", "travel123", new Answer<AccessToken>() {
            @Override
            protected void onRequestSuccess(ResultSet<AccessToken> token) {
                api.setAccessToken(token.data);
                api.saveAccessToken(token.data);
                api.fetchUserInfo(new Answer<UserInfo>() {
                    @Override
                    protected void onRequestSuccess(ResultSet<UserInfo> user) {
                        user.data.save(app);
                    }
                });
            }
        });
        // Polling for getUser() waits until the chain has reached the user.
        TestApp.waitUntil(() -> api.getUser() != null);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Unread messages are fetched in the background, and the first activity started is the
        // message dialog.
        TestApp.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(main).getNextStartedActivity();
        MsgDialogActivity_ message = Robolectric.buildActivity(MsgDialogActivity_.class, dialog).setup().get();
        assertEquals("新城市上线", ((TextView) message.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(message.getWindow().isFloating());
        // Polls the server's unread count under "system" until it reads 0.
        TestApp.waitUntil(() -> api.getApi().unreadSize(api.getOpenId()).toBlocking().first()
                .data.get("system").getAsInt() == 0);

        assertEquals(main.getString(R.string.sync_map_data),
                ((TextView) main.findViewById(R.id.text_toolbar)).getText().toString());
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_login).isVisible());
        View avatar = main.findViewById(R.id.image_avatar);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        avatar.performClick();
        assertEquals(PersonalInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Error code 16 is sent on the sync service's error action, and the snackbar must then
        // show the no-wifi text.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent(SyncMapDataService.ACTION_ERROR).putExtra("error", 16));
        // Local broadcasts are delivered on the main looper, so it is idled before the snackbar is
        // read.
        ShadowLooper.idleMainLooper();
        TextView snackbar = (TextView) main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(main.getString(R.string.default_error_no_wifi), snackbar.getText().toString());
    }

    /** 我的地图：列出下载中（服务未运行，显示为暂停）和城市列表更新时装好的内置城市 */
    @Test
    public void myMapsListsInstalledAndDownloadingMaps() throws Exception {
        TestApp.server();
        // Item 1 of the full cloud map query is the Tokyo map. It is saved with a
        // download-in-progress state.
        CityMap tokyo = new CityMap(LeanCloudHelper.getInstance().queryMaps("*").find().get(1));
        tokyo.setState(CityMap.STATE_DOWNLOAD_PROGRESS);
        CityMap.save(app.getContentResolver(), Collections.singletonList(tokyo));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The My Maps fragment is found by the tag FragmentPagerAdapter gives page 1 of this
        // pager. Its root view is the recycler wrapper that holds the adapter.
        final MapListAdapter adapter = (MapListAdapter) ((UltimateRecyclerView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getView()).getRecyclerView().getAdapter();
        // Two items: Tokyo, saved above, and Hong Kong, installed as a built-in city when the city
        // list updates.
        TestApp.waitUntil(() -> adapter.getItemCount() == 2);
        assertEquals("东京", adapter.getItem(0).getNameCn());
        // Tokyo was saved as downloading but shows as stopped, since no download service is
        // running.
        assertEquals(CityMap.STATE_DOWNLOAD_STOP, adapter.getItem(0).getState());
        assertEquals("香港", adapter.getItem(1).getNameCn());
        assertEquals(CityMap.STATE_NORMAL, adapter.getItem(1).getState());
    }

    /** 在别的页时本地地图表变了并报告变化（如下载中）：停在那页，不被拉回我的地图 */
    @Test
    public void localMapChangesLeaveTheChosenPage() throws Exception {
        TestApp.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // A second of wall time passes after setup before tab 0 is chosen and the table is
        // changed.
        final long counted = System.currentTimeMillis() + 1000;
        TestApp.waitUntil(() -> System.currentTimeMillis() > counted);
        pager.setCurrentItem(0);
        CityMap tokyo = new CityMap(LeanCloudHelper.getInstance().queryMaps("*").find().get(1));
        tokyo.setState(CityMap.STATE_UPDATE_PROGRESS);
        CityMap.save(app.getContentResolver(), Collections.singletonList(tokyo));
        // The row is saved, and then the change is announced on CONTENT_URI so that observers of
        // the map table are told.
        app.getContentResolver().notifyChange(CityMap.CONTENT_URI, null);
        final long end = System.currentTimeMillis() + 2000;
        // Stops early if the pager leaves tab 0, otherwise after two seconds. Either way the tab
        // must still be 0.
        TestApp.waitUntil(() -> pager.getCurrentItem() != 0 || System.currentTimeMillis() > end);
        assertEquals(0, pager.getCurrentItem());
    }

    /** 我的地图的菜单：未登录时“登录”打开登录页；“设置”打开设置页，向上返回关闭它 */
    @Test
    public void myMapsMenuOpensLoginAndSettings() throws Exception {
        TestApp.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login item is visible because no user is stored in this test.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_login).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_login);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        assertEquals("版本 1.0", ((TextView) settings.findViewById(R.id.text_version)).getText().toString());
        // android.R.id.home is the up button, and clicking it finishes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    /**
     * Callback base for these tests: any request error fails the test, and the onReexcute and
     * shouldLogin hooks do nothing.
     */
    private abstract static class Answer<T> extends ApiUtils.RequestObserver<T> {
        @Override
        protected void onRequestError(int code, String msg, Throwable e) {
            // The server's code and message go into the failure text, with the cause attached.
            throw new AssertionError(code + " " + msg, e);
        }

        @Override
        protected void onReexcute() {
        }

        @Override
        protected void shouldLogin() {
        }
    }
}
