/*
 * Common base for the app's screens. It reports lifecycle steps to analytics and to a
 * background-state tracker, and keeps at most one dialog and one snackbar at a time. It also
 * offers helpers to hide the keyboard, check login state and start the login screen, routing a
 * successful result to a subclass hook.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.utils.AppRunningInBackground;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends RxAppCompatActivity {
    public static final String PUSH_ACTION = "frompush";

    /**
     * The single tracked dialog; only showDialog and dismissDialog write it, and it is null
     * whenever nothing is tracked.
     */
    private Dialog mDialog;

    protected Snackbar mSnackbar;
    private AppRunningInBackground appRunningInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appRunningInBackground = AppRunningInBackground.getInstance(this);
        appRunningInBackground.onCreate();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(appRunningInBackground != null) appRunningInBackground.onStop();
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
    protected void onPostResume() {
        super.onPostResume();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog that is still showing from outliving the screen when it
        // closes mid-task.
        dismissDialog();
    }
    /**
     * The previous dialog is dismissed first, so opening a second one never leaves the first on
     * screen untracked.
     */
    protected void showDialog(Dialog d) {
        dismissDialog();
        mDialog = d;
        mDialog.show();
    }
    /**
     * Works when nothing is tracked or the dialog is already hidden; the field is cleared in every
     * case, so repeated calls do nothing more.
     */
    protected void dismissDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        mDialog = null;
    }
    protected void dismissSnackbar() {

        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
        mSnackbar = null;
    }

    /**
     * A null snackbar is ignored and the current one keeps showing; otherwise the current one is
     * dismissed before the new one takes its place.
     */
    protected void showSnackbar(@Nullable Snackbar snackbar) {
        if (snackbar != null) {
            dismissSnackbar();

            mSnackbar = snackbar;
            mSnackbar.show();
        }
    }

    /**
     * Logged in means both a token and a user are present; a token alone returns false.
     */
    protected boolean checkLoginState() {
        return ApiUtils.getInstance().getAccessToken() != null
                && ApiUtils.getInstance().getUser() != null;
    }

    @Override
    public void setTitle(@NonNull CharSequence title) {
        super.setTitle(title);
    }

    /**
     * Does nothing if no view has focus; otherwise it clears focus and closes the soft keyboard
     * using that view's window token.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            ((InputMethodManager) this
                    .getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The request code of the login screen; onLoginSucceed requires its result RESULT_OK.
     */
    private static final int REQUEST_CODE_LOGIN = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed login, or a result for another request code, goes only to the
        // superclass.
        if (REQUEST_CODE_LOGIN == requestCode && RESULT_OK == resultCode) {
            // login succeed
            onLoginSucceed();
        }
    }
    protected void onLoginSucceed() {
        // override in subclass
    }
    /**
     * The result comes back through onActivityResult under request code REQUEST_CODE_LOGIN.
     */
    public void login() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }
    public Activity getThisActivity() {
        return this;
    }
}
