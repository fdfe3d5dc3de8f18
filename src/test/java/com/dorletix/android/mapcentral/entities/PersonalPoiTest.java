/*
 * Saves a PersonalPoi and finds it by its city map id but not by another city's id. After
 * markDelete, the city query no longer returns it, while query(null, null) still does, flagged as
 * deleted and with the same id.
 */
package com.dorletix.android.mapcentral.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonalPoiTest {

    @Test
    public void savedPoiIsFoundUntilMarkedDeleted() {
        PersonalPoi poi = new PersonalPoi();
        poi.name = "酒店";
        poi.note = "near the pier";
        poi.latitude = 22.3;
        poi.longitude = 114.1;
        poi.cityMapId = "city_xianggang";
        poi.save();
        // save assigns a non-negative id, which the soft-delete check compares against at the end.
        assertTrue(poi.id >= 0);

        List<PersonalPoi> found = PersonalPoi.query("city_xianggang");
        assertEquals(1, found.size());
        assertEquals("酒店", found.get(0).name);
        // A tolerance of 1e-9 allows for the double's round trip through storage.
        assertEquals(22.3, found.get(0).latitude, 1e-9);
        assertEquals(0, PersonalPoi.query("city_dongjing").size());

        found.get(0).markDelete();
        assertEquals(0, PersonalPoi.query("city_xianggang").size());
        // Soft delete: the row stays, flagged, for the next sync.
        List<PersonalPoi> all = PersonalPoi.query(null, null);
        assertEquals(1, all.size());
        assertTrue(all.get(0).isDeleted);
        // The same id shows that markDelete updated the saved row rather than inserting a new one.
        assertEquals(poi.id, all.get(0).id);
    }
}
