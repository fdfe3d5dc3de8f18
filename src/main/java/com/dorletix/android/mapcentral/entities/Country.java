/*
 * Represents a country record with an optional nested Continent, built from a cloud AVObject, a
 * database cursor or a Parcel. It also holds the table definition, column names and content URIs
 * used to store it locally. The country table keys rows by cloud object id with
 * replace-on-conflict and stores only the continent's id. The cursor constructor, however, expects
 * the continent's own columns to appear in the same cursor. Parceling nests the continent through
 * Continent's own Parcelable implementation.
 */
package com.dorletix.android.mapcentral.entities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.db.DatabaseProvider;

public class Country implements Parcelable {

    public static final String TABLE = "country";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sjb.country";
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.sjb.country";
    public static final Uri CONTENT_URI = DatabaseProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath("countries").build();
    /**
     * country_continent_id is NOT NULL, so each stored country must reference a continent id. As
     * in Continent, reinserting an existing country_object_id replaces that row.
     */
    public static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS "
                    + TABLE
                    + " ("
                    + " country_object_id TEXT PRIMARY KEY,"
                    + " country_name_cn TEXT NOT NULL,"
                    + " country_name_en TEXT,"
                    + " country_continent_id TEXT NOT NULL,"
                    + " UNIQUE ("
                    + Columns.ID
                    + ") ON CONFLICT REPLACE"
                    + ")";

    public static Uri buildCountryUri(@NonNull String id) {
        return CONTENT_URI.buildUpon().appendPath(id).build();
    }

    private String objectId;
    private String nameCn;
    private String nameEn;
    private Continent continent;

    /**
     * The "continent" field is read as a pointer object. When it is absent, the continent field
     * stays null instead of holding an empty Continent.
     */
    public Country(AVObject data) {
        objectId = data.getObjectId();
        nameCn = data.getString("nameCn");
        nameEn = data.getString("nameEn");
        AVObject continentAV = data.getAVObject("continent");
        if (continentAV != null) {
            continent = new Continent(continentAV);
        }
    }

    /**
     * Reads the country columns by name, then passes the same cursor row to the Continent
     * constructor, which looks up the continent_* columns. The cursor therefore has to include
     * both tables' columns, for example from a join on country_continent_id. The stored CONTINENT
     * column itself is not read here.
     */
    Country(Cursor cursor) {
        objectId = cursor.getString(cursor.getColumnIndex(Columns.ID));
        nameCn = cursor.getString(cursor.getColumnIndex(Columns.NAME_CN));
        nameEn = cursor.getString(cursor.getColumnIndex(Columns.NAME_EN));
        continent = new Continent(cursor);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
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

    public Continent getContinent() {
        return continent;
    }

    public void setContinent(Continent continent) {
        this.continent = continent;
    }

    public interface Columns {
        String ID = "country_object_id";
        String NAME_CN = "country_name_cn";
        String NAME_EN = "country_name_en";
        String CONTINENT = "country_continent_id";
    }

    @Override
    public String toString() {
        return "Country{" +
                "objectId='" + objectId + '\'' +
                ", nameCn='" + nameCn + '\'' +
                ", nameEn='" + nameEn + '\'' +
                ", continent=" + continent +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The continent is written with writeParcelable, which also handles a null continent, and is
     * read back with Continent's class loader. The order of the four writes must match the order
     * of the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.objectId);
        dest.writeString(this.nameCn);
        dest.writeString(this.nameEn);
        dest.writeParcelable(this.continent, flags);
    }

    protected Country(Parcel in) {
        this.objectId = in.readString();
        this.nameCn = in.readString();
        this.nameEn = in.readString();
        this.continent = in.readParcelable(Continent.class.getClassLoader());
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
