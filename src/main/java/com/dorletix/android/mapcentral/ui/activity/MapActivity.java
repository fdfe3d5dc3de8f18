/*
 * Shows an offline city map from MBTiles region files, places point-of-interest markers filtered
 * by a category bitmask, and lets the user add, edit, drag and delete personal favourite points.
 * onCreate reads the CityMap from the intent, sets up the map and region switcher, and loads the
 * city places and personal POIs into lists. showCategory then rebuilds every marker from those
 * lists for one category. The floating menu writes categoryFilter on an item click, and the redraw
 * happens only when the menu closes with a value different from lastCategory. Favourite edits go
 * through FavoriteMarkerActivity under request code 1 and come back to onActivityResult, which
 * patches personalPois and the markers in place; drags and deletes are written to the POI store
 * off the main thread.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ClusterMarker;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.MapViewListener;
import com.mapbox.mapboxsdk.views.NumberBitmapDrawable;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.commom.view.DraggableMarkerMapView;
import com.dorletix.android.mapcentral.db.CityPlaceHelper;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.entities.CityPlace;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
import com.dorletix.android.mapcentral.entities.Region;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.model.ad.PromMode;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.utils.ADUtil;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.utils.glid.PicassoUtils;
import com.dorletix.android.mapcentral.view.CustomTooltip;
import com.dorletix.android.mapcentral.view.RegionView;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Serves as the click listener for the six category items and the menu button, and as the drag
 * listener so long-pressed favourite markers can be moved.
 */
public class MapActivity extends BaseActivity implements View.OnClickListener, DraggableMarkerMapView.DraggableMarkerEventListener {
    private final static String TAG = MapActivity.class.getSimpleName();
    @Bind(R.id.layout_root)
    View mRootLayout;
    @Bind(R.id.btn_zoom_in)
    AppCompatImageView mBtnZoomIn;
    @Bind(R.id.btn_zoom_out)
    AppCompatImageView mBtnZoomOut;
    @Bind(R.id.region_view)
    RegionView mRegionView;
    @Bind(R.id.btn_map_locate)
    AppCompatImageView mBtnMapLocate;
    @Bind(R.id.action_nav_up)
    AppCompatImageView mActionNavUp;
    /**
     * A map view that can drag its focused marker. Its drag callbacks arrive at onDragged and
     * onDragEnd below.
     */
    @Bind(R.id.map_view)
    DraggableMarkerMapView mMapView;
    @Bind(R.id.btn_metro)
    AppCompatButton mBtnMetro;
    /**
     * The panel's visibility is what showPoiPanel and hidePoiPanel test to know whether the panel
     * is up. Tapping this outer frame hides it, and mLayoutPoiAction is the part that slides.
     */
    @Bind(R.id.layout_poi)
    FrameLayout mLayoutPoi;
    @Bind(R.id.layout_poi_action)
    LinearLayoutCompat mLayoutPoiAction;
    @Bind(R.id.text_name)
    AppCompatTextView mTextName;
    @Bind(R.id.text_note)
    AppCompatTextView mTextNote;
    @Bind(R.id.btn_delete)
    AppCompatButton mBtnDelete;
    @Bind(R.id.btn_edit)
    AppCompatButton mBtnEdit;
    /**
     * Its selected icon shows which category is active. Closing it is what triggers the redraw of
     * markers.
     */
    @Bind(R.id.fab_menu_poi)
    FloatingActionMenu mFabMenuPoi;
    @Bind(R.id.fab_poi_item_favourite)
    FloatingActionButton mFabPoiItemFavourite;
    @Bind(R.id.fab_poi_item_scenery)
    FloatingActionButton mFabPoiItemScenery;
    @Bind(R.id.fab_poi_item_food)
    FloatingActionButton mFabPoiItemFood;
    @Bind(R.id.fab_poi_item_shopping)
    FloatingActionButton mFabPoiItemShopping;
    @Bind(R.id.fab_poi_item_entertain)
    FloatingActionButton mFabPoiItemEntertain;
    @Bind(R.id.fab_poi_item_accommodation)
    FloatingActionButton mFabPoiItemAccommodation;

    /**
     * Stores the CityMap under "city_map", the key onCreate reads back. SINGLE_TOP means that
     * launching this activity while an instance is already on top reuses that instance instead of
     * stacking a second one.
     */
    public static Intent makeIntent(@NonNull Context context, @NonNull CityMap cityMap) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra("city_map", cityMap);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private CityMap cityMap;
    private File mapDir;
    /**
     * Filled once in onCreate and only read afterwards. showCategory filters it on every redraw.
     */
    private List<CityPlace> cityPlaces;
    /**
     * The in-memory list of favourites. showCategory, the drag handlers, delete and
     * onActivityResult all read or change it, and it must stay in step with the favourite markers
     * on the map.
     */
    private List<PersonalPoi> personalPois;
    private List<Region> regions;
    /**
     * Set by setMapViewSource. It is handed to FavoriteMarkerActivity so edits know which region
     * they belong to.
     */
    private Region currentRegion;
    // category bitmask: 1 scenery, 2 food, 4 shopping, 8 entertain, 16 accommodation, 32 favourites, 63 all
    private int categoryFilter = 63;
    /**
     * Holds the category last drawn by showCategory. Closing the menu compares it with
     * categoryFilter so that re-picking the same category skips the rebuild.
     */
    private int lastCategory = 63;
    /**
     * Holds the favourite marker last tapped. The delete and removal paths act on it, and it stays
     * set after the panel hides.
     */
    private Marker focusedMarker;
    private RxPermissions permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        ButterKnife.bind(this);
        permissions = RxPermissions.getInstance(this);
        cityMap = getIntent().getParcelableExtra("city_map");
        // There is no null check on cityMap, so the intent must carry the "city_map" extra as
        // makeIntent builds it.
        mapDir = cityMap.getMapDir();
        // Without the map directory nothing can be shown, so the activity finishes and returns
        // before any listener or tile source is set up.
        if (!mapDir.exists()) {
            finish();
            return;
        }
        if (null == cityMap.getMetroFile()) {
            mBtnMetro.setVisibility(View.GONE);
        }
        mBtnMetro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(v.getContext(), "3x_OpenMetroMap");
                startActivity(PDFActivity.makeIntent(getApplicationContext(), cityMap));
            }
        });
        mFabMenuPoi.setClosedOnTouchOutside(true);
        mFabMenuPoi.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opend) {
                // Opening only logs an event. All state changes happen on close, because item
                // clicks call close.
                if (opend) {
                    MobclickAgent.onEvent(MapActivity.this, "3x_ChangeCategoryType");
                } else {
                    // Clears every selection and then marks only the item matching categoryFilter.
                    // For 63 (all), nothing and not even the menu button stays selected.
                    mFabPoiItemAccommodation.setSelected(false);
                    mFabPoiItemEntertain.setSelected(false);
                    mFabPoiItemFavourite.setSelected(false);
                    mFabPoiItemFood.setSelected(false);
                    mFabPoiItemScenery.setSelected(false);
                    mFabPoiItemShopping.setSelected(false);
                    mFabMenuPoi.getMenuButton().setSelected(false);
                    if (categoryFilter == 16) {
                        mFabPoiItemAccommodation.setSelected(true);
                    } else if (categoryFilter == 8) {
                        mFabPoiItemEntertain.setSelected(true);
                    } else if (categoryFilter == 2) {
                        mFabPoiItemFood.setSelected(true);
                    } else if (categoryFilter == 1) {
                        mFabPoiItemScenery.setSelected(true);
                    } else if (categoryFilter == 4) {
                        mFabPoiItemShopping.setSelected(true);
                    } else if (categoryFilter == 32) {
                        mFabPoiItemFavourite.setSelected(true);
                    }
                    // For example, choosing food sets categoryFilter to 2 in onClick. The close
                    // then reaches this check with 2 != 63, so showCategory(2) runs and sets
                    // lastCategory to 2. Choosing food again later finds 2 == 2 and does not
                    // redraw.
                    if (categoryFilter != lastCategory) {
                        showCategory(categoryFilter);
                    }
                }
            }
        });
        mFabPoiItemAccommodation.setOnClickListener(this);
        mFabPoiItemEntertain.setOnClickListener(this);
        mFabPoiItemFavourite.setOnClickListener(this);
        mFabPoiItemFood.setOnClickListener(this);
        mFabPoiItemScenery.setOnClickListener(this);
        mFabPoiItemShopping.setOnClickListener(this);
        mFabMenuPoi.setOnMenuButtonClickListener(this);
        mActionNavUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
        // The region list must hold at least one entry, because regions.get(0) is loaded below.
        regions = cityMap.getMbTiles();
        initMapView();
        mRegionView.setRegionList(regions);
        mRegionView.setOnClickListener(new RegionView.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(view.getContext(), "3x_ChangeMapRegion");
                mFabMenuPoi.close(true);
            }
        });
        mRegionView.setOnItemSelectedListener(new RegionView.OnItemSelectedListener() {
            @Override
            public void onSelected(View view, Region region) {
                setMapViewSource(region);
                // After a region switch, the locate button is re-checked, since the user's fix may
                // fall inside or outside the new tile bounds.
                initLocateButton();
            }
        });
        setMapViewSource(regions.get(0));
        // This runs after setMapViewSource because initLocateButton reads the tile provider's
        // bounding box.
        initLocateButton();
        // Both lists must be loaded before showCategory(63) iterates them.
        cityPlaces = loadCityPlaces();
        loadPersonalPois();
        showCategory(63);
        mLayoutPoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePoiPanel();
            }
        });
        ViewCompat.setElevation(mLayoutPoiAction, AppUtils.dp2px(getApplicationContext(), 6));
        mBtnMapLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(v.getContext(), "3x_GotoCurrentLocation");
                // If either location permission is missing, both are requested. requestEach emits
                // one Permission per request, so this callback can run twice, and a later grant
                // may re-enable the button after an earlier denial. The grant path does not move
                // the map; the user taps again to go to the location.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                            .subscribe(new Action1<Permission>() {
                                @Override
                                public void call(Permission permission) {
                                    if (permission.granted) {
                                        try {
                                            if (mMapView.getUserLocation() != null && mMapView.getTileProvider().getBoundingBox().contains(mMapView.getUserLocation())) {
                                                mBtnMapLocate.setEnabled(true);
                                                mMapView.setUserLocationEnabled(true);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        mBtnMapLocate.setEnabled(false);
                                    }
                                }
                            });
                    return;
                }
                // With permissions held, the map moves only when a fix exists and lies inside the
                // current tiles. The catch keeps any exception from the provider or its bounds
                // from ending the click.
                try {
                    if (mMapView.getUserLocation() != null && mMapView.getTileProvider().getBoundingBox().contains(mMapView.getUserLocation())) {
                        mMapView.goToUserLocation(true);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The toast appears only when there is no fix at all. A fix outside the map's
                // bounds does nothing.
                if (mMapView.getUserLocation() == null) {
                    Toast.makeText(MapActivity.this, R.string.no_location, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.destroyDrawingCache();
        // onPageEnd here pairs with onPageStart in onResume, so the analytics page time covers the
        // visible period.
        MobclickAgent.onPageEnd(getString(R.string.page_name_map));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getString(R.string.page_name_map));
        // The banner is requested on every resume. A successful response makes it visible again
        // even if the user closed it earlier.
        loadPromotion();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ADUtil.getPromInter(getThisActivity());
    }

    /**
     * Rotation is turned off and the disk cache on. Map gestures go to MapViewEventHandler and
     * marker drags come to this activity. The zoom buttons delegate to the map, which keeps the
     * zoom inside the limits set per region.
     */
    public void initMapView() {
        mMapView.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        mMapView.setMapRotationEnabled(false);
        mMapView.setDiskCacheEnabled(true);
        mMapView.setUserLocationEnabled(true);
        Bitmap personBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_map_pin_me);
        mMapView.getUserLocationOverlay().setPersonBitmap(personBitmap);
        mMapView.setMapViewListener(new MapViewEventHandler());
        mMapView.setDragEventListener(this);
        mBtnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapView.zoomIn();
            }
        });
        mBtnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapView.zoomOut();
            }
        });
    }

    /**
     * At startup and after every region change, the locate button is left enabled only when
     * permissions are granted and the current fix lies inside the loaded tile bounds. In every
     * other case it is disabled, or it waits for the permission results.
     */
    public void initLocateButton() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Action1<Permission>() {
                        @Override
                        public void call(Permission permission) {
                            if (permission.granted) {
                                try {
                                    if (mMapView.getUserLocation() != null && mMapView.getTileProvider().getBoundingBox().contains(mMapView.getUserLocation())) {
                                        mBtnMapLocate.setEnabled(true);
                                        mMapView.setUserLocationEnabled(true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                mBtnMapLocate.setEnabled(false);
                            }
                        }
                    });
            return;
        }
        try {
            if (mMapView.getUserLocation() != null && mMapView.getTileProvider().getBoundingBox().contains(mMapView.getUserLocation())) {
                mBtnMapLocate.setEnabled(true);
                mMapView.setUserLocationEnabled(true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBtnMapLocate.setEnabled(false);
    }

    /**
     * Switches the map to one region's MBTiles file. Scrolling is limited to the file's bounding
     * box and zoom to its range, and the view centres on the file's center coordinate when there
     * is one.
     */
    public void setMapViewSource(Region region) {
        currentRegion = region;
        MBTilesLayer source = new MBTilesLayer(region.file);
        mMapView.setTileSource(source);
        mMapView.setScrollableAreaLimit(source.getBoundingBox());
        float minimumZoomLevel = source.getMinimumZoomLevel();
        float maximumZoomLevel = source.getMaximumZoomLevel();
        LatLng centerCoordinate = source.getCenterCoordinate();
        float centerZoom = source.getCenterZoom();
        mMapView.setMinZoomLevel(minimumZoomLevel);
        mMapView.setMaxZoomLevel(maximumZoomLevel);
        if (null != centerCoordinate) {
            mMapView.setCenter(centerCoordinate);
        }
        // Requests a redraw one second later, once the new tile source has had time to start
        // loading.
        mMapView.postInvalidateDelayed(1000);
        float maxClusterZoomLevle;
        // Clusters merge up to this zoom. Some examples: min 10 and max 11 give 10 (a one-level
        // range); min 10 and max 18 give 14; min 15 and max 18 give 17; min 14 and max 18 also
        // give 17, because the middle case needs min strictly below 14.
        if (maximumZoomLevel - minimumZoomLevel == 1) {
            maxClusterZoomLevle = minimumZoomLevel;
        } else if (maximumZoomLevel > 14.0f && minimumZoomLevel < 14.0f) {
            maxClusterZoomLevle = 14.0f;
        } else {
            maxClusterZoomLevle = maximumZoomLevel - 1;
        }
        // Clustering is off when the file has a single zoom level. Each cluster icon shows the
        // number of markers it holds, and the pin bitmap is decoded on every draw.
        mMapView.setClusteringEnabled(minimumZoomLevel != maximumZoomLevel, new ClusterMarker.OnDrawClusterListener() {
            @Override
            public Drawable drawCluster(ClusterMarker clusterMarker) {
                Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_pin_combine);
                NumberBitmapDrawable drawable = new NumberBitmapDrawable(getResources(), markerBitmap);
                drawable.setCount(clusterMarker.getMarkersReadOnly().size());
                return drawable;
            }
        }, maxClusterZoomLevle);
    }

    /**
     * Back closes whatever overlay is open first, the category menu and then the region list,
     * before leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (mFabMenuPoi.isOpened()) {
            mFabMenuPoi.close(true);
        } else if (mRegionView.isOpened()){
            mRegionView.hide();
        } else {
            super.onBackPressed();
        }
    }

    class MapViewEventHandler implements MapViewListener {
        @Override
        public void onShowMarker(MapView mapView, Marker marker) {
        }

        @Override
        public void onHideMarker(MapView mapView, Marker marker) {
        }

        /**
         * A cluster tap zooms in around it. A "favorite" tap focuses that marker, centres the map
         * on it and opens the edit/delete panel. Markers tagged "normal" get no action here; their
         * CustomTooltip handles clicks.
         */
        @Override
        public void onTapMarker(MapView mapView, Marker marker) {
            if (marker instanceof ClusterMarker) {
                mapView.zoomInFixing(marker.getPosition());
            } else if (marker.getSubDescription().equals("favorite")) {
                focusedMarker = marker;
                mapView.getController().animateTo(focusedMarker.getPoint());
                showPoiPanel((PersonalPoi) marker.getRelatedObject());
            }
        }

        @Override
        public void onLongPressMarker(MapView mapView, Marker marker) {
            // Resetting both offsets to 0 makes onDragged measure a fresh offset on the first move
            // of this drag.
            if (marker.getSubDescription().equals("favorite")) {
                dragOffsetLat = 0;
                dragOffsetLng = 0;
                ((DraggableMarkerMapView) mapView).startDragging();
            }
        }

        @Override
        public void onTapMap(MapView mapView, ILatLng iLatLng) {
            hidePoiPanel();
        }

        public void onDoubleTapMap(MapView mapView, ILatLng iLatLng) {
            // When zoomIn returns false, zooms out instead, so a double tap at that limit still
            // changes the view.
            if (!mapView.zoomIn()) {
                mapView.zoomOut();
            }
        }

        /**
         * Opens the editor for a new favourite at the pressed coordinates, with the city map,
         * region and current zoom. The saved POI comes back through onActivityResult.
         */
        @Override
        public void onLongPressMap(MapView mapView, ILatLng iLatLng) {
            // Request code 1 is shared with the edit button.
            startActivityForResult(FavoriteMarkerActivity.makeIntent(getApplicationContext(), iLatLng.getLatitude(), iLatLng.getLongitude(), cityMap, currentRegion, mapView.getZoomLevel()), 1);
        }
    }

    /**
     * Never returns null. If the city place provider cannot be opened, the result is an empty
     * list, and the map then shows only favourites.
     */
    @NonNull
    private List<CityPlace> loadCityPlaces() {
        List<CityPlace> cityPlaces = new ArrayList<>();
        CityPlaceHelper cityPlaceHelper;
        try {
            cityPlaceHelper = cityMap.getMapCityProvider();
        } catch (IOException e) {
            e.printStackTrace();
            return cityPlaces;
        }
        cityPlaces.addAll(cityPlaceHelper.queryAll());
        return cityPlaces;
    }

    /**
     * Any failure leaves personalPois empty but non-null, so the loops in showCategory and the
     * result handlers can still iterate it.
     */
    private void loadPersonalPois() {
        personalPois = new ArrayList<>();
        try {
            List<PersonalPoi> result = PersonalPoi.query(cityMap.getObjectId());
            personalPois.addAll(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every marker for one category bitmask and records it in lastCategory. The first
     * step adds favourites for 63 or 32. The second adds city places unless the category is 32,
     * keeping a place when its bitmask shares a bit with the category or when the category is 63.
     */
    private void showCategory(final int category) {
        mMapView.clear();
        lastCategory = category;
        Observable.just(category).map(new Func1<Integer, List<Marker>>() {
            @Override
            public List<Marker> call(Integer integer) {
                List<Marker> dbMarkers = new ArrayList<>();
                if (category == 63 || category == 32) {
                    for (PersonalPoi poi : personalPois) {
                        dbMarkers.add(createFavoriteMarker(poi));
                    }
                }
                return dbMarkers;
            }
        }).map(new Func1<List<Marker>, List<Marker>>() {
            @Override
            public List<Marker> call(List<Marker> dbPlaces) {
                if (category == 32) {
                    return dbPlaces;
                }
                for (CityPlace place : cityPlaces) {
                    // For example, a place with category 6 (food and shopping) is kept for filters
                    // 2, 4 and 63 but not for 1.
                    if (category == 63 || (place.category & category) > 0) {
                        LatLng location = new LatLng(place.latitude, place.longitude);
                        // A place marker carries nameCn as its title and nameEn as its
                        // description. Its related object is the CityPlace that the tooltip click
                        // opens in PoiInfoActivity.
                        Marker marker = new Marker(mMapView, place.nameCn, place.nameEn, location);
                        CustomTooltip tooltip = new CustomTooltip(mMapView, marker);
                        tooltip.setOnClickListener(new CustomTooltip.OnClickListener() {
                            @Override
                            public void onClick(Marker marker) {
                                startActivity(PoiInfoActivity.makeIntent(getApplicationContext(), cityMap, (CityPlace) marker.getRelatedObject()));
                            }
                        });
                        marker.setToolTip(tooltip);
                        // This "normal" tag is what the tap and long-press handlers compare
                        // against "favorite", so place markers can be neither dragged nor opened
                        // in the panel.
                        marker.setSubDescription("normal");
                        marker.setRelatedObject(place);
                        // Under 63, the lowest matching bit picks the icon in the order scenery,
                        // food, shopping, entertain, accommodation; a place with category 6 gets
                        // the food pin. A single-category filter always uses that category's pin,
                        // and a place with none of these bits gets no setMarker call.
                        if ((category == 63 && (place.category & 1) > 0) || category == 1) {
                            marker.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_pin_scenery_normal));
                        } else if ((category == 63 && (place.category & 2) > 0) || category == 2) {
                            marker.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_pin_food_normal));
                        } else if ((category == 63 && (place.category & 4) > 0) || category == 4) {
                            marker.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_pin_shopping_normal));
                        } else if ((category == 63 && (place.category & 8) > 0) || category == 8) {
                            marker.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_pin_entertain_normal));
                        } else if ((category == 63 && (place.category & 16) > 0) || category == 16) {
                            marker.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_pin_accommodation_normal));
                        }
                        dbPlaces.add(marker);
                    }
                }
                return dbPlaces;
            }
        }).subscribeOn(Schedulers.immediate()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new Action1<List<Marker>>() {
                    @Override
                    public void call(List<Marker> markers) {
                        // Clearing again right before adding means the map holds exactly this
                        // list, even if markers were added after the first clear.
                        mMapView.clear();
                        mMapView.addMarkers(markers);
                    }
                });
    }

    /**
     * Builds a favourite marker whose related object is the PersonalPoi, which the panel, the drag
     * handlers and the result handling read back. The "favorite" tag routes taps to the panel and
     * long presses to dragging.
     */
    private Marker createFavoriteMarker(PersonalPoi poi) {
        LatLng location = new LatLng(poi.latitude, poi.longitude);
        Marker marker = new Marker(poi.name, poi.note, location) {
            @Override
            protected InfoWindow createTooltip(MapView mv) {
                // Mapbox 0.7.4 makes its default bubble for a marker without a tooltip
                return null;
            }
        };
        marker.setRelatedObject(poi);
        marker.setSubDescription("favorite");
        // With no tooltip, a tap is handled only by onTapMarker, which opens the bottom panel.
        marker.setToolTip(null);
        marker.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_pin_favourite_normal));
        return marker;
    }

    /**
     * A null POI is ignored. The edit and delete listeners are replaced on every call so that they
     * act on the POI just tapped.
     */
    private void showPoiPanel(final PersonalPoi poi) {
        if (null == poi) {
            return;
        }
        mTextName.setText(poi.name);
        mTextNote.setText((poi.note != null) ? poi.note : "");
        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = FavoriteMarkerActivity.makeIntent(getApplicationContext(), poi, currentRegion);
                // The edit uses the same request code 1 as creation; onActivityResult tells the
                // two apart by the POI id.
                startActivityForResult(intent, 1);
                hidePoiPanel();
            }
        });
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePersonalPoi(poi);
                hidePoiPanel();
            }
        });
        // Slides in only when hidden; if the panel is already up, only the text changes. The
        // action bar starts shifted down by its measured height and moves to 0 over 300 ms.
        if (mLayoutPoi.getVisibility() != View.VISIBLE) {
            mLayoutPoi.setVisibility(View.VISIBLE);
            int height = mLayoutPoiAction.getMeasuredHeight();
            ViewCompat.setTranslationY(mLayoutPoiAction, height);
            ViewCompat.animate(mLayoutPoiAction).translationY(0).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    super.onAnimationEnd(view);
                    ViewCompat.setTranslationY(mLayoutPoiAction, 0);
                }
            }).start();
        }
    }

    /**
     * Slides the action bar down by its height over 300 ms, and only then sets the outer frame to
     * GONE. Until that moment the panel still counts as visible.
     */
    private void hidePoiPanel() {
        if (mLayoutPoi.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(mLayoutPoiAction).translationY(mLayoutPoiAction.getMeasuredHeight()).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator()).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    mLayoutPoi.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        }
    }

    /**
     * markDelete runs on the io scheduler. Only on success, back on the main thread, are
     * focusedMarker taken off the map and the POI removed from the list. A failure reaches the
     * empty onError and changes nothing.
     */
    private void deletePersonalPoi(final PersonalPoi poi) {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onStart();
                    try {
                        poi.markDelete();
                        subscriber.onNext(true);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Boolean aBoolean) {
                // Relies on focusedMarker belonging to this POI, which holds because the panel
                // opens only from a favourite tap that sets it.
                mMapView.removeMarker(focusedMarker);
                personalPois.remove(poi);
            }
        });
    }

    /**
     * These hold the offset between the marker's position and the first drag point, so the marker
     * keeps its place relative to the finger instead of jumping under it. A value of 0/0 means the
     * offset has not been measured for this drag yet.
     */
    private double dragOffsetLat;
    private double dragOffsetLng;

    /**
     * For example, a marker at (31.20, 121.40) first dragged at (31.21, 121.41) gets offsets
     * (-0.01, -0.01). A later drag point of (31.25, 121.45) then places it at (31.24, 121.44).
     */
    @Override
    public void onDragged(MapView mapView, LatLng latLng) {
        Marker marker = mMapView.getMarkerFocus();
        if (dragOffsetLat == 0 && dragOffsetLng == 0) {
            LatLng position = marker.getPosition();
            dragOffsetLat = position.getLatitude() - latLng.getLatitude();
            dragOffsetLng = position.getLongitude() - latLng.getLongitude();
        }
        LatLng point = new LatLng(latLng.getLatitude() + dragOffsetLat, latLng.getLongitude() + dragOffsetLng);
        marker.setPoint(point);
    }

    /**
     * Places the marker with the same offsets and writes the new coordinates into the PersonalPoi
     * object itself. It then replaces the list entry with the same id and saves the POI on the DB
     * scheduler without waiting for a result.
     */
    @Override
    public void onDragEnd(final MapView mapView, LatLng latLng) {
        Marker marker = mMapView.getMarkerFocus();
        double latitude = latLng.getLatitude() + dragOffsetLat;
        double longitude = latLng.getLongitude() + dragOffsetLng;
        LatLng newLatLng = new LatLng(latitude, longitude);
        marker.setPoint(newLatLng);
        final PersonalPoi poi = (PersonalPoi) marker.getRelatedObject();
        poi.latitude = latitude;
        poi.longitude = longitude;
        for (int i = 0; i < personalPois.size(); i++) {
            if (personalPois.get(i).id == poi.id) {
                personalPois.set(i, poi);
                break;
            }
        }
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                poi.update();
            }
        }).subscribeOn(DBThread.scheduler()).subscribe();
    }

    /**
     * Marker focus is cleared first. Each category item hides the region list, sets categoryFilter
     * and the menu icon, then closes the menu. The close fires the toggle listener, which does the
     * actual redraw.
     */
    @Override
    public void onClick(View view) {
        mMapView.clearMarkerFocus();
        if (view == mFabPoiItemAccommodation) {
            mRegionView.hide();
            categoryFilter = 16;
            mFabMenuPoi.setSelectedIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_category_accommodation_fab));
            mFabMenuPoi.close(true);
        } else if (view == mFabPoiItemEntertain) {
            mRegionView.hide();
            categoryFilter = 8;
            mFabMenuPoi.setSelectedIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_category_entertain_fab));
            mFabMenuPoi.close(true);
        } else if (view == mFabMenuPoi.getMenuIconView() || view == mFabMenuPoi.getMenuButton()) {
            mRegionView.hide();
            if (mFabMenuPoi.isOpened()) {
                categoryFilter = 63;
                mFabMenuPoi.setSelectedIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_category_all_fab));
                mFabMenuPoi.close(true);
            } else {
                mFabMenuPoi.open(true);
                if (categoryFilter == 63) {
                    mFabMenuPoi.getMenuButton().setSelected(true);
                }
            }
        } else if (view == mFabPoiItemFavourite) {
            mRegionView.hide();
            categoryFilter = 32;
            mFabMenuPoi.setSelectedIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_category_favourite_fab));
            mFabMenuPoi.close(true);
        } else if (view == mFabPoiItemFood) {
            mRegionView.hide();
            categoryFilter = 2;
            mFabMenuPoi.setSelectedIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_category_food_fab));
            mFabMenuPoi.close(true);
        } else if (view == mFabPoiItemScenery) {
            mRegionView.hide();
            categoryFilter = 1;
            mFabMenuPoi.setSelectedIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_category_scenery_fab));
            mFabMenuPoi.close(true);
        } else if (view == mFabPoiItemShopping) {
            mRegionView.hide();
            categoryFilter = 4;
            mFabMenuPoi.setSelectedIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_map_category_shopping_fab));
            mFabMenuPoi.close(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 covers both new and edited favourites. For these result codes, data must
        // carry a "personal_poi" extra.
        if (requestCode == 1) {
            if (resultCode == FavoriteMarkerActivity.RESULT_CODE_PERSONAL_POI) {
                PersonalPoi poi = data.getParcelableExtra("personal_poi");
                // A matching id means an edit. The list entry is replaced, and if the focused
                // marker belongs to this POI, its title, description and related object are
                // refreshed; the method returns without adding a marker.
                for (int i = 0; i < personalPois.size(); i++) {
                    if (personalPois.get(i).id == poi.id) {
                        personalPois.set(i, poi);
                        if (focusedMarker != null && focusedMarker.getRelatedObject() instanceof PersonalPoi && ((PersonalPoi) focusedMarker.getRelatedObject()).id == poi.id) {
                            focusedMarker.setTitle(poi.name);
                            focusedMarker.setDescription(poi.note);
                            focusedMarker.setRelatedObject(poi);
                        }
                        return;
                    }
                }
                // An unknown id means a new favourite. It is appended and its marker added at
                // once, whatever category is currently shown.
                personalPois.add(poi);
                mMapView.addMarker(createFavoriteMarker(poi));
            } else if (resultCode == FavoriteMarkerActivity.RESULT_CODE_PERSONAL_POI_REMOVE) {
                PersonalPoi poi = data.getParcelableExtra("personal_poi");
                for (int i = 0; i < personalPois.size(); i++) {
                    if (personalPois.get(i).id == poi.id) {
                        personalPois.remove(i);
                        break;
                    }
                }
                // When a marker is focused, it is removed without checking its id, since the
                // editor was opened from its panel. Otherwise every marker whose PersonalPoi has
                // this id is removed.
                if (focusedMarker != null) {
                    mMapView.removeMarker(focusedMarker);
                } else {
                    for (Marker marker : mMapView.getMarkers()) {
                        if (marker.getRelatedObject() != null && marker.getRelatedObject() instanceof PersonalPoi
                                && ((PersonalPoi) marker.getRelatedObject()).id == poi.id) {
                            mMapView.removeMarker(marker);
                        }
                    }
                }
            }
        }
    }
    /**
     * Banner views filled by showPromBanner; the banner is shown or hidden through rl_banner.
     */
    @Bind(R.id.iv_prom)
    ImageView iv_prom;
    @Bind(R.id.iv_close_banner)
    ImageView iv_close_banner;
    @Bind(R.id.rl_banner)
    RelativeLayout rl_banner;
    /**
     * Only a successful response shows the banner, using result.data. The error, re-execute and
     * login callbacks do nothing, so the banner stays as it was.
     */
    private void loadPromotion() {
        ApiUtils.getInstance().getProm(new ApiUtils.RequestObserver<PromMode>() {
            @Override
            protected void onRequestError(int code, String message, Throwable error) {

            }

            @Override
            protected void onRequestSuccess(ResultSet<PromMode> result) {
                showPromBanner(result.data);
            }

            @Override
            protected void onReexcute() {

            }

            @Override
            protected void shouldLogin() {

            }
        });
    }

    /**
     * Makes the banner visible on each successful load and loads its image. A tap opens
     * CommonWebActivity with the promotion's URL and web flag, and the close icon hides the banner
     * until the next successful load on resume.
     */
    private void showPromBanner(final PromMode promMode) {
        rl_banner.setVisibility(View.VISIBLE);
        PicassoUtils.setPicassoDefaultNoloading(iv_prom, promMode.getImg());

        iv_prom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonWebActivity.launch(MapActivity.this, promMode.getDownUrl(), promMode.isIsWeb());
            }
        });

        iv_close_banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_banner.setVisibility(View.GONE);
            }
        });

    }
}
