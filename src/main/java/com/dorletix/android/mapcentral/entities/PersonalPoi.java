/*
 * Represents a user's own point of interest on a city map. It handles storage in a local SQLite
 * table, conversion to and from the cloud "PersonalPOIs" object, and passing through Parcels. Rows
 * are saved with replace-on-conflict: an instance whose id is set overwrites its row, while one
 * with id -1 gets a new autoincrement id that save reads back. Deletion is normally soft, because
 * markDelete sets the deleted flag and the per-map query skips flagged rows. Modification times
 * are stored as text through one shared date format, and each database method closes the helper's
 * database before returning.
 */
package com.dorletix.android.mapcentral.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.db.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PersonalPoi implements Parcelable {
    private static final String TAG = "PersonalPoi";
    /**
     * Used both to write personal_poi_modified_at and to parse it back. The trailing Z appends a
     * numeric zone offset such as +0800, so a stored time parses back to the same instant.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ",
            Locale.getDefault());
    public static final String TABLE = "personal_poi";

    /**
     * personal_poi_id is an AUTOINCREMENT primary key, so it equals SQLite's rowid, which save
     * relies on to find a freshly inserted row. Times are kept as formatted text and the deleted
     * flag as 0 or 1.
     */
    public static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS "
                    + TABLE
                    + " ("
                    + " personal_poi_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " personal_poi_name TEXT NOT NULL,"
                    + " personal_poi_note TEXT,"
                    + " personal_poi_latitude REAL,"
                    + " personal_poi_longitude REAL,"
                    + " personal_poi_city_map_object_id TEXT,"
                    + " personal_poi_modified_at DATETIME NOT NULL,"
                    + " personal_poi_deleted INTEGER,"
                    + "personal_poi_object_id TEXT"
                    + ")";

    /**
     * Column list passed to every query here; the cursor constructor needs each of these names to
     * be present.
     */
    public static final String[] SQL_COLUMNS = new String[]{
            Columns.ID, Columns.NAME, Columns.NOTE,
            Columns.LATITUDE, Columns.LONGITUDE,
            Columns.CITY_MAP_ID, Columns.OBJECT_ID,
            Columns.DELETED, Columns.MODIFIED_AT
    };

    public static final Parcelable.Creator<PersonalPoi> CREATOR = new Parcelable.Creator<PersonalPoi>() {
        @Override
        public PersonalPoi createFromParcel(Parcel source) {
            return new PersonalPoi(source);
        }

        @Override
        public PersonalPoi[] newArray(int size) {
            return new PersonalPoi[size];
        }
    };

    public interface Columns {
        String ID = "personal_poi_id";
        String NAME = "personal_poi_name";
        String NOTE = "personal_poi_note";
        String LATITUDE = "personal_poi_latitude";
        String LONGITUDE = "personal_poi_longitude";
        String CITY_MAP_ID = "personal_poi_city_map_object_id";
        String MODIFIED_AT = "personal_poi_modified_at";
        String DELETED = "personal_poi_deleted";
        String OBJECT_ID = "personal_poi_object_id";
    }

    /**
     * -1 marks an instance that has never been stored locally. getContentValues leaves the id out
     * in that case so SQLite assigns one.
     */
    public int id = -1;

    public String objectId;

    public String name;

    public String note;

    public double latitude;

    public double longitude;

    public String cityMapId;

    public Date modifiedAt;

    public boolean isDeleted = false;

    public PersonalPoi() {
    }

    /**
     * Converts the 0/1 deleted column to a boolean and parses the stored time text. If parsing
     * fails, the exception is printed and modifiedAt stays null.
     */
    public PersonalPoi(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(Columns.ID));
        objectId = cursor.getString(cursor.getColumnIndex(Columns.OBJECT_ID));
        name = cursor.getString(cursor.getColumnIndex(Columns.NAME));
        note = cursor.getString(cursor.getColumnIndex(Columns.NOTE));
        latitude = cursor.getDouble(cursor.getColumnIndex(Columns.LATITUDE));
        longitude = cursor.getDouble(cursor.getColumnIndex(Columns.LONGITUDE));
        cityMapId = cursor.getString(cursor.getColumnIndex(Columns.CITY_MAP_ID));
        isDeleted = cursor.getInt(cursor.getColumnIndex(Columns.DELETED)) == 1;
        try {
            modifiedAt = SDF.parse(cursor.getString(cursor.getColumnIndex(Columns.MODIFIED_AT)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; -1 for the time stands for a
     * null modifiedAt.
     */
    protected PersonalPoi(Parcel in) {
        this.id = in.readInt();
        this.isDeleted = in.readInt() == 1;
        this.objectId = in.readString();
        this.name = in.readString();
        this.note = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.cityMapId = in.readString();
        long tmpModifiedAt = in.readLong();
        this.modifiedAt = tmpModifiedAt == -1 ? null : new Date(tmpModifiedAt);
    }

    /**
     * The cloud coordinate is a string of the form "(lat,lng)". Brackets are stripped and the rest
     * is split on the comma, so "(1.5,2.25)" gives latitude 1.5 and longitude 2.25. cityMapId ends
     * up as the object id of the "cityMapId" pointer.
     */
    public PersonalPoi(AVObject data) {
        objectId = data.getObjectId();
        name = data.getString("name");
        note = data.getString("note");
        String coor = data.getString("coordination");
        coor = coor.replace("(", "").replace(")", "");
        String[] parts = coor.split(",");
        latitude = Double.parseDouble(parts[0]);
        longitude = Double.parseDouble(parts[1]);
        cityMapId = data.getString("cityMapId");
        cityMapId = data.getAVObject("cityMapId").getObjectId();
        modifiedAt = data.getDate("modifiedAt");
        isDeleted = data.getBoolean("isDeleted");
    }

    /**
     * Builds the cloud counterpart. An existing objectId is set so the cloud object carries the
     * same id, and the coordinate is written in the same "(lat,lng)" form the AVObject constructor
     * parses. The city map is stored as a pointer to a CityMaps object with that id.
     */
    public AVObject getAVObject() {
        AVObject cloudData = new AVObject("PersonalPOIs");
        if (!TextUtils.isEmpty(objectId)) {
            cloudData.setObjectId(objectId);
        }
        cloudData.put("name", name);
        cloudData.put("note", note);
        cloudData.put("coordination", String.format("(%1$s,%2$s)", latitude, longitude));
        cloudData.put("cityMapId", AVObject.createWithoutData("CityMaps", cityMapId));
        cloudData.put("modifiedAt", modifiedAt);
        cloudData.put("isDeleted", isDeleted);
        return cloudData;
    }

    @Override
    public String toString() {
        return "PersonalPoi{" +
                "id=" + id +
                ", objectId='" + objectId + '\'' +
                ", name='" + name + '\'' +
                ", note='" + note + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", cityMapId='" + cityMapId + '\'' +
                ", modifiedAt=" + modifiedAt +
                ", isDeleted=" + isDeleted +
                '}';
    }

    /**
     * Stamps the current time as the modification time before writing the row.
     */
    public PersonalPoi update() {
        modifiedAt = Calendar.getInstance().getTime();
        return save();
    }

    /**
     * Fills modifiedAt with the current time when it is null, so the NOT NULL time column always
     * gets a value; this also changes the instance itself. The id is included only when id >= 0,
     * which makes REPLACE overwrite that row. Otherwise SQLite chooses a new id.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (modifiedAt == null) {
            modifiedAt = Calendar.getInstance().getTime();
        }
        if (id >= 0) {
            values.put(Columns.ID, id);
        }
        values.put(Columns.NAME, name);
        values.put(Columns.NOTE, note);
        values.put(Columns.CITY_MAP_ID, cityMapId);
        values.put(Columns.LATITUDE, latitude);
        values.put(Columns.LONGITUDE, longitude);
        values.put(Columns.OBJECT_ID, objectId);
        values.put(Columns.MODIFIED_AT, SDF.format(modifiedAt));
        values.put(Columns.DELETED, isDeleted ? 1 : 0);
        return values;
    }

    public PersonalPoi save() {
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = getContentValues();
        try {
            // With REPLACE, a row that has the same personal_poi_id is removed and written again
            // instead of raising a constraint error.
            long rowId = database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // For a new row, reads it back by the returned rowid to learn the assigned id and the
            // stored time. Later saves then replace this row rather than insert another one.
            if (id == -1) {
                Cursor cursor = database.query(TABLE, SQL_COLUMNS, "rowid=?", new String[]{String.valueOf(rowId)}, null, null, null);
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(cursor.getColumnIndex(Columns.ID));
                    try {
                        modifiedAt = SDF.parse(cursor.getString(cursor.getColumnIndex(Columns.MODIFIED_AT)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        } finally {
            database.close();
        }
        return this;
    }

    /**
     * Soft delete: the row stays in the table with the deleted flag set and a fresh modification
     * time, and query(cityMapId) no longer returns it.
     */
    public void markDelete() {
        isDeleted = true;
        update();
    }

    private void delete() {
        delete("`" + PersonalPoi.Columns.ID + "`='" + id + "'", new String[]{});
    }

    public static List<PersonalPoi> query(String cityMapId) {
        // Returns only rows for this map whose deleted flag is 0; the map id is bound as an
        // argument rather than pasted into the SQL.
        return query("`" + Columns.CITY_MAP_ID + "`=? AND `" + Columns.DELETED + "`=0", new String [] {cityMapId});
    }

    /**
     * Builds a PersonalPoi from each row in cursor order; an empty result gives an empty list.
     */
    public static List<PersonalPoi> query(String selection, String[] args) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        List<PersonalPoi> rv;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, SQL_COLUMNS, selection, args, null, null, null);
            rv = new ArrayList<>();
            while (cursor.moveToNext()) {
                PersonalPoi poi = new PersonalPoi(cursor);
                rv.add(poi);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return rv;
    }

    /**
     * Writes all items in one transaction, so if an exception stops the loop, none of the rows are
     * stored. Each item's getContentValues may fill in its missing modifiedAt. Unlike save(), ids
     * assigned to new rows are not copied back to the items.
     */
    public static void save(List<PersonalPoi> list) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        int count = 0;
        try {
            db.beginTransaction();
            for (PersonalPoi localPoi : list) {
                ContentValues values = localPoi.getContentValues();
                long rowId = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                count += (int) rowId;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Hard delete of the rows matching the selection, unlike markDelete, which keeps them.
     */
    public static void delete(String selection, String[] args) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.delete(TABLE, selection, args);
        } finally {
            db.close();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.isDeleted ? 1 : 0);
        dest.writeString(this.objectId);
        dest.writeString(this.name);
        dest.writeString(this.note);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.cityMapId);
        // -1 encodes a null modifiedAt; the Parcel constructor turns it back into null.
        dest.writeLong(this.modifiedAt != null ? this.modifiedAt.getTime() : -1);
    }
}
