/*
 * Declares the Retrofit endpoints of the map service: OAuth token issue and refresh, registration
 * checks, login and logout, user info, and promotion and message queries. ApiUtils builds the
 * implementation shown, so every call passes through its interceptors, which add the Authorization
 * header when a method leaves it out. Most methods return RxJava Observables that ApiUtils
 * subscribes on a worker thread. fetchOpenId returns a Call so it can run synchronously inside
 * another Observable chain. Every response is wrapped in ResultSet, and its code field decides
 * success.
 */
package com.dorletix.android.mapcentral.request;

import com.google.gson.JsonObject;
import com.dorletix.android.mapcentral.model.AccessToken;
import com.dorletix.android.mapcentral.model.MsgMode;
import com.dorletix.android.mapcentral.model.OpenId;
import com.dorletix.android.mapcentral.model.Register;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.model.UserInfo;
import com.dorletix.android.mapcentral.model.VcodeResult;
import com.dorletix.android.mapcentral.model.ad.FloatWin;
import com.dorletix.android.mapcentral.model.ad.PromInter;
import com.dorletix.android.mapcentral.model.ad.PromMode;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

public interface Api {
    /**
     * The caller supplies the basic Authorization header, so the auth interceptor leaves it in
     * place and only adds the open id and device headers. grant_type is fixed in the path.
     */
    @GET("/oauth/token/?grant_type=client_credentials")
    Observable<ResultSet<AccessToken>> oauth(
            @Header("Authorization") String authorization,
            @Query("client_id") String clientId);

    /**
     * 刷新accessToken
     */
    @GET("/oauth/token/")
    Observable<ResultSet<AccessToken>> refreshToken(
            @Query("grant_type") String grantType,
            @Query("refresh_token") String refreshToken);

    /**
     * Form-encoded POST; ApiUtils.register fills the client, device and app fields and lets email
     * be null.
     */
    @FormUrlEncoded
    @POST("/register/create/")
    Observable<ResultSet<Register>> register(@Field("email") String email,
                                             @Field("mobile") String mobile,
                                             @Field("nick") String nick,
                                             @Field("password") String password,
                                             @Field("vcode") String vcode,
                                             @Field("client_id") String client_id,
                                             @Field("device_type") String device_type,
                                             @Field("device_token") String device_token,
                                             @Field("app_id") String app_id,
                                             @Field("app_version") String app_version);

    @FormUrlEncoded
    @POST("/register/vcode/send/")
    Observable<ResultSet<VcodeResult>> sendVcode(@Field("mobile") String mobile);


    /**
     * These availability checks return ResultSet<Void>, so only the code and message matter.
     */
    @FormUrlEncoded
    @POST("/register/mobile/check/")
    Observable<ResultSet<Void>> checkMobile(@Field("mobile") String mobile);


    @GET("/register/nick/check/")
    Observable<ResultSet<Void>> checkNick(@Query("nick") String nick);


    @GET("/register/email/check/")
    Observable<ResultSet<Void>> checkEmail(@Query("email") String email);


    @FormUrlEncoded
    @POST("/register/vcode/validate/")
    Observable<ResultSet<Void>> validateVcode(@Field("mobile") String mobile,
                                              @Field("code") String vcode);


    @FormUrlEncoded
    @POST("/oauth/logout/")
    Observable<ResultSet<OpenId>> logout(@Field("device_type") String device_type,
                                         @Field("device_token") String device_token,
                                         @Field("app_id") String app_id,
                                         @Field("app_version") String app_version,
                                         @Field("open_id") String openId);

    /**
     * Returns a Call rather than an Observable because attachOpenId executes it synchronously,
     * passing the freshly issued token as an explicit Authorization header.
     */
    @GET("/oauth/me/")
    Call<ResultSet<OpenId>> fetchOpenId(
            @Header("Authorization") String authorization,
            @Query("access_token") String accessToken);


    /**
     * Takes the requester's open id and the open id of the user whose info is wanted; ApiUtils
     * passes the same value for both.
     */
    @GET("/user/info/v2/")
    Observable<ResultSet<UserInfo>> fetchUserInfo(
            @Query("open_id") String openId,
            @Query("user_open_id") String userOpenId);

    @FormUrlEncoded
    @POST("/setting/password/")
    Observable<ResultSet<Void>> modifyPassword(@Field("open_id") String openId,
                                               @Field("op") String op,
                                               @Field("np") String np,
                                               @Field("mobile") String mobile,
                                               @Field("vcode") String vcode);


    /**
     * 获取旧客户端登录
     */
    @FormUrlEncoded
    @POST("/oauth/client_login/")
    Observable<ResultSet<AccessToken>> login(
            @Field("oauth_nick") String oauth_nick,
            @Field("oauth_token") String oauth_token,
            @Field("oauth_openId") String oauth_openId,
            @Field("expire_in") long expire_in,
            @Field("site_type") String site_type);

    /**
     * Fixed query parameters such as platform stay in the path, and Retrofit appends open_id to
     * them.
     */
    @GET("/prop/splash/?platform=1")
    Observable<ResultSet<JsonObject>> propSplash(
            @Query("open_id") String openId);

    @GET("/activity/float_win/")
    Observable<ResultSet<FloatWin>> float_win(
            @Query("open_id") String openId);

    @GET("/prom/proto/?pid=25&did=3")
    Observable<ResultSet<PromMode>> promProto(
            @Query("open_id") String openId);

    @GET("/prop/interstitial/")
    Observable<ResultSet<ArrayList<PromInter>>> promInter(
            @Query("open_id") String openId);

    @GET("message/list/?msgType=1&pageNo=1&pageSize=1")
    Observable<ResultSet<MsgMode>> msgRecent(
            @Query("open_id") String openId);

    /**
     * The unread count comes back as a raw JsonObject, which the caller reads itself.
     */
    @GET("/message/unreadsize/")
    Observable<ResultSet<JsonObject>> unreadSize(
            @Query("open_id") String openId);

    @GET("/message/readall/?type=1")
    Observable<ResultSet<Void>> readAll(
            @Query("open_id") String openId);

    /**
     * Overload of login with the access_token, username and password form; ApiUtils fills
     * device_type, device_token, app_id and app_version.
     */
    @FormUrlEncoded
    @POST("/oauth/client_login//v2/")
    Observable<ResultSet<AccessToken>> login(
            @Field("access_token") String accessToken,
            @Field("username") String username,
            @Field("password") String password,
            @Field("device_type") String device_type,
            @Field("device_token") String device_token,
            @Field("app_id") String app_id,
            @Field("app_version") String app_version
    );
}
