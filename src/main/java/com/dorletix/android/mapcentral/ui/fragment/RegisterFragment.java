/*
 * Drives a sign-up form: it wires validation, clear buttons and server checks to the name,
 * password, mobile and code fields, and sends requests through ApiUtils as RxJava subscriptions
 * that run on a new thread and are observed on the main thread. Typing a valid name fires a
 * nickname check. A valid mobile number fires a mobile check whose answer enables or greys the
 * get-code label. Tapping that label requests a code and starts a resend countdown. Submit
 * validates the fields in order and calls doRegister, whose success hands the credentials to the
 * host activity to log in. All requests share one CompositeSubscription, which onDestroy
 * unsubscribes along with the countdown.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.model.Register;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.model.VcodeResult;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.ui.activity.UserProtocolActivity;
import com.dorletix.android.mapcentral.utils.LoginVerification;
import com.dorletix.android.mapcentral.utils.NetUtil;
import com.dorletix.android.mapcentral.utils.TimeCount;
import com.dorletix.android.mapcentral.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Must be hosted by an activity that implements OnFragmentInteractionListener, because onAttach
 * casts to it.
 */
public class RegisterFragment extends Fragment {

    /**
     * Countdown shown on vcodeText. It is null until the first successful code send, replaced on
     * each later success and cancelled in onDestroy.
     */
    private TimeCount timeCount;
    /**
     * Collects every request subscription started here so onDestroy can cancel all pending ones in
     * one call. In RxJava 1, a subscription added after that is unsubscribed immediately.
     */
    private final CompositeSubscription requests = new CompositeSubscription();
    /**
     * Set from the host activity in onAttach and cleared in onDetach. Used to switch to the login
     * screen and to log in after a successful sign-up.
     */
    private OnFragmentInteractionListener listener;

    private View rootView;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText mobileInput;
    private EditText vcodeInput;
    private TextView protocolText;
    private Button submitButton;
    private TextView loginText;
    private TextView vcodeText;

    /**
     * Takes no arguments and puts nothing in a Bundle, so the fragment starts with an empty form.
     */
    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // OnFragmentInteractionListener.
        listener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so this fragment keeps no reference to an activity it is no longer attached to.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the framework adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_register, container, false);
        usernameInput = (EditText) rootView.findViewById(R.id.input_username);
        passwordInput = (EditText) rootView.findViewById(R.id.input_password);
        mobileInput = (EditText) rootView.findViewById(R.id.input_mobile);
        vcodeInput = (EditText) rootView.findViewById(R.id.input_vcode);
        protocolText = (TextView) rootView.findViewById(R.id.text_protocol);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        loginText = (TextView) rootView.findViewById(R.id.btn_login);
        vcodeText = (TextView) rootView.findViewById(R.id.text_get_vcode);
        // Opens UserProtocolActivity only when a network connection is available. Otherwise it
        // shows the no-network toast and stays on this screen.
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetUtil.checkNetworkConnection(getActivity().getApplicationContext())) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "无法连接网络，请稍后重试");
                    return;
                }
                Intent i = new Intent();
                i.setClass(getActivity(), UserProtocolActivity.class);
                startActivity(i);
            }
        });
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the switch to the login screen to the host activity, passing this
                // fragment as the caller.
                listener.showLogin(RegisterFragment.this);
            }
        });
        // Declared final so the code-label click listener below can capture it.
        final LinearLayout promptLayout = (LinearLayout) rootView
                .findViewById(R.id.prompt);
        // Tapping the label sends a code request for the current mobile text, then greys the label
        // and reveals the prompt layout right away, without waiting for the request's answer.
        vcodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetUtil.checkNetworkConnection(getActivity().getApplicationContext())) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "无法连接网络，请稍后重试");
                    return;
                }
                sendVcode();
                vcodeText.setTextColor(getResources().getColor(R.color.login_hint));
                promptLayout.setVisibility(View.VISIBLE);
            }
        });
        final ImageView deleteNameButton = (ImageView) rootView
                .findViewById(R.id.image_delete_name);
        deleteNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usernameInput.setText("");
            }
        });
        // Only onTextChanged and afterTextChanged act. Each edit that leaves a valid name sends
        // its own checkNickname request.
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the field itself, which already holds the new text when onTextChanged
                // runs.
                if (LoginVerification.nameVerification(usernameInput.getText().toString())) {
                    if (!NetUtil.checkNetworkConnection(getActivity().getApplicationContext())) {
                        ToastUtils.showToast(getActivity().getApplicationContext(), "无法连接网络，请稍后重试");
                        return;
                    }
                    checkNickname();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is visible only while the field holds text. The password and
                // mobile watchers repeat this rule.
                if (editable.length() == 0) {
                    deleteNameButton.setVisibility(View.INVISIBLE);
                } else {
                    deleteNameButton.setVisibility(View.VISIBLE);
                }
            }
        });
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is the new focus state, so the toast appears only when focus leaves a field
                // holding an invalid name. The toast asks for 2 to 20 characters that are not all
                // digits.
                if (!b && !LoginVerification.nameVerification(usernameInput.getText().toString())) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "请输入2～20个非纯数字字符的用户名", Toast.LENGTH_SHORT);
                }

            }
        });
        final ImageView deletePasswordButton = (ImageView) rootView
                .findViewById(R.id.image_delete_password);
        deletePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordInput.setText("");
            }
        });
        // Only afterTextChanged acts; password edits trigger no server call.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    deletePasswordButton.setVisibility(View.INVISIBLE);
                } else {
                    deletePasswordButton.setVisibility(View.VISIBLE);
                }
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On losing focus, a password that fails passwordVerification gets a toast asking
                // for 6 to 20 characters.
                if (!b && !LoginVerification.passwordVerification(passwordInput.getText().toString())) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "请输入6～20个字符的密码", Toast.LENGTH_SHORT);
                }


            }
        });
        final ImageView deleteMobileButton = (ImageView) rootView
                .findViewById(R.id.image_delete_mobile);
        deleteMobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobileInput.setText("");
            }
        });
        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An emptied field greys and disables the code label. A valid number starts
                // checkMobile, whose answer decides the label's state. An invalid non-empty number
                // disables the label at once. With no network, the return skips the line that
                // shows the clear button, so the button keeps its previous visibility.
                if (editable.length() == 0) {
                    deleteMobileButton.setVisibility(View.INVISIBLE);
                    vcodeText.setTextColor(getResources().getColor(R.color.login_hint));
                    vcodeText.setEnabled(false);
                } else {
                    if (LoginVerification.phoneVerification(mobileInput.getText().toString())) {
                        if (!NetUtil.checkNetworkConnection(getActivity().getApplicationContext())) {
                            ToastUtils.showToast(getActivity().getApplicationContext(), "无法连接网络，请稍后重试");
                            return;
                        }
                        checkMobile();
                    } else {
                        vcodeText.setTextColor(getResources().getColor(R.color.login_hint));
                        vcodeText.setEnabled(false);
                    }
                    deleteMobileButton.setVisibility(View.VISIBLE);
                }
            }
        });
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus loss with a number that fails phoneVerification shows the wrong-number
                // toast.
                if (!b && !LoginVerification.phoneVerification(mobileInput.getText().toString())) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT);
                }

            }
        });
        //点击注册按钮
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network connection, nothing is validated or sent.
                if (!NetUtil.checkNetworkConnection(getActivity().getApplicationContext())) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "无法连接网络，请稍后重试");
                    return;
                }
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();
                String mobile = mobileInput.getText().toString();
                String vcode = vcodeInput.getText().toString();
                // Fields are checked in the order name, password, mobile, code, and only the first
                // failure is reported. For example, a bad name with a bad password shows only the
                // name toast. The code is checked only for being non-empty.
                if (!(TextUtils.isEmpty(username)) && LoginVerification.nameVerification(username)) {
                    if (!(TextUtils.isEmpty(password))&& LoginVerification.passwordVerification(password)) {
                        if (!(TextUtils.isEmpty(mobile)) && LoginVerification.phoneVerification(mobile)) {
                            if (TextUtils.isEmpty(vcode)) {
                                ToastUtils.showToast(getActivity().getApplicationContext(), "请输入验证码", Toast.LENGTH_LONG);
                            } else {
                                doRegister(mobile, username, password, vcode);
                            }
                        } else {
                            ToastUtils.showToast(getActivity().getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastUtils.showToast(getActivity().getApplicationContext(), "请输入正确的密码", Toast.LENGTH_LONG);
                    }
                } else {
                    ToastUtils.showToast(getActivity().getApplicationContext(), "请输入正确的用户名", Toast.LENGTH_LONG);
                }
            }
        });

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Starts analytics tracking of this page; onPause ends it under the same page name, so the
        // two calls stay paired.
        MobclickAgent.onPageStart(getString(R.string.page_name_register));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_name_register));
    }

    /**
     * 验证码发送成功后提示
     */
    private void showVcodeSentToast() {
        ToastUtils.showToast(getActivity().getApplicationContext(), "发送验证码成功", Toast.LENGTH_SHORT);
    }

    @Override
    public void onDestroy() {
        // Clears any showing toast, cancels pending requests so their results are not delivered
        // here, and stops the countdown if one was ever started.
        super.onDestroy();
        ToastUtils.clearToast();
        requests.unsubscribe();
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    /**
     * Reads the mobile text at call time. A retry through onReexcute calls sendVcode again and
     * re-reads the field, so it uses whatever number is there by then.
     */
    private void sendVcode() {
        requests.add(ApiUtils.getInstance()
                .sendVcode(mobileInput.getText().toString())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiUtils.RequestObserver<VcodeResult>() {
                    @Override
                    protected void onRequestError(int code, String msg, Throwable e) {
                        // Errors surface only as the message passed to onRequestError; the label
                        // and prompt stay as the click left them.
                        ToastUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }

                    @Override
                    protected void onRequestSuccess(ResultSet<VcodeResult> vcodeResultResultSet) {
                        // resendSecond comes from the server in seconds and TimeCount takes
                        // milliseconds, so 60 becomes 60000 ms, ticking every 1000 ms on
                        // vcodeText. Each successful send replaces the timeCount field with a new
                        // instance, after the running one is stopped.
                        if (timeCount != null) {
                            timeCount.cancel();
                        }
                        timeCount = new TimeCount(vcodeResultResultSet.data.resendSecond * 1000, 1000L, vcodeText);
                        timeCount.start();//开始计时
                        showVcodeSentToast();
                    }

                    @Override
                    protected void onReexcute() {
                        sendVcode();
                    }

                    @Override
                    protected void shouldLogin() {

                    }
                }));
    }

    /**
     * 检查用户名
     */
    private void checkNickname() {
        // Sends the name text at call time. Success shows nothing, so only errors are visible, as
        // a short toast with the returned message.
        requests.add(ApiUtils.getInstance()
                .checkNick(usernameInput.getText().toString())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiUtils.RequestObserver<Void>() {
                    @Override
                    protected void onRequestError(int code, String msg, Throwable e) {
                        ToastUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }

                    @Override
                    protected void onRequestSuccess(ResultSet<Void> response) {

                    }

                    @Override
                    protected void onReexcute() {
                        // A retry re-reads the name field rather than reusing the earlier text.
                        checkNickname();
                    }


                    @Override
                    protected void shouldLogin() {

                    }
                }));
    }

    /**
     * Passes null as register's first argument. The four values are fixed parameters, so a retry
     * through onReexcute resends exactly the same data even if the fields were edited meanwhile.
     */
    private void doRegister(String mobile, String username, String password, String vcode) {
        requests.add(ApiUtils.getInstance()
                .register(null, mobile, username, password, vcode)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiUtils.RequestObserver<Register>() {
                    @Override
                    protected void onRequestError(int code, String msg, Throwable e) {
                        // A failed sign-up shows the returned message as a long toast and leaves
                        // the form filled in for another try.
                        ToastUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG);
                    }

                    @Override
                    protected void onRequestSuccess(ResultSet<Register> response) {
                        ToastUtils.showToast(getActivity().getApplicationContext(), "注册成功", Toast.LENGTH_LONG);
                        // Logs in with the name and password just registered, not with later
                        // edits to the fields.
                        listener.login(RegisterFragment.this, username, password);
                    }

                    @Override
                    protected void onReexcute() {
                        doRegister(mobile, username, password, vcode);
                    }

                    @Override
                    protected void shouldLogin() {

                    }
                }));
    }

    /**
     * 检查手机号
     */
    private void checkMobile() {
        // Captured before the request so both callbacks can compare it with the field's text when
        // the answer arrives.
        final String mobile = mobileInput.getText().toString();
        requests.add(ApiUtils.getInstance()
                .checkMobile(mobile)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiUtils.RequestObserver<Void>() {
                    @Override
                    protected void onRequestError(int code, String msg, Throwable e) {
                        // An answer for a number that has since been edited is ignored.
                        if (!mobile.equals(mobileInput.getText().toString())) {
                            return;
                        }
                        // A rejected number greys and disables the code label, then shows the
                        // returned message.
                        vcodeText.setTextColor(getResources().getColor(R.color.login_hint));
                        vcodeText.setEnabled(false);
                        ToastUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }

                    @Override
                    protected void onRequestSuccess(ResultSet<Void> response) {
                        if (!mobile.equals(mobileInput.getText().toString())) {
                            return;
                        }
                        // Enables the label and colours it with a fixed ARGB literal instead of
                        // the grey login_hint resource used for the disabled state.
                        vcodeText.setTextColor(0xfff8e71c);
                        vcodeText.setEnabled(true);
                    }

                    @Override
                    protected void onReexcute() {
                        // The retry re-reads the field and captures that value for its own
                        // comparison.
                        checkMobile();
                    }



                    @Override
                    protected void shouldLogin() {

                    }
                }));
    }

    /**
     * Implemented by the host activity. login receives the name and password just registered, and
     * showLogin switches to the login screen; both receive this fragment as the caller.
     */
    public interface OnFragmentInteractionListener {
        void login(Fragment fragment, String username, String password);

        void showLogin(Fragment fragment);
    }

}
