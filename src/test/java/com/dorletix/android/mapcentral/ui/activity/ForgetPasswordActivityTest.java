/*
 * Robolectric test of password reset, opened from the login screen. It asks the local test server
 * for a code and enters that code before the new-password form is used. It submits a mismatched
 * confirmation first, then a matching one. It checks the result by logging in straight through the
 * API with both passwords.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.request.ApiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    /**
     * Logs in synchronously: it blocks on the first emitted result and returns the server's result
     * code. It needs the access token that ApiUtils already holds.
     */
    static int login(String mobile, String password) {
        ApiUtils api = ApiUtils.getInstance();
        return api.getApi().login(api.getAccessToken().accessToken, mobile, password, "android", "test", "test", "test")
                .toBlocking().first().code;
    }

    /** 找回密码：验证码通过后才能填新密码，两次不一致被拒；之后新密码能登录，旧密码不能 */
    @Test
    public void resetPasswordWithTheCode() throws Exception {
        StandInServer server = TestApp.server();
        // The account is created on the server with its old password before any screen is opened.
        TestApp.register("j16_reset", "13900000016", "oldpass16");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        final ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        ((EditText) reset.findViewById(R.id.input_mobile)).setText("13900000016");
        reset.findViewById(R.id.text_get_vcode).performClick();
        // Sending the code is asynchronous, so the test polls until the success toast appears.
        TestApp.waitUntil(() -> reset.getString(R.string.forget_password_send_vcode_succeed).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) reset.findViewById(R.id.input_vcode)).setText(server.vcode("13900000016"));
        // The new-password fields are used only after the code is accepted and their layout
        // becomes visible.
        TestApp.waitUntil(() -> reset.findViewById(R.id.layout_new_password).getVisibility() == View.VISIBLE);

        ((EditText) reset.findViewById(R.id.input_password_new)).setText("newpass16");
        ((EditText) reset.findViewById(R.id.input_password_confirm)).setText("newpass61");
        reset.findViewById(R.id.btn_submit).performClick();
        // A mismatch is rejected at once: the toast is checked right after the click without
        // waiting, and the screen stays open.
        assertEquals(reset.getString(R.string.forget_password_different_password), ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
        ((EditText) reset.findViewById(R.id.input_password_confirm)).setText("newpass16");
        reset.findViewById(R.id.btn_submit).performClick();
        TestApp.waitUntil(reset::isFinishing);

        // A result code of 0 for the new password and 1222 for the old one show that only the new
        // password is accepted now.
        assertEquals(0, login("13900000016", "newpass16"));
        assertEquals(1222, login("13900000016", "oldpass16"));
    }
}
