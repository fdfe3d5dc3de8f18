/*
 * Requests the splash payload through the ApiUtils singleton and, on success, stores its JSON text
 * in AndroidCache under the key "splash_data". Errors, re-execution requests and login prompts are
 * ignored, so the cache keeps its previous value.
 */
package com.dorletix.android.mapcentral.request;

import android.content.Context;

import com.google.gson.JsonObject;
import com.dorletix.android.mapcentral.model.ResultSet;
import com.dorletix.android.mapcentral.utils.AndroidCache;

public class ADCacheUtil {

    public static void updateSplash(final Context context) {
        ApiUtils.getInstance().getSplash(new ApiUtils.RequestObserver<JsonObject>() {
            @Override
            public void onRequestSuccess(ResultSet<JsonObject> resultSet) {
                // The cache holds the serialized JSON text, not the parsed object.
                String ad = resultSet.data.toString();
                AndroidCache.get(context).put("splash_data", ad);
            }

            @Override
            public void onRequestError(int code, String msg, Throwable e) {
            }

            @Override
            public void onReexcute() {

            }

            @Override
            public void shouldLogin() {

            }
        });
    }

}
