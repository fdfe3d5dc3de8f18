package com.dorletix.android.mapcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.request.ApiUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * What the job tests share: the stand-in server, the device's network, and waiting on the app's
 * background work. Robolectric's clock doesn't move by itself, so waits go by the wall clock.
 */
public final class TestApp {

    private TestApp() {
    }

    /** The stand-in server, and ApiUtils set up as LogoActivity does at start. */
    public static StandInServer server() throws IOException {
        StandInServer server = StandInServer.shared();
        ApiUtils.getInstance().init(RuntimeEnvironment.getApplication(), "sjb_offlinemap_hongkong", "offlinemap_hongkong");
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

    /** Runs the main looper and the database thread until the condition holds; fails after 10 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(DBThread.getHandler().getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }
}
