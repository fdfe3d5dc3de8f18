/*
 * Hosts the login and register fragments in one container and carries out the sign-in they ask
 * for. A login call opens a single modal progress dialog and sends the credentials through the
 * shared ApiUtils instance. A rejected login shows a toast or, after a first 502 response, resends
 * once. On success the token is stored, the user info is fetched and saved locally, a background
 * copy goes to the LeanCloud user table, and the screen finishes with RESULT_OK. The currentDialog
 * and retried502 fields are shared by both login overloads and by loadUserInfo, which dismisses
 * the dialog the login opened.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.model.AccessToken;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.model.UserInfo;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.service.UpdateObjectIdsService;
import com.dorletix.android.mapcentral.ui.fragment.LoginFragment;
import com.dorletix.android.mapcentral.ui.fragment.RegisterFragment;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity implements LoginFragment.OnFragmentInteractionListener,
        RegisterFragment.OnFragmentInteractionListener {
    private static final String tag = LoginActivity.class.getSimpleName();
    /**
     * The one dialog this screen owns; showDialog replaces it and dismissDialog clears it, so at
     * most one is tracked at a time.
     */
    private Dialog currentDialog = null;
    /**
     * True while a login answered with code 502 is being sent again, so it is resent only once.
     */
    private boolean retried502 = false;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.scroll_view)
    NestedScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding must follow setContentView, because the views are looked up in the layout that
        // was just set.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        }
        // The device id is handed to the API client before any login request can be sent from the
        // fragment.
        ApiUtils.getInstance().setDeviceId(AppUtils.getDeviceId(getApplicationContext()));
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        trx.replace(R.id.container, LoginFragment.newInstance());
        trx.commitAllowingStateLoss();
        // Running pending transactions right away means the login fragment is attached by the time
        // onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button carries the close icon set above, so it hides the keyboard and ends the
        // screen without a result.
        if (android.R.id.home == item.getItemId()) {
            hideKeyboard();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Any previous dialog is dismissed first, so a new one never stacks over an older one.
     */
    protected void showDialog(Dialog dialog) {
        dismissDialog();
        currentDialog = dialog;
        currentDialog.show();
    }

    /**
     * Dismisses only a dialog that is showing, but always drops the reference so a later login
     * sees no dialog and opens a new one.
     */
    protected void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to whichever fragment is in the container at that moment, login or
        // register.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        current.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void login(final Fragment fragment, final String nickNameOrMobile, final String password) {
        // A resend after a 502 re-enters here while a dialog may be up, so a new progress dialog
        // is created only when none is showing.
        if (currentDialog == null || !currentDialog.isShowing()) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            showDialog(dialog);
        }
        ApiUtils.getInstance().login(nickNameOrMobile, password, new ApiUtils.RequestObserver<AccessToken>() {
            @Override
            protected void onRequestError(int responseCode, String errorMsg, Throwable e) {
                dismissDialog();
                // Trace: with the flag false, a first 502 sets it true and the login is resent; if
                // that also returns 502, the flag flips back to false and the error is shown. Any
                // other code also sets it false.
                retried502 = responseCode == 502 && !retried502;
                // For codes 1221 and 1222 the server's message is shown exactly as it came, with
                // no fallback text.
                if (responseCode == 1222 || responseCode == 1221) {
                    ToastUtils.showToast(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT);
                } else if (retried502) {
                    // On a first 502 the same login is sent once more with the same arguments; a
                    // second 502 in a row is shown as an error. The dialog was just dismissed, so
                    // the guard above opens a new one.
                    login(fragment, nickNameOrMobile, password);
                } else {
                    // An empty server message is replaced with a fixed server-error text, so the
                    // toast is never blank.
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "服务器异常，请稍后重试";
                    }
                    ToastUtils.showToast(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected void onReexcute() {
                login(fragment, nickNameOrMobile, password);
            }

            @Override
            protected void onRequestSuccess(ResultSet<AccessToken> resultSet) {
                // Success resets the 502 flag, so a later failure gets its own single resend.
                retried502 = false;
                ApiUtils.getInstance().setAccessToken(resultSet.data);
                // The token is set on the client before loadUserInfo runs, so the user-info
                // request goes out with it.
                ApiUtils.getInstance().saveAccessToken(resultSet.data);
                loadUserInfo();
            }

            @Override
            protected void shouldLogin() {
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    @Override
    public void login(final Fragment fragment, final String nickNameOrMobile, final String password, final String thirdOpendId,
                      final long thirdExpire, final String type) {
        if (currentDialog == null || !currentDialog.isShowing()) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            showDialog(dialog);
        }
        ApiUtils.getInstance().login(nickNameOrMobile, password, thirdOpendId, thirdExpire, type, new ApiUtils.RequestObserver<AccessToken>() {
            @Override
            protected void onRequestError(int responseCode, String errorMsg, Throwable e) {
                dismissDialog();
                retried502 = responseCode == 502 && !retried502;
                if (responseCode == 1222 || responseCode == 1221) {
                    ToastUtils.showToast(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT);
                } else if (retried502) {
                    login(fragment, nickNameOrMobile, password, thirdOpendId, thirdExpire, type);
                } else {
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "服务器异常，请稍后重试";
                    }
                    ToastUtils.showToast(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT);
                }
            }

            @Override
            protected void onReexcute() {
                login(fragment, nickNameOrMobile, password, thirdOpendId, thirdExpire, type);
            }

            @Override
            protected void onRequestSuccess(ResultSet<AccessToken> resultSet) {
                retried502 = false;
                ApiUtils.getInstance().setAccessToken(resultSet.data);
                ApiUtils.getInstance().saveAccessToken(resultSet.data);
                loadUserInfo();
            }

            @Override
            protected void shouldLogin() {
            }

        });
    }

    /**
     * Second step of a login. It runs only after a token is stored, and it alone dismisses the
     * dialog on success, so the progress dialog stays up across both requests.
     */
    private void loadUserInfo() {
        ApiUtils.getInstance().fetchUserInfo(new ApiUtils.RequestObserver<UserInfo>() {
            @Override
            protected void onRequestError(int responseCode, String errorMsg, Throwable e) {
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtils.showToast(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT);
                }
                // A failed fetch clears the stored account info, so a login whose user info never
                // arrived does not stay half-saved.
                ApiUtils.getInstance().clearAccountInfo();
                dismissDialog();
            }

            @Override
            protected void onReexcute() {
            }

            @Override
            protected void onRequestSuccess(ResultSet<UserInfo> resultSet) {
                // The user is saved locally first; the cloud copy and the id update then run in
                // the background while the screen closes.
                resultSet.data.save(LoginActivity.this.getApplicationContext());
                saveUserToCloud(resultSet.data);
                //需要保存检查ids
                UpdateObjectIdsService.startService(LoginActivity.this.getApplicationContext(), UpdateObjectIdsService.ACTION_UPDATE_OBJECT_IDS);
                // The result is set before finishing, so the calling screen receives RESULT_OK.
                setResult(RESULT_OK);
                ToastUtils.showToast(LoginActivity.this, "欢迎回来", Toast.LENGTH_SHORT);
                dismissDialog();
                LoginActivity.this.supportFinishAfterTransition();
            }

            @Override
            protected void shouldLogin() {

            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Finds the LeanCloud user that matches the fetched info and creates one when none exists, all
     * on a new thread. Failures are only logged and never reach the user or the login result.
     */
    private void saveUserToCloud(@NonNull final UserInfo userInfo) {
        Observable.just(userInfo)
                .flatMap(new Func1<UserInfo, Observable<List<AVUser>>>() {
                    @Override
                    public Observable<List<AVUser>> call(UserInfo userInfo) {
                        try {
                            return Observable.just(LeanCloudHelper.getInstance().queryUser(userInfo).find());
                        } catch (AVException e) {
                            return Observable.error(e);
                        }
                    }
                })
                .flatMap(new Func1<List<AVUser>, Observable<AVUser>>() {
                    @Override
                    public Observable<AVUser> call(List<AVUser> avUsers) {
                        // no cloud user yet: create one from the fetched info
                        if (avUsers.size() == 0) {
                            // With no match, a user is built from the info and saved before it is
                            // passed on; when several users match, the first is used.
                            AVUser user = null;
                            try {
                                user = LeanCloudHelper.getInstance().insertUserInfo(userInfo);
                                user.save();
                                return Observable.just(user);
                            } catch (AVException e) {
                                return Observable.error(e);
                            }
                        }
                        return Observable.just(avUsers.get(0));
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Action1<AVUser>() {
                    @Override
                    public void call(AVUser user) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(tag, "save user data error!", throwable);
                    }
                });
    }

    @Override
    public void showRegister(Fragment fragment) {
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        // The tag "register" lets the fragment be found by name; showLogin uses "login" the same
        // way.
        trx.replace(R.id.container, RegisterFragment.newInstance(), "register");
        trx.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void showForgetPassword(Fragment fragment) {
        // Password recovery opens its own activity, so this screen and its current fragment stay
        // underneath.
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    @Override
    public void showLogin(Fragment fragment) {
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        trx.replace(R.id.container, LoginFragment.newInstance(), "login");
        trx.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Clears focus and closes the soft keyboard for the focused view; with nothing focused it does
     * nothing.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
