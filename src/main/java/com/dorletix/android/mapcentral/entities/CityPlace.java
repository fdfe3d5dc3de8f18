/*
 * Models one place marker read from a city's POI database row, with its pictures carried along
 * when passed as a Parcelable. The free-form info column holds JSON text that is parsed once and
 * cached. Category values are bit flags, so one int can express a set of place types.
 */
package com.dorletix.android.mapcentral.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Model class for map marker data
 */
public class CityPlace implements Parcelable {
    public static final String TABLE = "city_place";
    /**
     * The projection the Cursor constructor reads by name; each listed column must be present.
     */
    public static final String[] SQL_COLUMNS = new String[]{
            Columns.ID,
            Columns.NAME_CN,
            Columns.NAME_EN,
            Columns.CATEGORY,
            Columns.LONGITUDE,
            Columns.LATITUDE,
            Columns.SHORT_DESC,
            Columns.INFO
    };
    public static final Creator<CityPlace> CREATOR = new Creator<CityPlace>() {
        @Override
        public CityPlace createFromParcel(Parcel parcel) {
            return new CityPlace(parcel);
        }

        @Override
        public CityPlace[] newArray(int i) {
            return new CityPlace[i];
        }
    };
    public String id;
    public String nameCn;
    public String nameEn;
    public int category;
    public double longitude;
    public double latitude;
    public String shortDesc;
    public String info;
    /**
     * Not filled from a cursor; only the Parcel constructor sets it, always to a non-null list.
     */
    public List<CityPlacePicture> images;
    /**
     * Parsed form of info; it is not parcelled and is rebuilt lazily on first use.
     */
    private JSONObject infoObject;

    /**
     * Reads the row by column name and parses info right away, so a bad JSON string is found here
     * and logged.
     */
    public CityPlace(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(Columns.ID));
        nameCn = cursor.getString(cursor.getColumnIndex(Columns.NAME_CN));
        nameEn = cursor.getString(cursor.getColumnIndex(Columns.NAME_EN));
        latitude = cursor.getDouble(cursor.getColumnIndex(Columns.LATITUDE));
        longitude = cursor.getDouble(cursor.getColumnIndex(Columns.LONGITUDE));
        category = cursor.getInt(cursor.getColumnIndex(Columns.CATEGORY));
        shortDesc = cursor.getString(cursor.getColumnIndex(Columns.SHORT_DESC));
        info = cursor.getString(cursor.getColumnIndex(Columns.INFO));

        getInfoObject();
    }

    @Override
    public String toString() {
        return "MapMarker{" +
                "nameCn='" + nameCn + '\'' +
                ", nameEn='" + nameEn + '\'' +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", info='" + info + '\'' +
                '}';
    }

    /**
     * Returns the cached object if present. Empty info gives null without parsing. If parsing
     * fails, null is returned and the parse is tried again on the next call, since nothing is
     * cached.
     */
    public JSONObject getInfoObject() {
        if (infoObject != null || TextUtils.isEmpty(info)) {
            return infoObject;
        }

        try {
            infoObject = new JSONObject(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoObject;
    }

    /**
     * True when info is blank, unparseable, or an object with no keys such as "{}".
     */
    public boolean isInfoEmpty() {
        return TextUtils.isEmpty(info) || getInfoObject() == null || infoObject.length() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(nameCn);
        parcel.writeString(nameEn);
        parcel.writeInt(category);
        parcel.writeDouble(longitude);
        parcel.writeDouble(latitude);
        parcel.writeString(shortDesc);
        parcel.writeString(info);
        // The images list travels in the Parcel; the reader restores it with CityPlacePicture's
        // class loader.
        parcel.writeList(images);
    }

    /**
     * Read order must mirror writeToParcel; images is created first so readList has a list to
     * fill.
     */
    protected CityPlace(Parcel parcel) {
        id = parcel.readString();
        nameCn = parcel.readString();
        nameEn = parcel.readString();
        category = parcel.readInt();
        longitude = parcel.readDouble();
        latitude = parcel.readDouble();
        shortDesc = parcel.readString();
        info = parcel.readString();
        images = new ArrayList<>();
        parcel.readList(images, CityPlacePicture.class.getClassLoader());
    }

    public interface Columns {
        String ID = "id";
        String NAME_CN = "zh_name";
        String NAME_EN = "en_name";
        String CATEGORY = "category";
        String LONGITUDE = "longitude";
        String LATITUDE = "latitude";
        String SHORT_DESC = "short_desc";
        String INFO = "info";
    }

    /**
     * Bit flags that combine with | and are tested with &; e.g. FOOD | SHOPPING = 6, and ALL = 63
     * is all six flags 1+2+4+8+16+32.
     */
    public interface Category {
        int ALL = 63;
        int NULL = 0;
        int SCENERY = 1;
        int FOOD = 2;
        int SHOPPING = 4;
        int ENTERTAIN = 8;
        int ACCOMMODATION = 16;
        int USER_FAVOURITE = 32;
    }
}
