/*
 * Binds the four views of SearchActivity's layout to the activity's fields, and clears them again.
 * ButterKnife.bind calls bind once the layout is set. unbind nulls the same fields so the views
 * are no longer held.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

public class SearchActivity$$ViewBinder<T extends com.dorletix.android.mapcentral.ui.activity.SearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description if the id is missing from the
    // layout. castView fails the same way if the view has another type, so a mismatch shows up at
    // bind time.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.<Toolbar>castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.input_query, "field 'mInputQuery'");
    target.mInputQuery = finder.<AppCompatEditText>castView(view, R.id.input_query, "field 'mInputQuery'");
    view = finder.findRequiredView(source, R.id.btn_clear, "field 'mBtnClear'");
    target.mBtnClear = finder.<AppCompatImageView>castView(view, R.id.btn_clear, "field 'mBtnClear'");
    view = finder.findRequiredView(source, R.id.layout_root, "field 'mLayoutRoot'");
    target.mLayoutRoot = finder.<CoordinatorLayout>castView(view, R.id.layout_root, "field 'mLayoutRoot'");
  }

  @Override
  public void unbind(T target) {
    // Only the fields assigned in bind are cleared here.
    target.mToolbar = null;
    target.mInputQuery = null;
    target.mBtnClear = null;
    target.mLayoutRoot = null;
  }
}
