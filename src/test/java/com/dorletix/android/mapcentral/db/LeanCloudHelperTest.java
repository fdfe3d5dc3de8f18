/*
 * Runs LeanCloudHelper's list and keyword queries against the shared StandInServer. Each returned
 * AVObject is converted to a CityMap, so the tests compare pinyin lists as well as the country and
 * continent attached to each map. The @Before step gets the shared server so that it is running
 * before any query is sent.
 */
package com.dorletix.android.mapcentral.db;

import static org.junit.Assert.assertEquals;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.dorletix.android.mapcentral.entities.CityMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LeanCloudHelperTest {

    @Before
    public void startServer() throws IOException {
        StandInServer.shared();
    }

    /**
     * query.find() runs the query synchronously, and any AVException passes through to fail the
     * test.
     */
    private static List<CityMap> maps(AVQuery<AVObject> query) throws AVException {
        List<CityMap> maps = new ArrayList<>();
        for (AVObject object : query.find()) {
            maps.add(new CityMap(object));
        }
        return maps;
    }

    private static List<String> pinyins(List<CityMap> maps) {
        List<String> pinyins = new ArrayList<>();
        for (CityMap map : maps) {
            pinyins.add(map.getPinyin());
        }
        return pinyins;
    }

    @Test
    public void queryMapsOfOneContinentWithCountryAndContinent() throws AVException {
        // The Asia list holds two cities in pinyin order, dong-jing then xiang-gang, each carrying
        // its country and continent.
        List<CityMap> maps = maps(LeanCloudHelper.getInstance().queryMaps(LeanCloudHelper.MAP_LIST_TYPE_ASIA));
        assertEquals(Arrays.asList("dong-jing", "xiang-gang"), pinyins(maps));
        assertEquals("Japan", maps.get(0).getCountry().getNameEn());
        assertEquals("中国", maps.get(1).getCountry().getNameCn());
        assertEquals("Asia", maps.get(1).getCountry().getContinent().getNameEn());
    }

    @Test
    public void queryCityMapMatchesCityCountryOrContinentKeys() throws AVException {
        LeanCloudHelper helper = LeanCloudHelper.getInstance();
        // One keyword is matched against city, country and continent names. A city name gives one
        // map, a country name gives its one city, and a continent name gives both of its cities in
        // pinyin order.
        assertEquals(Arrays.asList("niu-yue"), pinyins(maps(helper.queryCityMap("纽约"))));
        assertEquals(Arrays.asList("ba-li"), pinyins(maps(helper.queryCityMap("France"))));
        List<CityMap> europe = maps(helper.queryCityMap("欧洲"));
        assertEquals(Arrays.asList("ba-li", "lun-dun"), pinyins(europe));
        assertEquals("欧洲", europe.get(1).getCountry().getContinent().getNameCn());
    }
}
