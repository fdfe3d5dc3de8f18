/*
 * Looks up the toolbar and recycler view of a PoiInfoActivity by resource id, assigns them to
 * mToolbar and mRecyclerView, and clears both fields on unbind.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

public class PoiInfoActivity$$ViewBinder<T extends com.dorletix.android.mapcentral.ui.activity.PoiInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id fails with the quoted field description.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mRecyclerView = null;
  }
}
