/*
 * Builds Universal Image Loader display options and uses the shared ImageLoader instance to show
 * images in ImageViews, with placeholder drawables, optional rounded corners, fade-in and a chosen
 * scale type. The file also holds two Canvas routines that clip an existing Bitmap to a circle or
 * to a rounded rectangle. Most display methods go through buildDisplayOptions. Both option
 * builders enable memory and disc caching, RGB_565 decoding and resetting the view before loading.
 * Options are rebuilt on each call, except for one shared rounded default that is built when the
 * class loads.
 */
package com.dorletix.android.mapcentral.utils.glid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.utils.DisplayUtil;
import com.dorletix.android.mapcentral.utils.SJBGlobalContext;

/**
 * 加载图片获取宽度
 */
public class PicassoUtils {

    public static final float RATIO_NORMAL_PIC = 0.65625f;
    public static final float RATIO_BANNER_PIC = 0.46875f;
    /**
     * These defaults are kept for heaps under 256 MB, and the static block raises them on larger
     * heaps.
     */
    private static int maxWidth = 600;
    private static int maxHeight = 370;

    static {
        // maxMemory is in bytes, and the two integer divisions floor it to whole megabytes. For
        // example, a 512 MB heap sets 1024x768, while 128 MB keeps 600x370.
        long maxHeapMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        if (maxHeapMb >= 256) {
            maxWidth = 1024;
            maxHeight = 768;
        }
    }


    public static LruCache sLruCache;

    /**
     * Built once at class initialisation. The boolean overload turns true into a 10 pixel corner
     * radius, and the same placeholder drawable serves for loading, empty and failure.
     */
    private static DisplayImageOptions defaultDisplayOptions = buildDisplayOptions(R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new, true);

    public static DisplayImageOptions buildDisplayOptions(int imgOnLoading, int imgOnEmpty, int imgForFail, boolean roundConer) {
        // A true flag becomes a radius of 10 pixels, and false becomes 0, which adds no rounded
        // displayer. This overload always uses IN_SAMPLE_INT scaling.
        return buildDisplayOptions(imgOnLoading, imgOnEmpty, imgForFail, roundConer ? 10 : 0, ImageScaleType.IN_SAMPLE_INT);
    }

    /**
     * 构建display options
     *
     * @param imgOnLoading
     * @param imgOnEmpty
     * @param imgForFail
     * @param roundPixel
     * @return
     */
    public static DisplayImageOptions buildDisplayOptions(int imgOnLoading, int imgOnEmpty, int imgForFail, int roundPixel, ImageScaleType imageScaleType) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The three drawables are shown while loading, when the URI is null or empty, and when
        // loading fails.
        builder.showImageOnLoading(imgOnLoading);
        builder.showImageForEmptyUri(imgOnEmpty);
        builder.showImageOnFail(imgForFail);

        builder.cacheInMemory(true);
        builder.cacheOnDisc(true);

        // A null scale type falls back to IN_SAMPLE_INT, so callers may pass null.
        if (imageScaleType == null) {
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        } else {
            builder.imageScaleType(imageScaleType);
        }
        // RGB_565 stores two bytes per pixel and has no alpha channel, so transparency in the
        // source is lost.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        // Clearing the view before the load starts stops a reused ImageView from showing its
        // previous image while the new one arrives.
        builder.resetViewBeforeLoading(true);
        // A radius of zero or less keeps the library's default displayer, with square corners.
        if (roundPixel > 0) {
            builder.displayer(new RoundedBitmapDisplayer(roundPixel));
        }
        return builder.build();
    }

    /**
     * Sets no placeholder drawables, so the view stays empty while loading and on failure. The
     * decoded image fades in over 1000 ms.
     */
    public static DisplayImageOptions buildDisplayOptionswithoutloading(ImageScaleType imageScaleType) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisc(true);
        if (imageScaleType == null) {
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        } else {
            builder.imageScaleType(imageScaleType);
        }
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.resetViewBeforeLoading(true);

        builder.displayer(new FadeInBitmapDisplayer(1000));
        return builder.build();
    }

    /**
     * urlOrFile must be a String or null, because the cast throws ClassCastException for any other
     * type. The corners are square, and the view's scale type is left unchanged.
     */
    public static void setPicassoDefault(ImageView imageView, Object urlOrFile) {
        DisplayImageOptions displayImageOptions = buildDisplayOptions(R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new,
                false);
        ImageLoader.getInstance().displayImage((String) urlOrFile, imageView, displayImageOptions);
    }

    public static void setPicassoDefaultNoloading(ImageView imageView, Object urlOrFile) {
        DisplayImageOptions displayImageOptions = buildDisplayOptionswithoutloading(null);
        ImageLoader.getInstance().displayImage((String) urlOrFile, imageView, displayImageOptions);
    }

    /**
     * Decodes without any view, and the bitmap or the failure is delivered to the listener.
     */
    public static void loadingImage(Object urlOrFile, SimpleImageLoadingListener listener) {
        DisplayImageOptions displayImageOptions = buildDisplayOptionswithoutloading(null);

        ImageLoader.getInstance().loadImage((String) urlOrFile, displayImageOptions, listener);
    }

    /**
     * defaultRes serves for all three states, and the corners are rounded with the 10 pixel
     * radius.
     */
    public static void setPicassoDefaultNew(ImageView imageView, Object urlOrFile, int defaultRes) {
        DisplayImageOptions displayImageOptions = buildDisplayOptions(defaultRes, defaultRes, defaultRes, true);

        ImageLoader.getInstance().displayImage((String) urlOrFile, imageView, displayImageOptions);
    }

    public static void setPicassoCenter(ImageView imageView, Object urlOrFile) {
        DisplayImageOptions displayImageOptions = buildDisplayOptions(R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new,
                false);
        // The scale type is set on the view itself, so it remains after this load finishes.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage((String) urlOrFile, imageView, displayImageOptions);
    }

    /**
     * Uses the same options as setPicassoDefault and leaves the view's scale type as it is.
     */
    public static void setPicassoWrap(ImageView imageView, Object urlOrFile) {
        DisplayImageOptions displayImageOptions = buildDisplayOptions(R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new,
                false);

        ImageLoader.getInstance().displayImage((String) urlOrFile, imageView, displayImageOptions);

    }

    public static void setPicassoDefaultRound(ImageView imageView, Object urlOrFile) {
        // Reuses the shared options built at class load instead of building new ones, so every
        // call gets the same 10 pixel radius.
        ImageLoader.getInstance().displayImage((String) urlOrFile, imageView, defaultDisplayOptions);
    }

    /**
     * 图片按照给出的控件视图进行缩放
     *
     * @param context
     * @param imageView
     * @param urlOrFile
     */
    public static void setPicassoWithUrlDefualt(Context context, ImageView imageView, Object urlOrFile, int defaultRes) {
        // defaultRes covers loading and empty URIs, while a failed load always shows the common
        // holder drawable.
        DisplayImageOptions displayImageOptions = buildDisplayOptions(defaultRes, defaultRes, R.drawable.sjb_pic_holder_new, false);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage((String) urlOrFile, imageView, displayImageOptions);
    }

    /**
     * 按照全部的图片拉升
     *
     * @param context
     * @param imageView
     * @param urlOrFile
     */
    public static void setPicassoWithUrlfitCenter(Context context, ImageView imageView, Object urlOrFile, int defaultRes) {
        DisplayImageOptions displayImageOptions = buildDisplayOptions(defaultRes, defaultRes, R.drawable.sjb_pic_holder_new, false);

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.getInstance().displayImage((String) urlOrFile, imageView, displayImageOptions);
    }

    /**
     * Takes the path as a String directly, so no cast can fail.
     */
    public static void loadVoucherImage(ImageView imageView, String path) {
        DisplayImageOptions displayImageOptions = buildDisplayOptions(R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new,
                R.drawable.sjb_pic_holder_new, false);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.getInstance().displayImage(path, imageView, displayImageOptions);
    }

    public static void setPicassoResize(ImageView imageView, Object url, int placeHolder, int failIcon) {
    }

    public static void setImageError(ImageView imageView, int iconId) {
        imageView.setImageResource(iconId);
    }

    /**
     * 图片用默认圆角值显示
     *
     * @param imageView
     * @param url
     */
    public static void setPicassoRoundCornerDefault(ImageView imageView, String url) {
        // The 5 dp radius is converted to pixels by DisplayUtil.dp2px, using the context from
        // SJBGlobalContext rather than a caller-supplied one.
        setPicassoRoundCorner(imageView, url, DisplayUtil.dp2px(SJBGlobalContext.getContext(), 5.0f));
    }

    /**
     * 加载圆角图片
     *
     * @param imageView
     * @param url
     * @param roundRadius
     */
    public static void setPicassoRoundCorner(ImageView imageView, String url, int roundRadius) {

        DisplayImageOptions displayImageOptions = buildDisplayOptions(R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new,
                roundRadius, ImageScaleType.IN_SAMPLE_INT);
        ImageLoader.getInstance().displayImage(url, imageView, displayImageOptions);

    }

    /**
     * A null imageScaleType falls back to IN_SAMPLE_INT, and a roundRadius of zero or less gives
     * square corners.
     */
    public static void setRoundCornerAndScaleType(ImageView imageView, String url, int roundRadius, ImageScaleType imageScaleType) {

        DisplayImageOptions displayImageOptions = buildDisplayOptions(R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new, R.drawable.sjb_pic_holder_new,
                roundRadius, imageScaleType);
        ImageLoader.getInstance().displayImage(url, imageView, displayImageOptions);

    }

    /**
     * The context argument is not used. The call goes to the 5 dp default radius.
     */
    public static void setPicassoDefaultCorner(Context context, ImageView imageView, String url) {
        setPicassoRoundCornerDefault(imageView, url);
    }

    /**
     * 取按边长取正方形
     *
     * @param bitmap
     * @return
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap) {
        // Returns null for a null input. Otherwise the output's side is the shorter edge, and the
        // image is clipped to a circle.
        if (bitmap != null) {
            int edgeLength = Math.min(bitmap.getHeight(), bitmap.getWidth());
            Bitmap outBitmap = Bitmap.createBitmap(edgeLength, edgeLength,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBitmap);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The source rectangle starts at 0,0, so the kept area is the top-left square rather
            // than the centre. For example, a 200x100 bitmap keeps its left 100x100.
            final Rect rect = new Rect(0, 0, edgeLength, edgeLength);
            final RectF rectF = new RectF(rect);
            // The oval is drawn first as a mask. SRC_IN then keeps the bitmap's pixels only where
            // that oval made the canvas opaque.
            canvas.drawOval(rectF, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rectF, paint);
            // The input is recycled, so callers must use only the returned bitmap afterwards.
            if (outBitmap != bitmap) {
                bitmap.recycle();
            }
            return outBitmap;
        }
        return bitmap;
    }

    /**
     * 给 bitmap修改 圆角
     *
     * @param bitmap
     * @param pixel
     * @return
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixel) {
        // The output has the same size as the input. A null bitmap throws NullPointerException
        // here, because there is no null check.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Under SRC_IN only the alpha of this colour matters, since the bitmap's own colours
        // replace it inside the rounded shape.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixel;

        paint.setAntiAlias(true);
        paint.setColor(color);
        // Clearing to fully transparent makes everything outside the rounded rectangle transparent
        // in the result.
        canvas.drawARGB(0, 0, 0, 0);
        // pixel is used as both the x and the y corner radius, in pixels.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input is recycled after it is drawn, so the caller must not use the original bitmap
        // again.
        if (output != bitmap) {
            bitmap.recycle();
        }

        return output;
    }


}
