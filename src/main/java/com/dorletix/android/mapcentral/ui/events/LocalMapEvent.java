package com.dorletix.android.mapcentral.ui.events;

import com.dorletix.android.mapcentral.entities.CityMap;

/**
 * Posted when the cloud list holds the city whose map ships with the app.
 */
public class LocalMapEvent {
    public final CityMap cityMap;

    public LocalMapEvent(CityMap cityMap) {
        this.cityMap = cityMap;
    }
}
