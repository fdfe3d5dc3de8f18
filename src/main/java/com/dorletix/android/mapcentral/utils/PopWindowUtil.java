/*
 * Each call builds a new Dialog with the Trans_Dailog style and the dialog_prom_inter layout. It
 * loads the ad image from getImg through PicassoUtils, wires the image and close views, then shows
 * the dialog.
 */
package com.dorletix.android.mapcentral.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.model.ad.PromInter;
import com.dorletix.android.mapcentral.ui.activity.CommonWebActivity;
import com.dorletix.android.mapcentral.utils.glid.PicassoUtils;

/**
 * 插屏广告弹窗
 */
public class PopWindowUtil {

    /**
     * 居中显示广告图和关闭按钮；点图片关闭弹窗并在 CommonWebActivity 打开它的链接。
     * 页面已经结束时不弹。
     */
    public static void showInter(final Activity activity, final PromInter inter) {
        // Showing a dialog on an activity that is finishing can fail with
        // WindowManager.BadTokenException, so the dialog is skipped in that case.
        if (activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.Trans_Dailog);
        dialog.setContentView(R.layout.dialog_prom_inter);
        ImageView image = (ImageView) dialog.findViewById(R.id.iv_inter);
        PicassoUtils.setPicassoDefaultNoloading(image, inter.getImg());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the launch so that it does not remain over this
                // activity when the user returns.
                dialog.dismiss();
                CommonWebActivity.launch(activity, inter.getSchema(), true);
            }
        });
        dialog.findViewById(R.id.iv_close_inter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
