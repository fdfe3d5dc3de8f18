package com.dorletix.android.mapcentral.ui.fragment;

import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;

import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.ui.activity.BaseActivity;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's fragments: Rx lifecycle binding, page timing for MobclickAgent under
 * getPageName(), and at most one snackbar at a time, as BaseActivity keeps it.
 */
public class BaseFragment extends RxFragment {

    private Snackbar mSnackbar;

    /**
     * 统计用页面名，子类给出自己的名字
     */
    public String getPageName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
    }

    /**
     * A null snackbar is ignored and the current one stays.
     */
    protected void showSnackbar(@Nullable Snackbar snackbar) {
        if (snackbar != null) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }
            mSnackbar = snackbar;
            mSnackbar.show();
        }
    }

    /**
     * Same rule as BaseActivity: logged in only when both the token and the user are present.
     */
    protected boolean checkLoginState() {
        return ApiUtils.getInstance().getAccessToken() != null
                && ApiUtils.getInstance().getUser() != null;
    }

    public LeanCloudHelper getLeanCloudHelper() {
        return LeanCloudHelper.getInstance();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
