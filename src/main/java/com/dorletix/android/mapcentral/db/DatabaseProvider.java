/*
 * Exposes the local SQLite tables city_map, country, continent and search_history_data as content
 * URIs under AUTHORITY. Each call first turns the URI into an integer code with URI_MATCHER. query
 * then builds a SelectionBuilder through buildQueryBuilder, which joins related tables for reads,
 * while update and delete use buildBaseBuilder, which names a single table. insert writes straight
 * into the table with replace-on-conflict, and applyBatch runs a list of operations inside one
 * transaction. dbHelper is created in onCreate, which the framework runs before any other call.
 */
package com.dorletix.android.mapcentral.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.Continent;
import com.dorletix.android.mapcentral.entities.Country;
import com.dorletix.android.mapcentral.entities.SearchHistory;

import java.util.ArrayList;

/**
 * Provider against the local database
 * 本地数据库的provider
 */
public class DatabaseProvider extends ContentProvider {

    private static final String TAG = DatabaseProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.dorletix.android.offlinemap.hongkong.AUTHORITY";
    /**
     * Base of every URI this provider matches; delete treats this exact URI as a special case.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * The match codes below are compile-time constants, so their values are inlined and available
     * to buildUriMatcher even though they are declared after this field.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    private static final int CITY_MAPS = 100;
    private static final int CITY_MAPS_ITEM = 101;
    private static final int COUNTRIES = 102;
    private static final int COUNTRIES_ITEM = 103;
    private static final int CONTINENTS = 104;
    private static final int CONTINENTS_ITEM = 105;
    private static final int SEARCH_HISTORY = 106;
    private static final int SEARCH_HISTORY_ITEM = 107;

    private DatabaseHelper dbHelper;

    /**
     * '*' matches any single text segment, so item ids may be non-numeric object ids. A URI with
     * no matching pattern yields NO_MATCH, which each switch below sends to its default branch,
     * throwing UnsupportedOperationException.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = AUTHORITY;
        uriMatcher.addURI(authority, "countries", COUNTRIES);
        uriMatcher.addURI(authority, "countries/*", COUNTRIES_ITEM);
        uriMatcher.addURI(authority, "continents", CONTINENTS);
        uriMatcher.addURI(authority, "continents/*", CONTINENTS_ITEM);
        uriMatcher.addURI(authority, "city_maps", CITY_MAPS);
        uriMatcher.addURI(authority, "city_maps/*", CITY_MAPS_ITEM);
        uriMatcher.addURI(authority, "search_histories", SEARCH_HISTORY);
        uriMatcher.addURI(authority, "search_histories/*",
                SEARCH_HISTORY_ITEM);
        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // Directory codes return a cursor.dir type and item codes a cursor.item type.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case CITY_MAPS: {
                return "vnd.android.cursor.dir/vnd.sjb.city_map";
            }
            case CITY_MAPS_ITEM: {
                return "vnd.android.cursor.item/vnd.sjb.city_map";
            }
            case COUNTRIES: {
                return "vnd.android.cursor.dir/vnd.sjb.country";
            }
            case COUNTRIES_ITEM: {
                return "vnd.android.cursor.item/vnd.sjb.country";
            }
            case CONTINENTS: {
                return "vnd.android.cursor.dir/vnd.sjb.continent";
            }
            case CONTINENTS_ITEM: {
                return "vnd.android.cursor.item/vnd.sjb.continent";
            }
            case SEARCH_HISTORY: {
                return "vnd.android.cursor.dir/vnd.sjb.search_history";
            }
            case SEARCH_HISTORY_ITEM: {
                return "vnd.android.cursor.item/vnd.sjb.history";
            }
            default: {
                throw new UnsupportedOperationException("Unknown Uri:" + uri);
            }
        }
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[]
            selectionArgs, String sortOrder) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = URI_MATCHER.match(uri);

        // buildQueryBuilder fixes the table and any id restriction first; the caller's selection
        // is then added through where.
        SelectionBuilder builder = buildQueryBuilder(uri, match);
        Cursor cursor = builder.where(selection, selectionArgs)
                .query(db, false, projection, sortOrder, null);
        // Registers the cursor to watch this URI, so a notifyChange on it lets observers reload.
        // This is skipped when no context is attached.
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        Uri resultUri;

        // Only directory URIs are accepted here; item URIs fall to the default branch and throw.
        switch (match) {
            case CITY_MAPS: {
                // CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary
                // key constraint and then inserts the new one. The result URI is built from the
                // object id in values, not from the row id that insertWithOnConflict returns.
                db.insertWithOnConflict("city_map", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri = CityMap.buildCityMapUri(values.getAsString("city_map_object_id"));
                break;
            }
            case COUNTRIES: {
                db.insertWithOnConflict("country", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri = Country.buildCountryUri(values.getAsString("country_object_id"));
                break;
            }
            case CONTINENTS: {
                db.insertWithOnConflict("continent", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri = Continent.buildContinentUri(values.getAsString("continent_object_id"));
                break;
            }
            case SEARCH_HISTORY:{
                db.insertWithOnConflict("search_history_data",null,values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                resultUri= SearchHistory.buildUri(values.getAsString("search"));
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown Uri:" + uri);
            }
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A Uri equal to BASE_CONTENT_URI skips deletion and returns 1.
        int result = 1;
        if (!BASE_CONTENT_URI.equals(uri)) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Any other URI that matches no pattern throws inside buildBaseBuilder.
            final int match = URI_MATCHER.match(uri);
            SelectionBuilder builder = buildBaseBuilder(uri, match);
            result = builder.where(selection, selectionArgs).delete(db);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        // Uses the single-table builder, so an update never touches the joined tables. An
        // unmatched URI, BASE_CONTENT_URI included, throws.
        SelectionBuilder builder = buildBaseBuilder(uri, match);
        return builder.where(selection, selectionArgs).update(db, values);
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each operation's apply calls back into this provider's insert, update or delete. Those
        // methods get the writable database from the same helper, so their writes join this
        // transaction.
        db.beginTransaction();
        try {
            final int size = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                // results is passed along so an operation can use the outcome of an earlier one by
                // its index.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // If any operation throws, this line is not reached and endTransaction in the finally
            // block rolls back every write in the batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Read-side builder. COUNTRIES_ITEM and CONTINENTS_ITEM have no case here, so they reach the
     * default branch and throw when queried.
     */
    private SelectionBuilder buildQueryBuilder(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case CITY_MAPS: {
                // The LEFT JOINs keep a city map whose country or continent row is missing, with
                // null columns for the missing side.
                builder.table("city_map LEFT JOIN country ON city_map_country_id = country_object_id LEFT JOIN continent ON country_continent_id = continent_object_id");
                break;
            }
            case CITY_MAPS_ITEM: {
                String itemId = uri.getPathSegments().get(1);
                builder.table("city_map LEFT JOIN country ON city_map_country_id = country_object_id LEFT JOIN continent ON country_continent_id = continent_object_id")
                        .where("city_map_object_id=?", itemId);
                break;
            }
            case COUNTRIES: {
                // A comma join with this where clause acts as an inner join, so a country whose
                // continent row is missing is left out.
                builder.table("country,continent")
                        .where("country_continent_id=continent_object_id");
                break;
            }
            case CONTINENTS: {
                builder.table("continent");
                break;
            }
            case SEARCH_HISTORY:{
                builder.table("search_history_data");
                break;
            }
            case SEARCH_HISTORY_ITEM:{
                String itemId = uri.getPathSegments().get(1);
                builder.table("search_history_data")
                        .where("search=?", itemId);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown Uri:" + uri);
            }
        }
        return builder;
    }

    /**
     * Write-side builder for update and delete. It names one table only, since SQLite cannot
     * update or delete through a join, and it handles every directory and item code.
     */
    private SelectionBuilder buildBaseBuilder(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case CITY_MAPS: {
                builder.table("city_map");
                break;
            }
            case CITY_MAPS_ITEM: {
                String itemId = uri.getPathSegments().get(1);
                builder.table("city_map")
                        .where("city_map_object_id=?", itemId);
                break;
            }
            case COUNTRIES: {
                builder.table("country");
                break;
            }
            case COUNTRIES_ITEM: {
                String itemId = uri.getPathSegments().get(1);
                builder.table("country")
                        .where("country_object_id=?", itemId);
                break;
            }
            case CONTINENTS: {
                builder.table("continent");
                break;
            }
            case CONTINENTS_ITEM: {
                String itemId = uri.getPathSegments().get(1);
                builder.table("continent")
                        .where("continent_object_id=?", itemId);
                break;
            }
            case SEARCH_HISTORY:{
                builder.table("search_history_data");
                break;
            }
            case SEARCH_HISTORY_ITEM:{
                String itemId = uri.getPathSegments().get(1);
                builder.table("search_history_data")
                        .where("search=?", itemId);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown Uri:" + uri);
            }
        }
        return builder;
    }
}
