/*
 * Describes one promotion entry: a download URL, a schema string, a web flag, two ids (pid, did),
 * an image and an int type. The entry can be parcelled between Android components. writeToParcel
 * and PromMode(Parcel) must list the seven fields in the same order and with the same types, or
 * every later field reads the wrong bytes.
 */
package com.dorletix.android.mapcentral.model.ad;

import android.os.Parcel;
import android.os.Parcelable;

public class PromMode implements Parcelable {
    private String downUrl;

    private String schema;

    private boolean isWeb;

    private int pid;

    private int did;

    private String img;

    private int type;

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * The getter is named isIsWeb because of the field name; rename both together if needed.
     */
    public boolean isIsWeb() {
        return isWeb;
    }

    public void setIsWeb(boolean isWeb) {
        this.isWeb = isWeb;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.downUrl);
        dest.writeString(this.schema);
        // Parcel has no boolean write here, so the flag is stored as one byte: 1 for true, 0 for
        // false.
        dest.writeByte(isWeb ? (byte) 1 : (byte) 0);
        dest.writeInt(this.pid);
        dest.writeInt(this.did);
        dest.writeString(this.img);
        dest.writeInt(this.type);
    }

    public PromMode() {
    }

    protected PromMode(Parcel in) {
        this.downUrl = in.readString();
        this.schema = in.readString();
        // Any nonzero byte reads back as true, which matches the 1 written above.
        this.isWeb = in.readByte() != 0;
        this.pid = in.readInt();
        this.did = in.readInt();
        this.img = in.readString();
        this.type = in.readInt();
    }

    /**
     * Android finds this creator by the field name CREATOR when it rebuilds a PromMode from a
     * Parcel, so the name and static modifier must stay.
     */
    public static final Parcelable.Creator<PromMode> CREATOR = new Parcelable.Creator<PromMode>() {
        @Override
        public PromMode createFromParcel(Parcel source) {
            return new PromMode(source);
        }

        @Override
        public PromMode[] newArray(int size) {
            return new PromMode[size];
        }
    };
}
