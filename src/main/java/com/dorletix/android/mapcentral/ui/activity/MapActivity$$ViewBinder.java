/*
 * Connects each annotated view field of MapActivity to the view with the matching id in its
 * layout, and releases those references again. bind looks up every id through the Finder on
 * source, casts the view to the field's declared type with castView and assigns it to the target.
 * unbind sets the same fields back to null. Both methods cover the same 24 fields in the same
 * order, so they must stay in step with the @Bind fields declared in MapActivity.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

// Generated code from Butter Knife. Do not modify!
public class MapActivity$$ViewBinder<T extends MapActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Lookups use findRequiredView, so a layout lacking any of these ids fails here instead of
   * leaving a null field. The quoted "field '...'" strings only name the field in that failure
   * message. The single view local is reused for every lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This result is assigned directly with no castView step because mRootLayout is declared as a
    // plain View.
    view = finder.findRequiredView(source, R.id.layout_root, "field 'mRootLayout'");
    target.mRootLayout = view;
    // Each later pair runs findRequiredView and then castView. castView produces the field's
    // concrete type, such as AppCompatImageView or FloatingActionButton, from the generic View.
    view = finder.findRequiredView(source, R.id.btn_zoom_in, "field 'mBtnZoomIn'");
    target.mBtnZoomIn = finder.castView(view, R.id.btn_zoom_in, "field 'mBtnZoomIn'");
    view = finder.findRequiredView(source, R.id.btn_zoom_out, "field 'mBtnZoomOut'");
    target.mBtnZoomOut = finder.castView(view, R.id.btn_zoom_out, "field 'mBtnZoomOut'");
    view = finder.findRequiredView(source, R.id.region_view, "field 'mRegionView'");
    target.mRegionView = finder.castView(view, R.id.region_view, "field 'mRegionView'");
    view = finder.findRequiredView(source, R.id.btn_map_locate, "field 'mBtnMapLocate'");
    target.mBtnMapLocate = finder.castView(view, R.id.btn_map_locate, "field 'mBtnMapLocate'");
    view = finder.findRequiredView(source, R.id.action_nav_up, "field 'mActionNavUp'");
    target.mActionNavUp = finder.castView(view, R.id.action_nav_up, "field 'mActionNavUp'");
    view = finder.findRequiredView(source, R.id.map_view, "field 'mMapView'");
    target.mMapView = finder.castView(view, R.id.map_view, "field 'mMapView'");
    view = finder.findRequiredView(source, R.id.btn_metro, "field 'mBtnMetro'");
    target.mBtnMetro = finder.castView(view, R.id.btn_metro, "field 'mBtnMetro'");
    view = finder.findRequiredView(source, R.id.layout_poi, "field 'mLayoutPoi'");
    target.mLayoutPoi = finder.castView(view, R.id.layout_poi, "field 'mLayoutPoi'");
    view = finder.findRequiredView(source, R.id.layout_poi_action, "field 'mLayoutPoiAction'");
    target.mLayoutPoiAction = finder.castView(view, R.id.layout_poi_action, "field 'mLayoutPoiAction'");
    view = finder.findRequiredView(source, R.id.text_name, "field 'mTextName'");
    target.mTextName = finder.castView(view, R.id.text_name, "field 'mTextName'");
    view = finder.findRequiredView(source, R.id.text_note, "field 'mTextNote'");
    target.mTextNote = finder.castView(view, R.id.text_note, "field 'mTextNote'");
    view = finder.findRequiredView(source, R.id.btn_delete, "field 'mBtnDelete'");
    target.mBtnDelete = finder.castView(view, R.id.btn_delete, "field 'mBtnDelete'");
    view = finder.findRequiredView(source, R.id.btn_edit, "field 'mBtnEdit'");
    target.mBtnEdit = finder.castView(view, R.id.btn_edit, "field 'mBtnEdit'");
    // These are the menu and its six category items. MapActivity wires their clicks itself after
    // binding, so all of them must exist before onCreate continues.
    view = finder.findRequiredView(source, R.id.fab_menu_poi, "field 'mFabMenuPoi'");
    target.mFabMenuPoi = finder.castView(view, R.id.fab_menu_poi, "field 'mFabMenuPoi'");
    view = finder.findRequiredView(source, R.id.fab_poi_item_favourite, "field 'mFabPoiItemFavourite'");
    target.mFabPoiItemFavourite = finder.castView(view, R.id.fab_poi_item_favourite, "field 'mFabPoiItemFavourite'");
    view = finder.findRequiredView(source, R.id.fab_poi_item_scenery, "field 'mFabPoiItemScenery'");
    target.mFabPoiItemScenery = finder.castView(view, R.id.fab_poi_item_scenery, "field 'mFabPoiItemScenery'");
    view = finder.findRequiredView(source, R.id.fab_poi_item_food, "field 'mFabPoiItemFood'");
    target.mFabPoiItemFood = finder.castView(view, R.id.fab_poi_item_food, "field 'mFabPoiItemFood'");
    view = finder.findRequiredView(source, R.id.fab_poi_item_shopping, "field 'mFabPoiItemShopping'");
    target.mFabPoiItemShopping = finder.castView(view, R.id.fab_poi_item_shopping, "field 'mFabPoiItemShopping'");
    view = finder.findRequiredView(source, R.id.fab_poi_item_entertain, "field 'mFabPoiItemEntertain'");
    target.mFabPoiItemEntertain = finder.castView(view, R.id.fab_poi_item_entertain, "field 'mFabPoiItemEntertain'");
    view = finder.findRequiredView(source, R.id.fab_poi_item_accommodation, "field 'mFabPoiItemAccommodation'");
    target.mFabPoiItemAccommodation = finder.castView(view, R.id.fab_poi_item_accommodation, "field 'mFabPoiItemAccommodation'");
    // The promotion banner views are bound as required too. The layout must therefore contain
    // iv_prom, iv_close_banner and rl_banner even though the banner starts unused.
    view = finder.findRequiredView(source, R.id.iv_prom, "field 'iv_prom'");
    target.iv_prom = finder.castView(view, R.id.iv_prom, "field 'iv_prom'");
    view = finder.findRequiredView(source, R.id.iv_close_banner, "field 'iv_close_banner'");
    target.iv_close_banner = finder.castView(view, R.id.iv_close_banner, "field 'iv_close_banner'");
    view = finder.findRequiredView(source, R.id.rl_banner, "field 'rl_banner'");
    target.rl_banner = finder.castView(view, R.id.rl_banner, "field 'rl_banner'");
  }

  /**
   * This only drops the activity's references, setting all 24 fields to null. Listeners attached
   * to the views are left in place, and nothing else on the target is touched.
   */
  @Override public void unbind(T target) {
    target.mRootLayout = null;
    target.mBtnZoomIn = null;
    target.mBtnZoomOut = null;
    target.mRegionView = null;
    target.mBtnMapLocate = null;
    target.mActionNavUp = null;
    target.mMapView = null;
    target.mBtnMetro = null;
    target.mLayoutPoi = null;
    target.mLayoutPoiAction = null;
    target.mTextName = null;
    target.mTextNote = null;
    target.mBtnDelete = null;
    target.mBtnEdit = null;
    target.mFabMenuPoi = null;
    target.mFabPoiItemFavourite = null;
    target.mFabPoiItemScenery = null;
    target.mFabPoiItemFood = null;
    target.mFabPoiItemShopping = null;
    target.mFabPoiItemEntertain = null;
    target.mFabPoiItemAccommodation = null;
    target.iv_prom = null;
    target.iv_close_banner = null;
    target.rl_banner = null;
  }
}
