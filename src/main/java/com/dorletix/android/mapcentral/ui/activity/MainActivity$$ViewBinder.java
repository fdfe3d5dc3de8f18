/*
 * Binds MainActivity's eight view fields to views in the inflated layout and later clears them.
 * For each field, bind looks up the id in source through the finder and casts the result to the
 * field's type. The quoted field description is passed along so a failure names the field. unbind
 * sets every field back to null so the activity no longer holds the views. The fields are assigned
 * directly, so they must stay visible to this package.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails when the id is absent from source, and castView fails when the view
    // found is not of the field's type. Both failures carry the field description in their
    // message.
    target.mToolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
    target.mTabLayout = (TabLayout) finder.castView((View) finder.findRequiredView(source, R.id.tab_layout, "field 'mTabLayout'"), R.id.tab_layout, "field 'mTabLayout'");
    target.mViewPager = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'"), R.id.view_pager, "field 'mViewPager'");
    target.mTextToolbar = (AppCompatTextView) finder.castView((View) finder.findRequiredView(source, R.id.text_toolbar, "field 'mTextToolbar'"), R.id.text_toolbar, "field 'mTextToolbar'");
    target.mImageToolbar = (AppCompatImageView) finder.castView((View) finder.findRequiredView(source, R.id.image_toolbar, "field 'mImageToolbar'"), R.id.image_toolbar, "field 'mImageToolbar'");
    target.mImageAvatar = (CircleImageView) finder.castView((View) finder.findRequiredView(source, R.id.image_avatar, "field 'mImageAvatar'"), R.id.image_avatar, "field 'mImageAvatar'");
    target.mLayoutRoot = (CoordinatorLayout) finder.castView((View) finder.findRequiredView(source, R.id.layout_root, "field 'mLayoutRoot'"), R.id.layout_root, "field 'mLayoutRoot'");
    target.float_win = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.float_win, "field 'float_win'"), R.id.float_win, "field 'float_win'");
  }

  @Override
  public void unbind(T target) {
    // Nulls the same eight fields that bind sets, in the same order. When a binding is added or
    // removed, both lists must be changed together.
    target.mToolbar = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mTextToolbar = null;
    target.mImageToolbar = null;
    target.mImageAvatar = null;
    target.mLayoutRoot = null;
    target.float_win = null;
  }
}
