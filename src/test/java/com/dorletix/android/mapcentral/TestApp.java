package com.dorletix.android.mapcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.ui.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * What the job tests share: the stand-in server, the device's network, and waiting on the app's
 * background work. Robolectric's clock doesn't move by itself, so waits go by the wall clock.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * The stand-in server, and ApiUtils set up as LogoActivity does at a first start: ApiUtils keeps
     * its token and user in statics, so what an earlier test left there is cleared, and the client
     * token that a new install fetches (during the splash's delay) has arrived.
     */
    public static StandInServer server() throws Exception {
        StandInServer server = StandInServer.shared();
        ApiUtils api = ApiUtils.getInstance();
        api.init(RuntimeEnvironment.getApplication(), "sjb_offlinemap_hongkong", "offlinemap_hongkong");
        api.clearAccountInfo();
        api.init(RuntimeEnvironment.getApplication(), "sjb_offlinemap_hongkong", "offlinemap_hongkong");
        waitUntil(() -> api.getAccessToken().accessToken != null);
        return server;
    }

    /** Makes a user on the server through the app's API, as the register screen does (code, then create). */
    public static void register(String nick, String mobile, String password) throws Exception {
        final ApiUtils api = ApiUtils.getInstance();
        api.oauthInit(null);
        waitUntil(() -> api.getAccessToken() != null && api.getAccessToken().accessToken != null);
        api.sendVcode(mobile).toBlocking().first();
        assertEquals(0, api.register(null, mobile, nick, password, StandInServer.shared().vcode(mobile)).toBlocking().first().code);
    }

    /** Connects the device to a network of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), or to none for -1. */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper and the database thread until the condition holds; fails after 30 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(DBThread.getHandler().getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Registers a new user and logs in with it through LoginActivity's login. */
    public static void login(String nick, String mobile) throws Exception {
        server();
        register(nick, mobile, "secret18");
        Robolectric.buildActivity(LoginActivity.class).setup().get().login(null, nick, "secret18");
        final ApiUtils api = ApiUtils.getInstance();
        waitUntil(() -> api.getUser() != null && nick.equals(api.getUser().nick));
    }
}
