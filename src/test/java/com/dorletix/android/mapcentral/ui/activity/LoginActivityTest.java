/*
 * Robolectric tests of the login screen against the local test server. They cover the form checks
 * and server errors, and a password login that stores the account and updates the main screen.
 * They also cover Weibo login with and without a network, how often a login answered with code 502
 * is sent, and a Weibo user fetch that comes back after the user has moved to registration. fill()
 * types a name and password and taps submit. Most tests start the server through TestApp.server()
 * before building any activity.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.model.UserInfo;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.social.sina.AccessTokenKeeper;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The click runs synchronously, so a toast from local checks can be asserted right after. A
     * server answer needs waitUntil.
     */
    static void fill(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.input_username)).setText(name);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_submit).performClick();
    }

    /** 主页登录按钮打开登录页：表单检查、服务器的错误信息，正确密码保存账号、建云端用户并关闭，主页显示头像 */
    @Test
    public void loginFromMainStoresTheAccountAndMainShowsTheAvatar() throws Exception {
        // Called for its effect, not its value, so the server is up before MainActivity starts.
        TestApp.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView toolbarText = (TextView) main.findViewById(R.id.text_toolbar);
        toolbarText.performClick();
        // The toolbar text opens login for a result. The intent is taken from that record and
        // later fed back through receiveResult.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        // The first two cases are answered without the server, since their toasts are asserted
        // straight after the click. The wrong password needs the server's reply, so that case is
        // polled.
        fill(login, "", "");
        assertEquals("请输入正确的用户名", ShadowToast.getTextOfLatestToast());
        fill(login, "traveller", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        fill(login, "traveller", "wrong-password");
        TestApp.waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        fill(login, "traveller", "travel123");
        TestApp.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Context app = login.getApplicationContext();
        // The openid in ApiUtils' token preferences and the mobile number in UserInfo both come
        // from the test server's account for traveller.
        assertEquals("open_10001", app.getSharedPreferences(ApiUtils.TOKEN_STORE_NAME, 0).getString(ApiUtils.KEY_OPENID, null));
        assertEquals("13800138000", UserInfo.getUserInfo(app).mobile);
        // The cloud user is created in the background, so the query is polled until exactly one
        // user with that name exists.
        TestApp.waitUntil(() -> AVUser.getQuery().whereEqualTo("username", "traveller").find().size() == 1);

        // Hands the login result to MainActivity, then pauses and resumes it. After that, the
        // toolbar must show the logged-in text.
        shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), null);
        controller.pause().resume();
        assertEquals(main.getString(R.string.sync_map_data), toolbarText.getText().toString());
        final ImageView avatar = (ImageView) main.findViewById(R.id.image_avatar);
        // The default avatar's width is the baseline: any other intrinsic width means the real
        // avatar has loaded.
        final int placeholder = main.getResources().getDrawable(R.drawable.ic_account_avatar_default).getIntrinsicWidth();
        TestApp.waitUntil(() -> avatar.getDrawable().getIntrinsicWidth() != placeholder);
    }

    /** 存下的用户在 saveFavNum 之后照样读得出，带着关注达人数 */
    @Test
    public void storedUserLoadsWithTheFavouriteCountFromSaveFavNum() {
        Context app = RuntimeEnvironment.getApplication();
        // No server is used here. The count is saved as the string "3" and read back as the int 3.
        UserInfo.saveUid(app, "10001");
        UserInfo.saveFavNum(app, "3");
        assertEquals(3, UserInfo.getUserInfo(app).favoriteSuperNum);
    }

    /** 微博登录：登录替身取得令牌，读微博用户，经 client_login 登录；没有网络时只提示 */
    @Test
    public void weiboButtonLogsInWithTheWeiboUser() throws Exception {
        TestApp.server();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // TestApp.network(-1) leaves the app without a network, so the click only shows the toast,
        // which is checked without waiting.
        TestApp.network(-1);
        login.findViewById(R.id.weibo_login).performClick();
        assertEquals("无法连接网络，请稍后重试", ShadowToast.getTextOfLatestToast());

        TestApp.network(android.net.ConnectivityManager.TYPE_MOBILE);
        login.findViewById(R.id.weibo_login).performClick();
        TestApp.waitUntil(login::isFinishing);
        assertEquals("微博旅行者", ApiUtils.getInstance().getUser().nick);
        assertEquals("欢迎回来", ShadowToast.getTextOfLatestToast());
    }

    /** 服务器对登录一直答 502：登录再发一次，仍是 502 就提示，不再重发 */
    @Test
    public void loginAnswered502IsSentAgainOnlyOnce() throws Exception {
        TestApp.server();
        final AtomicInteger logins = new AtomicInteger();
        // Answers every client_login request with HTTP 200 and a JSON body carrying code 502, and
        // counts these requests. Every other request passes on down the chain.
        Interceptor busy = chain -> {
            Request request = chain.request();
            if (!request.urlString().contains("/oauth/client_login/")) {
                return chain.proceed(request);
            }
            logins.incrementAndGet();
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
                    .body(ResponseBody.create(MediaType.parse("application/json"), "{\"code\":502,\"msg\":\"服务器忙\"}")).build();
        };
        // httpClient is private in ApiUtils, so reflection reaches the shared client. Adding at
        // index 0 puts this interceptor ahead of any already there.
        Field client = ApiUtils.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        List<Interceptor> interceptors = ((OkHttpClient) client.get(ApiUtils.getInstance())).interceptors();
        interceptors.add(0, busy);
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            fill(login, "traveller", "travel123");
            // Stops on the busy toast or on a third login, so a retry loop fails the count check
            // instead of polling on.
            TestApp.waitUntil(() -> "服务器忙".equals(ShadowToast.getTextOfLatestToast()) || logins.get() > 2);
            // Two requests means the first attempt plus exactly one retry.
            assertEquals(2, logins.get());
            assertFalse(login.isFinishing());
        } finally {
            // The ApiUtils instance is shared with later tests, so the interceptor is removed even
            // when an assertion fails.
            interceptors.remove(busy);
        }
    }

    /** 微博用户还在读时转到注册页：读到的用户不再交给已离开的登录页 */
    @Test
    public void weiboUserArrivingAfterTheLoginPageIsLeftIsDropped() throws Exception {
        TestApp.server();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.weibo_login).performClick();
        // the token is kept as the user fetch starts on its own thread
        TestApp.waitUntil(() -> !AccessTokenKeeper.readAccessToken(login).getToken().isEmpty());
        // Moving to registration only now makes the fetched user arrive after the login page has
        // been left, the case under test.
        login.findViewById(R.id.action_register).performClick();
        assertNotNull(login.findViewById(R.id.text_get_vcode));
        // Two seconds of wall time give the background fetch time to return.
        final long end = System.currentTimeMillis() + 2000;
        TestApp.waitUntil(() -> System.currentTimeMillis() > end);
        // The log list is the failure message, so any stray entry under the "login" tag shows in
        // the report.
        assertTrue(ShadowLog.getLogsForTag("login").toString(), ShadowLog.getLogsForTag("login").isEmpty());
        assertFalse(login.isFinishing());
    }
}
