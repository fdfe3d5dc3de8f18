/*
 * Shows the user agreement from its layout under a toolbar whose up arrow closes the screen. Time
 * on the page is reported to MobclickAgent between onResume and onPause.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dorletix.android.mapcentral.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户协议，从注册页和设置页打开
 */
public class UserProtocolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocol);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_activity_user_protocol);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing instead of navigating up returns the user to whichever screen opened this
            // one.
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart(getString(R.string.page_name_user_protocol));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_user_protocol));
    }
}
