/*
 * Wires the six views of the add-suggest-city screen into the activity's fields and clears them
 * again. bind must run after the content view is set, because each lookup searches the given
 * source, and unbind drops the references once the screen no longer needs them.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

public class AddSuggestCityActivity$$ViewBinder<T extends AddSuggestCityActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is found by its id and then cast to the field's declared type. A required lookup
   * fails, naming the quoted field, if the layout lacks the id, so the layout and this field list
   * must change together.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_root, "field 'mLayoutRoot'");
    target.mLayoutRoot = finder.castView(view, R.id.layout_root, "field 'mLayoutRoot'");
    view = finder.findRequiredView(source, R.id.text_title, "field 'mTextTitle'");
    target.mTextTitle = finder.castView(view, R.id.text_title, "field 'mTextTitle'");
    view = finder.findRequiredView(source, R.id.text_content, "field 'mTextContent'");
    target.mTextContent = finder.castView(view, R.id.text_content, "field 'mTextContent'");
    view = finder.findRequiredView(source, R.id.input_name, "field 'mInputName'");
    target.mInputName = finder.castView(view, R.id.input_name, "field 'mInputName'");
    view = finder.findRequiredView(source, R.id.button, "field 'mButton'");
    target.mButton = finder.castView(view, R.id.button, "field 'mButton'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
  }

  @Override public void unbind(T target) {
    target.mLayoutRoot = null;
    target.mTextTitle = null;
    target.mTextContent = null;
    target.mInputName = null;
    target.mButton = null;
    target.mToolbar = null;
  }
}
