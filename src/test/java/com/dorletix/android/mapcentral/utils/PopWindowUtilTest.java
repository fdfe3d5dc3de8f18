/*
 * One Robolectric test of PopWindowUtil.showInter. A PromInter is parsed by Gson from JSON whose
 * img and schema URLs point under the server's /files/ads/. Clicking the image in the dialog must
 * close it and start CommonWebActivity with the schema URL in TAG_URL.
 */
package com.dorletix.android.mapcentral.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.model.ad.PromInter;
import com.dorletix.android.mapcentral.ui.activity.CommonWebActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PopWindowUtilTest {

    /** 插屏广告：点图片关闭弹窗并在 CommonWebActivity 打开广告链接 */
    @Test
    public void tapOpensTheAdInCommonWebActivity() throws Exception {
        // The base URL comes from StandInServer.shared(), so both URLs point at the local server.
        String files = StandInServer.shared().getUrl() + "/files/ads/";
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The JSON reads as {"img": files + "ad.png", "schema": files + "page.html"}, and Gson
        // maps each key to the PromInter field of the same name.
        PromInter inter = new Gson().fromJson(
                "{\"img\":\"" + files + "ad.png\",\"schema\":\"" + files + "page.html\"}", PromInter.class);
        PopWindowUtil.showInter(activity, inter);
        // getLatestDialog returns the most recent dialog, here the one showInter opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.iv_inter).performClick();

        assertFalse(dialog.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(files + "page.html", next.getStringExtra(CommonWebActivity.TAG_URL));
    }
}
