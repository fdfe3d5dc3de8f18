/*
 * Central client for the map service. A lazily created singleton wraps a Retrofit Api over an
 * OkHttp client whose interceptor attaches the stored OAuth token, open id and device id to
 * requests. init must run first with a Context, because token and user lookups read
 * SharedPreferences through it; when no token is stored, init starts a client-credentials OAuth
 * exchange. Request methods subscribe on a new thread and deliver on the main thread to a
 * RequestObserver. Its onError recovers from a missing token, an expired token or a server 6005
 * error by re-authenticating, refreshing or asking for login, then has the caller re-run through
 * onReexcute.
 */
package com.dorletix.android.mapcentral.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.avos.avoscloud.AVUser;
import com.google.gson.JsonObject;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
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
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;

import retrofit.GsonConverterFactory;
import retrofit.HttpException;
import retrofit.Response;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ApiUtils {
    /**
     * The base URL can be overridden with the mapcentral.api.url system property; otherwise the
     * built-in default is used.
     */
    private static final String baseUrl = System.getProperty("mapcentral.api.url", "https://api.mapservice.example");

    public static final String CLIENT_CREDENTIALS = "client_credentials";
    /**
     * Name of the private SharedPreferences file that holds the token; the KEY_ constants below
     * name its entries, which saveAccessToken writes and getAccessToken reads back.
     */
    public static final String TOKEN_STORE_NAME = "dorletix_access_token";
    public static final String KEY_TOKEN = "access_token";
    public static final String KEY_EXPIRES_TIME = "expires_time";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_TOKEN_TYPE = "token_type";
    public static final String KEY_IS_LOGIN = "is_login";
    public static final String KEY_OPENID = "open_id";
    /**
     * JSON解析错误的指定错误码
     */
    public static final int JSON_PARER_ERROS = -999;
    public static final int ERROR_NET = -997;//网络错误
    public static final int NO_NET = -998; //未连接到网络
    /**
     * RequestObserver and OAuthObserver treat only this ResultSet code as success; any other code
     * goes to onRequestError.
     */
    public static final int SUCCESS = 0; //请求成功
    public static final int TOEKN_UNAUTHORIZED = -2;//token 重试


    public static final String ERROR_REQUEST_TIMEOUT = "请求超时，请稍后重试";
    public static final String ERROR_SEVER = "服务器异常，请稍后重试";
    public static final String ERROR_NO_NET = "无法连接网络，请稍后重试";

    private Api api;
    /**
     * Sent as the X-Sjb-Asid header on requests, and as device_token in login, logout and
     * register.
     */
    private String deviceId;
    private String clientId;
    private String clientSecret;
    private String userAgent;

    /**
     * Cached profile, null until getUser loads one from storage. Its presence tells the
     * interceptor and the 6005 handler whether a signed-in user is involved.
     */
    @Nullable
    private UserInfo userInfo;
    /**
     * In-memory token, read by the interceptor on the request thread and replaced from main-thread
     * callbacks. While it is null, header-less requests fail with AccessTokenException.
     */
    private AccessToken accessToken;

    /**
     * Set by init. Every preferences access goes through it, so init must come before
     * getAccessToken, getUser, saveAccessToken and clearAccountInfo.
     */
    private Context context;
    private OkHttpClient httpClient = new OkHttpClient();

    private static ApiUtils instance;

    @NonNull
    public static synchronized ApiUtils getInstance() {
        if (instance == null) {
            instance = new ApiUtils();
        }
        return instance;
    }

    private ApiUtils() {
        // Application interceptors run in the order added, so the auth headers are attached before
        // UserAgentInterceptor sees the request.
        httpClient.interceptors().add(new AuthInterceptor());
        httpClient.interceptors().add(new UserAgentInterceptor());

        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonHelper.getInstance()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build().create(Api.class);
    }

    /**
     * 初始化用户信息
     *
     * @param context
     */
    public void init(Context context, String clientId, String clientSecret) {
        // context is assigned first because getAccessToken and getUser on the next lines read
        // preferences through it.
        this.context = context;
        this.accessToken = getAccessToken();
        this.userInfo = getUser();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.userAgent = UserAgentInterceptor.generateUserAgent();
        setDeviceId(AppUtils.getDeviceId(context));
        // With nothing stored, a placeholder token with a fixed open id keeps accessToken non-null
        // until the OAuth exchange started here replaces it. The null observer means no caller is
        // notified of the outcome.
        if (accessToken == null) {
            accessToken = new AccessToken();
            accessToken.openId = "4N";
            ApiUtils.getInstance().oauthInit(null);
        }
    }

    public ApiUtils setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Runs the client-credentials exchange. On success the new token becomes current and is
     * persisted, then the observer, if any, is told to re-run its request; a failure goes to the
     * observer's onRequestError.
     */
    public void oauthInit(final ApiUtils.RequestObserver observer) {
        ApiUtils.getInstance().oauth(new OAuthObserver() {
            @Override
            public void onRequestSuccess(AccessToken accessToken) {
                setAccessToken(accessToken);
                saveAccessToken(accessToken);
                if (observer != null) {
                    observer.onReexcute();
                }
            }

            @Override
            public void onRequestError(int code, String msg, Throwable e) {
                if (observer != null) {
                    observer.onRequestError(code, msg, e);
                }
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Thrown by the interceptor when no token is held; RequestObserver.onError reacts by running
     * oauthInit.
     */
    public static class AccessTokenException extends IOException {
        public AccessTokenException() {
            super("AccessToken exception");
        }

        public AccessTokenException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown by the interceptor for an expired token. It carries the token and a flag for whether
     * a user was signed in, which decides between shouldLogin and onRequestError when the refresh
     * fails.
     */
    public static class ShouldRefreshTokenException extends IOException {
        private final AccessToken mAccessToken;
        public final boolean isLoginUser;

        public ShouldRefreshTokenException(String message, AccessToken accessToken, boolean isLoginUser) {
            super(message);
            this.mAccessToken = accessToken;
            this.isLoginUser = isLoginUser;
        }

        public ShouldRefreshTokenException(AccessToken accessToken, boolean isLoginUser) {
            super("should refresh access token");
            this.mAccessToken = accessToken;
            this.isLoginUser = isLoginUser;
        }

        public AccessToken getAccessToken() {
            return mAccessToken;
        }
    }

    /**
     * Requests without an Authorization header get the current token's authorization plus the open
     * id and device headers. Requests that bring their own header, such as oauth and fetchOpenId,
     * keep it and only gain the open id and device id.
     */
    class AuthInterceptor implements Interceptor {
        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            com.squareup.okhttp.Response response;
            if (original.header("Authorization") == null) {
                // Being an IOException subclass, this failure travels through Retrofit to the
                // subscriber's onError, where RequestObserver recognizes it.
                if (accessToken == null) {
                    throw new ApiUtils.AccessTokenException();
                }
                // An expired token is refreshed first; the refresh request itself goes out.
                if (accessToken.expiresTime > 0 && accessToken.expiresTime <= System.currentTimeMillis()
                        && !"refresh_token".equals(original.httpUrl().queryParameter("grant_type"))) {
                    // Reached when expiresTime is positive and not later than now, for example
                    // expiresTime 1000 with the clock at 2000; a stored 0 never gets here.
                    // userInfo != null records whether a signed-in user owns the token.
                    throw new ApiUtils.ShouldRefreshTokenException(accessToken, userInfo != null);
                }
                Request newRequest = original.newBuilder()
                        .addHeader("Authorization", accessToken.getAuthorization())
                        .addHeader("X-Sjb-Ocid", accessToken.openId)
                        .addHeader("X-Sjb-Asid", deviceId)
                        .build();
                response = chain.proceed(newRequest);
            } else {
                Request.Builder builder = original.newBuilder();
                // The open id header is skipped when no token or open id is known.
                if (accessToken != null && accessToken.openId != null) {
                    builder.addHeader("X-Sjb-Ocid", accessToken.openId);
                }
                builder.addHeader("X-Sjb-Asid", deviceId);
                Request newReq = builder.build();
                response = chain.proceed(newReq);
            }
            return response;
        }
    }

    /**
     * Observer for token endpoints. A ResultSet with code SUCCESS yields its AccessToken. A
     * transport error reports -1 with the exception message; a null result, such as from
     * attachOpenId, reports -1 with ERROR_SEVER; any other code reports the server's code and
     * message.
     */
    public abstract static class OAuthObserver implements Observer<ResultSet<AccessToken>> {
        @Override
        public void onError(Throwable error) {
            onRequestError(-1, error.getMessage(), error);
        }

        @Override
        public void onNext(ResultSet<AccessToken> resultSet) {
            if (resultSet != null && resultSet.code == SUCCESS) {
                onRequestSuccess(resultSet.data);
            } else {
                onRequestError(resultSet != null ? resultSet.code : -1, resultSet != null ? resultSet.msg : ERROR_SEVER, null);
            }
        }

        public abstract void onRequestSuccess(AccessToken token);

        public abstract void onRequestError(int code, String msg, Throwable e);
    }

    /**
     * Base observer for API calls; subclasses implement the four callbacks. onError turns token
     * and authorization failures into a retry through onReexcute or a shouldLogin call instead of
     * a plain error.
     */
    public abstract static class RequestObserver<T> implements Observer<ResultSet<T>> {

        @Override
        public void onError(final Throwable error) {
            if (error instanceof AccessTokenException) {
                // Passing this makes oauthInit call onReexcute after the new token is saved, or
                // forward an OAuth failure to onRequestError.
                ApiUtils.getInstance().oauthInit(this);
            } else if (error instanceof ShouldRefreshTokenException) {
                final ShouldRefreshTokenException refreshException = (ShouldRefreshTokenException) error;
                ApiUtils.getInstance().refreshToken(new OAuthObserver() {

                    @Override
                    public void onRequestSuccess(AccessToken accessToken) {
                        // The open id is carried over from the current token so the refreshed
                        // token keeps it. Saving and setting together keep memory and preferences
                        // in step.
                        accessToken.openId = getInstance().getAccessToken().openId;
                        getInstance().saveAccessToken(accessToken);
                        getInstance().setAccessToken(accessToken);
                        onReexcute();
                    }

                    @Override
                    public void onRequestError(int code, String msg, Throwable error) {
                        // A failed refresh discards all stored credentials. A signed-in user is
                        // then asked to log in, while an anonymous caller just gets the error.
                        getInstance().clearAccountInfo();
                        if (refreshException.isLoginUser) {
                            shouldLogin();
                        } else {
                            RequestObserver.this.onRequestError(code, msg, error);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
            } else if (error instanceof HttpException) {
                HttpException ex = (HttpException) error;
                // Only bodies of status codes below 500 are parsed as a ResultSet; 5xx responses
                // report ERROR_SEVER.
                if (ex.code() < 500) {
                    ResultSet errorBody = null;
                    try {
                        errorBody = GsonHelper.getInstance().fromJson(ex.response().errorBody().charStream(), ResultSet.class);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Server code 6005 is handled as an authorization failure. Without a stored
                    // user, a new client token is fetched and the request re-run; otherwise the
                    // account is cleared and login is required.
                    if (errorBody != null && errorBody.code == 6005) {
                        if (getInstance().getUser() == null) {
                            getInstance().oauthInit(this);
                        } else {
                            getInstance().clearAccountInfo();
                            shouldLogin();
                        }
                    } else {
                        onRequestError(-1, errorBody != null ? errorBody.msg : error.getMessage(), error);
                    }
                } else {
                    onRequestError(-1, ERROR_SEVER, error);
                }
            } else {
                // Any other error, such as a network failure, reports code -1 with the exception
                // message.
                onRequestError(-1, error.getMessage(), error);
            }
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onNext(ResultSet<T> resultSet) {
            // Example: a ResultSet with code 1001 and message m calls onRequestError(1001, m,
            // null); a null ResultSet gives -1 and ERROR_SEVER.
            if (resultSet != null && resultSet.code == SUCCESS) {
                onRequestSuccess(resultSet);
            } else {
                onRequestError(resultSet != null ? resultSet.code : -1, resultSet != null ? resultSet.msg : ERROR_SEVER, null);
            }
        }

        protected abstract void onRequestSuccess(ResultSet<T> resultSet);

        protected abstract void onRequestError(int code, String msg, Throwable e);

        /**
         * Called after a token has been obtained or refreshed following a failure, so the subclass
         * can issue its request again.
         */
        protected abstract void onReexcute();

        /**
         * 当前请求需要用户重新登录才能继续
         */
        protected abstract void shouldLogin();

    }


    /**
     * Removes every entry from the token preferences, the stored user, both in-memory fields and
     * the AVUser session. Afterwards, header-less requests throw AccessTokenException until a
     * token is fetched.
     */
    public void clearAccountInfo() {
        context.getSharedPreferences(ApiUtils.TOKEN_STORE_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
        UserInfo.clear(context);
        userInfo = null;
        accessToken = null;
        AVUser.logOut();
    }

    public Api getApi() {
        return api;
    }

    @Nullable
    public AccessToken getAccessToken() {
        // Lazily loads the token from preferences. A missing access_token returns null without
        // caching, so later calls read storage again. tokenType defaults to bearer and expiresTime
        // to 0, which the interceptor treats as never expiring.
        if (accessToken == null) {
            SharedPreferences preferences = context.getSharedPreferences(TOKEN_STORE_NAME, Context.MODE_PRIVATE);
            AccessToken at = new AccessToken();
            at.accessToken = preferences.getString(KEY_TOKEN, null);
            if (at.accessToken == null) {
                return null;
            }
            at.refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null);
            at.expiresTime = preferences.getLong(KEY_EXPIRES_TIME, 0);
            at.openId = preferences.getString(KEY_OPENID, null);
            at.isLogin = preferences.getBoolean(KEY_IS_LOGIN, false);
            at.tokenType = preferences.getString(KEY_TOKEN_TYPE, "bearer");
            accessToken = at;
        }
        return accessToken;
    }

    /**
     * Checks only the in-memory token and reports false when none is held, without reading
     * preferences.
     */
    public boolean isAccessTokenExpired() {
        if (accessToken != null) {
            return accessToken.expired();
        }
        return false;
    }

    @Nullable
    public String getOpenId() {
        // May read preferences through getAccessToken, and returns null when no token exists;
        // Retrofit then leaves the open_id query out.
        AccessToken accessToken = getAccessToken();
        return accessToken != null ? accessToken.openId : null;
    }

    @Nullable
    public UserInfo getUser() {
        // The stored profile is cached once found; a null result is looked up again on each call.
        if (this.userInfo == null) {
            this.userInfo = UserInfo.getUserInfo(context);
        }
        return this.userInfo;
    }

    /**
     * Only updates memory; pair it with saveAccessToken to persist, as oauthInit and the refresh
     * path do.
     */
    public void setAccessToken(@NonNull AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public Subscription oauth(@NonNull final OAuthObserver observer) {
        // Example: client id a and secret b give the string a::b, which is Base64-encoded. trim
        // drops the newline that Base64.DEFAULT appends, and the header reads "basic " plus that
        // code.
        String plainCode = clientId + "::" + clientSecret;
        String base64Code = new String(Base64.encode(plainCode.getBytes(), Base64.DEFAULT)).trim();
        String authheader = "basic " + base64Code;
        return getApi().oauth(authheader, clientId)
                .map(new Func1<ResultSet<AccessToken>, ResultSet<AccessToken>>() {
                    @Override
                    public ResultSet<AccessToken> call(ResultSet<AccessToken> accessTokenResultSet) {
                        // attachOpenId runs inside map on the new thread, so its synchronous
                        // fetchOpenId call stays off the main thread.
                        return attachOpenId(accessTokenResultSet);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public Subscription refreshToken(@NonNull final OAuthObserver observer) {
        // Reads refreshToken from the in-memory token, so a token must be held. The request
        // carries no Authorization header, so the interceptor adds the current one.
        return getApi().refreshToken("refresh_token", accessToken.refreshToken)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * For a SUCCESS result, fetches the open id synchronously, passing the new token as an
     * explicit Authorization header so the interceptor keeps it instead of adding the old token.
     * On success the open id is stored in the token. A status of 300 or more, a non-SUCCESS body
     * or an IOException returns null, which the observers turn into code -1 with ERROR_SEVER.
     * Non-success results pass through unchanged.
     */
    private ResultSet<AccessToken> attachOpenId(ResultSet<AccessToken> resultSet) {
        if (resultSet.code == SUCCESS) {
            try {
                Response<ResultSet<OpenId>> response = getApi()
                        .fetchOpenId(
                                resultSet.data.getAuthorization(),
                                resultSet.data.accessToken).execute();
                if (response.code() < 300 && response.body().code == SUCCESS) {
                    resultSet.data.openId = response.body().data.openId;
                    return resultSet;
                }
                Log.e("api-request", "openId request error :" + response.errorBody().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        return resultSet;
    }

    /**
     * 新接口中 access_token 用 oauth 换取，如果没有，传null
     * @param username
     * @param password
     * @param observer
     * @return
     */
    public Subscription login(@NonNull String username,
                              @NonNull String password,
                              @NonNull RequestObserver<AccessToken> observer) {
        // Attaches the open id to a successful result before it reaches the observer; the device
        // and app fields are filled here.
        return getApi().login(
                accessToken != null ? accessToken.accessToken : null,
                username, password, "android",
                deviceId,
                "com.dorletix.android.offlinemap.hongkong",
                "3.0.3")
                .map(new Func1<ResultSet<AccessToken>, ResultSet<AccessToken>>() {
                    @Override
                    public ResultSet<AccessToken> call(ResultSet<AccessToken> accessTokenResultSet) {
                        return attachOpenId(accessTokenResultSet);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public Subscription login(@NonNull String oauth_nick,
                              @NonNull String oauth_token,
                              @NonNull String oauth_openId,
                              @NonNull long expire_in,
                              @NonNull String site_type,
                              @NonNull RequestObserver<AccessToken> observer) {
        // Same flow as the password login, for the endpoint that takes the oauth_nick,
        // oauth_token, oauth_openId, expire_in and site_type fields.
        return getApi().login(oauth_nick, oauth_token, oauth_openId, expire_in, site_type)
                .map(new Func1<ResultSet<AccessToken>, ResultSet<AccessToken>>() {
                    @Override
                    public ResultSet<AccessToken> call(ResultSet<AccessToken> accessTokenResultSet) {
                        return attachOpenId(accessTokenResultSet);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }


    /**
     * Returns an unsubscribed Observable, so the caller picks the schedulers. On a response, map
     * first deletes local PersonalPoi records and logs any exception, then doOnNext clears the
     * account whatever code the response carries; a failed request clears nothing.
     */
    public Observable<ResultSet<OpenId>> logout() {
        return getApi().logout("android", deviceId,
                "com.dorletix.android.offlinemap.hongkong",
                "3.0.3",
                getOpenId())
                .map(new Func1<ResultSet<OpenId>, ResultSet<OpenId>>() {
                    @Override
                    public ResultSet<OpenId> call(ResultSet<OpenId> openIdResultSet) {
                        // 删除本地自定义的地图点
                        try {
                            PersonalPoi.delete(null, null);
                        } catch (Exception e) {
                            Log.e("api-request", "delete local personal_poi error", e);
                        }
                        return openIdResultSet;
                    }
                })
                .doOnNext(new Action1<ResultSet<OpenId>>() {
                    @Override
                    public void call(ResultSet<OpenId> openIdResultSet) {
                        clearAccountInfo();
                    }
                });
    }

    public Subscription fetchUserInfo(@NonNull RequestObserver<UserInfo> observer) {
        return getApi().fetchUserInfo(getOpenId(), getOpenId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public Subscription getProm(@NonNull RequestObserver<PromMode> observer) {
        return getApi().promProto(getOpenId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * ADCacheUtil.updateSplash uses this call to refresh the cached splash data.
     */
    public Subscription getSplash(@NonNull RequestObserver<JsonObject> observer) {
        return getApi().propSplash(getOpenId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public Subscription float_win(@NonNull RequestObserver<FloatWin> observer) {
        // Uses the in-memory token directly and sends an empty string when no open id is known,
        // instead of going through getOpenId.
        String openId = accessToken != null && accessToken.openId != null ? accessToken.openId : "";
        return getApi().float_win(openId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public Subscription promInter(@NonNull RequestObserver<ArrayList<PromInter>> observer) {
        return getApi().promInter(getOpenId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public Subscription msgRecent(@NonNull RequestObserver<MsgMode> observer) {
        return getApi().msgRecent(getOpenId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public Subscription unreadSize(@NonNull RequestObserver<JsonObject> observer) {
        return getApi().unreadSize(getOpenId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public Subscription readAll(@NonNull RequestObserver<Void> observer) {
        return getApi().readAll(getOpenId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 保存accessToken
     *
     * @param accessToken
     */
    public void saveAccessToken(@NonNull AccessToken accessToken) {
        // Persists every field under the keys that getAccessToken reads. apply writes
        // asynchronously, and the in-memory token is left unchanged.
        SharedPreferences sp = context.getSharedPreferences(ApiUtils.TOKEN_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_TOKEN, accessToken.accessToken);
        editor.putLong(KEY_EXPIRES_TIME, accessToken.expiresTime);
        editor.putString(KEY_REFRESH_TOKEN, accessToken.refreshToken);
        editor.putString(KEY_OPENID, accessToken.openId);
        editor.putBoolean(KEY_IS_LOGIN, accessToken.isLogin);
        editor.putString(KEY_TOKEN_TYPE, accessToken.tokenType);
        editor.apply();
    }

    public Observable<ResultSet<Register>> register(@Nullable String email, @NonNull String mobile, @NonNull String nick, @NonNull String password, @NonNull String vcode) {
        // Adds clientId, the device id and fixed app identifiers to the user's fields. As with the
        // other methods returning an Observable, nothing is sent until the caller subscribes.
        return getApi().register(email,
                mobile, nick, password, vcode, clientId,
                "android", deviceId, "com.dorletix.android.offlinemap.hongkong", "3.0.3");
    }

    public Observable<ResultSet<VcodeResult>> sendVcode(@NonNull String mobile) {
        return getApi().sendVcode(mobile);
    }


    public Observable<ResultSet<Void>> checkMobile(@NonNull String mobile) {
        return getApi().checkMobile(mobile);
    }


    public Observable<ResultSet<Void>> checkNick(@NonNull String nick) {
        return getApi().checkNick(nick);
    }


    public Observable<ResultSet<Void>> validateVcode(@NonNull String mobile, @NonNull String vcode) {
        return getApi().validateVcode(mobile, vcode);
    }

    public Observable<ResultSet<Void>> modifyPassword(@NonNull String op, @NonNull String np, @NonNull String mobile, @NonNull String vcode) {
        // Identifies the account by the current token's open id, sent alongside op, np, mobile and
        // vcode.
        return getApi().modifyPassword(getOpenId(), op, np, mobile, vcode);
    }
}
