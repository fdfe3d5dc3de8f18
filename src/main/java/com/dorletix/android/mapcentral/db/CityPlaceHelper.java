/*
 * Loads the places of a map's read-only database in two passes. First, every picture row is
 * grouped into a map keyed by its id field. Then each place row is read and given the list stored
 * under its own id. Both queries use the same MapDatabaseHelper connection, and each cursor is
 * closed in a finally block even if reading a row throws.
 */
package com.dorletix.android.mapcentral.db;

import android.database.Cursor;

import com.dorletix.android.mapcentral.entities.CityPlace;
import com.dorletix.android.mapcentral.entities.CityPlacePicture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the places of one map from its poi.db: table city_place, and city_picture whose rows
 * carry the id of the place they show.
 */
public class CityPlaceHelper {
    private final MapDatabaseHelper helper;

    public CityPlaceHelper(MapDatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Every place, each with its images (an empty list when it has none).
     */
    public List<CityPlace> queryAll() {
        // Keyed by picture.id, which holds the id of the place that the picture belongs to.
        Map<String, List<CityPlacePicture>> images = new HashMap<>();
        Cursor cursor = helper.getDatabase().query(CityPlacePicture.TABLE, CityPlacePicture.SQL_COLUMNS,
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                CityPlacePicture picture = new CityPlacePicture(cursor);
                // Pictures keep their cursor order within each list; with no ORDER BY, that is the
                // order SQLite returns them in.
                List<CityPlacePicture> list = images.get(picture.id);
                if (list == null) {
                    list = new ArrayList<>();
                    images.put(picture.id, list);
                }
                list.add(picture);
            }
        } finally {
            cursor.close();
        }

        List<CityPlace> places = new ArrayList<>();
        cursor = helper.getDatabase().query(CityPlace.TABLE, CityPlace.SQL_COLUMNS, null, null, null,
                null, null);
        try {
            while (cursor.moveToNext()) {
                CityPlace place = new CityPlace(cursor);
                List<CityPlacePicture> list = images.get(place.id);
                // A place with no picture rows gets its own new empty list, so images is never
                // null.
                place.images = list != null ? list : new ArrayList<CityPlacePicture>();
                places.add(place);
            }
        } finally {
            cursor.close();
        }
        return places;
    }
}
