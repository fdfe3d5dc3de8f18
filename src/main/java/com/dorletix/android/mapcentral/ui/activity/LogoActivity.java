/*
 * Shows the launch screen, then opens the main screen after a delay or at once when the user acts.
 * loadSplash reads a cached list of splash entries and may show one picked at random with a skip
 * button. Its hasSplashImage flag makes onStart wait 5000 ms instead of 2000 ms before posting
 * message 1 to the handler. A tap on the image opens the main screen and then follows the entry's
 * schema. Each onStart also subscribes to push channels and saves the installation.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.model.ad.SplashModel;
import com.dorletix.android.mapcentral.push.SchemaStateManager;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.request.GsonHelper;
import com.dorletix.android.mapcentral.utils.AndroidCache;
import com.dorletix.android.mapcentral.utils.SJBActivityUtil;
import com.dorletix.android.mapcentral.utils.glid.PicassoUtils;

import java.util.List;
import java.util.Random;

public class LogoActivity extends BaseActivity {

    /**
     * Cache key for the JSON list of splash entries that loadSplash parses.
     */
    public static final String CACHE_SPLASH_KEY = "splash_data";
    private ImageView splashImage;
    private TextView skipView;
    /**
     * Set in loadSplash only when an entry has an image URL; onStart reads it to choose the delay,
     * so loadSplash must run first.
     */
    private boolean hasSplashImage = false;


    /**
     * Message 1 opens the main screen. It is posted with a delay from onStart and dropped when the
     * user skips, taps the image or goes back, or the screen stops.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {//跳转首页
                goToMain();
            }else if(msg.what == 2){

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before the content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ApiUtils.getInstance().init(this,"sjb_offlinemap_hongkong","offlinemap_hongkong");
        setContentView(R.layout.activity_logo);
        loadSplash();
    }

    private void loadSplash() {
        splashImage = (ImageView) findViewById(R.id.logoImage);
        skipView = (TextView) findViewById(R.id.tv_splash_skip);

        String splashStr = AndroidCache.get(this).getAsString(CACHE_SPLASH_KEY);
        Log.d("hwr", "hwr splashStr: " + splashStr);

        SplashModel splashModel;
        // With no cached string, no splash is shown, the skip button keeps its layout visibility,
        // and the short delay applies.
        if (splashStr == null) {
            splashModel = null;
        } else {
            splashModel = GsonHelper.getInstance().fromJson(splashStr,SplashModel.class);
        }
        if (splashModel != null && splashModel.getSplash() != null && !splashModel.getSplash().isEmpty()) {
            List<SplashModel.SplashEntity> splashEntities = splashModel.getSplash();
            // Picks one entry at random; with three entries nextInt(3) gives index 0, 1 or 2.
            final SplashModel.SplashEntity splashEntity = splashEntities.get(new Random().nextInt(splashEntities.size()));
            final String imgUrl = splashEntity.getImgUrl();
            final String schema = splashEntity.getSchema();
            if (!TextUtils.isEmpty(imgUrl)) {
                skipView.setVisibility(View.VISIBLE);
                hasSplashImage = true;
                PicassoUtils.setPicassoDefaultNoloading(splashImage, imgUrl);
                if(!TextUtils.isEmpty(schema)) {
                    splashImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(handler != null) {
                                // All pending messages are removed so the delayed message 1 cannot
                                // open the main screen a second time.
                                handler.removeCallbacksAndMessages(null);
                            }
                            goToMain();
                            try {
                                if (schema.startsWith("sjbofflinemap")) {
                                    SchemaStateManager.getInstance().excuteMsgSchemaAction(LogoActivity.this, schema);
                                } else {
                                    if (schema.startsWith("http")) {
                                        CommonWebActivity.launch(getThisActivity(), schema, true);
                                    } else {
                                        CommonWebActivity.launch(getThisActivity(), "http://" + schema, true);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
                skipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only message 1 is removed here, which is enough to stop the delayed
                        // open.
                        handler.removeMessages(1);
                        goToMain();
                    }
                });
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        Message msg = handler.obtainMessage();
        msg.what = 1;
        // Example: with a splash image the main screen opens after 5000 ms, otherwise after 2000
        // ms.
        handler.sendMessageDelayed(msg, hasSplashImage?5000:2000);
        initPush();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart posts message 1 again, so the pending one is dropped here.
        handler.removeMessages(1);
    }

    private void goToMain() {
        // finish right after starting the main screen keeps this screen out of the back stack.
        SJBActivityUtil.startActivity(getThisActivity(), MainActivity.class);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed ends the screen, and clearing the handler stops the delayed open
        // from starting the main screen anyway.
        super.onBackPressed();
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Subscribes this device to the "public", "private" and "protected" channels, with this
     * activity as the target of pushes. Then it saves the current installation; when that save
     * completes it saves once more, whatever error the callback received.
     */
    private void initPush() {
        PushService.setDefaultPushCallback(this, LogoActivity.class);
        PushService.subscribe(this, "public", LogoActivity.class);
        PushService.subscribe(this, "private", LogoActivity.class);
        PushService.subscribe(this, "protected", LogoActivity.class);
        PushService.setDefaultPushCallback(this, LogoActivity.class);

        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                AVInstallation.getCurrentInstallation().saveInBackground();
            }
        });
    }
}
