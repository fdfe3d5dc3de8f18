/*
 * A Glide bitmap transformation that crops the decoded image to its centred square and paints that
 * square as an anti-aliased circle onto an ARGB_8888 bitmap. It takes that bitmap from Glide's
 * pool when the pool has one.
 */
package com.dorletix.android.mapcentral.utils.glid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class GlideCircleTransform extends BitmapTransformation {
    public GlideCircleTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored, so the result's side is always the source's shorter
        // side.
        return createCircleBitmap(pool, toTransform);
    }

    private static Bitmap createCircleBitmap(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // The square is centred on the longer axis. For example, a 300x200 source gives size 200,
        // x 50 and y 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // The pool can return null when it has no bitmap of that size and config, and a new bitmap
        // is then created.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache key. Every instance returns the class name, because no
        // constructor argument changes the output.
        return getClass().getName();
    }
}
