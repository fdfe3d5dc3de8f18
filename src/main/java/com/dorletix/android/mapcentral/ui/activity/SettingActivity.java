/*
 * Shows the settings screen: a toolbar whose up arrow closes it, a row that opens
 * UserProtocolActivity, and the installed version name formatted through setting_version. Time on
 * the page is reported to MobclickAgent between onResume and onPause under page_name_setting.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dorletix.android.mapcentral.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置：用户协议和版本号，从“我的地图”页打开
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_activity_setting);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.text_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, UserProtocolActivity.class));
            }
        });
        // If the package lookup fails, the version row keeps its layout text and the stack trace
        // is only printed.
        try {
            ((AppCompatTextView) findViewById(R.id.text_version)).setText(getString(R.string.setting_version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity, running any return transition, rather than navigating to
            // a parent screen.
            supportFinishAfterTransition();
        }
        // super still runs for every item, home included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the reported span matches the time the page is in
        // the foreground.
        MobclickAgent.onPageStart(getString(R.string.page_name_setting));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_setting));
    }
}
