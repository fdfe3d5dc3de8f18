/*
 * Assigns PDFActivity's PDF view and toolbar from the inflated layout, failing with the field name
 * in the message if an id is missing or has the wrong view type. unbind then sets both fields back
 * to null.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.joanzapata.pdfview.PDFView;
import com.dorletix.android.mapcentral.R;

public class PDFActivity$$ViewBinder<T extends PDFActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    target.mPdfView = (PDFView) finder.castView((View) finder.findRequiredView(source, R.id.pdf_view, "field 'mPdfView'"), R.id.pdf_view, "field 'mPdfView'");
    target.mToolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
  }

  @Override
  public void unbind(T target) {
    target.mPdfView = null;
    target.mToolbar = null;
  }
}
