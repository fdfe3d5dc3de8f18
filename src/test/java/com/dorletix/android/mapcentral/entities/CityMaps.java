package com.dorletix.android.mapcentral.entities;

import android.database.MatrixCursor;

/**
 * Builds CityMaps as the provider's joined rows would give them.
 */
public class CityMaps {
    public static CityMap city(String id, String nameCn, String pinyin, String checksum, String countryId,
                        String countryCn, String continentId, String continentEn) {
        MatrixCursor cursor = new MatrixCursor(CityMap.SQL_COLUMNS);
        // Same order as SQL_COLUMNS.
        cursor.addRow(new Object[]{id, nameCn, pinyin, 5 << 20, "http://127.0.0.1/files/maps/" + pinyin + ".map",
                0, pinyin, null, checksum, 0, -1, -1, countryId, countryCn, countryId, continentId,
                continentEn, continentEn});
        cursor.moveToFirst();
        CityMap map = new CityMap(cursor);
        cursor.close();
        return map;
    }
}
