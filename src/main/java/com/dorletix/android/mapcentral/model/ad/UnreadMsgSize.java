/*
 * Holds three unread-message counts (system, personal, traveling) that can be passed through a
 * Parcel. The counts are written as three ints and read back in the same order, so adding a field
 * means changing both writeToParcel and UnreadMsgSize(Parcel).
 */
package com.dorletix.android.mapcentral.model.ad;

import android.os.Parcel;
import android.os.Parcelable;

public class UnreadMsgSize implements Parcelable {
    private int system;

    private int personal;

    private int traveling;

    public int getSystem() {
        return system;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    public int getPersonal() {
        return personal;
    }

    public void setPersonal(int personal) {
        this.personal = personal;
    }

    public int getTraveling() {
        return traveling;
    }

    public void setTraveling(int traveling) {
        this.traveling = traveling;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order system, personal, traveling must match the three readInt calls in the
        // constructor.
        dest.writeInt(this.system);
        dest.writeInt(this.personal);
        dest.writeInt(this.traveling);
    }

    public UnreadMsgSize() {
    }

    /**
     * A new instance keeps 0 in each count until a setter or this constructor sets it.
     */
    protected UnreadMsgSize(Parcel in) {
        this.system = in.readInt();
        this.personal = in.readInt();
        this.traveling = in.readInt();
    }

    public static final Parcelable.Creator<UnreadMsgSize> CREATOR = new Parcelable.Creator<UnreadMsgSize>() {
        @Override
        public UnreadMsgSize createFromParcel(Parcel source) {
            return new UnreadMsgSize(source);
        }

        @Override
        public UnreadMsgSize[] newArray(int size) {
            return new UnreadMsgSize[size];
        }
    };
}
