package com.dorletix.android.mapcentral.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.Continent;
import com.dorletix.android.mapcentral.entities.Country;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
import com.dorletix.android.mapcentral.entities.SearchHistory;
import com.dorletix.android.mapcentral.utils.SJBGlobalContext;

/**
 * The app's local database: city maps with their countries and continents, search history and
 * personal points. The helper DatabaseProvider builds is the shared instance that getInstance()
 * gives to code working outside the provider, so both use one connection.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "map_central.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context appContext;

    public DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context.getApplicationContext();
        synchronized (DatabaseHelper.class) {
            // The provider normally builds its helper before Application.onCreate asks for one; if
            // it comes later (as under Robolectric), its helper takes over from then on.
            instance = this;
        }
    }

    /**
     * The shared helper, built on the global context if the provider has not built one yet. One
     * left from another Application (tests build one per test) is replaced.
     */
    public static synchronized DatabaseHelper getInstance() {
        Context context = SJBGlobalContext.getContext().getApplicationContext();
        if (instance == null || instance.appContext != context) {
            new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CityMap.SQL_CREATE);
        db.execSQL(Country.SQL_CREATE);
        db.execSQL(Continent.SQL_CREATE);
        db.execSQL(SearchHistory.SQL_CREATE);
        db.execSQL(PersonalPoi.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }
}
