/*
 * Robolectric test that inflates fragment_map_list as an UltimateRecyclerView, attaches
 * MapListAdapter, and checks the empty view when the list is empty, holds one map, and is cleared
 * again.
 */
package com.dorletix.android.mapcentral.view;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.adapter.MapListAdapter;
import com.dorletix.android.mapcentral.entities.CityMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UltimateRecyclerViewTest {

    /** 城市列表的布局：适配器为空时显示空白页，有地图时隐藏，清空后再显示 */
    @Test
    public void emptyViewShowsWhileTheAdapterIsEmpty() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Inflated with a null parent, so the view gets no layout params. Nothing is measured in
        // this test.
        UltimateRecyclerView list = (UltimateRecyclerView) activity.getLayoutInflater()
                .inflate(R.layout.fragment_map_list, null);
        MapListAdapter adapter = new MapListAdapter(activity);
        list.setAdapter(adapter);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());

        // The map carries only nameCn and pinyin, with no country.
        AVObject tokyo = AVObject.createWithoutData("CityMap", "city_dongjing");
        tokyo.put("nameCn", "东京");
        tokyo.put("pinyin", "dong-jing");
        adapter.addAll(Collections.singletonList(new CityMap(tokyo)));
        // The empty view changes without the looper being run, so it follows the adapter's
        // notification right away.
        assertEquals(View.GONE, list.getEmptyView().getVisibility());

        adapter.clear();
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }
}
