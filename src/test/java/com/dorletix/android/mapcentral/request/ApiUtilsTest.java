package com.dorletix.android.mapcentral.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dorletix.android.mapcentral.model.AccessToken;
import com.dorletix.android.mapcentral.model.ResultSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {

    @Test
    public void oauthInitGetsAndStoresToken() throws Exception {
        StandInServer.shared();
        Context context = RuntimeEnvironment.getApplication();
        ApiUtils api = ApiUtils.getInstance();
        api.init(context, "sjb_offlinemap_hongkong", "offlinemap_hongkong");
        final boolean[] done = {false};
        api.oauthInit(new ApiUtils.RequestObserver<Void>() {
            @Override
            protected void onRequestSuccess(ResultSet<Void> resultSet) {
            }

            @Override
            protected void onRequestError(int code, String msg, Throwable e) {
                fail(code + " " + msg);
            }

            @Override
            protected void onReexcute() {
                done[0] = true;
            }

            @Override
            protected void shouldLogin() {
            }
        });
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        AccessToken token = api.getAccessToken();
        assertNotNull(token.openId);
        assertNotEquals("4N", token.openId);
        SharedPreferences stored = context.getSharedPreferences(ApiUtils.TOKEN_STORE_NAME, Context.MODE_PRIVATE);
        assertEquals(token.accessToken, stored.getString(ApiUtils.KEY_TOKEN, null));
        assertEquals(token.refreshToken, stored.getString(ApiUtils.KEY_REFRESH_TOKEN, null));
        assertEquals(token.openId, stored.getString(ApiUtils.KEY_OPENID, null));
        // The server takes the token for a request that needs one.
        assertEquals(ApiUtils.SUCCESS, api.getApi().unreadSize(token.openId).toBlocking().first().code);
    }
}
