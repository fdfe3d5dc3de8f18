/*
 * Holds a token response that Gson fills through the SerializedName keys, plus client-side state:
 * a login flag and an absolute expiry time. setupExpiresTime() turns the relative expires_in into
 * that expiry and must run after parsing, because expired() and isTokenValid() both treat an
 * expiry of 0 as expired. The object is Parcelable so it can move between components.
 */
package com.dorletix.android.mapcentral.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessToken implements Parcelable {
    /**
     * 过期时间(秒) 请求参数
     * 授权接口返回时为 expires_in
     * expiresTime代表Token过期时间
     */
    @SerializedName("expires_in")
    public long expiresIn;
    /**
     * 刷新Token的凭证
     */
    @SerializedName("refresh_token")
    public String refreshToken;
    /**
     * Token 请求参数
     */
    @SerializedName("access_token")
    public String accessToken;
    /**
     * 用户唯一标识  请求参数
     */
    @SerializedName("open_id")
    public String openId;
    /***
     * 是否已登录
     */
    @Expose
    public boolean isLogin;
    /**
     * TOKEN 请求过期时间
     */
    @Expose
    public long expiresTime;
    /**
     * token 类型
     */
    @SerializedName("token_type")
    public String tokenType;

    public AccessToken() {}

    /**
     * Converts seconds to an absolute millisecond time: with expires_in 7200 and a call at time T
     * ms, expiresTime becomes T + 7,200,000.
     */
    public void setupExpiresTime() {
        expiresTime = System.currentTimeMillis() + expiresIn * 1000; //转换为毫秒
    }

    /**
     * Counts as empty when either string is missing, not only when both are.
     */
    public boolean isEmtpy() {
        return TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken);
    }

    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(accessToken);
    }

    public boolean hasOpenId() {
        return !TextUtils.isEmpty(openId);
    }

    /**
     * expired() and isTokenValid() are not exact opposites: a token with a future expiry but no
     * openId is neither expired nor valid.
     */
    public boolean expired() {
        return expiresTime == 0 || System.currentTimeMillis() >= expiresTime;
    }

    public boolean isTokenValid() {
        return hasApiPermission() && expiresTime > 0 && System.currentTimeMillis() < expiresTime;
    }

    public boolean hasApiPermission() {
        return hasAccessToken() && hasOpenId();
    }

    @Override
    public String toString() {
        return "AccessToken{" +
                "expiresIn=" + expiresIn +
                ", refreshToken='" + refreshToken + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", openId='" + openId + '\'' +
                ", isLogin=" + isLogin +
                ", expiresTime=" + expiresTime +
                '}';
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; isLogin travels as a single byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.expiresIn);
        dest.writeString(this.refreshToken);
        dest.writeString(this.accessToken);
        dest.writeString(this.openId);
        dest.writeByte(this.isLogin ? (byte) 1 : (byte) 0);
        dest.writeLong(this.expiresTime);
        dest.writeString(this.tokenType);
    }

    protected AccessToken(Parcel in) {
        this.expiresIn = in.readLong();
        this.refreshToken = in.readString();
        this.accessToken = in.readString();
        this.openId = in.readString();
        this.isLogin = in.readByte() != 0;
        this.expiresTime = in.readLong();
        this.tokenType = in.readString();
    }

    public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel source) {
            return new AccessToken(source);
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };

    /**
     * Joins type and token with one space; tokenType "Bearer" and token "abc" give "Bearer abc".
     */
    public String getAuthorization(){
        return tokenType+" "+accessToken;
    }
}
