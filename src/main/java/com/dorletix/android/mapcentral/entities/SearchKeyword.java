/*
 * Holds one search keyword read from a LeanCloud AVObject's "keyword", "hitTimes" and "usable"
 * fields, and can move between Android components as a Parcelable.
 */
package com.dorletix.android.mapcentral.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVObject;

/**
 * a keyword entity from leans cloud
 */

public class SearchKeyword implements Parcelable {
    public String objectId;
    public String keyword;
    public long hitTimes;
    public boolean usable;

    public SearchKeyword(AVObject object) {
        this.objectId = object.getObjectId();
        this.keyword = object.getString("keyword");
        this.hitTimes = object.getLong("hitTimes");
        this.usable = object.getBoolean("usable");
    }

    @Override
    public String toString() {
        return "SearchKeyword{" +
                "objectId='" + objectId + '\'' +
                ", keyword='" + keyword + '\'' +
                ", hitTimes=" + hitTimes +
                ", usable=" + usable +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; the boolean goes as one byte, 1
     * for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.objectId);
        dest.writeString(this.keyword);
        dest.writeLong(this.hitTimes);
        dest.writeByte(this.usable ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads back in writeToParcel's order; any nonzero byte counts as true.
     */
    protected SearchKeyword(Parcel in) {
        this.objectId = in.readString();
        this.keyword = in.readString();
        this.hitTimes = in.readLong();
        this.usable = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel by delegating to the protected constructor.
     */
    public static final Creator<SearchKeyword> CREATOR = new Creator<SearchKeyword>() {
        @Override
        public SearchKeyword createFromParcel(Parcel source) {
            return new SearchKeyword(source);
        }

        @Override
        public SearchKeyword[] newArray(int size) {
            return new SearchKeyword[size];
        }
    };
}
