/*
 * Holds no state, so instances differ only by identity; each overridden callback has an empty
 * body, and it declares tint awareness without overriding any tint method.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

/**
 * Draws nothing and ignores alpha and color filters. getOpacity returns
 * PixelFormat.UNKNOWN.
 */
public class EmptyDrawable extends Drawable implements TintAwareDrawable {
    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
