/*
 * Robolectric tests of the register page opened from LoginActivity, run against the server from
 * TestApp.server(). The first test walks the form: the protocol link, a name already taken, the
 * code button's countdown once a code is sent, a wrong code, then the code the server issued. It
 * ends when the activity finishes and ApiUtils holds the new user. The second test leaves the page
 * while the code request is still unanswered, and it catches any uncaught exception on the test
 * thread to show that the late answer is dropped.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.ui.activity.LoginActivity;
import com.dorletix.android.mapcentral.ui.activity.UserProtocolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    /** 注册：协议链接、已占用的昵称、验证码倒计时、错误的验证码，正确的资料在服务器上建用户并登录 */
    @Test
    public void registerCreatesTheUserAndLogsIn() throws Exception {
        StandInServer server = TestApp.server();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.action_register).performClick();
        login.findViewById(R.id.text_protocol).performClick();
        assertEquals(UserProtocolActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        EditText name = (EditText) login.findViewById(R.id.input_username);
        // The server is expected to know "traveller" already, so typing it should bring up the
        // taken-name toast.
        name.setText("traveller");
        TestApp.waitUntil(() -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
        // Once the name is free and the password and mobile are filled in, the get-code button is
        // expected to become enabled.
        name.setText("j15_register");
        ((EditText) login.findViewById(R.id.input_password)).setText("secret15");
        ((EditText) login.findViewById(R.id.input_mobile)).setText("13900000015");
        final TextView getCode = (TextView) login.findViewById(R.id.text_get_vcode);
        TestApp.waitUntil(getCode::isEnabled);
        getCode.performClick();
        TestApp.waitUntil(() -> "发送验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        // Moves the main looper clock forward 1000 ms and runs the delayed tasks, so the countdown
        // shows 59 and the button stays disabled.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(login.getString(R.string.vcode_resend_countdown, 59), getCode.getText().toString());
        assertFalse(getCode.isEnabled());

        EditText code = (EditText) login.findViewById(R.id.input_vcode);
        code.setText("x");
        login.findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // server.vcode returns the code the server issued for that number, so the second submit
        // uses a valid code.
        code.setText(server.vcode("13900000015"));
        login.findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(login::isFinishing);
        assertEquals("13900000015", ApiUtils.getInstance().getUser().mobile);
    }

    /** 验证码请求还没回答就回到登录页：迟到的回答不再交给已离开的注册页（设备上主线程的异常使应用退出） */
    @Test
    public void codeAnswerArrivingAfterTheRegisterPageIsLeftIsDropped() throws Exception {
        final StandInServer server = TestApp.server();
        final List<Throwable> crashes = new ArrayList<>();
        // The test thread's handler is replaced to collect throwables instead of letting them
        // propagate. The finally block puts the old handler back so later tests are not affected.
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.action_register).performClick();
            ((EditText) login.findViewById(R.id.input_mobile)).setText("13900000013");
            final TextView getCode = (TextView) login.findViewById(R.id.text_get_vcode);
            TestApp.waitUntil(getCode::isEnabled);
            getCode.performClick();
            // the request reaches the server before the page is left; its answer waits for the
            // main looper, which this loop does not run
            final long sent = System.currentTimeMillis() + 30000;
            while (server.vcode("13900000013") == null && System.currentTimeMillis() < sent) {
                Thread.sleep(10);
            }
            assertNotNull(server.vcode("13900000013"));
            // Going back to login while the answer is still pending. The weibo_login view shows
            // the login page is displayed again.
            login.findViewById(R.id.btn_login).performClick();
            assertNotNull(login.findViewById(R.id.weibo_login));
            // Keeps TestApp.waitUntil going for 2 s, so the pending answer has a chance to be
            // delivered before the checks.
            final long end = System.currentTimeMillis() + 2000;
            TestApp.waitUntil(() -> System.currentTimeMillis() > end);
        } finally {
            main.setUncaughtExceptionHandler(handler);
        }
        // No throwable may have been collected, and the success toast must not have appeared.
        assertEquals("[]", crashes.toString());
        assertNotEquals("发送验证码成功", ShadowToast.getTextOfLatestToast());
    }
}
