/*
 * Looks up the four views a PersonalInfoActivity needs by resource id and stores each one in the
 * matching field of the target, then clears those fields again on unbind.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

public class PersonalInfoActivity$$ViewBinder<T extends com.dorletix.android.mapcentral.ui.activity.PersonalInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent from the
    // layout, and castView converts the found view to the field's declared type.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.image_avatar, "field 'imageAvatar'");
    target.imageAvatar = finder.castView(view, R.id.image_avatar, "field 'imageAvatar'");
    view = finder.findRequiredView(source, R.id.logout, "field 'logout'");
    target.logout = finder.castView(view, R.id.logout, "field 'logout'");
  }

  /**
   * Nulls each bound field so the target no longer holds its views.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.name = null;
    target.imageAvatar = null;
    target.logout = null;
  }
}
