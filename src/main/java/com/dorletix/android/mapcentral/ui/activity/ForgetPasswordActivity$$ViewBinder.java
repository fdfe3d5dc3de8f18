/*
 * Attaches the activity's thirteen views to its annotated fields, and detaches them again. bind
 * looks up each required view by resource id in the given source and casts it to the field's
 * declared type. unbind sets the same thirteen fields back to null so the activity no longer holds
 * its views. Any field added to the activity with a binding annotation needs a matching line in
 * both methods.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;

/**
 * T may be ForgetPasswordActivity or any subclass of it, so one binder serves both and writes the
 * fields directly.
 */
public class ForgetPasswordActivity$$ViewBinder<T extends ForgetPasswordActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted description if the id is absent from the inflated
   * layout, so a layout that is missing any of these ids stops binding at that line.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.input_mobile, "field 'inputMobile'");
    target.inputMobile = finder.castView(view, R.id.input_mobile, "field 'inputMobile'");
    view = finder.findRequiredView(source, R.id.image_delete_mobile, "field 'imageDeleteMobile'");
    target.imageDeleteMobile = finder.castView(view, R.id.image_delete_mobile, "field 'imageDeleteMobile'");
    view = finder.findRequiredView(source, R.id.input_vcode, "field 'inputVcode'");
    target.inputVcode = finder.castView(view, R.id.input_vcode, "field 'inputVcode'");
    view = finder.findRequiredView(source, R.id.image_delete_vcode, "field 'imageDeleteVcode'");
    target.imageDeleteVcode = finder.castView(view, R.id.image_delete_vcode, "field 'imageDeleteVcode'");
    view = finder.findRequiredView(source, R.id.text_get_vcode, "field 'textGetVcode'");
    target.textGetVcode = finder.castView(view, R.id.text_get_vcode, "field 'textGetVcode'");
    view = finder.findRequiredView(source, R.id.input_password_new, "field 'inputPasswordNew'");
    target.inputPasswordNew = finder.castView(view, R.id.input_password_new, "field 'inputPasswordNew'");
    view = finder.findRequiredView(source, R.id.image_delete_password_new, "field 'imageDeletePasswordNew'");
    target.imageDeletePasswordNew = finder.castView(view, R.id.image_delete_password_new, "field 'imageDeletePasswordNew'");
    view = finder.findRequiredView(source, R.id.input_password_confirm, "field 'inputPasswordConfirm'");
    target.inputPasswordConfirm = finder.castView(view, R.id.input_password_confirm, "field 'inputPasswordConfirm'");
    view = finder.findRequiredView(source, R.id.image_delete_password_confirm, "field 'imageDeletePasswordConfirm'");
    target.imageDeletePasswordConfirm = finder.castView(view, R.id.image_delete_password_confirm, "field 'imageDeletePasswordConfirm'");
    view = finder.findRequiredView(source, R.id.layout_new_password, "field 'layoutNewPassword'");
    target.layoutNewPassword = finder.castView(view, R.id.layout_new_password, "field 'layoutNewPassword'");
    // The generic id R.id.text is bound to the field layoutText, so renaming this id in the layout
    // means changing it here and in the activity's annotation.
    view = finder.findRequiredView(source, R.id.text, "field 'layoutText'");
    target.layoutText = finder.castView(view, R.id.text, "field 'layoutText'");
    view = finder.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit'");
    target.btnSubmit = finder.castView(view, R.id.btn_submit, "field 'btnSubmit'");
  }

  /**
   * Nulls exactly the fields set in bind, in the same order; the views themselves are not touched.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.inputMobile = null;
    target.imageDeleteMobile = null;
    target.inputVcode = null;
    target.imageDeleteVcode = null;
    target.textGetVcode = null;
    target.inputPasswordNew = null;
    target.imageDeletePasswordNew = null;
    target.inputPasswordConfirm = null;
    target.imageDeletePasswordConfirm = null;
    target.layoutNewPassword = null;
    target.layoutText = null;
    target.btnSubmit = null;
  }
}
