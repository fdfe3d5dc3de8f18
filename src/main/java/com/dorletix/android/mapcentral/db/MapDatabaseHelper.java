package com.dorletix.android.mapcentral.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A map's own poi.db, shipped inside its package and only read. It stays open for the map's
 * lifetime.
 */
public class MapDatabaseHelper {
    private final SQLiteDatabase database;

    /**
     * Throws when the file is missing or is not a database.
     */
    public MapDatabaseHelper(File dbFile) throws IOException {
        if (!dbFile.isFile()) {
            throw new FileNotFoundException(dbFile.getAbsolutePath());
        }
        try {
            database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            throw new IOException("cannot open " + dbFile, e);
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
