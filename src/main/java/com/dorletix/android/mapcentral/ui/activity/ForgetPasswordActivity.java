/*
 * Screen for resetting a forgotten password in three steps: request an SMS code for a valid mobile
 * number, auto-verify the code once four characters are typed, then submit a new password.
 * onCreate wires every listener; the three network methods each run their ApiUtils call on a new
 * thread and handle the result on the main thread. A successful code request starts a TimeCount
 * countdown on the get-code text, and a successful verification reveals the new-password section.
 * The last successful submit shows a toast and closes the activity. onResume and onPause report
 * page start and end to Umeng analytics, and onDestroy clears toasts and cancels the countdown.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.model.VcodeResult;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.utils.LoginVerification;
import com.dorletix.android.mapcentral.utils.NetUtil;
import com.dorletix.android.mapcentral.utils.TimeCount;
import com.dorletix.android.mapcentral.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 忘记密码页面
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    /**
     * Assigned by ButterKnife.bind in onCreate and nulled again by the generated binder's unbind.
     */
    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.input_mobile) AppCompatEditText inputMobile;
    @Bind(R.id.image_delete_mobile) ImageView imageDeleteMobile;
    @Bind(R.id.input_vcode) AppCompatEditText inputVcode;
    @Bind(R.id.image_delete_vcode) ImageView imageDeleteVcode;
    @Bind(R.id.text_get_vcode) AppCompatTextView textGetVcode;
    @Bind(R.id.input_password_new) AppCompatEditText inputPasswordNew;
    @Bind(R.id.image_delete_password_new) ImageView imageDeletePasswordNew;
    @Bind(R.id.input_password_confirm) AppCompatEditText inputPasswordConfirm;
    @Bind(R.id.image_delete_password_confirm) ImageView imageDeletePasswordConfirm;
    @Bind(R.id.layout_new_password) LinearLayout layoutNewPassword;
    @Bind(R.id.btn_submit) Button btnSubmit;
    @Bind(R.id.text) LinearLayout layoutText;

    /**
     * Stays null until the first successful code request; onDestroy checks for null before
     * cancelling it.
     */
    private TimeCount vcodeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        // Must follow setContentView, because the binder searches the inflated layout for each id.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was just called
        // with the bound toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_forget_password);

        /** 获取短信验证码按钮 Listener 绑定实现点击获取短信验证码操作 */
        textGetVcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks connectivity before the number, so an offline tap shows only the network
                // toast.
                if (!NetUtil.checkNetworkConnection(ForgetPasswordActivity.this)) {
                    ToastUtils.showToast(ForgetPasswordActivity.this, "无法连接网络，请稍后重试");
                    return;
                }
                String mobile = inputMobile.getText().toString();
               // An invalid number sends nothing and shows no message here; the focus listener on
               // inputMobile is what warns about a bad number.
               if( LoginVerification.phoneVerification(mobile) ) {
                   requestVcode();
               }
            }
        });

        /** 验证码输入监听 */
        inputVcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change that leaves exactly four characters, so typing the fourth
                // digit verifies, and so does deleting a fifth one back to four. Each trigger
                // sends a new request.
                if(s.length() == 4){
                    if (!NetUtil.checkNetworkConnection(ForgetPasswordActivity.this)) {
                        ToastUtils.showToast(ForgetPasswordActivity.this, "无法连接网络，请稍后重试");
                        return;
                    }
                    verifyVcode();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        /** 删除输入的电话号码 */
        imageDeleteMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMobile.setText("");
            }
        });
        /** 电话号码输入监听,当电话号码字符长度不为零时显示删除图标（"X"）,电话号码校验通过时可获取验证码,否者置灰并不可操作   */
        inputMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field hides the clear icon and greys and disables the get-code button.
                // A non-empty field enables the button only while phoneVerification accepts the
                // full text.
                if(s.length() == 0){
                    imageDeleteMobile.setVisibility(View.INVISIBLE);
                    textGetVcode.setTextColor(getResources().getColor(R.color.login_hint));
                    textGetVcode.setEnabled(false);
                }else{
                    if(LoginVerification.phoneVerification(inputMobile.getText().toString())){
                        // Any edit that leaves a valid number re-enables the button in this fixed
                        // ARGB colour, whatever state the countdown left it in.
                        textGetVcode.setTextColor(0xfff8e71c);
                        textGetVcode.setEnabled(true);
                    }else{
                        textGetVcode.setTextColor(getResources().getColor(R.color.login_hint));
                        textGetVcode.setEnabled(false);
                    }
                    imageDeleteMobile.setVisibility(View.VISIBLE);
                }
            }
        });
        /** 获取焦点输入电话号码，触摸到其他edit失去焦点，完成号码输入。检验电话号码输入是否合法   */
        inputMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validates only when focus leaves the field, so partial numbers are not flagged
                // while typing.
                if(!hasFocus) {
                    String mobile = inputMobile.getText().toString();
                    if(!LoginVerification.phoneVerification(mobile)) {
                        ToastUtils.showToast(getApplicationContext()
                                .getApplicationContext(), R.string.forget_password_input_right_phone_number, Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        /** 删除输入的短信验证码 */
        imageDeleteVcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputVcode.setText("");
            }
        });
        /** 短信验证码输入监听,当验证码字符长度不为零时显示删除图标（"X"）   */
        inputVcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    imageDeleteVcode.setVisibility(View.INVISIBLE);
                }else{
                    imageDeleteVcode.setVisibility(View.VISIBLE);
                }
            }
        });
        /**清除新密码框输入内容*/
        imageDeletePasswordNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputPasswordNew.setText("");
            }
        });
        /**新密码输入监听,当字符长度不为零时显示删除图标（"X"）*/
        inputPasswordNew.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0 ){
                    imageDeletePasswordNew.setVisibility(View.INVISIBLE);
                }else {
                    imageDeletePasswordNew.setVisibility(View.VISIBLE);
                }
            }
        });
        /**输入完毕后，光标切换到其他输入框，判断输入是否合法*/
        inputPasswordNew.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // Same focus-loss pattern as the mobile field, using the password rule
                    // instead.
                    if(!LoginVerification.passwordVerification(inputPasswordNew.getText().toString())){
                        ToastUtils.showToast(getApplicationContext(),R.string.forget_password_input_right_password, Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        /**清除确认密码框输入内容*/
        imageDeletePasswordConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputPasswordConfirm.setText("");
            }
        });
        /**确认密码输入监听,当字符长度不为零时显示删除图标（"X"）*/
        inputPasswordConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0 ){
                    imageDeletePasswordConfirm.setVisibility(View.INVISIBLE);
                }else {
                    imageDeletePasswordConfirm.setVisibility(View.VISIBLE);
                }
            }
        });
        /**输入完毕后，光标切换到其他输入框，判断两次密码是否一致*/
        inputPasswordConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // Compares only when focus leaves the confirm field; an empty pair counts as
                    // equal here.
                    if(!inputPasswordNew.getText().toString().equals(inputPasswordConfirm.getText().toString())){
                        ToastUtils.showToast(getApplicationContext(),R.string.forget_password_different_password, Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        /**校验输入,提交新密码 */
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submission re-checks everything, because the focus-loss checks only warn and
                // never block input.
                if (!NetUtil.checkNetworkConnection(ForgetPasswordActivity.this)) {
                    ToastUtils.showToast(ForgetPasswordActivity.this, "无法连接网络，请稍后重试");
                    return;
                }
                String mobile = inputMobile.getText().toString();
                String inputcode = inputVcode.getText().toString();
                String      newPassword =  inputPasswordNew.getText().toString();
                String confirmPassword= inputPasswordConfirm.getText().toString();

                //验证输入
                if(TextUtils.isEmpty(mobile)||!LoginVerification.phoneVerification(mobile)){
                    ToastUtils.showToast(getApplicationContext(),R.string.forget_password_input_right_phone_number, Toast.LENGTH_LONG);
                    return;
                }
                // Exactly four characters, the same length that triggers automatic verification;
                // the code is not re-verified here and is sent with the new password.
                if(inputcode.length()!=4){
                    ToastUtils.showToast(getApplicationContext(),R.string.forget_password_input_right_vcode, Toast.LENGTH_LONG);
                    return;
                }
                 if(TextUtils.isEmpty(newPassword) || !LoginVerification.passwordVerification(newPassword)){
                     ToastUtils.showToast(getApplicationContext(),R.string.forget_password_input_right_password, Toast.LENGTH_LONG);
                     return;
                 }
                // Both passwords are checked against the rule separately before the equality
                // check, so a mismatch toast only appears when both are valid.
                if(TextUtils.isEmpty(confirmPassword) || !LoginVerification.passwordVerification(confirmPassword)){
                    ToastUtils.showToast(getApplicationContext(),R.string.forget_password_input_right_password, Toast.LENGTH_LONG);
                    return;
                }

                // TextUtils.equals compares the two Editables by content.
                if(!TextUtils.equals(inputPasswordNew.getText(), inputPasswordConfirm.getText())){
                    ToastUtils.showToast(getApplicationContext(),R.string.forget_password_different_password, Toast.LENGTH_LONG);
                    return;
                }
                // 上传密码到服务器
               submitNewPassword(null,newPassword,mobile,inputcode);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Hides the keyboard before finishing; the call below to super still runs after the
            // break.
            case android.R.id.home:
                /** 按返回按钮， 隐藏键盘并关闭当前Activity */
                hideKeyboard();
                finish();

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 显示验证码发送成功提示 */
    private void showVcodeSentHint(){
        // Makes the hint row visible; the success path of requestVcode sets the same visibility
        // again right after calling this.
        layoutText.setVisibility(View.VISIBLE);
        ToastUtils.showToast(getApplicationContext(),R.string.forget_password_send_vcode_succeed, Toast.LENGTH_SHORT);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears pending toasts and stops any running countdown, which holds a reference to
        // textGetVcode.
        ToastUtils.clearToast();
        if (vcodeTimer != null) {
            vcodeTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so each visible period is
        // reported once.
        MobclickAgent.onPageStart(getString(R.string.page_name_forget_password));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_forget_password));
    }

    /**
     * 发送短信请求
     */
    private void requestVcode() {
        // Reads the number again at request time rather than using the value checked in the click
        // handler.
        ApiUtils.getInstance().sendVcode(inputMobile.getText().toString())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiUtils.RequestObserver<VcodeResult>() {
                    @Override
                    protected void onRequestError(int errorCode, String errorMsg, Throwable e) {
                        ToastUtils.showToast(ForgetPasswordActivity.this, errorMsg, Toast.LENGTH_SHORT);
                    }

                    @Override
                    protected void onRequestSuccess(ResultSet<VcodeResult> resultSet) {
                        showVcodeSentHint();
                        textGetVcode.setTextColor(getResources().getColor(R.color.login_hint));
                        layoutText.setVisibility(View.VISIBLE);
                        // resendSecond is in seconds and is scaled to milliseconds with one-second
                        // ticks; for example 60 gives a countdown of 60000 ms ticking 60 times. A
                        // later success replaces the field with a new timer.
                        vcodeTimer = new TimeCount(resultSet.data.resendSecond * 1000, 1000L, textGetVcode);
                        vcodeTimer.start();
                    }

                    @Override
                    protected void shouldLogin() {}

                    @Override
                    protected void onReexcute() {requestVcode();}
                });
    }

    /** 验证短信验证码 */
    private void verifyVcode() {
        ApiUtils.getInstance().validateVcode(inputMobile.getText().toString(),
                inputVcode.getText().toString())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiUtils.RequestObserver<Void>() {
                    @Override
                    protected void onRequestError(int errorCode, String errorMsg, Throwable e) {
                        ToastUtils.showToast(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
                    }

                    @Override
                    protected void onRequestSuccess(ResultSet<Void> resultSet) {
                        // Only a verified code reveals the new-password section and enables its
                        // first input.
                        layoutNewPassword.setVisibility(View.VISIBLE);
                        inputPasswordNew.setEnabled(true);
                    }

                    @Override
                    protected void shouldLogin() {

                    }

                    @Override
                    protected void onReexcute() {verifyVcode();}
                });
    }

    /** 提交修改新密码 */
    private void submitNewPassword(String oldPassword,String newPassword,String mobile , String verifyCode) {
        ApiUtils.getInstance().modifyPassword(oldPassword, newPassword, mobile, verifyCode)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiUtils.RequestObserver<Void>() {
                    @Override
                    protected void onRequestError(int errorCode, String errorMsg, Throwable e) {
                        // Falls back to the generic failure string when the server gives no
                        // message.
                        ToastUtils.showToast(getApplicationContext(), errorMsg == null ? getResources()
                                .getString(R.string.forget_password_modify_error):errorMsg, Toast.LENGTH_LONG);
                    }

                    @Override
                    protected void onRequestSuccess(ResultSet<Void> resultSet) {
                        ToastUtils.showToast(getApplicationContext(),R.string.forget_password_modify_succeed, Toast.LENGTH_LONG);
                        // Closes the screen only after a successful change; errors leave every
                        // field as typed so the user can retry.
                        finish();
                    }

                    @Override
                    protected void shouldLogin() {

                    }

                    @Override
                    protected void onReexcute() {submitNewPassword(oldPassword ,newPassword, mobile, verifyCode);}
                });
    }

    /** 隐藏键盘 */
    public void hideKeyboard() {
        // getCurrentFocus returns null when nothing is focused, in which case the keyboard is left
        // alone.
        View view = getCurrentFocus();
        if (view != null) {
            // Clearing focus fires the focus-loss listeners, so leaving from a password or mobile
            // field can still show its validation toast on the way out.
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard for the window that owns the focused view.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
