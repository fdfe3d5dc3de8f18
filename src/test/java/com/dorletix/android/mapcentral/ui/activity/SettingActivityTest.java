/*
 * One Robolectric test opens the user agreement from the settings screen, checks the agreement
 * text is shown, and closes the agreement screen through its up button.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dorletix.android.mapcentral.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** 设置页打开用户协议，协议页显示协议文字，返回键关闭 */
    @Test
    public void settingsOpenTheUserAgreement() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.text_protocol).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The started intent is checked by component class name before the agreement screen is
        // built from it.
        assertEquals(UserProtocolActivity.class.getName(), next.getComponent().getClassName());

        UserProtocolActivity protocol = Robolectric.buildActivity(UserProtocolActivity.class, next).setup().get();
        assertEquals(protocol.getString(R.string.user_protocol_content),
                ((TextView) protocol.findViewById(R.id.text)).getText().toString());
        // The home item is passed straight to onOptionsItemSelected, as the toolbar's up arrow
        // would send it, and the screen must finish.
        protocol.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(protocol.isFinishing());
    }
}
