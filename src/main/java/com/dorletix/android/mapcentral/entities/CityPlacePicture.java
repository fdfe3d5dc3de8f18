/*
 * Holds one picture of a place, its id and image file name, built from a cursor row or a Parcel.
 * CityPlace parcels its images list through this class.
 */
package com.dorletix.android.mapcentral.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class of city image.
 */
public class CityPlacePicture implements Parcelable {
    public static final String TABLE = "city_picture";
    public static final String[] SQL_COLUMNS = new String[]{
            Columns.ID,
            Columns.FILE_NAME
    };
    public static final Creator<CityPlacePicture> CREATOR = new Creator<CityPlacePicture>() {
        @Override
        public CityPlacePicture createFromParcel(Parcel parcel) {
            return new CityPlacePicture(parcel);
        }

        @Override
        public CityPlacePicture[] newArray(int i) {
            return new CityPlacePicture[i];
        }
    };
    public String id;
    public String fileName;

    /**
     * Columns are read by name, so the cursor must include both id and file_name.
     */
    public CityPlacePicture(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(Columns.ID));
        fileName = cursor.getString(cursor.getColumnIndex(Columns.FILE_NAME));
    }

    @Override
    public String toString() {
        return "CityPicture{" +
                "id='" + id + '\'' +
                ", fileName='" + fileName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * id is written before fileName; the Parcel constructor must read them in that order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(fileName);
    }

    protected CityPlacePicture(Parcel parcel) {
        id = parcel.readString();
        fileName = parcel.readString();
    }

    public interface Columns {
        String ID = "id";
        String FILE_NAME = "file_name";
    }
}
