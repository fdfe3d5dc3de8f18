/*
 * Counts app launches in stored preferences and, on launches picked by a remotely configured
 * divisor and remainder, fetches interstitial promotions and shows one at random. getPromInter
 * drives this: it calls updateLaunchTimes, which saves the incremented count before testing it, so
 * every call advances the counter whether or not an ad appears. The ad is shown later, in the
 * request's success callback.
 */
package com.dorletix.android.mapcentral.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVAnalytics;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.model.ad.PromInter;
import com.dorletix.android.mapcentral.request.ApiUtils;

import java.util.ArrayList;
import java.util.Random;

public class ADUtil {

    public static final String TAG_APP_LAUNCH_TIME="APP_LAUNCH_TIME";

    public static boolean updateLaunchTimes(Context context)
    {
        //这里记录启动次数
        String sDivide = AVAnalytics.getConfigParams(context, "Show_Ad_Divide" );
        String sMod = AVAnalytics.getConfigParams(context,"Show_Ad_Mod" );

        // Empty config values fall back to 5 and 3; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        int divide = (!(TextUtils.isEmpty(sDivide))) ? Integer.valueOf(sDivide) : 5;
        int mod = (!(TextUtils.isEmpty(sMod))) ? Integer.valueOf(sMod) : 3;

        int iTime = getLaunchTimes(context);
        iTime = iTime + 1;
        Log.d("hwr","updateLaunchTimes "+iTime);
        PreferenceUtils.with(context).save(TAG_APP_LAUNCH_TIME,iTime);

        // With the defaults 5 and 3, launches 3, 8, 13 and so on return true.
        if (iTime%divide == mod)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    private static int getLaunchTimes(Context context)
    {
        // Returns 0 when nothing is saved yet, so the first launch counts as 1.
        return PreferenceUtils.with(context).getInt(TAG_APP_LAUNCH_TIME,0);
    }

    /**
     * 获取广告内容
     * @param activity
     */
    public static void getPromInter(final Activity activity)
    {
        if (updateLaunchTimes(activity))
        {
            ApiUtils.getInstance().promInter(new ApiUtils.RequestObserver<ArrayList<PromInter>>() {
                @Override
                protected void onRequestSuccess(ResultSet<ArrayList<PromInter>> data) {
                    if (data.data != null && data.data.size() > 0)
                    {
                        Random random = new Random();
                        // The size check above keeps nextInt's bound positive, giving an index
                        // from 0 to size minus 1.
                        int index = random.nextInt(data.data.size());
                        PopWindowUtil.showInter(activity, data.data.get(index));

                    }
                }

                // Errors, login requests and retries do nothing, so no ad is shown and nothing is
                // retried.
                @Override
                protected void onRequestError(int code, String msg, Throwable error) {

                }

                @Override
                protected void shouldLogin() {

                }

                @Override
                protected void onReexcute() {

                }
            });
        }
    }

}
