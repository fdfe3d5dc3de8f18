/*
 * Holds a region's id, title, name and file and passes them between components as a Parcelable.
 * The file is written with writeSerializable, since File implements Serializable, and is cast back
 * on reading. The Parcel constructor reads the four values in the same order writeToParcel writes
 * them, so any new field must be added to both at the same position.
 */
package com.dorletix.android.mapcentral.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class Region implements Parcelable {
    public int id;
    public String title;
    public String name;
    public File file;

    public Region(int id, String title, String name, File file) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.file = file;
    }

    @Override
    public String toString() {
        return "Region{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", name='" + name + '\'' +
                ", file=" + file +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.name);
        dest.writeSerializable(this.file);
    }

    protected Region(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.name = in.readString();
        this.file = (File) in.readSerializable();
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel source) {
            return new Region(source);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
