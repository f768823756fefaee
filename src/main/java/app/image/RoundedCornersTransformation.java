/*
 * Cuts the centered square out of a bitmap for Glide and paints it through a shader as a rounded
 * rectangle that fills a pooled or new bitmap of the same size. No setting varies, so every
 * instance gives the same output and the same id.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Crops an image into a square with rounded corners
 */
public class RoundedCornersTransformation extends BitmapTransformation {


    public RoundedCornersTransformation(Context context) {
        super(context);
    }

    private static Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        if (source == null) {
            return null;
        }

        // A 300 by 200 source gives size 200 and x 50, cutting 50 columns from each side.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // A reused pooled bitmap comes back cleared, so nothing shows outside the rounded
        // corners.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        // The corner radius is 7 percent of the side, so 14 for size 200.
        float cornerRadius = size * 0.07f;

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        // The rectangle covers the whole result and the shader starts at its origin, so the square
        // maps onto it pixel for pixel.
        RectF rect = new RectF(0, 0, size, size);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        return result;

    }

    @Override
    protected Bitmap transform(
            BitmapPool pool,
            Bitmap source,
            int outWidth,
            int outHeight) {

        return roundCorners(pool, source);
    }

    @Override
    public String getId() {
        return RoundedCornersTransformation.class.getName();
    }
}
