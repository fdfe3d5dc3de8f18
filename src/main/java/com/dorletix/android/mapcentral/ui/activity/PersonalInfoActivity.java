/*
 * Shows the signed-in user's avatar and nickname and lets them log out. onCreate reads the current
 * user from the ApiUtils singleton and closes the screen at once when there is none. Tapping
 * logout first checks the network, then logoutUser shows a blocking progress dialog and runs the
 * logout request off the main thread, with results handled back on it. On success the screen
 * finishes, on error a message is shown, and onResume/onPause report page start and end to
 * MobclickAgent.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.model.OpenId;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.utils.NetUtil;
import com.dorletix.android.mapcentral.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PersonalInfoActivity extends BaseActivity {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.name)
    AppCompatTextView name;
    @Bind(R.id.image_avatar)
    CircleImageView imageAvatar;
    @Bind(R.id.logout)
    AppCompatButton logout;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        // Must follow setContentView, because binding looks the views up in the layout just
        // inflated and fills toolbar, name, imageAvatar and logout.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the up arrow and hidden title are only set when
        // an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Without a user the screen just closes; the views stay unfilled and logout gets no
        // listener.
        if (ApiUtils.getInstance().getUser() == null) {
            supportFinishAfterTransition();
        } else {
            // Shows the default avatar while loading and also when the load fails.
            Glide.with(this)
                    .load(ApiUtils.getInstance().getUser().avatar)
                    .asBitmap()
                    .placeholder(R.drawable.ic_account_avatar_default)
                    .error(R.drawable.ic_account_avatar_default)
                    .into(imageAvatar);
            name.setText(ApiUtils.getInstance().getUser().nick);
            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline taps only show a toast and send no request.
                    if (!NetUtil.checkNetworkConnection(PersonalInfoActivity.this)) {
                        ToastUtils.showToast(PersonalInfoActivity.this, "无法连接网络，请稍后重试");
                    } else {
                        logoutUser();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so the analytics page time
        // covers only the time this screen is in front.
        MobclickAgent.onPageStart(getString(R.string.page_name_personal_info));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_personal_info));
    }

    /**
     * Each call shows a new progress dialog and starts a new logout request; both callbacks below
     * dismiss the dialog before reporting.
     */
    private void logoutUser() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(this.getString(R.string.logout_ing));
        // Not cancelable, so the user cannot dismiss it and act while the request is still
        // running.
        progress.setCancelable(false);
        showDialog(progress);

        ApiUtils.getInstance()
                .logout()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiUtils.RequestObserver<OpenId>() {
                    @Override
                    protected void onRequestError(int err, String errMsg, Throwable e) {
                        dismissDialog();
                        // Uses the server's message when one is given and falls back to the
                        // generic logout error string when errMsg is null.
                        ToastUtils.showToast(getApplicationContext(),
                                errMsg == null ?
                                        getResources().getString(R.string.logout_error) :
                                        errMsg, Toast.LENGTH_LONG);
                    }

                    @Override
                    protected void onRequestSuccess(ResultSet<OpenId> resultSet) {
                        dismissDialog();
                        ToastUtils.showToast(getApplicationContext(),
                                R.string.logout_succeed, Toast.LENGTH_LONG);
                        // Finishing returns to the previous screen once the logout is confirmed.
                        finish();
                    }

                    @Override
                    protected void shouldLogin() {
                    }

                    @Override
                    protected void onReexcute() {
                        // A retry repeats the whole logout, including a fresh progress dialog.
                        logoutUser();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen with its exit transition; the item is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }
}
