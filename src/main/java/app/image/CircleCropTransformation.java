/*
 * Makes a round version of a bitmap for Glide by painting the source's centered square through a
 * shader as a circle onto a pooled or new bitmap of that size. With the ring on, a colored disk
 * and a slightly smaller white disk are drawn first, and the image circle is shrunk so both show
 * around it. The context is used only to look up the ring color.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import androidx.core.content.ContextCompat;
import rmg.droid.montecarlo.R;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Crops an image into a circle, optionally framed by a thin colored ring
 */
public class CircleCropTransformation extends BitmapTransformation {

    private final boolean withBorder;
    private final Context context;

    public CircleCropTransformation(Context context, boolean withBorder) {
        super(context);
        this.context = context;
        this.withBorder = withBorder;
    }

    private static Bitmap circleCrop(BitmapPool pool, Bitmap source, boolean withBorder, Context context) {
        if (source == null) {
            return null;
        }

        // The square takes the shorter side, centered on the longer one: a 200 by 120 source gives
        // size 120, x 40 and y 0, so 40 columns are cut from each side.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // A pooled bitmap is reused when available; the pool hands it back cleared.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        float radius = size / 2.0f;
        // Both scale with the radius: for size 120 the radius is 60, the inset 5.4 and the ring
        // 0.6, so the color spans radius 59.4 to 60, white fills 54.6 to 59.4, and the image
        // covers the rest.
        float inset = withBorder ? radius * 0.09f : 0;
        float border = withBorder ? radius * 0.01f : 0;

        Canvas canvas = new Canvas(result);
        if (withBorder) {
            Paint borderPaint = new Paint();
            borderPaint.setColor(ContextCompat.getColor(context, R.color.colorBorder));
            borderPaint.setAntiAlias(true);
            canvas.drawCircle(radius, radius, radius, borderPaint);

            // The white disk covers all but the outer edge of the colored one, leaving only a thin
            // colored rim.
            borderPaint.setColor(Color.WHITE);
            borderPaint.setAntiAlias(true);
            canvas.drawCircle(radius, radius, radius - border, borderPaint);
        }

        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawCircle(radius, radius, radius - inset, paint);

        return result;

    }

    /**
     * The result's size comes from the source's shorter side alone.
     */
    @Override
    protected Bitmap transform(
            BitmapPool pool,
            Bitmap source,
            int outWidth,
            int outHeight) {

        return circleCrop(pool, source, withBorder, context);
    }

    @Override
    public String getId() {
        // The ring setting is part of the id, so a cache keyed by id keeps the two apart.
        return CircleCropTransformation.class.getName() + withBorder;
    }
}
