/*
 * Keeps the search history as rows of a content provider table, each holding the searched text and
 * its creation time as a formatted string. Static helpers build insert values, read one entry
 * through a per-text URI, or stream the newest ten entries as a list that sqlbrite emits again
 * when the URI's content changes. Instance methods save, refresh or delete the entry that a cursor
 * row was read into. Every read and write of CREATED_DATE goes through the one shared formatter,
 * under its lock.
 */
package com.dorletix.android.mapcentral.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.dorletix.android.mapcentral.db.DatabaseProvider;
import com.squareup.sqlbrite.BriteContentResolver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.functions.Func1;

/**
 * 搜索历史
 *
 */
public class SearchHistory {
    /**
     * Column names shared by SQL_CREATE, SQL_COLUMNS, the cursor reads and the ContentValues keys;
     * the text column is named "search" in the database.
     */
    public interface Columns {
        String ID = "id";
        String CREATED_DATE = "created_date";
        String TEXT = "search";
    }

    /**
     * This one pattern both writes and parses CREATED_DATE. Changing it leaves rows written
     * earlier unparseable, so their createAt stays null. Not thread-safe, so every use locks it.
     */
    private static final SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sjb.search_history";
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.sjb.history";
    public static final String TABLE = "search_history_data";
    public static final String[] SQL_COLUMNS = {
        Columns.ID, Columns.TEXT,
        Columns.CREATED_DATE
    };
    /**
     * The UNIQUE clause with ON CONFLICT REPLACE makes a second row with the same text delete the
     * older one instead of failing, so each searched text appears at most once.
     */
    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
        + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," // 主鍵
        + Columns.TEXT + " TEXT," //文本
        + Columns.CREATED_DATE + " DATETIME NOT NULL,"
        + "UNIQUE (" + Columns.TEXT + ") ON CONFLICT REPLACE"
        + ")";

    public static final Uri CONTENT_URI = DatabaseProvider.BASE_CONTENT_URI.buildUpon().appendPath
        ("search_histories").build();

    /**
     * appendPath encodes the text as one path segment, so a text containing '/' or spaces still
     * forms a single segment under CONTENT_URI.
     */
    public static Uri buildUri(@NonNull String text) {
        return CONTENT_URI.buildUpon().appendPath(text).build();
    }

    public String text;

    public Date createAt;

    public int id;

    public SearchHistory(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(Columns.ID));
        text = cursor.getString(cursor.getColumnIndex(Columns.TEXT));
        // If parsing fails, createAt stays null. update() sets a fresh date before saving;
        // getContentValues() stores the current time for a null date.
        String dateTxt = cursor.getString(cursor.getColumnIndex(Columns.CREATED_DATE));
        try {
            synchronized (dateFormat) {
                createAt = dateFormat.parse(dateTxt);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override public String toString() {
        return "SearchHistory{" +
            "text='" + text + '\'' +
            ", id=" + id +
            ", createAt=" + createAt +
            '}';
    }

    /**
     * Unlike createHistory, this carries the entry's own id; a null createAt is written as the
     * current time.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.TEXT, text);
        synchronized (dateFormat) {
            cv.put(Columns.CREATED_DATE, dateFormat.format(createAt != null ? createAt
                : Calendar.getInstance().getTime()));
        }
        cv.put(Columns.ID, id);
        return cv;
    }

    /**
     * Values for a brand-new entry: no ID is put, so the AUTOINCREMENT key is left to the
     * database, and the date is the moment of the call.
     */
    public static ContentValues createHistory(String text) {
        ContentValues cv = new ContentValues();
        cv.put(Columns.TEXT, text);
        synchronized (dateFormat) {
            cv.put(Columns.CREATED_DATE, dateFormat.format(Calendar.getInstance().getTime()));
        }
        return cv;
    }

    public static Observable<List<SearchHistory>> query(@NonNull BriteContentResolver resolver,
        String selection, String[] selectionArgs) {
        // The limit rides inside the sort-order string, so at most the ten newest rows come back.
        // created_date is compared as formatted text, which follows time order when the stored
        // rows share one zone offset. The final true also asks for notifications on URIs below
        // CONTENT_URI, such as a per-text URI.
        return resolver.createQuery(CONTENT_URI, SQL_COLUMNS, selection, selectionArgs,
            Columns.CREATED_DATE + " desc limit 10", true)
            .mapToList(new Func1<Cursor, SearchHistory>() {
                @Override public SearchHistory call(Cursor cursor) {
                    return toHistory(cursor);
                }

                public SearchHistory toHistory(Cursor cursor) {
                    return new SearchHistory(cursor);
                }
            });
    }

    /**
     * Returns the first row found under the per-text URI, or null when the cursor is null or
     * empty; a non-null cursor is closed whether or not it had a row.
     */
    public static SearchHistory query(@NonNull ContentResolver resolver, String word) {
        SearchHistory history = null;
        Cursor cursor = resolver.query(buildUri(word), SQL_COLUMNS, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                history = new SearchHistory(cursor);
            }
            cursor.close();
        }
        return history;
    }

    public static Uri save(@NonNull ContentResolver resolver, @NonNull String word) {
        return resolver.insert(CONTENT_URI, createHistory(word));
    }

    /**
     * Matches the row by the id read from the cursor, passed as a selection argument, and returns
     * the provider's count of deleted rows.
     */
    public int delete(@NonNull ContentResolver resolver) {
        return resolver.delete(CONTENT_URI, Columns.ID + "=?",
            new String[] { String.valueOf(id) });
    }

    /**
     * insert new history
     *
     * @param resolver Content Resolver
     * @return new Search History Uri
     */
    public Uri save(@NonNull ContentResolver resolver) {
        return resolver.insert(CONTENT_URI, getContentValues());
    }

    /**
     * update created time
     *
     * @param resolver Content Resolver
     * @return Search History Uri
     */
    public Uri update(@NonNull ContentResolver resolver) {
        // The time is set first because save() reads createAt through getContentValues(); the
        // entry then sorts as the newest in the ten-entry query.
        createAt = Calendar.getInstance().getTime();
        return save(resolver);
    }
}
