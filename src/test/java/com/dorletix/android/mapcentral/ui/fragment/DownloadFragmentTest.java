/*
 * Robolectric tests of the download list, run against a DownloadFragment hosted in a small
 * activity and against MapListAdapter on its own. The first test starts with an empty list and
 * waits for the empty text. It then saves two maps through the content resolver and sends
 * ACTION_DOWNLOAD_START over LocalBroadcastManager, idling the main looper until the adapter
 * fills. The other two tests build adapters by hand: one records insert notifications, the other
 * clicks each row's use button and reads the started intent. The map helper builds every CityMap
 * from an AVObject chain of city, country and continent.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.adapter.MapListAdapter;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.service.CityMapDownloadService;
import com.dorletix.android.mapcentral.ui.activity.MapActivity;
import com.dorletix.android.mapcentral.view.UltimateRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {

    /**
     * Only the call to StandInServer.shared() matters here, and it runs before each test; its
     * return value is dropped.
     */
    @Before
    public void startServer() throws Exception {
        StandInServer.shared();
    }

    /**
     * Implements the listener interface with empty bodies, so a DownloadFragment can be attached
     * to this activity; login and settings requests do nothing in these tests.
     */
    public static class Host extends AppCompatActivity implements DownloadFragment.OnFragmentInteractionListener {
        public void showLogin(Fragment fragment) { }
        public void showSettings(Fragment fragment) { }
    }

    /** 没有地图时提示没有；下载服务广播一个新开始下载的地图后重读本地表，列出下载中的，未下载的不列 */
    @Test
    public void listsTheDownloadedMapsOfTheLocalTable() throws Exception {
        // setup() takes the activity through create, start and resume, so it is live before the
        // fragment is added.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DownloadFragment fragment = DownloadFragment.newInstance();
        // commitNow adds the fragment synchronously, so getView() on the next line already returns
        // its view.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The fragment's root view is the UltimateRecyclerView itself; the cast fails if that ever
        // changes.
        UltimateRecyclerView list = (UltimateRecyclerView) fragment.getView();
        // Waits for the empty text first, so the initial load has finished before the empty view's
        // visibility is checked.
        waitFor(list.getEmptyView().getTextView(), host.getString(R.string.my_map_empty));
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());

        // Only tokyo goes in the broadcast's "city_map" extra; paris is saved to the same table
        // with state 0, so it must not show up after the reload.
        CityMap tokyo = map("city_dongjing", "东京", "dong-jing", 2);
        CityMap.save(host.getContentResolver(), Arrays.asList(tokyo, map("city_bali", "巴黎", "ba-li", 0)));
        LocalBroadcastManager.getInstance(host).sendBroadcast(
                new Intent(CityMapDownloadService.ACTION_DOWNLOAD_START).putExtra("city_map", tokyo));
        MapListAdapter adapter = (MapListAdapter) list.getRecyclerView().getAdapter();
        // Polls for up to 5 s, sleeping 10 ms and then running pending main-looper tasks, so work
        // that is posted back can run. The loop stops at the first non-zero count, and the
        // assertions then require exactly one row.
        long end = System.currentTimeMillis() + 5000;
        while (adapter.getItemCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, adapter.getItemCount());
        assertEquals("东京", adapter.getItem(0).getNameCn());
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
    }

    /** 逐个加入地图：每次通知的插入位置是新行自己的位置 */
    @Test
    public void addNotifiesTheNewRowsPosition() {
        // The adapter needs only a context here; no RecyclerView is attached, and the registered
        // observer sees its notifications directly.
        MapListAdapter adapter = new MapListAdapter(Robolectric.buildActivity(Host.class).setup().get());
        final List<Integer> inserted = new ArrayList<>();
        // Collects positionStart from each insert. The expected [0, 1] means the second add
        // reported position 1, the new row's own position, and not 0.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        adapter.add(map("city_dongjing", "东京", "dong-jing", 0));
        adapter.add(map("city_bali", "巴黎", "ba-li", 0));
        assertEquals(Arrays.asList(0, 1), inserted);
    }

    /** 更新下载中（6）和更新暂停（7）的地图显示“使用”，点它打开已装的那个地图 */
    @Test
    public void useButtonOfAMapBeingUpdatedOpensIt() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // A plain RecyclerView with a LinearLayoutManager is set as the content view, so rows are
        // laid out as children that can be clicked.
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        host.setContentView(list);
        MapListAdapter adapter = new MapListAdapter(host);
        list.setAdapter(adapter);
        CityMap tokyo = map("city_dongjing", "东京", "dong-jing", CityMap.STATE_UPDATE_PROGRESS);
        CityMap paris = map("city_bali", "巴黎", "ba-li", CityMap.STATE_UPDATE_STOP);
        // Both maps get a map directory under the app's files directory, standing for the
        // installed copy that the use button opens.
        tokyo.setMapDir(host.getFilesDir().getPath());
        paris.setMapDir(host.getFilesDir().getPath());
        adapter.addAll(Arrays.asList(tokyo, paris));
        // Runs the pending layout so both rows exist as children before the loop reads getChildAt.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 2; i++) {
            list.getChildAt(i).findViewById(R.id.btn_use).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop
            // checks the intent from its own click.
            Intent open = shadowOf(host).getNextStartedActivity();
            assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
            // Child i is matched to adapter item i by pinyin; this relies on both rows fitting and
            // being laid out in adapter order from the top.
            assertEquals(adapter.getItem(i).getPinyin(), open.<CityMap>getParcelableExtra("city_map").getPinyin());
        }
    }

    /**
     * Uses the same 5 s polling as the first test. The last assertion reports the actual text if
     * it never matched.
     */
    private static void waitFor(android.widget.TextView view, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!text.equals(view.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, view.getText().toString());
    }

    /**
     * Builds object references without fetching anything. The country id comes from the pinyin, so
     * "dong-jing" gives country_dong-jing and mapURL /files/maps/dong-jing.map. Every map shares
     * continent "asia", and the state is set after construction.
     */
    static CityMap map(String id, String name, String pinyin, int state) {
        AVObject continent = AVObject.createWithoutData("Continent", "asia");
        continent.put("nameCn", "亚洲");
        AVObject country = AVObject.createWithoutData("Country", "country_" + pinyin);
        country.put("nameCn", "国家");
        country.put("continent", continent);
        AVObject object = AVObject.createWithoutData("CityMap", id);
        object.put("nameCn", name);
        object.put("pinyin", pinyin);
        object.put("mapURL", "/files/maps/" + pinyin + ".map");
        object.put("mapChecksum", "0");
        object.put("country", country);
        CityMap map = new CityMap(object);
        map.setState(state);
        return map;
    }
}
