/*
 * Describes the signed-in user and keeps a copy in a private SharedPreferences file. save() writes
 * the whole object and getUserInfo() rebuilds it, treating a missing uid as no stored user; the
 * static save helpers update single keys, and clear() wipes the file. Every write uses apply(), so
 * the in-memory preferences change at once while the disk write happens later. The object is also
 * Parcelable and carries tripperUid, which the preference file never stores.
 */
package com.dorletix.android.mapcentral.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserInfo implements Parcelable {
    /**
     * Preference file name and keys; save() and getUserInfo() must use the same key for each
     * field, or a saved value reads back as its default.
     */
    private static final String USER_INFO_STORE_NAME = "ui_store_name";
    private static final String USER_INFO_UID = "ui_uid";
    private static final String USER_INFO_NICK = "ui_nick";
    private static final String USER_INFO_PIC = "ui_pic";
    private static final String USER_INFO_EMAIL = "ui_email";
    private static final String USER_INFO_MOBILE = "ui_mobile";
    private static final String USER_INFO_GENDER = "ui_gender";
    private static final String USER_INFO_TYPE = "ui_type";
    private static final String USER_INFO_SIGN = "ui_sign";
    private static final String USER_INFO_QUESTION_NUM = "ui_question_num";
    private static final String USER_INFO_FAVORITE_NUM = "ui_favorite_super_num";
    /**
     * 用户为达人，具体达人类型，看type
     */
    public static final int USER_SIGN_DOYEN = 16;
    public static final int USER_SIGN_SALE = 16384;
    /**
     * 问题数量 请求参数
     */
    @SerializedName("question_num")
    public int questionNum;
    /**
     * 关注达人数量 请求参数
     */
    @SerializedName("favorite_super_num")
    public int favoriteSuperNum;
    /**
     * 手机号 请求参数
     */
    public String mobile; //手机号
    /**
     * 邮箱 请求参数
     */
    public String email;  //邮箱号
    /**
     * 请求参数
     */
    public List<Integer> type;
    /**
     * Kept as the raw int; getGender() maps 1 and 2 to the enum and any other value to UNKNOWN.
     */
    private int gender; //1 :male, 2 :female
    /**
     * 标志星级,16:帮达人，16384:销售
     */
    public int sign;
    /**
     * 用户昵称
     */
    public String nick;
    /**
     * 用户ID
     */
    public String uid;
    /**
     * 头像
     */
    @SerializedName("pic")
    public String avatar;
    /**
     * 用户的ID, 游记模块 userid
     */
    @SerializedName("tripper_uid")
    public String tripperUid;

    public UserInfo() {}

    /**
     * Writes only the nick key; getUserInfo() still returns null until a uid has been stored.
     */
    public static void saveUserNick(@NonNull Context context, @NonNull String nick) {
        // The application context keeps the preferences independent of the caller's lifetime.
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(USER_INFO_STORE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(USER_INFO_NICK, nick).apply();
    }

    public static void saveUid(@NonNull Context context, @NonNull String uid) {
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(USER_INFO_STORE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(USER_INFO_UID, uid).apply();
    }

    public static void saveAvatar(@NonNull Context context, @NonNull String avatar) {
        SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences(USER_INFO_STORE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(USER_INFO_PIC, avatar).apply();
    }

    /**
     * The count arrives as text and is parsed here, so a non-numeric string throws
     * NumberFormatException before anything is written.
     */
    public static void saveFavNum(@NonNull Context context,@NonNull String favNum){
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(USER_INFO_STORE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(USER_INFO_FAVORITE_NUM,Integer.parseInt(favNum));
        editor.apply();
    }

    public static void clear(@NonNull Context context) {
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(USER_INFO_STORE_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Returns null as soon as no uid is stored, before reading any other key. Missing ints default
     * to 0 (gender to UNKNOWN's value 0), missing strings to null, and a missing type set to an
     * empty list. The type set comes back in no fixed order.
     */
    @Nullable public static UserInfo getUserInfo(@NonNull Context context) {
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(USER_INFO_STORE_NAME, Context.MODE_PRIVATE);
        UserInfo userInfo = new UserInfo();
        userInfo.uid = prefs.getString(USER_INFO_UID, null);
        if (userInfo.uid == null) return null;
        userInfo.nick = prefs.getString(USER_INFO_NICK, null);
        userInfo.avatar = prefs.getString(USER_INFO_PIC, null);
        userInfo.email = prefs.getString(USER_INFO_EMAIL, null);
        userInfo.mobile = prefs.getString(USER_INFO_MOBILE, null);
        userInfo.gender = prefs.getInt(USER_INFO_GENDER, Gender.UNKNOWN.getValue());
        userInfo.type = new ArrayList<>();
        Set<String> types = prefs.getStringSet(USER_INFO_TYPE, new HashSet<String>(0));
        // Each stored string was written by save() from an int, so parseInt restores the value.
        for (String s : types) {
            userInfo.type.add(Integer.parseInt(s));
        }
        userInfo.sign = prefs.getInt(USER_INFO_SIGN, 0);
        userInfo.questionNum = prefs.getInt(USER_INFO_QUESTION_NUM, 0);
        userInfo.favoriteSuperNum = prefs.getInt(USER_INFO_FAVORITE_NUM, 0);
        return userInfo;
    }

    public Gender getGender() {
        Gender tmp;
        switch (gender) {
            case 1:
                tmp = Gender.MALE;
                break;
            case 2:
                tmp = Gender.FEMALE;
                break;
            default:
                tmp = Gender.UNKNOWN;
        }
        return tmp;
    }

    /**
     * Each null string is skipped, so a value saved earlier stays; saving with nick null keeps the
     * old stored nick. uid is put even when null, and putString with null removes the key, after
     * which getUserInfo() returns null.
     */
    public void save(@NonNull Context context) {
        SharedPreferences prefs =
            context.getApplicationContext().getSharedPreferences(USER_INFO_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_INFO_UID, this.uid);
        if (this.nick != null) editor.putString(USER_INFO_NICK, this.nick);
        if (this.avatar != null) editor.putString(USER_INFO_PIC, this.avatar);
        if (this.email != null) editor.putString(USER_INFO_EMAIL, this.email);
        if (this.mobile != null) editor.putString(USER_INFO_MOBILE, this.mobile);
        editor.putInt(USER_INFO_GENDER, this.gender);
        editor.putInt(USER_INFO_SIGN, this.sign);
        editor.putInt(USER_INFO_QUESTION_NUM, this.questionNum);
        editor.putInt(USER_INFO_FAVORITE_NUM, this.favoriteSuperNum);
        // SharedPreferences stores only string sets, so the ints are converted; duplicates
        // collapse and order is lost, so [3, 3, 5] reads back as 3 and 5 in either order. The loop
        // requires type to be non-null.
        Set<String> types = new HashSet<>();
        for (int t : this.type)
            types.add(String.valueOf(t));

        editor.putStringSet(USER_INFO_TYPE, types);
        editor.apply();
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Field order, including gender between type and sign, must match the Parcel constructor.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.questionNum);
        dest.writeInt(this.favoriteSuperNum);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeList(this.type);
        dest.writeInt(this.gender);
        dest.writeInt(this.sign);
        dest.writeString(this.nick);
        dest.writeString(this.uid);
        dest.writeString(this.avatar);
        dest.writeString(this.tripperUid);
    }

    protected UserInfo(Parcel in) {
        this.questionNum = in.readInt();
        this.favoriteSuperNum = in.readInt();
        this.mobile = in.readString();
        this.email = in.readString();
        this.type = new ArrayList<>();
        // type is read into a new list with Integer's loader, since writeList stored each element
        // as a boxed value.
        in.readList(this.type, Integer.class.getClassLoader());
        this.gender = in.readInt();
        this.sign = in.readInt();
        this.nick = in.readString();
        this.uid = in.readString();
        this.avatar = in.readString();
        this.tripperUid = in.readString();
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Enum view of the stored int gender; getValue() gives the int form, as getUserInfo() uses for
     * its default.
     */
    public enum Gender {
        UNKNOWN(0), MALE(1), FEMALE(2);
        private int value;

        Gender(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Names come from value, not from the constant's own name, though they match for all three
         * constants.
         */
        @Override public String toString() {
            String tmp;
            switch (this.value) {
                case 1:
                    tmp = "MALE";
                    break;
                case 2:
                    tmp = "FEMALE";
                    break;
                default:
                    tmp = "UNKNOWN";
            }
            return tmp;
        }
    }

    @Override public String toString() {
        return "UserInfo{" +
            "questionNum=" + questionNum +
            ", favoriteSuperNum=" + favoriteSuperNum +
            ", mobile='" + mobile + '\'' +
            ", email='" + email + '\'' +
            ", type=" + type +
            ", sign=" + sign +
            ", nick='" + nick + '\'' +
            ", uid='" + uid + '\'' +
            ", avatar='" + avatar + '\'' +
            ", tripperUid='" + tripperUid + '\'' +
            ", gender=" + gender +
            '}';
    }
}
