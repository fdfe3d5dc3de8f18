/*
 * Accumulates a table name and an AND-joined WHERE clause with its positional arguments, then runs
 * query, update or delete on a given SQLiteDatabase. Call table() and any where() calls before a
 * run method; getTable throws if no table was set. Example: where("a = ?", "1") followed by
 * where("b = ?", "2") yields (a = ?) AND (b = ?) with the arguments ["1", "2"].
 */
package com.dorletix.android.mapcentral.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the table and WHERE clause of one provider call. Each where() adds a clause joined with
 * AND; its values stay "?" arguments, never text in the SQL.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * An empty selection adds nothing, and then it must come without arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Each clause is parenthesised, so an OR inside one clause cannot bind across the AND that
        // joins it to the others.
        this.selection.append("(").append(selection).append(")");
        // A null varargs array, as passed by where(s, (String[]) null), adds no arguments.
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    /**
     * GROUP BY and HAVING are always passed as null.
     */
    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy, String limit) {
        return db.query(distinct, getTable(), columns, getSelection(), getSelectionArgs(), null, null,
                orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(getTable(), values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(getTable(), getSelection(), getSelectionArgs());
    }

    private String getTable() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
        return table;
    }

    private String getSelection() {
        // Returns null rather than an empty string, so the statement gets no WHERE and matches
        // every row.
        return selection.length() == 0 ? null : selection.toString();
    }

    private String[] getSelectionArgs() {
        // Gives an empty array when no where() call added arguments.
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }
}
