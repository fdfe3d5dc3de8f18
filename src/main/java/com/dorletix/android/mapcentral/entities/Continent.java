/*
 * Represents a continent record that can be built from a cloud AVObject, a local database cursor
 * or a Parcel. It also carries the SQL table definition, column names and content URIs used to
 * store and address it locally. Rows are keyed by the cloud object id, so writing the same id
 * again replaces the existing row. The cursor constructor reads by column name, which lets other
 * entities build a Continent from a joined cursor.
 */
package com.dorletix.android.mapcentral.entities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.db.DatabaseProvider;

public class Continent implements Parcelable {

    public static final String TABLE = "continent";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sjb.continent";

    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.sjb.continent";

    /**
     * Appends the segment "continents" to the provider's base URI; buildContinentUri adds one more
     * segment to address a single row.
     */
    public static final Uri CONTENT_URI = DatabaseProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath("continents").build();

    /**
     * The id column is both PRIMARY KEY and UNIQUE with ON CONFLICT REPLACE, so an insert with an
     * existing id replaces the old row instead of failing. continent_name_cn is NOT NULL, while
     * continent_name_en may be null.
     */
    public static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS "
                    + TABLE
                    + " ("
                    + " continent_object_id TEXT PRIMARY KEY,"
                    + " continent_name_cn TEXT NOT NULL,"
                    + " continent_name_en TEXT,"
                    + " UNIQUE ("
                    + Columns.ID
                    + ") ON CONFLICT REPLACE"
                    + ")";

    /**
     * Example: id "abc" gives CONTENT_URI with a trailing "/abc" segment.
     */
    public static Uri buildContinentUri(@NonNull String id) {
        return CONTENT_URI.buildUpon().appendPath(id).build();
    }

    private String objectId;
    private String nameCn;
    private String nameEn;

    /**
     * Copies the cloud object's id and its "nameCn" and "nameEn" fields.
     */
    public Continent(AVObject data) {
        objectId = data.getObjectId();
        nameCn = data.getString("nameCn");
        nameEn = data.getString("nameEn");
    }

    /**
     * Looks each column up by name rather than by position, so the cursor may hold other columns
     * too, as when Country builds its continent from the same row. All three Columns names must be
     * present in the cursor.
     */
    Continent(Cursor cursor) {
        objectId = cursor.getString(cursor.getColumnIndex(Columns.ID));
        nameCn = cursor.getString(cursor.getColumnIndex(Columns.NAME_CN));
        nameEn = cursor.getString(cursor.getColumnIndex(Columns.NAME_EN));
    }

    public String getNameCn() {
        return nameCn;
    }

    public void setNameCn(String nameCn) {
        this.nameCn = nameCn;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public interface Columns {
        String ID = "continent_object_id";
        String NAME_CN = "continent_name_cn";
        String NAME_EN = "continent_name_en";
    }

    @Override
    public String toString() {
        return "Continent{" +
                "objectId='" + objectId + '\'' +
                ", nameCn='" + nameCn + '\'' +
                ", nameEn='" + nameEn + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.objectId);
        dest.writeString(this.nameCn);
        dest.writeString(this.nameEn);
    }

    protected Continent(Parcel in) {
        this.objectId = in.readString();
        this.nameCn = in.readString();
        this.nameEn = in.readString();
    }

    public static final Parcelable.Creator<Continent> CREATOR = new Parcelable.Creator<Continent>() {
        @Override
        public Continent createFromParcel(Parcel source) {
            return new Continent(source);
        }

        @Override
        public Continent[] newArray(int size) {
            return new Continent[size];
        }
    };
}
