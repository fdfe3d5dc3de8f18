/*
 * Exercises the app's content provider through ContentResolver. CityMap rows are saved, then read
 * back joined with their country and continent and sorted by pinyin, and deleted through their
 * object-id URI. SearchHistory saves keep one row per text, and a history entry is deleted through
 * its own delete. List queries go through SqlBrite's wrapContentProvider, which returns an
 * Observable, and toBlocking().first() takes its first emission, the rows present at query time.
 */
package com.dorletix.android.mapcentral.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.SearchHistory;
import com.squareup.sqlbrite.SqlBrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void cityMapsComeBackWithCountryAndContinent() throws Exception {
        // The cities are built from cursor rows, as a joined provider row would give them, so save
        // receives complete country and continent data.
        CityMap.save(resolver, Arrays.asList(
                city("city_dongjing", "东京", "dong-jing", "aa", "japan", "日本", "asia", "Asia"),
                city("city_bali", "巴黎", "ba-li", "bb", "france", "法国", "europe", "Europe")));

        List<CityMap> maps = CityMap.query(SqlBrite.create().wrapContentProvider(resolver)).toBlocking().first();
        assertEquals(2, maps.size());
        // Sorted by pinyin: ba-li before dong-jing.
        assertEquals("city_bali", maps.get(0).getObjectId());
        assertEquals("法国", maps.get(0).getCountry().getNameCn());
        assertEquals("Europe", maps.get(0).getCountry().getContinent().getNameEn());
        assertEquals("日本", maps.get(1).getCountry().getNameCn());

        // Deleting by the object-id URI reports one affected row.
        assertEquals(1, resolver.delete(CityMap.buildCityMapUri("city_dongjing"), null, null));
        // The deleted row is checked by its pinyin column, and the other city is then checked
        // through its own URI, so the delete removed exactly one row.
        Cursor cursor = resolver.query(CityMap.CONTENT_URI, CityMap.SQL_COLUMNS, "city_map_pinyin=?",
                new String[]{"dong-jing"}, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        cursor = resolver.query(CityMap.buildCityMapUri("city_bali"), CityMap.SQL_COLUMNS, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void searchHistoryKeepsOneRowPerText() {
        // The third save repeats the first text, so three saves leave two rows.
        SearchHistory.save(resolver, "巴黎");
        SearchHistory.save(resolver, "东京");
        SearchHistory.save(resolver, "巴黎");

        List<SearchHistory> histories = SearchHistory.query(SqlBrite.create().wrapContentProvider(resolver),
                null, null).toBlocking().first();
        assertEquals(2, histories.size());

        // query(resolver, text) returns null once no row has that text, as the final checks rely
        // on.
        SearchHistory paris = SearchHistory.query(resolver, "巴黎");
        assertNotNull(paris);
        assertEquals(1, paris.delete(resolver));
        assertNull(SearchHistory.query(resolver, "巴黎"));
        assertNotNull(SearchHistory.query(resolver, "东京"));
    }

    /** A city map as the provider's joined row gives it (columns in SQL_COLUMNS order). */
    private static CityMap city(String id, String nameCn, String pinyin, String checksum, String countryId,
                                String countryCn, String continentId, String continentEn) {
        // Values are positional and must match SQL_COLUMNS in count and order, because
        // MatrixCursor.addRow throws when the count differs. The country id and continentEn each
        // appear twice, filling two columns apiece.
        MatrixCursor cursor = new MatrixCursor(CityMap.SQL_COLUMNS);
        cursor.addRow(new Object[]{id, nameCn, pinyin, 5 << 20, "http://127.0.0.1/files/maps/" + pinyin + ".map",
                0, pinyin, null, checksum, 0, -1, -1, countryId, countryCn, countryId, continentId,
                continentEn, continentEn});
        // CityMap(cursor) reads the current row, so the cursor must be on its first row. It is
        // closed once the object is built.
        cursor.moveToFirst();
        CityMap map = new CityMap(cursor);
        cursor.close();
        return map;
    }
}
