/*
 * Shows a city map's metro PDF in a viewer with a toolbar. makeIntent puts the CityMap into the
 * "city_map" extra, and onCreate reads it back and loads its metro file. onResume and onPause
 * report the page start and end to analytics, and onDestroy recycles the viewer.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.joanzapata.pdfview.PDFView;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class PDFActivity extends BaseActivity {

    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.pdf_view)
    PDFView mPdfView;

    @NonNull
    public static Intent makeIntent(@NonNull Context context, @NonNull CityMap cityMap) {
        Intent intent = new Intent(context, PDFActivity.class);
        intent.putExtra("city_map", cityMap);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_activity_pdf);

        Intent intent = getIntent();
        CityMap map = intent.getParcelableExtra("city_map");
        loadPdf(map.getMetroFile());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getString(R.string.page_name_pdf));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_pdf));
    }

    private void loadPdf(File file) {
        // Opens at page 1 with swiping enabled in the vertical direction and no minimap.
        mPdfView.fromFile(file).defaultPage(1).showMinimap(false).swipeVertical(true)
                .enableSwipe(true).load();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Releases the viewer's resources when the activity is destroyed.
        mPdfView.recycle();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow finishes this activity, running any shared-element return transition, and
        // the call still falls through to the superclass.
        if (id == android.R.id.home) {
            supportFinishAfterTransition();
        }
        return super.onOptionsItemSelected(item);
    }
}
