/*
 * Binds the login screen's toolbar and scroll view into the activity's fields and clears them
 * again. bind looks up each view by its resource id through the finder, which fails when a
 * required view is absent, then casts it to the field's type. unbind sets both fields back to
 * null.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

public class LoginActivity$$ViewBinder<T extends com.dorletix.android.mapcentral.ui.activity.LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.scroll_view, "field 'mScrollView'");
    target.mScrollView = (NestedScrollView) finder.castView(view, R.id.scroll_view, "field 'mScrollView'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mScrollView = null;
  }
}
