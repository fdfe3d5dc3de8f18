/*
 * Runs the login screen: username/password login and Weibo single sign-on, both handed to the host
 * activity through OnFragmentInteractionListener, which onAttach requires the activity to
 * implement. onCreateView binds the views with ButterKnife, and onViewCreated wires click and text
 * listeners onto them. Submit checks connectivity and input before calling listener.login with the
 * typed credentials. The Weibo path runs authorizeWeibo, then the SsoHandler, then
 * WeiboAuthHandler.onComplete, which stores the token and calls loginBySina to fetch the profile
 * on a background thread and report the nickname and token on the main thread. onActivityResult
 * forwards results to the SsoHandler, and onDestroy cancels a pending profile fetch.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.utils.LoginVerification;
import com.dorletix.android.mapcentral.utils.NetUtil;
import com.dorletix.android.mapcentral.utils.ToastUtils;
import com.dorletix.social.ShareUtils;
import com.dorletix.social.sina.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * LoginFragment 登录
 */
public class LoginFragment extends Fragment {
    /**
     * Bound fields are package-private because LoginFragment$$ViewBinder in this package assigns
     * them directly. They hold views only between onCreateView and onDestroyView.
     */
    @Bind(R.id.input_username)
    EditText mInputUsername;
    @Bind(R.id.image_delete_name)
    ImageView mImageDeleteName;
    @Bind(R.id.input_password)
    EditText mInputPassword;
    @Bind(R.id.image_delete_password)
    ImageView mImageDeletePassword;
    @Bind(R.id.forget_password)
    TextView mForgetPassword;
    @Bind(R.id.btn_submit)
    Button mBtnSubmit;
    @Bind(R.id.weibo_login)
    LinearLayout mWeiboLogin;
    @Bind(R.id.action_register)
    TextView mActionRegister;
    /**
     * Holds at most one dialog at a time: showDialog replaces it and dismissDialog clears it.
     */
    private Dialog dialog;
    /**
     * Handle for the profile fetch started by loginBySina, kept so that onDestroy can cancel it. A
     * later login attempt overwrites it.
     */
    private Subscription weiboUserLoading;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the host does not implement the
        // listener, so later listener calls can rely on its type.
        listener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listener callbacks are valid only between onAttach and onDetach.
        listener = null;
    }

    OnFragmentInteractionListener listener;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Fills the @Bind fields through LoginFragment$$ViewBinder, so no bound field may be
        // touched before this call.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initWeibo runs before the click listeners are set, so ssoHandler and authListener exist
        // by the time the Weibo button can be clicked. It runs on every view creation and replaces
        // the previous handler.
        initWeibo();
        mActionRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showRegister(LoginFragment.this);
            }
        });
        mForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showForgetPassword(LoginFragment.this);
            }
        });
        mImageDeleteName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputUsername.setText("");
            }
        });
        // Shows the clear icon only while the field has text: an empty field gives INVISIBLE,
        // which keeps the icon's layout space, and one or more characters gives VISIBLE.
        mInputUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mImageDeleteName.setVisibility(View.INVISIBLE);
                } else {
                    mImageDeleteName.setVisibility(View.VISIBLE);
                }
            }
        });
        mImageDeletePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputPassword.setText("");
            }
        });
        // Applies the same rule to the password field's clear icon.
        mInputPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mImageDeletePassword.setVisibility(View.INVISIBLE);
                } else {
                    mImageDeletePassword.setVisibility(View.VISIBLE);
                }
            }
        });
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes first, so no validation toast appears while offline; the
                // check shows its own toast and stops here.
                if (!NetUtil.checkNetworkConnection(getActivity())) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "无法连接网络，请稍后重试", Toast.LENGTH_SHORT);
                    return;
                }
                // Only when checkLoginInfo accepts the input is stored account info cleared and
                // the login handed to the host, which receives the raw text of both fields.
                if (checkLoginInfo(mInputUsername.getText(), mInputPassword.getText())) {
                    ApiUtils.getInstance().clearAccountInfo();
                    listener.login(LoginFragment.this, mInputUsername.getText().toString(), mInputPassword.getText().toString());
                }
            }
        });
        mWeiboLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike submit, Weibo login skips input validation. Stored account info is
                // cleared before the SSO flow starts.
                if (!NetUtil.checkNetworkConnection(getActivity().getApplicationContext())) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "无法连接网络，请稍后重试");
                    return;
                }
                ApiUtils.getInstance().clearAccountInfo();
                authorizeWeibo();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end use the same page name in onResume and onPause, so the analytics page
        // span covers only the time the screen is in front.
        MobclickAgent.onPageStart(getString(R.string.page_name_login));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_login));
    }

    private void authorizeWeibo() {
        // ssoHandler and authListener are set by initWeibo in onViewCreated. The outcome is
        // delivered to authListener, a WeiboAuthHandler.
        ssoHandler.authorize(authListener);
    }

    /**
     * Reads back the token saved by WeiboAuthHandler.onComplete and fetches the Weibo profile on a
     * new thread. On the main thread it passes the nickname, token, uid and expiry to
     * listener.login with type Weibo. Fetch errors are only logged.
     */
    public void loginBySina() {
        final Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(getActivity());
        Observable<JSONObject> network = Observable.create(new Observable.OnSubscribe<JSONObject>() {
            @Override
            public void call(Subscriber<? super JSONObject> subscriber) {
                fetchUser(subscriber);
            }

            public void fetchUser(Subscriber<? super JSONObject> subscriber) {
                // If the subscriber has already gone, for example because onDestroy unsubscribed
                // before the thread ran, the network request is skipped.
                if (subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                    return;
                }
                try {
                    // This blocking call runs on the thread chosen by subscribeOn below, not on
                    // the main thread.
                    JSONObject object = ShareUtils.fetchWeiboUser(token.getToken(), token.getUid());
                    subscriber.onNext(object);
                    subscriber.onCompleted();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
        // newThread starts a fresh thread for each login attempt. observeOn moves onNext and
        // onError back to the main thread so that handleUser can call the listener.
        weiboUserLoading = network.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("login", "get weibo user error", e);
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        handleUser(jsonObject);
                    }

                    public void handleUser(JSONObject object) {
                        // The null fallback plus TextUtils.isEmpty treats a missing name and an
                        // empty name alike: a profile without a name triggers no login.
                        String nickname = object.optString("name", null);
                        if (TextUtils.isEmpty(nickname)) {
                            return;
                        }
                        listener.login(LoginFragment.this, nickname, token.getToken(), token.getUid(), token.getExpiresTime(), "Weibo");
                    }
                });
    }

    /**
     * Dismisses any dialog already showing before showing the new one, so only the newest dialog
     * is tracked.
     */
    protected void showDialog(Dialog dialog) {
        dismissDialog();
        this.dialog = dialog;
        this.dialog.show();
    }

    protected void dismissDialog() {
        // The isShowing check skips dismissing a dialog that is already gone. The field is reset
        // either way.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Implemented by the host activity. The two login overloads separate password login (name,
     * password) from third-party login (nickname, token, uid, expiry time from the token, provider
     * type).
     */
    public interface OnFragmentInteractionListener {

        public void login(Fragment fragment, String name, String passwd);

        public void login(Fragment fragment, String nickname, String token, String uid, long expiresTime, String type);

        public void showRegister(Fragment fragment);

        public void showForgetPassword(Fragment fragment);
    }


    /**
     * The name passes if either the name rule or the phone rule accepts it, and fails only when
     * both reject it. The password only needs to be non-empty. At most one toast is shown, with
     * name problems checked first. For example, a name matching the phone rule with an empty
     * password fails on the password branch.
     */
    public boolean checkLoginInfo(CharSequence name, CharSequence passwd) {
        if (!LoginVerification.nameVerification(name) && !LoginVerification.phoneVerification(name)) {
            ToastUtils.showToast(getActivity(), "请输入正确的用户名");
        } else if (TextUtils.isEmpty(passwd)) {
            ToastUtils.showToast(getActivity(), "密码不能为空");
        } else {
            return true;
        }
        return false;
    }


    /**
     * Created in initWeibo and handed to the SsoHandler by authorizeWeibo.
     */
    WeiboAuthListener authListener;
    /**
     * Last token parsed by WeiboAuthHandler. loginBySina reads the persisted copy through
     * AccessTokenKeeper instead of this field.
     */
    private Oauth2AccessToken accessToken;
    private SsoHandler ssoHandler;
    private AuthInfo authInfo;

    private void initWeibo() {
        // The SsoHandler below is built from this AuthInfo and the current activity, so both are
        // rebuilt each time the view is created.
        authInfo = new AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        authListener = new WeiboAuthHandler();
        ssoHandler = new SsoHandler(getActivity(), authInfo);
    }

    /**
     * An inner class, so it can use the fragment's getActivity and fields. It receives the outcome
     * of ssoHandler.authorize.
     */
    class WeiboAuthHandler implements WeiboAuthListener {
        @Override
        public void onWeiboException(WeiboException exception) {
            ToastUtils.showToast(getActivity().getApplicationContext(), "微博登录失败，请稍后重试");
        }

        @Override
        public void onComplete(Bundle bundle) {
            // A null bundle is ignored silently, whereas a bundle without a token is reported as a
            // failure below.
            if (null == bundle)
                return;
            accessToken = Oauth2AccessToken.parseAccessToken(bundle);
            // A bundle carrying an error instead of a token is a failed authorisation.
            if (accessToken == null || TextUtils.isEmpty(accessToken.getToken())) {
                onWeiboException(null);
                return;
            }
            // The token is persisted before loginBySina runs because loginBySina reads it back
            // through AccessTokenKeeper, not from accessToken.
            AccessTokenKeeper.writeAccessToken(getActivity(), accessToken);
            loginBySina();
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs every time the screen stops, including before onDestroy.
        ToastUtils.clearToast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null until a profile fetch has started. Unsubscribing stops onNext from reaching
        // handleUser, so listener.login is not called for a destroyed fragment.
        if (weiboUserLoading != null) {
            weiboUserLoading.unsubscribe();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ssoHandler stays null if the view was never created. Otherwise every activity result is
        // passed to it.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound fields through the ViewBinder's unbind. The fragment can outlive its
        // view, so the bound fields must not be used after this point.
        ButterKnife.unbind(this);
    }
}
