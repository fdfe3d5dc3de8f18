/*
 * Robolectric tests of MainActivity's map list tab (page 0) and my-maps tab (page 1), each found
 * by its ViewPager fragment tag. rows() lays a list out at a fixed size and joins each row's
 * visible texts, so whole lists can be compared as strings such as CLOUD_ROWS. Tests seed the
 * content provider, build the activity and use TestApp.waitUntil to wait for the cloud data, the
 * bundled list or the bundled city to appear. count() gives the number of rows in CityMap's table.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.ui.activity.MainActivity;
import com.dorletix.android.mapcentral.ui.activity.SearchActivity;
import com.dorletix.android.mapcentral.view.UltimateRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapListFragmentTest {
    /**
     * Rows are in list order. The 香港 row has no size because rows() skips text views that are not
     * visible.
     */
    static final String CLOUD_ROWS = "[巴黎 法国 0 MB, 东京 日本 0 MB, 伦敦 英国 13 MB, 纽约 美国 0 MB, 香港 中国]";

    @Before
    public void startServer() throws Exception {
        TestApp.server();
    }

    /** The map list tab (page 0) of MainActivity. */
    public static UltimateRecyclerView mapList(MainActivity main) {
        // The tag is built the way FragmentPagerAdapter names its pages: "android:switcher:" +
        // pager id + ":" + position.
        return (UltimateRecyclerView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").getView();
    }

    /** The list's rows as shown: "city country size" (size hidden for installed maps). */
    public static List<String> rows(UltimateRecyclerView list) {
        RecyclerView view = list.getRecyclerView();
        // The 480 by 4000 layout is tall enough for every row to be laid out as a child. With a
        // shorter height, only the rows that fit would be read.
        view.measure(480, 4000);
        view.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            String row = "";
            // Reads city, then country, then size, and adds a space before each visible one. For
            // example, a row gives "伦敦 英国 13 MB", and a row whose size is hidden gives two words.
            for (int id : new int[]{R.id.text_city, R.id.text_nation, R.id.text_size}) {
                TextView text = (TextView) view.getChildAt(i).findViewById(id);
                row += text.getVisibility() == View.VISIBLE ? " " + text.getText() : "";
            }
            // trim drops the space added in front of the first visible text.
            rows.add(row.trim());
        }
        return rows;
    }

    /** 先列本地表里缓存的；云端的地图按拼音排好存进本地表；下拉刷新换成云端的；搜索菜单打开搜索页 */
    @Test
    public void listsTheCloudMapsAndPullToRefreshReplacesTheCachedOnes() throws Exception {
        // The cached map is saved through the content resolver before the activity is built, so
        // the first list the tab shows comes from the local table.
        AVObject continent = AVObject.createWithoutData("Continents", "continent_asia");
        continent.put("nameCn", "亚洲");
        AVObject country = AVObject.createWithoutData("Countries", "country_old");
        country.put("nameCn", "旧国");
        country.put("continent", continent);
        AVObject cached = AVObject.createWithoutData("CityMaps", "city_old");
        cached.put("nameCn", "旧城");
        cached.put("pinyin", "jiu-cheng");
        cached.put("mapURL", "");
        cached.put("mapChecksum", "");
        cached.put("country", country);
        new CityMap(cached).save(RuntimeEnvironment.getApplication().getContentResolver());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final UltimateRecyclerView list = mapList(main);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // Six rows in the table means the cloud maps have been saved next to the cached one. The
        // list is then checked while it still shows only the cached row.
        TestApp.waitUntil(() -> count(main) == 6);
        assertEquals("[旧城 旧国 0 MB]", rows(list).toString());

        // a pull starts the layout's spinner, whose end (drawn frames, which Robolectric doesn't
        // run) calls the fragment, the list's refresh listener
        ((MapListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":0")).onRefresh();
        // After the refresh the list must equal CLOUD_ROWS exactly, so the cached row is gone from
        // it.
        TestApp.waitUntil(() -> rows(list).toString().equals(CLOUD_ROWS));

        // Clicks the options menu item and checks that SearchActivity is the next started
        // activity.
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** 没有网络时，城市列表由内置的 list 文件填上 */
    @Test
    public void withoutNetworkTheBundledListFillsIt() throws Exception {
        // This is set before the activity is built, so its first load already runs under this
        // network setting.
        TestApp.network(-1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final UltimateRecyclerView list = mapList(main);
        // The rows must be the same as in the online test, so the bundled list carries the same
        // cities.
        TestApp.waitUntil(() -> rows(list).toString().equals(CLOUD_ROWS));
        // a map is saved with the cloud's map URL, so it downloads once online
        Cursor cursor = main.getContentResolver().query(CityMap.buildCityMapUri("city_dongjing"),
                CityMap.SQL_COLUMNS, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The expected URL is read from the server's CityMaps class for pinyin dong-jing, so it is
        // not written into the test.
        assertEquals(new AVQuery<AVObject>("CityMaps").whereEqualTo("pinyin", "dong-jing").find().get(0)
                .getString("mapURL"), new CityMap(cursor).getMapUrl());
        cursor.close();
    }

    /** 第一次启动时，内置的香港地图从 asset i 装好（状态 1，地图目录），不下载；我的地图里列出它 */
    @Test
    public void theBundledCityIsInstalledOnFirstStart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 1 of the pager is the my-maps tab.
        final UltimateRecyclerView myMaps = (UltimateRecyclerView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getView();
        // Only the bundled city is listed, and its size is hidden.
        TestApp.waitUntil(() -> rows(myMaps).toString().equals("[香港 中国]"));

        Cursor cursor = main.getContentResolver().query(CityMap.buildCityMapUri("city_xianggang"),
                CityMap.SQL_COLUMNS, null, null, null);
        assertTrue(cursor.moveToFirst());
        CityMap map = new CityMap(cursor);
        cursor.close();
        assertEquals(CityMap.STATE_NORMAL, map.getState());
        // The tile file must exist in the saved map directory, which shows the asset was unpacked
        // there.
        assertTrue(new File(map.getMapDir(), "1_Island.mbtiles").isFile());
        // A null result means the activity started no service while installing the bundled map.
        assertNull(shadowOf(main).getNextStartedService());
    }

    /**
     * Counts every row of the CityMap table and closes the cursor before returning.
     */
    private static int count(MainActivity main) {
        Cursor cursor = main.getContentResolver().query(CityMap.CONTENT_URI, CityMap.SQL_COLUMNS, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
