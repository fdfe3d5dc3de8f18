/*
 * Screen for creating or editing a user's favourite point on an offline tile map. Each makeIntent
 * overload fills the intent for one mode: a coordinate with a city map and region to create a
 * point, or an existing PersonalPoi with its region to edit one. onCreate reads whichever extras
 * are present, fills the form and shows the point through initMapView. save and deletePoi run the
 * database work on background schedulers with RxJava, then hand the poi back to the caller through
 * setResult and finish. The location, cityMapId and personalPoi fields set in onCreate are what
 * save reads later.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
import com.dorletix.android.mapcentral.entities.Region;
import com.dorletix.android.mapcentral.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FavoriteMarkerActivity extends BaseActivity {

    private static final String TAG = FavoriteMarkerActivity.class.getSimpleName();

    /**
     * Result codes passed to setResult; both results carry the affected poi under the
     * "personal_poi" extra, and the code tells the caller whether it was saved or removed.
     */
    public static final int RESULT_CODE_PERSONAL_POI = 1001;
    public static final int RESULT_CODE_PERSONAL_POI_REMOVE = 1002;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.input_name)
    AppCompatEditText mInputName;
    @Bind(R.id.map_view)
    MapView mMapView;
    @Bind(R.id.input_note)
    AppCompatEditText mInputNote;
    @Bind(R.id.btn_save)
    AppCompatButton mBtnSave;
    @Bind(R.id.btn_delete)
    AppCompatButton mBtnDelete;

    /**
     * Set in onCreate in both modes; it is used for the map center, the marker, and a new poi's
     * coordinates.
     */
    private LatLng location;
    private Region region;
    /**
     * Stays null when creating without a "city_map" extra, and a new poi is then saved with a null
     * cityMapId.
     */
    private String cityMapId;
    /**
     * Non-null means edit mode: it shows the delete button, enables deletion, and makes save
     * update this object instead of building a new one.
     */
    private PersonalPoi personalPoi;

    /**
     * Stays 0 when the intent has no zoom, which is always the case for the edit intent, and
     * initMapView then leaves the map's zoom untouched.
     */
    private float zoomLevel;

    /**
     * 创建一个新marker的intent
     */
    public static Intent makeIntent(@NonNull Context context, double latitude, double longitude, @NonNull CityMap cityMap, @NonNull Region region, float zoomLevel) {
        // The keys must match those read in onCreate; because "personal_poi" is absent, onCreate
        // takes the create branch.
        Intent intent = new Intent(context, FavoriteMarkerActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("region", region);
        intent.putExtra("zoom_level", zoomLevel);
        intent.putExtra("city_map", cityMap);

        return intent;
    }

    /**
     * 创建编辑已有marker的intent
     */
    public static Intent makeIntent(@NonNull Context context, @NonNull PersonalPoi personalPoi, @NonNull Region region) {
        // Carries no coordinates or zoom: onCreate takes the location from the poi, and the zoom
        // stays 0.
        Intent intent = new Intent(context, FavoriteMarkerActivity.class);
        intent.putExtra("personal_poi", personalPoi);
        intent.putExtra("region", region);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marker);
        // Binding must come after setContentView and before any of the m fields are used below.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        // region is read in both modes, and setMapViewSource reads region.file, so both intents
        // have to carry it.
        personalPoi = getIntent().getParcelableExtra("personal_poi");
        region = getIntent().getParcelableExtra("region");
        zoomLevel = getIntent().getFloatExtra("zoom_level", 0f);

        // 如果是编辑 personalPoi, 则读personalPoi的信息
        if (personalPoi != null) {
            cityMapId = personalPoi.cityMapId;
            final double latitude = personalPoi.latitude;
            final double longitude = personalPoi.longitude;
            location = new LatLng(latitude, longitude);

            mInputName.setText(personalPoi.name);
            mInputNote.setText(personalPoi.note != null ? personalPoi.note : "");
            mBtnDelete.setVisibility(View.VISIBLE);
        }
        // 创建新的marker
        else {
            CityMap cityMap = getIntent().getParcelableExtra("city_map");
            if (cityMap != null) {
                cityMapId = cityMap.getObjectId();
            }
            // Missing extras default to 0, so a create intent without coordinates centers the map
            // on (0, 0).
            final double latitude = getIntent().getDoubleExtra("latitude", 0d);
            final double longitude = getIntent().getDoubleExtra("longitude", 0d);
            location = new LatLng(latitude, longitude);

            mBtnDelete.setVisibility(View.GONE);
        }

        if (getSupportActionBar() != null) {
            // setDisplayOptions with a single flag replaces all display options, leaving only
            // home-as-up enabled.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        }

        // Must run after location, region and zoomLevel are set above, since initMapView reads all
        // three.
        initMapView();
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // 删除按钮
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只有已有的marker才能删除
                if (personalPoi != null) {
                    deletePoi(personalPoi); // 删除收藏点
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The page start here and the page end in onPause share the same page name, which lets the
        // analytics library measure time on this screen.
        MobclickAgent.onPageStart(getString(R.string.page_name_personal_poi));
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(getString(R.string.page_name_personal_poi));
    }

    private void initMapView() {
        mMapView.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        mMapView.setMapRotationEnabled(false);
        mMapView.setDiskCacheEnabled(true);
        mMapView.setUserLocationEnabled(true);
        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_map_pin_me);
        mMapView.getUserLocationOverlay().setPersonBitmap(bitmap);

        // The tile source and its zoom limits are set before the map is centered and zoomed, so
        // both apply to this region's layer.
        setMapViewSource(region);
        mMapView.setCenter(location);
        // Only a create intent with a positive zoom changes the zoom.
        if (zoomLevel > 0) {
            mMapView.setZoom(zoomLevel);
        }


        // 显示marker
        Marker marker = new Marker("favorite_marker", "", location);
        marker.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_pin_favourite_normal));
        mMapView.addMarker(marker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes on the toolbar up arrow, and the call then falls through to the superclass.
            supportFinishAfterTransition();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 显示地图
     *
     * @param region 要展示的地图
     */
    public void setMapViewSource(Region region) {
        // The map shows a single MBTiles layer from the region's file; scrolling is limited to
        // that file's bounding box and zooming to its minimum and maximum levels.
        MBTilesLayer mbTilesLayer = new MBTilesLayer(region.file);

        mMapView.setTileSource(new ITileLayer[]{mbTilesLayer});
        mMapView.setScrollableAreaLimit(mbTilesLayer.getBoundingBox());

        float minZoom = mbTilesLayer.getMinimumZoomLevel();
        float maxZoom = mbTilesLayer.getMaximumZoomLevel();

        mMapView.setMinZoomLevel(minZoom);
        mMapView.setMaxZoomLevel(maxZoom);
    }

    public void save() {
        // 验证poi名称是否为空
        if (TextUtils.isEmpty(mInputName.getText())) {
            ToastUtils.showToast(getApplicationContext(), R.string.error_empty_poi_name, Toast.LENGTH_SHORT);
            return;
        }

        final PersonalPoi savedPoi;
        // A new poi takes its coordinates and cityMapId from the fields set in onCreate. An
        // existing poi keeps its location and only gets the new name and note, changed on the same
        // object before the write.
        if (personalPoi == null) {
            PersonalPoi newPoi = new PersonalPoi();
            newPoi.latitude = location.getLatitude();
            newPoi.longitude = location.getLongitude();
            newPoi.cityMapId = cityMapId;
            newPoi.name = mInputName.getText().toString();
            newPoi.note = mInputNote.getText().toString();

            savedPoi = newPoi;
        } else {
            savedPoi = personalPoi;
            savedPoi.name = mInputName.getText().toString();
            savedPoi.note = mInputNote.getText().toString();
        }

        // The dialog cannot be cancelled, so the user stays on this screen until dismissDialog
        // runs in onError or onSaved.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.saving));
        dialog.setCancelable(false);
        showDialog(dialog);
        // update() runs on the DBThread scheduler, and its result is delivered on the main thread,
        // where the dialog and setResult are handled.
        Observable.create(new Observable.OnSubscribe<PersonalPoi>() {
            @Override
            public void call(Subscriber<? super PersonalPoi> subscriber) {
                // If the subscriber has already unsubscribed, the stream completes without
                // writing.
                if (subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                    return;
                }

                try {
                    PersonalPoi saved = savedPoi.update();
                    subscriber.onNext(saved);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(DBThread.scheduler())
                .compose(this.<PersonalPoi>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PersonalPoi>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the activity stays open with its input intact, so the user
                        // can press save again.
                        Log.e(TAG, "save poi fail", e);
                        dismissDialog();
                        ToastUtils.showToast(getApplicationContext(), R.string.error_save_poi, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(PersonalPoi personalPoi) {
                        onSaved(personalPoi);
                    }

                    // The returned extra holds the object that update() returned, not necessarily
                    // the one built above.
                    private void onSaved(PersonalPoi personalPoi) {
                        dismissDialog();

                        Intent data = new Intent();
                        data.putExtra("personal_poi", personalPoi);
                        setResult(RESULT_CODE_PERSONAL_POI, data);
                        FavoriteMarkerActivity.this.supportFinishAfterTransition();
                    }
                });
    }

    /**
     * 删除收藏点
     */
    public void deletePoi(final PersonalPoi poi) {
        // 显示进度条
        ProgressDialog dialog = new ProgressDialog(this);
        // As in save, the non-cancellable dialog stays up until onError or onDeleted dismisses it.
        dialog.setMessage(getString(R.string.deleting));
        dialog.setCancelable(false);
        showDialog(dialog);

        // markDelete runs on the io scheduler, and the outcome is delivered on the main thread.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                    return;
                }

                try {
                    poi.markDelete();

                    // A value is emitted only if the subscriber is still subscribed after
                    // markDelete returns, so a subscriber that unsubscribed meanwhile gets no
                    // result.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(true);
                    }

                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Boolean>bindToLifecycle())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the dialog is closed and a toast is shown, but the activity
                        // stays open.
                        Log.e(TAG, "delete poi fail", e);
                        dismissDialog();
                        ToastUtils.showToast(getApplicationContext(), R.string.error_delete_poi, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(Boolean ret) {
                        onDeleted(ret);
                    }

                    private void onDeleted(Boolean ret) {
                        // ret is not inspected: any emitted value counts as deleted, and the
                        // result carries the poi that was passed in.
                        Intent data = new Intent();
                        data.putExtra("personal_poi", poi);
                        setResult(RESULT_CODE_PERSONAL_POI_REMOVE, data);
                        dismissDialog();
                        FavoriteMarkerActivity.this.supportFinishAfterTransition();
                    }
                });
    }
}
