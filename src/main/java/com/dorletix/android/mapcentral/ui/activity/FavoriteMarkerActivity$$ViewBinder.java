/*
 * Binds the six view fields of FavoriteMarkerActivity from its layout and releases them again.
 * bind looks up each id through the Finder and casts the found view to the field's type. unbind
 * clears the same fields so the activity stops referencing the views.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.mapbox.mapboxsdk.views.MapView;
import com.dorletix.android.mapcentral.R;

public class FavoriteMarkerActivity$$ViewBinder<T extends FavoriteMarkerActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails when the id is not in the layout, and the quoted field
        // description names the field in that failure. Each assignment is independent, so their
        // order does not matter.
        target.mToolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
        target.mInputName = (AppCompatEditText) finder.castView((View) finder.findRequiredView(source, R.id.input_name, "field 'mInputName'"), R.id.input_name, "field 'mInputName'");
        target.mMapView = (MapView) finder.castView((View) finder.findRequiredView(source, R.id.map_view, "field 'mMapView'"), R.id.map_view, "field 'mMapView'");
        target.mInputNote = (AppCompatEditText) finder.castView((View) finder.findRequiredView(source, R.id.input_note, "field 'mInputNote'"), R.id.input_note, "field 'mInputNote'");
        target.mBtnSave = (AppCompatButton) finder.castView((View) finder.findRequiredView(source, R.id.btn_save, "field 'mBtnSave'"), R.id.btn_save, "field 'mBtnSave'");
        target.mBtnDelete = (AppCompatButton) finder.castView((View) finder.findRequiredView(source, R.id.btn_delete, "field 'mBtnDelete'"), R.id.btn_delete, "field 'mBtnDelete'");
    }

    @Override public void unbind(T target) {
        // Every field set in bind has to be nulled here as well, or that view stays referenced
        // after unbind.
        target.mToolbar = null;
        target.mInputName = null;
        target.mMapView = null;
        target.mInputNote = null;
        target.mBtnSave = null;
        target.mBtnDelete = null;
    }
}
