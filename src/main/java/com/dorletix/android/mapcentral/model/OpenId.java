/*
 * Wraps the single open_id value of a JSON response, mapped by Gson, and parcels it as one string
 * so it can pass between Android components.
 */
package com.dorletix.android.mapcentral.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class OpenId implements Parcelable {
    @SerializedName("open_id")
    public String openId;
    public OpenId() {}

    @Override public String toString() {
        return "openId='" + openId + '\'';
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.openId);
    }

    /**
     * Reads the one string that writeToParcel wrote.
     */
    protected OpenId(Parcel in) {
        this.openId = in.readString();
    }

    public static final Creator<OpenId> CREATOR = new Creator<OpenId>() {
        @Override public OpenId createFromParcel(Parcel source) {
            return new OpenId(source);
        }

        @Override public OpenId[] newArray(int size) {
            return new OpenId[size];
        }
    };
}
