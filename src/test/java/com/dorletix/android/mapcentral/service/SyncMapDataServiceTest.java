/*
 * Tests the favourites sync that the toolbar text starts. sync() taps that text and checks the
 * started service is SyncMapDataService. It then runs handleIntent synchronously and idles the
 * main looper so the snackbar or toast appears. The first test covers three steps: on a mobile
 * network nothing is uploaded, on Wi-Fi the local favourite is uploaded and gets the cloud
 * objectId, and a cloud copy with a later modifiedAt replaces the local name. The second test runs
 * one service instance twice and breaks the cloud address for the second run, which then must
 * report no success.
 */
package com.dorletix.android.mapcentral.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncMapDataServiceTest {

    /** Taps the sync button and runs the service it starts. */
    private static void sync(MainActivity main) {
        // Clearing first makes getNextStartedService return the intent this tap starts, not an
        // older one.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.findViewById(R.id.text_toolbar).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncMapDataService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(SyncMapDataService.class, started).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private static void savePier() {
        // Creates one local favourite in city_xianggang, the only one the assertions expect.
        PersonalPoi poi = new PersonalPoi();
        poi.name = "Pier";
        poi.cityMapId = "city_xianggang";
        poi.latitude = 22.28;
        poi.longitude = 114.16;
        poi.save();
    }

    /** 同步按钮：无 Wi-Fi 时提示；本地收藏上传到云端；云端较新的收藏覆盖本地 */
    @Test
    public void syncButtonUploadsFavouritesAndTakesNewerCloudOnes() throws Exception {
        // The login fixes the openId whose favourites are queried in the cloud.
        TestApp.login("sync_j18", "13900000018");
        String openId = ApiUtils.getInstance().getOpenId();
        savePier();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestApp.network(ConnectivityManager.TYPE_MOBILE);
        sync(main);
        TextView snackbar = (TextView) main.findViewById(R.id.snackbar_text);
        assertEquals(main.getString(R.string.default_error_no_wifi), snackbar.getText().toString());
        // The refused sync left the cloud list empty.
        assertEquals(0, LeanCloudHelper.getInstance().queryPersonalPoi(openId).find().size());

        TestApp.network(ConnectivityManager.TYPE_WIFI);
        sync(main);
        List<AVObject> cloud = LeanCloudHelper.getInstance().queryPersonalPoi(openId).find();
        assertEquals(1, cloud.size());
        assertEquals("Pier", cloud.get(0).getString("name"));
        assertEquals("city_xianggang", cloud.get(0).getAVObject("cityMapId").getObjectId());
        // The local favourite now holds the cloud record's objectId, which links the two copies
        // for later syncs.
        assertEquals(cloud.get(0).getObjectId(), PersonalPoi.query("city_xianggang").get(0).objectId);
        assertEquals(main.getString(R.string.sync_notification_content_succeed), ShadowToast.getTextOfLatestToast());

        // Edited on another device later: the cloud's copy wins.
        cloud.get(0).put("name", "Pier 7");
        // A modifiedAt one minute ahead makes the cloud copy newer than the local one, so the next
        // sync takes its name.
        cloud.get(0).put("modifiedAt", new Date(System.currentTimeMillis() + 60000));
        cloud.get(0).save();
        // Resetting the toast means the assertion after the sync sees only the toast that sync
        // produced.
        ShadowToast.reset();
        sync(main);
        List<PersonalPoi> local = PersonalPoi.query("city_xianggang");
        assertEquals(1, local.size());
        assertEquals("Pier 7", local.get(0).name);
        assertEquals(main.getString(R.string.sync_notification_content_succeed), ShadowToast.getTextOfLatestToast());
    }

    /** 同一个服务接连两次同步，第二次连不上云端：不拿上次的云端列表合并，也不报成功 */
    @Test
    public void aSecondSyncWhoseCloudFetchFailsReportsNoSuccess() throws Exception {
        TestApp.login("sync_j24", "13900000024");
        savePier();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        IntentServiceController<SyncMapDataService> service = Robolectric.buildIntentService(
                SyncMapDataService.class, new Intent(main, SyncMapDataService.class)).create();
        service.handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.sync_notification_content_succeed), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // The server address is saved and restored in finally, so only this handleIntent runs
        // without it and later requests reach the server again.
        String cloud = System.getProperty("avoscloud.server.url");
        System.clearProperty("avoscloud.server.url");
        try {
            service.handleIntent();
        } finally {
            System.setProperty("avoscloud.server.url", cloud);
        }
        ShadowLooper.idleMainLooper();
        // A null text means this run produced no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
