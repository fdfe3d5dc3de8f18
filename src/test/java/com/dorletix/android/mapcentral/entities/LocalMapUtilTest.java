/*
 * Tests the install of the bundled offline city package. Before each test, SJBGlobalContext is
 * pointed at the application, the bundled city is looked up in the "list" asset, and the package
 * copy started by initAccessFile is awaited. Saving that city with its own checksum installs the
 * package: normal state, a map directory, a metro file, two regions and six places with images.
 * Saving it with a different checksum leaves state null and no map directory, and deletes the
 * copy.
 */
package com.dorletix.android.mapcentral.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUtils;
import com.dorletix.android.mapcentral.utils.SJBGlobalContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalMapUtilTest {
    private Context context;
    private CityMap bundled;

    @Before
    public void copyBundledPackage() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SJBGlobalContext.setContext(context);
        bundled = bundledCity();
        LocalMapUtil.initAccessFile(context);
        File copy = LocalMapUtil.getlocalTempFile(context);
        // The copy appears on its own, so the test polls up to 200 × 25 ms = 5 s and then asserts
        // that the file exists.
        for (int i = 0; i < 200 && !copy.exists(); i++) {
            Thread.sleep(25);
        }
        assertTrue(copy.exists());
    }

    /** The bundled city as the offline list (asset "list") describes it. */
    public static CityMap bundledCity() throws Exception {
        // Each entry in the results array is copied into a fresh AVObject, and the first one whose
        // pinyin equals the local pinyin becomes the CityMap. If none matches, an AssertionError
        // is thrown.
        JSONArray results = new JSONObject(LocalMapUtil.getAssetsJson("list")).getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            AVObject object = new AVObject();
            AVUtils.copyPropertiesFromJsonStringToAVObject(results.getJSONObject(i).toString(), object);
            if (LocalMapUtil.getLocalPinYin().equals(object.getString("pinyin"))) {
                return new CityMap(object);
            }
        }
        throw new AssertionError("no bundled city in the list asset");
    }

    @Test
    public void savingTheBundledCityInstallsItsPackage() throws Exception {
        // The assertions read the row straight after save, so the install must be complete when
        // save returns.
        bundled.save(context.getContentResolver());

        Cursor cursor = context.getContentResolver().query(CityMap.buildCityMapUri(bundled.getObjectId()),
                CityMap.SQL_COLUMNS, null, null, null);
        assertTrue(cursor.moveToFirst());
        CityMap stored = new CityMap(cursor);
        cursor.close();
        assertEquals(CityMap.STATE_NORMAL, stored.getState());
        assertEquals(bundled.getMapFileDir(context), stored.getMapDir());
        assertNotNull(stored.getMetroFile());

        List<String> regions = new ArrayList<>();
        for (Region region : stored.getMbTiles()) {
            regions.add(region.id + " " + region.title);
        }
        // Sorting keeps the check independent of the order in which getMbTiles returns regions.
        Collections.sort(regions);
        assertEquals("[1 Island, 2 Kowloon]", regions.toString());

        List<CityPlace> places = stored.getMapCityProvider().queryAll();
        // The shipped package holds six places, and the first one has two images.
        assertEquals(6, places.size());
        CityPlace peak = places.get(0);
        assertEquals("The Peak", peak.nameEn);
        assertEquals(2, peak.images.size());
        // only its "_big" file is shipped
        assertTrue(stored.getImageFile(peak.images.get(1).fileName).exists());
    }

    @Test
    public void bundledCopyWithWrongChecksumIsRefusedAndDeleted() throws Exception {
        // Any checksum that differs from the copied package's makes save refuse it.
        bundled.setChecksum("0123456789abcdef0123456789abcdef");
        bundled.save(context.getContentResolver());

        assertEquals(CityMap.STATE_NULL, bundled.getState());
        assertEquals(null, bundled.getMapDir());
        // On refusal the copied package file is also deleted, not just left unused.
        assertFalse(LocalMapUtil.getlocalTempFile(context).exists());
    }
}
