/*
 * Copies the recycler_view view found in a layout into the fragment's mRecyclerView field on bind,
 * and sets that field back to null on unbind.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.view.UltimateRecyclerView;

public class MapListFragment$$ViewBinder<T extends com.dorletix.android.mapcentral.ui.fragment.MapListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, quoting the field description, when the id is absent, so a missing
    // view is reported at bind time and never left null.
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
