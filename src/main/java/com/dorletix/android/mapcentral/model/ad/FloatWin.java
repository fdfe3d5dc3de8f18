/*
 * Holds the floating-window settings icon_url, h5_url and can_show as strings, so they can pass
 * between components inside a Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order. canShow turns the string flag into a boolean.
 */
package com.dorletix.android.mapcentral.model.ad;

import android.os.Parcel;
import android.os.Parcelable;

public class FloatWin implements Parcelable {
    private String icon_url;

    private String h5_url;

    /**
     * Kept as a string, not a boolean; canShow is the only place it is read as a yes/no value.
     */
    private String can_show;

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getH5_url() {
        return h5_url;
    }

    public void setH5_url(String h5_url) {
        this.h5_url = h5_url;
    }

    public String getCan_show() {
        return can_show;
    }

    public void setCan_show(String can_show) {
        this.can_show = can_show;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data has no field names, so this order must match the reads in FloatWin(Parcel).
        dest.writeString(this.icon_url);
        dest.writeString(this.h5_url);
        dest.writeString(this.can_show);
    }

    public FloatWin() {
    }

    protected FloatWin(Parcel in) {
        this.icon_url = in.readString();
        this.h5_url = in.readString();
        this.can_show = in.readString();
    }

    public static final Parcelable.Creator<FloatWin> CREATOR = new Parcelable.Creator<FloatWin>() {
        @Override
        public FloatWin createFromParcel(Parcel source) {
            return new FloatWin(source);
        }

        @Override
        public FloatWin[] newArray(int size) {
            return new FloatWin[size];
        }
    };

    /**
     * 判断是否能显示悬浮窗
     *
     * @return can_show=1 return true
     * can_show=0 return false
     */
    public boolean canShow() {
        // Only the exact string "1" counts as true. A null flag, "0", " 1" or "true" all give
        // false.
        if ("1".equals(can_show)) {
            return true;
        }
        return false;
    }
}
