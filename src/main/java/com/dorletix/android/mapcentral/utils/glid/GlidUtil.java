/*
 * Static helpers that load an image URL with Glide as a bitmap into an ImageView, shown as is,
 * with rounded corners through GlideRoundTransform, or cropped to a circle through
 * GlideCircleTransform.
 */
package com.dorletix.android.mapcentral.utils.glid;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class GlidUtil {
    /**
     * 加载普通图片
     */
    public static void loadImg(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).asBitmap().into(imageView);
    }

    /**
     * 加载圆角图片
     */
    public static void loadImgRound(Context context, ImageView imageView, String url, int rount) {
        // The rount value is passed to GlideRoundTransform unchanged, and that class decides how
        // it is used.
        Glide.with(context).load(url).asBitmap().transform(new BitmapTransformation[]{new GlideRoundTransform(context, rount)}).into(imageView);
    }

    /**
     * 加载圆形图片
     */
    public static void loadImgCircle(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).asBitmap().transform(new BitmapTransformation[]{new GlideCircleTransform(context)}).into(imageView);
    }
}
