/*
 * Binds each annotated view field of a LoginFragment to the view with the matching resource id in
 * its inflated layout, and clears those fields again on unbind. bind looks up each id through the
 * Finder against the source view and casts it to the field's declared widget type. unbind nulls
 * the same eight fields, so the fragment keeps no references into a destroyed view hierarchy.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

/**
 * ButterKnife解析LoginFragment的view
 */
public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // Reused as a scratch holder between the lookups.
    View view;
    view = finder.findRequiredView(source, R.id.input_username, "field 'mInputUsername'");
    target.mInputUsername = (EditText) finder.castView(view, R.id.input_username, "field 'mInputUsername'");
    view = finder.findRequiredView(source, R.id.image_delete_name, "field 'mImageDeleteName'");
    target.mImageDeleteName = (ImageView) finder.castView(view, R.id.image_delete_name, "field 'mImageDeleteName'");
    view = finder.findRequiredView(source, R.id.input_password, "field 'mInputPassword'");
    target.mInputPassword = (EditText) finder.castView(view, R.id.input_password, "field 'mInputPassword'");
    view = finder.findRequiredView(source, R.id.image_delete_password, "field 'mImageDeletePassword'");
    target.mImageDeletePassword = (ImageView) finder.castView(view, R.id.image_delete_password, "field 'mImageDeletePassword'");
    view = finder.findRequiredView(source, R.id.btn_submit, "field 'mBtnSubmit'");
    target.mBtnSubmit = (Button) finder.castView(view, R.id.btn_submit, "field 'mBtnSubmit'");
    view = finder.findRequiredView(source, R.id.weibo_login, "field 'mWeiboLogin'");
    target.mWeiboLogin = (LinearLayout) finder.castView(view, R.id.weibo_login, "field 'mWeiboLogin'");
    view = finder.findRequiredView(source, R.id.forget_password, "field 'mForgetPassword'");
    target.mForgetPassword = (TextView) finder.castView(view, R.id.forget_password, "field 'mForgetPassword'");
    view = finder.findRequiredView(source, R.id.action_register, "field 'mActionRegister'");
    target.mActionRegister = (TextView) finder.castView(view, R.id.action_register, "field 'mActionRegister'");
  }

  /**
   * Reached from LoginFragment.onDestroyView through ButterKnife.unbind. It must clear every field
   * that bind sets, or the fragment would keep the old view tree reachable after its view is
   * destroyed.
   */
  @Override
  public void unbind(T target) {
    target.mInputUsername = null;
    target.mImageDeleteName = null;
    target.mInputPassword = null;
    target.mImageDeletePassword = null;
    target.mBtnSubmit = null;
    target.mWeiboLogin = null;
    target.mForgetPassword = null;
    target.mActionRegister = null;
  }
}
