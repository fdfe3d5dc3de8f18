/*
 * Drives CityMapDownloadService through the map list in MainActivity. A click on a row's button or
 * menu item makes the app start the service. next() takes that intent, and the controller delivers
 * it with start ids that rise by one each time. Results are read three ways: from a row's button
 * and size text after a forced layout, from the CityMap row in the content provider, and from the
 * cloud downloadedCount. slowNetwork holds each transfer in onDownloadStarted while the static
 * flag slow is set, so a test can pause or cancel mid-download; clearing slow lets the transfer
 * finish.
 */
package com.dorletix.android.mapcentral.service;

import static com.dorletix.android.mapcentral.ui.fragment.MapListFragmentTest.mapList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.dorletix.android.mapcentral.Constants;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.adapter.MapListAdapter;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.ui.activity.MainActivity;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.view.UltimateRecyclerView;
import com.golshadi.majid.core.DownloadManagerPro;
import com.golshadi.majid.report.ReportStructure;
import com.golshadi.majid.report.listener.DownloadManagerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;

/** Rows of the map list by pinyin: 0 巴黎 ba-li, 1 东京 dong-jing, 2 伦敦, 3 纽约 niu-yue, 4 香港. */
@RunWith(RobolectricTestRunner.class)
public class CityMapDownloadServiceTest {
    /**
     * Volatile because the listener proxy reads it on whatever thread calls the listener, while
     * the test thread writes it.
     */
    private static volatile boolean slow;
    private MainActivity main;
    private UltimateRecyclerView list;

    @Before
    public void startMain() throws Exception {
        TestApp.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = mapList(main);
        // The rows are created asynchronously, so the helpers below must wait for all five rows
        // before they can address them by position.
        TestApp.waitUntil(() -> list.getRecyclerView().getAdapter().getItemCount() == 5);
    }

    /** 非 Wi-Fi 时提示 16、不下载；Wi-Fi 下下载、校验、解密、解压、安装（状态 1、地图目录、服务端下载数加一）；菜单 100 删除 */
    @Test
    public void downloadInstallsTheCityAndDeleteRemovesIt() throws Exception {
        // The first click happens without Wi-Fi. It shows the no-Wi-Fi snackbar and starts no
        // service.
        button(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.default_error_no_wifi),
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        TestApp.network(ConnectivityManager.TYPE_WIFI);
        // The count is read before the download so the later check can expect exactly one more.
        final long count = downloads("city_bali");
        button(0).performClick();
        // The click's service intent is delivered as start id 1 to a freshly created service.
        ServiceController<CityMapDownloadService> service = Robolectric
                .buildService(CityMapDownloadService.class, next()).create().startCommand(0, 1);
        // Both the button text and the stored state must change, since the row and the database
        // are updated separately.
        TestApp.waitUntil(() -> shows(0, R.string.use) && stored("city_bali").getState() == CityMap.STATE_NORMAL);
        CityMap map = stored("city_bali");
        assertTrue(new File(map.getMapDir(), "poi.db").isFile());
        TestApp.waitUntil(() -> downloads("city_bali") == count + 1);
        // After installing, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        chooseMenu(0, 100);
        // The delete request from menu item 100 goes to the same service instance as start id 2.
        service.withIntent(next()).startCommand(0, 2);
        TestApp.waitUntil(() -> shows(0, R.string.download) && stored("city_bali").getState() == CityMap.STATE_NULL);
        assertFalse(map.getMapDir().exists());
        service.destroy();
    }

    /** 下载中菜单 101 取消：回到状态 0、删掉下载的文件、服务停下；暂停后再点继续下完 */
    @Test
    public void cancelClearsTheDownloadAndStopThenResumeFinishesIt() throws Exception {
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        ServiceController<CityMapDownloadService> service = Robolectric
                .buildService(CityMapDownloadService.class).create();
        slowNetwork(service.get());
        button(3).performClick();
        service.withIntent(next()).startCommand(0, 1);
        // downloading(3) holds once the size text shows progress 0, meaning the transfer is held
        // in onDownloadStarted.
        TestApp.waitUntil(() -> downloading(3));
        chooseMenu(3, 101);
        service.withIntent(next()).startCommand(0, 2);
        TestApp.waitUntil(() -> shows(3, R.string.download) && stored("city_niuyue").getState() == CityMap.STATE_NULL);
        // item(3) is the adapter's copy, used here only to compute the downloaded file's path.
        assertFalse(new File(item(3).getMapDownloadFile(main)).exists());
        TestApp.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        button(1).performClick();
        service.withIntent(next()).startCommand(0, 3);
        TestApp.waitUntil(() -> downloading(1));
        // A second click on a row that is downloading pauses it, and the state becomes
        // STATE_DOWNLOAD_STOP.
        button(1).performClick();
        service.withIntent(next()).startCommand(0, 4);
        TestApp.waitUntil(() -> stored("city_dongjing").getState() == CityMap.STATE_DOWNLOAD_STOP);
        // Clearing slow releases the held listener loops, so the resumed transfer can run to the
        // end.
        slow = false;
        button(1).performClick();
        service.withIntent(next()).startCommand(0, 5);
        TestApp.waitUntil(() -> stored("city_dongjing").getState() == CityMap.STATE_NORMAL);
        service.destroy();
    }

    /** 连接断了、下载库把任务留作可续传的暂停：再点继续，接着下完、安装 */
    @Test
    public void resumeAfterALostConnectionFinishesTheDownload() throws Exception {
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        ServiceController<CityMapDownloadService> service = Robolectric
                .buildService(CityMapDownloadService.class).create();
        slowNetwork(service.get());
        button(1).performClick();
        service.withIntent(next()).startCommand(0, 1);
        TestApp.waitUntil(() -> downloading(1));
        // The transfer stops, its task stays paused and resumable, and the library reports the lost connection.
        int id = stored("city_dongjing").getDownloadId();
        DownloadManagerPro.getInstance(main).pauseDownload(id);
        service.get().connectionLost(id);
        // Only the service's connectionLost call moves the stored state to STATE_DOWNLOAD_STOP; no
        // click is involved. The next click therefore resumes the paused task.
        TestApp.waitUntil(() -> stored("city_dongjing").getState() == CityMap.STATE_DOWNLOAD_STOP);
        slow = false;
        button(1).performClick();
        service.withIntent(next()).startCommand(0, 2);
        TestApp.waitUntil(() -> stored("city_dongjing").getState() == CityMap.STATE_NORMAL);
        service.destroy();
    }

    /** 文件和校验码对不上：错误广播（提示“文件校验失败”），回到状态 0，文件删掉 */
    @Test
    public void aPackageNotMatchingItsChecksumEndsInAnError() throws Exception {
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        // The checksum is set on the adapter's item before the click, so the request carries a
        // 32-hex-digit value that the package does not match.
        item(3).setChecksum("0123456789abcdef0123456789abcdef");
        button(3).performClick();
        ServiceController<CityMapDownloadService> service = Robolectric
                .buildService(CityMapDownloadService.class, next()).create().startCommand(0, 1);
        // The snackbar only appears once the service reports the failure, so the test waits for it
        // before checking the state and files.
        TestApp.waitUntil(() -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals("文件校验失败", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(CityMap.STATE_NULL, stored("city_niuyue").getState());
        assertNull(stored("city_niuyue").getMapDir());
        assertFalse(new File(item(3).getMapDownloadFile(main)).exists());
        service.destroy();
    }

    /** 下载目录建不起来时服务照样处理请求：点下载后网断了，提示没有网络，服务不崩 */
    @Test
    public void theServiceTakesRequestsWithoutADownloadDir() throws Exception {
        TestApp.network(ConnectivityManager.TYPE_WIFI);
        File dir = CityMap.getDownloadDir(main);
        // Replaces the download directory with a plain file of the same name, so the directory
        // cannot be created. The finally block deletes that file again.
        assertTrue(AppUtils.deleteDirectory(dir) && dir.createNewFile());
        try {
            button(3).performClick();
            // After the click the connection goes away, and the service reports the default error
            // message for code 1 instead of crashing.
            TestApp.network(-1);
            ServiceController<CityMapDownloadService> service = Robolectric
                    .buildService(CityMapDownloadService.class, next()).create().startCommand(0, 1);
            TestApp.waitUntil(() -> main.findViewById(R.id.snackbar_text) != null);
            assertEquals(Constants.getDefaultErrorMessage(main, 1),
                    ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
            service.destroy();
        } finally {
            dir.delete();
        }
    }

    private CityMap item(int position) {
        // Returns the adapter's in-memory CityMap; stored() reads the persisted one.
        return ((MapListAdapter) list.getRecyclerView().getAdapter()).getItem(position);
    }

    /** The row shows the button's text. */
    private boolean shows(int position, int text) {
        return button(position).getText().toString().equals(main.getString(text));
    }

    /** The row shows a download under way: what is left to download instead of the size. */
    private boolean downloading(int position) {
        // The size text equals download_progress formatted with 0 only while the download is under
        // way.
        return ((TextView) row(position).findViewById(R.id.text_size)).getText().toString()
                .equals(main.getString(R.string.download_progress, 0));
    }

    private View row(int position) {
        // A fixed 480×4000 measure and layout gives every one of the five rows a view holder.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        list.getRecyclerView().measure(480, 4000);
        list.getRecyclerView().layout(0, 0, 480, 4000);
        return list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    private TextView button(int position) {
        return (TextView) row(position).findViewById(R.id.btn_download);
    }

    /** Opens the row's menu and chooses its one item, which must have the id. */
    private void chooseMenu(int position, int id) {
        row(position).findViewById(R.id.action_menu).performClick();
        // The row's menu is the latest popup window, and its content view is a ListView of
        // MenuItems. The id check guards against clicking the wrong action.
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(id, ((MenuItem) menu.getAdapter().getItem(0)).getItemId());
        menu.performItemClick(null, 0, 0);
    }

    private Intent next() {
        // Takes the next queued service intent, or null if nothing started one since the last
        // read.
        return shadowOf(main.getApplication()).getNextStartedService();
    }

    private CityMap stored(String id) {
        // Reads the row from the content provider each time, so the state reflects what the
        // service wrote.
        Cursor cursor = main.getContentResolver().query(CityMap.buildCityMapUri(id), CityMap.SQL_COLUMNS, null, null, null);
        cursor.moveToFirst();
        CityMap map = new CityMap(cursor);
        cursor.close();
        return map;
    }

    private static long downloads(String id) throws Exception {
        // Reads downloadedCount from the first cloud CityMaps object whose objectId is the map id.
        return new AVQuery<AVObject>("CityMaps").whereEqualTo("objectId", id).find().get(0).getLong("downloadedCount");
    }

    /** A slow network: while slow, each transfer hangs after its start until its task is paused or cancelled. */
    private static void slowNetwork(final CityMapDownloadService service) {
        slow = true;
        final DownloadManagerPro manager = DownloadManagerPro.getInstance(service);
        // The manager is set up again with the download directory and a proxy in place of the
        // service as its listener.
        manager.init(CityMap.getDownloadDir(service).getAbsolutePath(), 4, (DownloadManagerListener) Proxy.newProxyInstance(
                DownloadManagerListener.class.getClassLoader(), new Class[]{DownloadManagerListener.class},
                (proxy, method, args) -> {
                    // Every callback is forwarded to the service first. Only onDownloadStarted
                    // then waits, in 10 ms steps, while slow is set and the task with id args[0]
                    // still exists and is DOWNLOADING. Pausing or cancelling the task, or clearing
                    // slow, ends the wait.
                    Object result = method.invoke(service, args);
                    ReportStructure task;
                    while (slow && method.getName().equals("onDownloadStarted")
                            && (task = manager.singleDownloadStatus(((Long) args[0]).intValue())) != null
                            && task.state == ReportStructure.DOWNLOADING) {
                        Thread.sleep(10);
                    }
                    return result;
                }));
    }
}
