/*
 * One Robolectric test logs in through the login screen, stores a favourite, and opens the
 * personal info screen from the main screen's avatar. It then checks that logout with no network
 * only shows a toast and keeps the screen. With mobile data, logout revokes the token on the
 * server and clears the stored user, token and favourites. After a restart cycle the main toolbar
 * shows the not-logged-in text again.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
import com.dorletix.android.mapcentral.model.AccessToken;
import com.dorletix.android.mapcentral.request.ApiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    /** 个人信息页显示昵称和头像；退出登录在服务器注销、清除本地账号和收藏，主页重新显示登录按钮；无网络时只提示 */
    @Test
    public void logoutClearsTheAccountAndFavourites() throws Exception {
        TestApp.server();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.weibo_login).performClick();
        // Login ends asynchronously; the finishing screen marks it done.
        TestApp.waitUntil(login::isFinishing);
        PersonalPoi poi = new PersonalPoi();
        poi.name = "j17";
        poi.cityMapId = "city_xianggang";
        // The favourite exists only so that logout's clearing can be checked by an empty query
        // below.
        poi.save();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.image_avatar).performClick();
        final PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("微博旅行者", ((TextView) info.findViewById(R.id.name)).getText().toString());
        final ImageView avatar = (ImageView) info.findViewById(R.id.image_avatar);
        // The avatar counts as loaded once its drawable's width differs from the default
        // placeholder's.
        final int placeholder = info.getResources().getDrawable(R.drawable.ic_account_avatar_default).getIntrinsicWidth();
        TestApp.waitUntil(() -> avatar.getDrawable().getIntrinsicWidth() != placeholder);

        // Type -1 is used here for no connection.
        TestApp.network(-1);
        info.findViewById(R.id.logout).performClick();
        assertEquals("无法连接网络，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());

        TestApp.network(ConnectivityManager.TYPE_MOBILE);
        // The token is read before logout because logout clears it.
        AccessToken token = ApiUtils.getInstance().getAccessToken();
        info.findViewById(R.id.logout).performClick();
        TestApp.waitUntil(info::isFinishing);
        // The server answers 401 for the token used before logout, which shows logout revoked it
        // there.
        assertEquals(401, ApiUtils.getInstance().getApi().fetchOpenId(token.getAuthorization(), token.accessToken).execute().code());
        assertNull(ApiUtils.getInstance().getUser());
        assertNull(info.getSharedPreferences(ApiUtils.TOKEN_STORE_NAME, 0).getString(ApiUtils.KEY_TOKEN, null));
        assertEquals(0, PersonalPoi.query(null, null).size());

        // A stop and restart cycle makes the main screen run its resume path again.
        controller.pause().stop().restart().resume();
        assertEquals(main.getString(R.string.sync_map_data_not_login),
                ((TextView) main.findViewById(R.id.text_toolbar)).getText().toString());
    }
}
