/*
 * Holds the splash entries, each a schema string and an image URL, and carries them through a
 * Parcel as one list. The outer class writes the list with writeList, and reading it back calls
 * the nested SplashEntity creator once per element. Each entry parcels its two strings in a fixed
 * order.
 */
package com.dorletix.android.mapcentral.model.ad;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SplashModel implements Parcelable {

    private List<SplashEntity> splash;

    public List<SplashEntity> getSplash() {
        return splash;
    }

    public void setSplash(List<SplashEntity> splash) {
        this.splash = splash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores the size and then each element with its class, so every element must be
        // Parcelable or of another type Parcel supports. A null list is stored as size -1.
        dest.writeList(this.splash);
    }

    public SplashModel() {
    }

    protected SplashModel(Parcel in) {
        // readList adds into the list it is given, so a new list is created first. After a null
        // list was written, the size is -1 and nothing is added, so the result is an empty list
        // instead of null.
        this.splash = new ArrayList<SplashEntity>();
        // The element class loader lets Parcel find SplashEntity's CREATOR while it rebuilds each
        // element.
        in.readList(this.splash, SplashEntity.class.getClassLoader());
    }

    public static final Creator<SplashModel> CREATOR = new Creator<SplashModel>() {
        @Override
        public SplashModel createFromParcel(Parcel source) {
            return new SplashModel(source);
        }

        @Override
        public SplashModel[] newArray(int size) {
            return new SplashModel[size];
        }
    };

    /**
     * One splash item. It parcels schema and then imgUrl, and SplashEntity(Parcel) reads them back
     * in that order.
     */
    public static class SplashEntity implements Parcelable {
        private String schema;
        private String imgUrl;

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.schema);
            dest.writeString(this.imgUrl);
        }

        public SplashEntity() {
        }

        protected SplashEntity(Parcel in) {
            this.schema = in.readString();
            this.imgUrl = in.readString();
        }

        public static final Creator<SplashEntity> CREATOR = new Creator<SplashEntity>() {
            @Override
            public SplashEntity createFromParcel(Parcel source) {
                return new SplashEntity(source);
            }

            @Override
            public SplashEntity[] newArray(int size) {
                return new SplashEntity[size];
            }
        };
    }
}
