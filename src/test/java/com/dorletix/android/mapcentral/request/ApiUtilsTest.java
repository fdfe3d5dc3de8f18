/*
 * Tests ApiUtils against the shared server. oauthInit fetches a token, keeps it in memory and in
 * SharedPreferences, and an endpoint then accepts that token. Depending on expiresTime, a request
 * either succeeds or ends in onReexcute. The third test calls observer callbacks directly and
 * checks that a null result and an HTTP 500 both reach onRequestError with code -1. Recorder
 * records which of the four RequestObserver callbacks ran, and its await() runs the main looper
 * until one has.
 */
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
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.HttpException;
import retrofit.Response;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {

    @Test
    public void oauthInitGetsAndStoresToken() throws Exception {
        StandInServer.shared();
        Context context = RuntimeEnvironment.getApplication();
        ApiUtils api = ApiUtils.getInstance();
        // init must run before oauthInit, because it gives the client its context and the two
        // strings it is built with.
        api.init(context, "sjb_offlinemap_hongkong", "offlinemap_hongkong");
        // A one-element array lets the anonymous observer set the flag, since locals it captures
        // must be effectively final.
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
                // A successful oauthInit ends here rather than in onRequestSuccess; the second
                // test asserts the same "reexcute" result.
                done[0] = true;
            }

            @Override
            protected void shouldLogin() {
            }
        });
        // Callbacks arrive through the main looper, so it is run every 20 ms until the flag is
        // set. After 10 seconds the loop gives up, and the assertions below then fail on the
        // missing token.
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        AccessToken token = api.getAccessToken();
        assertNotNull(token.openId);
        assertNotEquals("4N", token.openId);
        // Each stored value must equal the field of the token held in memory, under the keys
        // ApiUtils defines.
        SharedPreferences stored = context.getSharedPreferences(ApiUtils.TOKEN_STORE_NAME, Context.MODE_PRIVATE);
        assertEquals(token.accessToken, stored.getString(ApiUtils.KEY_TOKEN, null));
        assertEquals(token.refreshToken, stored.getString(ApiUtils.KEY_REFRESH_TOKEN, null));
        assertEquals(token.openId, stored.getString(ApiUtils.KEY_OPENID, null));
        // The server takes the token for a request that needs one.
        assertEquals(ApiUtils.SUCCESS, api.getApi().unreadSize(token.openId).toBlocking().first().code);
    }

    @Test
    public void validTokenIsSentAndExpiredTokenIsRefreshed() throws Exception {
        StandInServer.shared();
        ApiUtils api = ApiUtils.getInstance();
        api.init(RuntimeEnvironment.getApplication(), "sjb_offlinemap_hongkong", "offlinemap_hongkong");
        Recorder<Void> fetched = new Recorder<>();
        api.oauthInit(fetched);
        assertEquals("reexcute", fetched.await());

        // Moving expiresTime one hour ahead makes the token count as valid, so the request goes
        // out with it and succeeds.
        api.getAccessToken().expiresTime = System.currentTimeMillis() + 3600000;
        Recorder<JsonObject> valid = new Recorder<>();
        api.unreadSize(valid);
        assertEquals("success", valid.await());

        // One second in the past makes the same token expired. The request then ends through
        // onReexcute instead of onRequestSuccess.
        api.getAccessToken().expiresTime = System.currentTimeMillis() - 1000;
        Recorder<JsonObject> expired = new Recorder<>();
        api.unreadSize(expired);
        assertEquals("reexcute", expired.await());
    }

    @Test
    public void failedOpenIdLookupAndServerErrorReachTheObserverAsErrors() {
        // attachOpenId maps a failed open id lookup to null for login and oauth.
        Recorder<AccessToken> login = new Recorder<>();
        // The result is recorded as "error -1", so a null goes to onRequestError with code -1.
        // OAuthObserver below does the same.
        login.onNext(null);
        assertEquals("error -1", login.result);
        final String[] oauth = {null};
        new ApiUtils.OAuthObserver() {
            @Override
            public void onRequestSuccess(AccessToken token) {
                oauth[0] = "success";
            }

            @Override
            public void onRequestError(int code, String msg, Throwable e) {
                oauth[0] = "error " + code;
            }

            @Override
            public void onCompleted() {
            }
        }.onNext(null);
        assertEquals("error -1", oauth[0]);

        Recorder<Void> failed = new Recorder<>();
        // The server's 500 is not passed on as the code; the observer reports -1, the same as the
        // null cases.
        failed.onError(new HttpException(Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), ""))));
        assertEquals("error -1", failed.result);
    }

    /** Records where a request ended: "success", "error <code>", "reexcute" or "login". */
    private static class Recorder<T> extends ApiUtils.RequestObserver<T> {
        /**
         * The field stays null until a callback runs, and a later callback overwrites it.
         */
        String result;

        @Override
        protected void onRequestSuccess(ResultSet<T> resultSet) {
            result = "success";
        }

        @Override
        protected void onRequestError(int code, String msg, Throwable e) {
            result = "error " + code;
        }

        @Override
        protected void onReexcute() {
            result = "reexcute";
        }

        @Override
        protected void shouldLogin() {
            result = "login";
        }

        String await() throws InterruptedException {
            // Uses the same 20 ms polling of the main looper with a 10 second limit. It returns
            // null if no callback ran in time.
            for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return result;
        }
    }
}
